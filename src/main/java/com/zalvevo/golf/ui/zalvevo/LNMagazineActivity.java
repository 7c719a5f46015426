/*
 * Shows a grid of magazines fetched once in onCreate; handler appends the returned entries to data
 * and hands that list to the adapter. Tapping a cell opens the entry's path in LNWebViewActivity,
 * so grid positions must match indices in data.
 */
package com.zalvevo.golf.ui.zalvevo;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;

import com.zalvevo.golf.R;
import com.zalvevo.golf.adapter.LNMagazineGridAdapter;
import com.zalvevo.golf.ui.BaseActivity;
import com.zalvevo.golf.util.CommonUtil;
import com.zalvevo.golf.util.HttpClient;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LNMagazineActivity extends BaseActivity {
	private GridView gv;
	private LNMagazineGridAdapter adapter;
	/**
	 * Null until the first successful reply; the same list is given to the adapter, so a clicked
	 * position is also its index here.
	 */
	private ArrayList<JSONObject> data;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ln_magazine_layout);
		initView();
		initData();
		initListener();
		configLeftButton(true, 0);
		getData();
		setTitle("电子杂志");
	}
	
	@Override
	protected void initView() {
		super.initView();
		gv = (GridView) findViewById(R.id.gv);
	}
	
	@Override
	protected void initData() {
		super.initData();
		// The adapter starts with no list and receives one only once the reply arrives.
		adapter = new LNMagazineGridAdapter(null, context);
		gv.setAdapter(adapter);
	}
	
	@Override
	protected void initListener() {
		super.initListener();
		gv.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				// The entry's path is passed on unchanged as EXTRA_URL.
				String url = CommonUtil.getJsonString(data.get(position), "path");
				Log.i("info", url);
				context.startActivity(new Intent(context, LNWebViewActivity.class).putExtra("EXTRA_URL", url));
			}
		});
	}
	
	private void getData(){
		startLoading();
		String url = "http://api.golfbooking.example:6150/api/dust/queryMagazine";
		HttpClient.getInstance().sendAsynRequest(url, handler);
	}
	
	private Handler handler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			stopLoading();
			if(msg.what == HttpClient.WHAT_SUCCESS){
				try {
					JSONObject json = new JSONObject(msg.obj.toString());
					// Entries are appended rather than replacing the list; a non-zero or missing
					// errorCode leaves the grid unchanged without a message.
					if(json.has("errorCode")&&json.getInt("errorCode") == 0){
						// 成功
						JSONArray array = json.getJSONArray("value");
						if(data == null){
							data = new ArrayList<JSONObject>();
						}
						for(int i=0;i<array.length();i++){
							data.add(array.getJSONObject(i));
						}
						adapter.changeData(data);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			else{
				getDataFailed("列表信息获取失败");
			}
		};
	};
}
