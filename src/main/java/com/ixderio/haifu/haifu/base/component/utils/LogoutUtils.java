/*
 * Logout runs in two steps. logout asks the server on a background thread and reports the result
 * through a Handler. logoutClearContent wipes the stored user info and restarts at the login
 * screen. The caller decides when to run the second step.
 */
package com.ixderio.haifu.haifu.base.component.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;

import com.ixderio.haifu.haifu.application.MyApplication;
import com.ixderio.haifu.haifu.application.login.LoginActivity;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class LogoutUtils {

    /** 服务器注销：成功（或 token 已失效）1001，失败 1000（obj 为错误信息），网络异常 1002 */
    public static void logout(Activity activity, final Handler handler) {
        // The token is read on the calling thread before the thread starts; with no stored token
        // the literal string "null" is sent.
        final String token = MyInfoUtils.getInstance(activity).getMySharedPreferences().getString("token", "null");
        new Thread() {
            public void run() {
                Map<String, String> map = new HashMap<String, String>();
                map.put("token", token);
                try {
                    JSONObject json = new JSONObject(InternetUtils.post(InternetUtils.getBaseUrl() + "/main/app/logout", map));
                    // A 1111 error is also reported as 1001, the same as a successful logout.
                    if (json.optBoolean("success") || json.optInt("err_code") == 1111) {
                        handler.sendEmptyMessage(1001);
                    } else {
                        handler.obtainMessage(1000, json.optString("err_msg", "退出失败")).sendToTarget();
                    }
                } catch (IOException | JSONException e) {
                    handler.sendEmptyMessage(1002);
                }
            }
        }.start();
    }

    /** 清除登录信息，关闭所有界面，回到登录界面 */
    public static void logoutClearContent(Activity activity) {
        MyInfoUtils.getInstance(activity).getEditor().clear().commit();
        MyApplication.getInstance().finishAll();
        Intent intent = new Intent(activity, LoginActivity.class);
        // NEW_TASK with CLEAR_TASK removes every remaining activity in the task, so Back cannot go
        // past the login screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
    }
}
