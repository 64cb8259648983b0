// Stand-in for Google Play Billing's consume listener (ConsumeResponseListener; the code calls it ConsumeListener) (com.android.billingclient.api; Play can't be reached here).
package com.android.billingclient.api;

public interface ConsumeListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
