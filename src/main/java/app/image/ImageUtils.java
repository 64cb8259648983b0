/*
 * Image helpers for the UI: dp conversion, two-letter avatar drawables, rounded Picasso
 * thumbnails, rendering a view to a shareable JPEG, and a fullscreen popup viewer. The fullscreen
 * path starts at openFullscreenWithDataWarning, which asks for confirmation when data saver is on.
 * openFullscreenImage then posts loadAndShowFullscreen to the main looper. That method downloads
 * on a background thread and posts either the popup or an error dialog back through the same
 * handler. Both thumbnail loaders use the avatar drawable as placeholder and error image, and
 * under data saver they set NetworkPolicy.OFFLINE so Picasso answers only from its cache.
 */
package app.image;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.ceylonlabs.imageviewpopup.ImagePopup;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import de.quatanor.R;

import app.api.ApiClient;
import app.core.AnalyticsTracker;
import app.core.NetworkUtils;
import app.core.ResourceHelper;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import app.letterdrawable.LetterDrawable;
import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import app.typeface.ColorGenerator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtils {

    // DIMENSION

    public static float dpToPx(float dp, Context context) {
        // Scales by densityDpi over the 160 dpi baseline, so 8dp on a 480 dpi screen gives 8 * 3 =
        // 24 px.
        return dp * ((float) context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    // TEXT DRAWABLE

    public static Drawable createAvatarDrawable(String displaystring) {
        String name = displaystring;

        if (name == null) {
            name = "--";
        }

        // Padding makes substring(0, 2) safe: "A" becomes "A--" and shows "A-", and an empty
        // string becomes "--".
        if (name.length() < 2) {
            name = name + "--";
        }

        // The color is picked from the whole padded name, not only the two letters shown.
        Drawable avatardrawable = new LetterDrawable.Builder().configure().setStyle(2)
                .setText(name.substring(0, 2))
                .setColor(ColorGenerator.MATERIAL.getColor(name))
                .build();

        return avatardrawable;
    }

    // FULLSCREEN IMAGE

    public static void loadAndShowFullscreen(final Context context, final String imageurl, final Handler mainHandler) {
        // The dialog is cancelable, and its cancelled state is checked on success so a user who
        // dismissed it gets no popup.
        final MaterialDialog progressDialog = new MaterialDialog.Builder(context)
                .progress(true, 1)
                .progressIndeterminateStyle(true)
                .cancelable(true)
                .build();

        progressDialog.show();

        // Picasso's get() blocks, so the download runs on its own thread. Results go back through
        // mainHandler, which must run on the main looper because it touches dialogs.
        final Thread thr = new Thread() {

            @Override
            public void run() {
                super.run();
                try {
                    // This call blocks until the bitmap is decoded, and any network or decoding
                    // failure falls into the catch below.
                    final Bitmap bitmap = Picasso.get().load(imageurl).get();

                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The user closed the loading dialog in the meantime
                            if (progressDialog.isCancelled()) {
                                return;
                            }
                            progressDialog.dismiss();

                            ImagePopup ip = new ImagePopup(context);
                            // Makes the popup window square by copying its width into its height.
                            ip.setWindowHeight(ip.getWindowWidth());
                            ip.setBackgroundColor(Color.argb(125, 0, 0, 0));

                            ip.setHideCloseIcon(false);
                            ip.setFullScreen(true);
                            ip.setImageOnClickClose(true);

                            ip.initiatePopup( new BitmapDrawable(context.getResources(), bitmap));
                            ip.viewPopup();
                        }
                    });
                } catch (Exception e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The error dialog appears whether or not the loading dialog was
                            // cancelled.
                            progressDialog.dismiss();

                            new MaterialDialog.Builder(context)
                                    .title(R.string.code_loading_failed)
                                    .content(String.format(ResourceHelper.getString(R.string.code_image_dialog_failed_message),
                                            "","")).positiveText(R.string.code_ok).
                                    show();
                        }
                    });
                }
            }
        };

        thr.start();
    }

    /**
     * Draws the view into a new ARGB_8888 bitmap. When the view is already measured and
     * renewLayout is false, the size comes from its layout params. Those must be positive pixel
     * sizes, since createBitmap throws for zero or negative sizes such as WRAP_CONTENT. Otherwise
     * the view gets new LinearLayout params and is laid out 1000 px wide.
     */
    public static Bitmap captureViewBitmap(View view, boolean renewLayout) {
        Bitmap bitmap;

        if (view.getMeasuredHeight() > 0 && !renewLayout) {
            bitmap = Bitmap.createBitmap(view.getLayoutParams().width, view.getLayoutParams().height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
            view.draw(canvas);
            return bitmap;
        } else {
            // Lay the view out at a fixed width of 1000px and let its height wrap the content
            view.setLayoutParams(new LinearLayout.LayoutParams(1000, LinearLayout.LayoutParams.WRAP_CONTENT));
            // The width is measured exactly at 1000px. The unspecified height lets the content
            // decide.
            view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            // The bitmap follows the measurement: always 1000 wide, with the content's height,
            // e.g. 1000x640 for text that wraps to 640 px.
            bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            view.layout(0, 0, 1000, view.getMeasuredHeight());
            view.draw(canvas);
            return bitmap;
        }
    }

    /**
     * Loads a 100x100 center-cropped image with 50 px rounded corners and no border. A non-null
     * owner supplies the avatar shown while loading and on error.
     */
    public static void loadImageInto(final Context context, final String url, final String owner, final ImageView target) {
        RequestCreator imagerequestbuilder = Picasso.get().load(url);
        imagerequestbuilder.resize(100, 100);
        imagerequestbuilder.centerCrop();
        imagerequestbuilder.transform(new RoundedTransformationBuilder().oval(false).borderWidth(0.0F).cornerRadius(50.0F).borderColor(0).scaleType(ImageView.ScaleType.CENTER_INSIDE).build());

        if (owner != null) {
            imagerequestbuilder.placeholder(createAvatarDrawable(owner));
            imagerequestbuilder.error(createAvatarDrawable(owner));
        }

        // Under data saver, images not already cached fail and show the error drawable, if one was
        // set.
        if (NetworkUtils.isDataSaverActive(context)) {
            imagerequestbuilder.networkPolicy(NetworkPolicy.OFFLINE);
        }

        imagerequestbuilder.into(target);
    }

    /**
     * Like loadImageInto, but the border color comes from state. The avatar is always set,
     * and a null owner gives the "--" avatar.
     */
    public static void loadImageWithSize(final Context context, final String imageurl, final String owner,
                                         final String state, final ImageView target) {
        RequestCreator imagerequestbuilder = Picasso.get().load(imageurl);
        imagerequestbuilder.resize(100, 100);
        imagerequestbuilder.centerCrop();
        imagerequestbuilder.transform( new RoundedTransformationBuilder().oval(false).borderWidth(0.0F).cornerRadius(50.0F).borderColor(ApiClient.getStateColor(state)).scaleType(ImageView.ScaleType.CENTER_INSIDE).build());
        // Two separate avatar drawables are created, one for the placeholder and one for the error
        // image.
        imagerequestbuilder.placeholder(createAvatarDrawable(owner));
        imagerequestbuilder.error(createAvatarDrawable(owner));

        if (NetworkUtils.isDataSaverActive(context)) {
            imagerequestbuilder.networkPolicy(NetworkPolicy.OFFLINE);
        }

        imagerequestbuilder.into(target);
    }

    /**
     * Renders share_container showing text, saves it as images/share.jpg in the external
     * cache and opens a share chooser. Each call overwrites the same file. Throws IOException if
     * the file cannot be written.
     */
    public static void shareImage(Context context, ViewGroup parent, String text) throws IOException {
        View customView = LayoutInflater.from(context).inflate(R.layout.share_container, parent, false);
        ((TextView) customView.findViewById(R.id.share_text)).setText(text);

        customView.setDrawingCacheEnabled(true);
        customView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

        if (customView.getMeasuredHeight() <= 0) {
            customView.measure(1000, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        }

        // Passing true always takes the re-measure branch, so the shared image is 1000 px wide and
        // as tall as the text needs.
        Bitmap b = ImageUtils.captureViewBitmap(customView, true);
        File imagepath = new File(context.getExternalCacheDir(), "images");

        // The mkdirs result is not checked; if the folder cannot be created, the FileOutputStream
        // constructor throws IOException to the caller.
        imagepath.mkdirs();

        FileOutputStream fos = new FileOutputStream(imagepath + "/share.jpg");

        b.compress(Bitmap.CompressFormat.JPEG,90, fos);

        fos.close();

        // The authority must match a FileProvider declared for this app whose paths cover the
        // external cache images folder, or getUriForFile throws IllegalArgumentException.
        Uri contentUri = FileProvider.getUriForFile(context,
                "de.quatanor.provider", new File(imagepath, "share.jpg"));

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); // temp permission for receiving app to read this file
        // The MIME type comes from the provider, which FileProvider derives from the .jpg
        // extension.
        shareIntent.setDataAndType(contentUri, context.getContentResolver().getType(contentUri));
        shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);

        context.startActivity(Intent.createChooser(shareIntent, "Share image"));
    }

    // DATASAVER

    public static void openFullscreenWithDataWarning(final Context context, final String imageurl) {
        // Under data saver the full image is downloaded only after the user confirms, and Cancel
        // does nothing.
        if (NetworkUtils.isDataSaverActive(context)) {
            new MaterialDialog.Builder(context)
                    .title(R.string.code_image_fullscreen_data_reduction_title)
                    .content( R.string.code_image_fullscreen_data_reduction_message)
                    .positiveText(R.string.code_image_fullscreen_data_reduction_action)
                    .negativeText(R.string.code_cancel)
                    .cancelable(true)
                    .onPositive((dialog, action) -> onDataReductionConfirmed(context, imageurl, dialog, action))
                    .show();
        } else {
            openFullscreenImage(context, imageurl, true);
        }
    }

    /**
     * Positive-button handler of the data saver prompt; opens the image the same way as the path
     * without data saver.
     */
    public static void onDataReductionConfirmed(Context context, String imageurl, MaterialDialog dialog, DialogAction which) {
        openFullscreenImage(context, imageurl, true);
    }

    /**
     * Logs an analytics event, then posts the load to the main looper so dialogs are built on the
     * main thread. The same handler is passed on, so the download thread posts its results back
     * there.
     */
    public static void openFullscreenImage(final Context context, String imageurl, boolean dataAccuracyWarning) {
        new AnalyticsTracker.EventBuilder("view_image_fullscreen")
                .log();

        final Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                loadAndShowFullscreen(context, imageurl, mainHandler);
            }
        });
    }
}
