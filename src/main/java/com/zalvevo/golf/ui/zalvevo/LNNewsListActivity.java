/*
 * Shows a paged list of news items for one category chosen by an int extra, and opens a web detail
 * page when a row is tapped. onCreate reads the type, builds the list and adapter, wires the
 * listeners and then calls getData, which sends an asynchronous paged request whose reply arrives
 * in handler. The handler appends each page to the shared data array, advances currentPage, and
 * sets loadDataCompleted when a page comes back short; after that, pulling up only shows a toast.
 * The same type value indexes both the query path table and the detail path table.
 */
package com.zalvevo.golf.ui.zalvevo;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zalvevo.golf.R;
import com.zalvevo.golf.adapter.NewsAdapter;
import com.zalvevo.golf.ui.BaseActivity;
import com.zalvevo.golf.util.HttpClient;
import com.zalvevo.golf.view.MyToast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LNNewsListActivity extends BaseActivity {
    public static final String EXTRA_TYPE = "EXTRA_TYPE";
    public static final String EXTRA_TITLE = "EXTRA_TITLE";

    /**
     * A 1-based index into the path tables in getData and in the click listener; getData sends no
     * request for values outside 1 to 5.
     */
    private int type = 1; // 1:行业动态
    private PullToRefreshListView listView;

    /**
     * Collects every page received so far; it stays null until the first successful reply, so the
     * adapter is built with null.
     */
    private JSONArray data;
    /**
     * The next page to request; it advances only after a successful reply, so a failed request
     * asks for the same page again.
     */
    private int currentPage = 1;
    private int pageSize = 10;
    /**
     * Set once a page holds fewer than pageSize items, such as 7 of 10, which marks the end of the
     * list.
     */
    private boolean loadDataCompleted = false;

    private NewsAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent().hasExtra(EXTRA_TYPE)) {
            type = getIntent().getIntExtra(EXTRA_TYPE, 1);
        }

        setContentView(R.layout.refreshable_list_layout);

        initView();
        initData();
        initListener();

        configLeftButton(true, 0);
        // The first page is requested only after initData has created the adapter, because the
        // reply handler calls adapter.changeData.
        getData();

        if (getIntent().hasExtra(EXTRA_TITLE)) {
            setTitle(getIntent().getStringExtra(EXTRA_TITLE));
        }
    }

    @Override
    protected void initView() {
        super.initView();

        listView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
        // Only pulling up at the bottom triggers a refresh, which is why onPullDownToRefresh is
        // left empty.
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        listView.getRefreshableView().setFooterDividersEnabled(true);
    }

    @Override
    protected void initData() {
        super.initData();

        listView.getRefreshableView().setDivider(
                getResources().getDrawable(R.drawable.color_item_sep));

        adapter = new NewsAdapter(context, data);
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
                if (loadDataCompleted) {
                    MyToast.makeText(context, "没有更多列表信息了", Toast.LENGTH_SHORT);
                    // The end-of-list branch still has to close the refresh animation, so it posts
                    // a Runnable that runs after 500 ms instead of going through handleMessage.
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

        listView.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {

                try {
                    // position includes the pull-to-refresh header row
                    JSONObject json = data.getJSONObject(position - 1);

                    // This table keeps the same order as the query paths in getData, so one type
                    // picks a matching list and detail endpoint; type 2, for example, selects the
                    // activeDetail path.
                    String[] option = new String[] { "/detail/industDetail?id=",
                            "/detail/activeDetail?id=", "/detail/travelingDetail?id=",
                            "/detail/specialDetail?id=",
                            "/detail/teachingDetail?id=", };
                    String newsId = json.getString("id");
                    String url = "http://203.0.113.10:6140/front" + option[type - 1] + newsId;

                    context.startActivity(new Intent(context, LNWebViewActivity.class).putExtra(
                            "EXTRA_URL",
                            url));
                } catch (Exception e) {
                    // Any failure, such as an item without an id, is only logged and the tap does
                    // nothing.
                    e.printStackTrace();
                }
            }
        });
    }

    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // The pull animation and the loading indicator are cleared first, whatever the reply
            // turns out to be.
            listView.onRefreshComplete();
            stopLoading();

            switch (msg.what) {
                case HttpClient.WHAT_SUCCESS: {
                    try {
                        JSONObject json = new JSONObject(msg.obj.toString());
                        // A reply with a missing or nonzero errorCode adds no items, leaves the
                        // page unchanged and shows no failure message.
                        if (json.has("errorCode")
                                && json.getInt("errorCode") == 0) {

                            JSONArray array = json.getJSONArray("value");

                            // A short page ends paging: with pageSize 10, a reply of 10 items
                            // allows another pull and a reply of 4 does not.
                            if (array.length() < pageSize) {
                                loadDataCompleted = true;
                            } else {
                                loadDataCompleted = false;
                            }

                            currentPage += 1;
                            if (data == null) {
                                data = new JSONArray();
                            }

                            // New items are appended rather than replacing the old ones, so the
                            // list grows page by page.
                            for (int i = 0; i < array.length(); i++) {
                                data.put(array.getJSONObject(i));
                            }

                            adapter.changeData(data);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    break;
                }

                // Any reply code other than WHAT_SUCCESS counts as a failure.
                default:
                    getDataFailed("列表信息获取失败");
                    break;
            }
        }
    };

    private void getData() {
        startLoading();

        String option[] = { "/dust/queryIndust",
                "/dust/queryActive",
                "/dust/queryTravel",
                "/dust/querySpecial",
                "/dust/queryTeaching" };
        if (type > 0 && type <= option.length) {
            String tail = option[type - 1];
            // pageSize and currentPage go out as query parameters, and the reply comes back to
            // handler as a Message carrying its what code and response text.
            HttpClient.getInstance().sendAsynRequest(
                    "http://golf-api.example:6150/api" + tail + "?pageSize=" + pageSize + "&page=" + currentPage,
                    handler);
        }
    }

}
