/*
 * Lets the user search shops by keyword or by scanning a shop QR code, and keeps a list of recent
 * searches. Search terms are stored in local preferences as one string joined by sep, newest
 * first. They appear in a history list whose footer clears them, and editing the input shows that
 * list again. A search hides the history and sends a paged POST request. The handler then fills
 * the pull-to-refresh list, replacing the results on page 1 and appending later pages when the
 * user pulls up. A scanned code that starts with the shop QR prefix opens the shop detail screen,
 * using the rest of the code as the shop ID.
 */
package com.zalvevo.golf.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.client.android.CaptureActivity;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zalvevo.golf.R;
import com.zalvevo.golf.YourLifeApplication;
import com.zalvevo.golf.adapter.ShopNearbyAdapter;
import com.zalvevo.golf.adapter.ShopSearchHistoryAdapter;
import com.zalvevo.golf.util.HttpClient;
import com.zalvevo.golf.util.LocalPrefrence;
import com.zalvevo.golf.view.MyToast;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopSearchActivity extends BaseActivity {

	private ShopSearchHistoryAdapter adapterHistory;
	/**
	 * Terms shown in the history list, rebuilt from the stored string by getHistory; list
	 * positions index straight into it.
	 */
	private ArrayList<String> dataHistory = new ArrayList<String>();
	private EditText etInput;
	private ListView listHistory;
	private View viewClear;
	private PullToRefreshListView listView;
	/**
	 * Current result rows; null until the first reply and set back to null at the start of each
	 * new search.
	 */
	private JSONArray data;
	private ShopNearbyAdapter adapter;
	/**
	 * Page to request next; search resets it to 1 and the handler raises it only when a reply says
	 * hasNext.
	 */
	private int currentPage = 1;
	/**
	 * Separator between stored history terms; search and getHistory must use the same value or
	 * stored terms would no longer split apart.
	 */
	private String sep = "　";
	/**
	 * Set from the last reply's hasNext; when true, a pull-up only shows a toast instead of
	 * sending a request.
	 */
	private boolean loadDataCompleted = false;
	/**
	 * Stays -1 unless the user token carries an area_id that reads as an int.
	 */
	private int areaID = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shop_search);
		// initView must run first because initData and initListener use the views and adapters it
		// creates; getHistory runs last for the same reason.
		initView();
		initData();
		initListener();

		if (YourLifeApplication.userTokenInfo != null
				&& YourLifeApplication.userTokenInfo.has("area_id")) {
			try {
				areaID = YourLifeApplication.userTokenInfo.getInt("area_id");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		getHistory();
	}

	protected void initView() {
		super.initView();
		etInput = (EditText) findViewById(R.id.et_input);
		listView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		// Only pulling up from the bottom triggers a refresh, which here loads the next page.
		listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		viewClear = LayoutInflater.from(context).inflate(
				R.layout.shop_search_history_clear, null);
		listHistory = (ListView) findViewById(R.id.list);
		listHistory.setFooterDividersEnabled(true);
		// The footer holds the clear/empty label and stays below every history row.
		listHistory.addFooterView(viewClear, null, true);
		adapterHistory = new ShopSearchHistoryAdapter(dataHistory);
		listHistory.setAdapter(adapterHistory);

	}

	protected void initData() {
		super.initData();
		listView.getRefreshableView().setDivider(
				getResources().getDrawable(R.drawable.color_item_sep));
		listView.getRefreshableView().setDividerHeight(_10dp / 2);
		// data is still null here, so the result list starts empty.
		adapter = new ShopNearbyAdapter(context, data);
		listView.getRefreshableView().setAdapter(adapter);
	}

	protected void initListener() {
		super.initListener();
		findViewById(R.id.image_title_bar_left).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						leftEvent();
					}
				});
		findViewById(R.id.image_title_bar_right).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						search();
					}
				});
		findViewById(R.id.image_qr).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(context, CaptureActivity.class);
				intent.putExtra("Type", "two-dimensional_code");
				intent.setAction("com.google.zxing.client.android.SCAN");
				// Request code 0; the scan result comes back in onActivityResult.
				startActivityForResult(intent, 0);
			}
		});

		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {

			}

			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// After the last page a pull-up sends nothing, and the indicator is ended after
				// 500 ms so it does not keep spinning.
				if (loadDataCompleted) {
					MyToast.makeText(context, "没有更多商家了", Toast.LENGTH_SHORT);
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

		viewClear.findViewById(R.id.view).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						clearHistory();
					}
				});

		etInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				Log.i("info", "text changed");
				// Any edit, including setText from a history click, shows the history list again
				// and reloads it from storage.
				listHistory.setVisibility(View.VISIBLE);
				getHistory();
			}
		});

		listHistory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Setting the text first fires the watcher, which shows the history list; search
				// then reads this text and hides the list again.
				etInput.setText(dataHistory.get(position));
				search();
			}
		});
	}

	/**
	 * String.split drops trailing empty strings, so the trailing sep left by search adds no blank
	 * row: A+sep+B+sep gives [A, B]. The footer label reads clear-history when terms exist and
	 * no-history otherwise.
	 */
	private void getHistory() {
		String history = LocalPrefrence.getValueWithKey(context,
				"KEY_SEARCH_HISTORY");
		if (history.length() > 0) {
			String[] arr = history.split(sep);
			if (arr.length > 0) {
				dataHistory.clear();
				for (int i = 0; i < arr.length; i++) {
					dataHistory.add(arr[i]);
				}
			}
			adapterHistory.changeData(dataHistory);
			((TextView) viewClear.findViewById(R.id.tv)).setText("清空历史");
		} else {
			dataHistory.clear();
			adapterHistory.changeData(dataHistory);
			((TextView) viewClear.findViewById(R.id.tv)).setText("没有历史记录");
		}
	}

	/**
	 * Empties the stored string; getHistory then clears the list and switches the footer label.
	 */
	private void clearHistory() {
		LocalPrefrence.setValueWithKey(context, "KEY_SEARCH_HISTORY",
				"");
		getHistory();
	}

	private void search() {
		currentPage = 1;
		String text = etInput.getText().toString().trim();
		// Blank or all-space input only shows a toast; history and results stay as they are.
		if (text.length() == 0) {
			MyToast.makeText(context, "请输入搜索内容", Toast.LENGTH_SHORT);
			return;
		} else {
			closeInputMethod(etInput);
			listHistory.setVisibility(View.GONE);

			String history = LocalPrefrence.getValueWithKey(context,
					"KEY_SEARCH_HISTORY");
			// 本来存在的
			if ((sep + history).contains(sep + text + sep)) {
				// Prefixing sep lets the first term match like the others. Example: with stored
				// B+sep+A+sep and text A, the single sep+A+sep is replaced by one sep, leaving
				// sep+B+sep, and substring(1) gives B+sep.
				history = (sep + history).replace(sep + text + sep, sep).substring(1);
			}
			// Prepending moves the term to the front with no duplicate: the example becomes
			// A+sep+B+sep, and every stored term ends with sep.
			history = text + sep + history;
			LocalPrefrence.setValueWithKey(context,
					"KEY_SEARCH_HISTORY", history);
			getData();
		}
	}

	/**
	 * The keyword is read from the field on each call, so a pull-up sends whatever text the input
	 * holds at that moment.
	 */
	private void getData() {
		HashMap<String, Object> params = new HashMap<String, Object>();
		JSONObject json = new JSONObject();
		try {
			// only a new search clears the list; further pages are appended
			if (currentPage == 1) {
				data = null;
				adapter.changeData(data);
			}
			put(json, "keyword", etInput.getText().toString().trim());
			if (YourLifeApplication.location != null) {
				// Coordinates are scaled by a million, e.g. latitude 31.5 is sent as 31500000.0;
				// without a location the string "0" is sent for both.
				put(json, "latitude",
						YourLifeApplication.location.getLatitude() * 1E6);
				put(json, "longitude",
						YourLifeApplication.location.getLongitude() * 1E6);
			} else {
				put(json, "latitude", "0");
				put(json, "longitude", "0");
			}
			put(json, "pageNumber", currentPage);
			// Up to 100 shops per page.
			put(json, "pageSize", 100);
			// The whole JSON text is the only parameter, stored under a null key for HttpClient.
			params.put(null, json.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		HttpClient.getInstance().sendAsynRequest(
				"http://api.shopapp.example:6150/api/json/shop/searchShops",
				HttpClient.HttpMethod.POST, params, handler);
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

	/**
	 * Created on the main thread with the activity, so replies are handled there and may update
	 * the views.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Both run for every reply, so the pull indicator and loading state always end.
			listView.onRefreshComplete();
			stopLoading();
			// Any what value other than WHAT_SUCCESS counts as a failed request.
			if (msg.what == HttpClient.WHAT_SUCCESS) {
				try {
					JSONObject json = new JSONObject(msg.obj.toString());
					if (json != null && json.has("data")) {
						JSONArray arr = json.getJSONArray("data");
						if (arr.length() > 0) {
							// Page 1, or no earlier data, replaces the list; later pages are
							// appended. Example: page 1 returns 100 rows with hasNext true, so
							// data holds 100 and currentPage becomes 2; the next pull-up requests
							// page 2 and adds its rows after them.
							if (data == null || currentPage == 1) {
								data = arr;
							} else {
								for (int i = 0; i < arr.length(); i++) {
									data.put(arr.getJSONObject(i));
								}
							}
							adapter.changeData(data);
						} else {
							// An empty data array keeps the current list and reports that no shops
							// are nearby.
							getDataFailed("附近没有商户");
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
				getDataFailed("附近商户获取失败");
			}
		};
	};

	@Override
	protected void leftEvent() {
		// finish runs before overridePendingTransition so the slide animations apply to this exit.
		finish();
		overridePendingTransition(R.anim.left_in, R.anim.right_out);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful scan is handled; a cancelled scan does nothing.
		if (resultCode == Activity.RESULT_OK) {
			Log.i("info", "返回数据：" + data.getStringExtra("code"));
			String code = data.getStringExtra("code");
			// Null, empty or non-shop codes only show a toast.
			if (code == null || code.length() <= 0
					|| !code.startsWith("http://www.shopqr.example/s/")) {
				MyToast.makeText(context, "扫描到非商家二维码", Toast.LENGTH_SHORT);
				return;
			}
			// The shop ID is everything after the prefix; e.g. the prefix followed by 123 gives
			// 123.
			code = code.substring("http://www.shopqr.example/s/".length());
			final String shopID = code;
			Log.i("info", "截取后的：" + code);
			MyToast.makeText(context, "扫描到商家二维码", Toast.LENGTH_SHORT);
			// The detail screen opens 1000 ms after the toast.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					startActivity(new Intent(context, ShopDetailActivity.class)
							.putExtra("EXTRA_SHOP_ID", shopID));
					overridePendingTransition(R.anim.right_in, R.anim.left_out);
				}
			}, 1000);
		}
	}

	/**
	 * Back does the same as the title-bar left button and is consumed by returning true.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			leftEvent();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
}
