/*
 * Builds a new HttpApi on each call, sharing InternetUtils' client and base URL and decoding
 * bodies with Gson.
 */
package com.ixderio.haifu.haifu.base.component.utils;

import com.ixderio.haifu.haifu.base.component.http.HttpApi;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitUtil {

    public static HttpApi createHttpApiInstance() {
        // Retrofit requires a base URL ending in a slash.
        return new Retrofit.Builder()
                .baseUrl(InternetUtils.getBaseUrl() + "/")
                .client(InternetUtils.CLIENT)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(HttpApi.class);
    }
}
