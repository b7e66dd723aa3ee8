/*
 * Covers LoginActivity's okEvent. Field checks run on the device before any request. A server
 * rejection shows the server's message. An error status and an unreachable host both end loading
 * with a generic failure. A successful login stores the token, role type, merchant, store, name,
 * role functions and component list, then opens MainActivity. Remember-password refills the form
 * on the next visit.
 */
package com.ixderio.haifu.haifu.application.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.ixderio.haifu.haifu.R;
import com.ixderio.haifu.haifu.TestSupport;
import com.ixderio.haifu.haifu.application.main.MainActivity;
import com.ixderio.haifu.haifu.application.main.orderlist.OrderFragment;
import com.ixderio.haifu.haifu.base.component.utils.CommonUtils;
import com.ixderio.haifu.haifu.base.component.utils.InternetUtils;
import com.ixderio.haifu.haifu.base.component.utils.MyInfoUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();

    private LoginActivity open() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /**
     * Each call builds a fresh activity, fills the fields and calls okEvent directly with a null
     * view.
     */
    private LoginActivity login(String user, String pwd, boolean remember) {
        LoginActivity activity = open();
        ((EditText) activity.findViewById(R.id.account)).setText(user);
        ((EditText) activity.findViewById(R.id.password)).setText(pwd);
        ((CheckBox) activity.findViewById(R.id.cb_remember_pwd)).setChecked(remember);
        activity.okEvent(null);
        return activity;
    }

    private void awaitToast(String text) throws Exception {
        TestSupport.await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void validationMessages() throws Exception {
        // No server is started, so these messages come from checks on the device, in order: empty
        // account, account format (the five-character "owner" fails), then empty password.
        login("", "abc12345", false);
        assertEquals("账号不能为空", ShadowToast.getTextOfLatestToast());
        login("owner", "abc12345", false);
        assertEquals("请输入6-16位字母+数字组合的账户", ShadowToast.getTextOfLatestToast());
        login("owner001", "", false);
        assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wrongPasswordShowsServerMessage() throws Exception {
        TestSupport.startServer();
        login("owner001", "abc99999", false);
        awaitToast("账号或密码错误");
    }

    @Test
    public void anErrorStatusOrNoServerEndsTheLoading() throws Exception {
        TestSupport.startServer();
        String base = InternetUtils.getBaseUrl();
        try {
            // The two failure modes are a path the server answers with an error status, and port
            // 1, where nothing listens; each login in the loop uses the base URL set just before
            // it.
            for (String url : new String[]{base + "/none", "http://127.0.0.1:1"}) {
                System.setProperty("haifu.baseUrl", url);
                LoginActivity activity = login("owner001", TestSupport.PASSWORD, false);
                TestSupport.await(() -> activity.findViewById(R.id.progress_bar).getVisibility() == View.GONE
                        && "操作失败".equals(ShadowToast.getTextOfLatestToast()));
            }
        } finally {
            // Restoring the URL in finally keeps later tests on the real server even when an await
            // fails.
            System.setProperty("haifu.baseUrl", base);
        }
    }

    @Test
    public void rightPasswordStoresEverythingOpensMainAndRemembers() throws Exception {
        TestSupport.startServer();
        // storeIdSelect is set to 2 beforehand to show that login resets it to -1.
        MyInfoUtils.getInstance(app).getEditor().putInt("storeIdSelect", 2).commit();
        LoginActivity activity = login("owner001", TestSupport.PASSWORD, true);
        TestSupport.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        SharedPreferences info = MyInfoUtils.getInstance(app).getMySharedPreferences();
        // The server issues 32-character tokens, and owner001 has role type 0 and no single store,
        // hence "全部门店".
        assertEquals(32, info.getString("token", "").length());
        assertEquals(0, info.getInt("type", -1));
        assertEquals("海富商户", info.getString("merchantName", null));
        assertEquals("全部门店", info.getString("storeName", null));
        assertEquals("张老板", info.getString("realname", null));
        assertEquals(-1, info.getInt("storeIdSelect", -1));
        assertTrue(info.getString("RoleFunctionBean", "").contains("/order/app/order-list"));
        assertTrue(CommonUtils.getInstance(app).getMySharedPreferences().getString("componentList", "").contains("订单"));

        // A new MainActivity, reading what login stored, shows the order list fragment in its
        // container.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof OrderFragment);

        // Because remember was checked, the next login screen has the account, password and
        // checkbox filled in.
        LoginActivity again = open();
        assertEquals("owner001", ((EditText) again.findViewById(R.id.account)).getText().toString());
        assertEquals(TestSupport.PASSWORD, ((EditText) again.findViewById(R.id.password)).getText().toString());
        assertTrue(((CheckBox) again.findViewById(R.id.cb_remember_pwd)).isChecked());
    }
}
