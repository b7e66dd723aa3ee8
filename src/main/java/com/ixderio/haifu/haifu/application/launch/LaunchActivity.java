/*
 * Splash screen that asks for location, camera and phone-state permissions, then after a
 * one-second delay routes the user on. With no saved token, or when offline, it goes to the login
 * screen; with a token and a network it starts a role-function fetch that leads to the main
 * screen. Control passes from onCreate to PermissionGen, whose callbacks doSomething or
 * doFailSomething post delayed messages to the handler. The handler gives itself to LoginService
 * and, on GET_DATA_SUCCESS, stores the RoleFunctionBean list before opening MainActivity.
 * DownloadService is started on every launch, whichever way routing goes.
 */
package com.ixderio.haifu.haifu.application.launch;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.widget.Toast;

import com.igexin.sdk.PushManager;
import com.ixderio.haifu.haifu.R;
import com.ixderio.haifu.haifu.application.MyApplication;
import com.ixderio.haifu.haifu.application.login.LoginActivity;
import com.ixderio.haifu.haifu.application.login.LoginService;
import com.ixderio.haifu.haifu.application.main.MainActivity;
import com.ixderio.haifu.haifu.base.component.http.bean.RoleFunctionBean;
import com.ixderio.haifu.haifu.base.component.utils.ConstraintUtils;
import com.ixderio.haifu.haifu.base.component.utils.InternetUtils;
import com.ixderio.haifu.haifu.base.component.utils.LogoutUtils;
import com.ixderio.haifu.haifu.base.component.utils.MyInfoUtils;
import com.ixderio.haifu.haifu.base.service.DownloadService;

import java.util.ArrayList;

import kr.co.namee.permissiongen.PermissionFail;
import kr.co.namee.permissiongen.PermissionGen;
import kr.co.namee.permissiongen.PermissionSuccess;

import qiu.niorgai.StatusBarCompat;

public class LaunchActivity extends AppCompatActivity {

    /**
     * Holds the Intent that onCreate uses to start DownloadService.
     */
    private Intent service;

