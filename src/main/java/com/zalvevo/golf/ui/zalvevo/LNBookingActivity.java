/*
 * Lists golf courses for booking, filtered by one of three tabs and an optional name search, and
 * loaded ten per page as the user pulls up. Every change of filter, search text or location first
 * resets currentPage to 1 and loadDataCompleted to false, then calls getData. On page 1, getData
 * empties the list; it then posts the location, typeID, page and name to the server. The shared
 * handler appends each page to data and marks loading complete once a page holds fewer than ten
 * courses. At start-up the first fetch waits for a location, and the right title button opens
 * ShopSearchActivity.
 */
package com.zalvevo.golf.ui.zalvevo;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zalvevo.golf.R;
import com.zalvevo.golf.YourLifeApplication;
import com.zalvevo.golf.adapter.LNMainListAdapter2;
import com.zalvevo.golf.ui.BaseActivity;
import com.zalvevo.golf.ui.ShopSearchActivity;
import com.zalvevo.golf.util.HttpClient;
import com.zalvevo.golf.view.MyToast;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 球场预订列表
 */
public class LNBookingActivity extends BaseActivity {

    private PullToRefreshListView listView;
    private LNMainListAdapter2 adapter;
    private TextView tvNearbyArea;
    private TextView tvNearbyType;
    private TextView tvNearbyRank;
    private TextView tvLocate;
    private ImageView ivLocate;

    /**
     * Holds the courses from every page loaded so far. It is replaced by a fresh array whenever
     * page 1 is requested.
     */
    private JSONArray data;

