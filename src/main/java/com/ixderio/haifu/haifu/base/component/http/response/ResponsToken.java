/*
 * Logic-free holder for the login reply that HttpApi.appLogin decodes.
 */
package com.ixderio.haifu.haifu.base.component.http.response;

/**
 * 登录的返回：成功时 data 为 token，失败时 err_msg 为错误信息
 */
public class ResponsToken {
    public boolean success;
    public String data;
    public String err_msg;
}
