/*
 * Runs the logic behind the print settings screen. It receives the screen's views from its caller
 * and passes most of them to a BluetoothService that it builds. It keeps the print delay and the
 * copy count in the account's shared preferences. initView must run first, because it loads
 * timePrint and countPrint from preferences and onClick later unboxes them. After that, each click
 * changes at most one value, shows it, and writes both values back. Whether Bluetooth is on, or
 * the device is a Sunmi model, decides whether a device search starts and whether the search area
 * is shown or hidden.
 */
package com.ixderio.haifu.haifu.application.bluetoothandprint;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemProperties;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixderio.haifu.haifu.R;
import com.ixderio.haifu.haifu.base.component.utils.AccountUtils;
import com.ixderio.haifu.haifu.base.ui.switchbutton.SwitchView;

public class BluetoothAction implements View.OnClickListener {

    private TextView switchBT = null;
    private SwitchView switchViewPrint =null;
    private SwitchView backPrint = null;
    private SwitchView detailPrint = null;
    private TextView searchDevices = null;
    private Activity activity = null;
    private ListView unbondDevices = null;
    private ListView bondDevices = null;
    private Context context = null;
    private BluetoothService bluetoothService = null;
    /**
     * Saved states of the three print switches; their defaults depend on whether Bluetooth is on,
     * or the device is a Sunmi model, when initView runs.
     */
    private boolean printSwitch = false;
    private boolean backSwitch = false;
    private boolean detailSwitch = false;
    private TextView printAdd = null;
    private TextView printCount = null;
    private TextView printSubtract = null;
    private TextView printAddFenshu = null;
    private TextView printCountFenshu = null;
    private TextView printSubtractFenshu = null;
    private String deviceName;
    /**
     * Delay in seconds, shown in printCount; loaded in initView with default 3 and kept at 1 or
     * more by the minus button.
     */
    private Integer timePrint;
    /**
     * Copies per print job, shown in printCountFenshu; loaded in initView with default 2 and kept
     * at 1 or more by the minus button.
     */
    private Integer countPrint;
    private TextView boundDevice=null;
    private ProgressBar searchDeviceProgressBar;
    private ImageView searchDeviceImageView;

    private SharedPreferences mySharedPreferences;

    public BluetoothAction(Context context, ListView unbondDevices, ListView bondDevices, TextView switchBT,
                           SwitchView switchViewPrint, SwitchView backPrint, SwitchView detailPrint, TextView searchDevices, Activity activity, TextView printAdd,
                           TextView printCount, TextView printSubtract, TextView printAddFenshu, TextView printCountFenshu, TextView printSubtractFenshu,TextView boundDevice,
                           ProgressBar searchDeviceProgressBar,ImageView searchDeviceImageView) {
        this.context = context;
        this.unbondDevices = unbondDevices;
        this.bondDevices = bondDevices;
        this.switchBT = switchBT;
        this.switchViewPrint = switchViewPrint;
        this.backPrint = backPrint;
        this.detailPrint = detailPrint;
        this.searchDevices = searchDevices;
        this.activity = activity;
        this.boundDevice=boundDevice;
        this.printCount = printCount;
        this.printCountFenshu = printCountFenshu;
        this.searchDeviceProgressBar = searchDeviceProgressBar;
        this.searchDeviceImageView = searchDeviceImageView;

        // The service gets printCount and printCountFenshu but not the add or subtract buttons,
        // which only this class reacts to through onClick.
        this.bluetoothService = new BluetoothService(this.context, this.unbondDevices, this.bondDevices, this.switchBT, this.switchViewPrint,this.backPrint,this.detailPrint,
                this.searchDevices,this.boundDevice, this.printCount, this.printCountFenshu, this.searchDeviceProgressBar, this.searchDeviceImageView);
        this.printAdd = printAdd;
        this.printSubtract = printSubtract;
        this.printAddFenshu = printAddFenshu;
        this.printSubtractFenshu = printSubtractFenshu;
        // Every read and write in this class goes through this one preferences object obtained
        // from AccountUtils.
        this.mySharedPreferences = AccountUtils.getInstance(context).getMySharedPreferences();
    }

    /**
     * Only this object's field changes; the BluetoothService keeps the view it received in the
     * constructor.
     */
    public void setSearchDevices(TextView searchDevices) {
        this.searchDevices = searchDevices;
    }

    public void setUnbondDevices(ListView unbondDevices) {
        this.unbondDevices = unbondDevices;
    }


