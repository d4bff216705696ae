/*
 * Plays a YouTube video in a full-screen immersive window, starts floating overlay services
 * according to MainActivity flags, and runs a voice-driven kitchen timer. While the activity is in
 * the foreground, a broadcast carrying the expected extra opens a listening dialog and starts a
 * SpeechRecognizer. onResults takes the first recognized line, checks it with DurationParser and
 * the keyword, and offers to start an AlarmClock timer in timerPackage. The static player and
 * playerView let the static helpers pause, resume and seek from outside; player is set in
 * onInitializationSuccess and released in onDestroy. Each onCreate path initializes playerView
 * once, either directly or from a notice dialog's buttons.
 */
package com.ralrilix.smartcook.activitys;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.AlarmClock;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;
import com.ralrilix.smartcook.MainActivity;
import com.ralrilix.smartcook.R;
import com.ralrilix.smartcook.objs.CryptoHelper;
import com.ralrilix.smartcook.objs.DurationParser;
import com.ralrilix.smartcook.objs.PackageChecker;
import com.ralrilix.smartcook.objs.UsageReporter;
import com.ralrilix.smartcook.objs.UserInfoDao;
import com.ralrilix.smartcook.services.FloatSeekBarService;
import com.ralrilix.smartcook.services.PsaStopService;
import com.ralrilix.smartcook.services.FloatingVoiceService;

import java.util.ArrayList;

public class BasicPlayerActivity extends YouTubeBaseActivity implements YouTubePlayer.OnInitializedListener, RecognitionListener {
    /**
     * Decrypted in onCreate and passed to every playerView.initialize call.
     */
    public static String developerKey = "";
    /**
     * Cued in onInitializationSuccess only when the player was not restored; this class never
     * assigns it beyond its initializer.
     */
    public static String pendingVideoId = "";

    public static YouTubePlayerView playerView;

    /**
     * Null until initialization succeeds and again after onDestroy; every static control method
     * returns early while it is null.
     */
    public static YouTubePlayer player;
    private String cancelLabel;
    public static String extraText ="";

    private PackageChecker featureChecker;
    private String timerPackage;
    public static boolean isActive = false;

    private UserInfoDao settingsStore;
    private String warningTitle;
    private String broadcastAction;

    private String extraKey;
    private String expectedValue;
    private ProgressBar progressBar;
    private Intent speechIntent;
    private AlertDialog currentDialog;
    private String keyword;
    /**
     * startListening sets 0 and the dialog's cancel button sets 1; onResults only acts on
     * recognition results while it is 0, so results arriving after a cancel are dropped.
     */
    private int voiceMode = 0;
    /**
     * Non-null only while a recognition session is open; onResults and onError destroy it and
     * reset it to null, which lets voiceReceiver open a new session.
     */
    private SpeechRecognizer speechRecognizer = null;
    private String recognizedText = "";
    private String receiverAction;
    private DurationParser timerHelper;
    private CryptoHelper resourceHelper;
    /**
     * Set by startTimer and consumed by the next onPause, so the clock app coming to the front
     * does not stop the overlay services.
     */
    private boolean timerStarting = false;
    public static int savedFlag = 0;
    public static int currentPositionMs = 0;
    public static int durationMs = 0;
    private int serviceMode = 1;// 1 starts PsaStopService, otherwise FloatingVoiceService

