package image;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

/**
 * Crops an image with the system crop activity ({@code com.android.camera.action.CROP}) into a file
 * in the external cache directory, and turns its activity result into exactly one of three
 * callbacks. The owning activity must forward its onActivityResult calls to
 * {@link #handleCropResult}. A missing crop app is reported to onCropFailed as the
 * ActivityNotFoundException.
 */
public class ImageCropper {

    public static final int REQUEST_CROP = 102;

    /** Aspect ratio, output size in pixels, and whether the crop app may scale up to that size. */
    public static class CropOptions {
        public final int aspectX;
        public final int aspectY;
        public final int outputX;
        public final int outputY;
        public final boolean scale;

        public CropOptions(int aspectX, int aspectY, int outputX, int outputY, boolean scale) {
            this.aspectX = aspectX;
            this.aspectY = aspectY;
            this.outputX = outputX;
            this.outputY = outputY;
            this.scale = scale;
        }
    }

    public interface Callback {
        void onCropped(Uri imageUri);

        void onCropFailed(Throwable error);

        void onCropCancelled();
    }

    private final Activity activity;
    private final Callback callback;
    private boolean cropping = false;
    private Uri outputUri;

    public ImageCropper(Activity activity, Callback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    /** True from the start of a crop until its result, cancel or failure has been handled. */
    public boolean isCropping() {
        return cropping;
    }

    public void crop(Uri imageUri, CropOptions options) {
        try {
            cropping = true;
            File output = new File(activity.getExternalCacheDir(), "crop_" + System.currentTimeMillis() + ".jpg");
            outputUri = Uri.fromFile(output);
            Intent intent = new Intent("com.android.camera.action.CROP")
                    .setDataAndType(imageUri, "image/*")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                    .putExtra("crop", "true")
                    .putExtra("aspectX", options.aspectX)
                    .putExtra("aspectY", options.aspectY)
                    .putExtra("outputX", options.outputX)
                    .putExtra("outputY", options.outputY)
                    .putExtra("scale", options.scale)
                    .putExtra("scaleUpIfNeeded", options.scale)
                    .putExtra("return-data", false)
                    .putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString())
                    .putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
            activity.startActivityForResult(intent, REQUEST_CROP);
        } catch (Exception e) {
            cropping = false;
            callback.onCropFailed(e);
        }
    }

    /** Handles only {@link #REQUEST_CROP}; other results are ignored. */
    public void handleCropResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CROP) {
            return;
        }
        cropping = false;
        if (resultCode != Activity.RESULT_OK) {
            callback.onCropCancelled();
        } else if (outputUri != null && new File(outputUri.getPath()).length() > 0) {
            callback.onCropped(outputUri);
        } else if (data != null && data.getData() != null) {
            callback.onCropped(data.getData());
        } else {
            callback.onCropFailed(new IllegalStateException("Crop returned no image"));
        }
    }
}