    // 当其他线程发送handler请求时，handler.handleMessage方法执行相应的事件处理
    private Handler handler = new Handler() {

        // 当有消息发送出来的时候就执行Handler的这个方法
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Runs on the main thread, so every case may touch the UI. The handler is passed to
            // LoginService and LogoutUtils.logout, and besides the routing codes this class posts
            // it switches on 1000 to 1002, 1111, 200 and 201.
            switch (msg.what) {
                case 1000:
                    // msg.obj must be a String here; any other type makes this cast throw
                    // ClassCastException.
                    String errMsgLogout = (String) msg.obj;
                    ConstraintUtils.showMessageCenter(LaunchActivity.this, errMsgLogout);
                    break;
                case 1001:
                    LogoutUtils.logoutClearContent(LaunchActivity.this);
                    break;
                case 1002:
                    ConstraintUtils.showMessageCenter(LaunchActivity.this, "操作失败");
                    break;
                case 1111:
                    LogoutUtils.logout(LaunchActivity.this, handler);
                    break;
                case GET_DATA_SUCCESS:
                    // Unchecked cast: the sender must put an ArrayList<RoleFunctionBean> in
                    // msg.obj. The list is saved through MyInfoUtils before MainActivity is
                    // started.
                    ArrayList<RoleFunctionBean> list = (ArrayList<RoleFunctionBean>) msg.obj;
                    // 保存角色权限后进入系统主页
                    MyInfoUtils.getInstance(LaunchActivity.this).setDataList(MyInfoUtils.getInstance(LaunchActivity.this).getEditor(), "RoleFunctionBean", list);
                    startActivity(new Intent(LaunchActivity.this, MainActivity.class));
                    // Finishing removes the splash from the back stack, so Back from the next
                    // screen does not return here.
                    LaunchActivity.this.finish();
                    break;
                case GET_DATA_FAIL:
                    startLoginActivity();
                    break;
                case START_ACTIVITY:
                    startLoginActivity();
                    break;
                // MAIN_ACTIVITY and TOKEN_USEABLE share one path. The network is checked again
                // because up to a second has passed since doSomething checked it. When offline,
                // only a message is shown and no further routing message is posted.
                case MAIN_ACTIVITY:
                case TOKEN_USEABLE:
                    if (!InternetUtils.isNetworkConnected(LaunchActivity.this)) {
                        ConstraintUtils.showMessageCenter(LaunchActivity.this, "网络未连接");
                    } else {
                        LoginService mLoginService = new LoginService(LaunchActivity.this, handler);
                        mLoginService.getRoleFunction();
                    }
                    break;
            }
        }

    };

    /**
     * Routing codes posted by this class; 200 and 201 match the constants of the same names in
     * LoginActivity.
     */
    private static final int START_ACTIVITY = 1;

    private static final int MAIN_ACTIVITY = 2;

    private static final int GET_DATA_SUCCESS = 200;
    private static final int GET_DATA_FAIL = 201;
    private static final int TOKEN_USEABLE = 202;

    /**
     * An instance of android.content.Context
     */
    private Context context;

    /**
     * An instance of com.ixderio.haifu.haifu.base.component.utils.MyInfoUtils
     */
    private MyInfoUtils myInfoUtils;


    /**
     * An instance of SharedPreferences
     */
    private SharedPreferences sharedPreferences;

    /**
     * An instance of String
     */
    private String clientId;

    /**
     * the interactive instance of the getui
     */
    private PushManager pushManager;

    /**
     * Delay in milliseconds before any routing message fires, so the splash layout stays up for at
     * least one second.
     */
    private static final int UI_ANIMATION_DELAY = 1000;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch);
        StatusBarCompat.translucentStatusBar(this);
        StatusBarCompat.translucentStatusBar(this, true);
        MyApplication.getInstance().addActivity(this);
        context = this;
        myInfoUtils = MyInfoUtils.getInstance(context);
        sharedPreferences = myInfoUtils.getMySharedPreferences();
        // 启动下载服务
        service = new Intent(getApplicationContext(), DownloadService.class);
        startService(service);
        getPermission();
    }

    //权限拒绝时的提示
    int permissionDenyCount = 0;
    /**
     * Tied to getPermission by requestCode 1011. Trace: the first denial (count 0) shows nothing,
     * raises the count to 1 and asks again. The second denial shows the first toast, raises the
     * count to 2 and asks again. The third shows both toasts and finishes, so the user sees at
     * most three requests.
     */
    @PermissionFail(requestCode = 1011)
    public void doFailSomething() {
        if (permissionDenyCount > 0){
            Toast toast = Toast.makeText(LaunchActivity.this, "请授予软件必要权限", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
        if (permissionDenyCount >= 2){
            Toast toast = Toast.makeText(LaunchActivity.this, "缺少必要权限，请在权限管理中授予", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            finish();
        }else{
            permissionDenyCount++;
            getPermission();
        }
    }

    //权限允许时的方法调用
    @PermissionSuccess(requestCode = 1011)
    public void doSomething() {
        // 延迟一秒跳到主界面或者登录界面
        // token失去或者没有登陆时，跳转到登录界面
        if (getToken().equals("none")) {
            // Reached only after all three permissions are granted. getToken yields "none" when no
            // token is saved, which sends the user to login; a saved token while offline also goes
            // to login.
            handler.sendEmptyMessageDelayed(START_ACTIVITY, UI_ANIMATION_DELAY);
        } else {
            if (!InternetUtils.isNetworkConnected(this)) {
                ConstraintUtils.showMessageCenter(this, "网络未连接");
                handler.sendEmptyMessageDelayed(START_ACTIVITY, UI_ANIMATION_DELAY);
            } else {
                // 已经登录，进入系统主页
                handler.sendEmptyMessageDelayed(MAIN_ACTIVITY, UI_ANIMATION_DELAY);
            }
        }
    }

    /**
     * 获取权限
     */
    private void getPermission() {
        // Results return through onRequestPermissionsResult, which must forward to PermissionGen
        // for the annotated methods to run.
        PermissionGen.with(LaunchActivity.this)
                .addRequestCode(1011)
                .permissions(Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.CAMERA,
                    Manifest.permission.READ_PHONE_STATE)
                .request();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        PermissionGen.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    /**
     * 获取登陆成功后保存的token
     */
    private String getToken() {
        MyInfoUtils my = MyInfoUtils.getInstance(this);
        SharedPreferences commIninfo = my.getMySharedPreferences();
        // "none" is the default when the key is absent; doSomething compares against exactly this
        // string, so both must change together.
        return commIninfo.getString("token", "none");
    }

    /**
     * 跳转到登录界面
     */
    private void startLoginActivity() {
        // Also used for GET_DATA_FAIL, so a failed role-function fetch with a saved token still
        // lands on the login screen.
        startActivity(new Intent(LaunchActivity.this, LoginActivity.class));
        LaunchActivity.this.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A delayed start that has not fired yet is dropped once the user has left this screen.
        handler.removeCallbacksAndMessages(null);
    }

}
