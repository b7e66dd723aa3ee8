/*
 * Posts the token to the given URL and stores the reply's data array as JSON text under
 * componentList in CommonUtils. setMsg blocks on the network, so it must run off the main thread.
 * It returns true only when the reply reports success and the commit succeeds.
 */
package com.ixderio.haifu.haifu.base.service;

import android.content.Context;

import com.ixderio.haifu.haifu.base.component.utils.CommonUtils;
import com.ixderio.haifu.haifu.base.component.utils.InternetUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * 获取组件列表，保存为 "componentList"
 */
public class ComponentService {

    private Context context;

    public ComponentService(Context context) {
        this.context = context;
    }

    public boolean setMsg(String url, String token) throws IOException {
        Map<String, String> map = new HashMap<String, String>();
        map.put("token", token);
        try {
            JSONObject json = new JSONObject(InternetUtils.post(url, map));
            if (!json.optBoolean("success")) {
                return false;
            }
            return CommonUtils.getInstance(context).getEditor()
                    .putString("componentList", json.getJSONArray("data").toString()).commit();
        } catch (JSONException e) {
            return false;
        }
    }
}
