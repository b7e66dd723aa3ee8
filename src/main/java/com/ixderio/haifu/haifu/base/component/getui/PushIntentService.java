/*
 * Logs the clientid extra carried by each start request and stops at once; binding is refused by
 * returning null.
 */
package com.ixderio.haifu.haifu.base.component.getui;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * 接收推送事件（clientid），处理完即停止
 */
public class PushIntentService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            Log.d("PushIntentService", "clientid:" + intent.getStringExtra("clientid"));
        }
        // Passing startId means a start request that arrived later keeps the service running.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
