package com.ixderio.haifu.haifu.application.login;

import android.content.Context;
import android.os.Handler;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixderio.haifu.haifu.base.component.http.bean.RoleFunctionBean;
import com.ixderio.haifu.haifu.base.component.utils.InternetUtils;
import com.ixderio.haifu.haifu.base.component.utils.MyInfoUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class LoginService {

    private static final String URL_ROLE_FUNCTION = "/main/app/role-function";

    private Context context;
    private Handler handler;

    public LoginService(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    /** 获取角色权限：成功 200（obj 为 ArrayList<RoleFunctionBean>），失败 201，token 失效 1111 */
    public void getRoleFunction() {
        final String token = MyInfoUtils.getInstance(context).getMySharedPreferences().getString("token", "null");
        new Thread() {
            public void run() {
                Map<String, String> map = new HashMap<String, String>();
                map.put("token", token);
                try {
                    JSONObject json = new JSONObject(InternetUtils.post(InternetUtils.getBaseUrl() + URL_ROLE_FUNCTION, map));
                    if (json.optBoolean("success")) {
                        ArrayList<RoleFunctionBean> list = new Gson().fromJson(json.getJSONArray("data").toString(),
                                new TypeToken<ArrayList<RoleFunctionBean>>() {
                                }.getType());
                        handler.obtainMessage(200, list).sendToTarget();
                    } else {
                        handler.sendEmptyMessage(json.optInt("err_code") == 1111 ? 1111 : 201);
                    }
                } catch (IOException | JSONException e) {
                    handler.sendEmptyMessage(201);
                }
            }
        }.start();
    }
}
