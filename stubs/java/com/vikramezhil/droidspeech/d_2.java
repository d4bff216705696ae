// Stand-in for droidSpeech's recogniser. It hands on to the platform's android.speech.SpeechRecognizer
// and passes its results and errors to the listener.
package com.vikramezhil.droidspeech;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;
import java.util.List;

public class d_2 implements RecognitionListener {

    private final Context context;
    private h listener;
    private boolean continuous;
    private SpeechRecognizer recognizer;

    public d_2(Context context, List<String> languages) {
        this.context = context;
    }

    /** Sets the listener. */
    public void n(h listener) {
        this.listener = listener;
    }

    /** Shows the progress view or not; the stand-in has none. */
    public void q(boolean show) {
    }

    /** Result confirmation; the stand-in confirms nothing. */
    public void p(int mode) {
    }

    /** Whether to listen again after each result. */
    public void m(boolean continuous) {
        this.continuous = continuous;
    }

    /** Starts listening. */
    public void r() {
        if (recognizer == null) {
            recognizer = SpeechRecognizer.createSpeechRecognizer(context);
            recognizer.setRecognitionListener(this);
        }
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        recognizer.startListening(intent);
    }

    /** Stops listening and releases the recogniser. */
    public void g() {
        if (recognizer != null) {
            recognizer.destroy();
            recognizer = null;
        }
    }

    @Override
    public void onReadyForSpeech(Bundle params) {
        listener.c();
    }

    @Override
    public void onRmsChanged(float rmsdB) {
        listener.a(rmsdB);
    }

    @Override
    public void onError(int error) {
        listener.d("error " + error);
    }

    @Override
    public void onResults(Bundle results) {
        ArrayList<String> list = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        if (list == null || list.isEmpty()) {
            onError(SpeechRecognizer.ERROR_NO_MATCH);
            return;
        }
        listener.b(list);
        if (continuous && recognizer != null) r();
    }

    @Override
    public void onBeginningOfSpeech() {
    }

    @Override
    public void onBufferReceived(byte[] buffer) {
    }

    @Override
    public void onEndOfSpeech() {
    }

    @Override
    public void onPartialResults(Bundle partialResults) {
    }

    @Override
    public void onEvent(int eventType, Bundle params) {
    }
}
