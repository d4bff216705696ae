package com.ralrilix.smartcook.objs;

import android.content.Context;

import com.ralrilix.smartcook.R;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * 使用紀錄回報。Callers set the two static values, then constructing a reporter sends them with the
 * device id to the report server, off the main thread. A failed send is dropped quietly.
 */
public class UsageReporter {

    public static String tag;
    public static String info;

    public UsageReporter(Context context) {
        final String url = context.getString(R.string.report_url);
        final RequestBody body = new FormBody.Builder()
                .add("tag", String.valueOf(tag))
                .add("info", String.valueOf(info))
                .add("device", new UserInfoDao(context).getDeviceId())
                .build();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Request request = new Request.Builder().url(url).post(body).build();
                    new OkHttpClient().newCall(request).execute().close();
                } catch (Exception e) {
                    // The report is dropped.
                }
            }
        }).start();
    }
}
