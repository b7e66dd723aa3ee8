/*
 * Hosts the print settings screen. onCreate sets the layout and registers the activity with
 * MyApplication. initListener then looks up every view and shows or hides the Bluetooth-only
 * sections by device model. It also builds a BluetoothAction that becomes the single click
 * listener for the screen's controls. Each onResume asks that action to refresh its view, printer
 * and device search state in a fixed order. Location permission is requested at creation when it
 * is not granted, and permission results for request code 124 are checked against three
 * permissions.
 */
package com.ixderio.haifu.haifu.application.bluetoothandprint;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemProperties;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.ixderio.haifu.haifu.R;
import com.ixderio.haifu.haifu.application.MyApplication;
import com.ixderio.haifu.haifu.base.component.utils.ConstraintUtils;
import com.ixderio.haifu.haifu.base.ui.switchbutton.SwitchView;

import java.util.HashMap;
import java.util.Map;

import qiu.niorgai.StatusBarCompat;

public class BluetoothActivity extends AppCompatActivity {
    private Toolbar toolbar;

    private ProgressBar searchDeviceProgressBar;
    private ImageView searchDeviceImageView;

    private BluetoothAction bluetoothAction;
    /**
     * Cached result of isSunmi, read by setSunMiUI to choose which sections to show.
     */
    private boolean sunmi;
    /**
     * Only REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS is matched in onRequestPermissionsResult.
     */
    private final int REQUEST_CODE_ASK_PERMISSIONS = 123;
    private final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 124;
    private Context context=null;

