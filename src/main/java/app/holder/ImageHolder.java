package app.holder;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;

import app.theme.tint.a_2;

import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * A holder class to allow multiple representations of an image
 */
public class ImageHolder extends z4.c_2 {
    public n4.a_2 icon;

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
            } else if (image.f() != null) {
                imageView.setImageBitmap(image.f());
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
    public boolean b(ImageView imageView, String tag) {
        if (i() != null) {
            // The URI is set directly only when this call returns false.
            if (!w4.b_2.c().e(imageView, i(), tag)) {
                imageView.setImageURI(i());
            }
        } else if (g() != null) {
            imageView.setImageDrawable(g());
        } else if (f() != null) {
            imageView.setImageBitmap(f());
        } else if (h() != -1) {
            imageView.setImageResource(h());
        } else {
            if (this.icon == null) {
                imageView.setImageBitmap(null);
                return false;
            }
            Drawable iconDrawable = new m4.a_2(imageView.getContext(), this.icon).a();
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
     * @return the drawble
     */
    public Drawable buildDrawable(@NonNull Context ctx, @ColorInt int iconColor, boolean tint, int targetShape) {
        // Starts from g(). A set icon, a resource id or a URI replaces it, tried in that order.
        // The icon is built at size 24 with iconColor and targetShape already applied.
        Drawable icon = g();
        if (this.icon != null) {
            icon = new m4.a_2(ctx, this.icon).h(iconColor).C(24).v(targetShape);
        } else if (h() != -1) {
            icon = a_2.d(ctx, h());
        } else if (i() != null) {
            InputStream is;
            try {
                is = ctx.getContentResolver().openInputStream(i());
                icon = Drawable.createFromStream(is, i().toString());
            } catch (FileNotFoundException e) {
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
