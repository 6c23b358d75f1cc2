/*
 * Tests reading pages aloud against a local HTTPS server built from a temporary folder. Each test
 * starts the server and the app with read-out switched on. serve writes the SSML file that
 * pagecode 181103042 points to; a scan then makes the app fetch it, split it into pieces and speak
 * them one after another. Flings move through the pieces, and the helpers report what the speech
 * shadow spoke last or in all.
 */
package com.example.steimann.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.CompoundButton;

import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class ReadAloudTest {
    @Rule
    public TemporaryFolder portal = new TemporaryFolder();
    private HttpsServer server;
    private MainActivity main;

    @Before
    public void startPortalAndApp() throws Exception {
        // The server is built over the temporary folder, with key material from the path in the
        // portal.keys system property.
        server = PortalServer.start(portal.getRoot(), new File(System.getProperty("portal.keys")));
        main = Start.launch();
        // tap also grants any permission that read-out asks for.
        Start.tap(main, R.id.read_out);
    }

    @After
    public void stopPortal() {
        // A delay of zero stops the server at once.
        server.stop(0);
    }

    private void serve(String ssml) throws Exception {
        // The path mirrors the SSML URL that PageIDTest expects for 181103042 below the portal's
        // root.
        File file = new File(portal.getRoot(), "ps/oer/1811/ssml/K1811V2wP42.ssml");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), ssml.getBytes(StandardCharsets.UTF_8));
    }

    private static String spoken() {
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText();
    }

    /**
     * Sends a fast horizontal swipe of 200 px in 20 ms; direction -1 moves left and 1 moves right.
     */
    private void fling(int direction) {
        long time = SystemClock.uptimeMillis();
        main.onTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 300, 300, 0));
        main.onTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_MOVE, 300 + 100 * direction, 300, 0));
        main.onTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_UP, 300 + 200 * direction, 300, 0));
    }

    @Test
    public void pageIsSpokenPieceByPieceThenTheEndAndSwitchingOnAgainRestarts() throws Exception {
        // Each top-level paragraph becomes its own speak document, the trailing text forms the
        // last piece, and the end notice follows.
        serve("<speak><p>Eins</p><p>Zwei</p>Drei</speak>");
        Start.scan(main, "181103042");
        assertEquals(Arrays.asList("<speak><p>Eins</p></speak>", "<speak><p>Zwei</p></speak>", "<speak>Drei</speak>",
                "Ende der Seite."), Start.speakToEnd());
        CompoundButton readOut = main.findViewById(R.id.read_out);
        // Switching read-out off stops the engine.
        readOut.setChecked(false);
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isStopped());
        // Switching on again starts from the first piece, which becomes the fifth entry after the
        // four already spoken.
        readOut.setChecked(true);
        assertEquals("<speak><p>Eins</p></speak>", Start.speakToEnd().get(4));
    }

    @Test
    public void flingLeftSpeaksTheNextPieceFlingRightGoesBack() throws Exception {
        fling(-1); // nothing read in yet: nothing to move through
        fling(1);
        serve("<speak><p>Eins</p><p>Zwei</p>Drei</speak>");
        Start.scan(main, "181103042");
        // Runs a single main-looper task instead of idling, so the first piece is checked before
        // anything else runs.
        shadowOf(main.getMainLooper()).runOneTask();
        assertEquals("<speak><p>Eins</p></speak>", spoken());
        fling(-1);
        assertEquals("<speak><p>Zwei</p></speak>", spoken());
        fling(1);
        // Going back ends on the first piece.
        fling(1);
        assertEquals("<speak><p>Eins</p></speak>", spoken());
        fling(1);
        // One more fling back from the first piece asks for the previous page to be scanned.
        assertEquals("Bitte vorherige Seite scannen.", spoken());
    }

    @Test
    public void unreadablePageSpeaksTheError() throws Exception {
        Start.scan(main, "181103042");
        // No file is served, so the fetch fails and the error notice is spoken before the end
        // notice.
        assertEquals(Arrays.asList("Fehler aufgetreten!", "Ende der Seite."), Start.speakToEnd());
    }

    @Test
    public void pieceLongerThanTheEngineTakesIsReplacedByANotice() throws Exception {
        // With the markup around it, the first piece is longer than the engine accepts; that piece
        // is replaced by a notice while the next is kept.
        serve("<speak><p>" + "a".repeat(4000) + "</p><p>Kurz</p></speak>");
        Start.scan(main, "181103042");
        assertEquals("Dieser Abschnitt ist leider zu lang, um vorgelesen werden zu können.", Start.speakToEnd().get(0));
    }
}
