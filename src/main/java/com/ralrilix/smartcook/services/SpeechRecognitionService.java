/*
 * Performs one speech capture per service start and reports the text as a broadcast. onCreate
 * requests music audio focus, registers a stop receiver and calls startRecognition. Results arrive
 * in onResults for mode 0 or in b for mode 1; both reduce the list to its first entry and end in
 * sendResultAndStop, whose stopSelf leads to onDestroy. onDestroy cancels the timer, unregisters
 * the receiver, releases both recognizers and abandons focus.
 */
package com.ralrilix.smartcook.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.view.WindowManager;

import com.vikramezhil.droidspeech.d_2;
import com.vikramezhil.droidspeech.h;
import com.vikramezhil.droidspeech.i;
import com.ralrilix.smartcook.R;
import com.ralrilix.smartcook.objs.CryptoHelper;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Runs one recognition pass when created. mode 0 uses the platform SpeechRecognizer, broadcasts
 * the first hypothesis and stops itself. mode 1 drives droidSpeech and sends the first entry it
 * gets in the same way.
 */
public class SpeechRecognitionService extends Service implements RecognitionListener, h, i {
    /**
     * Used only in mode 0; destroyRecognizer sets it to null.
     */
    private SpeechRecognizer recognizer = null;
    private Intent recognizerIntent;
    private WindowManager windowManager = null;
    private View overlayView;
    private boolean overlayRemoved;
    private CryptoHelper cryptoHelper;
    /**
     * Stored by b and read by updateBestResult; startRecognition clears it in mode 1.
     */
    private ArrayList<String> results;
    private String bestResult;
    private CountDownTimer timeoutTimer;
    /**
     * Static so stopDroidSpeech() can reach it without a service reference. It holds the instance
     * startRecognition created last, until onDestroy.
     */
    public static d_2 droidSpeech;
    private boolean stopRequested;
    // 0: platform SpeechRecognizer, 1: droidspeech library
    private int mode = 1;

    /**
     * The same null listener is passed to request and abandon, so focus-change callbacks are never
     * received here.
     */
    private AudioManager.OnAudioFocusChangeListener focusListener = null;

