/*
 * Runs a full-screen camera preview and returns the text of the first frame that ZXing can decode.
 * Opening the camera needs two things that may come in either order: the preview surface and the
 * camera permission. onCreate asks for the permission and surfaceCreated stores the holder, and
 * both surfaceCreated and the permission result call startCamera, which opens the camera only once
 * both are present. Each preview frame then goes to onPreviewFrame; on a successful decode it
 * detaches the callback, puts the text in a Barcode under BarcodeObject and finishes.
 * surfaceDestroyed releases the camera and clears the holder, so a later surface starts again from
 * nothing.
 */
package com.example.steimann.webview;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;

/**
 * Shows the camera's preview and reads the first barcode that it sees. The result goes back with
 * CommonStatusCodes.SUCCESS and the barcode under BarcodeObject; Back returns no data.
 */
public class BarcodeCaptureActivity extends AppCompatActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    /**
     * Intent extra keys read by startCamera; when an extra is absent it counts as false, which
     * leaves focus and flash at the camera's defaults.
     */
    public static final String AutoFocus = "AutoFocus";
    public static final String UseFlash = "UseFlash";
    /**
     * The result extra's key string differs from the constant's name, so callers must use the
     * constant rather than the literal name.
     */
    public static final String BarcodeObject = "Barcode";

    private static final String TAG = "Barcode-reader";
    /**
     * Request code checked in onRequestPermissionsResult; the tests pass the literal 2, so they
     * depend on this value.
     */
    private static final int RC_HANDLE_CAMERA_PERM = 2;

    /**
     * One reader is reused for every frame, which is why onPreviewFrame resets it after each
     * attempt.
     */
    private final MultiFormatReader reader = new MultiFormatReader();
    private SurfaceHolder preview;
    /**
     * Set when the camera opens; onPreviewFrame needs it to read the raw frame bytes, which carry
     * no size of their own.
     */
    private Camera.Size frameSize;
    /**
     * Package-visible so tests can read the camera's parameters and drive its preview callback;
     * null whenever no camera is held.
     */
    Camera camera;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        SurfaceView surface = new SurfaceView(this);
        surface.getHolder().addCallback(this);
        setContentView(surface);

        // If the permission is already held no request is made, and the camera opens from
        // surfaceCreated instead.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.CAMERA}, RC_HANDLE_CAMERA_PERM);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A denial, or an empty grantResults from a cancelled dialog, leaves the camera closed.
        if (requestCode == RC_HANDLE_CAMERA_PERM && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The holder must be stored before startCamera, which returns early while preview is null.
        preview = holder;
        startCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The callback is detached before release so that no further frames reach this activity,
        // and nulling the field lets startCamera open the camera again for a new surface.
        preview = null;
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }
    }

    /**
     * Opens the camera once the preview surface is there and the camera permission is held.
     */
    private void startCamera() {
        // This guard makes the call safe to reach from both surfaceCreated and the permission
        // result: only a call that finds no open camera, a surface and the permission present goes
        // on.
        if (camera != null || preview == null
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Opens the first back-facing camera.
        camera = Camera.open();
        Camera.Parameters parameters = camera.getParameters();
        if (getIntent().getBooleanExtra(AutoFocus, false)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
        if (getIntent().getBooleanExtra(UseFlash, false)) {
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
        }
        // Parameters are applied before the preview size is read, so frameSize matches the frames
        // the preview will deliver.
        camera.setParameters(parameters);
        // Read before setPreviewCallback below, so onPreviewFrame never sees a null frameSize.
        frameSize = parameters.getPreviewSize();
        try {
            camera.setPreviewDisplay(preview);
        } catch (IOException e) {
            Log.e(TAG, "Kamera-Vorschau nicht möglich", e);
        }
        camera.setPreviewCallback(this);
        camera.startPreview();
    }

    /**
     * Decodes the brightness plane of each preview frame (NV21).
     */
    @Override
    public void onPreviewFrame(byte[] frame, Camera camera) {
        // NV21 puts width*height luminance bytes first, so a crop at (0,0) with the full size
        // reads just that plane; a 640x480 frame has 460800 bytes, of which the first 307200 are
        // used.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(frame, frameSize.width, frameSize.height,
                0, 0, frameSize.width, frameSize.height, false);
        Result result;
        try {
            // HybridBinarizer turns the luminance into black and white, and MultiFormatReader
            // tries each format it supports in turn.
            result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            return; // no barcode in this frame
        } finally {
            // Because reset sits in finally, it runs after a failed and a successful decode alike,
            // so no state carries over to the next frame.
            reader.reset();
        }
        // Detaching before finishing stops later frames from being decoded and setting a result a
        // second time.
        camera.setPreviewCallback(null);
        Intent data = new Intent();
        data.putExtra(BarcodeObject, new Barcode(result.getText()));
        // The caller checks this code; with Back no setResult runs, so the activity's default
        // result and no data are returned.
        setResult(CommonStatusCodes.SUCCESS, data);
        finish();
    }
}
