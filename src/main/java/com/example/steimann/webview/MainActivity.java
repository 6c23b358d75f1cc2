/*
 * Runs a page reader around a WebView. A tap on the scan button starts BarcodeCaptureActivity, and
 * onActivityResult turns a valid page code into a PageID, loads its HTML page and, with read-out
 * on, starts a ReadPageTask that fetches the page's SSML and speaks it piece by piece. With the
 * photo switch on, the same scan then launches the camera into a FileProvider file, writes the
 * page name into the photo's Exif comment on API 24 and up, and offers the photo for sharing.
 * currentPage and pictureLocation carry this chain between callbacks and are kept across
 * recreation in the saved-instance bundle, while horizontal flings move the running task forward
 * or back through its pieces.
 */
package com.example.steimann.webview;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.net.URL;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Scanner;

/**
 * Main activity demonstrating how to pass extra parameters to an activity that
 * reads barcodes.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener, View.OnLongClickListener, CompoundButton.OnCheckedChangeListener, TextToSpeech.OnInitListener, MediaPlayer.OnCompletionListener {

    private TextView statusMessage;
    private TextView barcodeValue;
    private CompoundButton autoFocus;
    private CompoundButton useFlash;
    private CompoundButton readOut;
    private WebView pageContent;
    private TextToSpeech speaker;
    private Ringtone ring;
    /**
     * Page of the last valid scan; null until then, so read-out toggling only restarts speech once
     * a page exists.
     */
    private PageID currentPage;
    private CompoundButton takePicture;
    /**
     * Content URI the camera writes to; set just before the camera starts and used again for the
     * Exif comment and the share intent when it returns.
     */
    private Uri pictureLocation;
    /**
     * Latest reading task; each read-out start replaces it, and the fling listener steps through
     * this task's pieces.
     */
    private ReadPageTask pageReader;

    /**
     * Back presses on pages whose URL starts with this prefix leave the activity instead of going
     * back in WebView history.
     */
    static final String ROOTURL = "https://www.lernportal.example/ps";
    /**
     * Matched in onRequestPermissionsResult to tell the storage request apart from others.
     */
    private static final int RC_HANDLE_STORAGE_PERM = 2;

    private static final String TAG = "PDB";
    private static final String URL = "loadedURL";
    /**
     * Bundle keys for the photo URI and the page kept across recreation.
     */
    private static final String PICTURE = "pictureLocation";
    private static final String PAGE = "currentPage";

    /**
     * Request codes for the three child activities; onActivityResult branches on them: scan, then
     * camera, then share.
     */
    private static final int RC_BARCODE_CAPTURE = 9001;
    private static final int REQUEST_IMAGE_CAPTURE = 9002;
    private static final int RC_SHARE = 9003;


    private GestureDetectorCompat mDetector;
    private Bundle state;

    /**
     * Initializes the UI, text-to-speech and gesture detection.
     */
    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_main);
        // A photo in progress keeps its file and page when the activity is recreated while the
        // camera app is open.
        if (state != null) {
            pictureLocation = state.getParcelable(PICTURE);
            currentPage = (PageID) state.getSerializable(PAGE);
        }
        statusMessage = (TextView) findViewById(R.id.status_message);
        barcodeValue = (TextView) findViewById(R.id.barcode_value);

        autoFocus = (CompoundButton) findViewById(R.id.auto_focus);
        useFlash = (CompoundButton) findViewById(R.id.use_flash);
        readOut = (CompoundButton) findViewById(R.id.read_out);


        takePicture = (CompoundButton) findViewById(R.id.make_photo);

        pageContent = (WebView) findViewById(R.id.webview);
        // Every later step in onCreate uses the WebView, so a missing view stops here with a named
        // error.
        if (pageContent == null) throw new NullPointerException("did not find webview");

        // Keeps link navigation inside this WebView and hands mailto: links to an email app and
        // tel: links to the dialler; both overloads return true, so the system never opens an
        // outside browser for a link.
        pageContent.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                // The loaded page's title is shown in the status line.
                statusMessage.setText(view.getTitle());
            }

            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("mailto:")) {
                    startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse(url)));
                } else
                if (url.startsWith("tel:")) {
                    startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
                } else
                    view.loadUrl(url);
                return true;
            }
            // Same handling for the request-based callback used from API 24 on.
            @TargetApi(Build.VERSION_CODES.N)
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                if (uri.toString().startsWith("mailto:")) {
                    startActivity(new Intent(Intent.ACTION_SENDTO, uri));
                } else
                    if (uri.toString().startsWith("tel:")) {
                        startActivity(new Intent(Intent.ACTION_DIAL, uri));
                    } else
                    view.loadUrl(uri.toString());
                return true;
            }
        });
        // Until a page is scanned the view shows the cheat sheet string resource as inline HTML.
        pageContent.loadData(getResources().getString(R.string.cheat_sheet),"text/html", null);

        // Default notification sound, played on each successful scan.
        ring = RingtoneManager.getRingtone(getApplicationContext(), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

        // The engine starts asynchronously and reports back to onInit.
        speaker= new TextToSpeech(this, this);

        findViewById(R.id.read_barcode).setOnClickListener(this);
        findViewById(R.id.read_barcode).setOnLongClickListener(this);

        ((CompoundButton)findViewById(R.id.read_out)).setOnCheckedChangeListener(this);
        ((CompoundButton)findViewById(R.id.make_photo)).setOnCheckedChangeListener(this);

        // Gesture detection
        mDetector = new GestureDetectorCompat(this,new SpeakerGestureListener());

        // Before 9 a.m. local time a greeting clip plays once; onCompletion releases the player
        // afterwards.
        if (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 9 ) {
            MediaPlayer media = MediaPlayer.create(this,R.raw.ja_gute_morge);
            media.setOnCompletionListener(this);
            media.start();
        }

    }

    /**
     * Counterpart of the restore in onCreate; PageID is Serializable, which lets it go into the
     * bundle.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(PICTURE, pictureLocation);
        outState.putSerializable(PAGE, currentPage);
    }

    @Override
    public void onDestroy() {
        // Stops any utterance in progress and releases the engine with the activity.
        if (speaker != null) {
            speaker.stop();
            speaker.shutdown();
        }
        super.onDestroy();
    }

    @Override
    public void onInit(int status) {
        // The device's default locale is used; the read-out switch is enabled only when that
        // language is available, otherwise the failure is just logged.
        if (status == TextToSpeech.SUCCESS) {

            int result = speaker.setLanguage(Locale.getDefault());

            if (result == TextToSpeech.LANG_MISSING_DATA
                    || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                Log.e(TAG, "Language is not available.");
            } else {
                // The TTS engine has been successfully initialized.
                // Allow the user to press the button for the app to speak again.
                readOut.setEnabled(true);
            }
        } else {
            // Initialization failed.
            Log.e(TAG, "Could not initialize TextToSpeech.");
        }
    }

    @Override
    public void onBackPressed() {
        // History is used only while the current URL lies outside ROOTURL. Example: a scanned
        // course page starts with that prefix, so back leaves the activity rather than stepping
        // back inside the site.
        if (pageContent.canGoBack() && ! pageContent.getUrl().startsWith(MainActivity.ROOTURL)) {
            pageContent.goBack();
        }
        else  super.onBackPressed();
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        // A long press on back always takes the default back action, skipping WebView history.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            super.onBackPressed();
            return true;
        }
        else  return super.onKeyLongPress(keyCode, event);
    }


    /**
     * Called when a view has been clicked.
     *
     * @param v The view that was clicked.
     */

    @Override
    public void onClick(View v) {
        // The auto-focus and flash switch states travel as extras; the result comes back to
        // onActivityResult under RC_BARCODE_CAPTURE.
        if (v.getId() == R.id.read_barcode) {
            // launch barcode activity.
            Intent intent = new Intent(this, BarcodeCaptureActivity.class);
            intent.putExtra(BarcodeCaptureActivity.AutoFocus, autoFocus.isChecked());
            intent.putExtra(BarcodeCaptureActivity.UseFlash, useFlash.isChecked());

            startActivityForResult(intent, RC_BARCODE_CAPTURE);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        Log.w(TAG,"Long Click");
        // Long-pressing the scan button empties the WebView cache, disk files included, and
        // reports it in the status line. Returning false leaves the press unconsumed, so its
        // release can still count as a click and start a scan.
        if (v == findViewById(R.id.read_barcode))
        {
            if (pageContent != null) {
                statusMessage.setText("Cache geleert!");
                pageContent.clearCache(true);
            }
        }
        return false;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId())
        {
            // Read-out and photo exclude each other. Clearing the photo switch re-enters this
            // method with isChecked false, which does nothing there.
            case R.id.read_out:
                // auf Seite vorlesen -> dann auf jeden Fall ohne Foto
                if (isChecked) {
                    takePicture.setChecked(false);
                }
                // laufende Vorlesung beenden
                if (currentPage != null) {
                    // Any speech stops on either toggle; switching on starts a fresh task that
                    // reads the current page from its first piece.
                    speaker.stop();
                    if (isChecked) {
                        pageReader = new ReadPageTask();
                        pageReader.execute(currentPage.getSSMLURL());
                    }
                }
                break;
            case R.id.make_photo:
                // festhalten, ob Bild gewünscht
                // Berechtigungen erfragen

                if (isChecked) {
                    int rc = ActivityCompat.checkSelfPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    if (rc == PackageManager.PERMISSION_GRANTED) {
                        readOut.setChecked(false);
                    }
                    else {
                        ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, RC_HANDLE_STORAGE_PERM);
                        // Resetting the switch re-enters this method with isChecked false, which
                        // does nothing.
                        buttonView.setChecked(false);
                    }
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Only the storage request is handled here.
    if (requestCode != RC_HANDLE_STORAGE_PERM) return;

    if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        // Checking the switch re-enters onCheckedChanged, which now finds the permission granted
        // and turns read-out off.
        takePicture.setChecked(true);
    }

    }


    /**
     * Called when an activity you launched exits, giving you the requestCode
     * you started it with, the resultCode it returned, and any additional
     * data from it.  The <var>resultCode</var> will be
     * {@link #RESULT_CANCELED} if the activity explicitly returned that,
     * didn't return any result, or crashed during its operation.
     * <p>
     * <p>You will receive this call immediately before onResume() when your
     * activity is re-starting.
     * <p>
     * <p>This method is never invoked if your activity sets
     * {@link android.R.styleable#AndroidManifestActivity_windowIsTranslucent} to true.
     *
     * @param requestCode The integer request code originally supplied to
     *                    startActivityForResult(), allowing you to identify who this
     *                    result came from.
     * @param resultCode  The integer result code returned by the child activity
     *                    through its setResult().
     * @param data        An Intent, which can return result data to the caller
     *                    (various data can be attached to Intent "extras").
     * @see #startActivityForResult
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RC_BARCODE_CAPTURE) {
            if (resultCode == CommonStatusCodes.SUCCESS) {
                if (data != null) {
                    // The scanned text's displayValue drives all that follows.
                    Barcode barcode = data.getParcelableExtra(BarcodeCaptureActivity.BarcodeObject);
                    statusMessage.setText(R.string.barcode_success);
                    Log.d(TAG,"Barcode: "+barcode.displayValue+" gelesen");
                    ring.play();
                    // Only codes PageID accepts are loaded; any other is shown as raw text and,
                    // with read-out on, announced as invalid.
                    if (PageID.isPagecode(barcode.displayValue)) {
                        currentPage = PageID.fromPagecode(barcode.displayValue);
                        barcodeValue.setText(currentPage.getURL());
                        // Offline, an inline notice replaces the page and no reading task starts,
                        // yet the photo step below still runs.
                        if (connected()) {
                            pageContent.loadUrl(currentPage.getURL());
                            if (readOut.isChecked()) {
                                pageReader = new ReadPageTask();
                                pageReader.execute(currentPage.getSSMLURL());
                            }
                        }
                        else {
                            pageContent.loadData("<html><head><title>Achtung</title></head><body>keine Internetverbindung!</body></html>","text/html",null);
                        }
                        if (takePicture.isChecked()) {
                            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            // Ensure that there's a camera activity to handle the intent
                            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                                // Create the File where the photo should go
                                File photoFile = null;
                                try {
                                    // The temp name starts with the page's picture name and an
                                    // underscore, e.g. K10-1wP5_ followed by a generated part and
                                    // .jpg, in the public Pictures directory.
                                    photoFile = File.createTempFile(
                                            currentPage.getPictureFileName() + "_", /* prefix */
                                            ".jpg", /* suffix */
                                            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) /* directory */
                                    );
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }

                                // Continue only if the File was successfully created
                                if (photoFile != null) {
                                    // The FileProvider URI plus both grant flags let the camera
                                    // app write into this app's file.
                                    pictureLocation = FileProvider.getUriForFile(this,
                                            "com.example.pagereader.webview.provider",
                                            photoFile);
                                    Log.i(TAG,"Picture Uri path " + pictureLocation.getPath());
                                    Log.i(TAG,"Picture Uri name " + pictureLocation);
                                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,pictureLocation );

                                    takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                                    // Scanning stays disabled until the share step returns,
                                    // keeping pictureLocation and currentPage fixed for the Exif
                                    // and share steps.
                                    findViewById(R.id.read_barcode).setEnabled(false);

                                    startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
                                }
                            }
                        }
                    } else {
                        barcodeValue.setText(barcode.displayValue);
                        Log.d(TAG,"ungültiger Barcode: "+barcode.displayValue);
                        if (readOut.isChecked()) speaker.speak("ungültiger Barcode!", TextToSpeech.QUEUE_FLUSH, null);
                    }
                } else {
                    statusMessage.setText(R.string.barcode_failure);
                    Log.d(TAG, "No barcode captured, intent data is null");
                }
            } else {
                statusMessage.setText(String.format(getString(R.string.barcode_error),
                        CommonStatusCodes.getStatusCodeString(resultCode)));
            }
        }

        else if (requestCode == REQUEST_IMAGE_CAPTURE) {

            Log.i(TAG, "Kamera  fertig: "+resultCode+(data==null?" keine Daten":" mit Daten"));

            // A cancelled result is handled the same as RESULT_OK, so the Exif and share steps run
            // for either code.
            if (resultCode == RESULT_CANCELED || resultCode == RESULT_OK) {
                Log.i(TAG,"Bild aufgenommen");

                if (data != null) {
                    Log.d(TAG, "returned data "+ data.toUri(0));
                    Log.d(TAG, "returned extras "+ data.getExtras());
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // ExifInterface mit FileDescriptor gibt es erst ab API level 24
                    ParcelFileDescriptor imageFileDescriptor = null;
                    try {
                        ExifInterface exifInterface = null;
                        try {
                            // The URI is opened read-write so ExifInterface can rewrite the header
                            // in place, storing the page's picture name as the user comment.
                            imageFileDescriptor = getContentResolver().openFileDescriptor(pictureLocation,"rw");
                            FileDescriptor imageDescriptor = imageFileDescriptor.getFileDescriptor();
                            exifInterface = new ExifInterface(imageDescriptor);
                            exifInterface.setAttribute(ExifInterface.TAG_USER_COMMENT, currentPage.getPictureFileName());
                            exifInterface.saveAttributes();
                            Log.d(TAG,"Exif saved");
                        } catch (IOException e) {
                            Log.e(TAG,"Fehler bei Zugriff auf Exif-Daten");
                            e.printStackTrace();
                        }
                    } finally {
                        // The descriptor is closed whether or not the comment was saved.
                        if (imageFileDescriptor != null) try {
                            imageFileDescriptor.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // The share chooser gets read access to the same URI; its return arrives under
                // RC_SHARE.
                Intent share = new Intent(android.content.Intent.ACTION_SEND);
                share.setType("image/jpeg");
                share.putExtra(Intent.EXTRA_STREAM, pictureLocation);
                share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivityForResult(Intent.createChooser(share, "Foto teilen"), RC_SHARE);
            }
        }
        else if (requestCode == RC_SHARE) {
            Log.i(TAG,"Teilen beendet");
            Log.i(TAG,"Bild "+pictureLocation+" gelöscht");
            // Re-enables the scan button disabled before the camera started.
            findViewById(R.id.read_barcode).setEnabled(true);
        }
        else {
            // Unknown request codes go to the default handling.
            Log.i(TAG,"irgendeine andere Aktivität: "+requestCode);
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * True when an active network exists and is connected or connecting; with no active network
     * the result is false.
     */
    private boolean connected() {
        ConnectivityManager connMgr = (ConnectivityManager)
                getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }


    @Override
    public void onCompletion(MediaPlayer mp) {
        // Frees the greeting player once the clip has finished.
        mp.release();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Gestures are fed to the detector first, but the returned result is always the default
        // handling's.
        mDetector.onTouchEvent(event);
        return super.onTouchEvent(event);
    }


    /**
     * Maps horizontal flings to stepping through the spoken pieces of the current reading task.
     */
    class SpeakerGestureListener extends GestureDetector.SimpleOnGestureListener {

        private static final String DEBUG_TAG = "Gestures";

        @Override
        public boolean onDown(MotionEvent e) {
            Log.d(DEBUG_TAG,"onDown: " + e.toString());

            // Every down event is claimed; only flings trigger any action.
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            Log.d(DEBUG_TAG, "onFling: " + velocityX + "/" + velocityY);
            // Before a page has been read in there is nothing to move through.
            if (pageReader == null || pageReader.chunks == null) return true;
            if (velocityX < 0) {
                // A leftward fling moves forward and a rightward one moves back.
                pageReader.speakNextChunk();
            }
            // A fling with zero horizontal velocity does neither.
            if (velocityX > 0) {
                pageReader.speakPreviousChunk();
            }
            return true;
        }
    }

    /**
     * Downloads one SSML page off the UI thread, then splits and speaks it on the UI thread; each
     * finished utterance triggers the next through the progress listener.
     */
    class ReadPageTask extends AsyncTask<URL, Void, String> {
        private Exception exception;

        private String[] chunks = null; // page = chunks alles getrennt durch </p>
        int chunk = 0; // nächster vorzulesender Abschnitt, 0 = Überschrift in chunk[0]

        @Override
        protected String doInBackground(URL... page) {
            try {
                Scanner scanner = new Scanner(page[0].openStream(),"UTF-8");
                // The \A delimiter makes next() return the whole UTF-8 stream as one token.
                String ssmlPage = scanner.useDelimiter("\\A").next();
                scanner.close();
                Log.w(TAG, ssmlPage);
                Log.w(TAG, "URL gelesen; Länge = "+ssmlPage.length());
                return ssmlPage;
            } catch (IOException e) {
                e.printStackTrace();
            }
            // On an I/O error this German message is the result, and onPostExecute speaks it as a
            // single piece.
            return "Fehler aufgetreten!";
        }

        /**
         * Runs on the UI thread after {@link #doInBackground}. The
         * specified result is the value returned by {@link #doInBackground}.
         * <p>
         * <p>This method won't be invoked if the task was cancelled.</p>
         *
         * @param ssmlPage The result of the operation computed by {@link #doInBackground}.
         * @see #onPreExecute
         * @see #doInBackground
         * @see #onCancelled(Object)
         */
        @Override
        protected void onPostExecute(String ssmlPage) {
            super.onPostExecute(ssmlPage);
            int maxSpeechInputLength = TextToSpeech.getMaxSpeechInputLength();
            // Example: "<speak><p>A</p><p>B</p></speak>" splits into "<speak><p>A", "<p>B" and
            // "</speak>", which become "<speak><p>A</p></speak>", "<speak><p>B</p></speak>" and
            // "<speak></speak>", each a complete SSML document. Text without a closing tag stays
            // one unchanged piece.
            chunks = ssmlPage.split("</p>");
            if (chunks.length > 1) {
                for (int i = 0; i < chunks.length; i++) {
                    StringBuffer chunk = new StringBuffer(chunks[i]);
                    if (i > 0) chunk.insert(0,"<speak>");
                    if (i < (chunks.length - 1)) chunk.append("</p></speak>");
                    if (chunk.length() > maxSpeechInputLength) {
                        // A piece over the engine's input limit is replaced by a spoken notice, so
                        // the chain moves on instead of failing.
                        chunks[i] = "Dieser Abschnitt ist leider zu lang, um vorgelesen werden zu können.";
                    } else {
                        chunks[i] = chunk.toString();
                    }
                    Log.i(TAG,">>>" + chunks[i] +"<<<");
                }
            }
            // Reading always starts from the first piece.
            chunk = 0;
            // Set on the shared speaker, replacing any earlier task's listener; onDone starts the
            // next piece.
            speaker.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override
                public void onStart(String s) {

                }

                @Override
                public void onDone(String s) {
                    speakNextChunk();
                }

                @Override
                public void onError(String s) {

                }
            });
            // Speaks the first piece; the listener then carries on to the end.
            speakNextChunk();
        }

        private void speakNextChunk()
        {
            // Every piece is spoken, the text after the final paragraph tag too. Past the last
            // piece the end of the page is announced.
            if (chunk < chunks.length)
                {
                    HashMap<String, String> params = new HashMap<String, String>();
                    // The utterance ID lets the listener report this utterance; its value, the
                    // piece count, is never read. The end announcement has no ID, so it triggers
                    // no onDone and the chain stops there.
                    params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, ""+chunks.length);
                    //noinspection deprecation
                    speaker.speak(chunks[chunk++], TextToSpeech.QUEUE_FLUSH, params);
                }
            else
                //noinspection deprecation
                speaker.speak("Ende der Seite.",TextToSpeech.QUEUE_FLUSH,null);
        }

        private void speakPreviousChunk()
        {
            // chunk points past the piece last started. Example: with piece 1 just started, chunk
            // is 2, so a rightward fling sets it to 1 and speaks piece 1 again from its start. At
            // 0 the user is asked to scan the previous page.
            if (chunk > 0)
            {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, ""+chunks.length);
                //noinspection deprecation
                speaker.speak(chunks[--chunk], TextToSpeech.QUEUE_FLUSH, params);
            }
            else
                //noinspection deprecation
                speaker.speak("Bitte vorherige Seite scannen.",TextToSpeech.QUEUE_FLUSH,null);
        }

    }


}
