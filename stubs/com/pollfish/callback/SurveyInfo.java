// Stand-in for Pollfish's SurveyInfo (com.pollfish.callback, not served): what a completed survey reports.
package com.pollfish.callback;

public class SurveyInfo {

    private final String surveyClass;
    private final Integer rewardValue;

    public SurveyInfo(String surveyClass, Integer rewardValue) {
        this.surveyClass = surveyClass;
        this.rewardValue = rewardValue;
    }

    public String getSurveyClass() {
        return surveyClass;
    }

    public Integer getRewardValue() {
        return rewardValue;
    }
}
