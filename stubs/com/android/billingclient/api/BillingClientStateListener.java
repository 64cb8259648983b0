// Stand-in for Google Play Billing's BillingClientStateListener (com.android.billingclient.api; Play can't be reached here).
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
