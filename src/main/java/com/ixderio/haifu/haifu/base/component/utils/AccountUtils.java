/*
 * Wraps the private "account" preferences file in one object shared by the whole process; callers
 * read through getMySharedPreferences and write through getEditor, which returns a new editor on
 * each call that the caller must commit or apply.
 */
package com.ixderio.haifu.haifu.base.component.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 账号、记住密码与打印机设置，保存在 "account" 中
 */
public class AccountUtils {

    private static AccountUtils instance;

    private final Context context;
    private final SharedPreferences sharedPreferences;

    private AccountUtils(Context context) {
        this.context = context;
        sharedPreferences = context.getSharedPreferences("account", Context.MODE_PRIVATE);
    }

    public static synchronized AccountUtils getInstance(Context context) {
        Context app = context.getApplicationContext();
        // Holding the application context, never the passed activity, keeps an activity from being
        // kept alive by the static field.
        if (instance == null || instance.context != app) {
            instance = new AccountUtils(app);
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
