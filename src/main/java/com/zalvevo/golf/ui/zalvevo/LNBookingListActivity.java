/*
 * Shows the member's booking orders under three tabs: in progress, completed and cancelled.
 * setSelected marks the chosen button, empties the list and calls getData. getData picks the
 * endpoint for that tab and requests it with the member id taken from
 * YourLifeApplication.userTokenInfo. Each reply replaces the list contents and shows a per-tab
 * hint when the list is empty. onCreate selects tab 1 only after initView and initData, because
 * setSelected needs the buttons, the list and the adapter.
 */
package com.zalvevo.golf.ui.zalvevo;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvevo.golf.R;
import com.zalvevo.golf.YourLifeApplication;
import com.zalvevo.golf.adapter.LNBookingAdapter;
import com.zalvevo.golf.ui.BaseActivity;
import com.zalvevo.golf.util.HttpClient;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 预订记录
 */
public class LNBookingListActivity extends BaseActivity {

    private Button btn1;
    private Button btn2;
    private Button btn3;
    private ListView listView;
    private LNBookingAdapter adapter;
    /**
     * This list is passed to the adapter at creation and again through changeData. It is cleared
     * on every tab change and on every successful reply.
     */
    private ArrayList<JSONObject> data;
    private TextView tvHint;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ln_book_history_layout);

        initView();
        initData();
        initListener();

        configLeftButton(true, 0);
        // The first load happens here, and it always opens on the in-progress tab.
        setSelected(1);
        setTitle("我的预订");
    }

    @Override
    protected void initView() {
        super.initView();

        listView = (ListView) findViewById(R.id.list);
        btn1 = (Button) findViewById(R.id.btn1);
        btn2 = (Button) findViewById(R.id.btn2);
        btn3 = (Button) findViewById(R.id.btn3);
        tvHint = (TextView) findViewById(R.id.tv_hint);
    }

    @Override
    protected void initData() {
        super.initData();

        data = new ArrayList<>();
        adapter = new LNBookingAdapter(context, data);
        listView.setAdapter(adapter);
    }

    @Override
    protected void initListener() {
        super.initListener();

        findViewById(R.id.btn1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSelected(1);
            }
        });

        findViewById(R.id.btn2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSelected(2);
            }
        });

        findViewById(R.id.btn3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSelected(3);
            }
        });

    }

    private void setSelected(int index) {
        btn1.setSelected(index == 1);
        btn2.setSelected(index == 2);
        btn3.setSelected(index == 3);

        // Clearing before the request stops the previous tab's orders from showing while the new
        // tab loads.
        data.clear();
        adapter.changeData(data);
        getData(index);
    }

    private void getData(final int index) {
        // Tab 1 uses queryOrderByMember, tab 2 uses queryOrderHistoryByMember and tab 3 uses
        // queryOrderCancelByMember. Any other index falls back to tab 1's endpoint.
        String url = "queryOrderByMember";
        if (index == 2)
            url = "queryOrderHistoryByMember";
        if (index == 3)
            url = "queryOrderCancelByMember";

        startLoading();
        // If the token has no id, the JSONException is logged and the request goes out with an
        // empty memberId.
        String userid = "";
        try {
            userid = YourLifeApplication.userTokenInfo.getString("id");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HttpClient.getInstance().sendAsynRequest("http://server.example:6150/api/dust/" + url + "?memberId=" + userid, new Handler() {
            @Override
            public void handleMessage(android.os.Message msg) {
                // The spinner stops even for a reply that is about to be dropped, because this
                // runs before the tab check.
                stopLoading();
                // a reply for a tab no longer selected is dropped
                if (!(index == 1 ? btn1 : index == 2 ? btn2 : btn3).isSelected())
                    return;

                if (msg.what == HttpClient.WHAT_SUCCESS) {
                    try {
                        JSONObject json = new JSONObject(msg.obj.toString());
                        if (json.has("errorCode") && json.getInt("errorCode") == 0) {
                            JSONArray array = json.getJSONArray("value");
                            // The list is cleared again, so two replies for the same tab never
                            // stack their orders.
                            data.clear();
                            for (int i = 0; i<array.length(); i++)
                                data.add(array.getJSONObject(i));
                            adapter.changeData(data);
                            // An empty result shows a hint naming the current tab's state; for
                            // example, tab 3 produces the no-cancelled-orders message.
                            if (data.size() == 0) {
                                tvHint.setVisibility(View.VISIBLE);
                                String text = "进行中";
                                if (index == 2)
                                    text = "已完成";
                                if (index == 3)
                                    text = "已取消";
                                tvHint.setText("没有" + text + "的订单");
                            }
                            else
                                tvHint.setVisibility(View.GONE);
                        } else {
                            getDataFailed("列表信息获取失败");
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    getDataFailed("列表信息获取失败");
                }
            }
        });
    }

}
