// Stand-in for Google Play Billing's response constant used by billing/consume (com.android.billingclient.api; Play can't be reached here): ERROR as a result.
package com.android.billingclient.api;

public final class BillingResponse {
    public static final BillingResult ERROR = new BillingResult(6);
}
