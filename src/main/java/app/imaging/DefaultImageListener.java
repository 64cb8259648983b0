/*
 * Supplies an ImageLoader listener whose cancel and applyImage do nothing and whose placeholder is
 * the drawer person icon; subclasses override applyImage or createDefaultPlaceholder, because
 * setImage drops the label and createPlaceholder ignores it.
 */
package app.imaging;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

public abstract class DefaultImageListener implements ImageLoader.ImageLoaderListener {
    @Override
    public void cancel(ImageView imageView) {

    }

    @Override
    public void setImage(ImageView imageView, Uri uri, Drawable placeholder, String label) {
        applyImage(imageView, uri, placeholder);
    }

    public void applyImage(ImageView imageView, Uri uri, Drawable placeholder) {

    }

    @Override
    public Drawable createPlaceholder(Context ctx, String label) {
        return createDefaultPlaceholder(ctx);
    }

    public Drawable createDefaultPlaceholder(Context ctx) {
        return DrawerUtils.createPersonPlaceholder(ctx);
    }
}
