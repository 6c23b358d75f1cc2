/*
 * Tests the capture screen under Robolectric. One case covers the permission gate that must pass
 * before the camera opens; the other covers the frame loop, which skips frames with no code and
 * returns the first decoded one. The Start helpers fire the surface callback, grant the permission
 * and draw a QR code into an NV21 frame.
 */
package com.example.steimann.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BarcodeCaptureActivityTest {

    @Test
    public void asksForTheCameraAndOpensItOnlyOnceGranted() {
        // setup runs create, start and resume; the permission is not yet granted, so onCreate
        // requests it.
        BarcodeCaptureActivity capture = Robolectric.buildActivity(BarcodeCaptureActivity.class).setup().get();
        // Fires surfaceCreated, so the surface is present and only the permission is missing.
        Start.showSurface(capture);
        assertEquals(Manifest.permission.CAMERA, shadowOf(capture).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(capture.camera);
        // A denial must leave the camera closed.
        capture.onRequestPermissionsResult(2, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
        assertNull(capture.camera);
        // The grant is recorded first because startCamera checks the permission itself rather than
        // reading grantResults.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        capture.onRequestPermissionsResult(2, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});
        // shadowOf on a null camera would fail here, so this also checks that a camera was opened.
        assertTrue(shadowOf(capture.camera).isPreviewing());
    }

    @Test
    public void framesWithoutACodeAreSkippedAndTheFirstCodeIsReturned() throws Exception {
        // An empty intent leaves both the focus and flash extras false.
        BarcodeCaptureActivity capture = Start.openCapture(new Intent());
        Camera.Parameters parameters = capture.camera.getParameters();
        assertFalse(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE.equals(parameters.getFocusMode()));
        assertFalse(Camera.Parameters.FLASH_MODE_TORCH.equals(parameters.getFlashMode()));
        Camera.Size size = parameters.getPreviewSize();
        // NV21 holds 1.5 bytes per pixel, so 640x480 gives 460800; filling with 255 gives a plain
        // white frame with no code in it.
        byte[] blank = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(blank, (byte) 255);
        shadowOf(capture.camera).invokePreviewCallback(blank);
        // A failed decode returns without finishing, so the activity keeps waiting for the next
        // frame.
        assertFalse(capture.isFinishing());

        shadowOf(capture.camera).invokePreviewCallback(Start.frameShowing("181103042", size.width, size.height));
        assertTrue(capture.isFinishing());
        assertEquals(CommonStatusCodes.SUCCESS, shadowOf(capture).getResultCode());
        Barcode barcode = shadowOf(capture).getResultIntent().getParcelableExtra(BarcodeCaptureActivity.BarcodeObject);
        // The decoded text reaches the caller unchanged as displayValue.
        assertEquals("181103042", barcode.displayValue);
    }
}
