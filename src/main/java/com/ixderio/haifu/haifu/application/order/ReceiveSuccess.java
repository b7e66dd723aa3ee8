/*
 * Shows the result of a completed payment and prints receipts for it. onCreate binds the woyou
 * printer service, then passes the launching intent's "response" JSON to initLayout, which fills
 * the labels and calls getData to build the receipt texts held in fields (titleText, contentText,
 * moneyText, orderNumberStr, note, and endText later). printData picks one of two paths: devices
 * matched by isSunmi print through the bound service in printSumOrderDetail, and other devices
 * print through a PrintDataOrderDetailService built from the saved device address. One print run
 * starts automatically after the data is parsed, and another starts on each press of the print
 * button.
 */
package com.ixderio.haifu.haifu.application.order;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemProperties;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixderio.haifu.haifu.R;
import com.ixderio.haifu.haifu.application.MyApplication;
import com.ixderio.haifu.haifu.application.bluetoothandprint.PrintDataOrderDetailService;
import com.ixderio.haifu.haifu.base.component.utils.AccountUtils;
import com.ixderio.haifu.haifu.base.component.utils.ConstraintUtils;
import com.ixderio.haifu.haifu.base.component.zxingbarcode.CreateBarCode;

import java.text.SimpleDateFormat;

import org.json.JSONException;
import org.json.JSONObject;

import qiu.niorgai.StatusBarCompat;

import woyou.aidlservice.jiuiv5.ICallback;
import woyou.aidlservice.jiuiv5.IWoyouService;

/**
 * @Description: 收款成功界面
 */
public class ReceiveSuccess extends AppCompatActivity {

    private Context context;
    private Toolbar toolbar;
    private TextView countMoney;
    private TextView payMethod;
    private ImageView payMethodIcon;
    private TextView orderNumber;
    private TextView payStatus;
    private TextView payTime;
    private Button okBtn;
    private Button btnFuncotion;
    private Boolean clickStatus = true;

