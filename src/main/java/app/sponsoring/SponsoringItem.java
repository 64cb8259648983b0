/*
 * Data for one purchasable sponsoring row: price text, price in micros, points, caption, billing
 * SkuDetails, background color, overlay flag and click listener. SponsoringItemViewHolder reads it
 * through the getters.
 */
package app.sponsoring;

import com.android.billingclient.api.SkuDetails;

import de.quatanor.R;

public class SponsoringItem extends AdapterItem {
    public String price;
    public long priceMicros;
    public int points;
    public String caption;
    public SkuDetails skuDetails;
    /**
     * A color int, applied with setBackgroundColor, not a resource id.
     */
    public int color;
    /**
     * When true, the holder shows the overlay image and leaves the row unclickable.
     */
    public boolean overlay;
    public ItemClickListener listener;

    public SponsoringItem(String price, long priceMicros, int points, String caption, SkuDetails skuDetails, int color, boolean overlay, ItemClickListener listener) {
        this.price = price;
        this.priceMicros = priceMicros;
        this.points = points;
        this.caption = caption;
        this.skuDetails = skuDetails;
        this.color = color;
        this.overlay = overlay;
        this.listener = listener;
    }

    public int getColor() {
        return color;
    }

    public String getCaption() {
        return caption;
    }

    public ItemClickListener getListener() {
        return listener;
    }

    public int getPoints() {
        return points;
    }

    public SkuDetails getSkuDetails() {
        return skuDetails;
    }

    public long getPriceMicros() {
        return priceMicros;
    }

    public String getPrice() {
        return price;
    }

    public boolean isOverlay() {
        return overlay;
    }

    @Override
    public int getViewType() {
        // The layout id doubles as the view type and is matched in
        // SponsoringAdapter.onCreateViewHolder.
        return R.layout.sponsoring_item;
    }
}
