/*
 * Robolectric tests of printing the day's takings from the order list's menu. Each test calls
 * open() first: it logs in as the owner, stores the printer preferences and builds MainActivity,
 * which sets the token, activity and (for Sunmi) sunmiPrinter fields that the other helpers read.
 * print() walks the menu and the totals popup. The text that reaches the Bluetooth socket stream
 * or the Sunmi fake is then checked by assertReceipt against totals fetched straight from the
 * server with the same token.
 */
package com.ixderio.haifu.haifu.application.main.orderlist;

import static com.ixderio.haifu.haifu.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.ixderio.haifu.haifu.R;
import com.ixderio.haifu.haifu.TestSupport;
import com.ixderio.haifu.haifu.application.bluetoothandprint.BluetoothActivity;
import com.ixderio.haifu.haifu.application.main.MainActivity;
import com.ixderio.haifu.haifu.base.component.utils.AccountUtils;
import com.ixderio.haifu.haifu.base.component.utils.InternetUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import woyou.aidlservice.jiuiv5.IWoyouService;

/** 打印流水 from the order list's menu: Bluetooth and Sunmi printers. */
@RunWith(RobolectricTestRunner.class)
public class PrintTakingsTest {

    /**
     * The Robolectric application, whose shadow also tracks popups, permissions and service
     * binding for these tests.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set only when open is called with sunmi true, so printOnSunmi must not run after open(false,
     * ...).
     */
    private TestSupport.Sunmi sunmiPrinter;
    private String token;
    private MainActivity activity;

    private void open(boolean sunmi, String address, boolean detail) throws Exception {
        token = TestSupport.loginAs("owner001");
        if (sunmi) {
            sunmiPrinter = new TestSupport.Sunmi();
        } else {
            // Robolectric's bindService fails for this action, so no Sunmi service connects and
            // only the Bluetooth path or its error toasts remain.
            shadowOf(app).declareActionUnbindable("woyou.aidlservice.jiuiv5.IWoyouService");
        }
        // Written with commit before the activity is built. A null address means no Bluetooth
        // printer is bound; one copy with no delay keeps each test to a single receipt.
        AccountUtils.getInstance(app).getEditor().putString("deviceAddress", address).putInt("printCount", 1)
                .putInt("printDelayTime", 0).putBoolean("isDetailPrinterOpenCurrent", detail).commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The initial load must finish before any click; the loading view turning GONE marks that.
        await(() -> activity.findViewById(R.id.lt_load_refresh).getVisibility() == View.GONE);
    }

