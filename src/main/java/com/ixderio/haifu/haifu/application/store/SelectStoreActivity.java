/*
 * Lets the user pick a store filter from a list that starts with an all-stores entry and is filled
 * from the store-list endpoint. storeNames and storeIds are parallel lists: the adapter shows the
 * names, and a row position picks both values. Choosing a row saves storeNameSelect and
 * storeIdSelect and closes the screen; the reply handler appends stores or deals with session and
 * error codes.
 */
package com.ixderio.haifu.haifu.application.store;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ixderio.haifu.haifu.R;
import com.ixderio.haifu.haifu.application.MyApplication;
import com.ixderio.haifu.haifu.base.component.utils.ConstraintUtils;
import com.ixderio.haifu.haifu.base.component.utils.InternetUtils;
import com.ixderio.haifu.haifu.base.component.utils.LogoutUtils;
import com.ixderio.haifu.haifu.base.component.utils.MyInfoUtils;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 老板选择门店：列出“全部门店”和各门店，点击后保存 storeNameSelect / storeIdSelect 并返回订单列表。
 */
@SuppressLint("HandlerLeak")
public class SelectStoreActivity extends AppCompatActivity {

    /**
     * Index i of storeNames and index i of storeIds always describe the same entry. Both start
     * with "全部门店" and -1.
     */
    private final ArrayList<String> storeNames = new ArrayList<>();
    private final ArrayList<Integer> storeIds = new ArrayList<>();
    /**
     * Wraps storeNames itself, so entries added to that list appear after notifyDataSetChanged.
     */
    private ArrayAdapter<String> adapter;

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Stores are appended after the all-stores entry. A missing id becomes 0 and a
                    // missing name an empty string, following the JSONObject opt defaults.
                    JSONArray stores = (JSONArray) msg.obj;
                    for (int i = 0; i < stores.length(); i++) {
                        storeIds.add(stores.optJSONObject(i).optInt("id"));
                        storeNames.add(stores.optJSONObject(i).optString("name"));
                    }
                    adapter.notifyDataSetChanged();
                    break;
                // 1111 and 1001 lead to different logout routines, and 1002 shows a fixed failure
                // message.
                case 1111:
                    LogoutUtils.logout(SelectStoreActivity.this, handler);
                    break;
                case 1001:
                    LogoutUtils.logoutClearContent(SelectStoreActivity.this);
                    break;
                case 1002:
                    ConstraintUtils.showMessageCenter(SelectStoreActivity.this, "操作失败");
                    break;
                default:
                    // Any other code, such as the failure code 1003, is expected to carry its text
                    // as a String in obj.
                    ConstraintUtils.showMessageCenter(SelectStoreActivity.this, (String) msg.obj);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_store);
        MyApplication.getInstance().addActivity(this);
        // Added before the request, so the all-stores entry stays first whatever the server
        // returns. Its id of -1 marks that no single store is selected.
        storeNames.add("全部门店");
        storeIds.add(-1);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, storeNames);
        ListView listView = findViewById(R.id.lw_store);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // commit() writes synchronously, so the selection is saved before finish() takes
                // the user back to the order list.
                MyInfoUtils.getInstance(SelectStoreActivity.this).getEditor()
                        .putString("storeNameSelect", storeNames.get(position))
                        .putInt("storeIdSelect", storeIds.get(position)).commit();
                finish();
            }
        });
        findViewById(R.id.tv_store_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        getStoreList();
    }

    private void getStoreList() {
        Map<String, String> map = new HashMap<>();
        // When no token is saved, an empty string is sent here, unlike the "null" text the other
        // screens use.
        map.put("token", MyInfoUtils.getInstance(this).getMySharedPreferences().getString("token", ""));
        InternetUtils.post(InternetUtils.getBaseUrl() + "/store/app/store-list", map, handler, 1, 1003, "加载失败,请查看是否联网");
    }
}
