/*
 * Shows a paged list of shops from a search service and adds each new page to the list when the
 * user pulls up at its end. onCreate builds the views, attaches an adapter whose data is still
 * null, registers the pull listener and then sends the first request. getData posts the current
 * location and currentPage without blocking, and the reply reaches handler, which was created on
 * the main thread. The handler appends results to the shared data array, moves currentPage forward
 * when the server reports more pages and sets loadDataCompleted, which the pull-up listener checks
 * before it asks again.
 */
package com.zalvevo.golf.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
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

public class ClassifyActivity extends BaseActivity {

	private PullToRefreshListView listView;
	/**
	 * Page number starting at 1 and sent as pageNumber; it only advances when a reply says hasNext
	 * is true.
	 */
	private int currentPage = 1;
	private ShopNearbyAdapter adapter;
	/**
	 * Stays null until the first non-empty page arrives, then collects every page in the order
	 * received.
	 */
	private JSONArray data;
	/**
	 * Becomes true once a reply has hasNext false; after that a pull-up only shows a toast and
	 * sends no request.
	 */
	private boolean loadDataCompleted = false;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.refreshable_list_layout);

		initView();
		initData();
		initListener();

		configLeftButton(false, 0);
		setTitle("分类");

		getData();
	}

	@Override
	protected void initView() {
		super.initView();
		
		listView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		// Only pulling up from the list end is enabled, and that gesture drives the paging.
		listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
	}

	@Override
	protected void initData() {
		super.initData();
		
		listView.getRefreshableView().setDivider(getResources().getDrawable(R.drawable.color_item_sep));
		listView.getRefreshableView().setDividerHeight(_10dp / 2);
		// The adapter starts with null data; the handler later passes the filled array through
		// changeData.
		adapter = new ShopNearbyAdapter(context, data);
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
					MyToast.makeText(context, "没有更多商家了", Toast.LENGTH_SHORT);
					// The refresh indicator is closed 500 ms later rather than at once, and no
					// request is sent.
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
		// Sent as ShopSearchActivity sends it: degrees times one million, or "0" without a location.
		BDLocation location = YourLifeApplication.location;
		JSONObject json = new JSONObject();
		try {
			// For example, a latitude of 31.23 is sent as the double 3.123E7.
			json.put("latitude", location != null ? (Object) (location.getLatitude() * 1E6) : "0");
			json.put("longitude", location != null ? (Object) (location.getLongitude() * 1E6) : "0");
			json.put("pageNumber", currentPage);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		HashMap<String, Object> params = new HashMap<String, Object>();
		// The whole JSON text is passed as the single parameter, under a null key.
		params.put(null, json.toString());
		HttpClient.getInstance().sendAsynRequest("http://api.shopapp.example:6150/api/json/shop/searchShops",
				HttpClient.HttpMethod.POST, params, handler);
	}

	private Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			// Runs before the result is checked, so the pull indicator and loading view close on
			// both success and failure.
			listView.onRefreshComplete();
			stopLoading();
			
			if(msg.what == HttpClient.WHAT_SUCCESS) {
				try {
					JSONObject json = new JSONObject(msg.obj.toString());
					if(json != null && json.has("data")) {
						JSONArray arr = json.getJSONArray("data");
						// An empty page leaves data and the adapter unchanged, but hasNext is
						// still read below.
						if (arr.length() > 0) {
							if (data == null) {
								data = new JSONArray();
							}
							for (int i = 0; i < arr.length(); i++) {
								data.put(arr.getJSONObject(i));
							}
							adapter.changeData(data);
						}
						// Example: page 1 with hasNext true gives currentPage 2 and
						// loadDataCompleted false; a later page with hasNext false keeps
						// currentPage and sets loadDataCompleted true. If hasNext is missing,
						// getBoolean throws and is caught below after the rows are already
						// appended, so the paging state stays as it was.
						if (json.getBoolean("hasNext")) {
							currentPage++;
						}
						
						loadDataCompleted= json.getBoolean("hasNext") ? false : true;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			else {
				// Any non-success reply shows the failure message through the inherited
				// getDataFailed.
				getDataFailed("附近商户获取失败");
			}
		}
	};
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is swallowed on this screen
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return false;
		}
		
		return super.onKeyDown(keyCode, event);
	}
}
