/*
 * Logic-free holder for one permission entry: id, name and url.
 */
package com.ixderio.haifu.haifu.base.component.http.bean;

/**
 * 角色的功能权限
 */
public class RoleFunctionBean {
    public int id;
    public String name;
    public String url;
}
