/*
 * Drives BluetoothActivity, reached through the main screen's print setting button, against
 * Robolectric's shadow Bluetooth adapter. The first test checks that the three switches and the
 * two counters persist in account preferences and reload on reopening. The second walks through
 * enabling Bluetooth in settings, listing bonded devices, discovery broadcasts, pairing and
 * picking the printer. The third checks that the built-in printer model hides every Bluetooth
 * section.
 */
package com.ixderio.haifu.haifu.application.bluetoothandprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixderio.haifu.haifu.R;
import com.ixderio.haifu.haifu.TestSupport;
import com.ixderio.haifu.haifu.application.main.MainActivity;
import com.ixderio.haifu.haifu.base.component.utils.AccountUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class BluetoothActivityTest {
    private Application app;
    private BluetoothAdapter adapter;
    private SharedPreferences prefs;
    private ActivityController<BluetoothActivity> controller;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The printer service action cannot be bound, so the activity follows its Bluetooth path
        // unless a test overrides the model.
        shadowOf(app).declareActionUnbindable("woyou.aidlservice.jiuiv5.IWoyouService");
        // With these permissions already granted, the activity does not stop at a runtime
        // permission request.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        // This stores a token and user details, so the MainActivity built in open starts as a
        // signed-in owner.
        TestSupport.loginAs("owner001");
        adapter = BluetoothAdapter.getDefaultAdapter();
        prefs = AccountUtils.getInstance(app).getMySharedPreferences();
    }

    /** 主页的“打印设置”打开本界面 */
    private BluetoothActivity open() {
        // Going through MainActivity also checks the button's intent; that same intent then starts
        // the activity under a controller that tests keep for pause and resume.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_print_setting).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(BluetoothActivity.class.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(BluetoothActivity.class, intent).setup();
        return controller.get();
    }

    private void click(BluetoothActivity a, int... ids) {
        for (int id : ids) a.findViewById(id).performClick();
    }

    private String text(BluetoothActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Receivers run on the main looper, so the queue is drained before any assertion reads the
     * lists.
     */
    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int row(ListView list, String text) {
        // Returns the first row whose item equals text, or -1 if there is none; rows read
        // "name\naddress".
        for (int i = 0; i < list.getAdapter().getCount(); i++) if (text.equals(list.getAdapter().getItem(i))) return i;
        return -1;
    }

    @Test
    public void bluetoothOffSettingsAreStoredAndReadBack() {
        // With the adapter off, both device lists stay hidden.
        shadowOf(adapter).setEnabled(false);
        BluetoothActivity a = open();
        assertEquals(View.GONE, a.findViewById(R.id.searchDevices).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.bondDevices).getVisibility());
        // switchview3 is clicked twice, so the net result is switch 2 on, switch 3 off and switch
        // 4 on, matching the three preference keys below.
        click(a, R.id.switchview2, R.id.switchview3, R.id.switchview4, R.id.switchview3);
        assertTrue(prefs.getBoolean("isPrinterOpenCurrent", false));
        assertFalse(prefs.getBoolean("isBackPrinterOpenCurrent", true));
        assertTrue(prefs.getBoolean("isDetailPrinterOpenCurrent", false));
        // The counters start at 3 and 2 before any clicks.
        assertEquals("3", text(a, R.id.print_count));
        assertEquals("2", text(a, R.id.print_count_fenshu));
        // Both counters stop at 1. print_count goes 3, 2, 1, 1, 2, and the fenshu counter goes 2,
        // 1, 1, 2, 3. print_count is stored as printDelayTime and the fenshu counter as
        // printCount.
        click(a, R.id.print_subtract, R.id.print_subtract, R.id.print_subtract, R.id.print_add);
        click(a, R.id.print_subtract_fenshu, R.id.print_subtract_fenshu, R.id.print_add_fenshu, R.id.print_add_fenshu);
        assertEquals("2", text(a, R.id.print_count));
        assertEquals("3", text(a, R.id.print_count_fenshu));
        assertEquals(2, prefs.getInt("printDelayTime", 0));
        assertEquals(3, prefs.getInt("printCount", 0));
        // When the adapter is off, this button opens the system Bluetooth settings.
        click(a, R.id.openBluetooth_tb);
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        click(a, R.id.return_Bluetooth_btn);
        assertTrue(a.isFinishing());

        // The second screen must start from the stored values. Each switch flips from its saved
        // state (2 off, 3 on, 4 off), and the counters show 2 and 3 rather than their starting
        // values.
        BluetoothActivity b = open();
        click(b, R.id.switchview2, R.id.switchview3, R.id.switchview4);
        assertFalse(prefs.getBoolean("isPrinterOpenCurrent", true));
        assertTrue(prefs.getBoolean("isBackPrinterOpenCurrent", false));
        assertFalse(prefs.getBoolean("isDetailPrinterOpenCurrent", true));
        assertEquals("2", text(b, R.id.print_count));
        assertEquals("3", text(b, R.id.print_count_fenshu));
    }

    @Test
    public void bluetoothTurnedOnInTheSettingsListsSearchesPairsAndBinds() {
        BluetoothDevice paired = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(paired).setName("打印机A");
        shadowOf(paired).setBondState(BluetoothDevice.BOND_BONDED);
        BluetoothDevice found = ShadowBluetoothDevice.newInstance("66:77:88:99:AA:BB");
        shadowOf(found).setName("打印机B");
        // With this flag, createBond on the found device reports success when its row is tapped.
        shadowOf(found).setCreatedBond(true);
        shadowOf(adapter).setEnabled(false);
        // The bonded set first holds only the paired printer. It is replaced after pairing, as the
        // system would do.
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(paired)));
        BluetoothActivity a = open();
        assertEquals(View.GONE, a.findViewById(R.id.searchDevices).getVisibility());
        click(a, R.id.openBluetooth_tb);
        // Bluetooth comes on while the user is in settings; pause and resume stand for returning,
        // and the activity rechecks the adapter on resume.
        shadowOf(adapter).setEnabled(true);
        controller.pause().resume();
        assertEquals(View.VISIBLE, a.findViewById(R.id.searchDevices).getVisibility());
        ListView bond = a.findViewById(R.id.bondDevices), unbond = a.findViewById(R.id.unbondDevices);
        View progress = a.findViewById(R.id.pb_searchDevice), image = a.findViewById(R.id.iv_searchDevice);
        assertEquals(0, row(bond, "打印机A\n00:11:22:33:44:55"));
        assertEquals(View.GONE, progress.getVisibility());

        // While a search runs, the progress bar shows and the search icon is hidden until the
        // discovery-finished broadcast swaps them back.
        click(a, R.id.searchDevices);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(View.GONE, image.getVisibility());
        // A found device that is not bonded goes into the unbonded list.
        broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        assertEquals(0, row(unbond, "打印机B\n66:77:88:99:AA:BB"));
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals(View.VISIBLE, image.getVisibility());

        // Tapping an unbonded row starts pairing with that device.
        unbond.performItemClick(null, 0, 0);
        assertEquals(BluetoothDevice.BOND_BONDED, found.getBondState());
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(paired, found)));
        // The bond-state broadcast rebuilds both lists from the adapter: the unbonded list empties
        // and the bonded list gains the new printer.
        broadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        assertEquals(0, unbond.getAdapter().getCount());
        int i = row(bond, "打印机B\n66:77:88:99:AA:BB");
        assertTrue(i >= 0);
        // Choosing a bonded printer stores its name and address and shows the name as the bound
        // device.
        bond.performItemClick(null, i, i);
        assertEquals("打印机B", prefs.getString("deviceName", null));
        assertEquals("66:77:88:99:AA:BB", prefs.getString("deviceAddress", null));
        assertEquals("打印机B", text(a, R.id.bound_device));

        // Turning the adapter off and resuming hides the search button and the bonded list again.
        shadowOf(adapter).setEnabled(false);
        controller.pause().resume();
        assertEquals(View.GONE, a.findViewById(R.id.searchDevices).getVisibility());
        assertEquals(View.GONE, bond.getVisibility());
    }

    @Test
    public void sunmiHidesBluetoothSections() {
        // With this model, the device-list layouts and the bound-device label are all hidden.
        ShadowSystemProperties.override("ro.product.model", "V1");
        BluetoothActivity a = open();
        for (int id : new int[]{R.id.linearLayout3, R.id.linearLayout1, R.id.kelianjielayout, R.id.linearLayout5,
                R.id.kelianjietext, R.id.bound_device}) {
            assertEquals(View.GONE, a.findViewById(id).getVisibility());
        }
    }
}
