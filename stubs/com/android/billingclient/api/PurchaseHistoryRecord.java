// Stand-in for Google Play Billing's PurchaseHistoryRecord (com.android.billingclient.api; Play can't be reached here).
package com.android.billingclient.api;

public class PurchaseHistoryRecord {

    private final String purchaseToken;

    public PurchaseHistoryRecord(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }
}
