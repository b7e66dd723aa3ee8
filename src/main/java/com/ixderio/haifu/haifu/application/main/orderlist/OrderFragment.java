/*
 * Shows a paged, filterable list of payment orders and prints a cash-flow summary receipt. The
 * filter fields (store, time range, status, pay type, order number, page) are read by getData,
 * which hands them to a new OrderListService together with handler. Replies arrive as Messages
 * whose what code the handler turns into a replaced or appended list, an empty or failure panel, a
 * toast, or a print step. Most entry points reset pageNo to 1 before fetching, while a pull-up
 * increments it and clears booleanFreash so the next page is appended. Printing runs in this
 * order: statistics request, confirmation popup, detail request, then printData, which sends the
 * text to the bound woyouService or to a device saved by address, repeated the configured number
 * of times.
 */
package com.ixderio.haifu.haifu.application.main.orderlist;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemProperties;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ixderio.haifu.haifu.R;
import com.ixderio.haifu.haifu.application.bluetoothandprint.PrintDataOrderDetailService;
import com.ixderio.haifu.haifu.application.login.LoginActivity;
import com.ixderio.haifu.haifu.application.main.MainActivity;
import com.ixderio.haifu.haifu.application.order.OrderDetailActivity;
import com.ixderio.haifu.haifu.application.order.OrderDetailServices;
import com.ixderio.haifu.haifu.application.store.SelectStoreActivity;
import com.ixderio.haifu.haifu.base.component.http.bean.OrderPaySum;
import com.ixderio.haifu.haifu.base.component.http.bean.PrintSearchDtoBean;
import com.ixderio.haifu.haifu.base.component.http.response.ResponsePrintStatistics;
import com.ixderio.haifu.haifu.base.component.utils.AccountUtils;
import com.ixderio.haifu.haifu.base.component.utils.ConstraintUtils;
import com.ixderio.haifu.haifu.base.component.utils.InternetUtils;
import com.ixderio.haifu.haifu.base.component.utils.LoadingUtil;
import com.ixderio.haifu.haifu.base.component.utils.LogoutUtils;
import com.ixderio.haifu.haifu.base.component.utils.MyInfoUtils;
import com.ixderio.haifu.haifu.base.component.utils.StringUtils;
import com.ixderio.haifu.haifu.base.component.wheelview.dialog.SelectDateDialog;
import com.ixderio.haifu.haifu.base.component.zbar.BackScanActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import qiu.niorgai.StatusBarCompat;

import woyou.aidlservice.jiuiv5.ICallback;
import woyou.aidlservice.jiuiv5.IWoyouService;

/**
 * The fragment is its own click listener for the header icons, the store name, the retry text and
 * the menu popup items; onClick dispatches on view id. Both Handler fields are anonymous inner
 * classes created with the main looper, which is why the lint warning is suppressed.
 */
@SuppressLint("HandlerLeak")
public class OrderFragment extends Fragment implements OnClickListener {

    /**
     * The what codes below are matched in handler's switch; the services given handler must send
     * these same values for a reply to be acted on.
     */
    private static final int ORDER_PRINT_LIST_SUCCESS = 100;
    private static final int GET_DATA_SUCCESS = 4;
    private static final int INTERNET_FAIL = 103;
    /**
     * getData resets this to "-1" on every request that is not a pull-up, so it keeps its value
     * only while further pages are being loaded.
     */
    public static String mtempTime = "-1";
    /**
     * Set by onPullUpToRefresh; cleared by the ORDER_LIST_SUCCESS case and by onResume.
     */
    public static boolean isOnPullUpToRefresh = false;
    /**
     * Static gate for the print-confirmation popup: showPrintPop clears it, and either a
     * two-second background thread or closePopupWindow sets it back.
     */
    private static Boolean bPrint = true;
    private View viewFragment;
    private PullToRefreshListView refreshMyListView;
    private TextView twOrderType;
    private TextView twTimewBtn;
    private TextView tvStorename;
    private View printView;
    private PopupWindow popupWindow;
    private LinearLayout linearLoadFail;
    private LinearLayout ltLoadRefresh;
    private ImageView loadingImageView;
    private TextView tvLoadFail;
    private TextView tvQueryOrder;
    private TextView tvPrint;
    private ListView refreshableView;
    private OrderPayAdapter adapter;
    private EditText twSearchInputClick;
    private LinearLayout ltSearchInputClick;
    private TextView twSearchClick;
    private ImageView iwSearchview;
    private ImageView iwAddview;
    private Context context;
    /**
     * Formatted as "yyyy-MM-dd HH:mm:ss" by the time dialog and set back to empty by its cancel
     * button; both list and print requests pass them on.
     */
    private String timeStart = "";
    private String timeEnd = "";
    /**
     * One-based page number sent with each list request; it is reset to 1 for new queries and
     * raised by one for each pull-up.
     */
    private Integer pageNo = 1;
    /**
     * getData overwrites this with storeIdSelect before every request, so its initial value never
     * reaches the service.
     */
    private Integer storeId = -1;
    /**
     * -1 is what the first option of each filter popup sets; the other positions map to 0, 1, 2
     * and, for status only, 3.
     */
    private Integer status = -1;
    private Integer type = -1;
    private String orderNumber = "";
    private String storeName;
    /**
     * Read from the arguments with -1 when absent; it selects the detail endpoint, whether the
     * store name is tappable and whether the print item appears.
     */
    private int role;
    /**
     * The literal string "null" when the argument is missing; openOrderDetail treats that string
     * as an expired login.
     */
    private String token;
    private final int ORDER_LIST_SUCCESS = 1;
    private final int ORDER_LIST_FAIL = 2;
    private final int ORDER_LISTCOUNT_Null = 5;
    /**
     * Set by openOrderDetail from role just before the detail request.
     */
    private String urlOderdetail;
    /**
     * Order number of the tapped row; handlerOrder's case 1 puts it into the detail activity
     * intent.
     */
    private String orderNumber1;
    private final int PRINT_OK = 111;
    private final int ORDER_PRINT_LIST_IS_NULL = 101;
    private final int PRINT_FAIL = 222;
    private final int PRINT_MESSAGE = 7;
    private final int PRINT_MESSAGEFAIL = 9;
    private SwipeRefreshLayout refreshLayout;
    /**
     * True means the next non-empty page replaces the list and installs a new adapter; false, set
     * only by a pull-up, means the page is appended. The handler sets it back to true after each
     * successful page.
     */
    private boolean booleanFreash = true;
    /**
     * Request code for the store picker; the chosen store is read back from preferences in
     * onResume.
     */
    private final Integer RESULT_CODE = 1001;
    private FrameLayout orderBackgroud;
    /**
     * Set by both pull gestures so getData hides the loading overlay instead of showing it;
     * getData clears it on each call.
     */
    private boolean isPullToRefresh = false;
    /**
     * True during a swipe refresh so getData shows no overlay at all; both handlers set it back to
     * false after any message.
     */
    private Boolean fresh = false;
    //得到的金额，笔数等参数
    private ResponsePrintStatistics printStatistics;
    private AlertDialog.Builder builder;
    /**
     * Loaded from preferences in onResume for role 0; getData copies it into storeId before each
     * request.
     */
    private int storeIdSelect;
    /**
     * Receives replies from OrderDetailServices: case 1 opens the detail screen for orderNumber1,
     * and the remaining cases show errors or log out in the same way handler does.
     */
    Handler handlerOrder = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    Intent intent = new Intent(context, OrderDetailActivity.class);
                    intent.putExtra("orderNumber", orderNumber1);
                    startActivity(intent);
                    break;