    private GoogleApiClient client;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stored before initListener, because the BluetoothAction built there receives this
        // context.
        context=this;
        setContentView(R.layout.activity_bluetooth);
        StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.themeColor));

        MyApplication.getInstance().addActivity(this);

        // Must be set before initListener, which reads sunmi through setSunMiUI.
        sunmi= isSunmi();
        initListener();

        // Asks for location only when it is not already granted; the result arrives in
        // onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= 6.0
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    1);
        }
    }
    /**
     * Same model test as in BluetoothAction: true only for a ro.product.model of exactly V1, P1 or
     * T1.
     */
    private boolean isSunmi() {
        String model = SystemProperties.get("ro.product.model");
        return "V1".equals(model) || "P1".equals(model) || "T1".equals(model);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Relies on onCreate having built bluetoothAction in initListener. The three calls run in
        // this order on every resume, the first one included, so clickView repeats the call
        // already made in initListener.
        bluetoothAction.clickView();
        bluetoothAction.closePrint();
        bluetoothAction.searchDevicesInit();
    }

    /**
     * 初始化监听
     */
    private void initListener() {
        toolbar = findViewById(R.id.layout_tools_bar);
        // The title and back navigation are set only when the layout contains the toolbar;
        // otherwise this step is skipped.
        if (null != toolbar) {
            setSupportActionBar(toolbar);
            TextView twTitle = findViewById(R.id.toolbar_title);
            twTitle.setText("打印设置");
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BluetoothActivity.this.finish();
                }
            });
        }
        LinearLayout linearLayout3 =findViewById(R.id.linearLayout3);     //蓝牙
        LinearLayout linearLayout1 =findViewById(R.id.linearLayout1);     //副联
        LinearLayout kelianjielayout =findViewById(R.id.kelianjielayout);    //可连接打印机布局
        LinearLayout linearLayout5=findViewById(R.id.linearLayout5);      //延迟时间
        TextView kelianjietext=findViewById(R.id.kelianjietext);      //可连接打印机的名称
        TextView boundDevice=findViewById(R.id.bound_device);        //绑定设备的名称
        // Visibility is fixed from the sunmi flag before BluetoothAction is built.
        setSunMiUI(linearLayout3,linearLayout1,kelianjielayout,linearLayout5,kelianjietext,boundDevice);

        ListView unbondDevices = findViewById(R.id.unbondDevices);
        ListView bondDevices = findViewById(R.id.bondDevices);
        TextView switchBT = findViewById(R.id.openBluetooth_tb);
        SwitchView switchViewPrint = findViewById(R.id.switchview2);    //商家Ukey
        SwitchView backPrint = findViewById(R.id.switchview3);    //会员Ukey
        SwitchView detailPrint = findViewById(R.id.switchview4);    //副联

        TextView searchDevices = findViewById(R.id.searchDevices);
        Button returnButton = findViewById(R.id.return_Bluetooth_btn);
        searchDeviceProgressBar = findViewById(R.id.pb_searchDevice);
        searchDeviceImageView = findViewById(R.id.iv_searchDevice);
        TextView printAdd = findViewById(R.id.print_add);
        TextView printCount = findViewById(R.id.print_count);
        TextView printSubtract = findViewById(R.id.print_subtract);
        TextView printAddFenshu = findViewById(R.id.print_add_fenshu);
        TextView printCountFenshu = findViewById(R.id.print_count_fenshu);
        TextView printSubtractFenshu = findViewById(R.id.print_subtract_fenshu);

        // The action receives the activity itself, which it uses to finish the screen, plus the
        // same views that are wired as click sources below.
        bluetoothAction = new BluetoothAction(context, unbondDevices, bondDevices, switchBT, switchViewPrint,backPrint,detailPrint,searchDevices, this, printAdd, printCount, printSubtract, printAddFenshu, printCountFenshu, printSubtractFenshu,boundDevice,searchDeviceProgressBar,searchDeviceImageView);
        // Passes the same searchDevices view the constructor already got, so the action's field
        // keeps the same value.
        bluetoothAction.setSearchDevices(searchDevices);
        // Must run before any listener below is set, because onClick unboxes the delay and count
        // values that initView loads.
        bluetoothAction.initView();



        // All controls share one listener, and BluetoothAction tells them apart by view id.
        switchBT.setOnClickListener(bluetoothAction);
        bluetoothAction.clickView();
        searchDevices.setOnClickListener(bluetoothAction);
        returnButton.setOnClickListener(bluetoothAction);
        printAdd.setOnClickListener(bluetoothAction);
        printSubtract.setOnClickListener(bluetoothAction);
        printAddFenshu.setOnClickListener(bluetoothAction);
        printSubtractFenshu.setOnClickListener(bluetoothAction);
        boundDevice.setOnClickListener(bluetoothAction);
    }
    /**
     * Hides all six sections on a Sunmi model and shows them otherwise, so each call sets every
     * section's state either way.
     */
    private void setSunMiUI(LinearLayout linearLayout3,LinearLayout linearLayout1,LinearLayout kelianjielayout,LinearLayout linearLayout5,TextView kelianjietext,TextView boundDevice ){
        if (sunmi){//隐藏 蓝牙
            linearLayout3.setVisibility(View.GONE);     //蓝牙
            linearLayout1.setVisibility(View.GONE);     //副联
            kelianjielayout.setVisibility(View.GONE);     //可连接打印机布局
            linearLayout5.setVisibility(View.GONE);     //延迟时间
            kelianjietext.setVisibility(View.GONE);     //可连接设备标题
            boundDevice.setVisibility(View.GONE);      //绑定的设备名
        }else{//显示 蓝牙
            linearLayout3.setVisibility(View.VISIBLE);     //蓝牙
            linearLayout1.setVisibility(View.VISIBLE);     //副联
            kelianjielayout.setVisibility(View.VISIBLE);     //可连接打印机布局
            linearLayout5.setVisibility(View.VISIBLE);     //延迟时间
            kelianjietext.setVisibility(View.VISIBLE);     //可连接设备标题
            boundDevice.setVisibility(View.VISIBLE);      //绑定的设备名

        }

    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        // Only REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS is handled here; any other code goes to the
        // superclass handling.
        switch (requestCode) {
            case REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS: {
                // The map starts with all three permissions marked granted, so one that is missing
                // from the results still counts as granted. The returned results then overwrite
                // these entries before the check.
                Map<String, Integer> perms = new HashMap<>();
                // Initial
                perms.put(Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.READ_CONTACTS, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.WRITE_CONTACTS, PackageManager.PERMISSION_GRANTED);
                // Fill with results
                for (int i = 0; i < permissions.length; i++)
                    perms.put(permissions[i], grantResults[i]);
                // Check that all permissions are granted
                if (perms.get(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && perms.get(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED
                        && perms.get(Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                    // All Permissions Granted
                    insertDummyContact();
                } else {
                    // Permission Denied
                    ConstraintUtils.showMessageCenter(this, "Some Permission is Denied");
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void insertDummyContact() {

    }



    @Override
    protected void onDestroy() {
        super.onDestroy();

    }
}
