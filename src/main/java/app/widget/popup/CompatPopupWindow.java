/*
 * Extends PopupWindow so the overlapAnchor style attribute works on all API levels. The
 * constructor reads that attribute and the popup background from the style. From API 21 the
 * overlap flag goes to PopupWindowCompat. Earlier releases store the flag, and the two
 * showAsDropDown overloads and update shift the vertical offset up by the anchor's height.
 */
package app.widget.popup;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.PopupWindow;

import androidx.appcompat.R;
import androidx.appcompat.widget.TintTypedArray;
import androidx.core.widget.PopupWindowCompat;

@SuppressLint("RestrictedApi")
public class CompatPopupWindow extends PopupWindow {
    /**
     * Evaluated once at class initialization; every branch below keys on it.
     */
    public static final boolean PRE_LOLLIPOP = Build.VERSION.SDK_INT < 21;
    public boolean overlapAnchor;

    public CompatPopupWindow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.initAttributes(context, attrs, defStyle, 0);
    }

    public final void initAttributes(Context context, AttributeSet attrs, int defStyle, int defStyleResource) {
        TintTypedArray attributes = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.PopupWindow, defStyle, defStyleResource);
        // Only an explicitly set attribute changes the overlap setting, so the platform default
        // stays when the style omits it.
        if (attributes.hasValue(R.styleable.PopupWindow_overlapAnchor)) {
            this.setOverlapAnchor(attributes.getBoolean(R.styleable.PopupWindow_overlapAnchor, false));
        }

        this.setBackgroundDrawable(attributes.getDrawable(R.styleable.PopupWindow_android_popupBackground));
        // Recycled only after both values are read; the typed array must not be used afterwards.
        attributes.recycle();
    }

    /**
     * Before API 21 overlapping the anchor is emulated by shifting the vertical offset.
     */
    public final void setOverlapAnchor(boolean overlapAnchor) {
        if (PRE_LOLLIPOP) {
            this.overlapAnchor = overlapAnchor;
        } else {
            PopupWindowCompat.setOverlapAnchor(this, overlapAnchor);
        }

    }

    @Override
    public void showAsDropDown(View anchor, int xOff, int yOff) {
        if (PRE_LOLLIPOP && this.overlapAnchor) {
            // Example: with a 48 px anchor and yOff 0, yOff becomes -48, which moves the popup
            // from below the anchor up to the anchor's top edge.
            yOff -= anchor.getHeight();
        }

        super.showAsDropDown(anchor, xOff, yOff);
    }

    @Override
    public void update(View anchor, int xOff, int yOff, int width, int height) {
        if (PRE_LOLLIPOP && this.overlapAnchor) {
            yOff -= anchor.getHeight();
        }

        super.update(anchor, xOff, yOff, width, height);
    }

    @Override
    public void showAsDropDown(View anchor, int xOff, int yOff, int gravity) {
        if (PRE_LOLLIPOP && this.overlapAnchor) {
            yOff -= anchor.getHeight();
        }

        super.showAsDropDown(anchor, xOff, yOff, gravity);
    }
}
