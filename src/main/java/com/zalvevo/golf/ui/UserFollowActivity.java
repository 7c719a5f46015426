/*
 * Shows the shops the user follows, loaded from the server 20 at a time into a pull-to-refresh
 * list. onCreate sets up the views, the adapter and the pull listener, then requests page 1. Each
 * pull-up from the bottom asks for currentPage until a reply says hasNext is false. The handler
 * appends every non-empty page to data, and it hides the list if the first page comes back empty.
 */
package com.zalvevo.golf.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zalvevo.golf.R;
import com.zalvevo.golf.YourLifeApplication;
import com.zalvevo.golf.adapter.ShopNearbyAdapter;
import com.zalvevo.golf.util.HttpClient;
import com.zalvevo.golf.view.MyToast;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserFollowActivity extends BaseActivity {
	
	private PullToRefreshListView listView;

	/**
	 * Created on the first non-empty reply and only appended to after that; nothing here clears
	 * it.
	 */
	private JSONArray data;
	private ShopNearbyAdapter adapter;
	/**
	 * Next page to request; raised only when a reply says hasNext.
	 */
	private int currentPage = 1;
	/**
	 * True once a reply says hasNext is false; a pull-up then shows a toast and ends the indicator
	 * after 500 ms without sending a request.
	 */
	private boolean loadDataCompleted = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.refreshable_list_layout);
		initView();
		initData();
		initListener();
		configLeftButton(true, 0);
		setTitle("我的关注");
		getData();
	}
	
	@Override
	protected void initView() {
		super.initView();
		listView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		// Only pulling up from the end triggers loading.
		listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		((TextView)findViewById(R.id.tv)).setText("没有关注的商家");
	}
	
	@Override
	protected void initData() {
		super.initData();
		listView.getRefreshableView().setDivider(getResources().getDrawable(R.drawable.color_item_sep));
		listView.getRefreshableView().setFooterDividersEnabled(true);
		adapter = new ShopNearbyAdapter(context, data);
		listView.getRefreshableView().setAdapter(adapter);
	}
	
	@Override
	protected void initListener() {
		super.initListener();
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {

			}

			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				if (loadDataCompleted) {
					MyToast.makeText(context, "没有更多关注的商家了", Toast.LENGTH_SHORT);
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
		HashMap<String, Object> params = new HashMap<String, Object>();
		JSONObject json = new JSONObject();
		try {
			if (YourLifeApplication.location != null) {
				// Coordinates are scaled by a million, e.g. 31.5 becomes 31500000.0; without a
				// location the string "0" is sent for both.
				put(json, "latitude", YourLifeApplication.location.getLatitude() * 1E6);
				put(json, "longitude", YourLifeApplication.location.getLongitude() * 1E6);
			} else {
				put(json, "latitude", "0");
				put(json, "longitude", "0");
			}
			put(json, "pageNumber", currentPage);
			put(json, "pageSize", 20);
			Log.i("info", json.toString());
			// The JSON text goes under a null key, the same form the search screen sends to
			// HttpClient.
			params.put(null, json.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		startLoading();
		HttpClient.getInstance().sendAsynRequest("http://api.shopapp.example:6150/api/json/interactive/myFollows", HttpClient.HttpMethod.POST, params, handler);
	}
	
	/**
	 * Logs a JSONException from put, such as for a NaN double, instead of abandoning the rest of
	 * the body.
	 */
	private void put(JSONObject json, String name, Object value) {
		try {
			json.put(name, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Runs for every reply so the pull indicator and loading state always end. Any what
			// value other than WHAT_SUCCESS is a failure.
			listView.onRefreshComplete();
			stopLoading();
			if (msg.what == HttpClient.WHAT_SUCCESS) {
				try {
					JSONObject json = new JSONObject(msg.obj.toString());
					if (json != null && json.has("data")) {
						JSONArray arr = json.getJSONArray("data");
						if (arr.length() > 0) {
							if (data == null) {
								data = new JSONArray();
							}
							// Each page is added after the rows already shown; e.g. two full pages
							// of 20 give 40 rows.
							for (int i = 0; i < arr.length(); i++) {
								data.put(arr.getJSONObject(i));
							}
							adapter.changeData(data);
						} else if (currentPage == 1) {
							listView.setVisibility(View.INVISIBLE);
						}
						// A missing hasNext throws JSONException, which is logged and leaves both
						// the page and the flag unchanged.
						if (json.getBoolean("hasNext")) {
							currentPage++;
						}
						loadDataCompleted = !json.getBoolean("hasNext");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				getDataFailed("我的关注获取失败");
			}
		};
	};
}
