/*
 * Main screen: it loads a video list and shows the user's favourites stored through LoveDao.
 * onCreate copies server settings from resources into static fields, wires the tab and
 * voice-search buttons, and inserts a user row on first run. It then starts the store refresh
 * service and a ProductFetcher, which waitForVideos polls on the main Handler, switching to
 * ProductPoster if the fetch ends with an error. Rows call back into the public methods, which
 * read shared statics such as loveItemUrl and RecipeListAdapter.selectedIndex. Every pause
 * broadcasts a stop request for the services.
 */
package com.ralrilix.smartcook;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.AlarmClock;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrilix.smartcook.activitys.BasicPlayerActivity;
import com.ralrilix.smartcook.adapters.RecipeListAdapter;
import com.ralrilix.smartcook.adapters.VideoListAdapter;
import com.ralrilix.smartcook.objs.CryptoHelper;
import com.ralrilix.smartcook.objs.LoveDao;
import com.ralrilix.smartcook.objs.LoveItem;
import com.ralrilix.smartcook.objs.ProductFetcher;
import com.ralrilix.smartcook.objs.ProductPoster;
import com.ralrilix.smartcook.objs.ResultItem;
import com.ralrilix.smartcook.objs.UserInfoDao;
import com.ralrilix.smartcook.objs.UserInfoItem;
import com.ralrilix.smartcook.services.SpeechRecognitionService;
import com.ralrilix.smartcook.services.UpdateOnlineStoreService;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * 主畫面：影片清單與我的最愛
 */
public class MainActivity extends Activity {
    /**
     * 0: newest first, 1: by content.
     */
    public static int currentTabIndex = 0;
    /**
     * Static, so it keeps its value across activity instances; the tests reset it before each
     * launch.
     */
    public static boolean isPaused = false;
    /**
     * Refilled from string resources on every onCreate, and readable without a Context because
     * they are static.
     */
    public static String videoServerUrl, videoServerChannelField, searchUrl, searchChannelParam, searchNoTokenPart, searchTokenParam;
    /**
     * Only taken from the channel_id resource while still null, so a value set before launch, as
     * the tests do, is kept.
     */
    public static String currentChannelId;
    public static String[] categoryNames;
    public static boolean showOrder = true;
    /**
     * addToLoveList stores loveItemContent and loveItemUrl, so both must be set before it is
     * called.
     */
    public static String loveItemUrl, loveItemTitle, loveItemContent;
    public static boolean showPlayerNotice = true;
    public static int sdkVersion = Build.VERSION.SDK_INT;
    public static boolean floatingServicesEnabled = true;
    public static boolean floatingWindowUnsupported = false;
    public static boolean voiceTimerEnabled = true;
    /**
     * Written as tag_a of the first user row; empty unless set before onCreate.
     */
    public static String userName = "";

    private ListView lvVideos;
    private ListView lvLoveList;
    private LoveDao loveDao;
    /**
     * The list the love adapter is showing; openTimer, editSelectedItem and showConfirmDialog
     * search or index it, so it must stay in step with that adapter.
     */
    private List<LoveItem> loveItems;
    private RecipeListAdapter loveAdapter;
    private Handler handler = new Handler();
    /**
     * Turns true once the fetch failed and a poster was started, and switches waitForVideos to
     * watching the poster; it stays true for this instance.
     */
    private boolean posting;

