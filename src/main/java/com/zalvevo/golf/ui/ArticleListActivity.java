/*
 * Pages through a shop's articles ten at a time in a pull-up list. getData requests the page held
 * in currentPage. The handler appends that page's items to the accumulated dataArticle array,
 * pushes the whole array to ArticleAdapter, and advances currentPage only when the server reports
 * hasNext. Once hasNext is false, loadDataCompleted makes later pulls show a toast instead of
 * sending another request.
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
import com.zalvevo.golf.adapter.ArticleAdapter;
import com.zalvevo.golf.util.HttpClient;
import com.zalvevo.golf.view.MyToast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArticleListActivity extends BaseActivity {
	public static final String EXTRA_SHOP_ID = "EXTRA_SHOP_ID";
	/**
	 * Shop id for the list URL; it defaults to "1" when the intent has no EXTRA_SHOP_ID.
	 */
	private String shopID = "1";
	private PullToRefreshListView listView;
	private ArticleAdapter adapter;
	/**
	 * 1-based page to request next; only the handler moves it forward.
	 */
	private int currentPage = 1;
	private JSONArray dataArticle;
	private boolean loadDataCompleted = false;

	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			listView.onRefreshComplete();
			stopLoading();

			// 判断响应码
			if (msg.what == HttpClient.WHAT_SUCCESS) {
				// 从msg中获取数据
				try {
					JSONObject json = new JSONObject(msg.obj.toString());
					if (json != null && json.has("data")) {
						JSONArray arr = json.getJSONArray("data");
						if (arr.length() > 0) {
							// Created lazily on the first non-empty page; an empty page leaves the
							// adapter untouched.
							if (dataArticle == null) {
								dataArticle = new JSONArray();
							}
							for (int i = 0; i < arr.length(); i++) {
								dataArticle.put(arr.getJSONObject(i));
							}
							adapter.changeData(dataArticle);
						}
						// Example: page 1 returns 10 items with hasNext true, so currentPage
						// becomes 2 and the next pull asks for page 2. With hasNext false the page
						// stays put and loadDataCompleted turns true. A reply without hasNext
						// throws here, and the exception is only logged, leaving both values
						// unchanged.
						if (json.getBoolean("hasNext")) {
							currentPage++;
						}
						loadDataCompleted = !json.getBoolean("hasNext");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				getDataFailed("商家文库获取失败");
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(getIntent().hasExtra(EXTRA_SHOP_ID)){
			shopID = getIntent().getStringExtra(EXTRA_SHOP_ID);
		}
		setContentView(R.layout.refreshable_list_layout);

		initView();
		initData();
		initListener();
		
		configLeftButton(true, 0);
		setTitle("文库列表");
		
		getData();
	}

	@Override
	protected void initView() {
		super.initView();
		listView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		listView.getRefreshableView().setFooterDividersEnabled(true);
	}

	@Override
	protected void initData() {
		super.initData();
		listView.getRefreshableView().setDivider(getResources().getDrawable(R.drawable.color_item_sep));
		adapter = new ArticleAdapter(context, dataArticle);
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
					MyToast.makeText(context, "没有更多商家文库了", Toast.LENGTH_SHORT);
					// No request is made in this branch, so nothing else would call
					// onRefreshComplete; the 500 ms delay ends the pull shortly after the toast.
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
		// The URL path carries the shop id, the page number and a page size of 10.
		HttpClient.getInstance().sendAsynRequest("http://api.example:6150/api/json/shop/listArticleByShop/" + shopID + "/" + currentPage + "/10", handler);
	}
}
