// Stand-in for Google Play Billing's ConsumeParams (com.android.billingclient.api; Play can't be reached here).
package com.android.billingclient.api;

public class ConsumeParams {

    final String purchaseToken;

    ConsumeParams(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private String purchaseToken;

        public Builder setPurchaseToken(String purchaseToken) {
            this.purchaseToken = purchaseToken;
            return this;
        }

        /**
         * Builds without a token; the library's build throws IllegalArgumentException then.
         */
        public ConsumeParams build() {
            return new ConsumeParams(purchaseToken);
        }
    }
}
