// Stand-in for Google Play Billing's AcknowledgePurchaseResponseListener (com.android.billingclient.api; Play can't be reached here).
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
