/*
 * Shows the photo gallery of either a shop or a package as a list. onCreate reads the id and shop
 * flag from the intent, builds the list and its adapter, then calls getData. getData sends an
 * asynchronous request whose reply comes back to handler, which parses a JSON array and hands it
 * to the adapter. The adapter starts with a null array, so the list stays empty until the first
 * reply arrives.
 */
package com.zalvevo.golf.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ListView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zalvevo.golf.R;
import com.zalvevo.golf.adapter.PictureLibraryAdapter;
import com.zalvevo.golf.util.HttpClient;
import com.zalvevo.golf.view.MyToast;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 图库
 *
 */
public class PictureLibraryActivity extends BaseActivity {
    /**
     * 传入商家或套餐id的key
     */
    public final static String EXTRA_ID = "EXTRA_ID";
    /**
     * 传入参数确认是商家还是套餐图库
     */
    public final static String EXTRA_IS_SHOP = "EXTRA_IS_SHOP";
    /**
     * Id of the shop or package appended to the request path; "1" is kept when the intent carries
     * no EXTRA_ID.
     */
    private String ID = "1";
    /**
     * 是否是商家图库
     */
    private boolean isShop = false;
    private PullToRefreshListView listView;
    private PictureLibraryAdapter adapter;
    private int currentPage = 1;
    private JSONArray data;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().hasExtra(EXTRA_ID)) {
            ID = getIntent().getStringExtra(EXTRA_ID);
        }
        // Defaults to true when the extra is absent, so a missing flag means a shop gallery
        // despite the field's initial false.
        isShop = getIntent().getBooleanExtra(EXTRA_IS_SHOP, true);
        setContentView(R.layout.refreshable_list_layout);
        initView();
        initData();
        initListener();
        configLeftButton(true, 0);
        setTitle(isShop ? "商家图库" : "套餐图库");
        getData();
    }

    @Override
    protected void initView() {
        super.initView();
        listView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
        listView.setMode(PullToRefreshBase.Mode.DISABLED);
    }

    @Override
    protected void initData() {
        super.initData();
        listView.getRefreshableView().setDivider(getResources().getDrawable(R.drawable.color_item_transparent));
        // Half of the base class's _10dp value, drawn as a transparent gap between rows.
        listView.getRefreshableView().setDividerHeight(_10dp / 2);
        adapter = new PictureLibraryAdapter(context, data);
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
                // When loadDataCompleted is set, a toast is shown and the refresh header is closed
                // after 500 ms instead of requesting again; otherwise the same gallery is fetched
                // once more.
                if (loadDataCompleted) {
                    MyToast.makeText(context, "没有更多推荐商家了", Toast.LENGTH_SHORT);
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

    private boolean loadDataCompleted = false;

    private Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            // Refresh and loading indicators are closed first, so they end on both success and
            // failure replies.
            listView.onRefreshComplete();
            stopLoading();
            if (msg.what == HttpClient.WHAT_SUCCESS) {
                try {
                    // The whole reply replaces data. An empty array leaves the adapter showing
                    // what it had, and a body that is not a JSON array is only logged.
                    data = new JSONArray(msg.obj.toString());
                    if (data == null || data.length() <= 0) {
                    } else {
                        adapter.changeData(data);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                getDataFailed((isShop ? "商家" : "套餐") + "图库获取失败");
            }
        }

        ;
    };

    /**
     * 获取图库
     */
    private void getData() {
        startLoading();
        // The endpoint is chosen by isShop, listPhotoByShop or listPhotoByCoupon, with ID as the
        // last path segment; the reply goes to handler.
        HttpClient.getInstance().sendAsynRequest("http://golf-api.example:6150/api/json/" + "shop/" + (isShop ? "listPhotoByShop" : "listPhotoByCoupon") + "/" + ID, handler);
    }
}
