/*
 * Shows a small always-on-top microphone bubble and, while it is switched on, keeps the platform
 * speech recognizer listening in a loop so that spoken words pause or resume BasicPlayerActivity.
 * Tapping the on icon sets the music volume and calls startListening, and tapping the off icon
 * tears the recognizer down. Each session mutes the music stream. The RecognitionListener
 * callbacks unmute it, match partial text against two decrypted keyword lists, and start a new
 * session either at once or through scheduleRestart. startListening and the callbacks share
 * listenStartTime, speechDetected, resultsDelivered and suppressRestart, and startListening clears
 * the last two for each session. The bubble is added only when overlay permission is granted;
 * otherwise the overlay settings screen is opened.
 */
package com.ralrilix.smartcook.services;

import android.app.AppOpsManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.wang.avi.AVLoadingIndicatorView;
import com.ralrilix.smartcook.R;
import com.ralrilix.smartcook.activitys.BasicPlayerActivity;
import com.ralrilix.smartcook.objs.CryptoHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class FloatingVoiceService extends Service implements RecognitionListener {
    /**
     * Built by initRecognizer and set back to null by destroyRecognizer, so null means no session;
     * startListening rebuilds it on demand.
     */
    private SpeechRecognizer recognizer;
    private Intent recognizerIntent;

    /**
     * Constructed in onCreate, although the decrypting calls in this class go through the static
     * CryptoHelper.decryptString.
     */
    private CryptoHelper cryptoHelper;
    /**
     * Decrypted in onCreate and passed to String.split, so it is read as a regular expression and
     * any metacharacters in it keep their regex meaning.
     */
    private String separator;
    private CountDownTimer timeoutTimer;
    /**
     * Fetched at the end of onCreate, after createFloatingView, but the click handler that uses it
     * can only run after onCreate returns, so it is set by then.
     */
    private AudioManager systemAudio;
    /**
     * Percent of the music stream's maximum, parsed with Integer.parseInt, so it must stay plain
     * integer text.
     */
    private String defaultVolume = "20";

    /**
     * Toast texts, decrypted once in onCreate.
     */
    private String startMessage;
    private String stopMessage;
    private String permissionMessage;

    private View floatingView;
    private WindowManager windowManager = null;
    private WindowManager.LayoutParams layoutParams = null;
    private ImageView micOnIcon;
    private ImageView micOffIcon;
    private RelativeLayout waveLayout;
    private AVLoadingIndicatorView voiceIndicator;
    /**
     * Created during service construction on the main thread, so the delayed restarts it posts run
     * on the main thread, as SpeechRecognizer requires.
     */
    private Handler restartHandler = new Handler();
    private Handler stopHandler = new Handler();
    /**
     * Separate from systemAudio. initRecognizer sets it and setMusicMuted reads it, so it stays
     * null until the first startListening.
     */
    private AudioManager audioManager;
    // restart listening after each final result instead of stopping
    private boolean autoRestart = true;
    // true once onReadyForSpeech has been called
    private boolean speechDetected = false;
    // time when startListening was last called
    private long listenStartTime;
    // guard: onResults already handled for current session
    private boolean resultsDelivered = false;
    // when set, the next error or scheduled restart is skipped
    private boolean suppressRestart = false;

    /**
     * startListening calls this before each new recognizer.startListening, so a session that is
     * still running is ended first rather than overlapping.
     */
    private void cancelRecognition() {
        if (recognizer != null) recognizer.cancel();
    }

    /**
     * Returns true below KitKat, queries AppOpsManager by reflection on KitKat through Lollipop,
     * uses Settings.canDrawOverlays on Marshmallow and Nougat, and uses checkOpNoThrow from Oreo
     * on.
     */
    private boolean hasOverlayPermission(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return true;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            try {
                // Reads the app ops service name by reflection; any failure in this chain lands in
                // the catch and reports no permission.
                Class<?> cls = Class.forName("android.content.Context");
                Field declaredField = cls.getDeclaredField("APP_OPS_SERVICE");
                declaredField.setAccessible(true);
                Object obj = declaredField.get(cls);
                if (!(obj instanceof String)) {
                    return false;
                }
                String str2 = (String) obj;
                // getSystemService is invoked reflectively with that name; the object it returns
                // is the target for the checkOp call.
                obj = cls.getMethod("getSystemService", new Class[]
                        {String.class}).invoke(context, new Object[]
                        {str2});
                cls = Class.forName("android.app.AppOpsManager");
                Field declaredField2 = cls.getDeclaredField("MODE_ALLOWED");
                declaredField2.setAccessible(true);
                Method checkOp = cls.getMethod("checkOp", new Class[]
                                {Integer.TYPE, Integer.TYPE, String.class}
                );
                // 24: system alert window op
                int result = (Integer) checkOp.invoke(obj,
                        new Object[]
                                {24, Binder.getCallingUid(), context.getPackageName()}
                );
                // MODE_ALLOWED is a static field, so the argument to getInt is ignored; permission
                // holds only when checkOp returned exactly that mode.
                int mode = declaredField2.getInt(cls);
                if (result == mode) {
                    return true;
                }
                return false;
            } catch (Exception ex) {
                return false;
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
                if (appOpsManager == null) {
                    return false;
                }
                int i = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, android.os.Process.myUid(), context.getPackageName());
                // MODE_IGNORED is accepted here as well as MODE_ALLOWED.
                return i == AppOpsManager.MODE_ALLOWED || i == AppOpsManager.MODE_IGNORED;
            } else {
                return Settings.canDrawOverlays(context);
            }
        }
    }

    /**
     * Pending stopHandler and restartHandler callbacks are dropped and the music stream is
     * unmuted, so stopping never leaves it muted or listening. startListening builds a new
     * recognizer after this.
     */
    private void destroyRecognizer() {
        if (recognizer != null) {
            recognizer.destroy();
            recognizer = null;
        }
        stopHandler.removeCallbacksAndMessages(null);
        restartHandler.removeCallbacksAndMessages(null);
        setMusicMuted(false);
    }

    /**
     * Partial results are needed because voice commands are handled in onPartialResults.
     * audioManager is fetched here because setMusicMuted uses it. startListening runs this again
     * whenever any of the three fields is null.
     */
    private void initRecognizer() {
        recognizer = SpeechRecognizer.createSpeechRecognizer(this);
        recognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, this.getPackageName());
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        // Five hypotheses are requested, but onPartialResults and onResults read only the first.
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
        audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
    }

    // mutes or unmutes the music stream on both old and new APIs
    private void setMusicMuted(Boolean muted) {
        // With a null audioManager, either branch throws; the catch then sees null and returns.
        // This is why destroyRecognizer may call this method before the first startListening.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // From Marshmallow on, muting is a direction for adjustStreamVolume, and flag 0
                // shows no volume UI.
                int direction = muted ? AudioManager.ADJUST_MUTE : AudioManager.ADJUST_UNMUTE;
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, direction, 0);
            } else {
                audioManager.setStreamMute(AudioManager.STREAM_MUSIC, muted);
            }
        } catch (Exception ex) {
            // fallback: unmute on error
            if (audioManager == null) return;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                audioManager.adjustStreamVolume(
                        AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0);
            } else {
                audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
            }
        }
    }

    /**
     * Posts a single startListening 500 ms later on restartHandler; destroyRecognizer clears
     * pending posts, so stopping within that delay cancels the restart.
     */
    private void scheduleRestart() {
        // restart listening after a short delay
        restartHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // skip restart if suppressed
                if (suppressRestart) {
                    // The flag is cleared so that it cancels only this one restart, and music is
                    // unmuted because no new session will reach onReadyForSpeech.
                    suppressRestart = false;
                    setMusicMuted(false);
                    return;
                }
                startListening();
            }
        }, 500);
    }


    /**
     * Public name for destroyRecognizer, used by the off icon, by onResults when autoRestart is
     * false, and by onDestroy.
     */
    public void stopListening() {
        destroyRecognizer();
    }

    /**
     * Sorts in place: for each i, any later element longer than arr[i] is swapped in, so arr[i]
     * ends as the longest of the remaining elements. Example: ["ab","abcd","abc"] becomes
     * [abc,abcd,ab] and then [abcd,abc,ab] while i is 0, and i = 1 makes no swap. The same array
     * is returned.
     */
    private String[] sortByLengthDesc(String[] arr) {
        // longer strings first
        for (int i = 0; i < arr.length; i++) {
            for (int j = arr.length - 1; j > i; j--) {
                if (arr[i].length() < arr[j].length()) {
                    String tmp = arr[i];
                    arr[i] = arr[j];
                    arr[j] = tmp;
                }
            }
        }
        return arr;
    }

    /**
     * Decrypts and splits both keyword lists on every call, which means once per partial result. A
     * keyword found anywhere inside the lowercased text counts, the first hit acts and returns,
     * and within each list longer keywords are tried first.
     */
    private void handleVoiceCommand(String text) {
        String stopWords = CryptoHelper.decryptString(getString(R.string.strSlB));
        int i;
        String[] keywords = stopWords.split(separator);
        keywords = sortByLengthDesc(keywords);
        for (i = 0; i <= keywords.length - 1; i++) {
            if (text.toLowerCase().contains(keywords[i])) {
                BasicPlayerActivity.isActive = false;
                BasicPlayerActivity.pausePlayer();
                return;
            }
        }

        // Reached only when no word from the first list occurs, so text holding words from both
        // lists pauses the player rather than resuming it.
        String[] keywords2 = CryptoHelper.decryptString(getString(R.string.strSlC)).split(separator);
        keywords2 = sortByLengthDesc(keywords2);

        for(i=0; i<=keywords2.length-1; i++){
            if(text.toLowerCase().contains(keywords2[i])){
                BasicPlayerActivity.isActive = true;
                BasicPlayerActivity.resumePlayer();
                return;
            }
        }
    }

    /**
     * Inflates the bubble, builds the overlay window parameters and attaches the view through the
     * application WindowManager; onCreate calls this only after the permission check passes.
     */
    private void createFloatingView() {
        floatingView = LayoutInflater.from(this).inflate(R.layout.floatingsmall, null);
        micOnIcon = floatingView.findViewById(R.id.ivMicOn);
        micOffIcon = floatingView.findViewById(R.id.ivMicOff);
        waveLayout = floatingView.findViewById(R.id.rlLineAll);
        voiceIndicator = floatingView.findViewById(R.id.aviVoice);

        windowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        layoutParams = new WindowManager.LayoutParams();

        // Oreo and later require TYPE_APPLICATION_OVERLAY for overlays drawn from an app; older
        // releases use TYPE_PHONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        }

        layoutParams.format = PixelFormat.RGBA_8888;
        // FLAG_NOT_FOCUSABLE leaves key input to whatever is underneath while the bubble still
        // receives taps.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        // With TOP|LEFT gravity, x = 0 and y = 0 place the bubble in the top-left corner.
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;

        layoutParams.x = 0;
        layoutParams.y = 0;
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        // Turning on: the off icon replaces the on icon, the music stream is set to defaultVolume
        // percent before the first session mutes it, and the player is marked active.
        micOnIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                micOnIcon.setVisibility(View.GONE);
                micOffIcon.setVisibility(View.VISIBLE);
                setVolumePercent(defaultVolume);
                startListening();
                showToast(startMessage);
                voiceIndicator.i();
                BasicPlayerActivity.isActive = true;

            }
        });

        // Turning off: stopListening also cancels pending restarts and unmutes the music stream.
        micOffIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                micOffIcon.setVisibility(View.GONE);
                micOnIcon.setVisibility(View.VISIBLE);
                stopListening();
                showToast(stopMessage);
                voiceIndicator.f();
                BasicPlayerActivity.isActive = false;
            }
        });


        windowManager.addView(floatingView, layoutParams);
    }

    /**
     * Scales the stream maximum by the percentage and rounds the result. With a maximum of 15 and
     * "20", 15 × 0.2 = 3.0 gives index 3; with "30", 4.5 rounds to 5. Text that is not an integer
     * throws NumberFormatException.
     */
    private void setVolumePercent(String percent) {
        int maxVolume = systemAudio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        double volume = maxVolume * (Integer.parseInt(percent) / 100.0d);

        systemAudio.setStreamVolume(AudioManager.STREAM_MUSIC, (int) Math.round(volume), AudioManager.FLAG_SHOW_UI);
    }

    /**
     * The toast is built at once but shown through a Handler post, so show runs on a later pass of
     * the calling thread's looper.
     */
    private void showToast(String text) {
        final Toast toast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT);
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                toast.show();
            }
        });
    }


    /**
     * Binding is refused, so this service can only be started.
     */
    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * Decrypts the separator and messages, then shows either the permission screen or the bubble;
     * listening does not begin until the on icon is tapped.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        cryptoHelper = new CryptoHelper(this);
        separator = CryptoHelper.decryptString(getString(R.string.strCanner));

        startMessage = CryptoHelper.decryptString(getString(R.string.strSlA));
        stopMessage = CryptoHelper.decryptString(getString(R.string.strSlD));
        permissionMessage = CryptoHelper.decryptString(getString(R.string.strSlE));

        if (!hasOverlayPermission(this)) {
            showToast(permissionMessage);
            // NEW_TASK is needed to start an activity from a service context. On this path the
            // bubble is not created in this instance.
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else {
            createFloatingView();
        }

        systemAudio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Stops listening and pauses the player whatever the current state, then removes the bubble if
     * it was inflated.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        stopListening();

        BasicPlayerActivity.isActive = false;
        BasicPlayerActivity.pausePlayer();

        if (floatingView != null) windowManager.removeView(floatingView);

        if (timeoutTimer != null) timeoutTimer.cancel();
    }

    /**
     * Unmutes as soon as the recognizer is ready, so the mute set in startListening covers only
     * the start-up gap; onError reads speechDetected.
     */
    @Override
    public void onReadyForSpeech(Bundle bundle) {
        setMusicMuted(false);
        speechDetected = true;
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

    @Override
    public void onError(int i) {
        // skip this error if restarts are suppressed
        if (suppressRestart) {
            suppressRestart = false;
            return;
        }

        // A NO_MATCH within 5 s and before onReadyForSpeech is dropped with no restart. After 2 s
        // with no ready it is ignored, but after 6 s it restarts. Otherwise the stream stays muted
        // until the restart only when ready was seen and the session ran under 30 s; an error
        // that ends the loop unmutes it.
        long sessionDuration = System.currentTimeMillis() - listenStartTime;
        // Example: a NO_MATCH 3000 ms after startListening with no ready callback returns here.
        // The same error at 7000 ms goes on: the stream is unmuted and scheduleRestart runs.
        boolean isTimeout = (i == SpeechRecognizer.ERROR_NO_MATCH) && (sessionDuration < 5000) && !speechDetected;
        if (isTimeout) {
            return;
        }

        // Example: with ready seen and 12 s elapsed, the stream stays muted into the restarted
        // session; at 40 s it is unmuted first.
        boolean keepMuted = speechDetected && (sessionDuration < 30000);
        setMusicMuted(keepMuted);

        // Only these three codes continue the loop; any other code, such as ERROR_CLIENT or
        // ERROR_RECOGNIZER_BUSY, leaves listening stopped with music unmuted.
        if (i == SpeechRecognizer.ERROR_NO_MATCH ||
                i == SpeechRecognizer.ERROR_SPEECH_TIMEOUT ||
                i == SpeechRecognizer.ERROR_AUDIO) {
            scheduleRestart();
        } else {
            setMusicMuted(false);
        }
    }

    @Override
    public void onResults(Bundle bundle) {
        // guard: prevent double processing
        if (resultsDelivered) return;
        // Only startListening clears this flag, so a repeat onResults or any later
        // onPartialResults in the same session is ignored.
        resultsDelivered = true;

        setMusicMuted(false);
        // onResults never calls handleVoiceCommand; commands come only from onPartialResults. The
        // text check here only decides how the next session starts.
        boolean hasResults = bundle != null && bundle.containsKey(SpeechRecognizer.RESULTS_RECOGNITION)
                && bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION) != null
                && bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION).size() > 0
                && !bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION).get(0).trim().isEmpty();

        if (hasResults) {
            // With text, a new session starts at once; with none, it starts after
            // scheduleRestart's 500 ms delay.
            if (autoRestart) {
                startListening();
            } else {
                stopListening();
            }
        } else {
            scheduleRestart();
        }
    }

    @Override
    public void onPartialResults(Bundle bundle) {
        // Every partial that still contains a keyword calls the player again, so one utterance can
        // trigger the same command several times until the final result sets the guard.
        if (resultsDelivered) return;
        boolean hasResults = bundle != null && bundle.containsKey(SpeechRecognizer.RESULTS_RECOGNITION)
                && bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION) != null
                && bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION).size() > 0
                && !bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION).get(0).trim().isEmpty();
        if (hasResults) {
            String bestResult = bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION).get(0);
            handleVoiceCommand(bestResult);
        }
    }

    @Override
    public void onEvent(int i, Bundle bundle) {
    }

    /**
     * Called from the on icon, onResults and scheduleRestart, all on the main thread, where
     * SpeechRecognizer methods must be called.
     */
    public void startListening() {
        suppressRestart = false;
        listenStartTime = System.currentTimeMillis();
        resultsDelivered = false;
        if (recognizer == null || recognizerIntent == null || audioManager == null) {
            initRecognizer();
        }
        // The listener is set again on every call, including when an existing recognizer is
        // reused.
        recognizer.setRecognitionListener(this);

        cancelRecognition();
        // Muted just before starting; onReadyForSpeech, onResults and the error paths unmute it.
        setMusicMuted(true);
        recognizer.startListening(recognizerIntent);
    }
}
