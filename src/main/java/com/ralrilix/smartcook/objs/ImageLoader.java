/*
 * Downloads an image with one shared OkHttp client on a new thread for each call, then sets it on
 * the ImageView through a main-looper Handler, because views may only be changed on the main
 * thread.
 */
package com.ralrilix.smartcook.objs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ImageLoader {

    private static OkHttpClient client = new OkHttpClient();

    /**
     * 背景下載圖片，完成後在主執行緒顯示；下載失敗時不更動 ImageView
     */
    public static void loadImage(Context context, final String url, final ImageView imageView) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Request request = new Request.Builder().url(url).build();
                    // execute blocks until the response arrives, so it must stay on this worker
                    // thread.
                    Response response = client.newCall(request).execute();
                    byte[] data = response.body().bytes();
                    final Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                    // Bytes that don't decode as an image leave the view as it was, the same as a
                    // network failure.
                    if (bitmap == null) {
                        return;
                    }
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            imageView.setImageBitmap(bitmap);
                        }
                    });
                } catch (Exception e) {
                    // Not a URL, or not reachable: the view keeps what it shows.
                }
            }
        }).start();
    }
}
