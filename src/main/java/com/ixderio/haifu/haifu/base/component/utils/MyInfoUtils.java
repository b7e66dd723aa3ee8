/*
 * Wraps the private "myInfo" preferences file, which holds the logged-in user's data, in one
 * object per application context. MySelfDetialService writes the profile fields here. LogoutUtils
 * clears the whole file on logout. getEditor returns a new editor on each call.
 */
package com.ixderio.haifu.haifu.base.component.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.List;

/**
 * 登录用户的信息（token、角色、商户、门店等），保存在 "myInfo" 中
 */
public class MyInfoUtils {

    private static MyInfoUtils instance;

    private final Context context;
    private final SharedPreferences sharedPreferences;

    private MyInfoUtils(Context context) {
        this.context = context;
        sharedPreferences = context.getSharedPreferences("myInfo", Context.MODE_PRIVATE);
    }

    public static synchronized MyInfoUtils getInstance(Context context) {
        Context app = context.getApplicationContext();
        // The instance is rebuilt only when the application context differs, so no activity
        // context is held statically.
        if (instance == null || instance.context != app) {
            instance = new MyInfoUtils(app);
        }
        return instance;
    }

    public SharedPreferences getMySharedPreferences() {
        return sharedPreferences;
    }

    public SharedPreferences.Editor getEditor() {
        return sharedPreferences.edit();
    }

    /** 以 JSON 保存列表并提交 */
    public <T> void setDataList(SharedPreferences.Editor editor, String key, List<T> list) {
        // commit writes synchronously and blocks the caller. Any other edits pending in the same
        // editor are written with it.
        editor.putString(key, new Gson().toJson(list)).commit();
    }
}
