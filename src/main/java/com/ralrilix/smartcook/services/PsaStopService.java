/*
 * Shows a small overlay window of buttons that drives BasicPlayerActivity.player by spoken keyword
 * or by light and proximity sensors. onCreate decrypts every keyword, model name, message and
 * broadcast name from string resources, then either opens the overlay permission screen or builds
 * the window, and in both cases registers commandReceiver. Turning the mic on syncs recognition
 * assets in an AsyncTask, builds a SpeechRecognizer for the current keyphrase and starts a search;
 * a heard keyword pauses or resumes the player. Turning sensors on registers listeners that toggle
 * playback on a dark-then-bright change and rewind while something is near. onDestroy releases the
 * views, recognizer, receiver, listeners and timers that these paths share as fields.
 */
package com.ralrilix.smartcook.services;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.wang.avi.AVLoadingIndicatorView;
import com.ralrilix.smartcook.MainActivity;
import com.ralrilix.smartcook.R;
import com.ralrilix.smartcook.activitys.BasicPlayerActivity;
import com.ralrilix.smartcook.objs.CryptoHelper;
import com.ralrilix.smartcook.objs.LoveDao;
import com.ralrilix.smartcook.objs.LoveItem;
import com.ralrilix.smartcook.objs.UsageReporter;
import com.ralrilix.smartcook.objs.UserInfoDao;

import edu.cmu.pocketsphinx.Assets;
import edu.cmu.pocketsphinx.Hypothesis;
import edu.cmu.pocketsphinx.RecognitionListener;
import edu.cmu.pocketsphinx.SpeechRecognizer;
import edu.cmu.pocketsphinx.SpeechRecognizerSetup;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Date;

/**
 * 悬浮窗背景 Service（语音识别、光感控制播放器）
 */
public class PsaStopService extends Service implements RecognitionListener {
    private String tempFileSuffix;// 需删除的识别临时文件后缀
    /**
     * keyphrase is only ever assigned this field or pauseKeyword, so b() can tell the two apart by
     * reference.
     */
    private String resumeKeyword;
    private String pauseKeyword;
    private String searchName;//解密语音识别搜索名
    private File assetsDir;
    private CryptoHelper cryptoHelper;
    private String acousticModelName;//解密acoustic model名
    private String dictionaryName;//解密dictionary名
    private String keyphrase;//识别后的指令字符串
    private String overlayPermissionMessage;//悬浮窗权限提示字符串
    private String voiceOnMessage;//显示语音识别ON字符串
    private String voiceOffMessage;//语音识别解除
    private String lightSensorOnMessage;//光感器ON
    private String lightSensorOffMessage;//光感器OFF
    private String noLightSensorMessage;//设备无光感器
    private String sensorReleasedMessage;//光感器解除
    private String commandAction;
    private boolean audioMode = true;
    private String voiceVolumePercent = "5"; // 语音识别打开时的主音量百分比。
    private AudioManager audioManager;
    private WindowManager windowManager = null;
    private WindowManager.LayoutParams layoutParams = null;
    private View floatingView;
    /**
     * Public static and reassigned by each showFloatingWindow call; commandReceiver reads ivMicOff
     * only after checking that this instance's floatingView exists.
     */
    public static ImageView ivMicOff, ivMicOn, ivAddFavorite, ivLightSensorOff, ivLightSensorOn, ivTimerOn;

