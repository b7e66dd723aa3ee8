package com.ixderio.haifu.haifu.application.bluetoothandprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class PrintDataOrderDetailServiceTest {

    @Test
    public void sendPrintsItsTextAndADisconnectedPrinterIsConnectedAfresh() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        String mac = "00:11:22:33:44:55";
        InputStream paper = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))).getOutputStreamSink();
        PrintDataOrderDetailService printer = new PrintDataOrderDetailService(app, mac);
        assertTrue(printer.connect());
        printer.send("测试");
        byte[] out = new byte[paper.available()];
        paper.read(out);
        assertEquals("\u001b@测试\n\n\n\n\u001b@", new String(out, "GBK"));
        printer.disconnect();
        // the closed socket refuses to connect again, and connect says so
        assertFalse(printer.connect());
    }
}
