/*
 * Sends the entered account to the forgot-password endpoint and shows the server's reply. A tap on
 * the next button trims and checks the account and the network, then posts it. The handler puts
 * the returned text both in tvResult and in a centred message; codes 1 and 1003 are handled the
 * same way.
 */
package com.ixderio.haifu.haifu.application.forgetpassword;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ixderio.haifu.haifu.R;
import com.ixderio.haifu.haifu.application.MyApplication;
import com.ixderio.haifu.haifu.base.component.utils.ConstraintUtils;
import com.ixderio.haifu.haifu.base.component.utils.InternetUtils;

import java.util.HashMap;
import java.util.Map;

import qiu.niorgai.StatusBarCompat;

/**
 * 忘记密码第一步：提交账号，显示服务器的答复
 */
public class ForgotPasswordStepOneActivity extends AppCompatActivity {

    private static final String URL_FORGET_PASSWORD = "/main/app/forget-password";

    private EditText account;
    private TextView tvResult;

    /**
     * Both codes carry a String in obj, so the success and failure text are shown the same way.
     * Any other code is ignored.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1 || msg.what == 1003) {
                String text = (String) msg.obj;
                tvResult.setText(text);
                ConstraintUtils.showMessageCenter(ForgotPasswordStepOneActivity.this, text);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);
        StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.themeColor));
        MyApplication.getInstance().addActivity(this);
        account = findViewById(R.id.et_account);
        tvResult = findViewById(R.id.tv_result);
        // Fills in the account passed by the previous screen, if there is one.
        account.setText(getIntent().getStringExtra("account"));
        findViewById(R.id.btn_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextStep();
            }
        });
    }

    private void nextStep() {
        String user = account.getText().toString().trim();
        // The trimmed account must not be empty, and the network must be connected, before any
        // request is sent.
        if (TextUtils.isEmpty(user)) {
            ConstraintUtils.showMessageCenter(this, "账号不能为空");
        } else if (!InternetUtils.isNetworkConnected(this)) {
            ConstraintUtils.showMessageCenter(this, "网络未连接");
        } else {
            Map<String, String> map = new HashMap<String, String>();
            map.put("account", user);
            InternetUtils.post(InternetUtils.getBaseUrl() + URL_FORGET_PASSWORD, map, handler, 1, 1003, "操作失败");
        }
    }
}