    public void initView() {

        countPrint = mySharedPreferences.getInt("printCount", 2);
        timePrint = mySharedPreferences.getInt("printDelayTime", 3); //默认3秒
        // With Bluetooth on or on a Sunmi model, a search starts and missing switch states default
        // to on; otherwise they default to off and the search area is hidden.
        boolean booleanSwitch = bluetoothService.isOpen();
        if (booleanSwitch || isSunmi()) {//如果当前蓝牙开启或者是商米那么 读取最后关闭之前的蓝牙打印机开关  这里区别对待。
            bluetoothService.searchDevices();
            bluetoothService.setDeviceSearchUIShow();
            printSwitch = mySharedPreferences.getBoolean("isPrinterOpenCurrent", true);
            backSwitch = mySharedPreferences.getBoolean("isBackPrinterOpenCurrent", true);
            detailSwitch = mySharedPreferences.getBoolean("isDetailPrinterOpenCurrent", true);
            System.out.println("蓝牙开时:我取出来的printSwitch" + printSwitch);
        } else { //蓝牙未开启 打印机开关默认关闭
            printSwitch = mySharedPreferences.getBoolean("isPrinterOpenCurrent", false);
            backSwitch = mySharedPreferences.getBoolean("isBackPrinterOpenCurrent", false);
            detailSwitch = mySharedPreferences.getBoolean("isDetailPrinterOpenCurrent", false);
            bluetoothService.setDeviceSearchUIGone();
        }
        // The label falls back to 未连接设备 here, while setBoundDevice uses 未连接 for the same key.
        deviceName=mySharedPreferences.getString("deviceName", "未连接设备");

        switchViewPrint.setSwitchStatus(printSwitch);   //开关
        backPrint.setSwitchStatus(backSwitch);             //开关
        detailPrint.setSwitchStatus(detailSwitch);         //开关
        boundDevice.setText(deviceName);     //已绑定设备名
        // printCount displays the delay (timePrint) and printCountFenshu displays the copy count
        // (countPrint).
        printCount.setText(timePrint.toString());          //打印机延迟多久
        printCountFenshu.setText(countPrint.toString());    //打印机每次任务打印几联
        switchBT.setText("连接蓝牙");

        // Hands the saved device name to the service's bound-device UI after the label text was
        // set above.
        setBoundDevice();
    }

    public void searchDevices() {
        bluetoothService.searchDevices();
    }

    /**
     * Refreshes search state through the service, then shows or hides the search UI by the same
     * rule initView uses.
     */
    public void searchDevicesInit() {
        bluetoothService.searchDevicesInit();
        if (bluetoothService.isOpen() || isSunmi()) {
            bluetoothService.setDeviceSearchUIShow();
        } else {
            bluetoothService.setDeviceSearchUIGone();
        }
    }



    @Override
    public void onClick(View v) {
        // Search and return are handled by this if chain, but control still goes on into the
        // switch and the save below, so the return click also saves both values.
        if (v.getId() == R.id.searchDevices) {
            searchDevices();
        } else if (v.getId() == R.id.return_Bluetooth_btn) {
            activity.finish();
        }
        switch (v.getId()) {

            case R.id.openBluetooth_tb:
                context.startActivity(new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS)); //跳转到系统自带蓝牙设置界面
                break;
            // Example: a count of 2 becomes 1; at 1 the click changes nothing.
            case R.id.print_subtract_fenshu://记数减一 减到打印一联为止
                if (countPrint>1){
                    countPrint--;
                    printCountFenshu.setText(""+countPrint);
                }
                break;
            // No upper limit: each click adds one copy.
            case R.id.print_add_fenshu:
                countPrint++;
                printCountFenshu.setText(""+countPrint);
                break;
            case R.id.bound_device:
                setBoundDevice();
                break;
            case R.id.print_subtract:
                // Example: a delay of 3 becomes 2; at 1 the click changes nothing.
                if (timePrint>1) {
                    timePrint--;
                    printCount.setText("" + timePrint);
                }
                break;
            case R.id.print_add://记数加一
                timePrint++;
                printCount.setText("" + timePrint);
                break;
            default:
                break;
        }
        // Runs after every click, whatever view sent it. The first commit writes the delay and the
        // second writes the copy count. Unboxing timePrint or countPrint throws here if initView
        // never ran.
        SharedPreferences.Editor editor = mySharedPreferences.edit();
        editor.putInt("printDelayTime", timePrint).commit();
        editor.putInt("printCount", countPrint).commit();
    }

    /**
     * Reads the name again on each call, so a name saved since the last call is shown the next
     * time the bound device label is clicked.
     */
    public void setBoundDevice(){
        String deviceName=mySharedPreferences.getString("deviceName", "未连接");
        bluetoothService.changeBoundServiceUI( deviceName);
    }

    public void clickView() {
        bluetoothService.clickMyView();
    }

    public void closePrint() {
        bluetoothService.closePrint();
    }

    /**
     * True only when the ro.product.model property is exactly V1, P1 or T1; any other value, empty
     * included, gives false.
     */
    private boolean isSunmi() {
        String model = SystemProperties.get("ro.product.model");
        return "V1".equals(model) || "P1".equals(model) || "T1".equals(model);
    }
}
