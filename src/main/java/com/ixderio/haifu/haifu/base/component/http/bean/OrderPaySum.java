/*
 * Holder with public fields and no logic for one order-list row.
 */
package com.ixderio.haifu.haifu.base.component.http.bean;

/**
 * 订单列表的一行：time 不为空时是日期标题行，否则是一笔订单。
 */
public class OrderPaySum {
    public String time;
    public String orderNumber;
    public double orderAmount;
    public int status;
    public int type;
    public String createTime;
}
