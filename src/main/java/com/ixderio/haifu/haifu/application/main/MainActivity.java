/*
 * Home screen: sets up the print settings button and adds the order list fragment. The fragment
 * gets the saved role, token and store name as arguments, and only on a first creation.
 */
package com.ixderio.haifu.haifu.application.main;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.ixderio.haifu.haifu.R;
import com.ixderio.haifu.haifu.application.MyApplication;
import com.ixderio.haifu.haifu.application.bluetoothandprint.BluetoothActivity;
import com.ixderio.haifu.haifu.application.main.orderlist.OrderFragment;
import com.ixderio.haifu.haifu.base.component.utils.MyInfoUtils;

/**
 * 主页：订单列表，顶部可进入打印设置
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        MyApplication.getInstance().addActivity(this);
        findViewById(R.id.btn_print_setting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, BluetoothActivity.class));
            }
        });
        // When the activity is recreated, the fragment manager brings back the earlier fragment,
        // so adding another here would stack a second order list.
        if (savedInstanceState == null) {
            SharedPreferences info = MyInfoUtils.getInstance(this).getMySharedPreferences();
            Bundle arguments = new Bundle();
            // A role of -1 means no saved type. The token falls back to the text "null", and the
            // store name to null.
            arguments.putInt("role", info.getInt("type", -1));
            arguments.putString("token", info.getString("token", "null"));
            arguments.putString("storeName", info.getString("storeName", null));
            OrderFragment orderFragment = new OrderFragment();
            orderFragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction().add(R.id.main_container, orderFragment).commit();
        }
    }
}
