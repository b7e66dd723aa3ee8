/*
 * Wraps the private "common" preferences file, where ComponentService stores componentList, in one
 * object per application context; each getEditor call returns a new editor that the caller must
 * commit or apply.
 */
package com.ixderio.haifu.haifu.base.component.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 公共数据（组件列表），保存在 "common" 中
 */
public class CommonUtils {

    private static CommonUtils instance;

    private final Context context;
    private final SharedPreferences sharedPreferences;

    private CommonUtils(Context context) {
        this.context = context;
        sharedPreferences = context.getSharedPreferences("common", Context.MODE_PRIVATE);
    }

    public static synchronized CommonUtils getInstance(Context context) {
        Context app = context.getApplicationContext();
        // The instance is rebuilt only when the application context differs, so activity contexts
        // are never held statically.
        if (instance == null || instance.context != app) {
            instance = new CommonUtils(app);
        }
        return instance;
    }

    public SharedPreferences getMySharedPreferences() {
        return sharedPreferences;
    }

    public SharedPreferences.Editor getEditor() {
        return sharedPreferences.edit();
    }
}
