// Stand-in for Google Play Billing's BillingResult (com.android.billingclient.api; Play can't be reached here): a response code.
package com.android.billingclient.api;

public class BillingResult {

    private final int responseCode;

    public BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
