package app.image;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import logger.Logger;

public class ImagePicker {

    public boolean launching = false;
    public Context context;
    public PickerCallback callback;

    public interface PickerCallback {
        public void onCancelled();
        public void onImagePicked(Uri imageuri);
        public void onFailed(Throwable error);
    }

    public ImagePicker(Context context, PickerCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    public boolean isLaunching() {
        return launching;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.tag("ChoosePictureHelper").debug( "Activity event reported! (Req: %x, Result: %x)",
                requestCode, resultCode);

        // Results with other request codes are ignored and leave launching unchanged.
        if (requestCode == 101) {

            // Any other result code is reported as a cancel.
            if (resultCode == Activity.RESULT_OK) {
                if (data == null) {
                    handleFailure(new NullPointerException("Image selection intent returned null"));
                    Logger.tag("ChoosePictureHelper").warn("Gallery intent didn't return any data (intent)!");
                } else {
                    Uri imageuri = data.getData();

                    // A RESULT_OK without a URI counts as a failure, not a cancel.
                    if (imageuri == null) {
                        Logger.tag("ChoosePictureHelper").warn("Gallery intent didn't return any data (URI)!");
                        handleFailure(new NullPointerException("Image selection intent .getData() was null"));
                    } else {
                        Logger.tag("ChoosePictureHelper").info("Gallery intent returned URI: %s",
                                imageuri.toString());
                        handleImage(imageuri);
                    }
                }
            } else {
                handleCancel();
            }
        }
    }

    // Callback handling

    public final void handleCancel() {
        // Each handle method clears launching before calling back, so a callback that starts a new
        // pick sees the picker as idle.
        launching = false;
        callback.onCancelled();
    }

    public final void handleFailure(Throwable th) {
        launching = false;
        callback.onFailed(th);
    }

    public final void handleImage(Uri data) {
        launching = false;
        callback.onImagePicked(data);
    }

    // Image picker

    public void launchGallery() {
        // Any exception, including the ClassCastException thrown when context is not an Activity,
        // resets launching and is reported through onFailed instead of propagating.
        try {
            Logger.tag("ChoosePictureHelper").debug("Launching gallery intent...");
            launching = true;
            Intent i = new Intent(Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI).setType("image/*");
            ((Activity) context).startActivityForResult(i, 101);
        } catch (Exception e) {
            Logger.tag("ChoosePictureHelper").error( e, "Unable to launch gallery!");
            handleFailure(e);
        }
    }
}
