/*
 * Tests the order list shown in MainActivity for owner, manager and clerk accounts. Each check
 * compares the order numbers on screen with the server's reply to the same query at page size 10,
 * and checks the day header rows. Every action that reloads, such as login, filters, the time
 * dialog, search and refresh, ends by waiting for the loading view to hide. The refresh listeners
 * are taken by reflection so the tests can trigger pulls without gestures.
 */
package com.ixderio.haifu.haifu.application.main.orderlist;

import static com.ixderio.haifu.haifu.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ixderio.haifu.haifu.R;
import com.ixderio.haifu.haifu.TestSupport;
import com.ixderio.haifu.haifu.application.login.LoginActivity;
import com.ixderio.haifu.haifu.application.main.MainActivity;
import com.ixderio.haifu.haifu.application.order.OrderDetailActivity;
import com.ixderio.haifu.haifu.application.store.SelectStoreActivity;
import com.ixderio.haifu.haifu.base.component.http.bean.OrderPaySum;
import com.ixderio.haifu.haifu.base.component.utils.InternetUtils;
import com.ixderio.haifu.haifu.base.component.utils.MyInfoUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** The order list screen in MainActivity, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class OrderListTest {

    /**
     * The list endpoint for owners; managers use store-order-list and clerks clerk-order-list, as
     * the queries below show.
     */
    private static final String OWNER_LIST = "/order/app/order-list";
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private String token;

    @Before
    public void setUp() {
        // The printer service cannot be bound, so MainActivity does not connect to a printer
        // service during these tests.
        shadowOf(app).declareActionUnbindable("woyou.aidlservice.jiuiv5.IWoyouService");
    }

    private void open(String user) throws Exception {
        token = TestSupport.loginAs(user);
        start();
    }

    private void start() throws InterruptedException {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        awaitLoaded();
    }

    private void awaitLoaded() throws InterruptedException {
        // lt_load_refresh hides when a load ends, so every helper that starts a request waits on
        // it.
        await(() -> activity.findViewById(R.id.lt_load_refresh).getVisibility() == View.GONE);
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private ListView list() {
        // This is the inner ListView; its positions count header views before the data rows.
        return ((PullToRefreshListView) view(R.id.lw_orderlist)).getRefreshableView();
    }

    private List<OrderPaySum> rows() {
        ListView list = list();
        List<OrderPaySum> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Items that are not OrderPaySum, such as header or footer views, are skipped.
            if (list.getItemAtPosition(i) instanceof OrderPaySum) {
                rows.add((OrderPaySum) list.getItemAtPosition(i));
            }
        }
        return rows;
    }

    private List<String> numbers() {
        List<String> numbers = new ArrayList<>();
        for (OrderPaySum row : rows()) {
            // A row with an empty time is an order, and a row with a time is a day header, so this
            // keeps only orders in display order.
            if (TextUtils.isEmpty(row.time)) {
                numbers.add(row.orderNumber);
            }
        }
        return numbers;
    }

    /** The server's answer to the same query: what the screen must show. */
    private List<String> server(String path, String... form) throws Exception {
        Map<String, String> map = new HashMap<>();
        map.put("token", token);
        map.put("pageSize", "10");
        for (int i = 0; i < form.length; i += 2) {
            map.put(form[i], form[i + 1]);
        }
        JSONArray data = new JSONObject(InternetUtils.post(InternetUtils.getBaseUrl() + path, map)).getJSONArray("data");
        List<String> numbers = new ArrayList<>();
        for (int i = 0; i < data.length(); i++) {
            numbers.add(data.getJSONObject(i).getString("orderNumber"));
        }
        return numbers;
    }

    /** Every order sits under a header of its own day, and a header comes only when the day changes. */
    private static void assertDayHeaders(List<OrderPaySum> rows) {
        String day = null;
        for (OrderPaySum row : rows) {
            if (TextUtils.isEmpty(row.time)) {
                // An order's createTime date, its first ten characters, must match the latest
                // header; an order before any header fails because day is still null.
                assertEquals(day, row.createTime.substring(0, 10));
            } else {
                // Two headers in a row never carry the same day. A header reads as the day, a
                // space, and the full weekday name in Locale.CHINA.
                assertNotEquals(day, row.time.substring(0, 10));
                day = row.time.substring(0, 10);
                String week = LocalDate.parse(day).getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.CHINA);
                assertEquals(day + " " + week, row.time);
            }
        }
    }

    private PullToRefreshBase.OnRefreshListener2<ListView> pull() {
        // This private listener lets tests call onPullUpToRefresh and onPullDownToRefresh
        // directly.
        return ReflectionHelpers.getField(view(R.id.lw_orderlist), "mOnRefreshListener2");
    }

    private void tap(ListView list, int position) {
        // getView builds a real row view to pass along, because a click handler may read the
        // clicked view.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private void pick(int anchor, int position) throws InterruptedException {
        view(anchor).performClick();
        // The options appear in a popup window; tapping one reloads the list, so the helper waits
        // for loading to end.
        ListView list = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.lw_order_status);
        tap(list, position);
        awaitLoaded();
    }

    private void enter(EditText input, String text) throws InterruptedException {
        input.setText(text);
        // The search runs on an Enter key-down event, not on a text change.
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        awaitLoaded();
    }

    private static LocalDateTime at(String time) {
        // Server times use a space between date and time; it becomes 'T' so LocalDateTime can
        // parse them.
        return LocalDateTime.parse(time.replace(' ', 'T'));
    }

    private Dialog timeDialog() {
        view(R.id.spinnertime).performClick();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void firstPageHasDayHeadersAndAnOrderTapOpensItsDetail() throws Exception {
        open("owner001");
        List<OrderPaySum> rows = rows();
        assertDayHeaders(rows);
        assertEquals(server(OWNER_LIST), numbers());

        ListView list = list();
        // The first data row is a day header, so tapping it must open nothing; the row after it is
        // rows.get(1), the first order.
        int first = list.getHeaderViewsCount();
        tap(list, first);
        // The short sleep and drain give any delayed click handling a chance to run before the
        // test asserts that nothing started.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).peekNextStartedActivity());

        tap(list, first + 1);
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(OrderDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(rows.get(1).orderNumber, intent.getStringExtra("orderNumber"));
    }

    @Test
    public void anOrderTapWithoutARoleOnlySendsTheUserToLogin() throws Exception {
        token = TestSupport.loginAs("clerk0001");
        // With no stored role type, tapping an order is treated as an expired login.
        MyInfoUtils.getInstance(app).getEditor().remove("type").commit();
        start();
        tap(list(), list().getHeaderViewsCount() + 1);
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // The toast appears only after the activity finishes, so the test waits and drains the
        // looper before reading it.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("登陆过期，请重新登陆", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pullUpAppendsPagesAndPullDownReloads() throws Exception {
        open("owner001");
        List<String> all = server(OWNER_LIST, "pageSize", "1000");
        PullToRefreshBase.OnRefreshListener2<ListView> pull = pull();
        String base = InternetUtils.getBaseUrl();
        try {
            // Pointing at a closed port makes this first pull-up fail with the offline toast; the
            // finally block restores the URL.
            System.setProperty("haifu.baseUrl", "http://127.0.0.1:1");
            pull.onPullUpToRefresh(view(R.id.lw_orderlist));
            await(() -> "加载失败,请查看是否联网".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            System.setProperty("haifu.baseUrl", base);
        }
        // The test pulls up until the shown count reaches the full list, waiting for growth each
        // time; a page that adds nothing makes await time out.
        while (numbers().size() < all.size()) {
            int shown = numbers().size();
            pull.onPullUpToRefresh(view(R.id.lw_orderlist));
            await(() -> numbers().size() > shown);
        }
        assertEquals(all, numbers());
        assertDayHeaders(rows());

        // One more pull after the last page shows the no-more-data toast and leaves the list
        // unchanged.
        pull.onPullUpToRefresh(view(R.id.lw_orderlist));
        await(() -> "暂无更多数据".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(all, numbers());

        // Pulling down drops the extra pages and reloads only the first ten orders.
        pull.onPullDownToRefresh(view(R.id.lw_orderlist));
        await(() -> numbers().size() == 10);
        assertEquals(server(OWNER_LIST), numbers());
        assertDayHeaders(rows());
    }

    @Test
    public void statusAndTypeFiltersNarrowTheList() throws Exception {
        open("manager01");
        assertEquals("一号店", text(R.id.tv_storename));
        // For a manager, tapping the store name starts no activity; only the owner test below
        // reaches the store picker.
        view(R.id.tv_storename).performClick();
        assertNull(shadowOf(activity).peekNextStartedActivity());

        // Status option 1 sends status 0, and type option 2 sends type 1; the type filter adds to
        // the status filter instead of replacing it.
        pick(R.id.ll_order_status, 1);
        assertEquals("支付成功", text(R.id.tw_order_status));
        assertEquals(server("/order/app/store-order-list", "status", "0"), numbers());
        pick(R.id.tw_order_type, 2);
        assertEquals("支付宝", text(R.id.tw_order_type));
        assertEquals(server("/order/app/store-order-list", "status", "0", "type", "1"), numbers());
        assertFalse(numbers().isEmpty());
    }

    @Test
    public void timeDialogSetsRefusesAndClearsTheRange() throws Exception {
        open("clerk0001");
        // Setting the end year to 2001 puts the end before the start. Confirming closes the dialog
        // with a toast, leaves the label as "时间" and does not reload.
        Dialog dialog = timeDialog();
        ((NumberPicker) dialog.findViewById(R.id.np_end_year)).setValue(2001);
        dialog.findViewById(R.id.bt_date_sure).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("开始时间应该小于结束时间", ShadowToast.getTextOfLatestToast());
        assertEquals("时间", text(R.id.spinnertime));

        // Confirming the default pickers gives a range whose end is exactly one day after its
        // start; the label shows start and end on two lines.
        timeDialog().findViewById(R.id.bt_date_sure).performClick();
        awaitLoaded();
        String[] range = text(R.id.spinnertime).split("\n");
        assertEquals(at(range[0]).plusDays(1), at(range[1]));
        assertEquals(server("/order/app/clerk-order-list", "startTime", range[0], "endTime", range[1]), numbers());

        // The quick buttons set the start three days, seven days or one month before the end time.
        int[] buttons = {R.id.bt_three_day, R.id.bt_seven_day, R.id.bt_one_month};
        for (int i = 0; i < 3; i++) {
            timeDialog().findViewById(buttons[i]).performClick();
            awaitLoaded();
            range = text(R.id.spinnertime).split("\n");
            LocalDateTime end = at(range[1]);
            assertEquals(i == 0 ? end.minusDays(3) : i == 1 ? end.minusDays(7) : end.minusMonths(1),
                    at(range[0]));
            assertEquals(server("/order/app/clerk-order-list", "startTime", range[0], "endTime", range[1]), numbers());
        }

        // Cancel clears the range, so the label returns to "时间" and the query has no time fields.
        timeDialog().findViewById(R.id.bt_date_cancel).performClick();
        awaitLoaded();
        assertEquals("时间", text(R.id.spinnertime));
        assertEquals(server("/order/app/clerk-order-list"), numbers());
    }

    @Test
    public void orderNumberSearchFindsOneAndEmptyReloadsAll() throws Exception {
        open("clerk0002");
        assertEquals("二号店", text(R.id.tv_storename));
        // A second page is loaded first, so the search must replace a list longer than one page.
        pull().onPullUpToRefresh(view(R.id.lw_orderlist));
        await(() -> numbers().size() > 10);
        String wanted = numbers().get(2);
        view(R.id.iw_searchview).performClick();
        EditText input = view(R.id.tw_search_input_click);
        enter(input, wanted);
        assertEquals(List.of(wanted), numbers());
        assertDayHeaders(rows());

        // A 24-digit number matches nothing, which shows the load-fail view with "暂无数据" instead of
        // an empty list.
        enter(input, "123456789012345678901234");
        assertEquals(View.VISIBLE, view(R.id.lt_loadfail).getVisibility());
        assertEquals("暂无数据", text(R.id.tv_loadfail));

        // An empty search restores the unfiltered first page.
        enter(input, "");
        assertEquals(server("/order/app/clerk-order-list"), numbers());
    }

    @Test
    public void ownerPicksAStoreAndTheListNarrowsOnReturn() throws Exception {
        open("owner001");
        assertEquals("全部门店", text(R.id.tv_storename));
        view(R.id.tv_storename).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SelectStoreActivity.class.getName(), intent.getComponent().getClassName());
        SelectStoreActivity picker = Robolectric.buildActivity(SelectStoreActivity.class, intent).setup().get();
        ListView stores = picker.findViewById(R.id.lw_store);
        // The picker lists "全部门店" first and then the stores, so row 2 is "二号店", whose storeId is
        // 2.
        await(() -> stores.getCount() == 3);
        assertEquals("全部门店", stores.getItemAtPosition(0));
        tap(stores, 2);
        assertTrue(picker.isFinishing());

        // MainActivity reads the chosen store when it resumes and then reloads, so pause and
        // resume stand for returning from the picker.
        controller.pause().resume();
        awaitLoaded();
        assertEquals("二号店", text(R.id.tv_storename));
        assertEquals(server(OWNER_LIST, "storeId", "2"), numbers());
    }

    @Test
    public void noNetworkShowsTheLoadFailViewUntilASwipeRefresh() throws Exception {
        ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // Without an active network, loading stops at once with a toast and the load-fail view
        // showing "加载失败".
        shadowOf(manager).setActiveNetworkInfo(null);
        open("clerk0001");
        assertEquals("网络未连接", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, view(R.id.lt_loadfail).getVisibility());
        assertEquals("加载失败", text(R.id.tv_loadfail));

        shadowOf(manager).setActiveNetworkInfo(network);
        // The swipe listener is private, so it is taken by reflection and called directly once the
        // network is back.
        SwipeRefreshLayout.OnRefreshListener swipe = ReflectionHelpers.getField(view(R.id.st_refreshLayout), "mListener");
        swipe.onRefresh();
        await(() -> !numbers().isEmpty());
        assertEquals(server("/order/app/clerk-order-list"), numbers());
    }
}