    /**
     * Registered in onResume and unregistered in onPause, so it only reacts while the activity is
     * in the foreground. A broadcast arriving during an open recognition session is ignored, so
     * two sessions never overlap. Missing extras, an empty value or any value other than
     * expectedValue do nothing.
     */
    private final BroadcastReceiver voiceReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (speechRecognizer != null) {
                return;
            }
            Bundle extras = intent.getExtras();
            if (extras != null) {
                String eventValue = extras.getString(extraKey);
                if (!TextUtils.isEmpty(eventValue) && eventValue.equals(expectedValue)) {
                    showVoiceSearchDialog();
                }
            }
        }
    };

    /**
     * Initializes playerView at once when the stored tag B for pid 1 is "1" (the user ticked "no
     * more show") or the notice flag is off. Otherwise the tip dialog is posted, and its buttons
     * perform the initialization.
     */
    private void playOrShowTip() {
        if (settingsStore.findByPid(1L).getTagB().equals("1") || !MainActivity.showPlayerNotice) {
            playerView.initialize(developerKey, this);
        } else {
            // Posting to the current thread's looper shows the dialog after onCreate has returned.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    String str = "左上方小手為手心遮蔽功能，點按啟動後(紅色)遮蔽自拍鏡頭約一秒鐘後離開，可控制影片暫停/播放。\n"
                            + "當影片正在播放中，遮蔽自拍鏡頭不離開，將執行倒轉功能。";
                    showTipDialog(warningTitle, str);
                }
            });
        }
    }

    /**
     * Used when floating windows are unsupported. With the notice flag set, it warns that the
     * overlay features are unavailable and leaves initialization to that dialog's buttons.
     */
    private void loadVideoOrWarn() {
        if (MainActivity.showPlayerNotice) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    showConfirmDialog("", "此裝置無法使用懸浮視窗功能(手勢、音量調整、語音計時器！)");
                }
            });
        } else {
            playerView.initialize(developerKey, this);
        }
    }

    // Seeks 30 seconds forward, clamped to the video's duration.
    public static void seekForward30s() {
        if (player == null) {
            return;
        }
        // Both values are stored in the static fields before the comparison.
        currentPositionMs = player.h();
        durationMs = player.i();
        // For example, with currentPositionMs 100000 and durationMs 120000, 130000 exceeds 120000,
        // so j is given 120000.
        if (currentPositionMs + 30000 <= durationMs) {
            player.j(currentPositionMs + 30000);
        } else {
            player.j(durationMs);
        }
    }

    private void enableImmersiveMode() {
        if (MainActivity.sdkVersion >= Build.VERSION_CODES.KITKAT) {
            // Sticky immersive mode needs API 19.
            final int immersiveFlags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN;
            getWindow().getDecorView().setSystemUiVisibility(immersiveFlags);
            View decorView = getWindow().getDecorView();
            // The listener captures immersiveFlags, which is why that value is final.
            decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    // When the system clears SYSTEM_UI_FLAG_FULLSCREEN to show the bars, the full
                    // set is reapplied.
                    if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                        decorView.setSystemUiVisibility(immersiveFlags);
                    }
                }
            });
        }
    }

    /**
     * The message shows gotoStr. The OK button opens the store listing for packageName, and cancel
     * only closes the dialog.
     */
    private void showInstallDialog(String confirmMsg, String gotoStr, final String packageName) {
        View inflate = getLayoutInflater().inflate(R.layout.dialog_notification, null);
        ((TextView) inflate.findViewById(R.id.tvMessage)).setText(gotoStr);
        Button oKButton = inflate.findViewById(R.id.btnOK);
        oKButton.setText("前往安裝");
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        View.OnClickListener dismissListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        };
        View.OnClickListener actionListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The market: URI needs a store app to handle it; ActivityNotFoundException means
                // none did, so the https listing page is opened instead.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + packageName));
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Intent intent2 = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
                    startActivity(intent2);
                }
            }
        };
        inflate.findViewById(R.id.btnCancel).setOnClickListener(dismissListener);
        inflate.findViewById(R.id.btnOK).setOnClickListener(actionListener);
        dialog.setView(inflate);
        // Not cancelable, so only the two buttons close the dialog.
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Either button initializes the player. Cancel also clears MainActivity.showPlayerNotice, so
     * later notice checks in this process skip their dialogs. A ticked checkbox persists "1" into
     * tag B, which playOrShowTip reads on later launches.
     */
    private void showTipDialog(String title, String message) {
        View inflate = getLayoutInflater().inflate(R.layout.dialog_notification_with_nomore_show, null);
        TextView messageTv = inflate.findViewById(R.id.tvMessage);
        messageTv.setText(title + "\n" + message);
        messageTv.setLineSpacing(1.0f, 1.0f);
        messageTv.setTextSize(18.0f);
        Button cancelButton = inflate.findViewById(R.id.btnCancel);
        cancelButton.setText(cancelLabel);
        final CheckBox noMoreCb = inflate.findViewById(R.id.cbNoMoreShow);
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        View.OnClickListener cancelListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                MainActivity.showPlayerNotice = false;
                playerView.initialize(developerKey, BasicPlayerActivity.this);
                if (noMoreCb.isChecked()) {
                    settingsStore.updateTagB("1");
                }
            }
        };
        View.OnClickListener okClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                playerView.initialize(developerKey, BasicPlayerActivity.this);
                if (noMoreCb.isChecked()) {
                    settingsStore.updateTagB("1");
                }
            }
        };
        inflate.findViewById(R.id.btnCancel).setOnClickListener(cancelListener);
        inflate.findViewById(R.id.btnOK).setOnClickListener(okClickListener);
        dialog.setView(inflate);
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Works like showTipDialog without the checkbox; both buttons start initialization, and cancel
     * also clears the process-wide notice flag.
     */
    private void showConfirmDialog(String title, String message) {
        View inflate = getLayoutInflater().inflate(R.layout.dialog_notification, null);
        ((TextView) inflate.findViewById(R.id.tvMessage)).setText(message);
        Button cancelButton = inflate.findViewById(R.id.btnCancel);
        cancelButton.setText(cancelLabel);
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        View.OnClickListener cancelListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                MainActivity.showPlayerNotice = false;
                playerView.initialize(developerKey, BasicPlayerActivity.this);
            }
        };
        View.OnClickListener okClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                playerView.initialize(developerKey, BasicPlayerActivity.this);
            }
        };
        inflate.findViewById(R.id.btnCancel).setOnClickListener(cancelListener);
        inflate.findViewById(R.id.btnOK).setOnClickListener(okClickListener);
        dialog.setView(inflate);
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * A single-button notice: cancel is hidden, and OK only closes the dialog without any other
     * effect.
     */
    private void showInfoDialog(String title, String message) {
        View inflate = getLayoutInflater().inflate(R.layout.dialog_notification, null);
        ((TextView) inflate.findViewById(R.id.tvMessage)).setText(message);
        Button okButton = inflate.findViewById(R.id.btnOK);
        okButton.setText("了解");
        Button cancelButton = inflate.findViewById(R.id.btnCancel);
        cancelButton.setVisibility(View.GONE);
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        View.OnClickListener cancelListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        };
        View.OnClickListener okClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        };
        inflate.findViewById(R.id.btnCancel).setOnClickListener(cancelListener);
        inflate.findViewById(R.id.btnOK).setOnClickListener(okClickListener);
        dialog.setView(inflate);
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Static so services can control playback; it does nothing while no player is initialized.
     */
    public static void pausePlayer() {
        if (player == null) {
            return;
        }
        player.pause();
    }

    public static void resumePlayer() {
        if (player == null) {
            return;
        }
        player.play();
    }

    public static void seekBack10s() {
        if (player == null) {
            return;
        }
        player.a(-10000);
    }

    /**
     * Sends an implicit broadcast with only an action and no data or extras.
     */
    private void sendActionBroadcast(String action) {
        sendBroadcast(new Intent(action, null));
    }

    /**
     * onResults shows the count of seconds as total/60 minutes and total%60 seconds, and the
     * SET_TIMER length extra is read in seconds.
     * For example, 150 gives a 2 min 30 s timer.
     */
    private void startTimer(int seconds) {
        // Set before startActivity so that the onPause this launch causes keeps the overlay
        // services running.
        timerStarting = true;
        Intent timerIntent = new Intent(AlarmClock.ACTION_SET_TIMER)
                .putExtra(AlarmClock.EXTRA_LENGTH, seconds)
                .putExtra(AlarmClock.EXTRA_SKIP_UI, true)
                .putExtra(AlarmClock.EXTRA_MESSAGE, recognizedText);
        // setPackage limits resolution to timerPackage; when no activity there handles SET_TIMER,
        // resolveActivity returns null and nothing is started.
        timerIntent.setPackage(timerPackage);
        if (timerIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(timerIntent);
        }
    }

    /**
     * Uses the application context, and posts show() so the toast is displayed from the looper
     * rather than inside the caller.
     */
    private void showToast(String message) {
        final Toast toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT);
        new Handler().post(new Runnable() {
            public void run() {
                toast.show();
            }
        });
    }

    /**
     * Assigns UsageReporter's static tag and info before constructing a UsageReporter with the
     * application context; the instance is not kept.
     */
    private void saveTimerRequest(String tag, String info) {
        UsageReporter.tag = tag;
        UsageReporter.info = info;
        new UsageReporter(getApplicationContext());
    }

    /**
     * onResults and onError can arrive after a button has already closed the dialog, hence the
     * null and isShowing checks.
     */
    private void dismissVoiceDialog() {
        if (currentDialog != null && currentDialog.isShowing()) {
            currentDialog.dismiss();
        }
    }

    private void setupPlaceholder() {
    }

    /**
     * The message is title, a space and durationStr. OK closes the dialog and starts the timer
     * with totalSeconds; cancel only closes it.
     */
    private void showTimerConfirmDialog(String title, String durationStr, final int totalSeconds) {
        View inflate = getLayoutInflater().inflate(R.layout.dialog_notification, null);
        ((TextView) inflate.findViewById(R.id.tvMessage)).setText(title + " " + durationStr);
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        View.OnClickListener cancelListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        };
        View.OnClickListener okClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                startTimer(totalSeconds);
            }
        };
        inflate.findViewById(R.id.btnCancel).setOnClickListener(cancelListener);
        inflate.findViewById(R.id.btnOK).setOnClickListener(okClickListener);
        dialog.setView(inflate);
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Recognition starts before the dialog is built. progressBar is replaced with this dialog's
     * bar, so the RMS and speech callbacks always drive the latest dialog.
     */
    public void showVoiceSearchDialog() {
        startListening();
        View inflate = getLayoutInflater().inflate(R.layout.dialog_voice_search, null);
        progressBar = inflate.findViewById(R.id.progressBar);
        currentDialog = new AlertDialog.Builder(this).create();
        View.OnClickListener cancelListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Marks the session as canceled so onResults ignores whatever text still arrives.
                voiceMode = 1;
                stopListening();
                currentDialog.dismiss();
            }
        };
        View.OnClickListener okClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // OK stops listening without changing voiceMode, so the final results are still
                // processed as a timer request.
                stopListening();
                currentDialog.dismiss();
            }
        };
        inflate.findViewById(R.id.btnCancel).setOnClickListener(cancelListener);
        inflate.findViewById(R.id.btnOK).setOnClickListener(okClickListener);
        currentDialog.setTitle("聆聽中....");
        currentDialog.setView(inflate);
        currentDialog.setCancelable(false);
        currentDialog.show();
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {
        // Only a toast is shown; player stays null, so the static controls remain no-ops.
        Toast.makeText(this, "Failed to initialize.", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, final YouTubePlayer youTubePlayer, boolean restored) {
        if (youTubePlayer == null) {
            return;
        }
        player = youTubePlayer;
        youTubePlayer.c(true);

        // restored is true when the player comes back from saved state, and the video is then not
        // loaded again.
        if (!restored && pendingVideoId != "") {
            youTubePlayer.f(pendingVideoId);
        }

        youTubePlayer.setPlayerStateChangeListener(new YouTubePlayer.PlayerStateChangeListener() {
            public void a() {
            }

            public void b() {
                new CountDownTimer(8000, 1000) {
                    public void onFinish() {
                    }

                    public void onTick(long millisUntilFinished) {
                    }
                }.start();
            }

            public void c() {
            }

            public void onError(YouTubePlayer.ErrorReason reason) {
            }

            public void onLoaded(String errorDescription) {
            }

            public void f() {
            }
        });
        // Playing, paused and stopped all send the same action with no extras, so receivers learn
        // only that the state changed. Buffering and seeking send nothing.
        youTubePlayer.setPlaybackEventListener(new YouTubePlayer.PlaybackEventListener() {
            public void onPlaying() {
                sendActionBroadcast(broadcastAction);
            }

            public void onBuffering(boolean paused) {
            }

            public void onSeekTo(int millis) {
            }

            public void onPaused() {
                sendActionBroadcast(broadcastAction);
            }

            public void onStopped() {
                sendActionBroadcast(broadcastAction);
            }
        });
    }

    /**
     * Resetting the field to null lets voiceReceiver accept the next broadcast.
     */
    public void destroyRecognizer() {
        speechRecognizer.destroy();
        speechRecognizer = null;
    }

    /**
     * Each session gets a new recognizer with a free-form language model, with this activity as
     * the listener; voiceMode is reset so the session's results are acted on.
     */
    public void startListening() {
        voiceMode = 0;
        speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
        speechRecognizer.setRecognitionListener(this);
        speechIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        speechRecognizer.startListening(speechIntent);
    }

    public void stopListening() {
        speechRecognizer.stopListening();
    }

    /**
     * From here the bar turns determinate with max 10, so onRmsChanged can show input level on a
     * 0–10 scale.
     */
    public void onBeginningOfSpeech() {
        progressBar.setIndeterminate(false);
        progressBar.setMax(10);
    }

    public void onBufferReceived(byte[] buffer) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display awake during playback.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_basic_player);

        resourceHelper = new CryptoHelper(this);
        developerKey = CryptoHelper.decryptString(getString(R.string.strCookLUA));
        warningTitle = CryptoHelper.decryptString(getString(R.string.strCookLUF));
        cancelLabel = CryptoHelper.decryptString(getString(R.string.strCookLUI));
        broadcastAction = CryptoHelper.decryptString(getString(R.string.strCookLUJ));
        receiverAction = CryptoHelper.decryptString(getString(R.string.strGtfc_A));
        extraKey = CryptoHelper.decryptString(getString(R.string.strGtfc_B));
        expectedValue = CryptoHelper.decryptString(getString(R.string.strGtfc_C));
        keyword = CryptoHelper.decryptString(getString(R.string.strGtfc_D));
        timerPackage = getString(R.string.strGtfc_E);

        playerView = findViewById(R.id.youtube_player_view);
        settingsStore = new UserInfoDao(getApplicationContext());
        featureChecker = new PackageChecker(getApplicationContext());
        // The answer comes back in onRequestPermissionsResult with request code 1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 1);
        }

        // The serviceMode 1 branches initialize playerView themselves, through the tip or warning
        // dialog. With floating services off or FloatingVoiceService chosen, it is initialized
        // directly.
        if (MainActivity.floatingServicesEnabled) {
            if (serviceMode == 1) {
                if (MainActivity.floatingWindowUnsupported) {
                    loadVideoOrWarn();
                } else {
                    playOrShowTip();
                    // The overlay services start right after the tip is posted, so they are
                    // already running while the tip dialog is open.
                    Intent stopServiceIntent = new Intent();
                    stopServiceIntent.setClass(this, FloatSeekBarService.class);
                    startService(stopServiceIntent);

                    Intent intent = new Intent();
                    intent.setClass(this, PsaStopService.class);
                    startService(intent);
                }
            } else {
                // With serviceMode other than 1, the player and FloatingVoiceService start
                // together and no notice dialog is shown.
                playerView.initialize(developerKey, this);
                Intent voiceServiceIntent = new Intent();
                voiceServiceIntent.setClass(this, FloatingVoiceService.class);
                startService(voiceServiceIntent);
            }
        } else {
            playerView.initialize(developerKey, this);
        }
        // Runs after the content view is set, since it works on the window's decor view.
        enableImmersiveMode();
        setupPlaceholder();
    }

    /**
     * The static player is released and cleared so that static calls made after destruction do
     * nothing. All three services are stopped, whichever ones were started.
     */
    protected void onDestroy() {
        super.onDestroy();
        if (player != null) {
            player.release();
            player = null;
        }
        stopService(new Intent(getApplicationContext(), FloatingVoiceService.class));
        stopService(new Intent(getApplicationContext(), PsaStopService.class));
        stopService(new Intent(this, FloatSeekBarService.class));
    }

    public void onEndOfSpeech() {
        // The bar turns indeterminate while the recognizer works on the captured speech.
        progressBar.setIndeterminate(true);
    }

    /**
     * Any recognizer error ends the session silently: the recognizer is destroyed and the dialog
     * closed, with no message to the user.
     */
    public void onError(int error) {
        destroyRecognizer();
        dismissVoiceDialog();
    }

    public void onEvent(int eventType, Bundle params) {
    }
    public void onPartialResults(Bundle partialResults) {
    }

    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume.
        unregisterReceiver(voiceReceiver);
        stopService(new Intent(this, FloatingVoiceService.class));
        // Skipping the stop once after a timer launch keeps the overlay services running while the
        // clock app is in front. The flag is cleared here, so only one pause is spared.
        // FloatingVoiceService is stopped in every case.
        if (timerStarting) {
            timerStarting = false;
        } else {
            stopService(new Intent(this, PsaStopService.class));
            stopService(new Intent(this, FloatSeekBarService.class));
        }
    }

    public void onReadyForSpeech(Bundle params) {
    }

    /**
     * Answers the RECORD_AUDIO request made in onCreate with code 1. Other codes and an empty
     * result array, which the system reports when the request is interrupted, are ignored.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != 1 || grantResults.length <= 0) {
            return;
        }
        int i = 0;
        while (true) {
            // Reaching the end of the array means every permission was granted, so it returns
            // without a toast.
            if (i > grantResults.length - 1) {
                return;
            }
            // A single refused permission is enough to show the toast.
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                break;
            }
            i++;
        }
        showToast(getString(R.string.app_name) + " 無法使用語音功能");
    }

    /**
     * Restarts the services that onPause stopped, but only when they are enabled, floating windows
     * are supported and PsaStopService reports it is not running. FloatSeekBarService always
     * starts, and serviceMode picks the second service.
     */
    protected void onRestart() {
        super.onRestart();
        if (MainActivity.floatingServicesEnabled && !PsaStopService.isRunning && !MainActivity.floatingWindowUnsupported) {
            Intent stopServiceIntent = new Intent();
            stopServiceIntent.setClass(this, FloatSeekBarService.class);
            startService(stopServiceIntent);

            Intent intent = null;
            if (serviceMode == 1) {
                intent = new Intent();
                intent.setClass(this, PsaStopService.class);
            } else {
                intent = new Intent();
                intent.setClass(this, FloatingVoiceService.class);
            }
            startService(intent);
        }
    }

    public void onResults(Bundle results) {
        ArrayList<String> list = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        if (list != null) {
            // The candidates are joined with a newline after each, and only the text up to the
            // first newline is kept. For example, ["a", "b"] gives "a\nb\n", the first newline is
            // at 1, and recognizedText becomes "a". An empty list gives "", pos is -1, and
            // recognizedText becomes "".
            String tmpStr = "";
            for (String s : list) {
                tmpStr = tmpStr + s + "\n";
            }
            int pos = tmpStr.indexOf("\n");
            if (pos != -1) {
                recognizedText = tmpStr.substring(0, pos);
            } else {
                recognizedText = tmpStr;
            }
            timerHelper = new DurationParser(this);
            // The recognized text is handed to the parser through the static sourceText field
            // after construction.
            DurationParser.sourceText = recognizedText;
            if (voiceMode == 0) {
                // Usage help is shown when any of three checks fails: the voice timer is disabled,
                // the parse fails, or the keyword is missing. Because of short-circuiting,
                // parseDuration runs only when the timer feature is enabled.
                if (!MainActivity.voiceTimerEnabled || !timerHelper.parseDuration() || !recognizedText.contains(keyword)) {
                    showInfoDialog("功能說明", "使用語音計時器，你可以說：\n煮湯圓開始「 計時 」XX 分 XX 秒");
                } else if (featureChecker.isPackageInstalled(timerPackage)) {
                    int total = timerHelper.getTotalSeconds();
                    // For example, 95 seconds gives m = 1 and s = 35, which is shown as "1 分 35
                    // 秒".
                    int m = total / 60;
                    int s = total % 60;
                    showTimerConfirmDialog("開始計時", String.valueOf(m) + " 分 " + String.valueOf(s) + " 秒", total);
                    // The request is reported when the confirm dialog appears, before the user
                    // confirms it, tagged as the package and seconds joined by a comma.
                    saveTimerRequest(timerPackage + "," + total, recognizedText);
                } else {
                    showInstallDialog("功能說明", "若要使用語音計時器的功能，請安裝 Google 計時器", timerPackage);
                }
            }
        }
        // Cleanup runs in every case, including a null result list and a canceled session, so the
        // next broadcast can start a new session.
        dismissVoiceDialog();
        destroyRecognizer();
    }

    protected void onResume() {
        super.onResume();
        // Only broadcasts carrying receiverAction reach voiceReceiver.
        registerReceiver(voiceReceiver, new IntentFilter(receiverAction));
    }

    public void onRmsChanged(float rmsdB) {
        // The cast truncates the value, so 6.7 becomes 6; ProgressBar clamps values outside 0 to
        // max.
        progressBar.setProgress((int) rmsdB);
    }

    protected void onStart() {
        super.onStart();
    }
}
