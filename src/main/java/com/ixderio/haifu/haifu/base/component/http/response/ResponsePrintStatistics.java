/*
 * Logic-free holder for the statistics reply; each payment method and refunds has a count field
 * and an amount field, with amounts as double.
 */
package com.ixderio.haifu.haifu.base.component.http.response;

/**
 * 流水统计：总金额、笔数、统计区间（毫秒）及各支付方式与退款的笔数和金额。
 */
public class ResponsePrintStatistics {
    public double amount;
    public int number;
    public long startTime;
    public long endTime;
    public int aliNumber;
    public double aliAmount;
    public int wxNumber;
    public double wxAmount;
    public int cardNumber;
    public double cardAmount;
    public int refundNumber;
    public double refundAmount;
}
