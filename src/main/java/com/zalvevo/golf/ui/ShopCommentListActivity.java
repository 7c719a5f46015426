/*
 * Shows a paged list of comments for one shop. onCreate reads the shop id, builds the
 * pull-to-refresh list and fetches page 1, and each pull-up from the end fetches the next page.
 * Every reply goes to handler, which appends the returned items to the shared data array, hands
 * that array to the adapter and advances currentPage while the server reports hasNext. When
 * onResume finds the update flag that the composer sets after a successful post, paging restarts
 * from page 1 with an empty array. The right title-bar button opens the composer for the same
 * shop.
 */
package com.zalvevo.golf.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ListView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zalvevo.golf.R;
import com.zalvevo.golf.adapter.CommentAdapter;
import com.zalvevo.golf.util.HttpClient;
import com.zalvevo.golf.util.LocalPrefrence;
import com.zalvevo.golf.view.MyToast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商家评论列表界面
 *
 */
public class ShopCommentListActivity extends BaseActivity {
	public static final String EXTRA_SHOP_ID = "EXTRA_SHOP_ID";// 商家ID
	/**
	 * Stays "1" when the launching intent has no EXTRA_SHOP_ID; it is used in the request path and
	 * passed to the composer.
	 */
	private String shopID = "1";// 商家ID
	/**
	 * 1-based page number sent in the request path; it only grows when a reply says hasNext, so a
	 * failed request asks for the same page again.
	 */
	private int currentPage = 1;// 当前页数
	/**
	 * Set from the last reply's hasNext; while true, pulling up shows a notice instead of sending
	 * a request.
	 */
	private boolean loadDataCompleted = false;// 数据加载完成

	private PullToRefreshListView listView;
	private CommentAdapter adapter;
	/**
	 * Every comment loaded so far, in page order; null until the first non-empty page arrives or
	 * onResume resets it.
	 */
	private JSONArray data;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getIntent().hasExtra(EXTRA_SHOP_ID))
			shopID = getIntent().getStringExtra(EXTRA_SHOP_ID);
		setContentView(R.layout.refreshable_list_layout);
		initView();
		initData();
		initListener();
		configLeftButton(true, 0);
		configRightTextView(true, "发评论");
		setTitle("商家评论列表");
		getData();
	}

	@Override
	protected void initView() {
		super.initView();
		listView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		// Only the pull from the end of the list is enabled, and that gesture drives paging.
		listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
	}

	@Override
	protected void initData() {
		super.initData();
		listView.getRefreshableView().setDivider(
				getResources().getDrawable(R.drawable.color_item_sep));
		// On first creation data is still null here; the adapter receives the filled array later
		// through changeData.
		adapter = new CommentAdapter(context, data);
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
				if (loadDataCompleted) {// 数据已加载完，显示相关提示。
					MyToast.makeText(context, "没有更多评论了", Toast.LENGTH_SHORT);
					// No request is sent on this path, so nothing else would call
					// onRefreshComplete; it is posted 500 ms later to close the pull indicator.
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
	
	@Override
	protected void onResume() {
		super.onResume();
		if (LocalPrefrence.getBoolWithKey(context, "KEY_BOOL_NEED_UPDATE_SHOP")) {
			Log.i("info", "KEY_BOOL_NEED_UPDATE_SHOP = true");
			// Resetting all three fields makes the next reply fill a fresh array from page 1, so
			// the new comment appears in place rather than after the old items.
			loadDataCompleted = false;
			currentPage = 1;
			data = new JSONArray();
			getData();
		}
	}

	/**
	 * 根据当前页数获取商家评论列表，每页只获取10条
	 */
	private void getData() {
		// Asks for page currentPage with a page size of 10 for shopID; the reply arrives in
		// handler.
		startLoading();
		HttpClient.getInstance().sendAsynRequest(
				"http://api.server.example:6150/api/json/shop/listCommentByShop/" + shopID + "/" + currentPage
						+ "/10", handler);
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Runs for success and failure alike, so the pull indicator and the loading overlay
			// always close.
			listView.onRefreshComplete();
			stopLoading();
			if (msg.what == HttpClient.WHAT_SUCCESS) {
				try {
					JSONObject json = new JSONObject(msg.obj.toString());
					// A reply without a data key returns here and leaves currentPage and
					// loadDataCompleted unchanged.
					if (json == null || !json.has("data")) return;
					JSONArray arr = json.getJSONArray("data");
					// An empty page adds nothing and leaves the adapter alone, but hasNext below
					// is still applied.
					if (arr.length() > 0) {
						if (data == null)
							data = new JSONArray();
						for (int i = 0; i < arr.length(); i++) {
							data.put(arr.getJSONObject(i));
						}
						adapter.changeData(data);
					}
					// Example: on page 1 with hasNext true, currentPage becomes 2 and
					// loadDataCompleted false; with hasNext false or missing, the page stays and
					// later pull-ups only show the notice.
					if (json.optBoolean("hasNext"))
						currentPage++;
					loadDataCompleted = !json.optBoolean("hasNext");
				} catch (JSONException e) {
					e.printStackTrace();
					getDataFailed("商家评论获取失败");
				}

			} else {
				getDataFailed("商家评论获取失败");
			}
		}
	};

	@Override
	protected void rightEvent() {
		// Only EXTRA_ID is set, so the composer's EXTRA_TYPE falls back to 1 and it opens in
		// comment mode.
		startActivity(new Intent(context, ShopCommentMakeActivity.class).putExtra(ShopCommentMakeActivity.EXTRA_ID,
				shopID));
		overridePendingTransition(R.anim.right_in, R.anim.left_out);
	}
}