    // Sunmi
    private String note = "";
    /**
     * Stays null until onServiceConnected and becomes null again on disconnect;
     * printSumOrderDetail checks it, so nothing prints before binding completes.
     */
    private IWoyouService woyouService;
    private ServiceConnection connService = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            woyouService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            woyouService = IWoyouService.Stub.asInterface(service);
            // Printing on Sunmi devices starts here rather than in initLayout, because the
            // service is only usable once bound. Connection callbacks run on the main thread after
            // onCreate returns, so getData has already filled the print texts by then.
            printData();
        }
    };

    /**
     * Every service call passes this callback; all its result and error methods are empty, so the
     * outcome reported by the service is discarded.
     */
    private ICallback iCallback = new ICallback() {
        @Override
        public void onRunResult(boolean b) throws RemoteException {

        }

        @Override
        public void onReturnString(String value) throws RemoteException {

        }


        @Override
        public void onRaiseException(int code, String msg) throws RemoteException {

        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    };

    private boolean prinstatusNow = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_receive_success);
        StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.themeColor));
        MyApplication.getInstance().addActivity(this);

        //打开盒子打印机
        Intent intent1 = new Intent();
        // The service is addressed by package and action; startService keeps it running on its
        // own, while bindService with BIND_AUTO_CREATE makes the system call onServiceConnected
        // later.
        intent1.setPackage("woyou.aidlservice.jiuiv5");
        intent1.setAction("woyou.aidlservice.jiuiv5.IWoyouService");
        startService(intent1);
        bindService(intent1, connService, Context.BIND_AUTO_CREATE);

        // Must be assigned before initLayout, because printData and the message helpers use it.
        context = this;
        toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle("");
            setSupportActionBar(toolbar);
        }

        Intent intent = getIntent();
        initLayout(intent);
    }

    private void initLayout(Intent intent) {

        countMoney = findViewById(R.id.result_total);
        payMethod = findViewById(R.id.result_method);
        orderNumber = findViewById(R.id.result_order);
        payStatus = findViewById(R.id.result_status);
        payTime = findViewById(R.id.result_time);
        okBtn = findViewById(R.id.button_qure);
        payMethodIcon = findViewById(R.id.icon_method);
        btnFuncotion = findViewById(R.id.btn_funcotion);

        // The generic function button from the layout is shown and used as the print button here.
        btnFuncotion.setVisibility(View.VISIBLE);
        btnFuncotion.setText("打印");

        // Text size of the order number is picked from the display width in pixels: a width of
        // 1080 falls in the 980–1900 branch and gets 17sp, and widths of 450 or less keep the
        // layout's size.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;
        if (screenWidth > 1900) {
            orderNumber.setTextSize(18);
        } else if (screenWidth > 980 && screenWidth <= 1900) {
            orderNumber.setTextSize(17);
        } else if (screenWidth > 700 && screenWidth <= 980) {
            orderNumber.setTextSize(16);
        } else if (screenWidth > 450 && screenWidth <= 700) {
            orderNumber.setTextSize(14);
        }

        // The extra must be JSON with a "data" object; if a required field is missing, the
        // JSONException skips the remaining labels, getData and the automatic print, but the
        // button listeners below are still set.
        String msg = intent.getStringExtra("response");
        try {
            JSONObject jsonObject = new JSONObject(msg);
            JSONObject data = jsonObject.getJSONObject("data");
            countMoney.setText(data.getString("orderAmount"));
            // Any other orderType leaves the method label and icon at their layout defaults.
            if ("微信".equals(data.getString("orderType"))) {
                payMethod.setText("微信");
                payMethodIcon.setImageResource(R.mipmap.icon_wechat);
            } else if ("支付宝".equals(data.getString("orderType"))) {
                payMethod.setText("支付宝");
                payMethodIcon.setImageResource(R.mipmap.icon_zhifubao);
            }
            orderNumber.setText(data.getString("orderNumber"));
            payStatus.setText(data.getString("statusText"));

            // payTime is read as epoch milliseconds and formatted in the device's default time
            // zone; timeStr must be set here before getData, since contentText embeds it.
            long t = data.getLong("payTime");
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            timeStr = sdf.format(t);
            payTime.setText(timeStr);

            getData(data);
            // On matching devices the automatic print waits for onServiceConnected instead.
            if (!isSunmi()) {
                printData();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }


        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btnFuncotion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is disabled for two seconds by a sleeping background thread and
                // re-enabled on the UI thread; printing itself can run longer, at about count ×
                // delay seconds.
                btnFuncotion.setClickable(false);
                printData();

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(2000);
                            clickStatus = true;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    btnFuncotion.setClickable(true);
                                }
                            });
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                    }
                }).start();

            }
        });


    }


    private void printData() {

        // Settings come from shared preferences: "deviceAddress" defaults to the literal string
        // "null", which means no printer is set, and "printCount" defaults to 2 copies.
        SharedPreferences mySharedPreferences = AccountUtils.getInstance(context).getMySharedPreferences();
        String address = AccountUtils.getInstance(context).getMySharedPreferences().getString("deviceAddress", "null");
        int count = mySharedPreferences.getInt("printCount", 2);//打印张数
        // Two seconds are added to the stored delay: the default of 3 gives 5 seconds between
        // copies.
        delay = mySharedPreferences.getInt("printDelayTime", 3) + 2 ;// 打印延时
        // Resets the shared counter that printSumOrderDetail decrements, so a call made while an
        // earlier chain is still running changes how many copies that chain prints.
        npCount = count;

        // The master print switch defaults to on when never saved.
        boolean statusBlueTooth = mySharedPreferences.getBoolean("isPrinterOpenCurrent", true);//总打印开关打印状态

        if (isSunmi()) {
            if (statusBlueTooth) {
                printSumOrderDetail();
                clickStatus = true;
            } else {
                ConstraintUtils.showMessageCenter(context, "打印开关未打开，请打开打印机");
            }
        } else if (!"null".equals(address)) {
            // Created on the UI thread and captured by the worker thread below, which owns the
            // connection from connect to disconnect.
            PrintDataOrderDetailService printDataOrderDetailService = new PrintDataOrderDetailService(ReceiveSuccess.this, address);

            if (statusBlueTooth) {
                ConstraintUtils.showMessageCenter(context, "正在打印");

                // The connection is opened on the printing thread, so a slow or unreachable
                // printer does not block the screen.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // A failed connection prints nothing; the message is posted to the UI
                        // thread because the worker thread cannot show it directly.
                        if (!printDataOrderDetailService.connect()) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ConstraintUtils.showMessageCenter(context, "连接打印机失败，请检查打印机！");
                                }
                            });
                            return;
                        }
                        // Prints count copies and sleeps delay seconds after each one, the last
                        // included, before disconnecting: count 2 and delay 5 give two copies and
                        // about 10 seconds. A count of 0 or less prints nothing. An interrupted
                        // sleep skips the decrement, so that copy is printed again.
                        int i = count;
                        while (i >= 1) {
                            printDataOrderDetailService.printOrderDetail(titleText, contentText, moneyText, orderNumberStr,note);
                            try {
                                Thread.sleep(1000 * delay);
                                i--;
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        clickStatus = true;
                        //关闭连接
                        printDataOrderDetailService.disconnect();
                    }
                }).start();

            } else {
                ConstraintUtils.showMessageCenter(context, "打印开关未打开，请打开打印机");
            }
        } else {
            ConstraintUtils.showMessageCenter(context, "请到打印机界面设置打印机");
        }
    }

    // 商米打印
    private int npCount;
    private int delay;
    /**
     * Prints one copy, then starts a thread that decrements npCount and, while it stays at 1 or
     * more, waits delay seconds and calls itself again. With npCount 2, one copy prints, the count
     * drops to 1, a second copy prints five seconds later, the count drops to 0, and the chain
     * stops. The first copy prints even when npCount starts at 0 or less. Later copies are sent to
     * the service from background threads.
     */
    private void printSumOrderDetail() {


        // Rebuilt on every call, so repeated copies do not append to an earlier footer.
        endText = "签　　名：____________";
        endText += "\n\n备　　注：　" + note + " \n\n";
        endText += "**********" + "   退款码   " + "**********" + "\n";
        String endS = "     \r\n\n\n";

        // If the service is not bound yet, this call prints nothing and schedules no further
        // copies.
        if (woyouService != null) {
            try {
                // The raw sequences are sent in a fixed order: clearFormat after the title, before
                // and after the amount; doubleHeight just before moneyText.
                byte[] clearFormat = new byte[]{
                        0x1B, 0x40
                };

                byte[] doubleHeight = new byte[]{
                        0x1D, 0x21, 0x01// 倍高
                };


                woyouService.setAlignment(1, iCallback);//居中
                woyouService.printText(titleText, iCallback);//打印 商户名称
                woyouService.sendRAWData(clearFormat, iCallback);
                woyouService.setAlignment(0, iCallback);//居左
                woyouService.printText(contentText, iCallback);//打印 参数
                woyouService.sendRAWData(clearFormat, iCallback);
                woyouService.sendRAWData(doubleHeight, iCallback);
                woyouService.printText(moneyText, iCallback);//打印 金额
                woyouService.sendRAWData(clearFormat, iCallback);
                woyouService.printText(endText, iCallback);//打印 尾部签名

                woyouService.setAlignment(1, iCallback);//居中
                // The barcode encodes orderNumberStr and prints centered because of the alignment
                // set just above.
                CreateBarCode cb = new CreateBarCode();//生成条码
                Bitmap barBit = cb.getBarcodeMap(orderNumberStr);
                woyouService.printBitmap(barBit, iCallback);
                woyouService.lineWrap(1, iCallback);//走纸一行
                woyouService.printText(endS, iCallback);
                woyouService.printText(endS, iCallback);

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        npCount--;
                        try {
                            if (npCount >=1) {
                                Thread.sleep(1000 * delay);
                                printSumOrderDetail();
                            }

                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                    }
                }).start();

            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }


    // 打印内容

    private String contentText;
    private String endText;
    private String titleText;
    private String moneyText;
    private String orderNumberStr;
    private String timeStr;

    /**
     * Builds the receipt texts from the response data. Optional fields that are absent or JSON
     * null fall back to an empty string or 0, and storeName falls back to the merchant name.
     * merchantName, orderNumber and orderAmount are required; if one is missing, the JSONException
     * leaves the texts only partly built.
     */
    private void getData(JSONObject data) {

        try {

            String name = data.getString("merchantName");
            // Starts a fresh title and body, so calling this again replaces the earlier texts
            // instead of extending them.
            titleText = "\n" + name + "" ;
            contentText = "\r\n\n*********  付款凭证   *********\r\n\n";

            String storeName = name;
            if (!data.isNull("storeName")) {
                storeName = data.getString("storeName");
            }

            String realname = "";
            if (!data.isNull("realname")) {
                realname = data.getString("realname");
            }

            String orderType = "";
            if (!data.isNull("orderType")) {
                orderType = data.getString("orderType");
            }

            String statusText = "";
            if (!data.isNull("statusText")) {
                statusText = data.getString("statusText");
            }

            if (!data.isNull("note")) {
                note = data.getString("note");
            }

            // These doubles are joined to the text with Java's default formatting, so 12.5 prints
            // as "12.5" and 10 as "10.0".
            double realPayAmount = 0;
            if (!data.isNull("realPayAmount")) {
                realPayAmount = data.getDouble("realPayAmount");
            }

            double discountAmount = 0;
            if (!data.isNull("discountAmount")) {
                discountAmount = data.getDouble("discountAmount");
            }

            String paychannel = "";
            if (!data.isNull("channel")) {
                // Channel codes map to platform names, with 2 and 3 sharing one name; any other
                // code leaves the platform blank.
                int channel = data.getInt("channel");
                if (channel == 1) {
                    paychannel = "收银台";
                } else if (channel == 2 || channel == 3) {
                    paychannel = "移动端";
                } else if (channel == 4) {
                    paychannel = "收银API";
                } else if (channel == 5) {
                    paychannel = "二维码";
                }
            }
            orderNumberStr = data.getString("orderNumber");

            contentText += "门 店 名：" + storeName + "\n";
            contentText += "收 银 员：" + realname + "\r\n";
            contentText += "订单编号：\n " + orderNumberStr + "\r\n";
            contentText += "支付方式：" + orderType + "\r\n";

            contentText += "支付状态：" + statusText + "\r\n";
            contentText += "支付平台：" + paychannel + "\r\n";
            contentText += "支付时间：" + timeStr + "\r\n";

            String orderAmount = data.getString("orderAmount");
            contentText += "订单金额：" + orderAmount + "\r\n"; //订单金额
            contentText += "优惠金额：" + discountAmount + "\r\n";
            // The amount paid is printed separately as moneyText, so that only this line gets the
            // double-height setting.
            contentText += "顾客实付：" + "\r\n";
            moneyText = "　  　　　RMB：" + realPayAmount + "\n\n";

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    // 判断是否是商米后台
    private boolean isSunmi() {
        // Reads the model system property on every call; only the exact values V1, P1 and T1
        // select the bound-service print path.
        String model = SystemProperties.get("ro.product.model");
        if ("V1".equals(model) || "P1".equals(model) || "T1".equals(model)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the binding made in onCreate; the service started with startService is not
        // stopped here.
        unbindService(connService);
    }

}