    // 語音搜尋結果：以文字搜尋我的最愛
    private final BroadcastReceiver searchReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Action and extra key come from CryptoHelper-decoded resources; a broadcast without
            // the extra leaves the list as it is.
            String text = intent.getStringExtra(CryptoHelper.decryptString(getString(R.string.strSttB)));
            if (text != null) {
                // Replaces the shown list only; the next reloadLoveList, from a tab click or
                // onResume, shows all favourites again.
                showLoveList(loveDao.searchByContent(text));
            }
        }
    };

    // Polls the fetcher, then the poster when the fetch ended with an error, until one has finished.
    private final Runnable waitForVideos = new Runnable() {
        @Override
        public void run() {
            if (!posting) {
                if (!ProductFetcher.finished) {
                    // Polls every 100 ms, so a fetch that finishes cleanly on the third tick is
                    // shown about 300 ms after onCreate.
                    handler.postDelayed(this, 100);
                } else if (ProductFetcher.hasError) {
                    posting = true;
                    // Clears any list left in the static field by an earlier run before the new
                    // poster fills it.
                    ProductPoster.products = null;
                    new ProductPoster(MainActivity.this);
                    handler.postDelayed(this, 100);
                } else {
                    // No further post, so polling ends here; a null list is shown as an empty one.
                    showVideos(ProductFetcher.products);
                }
            } else if (!ProductPoster.finished) {
                handler.postDelayed(this, 100);
            } else {
                showVideos(ProductPoster.products);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Created ahead of every decryptString call made in this class.
        new CryptoHelper(this);

        videoServerUrl = getString(R.string.video_server_url);
        videoServerChannelField = getString(R.string.video_server_channel_field);
        searchUrl = getString(R.string.search_url);
        searchChannelParam = getString(R.string.search_channel_param);
        searchNoTokenPart = getString(R.string.search_no_token_part);
        searchTokenParam = getString(R.string.search_token_param);
        if (currentChannelId == null) {
            currentChannelId = getString(R.string.channel_id);
        }
        categoryNames = getResources().getStringArray(R.array.category_names);

        lvVideos = findViewById(R.id.lvVideos);
        lvLoveList = findViewById(R.id.lvLoveList);
        loveDao = new LoveDao(this);

        findViewById(R.id.btnTabNewest).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentTabIndex = 0;
                // Only the static index changes; the rebuild applies the tab's order, which the
                // tests check as newest updated_at first for tab 0 and by content for tab 1.
                reloadLoveList();
            }
        });
        findViewById(R.id.btnTabByContent).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentTabIndex = 1;
                reloadLoveList();
            }
        });
        findViewById(R.id.btnVoiceSearch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startService(new Intent(MainActivity.this, SpeechRecognitionService.class));
            }
        });
        // Registered here and removed in onDestroy, so voice results still arrive while the
        // activity is paused.
        registerReceiver(searchReceiver, new IntentFilter(CryptoHelper.decryptString(getString(R.string.strSttA))));

        // 首次執行：建立使用者資料
        UserInfoDao userInfoDao = new UserInfoDao(this);
        // Runs only while user_Info is empty, so there is one row per install; the test reads it
        // back as pid 1.
        if (userInfoDao.getUserCount() == 0) {
            String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            // Argument order follows user_Info: empty licence_way, the device id, userName as
            // tag_a, "0" as tag_b, eight empty tags, then the time in ms. A null id is stored as
            // the text "null".
            userInfoDao.insert(new UserInfoItem(0L, "", String.valueOf(deviceId), userName, "0",
                    "", "", "", "", "", "", "", "", new Date().getTime()));
        }

        startService(new Intent(this, UpdateOnlineStoreService.class));

        // Clears a list left by an earlier launch before the new fetch starts; polling begins on
        // the next line.
        ProductFetcher.products = null;
        new ProductFetcher(this);
        handler.post(waitForVideos);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume picks up favourites added elsewhere and drops any voice-search
        // filter.
        reloadLoveList();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Sent on every pause, including when the player activity comes to the front.
        Intent intent = new Intent(CryptoHelper.decryptString(getString(R.string.strStopAllServiceA)));
        intent.putExtra(CryptoHelper.decryptString(getString(R.string.strStopAllServiceB)),
                CryptoHelper.decryptString(getString(R.string.strStopAllServiceC)));
        sendBroadcast(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops polling so a pending tick cannot set an adapter on this destroyed activity's
        // views.
        handler.removeCallbacks(waitForVideos);
        unregisterReceiver(searchReceiver);
    }

    /**
     * Each product map becomes ResultItem(title, thumbnail, id) under keys decoded from resources.
     * A missing key gives the text "null", and a null list gives an empty adapter, which still
     * ends the launch wait in the tests.
     */
    private void showVideos(ArrayList<HashMap<String, Object>> products) {
        String idKey = CryptoHelper.decryptString(getString(R.string.strGvE));
        String titleKey = CryptoHelper.decryptString(getString(R.string.strGvG));
        String thumbnailKey = CryptoHelper.decryptString(getString(R.string.strGvK));
        ArrayList<ResultItem> videos = new ArrayList<>();
        if (products != null) {
            for (HashMap<String, Object> product : products) {
                videos.add(new ResultItem(String.valueOf(product.get(titleKey)),
                        String.valueOf(product.get(thumbnailKey)), String.valueOf(product.get(idKey))));
            }
        }
        lvVideos.setAdapter(new VideoListAdapter(this, videos));
    }

    private void reloadLoveList() {
        showLoveList(loveDao.getAll());
    }

    /**
     * A new adapter is built on every call, so loveItems and loveAdapter always refer to the list
     * now on screen.
     */
    private void showLoveList(List<LoveItem> items) {
        loveItems = items;
        loveAdapter = new RecipeListAdapter(this, R.layout.item_love_list, loveItems);
        lvLoveList.setAdapter(loveAdapter);
    }

    /**
     * Hands the id and title to the player through its static fields before starting it; for
     * example, row 1 gives pendingVideoId "v002" and extraText "紅燒肉".
     */
    public void playVideo(String title, String link) {
        BasicPlayerActivity.pendingVideoId = link;
        BasicPlayerActivity.extraText = title;
        startActivity(new Intent(this, BasicPlayerActivity.class));
    }

    /**
     * Inserts with pid 0 and the current time as updated_at, then reloads so the new favourite
     * shows at once.
     */
    public void addToLoveList() {
        loveDao.insert(new LoveItem(0L, loveItemContent, loveItemUrl, new Date().getTime()));
        Toast.makeText(this, getString(R.string.strMaR), Toast.LENGTH_SHORT).show();
        reloadLoveList();
    }

    public void openStoreLink(String link) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    }

    /**
     * Searches the shown list, not the database. Each row whose pid matches sends its content as
     * the timer message to the single clock package named in resources, but only if that package
     * resolves the intent. No match means nothing happens.
     */
    public void openTimer(int pid) {
        for (LoveItem item : loveItems) {
            if (item.getPid() == pid) {
                Intent timerIntent = new Intent(AlarmClock.ACTION_SET_TIMER)
                        .putExtra(AlarmClock.EXTRA_MESSAGE, item.getContent());
                timerIntent.setPackage(getString(R.string.strGtfc_E));
                if (timerIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(timerIntent);
                }
            }
        }
    }

    /**
     * selectedIndex is set by the row adapter and must be a valid index into loveItems, or get
     * throws.
     */
    public void editSelectedItem() {
        final int position = RecipeListAdapter.selectedIndex;
        final LoveItem item = loveItems.get(position);
        final EditText editText = new EditText(this);
        editText.setText(item.getContent());
        new AlertDialog.Builder(this)
                .setView(editText)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Changes the same LoveItem in place, saves it, then swaps it into the
                        // adapter at the same position without re-sorting.
                        item.setContent(editText.getText().toString());
                        loveDao.update(item);
                        loveAdapter.replaceItem(position, item);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Title and message share one TextView, split by a newline.
     */
    public void showConfirmDialog(String title, String message) {
        View inflate = getLayoutInflater().inflate(R.layout.dialog_notification, null);
        ((TextView) inflate.findViewById(R.id.tvMessage)).setText(title + "\n" + message);
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        // The item is fixed when the dialog opens, so a later change of selectedIndex does not
        // change what OK deletes.
        final LoveItem item = loveItems.get(RecipeListAdapter.selectedIndex);
        inflate.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        inflate.findViewById(R.id.btnOK).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // Deletes by pid, then reloads the whole list from the database.
                loveDao.deleteByPid(item.getPid());
                reloadLoveList();
            }
        });
        dialog.setView(inflate);
        dialog.show();
    }
}
