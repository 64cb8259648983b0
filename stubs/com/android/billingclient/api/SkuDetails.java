// Stand-in for Google Play Billing's SkuDetails (com.android.billingclient.api; Play can't be reached here): a product's id and price.
package com.android.billingclient.api;

public class SkuDetails {

    private final String sku;
    private final String price;
    private final long priceAmountMicros;

    public SkuDetails(String sku, String price, long priceAmountMicros) {
        this.sku = sku;
        this.price = price;
        this.priceAmountMicros = priceAmountMicros;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }

    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }
}