                case 1111:
                    // The logout call is given handler, not handlerOrder, so its own replies are
                    // processed by handler.
                    LogoutUtils.logout(getActivity(), handler);
                    break;
                case 1001:
                    LogoutUtils.logoutClearContent(getActivity());
                    break;
                case 1000:
                    String errMsgLogout = (String) msg.obj;
                    ConstraintUtils.showMessageCenter(getActivity(), errMsgLogout);

                    break;
                case 1002:
                    ConstraintUtils.showMessageCenter(getActivity(), "操作失败");
                    break;
                case 1003:
                    String errMsg = (String) msg.obj;
                    ConstraintUtils.showMessageCenter(getActivity(), errMsg);
                    break;
            }

            // These resets run after every message, whatever its code, so the Enter-key search and
            // the swipe indicator are re-enabled even after an error.
            fresh = false;
            inputSearchClick = true;
            refreshLayout.setRefreshing(false);
        }

        ;

    };
    /**
     * Built once by printData and then read again for every copy, on the printing thread or in
     * each printSumListDetail pass.
     */
    private String contentText;
    private String titleText;
    /**
     * Null until the binding in onCreateView connects and again after a disconnect;
     * printSumListDetail prints nothing while it is null.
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
        }
    };
    /**
     * Remaining copies for the woyouService path; each printSumListDetail pass lowers it by one.
     */
    private int npCount;
    /**
     * Seconds to wait between copies: the stored printDelayTime plus 2, so the default of 3 gives
     * 5 seconds.
     */
    private int delay;
    /**
     * Callback passed to every woyouService call; all of its methods ignore the results.
     */
    private ICallback iCallback = new ICallback() {
        @Override
        public void onReturnString(String s) throws RemoteException {
        }

        @Override
        public void onRaiseException(int i, String s) throws RemoteException {
        }

        @Override
        public void onRunResult(boolean b) throws RemoteException {
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    };
    private LinearLayout llSpStatus;
    private TextView spStatus;
    /**
     * The base URL is read once, when the fragment instance is created, and prefixes every detail
     * endpoint.
     */
    private String BASEURL = InternetUtils.getBaseUrl();
    private boolean booleanFirst = true;
    /**
     * Gate on list taps: a tap that opens a detail clears it and a background thread sets it back
     * after two seconds, so quick repeated taps send one request.
     */
    private boolean booleanFirstClickListView = true;
    /**
     * Backing list of the current adapter; its items are cast to OrderPaySum in the item click
     * listener.
     */
    private ArrayList arrayList = new ArrayList();
    /**
     * The most recent page received, kept only until it is copied into arrayList.
     */
    private ArrayList arrayList2 = new ArrayList<>();
    private boolean isFragmentHidden = false;
    /**
     * Blocks repeated Enter presses in the search box; Enter clears it and either handler sets it
     * back after its next message.
     */
    private boolean inputSearchClick = true;
    private String[] weekString;


    /**
     * Main reply handler for list loading, printing and logout. It always hides the loading
     * overlay first, whatever the message.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            loadingHide();
            switch (msg.what) {

                case ORDER_LIST_SUCCESS:
                    arrayList2 = (ArrayList) msg.obj;
                    // An empty page on page 1 shows the failure panel; on later pages only a toast
                    // appears and the rows already loaded stay.
                    if (arrayList2.size() == 0) {
                        if (pageNo == 1) {
                            refreshLayout.setVisibility(View.VISIBLE);
                            linearLoadFail.setVisibility(View.VISIBLE);
                            refreshMyListView.setVisibility(View.INVISIBLE);
                        } else {
                            ConstraintUtils.showMessageCenter(getActivity(), "暂无更多数据");

                        }
                        refreshMyListView.setVisibility(View.VISIBLE);
                    } else {
                        // Replacing path: a fresh adapter is built over arrayList, which drops any
                        // rows left from earlier pages or filters.
                        if (booleanFreash) {
                            arrayList.clear();
                            arrayList.addAll(arrayList2);
                            booleanFreash = true;
                            adapter = new OrderPayAdapter(context, arrayList);
                            refreshableView.setAdapter(adapter);

                        } else {
                            arrayList.addAll(arrayList2);
                            if (booleanFirst) {
                                booleanFirst = false;
                            }
                            adapter.notifyDataSetChanged();
                        }
                        refreshLayout.setVisibility(View.INVISIBLE);
                        linearLoadFail.setVisibility(View.INVISIBLE);
                        refreshMyListView.setVisibility(View.VISIBLE);

                    }

                    // Ends the pull-up state and restores replace mode before the pull indicator
                    // is stopped.
                    isOnPullUpToRefresh = false;
                    booleanFreash = true;
                    refreshMyListView.onRefreshComplete();
                    break;

                case ORDER_LIST_FAIL:
                    refreshMyListView.onRefreshComplete();
                    // On page 1 the failure panel is shown; on a later page the page counter is
                    // stepped back after the toast.
                    if (pageNo == 1) {
                        refreshLayout.setVisibility(View.VISIBLE);
                        linearLoadFail.setVisibility(View.VISIBLE);
                        refreshMyListView.setVisibility(View.INVISIBLE);
                    } else {
                        // The failed page is asked for again on the next pull-up.
                        pageNo--;
                        ConstraintUtils.showMessageCenter(getActivity(), "加载失败,请查看是否联网");
                    }
                    refreshMyListView.onRefreshComplete();
                    break;

                case ORDER_LISTCOUNT_Null:
                    // The obj is the page number the service reports as having no data, unboxed
                    // here to an int.
                    int pageNoResponse = (int) msg.obj;
                    if (pageNoResponse == 1) {
                        // For page 1 the rows are cleared and an empty adapter is installed, so
                        // stale orders disappear behind the "no data" panel.
                        arrayList.clear();
                        refreshMyListView.onRefreshComplete();
                        tvLoadFail.setText("暂无数据");
                        refreshLayout.setVisibility(View.VISIBLE);
                        linearLoadFail.setVisibility(View.VISIBLE);

                        adapter = new OrderPayAdapter(context, arrayList);
                        refreshableView.setAdapter(adapter);
                        System.out.println("到这里了");
                    } else {
                        ConstraintUtils.showMessageCenter(getActivity(), "暂无更多数据");
                    }
                    refreshMyListView.onRefreshComplete();
                    break;
                // Sent by getData itself when there is no network, after its own toast.
                case INTERNET_FAIL:
                    refreshMyListView.onRefreshComplete();
                    refreshLayout.setVisibility(View.VISIBLE);
                    linearLoadFail.setVisibility(View.VISIBLE);
                    refreshMyListView.setVisibility(View.INVISIBLE);
                    tvLoadFail.setText("加载失败");
                    break;
                //打印流水相关的数据
                case ORDER_PRINT_LIST_SUCCESS:
                    // Detail rows for the print range; printData builds and sends the receipt from
                    // them together with printStatistics.
                    ArrayList<PrintSearchDtoBean> orderListPrint = (ArrayList<PrintSearchDtoBean>) msg.obj;
                    printData(orderListPrint);
                    break;
                case ORDER_PRINT_LIST_IS_NULL:
                    ConstraintUtils.showMessageCenter(getActivity(), "数据为空");
                    break;
                case PRINT_OK:
                    // The obj is the ResponsePrintStatistics for the confirmation popup.
                    showPrintPop(msg);
                    break;

                case 1111:
                    LogoutUtils.logout(getActivity(), handler);
                    break;
                case 1001:
                    LogoutUtils.logoutClearContent(getActivity());
                    break;
                case 1000:
                    String errMsgLogout = (String) msg.obj;
                    ConstraintUtils.showMessageCenter(getActivity(), errMsgLogout);

                    break;
                case 1002:
                    ConstraintUtils.showMessageCenter(getActivity(), "操作失败");
                    break;
                case 1003:
                    String errMsg = (String) msg.obj;
                    ConstraintUtils.showMessageCenter(getActivity(), errMsg);
                    break;

            }
            fresh = false;
            refreshLayout.setRefreshing(false);
            inputSearchClick = true;
        }

        ;


    };

    /**
     * Opens the confirmation popup only while bPrint is true, then re-arms after two seconds. For
     * example, two PRINT_OK messages one second apart open one popup, unless it was closed in
     * between, since closePopupWindow also re-arms the gate.
     */
    private void showPrintPop(Message msg) {
        if (bPrint) {
            bPrint = false;
            editPrint(msg);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(2000);
                        bPrint = true;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }).start();


        }
    }

    /**
     * Fills the print popup with total amount, count and time range. Its OK button requests the
     * detail rows, whose reply, ORDER_PRINT_LIST_SUCCESS, leads to printData.
     */
    private void editPrint(Message msg) {
        // The statistics are kept in a field because changeDataForPrint reads the same object
        // later, when the detail list arrives.
        printStatistics = (ResponsePrintStatistics) msg.obj;
        View printView = getActivity().getLayoutInflater().inflate(R.layout.popupwindow_print, null);
        Button cancleBtn = printView.findViewById(R.id.bn_cancle);
        Button okBtn = printView.findViewById(R.id.bn_ok);
        TextView moneyTotal = printView.findViewById(R.id.tw_amount);
        TextView numberTotal = printView.findViewById(R.id.tw_number);
        TextView timeRange = printView.findViewById(R.id.tw_time);
        moneyTotal.setText("流水金额: " + printStatistics.amount + "元");
        numberTotal.setText("流水笔数: " + printStatistics.number + "笔");
        long startTime = printStatistics.startTime;
        long endTime = printStatistics.endTime;
        String startTimeForString = StringUtils.getTimeForString(startTime);
        String endTimeForString = StringUtils.getTimeForString(endTime);
        timeRange.setText(startTimeForString + " 至 " + endTimeForString);
        cancleBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                closePopupWindow();
            }
        });
        okBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The request is sent first and the popup closed after; closing also sets bPrint
                // back to true.
                getOrderPrintDetail();
                closePopupWindow();
            }
        });
        // Stored in the shared popupWindow field, so closePopupWindow and the menu handlers in
        // onClick act on whichever popup was created last.
        popupWindow = new PopupWindow(printView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindowAnimation(printView);
    }

    /**
     * Loads the weekday labels from resources into weekString.
     */
    private void initValue() {
        Resources resources = getResources();
        weekString = resources.getStringArray(R.array.weeks);
    }


    /**
     * The fragment must be created with arguments; getArguments returns null otherwise and the
     * first getInt would throw.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        role = arguments.getInt("role", -1);
        token = arguments.getString("token", "null");
        storeName = arguments.getString("storeName", null);
    }

    /**
     * Makes the already assigned popupWindow focusable and touchable, so touches outside it and
     * the back key can dismiss it, and shows it centred over the given view with the shared
     * animation.
     */
    private void popupWindowAnimation(View editView) {

        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setTouchable(true);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        //动画效果
        popupWindow.setAnimationStyle(R.style.popupwindow_anim_style);
        popupWindow.showAtLocation(editView, Gravity.CENTER, 0, 0);

    }

    /**
     * Dismisses the current popup and re-arms bPrint, so a new print confirmation can open at
     * once.
     */
    private void closePopupWindow() {
        if (popupWindow != null) {
            popupWindow.dismiss();
        }

        if (bPrint == false) {
            bPrint = true;
        }
    }

    /**
     * Sends one list request using the current filters. Overlay rule: nothing during a swipe
     * refresh (fresh), hidden during a pull gesture and shown otherwise. For example, tapping a
     * filter option shows the overlay, while a pull-down hides it because the list's own indicator
     * is visible.
     */
    private void getData() {

        if (!fresh) {

            if (isPullToRefresh) {
                loadingHide();
            } else {
                loadingShow();
            }
        }


        if (!isOnPullUpToRefresh) {
            mtempTime = "-1";
        }
        isPullToRefresh = false;
        // storeIdSelect wins over any earlier storeId, so the store sent is always the one last
        // read in onResume.
        storeId = storeIdSelect;
        // When offline no service is created; INTERNET_FAIL is sent so the handler shows the
        // failure panel and resets the refresh state.
        if (!InternetUtils.isNetworkConnected(getActivity())) {
            ConstraintUtils.showMessageCenter(getActivity(), "网络未连接");
            handler.sendEmptyMessage(INTERNET_FAIL);
        } else {
            // A new service is made for every request and reports back through handler with the
            // codes matched above.
            OrderListService orderListService = new OrderListService(context, role, orderNumber, storeId, timeStart,
                    timeEnd, pageNo, status, type, token, handler);
            orderListService.getOrderList();
        }


    }

    /**
     * Reloads page 1 every time the fragment resumes, including on return from the store picker or
     * the detail screen. For role 0 the selected store is re-read from preferences, defaulting to
     * id -1 and the all-stores label.
     */
    @Override
    public void onResume() {

        super.onResume();

        if (!isFragmentHidden) {
            StatusBarCompat.setStatusBarColor(getActivity(), getResources().getColor(R.color.themeColor));
        }


        if (role == 0)

        {
            String storeNameSelect = MyInfoUtils.getInstance(getActivity()).getMySharedPreferences().getString("storeNameSelect", "全部门店");
            storeIdSelect = MyInfoUtils.getInstance(getActivity()).getMySharedPreferences().getInt("storeIdSelect", -1);
            tvStorename.setText(storeNameSelect);
            storeId = storeIdSelect;
        }

        pageNo = 1;
        isOnPullUpToRefresh = false;
        getData();
    }

    /**
     * context here is the activity captured in onCreateView.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the bindService in onCreateView.
        context.unbindService(connService);
    }

    /**
     * Tracks visibility so onResume only recolours the status bar while this fragment is visible;
     * showing it again restores the theme colour.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        isFragmentHidden = hidden;
        if (!hidden) {
            StatusBarCompat.setStatusBarColor(getActivity(), getResources().getColor(R.color.themeColor));
        }
    }

    /**
     * Chooses the detail endpoint by role: 0 uses /order/app/info, 1 uses /order/app/store-info,
     * and any other value except -1 uses /order/app/clerk-info. A missing role or the "null" token
     * sends the user to login and finishes the host, which must be a MainActivity for the cast to
     * succeed.
     */
    private void openOrderDetail() {
        //获取订单数据，根据role选择接口

        if (role != -1 && !"null".equals(token)) {

            if (role == 0) {
                urlOderdetail = BASEURL + "/order/app/info";
            } else if (role == 1) {
                urlOderdetail = BASEURL + "/order/app/store-info";
            } else {
                urlOderdetail = BASEURL + "/order/app/clerk-info";
            }
        } else {
            Intent intent = new Intent(context, LoginActivity.class);
            ConstraintUtils.showMessageCenter(context, "登陆过期，请重新登陆");
            startActivity(intent);
            MainActivity mainActivity = (MainActivity) context;
            mainActivity.finish();
            return;
        }
        OrderDetailServices orderDetailServices = new OrderDetailServices(context);
        // The reply goes to handlerOrder, whose case 1 opens OrderDetailActivity for orderNumber1.
        orderDetailServices.getOrderDetail(urlOderdetail, orderNumber1, token, handlerOrder);
    }

    /**
     * Captures the activity as context, finds every view, installs the listeners and binds the
     * print service. It returns with the overlay shown and all three panels hidden; the first
     * handler reply after onResume's getData decides which panel appears.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        context = getActivity();
        viewFragment = inflater.inflate(R.layout.fragment_order, container, false);
        refreshMyListView = viewFragment
                .findViewById(R.id.lw_orderlist);
        // BOTH enables the pull-down refresh as well as the pull-up load of the next page.
        refreshMyListView.setMode(PullToRefreshBase.Mode.BOTH);
        linearLoadFail = viewFragment.findViewById(R.id.lt_loadfail);
        ltLoadRefresh = viewFragment.findViewById(R.id.lt_load_refresh);
        // setOnClickListener makes a view clickable even when given null, so the loading overlay
        // absorbs taps instead of passing them to the views below.
        ltLoadRefresh.setOnClickListener(null);
        loadingImageView = viewFragment.findViewById(R.id.iv_loading);
        tvLoadFail = viewFragment.findViewById(R.id.tv_loadfail);
        tvLoadFail.setOnClickListener(this);
        refreshLayout = viewFragment.findViewById(R.id.st_refreshLayout);
        refreshLayout.setColorSchemeResources(R.color.themeColor, R.color.themeColor,
                R.color.themeColor, R.color.themeColor);
        refreshLayout.setSize(SwipeRefreshLayout.LARGE);
        refreshLayout.setProgressBackgroundColor(R.color.whiteColor);
        // A swipe refresh sets fresh so no overlay appears, then setSearchClickUiHide clears the
        // search and triggers the fetch.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                pageNo = 1;
                refreshLayout.setRefreshing(true);
                fresh = true;
                setSearchClickUiHide();

            }

        });
        tvStorename = viewFragment.findViewById(R.id.tv_storename);
        // Shows the name passed in the arguments at once; onResume or the role branch below may
        // replace it.
        if (storeName != null) {
            tvStorename.setText(storeName);
        }
        twSearchClick = viewFragment.findViewById(R.id.tw_search_click);
        ltSearchInputClick = viewFragment.findViewById(R.id.lt_search_input_click);
        twSearchInputClick = viewFragment.findViewById(R.id.tw_search_input_click);
        iwSearchview = viewFragment.findViewById(R.id.iw_searchview);
        // On Enter the keyboard is hidden and the typed number becomes the filter. Example: typing
        // an order number and pressing Enter fetches page 1 for it; pressing Enter on an empty box
        // closes the search UI, which fetches without a number. inputSearchClick stops a second
        // Enter until a reply arrives.
        twSearchInputClick.setOnKeyListener(new View.OnKeyListener() {
                                                @Override
                                                public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {

                                                    if (keyCode == KeyEvent.KEYCODE_ENTER) {

                                                        InputMethodManager inputManage = (InputMethodManager) context.getSystemService(
                                                                Context.INPUT_METHOD_SERVICE);
                                                        inputManage.hideSoftInputFromWindow(twSearchInputClick.getWindowToken(), 0);
                                                        orderNumber = twSearchInputClick.getText().toString();
                                                        if (inputSearchClick) {
                                                            inputSearchClick = false;
                                                            if (TextUtils.isEmpty(orderNumber)) {
                                                                setSearchClickUiHide();
                                                            } else {
                                                                pageNo = 1;
                                                                getData();
                                                            }
                                                        }

                                                    }
                                                    // Returning false leaves the key event for the
                                                    // EditText to handle as well.
                                                    return false;
                                                }
                                            }

        );

        iwAddview = viewFragment.findViewById(R.id.iw_addview);
        // Only role 0 may change store by tapping the name; other roles see the stored store name
        // with its drawable removed, so nothing marks it as tappable.
        if (role == 0) {
            tvStorename.setOnClickListener(this);
        } else {
            String storeName = MyInfoUtils.getInstance(getActivity()).getMySharedPreferences().getString("storeName", "未知");
            tvStorename.setText(storeName);
            tvStorename.setCompoundDrawables(null, null, null, null);


        }
        iwSearchview.setOnClickListener(this);
        twSearchClick.setOnClickListener(this);

        iwAddview.setOnClickListener(this);
        refreshableView = refreshMyListView.getRefreshableView();
        spStatus = viewFragment.findViewById(R.id.tw_order_status);
        llSpStatus = viewFragment.findViewById(R.id.ll_order_status);

        twOrderType = viewFragment.findViewById(R.id.tw_order_type);
        twOrderType.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Positions 0 to 3 set type to -1, 0, 1 and 2 in showPopUpWindowList.
                String[] statusString = new String[]{"全部方式", "微信支付", "支付宝", "银行卡"};
                showPopUpWindowList(2, statusString, twOrderType, twOrderType);
            }
        });

        llSpStatus.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Positions 0 to 4 set status to -1, 0, 1, 2 and 3.
                String[] statusString = new String[]{"全部状态", "支付成功", "支付失败", "待支付", "退款"};
                showPopUpWindowList(1, statusString, spStatus, llSpStatus);
            }
        });
        //时间查询
        twTimewBtn = viewFragment.findViewById(R.id.spinnertime);
        twTimewBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same pattern is used for both ends of the range, so timeStart and timeEnd
                // are always formatted alike.
                final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                SelectDateDialog mSelectDateDialog = new SelectDateDialog(context);
                mSelectDateDialog.setOnClickListener(new SelectDateDialog.OnClickListener() {
                    @Override
                    public boolean onSure(int year, int month, int day, int hour, int yearend, int monthend, int dayend, int hourend, long time,
                                          long endtime) {

                        // A range whose start is not before its end is refused with a toast and no
                        // request is sent.
                        if (time >= endtime) {
                            ConstraintUtils.showMessageCenter(context, "开始时间应该小于结束时间");
                        } else {

                            arrayList.clear();
                            // The two-line label uses a smaller text size so both timestamps fit
                            // on the button.
                            timeStart = dateFormat.format(time);
                            timeEnd = dateFormat.format(endtime);
                            twTimewBtn.setTextSize(10);
                            twTimewBtn.setText(timeStart + "\n");
                            twTimewBtn.append(timeEnd);
                            booleanFirst = true;

                            pageNo = 1;
                            getData();

                        }
                        return false;
                    }

                    @Override
                    public boolean onCancel() {
                        // Cancelling clears the range, restores the plain label and size 16, and
                        // reloads page 1.
                        timeStart = "";
                        timeEnd = "";
                        twTimewBtn.setTextSize(16);
                        pageNo = 1;
                        twTimewBtn.setText("时间");
                        getData();

                        return false;
                    }

                    @Override
                    public boolean onThreeDay(long setTime, long setTimeend) {
                        arrayList.clear();
                        timeStart = dateFormat.format(setTime);
                        timeEnd = dateFormat.format(setTimeend);
                        twTimewBtn.setTextSize(10);
                        twTimewBtn.setText(timeStart + "\n");
                        twTimewBtn.append(timeEnd);
                        booleanFirst = true;
                        pageNo = 1;
                        getData();
                        return false;
                    }

                    @Override
                    public boolean onSevenDay(long setTime, long setTimeend) {
                        arrayList.clear();
                        timeStart = dateFormat.format(setTime);
                        timeEnd = dateFormat.format(setTimeend);
                        twTimewBtn.setTextSize(10);
                        twTimewBtn.setText(timeStart + "\n");
                        twTimewBtn.append(timeEnd);
                        booleanFirst = true;
                        pageNo = 1;
                        getData();
                        return false;
                    }

                    @Override
                    public boolean onOneMonth(long setTime, long setTimeend) {
                        timeStart = dateFormat.format(setTime);
                        timeEnd = dateFormat.format(setTimeend);
                        twTimewBtn.setTextSize(10);
                        twTimewBtn.setText(timeStart + "\n");
                        twTimewBtn.append(timeEnd);
                        booleanFirst = true;
                        pageNo = 1;
                        getData();
                        return false;
                    }
                });

                // 24 * 60 * 60 * 1000 is 86,400,000 milliseconds, which fits in an int.
                int oneDay = 24 * 60 * 60 * 1000;
                // Formatting as yyyy-MM-dd-HH and splitting on "-" gives year, month, day and
                // hour; the month is passed to the dialog minus one. The dialog therefore opens on
                // the last 24 hours at hour granularity.
                SimpleDateFormat dateFormat2 = new SimpleDateFormat("yyyy-MM-dd-HH");
                Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
                Date startDate = new Date(System.currentTimeMillis() - oneDay);
                String curDateText = dateFormat2.format(curDate);
                String startDateText = dateFormat2.format(startDate);
                String[] time = curDateText.split("-");
                String[] startTime = startDateText.split("-");
                mSelectDateDialog.show(Integer.parseInt(startTime[0]), Integer.parseInt(startTime[1]) - 1, Integer.parseInt(startTime[2]),
                        Integer.parseInt(startTime[3]), Integer.parseInt(time[0]), Integer.parseInt(time[1]) - 1, Integer.parseInt(time[2]),
                        Integer.parseInt(time[3]));
            }
        });
        // Only rows whose time field is empty open a detail; the order number is read from the
        // row's pay_order text, not from the bound item.
        refreshMyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                OrderPaySum orderPaySum = (OrderPaySum) parent.getItemAtPosition(position);
                String time = orderPaySum.time;
                if (TextUtils.isEmpty(time) && booleanFirstClickListView) {
                    TextView tt = view.findViewById(R.id.pay_order);
                    orderNumber1 = tt.getText().toString();
                    openOrderDetail();
                    booleanFirstClickListView = false;

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(2000);
                                booleanFirstClickListView = true;
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                }
            }
        });

        // Pull-down resets to page 1 in replace mode, and setSearchClickUiHide performs the fetch.
        // Pull-up switches to append mode and asks for the next page; if that page fails, the
        // handler steps pageNo back.
        refreshMyListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(
                    PullToRefreshBase<ListView> refreshView) {
                pageNo = 1;
                booleanFreash = true;
                isPullToRefresh = true;
                setSearchClickUiHide();
            }

            @Override
            public void onPullUpToRefresh(
                    PullToRefreshBase<ListView> refreshView) {
                // 上拉加载
                booleanFreash = false;
                isPullToRefresh = true;
                isOnPullUpToRefresh = true;

                // Example: with pages 1 and 2 loaded, a pull-up requests page 3.
                pageNo++;
                getData();

            }
        });
        //绑定打印机服务
        Intent it = new Intent();
        //这里设置的是另一个工程的包名
        it.setPackage("woyou.aidlservice.jiuiv5");
        //这里需要另一个工程的AIDL里面对应的aidl文件的路径
        it.setAction("woyou.aidlservice.jiuiv5.IWoyouService");
        //启动另一个工程的service
        context.startService(it);
        // 绑定另一个工程的service
        context.bindService(it, connService, Context.BIND_AUTO_CREATE);


        // Start with only the overlay visible; the handler reveals the list or the failure panel
        // once the first reply arrives.
        loadingShow();
        refreshLayout.setVisibility(View.INVISIBLE);
        linearLoadFail.setVisibility(View.INVISIBLE);
        refreshMyListView.setVisibility(View.INVISIBLE);
        return viewFragment;
    }

    /**
     * Shows a dropdown under view listing arr. Picking row n sets status (flag 1) or type (any
     * other flag) to n - 1, puts the label on anchor and reloads page 1 in replace mode.
     */
    private void showPopUpWindowList(final int flag, final String[] arr, final TextView anchor, final View view) {

        View popView = View.inflate(context, R.layout.popupwindow_list, null);
        final PopupWindow popupWindowList = new PopupWindow(popView, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        final ListView listView = popView.findViewById(R.id.lw_order_status);
        ArrayAdapter<String> simpleAdapter = new ArrayAdapter<String>(context,
                R.layout.popupwindow_item, arr);
        listView.setAdapter(simpleAdapter);


        popupWindowList.setFocusable(true);
        popupWindowList.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.popupwindowa_bg));
        popupWindowList.setOutsideTouchable(true);
        popupWindowList.setTouchable(true);
        popupWindowList.showAsDropDown(view, 0, 0);


        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // flag为1时选择状态，否则选择支付方式
                switch (position) {

                    case 0:
                        if (flag == 1) {
                            status = -1;
                        } else {
                            type = -1;
                        }
                        anchor.setText(arr[0]);
                        break;
                    case 1:
                        if (flag == 1) {
                            status = 0;

                        } else {
                            type = 0;
                        }
                        anchor.setText(arr[1]);
                        break;
                    case 2:
                        if (flag == 1) {
                            status = 1;
                        } else {
                            type = 1;
                        }
                        anchor.setText(arr[2]);
                        break;
                    case 3:
                        if (flag == 1) {
                            status = 2;
                        } else {
                            type = 2;
                        }
                        anchor.setText(arr[3]);
                        break;
                    // Only the status list has a fifth row, so this position only ever changes
                    // status.
                    case 4:
                        //退款
                        if (flag == 1) {
                            status = 3;
                        }
                        anchor.setText(arr[4]);
                        break;

                }

                // Replace mode and page 1 ensure the new filter does not append to rows from the
                // old one.
                booleanFreash = true;
                pageNo = 1;
                getData();
                popupWindowList.dismiss();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Handles the header icons, the store name, the retry text and the two items of the menu
        // built by showPopUpWindow.
        int id = v.getId();
        switch (id) {
            case R.id.tw_search_click:

                setSearchClickUiHide();
                break;
            case R.id.iw_addview:
                showPopUpWindow();
                break;
            case R.id.tv_storename:
                Intent intent = new Intent(getActivity(), SelectStoreActivity.class);
                // The picked store is not read from the result here; onResume rereads it from
                // preferences after the picker closes.
                startActivityForResult(intent, RESULT_CODE);
                break;
            case R.id.iw_searchview:
                setSearchClickUiShow();
                break;
            case R.id.tv_loadfail:
                // Retry from the failure panel reloads page 1 with the current filters.
                pageNo = 1;
                getData();
                break;
            case R.id.tv_query_order:
                Intent intent1 = new Intent(getActivity(), BackScanActivity.class);
                // These menu items exist only after showPopUpWindow, which also assigns
                // popupWindow, so this dismisses that menu.
                popupWindow.dismiss();
                getActivity().startActivity(intent1);
                System.out.println("我是查询订单");
                break;
            case R.id.tv_print:
                popupWindow.dismiss();
                System.out.println("我是打印流水");
                // 打印入口
                getPrintQurePopupWindow();
                break;
            default:
                break;
        }
    }

    /**
     * Builds the add menu and places it below the add icon, shifted left by the icon's width.
     * Example: an icon at x 900, y 100, 60 wide and 60 high puts the menu's top-left corner at
     * 840, 160.
     */
    private void showPopUpWindow() {

        int[] location = new int[2];
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.popupwindow_add, null);
        popupWindow = new PopupWindow(getActivity());
        popupWindow.setContentView(view);
        popupWindow.setWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
        view.setBackgroundColor(Color.rgb(80, 80, 80));
        popupWindow.setFocusable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setOutsideTouchable(true);
        popupWindow.setTouchable(true);
        iwAddview.getLocationOnScreen(location);
        popupWindow.showAtLocation(iwAddview, Gravity.TOP | Gravity.LEFT,
                location[0] - iwAddview.getWidth(), location[1] + iwAddview.getHeight());
        // Menu items are found after the popup is shown; their taps go to onClick by id.
        tvQueryOrder = view.findViewById(R.id.tv_query_order);
        tvPrint = view.findViewById(R.id.tv_print);
        TextView twCutline = view.findViewById(R.id.tw_cutline);
        //打印流水，role为0或1时才显示
        if (role == 0 || role == 1) {
            tvPrint.setVisibility(View.VISIBLE);
            twCutline.setVisibility(View.VISIBLE);
        } else {
            tvPrint.setVisibility(View.GONE);
            twCutline.setVisibility(View.GONE);
        }
        tvQueryOrder.setOnClickListener(this);
        tvPrint.setOnClickListener(this);
    }


    /**
     * Opens the search box in place of the add icon, focuses it and asks for the keyboard.
     */
    public void setSearchClickUiShow() {

        twSearchClick.setVisibility(View.VISIBLE);
        ltSearchInputClick.setVisibility(View.VISIBLE);
        twSearchInputClick.setVisibility(View.VISIBLE);
        iwAddview.setVisibility(View.INVISIBLE);
        twSearchInputClick.requestFocus();
        InputMethodManager inputManage = (InputMethodManager) context.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        inputManage.showSoftInput(twSearchInputClick, 0);

    }

    /**
     * Closes the search, empties the text, so orderNumber becomes empty, and reloads with whatever
     * pageNo callers set. The keyboard is hidden after the request is sent.
     */
    public void setSearchClickUiHide() {
        twSearchInputClick.setText("");
        twSearchClick.setVisibility(View.INVISIBLE);
        ltSearchInputClick.setVisibility(View.INVISIBLE);
        twSearchInputClick.setVisibility(View.INVISIBLE);
        iwAddview.setVisibility(View.VISIBLE);
        orderNumber = twSearchInputClick.getText().toString();
        getData();
        InputMethodManager inputManage = (InputMethodManager) context.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        inputManage.hideSoftInputFromWindow(twSearchInputClick.getWindowToken(), 0);
    }

    /**
     * Read again from preferences by each changeDataForPrint call; true gives per-order lines
     * before the totals.
     */
    private boolean detailSwitch;


    //这里是打印流水的入口函数
    public void getPrintQurePopupWindow() {
        loadingShow();
        printView = View.inflate(context, R.layout.popupwindow_print, null);
        builder = new AlertDialog.Builder(getActivity());
        getOrderCount();
    }

    //获取流水统计数据
    private void getOrderCount() {
        // When offline, a toast appears and the overlay is hidden; no message reaches the handler.
        if (!InternetUtils.isNetworkConnected(getActivity())) {
            ConstraintUtils.showMessageCenter(getActivity(), "网络未连接");
            loadingHide();
        } else {
            // The statistics request uses only role, the current time range and token; other list
            // filters are not sent.
            OrderListService orderListService = new OrderListService(context, role, timeStart, timeEnd, token, handler);
            orderListService.getPrintTotalMessage();
        }
    }

    /**
     * Unlike getOrderCount, no overlay is shown here, so offline only produces the toast.
     */
    private void getOrderPrintDetail() {
        if (!InternetUtils.isNetworkConnected(getActivity())) {
            ConstraintUtils.showMessageCenter(getActivity(), "网络未连接");
        } else {
            OrderListService orderListService = new OrderListService(context, role, timeStart, timeEnd, token, handler);
            orderListService.getPrintMessage();
        }
    }


    //打印


    private void printData(ArrayList<PrintSearchDtoBean> orderListPrint) {

        // Title line built from the stored merchant name, with "null" when none is saved.
        String merchantNameText = MyInfoUtils.getInstance(getActivity()).getMySharedPreferences().getString("merchantName", "null");
        titleText = "\n" + merchantNameText + " \r\n\n";
        contentText = changeDataForPrint(orderListPrint);

        SharedPreferences mySharedPreferences = AccountUtils.getInstance(context).getMySharedPreferences();
        String address = AccountUtils.getInstance(context).getMySharedPreferences().getString("deviceAddress", "null");
        // Defaults are 2 copies and a delay setting of 3; delay then becomes 5 seconds.
        final int count = mySharedPreferences.getInt("printCount", 2);
        int delayTime = mySharedPreferences.getInt("printDelayTime", 3);
        delay = delayTime + 2;
        npCount = count;
        // Device check first: on a matching model the bound service prints and any saved device
        // address is ignored.
        if (isSunmi()) {
            printSumListDetail();
        } else if (!"null".equals(address)) {
            final PrintDataOrderDetailService printDataOrderDetailService = new PrintDataOrderDetailService(getActivity(), address);

            ConstraintUtils.showMessageCenter(context, "正在打印");
            // The printer is connected on the printing thread, so a slow or unreachable printer
            // does not block the screen.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // On connection failure the toast is posted to the main thread through
                    // handler, and nothing is printed.
                    if (!printDataOrderDetailService.connect()) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                ConstraintUtils.showMessageCenter(context, "连接打印机失败，请检查打印机！");
                            }
                        });
                        return;
                    }
                    // Example: count 2 prints two copies with delay seconds after each, then
                    // disconnects.
                    int num = count;
                    while (num >= 1) {
                        printDataOrderDetailService.printSearch(titleText, contentText);
                        try {
                            Thread.sleep(delay * 1000);
                            num--;
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    printDataOrderDetailService.disconnect();
                }
            }).start();
        } else {
            ConstraintUtils.showMessageCenter(context, "请到打印机界面设置打印机");
        }

    }

    /**
     * Trailer printed after the content in each service pass.
     */
    private String endText;

    //商米打印
    private void printSumListDetail() {
        //定义打印输出格式
        endText = "********** completed **********\n";
        endText = endText + "     \r\n\n\n";
        if (woyouService != null) {
            try {
                //清空格式
                byte[] clearFormat = new byte[]{0x1B, 0x40};
                // Sent after clearFormat so it applies to the title only; the next clearFormat
                // ends it before the body.
                byte[] doubleHeight = new byte[]{0x1D, 0x21, 0x01};
                woyouService.sendRAWData(clearFormat, iCallback);
                woyouService.sendRAWData(doubleHeight, iCallback);
                woyouService.setAlignment(1, iCallback);
                woyouService.printText(titleText, iCallback);
                woyouService.sendRAWData(clearFormat, iCallback);
                woyouService.setAlignment(0, iCallback);
                woyouService.printText(contentText, iCallback);

                woyouService.sendRAWData(clearFormat, iCallback);
                woyouService.printText(endText, iCallback);

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        npCount--;
                        try {
                            // The check follows the decrement, so npCount set to 1 prints exactly
                            // one copy.
                            if (npCount >= 1) {
                                Thread.sleep(delay * 1000);
                                printSumListDetail();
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

    /**
     * Returns null when no statistics are held; otherwise it returns the receipt body. Detail mode
     * lists each order's method, amount and pay time before the totals, while summary mode gives
     * the header and the totals only. Totals are padded with StringUtils.getContentText to widths
     * 10 and 9 so the columns line up.
     */
    private String changeDataForPrint(ArrayList<PrintSearchDtoBean> orderListPrint) {
        String realName = MyInfoUtils.getInstance(context).getMySharedPreferences().getString("realname", "");
        String contentTextFordefi = null;
        detailSwitch = AccountUtils.getInstance(context).getMySharedPreferences().getBoolean("isDetailPrinterOpenCurrent", true);
        if (printStatistics != null) {
            long startTime = printStatistics.startTime;
            long endTime = printStatistics.endTime;
            String startTimeForStr = StringUtils.getTimeForString(startTime);
            String endTimeForStr = StringUtils.getTimeForString(endTime);

            int aliNumber = printStatistics.aliNumber;
            double aliAmount = printStatistics.aliAmount;
            int wxNumber = printStatistics.wxNumber;
            double wxAmount = printStatistics.wxAmount;
            int cardNumber = printStatistics.cardNumber;
            double cardAmount = printStatistics.cardAmount;
            int refundNumber = printStatistics.refundNumber;
            double refundAmount = printStatistics.refundAmount;
            int number = printStatistics.number;
            double amount = printStatistics.amount;
            //明细详情表
            String contentText = "";
            // detailSwitch is read above from "isDetailPrinterOpenCurrent" on every print, with
            // a default of true. When true, every order line is printed before the totals. When
            // false, only the header and the totals are printed.
            if (detailSwitch) {
                contentText = contentText + "*********   流水明细  *********\r\n\n";
                contentText = contentText + "打 印 人  " + realName + "\r\n";
                contentText = contentText + "起始时间  " + startTimeForStr + "\r\n";
                contentText = contentText + "截止时间  " + endTimeForStr + "\r\n";
                //虚线
                contentText = contentText + "- - - - - - - - - - - - - - - -" + "\r\n";
                for (int i = 0; i < orderListPrint.size(); i++) {
                    PrintSearchDtoBean printSearchDtoBean = orderListPrint.get(i);
                    int type = printSearchDtoBean.type;
                    double orderAmount = printSearchDtoBean.orderAmount;
                    long payTime = printSearchDtoBean.payTime;
                    String timeForString = StringUtils.getTimeForString(payTime);
                    // Types 0, 1 and 2 get a method-and-amount line; any other type gets only the
                    // time line.
                    if (type == 0) {
                        contentText = contentText + "微　　信  " + orderAmount + "元" + "\r\n";
                    } else if (type == 1) {
                        contentText = contentText + "支 付 宝  " + orderAmount + "元" + "\r\n";
                    } else if (type == 2) {
                        contentText = contentText + "银 行 卡  " + orderAmount + "元" + "\r\n";
                    }
                    contentText = contentText + "　　　　  " + timeForString + "\r\n\n";
                }
                contentText = contentText + "\r\n";
                contentText = contentText + "*********   流水统计  *********" + "\r\n\n";
            } else {
                contentText = contentText + "*********   流水统计  *********" + "\r\n\n";
                contentText = contentText + "打 印 人  " + realName + "\r\n";
                contentText = contentText + "起始时间  " + startTimeForStr + "\r\n";
                contentText = contentText + "截止时间  " + endTimeForStr + "\r\n";
                //虚线
                contentText = contentText + "- - - - - - - - - - - - - - - -" + "\r\n";
            }
            // Each totals row is label, count padded to 10, then amount padded to 9; the doubles
            // print with Java's default formatting.
            contentText = contentText + "支 付 宝" + StringUtils.getContentText(aliNumber + "", 10)
                    + "笔" + StringUtils.getContentText(aliAmount + "", 9) + "元" + "\r\n";

            contentText = contentText + "微　　信" + StringUtils.getContentText(wxNumber + "", 10)
                    + "笔" + StringUtils.getContentText(wxAmount + "", 9) + "元" + "\r\n";

            contentText = contentText + "银 行 卡" + StringUtils.getContentText(cardNumber + "", 10)
                    + "笔" + StringUtils.getContentText(cardAmount + "", 9) + "元" + "\r\n";

            contentText = contentText + "含　　退" + StringUtils.getContentText(refundNumber + "", 10)
                    + "笔" + StringUtils.getContentText(refundAmount + "", 9) + "元" + "\r\n";
            contentText = contentText + "流水笔数" + StringUtils.getContentText(number + "", 10)
                    + "笔" + "\r\n";

            contentText = contentText + "流水金额" + StringUtils.getContentText(amount + "", 10)
                    + "元" + "\r\n\n";
            contentTextFordefi = contentText;
        }
        return contentTextFordefi;
    }

    /**
     * Starts the loading animation on loadingImageView and shows the overlay, which blocks taps
     * through its clickable container.
     */
    public void loadingShow() {
        LoadingUtil.loadingShow(context, loadingImageView);
        ltLoadRefresh.setVisibility(View.VISIBLE);
    }

    /**
     * Only hides the overlay container; the animation is not stopped here.
     */
    public void loadingHide() {
        ltLoadRefresh.setVisibility(View.GONE);
    }

    /**
     * Reads the system property ro.product.model and returns true only for the three model names
     * listed.
     */
    private boolean isSunmi() {
        String model = SystemProperties.get("ro.product.model");
        if (!"V1".equals(model) && !"P1".equals(model) && !"T1".equals(model)) {
            return false;
        }
        return true;
    }
}
