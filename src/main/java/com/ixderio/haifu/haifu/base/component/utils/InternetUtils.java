/*
 * Plain HTTP helpers built on one shared OkHttpClient. The blocking post sends a form and returns
 * the body text. The threaded overloads wrap it, parse the reply as JSON with success, data,
 * err_code and err_msg keys, and report the outcome to a Handler as one Message. The handler
 * always gets exactly one message, because the message starts as a failure and is only overwritten
 * on known replies.
 */
package com.ixderio.haifu.haifu.base.component.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;

import org.json.JSONObject;

import java.io.IOException;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class InternetUtils {

    /** 全应用共用的 OkHttpClient（RetrofitUtil 也用它） */
    static final OkHttpClient CLIENT = new OkHttpClient();

    /** 服务器地址，可用系统属性 haifu.baseUrl 指定 */
    public static String getBaseUrl() {
        return System.getProperty("haifu.baseUrl", "http://127.0.0.1:8080");
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, which counts as
        // disconnected.
        return info != null && info.isAvailable();
    }

    /** 同步表单 POST，返回响应内容；值为 null 的字段不发送。须在后台线程调用 */
    public static String post(String url, Map<String, String> form) throws IOException {
        FormBody.Builder body = new FormBody.Builder();
        if (form != null) {
            for (Map.Entry<String, String> e : form.entrySet()) {
                if (e.getValue() != null) {
                    body.add(e.getKey(), e.getValue());
                }
            }
        }
        Request request = new Request.Builder().url(url).post(body.build()).build();
        Response response = CLIENT.newCall(request).execute();
        try {
            // Non-2xx codes become an IOException, so callers treat HTTP errors and network errors
            // the same way.
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code());
            }
            return response.body().string();
        } finally {
            // Closing in finally releases the connection whether reading the body succeeded or
            // threw.
            response.close();
        }
    }

    /** 成功回复的处理：据 data 填写要发给 handler 的消息 */
    public interface Reply {
        void onData(Object data, Message msg) throws Exception;
    }

    /** 子线程中 POST：成功时 handler 收到 success（obj 为 data），token 失效 1111，其他失败 fail（obj 为 err_msg，异常时为 failText） */
    public static void post(String url, Map<String, String> form, Handler handler, final int success, int fail, String failText) {
        post(url, form, handler, fail, failText, new Reply() {
            @Override
            public void onData(Object data, Message msg) {
                msg.what = success;
                msg.obj = data;
            }
        });
    }

    /** 同上，成功时由 reply 填写消息 */
    public static void post(final String url, final Map<String, String> form, final Handler handler, final int fail,
                            final String failText, final Reply reply) {
        new Thread() {
            public void run() {
                // The message starts as fail with failText as obj, so any path that does not
                // overwrite it, including a thrown exception, still sends a failure.
                Message msg = handler.obtainMessage(fail, failText);
                try {
                    JSONObject json = new JSONObject(post(url, form));
                    if (json.optBoolean("success")) {
                        // If reply.onData throws, the catch below runs, but any fields it already
                        // set on msg stay set.
                        reply.onData(json.opt("data"), msg);
                    } else if (json.optInt("err_code") == 1111) {
                        // Code 1111 takes precedence over the generic failure, and obj keeps
                        // failText.
                        msg.what = 1111;
                    } else {
                        msg.obj = json.optString("err_msg", failText);
                    }
                } catch (Exception e) {
                    // 网络异常、回复不是JSON等：都按失败处理
                    e.printStackTrace();
                }
                handler.sendMessage(msg);
            }
        }.start();
    }
}
