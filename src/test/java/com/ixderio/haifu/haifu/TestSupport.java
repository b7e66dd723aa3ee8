/*
 * Holds helpers shared by the Robolectric tests. startServer launches the local HTTP shop server,
 * and loginAs calls it itself, so a test can sign in as its first step. await alternates draining
 * the main looper with short sleeps, so work finished on background threads can post its results
 * before the condition is checked. socket gives tests the printer's shadow socket, and the nested
 * service stub records the text and bitmaps that the app prints through the printer AIDL
 * interface.
 */
package com.ixderio.haifu.haifu;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import com.ixderio.haifu.haifu.base.component.utils.AccountUtils;
import com.ixderio.haifu.haifu.base.component.utils.InternetUtils;
import com.ixderio.haifu.haifu.base.component.utils.MyInfoUtils;
import com.ixderio.haifu.haifu.base.service.MySelfDetialService;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import shopserver.ShopServer;

import woyou.aidlservice.jiuiv5.ICallback;
import woyou.aidlservice.jiuiv5.IWoyouService;

/** Starts the stand-in shop server and signs users in for the tests. */
public final class TestSupport {

    /**
     * Every test account is signed in with this password, both here and in the login screen tests.
     */
    public static final String PASSWORD = "abc12345";
    public static final String PRINTER = "00:11:22:33:44:55";

    private TestSupport() {
    }

    public static void startServer() {
        // The port comes from the haifu.serverPort system property, so the server and
        // InternetUtils.getBaseUrl must agree on it.
        ShopServer.start(Integer.getInteger("haifu.serverPort"));
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of a drain plus a 20 ms sleep, about ten seconds; the loop exits
        // early once the condition holds.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // A last drain and check after the loop lets a condition that becomes true on the final
        // drain pass; a condition that stays false fails with "timed out".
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
        // The login reply carries the token in its "data" field; a reply without it makes
        // getString throw and fails the test.
        String token = new JSONObject(InternetUtils.post(base + "/main/app/login", form)).getString("data");
        // commit writes synchronously, so the token is stored before the details request and
        // before any activity reads it.
        MyInfoUtils.getInstance(context).getEditor().putString("token", token).commit();
        // The details lookup uses the fresh token, and the test fails here if setMsg reports
        // false.
        assertTrue(new MySelfDetialService(context).setMsg(base + "/main/app/search-my-details", token));
        return token;
    }

    /** The Bluetooth printer's socket, as the app opens it. */
    public static BluetoothSocket socket() throws Exception {
        // Tests read the output sink of this socket, so its address and UUID must be the ones the
        // printing code connects with.
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(PRINTER)
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
    }

    /** The Sunmi printer service, recording what it is asked to print. */
    public static class Sunmi extends IWoyouService.Stub {
        /**
         * Both containers are thread-safe because the print calls may arrive on a different thread
         * from the one the test reads on.
         */
        public final StringBuffer text = new StringBuffer();
        public final List<Bitmap> bitmaps = Collections.synchronizedList(new ArrayList<>());

        public Sunmi() {
            // Overriding the model makes the app take its built-in printer path, the same override
            // sunmiHidesBluetoothSections uses.
            ShadowSystemProperties.override("ro.product.model", "V1");
            // One copy per job and no delay between copies, so each print request is recorded once
            // and at once.
            AccountUtils.getInstance(RuntimeEnvironment.getApplication()).getEditor().putInt("printCount", 1).putInt("printDelayTime", 0).commit();
            Intent intent = new Intent("woyou.aidlservice.jiuiv5.IWoyouService").setPackage("woyou.aidlservice.jiuiv5");
            // Binding to the printer service intent now returns this stub, so the app's print
            // calls land in text and bitmaps.
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName("woyou.aidlservice.jiuiv5", "woyou.aidlservice.jiuiv5.Service"), this);
        }

        /**
         * Alignment, raw data and line wraps are accepted but not recorded, so tests can only
         * assert on printed text and bitmaps.
         */
        public void setAlignment(int alignment, ICallback callback) {
        }

        public void printText(String s, ICallback callback) {
            text.append(s);
        }

        public void sendRAWData(byte[] data, ICallback callback) {
        }

        public void printBitmap(Bitmap bitmap, ICallback callback) {
            bitmaps.add(bitmap);
        }

        public void lineWrap(int n, ICallback callback) {
        }
    }
}