    private SensorManager sensorManager;
    private SensorEventListener lightListener;
    private SensorEventListener proximityListener;
    private Sensor proximitySensor;// 距离传感器
    private boolean useSensors = true;// 是否使用传感器感应
    private float lightLevel;// 当前光感值
    /**
     * Holds -1 when no reading has been taken since registration; onCreate and both unregister
     * methods reset it to that value.
     */
    private float lastLightLevel;// 上次光感值
    /**
     * Only 0 or 1; a bright change toggles the player only when it follows a dim change.
     */
    private int dimState;// 光感明显变暗后为 1
    /**
     * A change counts when it exceeds lastLightLevel / 4; with a baseline of 100 that means below
     * 75 or above 125.
     */
    private int sensitivityDivisor = 4;//光感变化灵敏度除数
    private int darkThreshold = 20;//初次读数过暗阈值
    private CountDownTimer cooldownTimer;//防止重复触发的计时器
    private CountDownTimer rewindTimer;//倒转 计数器
    private int cooldownMillis = 1000;//防止重复触发的计时毫秒
    private boolean rewinding = false;//倒转 是否进行中标识
    private RelativeLayout rlLineAll; // 浮窗大画布
    private int rewindMillis = 15000; //每次倒转毫秒
    private AVLoadingIndicatorView aviVoice; //语音识别动画
    public static boolean isRunning = false; //服务是否运行中
    private SpeechRecognizer recognizer;
    private int setupCount = 0; // 已开始的识别器设定数


