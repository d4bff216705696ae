/*
 * Posts a form built from MainActivity's static category name and value pairs and its current
 * channel to MainActivity.videoServerUrl. It parses the JSON array reply into its own static
 * products list, using the same decrypted key names and entry shape as ProductFetcher. It applies
 * the same skip list and, while MainActivity.isPaused is true, the same rule for placeholders
 * before every fourth source item that is kept. Only the static volatile finished flag reports
 * completion, and creating an instance starts the request.
 */
package com.ralrilix.smartcook.objs;

import android.content.Context;
import android.os.Build;

import com.ralrilix.smartcook.MainActivity;
import com.ralrilix.smartcook.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.CipherSuite;
import okhttp3.ConnectionSpec;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.TlsVersion;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductPoster {

    private OkHttpClient httpClient;
    private String responseBody;
    /**
     * A separate static from ProductFetcher.products, although entries use the same keys.
     */
    public static ArrayList<HashMap<String, Object>> products;
    private CryptoHelper cryptoHelper;
    private String delimiter;
    private String videoIdKey;
    private String videoIdValueKey;
    private String titleKey;
    private String titleValueKey;
    private String thumbnailUrlKey;
    private String thumbnailUrlValueKey;
    private ConnectionSpec tlsSpec;
    public static String lastResponse;
    public static volatile boolean finished;

    public ProductPoster(Context context) {
        // 初始化参数
        finished = false;
        // This must run before the decrypt calls below so that the static key and charset are in
        // place.
        cryptoHelper = new CryptoHelper(context);
        delimiter = CryptoHelper.decrypt(context.getString(R.string.strCanner));
        videoIdKey = CryptoHelper.decrypt(context.getString(R.string.strGvE));
        videoIdValueKey = CryptoHelper.decrypt(context.getString(R.string.strGvF));
        titleKey = CryptoHelper.decrypt(context.getString(R.string.strGvG));
        titleValueKey = CryptoHelper.decrypt(context.getString(R.string.strGvH));
        thumbnailUrlKey = CryptoHelper.decrypt(context.getString(R.string.strGvK));
        thumbnailUrlValueKey = CryptoHelper.decrypt(context.getString(R.string.strGvL));
        // The delimiter is used as a regular expression by String.split.
        skipIds = CryptoHelper.decrypt(context.getString(R.string.strSkipId)).split(delimiter);

        //初始化OkHttpClient
        tlsSpec =
                new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                        .tlsVersions(TlsVersion.TLS_1_2)
                        .cipherSuites(
                                CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256,
                                CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256,
                                CipherSuite.TLS_DHE_RSA_WITH_AES_128_GCM_SHA256)
                        .build();
        OkHttpClient.Builder builder = new OkHttpClient().newBuilder();
        // Same TLS rule as ProductFetcher: TLS 1.2 with three AES-GCM suites above API 19, default
        // specs otherwise.
        builder = Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT ? builder.connectionSpecs(Collections.singletonList(tlsSpec)) : builder;
        httpClient = builder
                .connectTimeout(3*1000, TimeUnit.MILLISECONDS)
                .readTimeout(3*1000, TimeUnit.MILLISECONDS)
                .build();

        //开始发起POST请求
        postRequest();
    }

    /**
     * 过滤的key
     */
    private String[] skipIds;

    /**
     * 解析原始数据
     * @param data 原始数据
     */
    private void parseResults(String data) {
        // Reassigned before parsing, so a bad reply still leaves an empty or partial non-null
        // list.
        products = new ArrayList<>();
        try {
            // The reply must be a top-level JSON array, not the object ProductFetcher expects.
            JSONArray jsonArray = new JSONArray(data);
            if (jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    HashMap<String, Object> product = new HashMap<>();
                    JSONObject childJsonObject = jsonArray.getJSONObject(i);
                    String videoId = childJsonObject.getString(videoIdValueKey);
                    // The output keys are the same videoIdKey, titleKey and thumbnailUrlKey values
                    // ProductFetcher uses, so both lists share one entry shape. Here the values
                    // come from videoIdValueKey, titleValueKey and thumbnailUrlValueKey.
                    product.put(videoIdKey, videoId);
                    product.put(titleKey, childJsonObject.getString(titleValueKey));
                    product.put(thumbnailUrlKey, childJsonObject.getString(thumbnailUrlValueKey));
                    boolean isIndex = false;
                    // A linear scan of the skip list; a matching id drops both the item and any
                    // placeholder that would precede it.
                    for(int j = 0; j <= skipIds.length-1; j++) {
                        if (videoId.equals(skipIds[j])) {
                            isIndex = true;
                            break;
                        }
                    }
                    if (!isIndex) {
                        // Same rule as ProductFetcher: with isPaused true and nothing skipped,
                        // source items 4, 8, 12 and so on each get a placeholder placed just
                        // before them.
                        if ((i + 1) % 4 == 0 && MainActivity.isPaused) {
                            HashMap<String, Object> adItem = new HashMap<>();
                            adItem.put(videoIdKey, "Google Ad");
                            adItem.put(titleKey, "Google Ad");
                            adItem.put(thumbnailUrlKey, "Google Ad");
                            products.add(adItem);
                        }
                        products.add(product);
                    }
                }
            }
            // An empty array reaches here too and ends with an empty list.
            finished = true;
        } catch (JSONException e) {
            e.printStackTrace();
            // A parse error only sets finished, and products keeps whatever was added before the
            // failure.
            finished = true;
        }
    }

    /**
     * 发起POST请求
     */
    public void postRequest() {
        responseBody = "";

        // Indices 0 to 7 of categoryNames form four name and value pairs, so the array needs at
        // least eight entries; FormBody form-encodes each name and value.
        FormBody requestBody = new FormBody.Builder()
                .add(MainActivity.categoryNames[0], MainActivity.categoryNames[1])
                .add(MainActivity.categoryNames[2],MainActivity.categoryNames[3])
                .add(MainActivity.categoryNames[4],MainActivity.categoryNames[5])
                .add(MainActivity.categoryNames[6],MainActivity.categoryNames[7])
                .add(MainActivity.videoServerChannelField, MainActivity.currentChannelId).build();

        Request request = new Request.Builder().url(MainActivity.videoServerUrl).post(requestBody).build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Failure sets only finished, and products keeps the reference it had before this
                // request, which is null if no parse has run yet.
                finished = true;
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The status code isn't checked, so any body is parsed as the array.
                String data = response.body().string();
                responseBody = data;
                parseResults(responseBody);
            }
        });
    }

}
