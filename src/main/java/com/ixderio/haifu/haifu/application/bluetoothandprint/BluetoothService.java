/*
 * Runs the Bluetooth part of the print settings screen and shows its results in the views passed
 * in. searchDevices registers the broadcast receiver once and starts a scan. Broadcasts then fill
 * the unpaired list, hide the progress bar when the scan ends, and move devices across when their
 * bond state changes. clickMyView wires the three print switches and both device lists: a tap on
 * an unpaired row starts pairing, and a tap on a paired row stores that device as the printer.
 * closePrint must be called to unregister the receiver and stop scanning; the registered flag
 * keeps register and unregister calls paired.
 */
package com.ixderio.haifu.haifu.application.bluetoothandprint;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixderio.haifu.haifu.base.component.utils.AccountUtils;
import com.ixderio.haifu.haifu.base.ui.switchbutton.SwitchView;

import java.util.ArrayList;
import java.util.List;

/**
 * 打印设置界面的蓝牙部分：搜索、列出、配对与绑定打印机，以及三个打印开关的保存。
 */
public class BluetoothService {

    private Context context = null;
    private ListView unbondDevices = null;
    private ListView bondDevices = null;
    private SwitchView switchViewPrint = null;
    private SwitchView backPrint = null;
    private SwitchView detailPrint = null;
    private TextView searchDevices = null;
    private TextView boundDevice = null;
    private ProgressBar searchDeviceProgressBar = null;
    private ImageView searchDeviceImageView = null;
    /**
     * Null when the device has no Bluetooth adapter; isOpen, allowed and setDeviceSearchUIShow
     * check for that first.
     */
    private BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    private List<BluetoothDevice> unbondList = new ArrayList<>();   //未配对设备
    private List<BluetoothDevice> bondList = new ArrayList<>();     //已配对设备
    /**
     * True between the receiver's registration in searchDevices and its removal in closePrint. It
     * prevents a second registration and an unregister of a receiver that was never registered.
     */
    private boolean registered = false;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Paired devices are left out because they already appear in bondDevices, and the
                // contains check stops a device reported more than once during one scan from being
                // listed twice.
                if (device != null && device.getBondState() != BluetoothDevice.BOND_BONDED && !unbondList.contains(device)) {
                    unbondList.add(device);
                    show(unbondDevices, unbondList);
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                showProgress(false);
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) { //配对成功后移到已配对列表
                // After a bond change the paired list is read again from the adapter, and any
                // device now in it is removed from the unpaired list, so a newly paired printer
                // moves from one list to the other.
                searchDevicesInit();
                unbondList.removeAll(bondList);
                show(unbondDevices, unbondList);
            }
        }
    };

    public BluetoothService(Context context, ListView unbondDevices, ListView bondDevices, TextView switchBT,
                            SwitchView switchViewPrint, SwitchView backPrint, SwitchView detailPrint, TextView searchDevices,
                            TextView boundDevice, TextView printCount, TextView printCountFenshu,
                            ProgressBar searchDeviceProgressBar, ImageView searchDeviceImageView) {
        this.context = context;
        this.unbondDevices = unbondDevices;
        this.bondDevices = bondDevices;
        this.switchViewPrint = switchViewPrint;
        this.backPrint = backPrint;
        this.detailPrint = detailPrint;
        this.searchDevices = searchDevices;
        this.boundDevice = boundDevice;
        this.searchDeviceProgressBar = searchDeviceProgressBar;
        this.searchDeviceImageView = searchDeviceImageView;
    }

    public boolean isOpen() {
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    /**
     * Android 12 起蓝牙需要运行时权限；没有时（request 为 true）向用户申请。
     */
    private boolean allowed(boolean request) {
        if (bluetoothAdapter == null) {
            return false;
        }
        // Below API 31 no runtime check is made. From 31 on, both BLUETOOTH_CONNECT and
        // BLUETOOTH_SCAN must be granted.
        if (Build.VERSION.SDK_INT < 31 || (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED)) {
            return true;
        }
        // A request is only possible when the context is an Activity. The result comes back to
        // that Activity under request code 2, and this call still returns false, so the user has
        // to tap again once permission is granted.
        if (request && context instanceof Activity) {
            ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION}, 2);
        }
        return false;
    }

    /**
     * 搜索蓝牙设备：已配对的放 bondDevices，搜到的未配对设备放 unbondDevices，搜索中显示进度条。
     */
    public void searchDevices() {
        if (!allowed(true)) {
            return;
        }
        // The receiver must be registered before discovery starts, or ACTION_FOUND broadcasts from
        // this scan would be missed.
        if (!registered) {
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            context.registerReceiver(receiver, filter);
            registered = true;
        }
        searchDevicesInit();
        unbondList.clear();
        show(unbondDevices, unbondList);
        // A scan already running is cancelled first, so every tap starts a fresh scan. The
        // progress bar shows only if startDiscovery reports that the scan started.
        if (bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }
        showProgress(bluetoothAdapter.startDiscovery());
    }

    /** 重新列出已配对设备 */
    public void searchDevicesInit() {
        // Passes false so that refreshing the list never shows a permission prompt, including when
        // it runs from the bond-state broadcast.
        if (!allowed(false)) {
            return;
        }
        bondList.clear();
        bondList.addAll(bluetoothAdapter.getBondedDevices());
        show(bondDevices, bondList);
    }

    /**
     * Rows are built in list order, which lets the click listeners map a row position straight to
     * an index in unbondList or bondList. Each list change is followed by a call here to keep the
     * two aligned.
     */
    private void show(ListView listView, List<BluetoothDevice> devices) {
        List<String> rows = new ArrayList<>();
        for (BluetoothDevice device : devices) {
            rows.add(name(device) + "\n" + device.getAddress());
        }
        listView.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, rows));
    }

    private String name(BluetoothDevice device) {
        // Devices with no reported name show their address in its place, both in the lists and as
        // the stored printer name.
        return device.getName() == null ? device.getAddress() : device.getName();
    }

    private void showProgress(boolean searching) {
        searchDeviceProgressBar.setVisibility(searching ? View.VISIBLE : View.GONE);
        searchDeviceImageView.setVisibility(searching ? View.GONE : View.VISIBLE);
    }

    public void setDeviceSearchUIShow() {
        searchDevices.setVisibility(View.VISIBLE);
        unbondDevices.setVisibility(View.VISIBLE);
        bondDevices.setVisibility(View.VISIBLE);
        // The spinner shows only while this instance's own scan is running, and the refresh icon
        // shows otherwise.
        showProgress(bluetoothAdapter != null && registered && bluetoothAdapter.isDiscovering());
    }

    public void setDeviceSearchUIGone() {
        searchDevices.setVisibility(View.GONE);
        unbondDevices.setVisibility(View.GONE);
        bondDevices.setVisibility(View.GONE);
        searchDeviceProgressBar.setVisibility(View.GONE);
        searchDeviceImageView.setVisibility(View.GONE);
    }

    /** 显示已绑定的设备名 */
    public void changeBoundServiceUI(String name) {
        boundDevice.setText(name);
    }

    /**
     * 三个打印开关改变时保存；点未配对设备发起配对，点已配对设备绑定为打印机。
     */
    public void clickMyView() {
        saveSwitch(switchViewPrint, "isPrinterOpenCurrent");
        saveSwitch(backPrint, "isBackPrinterOpenCurrent");
        saveSwitch(detailPrint, "isDetailPrinterOpenCurrent");
        unbondDevices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (allowed(true)) {
                    // Discovery is cancelled before createBond is called. Success is reported by
                    // the ACTION_BOND_STATE_CHANGED broadcast, not here.
                    bluetoothAdapter.cancelDiscovery();
                    unbondList.get(position).createBond();
                }
            }
        });
        bondDevices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (allowed(true)) {
                    BluetoothDevice device = bondList.get(position);
                    String name = name(device);
                    AccountUtils.getInstance(context).getEditor().putString("deviceName", name)
                            .putString("deviceAddress", device.getAddress()).commit();
                    changeBoundServiceUI(name);
                }
            }
        });
    }

    private void saveSwitch(SwitchView switchView, final String key) {
        switchView.setOnStateChangedListener(new SwitchView.OnStateChangedListener() {
            @Override
            public void onStateChanged(SwitchView view, boolean opened) {
                AccountUtils.getInstance(context).getEditor().putBoolean(key, opened).commit();
            }
        });
    }

    /** 停止搜索并注销广播 */
    public void closePrint() {
        // Does nothing unless searchDevices registered the receiver. Discovery is cancelled only
        // when permission is already held, and no prompt is shown.
        if (registered) {
            context.unregisterReceiver(receiver);
            registered = false;
            if (allowed(false)) {
                bluetoothAdapter.cancelDiscovery();
            }
            showProgress(false);
        }
    }
}
