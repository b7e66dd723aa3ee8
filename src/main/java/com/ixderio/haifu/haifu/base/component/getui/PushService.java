/*
 * Stays running once started: START_STICKY asks the system to recreate it after the process is
 * killed, and each command does no work; binding returns null.
 */
package com.ixderio.haifu.haifu.base.component.getui;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * 推送服务，由 PushManager.initialize 启动，常驻以接收推送
 */
public class PushService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
