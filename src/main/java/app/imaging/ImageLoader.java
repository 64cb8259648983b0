/*
 * Shared entry point that hands image requests to a pluggable listener. getInstance lazily creates
 * a loader backed by an empty DefaultImageListener subclass, and init replaces the shared instance
 * outright. loadImage filters the URI scheme, asks the listener for a placeholder, then passes the
 * ImageView, URI, placeholder and label to setImage.
 */
package app.imaging;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

public class ImageLoader {
    /**
     * Shared singleton; init overwrites it, so callers that cached the old instance keep the old
     * listener.
     */
    public static ImageLoader instance;

    public ImageLoader(ImageLoaderListener listener) {
        this.listener = listener;
    }

    public static ImageLoader getInstance() {
        if (instance == null) {
            instance = new ImageLoader(new DefaultImageListener() {
            });
        }

        return instance;
    }

    public static ImageLoader init(ImageLoaderListener listener) {
        instance = new ImageLoader(listener);
        return instance;
    }

    public ImageLoaderListener listener;
    /**
     * When false, only http and https URIs are handed to the listener.
     */
    public boolean allowAllSchemes = false;

    public void cancel(ImageView imageView) {
        if (listener != null) {
            listener.cancel(imageView);
        }
    }

    public ImageLoaderListener getListener() {
        return listener;
    }

    /**
     * Returns false without touching the view when the scheme is rejected. A URI with no scheme
     * gives null, so both equals checks fail. Returns true even when the listener is null and
     * nothing is done.
     */
    public boolean loadImage(ImageView imageView, Uri uri, String label) {
        if (!allowAllSchemes && !("http".equals(uri.getScheme()) || "https".equals(uri.getScheme()))) {
            return false;
        }

        if (listener != null) {
            Drawable placeholder = listener.createPlaceholder(imageView.getContext(), label);

            listener.setImage(imageView, uri, placeholder, label);
        }

        return true;
    }

    public interface ImageLoaderListener {
        void setImage(ImageView imageView, Uri uri, Drawable placeholder, String label);

        Drawable createPlaceholder(Context ctx, String label);

        void cancel(ImageView imageView);
    }

    public enum PlaceholderType {
        PROFILE,
        PROFILE_DRAWER_ITEM,
        ACCOUNT_HEADER
    }
}
