// Stand-in for AndroidImagePopup (com.ceylonlabs.imageviewpopup.ImagePopup, not served): shows an image
// full size in a dialog that closes on a tap (on the image when set, or on the close icon).
package com.ceylonlabs.imageviewpopup;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class ImagePopup {

    private final Context context;
    private int windowWidth;
    private int windowHeight;
    private int backgroundColor;
    private boolean hideCloseIcon;
    private boolean fullScreen;
    private boolean imageOnClickClose;
    private Dialog dialog;

    public ImagePopup(Context context) {
        this.context = context;
        windowWidth = context.getResources().getDisplayMetrics().widthPixels;
        windowHeight = context.getResources().getDisplayMetrics().heightPixels;
    }

    public int getWindowWidth() {
        return windowWidth;
    }

    public void setWindowHeight(int height) {
        windowHeight = height;
    }

    public void setBackgroundColor(int color) {
        backgroundColor = color;
    }

    public void setHideCloseIcon(boolean hide) {
        hideCloseIcon = hide;
    }

    public void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
    }

    public void setImageOnClickClose(boolean close) {
        imageOnClickClose = close;
    }

    /** Builds the popup for the drawable; viewPopup() shows it. */
    public void initiatePopup(Drawable drawable) {
        dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
        FrameLayout root = new FrameLayout(context);
        ImageView image = new ImageView(context);
        image.setImageDrawable(drawable);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        if (imageOnClickClose) {
            image.setOnClickListener(v -> dialog.dismiss());
        }
        int width = fullScreen ? ViewGroup.LayoutParams.MATCH_PARENT : windowWidth;
        int height = fullScreen ? ViewGroup.LayoutParams.MATCH_PARENT : windowHeight;
        root.addView(image, new FrameLayout.LayoutParams(width, height, Gravity.CENTER));
        if (!hideCloseIcon) {
            ImageView close = new ImageView(context);
            close.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
            close.setOnClickListener(v -> dialog.dismiss());
            root.addView(close, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        }
        dialog.setContentView(root);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(backgroundColor));
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    public void viewPopup() {
        dialog.show();
    }
}
