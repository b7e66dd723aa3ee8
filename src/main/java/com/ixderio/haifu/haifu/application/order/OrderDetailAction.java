/*
 * Handles the refund and edit-note buttons on the order detail screen. onClick opens an input
 * dialog. On confirm, a note goes straight to OrderDetailServices.editNote, while a refund amount
 * must first pass checkAmount against what is left to refund. Refund replies pass through a
 * wrapper handler that records the amount only on success, then forwards the message to the
 * screen's handler. setOrderId and setOrderAmountText must be called before the dialog is
 * confirmed, because they supply the id sent and the limit checked.
 */
package com.ixderio.haifu.haifu.application.order;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ixderio.haifu.haifu.R;
import com.ixderio.haifu.haifu.base.component.utils.ConstraintUtils;
import com.ixderio.haifu.haifu.base.component.utils.MyInfoUtils;

import java.math.BigDecimal;

/**
 * 订单详情的退款（btn_back）和修改备注（btn_edit）。
 */
public class OrderDetailAction implements View.OnClickListener {
    private Context context;
    private String urlBackMoney;
    private String urlEdit;
    private TextView orderMsg;
    private TextView returnMoney;
    private Handler handler;
    private String orderAmountText;
    private OrderDetailServices orderDetailServices;
    private long orderId;
    private String backMoney;

    public OrderDetailAction(Context context, TextView orderStatus, Button backBtn, Button editBtn, String urlBackMoney,
                             String urlEdit, Intent intent, TextView orderMsg, Handler handler, String orderAmountText,
                             OrderDetailServices orderDetailServices, TextView returnMoney) {
        // The refund constructor reuses the note-only one, then adds the refund URL, the screen
        // handler and the order amount.
        this(context, orderStatus, editBtn, urlEdit, intent, orderMsg, orderDetailServices, returnMoney);
        this.urlBackMoney = urlBackMoney;
        this.handler = handler;
        this.orderAmountText = orderAmountText;
    }

    /** 店员：只能修改备注，没有handler，备注由OrderDetailServices自己显示 */
    public OrderDetailAction(Context context, TextView orderStatus, Button editBtn, String urlEdit, Intent intent,
                             TextView orderMsg, OrderDetailServices orderDetailServices, TextView returnMoney) {
        this.context = context;
        this.urlEdit = urlEdit;
        this.orderMsg = orderMsg;
        this.orderDetailServices = orderDetailServices;
        this.returnMoney = returnMoney;
    }

    public void setOrderId(long orderId) {
        this.orderId = orderId;
    }

    public void setOrderAmountText(String orderAmountText) {
        this.orderAmountText = orderAmountText;
    }

    /** 本次退款金额，没有退款时为null */
    public String getBackMoney() {
        return backMoney;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_back) {
            showDialog("请输入退款金额", "", true);
        } else if (v.getId() == R.id.btn_edit) {
            showDialog("修改备注", orderMsg.getText().toString(), false);
        }
    }

    private void showDialog(String title, String text, final boolean refund) {
        final EditText editText = new EditText(context);
        editText.setText(text);
        if (refund) {
            editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        }
        // Positive and negative buttons with null listeners are needed so that getButton returns a
        // real button once the dialog is shown.
        final AlertDialog dialog = new AlertDialog.Builder(context).setTitle(title).setView(editText)
                .setPositiveButton("确定", null).setNegativeButton("取消", null).create();
        dialog.show();
        // 金额不对时提示，对话框不关闭
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String input = editText.getText().toString().trim();
                // The token is read at confirm time, so a token saved while the dialog was open is
                // still used. If none is saved, the text "null" is sent.
                String token = MyInfoUtils.getInstance(context).getMySharedPreferences().getString("token", "null");
                if (!refund) {
                    orderDetailServices.editNote(urlEdit, orderId, input, token, handler);
                } else if (checkAmount(input)) {
                    refund(input, token);
                } else {
                    return;
                }
                dialog.dismiss();
            }
        });
    }

    private boolean checkAmount(String input) {
        String message = null;
        try {
            BigDecimal amount = new BigDecimal(input);
            String refunded = returnMoney.getText().toString().trim();
            // The refundable amount is the order amount minus the amount already refunded shown on
            // screen, with empty treated as 0. For example, with an order of 100 and 30 refunded,
            // 70 passes, while 70.01 and 0 are rejected.
            BigDecimal left = new BigDecimal(orderAmountText).subtract(new BigDecimal(refunded.isEmpty() ? "0" : refunded));
            if (amount.signum() <= 0) {
                message = "退款金额必须大于0";
            } else if (amount.compareTo(left) > 0) {
                message = "退款金额不能大于可退金额";
            }
        } catch (RuntimeException e) {
            message = "请输入退款金额";
        }
        if (message != null) {
            ConstraintUtils.showMessageCenter(context, message);
        }
        return message == null;
    }

    private void refund(final String amount, String token) {
        // 退款成功后才记下本次退款金额，再交给界面的handler
        orderDetailServices.backMoney(urlBackMoney, orderId, amount, token, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 3) {
                    // Recorded only on code 3, so getBackMoney stays null after a failed refund.
                    backMoney = amount;
                }
                // A copy is forwarded because the original Message is recycled once this
                // handleMessage returns.
                handler.sendMessage(Message.obtain(msg));
            }
        });
    }
}
