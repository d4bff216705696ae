/*
 * Robolectric tests that launch MainActivity with Host started and check video loading, the paused
 * list, the fallback fetch, favourites, dialogs, voice search, the timer, store links and the
 * recycler adapter. setUp resets MainActivity's statics, because they keep their values between
 * tests in one JVM. launch waits until the video list has an adapter, which only happens once
 * waitForVideos calls showVideos. The helpers read titles, build one row view, or insert
 * favourites straight into the database.
 */
package com.ralrilix.smartcook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrilix.smartcook.activitys.BasicPlayerActivity;
import com.ralrilix.smartcook.adapters.VideoRecyclerAdapter;
import com.ralrilix.smartcook.objs.CryptoHelper;
import com.ralrilix.smartcook.objs.LoveDao;
import com.ralrilix.smartcook.objs.LoveItem;
import com.ralrilix.smartcook.objs.OnlineStoreDao;
import com.ralrilix.smartcook.objs.OnlineStoreItem;
import com.ralrilix.smartcook.objs.ResultItem;
import com.ralrilix.smartcook.objs.UserInfoDao;
import com.ralrilix.smartcook.services.SpeechRecognitionService;
import com.ralrilix.smartcook.services.UpdateOnlineStoreService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import stubhost.Host;
import stubhost.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Application app;
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Host.start(app);
        // Null makes onCreate take the channel_id resource again.
        MainActivity.currentChannelId = null;
        MainActivity.isPaused = false;
        MainActivity.currentTabIndex = 0;
    }

    private MainActivity launch() throws Exception {
        // setup() runs create, start and resume, so onCreate's fetch and onResume's reload have
        // both started.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ListView videos = activity.findViewById(R.id.lvVideos);
        // Fails the test if the polling never produces an adapter.
        assertTrue(Host.runUntil(() -> videos.getAdapter() != null));
        return activity;
    }

    private static List<String> titles(ListAdapter adapter) {
        List<String> titles = new ArrayList<>();
        // Casts every item to ResultItem, so it only fits the video list adapter.
        for (int i = 0; i < adapter.getCount(); i++) {
            titles.add(((ResultItem) adapter.getItem(i)).getTitle());
        }
        return titles;
    }

    private static View row(MainActivity activity, int listId, int position) {
        ListView list = activity.findViewById(listId);
        // With a null convertView the adapter inflates a new view; the row is not attached to the
        // ListView.
        return list.getAdapter().getView(position, null, list);
    }

    private static LoveItem addLove(MainActivity activity, String content, String url, long at) {
        // Writes straight to the database, so the shown list only changes after a reload such as a
        // tab click.
        return new LoveDao(activity).insert(new LoveItem(0L, content, url, at));
    }

    @Test
    public void launchInsertsTheUserRowStartsTheStoreRefreshAndLoadsVideos() throws Exception {
        MainActivity activity = launch();
        UserInfoDao users = new UserInfoDao(app);
        // One row after the first launch, with tag_b "0" and an empty name.
        assertEquals(1, users.getUserCount());
        assertEquals("0", users.findByPid(1L).getTagB());
        assertEquals("", users.getUserName());
        assertEquals(UpdateOnlineStoreService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        ListView videos = activity.findViewById(R.id.lvVideos);
        // Seven videos while not paused; the paused test sees nine, two of them "Google Ad" rows.
        assertEquals(7, videos.getAdapter().getCount());
    }

    @Test
    public void channelListSkipsIdsPlacesAdsWhilePausedAndLoadsThumbnails() throws Exception {
        // Set before launch, because the list is built during launch.
        MainActivity.isPaused = true;
        MainActivity activity = launch();
        ListAdapter adapter = ((ListView) activity.findViewById(R.id.lvVideos)).getAdapter();
        // In this data the ads land at positions 3 and 7.
        assertEquals(List.of("番茄炒蛋", "紅燒肉", "芝麻湯圓", "Google Ad", "古早味粽子", "三杯雞", "麻婆豆腐",
                "Google Ad", "蔥油餅"), titles(adapter));
        ResultItem first = (ResultItem) adapter.getItem(0);
        assertEquals("v001", first.getLink());
        assertEquals(StubServer.BASE + "/thumbs/v001.png", first.getThumbnailUrl());

        View video = row(activity, R.id.lvVideos, 0);
        FrameLayout parent = new FrameLayout(activity);
        parent.addView(video);
        // The thumbnail arrives later, from a background download, so the test polls for it.
        assertTrue(Host.runUntil(() -> ((android.widget.ImageView) video.findViewById(R.id.movieImage)).getDrawable() != null));

        View ad = row(activity, R.id.lvVideos, 3);
        assertEquals(View.VISIBLE, ad.findViewById(R.id.adView).getVisibility());
        // An ad row shows only its ad view and hides both the title and the order bar.
        assertEquals(View.GONE, ad.findViewById(R.id.nameTxt).getVisibility());
        assertEquals(View.GONE, ad.findViewById(R.id.llOrder).getVisibility());
    }

    @Test
    public void failedSearchFallsBackToTheVideoServer() throws Exception {
        // With this channel the search fails, so waitForVideos switches to ProductPoster and shows
        // its three titles.
        MainActivity.currentChannelId = "UCserverchannel";
        MainActivity activity = launch();
        assertEquals(List.of("蘿蔔糕", "滷肉飯", "酸辣湯"),
                titles(((ListView) activity.findViewById(R.id.lvVideos)).getAdapter()));
    }

    @Test
    public void tappingATitleOpensThePlayerWithThatVideo() throws Exception {
        MainActivity activity = launch();
        // Tapping the title of row 1 goes through playVideo.
        row(activity, R.id.lvVideos, 1).findViewById(R.id.nameTxt).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(BasicPlayerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("v002", BasicPlayerActivity.pendingVideoId);
        assertEquals("紅燒肉", BasicPlayerActivity.extraText);
    }

    @Test
    public void heartAddsTheVideoToFavourites() throws Exception {
        MainActivity activity = launch();
        // The heart stores the row's title as content and its id as the url; the favourites list
        // grows at once because addToLoveList reloads.
        row(activity, R.id.lvVideos, 2).findViewById(R.id.ivVideoListHeartRed).performClick();
        List<LoveItem> loves = new LoveDao(app).getAll();
        assertEquals(1, loves.size());
        assertEquals("芝麻湯圓", loves.get(0).getContent());
        assertEquals("v003", loves.get(0).getUrl());
        assertEquals(app.getString(R.string.strMaR), ShadowToast.getTextOfLatestToast());
        assertEquals(1, ((ListView) activity.findViewById(R.id.lvLoveList)).getAdapter().getCount());
    }

    @Test
    public void favouritesAreOrderedByTabEditedDeletedAndSearched() throws Exception {
        MainActivity activity = launch();
        ListView loves = activity.findViewById(R.id.lvLoveList);
        assertEquals("an empty list still has its adapter", 0, loves.getAdapter().getCount());
        // With updated_at 100 and 200, the newest tab shows "a 粽子" first, and the content tab
        // sorts "a" before "b", putting "b 湯圓" at index 1.
        addLove(activity, "b 湯圓", "v1", 100);
        addLove(activity, "a 粽子", "v2", 200);
        activity.findViewById(R.id.btnTabNewest).performClick();
        assertEquals("a 粽子", ((LoveItem) loves.getAdapter().getItem(0)).getContent());
        activity.findViewById(R.id.btnTabByContent).performClick();
        assertEquals("b 湯圓", ((LoveItem) loves.getAdapter().getItem(1)).getContent());

        // edit the second row
        row(activity, R.id.lvLoveList, 1).findViewById(R.id.tvListEdit).performClick();
        AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's only view is the EditText filled with the current content.
        EditText text = (EditText) shadowOf(edit).getView();
        assertEquals("b 湯圓", text.getText().toString());
        text.setText("c 芝麻湯圓");
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the main-looper work posted by the click before the check.
        shadowOf(activity.getMainLooper()).idle();
        // The edited row stays at index 1, because it is replaced in place rather than re-sorted.
        assertEquals("c 芝麻湯圓", ((LoveItem) loves.getAdapter().getItem(1)).getContent());

        // delete only after OK
        row(activity, R.id.lvLoveList, 0).findViewById(R.id.ivListDel).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.findViewById(R.id.btnCancel).performClick();
        // Cancel only dismisses, so both rows remain.
        assertEquals(2, new LoveDao(app).count());
        row(activity, R.id.lvLoveList, 0).findViewById(R.id.tvListDel).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btnOK).performClick();
        assertEquals(1, new LoveDao(app).count());
        // Row 0 was "a 粽子", so the edited row is the one left.
        assertEquals("c 芝麻湯圓", new LoveDao(app).getAll().get(0).getContent());

        // voice search: the mic starts the recogniser, its result filters the list, pausing stops it
        activity.findViewById(R.id.btnVoiceSearch).performClick();
        // Index 1, because index 0 is the store service started in onCreate.
        assertEquals(SpeechRecognitionService.class.getName(),
                shadowOf(app).getAllStartedServices().get(1).getComponent().getClassName());
        // Inserted directly, so it only shows through the search below.
        addLove(activity, "紅燒肉", "v3", 300);
        Intent result = new Intent(CryptoHelper.decryptString(app.getString(R.string.strSttA)));
        result.putExtra(CryptoHelper.decryptString(app.getString(R.string.strSttB)), "紅燒");
        // "紅燒" matches one of the two stored rows.
        app.sendBroadcast(result);
        // Delivers the broadcast to the registered receiver.
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(1, loves.getAdapter().getCount());
        assertEquals("紅燒肉", ((LoveItem) loves.getAdapter().getItem(0)).getContent());
        controller.pause();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The stop request is the last broadcast, sent by onPause.
        Intent stop = sent.get(sent.size() - 1);
        assertEquals(CryptoHelper.decryptString(app.getString(R.string.strStopAllServiceA)), stop.getAction());
        assertEquals(CryptoHelper.decryptString(app.getString(R.string.strStopAllServiceC)),
                stop.getStringExtra(CryptoHelper.decryptString(app.getString(R.string.strStopAllServiceB))));
    }

    @Test
    public void rowTimerSendsTheContentToTheClockAppAndReportsTheClick() throws Exception {
        // Installed before launch, so the timer intent resolves to a package.
        Host.installClockApp(app);
        MainActivity activity = launch();
        addLove(activity, "滷肉 40 分", "v4", 100);
        // The tab click reloads the list so the directly inserted row appears.
        activity.findViewById(R.id.btnTabNewest).performClick();
        // Drops reports made during launch, so only the timer click's report is checked.
        StubServer.reports.clear();
        View row = row(activity, R.id.lvLoveList, 0);
        assertEquals(CryptoHelper.decryptString(app.getString(R.string.strCookMaL)),
                ((TextView) row.findViewById(R.id.tvLoveListChannel)).getText().toString());
        row.findViewById(R.id.ivListTimer).performClick();
        Intent timer = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.intent.action.SET_TIMER", timer.getAction());
        assertEquals("滷肉 40 分", timer.getStringExtra("android.intent.extra.alarm.MESSAGE"));
        // The report is sent from a background thread, so the test polls for it.
        assertTrue(Host.runUntil(() -> !StubServer.reports.isEmpty()));
        assertEquals("ivListTimer", StubServer.reports.get(0).get("tag"));
        // The device field carries Host.DEVICE_ID.
        assertEquals(Host.DEVICE_ID, StubServer.reports.get(0).get("device"));
    }

    @Test
    public void orderRowOpensTheStoreLinkFoundByATitleKeyword() throws Exception {
        MainActivity activity = launch();
        // Inserted after launch; the row views built below still pick up the store row.
        new OnlineStoreDao(app).insert(new OnlineStoreItem(0L, "c1", "1", "粽子店", app.getString(R.string.strCookLZ),
                "1", "https://shop.example/zongzi", "", "", "", ""));
        View zongzi = row(activity, R.id.lvVideos, 3);
        // Row 3 of the unpaused list, 古早味粽子, gets the order bar, and row 0 does not.
        assertEquals(View.VISIBLE, zongzi.findViewById(R.id.llOrder).getVisibility());
        zongzi.findViewById(R.id.tvOrder).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://shop.example/zongzi", view.getDataString());
        assertEquals(View.GONE, row(activity, R.id.lvVideos, 0).findViewById(R.id.llOrder).getVisibility());
    }

    @Test
    public void recyclerRowsPlayAndAddToFavourites() throws Exception {
        MainActivity activity = launch();
        ArrayList<ResultItem> items = new ArrayList<>(List.of(new ResultItem("三杯雞", "", "v006")));
        RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(new VideoRecyclerAdapter(activity, items));
        // Measuring and laying out by hand makes the RecyclerView create its child rows without a
        // window.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 400, 800);
        View row = recycler.getChildAt(0);
        // The image click plays the video, and the add button below stores its id as a favourite.
        row.findViewById(R.id.ivVideoImage).performClick();
        assertEquals("v006", BasicPlayerActivity.pendingVideoId);
        assertNotNull(shadowOf(activity).getNextStartedActivity());
        row.findViewById(R.id.ivAddInMyList).performClick();
        assertEquals("v006", new LoveDao(app).getAll().get(0).getUrl());
    }
}
