package com.ixderio.haifu.haifu;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.ixderio.haifu.haifu.base.component.utils.InternetUtils;
import com.ixderio.haifu.haifu.base.component.utils.MyInfoUtils;
import com.ixderio.haifu.haifu.base.service.MySelfDetialService;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import shopserver.ShopServer;

/** Starts the stand-in shop server and signs users in for the tests. */
public final class TestSupport {

    public static final String PASSWORD = "abc12345";

    private TestSupport() {
    }

    public static void startServer() {
        ShopServer.start(Integer.getInteger("haifu.serverPort"));
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Logs in over HTTP and stores the token and the user's details as the login screen does. */
    public static String loginAs(String username) throws Exception {
        startServer();
        Context context = RuntimeEnvironment.getApplication();
        Map<String, String> form = new HashMap<>();
        form.put("username", username);
        form.put("password", PASSWORD);
        String base = InternetUtils.getBaseUrl();
        String token = new JSONObject(InternetUtils.post(base + "/main/app/login", form)).getString("data");
        MyInfoUtils.getInstance(context).getEditor().putString("token", token).commit();
        assertTrue(new MySelfDetialService(context).setMsg(base + "/main/app/search-my-details", token));
        return token;
    }
}
