/*
 * Shows one order's details, fetched by the order number passed in the intent, and prints a
 * payment or refund receipt for it. getRole picks endpoint URLs and builds the request and
 * button-action helpers from the stored account type and token. getDetailMessage then requests the
 * order, and handler receives the results: it stops the refresh spinner, keeps the order JSON in
 * responseJsonObject and fills the views through setContent. getData or getBackData turn that JSON
 * into shared receipt text fields. printData sends that text either to the bound built-in printer
 * service on models V1, P1 and T1 or to a stored Bluetooth printer.
 */
package com.ixderio.haifu.haifu.application.order;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemProperties;
import android.support.v4.widget.SwipeRefreshLayout;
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
import com.ixderio.haifu.haifu.application.login.LoginActivity;
import com.ixderio.haifu.haifu.base.component.utils.AccountUtils;
import com.ixderio.haifu.haifu.base.component.utils.ConstraintUtils;
import com.ixderio.haifu.haifu.base.component.utils.InternetUtils;
import com.ixderio.haifu.haifu.base.component.utils.LogoutUtils;
import com.ixderio.haifu.haifu.base.component.utils.MyInfoUtils;
import com.ixderio.haifu.haifu.base.component.zxingbarcode.CreateBarCode;

import org.json.JSONException;
import org.json.JSONObject;

import qiu.niorgai.StatusBarCompat;

import woyou.aidlservice.jiuiv5.ICallback;
import woyou.aidlservice.jiuiv5.IWoyouService;