    /** + menu, 打印流水, then 打印 in the totals popup, which it returns. */
    private View print() throws InterruptedException {
        activity.findViewById(R.id.iw_addview).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.tv_print).performClick();
        // Until the totals popup replaces the menu, the latest popup is still the menu, which has
        // no bn_ok; waiting for bn_ok makes sure the next line gets the totals popup.
        await(() -> shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.bn_ok) != null);
        View popup = shadowOf(app).getLatestPopupWindow().getContentView();
        popup.findViewById(R.id.bn_ok).performClick();
        return popup;
    }

    /**
     * Returns the response's data as a plain Object because it is a JSONObject for the statistics
     * path and a JSONArray for the list path; callers cast.
     */
    private Object server(String path) throws Exception {
        Map<String, String> form = new HashMap<>();
        form.put("token", token);
        return new JSONObject(InternetUtils.post(InternetUtils.getBaseUrl() + path, form)).get("data");
    }

    /** Today's totals as the server counts them; a line per order only with the detail on. */
    private void assertReceipt(String paper, boolean detail) throws Exception {
        JSONObject totals = (JSONObject) server("/order/app/print-statistics");
        String flat = paper.replaceAll("[ \u3000]", "");
        assertTrue(flat, flat.contains("海富商户") && flat.contains("打印人张老板") && flat.contains("completed"));
        // Concatenating a double gives Java's format, e.g. 0 gives "0.0" and 12.5 gives "12.5", so
        // the receipt must print amounts the same way.
        assertTrue(flat.contains("流水金额" + totals.getDouble("amount") + "元"));
        assertTrue(flat.contains("流水笔数" + totals.getInt("number") + "笔"));
        assertTrue(flat.contains("支付宝" + totals.getInt("aliNumber") + "笔" + totals.getDouble("aliAmount") + "元"));
        // Runs on the unflattened paper because the padded labels and the two spaces are part of
        // the pattern; (?m) lets ^ match at every line start, so each per-order line counts once.
        Matcher line = Pattern.compile("(?m)^(微　　信|支 付 宝|银 行 卡)  [0-9.]+元").matcher(paper);
        int lines = 0;
        while (line.find()) {
            lines++;
        }
        // With the detail off, no per-order lines may appear; with it on, there is exactly one per
        // entry of the print list.
        assertEquals(detail ? ((org.json.JSONArray) server("/order/app/print-list")).length() : 0, lines);
        assertEquals(detail, paper.contains("流水明细"));
    }

    @Test
    public void bluetoothPrinterGetsTheTakings() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        open(false, TestSupport.PRINTER, true);
        InputStream printer = shadowOf(TestSupport.socket()).getOutputStreamSink();
        print();
        // The toast shows that the print started; the bytes are read only afterwards.
        await(() -> "正在打印".equals(ShadowToast.getTextOfLatestToast()));
        // the printer is let go after the copy's pause, which ends the stream
        assertReceipt(new String(printer.readAllBytes(), "GBK"), true);
    }

    private void printOnSunmi(boolean detail) throws Exception {
        // Cleared so a receipt from an earlier print can't satisfy the wait below.
        sunmiPrinter.text.setLength(0);
        print();
        await(() -> sunmiPrinter.text.indexOf("completed") >= 0);
        assertReceipt(sunmiPrinter.text.toString(), detail);
    }

    @Test
    public void sunmiPrintsThroughTheWoyouServiceAndTheDetailSwitchTakesEffectAtOnce() throws Exception {
        open(true, null, true);
        printOnSunmi(true);
        // Flips the detail switch from on (set by open) to off on the settings screen, then
        // reprints on the same MainActivity without rebuilding it.
        activity.findViewById(R.id.btn_print_setting).performClick();
        BluetoothActivity settings = Robolectric.buildActivity(BluetoothActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        settings.findViewById(R.id.switchview4).performClick();
        settings.finish();
        printOnSunmi(false);
    }

    @Test
    public void withoutABoundPrinterOrANetworkItSaysWhy() throws Exception {
        open(false, null, true);
        print();
        await(() -> "请到打印机界面设置打印机".equals(ShadowToast.getTextOfLatestToast()));
        // A null active network makes the app see no connection.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        activity.findViewById(R.id.iw_addview).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.tv_print).performClick();
        // Asserted without waiting, and the loading view stays GONE, so the offline check happens
        // before any request is made.
        assertEquals("网络未连接", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.lt_load_refresh).getVisibility());
    }

    @Test
    public void aRangeWithoutPaidOrdersSaysDataEmpty() throws Exception {
        open(false, null, true);
        // A range of 2001 to 2002 has no paid orders, so the popup shows 0.0 and printing reports
        // 数据为空.
        activity.findViewById(R.id.spinnertime).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((NumberPicker) dialog.findViewById(R.id.np_start_year)).setValue(2001);
        ((NumberPicker) dialog.findViewById(R.id.np_end_year)).setValue(2002);
        dialog.findViewById(R.id.bt_date_sure).performClick();
        TextView amount = print().findViewById(R.id.tw_amount);
        assertEquals("流水金额: 0.0元", amount.getText().toString());
        await(() -> "数据为空".equals(ShadowToast.getTextOfLatestToast()));
    }
}
