package com.example.steimann.webview;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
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
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Arrays;
import java.util.Locale;

/**
 * The app's start on its host, Robolectric: the launcher entry of the manifest starts MainActivity,
 * and this class does the device's part (text-to-speech engine, sounds, camera). Run it with
 * mvn test -Dtest=Start [-Dscan=CODE,...]; it prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /** Creates, starts and resumes the launcher activity once the device's engine and sounds are there. */
    static MainActivity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.ja_gute_morge),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_NOTIFICATION_URI),
                new ShadowMediaPlayer.MediaInfo(500, 0));
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> activity = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        MainActivity main = (MainActivity) Robolectric.buildActivity(activity, launcher).setup().get();
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return main;
    }

    /** Opens the capture screen that the scan button started, with the camera granted and its preview surface there. */
    static BarcodeCaptureActivity openCapture(MainActivity main) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Intent intent = shadowOf(main).peekNextStartedActivityForResult().intent;
        BarcodeCaptureActivity capture = Robolectric.buildActivity(BarcodeCaptureActivity.class, intent).setup().get();
        SurfaceView surface = (SurfaceView) ((ViewGroup) capture.findViewById(android.R.id.content)).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) shadowOf(surface)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
        return capture;
    }

    /** A preview frame (NV21) of the camera pointed at a QR code holding the text. */
    static byte[] frameShowing(String text, int width, int height) throws Exception {
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height);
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
        BarcodeCaptureActivity capture = openCapture(main);
        android.hardware.Camera.Size size = capture.camera.getParameters().getPreviewSize();
        shadowOf(capture.camera).invokePreviewCallback(frameShowing(text, size.width, size.height));
        ShadowActivity shadow = shadowOf(capture);
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), shadow.getResultCode(), shadow.getResultIntent());
        shadowOf(main.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return capture;
    }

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
        screen.append('\n').append(web.getLastLoadData() != null && web.getLastLoadedUrl() == null
                ? web.getLastLoadData().data : web.getLastLoadedUrl());
        return screen.toString();
    }

    @Test
    public void start() throws Exception {
        MainActivity main = launch();
        shadowOf(main.getMainLooper()).idleFor(Duration.ofSeconds(2));
        System.out.println(screen(main));
        for (String code : System.getProperty("scan", "").split(",")) {
            if (code.isEmpty()) continue;
            scan(main, code);
            System.out.println("\n--- scan " + code + "\n" + screen(main));
        }
    }
}
