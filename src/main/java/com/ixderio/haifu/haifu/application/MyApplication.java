/*
 * Keeps one process-wide reference to the application and a list of open screens so they can all
 * be closed together. onCreate stores the instance that getInstance returns, screens register
 * themselves through addActivity, and finishAll closes and forgets every one still tracked.
 */
package com.ixderio.haifu.haifu.application;

import android.app.Activity;
import android.app.Application;

import com.ixderio.haifu.haifu.application.order.OrderDetailActivity;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class MyApplication extends Application {

    private static MyApplication instance;

    /** 打开过的界面，退出登录时全部关闭 */
    private final List<Activity> activityList = new LinkedList<Activity>();

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static MyApplication getInstance() {
        return instance;
    }

    public void addActivity(Activity activity) {
        // Drops destroyed screens before adding, so the list does not keep growing with dead
        // activities.
        for (Iterator<Activity> it = activityList.iterator(); it.hasNext(); ) {
            if (it.next().isDestroyed()) {
                it.remove();
            }
        }
        activityList.add(activity);
    }

    public void addOrderDetailActivity(OrderDetailActivity activity) {
        addActivity(activity);
    }

    /** 关闭所有界面 */
    public void finishAll() {
        // Only screens not already finishing get finish(). The list is then emptied, so a second
        // call does nothing.
        for (Activity activity : activityList) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        activityList.clear();
    }
}
