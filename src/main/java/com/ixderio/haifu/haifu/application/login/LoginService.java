/*
 * Loads the current user's role permissions from the server and reports them on the caller's
 * handler. The token comes from saved user info, and the reply callback turns the raw data into a
 * RoleFunctionBean list before the message goes out.
 */
package com.ixderio.haifu.haifu.application.login;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixderio.haifu.haifu.base.component.http.bean.RoleFunctionBean;
import com.ixderio.haifu.haifu.base.component.utils.InternetUtils;
import com.ixderio.haifu.haifu.base.component.utils.MyInfoUtils;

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
        Map<String, String> map = new HashMap<String, String>();
        // When no token has been saved, the literal text "null" is sent as the token.
        map.put("token", MyInfoUtils.getInstance(context).getMySharedPreferences().getString("token", "null"));
        InternetUtils.post(InternetUtils.getBaseUrl() + URL_ROLE_FUNCTION, map, handler, 201, null, new InternetUtils.Reply() {
            @Override
            public void onData(Object data, Message msg) {
                // Changes the code to 200 and swaps the raw data for the parsed list, so the
                // handler receives a typed ArrayList in obj.
                msg.what = 200;
                msg.obj = new Gson().fromJson(data.toString(), new TypeToken<ArrayList<RoleFunctionBean>>() {
                }.getType());
            }
        });
    }
}
