/*
 * Shows the user's push messages as a list that loads ten at a time when the user pulls up from
 * the bottom. getData requests the current page, and the shared handler appends the returned items
 * to data, passes them to the adapter and works out whether another page exists. currentPage and
 * loadDataCompleted carry the paging state from one request to the next. onCreate must run
 * initView before initData and initListener, because both of them use listView.
 */
package com.zalvevo.golf.ui;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zalvevo.golf.R;
import com.zalvevo.golf.adapter.UserPushAdapter;
import com.zalvevo.golf.util.HttpClient;
import com.zalvevo.golf.view.MyToast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户推送
 */
public class UserPushActivity extends BaseActivity {

    private PullToRefreshListView listView;
    private UserPushAdapter adapter;

    private JSONArray data;
    /**
     * This page index starts at 1 and is sent in the request URL. It only advances when the server
     * reports hasNext.
     */
    private int currentPage = 1;

    // 数据是否全部加载完成
    private boolean loadDataCompleted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.refreshable_list_layout);

        initView();
        initData();
        initListener();

        configLeftButton(true, 0);
        setTitle("我的推送");
        getData();
    }

    @Override
    protected void initView() {
        super.initView();

        listView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
        // Only pull-from-end is enabled, so a pull always means "load the next page"; there is no
        // pull-down reload.
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        ((TextView) findViewById(R.id.tv)).setText("没有推送消息");
    }

    @Override
    protected void initData() {
        super.initData();

        listView.getRefreshableView().setDivider(getResources().getDrawable(R.drawable.color_item_sep));
        // data is still null here. Rows only appear after the first non-empty reply, which builds
        // the array and passes it through changeData.
        adapter = new UserPushAdapter(context, data);
        listView.getRefreshableView().setAdapter(adapter);
    }

    @Override
    protected void initListener() {
        super.initListener();

        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {

            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Once no page is left, no request is sent, but the pull indicator still has to be
                // closed. It is closed after 500 ms through the shared handler.
                if (loadDataCompleted) {
                    MyToast.makeText(context, "没有更多推送消息了", Toast.LENGTH_SHORT);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            listView.onRefreshComplete();
                        }
                    }, 500);
                } else {
                    getData();
                }
            }
        });
    }

    private void getData() {
        startLoading();
        // The last two path segments are the page number and the page size, so page 2 gives
        // .../myPushs/2/10.
        String url = "http://server.example:6150/api/json/interactive/myPushs/" + currentPage + "/" + "10";
        HttpClient.getInstance().sendAsynRequest(url, handler);
    }

    private Handler handler = new Handler() {

        @Override
        public void handleMessage(android.os.Message msg) {
            // This runs for every reply, success or failure, so the spinner and the pull indicator
            // are always closed.
            listView.onRefreshComplete();
            stopLoading();

            if (msg.what == HttpClient.WHAT_SUCCESS) {
                try {
                    JSONObject json = new JSONObject(msg.obj.toString());
                    if (json != null && json.has("data")) {
                        JSONArray arr = json.getJSONArray("data");
                        if (arr.length() > 0) {
                            // Items from every page collect in one array, which is created on the
                            // first non-empty reply.
                            if (data == null)
                                data = new JSONArray();
                            for (int i = 0; i < arr.length(); i++) {
                                data.put(arr.getJSONObject(i));
                            }
                            adapter.changeData(data);
                        } else if (currentPage == 1) {
                            listView.setVisibility(View.INVISIBLE);
                        }

                        // Example: on page 1 with hasNext true, currentPage becomes 2 and
                        // loadDataCompleted stays false. With hasNext false the page stays put and
                        // later pulls only show the toast. A reply without hasNext throws here and
                        // is logged, and both fields are left unchanged.
                        if (json.getBoolean("hasNext")) {
                            currentPage++;
                        }
                        loadDataCompleted = !json.getBoolean("hasNext");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                getDataFailed("用户推送消息获取失败");
            }
        }
    };

}
