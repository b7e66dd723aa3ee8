/*
 * Login screen: restores a remembered account, validates the typed account and password, and sends
 * them with a push client id and a fresh random device code to the login endpoint. After a
 * successful login the handler runs setComponent on a worker thread. Its result posts 6 to run
 * setMyselfInfo, whose result posts 4 to fetch role functions through LoginService;
 * GET_DATA_SUCCESS then stores the list and opens MainActivity. Failure codes 3, 5 and 7 hide the
 * loading view and clear stored preferences. Worker threads never touch views; they only post
 * codes to the handler, which runs on the main thread.
 */
package com.ixderio.haifu.haifu.application.login;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.igexin.sdk.PushManager;
import com.ixderio.haifu.haifu.R;
import com.ixderio.haifu.haifu.application.MyApplication;
import com.ixderio.haifu.haifu.application.forgetpassword.ForgotPasswordStepOneActivity;
import com.ixderio.haifu.haifu.application.main.MainActivity;
import com.ixderio.haifu.haifu.base.component.getui.PushIntentService;
import com.ixderio.haifu.haifu.base.component.getui.PushService;
import com.ixderio.haifu.haifu.base.component.http.bean.RoleFunctionBean;
import com.ixderio.haifu.haifu.base.component.http.response.ResponsToken;
import com.ixderio.haifu.haifu.base.component.utils.AESUtils;
import com.ixderio.haifu.haifu.base.component.utils.AccountUtils;
import com.ixderio.haifu.haifu.base.component.utils.CommonUtils;
import com.ixderio.haifu.haifu.base.component.utils.ConstraintUtils;
import com.ixderio.haifu.haifu.base.component.utils.InternetUtils;
import com.ixderio.haifu.haifu.base.component.utils.LoadingUtil;
import com.ixderio.haifu.haifu.base.component.utils.MyInfoUtils;
import com.ixderio.haifu.haifu.base.component.utils.RetrofitUtil;
import com.ixderio.haifu.haifu.base.service.ComponentService;
import com.ixderio.haifu.haifu.base.service.MySelfDetialService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import qiu.niorgai.StatusBarCompat;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginActivity extends AppCompatActivity {

    private GoogleApiClient client;

    /**
     * An instance of android.content.Context
     */
    private Context context;

    /**
     * An instance of android.widget.EditText
     */
    private EditText account;

    /**
     * An instance of android.widget.EditText
     */
    private EditText password;

    /**
     * 记住密码
     */
    private CheckBox cbRememberPwd;
    /**
     * An instance of android.widget.LinearLayout
     */
    private LinearLayout progressBar;

    /**
     * An inatance of String
     */
    private String user;

    /**
     * An instance of String
     */
    private String pwd;

    /**
     * An instance of com.ixderio.haifu.haifu.base.component.utils.MyInfoUtils
     */

    private MyInfoUtils myInfoUtils;
    private CommonUtils comInfoUtils;
    private AccountUtils accountUtils;

    private ImageView loadingImageView;

    /**
     * An instance of SharedPreferences
     */
    private SharedPreferences sharedPreferences;
    /**
     * Store wiped at the start of every login attempt and on failure codes 5 and 7.
     */
    private SharedPreferences commonSharedPreferences;
    /**
     * Holds the remembered "user", encrypted "pwd" and "ischeck" entries, read by initAccount and
     * written after a successful login.
     */
    private SharedPreferences accountSharedPreferences;

    /**
     * An instance of String
     */
    private String clientId;

    /**
     * the interactive instance of the getui
     */
    private PushManager pushManager;

    private final static int GET_DATA_SUCCESS = 200;
    private final static int GET_DATA_FAIL = 201;
    /**
     * These URLs are built once when the class loads, so the base URL returned then is used for
     * every later request from this class.
     */
    private static String BASE_URL = InternetUtils.getBaseUrl();
    /**
     * Passed as the key to both AESUtils.encrypt and AESUtils.decrypt; a stored password can only
     * be read back with the same value.
     */
    private static final String pwdAES = "pwdAES";//账号密码加解密
    private static String URL_COMPONENT = BASE_URL + "/main/componentList";

    /* 查询个人信息 */
    private static String URL_SEACHER_MY_DETAILS = BASE_URL
            + "/main/app/search-my-details";

    /*登录*/
    private static String url = BASE_URL + "/main/app/login";

    /**
     * Set false by okEvent and back to true by a background thread after 2000 ms, so taps inside
     * that window are ignored.
     */
    boolean flagClick = true;   // 防止重复点击，2秒后恢复
    /**
     * The message codes form the login chain: 2 after the login call succeeds, 6 after the
     * component list loads, 4 after personal details load, then GET_DATA_SUCCESS from the
     * role-function step. Codes 3, 5 and 7 end the chain on failure.
     */
    private Handler handler = new Handler() {

        // 当有消息发送出来的时候就执行Handler的这个方法
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case GET_DATA_SUCCESS:
                    // msg.obj must be an ArrayList<RoleFunctionBean>. It is saved under
                    // "RoleFunctionBean" before MainActivity starts, and
                    // FLAG_ACTIVITY_NO_ANIMATION suppresses the transition.
                    ArrayList<RoleFunctionBean> list = (ArrayList<RoleFunctionBean>) msg.obj;
                    // 保存角色权限后进入系统主页
                    MyInfoUtils.getInstance(LoginActivity.this).setDataList(MyInfoUtils.getInstance(LoginActivity.this).getEditor(), "RoleFunctionBean", list);
                    Intent intent = new Intent(context, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent);
                    LoginActivity.this.finish();
                    break;
                case 2:
                    setComponent();
                    break;
                case 3:
                    loadingHide();
                    // The server rejected the credentials, so the personal store and the
                    // remembered account are both removed.
                    sharedPreferences.edit().clear().commit();
                    clearAccount();
                    break;
                case 4:
                    loadingHide();
                    // The network is checked again because the chain has made two requests since
                    // okEvent checked it. When offline, only a message is shown and the user stays
                    // on this screen.
                    if (!InternetUtils.isNetworkConnected(LoginActivity.this)) {
                        ConstraintUtils.showMessageCenter(LoginActivity.this, "网络未连接");
                    } else {
                        LoginService mLoginService = new LoginService(LoginActivity.this, handler);
                        mLoginService.getRoleFunction();
                    }
                    break;
                case 5:
                    loadingHide();
                    commonSharedPreferences.edit().clear().commit();
                    break;
                case 6:
                    setMyselfInfo();
                    break;
                case 7:
                    loadingHide();
                    commonSharedPreferences.edit().clear().commit();
                    break;
                case 1003:
                    // msg.obj must be a String for this cast.
                    String errMsg = (String) msg.obj;

                    ConstraintUtils.showMessageCenter(LoginActivity.this, errMsg);
                    break;
            }
        }
    };

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        StatusBarCompat.translucentStatusBar(this);
        StatusBarCompat.translucentStatusBar(this, true);
        MyApplication.getInstance().addActivity(this);

        progressBar = findViewById(R.id.progress_bar);
        account = findViewById(R.id.account);
        account.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
        cbRememberPwd = findViewById(R.id.cb_remember_pwd);

        password = findViewById(R.id.password);

        loadingImageView = findViewById(R.id.iv_loading);

        context = this;
        myInfoUtils = MyInfoUtils.getInstance(context);
        comInfoUtils = CommonUtils.getInstance(context);
        accountUtils = AccountUtils.getInstance(context);
        sharedPreferences = myInfoUtils.getMySharedPreferences();
        commonSharedPreferences = comInfoUtils.getMySharedPreferences();
        accountSharedPreferences = accountUtils.getMySharedPreferences();
        // Runs after the views and the account store are assigned, because it writes into both
        // EditTexts and the checkbox.
        initAccount();
    }

    /**
     * get the client id of the device
     */
    private void getClientId() {
        // get the client id of the device 检查是否已保存clientId,不存在则第一次获取clientId
        if (sharedPreferences.getString("clientId", "null").equals("null")) {
            // init the PushService of the getui
            PushManager.getInstance().registerPushIntentService(
                    getApplicationContext(), PushIntentService.class);
            // init the instance of the PushService
            PushManager.getInstance().initialize(getApplicationContext(),
                    PushService.class);
            // The registration branch runs whenever no clientId is stored, since the default is
            // the literal string "null", not Java null. okEvent clears sharedPreferences right
            // after calling this method, so the field clientId is what carries the id into login.
            pushManager = PushManager.getInstance();
            clientId = pushManager.getClientid(this);
            int i = 0;
            // The id may not be ready right after initialize, so getClientid is called at most 100
            // more times. clientId can still be null afterwards. If so, putString with null
            // removes the key and the next call registers again.
            while (clientId == null && i < 100) {
                i++;
                clientId = pushManager.getClientid(this);
            }
            // 将clientId存入手机
            sharedPreferences.edit().putString("clientId", clientId).commit();
        } else {
            clientId = sharedPreferences.getString("clientId", "null"); // 取得手机中存储的clientId
        }
    }
    //界面跳转时初始化账号密码
    private void initAccount() {
        // Empty defaults leave the fields blank on a first run; a password that fails to decrypt
        // comes back as "" and fills the field with nothing.
        String user = accountSharedPreferences.getString("user", "");
        String pwd = accountSharedPreferences.getString("pwd", "");
        boolean ischeck = accountSharedPreferences.getBoolean("ischeck", false);
        if (!TextUtils.isEmpty(user)) {
            account.setText(user);
        }
        if (!TextUtils.isEmpty(pwd)) {
            String pwdNoAes = decryptPassword(pwd);
            password.setText(pwdNoAes);
        }
        if (ischeck) {
            cbRememberPwd.setChecked(true);
        }
    }

    public void fogetPassword(View view) {
        String user = account.getText().toString().trim();
        // Passes the trimmed account text, possibly empty, as the "account" extra.
        Intent intent = new Intent(context, ForgotPasswordStepOneActivity.class);
        intent.putExtra("account", user);
        startActivity(intent);
    }

    protected void onStart() {
        super.onStart();
    }

    public void loadingShow() {
        // Starts the LoadingUtil animation on loadingImageView and shows the overlay; loadingHide
        // only hides the overlay.
        LoadingUtil.loadingShow(this, loadingImageView);
        progressBar.setVisibility(View.VISIBLE);
    }

    public void loadingHide() {
        progressBar.setVisibility(View.GONE);
    }

    private String getMyUUID() {
        // A new random id is made on every login attempt and saved as "macCode". It is written
        // after okEvent clears the same store, so it survives into the following steps.
        UUID uuid = UUID.randomUUID();
        String uniqueId = uuid.toString();
        Log.d("debug", "----->UUID" + uuid);
        sharedPreferences.edit().putString("macCode", uniqueId).commit();
        return uniqueId;
    }

    public boolean isNetworkConnected() {
        ConnectivityManager mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, which counts as not
        // connected.
        if (mNetworkInfo != null) {
            return mNetworkInfo.isAvailable();
        }
        return false;
    }

    /**
     * 登录事件的逻辑处理
     */
    public void okEvent(View view) {
        //每次点击前都要确定一下getClientid得到的值
        getClientId();
        // getClientId above runs before this double-tap check, so even ignored taps may register
        // the push service and read the client id.
        if (flagClick) {
            flagClick = false;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(2000);
                        flagClick = true;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
            if (!isNetworkConnected()) {
                Toast tt = Toast.makeText(context, "网络未连接", Toast.LENGTH_SHORT);
                tt.setGravity(Gravity.CENTER, 0, 0);
                tt.show();
            } else {
                // clear the information of user last time和项目信息
                commonSharedPreferences.edit().clear().commit();
                // Both stores are cleared before validation, so input that then fails the checks
                // has still removed the previous user's data.
                sharedPreferences.edit().clear().commit();
                loadingShow();
                user = account.getText().toString().trim();
                pwd = password.getText().toString().trim();
                // get the values from the text view 判断检验通过
                if (testUserName(user) && testPassword(pwd)) {
                    // Reached only when both checks pass. && short-circuits, so for account
                    // "abcdef" only the account message appears and the password is not checked.
                    String macCode = getMyUUID();
                    login(user, pwd, clientId, macCode);
                } else
                    loadingHide();
            }
        }

    }

    private boolean testPassword(String pwd) {
        boolean flag = false;
        // Lookaheads reject all-digit and all-letter strings; the class allows only ASCII letters
        // and digits, 6 to 16 long. "abc123" passes, "123456" and "abcdef" fail, and "abc12" fails
        // on length.
        Pattern p1 = Pattern.compile("^(?![0-9]+$)(?![a-zA-Z]+$)[0-9A-Za-z]{6,16}$");
        Matcher m1 = p1.matcher(pwd);
        // Empty input gets its own message instead of the combination message.
        if (!pwd.isEmpty()) {
            boolean rs = m1.matches();
            if (rs) {
                flag = true;
            } else
                ConstraintUtils.showMessageCenter(LoginActivity.this, "请输入6-16位字母+数字组合的密码");
        } else {
            ConstraintUtils.showMessageCenter(LoginActivity.this, "密码不能为空");
        }
        return flag;
    }

    private boolean testUserName(String user) {
        boolean flag = false;
        if (TextUtils.isEmpty(user)) {
            ConstraintUtils.showMessageCenter(LoginActivity.this, "账号不能为空");
        } else {
            // Same rule as testPassword, written as three matches: first length and characters,
            // then rejecting all letters or all digits. "user01" passes; "useruser" fails.
            if (user.matches("^[a-zA-Z\\d]{6,16}$")) {
                if (!(user.matches("^[a-zA-Z]{6,16}$") || user.matches("^[\\d]{6,16}$")))
                    flag = true;
                else
                    ConstraintUtils.showMessageCenter(LoginActivity.this, "请输入6-16位字母+数字组合的账户");
            } else
                ConstraintUtils.showMessageCenter(LoginActivity.this, "请输入6-16位字母+数字组合的账户");
        }
        return flag;
    }

    /**
     * send user information to the server and the server get the role function
     * return the result 登录成功获取组件权限
     */
    private void setMyselfInfo() {
        // The worker thread blocks on the request. A true result posts 4; false or an IOException
        // posts 5. Without a stored token nothing runs and no message is posted.
        final String token = sharedPreferences.getString("token", "null");
        if (!token.equals("null")) {
            final MySelfDetialService myInfo = new MySelfDetialService(context);
            new Thread() {
                public void run() {
                    super.run();
                    try {
                        boolean is = myInfo.setMsg(URL_SEACHER_MY_DETAILS, token);
                        if (is) {
                            // can sign in
                            handler.sendEmptyMessage(4);
                        } else {
                            // can't sign in
                            handler.sendEmptyMessage(5);
                        }
                    } catch (IOException e1) {
                        e1.printStackTrace();
                        handler.sendEmptyMessage(5);
                    }
                }
            }.start();
        }
    }

    /**
     * send user information to the server and the server get the component list
     * return the result
     */
    private void setComponent() {
        // Same pattern as setMyselfInfo: true posts 6, false or an IOException posts 7, and a
        // missing token means nothing is posted.
        final String token = sharedPreferences.getString("token", "null");
        if (!token.equals("null")) {
            final ComponentService componentService = new ComponentService(
                    context);
            new Thread() {
                public void run() {
                    super.run();
                    try {
                        boolean is = componentService.setMsg(URL_COMPONENT,
                                token);
                        if (is) {
                            handler.sendEmptyMessage(6);
                        } else {
                            handler.sendEmptyMessage(7);
                        }
                    } catch (IOException e1) {
                        e1.printStackTrace();
                        handler.sendEmptyMessage(7);
                    }
                }
            }.start();
        }
    }

    /**
     * 登录方法，用户名，密码，Clientid,macCode，1－android，2－IOS
     */
    private void login(final String user, final String pwd, String clientId, String macCode) {
        System.out.println("aaa" + clientId);
        // Form fields sent to appLogin; "cid" may be null when no push client id was obtained.
        Map<String, String> map = new HashMap<String, String>();
        map.put("username", user);
        map.put("password", pwd);
        map.put("cid", clientId);
        map.put("macCode", macCode);
        map.put("deviceType", "1");
        // Retrofit delivers enqueue callbacks on the Android main thread, so the checkbox and
        // message helpers are used here directly.
        RetrofitUtil.createHttpApiInstance().appLogin(map).enqueue(new Callback<ResponsToken>() {
            @Override
            public void onResponse(Call<ResponsToken> call, Response<ResponsToken> response) {
                if (response.isSuccessful()) {
                    ResponsToken data = response.body();
                    if (data.success) {
                        String token = data.data;
                        // save the token information to the sharedPreferences
                        MyInfoUtils my = MyInfoUtils.getInstance(LoginActivity.this);
                        SharedPreferences.Editor edit = my.getEditor();
                        edit.putString("token", token);
                        edit.commit();
                        // The remembered account is cleared first, then rebuilt. When checked, it
                        // stores user, the encrypted pwd and ischeck true. When unchecked, it
                        // keeps only user and ischeck false, so a previously saved password is
                        // gone.
                        clearAccount();
                        if (cbRememberPwd.isChecked()) {
                            saveAccount("user", user);
                            String pwdForAES = encryptPassword(pwd);
                            saveAccount("pwd", pwdForAES);
                            saveAccount("ischeck", true);
                        } else {
                            saveAccount("ischeck", false);
                            saveAccount("user", user);
                        }
                        handler.sendEmptyMessage(2);
                        ConstraintUtils.showMessageCenter(LoginActivity.this, "登录成功");
                    } else {
                        String errMsg = "";
                        try {
                            // A missing err_msg falls back to the default message.
                            errMsg = data.err_msg == null ? "密码错误" : data.err_msg;
                        } catch (Exception e) {
                            errMsg = "密码错误";
                        }

                        handler.sendEmptyMessage(3);
                        ConstraintUtils.showMessageCenter(LoginActivity.this, errMsg);
                    }
                } else {
                    // A non-2xx HTTP status and a transport failure both post code 5 and show the
                    // same generic message.
                    handler.sendEmptyMessage(5);
                    ConstraintUtils.showMessageCenter(LoginActivity.this, "操作失败");
                }
            }

            @Override
            public void onFailure(Call<ResponsToken> call, Throwable t) {
                System.out.println(t);
                handler.sendEmptyMessage(5);
                ConstraintUtils.showMessageCenter(LoginActivity.this, "操作失败");
            }
        });

    }

    /**
     * commit writes synchronously, so the value is stored before the next handler step runs.
     */
    private void saveAccount(String k, String v) {
        accountSharedPreferences.edit().putString(k, v).commit();
    }

    private void saveAccount(String k, boolean v) {
        accountSharedPreferences.edit().putBoolean(k, v).commit();
    }

    /**
     * Three separate commits remove the keys one by one.
     */
    private void clearAccount() {
        accountSharedPreferences.edit().remove("user").commit();
        accountSharedPreferences.edit().remove("pwd").commit();
        accountSharedPreferences.edit().remove("ischeck").commit();
    }

    /**
     * Any exception yields "", which initAccount then treats as no saved password.
     */
    public String encryptPassword(String s) {
        String string = null;
        try {
            string = AESUtils.encrypt(s, pwdAES);
        } catch (Exception e) {
            e.printStackTrace();
            string = "";
        }
        return string;
    }

    public String decryptPassword(String s) {
        // Errors yield "", so a stored value that cannot be decrypted fills the password field
        // with nothing.
        String string = null;
        try {
            string = AESUtils.decrypt(s, pwdAES);
        } catch (Exception e) {
            e.printStackTrace();
            string = "";
        }
        return string;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
