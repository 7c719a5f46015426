/*
 * Paged list of recommended shops for one area, taken from the EXTRA_AREA_ID intent extra or "1"
 * by default. getShopData requests the current page of 10 items, and the handler appends each
 * non-empty page to dataShop, advancing currentPage only while the server reports hasNext. Pulling
 * up at the list end loads the next page. After the last page it instead shows a notice and closes
 * the refresh indicator.
 */
package com.zalvevo.golf.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ListView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zalvevo.golf.Constants;
import com.zalvevo.golf.R;
import com.zalvevo.golf.adapter.MainShopAdapter;
import com.zalvevo.golf.util.HttpClient;
import com.zalvevo.golf.util.ImageDownloader;
import com.zalvevo.golf.view.MyToast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainShopActivity extends BaseActivity {

    /**
     * Intent key for the area id string; MainActivity's footer passes its region id under it.
     */
    public static final String EXTRA_AREA_ID = "EXTRA_AREA_ID";

    private PullToRefreshListView listView;
    private ImageDownloader idl;
    private MainShopAdapter mainShopAdapter;
    private JSONArray dataShop;
    private String areaID = "1";
    /**
     * One-based page requested next; stays unchanged after a page whose hasNext is false.
     */
    private int currentPage = 1;
    /**
     * Becomes true once the server reports no further page, after which pulling up no longer sends
     * requests.
     */
    private boolean loadDataCompleted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().hasExtra(EXTRA_AREA_ID)) {
            areaID = getIntent().getStringExtra(EXTRA_AREA_ID);
        }
        setContentView(R.layout.main_shop_layout);
        initView();
        initData();
        initListener();

        configLeftButton(true, 0);
        setTitle("推荐商家");

        getShopData();
    }

    @Override
    protected void initView() {
        super.initView();

        listView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
        // Only pulling from the bottom is enabled, so the pull-down callback is left empty.
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
    }

    @Override
    protected void initData() {
        super.initData();

        idl = new ImageDownloader();
        idl.setStorageDirectory(Constants.PATH_PIC);

        mainShopAdapter = new MainShopAdapter(context, dataShop);
        listView.getRefreshableView().setAdapter(mainShopAdapter);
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
                if (loadDataCompleted) {
                    MyToast.makeText(context, "没有更多推荐商家了", Toast.LENGTH_SHORT);
                    // The refresh indicator is closed after 500 ms rather than at once, delayed
                    // through the shared handler.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            listView.onRefreshComplete();
                        }
                    }, 500);
                } else {
                    getShopData();
                }
            }
        });
    }

    private void getShopData() {
        startLoading();
        HttpClient.getInstance().sendAsynRequest("http://golf-api.example:6150/api/json/index/listRecommendShop/" + areaID + "/" + currentPage + "/10", handler);
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Refresh and loading indicators end on every reply, success or failure.
            listView.onRefreshComplete();
            stopLoading();
            if (msg.what == HttpClient.WHAT_SUCCESS) {
                try {
                    JSONObject json = new JSONObject(msg.obj.toString());
                    if (json != null && json.has("data")) {
                        JSONArray arr = json.getJSONArray("data");
                        if (arr.length() > 0) {
                            // dataShop stays null until the first non-empty page, and later pages
                            // are appended to it, not replaced.
                            if (dataShop == null) {
                                dataShop = new JSONArray();
                            }
                            for (int i = 0; i < arr.length(); i++) {
                                dataShop.put(arr.getJSONObject(i));
                            }
                            mainShopAdapter.changeData(dataShop);
                        }

                        // Example: page 1 with hasNext true moves to page 2; a reply with hasNext
                        // false keeps the page and marks loading complete. A reply without hasNext
                        // throws here after its items were already appended.
                        if (json.getBoolean("hasNext")) {
                            currentPage++;
                        }
                        loadDataCompleted = !json.getBoolean("hasNext");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                getDataFailed("商家信息获取失败");
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
}
