/*
 * Builds the request parameters for the order list and print statistics endpoints and turns each
 * reply into the message the screen expects. The constructor fills a shared parameter map once,
 * and each getter picks a path by role and posts that map through request. getOrderList also puts
 * a date header row before each new day, using OrderFragment.mtempTime to remember the last day
 * shown across pages.
 */
package com.ixderio.haifu.haifu.application.main.orderlist;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixderio.haifu.haifu.base.component.http.bean.OrderPaySum;
import com.ixderio.haifu.haifu.base.component.http.bean.PrintSearchDtoBean;
import com.ixderio.haifu.haifu.base.component.http.response.ResponsePrintStatistics;
import com.ixderio.haifu.haifu.base.component.utils.InternetUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 订单列表与打印流水的网络请求，在子线程中发出，结果通过 handler 返回。
 */
public class OrderListService {

    private final int role;
    private final Handler handler;
    /**
     * Shared by every request from this instance, so the constructor's values are sent with each
     * call.
     */
    private final Map<String, String> map = new HashMap<>();
    private Integer pageNo;

    /** 打印流水（统计与明细）使用 */
    public OrderListService(Context context, int role, String timeStart, String timeEnd, String token, Handler handler) {
        this.role = role;
        this.handler = handler;
        map.put("token", token);
        map.put("startTime", timeStart);
        map.put("endTime", timeEnd);
    }

    /** 订单列表使用 */
    public OrderListService(Context context, int role, String orderNumber, Integer storeId, String timeStart, String timeEnd,
                            Integer pageNo, Integer status, Integer type, String token, Handler handler) {
        this(context, role, timeStart, timeEnd, token, handler);
        this.pageNo = pageNo;
        // String.valueOf turns null Integers into the text "null", so a missing store, status or
        // type is sent as that text, not left out.
        map.put("orderNumber", orderNumber);
        map.put("storeId", String.valueOf(storeId));
        map.put("pageNo", String.valueOf(pageNo));
        // The page size is always 10. The handler receives pageNo back when a page comes back
        // empty.
        map.put("pageSize", "10");
        map.put("status", String.valueOf(status));
        map.put("type", String.valueOf(type));
    }

    //获取订单列表：1 成功（含日期标题行），5 本页为空，2 失败，1111 登录失效
    public void getOrderList() {
        // Role 0 uses order-list, role 1 uses store-order-list, and any other role uses
        // clerk-order-list.
        String path = role == 0 ? "/order/app/order-list" : role == 1 ? "/order/app/store-order-list" : "/order/app/clerk-order-list";
        request(path, 2, new InternetUtils.Reply() {
            @Override
            public void onData(Object data, Message msg) {
                ArrayList<OrderPaySum> orders = new Gson().fromJson(data.toString(),
                        new TypeToken<ArrayList<OrderPaySum>>() {
                        }.getType());
                if (orders.isEmpty()) {
                    msg.what = 5;
                    msg.obj = pageNo;
                    return;
                }
                SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                SimpleDateFormat weekFormat = new SimpleDateFormat("yyyy-MM-dd EEEE", Locale.CHINA);
                ArrayList<OrderPaySum> list = new ArrayList<>();
                for (OrderPaySum order : orders) {
                    // createTime must be at least 10 characters long, since its first 10
                    // characters are taken as the day key for grouping.
                    String day = order.createTime.substring(0, 10);
                    // 与上一行（可能在上一页）不是同一天时，先插入日期标题行
                    if (!day.equals(OrderFragment.mtempTime)) {
                        OrderPaySum header = new OrderPaySum();
                        try {
                            // A header has only its time set, and that non-empty time is how
                            // OrderPayAdapter tells it apart from an order. Locale.CHINA gives
                            // Chinese weekday names. If the day cannot be parsed, the header shows
                            // the raw day.
                            header.time = weekFormat.format(dayFormat.parse(day));
                        } catch (java.text.ParseException e) {
                            header.time = day;
                        }
                        list.add(header);
                        OrderFragment.mtempTime = day;
                    }
                    list.add(order);
                }
                msg.what = 1;
                msg.obj = list;
            }
        });
    }

    //获取流水统计：111 成功，1003 失败（err_msg），1111 登录失效
    public void getPrintTotalMessage() {
        // Role 0 uses the print-statistics path, and any other role uses the store version.
        // Parsing errors are not caught here.
        request(role == 0 ? "/order/app/print-statistics" : "/order/app/store-print-statistics", 1003, new InternetUtils.Reply() {
            @Override
            public void onData(Object data, Message msg) {
                msg.what = 111;
                msg.obj = new Gson().fromJson(data.toString(), ResponsePrintStatistics.class);
            }
        });
    }

    //获取流水明细：100 成功，101 为空，1003 失败，1111 登录失效
    public void getPrintMessage() {
        request(role == 0 ? "/order/app/print-list" : "/order/app/store-print-list", 1003, new InternetUtils.Reply() {
            @Override
            public void onData(Object data, Message msg) {
                ArrayList<PrintSearchDtoBean> list = new Gson().fromJson(data.toString(),
                        new TypeToken<ArrayList<PrintSearchDtoBean>>() {
                        }.getType());
                // An empty list still goes in obj, under code 101, so the handler can tell an
                // empty period apart from a failure.
                msg.what = list.isEmpty() ? 101 : 100;
                msg.obj = list;
            }
        });
    }

    private void request(String path, int failCode, InternetUtils.Reply reply) {
        // Every request uses the same network failure text. failCode is the code the caller's
        // handler expects for a failed request.
        InternetUtils.post(InternetUtils.getBaseUrl() + path, map, handler, failCode, "加载失败,请查看是否联网", reply);
    }
}