public class OrderDetailActivity extends AppCompatActivity {
    /**
     * Amount block printed after contentText. getData sets it to the real paid amount; getBackData
     * sets it to this refund's amount, or to an empty string when there is none.
     */
    private String moneyText;
    /**
     * Status label chosen by setContent from the status code and copied into both receipt texts.
     * It stays null until a reply with a status has been shown, and string concatenation then
     * prints "null".
     */
    private String statusText;
    /**
     * Payment type label set by setContent for types 0 to 2. Any other type keeps the previous
     * value, which starts as null.
     */
    private String methodText;
    /**
     * Order number read from the JSON by getData or getBackData. The built-in printer path draws
     * it as a barcode on payment receipts.
     */
    private String orderNumberStr;
    private Button backBtn;
    private Button editBtn;
    private Button printBtn;
    /**
     * Login store, read for the token, account type and merchant name.
     */
    private SharedPreferences mySharedPreferences;
    /**
     * Printer settings store, read for the device address, copy count, delay and the two printer
     * switches.
     */
    private SharedPreferences accountSharedPreferences;
    /**
     * Only used when clickNumber is not 0, and the last role branch in getRole never assigns it.
     */
    private String refreUrlOrderDetail;
    private String urlBase = InternetUtils.getBaseUrl();
    private TextView saleMoney;
    private TextView payTerminal;
    private TextView orderNumber;
    private String urlEdit;
    private String urlBackMoney;
    private String orderAmountText;
    private int orderStatusCode;
    private TextView orderStatus;
    private TextView storeName;
    /**
     * Remark printed in each receipt footer. Only getData and getBackData update this field;
     * setContent writes the remark into the view through a local variable of the same name.
     */
    private String note = "";
    private TextView orderMsg;
    private String contentText;
    private TextView orderAmount;
    /**
     * Recreated by getRole on every call, including each pull-to-refresh.
     */
    private OrderDetailServices orderDetailServices;
    private String titleText;
    private Toolbar toolsbar;
    /**
     * Stored account type. -1 means none is stored, and getRole then sends the user to the login
     * screen.
     */
    private int role;
    private String orderNumberText;
    private String urlOrderDetail;
    /**
     * Click listener for the refund and edit buttons. setContent also hands it the order id and
     * amount, and getBackData reads this refund's amount from it. It is null until getRole runs.
     */
    private OrderDetailAction orderDetailAction;
    private SwipeRefreshLayout refreshLayout;
    private TextView title;
    private String endText;
    private Context context;
    private TextView payTime;
    private TextView payMethod;
    private ImageView payMethodIcon;
    private Boolean detail;
    /**
     * Guard against overlapping print jobs. It goes false when the print button starts a job and
     * true again in printData's paths and in the button's 2 s timer thread. Background threads
     * write it.
     */
    private Boolean clickStatus = true;
    /**
     * Set by message 3 after a refund succeeds, so that the next detail reply prints a refund
     * receipt automatically. It is then cleared.
     */
    private Boolean printStatus = false;
    /**
     * When true, receipts are built and printed as refunds. setContent and the auto-print path set
     * it; nothing in this class sets it back to false.
     */
    private Boolean printBoolean = false;
    /**
     * The "orderInfoDto" object from the last detail reply, and null until the first one arrives.
     * A reply that lacks the key leaves the earlier object in place, because the exception is only
     * logged.
     */
    private JSONObject responseJsonObject;
    /**
     * Heading placed inside contentText: "退款凭证" for refunds, "付款凭证" for payments.
     */
    private String titleStr;
    /**
     * Copies still to print on the built-in printer. printData sets it to the copy count, and each
     * print pass's thread decrements it.
     */
    private int npCount;
    /**
     * Seconds to wait between copies: the stored delay plus 2.
     */
    private int delay;
    /**
     * Message codes handled by handler alongside the literal codes 1, 3, 1000, 1001, 1002, 1003
     * and 1111.
     */
    private static final int GET_NOTE_SUCCESS = 100;
    private static final int GET_NOTE_FAIL = 101;
    private static final int GETFUND_FAIL = 102;
    private static final int GETFUND_SUCCESS = 103;
    /**
     * Created during construction on the main thread, so every case may touch views. Whatever the
     * code, each message first turns the spinner off, and through isRefresh this also re-evaluates
     * both buttons.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Second printer switch, read on every message. It defaults to true, so a refund
            // prints automatically unless the switch has been turned off.
            boolean backStatus = accountSharedPreferences.getBoolean("isBackPrinterOpenCurrent", true);
            isRefresh(false);
            switch (msg.what) {
                // Code 1 carries the detail reply JSON. If its "orderInfoDto" cannot be read, the
                // earlier object is shown again.
                case 1:
                    JSONObject responseJson = (JSONObject) msg.obj;
                    try {
                        responseJsonObject = responseJson.getJSONObject("orderInfoDto");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    setContent();
                    // Auto-print after a refund. printBoolean is forced true so that both
                    // getBackData's heading and printData's branch choose the refund form.
                    if (printStatus && backStatus) {
                        printBoolean = true;
                        getBackData(responseJsonObject);
                        printData();
                        printStatus = false;
                    }
                    break;
                case GET_NOTE_FAIL:
                    ConstraintUtils.showMessageCenter(context, "提交失败");
                    break;
                // After a note edit succeeds, the order is fetched again. setContent here redraws
                // from the old JSON; the new note shows when the code 1 reply arrives.
                case GET_NOTE_SUCCESS:
                    getDetailMessage(orderNumberText);
                    setContent();
                    ConstraintUtils.showMessageCenter(context, "提交成功");
                    break;
                case GETFUND_FAIL:
                    ConstraintUtils.showMessageCenter(context, "退款失败");
                    break;
                case GETFUND_SUCCESS:
                    ConstraintUtils.showMessageCenter(context, "退款成功");
                    break;
                // Code 3 marks a completed refund. It flags printStatus and re-fetches the order,
                // so the code 1 reply that follows prints the refund receipt from the updated
                // order.
                case 3:
                    printStatus = true;
                    getDetailMessage(orderNumberText);
                    ConstraintUtils.showMessageCenter(context, "退款成功");
                    setContent();
                    break;
                //退出登录
                case 1000:
                    // Codes 1000 and 1003 carry a String in msg.obj, which is shown as-is.
                    String errMsgLogout = (String) msg.obj;
                    ConstraintUtils.showMessageCenter(OrderDetailActivity.this, errMsgLogout);
                    break;
                case 1001:
                    //清除本地注册信息
                    LogoutUtils.logoutClearContent(OrderDetailActivity.this);
                    break;
                //操作失败
                case 1002:
                    ConstraintUtils.showMessageCenter(OrderDetailActivity.this, "操作失败");
                    break;
                case 1003:
                    String errMsg = (String) msg.obj;
                    ConstraintUtils.showMessageCenter(context, errMsg);
                    break;
                //退出登录
                case 1111:
                    // The last case, so it needs no break. LogoutUtils gets this handler for its
                    // own follow-up messages.
                    LogoutUtils.logout(OrderDetailActivity.this, handler);
            }
        }
    };
    /**
     * 0 makes getDetailMessage use the first-load request; any other value makes it use the
     * refresh request with refreUrlOrderDetail.
     */
    private int clickNumber = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_detail);
        MyApplication.getInstance().addOrderDetailActivity(this);
        StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.themeColor));
        toolsbar = findViewById(R.id.toolbar_back_w);
        printBtn = findViewById(R.id.btn_funcotion);
        printBtn.setVisibility(View.VISIBLE);
        printBtn.setText("打印");
        title = findViewById(R.id.toolbar_title);
        title.setText("订单详细");
        // context must be set before initView, which passes it to AccountUtils,
        // OrderDetailServices and OrderDetailAction.
        context = this;
        // If the layout has no toolbar, no back navigation listener is attached.
        if (toolsbar != null) {
            setSupportActionBar(toolsbar);
            toolsbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
        initView();

    }

    /**
     * Reads both preference stores before getRole uses them, then binds views, wires refresh and
     * print, starts the first load and binds the printer service. Order matters: refreshLayout
     * must be bound before isRefresh runs. getRole must also run before getDetailMessage, because
     * it creates orderDetailServices and sets urlOrderDetail.
     */
    private void initView() {
        accountSharedPreferences = AccountUtils.getInstance(context).getMySharedPreferences();
        mySharedPreferences = MyInfoUtils.getInstance(OrderDetailActivity.this).getMySharedPreferences();
        Intent intent = getIntent();
        // If the intent has no such extra this is null, and it is passed unchanged to every
        // request.
        orderNumberText = intent.getStringExtra("orderNumber");
        orderAmount = findViewById(R.id.order_amount);
        orderNumber = findViewById(R.id.order_number);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Width buckets are in pixels. For example, 1080 falls in 981–1900 and gets 16, 720 falls
        // in 701–980 and also gets 16, and 480 gets 14. Widths of 450 or less keep the layout's
        // size.
        int width = dm.widthPixels;
        if (width > 1900) {
            orderNumber.setTextSize(17);
        } else if (width > 980 && width <= 1900) {
            orderNumber.setTextSize(16);
        } else if (width > 700 && width <= 980) {
            orderNumber.setTextSize(16);
        } else if (width > 450 && width <= 700) {
            orderNumber.setTextSize(14);
        }
        orderStatus = findViewById(R.id.order_status);
        storeName = findViewById(R.id.store_name);
        saleMoney = findViewById(R.id.sale_money);
        payMethod = findViewById(R.id.iv_qrcode_num);
        payMethodIcon = findViewById(R.id.pay_method_icon);
        payTerminal = findViewById(R.id.pay_terminal);
        payTime = findViewById(R.id.pay_time);
        createTime = findViewById(R.id.create_time);
        returnMoney = findViewById(R.id.return_money);
        orderMsg = findViewById(R.id.order_msg);
        backBtn = findViewById(R.id.btn_back);
        TextView moneyTitle = findViewById(R.id.tw_money);
        editBtn = findViewById(R.id.btn_edit);
        refreshLayout = findViewById(R.id.refreshLayout);
        refreshLayout.setColorSchemeResources(R.color.themeColor,
                R.color.themeColor, R.color.themeColor,
                R.color.themeColor);
        refreshLayout.setSize(SwipeRefreshLayout.LARGE);
        refreshLayout.setProgressBackgroundColor(R.color.whiteColor);
        // Starts the spinner before the first request. This also disables both buttons;
        // orderDetailAction is still null at this point, but the disabled branch does not use it.
        isRefresh(true);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh re-runs getRole first. A cleared login then goes to the login screen,
                // and the helpers are rebuilt before the request is sent.
                getRole(intent);
                getDetailMessage(orderNumberText);
            }
        });
        printBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing can be printed before the first detail reply has arrived.
                if (responseJsonObject == null) {
                    return;
                }
                //防止重复点击
                printBtn.setClickable(false);
                // While a job started here is still running, clickStatus blocks a second one. The
                // button also stays unclickable until the timer thread below runs.
                if (clickStatus) {
                    clickStatus = false;
                    // Both builders fill titleText, contentText, moneyText and orderNumberStr from
                    // the last reply, and printData only reads those fields.
                    if (printBoolean) {
                        titleStr = "退款凭证";
                        getBackData(responseJsonObject);
                    } else {
                        titleStr = "付款凭证";
                        getData(responseJsonObject);
                    }
                    printData();
                    // After 2000 ms, clickStatus is reset directly from this thread. setClickable
                    // goes through runOnUiThread because views must be changed on the main thread.
                    new Thread(new Runnable() {
                        public void run() {
                            try {
                                Thread.sleep(2000);
                                clickStatus = true;
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        printBtn.setClickable(true);
                                    }
                                });
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                }
            }
        });
        getRole(intent);
        getDetailMessage(orderNumberText);

        /****sunmi****/
        Intent it = new Intent();
        it.setPackage("woyou.aidlservice.jiuiv5");
        it.setAction("woyou.aidlservice.jiuiv5.IWoyouService");
        startService(it);
        bindService(it, connService, BIND_AUTO_CREATE);

    }

    /**
     * The token defaults to the string "null" when none is stored. With no network, a message is
     * shown and the spinner stops without a request being sent; otherwise the request is given
     * handler.
     */
    private void getDetailMessage(String orderNumberText) {
        MyInfoUtils infoUtils = MyInfoUtils.getInstance(OrderDetailActivity.this);
        SharedPreferences sharedPreferences = infoUtils.getMySharedPreferences();
        String token = sharedPreferences.getString("token", "null");
        if (!(InternetUtils.isNetworkConnected(this))) {
            ConstraintUtils.showMessageCenter(this, "网络未连接");
            isRefresh(false);
        } else {
            if (clickNumber == 0) {
                orderDetailServices.getOrderDetail(urlOrderDetail, orderNumberText, token, handler);
            } else {
                orderDetailServices.refreshOrderDetail(urlOrderDetail, refreUrlOrderDetail, orderNumberText, token, handler);
            }

        }

    }

    /**
     * True only when the system property ro.product.model is exactly "V1", "P1" or "T1". printData
     * uses this to choose the bound service over Bluetooth.
     */
    private boolean isSunmi(){
        boolean isSunmi = false;
        String model = SystemProperties.get("ro.product.model");
        if("V1".equals(model)||"P1".equals(model)||"T1".equals(model)){
            isSunmi = true;
        }
        return isSunmi;
    }


    /**
     * Prints the refund receipt on the built-in printer from the shared text fields, so
     * getBackData must have filled them first. The footer ends with a completed banner and there
     * is no barcode. Nothing happens while woyouService is null.
     */
    private void printBackMoneyOrder() {
        detail = false;
        endText = "签　　名：____________";
        endText = endText + "\n\n备　　注：　" + note + " \n\n";
        endText = endText + "********** completed **********\n";
        endText = endText + "     " + "\r\n\n\n";
        if (woyouService != null) {
            try {
                byte[] clearFormat = {0x1b, 0x40};
                byte[] doubleHeight = {0x1d, 0x21, 0x01};
                // clearFormat is sent between every block and doubleHeight before the title and the
                // amount. Keep each pairing with its block when the order changes.
                woyouService.sendRAWData(clearFormat, iCallback);
                woyouService.sendRAWData(doubleHeight, iCallback);
                woyouService.setAlignment(1, iCallback);
                woyouService.printText(titleText, iCallback);
                woyouService.sendRAWData(clearFormat, iCallback);
                woyouService.setAlignment(0, iCallback);
                woyouService.printText(contentText, iCallback);
                woyouService.sendRAWData(clearFormat, iCallback);
                woyouService.sendRAWData(doubleHeight, iCallback);
                woyouService.printText(moneyText, iCallback);
                woyouService.sendRAWData(clearFormat, iCallback);
                woyouService.printText(endText, iCallback);
                //打印次数控制
                new Thread(new Runnable() {
                    public void run() {
                        npCount--;
                        try {
                            if (npCount >= 1) {
                                //延时
                                Thread.sleep(delay * 1000);
                                printBackMoneyOrder();
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            } catch (RemoteException e) {

                e.printStackTrace();
            }
            isEnd = true;
        }

    }

    /**
     * Payment receipt on the built-in printer. It uses the same block sequence as
     * printBackMoneyOrder, but its footer names the refund code and it adds a centred barcode of
     * orderNumberStr, a line wrap and trailing blank lines.
     */
    private void printOrderDetail() {
        detail = true;
        endText = "签　　名：____________";
        endText = endText + "\n\n备　　注：　" + note + " \n\n";
        endText = endText + "**********   退款码   **********\n";
        String endS = "     " + "\r\n\n\n";
        if (woyouService != null) {
            try {
                byte[] clearFormat = {0x1b, 0x40};
                byte[] doubleHeight = {0x1d, 0x21, 0x01};
                woyouService.sendRAWData(clearFormat, iCallback);
                woyouService.sendRAWData(doubleHeight, iCallback);
                woyouService.setAlignment(1, iCallback);
                woyouService.printText(titleText, iCallback);
                woyouService.sendRAWData(clearFormat, iCallback);
                woyouService.setAlignment(0, iCallback);
                woyouService.printText(contentText, iCallback);
                woyouService.sendRAWData(clearFormat, iCallback);
                woyouService.sendRAWData(doubleHeight, iCallback);
                woyouService.printText(moneyText, iCallback);
                woyouService.sendRAWData(clearFormat, iCallback);
                woyouService.printText(endText, iCallback);
                woyouService.setAlignment(1, iCallback);
                CreateBarCode barCode = new CreateBarCode();
                // orderNumberStr is set by getData or getBackData, so one of them must run before
                // this barcode is drawn.
                woyouService.printBitmap(barCode.getBarcodeMap(orderNumberStr), iCallback);
                woyouService.lineWrap(1, iCallback);
                woyouService.printText(endS, iCallback);
                //打印次数控制
                new Thread(new Runnable() {
                    public void run() {
                        npCount--;
                        try {
                            if (npCount >= 1) {
                                //延时
                                Thread.sleep(delay * 1000);
                                printOrderDetail();
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            isEnd = true;
        }

    }

    /****sunmi****/
    private IWoyouService woyouService;
    /**
     * Sets woyouService when the service binds and clears it on disconnect. Both built-in print
     * methods check it for null.
     */
    private ServiceConnection connService = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            woyouService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            woyouService = IWoyouService.Stub.asInterface(service);
        }
    };
    private boolean isEnd = false;
    /**
     * Results, returned strings and errors from the printer service are all ignored here. asBinder
     * returns null.
     */
    private ICallback iCallback = new ICallback() {
        @Override
        public void onRunResult(boolean isSuccess) throws RemoteException {
        }

        @Override
        public void onReturnString(String result) throws RemoteException {
        }

        @Override
        public void onRaiseException(int code, String msg) throws RemoteException {
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    };

    /**
     * Reads printer settings on every call: address (default "null"), copies (default 2), delay
     * (default 3, plus 2) and the print switch (default true). npCount is reset here so each job
     * starts a full count.
     */
    private void printData() {
        String address = AccountUtils.getInstance(OrderDetailActivity.this).getMySharedPreferences().getString("deviceAddress", "null");
        int count = accountSharedPreferences.getInt("printCount", 2);
        delay = accountSharedPreferences.getInt("printDelayTime", 3);
        delay = delay + 2;
        boolean statusBlueTooth = accountSharedPreferences.getBoolean("isPrinterOpenCurrent", true);
        npCount = count;
        // On the built-in printer models the Bluetooth address is not used. clickStatus goes true
        // right away because further copies run on their own threads.
        if(isSunmi()){
            /****sunmi****/
            if(statusBlueTooth){
                if (printBoolean) {
                    titleStr = "退款凭证";
                    printBackMoneyOrder();
                } else {
                    titleStr = "付款凭证";
                    printOrderDetail();
                }
                clickStatus = true;
            }else{
                ConstraintUtils.showMessageCenter(context, "打印开关未打开，请打开打印机");
            }
        }else {
            // "null" is the default when no printer address has been stored.
            if ("null".equals(address)) {
                ConstraintUtils.showMessageCenter(context, "请到打印机界面设置打印机");
            } else {
                final PrintDataOrderDetailService printDataOrderDetailService
                        = new PrintDataOrderDetailService(OrderDetailActivity.this, address);
                if (statusBlueTooth) {
                    // 打印连接
                    ConstraintUtils.showMessageCenter(context, "正在打印");
                    // connect() runs on the printing thread, so a slow or unreachable printer does
                    // not block the screen.
                    new Thread(new Runnable() {
                        public void run() {
                            if (!printDataOrderDetailService.connect()) {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        ConstraintUtils.showMessageCenter(context, "连接打印机失败，请检查打印机！");
                                    }
                                });
                                return;
                            }
                            // Prints count copies and sleeps delay seconds after each one,
                            // including the last, before disconnecting. Example: count 2 and
                            // stored delay 3 give print, 5 s, print, 5 s, then clickStatus true
                            // and disconnect. Unlike the built-in path, a count of 0 prints
                            // nothing here.
                            int num = count;
                            while (num >= 1) {
                                //打印内容
                                if (printBoolean) {
                                    titleStr = "退款凭证";
                                    // Refund receipts pass an empty string where the payment call
                                    // passes orderNumberStr.
                                    printDataOrderDetailService.printBackMoneyOrder(titleText, contentText, moneyText, "", note);
                                } else {
                                    titleStr = "付款凭证";
                                    printDataOrderDetailService.printOrderDetail(titleText, contentText, moneyText, orderNumberStr, note);
                                }
                                try {
                                    Thread.sleep(delay * 1000);
                                    num--;
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            clickStatus = true;
                            printDataOrderDetailService.disconnect();
                        }
                    }).start();
                } else {
                    ConstraintUtils.showMessageCenter(context, "打印开关未打开，请打开打印机");
                }

            }
        }

    }

    /**
     * Copies fields of responseJsonObject into the views, each only when present and not JSON
     * null, so absent fields keep what the view showed before. It also sets statusText and
     * methodText for the receipts and passes the id and amount to orderDetailAction, so both
     * objects must be non-null. A JSONException from a wrong type skips all the fields after it
     * without any message.
     */
    private void setContent() {

        try {
            //得到订单Id
            if (!responseJsonObject.isNull("id")) {
                long id = responseJsonObject.getLong("id");
                orderDetailAction.setOrderId(id);
            }
            if (!responseJsonObject.isNull("note")) {
                // This local hides the note field, so only the view changes here.
                String note = responseJsonObject.getString("note");
                orderMsg.setText(note);
            }

            if (!responseJsonObject.isNull("orderAmount")) {
                orderAmountText = responseJsonObject.getString("orderAmount");
                orderDetailAction.setOrderAmountText(orderAmountText);
                orderAmount.setText(orderAmountText);
            }
            if (!responseJsonObject.isNull("status")) {
                orderStatusCode = responseJsonObject.getInt("status");
                // Codes outside 0–6 leave both the status view and statusText unchanged.
                switch (orderStatusCode) {
                    case 0:
                        orderStatus.setText("待支付");
                        statusText = "待支付";
                        break;
                    case 1:
                        orderStatus.setText("支付成功");
                        statusText = "支付成功";
                        break;
                    case 2:
                        orderStatus.setText("支付失败（已撤销）");
                        statusText = "支付失败（已撤销）";
                        break;
                    case 3:
                        orderStatus.setText("已退款");
                        statusText = "已退款";
                        break;
                    case 4:
                        orderStatus.setText("支付失败");
                        statusText = "支付失败";
                        break;
                    case 5:
                        orderStatus.setText("已退款(部分退款)");
                        statusText = "已退款(部分退款)";
                        break;
                    case 6:
                        orderStatus.setText("支付失败（已关闭）");
                        statusText = "支付失败（已关闭）";
                        break;
                }
                if (orderStatusCode == 3) {
                    backBtnSet();
                }
                // Statuses 2, 3, 4 and 6 switch receipts to the refund form. Status 5, partial
                // refund, keeps the payment form unless printBoolean was already true.
                if (orderStatusCode == 6 || orderStatusCode == 4 || orderStatusCode == 3 || orderStatusCode == 2) {
                    printBoolean = true;
                }
            }
            if (!responseJsonObject.isNull("storeName")) {
                String storeNameText = responseJsonObject.getString("storeName");
                storeName.setText(storeNameText);
            }

            if (!responseJsonObject.isNull("realname")) {
                String realName = responseJsonObject.getString("realname");
                saleMoney.setText(realName);

            }
            if (!responseJsonObject.isNull("orderNumber")) {
                // This local hides the field of the same name, so requests keep using the order
                // number from the intent.
                String orderNumberText = responseJsonObject.getString("orderNumber");
                orderNumber.setText(orderNumberText);

            }
            if (!responseJsonObject.isNull("channel")) {
                int channel = responseJsonObject.getInt("channel");
                String payMethod = "";
                // Unknown channel codes show an empty terminal text. The same mapping is repeated
                // in getData and getBackData and must stay in step.
                if (channel == 1) {
                    payMethod = "收银台";
                } else if (channel == 5) {
                    payMethod = "二维码";
                } else if (channel == 2 || channel == 3) {
                    payMethod = "移动端";
                } else if (channel == 4) {
                    payMethod = "收银API";
                } else if (channel == 6) {
                    payMethod = "拉卡拉pos";
                }

                payTerminal.setText(payMethod);

            }

            if (!responseJsonObject.isNull("type")) {
                int payType = responseJsonObject.getInt("type");
                if (payType == 0) {
                    payMethodIcon.setImageResource(R.mipmap.icon_wechat);
                    payMethod.setText("微信");
                    methodText = "微信";
                } else if (payType == 1) {
                    payMethodIcon.setImageResource(R.mipmap.icon_zhifubao);
                    payMethod.setText("支付宝");
                    methodText = "支付宝";
                } else if (payType == 2) {
                    payMethodIcon.setImageResource(R.mipmap.icon_bank_card_red);
                    payMethod.setText("银行卡");
                    methodText = "银行卡";
                }

            }
            if (!responseJsonObject.isNull("payTime")) {
                String payTimeText = responseJsonObject.getString("payTime");
                payTime.setText(payTimeText);

            }

            if (!responseJsonObject.isNull("createTime")) {
                String createTime = responseJsonObject.getString("createTime");
                // this. is needed because the local createTime hides the view field.
                this.createTime.setText(createTime);
            }

            if (!responseJsonObject.isNull("sumRefundAmount")) {
                String sumRefundAmount = responseJsonObject.getString("sumRefundAmount");
                returnMoney.setText(sumRefundAmount);
            }
        } catch (JSONException e) {
        }

    }

    /**
     * Greys out and disables the refund button. setButtonForRefresh enables buttons again whenever
     * isRefresh runs, so this has to be applied after isRefresh, as handler's code 1 case does.
     */
    private void backBtnSet() {
        if (backBtn != null) {
            backBtn.setBackgroundResource(R.drawable.back_forbid_button);
            backBtn.setEnabled(false);
        }
    }

    /**
     * Rebuilds orderDetailServices and orderDetailAction on each call. With no stored type (-1) or
     * no token, it starts the login screen and finishes this activity, leaving the URLs and
     * orderDetailAction unset. Types 0 and 1 get refund, edit, info and refresh endpoints.
     * orderAmountText passed here comes from the previous reply and is null on the first call.
     */
    private void getRole(Intent intent) {
        role = mySharedPreferences.getInt("type", -1);
        String token = mySharedPreferences.getString("token", "null");
        orderDetailServices = new OrderDetailServices(context, orderMsg);
        if (role == -1 || "null".equals(token)) {
            intent = new Intent(this, LoginActivity.class);
            ConstraintUtils.showMessageCenter(this, "登陆过期，请重新登陆");
            startActivity(intent);
            finish();
        } else if (role == 0) {
            urlEdit = urlBase + "/order/app/edit-note";
            urlBackMoney = urlBase + "/order/app/order-refund";
            urlOrderDetail = urlBase + "/order/app/info";
            refreUrlOrderDetail = urlBase + "/order/app/order-refresh";
            orderDetailAction = new OrderDetailAction(context, orderStatus, backBtn, editBtn, urlBackMoney, urlEdit,
                    intent, orderMsg, handler, orderAmountText, orderDetailServices, returnMoney);
            setButtonForRefresh(backBtn);
            setButtonForRefresh(editBtn);
        } else if (role == 1) {
            urlBackMoney = urlBase + "/order/app/store-order-refund";
            urlEdit = urlBase + "/order/app/store-edit-note";
            refreUrlOrderDetail = urlBase + "/order/app/store-order-refresh";
            urlOrderDetail = urlBase + "/order/app/store-info";
            orderDetailAction = new OrderDetailAction(context, orderStatus, backBtn, editBtn, urlBackMoney, urlEdit,
                    intent, orderMsg, handler, orderAmountText, orderDetailServices, returnMoney);
            setButtonForRefresh(backBtn);
            setButtonForRefresh(editBtn);
        } else {
            urlEdit = urlBase + "/order/app/clerk-edit-note";
            urlOrderDetail = urlBase + "/order/app/clerk-info";
            // This branch leaves urlBackMoney and refreUrlOrderDetail unset and uses the shorter
            // OrderDetailAction constructor, which gets no handler.
            backBtn.setVisibility(View.GONE);
            orderDetailAction = new OrderDetailAction(context, orderStatus, editBtn, urlEdit,
                    intent, orderMsg, orderDetailServices, returnMoney);
            setButtonForRefresh(editBtn);

        }
    }

    /**
     * Used for both buttons despite the parameter name. While the spinner shows, the button is
     * only disabled; otherwise it is enabled and orderDetailAction becomes its click listener.
     */
    private void setButtonForRefresh(Button backBtn) {
        if (refreshLayout.isRefreshing()) {
            backBtn.setEnabled(false);
        } else {
            backBtn.setEnabled(true);
            backBtn.setOnClickListener(orderDetailAction);
        }

    }

    /**
     * Every change of spinner state also re-evaluates both buttons, so they are only usable
     * between requests.
     */
    private void isRefresh(Boolean isRefresh) {
        if (isRefresh) {
            refreshLayout.setRefreshing(true);
        } else {
            refreshLayout.setRefreshing(false);
        }
        setButtonForRefresh(backBtn);
        setButtonForRefresh(editBtn);

    }

    /**
     * Builds the payment receipt text from a detail JSON. The title uses the stored merchant name,
     * or the order's store name when none is stored. orderNumber and orderAmount are read with
     * getString, which throws if either is absent. The exception is then only logged, contentText
     * keeps what was built so far, and moneyText keeps its previous value.
     */
    private void getData(JSONObject dataObject) {
        // titleStr is chosen again here from printBoolean, so whatever the caller set just before
        // is overwritten.
        if (printBoolean) {
            titleStr = "退款凭证";
        } else {
            titleStr = "付款凭证";
        }
        try {
            String merchantNameText = mySharedPreferences.getString("merchantName", "null");
            String storeName = merchantNameText;
            if (!dataObject.isNull("storeName")) {
                storeName = dataObject.getString("storeName");
            }
            if (merchantNameText.equals("null")) {
                merchantNameText = storeName;
            }

            titleText = "\n" + merchantNameText + " " + "\r\n\n";
            contentText = "*********   " + titleStr + "  *********\r\n\n";
            String realnameText = "";
            if (!dataObject.isNull("realname")) {
                realnameText = dataObject.getString("realname");
            }
            String payTime = "";
            if (!dataObject.isNull("payTime")) {
                payTime = dataObject.getString("payTime");
            }

            // Amounts are read as doubles and printed with Java's default conversion: 5 becomes
            // "5.0" and 12.5 stays "12.5". orderAmount is printed as the JSON text.
            double refundAmount = 0;
            if (!dataObject.isNull("sumRefundAmount")) {
                refundAmount = dataObject.getDouble("sumRefundAmount");
            }

            double realPayAmount = 0;
            if (!dataObject.isNull("realPayAmount")) {
                realPayAmount = dataObject.getDouble("realPayAmount");
            }
            double discountAmount = 0;
            if (!dataObject.isNull("discountAmount")) {
                discountAmount = dataObject.getDouble("discountAmount");
            }
            if (!dataObject.isNull("note")) {
                note = dataObject.getString("note");
            }

            String paychannel = "";
            if (!dataObject.isNull("channel")) {
                int channel = dataObject.getInt("channel");
                if (channel == 1) {
                    paychannel = "收银台";
                } else if (channel == 5) {
                    paychannel = "二维码";
                } else if (channel == 2 || channel == 3) {
                    paychannel = "移动端";
                } else if (channel == 4) {
                    paychannel = "收银API";
                } else if (channel == 6) {
                    paychannel = "拉卡拉pos";
                }
            }
            orderNumberStr = dataObject.getString("orderNumber");

            contentText = contentText + "门 店 名：" + storeName + "\n";
            contentText = contentText + "收 银 员：" + realnameText + "\r\n";
            contentText = contentText + "订单编号：" + "\n " + orderNumberStr + "\r\n";
            contentText = contentText + "支付方式：" + methodText + "\r\n";

            contentText = contentText + "支付状态：" + statusText + "\r\n";
            contentText = contentText + "支付平台：" + paychannel + "\r\n";

            contentText = contentText + "支付时间：" + payTime + "\r\n";
            String orderAmount = dataObject.getString("orderAmount");
            contentText = contentText + "订单金额：" + orderAmount + "\r\n";
            contentText = contentText + "优惠金额：" + discountAmount + "\r\n";
            // The refund line appears only when the summed refund is non-zero.
            if (refundAmount != 0) {
                contentText = contentText + "退款金额：" + refundAmount + "\r\n";

            }
            contentText = contentText + "顾客实付：" + "\r\n";

            moneyText = "　  　　　RMB：" + realPayAmount + "\n\n";
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Bound in initView like the other views; setContent fills it with sumRefundAmount.
     */
    private TextView returnMoney;
    /**
     * Bound in initView; setContent fills it with the order's createTime.
     */
    private TextView createTime;

    /**
     * Builds the refund receipt texts. This uses the same field rules as getData, except that the
     * merchant name is required.
     */
    private void getBackData(JSONObject dataObject) {
        if (printBoolean) {
            titleStr = "退款凭证";
        } else {
            titleStr = "付款凭证";
        }
        try {
            String merchantNameText = mySharedPreferences.getString("merchantName", "null");
            // finish() only schedules the close, so this method still builds the texts with "null"
            // as the merchant name.
            if (merchantNameText.equals("null")) {
                ConstraintUtils.showMessageCenter(context, "获取商户名出错");
                finish();
            }

            titleText = "\n" + merchantNameText + " " + "\r\n\n";
            contentText = "*********   " + titleStr + "  *********\r\n\n";
            String storeName = merchantNameText;
            if (!dataObject.isNull("storeName")) {
                storeName = dataObject.getString("storeName");
            }
            String realnameText = "";
            if (!dataObject.isNull("realname")) {
                realnameText = dataObject.getString("realname");
            }
            String payTime = "";
            if (!dataObject.isNull("payTime")) {
                payTime = dataObject.getString("payTime");
            }
            String refundTime = "";
            if (!dataObject.isNull("refundTime")) {
                refundTime = dataObject.getString("refundTime");
            }

            double discountAmount = 0;
            if (!dataObject.isNull("discountAmount")) {
                discountAmount = dataObject.getDouble("discountAmount");
            }
            if (!dataObject.isNull("note")) {
                note = dataObject.getString("note");
            }

            // The summed refund goes on the "总 退 款" line when non-zero, while the amount block
            // shows only this refund.
            double refundAmount = 0;
            if (!dataObject.isNull("sumRefundAmount")) {
                refundAmount = dataObject.getDouble("sumRefundAmount");
            }
            String paychannel = "";
            if (!dataObject.isNull("channel")) {
                int channel = dataObject.getInt("channel");
                if (channel == 1) {
                    paychannel = "收银台";
                } else if (channel == 5) {
                    paychannel = "二维码";
                } else if (channel == 2 || channel == 3) {
                    paychannel = "移动端";
                } else if (channel == 4) {
                    paychannel = "收银API";
                } else if (channel == 6) {
                    paychannel = "拉卡拉pos";
                }
            }
            orderNumberStr = dataObject.getString("orderNumber");
            contentText = contentText + "门 店 名：" + storeName + "\n";
            contentText = contentText + "收 银 员：" + realnameText + "\r\n";
            contentText = contentText + "订单编号：" + "\n " + orderNumberStr + "\r\n";

            contentText = contentText + "支付方式：" + methodText + "\r\n";
            contentText = contentText + "支付状态：" + statusText + "\r\n";

            contentText = contentText + "支付平台：" + paychannel + "\r\n";
            contentText = contentText + "支付时间：" + payTime + "\r\n";
            contentText = contentText + "退款时间：" + refundTime + "\r\n";
            String orderAmount = dataObject.getString("orderAmount");
            contentText = contentText + "支付金额：" + orderAmount + "\r\n";
            contentText = contentText + "优惠金额：" + discountAmount + "\r\n";
            if (refundAmount != 0) {
                contentText = contentText + "总 退 款：" + refundAmount + "\r\n";
            }
            // A null result means no amount for this refund is recorded in orderDetailAction. The
            // receipt then gets no "本次退款" line and an empty amount block.
            String thisBack = orderDetailAction.getBackMoney();
            if (thisBack != null) {
                contentText = contentText + "本次退款：" + "\r\n";
                moneyText = "　  　　　RMB：" + thisBack + "\n\n";
            } else {
                moneyText = "";
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindService(connService);
    }

}
