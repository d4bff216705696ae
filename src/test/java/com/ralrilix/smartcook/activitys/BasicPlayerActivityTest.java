/*
 * Robolectric tests for BasicPlayerActivity. They cover the tip dialog and how the player starts,
 * the broadcast and the two overlay services that follow, and the voice-timer path from a
 * recognition result through a confirm dialog to a SET_TIMER intent and a stub-server report. They
 * also cover the floating seek buttons and a refused microphone permission. The tests share static
 * fields on MainActivity and BasicPlayerActivity: setUp resets them, and each test sets its own
 * values before opening a player.
 */
package com.ralrilix.smartcook.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ralrilix.smartcook.MainActivity;
import com.ralrilix.smartcook.R;
import com.ralrilix.smartcook.objs.CryptoHelper;
import com.ralrilix.smartcook.objs.UserInfoDao;
import com.ralrilix.smartcook.services.FloatSeekBarService;
import com.ralrilix.smartcook.services.PsaStopService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

import stubhost.Host;
import stubhost.StubServer;

@RunWith(RobolectricTestRunner.class)
public class BasicPlayerActivityTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Host.start(app);
        // Granting the permission up front means the player does not ask for it; only the last
        // test denies it again to reach the request path.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // These statics are shared by every test, so they are put back to known values before
        // MainActivity is built.
        MainActivity.showPlayerNotice = true;
        MainActivity.currentChannelId = null;
        Robolectric.buildActivity(MainActivity.class).setup();
    }

    /**
     * The notice flag and pendingVideoId are written before the activity is built, so its setup
     * already sees them. With notice set to true, the tip dialog appears and the player waits for
     * it.
     */
    private BasicPlayerActivity openPlayer(boolean notice) {
        MainActivity.showPlayerNotice = notice;
        BasicPlayerActivity.pendingVideoId = "v001";
        BasicPlayerActivity activity = Robolectric.buildActivity(BasicPlayerActivity.class).setup().get();
        // Runs work the activity posted to the main looper during setup, such as dialogs and
        // service starts, so the caller can assert on it at once.
        shadowOf(activity.getMainLooper()).idle();
        return activity;
    }

    /**
     * Wraps one phrase in the RESULTS_RECOGNITION list that recognition results carry, with a
     * single best match.
     */
    private static Bundle said(String text) {
        Bundle bundle = new Bundle();
        bundle.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(text)));
        return bundle;
    }

    /**
     * The dialogs use a custom layout, so the text is read from its tvMessage view rather than
     * from the dialog's own message.
     */
    private String message() {
        return ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tvMessage)).getText().toString();
    }

    @Test
    public void tipDialogRemembersNoMoreAndStartsThePlayerThatBroadcastsEvents() {
        openPlayer(true);
        // With notice on, the newest dialog is the tip. Ticking "no more" before OK must store "1"
        // in tagB of the user row with pid 1.
        AlertDialog tip = ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) tip.findViewById(R.id.cbNoMoreShow)).setChecked(true);
        tip.findViewById(R.id.btnOK).performClick();
        assertEquals("1", new UserInfoDao(app).findByPid(1L).getTagB());
        assertNotNull(BasicPlayerActivity.player);
        assertTrue(BasicPlayerActivity.player.b());

        BasicPlayerActivity.player.pause();
        // The expected action is read from the same resource the app decrypts, so the test never
        // spells it out.
        String action = CryptoHelper.decryptString(app.getString(R.string.strCookLUJ));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Only the newest broadcast is checked: the one sent by pause() above.
        assertEquals(action, sent.get(sent.size() - 1).getAction());
        List<String> started = new ArrayList<>();
        // Started services are compared by class name, because both overlays must have been
        // launched once the player started.
        for (Intent service : shadowOf(app).getAllStartedServices()) {
            started.add(service.getComponent().getClassName());
        }
        assertTrue(started.containsAll(List.of(FloatSeekBarService.class.getName(), PsaStopService.class.getName())));
    }

    @Test
    public void withFloatingServicesOffThePlayerStartsAtOnce() {
        // Clearing the static player first means the assertion below can only pass if this open
        // created a new one.
        BasicPlayerActivity.player = null;
        MainActivity.floatingServicesEnabled = false;
        // The finally block restores the flag even if opening fails, because later tests expect
        // the floating services to be on.
        try {
            openPlayer(true);
        } finally {
            MainActivity.floatingServicesEnabled = true;
        }
        assertTrue(BasicPlayerActivity.player.b());
    }

    @Test
    public void voiceTimerFromTheOverlayConfirmsAndSetsTheClockAppTimer() throws Exception {
        // Registers a clock app so the timer intent has a target. The next test runs without it to
        // reach the install prompt.
        Host.installClockApp(app);
        BasicPlayerActivity activity = openPlayer(false);
        PsaStopService overlay = Robolectric.buildService(PsaStopService.class).create().get();
        assertEquals(View.VISIBLE, PsaStopService.ivTimerOn.getVisibility());
        // Tapping the overlay's timer button starts platform speech recognition; the idle lets the
        // recognizer be created before results are fed to it.
        PsaStopService.ivTimerOn.performClick();
        shadowOf(activity.getMainLooper()).idle();

        // Reports from earlier steps are dropped, so the first report seen below is the one for
        // this timer.
        StubServer.reports.clear();
        String keyword = CryptoHelper.decryptString(app.getString(R.string.strGtfc_D));
        // The keyword plus "5 分 30 秒" gives 5 × 60 + 30 = 330 seconds, which appears in the dialog
        // text, in the LENGTH extra and in the report tag.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(said(keyword + "5 分 30 秒"));
        assertEquals("開始計時 5 分 30 秒", message());
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btnOK).performClick();
        Intent timer = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.intent.action.SET_TIMER", timer.getAction());
        assertEquals(330, timer.getIntExtra("android.intent.extra.alarm.LENGTH", 0));
        assertEquals(Host.CLOCK_PACKAGE, timer.getPackage());
        // The report reaches the stub server asynchronously, so the test waits for it before
        // reading the tag, which is "package,seconds".
        assertTrue(Host.runUntil(() -> !StubServer.reports.isEmpty()));
        assertEquals(Host.CLOCK_PACKAGE + ",330", StubServer.reports.get(0).get("tag"));
        overlay.onDestroy();
    }

    @Test
    public void resultsWithoutKeywordOrClockAppShowHelpOrInstall() {
        BasicPlayerActivity activity = openPlayer(false);
        String keyword = CryptoHelper.decryptString(app.getString(R.string.strGtfc_D));
        // Each round calls startListening and then feeds onResults directly, without going through
        // the recognizer shadow.
        activity.startListening();
        activity.onResults(said("5 分"));
        assertTrue(message().startsWith("使用語音計時器"));
        activity.startListening();
        activity.onResults(said(keyword + " 沒有時間"));
        assertTrue(message().startsWith("使用語音計時器"));
        activity.startListening();
        // Keyword and time are both present, but no clock app is installed here, so the install
        // prompt replaces the confirm dialog and no activity starts.
        activity.onResults(said(keyword + "3 分"));
        assertTrue(message().startsWith("若要使用語音計時器"));
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void seekButtonsMoveThePlayerAndForwardStopsAtTheEnd() {
        openPlayer(false);
        // The seek bar is the newest window the service added, so it is taken from the end of the
        // window manager's view list.
        FloatSeekBarService service = Robolectric.buildService(FloatSeekBarService.class).create().get();
        WindowManager windowManager = (WindowManager) app.getSystemService(WindowManager.class);
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews();
        View bar = views.get(views.size() - 1);
        // From 60000, back must give 50000 and forward then 80000, which is a 10000 step back and
        // a 30000 step forward.
        BasicPlayerActivity.player.j(60000);
        bar.findViewById(R.id.ivSeekBack).performClick();
        assertEquals(50000, BasicPlayerActivity.player.h());
        bar.findViewById(R.id.ivSeekForward).performClick();
        assertEquals(80000, BasicPlayerActivity.player.h());
        // Starting 5000 before i(), a 30 s forward jump must stop at i() rather than go past it.
        BasicPlayerActivity.player.j(BasicPlayerActivity.player.i() - 5000);
        BasicPlayerActivity.seekForward30s();
        assertEquals(BasicPlayerActivity.player.i(), BasicPlayerActivity.player.h());
        // Destroying the service must remove exactly the one window it added.
        service.onDestroy();
        assertEquals(views.size() - 1, ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews().size());
    }

    @Test
    public void playerAsksForTheMicrophoneAndARefusalShowsAToast() {
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        BasicPlayerActivity activity = openPlayer(false);
        // The request must use code 1 and name only RECORD_AUDIO. The result below replays a
        // denial (-1) with that code.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertEquals(List.of(Manifest.permission.RECORD_AUDIO), List.of(request.requestedPermissions));
        activity.onRequestPermissionsResult(1, new String[]{"android.permission.RECORD_AUDIO"}, new int[]{-1});
        shadowOf(activity.getMainLooper()).idle();
        // The toast text is the app name followed by a fixed "cannot use voice" message.
        assertEquals(app.getString(R.string.app_name) + " 無法使用語音功能", ShadowToast.getTextOfLatestToast());
    }
}
