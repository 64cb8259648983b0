package app.holder;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;

import androidx.appcompat.content.res.AppCompatResources;

import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.IIcon;
import com.mikepenz.materialdrawer.util.DrawerImageLoader;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * A holder class to allow multiple representations of an image
 */
public class ImageHolder extends com.mikepenz.materialize.holder.ImageHolder {
    public IIcon icon;

    public ImageHolder(String url) {
        super(url);
    }

    public ImageHolder(int resImage) {
        super(resImage);
    }

    /**
     * Shows the view when a drawable or bitmap is found and hides it (GONE) otherwise, even when
     * image is null. A null imageView is left alone.
     */
    public static void load(ImageHolder image, ImageView imageView, int color, boolean applyColor, int share) {
        if (image != null && imageView != null) {
            Drawable drawable = createDrawable(image, imageView.getContext(), color, applyColor, share);
            if (drawable != null) {
                imageView.setImageDrawable(drawable);
                imageView.setVisibility(View.VISIBLE);
            } else if (image.getBitmap() != null) {
                imageView.setImageBitmap(image.getBitmap());
                imageView.setVisibility(View.VISIBLE);
            } else {
                imageView.setVisibility(View.GONE);
            }
        } else if (imageView != null) {
            imageView.setVisibility(View.GONE);
        }
    }

    public static Drawable createDrawable(ImageHolder image, Context context, @ColorInt int color, boolean applyColor, int share) {
        if (image == null) {
            return null;
        }
        return image.buildDrawable(context, color, applyColor, share);
    }

    /**
     * Sources are tried in order: URI, drawable, bitmap, resource id (-1 means unset), then icon.
     * Returns false only when none is set, after clearing the view.
     */
    @Override
    public boolean applyTo(ImageView imageView, String tag) {
        if (getUri() != null) {
            // The URI is set directly only when this call returns false.
            if (!DrawerImageLoader.getInstance().setImage(imageView, getUri(), tag)) {
                imageView.setImageURI(getUri());
            }
        } else if (getIcon() != null) {
            imageView.setImageDrawable(getIcon());
        } else if (getBitmap() != null) {
            imageView.setImageBitmap(getBitmap());
        } else if (getIconRes() != -1) {
            imageView.setImageResource(getIconRes());
        } else {
            if (this.icon == null) {
                imageView.setImageBitmap(null);
                return false;
            }
            Drawable iconDrawable = new IconicsDrawable(imageView.getContext(), this.icon).actionBar();
            imageView.setImageDrawable(iconDrawable);
        }
        return true;
    }

    /**
     * a helper method to get the Image as Drawable. This includes all!! possibilities in this superClass
     *
     * @param ctx    the context needed to retrieve the drawable
     * @param iconColor if set the icon will be tinted with this color
     * @param tint   defines if we should tint or not
     * @param paddingDp the icon's padding in dp
     * @return the drawble
     */
    public Drawable buildDrawable(@NonNull Context ctx, @ColorInt int iconColor, boolean tint, int paddingDp) {
        // Starts from getIcon(). A set icon, a resource id or a URI replaces it, tried in that
        // order. The icon is built at size 24 with iconColor and paddingDp already applied.
        Drawable icon = getIcon();
        if (this.icon != null) {
            icon = new IconicsDrawable(ctx, this.icon).color(iconColor).sizeDp(24).paddingDp(paddingDp);
        } else if (getIconRes() != -1) {
            icon = AppCompatResources.getDrawable(ctx, getIconRes());
        } else if (getUri() != null) {
            InputStream is = null;
            try {
                is = ctx.getContentResolver().openInputStream(getUri());
                icon = Drawable.createFromStream(is, getUri().toString());
            } catch (FileNotFoundException e) {
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }

        // Icons already carry iconColor, so only the other sources are tinted. mutate() keeps the
        // color filter off other drawables that share the same state.
        if (icon != null && tint && this.icon == null) {
            icon = icon.mutate();
            icon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        return icon;
    }
}
