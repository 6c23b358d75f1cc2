/*
 * Tests MainActivity under Robolectric: the start page and greeting by time of day, when read-out
 * is enabled, how scan results are handled with and without a pagecode, the offline page, cache
 * clearing, link routing and back navigation. Each test starts the app through Start.launch, which
 * supplies the speech engine and sounds, and reads the views back through text and web. hourNow
 * changes the default time zone, so restoreTimeZone must put it back after every test. Every
 * MediaPlayer created is collected, so greeting can pick out the one for the greeting sound.
 */
package com.example.steimann.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.google.android.gms.common.api.CommonStatusCodes;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * JUnit makes a new instance for each test, so this captures the zone before that test changes
     * it.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void watchPlayers() {
        // Registered before each launch so that players created during onCreate are recorded too.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    @After
    public void restoreTimeZone() {
        TimeZone.setDefault(zone);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static ShadowWebView web(Activity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webview));
    }

    /** Sets the default time zone so that the local time now is the given hour. */
    private static void hourNow(int hour) {
        long day = 24 * 3600_000L;
        // The zone's raw offset is the gap between the UTC time of day and the target hour: at
        // 10:30 UTC with hour 8 it is (8h - 10.5h) % 24h = -2.5h, so local time is 08:00; the
        // result always lies within one day either side of zero.
        TimeZone.setDefault(new SimpleTimeZone((int) ((hour * 3600_000L - System.currentTimeMillis() % day) % day), "test"));
    }

    /** The greeting's player, if one was made. */
    private ShadowMediaPlayer greeting() {
        // Matched by source resource because the notification sound also creates players; null
        // means no greeting was created.
        return players.stream().filter(player -> player.getSourceResId() == R.raw.ja_gute_morge).findFirst().orElse(null);
    }

    @Test
    public void startShowsCheatSheetAndEnablesReadOutOnceSpeechIsReady() throws Exception {
        // Noon is past the greeting hour, so no greeting player may exist.
        hourNow(12);
        MainActivity main = Start.launch();
        // Compares with the data handed to loadData, which must be the cheat sheet's HTML from
        // resources.
        assertEquals(main.getString(R.string.cheat_sheet), web(main).getLastLoadData().data);
        // Enabled because Start.launch registers the default language and reports the engine as
        // initialised.
        assertTrue(main.findViewById(R.id.read_out).isEnabled());
        assertNull(greeting());
    }

    @Test
    public void greetingPlaysBeforeNineAndIsReleased() throws Exception {
        // An hour before nine, so the greeting plays at launch.
        hourNow(8);
        MainActivity main = Start.launch();
        assertTrue(greeting().isReallyPlaying());
        // Two seconds is past the one-second length registered in Start.launch, so playback has
        // completed and the player has been released.
        shadowOf(main.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(ShadowMediaPlayer.State.END, greeting().getState());
    }

    @Test
    public void readOutStaysDisabledWithoutTheLanguage() throws Exception {
        MainActivity main = Start.launch();
        main.findViewById(R.id.read_out).setEnabled(false);
        // After the reset the language registered by Start.launch is no longer listed, so a new
        // successful init must leave read-out disabled.
        ShadowTextToSpeech.reset();
        main.onInit(android.speech.tts.TextToSpeech.SUCCESS);
        assertFalse(main.findViewById(R.id.read_out).isEnabled());
    }

    @Test
    public void scannedPageCodeOpensThePageWithTheSwitchesCameraSettings() throws Exception {
        MainActivity main = Start.launch();
        ((CompoundButton) main.findViewById(R.id.use_flash)).setChecked(true);
        // Only the flash switch is set, yet continuous focus is expected below, so focus is on
        // without touching its switch.
        BarcodeCaptureActivity capture = Start.scan(main, "181103042");
        Camera.Parameters camera = capture.camera.getParameters();
        assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, camera.getFocusMode());
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getFlashMode());
        // The pagecode expands to course 1811, version 2, page 42, as PageIDTest spells out.
        String url = "https://www.lernportal.example/ps/oer/1811/K1811V2w.html#pdf42";
        assertEquals(main.getString(R.string.barcode_success), text(main, R.id.status_message));
        assertEquals(url, text(main, R.id.barcode_value));
        // The web view loads the URL itself as well as showing it as the barcode value.
        assertEquals(url, web(main).getLastLoadedUrl());
    }

    @Test
    public void otherCodeIsShownAsItIsAndSpokenAsInvalid() throws Exception {
        MainActivity main = Start.launch();
        ((CompoundButton) main.findViewById(R.id.read_out)).setChecked(true);
        // Read-out was switched on first, so the invalid code is also spoken.
        Start.scan(main, "hallo");
        assertEquals("hallo", text(main, R.id.barcode_value));
        // Text that is not a pagecode is shown as it is, and no URL is loaded.
        assertNull(web(main).getLastLoadedUrl());
        assertEquals("ungültiger Barcode!", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
    }

    @Test
    public void backFromCaptureAndErrorCodesShowTheirMessage() throws Exception {
        MainActivity main = Start.launch();
        main.findViewById(R.id.read_barcode).performClick();
        Intent capture = shadowOf(main).getNextStartedActivity();
        // A cancelled result with null data is what the capture screen returns on Back.
        shadowOf(main).receiveResult(capture, Activity.RESULT_CANCELED, null);
        assertEquals(main.getString(R.string.barcode_failure), text(main, R.id.status_message));
        // A status other than these is shown through barcode_error with the name that
        // getStatusCodeString gives it.
        shadowOf(main).receiveResult(capture, 13, null);
        assertEquals(main.getString(R.string.barcode_error, CommonStatusCodes.getStatusCodeString(13)),
                text(main, R.id.status_message));
    }

    @Test
    public void offlinePageCodeShowsTheWarningPage() throws Exception {
        MainActivity main = Start.launch();
        // With no active network the app counts as offline.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Start.scan(main, "181103042");
        // Instead of the page URL, a warning page is given to loadData.
        assertNull(web(main).getLastLoadedUrl());
        assertTrue(web(main).getLastLoadData().data.contains("keine Internetverbindung!"));
    }

    @Test
    public void longPressOnScanClearsTheCache() throws Exception {
        MainActivity main = Start.launch();
        // A long press on the scan button clears the web cache instead of starting a scan.
        main.findViewById(R.id.read_barcode).performLongClick();
        assertTrue(web(main).wasClearCacheCalled());
        assertEquals("Cache geleert!", text(main, R.id.status_message));
    }

    @Test
    public void mailAndPhoneLinksGoToTheirAppsOthersStayInTheWebView() throws Exception {
        MainActivity main = Start.launch();
        WebView view = main.findViewById(R.id.webview);
        // Returning true means the app handles the link itself, so the web view does not load it.
        assertTrue(web(main).getWebViewClient().shouldOverrideUrlLoading(view, "mailto:kurs@example.org"));
        assertEquals(Intent.ACTION_SENDTO, shadowOf(main).getNextStartedActivity().getAction());
        // Phone links open the dialer with the URI passed on unchanged.
        web(main).getWebViewClient().shouldOverrideUrlLoading(view, "tel:0123");
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:0123"), dial.getData());
        web(main).getWebViewClient().shouldOverrideUrlLoading(view, "https://example.org/");
        // Ordinary web links start no activity and load in the same web view.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals("https://example.org/", web(main).getLastLoadedUrl());
    }

    @Test
    public void loadedPageTitleGoesToTheStatusLine() throws Exception {
        MainActivity main = Start.launch();
        WebView view = main.findViewById(R.id.webview);
        // Makes the shadow call the client's page-load callbacks, so the page-finished handler
        // runs.
        web(main).performSuccessfulPageLoadClientCallbacks();
        view.loadUrl("https://example.org/");
        // Runs the posted tasks before the status line is checked.
        shadowOf(main.getMainLooper()).idle();
        assertEquals(view.getTitle(), text(main, R.id.status_message));
        assertFalse(text(main, R.id.status_message).isEmpty());
    }

    @Test
    public void backGoesBackOnlyOutsideThePortalAndLongBackAlwaysLeaves() throws Exception {
        MainActivity main = Start.launch();
        web(main).pushEntryToHistory(MainActivity.ROOTURL + "/oer/fehlt.html");
        web(main).pushEntryToHistory("https://example.org/");
        // The current page lies outside the portal, so Back steps back once in the web view and
        // the activity stays open.
        main.onBackPressed();
        assertEquals(1, web(main).getGoBackInvocations());
        assertFalse(main.isFinishing());
        web(main).pushEntryToHistory(MainActivity.ROOTURL + "/oer/fehlt.html");
        // Now the current page is a portal page, so Back finishes the activity instead of going
        // back.
        main.onBackPressed();
        assertTrue(main.isFinishing());

        MainActivity other = Start.launch();
        web(other).pushEntryToHistory("https://example.org/a");
        web(other).pushEntryToHistory("https://example.org/b");
        // A long press on Back finishes at once without going back, even though history allows it;
        // true means the event was consumed.
        assertTrue(other.onKeyLongPress(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(0, web(other).getGoBackInvocations());
        assertTrue(other.isFinishing());
    }
}
