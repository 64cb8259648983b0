// Stand-in for Pollfish's Params and Params.Builder (com.pollfish.builder, not served): holds the settings
// handed to Pollfish.initWith (no survey is ever shown, so only the not-eligible listener is kept).
package com.pollfish.builder;

import com.pollfish.callback.PollfishSurveyCompletedListener;
import com.pollfish.callback.PollfishUserNotEligibleListener;

public class Params {

    public final PollfishUserNotEligibleListener userNotEligibleListener;

    Params(Builder builder) {
        userNotEligibleListener = builder.userNotEligibleListener;
    }

    public static class Builder {
        private PollfishUserNotEligibleListener userNotEligibleListener;

        public Builder(String apiKey) {
        }

        public Builder indicatorPosition(Position position) {
            return this;
        }

        public Builder indicatorPadding(int padding) {
            return this;
        }

        public Builder releaseMode(boolean releaseMode) {
            return this;
        }

        public Builder requestUUID(String uuid) {
            return this;
        }

        public Builder pollfishUserNotEligibleListener(PollfishUserNotEligibleListener listener) {
            userNotEligibleListener = listener;
            return this;
        }

        public Builder pollfishSurveyCompletedListener(PollfishSurveyCompletedListener listener) {
            return this;
        }

        public Params build() {
            return new Params(this);
        }
    }
}
