/*
 * Posts the order detail, refresh, note and refund requests. Each call builds its own parameter
 * map and hands the caller's handler the codes for success and failure. orderMsg is used only by
 * the fallback handler that editNote creates when it is given no handler, so only the two-argument
 * constructor supports that case.
 */
package com.ixderio.haifu.haifu.application.order;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.TextView;

import com.ixderio.haifu.haifu.base.component.utils.ConstraintUtils;
import com.ixderio.haifu.haifu.base.component.utils.InternetUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 订单详情的网络请求：详情、刷新、修改备注、退款。
 */
public class OrderDetailServices {
    private Context context;
    private TextView orderMsg;

    public OrderDetailServices(Context context) {
        this(context, null);
    }

    public OrderDetailServices(Context context, TextView orderMsg) {
        this.context = context;
        this.orderMsg = orderMsg;
    }

    /** 1：data（含 orderInfoDto）；1111：登录失效；1003：错误信息 */
    public void getOrderDetail(String url, String orderNumber, String token, Handler handler) {
        Map<String, String> map = new HashMap<>();
        map.put("token", token);
        map.put("orderNumber", orderNumber);
        // The url is used as given. The caller passes the full endpoint, including the base
        // address.
        InternetUtils.post(url, map, handler, 1, 1003, "加载失败");
    }

    /** 店员没有刷新接口，使用详情接口 */
    public void refreshOrderDetail(String url, String refreshUrl, String orderNumber, String token, Handler handler) {
        // A null refreshUrl falls back to the detail url. The reply codes are the same as
        // getOrderDetail's.
        getOrderDetail(refreshUrl == null ? url : refreshUrl, orderNumber, token, handler);
    }

    /** 3：退款成功；102：退款失败 */
    public void backMoney(String url, long id, String refundAmount, String token, Handler handler) {
        Map<String, String> map = new HashMap<>();
        map.put("token", token);
        map.put("id", String.valueOf(id));
        map.put("refundAmount", refundAmount);
        // The amount goes out as the text the user typed, after checkAmount has parsed it and
        // accepted it.
        InternetUtils.post(url, map, handler, 3, 102, "加载失败");
    }

    /** 100：提交成功；101：提交失败。没有handler时（店员）自己显示备注 */
    public void editNote(String url, long id, final String note, String token, Handler handler) {
        if (handler == null) {
            // Created on the main looper so that it can update orderMsg and show messages. Note is
            // final so this handler can show the submitted text once code 100 arrives.
            handler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == 100) {
                        orderMsg.setText(note);
                        ConstraintUtils.showMessageCenter(context, "提交成功");
                    } else {
                        ConstraintUtils.showMessageCenter(context, "提交失败");
                    }
                }
            };
        }
        Map<String, String> map = new HashMap<>();
        map.put("token", token);
        map.put("id", String.valueOf(id));
        map.put("note", note);
        InternetUtils.post(url, map, handler, 100, 101, "加载失败");
    }
}
