/*
 * Posts the token to the given URL and stores the profile's type, merchantName, storeName and
 * realname in MyInfoUtils. setMsg blocks on the network, so callers must run it off the main
 * thread. It returns true only when the reply reports success and the commit succeeds. Network
 * failures propagate as IOException.
 */
package com.ixderio.haifu.haifu.base.service;

import android.content.Context;

import com.ixderio.haifu.haifu.base.component.utils.InternetUtils;
import com.ixderio.haifu.haifu.base.component.utils.MyInfoUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * 查询个人信息，保存角色 type、商户名、门店名、姓名
 */
public class MySelfDetialService {

    private Context context;

    public MySelfDetialService(Context context) {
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
            JSONObject data = json.getJSONObject("data");
            // type is required: a missing or non-numeric type throws and returns false with
            // nothing written, while missing names are stored as empty strings.
            return MyInfoUtils.getInstance(context).getEditor()
                    .putInt("type", data.getInt("type"))
                    .putString("merchantName", data.optString("merchantName"))
                    .putString("storeName", data.optString("storeName"))
                    .putString("realname", data.optString("realname"))
                    .commit();
        } catch (JSONException e) {
            return false;
        }
    }
}