    /**
     * Set when the last reply held fewer than ten courses. After that, pulling up shows a toast
     * instead of sending a request.
     */
    private boolean loadDataCompleted = false;
    private int currentPage = 1;
    /**
     * The selected filter tab, sent as typeId. It is one of TypeArea, TypeType or TypeRank and
     * starts at TypeArea.
     */
    private int typeID = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ln_booking_layout);

        initView();
        initData();
        initListener();

        setTitle("球场预订");
        configRightTextView(true, "商家");

        // With a cached location the list is fetched at once. Otherwise requestLocation fetches it
        // from its callback, and only if a location arrives.
        if (YourLifeApplication.location != null) {
            getData();
            String locate = "<font color=#A9A9A9>当前位置：</font>" + YourLifeApplication.location.getAddrStr();
            tvLocate.setText(Html.fromHtml(locate));
        } else {
            requestLocation();
        }
    }

    @Override
    protected void initView() {
        super.initView();

        tvNearbyArea = (TextView) findViewById(R.id.tv_nearby_distance);
        tvNearbyType = (TextView) findViewById(R.id.tv_nearby_type);
        tvNearbyRank = (TextView) findViewById(R.id.tv_nearby_order);

        listView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);

        tvLocate = (TextView) findViewById(R.id.tv_locate);
        ivLocate = (ImageView) findViewById(R.id.iv_locate);

        etInput = ((EditText) findViewById(R.id.etInput));
    }

    @Override
    protected void initData() {
        super.initData();

        listView.getRefreshableView().setDivider(getResources().getDrawable(R.drawable.color_item_sep));
        // The divider height is a tenth of _10dp.
        listView.getRefreshableView().setDividerHeight(_10dp / 10);
        adapter = new LNMainListAdapter2(context, data);
        listView.getRefreshableView().setAdapter(adapter);

        // name starts empty, so the first request sends an empty name.
        name = "";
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
                // No request is sent once the data is exhausted. The refresh indicator is still
                // closed after 500 ms through the shared handler.
                if (loadDataCompleted) {
                    MyToast.makeText(context, "没有更多球场了", Toast.LENGTH_SHORT);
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

        findViewById(R.id.rl_locate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestLocation();
            }
        });

        findViewById(R.id.ll_nearby_distance).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setDataType(TypeArea);
            }
        });

        findViewById(R.id.ll_nearby_type).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setDataType(TypeType);
            }
        });

        findViewById(R.id.ll_nearby_order).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setDataType(TypeRank);
            }
        });


        findViewById(R.id.btnSearch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A search restarts paging at page 1 and sends the typed text as name; the
                // keyboard is hidden afterwards.
                name = etInput.getText().toString();
                currentPage = 1;
                loadDataCompleted = false;
                getData();

                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
            }
        });

        findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the field and sending its now-empty text reloads the unfiltered list
                // from page 1.
                etInput.setText("");
                name = etInput.getText().toString();
                currentPage = 1;
                loadDataCompleted = false;
                getData();

                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
            }
        });
    }

    private static final int TypeArea = 1;
    private static final int TypeType = 2;
    private static final int TypeRank = 3;

    private EditText etInput;

    private String name;

    /**
     * Switches the filter, recolours the three tab labels so only the chosen one uses color_style,
     * and reloads from page 1. For example, tapping ll_nearby_order passes TypeRank, so typeId 3
     * is sent.
     */
    private void setDataType(int type) {
        typeID = type;
        currentPage = 1;
        loadDataCompleted = false;

        tvNearbyArea.setTextColor(getResources().getColor(type == TypeArea ? R.color.color_style : R.color.color_darker));
        tvNearbyType.setTextColor(getResources().getColor(type == TypeType ? R.color.color_style : R.color.color_darker));
        tvNearbyRank.setTextColor(getResources().getColor(type == TypeRank ? R.color.color_style : R.color.color_darker));

        getData();
    }

    private void requestLocation() {
        // The icon keeps rotating until the location callback arrives, whatever the callback
        // reports.
        ivLocate.startAnimation(AnimationUtils.loadAnimation(context, R.anim.rotate_for_ever));
        tvLocate.setText("正在获取您的位置...");

        YourLifeApplication.requestLocation(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                ivLocate.clearAnimation();
                // 定位成功
                if (msg.what == YourLifeApplication.MSG_LOCATION) {
                    // A success message that still has no location shows the failure text and
                    // leaves the current list as it is. Any message other than MSG_LOCATION only
                    // stops the animation.
                    if (YourLifeApplication.location != null) {
                        String locate = "<font color=#A9A9A9>当前位置：</font>" + YourLifeApplication.location.getAddrStr();
                        tvLocate.setText(Html.fromHtml(locate));
                        currentPage = 1;
                        loadDataCompleted = false;
                        getData();
                    } else
                        tvLocate.setText("定位失败");
                }
            }
        });
    }

    private void getData() {
        // Page 1 means a new query, so the old rows are dropped and the adapter is shown the empty
        // array before the reply arrives. Later pages append to the same array.
        if (currentPage == 1) {
            data = new JSONArray();
            adapter.changeData(data);
        }

        HashMap<String, Object> params = new HashMap<>();
        try {
            if (YourLifeApplication.location != null) {
                params.put("lat", YourLifeApplication.location.getLatitude());
                params.put("lng", YourLifeApplication.location.getLongitude());
            } else {
                params.put("lat", "0");
                params.put("lng", "0");
            }
            params.put("typeId", typeID);
            params.put("pageNumber", currentPage);
            // The page size is fixed at 10 and matches the threshold the handler uses to detect
            // the last page.
            params.put("pageSize", "10");
            params.put("name", name);
        } catch (Exception e) {
            e.printStackTrace();
        }

        startLoading();
        HttpClient.getInstance().sendAsynRequest("http://server.example:6150/api/court/queryCourtIng", HttpClient.HttpMethod.POST, params, handler);
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            // This runs on every reply, so the pull indicator and the loading spinner close even
            // when the request fails.
            listView.onRefreshComplete();
            stopLoading();

            if (msg.what == HttpClient.WHAT_SUCCESS) {
                try {
                    JSONObject json = new JSONObject(msg.obj.toString());
                    // Only errorCode 0 counts as success, and the courses are read from
                    // value.data. Any other code, a bad HTTP result or unparsable JSON all end in
                    // the same failure message.
                    if (json.has("errorCode") && json.getInt("errorCode") == 0) {
                        JSONObject value = json.getJSONObject("value");
                        JSONArray result = value.getJSONArray("data");
                        if (result.length() > 0) {
                            // The page index only advances after a non-empty page, so an empty
                            // reply would request the same page again on the next pull.
                            currentPage++;
                            for (int i = 0; i < result.length(); i++) {
                                data.put(result.getJSONObject(i));
                            }
                            adapter.changeData(data);
                        } else {
                            MyToast.makeText(context, "没有更多球场了", Toast.LENGTH_SHORT);
                        }

                        // Example: a page of 10 leaves loading open, while a page of 7 or 0 closes
                        // it.
                        loadDataCompleted = result.length() < 10;
                    } else {
                        getDataFailed("球场列表获取失败");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    getDataFailed("球场列表获取失败");
                }
            } else {
                getDataFailed("球场列表获取失败");
            }
        }
    };

    @Override
    protected void rightEvent() {
        startActivity(new Intent(context, ShopSearchActivity.class));
        overridePendingTransition(R.anim.right_in, R.anim.left_out);
    }

}
