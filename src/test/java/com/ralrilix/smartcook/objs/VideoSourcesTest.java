/*
 * Tests for the two video-list sources against the stub server: ProductFetcher's channel search
 * and ProductPoster's form post. Each source publishes its results through statics (finished,
 * products and, for the fetcher, hasError). A test sets MainActivity.currentChannelId, constructs
 * the source, and waits for finished before reading them.
 */
package com.ralrilix.smartcook.objs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.ralrilix.smartcook.MainActivity;
import com.ralrilix.smartcook.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import stubhost.Host;

@RunWith(RobolectricTestRunner.class)
public class VideoSourcesTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Host.start(app);
        // MainActivity fills the URL parts and categories from its settings.
        MainActivity.currentChannelId = null;
        Robolectric.buildActivity(MainActivity.class).setup();
        // Waits for ProductFetcher.finished before any test starts its own fetch, so earlier work
        // cannot overwrite the statics mid-test.
        Host.runUntil(() -> ProductFetcher.finished);
    }

    @After
    public void tearDown() {
        // isPaused is static and turns on ad entries, so it is cleared after each test.
        MainActivity.isPaused = false;
    }

    private List<Object> ids(ArrayList<HashMap<String, Object>> products) {
        // The id field's key is itself a decrypted resource. Ids are returned in list order so the
        // sequence can be compared.
        String idKey = CryptoHelper.decryptString(app.getString(R.string.strGvE));
        List<Object> ids = new ArrayList<>();
        for (HashMap<String, Object> product : products) {
            ids.add(product.get(idKey));
        }
        return ids;
    }

    private void fetch(String channel) throws Exception {
        MainActivity.currentChannelId = channel;
        new ProductFetcher(app);
        assertTrue(Host.runUntil(() -> ProductFetcher.finished));
    }

    @Test
    public void searchDropsSkipIdsAndPlacesAnAdBeforeEveryFourthSourceItemWhilePaused() throws Exception {
        fetch("UCcookingdemo");
        // v005 is missing, so the skip list dropped it.
        assertEquals(List.of("v001", "v002", "v003", "v004", "v006", "v007", "v008"), ids(ProductFetcher.products));
        MainActivity.isPaused = true;
        // While paused, an ad entry goes before v004 and v008, the 4th and 8th source items. v005
        // still counts toward the position even though it was dropped.
        fetch("UCcookingdemo");
        assertEquals(List.of("v001", "v002", "v003", "Google Ad", "v004", "v006", "v007", "Google Ad", "v008"),
                ids(ProductFetcher.products));
        assertFalse(ProductFetcher.hasError);
    }

    @Test
    public void searchErrorReplySetsHasErrorAndAnEmptyChannelDoesNot() throws Exception {
        // An error reply and an empty channel both leave products empty; only the error sets
        // hasError.
        fetch("UCnobody");
        assertTrue(ProductFetcher.hasError);
        assertTrue(ProductFetcher.products.isEmpty());
        fetch("UCemptychannel");
        assertFalse(ProductFetcher.hasError);
        assertTrue(ProductFetcher.products.isEmpty());
        // Port 1 on localhost refuses the connection, and that failure must also set hasError.
        MainActivity.searchUrl = "https://localhost:1/search?";
        fetch("UCcookingdemo");
        assertTrue("a failed connection is an error too", ProductFetcher.hasError);
    }

    @Test
    public void videoServerListsTheChannelInTheFormAndNothingForAnUnknownOne() throws Exception {
        MainActivity.currentChannelId = "UCserverchannel";
        new ProductPoster(app);
        assertTrue(Host.runUntil(() -> ProductPoster.finished));
        assertEquals(List.of("s001", "s002", "s003"), ids(ProductPoster.products));
        MainActivity.currentChannelId = "UCnobody";
        new ProductPoster(app);
        assertTrue(Host.runUntil(() -> ProductPoster.finished));
        assertTrue(ProductPoster.products.isEmpty());
    }
}
