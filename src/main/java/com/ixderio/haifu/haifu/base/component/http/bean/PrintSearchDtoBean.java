/*
 * Logic-free holder for one order in the printed detail list.
 */
package com.ixderio.haifu.haifu.base.component.http.bean;

/**
 * 打印流水明细中的一笔订单（type：0 微信，1 支付宝，2 银行卡；payTime 为毫秒）。
 */
public class PrintSearchDtoBean {
    public int type;
    public double orderAmount;
    public long payTime;
}
