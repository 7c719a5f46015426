/*
 * Fetches the signed-in member's score history, stored as an object whose keys each map to an
 * array of score records, and shows it in a sectioned list that can be filtered by course name.
 * getData requests the scores for the id in the application's token info; the handler stores the
 * reply's value object in data and calls search(null) to show everything. search builds
 * dataSearch, refills the shared keys list in descending order and hands both to the adapter. The
 * item-click and sticky-header callbacks have empty bodies.
 */
package com.zalvevo.golf.ui.zalvevo;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.zalvevo.golf.R;
import com.zalvevo.golf.YourLifeApplication;
import com.zalvevo.golf.adapter.ScoreHistoryAdapterNew;
import com.zalvevo.golf.ui.BaseActivity;
import com.zalvevo.golf.util.HttpClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class LNScoreHistoryActivity extends BaseActivity implements
        AdapterView.OnItemClickListener, StickyListHeadersListView.OnHeaderClickListener,
        StickyListHeadersListView.OnStickyHeaderOffsetChangedListener,
        StickyListHeadersListView.OnStickyHeaderChangedListener {

    private ListView list;

    private EditText et;

    /**
     * The full reply value; it stays null until the first successful reply, and search returns
     * early until then.
     */
    private JSONObject data;
    /**
     * Either the same object as data when no filter is applied, or a new object holding only the
     * matching groups.
     */
    private JSONObject dataSearch;
    /**
     * The same list instance is given to the adapter in initData and again in changeData, and
     * search clears and refills it in place.
     */
    private ArrayList<String> keys = new ArrayList<String>();

    private ScoreHistoryAdapterNew adapter;

    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            stopLoading();

            switch (msg.what) {
                case HttpClient.WHAT_SUCCESS: {
                    try {
                        JSONObject json = new JSONObject(msg.obj.toString());
                        if (json.has("errorCode")
                                && json.getInt("errorCode") == 0) {

                            data = json.getJSONObject("value");

                            // Shows every group unfiltered.
                            search(null);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A parse failure shows the same message as a non-success reply code,
                        // while a nonzero errorCode shows nothing.
                        getDataFailed("球场列表获取失败");
                    }

                    break;
                }

                default:
                    getDataFailed("球场列表获取失败");
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ln_score_history);

        initView();
        initData();
        initListener();

        configLeftButton(true, 0);

        setTitle("历史计分");

        getData();
    }

    @Override
    protected void initView() {
        super.initView();

        list = (ListView) findViewById(R.id.list);
        et = (EditText) findViewById(R.id.etInput);
    }

    @Override
    protected void initData() {
        super.initData();

        // The adapter starts with null data and the empty keys list until the first reply.
        adapter = new ScoreHistoryAdapterNew(context, null, keys);
        list.setAdapter(adapter);
    }

    @Override
    protected void initListener() {
        super.initListener();

        findViewById(R.id.btnSearch).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                String name = et.getText().toString().trim();
                // The text is trimmed, so input made only of spaces shows everything, the same as
                // cancel.
                search(name);
            }
        });

        findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                et.setText("");
                search(null);
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, final View view, int position, final long id) {

    }

    @Override
    public void onHeaderClick(StickyListHeadersListView l, View header, int itemPosition,
            long headerId, boolean currentlySticky) {

    }

    @Override
    public void onStickyHeaderOffsetChanged(StickyListHeadersListView l, View header,
            int offset) {
    }

    public void onStickyHeaderChanged(StickyListHeadersListView l, View header,
            int itemPosition, long headerId) {

    }

    private void getData() {
        startLoading();

        String url = "";

        try {
            // The member id comes from the application's stored token info.
            url = "http://golf-api.example:6150/api" + "/dust/queryScore?memberId="
                    + YourLifeApplication.userTokenInfo.getString("id");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HttpClient.getInstance().sendAsynRequest(url, handler);
    }

    private void search(String key) {
        // 对data数据进行处理，显示搜索后的

        // nothing loaded yet
        if (data == null) {
            return;
        }

        // Null and empty both mean no filter, and dataSearch then points at data itself without a
        // copy.
        if (key == null || key.length() == 0) {
            dataSearch = data;
        } else {
            dataSearch = new JSONObject();

            Iterator<String> it = data.keys();
            while (it.hasNext()) {
                String k = it.next();

                try {
                    JSONArray tmp = new JSONArray();
                    JSONArray old = data.getJSONArray(k);
                    for (int i = 0; i < old.length(); i++) {
                        JSONObject s = old.getJSONObject(i);
                        // This is a case-sensitive substring match: "Lake" matches "Green Lake
                        // Club" but not "green lake club".
                        if (s.getString("courtName").contains(key)) {
                            tmp.put(s);
                        }
                    }

                    // Groups with no matching record are left out, so no empty section appears.
                    if (tmp.length() > 0) {
                        dataSearch.put(k, tmp);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // Clearing first matters because the adapter holds this same list.
        keys.clear();

        Iterator<String> it = dataSearch.keys();
        while (it.hasNext()) {
            String k = it.next();
            keys.add(k);
        }

        // newest keys first
        Collections.sort(keys, new Comparator<String>() {

            @Override
            public int compare(String lhs, String rhs) {
                return rhs.compareTo(lhs);
            }
        });

        // The adapter receives the filtered object together with the reordered keys that decide
        // the section order.
        adapter.changeData(dataSearch, keys);
    }

}