    // 通知事件 BroadcastReceiver
    private final BroadcastReceiver commandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reacts only while this service's window shows ivMicOff, which is the state the mic-on
            // click sets. The old recognizer is dropped and a new one is built for the keyword
            // picked from player.b().
            if (floatingView != null && ivMicOff.getVisibility() == View.VISIBLE) {//重新开始语音识别。
                if (recognizer != null) {
                    recognizer.i();
                    recognizer.l();
                    recognizer = null;
                }
                // Chosen from the player at broadcast time: pauseKeyword when player.b() is true,
                // otherwise resumeKeyword, so the new recognizer listens for the opposite command.
                keyphrase = BasicPlayerActivity.player.b() ? pauseKeyword : resumeKeyword;
                startRecognizerSetup();
            }
        }
    };


    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }


    /**
     * 创建光感和距离感应功能。
     */
    private void createSensorListeners() {
        proximityListener = new SensorEventListener() {
            //用于距离传感器
            @Override
            public void onAccuracyChanged(Sensor sensor, int i) {

            }

            @Override
            public void onSensorChanged(SensorEvent event) {
                // A reading below the sensor's maximum range counts as near. proximitySensor is
                // set by the light-sensor-on click, and the listener is registered only when it is
                // non-null.
                if (event.values[0] < proximitySensor.getMaximumRange()) {
                    // Rewind starts only when player.b() is true; a far reading cancels a running
                    // rewind and clears the flag so light toggling works again.
                    if (BasicPlayerActivity.player != null &&
                            BasicPlayerActivity.player.b())
                        startRewind();
                } else if (rewindTimer != null) {
                    rewindTimer.cancel();
                    rewindTimer = null;
                    rewinding = false;
                }
            }
        };

        lightListener = new SensorEventListener() {
            @Override
            public void onAccuracyChanged(Sensor sensor, int i) {
            }

            @Override
            public void onSensorChanged(SensorEvent event) {
                //光线传感器
                lightLevel = event.values[0];
                // A first reading at or below 20 turns sensor mode off much as the off button
                // does, but with sensorReleasedMessage; the unregister calls put lastLightLevel
                // back to -1, so the next activation checks the first reading again.
                if (lightLevel <= darkThreshold && lastLightLevel == -1) {//初次读数过暗时。
                    showToast(sensorReleasedMessage);
                    ivMicOn.setVisibility(View.VISIBLE);
                    ivLightSensorOn.setVisibility(View.VISIBLE);
                    ivLightSensorOff.setVisibility(View.GONE);
                    unregisterLightListener();
                    unregisterProximityListener();
                } else {
                    // A first reading above 20 skips the comparisons and only becomes the
                    // baseline.
                    if (lastLightLevel != -1) {
                        if (lightLevel < lastLightLevel - lastLightLevel / sensitivityDivisor) {//光感明显变暗。
                            dimState = 1;
                        } else if (lightLevel > lastLightLevel + lastLightLevel / sensitivityDivisor) {//光感明显变亮。
                            // With baseline 100, readings 90 and 80 return early and leave the
                            // baseline at 100; 74 sets dimState and becomes the baseline, and a
                            // later 93 (above 74 + 18.5) toggles the player unless cooldown or
                            // rewind is active.
                            if (dimState == 1 && cooldownTimer == null && rewinding == false) {
                                startCooldown();//防止重复触发。
                                if (BasicPlayerActivity.player != null)
                                    if (BasicPlayerActivity.player.b()) {
                                        BasicPlayerActivity.pausePlayer();
                                    } else
                                        BasicPlayerActivity.resumePlayer();
                            }
                            dimState = 0;
                        } else {//变化不明显，不处理。
                            // Returning here keeps the old baseline, so slow drift builds up until
                            // it crosses the threshold.
                            return;
                        }
                    }
                    lastLightLevel = lightLevel;
                }
            }
        };
    }

    private boolean isTimerAllowed() {
        UserInfoDao dao = new UserInfoDao(getApplicationContext());
        // True only when at least one user is stored and MainActivity.userName matches the stored
        // name ignoring case.
        return ((dao.getUserCount() > 0) && (MainActivity.userName.toLowerCase()).equals(dao.getUserName().toLowerCase()));
    }

    /**
     * 检查悬浮窗权限
     *
     * @param context the context
     * @return boolean
     */
    private boolean canDrawOverlays(Context context) {
        // Below KITKAT no check is made and overlays are assumed allowed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return true;
        } else {
            // On KITKAT up to LOLLIPOP_MR1 the check goes through reflection: it fetches the
            // app-ops service by name, calls checkOp with op 24 for the calling uid, and compares
            // the result with MODE_ALLOWED; any reflection failure returns false.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                try {
                    Class localClass = Class.forName("android.content.Context");
                    Field localField = localClass.getDeclaredField("APP_OPS_SERVICE");
                    localField.setAccessible(true);
                    Object localObj = localField.get(localClass);
                    if (!(localObj instanceof String)) {
                        return false;
                    } else {
                        String str = (String) localObj;
                        localObj = localClass.getMethod("getSystemService", String.class).invoke(context, str);
                        localClass = Class.forName("android.app.AppOpsManager");
                        localField = localClass.getDeclaredField("MODE_ALLOWED");
                        localField.setAccessible(true);
                        Method localMethod = localClass.getMethod("checkOp", Integer.TYPE, Integer.TYPE, String.class);
                        int result = (Integer) localMethod.invoke(localObj, 24, Binder.getCallingUid(), context.getPackageName());
                        return result == localField.getInt(localClass);
                    }
                } catch (Exception e) {
                    return false;
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
                if (null == manager) return false;
                int result = manager.checkOpNoThrow(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW,
                        android.os.Process.myUid(), context.getPackageName());
                if (result == AppOpsManager.MODE_DEFAULT) {
                    result = context.checkCallingOrSelfPermission(Manifest.permission.SYSTEM_ALERT_WINDOW);
                    return result == android.content.pm.PackageManager.PERMISSION_GRANTED;
                } else {
                    return result == AppOpsManager.MODE_ALLOWED || result == AppOpsManager.MODE_IGNORED;
                }
            } else {
                // Remaining case is M up to N_MR1, where the platform call answers directly.
                return Settings.canDrawOverlays(context);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // -1 marks that no light reading has been taken, which the light listener's first-reading
        // branch relies on.
        lastLightLevel = -1;
        dimState = 0;
        isRunning = true;
        cryptoHelper = new CryptoHelper(this);
        tempFileSuffix = CryptoHelper.decryptString(getString(R.string.strPs_A));
        resumeKeyword = CryptoHelper.decryptString(getString(R.string.strPssA));
        pauseKeyword = CryptoHelper.decryptString(getString(R.string.strPssB));
        timerAction = CryptoHelper.decryptString(getString(R.string.strGtfc_A));
        timerExtraKey = CryptoHelper.decryptString(getString(R.string.strGtfc_B));
        timerExtraValue = CryptoHelper.decryptString(getString(R.string.strGtfc_C));
        reportInfo = CryptoHelper.decryptString(getString(R.string.strCookMaAK));

        // Voice control starts out listening for the resume keyword.
        keyphrase = resumeKeyword;
        searchName = CryptoHelper.decryptString(getString(R.string.strOffKeyB));
        acousticModelName = CryptoHelper.decryptString(getString(R.string.strOffKeyC_Zh));
        dictionaryName = CryptoHelper.decryptString(getString(R.string.strOffKeyD_Zh));

        overlayPermissionMessage = CryptoHelper.decryptString(getString(R.string.strSlE));
        voiceOnMessage = CryptoHelper.decryptString(getString(R.string.strSlA));
        voiceOffMessage = CryptoHelper.decryptString(getString(R.string.strSlD));
        lightSensorOnMessage = CryptoHelper.decryptString(getString(R.string.strSlF));
        lightSensorOffMessage = CryptoHelper.decryptString(getString(R.string.strSlG));
        noLightSensorMessage = CryptoHelper.decryptString(getString(R.string.strSlH));
        sensorReleasedMessage = CryptoHelper.decryptString(getString(R.string.strSlI));

        //弹窗权限。
        if (!canDrawOverlays(this)) {
            showToast(overlayPermissionMessage);
            Intent localIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName()));
            localIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(localIntent);
        } else showFloatingWindow();

        audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        commandAction = CryptoHelper.decryptString(getString(R.string.strCookLUJ));
        IntentFilter filter = new IntentFilter();
        filter.addAction(commandAction);
        // Registered in every case, so the unconditional unregisterReceiver in onDestroy always
        // has a matching registration.
        registerReceiver(commandReceiver, filter);
    }

    private void showFloatingWindow() {
        floatingView = LayoutInflater.from(this).inflate(R.layout.floatingsmall, null);
        ivMicOn = floatingView.findViewById(R.id.ivMicOn);
        ivMicOff = floatingView.findViewById(R.id.ivMicOff);
        ivAddFavorite = floatingView.findViewById(R.id.ivAddFavorite);
        ivAddFavorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The favorite stores the player's current extraText and pendingVideoId with the
                // click time in milliseconds.
                LoveItem item = new LoveItem(0L,
                        BasicPlayerActivity.extraText,
                        BasicPlayerActivity.pendingVideoId,
                        new Date().getTime());
                LoveDao dao = new LoveDao(getApplicationContext());
                dao.insert(item);
                showToast(getString(R.string.strMaR));
            }
        });
        ivTimerOn = floatingView.findViewById(R.id.ivTimerOn);
        // The timer button is shown only when isTimerAllowed passes at window creation; later user
        // changes do not update it.
        if (isTimerAllowed()) {
            ivTimerOn.setVisibility(View.VISIBLE);
        }else {
            ivTimerOn.setVisibility(View.GONE);
        }
        ivLightSensorOff = floatingView.findViewById(R.id.ivLightSensorOff);
        ivLightSensorOn = floatingView.findViewById(R.id.ivLightSensorOn);
        if (!useSensors) ivLightSensorOn.setVisibility(View.GONE);
        rlLineAll = floatingView.findViewById(R.id.rlLineAll);
        aviVoice = floatingView.findViewById(R.id.aviVoice);
        windowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        layoutParams = new WindowManager.LayoutParams();
        // TYPE_APPLICATION_OVERLAY exists only from O on, so older versions fall back to
        // TYPE_PHONE.
        layoutParams.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;

        layoutParams.format = PixelFormat.RGBA_8888;
        // Not focusable, so key input keeps going to the window underneath; the window sits at the
        // top-left corner at its content size.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        layoutParams.x = 0;
        layoutParams.y = 0;
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT; //横坐标大小。
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT; //纵坐标大小。

        ivTimerOn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Sends the decrypted action with one decrypted extra; the receiving side is not
                // in this class.
                Intent i = new Intent(timerAction);
                i.putExtra(timerExtraKey, timerExtraValue);
                getApplicationContext().sendBroadcast(i);
            }
        });

        ivMicOn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ivMicOn.setVisibility(View.GONE);
                ivMicOff.setVisibility(View.VISIBLE);
                if (useSensors) {
                    ivLightSensorOff.setVisibility(View.GONE);
                    ivLightSensorOn.setVisibility(View.GONE);
                }
                // Music volume drops to 5 percent of the stream maximum before listening begins.
                setMusicVolume(voiceVolumePercent);
                // When player.b() is true only pausePlayer runs and no recognizer setup is started
                // here; in this class a later setup comes from commandReceiver, which requires
                // ivMicOff to be visible as set just above.
                if (BasicPlayerActivity.player.b()) {
                    BasicPlayerActivity.pausePlayer();//播放状态
                } else {
                    startRecognizerSetup();
                }
                showToast(voiceOnMessage);
                aviVoice.i();
            }
        });

        ivMicOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ivMicOff.setVisibility(View.GONE);
                ivMicOn.setVisibility(View.VISIBLE);
                if (useSensors) {
                    ivLightSensorOff.setVisibility(View.GONE);
                    ivLightSensorOn.setVisibility(View.VISIBLE);
                }
                // The recognizer is released and the field nulled; a setup already in its
                // AsyncTask finds ivMicOff hidden in onPostExecute and starts no search.
                if (recognizer != null) {
                    recognizer.i();
                    recognizer.l();
                    recognizer = null;
                }
                showToast(voiceOffMessage);
                aviVoice.f();
            }
        });

        ivLightSensorOn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                SensorManager localSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
                Sensor localSensor = localSensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
                // proximitySensor must be set before the proximity listener runs, since it reads
                // the maximum range from it.
                proximitySensor = localSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

                if (localSensor != null) {
                    //隐藏Voice On，Voice Off。
                    ivMicOn.setVisibility(View.GONE);
                    ivMicOff.setVisibility(View.GONE);
                    ivLightSensorOn.setVisibility(View.GONE);
                    ivLightSensorOff.setVisibility(View.VISIBLE);

                    registerLightListener();

                    // The proximity listener is registered only when the device has that sensor.
                    if (proximitySensor != null) {
                        registerProximityListener();
                    }
                    showToast(lightSensorOnMessage);
                } else showToast(noLightSensorMessage);
                // The usage report is sent whether or not a light sensor was found.
                report(reportInfo, "");
            }
        });

        ivLightSensorOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restores the buttons hidden by the sensor-on click and drops both listeners,
                // which also resets the light baseline.
                ivMicOn.setVisibility(View.VISIBLE);
                ivLightSensorOn.setVisibility(View.VISIBLE);
                ivLightSensorOff.setVisibility(View.GONE);
                unregisterLightListener();
                unregisterProximityListener();
                showToast(lightSensorOffMessage);
            }
        });

        // Listeners are built once per window; registration happens only later, from the sensor-on
        // click.
        if (useSensors) createSensorListeners(); //使用传感器
        windowManager.addView(floatingView, layoutParams);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // removeView is called only when the window was added, because without overlay permission
        // floatingView stays null.
        if (floatingView != null) windowManager.removeView(floatingView);
        isRunning = false;
        if (recognizer != null) {
            recognizer.i();
            recognizer.l();
            recognizer.k(this);
            recognizer = null;
        }

        unregisterReceiver(commandReceiver);
        // Listeners and timers are cleared so no sensor or timer callback runs against the removed
        // window after destruction.
        if (useSensors) {
            unregisterLightListener();
            unregisterProximityListener();
            if (cooldownTimer != null) {
                cooldownTimer.cancel();
                cooldownTimer = null;
            }
            if (rewindTimer != null) {
                rewindTimer.cancel();
                rewindTimer = null;
            }
        }
    }

    /**
     * 同步识别资源并初始化识别器。
     */
    private void startRecognizerSetup() {
        // Asset sync and recognizer setup run off the main thread, one setup at a time. The search
        // is started in onPostExecute, back on the main thread, only by the newest setup and only
        // while voice control is still on. On IOException no search starts and nothing is shown.
        final int setup = ++setupCount;
        new AsyncTask<Void, Void, Exception>() {
            @Override
            protected Exception doInBackground(Void... params) {
                try {
                    Assets assets = new Assets(PsaStopService.this);
                    // assetsDir is kept so startSearch can delete temporary files from it.
                    assetsDir = assets.f();
                    File syncedDir = assets.f();
                    setupRecognizer(syncedDir);
                } catch (IOException e) {
                    return e;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Exception result) {
                if (result == null && setup == setupCount && ivMicOff.getVisibility() == View.VISIBLE) {
                    startSearch(searchName);//开始识别。
                }
            }
        }.execute();
    }

    /**
     * 初始化语音识别器。
     */
    private void setupRecognizer(File file) throws IOException {
        // The recognizer is built from the acoustic model and dictionary inside the synced
        // directory, and one keyphrase search is added under searchName.
        SpeechRecognizerSetup setup = SpeechRecognizerSetup.a();
        setup.c(new File(file, acousticModelName));
        setup.d(new File(file, dictionaryName));
        setup.e(file);
        // A recognizer an earlier setup left behind is released before it is replaced.
        if (recognizer != null) recognizer.l();
        recognizer = setup.b();
        recognizer.h(this);
        // keyphrase is read here on the background thread, so the value it has when setup runs
        // decides which word is listened for.
        recognizer.g(searchName, keyphrase);
    }

    /**
     * 开始语音识别:
     */
    private void startSearch(String searches) {
        // Returns without effect when the recognizer was released, as after the mic-off click.
        if (null == recognizer) {
            return;
        }
        recognizer.n();

        // Files ending in tempFileSuffix are deleted from the synced directory before each search
        // starts.
        if (assetsDir.exists()) {
            File[] files = assetsDir.listFiles();
            for (int j = 0; j < files.length; j++) {

                if (files[j].getName().endsWith(tempFileSuffix)) {
                    files[j].delete();
                }
            }
        }
        recognizer.m(searches, 10000);
    }


    /**
     * Errors reported here are ignored; no search is restarted.
     */
    @Override
    public void c(Exception e) {
    }

    /**
     * 重新开始识别。
     */
    @Override
    public void d() {
        if (null == recognizer) {
            return;
        }
        // Restarts the same keyword search each time this callback runs, so listening continues
        // while the recognizer exists.
        startSearch(searchName);
    }

    /**
     * 识别结果回调。
     */
    @Override
    public void b(Hypothesis hypothesis) {
        if (hypothesis == null) {
            return;
        }
        String text = hypothesis.b(); //获取命令。

        // Only the current keyphrase counts; the other command word is not acted on even when
        // heard.
        if (text.contains(keyphrase)) {
            // Reference comparison works here because keyphrase is always assigned one of these
            // two fields directly.
            if (keyphrase == pauseKeyword) {
                BasicPlayerActivity.pausePlayer();//暫停音乐。
            } else if (keyphrase == resumeKeyword) {
                BasicPlayerActivity.resumePlayer();//重新播放。
            }

            // After a match the recognizer is not nulled and no new search is started here; in
            // this class a new setup comes from commandReceiver.
            if (recognizer != null) {
                recognizer.n();
                recognizer.i();
                recognizer.l();
            }
        }
    }

    /**
     * 语音输入前回调。
     */
    @Override
    public void onBeginningOfSpeech() {
    }

    /**
     * 语音输入后回调。
     */
    @Override
    public void onEndOfSpeech() {
        if (recognizer == null) {
            return;
        }
        // The search restarts only when the recognizer's current search name differs from
        // searchName.
        if (!recognizer.j().equals(searchName)) {
            startSearch(searchName);
        }

    }

    /**
     * 部分识别结果回调。
     */
    @Override
    public void a(Hypothesis hypothesis) {
        // Partial results are read and discarded; only the final callback acts on a keyword.
        if (hypothesis != null) {
            hypothesis.b();
        }
    }

    /**
     * 设定系统的声音输出。
     */
    private void setMusicVolume(String percent_) {
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int percent = Integer.parseInt(percent_);
        // With percent 5 and a maximum of 15 this gives round(0.75) = 1; a maximum below 10 gives
        // 0, silencing music. A non-numeric string would throw NumberFormatException.
        int volumeToSet = (int) Math.round(percent / 100.0 * maxVolume);

        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volumeToSet,
                AudioManager.FLAG_SHOW_UI);
    }


    /**
     * 注册距离变化监听器。
     */
    private void registerProximityListener() {
        // Looks the sensor up again instead of using proximitySensor; the caller registers only
        // after confirming that sensor exists.
        sensorManager.registerListener(proximityListener, sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY), SensorManager.SENSOR_DELAY_UI);
    }

    /**
     * 注册光感变化监听器。
     */
    private void registerLightListener() {

        sensorManager.registerListener(lightListener, sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT), SensorManager.SENSOR_DELAY_UI);
    }

    private void showToast(String string) {
        Context context = getApplicationContext();
        Toast toast = Toast.makeText(context, string, Toast.LENGTH_SHORT);
        // new Handler() binds to the calling thread's Looper, so showToast needs a thread with
        // one; the shown callers are lifecycle, click, sensor and timer callbacks.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                toast.show();
            }
        });
    }


    /**
     * Decrypted in onCreate and used by the timer button click; reportInfo is the tag for the
     * sensor-on usage report.
     */
    private String timerAction;
    private String timerExtraKey;
    private String timerExtraValue;
    private String reportInfo;


    private void unregisterProximityListener() {
        sensorManager.unregisterListener(proximityListener);
        // Both unregister methods reset the baseline and dim state, so the next registration
        // starts with a fresh first reading.
        lastLightLevel = -1;
        dimState = 0;
    }

    private void unregisterLightListener() {
        sensorManager.unregisterListener(lightListener);
        lastLightLevel = -1;
        dimState = 0;
    }


    private void startCooldown() {
        // While cooldownTimer is non-null the light listener ignores bright changes; two
        // dark-then-bright cycles within 1000 ms toggle the player once.
        cooldownTimer = new CountDownTimer(cooldownMillis, 500) {
            public void onFinish() {
                cooldownTimer = null;
            }

            public void onTick(long millisUntilFinished) {

            }

        }.start();
    }

    private void startRewind() {
        // A player duration of 3000 ms or less starts no rewind at all; otherwise the timer runs
        // for that duration, ticking every 2000 ms.
        int duration = BasicPlayerActivity.player.i();
        rewinding = false;
        if (duration > 3000) {
            rewindTimer = new CountDownTimer(duration, 2000) {//间隔2秒。
                int tickCount = 0;

                public void onFinish() {
                    rewindTimer = null;
                    rewinding = false;
                }

                public void onTick(long millisUntilFinished) {
                    // CountDownTimer calls onTick right after start, so the first tick is skipped
                    // and the first 15-second jump comes about two seconds after the object came
                    // near.
                    if (tickCount == 0) {
                        tickCount++;
                        rewinding = false;
                        return;
                    }
                    // The rewinding flag blocks light toggling, and each jump resets dimState so a
                    // light change during rewind is not treated as a gesture.
                    rewinding = true;
                    if (BasicPlayerActivity.player != null)
                        try {
                            BasicPlayerActivity.player.a(-rewindMillis); //毫秒。
                            dimState = 0;
                            showToast("倒轉 " + (rewindMillis / 1000) + " 秒");
                            // Stops once the position reported by player.h() is under 15000 ms;
                            // any exception from the player calls is swallowed and the tick is
                            // skipped.
                            if (BasicPlayerActivity.player.h() < rewindMillis) {
                                showToast("到起頭囉，停止倒轉！");
                                rewindTimer.cancel();
                                rewindTimer = null;
                                rewinding = false;
                            }
                        } catch (Exception e) {
                        }
                }
            }.start();
        }
    }

    private void report(String tag, String info) {
        // The static fields are set before the constructor runs, so the new UsageReporter sees
        // these values.
        UsageReporter.tag = tag;
        UsageReporter.info = info;
        new UsageReporter(getApplicationContext());
    }
}
