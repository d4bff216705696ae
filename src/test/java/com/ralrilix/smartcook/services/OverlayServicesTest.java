/*
 * Tests for the two overlay services that control BasicPlayerActivity.player. PsaStopService
 * covers the favourite button, keyphrase voice control, the missing overlay permission, light-wave
 * and cover gestures with their usage report, and timer visibility. FloatingVoiceService covers
 * platform speech keyword lists and its restart rules. setUp builds MainActivity and then a player
 * with the notice off, so every test starts with a live player and added sensors.
 */
package com.ralrilix.smartcook.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;

import com.ralrilix.smartcook.MainActivity;
import com.ralrilix.smartcook.R;
import com.ralrilix.smartcook.activitys.BasicPlayerActivity;
import com.ralrilix.smartcook.objs.CryptoHelper;
import com.ralrilix.smartcook.objs.LoveDao;
import com.ralrilix.smartcook.objs.LoveItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import edu.cmu.pocketsphinx.Hypothesis;
import stubhost.Host;
import stubhost.StubServer;

@RunWith(RobolectricTestRunner.class)
public class OverlayServicesTest {

    private Application app;
    private SensorManager sensors;
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Host.start(app);
        // Adds sensors so getDefaultSensor can return the light and proximity sensors used below.
        Host.addSensors(app);
        sensors = (SensorManager) app.getSystemService(SensorManager.class);
        MainActivity.userName = "";
        MainActivity.currentChannelId = null;
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // Set after MainActivity's setup so the player opened next skips the tip dialog.
        MainActivity.showPlayerNotice = false;
        BasicPlayerActivity.pendingVideoId = "v001";
        Robolectric.buildActivity(BasicPlayerActivity.class).setup();
    }

    @After
    public void tearDown() {
        MainActivity.userName = "";
    }

    private String token(int id) {
        return CryptoHelper.decryptString(app.getString(id));
    }

    /**
     * The decrypted list resource is split on the decrypted strCanner separator, and one entry is
     * picked by index.
     */
    private String listToken(int id, int index) {
        return token(id).split(token(R.string.strCanner))[index];
    }

    /**
     * Sends a single light reading to every registered listener.
     */
    private void light(float lux) {
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_LIGHT)).setValues(new float[]{lux}).build());
    }

    private void proximity(float centimetres) {
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_PROXIMITY)).setValues(new float[]{centimetres}).build());
    }

    /**
     * Moves the main looper clock forward and runs every task due by then, so cooldowns and
     * delayed steps can be reached.
     */
    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static Bundle heard(String text) {
        Bundle bundle = new Bundle();
        bundle.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(text)));
        return bundle;
    }

    /** Taps the mic button on the newest overlay window. */
    private void startMic() {
        WindowManager windowManager = (WindowManager) app.getSystemService(WindowManager.class);
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews();
        views.get(views.size() - 1).findViewById(R.id.ivMicOn).performClick();
        // Runs the work posted by the click before the test looks up the recognizer.
        idle(0);
    }

    @Test
    public void overlayFavouriteStoresThePlayingVideoAndTheMainScreenShowsItOnReturn() {
        // The main screen is paused and stopped, as it is while the player is in front, and
        // resumed after the favourite is saved.
        main.pause().stop();
        BasicPlayerActivity.extraText = "番茄炒蛋";
        Robolectric.buildService(PsaStopService.class).create();
        PsaStopService.ivAddFavorite.performClick();
        // The favourite is stored with the playing video id v001 as its URL and extraText as its
        // content.
        assertEquals("v001", new LoveDao(app).getAll().get(0).getUrl());
        main.restart().start().resume();
        ListView loves = main.get().findViewById(R.id.lvLoveList);
        assertEquals("番茄炒蛋", ((LoveItem) loves.getAdapter().getItem(0)).getContent());
    }

    @Test
    public void keyphrasesPauseAndResumeAndTheSearchRestartsOnPlaybackEvents() throws Exception {
        PsaStopService service = Robolectric.buildService(PsaStopService.class).create().get();
        // Turning the mic on swaps the icons and leaves player.b() false.
        PsaStopService.ivMicOn.performClick();
        assertEquals(View.VISIBLE, PsaStopService.ivMicOff.getVisibility());
        assertFalse(BasicPlayerActivity.player.b());
        idle(0);
        // The real sleep gives recognizer setup on other threads time to finish, and the idles run
        // what it posts back.
        Thread.sleep(300);
        idle(100);

        service.b(new Hypothesis(token(R.string.strPssB)));
        assertFalse("the pause keyphrase does nothing while paused", BasicPlayerActivity.player.b());
        // The keyphrase still works inside longer text ("好 " in front of it).
        service.b(new Hypothesis("好 " + token(R.string.strPssA)));
        assertTrue(BasicPlayerActivity.player.b());
        idle(0);
        Thread.sleep(300);
        idle(100);
        service.b(new Hypothesis(token(R.string.strPssB)));
        assertFalse(BasicPlayerActivity.player.b());

        PsaStopService.ivMicOff.performClick();
        assertEquals(View.GONE, PsaStopService.ivMicOff.getVisibility());
        assertEquals(View.VISIBLE, PsaStopService.ivMicOn.getVisibility());

        // voice off while the recogniser is still being set up: no search starts
        List<Runnable> setups = new ArrayList<>();
        // Setup tasks are held in a list, so the mic can be switched off before any of them runs.
        // Running them afterwards must leave j() returning "".
        ShadowPausedAsyncTask.overrideExecutor(setups::add);
        PsaStopService.ivMicOn.performClick();
        PsaStopService.ivMicOff.performClick();
        setups.forEach(Runnable::run);
        idle(0);
        assertEquals("", ((edu.cmu.pocketsphinx.SpeechRecognizer) ReflectionHelpers.getField(service, "recognizer")).j());
    }

    @Test
    public void withoutTheOverlayPermissionPlaybackEventsAreIgnored() {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        // ivMicOff is cleared first. The test has no assertion after the broadcast and passes as
        // long as handling it throws nothing.
        PsaStopService.ivMicOff = null;
        Robolectric.buildService(PsaStopService.class).create();
        // Without the overlay permission, creating the service opens the system screen that grants
        // it.
        assertEquals("android.settings.action.MANAGE_OVERLAY_PERMISSION", shadowOf(app).getNextStartedActivity().getAction());
        app.sendBroadcast(new Intent(token(R.string.strCookLUJ)));
        idle(0);
    }

    @Test
    public void waveTogglesPlaybackCoverRewindsAndSensorUseIsReported() throws Exception {
        Robolectric.buildService(PsaStopService.class).create();
        StubServer.reports.clear();
        PsaStopService.ivLightSensorOn.performClick();
        assertEquals(View.VISIBLE, PsaStopService.ivLightSensorOff.getVisibility());
        // Turning the light sensor on sends a report asynchronously, and its tag must equal the
        // decrypted strCookMaAK.
        assertTrue(Host.runUntil(() -> !StubServer.reports.isEmpty()));
        assertEquals(token(R.string.strCookMaAK), StubServer.reports.get(0).get("tag"));

        // Readings 100, 50, 100 form a drop followed by a rise, which counts as one wave and
        // switches player.b() to false.
        light(100);
        light(50);
        light(100);
        assertFalse(BasicPlayerActivity.player.b());

        BasicPlayerActivity.player.play();
        BasicPlayerActivity.player.j(60000);
        // A reading of 0 cm covers the sensor. Nothing moves after 100 ms; each further 2000 ms of
        // cover moves h() back 15000 (60000, then 45000, then 30000).
        proximity(0f);
        idle(100);
        assertEquals(60000, BasicPlayerActivity.player.h());
        idle(2000);
        assertEquals(45000, BasicPlayerActivity.player.h());
        idle(2000);
        assertEquals(30000, BasicPlayerActivity.player.h());
    }

    @Test
    public void lightGestureNeedsDarkThenBrightOutsideTheCooldownAndADarkStartTurnsItOff() {
        Robolectric.buildService(PsaStopService.class).create();
        PsaStopService.ivLightSensorOn.performClick();
        // The first pair has no drop before the rise, because 100 is the first reading, so it is
        // ignored. The next pair drops from 200 to 100 and then rises.
        light(100);
        light(200);
        assertTrue("bright alone does nothing", BasicPlayerActivity.player.b());
        light(100);
        light(200);
        assertFalse(BasicPlayerActivity.player.b());
        light(100);
        light(200);
        assertFalse("cooldown", BasicPlayerActivity.player.b());
        // 1100 ms is enough to clear the cooldown that blocked the third pair.
        idle(1100);
        light(100);
        light(200);
        assertTrue(BasicPlayerActivity.player.b());

        PsaStopService.ivLightSensorOff.performClick();
        assertEquals(View.VISIBLE, PsaStopService.ivMicOn.getVisibility());
        // While the light sensor is on, the mic button is hidden.
        PsaStopService.ivLightSensorOn.performClick();
        assertEquals(View.GONE, PsaStopService.ivMicOn.getVisibility());
        // A first reading of 10 right after switching on turns the sensor mode back off and
        // restores the mic button.
        light(10);
        assertEquals(View.VISIBLE, PsaStopService.ivLightSensorOn.getVisibility());
        assertEquals(View.GONE, PsaStopService.ivLightSensorOff.getVisibility());
        assertEquals(View.VISIBLE, PsaStopService.ivMicOn.getVisibility());
        BasicPlayerActivity.player.j(60000);
        proximity(0f);
        // 2100 ms is longer than the 2000 ms rewind step above, so h() staying at 60000 shows the
        // cover gesture is off too.
        idle(2100);
        assertEquals("the cover gesture is off too", 60000, BasicPlayerActivity.player.h());
    }

    @Test
    public void timerButtonShowsOnlyForTheStoredUserName() {
        // setUp leaves userName empty, and the timer button is visible then; with "chef" stored it
        // is hidden.
        MainActivity.userName = "chef";
        Robolectric.buildService(PsaStopService.class).create();
        assertEquals(View.GONE, PsaStopService.ivTimerOn.getVisibility());
    }

    @Test
    public void platformVoiceControlPausesAndResumesByKeywordList() {
        Robolectric.buildService(FloatingVoiceService.class).create();
        startMic();
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        // Partial results are enough, and an entry of the strSlB list may sit inside longer text.
        // Upper case still matches an entry of strSlC.
        shadowOf(recognizer).triggerOnPartialResults(heard("請" + listToken(R.string.strSlB, 1)));
        assertFalse(BasicPlayerActivity.player.b());
        shadowOf(recognizer).triggerOnPartialResults(heard(listToken(R.string.strSlC, 2).toUpperCase()));
        assertTrue(BasicPlayerActivity.player.b());
        // The phrase holds one entry from each list, and the strSlB entry decides.
        shadowOf(recognizer).triggerOnPartialResults(
                heard(listToken(R.string.strSlC, 0) + " " + listToken(R.string.strSlB, 2)));
        assertFalse("the pause list is checked first", BasicPlayerActivity.player.b());
    }

    @Test
    public void voiceControlRestartsOnlyAfterNoMatchTimeoutOrAudioErrors() {
        FloatingVoiceService service = Robolectric.buildService(FloatingVoiceService.class).create().get();
        AudioManager audio = app.getSystemService(AudioManager.class);
        startMic();
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        // No onReadyForSpeech has arrived yet at this point, so the no-match that follows must not
        // start a new recognizer.
        service.stopListening();
        service.onError(SpeechRecognizer.ERROR_NO_MATCH);
        idle(600);
        assertSame("an early no-match before ready is dropped", recognizer, ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        service.onReadyForSpeech(null);
        // After ready, a client error does not restart, and the music stream must not be left
        // muted.
        service.onError(SpeechRecognizer.ERROR_CLIENT);
        idle(600);
        assertSame(recognizer, ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        assertFalse("the stream is not left muted", audio.isStreamMute(AudioManager.STREAM_MUSIC));
        // A speech timeout restarts within the 600 ms idle: a new recognizer is created and it has
        // not been destroyed.
        service.onError(SpeechRecognizer.ERROR_SPEECH_TIMEOUT);
        idle(600);
        SpeechRecognizer restarted = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        assertNotSame("a new recogniser listens", recognizer, restarted);
        assertFalse(shadowOf(restarted).isDestroyed());

        // The audio error schedules a restart, and stopListening in the same looper step must
        // cancel it.
        service.onError(SpeechRecognizer.ERROR_AUDIO);
        service.stopListening();
        idle(600);
        assertSame("mic off drops the pending restart", restarted, ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }
}
