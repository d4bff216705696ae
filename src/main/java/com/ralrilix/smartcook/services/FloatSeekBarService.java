/*
 * Puts an overlay window with two buttons over other apps; the buttons call BasicPlayerActivity's
 * static seeks, back 10 s and forward 30 s. The view is added in onCreate and removed in
 * onDestroy, so the overlay lasts exactly as long as the service, which must be started rather
 * than bound.
 */
package com.ralrilix.smartcook.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.ralrilix.smartcook.R;
import com.ralrilix.smartcook.activitys.BasicPlayerActivity;

/**
 * 悬浮快转按钮：倒退 10 秒、快转 30 秒
 */
public class FloatSeekBarService extends Service {
    private WindowManager windowManager;
    private View floatingView;

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        floatingView = LayoutInflater.from(this).inflate(R.layout.floating_seek_bar, null);
        floatingView.findViewById(R.id.ivSeekBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BasicPlayerActivity.seekBack10s();
            }
        });
        floatingView.findViewById(R.id.ivSeekForward).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BasicPlayerActivity.seekForward30s();
            }
        });

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        // TYPE_APPLICATION_OVERLAY is required from Android 8.0, and TYPE_PHONE is used below it;
        // both need the draw-over-other-apps permission, and without it addView throws.
        layoutParams.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
        layoutParams.format = PixelFormat.RGBA_8888;
        // Not focusable, so keys and focus stay with the app underneath while the buttons still
        // get touches.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        // Anchored to the bottom-right corner with no offset.
        layoutParams.gravity = Gravity.RIGHT | Gravity.BOTTOM;
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        windowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        windowManager.addView(floatingView, layoutParams);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the view added in onCreate through the same WindowManager.
        windowManager.removeView(floatingView);
    }
}
