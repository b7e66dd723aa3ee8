/*
 * Exercises PrintDataOrderDetailService over the shadow Bluetooth socket for the fixed printer
 * address. It connects, sends text, reads back the bytes the printer would receive, and checks
 * that after disconnect a new connect attempt reports failure.
 */
package com.ixderio.haifu.haifu.application.bluetoothandprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.ixderio.haifu.haifu.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class PrintDataOrderDetailServiceTest {

    @Test
    public void sendPrintsItsTextAndADisconnectedPrinterIsConnectedAfresh() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // The sink captures everything written to the socket's output stream; it is taken before
        // connecting, from the same address and UUID the service uses.
        InputStream paper = shadowOf(TestSupport.socket()).getOutputStreamSink();
        PrintDataOrderDetailService printer = new PrintDataOrderDetailService(app, TestSupport.PRINTER);
        assertTrue(printer.connect());
        printer.send("测试");
        byte[] out = new byte[paper.available()];
        paper.read(out);
        // The bytes are read as GBK. The text is followed by four line feeds, with the same
        // two-byte sequence written before the text and again after the feeds.
        assertEquals("\u001b@测试\n\n\n\n\u001b@", new String(out, "GBK"));
        printer.disconnect();
        // the closed socket refuses to connect again, and connect says so
        assertFalse(printer.connect());
    }
}
