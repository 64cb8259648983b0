/*
 * Robolectric test of ImageActivity in mode 1. It expects a pick intent first and answers it with
 * an image content URI, then expects a crop intent on that URI. It writes bytes to the crop's
 * output file and returns RESULT_OK, and finally waits for a MessageDialog and checks that the
 * user's stored picture equals those bytes.
 */
package de.quatanor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import app.ui.MessageDialog;
import standin.Store;

/** Changing the profile picture (issue 6): gallery, crop, upload, success message. */
@RunWith(RobolectricTestRunner.class)
public class ImageActivityTest {
    @Rule public final StandInRule standIn = new StandInRule();

    @Test
    public void pickedAndCroppedPictureIsUploaded() throws IOException {
        Store.User alice = standIn.loggedIn("Alice", "alice@example.org", "secret1");
        // The storage permissions are granted before launch, so the activity goes straight to the
        // pick intent.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
        ImageActivity activity = standIn.launch(new Intent(RuntimeEnvironment.getApplication(), ImageActivity.class).putExtra("mode", 1));
        ShadowActivity shadow = shadowOf(activity);

        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));

        Intent crop = shadow.getNextStartedActivityForResult().intent;
        assertEquals("content://media/external/images/media/7", String.valueOf(crop.getData()));
        // The crop request asks for an output width of 750.
        assertEquals(750, crop.getIntExtra("outputX", 0));
        // The same array is compared with the stored picture at the end, so the bytes have to
        // arrive unchanged.
        byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};
        Uri output = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // No crop app runs under Robolectric, so the test writes the result file itself at the
        // EXTRA_OUTPUT path before it reports success.
        try (FileOutputStream out = new FileOutputStream(new File(output.getPath()))) {
            out.write(jpeg);
        }
        // The result carries no data, so the activity has to read the cropped image from the
        // output file.
        shadow.receiveResult(crop, Activity.RESULT_OK, null);

        standIn.await("the success message", () -> activity.getSupportFragmentManager().findFragmentByTag("MessageDialog") instanceof MessageDialog);
        assertArrayEquals(jpeg, alice.picture);
    }
}
