/*
 * Tests the payment result screen, which is started with a "response" extra holding a JSON payment
 * result. start() builds that payload from fixed values and returns the controller, so a test can
 * later destroy the screen. Printing is checked over Bluetooth and on the Sunmi fake, using the
 * printer helpers shared with OrderDetailActivityTest, and so are the toasts shown when no printer
 * is bound or printing is off.
 */
package com.ixderio.haifu.haifu.application.order;

import static com.ixderio.haifu.haifu.TestSupport.await;
import static com.ixderio.haifu.haifu.TestSupport.socket;
import static com.ixderio.haifu.haifu.application.order.OrderDetailActivityTest.account;
import static com.ixderio.haifu.haifu.application.order.OrderDetailActivityTest.app;
import static com.ixderio.haifu.haifu.application.order.OrderDetailActivityTest.barCode;
import static com.ixderio.haifu.haifu.application.order.OrderDetailActivityTest.bindPrinter;
import static com.ixderio.haifu.haifu.application.order.OrderDetailActivityTest.click;
import static com.ixderio.haifu.haifu.application.order.OrderDetailActivityTest.printed;
import static com.ixderio.haifu.haifu.application.order.OrderDetailActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import com.ixderio.haifu.haifu.R;
import com.ixderio.haifu.haifu.TestSupport;
import com.ixderio.haifu.haifu.base.component.zxingbarcode.CreateBarCode;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;

@RunWith(RobolectricTestRunner.class)
public class ReceiveSuccessTest {
    /**
     * 24 digits: barCode reads 12 bytes, each giving two digits, so the whole number must fit in
     * the Code C bar code for the equality check to pass.
     */
    static final String NUMBER = "202501020304050100014321";
    /**
     * Epoch milliseconds; the expected text is formatted in the default time zone, just as the
     * screen's text is.
     */
    static final long PAY_TIME = 1735801445000L;

    @Before
    public void setUp() {
        shadowOf(app()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
    }

    static ActivityController<ReceiveSuccess> start() throws Exception {
        JSONObject data = new JSONObject().put("orderAmount", 12.5).put("orderType", "支付宝").put("orderNumber", NUMBER)
                .put("statusText", "支付成功").put("payTime", PAY_TIME).put("merchantName", "海富商户").put("storeName", "一号店")
                .put("realname", "王店员").put("note", "少糖").put("realPayAmount", 12.5).put("discountAmount", 0).put("channel", 2);
        // The payload is nested under "data" and passed as a string extra, not as a JSON object.
        Intent intent = new Intent(app(), ReceiveSuccess.class).putExtra("response", new JSONObject().put("data", data).toString());
        return Robolectric.buildActivity(ReceiveSuccess.class, intent).setup();
    }

    @Test
    public void showsThePaymentAndPrintsItsCopiesOverBluetooth() throws Exception {
        bindPrinter(2);
        // a printer slow to answer holds up the printing, not the screen
        ShadowBluetoothSocket printer = shadowOf(socket());
        // Connecting blocks until the thread below unblocks it, after five seconds unless
        // interrupted.
        printer.blockConnect();
        Thread release = new Thread(() -> {
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                return;
            }
            printer.unblockConnect();
        });
        release.start();
        ReceiveSuccess a = start().get();
        // The thread is still alive, so setup returned before the connect was released, which
        // shows the screen does not wait on the printer.
        assertTrue(release.isAlive());
        release.interrupt();
        // Unblocked at once so the printing can go ahead without the five-second wait.
        printer.unblockConnect();
        assertEquals("12.5", text(a, R.id.result_total));
        assertEquals("支付宝", text(a, R.id.result_method));
        assertEquals(NUMBER, text(a, R.id.result_order));
        assertEquals("支付成功", text(a, R.id.result_status));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(PAY_TIME), text(a, R.id.result_time));
        // Two titles split the text into 3 pieces, because more text follows the second title. So
        // this waits for both copies set by bindPrinter(2).
        String out = printed(s -> s.split("付款凭证").length == 3);
        assertTrue(out, out.contains("海富商户") && out.contains("一号店") && out.contains("少糖") && out.contains("RMB：12.5"));
        assertEquals(NUMBER, barCode(out));
        click(a, R.id.button_qure);
        assertTrue(a.isFinishing());
    }

    @Test
    public void printsOnSunmiOnceTheServiceConnectsAndAgainOnDemand() throws Exception {
        TestSupport.Sunmi sunmi = new TestSupport.Sunmi();
        ActivityController<ReceiveSuccess> screen = start();
        ReceiveSuccess a = screen.get();
        // One bitmap means one receipt, printed after the service connected without any click.
        await(() -> sunmi.bitmaps.size() == 1);
        assertTrue(sunmi.text.toString(), sunmi.text.indexOf("付款凭证") >= 0 && sunmi.text.indexOf(NUMBER) >= 0);
        assertTrue(sunmi.bitmaps.get(0).sameAs(new CreateBarCode().getBarcodeMap(NUMBER)));
        click(a, R.id.btn_funcotion);
        await(() -> sunmi.bitmaps.size() == 2);
        screen.destroy();
        // Destroying the screen must unbind its one Sunmi service connection.
        assertEquals(1, shadowOf(app()).getUnboundServiceConnections().size());
    }

    @Test
    public void saysWhenThereIsNoPrinterOrPrintingIsOff() throws Exception {
        shadowOf(app()).declareActionUnbindable("woyou.aidlservice.jiuiv5.IWoyouService");
        start();
        // Asserted without waiting, so the toast is shown during setup when neither a Sunmi
        // service nor an address is available.
        assertEquals("请到打印机界面设置打印机", ShadowToast.getTextOfLatestToast());
        bindPrinter(1);
        account().putBoolean("isPrinterOpenCurrent", false).commit();
        start();
        assertEquals("打印开关未打开，请打开打印机", ShadowToast.getTextOfLatestToast());
    }
}
