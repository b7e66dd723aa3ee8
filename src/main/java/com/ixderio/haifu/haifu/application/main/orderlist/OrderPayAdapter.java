/*
 * Shows the order list, where each entry is either a date header or an order row. The view type
 * comes from whether time is set, and getView inflates and fills the matching layout. Payment type
 * and status codes are used as indexes into fixed text and icon arrays, with fallbacks for codes
 * outside their range.
 */
package com.ixderio.haifu.haifu.application.main.orderlist;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixderio.haifu.haifu.R;
import com.ixderio.haifu.haifu.base.component.http.bean.OrderPaySum;

import java.util.ArrayList;

/**
 * 订单列表适配器：日期标题行（time 不为空）与订单行两种布局。
 */
public class OrderPayAdapter extends BaseAdapter {

    /**
     * Indexed by OrderPaySum.status, so the order of these entries must match the server's status
     * codes. A code outside 0 to 6 shows an empty status.
     */
    private static final String[] STATUS = {"待支付", "支付成功", "支付失败（已撤销）", "已退款", "支付失败", "部分退款", "支付失败（已关闭）"};
    private static final String[] TYPE = {"微信支付", "支付宝", "银行卡"};
    /**
     * Must stay in step with TYPE: the same index gives a type's name and its icon.
     */
    private static final int[] TYPE_ICON = {R.mipmap.icon_wechat, R.mipmap.icon_zhifubao, R.mipmap.icon_bank_card_red};
    private final Context context;
    private final ArrayList<OrderPaySum> list;

    public OrderPayAdapter(Context context, ArrayList list) {
        this.context = context;
        // Keeps the caller's list itself, not a copy, so the caller adds rows to it and then calls
        // notifyDataSetChanged.
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Having two view types means a recycled convertView always comes from the same layout as
        // the row being drawn, so the cast findViewById calls find their ids.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 1 is a header, meaning time is set. Type 0 is an order.
        return TextUtils.isEmpty(list.get(position).time) ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        OrderPaySum item = list.get(position);
        boolean header = getItemViewType(position) == 1;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(header ? R.layout.item_order_day : R.layout.item_order_pay, parent, false);
        }
        if (header) {
            ((TextView) convertView.findViewById(R.id.tv_order_day)).setText(item.time);
            return convertView;
        }
        // A type outside 0 to 2 shows "其他" with the icon hidden. INVISIBLE keeps the icon's space,
        // so rows stay aligned.
        boolean known = item.type >= 0 && item.type < TYPE.length;
        ((TextView) convertView.findViewById(R.id.pay_type)).setText(known ? TYPE[item.type] : "其他");
        ImageView icon = convertView.findViewById(R.id.pay_type_icon);
        // Visibility is set on every bind because recycled views may still carry another row's
        // setting.
        icon.setVisibility(known ? View.VISIBLE : View.INVISIBLE);
        if (known) {
            icon.setImageResource(TYPE_ICON[item.type]);
        }
        ((TextView) convertView.findViewById(R.id.pay_amount)).setText(item.orderAmount + "元");
        ((TextView) convertView.findViewById(R.id.pay_status)).setText(item.status >= 0 && item.status < STATUS.length ? STATUS[item.status] : "");
        ((TextView) convertView.findViewById(R.id.pay_time)).setText(item.createTime);
        ((TextView) convertView.findViewById(R.id.pay_order)).setText(item.orderNumber);
        return convertView;
    }
}
