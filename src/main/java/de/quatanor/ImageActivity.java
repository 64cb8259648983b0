/*
 * Lets the user pick an image from the gallery, crop it and upload it as either the profile image
 * or the profile header, chosen by the integer intent extra "mode" (1 selects the profile image,
 * any other value the header). onResume checks read and write storage permission and, once both
 * are held, launches the picker. The picked URI goes to the cropper, the cropped URI to
 * uploadImage, and the upload result to a success or error dialog whose button finishes the
 * activity. permissionState ties the permission steps together across repeated onResume calls and
 * across recreation.
 */
package de.quatanor;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.TypedValue;

import app.api.UploadThread;
import androidx.appcompat.app.AppCompatActivity;
import app.core.ThemeResolver;
import image.ImageCropper;
import app.image.ImagePicker;
import logger.Logger;
import app.ui.MessageDialog;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

/**
 * Activity used to change the profile image or the profile header image.
 */

public class ImageActivity extends AppCompatActivity {
    private static final String TAG = "ImageActivity";
    /**
     * Bundle key under which permissionState survives activity recreation.
     */
    public static String stateKey = "permissionRequestPending";
    /**
     * 0 means no request pending, 1 means a system permission request is running, and 2 means the
     * request was refused and the rationale dialog is up; onResume and the permission callbacks
     * branch on these values.
     */
    public int permissionState = 0;
    public int mode;
    /**
     * Crop settings passed to the cropper for mode 1 (profile image); headerCropOptions below is
     * used for every other mode.
     */
    public static final ImageCropper.CropOptions avatarCropOptions = new ImageCropper.CropOptions(1, 1, 750, 750, true);
    public static final ImageCropper.CropOptions headerCropOptions = new ImageCropper.CropOptions(10, 7, 1080, 810, true);
    public ImagePicker imagePicker;
    public ImageCropper imageCropper;
    public MaterialDialog permissionDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The night-mode base theme is set first so that applyStyle can layer the chosen theme
        // style on top; with force set to true the overlay replaces attributes the base already
        // defines.
        setTheme(ThemeResolver.resolveNightThemeStyle());
        getTheme().applyStyle(ThemeResolver.getThemeStyle(), true);
        // Window.setStatusBarColor exists only from API 21, so older devices keep the default
        // status bar; the color comes from colorPrimaryDark of the theme just applied.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            TypedValue typedValue = new TypedValue();
            getTheme().resolveAttribute(R.attr.colorPrimaryDark, typedValue, true);
            int color = typedValue.data;
            getWindow().setStatusBarColor(color);
        }

        // Restoring the state keeps a refusal (2) across rotation, so onResume shows the rationale
        // again instead of asking again, and keeps 1 so a request that is still running is not
        // sent a second time.
        if(savedInstanceState != null) {
            permissionState = savedInstanceState.getInt(stateKey);
        }

        // Without a mode the activity closes at once.
        if(!getIntent().hasExtra("mode")) {
            finish();
        } else {
            mode = getIntent().getIntExtra("mode", 1);
            Logger.tag(TAG).debug("ImageActivity launched (mode: %s)!", mode);
        }

        // The picked image feeds the cropper, using the crop settings for the current mode; a
        // failure or cancel closes the activity without any dialog.
        imagePicker = new ImagePicker(this, new ImagePicker.PickerCallback() {
            @Override
            public void onImagePicked(Uri pickedUri) {
                if(mode == 1) {
                    imageCropper.crop(pickedUri, avatarCropOptions);
                } else {
                    imageCropper.crop(pickedUri, headerCropOptions);
                }
            }

            @Override
            public void onFailed(Throwable error) {
                error.printStackTrace();
                finish();
            }

            @Override
            public void onCancelled() {
                finish();
            }
        });

        // A cropped URI goes straight to upload, while a crop error goes through showError so that
        // a missing crop app gets its own dialog.
        imageCropper = new ImageCropper(this, new ImageCropper.Callback() {
            @Override
            public void onCropped(Uri imageUri) {
                uploadImage(imageUri);
            }

            @Override
            public void onCropFailed(Throwable error) {
                showError(error);
            }

            @Override
            public void onCropCancelled() {
                finish();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The permission check and gallery launch run only when neither the picker nor the cropper
        // is busy, because onResume also fires on return from those external screens, and each
        // such return would otherwise start a new pick.
        if(!(imagePicker.isLaunching() | imageCropper.isCropping())) {
            requestStoragePermission();
        }
        // After a refusal, whether restored from saved state or still current, the rationale
        // dialog is shown again; onSaveInstanceState dismissed the previous one.
        if(permissionState == 2) {
            showPermissionRationale();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is passed to both the picker and the cropper with the same request code;
        // which one acts on it is decided inside those classes.
        imagePicker.onActivityResult(requestCode, resultCode, data);
        imageCropper.handleCropResult(requestCode, resultCode, data);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The dialog is dismissed so it is not left attached to a window that is being destroyed;
        // the saved state 2 makes onResume rebuild it.
        outState.putInt(stateKey, permissionState);
        if(permissionDialog != null) {
            permissionDialog.dismiss();
            permissionDialog = null;
        }
        super.onSaveInstanceState(outState);
    }

    public final void requestStoragePermission() {
        // Both read and write permission must be held; only then is the state reset to 0 and the
        // gallery opened.
        if (com.github.jksiezni.permissive.Permissive.checkPermission(ImageActivity.this,
                Manifest.permission.READ_EXTERNAL_STORAGE) && com.github.jksiezni.permissive.Permissive.checkPermission(ImageActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            permissionState = 0;
            imagePicker.launchGallery();
        } else { // We don't have read/write permission, ask the user.
            // Only state 0 starts a request, so repeated onResume calls while the system dialog is
            // up (1) or after a refusal (2) do not stack requests; a grant re-enters this method
            // and takes the first branch.
            if (permissionState == 0) {
                permissionState = 1;
                new com.github.jksiezni.permissive.Permissive
                        .Request(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        .whenPermissionsGranted(this::onPermissionsGranted)
                        .whenPermissionsRefused(this::onPermissionsDenied)
                        .execute(ImageActivity.this);
            }
        }
    }

    private void onPermissionsGranted(String[] permissions) {
        requestStoragePermission();
    }

    private void onPermissionsDenied(String[] permissions) {
        // Permission not granted - explain.
        showPermissionRationale();
    }

    /**
     * State 2 is set before the dialog is shown so that a later onResume or a recreation shows it
     * again; the three buttons retry, open the app settings, or give up and finish.
     */
    public final void showPermissionRationale() {
        Logger.tag(TAG).info("Permission request declined by the user, showing explanation dialog");
        permissionState = 2;
        permissionDialog = new MaterialDialog.Builder(this)
                .title(R.string.code_storage_refused_title)
                .content(R.string.code_storage_refused_message)
                .positiveText(R.string.code_retry)
                .negativeText(R.string.code_image_permission_goto_settings)
                .neutralText(R.string.code_cancel)
                .onPositive(this::onRetryClicked)
                .onNegative(this::onSettingsClicked)
                .onNeutral(this::onPermissionDeclined)
                .show();
    }

    private void onRetryClicked(MaterialDialog dialog2, DialogAction action) {
        Logger.tag(TAG).info("Retrying permissions request");
        // Resetting to 0 first is required, because requestStoragePermission sends no request
        // while the state is 1 or 2.
        permissionState = 0;
        requestStoragePermission();
    }

    private void onSettingsClicked(MaterialDialog dialog2, DialogAction action) {
        // With state 0, onResume after returning from settings either launches the gallery if
        // permission was granted there or asks again.
        permissionState = 0;
        openAppSettings();
    }

    public final void openAppSettings() {
        Logger.tag(TAG).info("Couldn't ask for user permission, opening Android settings page...");
        Intent myAppSettings = new Intent();
        myAppSettings.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The data URI has the form package:<package name>, which selects this app's details page.
        myAppSettings.setData(Uri.fromParts("package", getApplication().getPackageName(), null));
        startActivity(myAppSettings);
    }

    private void onPermissionDeclined(MaterialDialog dialog2, DialogAction action) {
        Logger.tag(TAG).info("User aborted (permissions request declined)");
        permissionState = 0;
        finish();
    }

    /**
     * Not cancelable, so OK is the only way out, and it finishes the activity.
     */
    public final void showNoAppDialog() {
        new MaterialDialog.Builder(this)
                .title(R.string.code_upload_image_missing_app_title)
                .content(R.string.code_upload_image_missing_app_message)
                .positiveText(R.string.code_ok)
                .cancelable(false)
                .onPositive(this::onMissingAppDismissed)
                .show();
    }

    private void onMissingAppDismissed(MaterialDialog dialog2, DialogAction action) {
        finish();
    }

    public final void showError(Throwable error) {
        Logger.tag(TAG).error(error, "Something went wrong");
        // An ActivityNotFoundException means no app could handle the pick or crop intent, and it
        // gets its own dialog; any other error shows its message, or "Unknown error." when error
        // is null, since null fails the instanceof test and lands here.
        if(error instanceof ActivityNotFoundException) {
            Logger.tag(TAG).warn("It seems that there are no suitable apps installed (select image and/or crop)");
            showNoAppDialog();
        } else {
            Logger.tag(TAG).warn("Unknown error, showing dialog...");
            new MaterialDialog.Builder(this)
                    .title(R.string.code_error)
                    .content(R.string.code_upload_image_error_message, new Object[]{error != null ? error.getMessage() : "Unknown error."})
                    .positiveText(R.string.code_ok)
                    .onPositive(this::onErrorDismissed)
                    .cancelable(false)
                    .show();
        }
    }

    private void onErrorDismissed(MaterialDialog dialog2, DialogAction action) {
        finish();
    }

    /**
     * Shown after a successful upload; its single action finishes the activity.
     */
    public final void showSuccessDialog() {
        new MessageDialog.Builder(this).setTitle(R.string.activity_image_success_dialog_title)
                .setMessage(R.string.activity_image_success_dialog_message)
                .setCancelable(false)
                .setActionText(R.string.code_ok)
                .setActionListener(this::onSuccessDismissed)
                .setIcon(R.drawable.dialog_cloud_check)
                .show();
    }

    private void onSuccessDismissed(MessageDialog messageDialog) {
        finish();
    }

    public final void uploadImage(Uri cropUri) {
        Logger.tag(TAG).debug("Preparing image upload (%s)", cropUri.toString());
        // Indeterminate and not cancelable, so the user cannot leave while the upload runs; each
        // upload callback dismisses it before showing its own dialog.
        MaterialDialog progressDialog = new MaterialDialog.Builder(this)
                .progressIndeterminateStyle(true)
                .progress(true, 1)
                .cancelable(false).build();
        progressDialog.show();
        // The action name sent with the upload depends on mode: 1 sets the profile image, and any
        // other value sets the profile header image.
        new UploadThread(this, (mode == 1 ? "da_set_profile_image" : "da_set_profile_header_image"), cropUri, () -> onUploadSucceeded(progressDialog), (error) -> onUploadFailed(progressDialog, error)).start();
    }

    private void onUploadSucceeded(MaterialDialog dialog2) {
        dialog2.dismiss();
        showSuccessDialog();
    }

    private void onUploadFailed(MaterialDialog dialog2, Throwable error) {
        dialog2.dismiss();
        showError(error);
    }

}
