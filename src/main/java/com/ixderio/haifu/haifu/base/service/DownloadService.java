/*
 * Stops itself as soon as it is started, does no work, is not restarted, and refuses binding.
 */
package com.ixderio.haifu.haifu.base.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * 下载服务：启动时没有要下载的内容，启动后即停止
 */
public class DownloadService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