    private void abandonAudioFocus() {
        AudioManager audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null)
            audioManager.abandonAudioFocus(focusListener);
    }

    /**
     * Requests lasting focus on the music stream, so other apps holding music focus are told they
     * lost it; the grant result is not checked.
     */
    private void requestAudioFocus() {

        AudioManager audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);

        audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

    }

    /**
     * Requires droidSpeech to be non-null; onDestroy checks this before calling.
     */
    public static void stopDroidSpeech() {
        droidSpeech.g();
    }

    /**
     * Keeps only the first entry: the entries are joined with newlines and cut at the first
     * newline. Example: ["a b","c"] becomes "a b\nc\n" and then "a b". results must be non-empty,
     * because for "" indexOf returns -1 and substring throws.
     */
    private void updateBestResult() {
        // overlayRemoved makes the view removal happen at most once.
        if (overlayView != null && !overlayRemoved) {
            overlayRemoved = true;
            windowManager.removeView(overlayView);
        }

        Iterator<String> itResult = results.iterator();
        String resultsFormat = "";

        while (itResult.hasNext()) {
            resultsFormat = resultsFormat + itResult.next() + "\n";
        }

        resultsFormat = resultsFormat.substring(0, resultsFormat.indexOf("\n"));
        bestResult = resultsFormat;
    }

    /**
     * Broadcasts the result under a decrypted action and extra key, then calls stopSelf, which
     * leads to onDestroy releasing the recognizers.
     */
    private void sendResultAndStop(String result) {
        Intent intent = new Intent(CryptoHelper.decryptString(getString(R.string.strSttA)));
        intent.putExtra(CryptoHelper.decryptString(getString(R.string.strSttB)), result);
        sendBroadcast(intent);
        stopSelf();
    }

    /**
     * Any matching broadcast sets stopRequested, but the service stops only when the decrypted
     * extra equals the expected decrypted value; a missing extra is ignored.
     */
    private BroadcastReceiver stopReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            stopRequested = true;
            String stop = intent.getStringExtra(CryptoHelper.decryptString(getString(R.string.strStopAllServiceB)));
            if (stop != null) {
                if (stop.equals(CryptoHelper.decryptString(getString(R.string.strStopAllServiceC)))) {
                    stopSelf();
                }
            }
        }
    };

    public void destroyRecognizer() {
        if (recognizer != null) {
            try {
                recognizer.destroy();
            } catch (Exception e) {
                if (e.getMessage().contains("Service not registered")) {
                }
            }
            // Cleared after the try, so a second call, for example onError followed by onDestroy,
            // skips destroy.
            recognizer = null;
        }
    }

    /**
     * Mode 0 builds a platform recognizer with language tag zh_TW and partial results enabled.
     * Mode 1 creates a fresh droidSpeech, passes this service to n, applies three settings and
     * calls restartRecognition. Any other mode does nothing.
     */
    public void startRecognition() {
        if (mode == 0) {
            recognizer = SpeechRecognizer.createSpeechRecognizer(this);
            recognizer.setRecognitionListener(this);
            recognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "zh_TW");
            recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            recognizerIntent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
            recognizer.startListening(recognizerIntent);
        } else if (mode == 1) {
            results = null;
            droidSpeech = new d_2(this, null);
            droidSpeech.n(this);
            droidSpeech.q(false);
            droidSpeech.p(-1);
            droidSpeech.m(false);
            restartRecognition();
        }
    }

    /**
     * Binding is refused, so this service can only be started.
     */
    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * The receiver is registered before startRecognition, so a stop broadcast sent during
     * listening is received.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        cryptoHelper = new CryptoHelper(this);

        requestAudioFocus();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(CryptoHelper.decryptString(getString(R.string.strStopAllServiceA)));

        registerReceiver(stopReceiver, intentFilter);

        bestResult = "";

        startRecognition();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (timeoutTimer != null) {
            timeoutTimer.cancel();
        }

        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(stopReceiver);

        // A stop that comes while listening releases both recognizers, and the static field lets
        // go of this service.
        destroyRecognizer();
        if (droidSpeech != null) {
            stopDroidSpeech();
            droidSpeech = null;
        }

        abandonAudioFocus();
    }

    private void restartRecognition() {
        droidSpeech.r();
    }

    @Override
    public void onReadyForSpeech(Bundle bundle) {
    }

    @Override
    public void onBeginningOfSpeech() {
    }

    @Override
    public void onRmsChanged(float v) {
    }

    @Override
    public void onBufferReceived(byte[] bytes) {
    }

    @Override
    public void onEndOfSpeech() {
    }

    /**
     * Only releases the recognizer: nothing is broadcast and stopSelf is not called, so the
     * service keeps running until a stop arrives.
     */
    @Override
    public void onError(int i) {
        destroyRecognizer();
    }

    /**
     * Applies the same first-hypothesis rule as updateBestResult and needs a non-empty list. The
     * recognizer is released before the broadcast and stopSelf.
     */
    @Override
    public void onResults(Bundle results) {
        ArrayList<String> hypotheses = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        Iterator<String> itResult = hypotheses.iterator();
        String resultsFormat = "";
        while (itResult.hasNext()) {
            resultsFormat = resultsFormat + itResult.next() + "\n";
        }
        resultsFormat = resultsFormat.substring(0, resultsFormat.indexOf("\n"));
        bestResult = resultsFormat;

        destroyRecognizer();
        sendResultAndStop(bestResult);
    }

    /**
     * Ignores its argument and only calls stopDroidSpeech; no result is broadcast and the service
     * does not stop itself.
     */
    @Override
    public void d(String error) {
        stopDroidSpeech();
    }

    /**
     * Stores the list, stops droidSpeech, reduces the list to its first entry and broadcasts it;
     * the list must be non-empty for updateBestResult.
     */
    @Override
    public void b(ArrayList<String> results) {
        this.results = results;
        stopDroidSpeech();
        updateBestResult();
        sendResultAndStop(bestResult);
    }

    @Override
    public void a(float waveMeasure) {
    }

    @Override
    public void c() {
    }

    /**
     * A true flag calls restartRecognition again and a false one stops droidSpeech; the string
     * argument is not used.
     */
    @Override
    public void e(boolean result, String newTurn) {
        if (result) {
            restartRecognition();
        } else {
            stopDroidSpeech();
        }
    }

    @Override
    public void f(String errMsg) {
    }

    @Override
    public void onPartialResults(Bundle bundle) {
    }

    @Override
    public void onEvent(int i, Bundle bundle) {
    }
}
