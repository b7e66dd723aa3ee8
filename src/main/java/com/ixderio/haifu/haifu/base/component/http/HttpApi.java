/*
 * Retrofit interface built by RetrofitUtil; appLogin form-encodes the map, posts it to
 * main/app/login relative to the base URL and parses the reply as ResponsToken.
 */
package com.ixderio.haifu.haifu.base.component.http;

import com.ixderio.haifu.haifu.base.component.http.response.ResponsToken;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface HttpApi {

    /** 登录，返回 token */
    @FormUrlEncoded
    @POST("main/app/login")
    Call<ResponsToken> appLogin(@FieldMap Map<String, String> map);
}
