// Stand-in for Pollfish's survey-completed callback (com.pollfish.callback, not served).
package com.pollfish.callback;

public interface PollfishSurveyCompletedListener {
    void onPollfishSurveyCompleted(SurveyInfo surveyInfo);
}
