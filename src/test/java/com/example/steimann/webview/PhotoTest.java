/*
 * Tests photo mode. With its switch on, a scanned pagecode starts the camera app with an output
 * file named after the page, and the saved photo is then offered through a share chooser. The scan
 * button stays disabled from the camera launch until the chooser returns. Further cases check that
 * an activity recreated while the camera was open still shares the right file, found from its
 * saved state, and that the photo switch needs the storage permission and excludes read-out.
 */
package com.example.steimann.webview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CompoundButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PhotoTest {
    /**
     * The permission that the photo switch asks for.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Test
    public void pageCodeWithPhotoOnTakesTheSharedPhotoOfThePage() throws Exception {
        MainActivity main = Start.launch();
        // tap also grants the storage permission that the switch asks for.
        Start.tap(main, R.id.make_photo);
        Start.scan(main, "181103042");
        View scan = main.findViewById(R.id.read_barcode);
        // Scanning is blocked while the photo round trip is under way.
        assertFalse(scan.isEnabled());
        // peek leaves the camera intent queued for takePhoto to take.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(main).peekNextStartedActivity().getAction());

        // Only the JPEG start and end markers; the bytes are compared, never decoded.
        byte[] photo = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9};
        Uri location = Start.takePhoto(main, photo);
        // The output location is a content URI of the app's provider, not a file URI.
        assertEquals("com.example.pagereader.webview.provider", location.getAuthority());
        // This relies on the URI's path being the file's absolute path in the public Pictures
        // folder.
        File file = new File(location.getPath());
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), file.getParentFile());
        // The name is the page's picture name, an underscore, further characters and .jpg.
        assertTrue(file.getName().matches("K1811-2wP42_.*\\.jpg"));
        assertArrayEquals(photo, Files.readAllBytes(file.toPath()));

        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(location, share.getParcelableExtra(Intent.EXTRA_STREAM));
        // Even with the photo saved, scanning stays blocked while the chooser is open.
        assertFalse(scan.isEnabled());
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, null);
        // Scanning is enabled again only once the chooser returns.
        assertTrue(scan.isEnabled());
    }

    @Test
    public void photoIsSharedByTheActivityRecreatedWhileTheCameraWasOpen() throws Exception {
        MainActivity main = Start.launch();
        Start.tap(main, R.id.make_photo);
        Start.scan(main, "181103042");
        // Taken before recreation so that it can be compared with what the new instance shares.
        Uri location = shadowOf(main).getNextStartedActivity().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Bundle state = new Bundle();
        // Saves the state while the camera app is open and builds a new activity from it, as the
        // system does when it recreates an activity.
        new Instrumentation().callActivityOnSaveInstanceState(main, state);
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup(state).get();
        // The camera's OK result goes straight to the new instance, which has only the saved state
        // to find the photo.
        again.onActivityResult(9002, Activity.RESULT_OK, null);
        Intent share = shadowOf(again).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(location, share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void photoNeedsStoragePermissionAndExcludesReadOut() throws Exception {
        MainActivity main = Start.launch();
        CompoundButton photo = main.findViewById(R.id.make_photo);
        CompoundButton readOut = main.findViewById(R.id.read_out);
        readOut.setChecked(true);
        // Without the permission the switch does not turn on, and a request is made instead.
        photo.performClick();
        assertFalse(photo.isChecked());
        assertArrayEquals(STORAGE, shadowOf(main).getLastRequestedPermission().requestedPermissions);
        // Both a denial and an empty result from a cancelled dialog keep the switch off.
        main.onRequestPermissionsResult(2, STORAGE, new int[] {PackageManager.PERMISSION_DENIED});
        main.onRequestPermissionsResult(2, STORAGE, new int[0]);
        assertFalse(photo.isChecked());

        // The grant is recorded first so that the activity's own permission check agrees with the
        // result.
        shadowOf(main.getApplication()).grantPermissions(STORAGE);
        main.onRequestPermissionsResult(2, STORAGE, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(photo.isChecked());
        // Turning photo mode on turns read-out off.
        assertFalse(readOut.isChecked());
        readOut.setChecked(true);
        // The exclusion works the other way round too.
        assertFalse(photo.isChecked());
    }
}
