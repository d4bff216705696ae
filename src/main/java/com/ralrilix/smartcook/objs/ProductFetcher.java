/*
 * Sends one asynchronous GET built from MainActivity's static search settings, a static user token
 * and strings decrypted from resources. It parses the JSON reply into the static products list of
 * maps, each holding an id, a title and a thumbnail URL under decrypted key names. Progress is
 * published through the static volatile flags finished and hasError: the constructor resets them
 * and the OkHttp callback sets them, so a caller polls finished and then checks hasError. Ids on
 * the decrypted skip list are dropped, and while MainActivity.isPaused is true a placeholder entry
 * goes before certain kept items. Creating an instance starts the request.
 */
package com.ralrilix.smartcook.objs;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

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
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.TlsVersion;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductFetcher {

    private OkHttpClient httpClient;
    private String responseBody;
    /**
     * Reassigned at the start of every parse on OkHttp's callback thread, so while parsing runs it
     * holds a partly built list.
     */
    public static ArrayList<HashMap<String, Object>> products;
    private CryptoHelper cryptoHelper;
    private String delimiter;
    private String detailsKey;
    private String arrayKey;
    private String objectKey;
    private String videoIdKey;
    private String videoIdValueKey;
    private String titleKey;
    private String titleValueKey;
    private String thumbnailsKey;
    private String thumbnailKey;
    private String thumbnailUrlKey;
    private String thumbnailUrlValueKey;
    private String linkKey;
    private String urlSuffix;
    private String urlPartT;
    /**
     * Read when the URL is built; null or empty adds the no-token part, and null is sent as an
     * empty token.
     */
    public static String userToken;
    private ConnectionSpec tlsSpec;
    public static String paramSeparator = "&";
    /**
     * volatile, so a thread polling this flag sees the write made on the callback thread.
     */
    public static volatile boolean finished;
    public static volatile boolean hasError;
    private String urlPartU;
    private String urlPartV;
    private String urlPartW;
    private String urlPartX;

    public ProductFetcher(Context context) {
        //初始化变量(要过滤的项)
        finished = false;
        hasError = false;
        // This must come before the decrypt calls below, since it sets the static key and charset
        // they need; without it each call returns its resource text unchanged.
        cryptoHelper = new CryptoHelper(context);
        delimiter = CryptoHelper.decrypt(context.getString(R.string.strCanner));
        detailsKey = CryptoHelper.decrypt(context.getString(R.string.strGvB));
        arrayKey = CryptoHelper.decrypt(context.getString(R.string.strGvC));
        objectKey = CryptoHelper.decrypt(context.getString(R.string.strGvD));
        videoIdKey = CryptoHelper.decrypt(context.getString(R.string.strGvE));
        videoIdValueKey = CryptoHelper.decrypt(context.getString(R.string.strGvF));
        titleKey = CryptoHelper.decrypt(context.getString(R.string.strGvG));
        titleValueKey = CryptoHelper.decrypt(context.getString(R.string.strGvH));
        thumbnailsKey = CryptoHelper.decrypt(context.getString(R.string.strGvI));
        thumbnailKey = CryptoHelper.decrypt(context.getString(R.string.strGvJ));
        thumbnailUrlKey = CryptoHelper.decrypt(context.getString(R.string.strGvK));
        thumbnailUrlValueKey = CryptoHelper.decrypt(context.getString(R.string.strGvL));
        linkKey = CryptoHelper.decrypt(context.getString(R.string.strMaH));
        urlSuffix = CryptoHelper.decrypt(context.getString(R.string.strYUO));
        urlPartT = CryptoHelper.decrypt(context.getString(R.string.strYUT));
        urlPartU = CryptoHelper.decrypt(context.getString(R.string.strYK_A));
        urlPartV = CryptoHelper.decrypt(context.getString(R.string.strYUTh));
        urlPartW = CryptoHelper.decrypt(context.getString(R.string.strYUN));
        urlPartX = CryptoHelper.decrypt(context.getString(R.string.strYUTe));
        // String.split treats delimiter as a regular expression.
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
        // Above API 19 the client is limited to TLS 1.2 and the three listed AES-GCM suites; on
        // API 19 and below OkHttp's default connection specs stay.
        builder = Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT ? builder.connectionSpecs(Collections.singletonList(tlsSpec)) : builder;
        // With a 3-second connect or read timeout, a slow server ends in onFailure.
        httpClient = builder
                .connectTimeout(3*1000, TimeUnit.MILLISECONDS)
                .readTimeout(3*1000, TimeUnit.MILLISECONDS)
                .build();

        //GET请求目标数据资源
        fetchProducts();
    }

    /**
     * 过滤的key
     */
    private String[] skipIds;


    /**
     * 解析源数据(放入products中)
     */
    private void parseResults(String data) {
        // Replaced first, so an empty array or a JSON error still leaves a non-null list.
        products = new ArrayList<>();
        try {
            JSONObject jsonObject = new JSONObject(data);
            JSONArray jsonArray = jsonObject.getJSONArray(arrayKey);
            // An empty array ends the parse with finished set and hasError left false.
            if (jsonArray.length() <= 0) {
                finished = true;
                return;
            }
            for (int i = 0; i < jsonArray.length(); i++) {
                HashMap<String, Object> product = new HashMap<>();
                JSONObject childJsonObject = jsonArray.getJSONObject(i);
                JSONObject idObject = childJsonObject.getJSONObject(objectKey);
                product.put(videoIdKey, idObject.get(videoIdValueKey));

                // get title
                JSONObject detailsObject = childJsonObject.getJSONObject(detailsKey);
                product.put(titleKey, detailsObject.get(titleValueKey));

                // get thumbnail
                JSONObject thumbnailsObject = detailsObject.getJSONObject(thumbnailsKey);
                JSONObject thumbnailObject = thumbnailsObject.getJSONObject(thumbnailKey);
                product.put(thumbnailUrlKey, thumbnailObject.get(thumbnailUrlValueKey));

                boolean isIndex = false;
                // The check uses equals on the raw JSON value, so a match needs that value to be a
                // String equal to the skip entry.
                for(int j = 0; j <= skipIds.length-1; j++) {
                    if (idObject.get(videoIdValueKey).equals(skipIds[j])) {
                        isIndex = true;
                        break;
                    }
                }

                if (!isIndex) {
                    // The test uses the source index i, not the output size. With eight items,
                    // none skipped and isPaused true, the output is p1 p2 p3 X p4 p5 p6 p7 X p8. A
                    // skipped fourth item drops its placeholder as well.
                    if ((i + 1) % 4 == 0 && MainActivity.isPaused) {
                        HashMap<String, Object> adItem = new HashMap<>();
                        // The placeholder fills the same three keys with one fixed marker text, so
                        // every entry has the same shape.
                        adItem.put(videoIdKey, "Google Ad");
                        adItem.put(titleKey, "Google Ad");
                        adItem.put(thumbnailUrlKey, "Google Ad");
                        products.add(adItem);
                    }
                    products.add(product);
                }
            }
            // finished is set only after the whole list is built.
            finished = true;
        } catch (JSONException e) {
            e.printStackTrace();
            // On a parse error products keeps the entries added before the failure.
            finished = true;
            hasError = true;
        }
    }

    /**
     * GET请求目标数据资源
     */
    public void fetchProducts() {
        responseBody = "";


        String eParam = "";
        // The no-token part is added only when no user token is held. The token parameter is always
        // followed by the token.
        if (TextUtils.isEmpty(userToken)){
            eParam = paramSeparator + MainActivity.searchNoTokenPart;
        }
        // Parts are joined in this order: searchUrl, channel param and id, optional no-token part,
        // token param and token, then the decrypted pieces separated by "&". Nothing is
        // URL-encoded, and Request.Builder.url throws IllegalArgumentException if the result isn't
        // a valid http or https URL.
        String baseUrl = MainActivity.searchUrl + MainActivity.searchChannelParam + MainActivity.currentChannelId + eParam + paramSeparator + MainActivity.searchTokenParam
                + (userToken == null ? "" : userToken) + paramSeparator + urlSuffix + linkKey
                + paramSeparator + urlPartT + urlPartU +paramSeparator+urlPartV+delimiter+detailsKey + paramSeparator
                + urlPartW + paramSeparator + urlPartX;
        Request request = new Request.Builder().url(baseUrl).build();

        //发起一个异步请求
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // hasError is set before finished, so a caller that sees finished also sees the
                // error and turns to the video server.
                hasError = true;
                finished = true;
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // string() reads the whole body and closes it. The status code isn't checked, so
                // an error reply is parsed too, and if it isn't the expected JSON object
                // parseResults sets hasError.
                String data = response.body().string();
                responseBody = data;
                parseResults(responseBody);
            }
        });
    }

}
