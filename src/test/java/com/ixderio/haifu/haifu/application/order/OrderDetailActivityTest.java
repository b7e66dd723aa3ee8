package com.ixderio.haifu.haifu.application.order;

import static com.ixderio.haifu.haifu.TestSupport.await;
import static com.ixderio.haifu.haifu.TestSupport.PRINTER;
import static com.ixderio.haifu.haifu.TestSupport.loginAs;
import static com.ixderio.haifu.haifu.TestSupport.socket;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ixderio.haifu.haifu.R;
import com.ixderio.haifu.haifu.TestSupport;
import com.ixderio.haifu.haifu.application.login.LoginActivity;
import com.ixderio.haifu.haifu.base.component.utils.AccountUtils;
import com.ixderio.haifu.haifu.base.component.utils.InternetUtils;
import com.ixderio.haifu.haifu.base.component.utils.MyInfoUtils;
import com.ixderio.haifu.haifu.base.component.zbar.BackScanActivity;
import com.ixderio.haifu.haifu.base.component.zxingbarcode.CreateBarCode;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PipedInputStream;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.function.IntPredicate;
import java.util.function.Predicate;

import woyou.aidlservice.jiuiv5.IWoyouService;

@RunWith(RobolectricTestRunner.class)
public class OrderDetailActivityTest {
    static final String[] STATUS = {"待支付", "支付成功", "支付失败（已撤销）", "已退款", "支付失败", "已退款(部分退款)", "支付失败（已关闭）"};
    static final Map<String, String> PATH = Map.of("owner001", "/order/app/order-list|/order/app/info",
            "manager01", "/order/app/store-order-list|/order/app/store-info", "clerk0001", "/order/app/clerk-order-list|/order/app/clerk-info");

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    @Before
    public void setUp() {
        TestSupport.startServer();
        shadowOf(app()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.CAMERA);
    }

    /** Logs the user in and returns the detail (orderInfoDto) of their oldest order whose status passes. */
    static JSONObject order(String user, IntPredicate status) throws Exception {
        Map<String, String> form = new HashMap<>();
        form.put("token", loginAs(user));
        form.put("pageSize", "50");
        String[] path = PATH.get(user).split("\\|");
        JSONArray list = new JSONObject(InternetUtils.post(InternetUtils.getBaseUrl() + path[0], form)).getJSONArray("data");
        for (int i = list.length() - 1; i >= 0; i--) {
            if (status.test(list.getJSONObject(i).getInt("status"))) {
                form.put("orderNumber", list.getJSONObject(i).getString("orderNumber"));
                return new JSONObject(InternetUtils.post(InternetUtils.getBaseUrl() + path[1], form))
                        .getJSONObject("data").getJSONObject("orderInfoDto");
            }
        }
        throw new AssertionError("no such order");
    }

