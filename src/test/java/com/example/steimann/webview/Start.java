/*
 * Boots the app under Robolectric as a device would, supplies what the host lacks, and provides
 * helpers for the other tests. launch registers the greeting and notification sounds, a speech
 * language, an inline AsyncTask executor and a camera app, then starts the launcher activity and
 * reports the speech engine ready. scan drives a full round trip: it clicks scan, opens the
 * capture screen with the camera allowed, feeds one frame drawn from a QR code and hands the
 * result back to MainActivity. The start test replays the steps from the steps property and prints
 * the screen, plus any newly spoken text, after each one.
 */
package com.example.steimann.webview;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The app's start on its host, Robolectric: the launcher entry of the manifest starts MainActivity,
 * and this class does the device's part (text-to-speech engine, sounds, camera). Run it with
 * mvn test -Dtest=Start [-Dsteps=STEP,...]: each step a switch to tap (read_out, make_photo,
 * auto_focus, use_flash) or a code that the camera is shown; it prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /** Creates, starts and resumes the launcher activity once the device's engine and sounds are there. */
    static MainActivity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Registers media lengths, 1000 ms for the greeting and 500 ms for the notification, so
        // the shadow players can prepare these sources and finish after that much looper time.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.ja_gute_morge),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_NOTIFICATION_URI),
                new ShadowMediaPlayer.MediaInfo(500, 0));
        // Makes the default locale count as available, which read-out needs to be enabled.
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
        // AsyncTasks run inline on the calling thread, so their work is done by the time the
        // triggering call returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ResolveInfo cameraApp = new ResolveInfo();
        cameraApp.activityInfo = new ActivityInfo();
        cameraApp.activityInfo.packageName = "camera";
        cameraApp.activityInfo.name = "camera.Capture";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), cameraApp);
        // The class comes from the manifest's launcher entry rather than being named here, so the
        // cast below also checks that the launcher is MainActivity.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> activity = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        MainActivity main = (MainActivity) Robolectric.buildActivity(activity, launcher).setup().get();
        // Reports a successful init to the listener that MainActivity registered, as the engine
        // would do later on a device.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return main;
    }

    /** Opens the capture screen with the camera granted and its preview surface there. */
    static BarcodeCaptureActivity openCapture(Intent intent) {
        // The grant must come before setup so that onCreate requests nothing and startCamera may
        // open the camera.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        BarcodeCaptureActivity capture = Robolectric.buildActivity(BarcodeCaptureActivity.class, intent).setup().get();
        showSurface(capture);
        return capture;
    }

    static void showSurface(Activity capture) {
        // The capture screen's only view is the SurfaceView set as its content; Robolectric never
        // creates the surface itself, so each registered callback gets surfaceCreated by hand.
        SurfaceView surface = (SurfaceView) ((ViewGroup) capture.findViewById(android.R.id.content)).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) shadowOf(surface)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
    }

    /** A preview frame (NV21) of the camera pointed at a QR code holding the text. */
    static byte[] frameShowing(String text, int width, int height) throws Exception {
        // The QR matrix is encoded at the full frame size, so one module covers several pixels.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height);
        // The dark and light modules become luminance 0 and 255, and the chroma bytes after the
        // first width*height stay at a neutral 128; 640x480 gives 460800 bytes, with chroma from
        // 307200 on.
        byte[] frame = new byte[width * height * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++)
                frame[y * width + x] = (byte) (code.get(x, y) ? 0 : 255);
        return frame;
    }

    /** Presses the scan button, shows the code to the camera and hands the capture screen's result back. */
    static BarcodeCaptureActivity scan(MainActivity main, String text) throws Exception {
        main.findViewById(R.id.read_barcode).performClick();
        // peek keeps the capture intent queued; it is taken off the queue further down, when the
        // result is delivered.
        BarcodeCaptureActivity capture = openCapture(shadowOf(main).peekNextStartedActivity());
        android.hardware.Camera.Size size = capture.camera.getParameters().getPreviewSize();
        shadowOf(capture.camera).invokePreviewCallback(frameShowing(text, size.width, size.height));
        ShadowActivity shadow = shadowOf(capture);
        // receiveResult has to be given the intent that MainActivity started, which the queue
        // hands back here, so the result reaches the right request.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), shadow.getResultCode(), shadow.getResultIntent());
        return capture;
    }

    /** Taps a switch; a permission that it asks for is granted, as a user does. */
    static void tap(MainActivity main, int id) {
        // Request objects are compared before and after the click; a different one means the
        // switch asked for a permission.
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        main.findViewById(id).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        if (request != asked) {
            shadowOf(main).getNextStartedActivity(); // the permission dialog
            shadowOf(main.getApplication()).grantPermissions(request.requestedPermissions);
            // Reports the grant with the request's own code and permissions, as the system would.
            main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        }
    }

    /** What the text-to-speech engine has spoken once it has reported each piece done. */
    static List<String> speakToEnd() {
        // Idling lets each piece's completion run, so every queued piece has been spoken before
        // the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
    }

    /** The device's camera app: it writes the photo to the file that EXTRA_OUTPUT names and returns. */
    static Uri takePhoto(MainActivity main, byte[] photo) throws Exception {
        Intent camera = shadowOf(main).getNextStartedActivity();
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writes through the content resolver to the URI it was handed, as a camera app would.
        try (OutputStream out = main.getContentResolver().openOutputStream(output)) {
            out.write(photo);
        }
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
        return output;
    }

    /**
     * Plain-text view of the screen: status, barcode value, each switch as on or off and whether
     * it is locked, then the web content.
     */
    static String screen(MainActivity main) {
        StringBuilder screen = new StringBuilder();
        screen.append(((TextView) main.findViewById(R.id.status_message)).getText()).append('\n');
        screen.append(((TextView) main.findViewById(R.id.barcode_value)).getText()).append('\n');
        for (int id : new int[] {R.id.auto_focus, R.id.use_flash, R.id.read_out, R.id.make_photo}) {
            CompoundButton button = main.findViewById(id);
            screen.append(button.getText()).append(button.isChecked() ? " [an]" : " [aus]")
                    .append(button.isEnabled() ? "  " : " (gesperrt)  ");
        }
        ShadowWebView web = shadowOf((android.webkit.WebView) main.findViewById(R.id.webview));
        // The HTML given to loadData is shown only when no URL has been loaded; otherwise the last
        // URL is shown.
        screen.append('\n').append(web.getLastLoadData() != null && web.getLastLoadedUrl() == null
                ? web.getLastLoadData().data : web.getLastLoadedUrl());
        return screen.toString();
    }

    @Test
    public void start() throws Exception {
        MainActivity main = launch();
        // Two seconds let the greeting finish before the first screen is printed.
        shadowOf(main.getMainLooper()).idleFor(Duration.ofSeconds(2));
        System.out.println(screen(main));
        int heard = 0;
        // Steps are separated by commas; an absent property gives one empty step, which is
        // skipped.
        for (String step : System.getProperty("steps", "").split(",")) {
            if (step.isEmpty()) continue;
            // All-digit steps are always codes; other steps are looked up as view ids, and a name
            // that is not an id gives 0 and is scanned as a code too, such as hallo.
            int id = step.matches("\\d+") ? 0 : main.getResources().getIdentifier(step, "id", main.getPackageName());
            if (id != 0) {
                tap(main, id);
            } else {
                scan(main, step);
                if (shadowOf(main).peekNextStartedActivity() != null) { // the camera app, with photo on
                    System.out.println("--- Foto: " + takePhoto(main, new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9}));
                    // The share chooser is answered with OK, which enables scanning again for the
                    // next step.
                    Intent share = shadowOf(main).getNextStartedActivity();
                    System.out.println("--- " + share.getStringExtra(Intent.EXTRA_TITLE));
                    shadowOf(main).receiveResult(share, Activity.RESULT_OK, null);
                }
            }
            List<String> spoken = speakToEnd();
            System.out.println("\n--- " + step + "\n" + screen(main));
            // heard counts the entries printed for earlier steps, so only the text spoken during
            // this step is printed.
            if (spoken.size() > heard) {
                System.out.println("--- gesprochen:\n" + String.join("\n", spoken.subList(heard, spoken.size())));
            }
            heard = spoken.size();
        }
    }
}
