/*
 * Lists the shops the user has browsed, read from local preferences rather than from the server.
 * getData starts a worker thread that reads the entries KEY_HISTORY1 up to KEY_HISTORY followed by
 * the count stored under KEY_HISTORY_COUNT. It parses each entry as JSON into data, then signals
 * the handler, which passes data to the adapter on the main thread.
 */
package com.zalvevo.golf.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ListView;

import com.zalvevo.golf.R;
import com.zalvevo.golf.adapter.ShopNearbyAdapter;
import com.zalvevo.golf.util.LocalPrefrence;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserHistoryActivity extends BaseActivity {

	private ListView list;
	private JSONArray data;
	private ShopNearbyAdapter adapter;
	private int currentPage = 0;
	private boolean loadDataCompleted = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_layout);
		initView();
		initData();
		initListener();
		configLeftButton(true, 0);
		setTitle("浏览记录");
		getData();
	}

	protected void initView() {
		super.initView();
		list = (ListView) findViewById(R.id.list);
	}

	protected void initData() {
		super.initData();
		// Created before the adapter and the worker thread so that both use the same array.
		data = new JSONArray();
		adapter = new ShopNearbyAdapter(context, data);
		list.setAdapter(adapter);
	}

	protected void initListener() {
		super.initListener();
	}

	private void getData() {
		startLoading();
		// The preference reads run off the main thread; results reach the views only through the
		// handler.
		new Thread(runnable).start();
	}

	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			String count = LocalPrefrence.getValueWithKey(context,
					"KEY_HISTORY_COUNT");
			// no stored count means no history yet
			int total = count.length() > 0 ? Integer.parseInt(count) : 0;
			// Loading stops at the first empty entry; e.g. with a count of 3 and KEY_HISTORY2
			// empty, only entry 1 is listed. An entry that is not valid JSON is skipped.
			for (int i = 1; i <= total; i++) {
				String key = "KEY_HISTORY" + i;
				String value = LocalPrefrence.getValueWithKey(context, key);
				if (value.length() > 0) {
					try {
						JSONObject json = new JSONObject(value);
						data.put(json);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					loadDataCompleted = true;
					break;
				}
			}
			// The handler shows the rows only for this what value.
			handler.sendEmptyMessage(123456);
			currentPage++;
		}
	};

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			stopLoading();
			if (msg.what == 123456) {
				adapter.changeData(data);
			} else {
				getDataFailed("没有浏览记录");
			}
		};
	};
}