    static OrderDetailActivity open(String number) throws Exception {
        Intent intent = new Intent(app(), OrderDetailActivity.class).putExtra("orderNumber", number);
        OrderDetailActivity a = Robolectric.buildActivity(OrderDetailActivity.class, intent).setup().get();
        await(() -> text(a, R.id.order_number).equals(number) && a.findViewById(R.id.btn_edit).isEnabled());
        return a;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static SharedPreferences.Editor account() {
        return AccountUtils.getInstance(app()).getEditor();
    }

    /** Binds the Bluetooth printer: one copy per print unless told, 2 s between copies. */
    static void bindPrinter(int count) {
        shadowOf(app()).declareActionUnbindable("woyou.aidlservice.jiuiv5.IWoyouService");
        account().putString("deviceAddress", PRINTER).putInt("printCount", count).putInt("printDelayTime", 0).commit();
    }

    /** What reached the Bluetooth printer (GBK), read until done(text); then waits for the disconnect. */
    static String printed(Predicate<String> done) throws Exception {
        BluetoothSocket socket = socket();
        PipedInputStream in = shadowOf(socket).getOutputStreamSink();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        await(() -> {
            try {
                while (in.available() > 0) {
                    out.write(in.read());
                }
                return done.test(out.toString("GBK"));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        await(() -> !socket.isConnected());
        return out.toString("GBK");
    }

    /** The digits that the first bar code command (GS k 0x49 0x0e "{C", 12 bytes of two digits) carries. */
    static String barCode(String out) {
        int at = out.indexOf("\u001dkI\u000e{C") + 6;
        StringBuilder digits = new StringBuilder();
        for (int i = at; at > 5 && i < Math.min(at + 12, out.length()); i++) {
            digits.append(String.format("%02d", (int) out.charAt(i)));
        }
        return digits.toString();
    }

    /** Types into the shown dialog's field and presses 确定. */
    static void answer(String text) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        field(dialog.getWindow().getDecorView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static EditText field(View v) {
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText e = field(((ViewGroup) v).getChildAt(i));
            if (e != null) {
                return e;
            }
        }
        return v instanceof EditText ? (EditText) v : null;
    }

    @Test
    public void showsTheOrderPerRoleAndSendsLoggedOutUsersToLogin() throws Exception {
        shadowOf(app()).declareActionUnbindable("woyou.aidlservice.jiuiv5.IWoyouService");
        for (String user : PATH.keySet()) {
            JSONObject o = order(user, s -> s == 5);
            OrderDetailActivity a = open(o.getString("orderNumber"));
            assertEquals(o.getString("orderAmount"), text(a, R.id.order_amount));
            assertEquals(STATUS[5], text(a, R.id.order_status));
            assertEquals(o.getString("storeName"), text(a, R.id.store_name));
            assertEquals(o.getString("realname"), text(a, R.id.sale_money));
            assertEquals(new String[]{"微信", "支付宝", "银行卡"}[o.getInt("type")], text(a, R.id.iv_qrcode_num));
            assertEquals(o.getString("payTime"), text(a, R.id.pay_time));
            assertEquals(o.getString("createTime"), text(a, R.id.create_time));
            assertEquals(o.getString("sumRefundAmount"), text(a, R.id.return_money));
            assertFalse(text(a, R.id.pay_terminal).isEmpty());
            assertEquals(user.startsWith("clerk") ? View.GONE : View.VISIBLE, a.findViewById(R.id.btn_back).getVisibility());
        }
        MyInfoUtils.getInstance(app()).getEditor().putString("token", "expired").commit();
        OrderDetailActivity dead = Robolectric.buildActivity(OrderDetailActivity.class).setup().get();
        await(() -> shadowOf(dead).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(dead).getNextStartedActivity().getComponent().getClassName());
        assertTrue(dead.isFinishing());
        assertEquals("null", MyInfoUtils.getInstance(app()).getMySharedPreferences().getString("token", "null"));
        OrderDetailActivity none = Robolectric.buildActivity(OrderDetailActivity.class).setup().get();
        assertEquals(LoginActivity.class.getName(), shadowOf(none).getNextStartedActivity().getComponent().getClassName());
        assertTrue(none.isFinishing());
    }

    @Test
    public void printsOverBluetoothAndSaysWhyNot() throws Exception {
        String number = order("owner001", s -> s == 1).getString("orderNumber");
        shadowOf(app()).declareActionUnbindable("woyou.aidlservice.jiuiv5.IWoyouService");
        ConnectivityManager manager = app().getSystemService(ConnectivityManager.class);
        android.net.NetworkInfo network = manager.getActiveNetworkInfo();
        shadowOf(manager).setActiveNetworkInfo(null);
        Intent intent = new Intent(app(), OrderDetailActivity.class).putExtra("orderNumber", number);
        click(Robolectric.buildActivity(OrderDetailActivity.class, intent).setup().get(), R.id.btn_funcotion);
        assertEquals("网络未连接", ShadowToast.getTextOfLatestToast());
        shadowOf(manager).setActiveNetworkInfo(network);
        click(open(number), R.id.btn_funcotion);
        assertEquals("请到打印机界面设置打印机", ShadowToast.getTextOfLatestToast());
        bindPrinter(1);
        account().putBoolean("isPrinterOpenCurrent", false).commit();
        click(open(number), R.id.btn_funcotion);
        assertEquals("打印开关未打开，请打开打印机", ShadowToast.getTextOfLatestToast());
        account().putBoolean("isPrinterOpenCurrent", true).commit();
        click(open(number), R.id.btn_funcotion);
        String out = printed(s -> barCode(s).length() == 24);
        assertTrue(out, out.contains("付款凭证") && out.contains(number));
        assertEquals(number, barCode(out));
        shadowOf(socket()).setConnectException(new java.io.IOException("off"));
        click(open(number), R.id.btn_funcotion);
        await(() -> "连接打印机失败，请检查打印机！".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void printsOnSunmiTheReceiptThatTheStatusCallsFor() throws Exception {
        TestSupport.Sunmi sunmi = new TestSupport.Sunmi();
        for (int status : new int[]{1, 3}) {
            JSONObject o = order("owner001", s -> s == status);
            sunmi.text.setLength(0);
            click(open(o.getString("orderNumber")), R.id.btn_funcotion);
            await(() -> sunmi.text.indexOf("凭证") >= 0);
            String title = status == 1 ? "付款凭证" : "退款凭证";
            assertTrue(status + ": " + sunmi.text, sunmi.text.indexOf(title) >= 0 && sunmi.text.indexOf(o.getString("orderNumber")) >= 0);
        }
        assertEquals(1, sunmi.bitmaps.size());
    }

    @Test
    public void refundsWithinWhatIsLeftAndPrintsTheRefundReceipt() throws Exception {
        JSONObject o = order("manager01", s -> s == 1);
        BigDecimal amount = new BigDecimal(o.getString("orderAmount"));
        bindPrinter(1);
        OrderDetailActivity a = open(o.getString("orderNumber"));
        click(a, R.id.btn_back);
        answer("");
        assertEquals("请输入退款金额", ShadowToast.getTextOfLatestToast());
        answer("0");
        assertEquals("退款金额必须大于0", ShadowToast.getTextOfLatestToast());
        answer("0.01");
        await(() -> text(a, R.id.order_status).equals(STATUS[5]) && text(a, R.id.return_money).equals("0.01"));
        String out = printed(s -> s.contains("RMB：0.01"));
        assertTrue(out, out.contains("退款凭证") && out.contains("本次退款"));
        account().putBoolean("isBackPrinterOpenCurrent", false).commit();
        click(a, R.id.btn_back);
        answer(amount.toPlainString());
        assertEquals("退款金额不能大于可退金额", ShadowToast.getTextOfLatestToast());
        answer(amount.subtract(new BigDecimal("0.01")).toPlainString());
        await(() -> text(a, R.id.order_status).equals(STATUS[3]));
        assertEquals(o.getString("orderAmount"), text(a, R.id.return_money));
        assertFalse(a.findViewById(R.id.btn_back).isEnabled());
    }

    @Test
    public void editsTheNoteWithAndWithoutAHandler() throws Exception {
        shadowOf(app()).declareActionUnbindable("woyou.aidlservice.jiuiv5.IWoyouService");
        for (String user : new String[]{"manager01", "clerk0001"}) {
            JSONObject o = order(user, s -> s == 1);
            OrderDetailActivity a = open(o.getString("orderNumber"));
            click(a, R.id.btn_edit);
            assertEquals(o.getString("note"), field(ShadowDialog.getLatestDialog().getWindow().getDecorView()).getText().toString());
            answer("备注" + user);
            await(() -> text(a, R.id.order_msg).equals("备注" + user));
            assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
            assertEquals("备注" + user, order(user, s -> s == 1).getString("note"));
        }
    }

    @Test
    public void scanningAnOrdersBarCodeOpensItsDetail() throws Exception {
        String number = order("owner001", s -> s == 1).getString("orderNumber");
        BackScanActivity a = Robolectric.buildActivity(BackScanActivity.class).setup().get();
        Bitmap bar = new CreateBarCode().getBarcodeMap(number);
        int w = bar.getWidth(), h = bar.getHeight();
        Camera camera = Camera.open();
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(w, h);
        camera.setParameters(parameters);
        byte[] frame = new byte[w * h * 3 / 2];
        java.util.Arrays.fill(frame, (byte) 128);
        a.onPreviewFrame(frame, camera);
        assertNull(shadowOf(a).getNextStartedActivity());
        for (int i = 0; i < w * h; i++) {
            frame[i] = (byte) Color.red(bar.getPixel(i % w, i / w));
        }
        a.onPreviewFrame(frame, camera);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(OrderDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(number, next.getStringExtra("orderNumber"));
        assertTrue(a.isFinishing());
    }
}
