/*
 * Lists the user's bookings page by page, ten at a time, loading more when the user pulls up from
 * the end. One shared handler receives every page, appends its rows to data, and refreshes the
 * adapter. The reply's hasNext flag decides whether currentPage advances and whether
 * loadDataCompleted stops further requests.
 */
package com.zalvevo.golf.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zalvevo.golf.R;
import com.zalvevo.golf.adapter.MyOrderListAdapter;
import com.zalvevo.golf.util.HttpClient;
import com.zalvevo.golf.view.MyToast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的预约
 */
public class MyOrderListActivity extends BaseActivity {

	public static final String EXTRA_ID = "EXTRA_ID";//可选参数
	private PullToRefreshListView listView;

	private JSONArray data;

	private MyOrderListAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.refreshable_list_layout);

		initView();
		initData();
		initListener();
		configLeftButton(true, 0);
		setTitle("我的预约");

		getData();
	}

	@Override
	protected void initView() {
		super.initView();
		listView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		// Only pulling up from the end triggers a refresh, which fits the empty
		// onPullDownToRefresh.
		listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		TextView tv = (TextView) findViewById(R.id.tv);
		tv.setText("没有预约");
	}

	@Override
	protected void initData() {
		super.initData();
		listView.getRefreshableView().setDivider(
				MyOrderListActivity.this.getResources().getDrawable(
						R.drawable.color_item_sep));

		// data is null at first; rows reach the adapter through changeData in the handler.
		adapter = new MyOrderListAdapter(context, data);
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
				// Once the server reports no next page, a pull only shows a toast and ends the
				// refresh animation after 500 ms, with no request sent.
				if (loadDataCompleted) {
					MyToast.makeText(context, "没有更多预约了", Toast.LENGTH_SHORT);
					handler.postDelayed(new Runnable() {

						@Override
						public void run() {
							listView.onRefreshComplete();
						}

					}, 500l);
				} else {
					getData();
				}
			}
		});

	}

	/**
	 * Pages are 1-based, and the counter advances only when a reply sets hasNext.
	 */
	private int currentPage = 1;
	private boolean loadDataCompleted = false;

	private void getData() {
		startLoading();
		HttpClient.getInstance().sendAsynRequest(
				"http://booking.example:6150/api/json/order/myOrder/" + currentPage + "/10", handler);
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The refresh indicator is reset on every reply, including failures.
			listView.onRefreshComplete();
			stopLoading();
			if (msg.what == HttpClient.WHAT_SUCCESS) {
				try {
					// 成功的情况下
					JSONObject json = new JSONObject(msg.obj.toString());
					if (json != null && json.has("data")) {
						JSONArray temp = json.getJSONArray("data");
						if (temp.length() > 0) {
							// Rows are appended rather than replaced, so two full pages give 20
							// rows.
							if (data == null)
								data = new JSONArray();
							for (int i = 0; i < temp.length(); i++) {
								data.put(temp.getJSONObject(i));
							}
							adapter.changeData(data);
						} else {
							// An empty first page hides the list; an empty later page leaves the
							// rows already shown.
							if (currentPage == 1) {
								listView.setVisibility(View.INVISIBLE);
							}
						}
						if (json.optBoolean("hasNext")) {
							currentPage++;
						}
						// A missing hasNext counts as false, which marks loading as complete.
						loadDataCompleted = json.optBoolean("hasNext") ? false
								: true;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					getDataFailed("预约列表获取失败");
				}
			} else {
				getDataFailed("预约列表获取失败");
			}
		}
	};
}
