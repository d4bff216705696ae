/*
 * Downloads a store list from a server on a background thread each time the service is created and
 * replaces the rows held by OnlineStoreDao. onCreate decrypts the form fields, URL and JSON key
 * names, then starts a thread that runs fetchStores. fetchStores posts the form over TLS 1.2 and
 * passes the response body to parseResponse. Both methods share retryCount and retry after a
 * one-second sleep, and the service stops itself once rows are stored, parsing fails or retries
 * run out.
 */
package com.ralrilix.smartcook.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.ralrilix.smartcook.R;
import com.ralrilix.smartcook.objs.OnlineStoreItem;
import com.ralrilix.smartcook.objs.OnlineStoreDao;
import com.ralrilix.smartcook.objs.CryptoHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import okhttp3.CipherSuite;
import okhttp3.ConnectionSpec;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.TlsVersion;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateOnlineStoreService extends Service {
    /**
     * Shared by fetchStores and parseResponse and never reset, so network failures and bad bodies
     * draw on one budget of four retries for this instance.
     */
    private int retryCount = 0;

    private OnlineStoreDao storeDatabase;

    private boolean dataLoaded;

    private String separator;
    private CryptoHelper cryptoHelper;

    /**
     * fetchStores reads indexes 0 to 7 as four name/value pairs; fewer entries throw inside its
     * try and count as a failed attempt.
     */
    private String[] wordList;
    private String serverUrl;
    /**
     * Each key is read with getString in parseResponse, so an object missing any of them throws
     * JSONException and nothing is stored.
     */
    private String customerIdKey;
    private String versionIdKey;
    private String menuNameKey;
    private String searchKeyWordsKey;
    private String storeLinkTypeKey;
    private String storeOneLinkKey;
    private String storeManyLinkKey;
    private String noteKey;
    private String storeActivityKey;
    private String activityCodeKey;

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        cryptoHelper = new CryptoHelper(this);

        storeDatabase = new OnlineStoreDao(getApplicationContext());

        // split treats the separator as a regular expression.
        separator = CryptoHelper.decryptString(getString(R.string.strCanner));
        wordList = CryptoHelper.decryptString(getString(R.string.strWcList_P)).split(separator);
        serverUrl = CryptoHelper.decryptString(getString(R.string.strROnlineStore));

        customerIdKey = CryptoHelper.decryptString(getString(R.string.strUOSS_A));
        versionIdKey = CryptoHelper.decryptString(getString(R.string.strUOSS_B));
        menuNameKey = CryptoHelper.decryptString(getString(R.string.strUOSS_C));
        searchKeyWordsKey = CryptoHelper.decryptString(getString(R.string.strUOSS_D));
        storeLinkTypeKey = CryptoHelper.decryptString(getString(R.string.strUOSS_E));
        storeOneLinkKey = CryptoHelper.decryptString(getString(R.string.strUOSS_F));
        storeManyLinkKey = CryptoHelper.decryptString(getString(R.string.strUOSS_G));
        noteKey = CryptoHelper.decryptString(getString(R.string.strUOSS_H));
        storeActivityKey = CryptoHelper.decryptString(getString(R.string.strUOSS_I));
        activityCodeKey = CryptoHelper.decryptString(getString(R.string.strUOSS_J));

        dataLoaded = false;
        // The request runs on its own thread because onCreate runs on the main thread, where
        // blocking network I/O is refused.
        Thread thread = new Thread(fetchTask);
        thread.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private Runnable fetchTask = new Runnable() {
        public void run() {
            fetchStores();
        }
    };

    private void parseResponse(String responseData) {

        // A body that does not begin with the literal [{"pid": counts as a failure, for example
        // "[]", and is retried while retryCount is 0 to 3; at 4 it is dropped and the service
        // stops.
        if (!responseData.startsWith("[{\"pid\":")) {
            if (retryCount <= 3) {
                try {
                    Thread.sleep(1000);
                    retryCount++;
                    fetchStores();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return;
            }
        } else {
            dataLoaded = true;
            // The whole body is parsed before the rows are replaced, so a JSONException partway
            // through leaves the stored rows as they were.
            try {
                JSONArray data = new JSONArray(responseData);
                ArrayList<OnlineStoreItem> arrayList = new ArrayList<>();
                OnlineStoreItem currentStore;

                for (int i = 0; i < data.length(); i++) {
                    JSONObject res = data.getJSONObject(i);
                    // Row ids are numbered 1, 2, 3… by position in the array, not taken from the
                    // response.
                    currentStore = new OnlineStoreItem(i + 1,
                            res.getString(customerIdKey),
                            res.getString(versionIdKey),
                            res.getString(menuNameKey),
                            res.getString(searchKeyWordsKey),
                            res.getString(storeLinkTypeKey),
                            res.getString(storeOneLinkKey),
                            res.getString(storeManyLinkKey),
                            res.getString(storeActivityKey),
                            res.getString(activityCodeKey),
                            res.getString(noteKey));

                    arrayList.add(currentStore);
                }
                // Rows are replaced wholesale: the old rows are deleted, then each parsed item is
                // inserted in array order.
                storeDatabase.deleteAll();
                for (OnlineStoreItem store : arrayList) {
                    storeDatabase.insert(store);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Reached after storing, after a JSONException, or when a bad body arrives with retries
        // used up; the early return above stops a call that is retrying from ending the service.
        stopSelf();
    }

    /**
     * Runs synchronously on the worker thread and calls itself for each retry, so at most five
     * attempts are made, each adding a stack frame.
     */
    private void fetchStores() {
        try {
            // Limits the connection to TLS 1.2 and three AES-128-GCM suites; a server that accepts
            // none of them fails the handshake and goes to the retry path.
            ConnectionSpec spec = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                    .tlsVersions(TlsVersion.TLS_1_2)
                    .cipherSuites(
                            CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256,
                            CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256,
                            CipherSuite.TLS_DHE_RSA_WITH_AES_128_GCM_SHA256)
                    .build();

            // Connect and read timeouts of 3 s each bound an attempt; a timeout throws and is
            // retried like any other failure.
            OkHttpClient client = new OkHttpClient().newBuilder()
                    .connectionSpecs(Collections.singletonList(spec))
                    .connectTimeout(3000, TimeUnit.MILLISECONDS)
                    .readTimeout(3000, TimeUnit.MILLISECONDS)
                    .build();

            RequestBody body = new FormBody.Builder()
                    .add(wordList[0], wordList[1])
                    .add(wordList[2], wordList[3])
                    .add(wordList[4], wordList[5])
                    .add(wordList[6], wordList[7])
                    .build();

            Request request = new Request.Builder()
                    .url(serverUrl)
                    .post(body)
                    .build();

            // The HTTP status is not checked; the body of any response goes to parseResponse,
            // whose prefix test decides success.
            Response response = client.newCall(request).execute();
            String data = response.body().string();

            // parseResponse runs inside this try, so an unchecked exception thrown while storing
            // rows also ends up in the retry path below.
            parseResponse(data);

        } catch (Exception ex) {
            // Example: after four retries retryCount is 4, so the fifth failure stops the service
            // instead of sleeping.
            if (retryCount <= 3) {
                try {
                    Thread.sleep(1000);
                    retryCount++;
                    fetchStores();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                stopSelf();
            }
        }
    }
}
