/*
 * Robolectric tests of SpeechRecognitionService: each test creates the service and drives the
 * platform SpeechRecognizer it left listening through its Robolectric shadow. They then check the
 * broadcast the service sends and whether it stops itself. Before each test, setUp runs
 * Host.start, which gives the app its signing certificate and ANDROID_ID. Broadcast actions and
 * extra names are never written as literals; they come from decrypted string resources.
 */
package com.ralrilix.smartcook.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.speech.SpeechRecognizer;

import com.ralrilix.smartcook.R;
import com.ralrilix.smartcook.objs.CryptoHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.util.ArrayList;
import java.util.List;

import stubhost.Host;

@RunWith(RobolectricTestRunner.class)
public class SpeechRecognitionServiceTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Host.start(app);
    }

    /**
     * Decrypts the text a string resource holds with CryptoHelper, so each test uses the same
     * resource values as the names it checks.
     */
    private String token(int id) {
        return CryptoHelper.decryptString(app.getString(id));
    }

    @Test
    public void recognisedTextIsBroadcastAndTheServiceStops() {
        ServiceController<SpeechRecognitionService> controller = Robolectric.buildService(SpeechRecognitionService.class).create();
        Bundle results = new Bundle();
        // Two candidates are given, best first; the assertions below expect only the first, so the
        // service must broadcast the top result rather than the list or a later entry.
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of("紅燒肉", "紅燒")));
        // This relies on create() having left a recogniser listening, so it must come after
        // create().
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Only the last broadcast is checked, so any broadcasts sent earlier do not affect the
        // result.
        Intent result = sent.get(sent.size() - 1);
        assertEquals(token(R.string.strSttA), result.getAction());
        assertEquals("紅燒肉", result.getStringExtra(token(R.string.strSttB)));
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void onlyTheStopBroadcastWithTheExpectedValueStopsIt() {
        ServiceController<SpeechRecognitionService> controller = Robolectric.buildService(SpeechRecognitionService.class).create();
        SpeechRecognitionService service = controller.get();
        SpeechRecognizer listening = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        Intent stop = new Intent(token(R.string.strStopAllServiceA));
        // A wrong value for the extra must not stop the service; the same intent is then reused,
        // and putExtra replaces the value with the expected one.
        stop.putExtra(token(R.string.strStopAllServiceB), "other");
        app.sendBroadcast(stop);
        // Registered receivers run on the main looper, so it is idled before each check, or the
        // broadcast would not yet be handled.
        shadowOf(app.getMainLooper()).idle();
        assertFalse(shadowOf(service).isStoppedBySelf());
        stop.putExtra(token(R.string.strStopAllServiceB), token(R.string.strStopAllServiceC));
        app.sendBroadcast(stop);
        shadowOf(app.getMainLooper()).idle();
        assertTrue(shadowOf(service).isStoppedBySelf());
        // After destroy(), the recogniser captured before the broadcasts must be destroyed and the
        // static droidSpeech field must be null.
        controller.destroy();
        assertTrue("the recogniser that was listening is released", shadowOf(listening).isDestroyed());
        assertNull(SpeechRecognitionService.droidSpeech);
    }
}
