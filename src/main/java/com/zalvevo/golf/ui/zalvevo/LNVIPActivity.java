/*
 * Shows a VIP list with three selectable tabs. Each tab has its own array, filled by a request to
 * the same endpoint with typeId set to the tab id minus one. Every response also supplies a second
 * array, kept in dataSpecial and shared by all tabs. setDataType builds the adapter's list from
 * the selected tab's rows, one empty JSONObject, then the shared rows. dataTypeShown remembers the
 * selected tab, so every arriving response re-renders that tab.
 */
package com.zalvevo.golf.ui.zalvevo;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvevo.golf.R;
import com.zalvevo.golf.adapter.LNMainListAdapter2;
import com.zalvevo.golf.ui.BaseActivity;
import com.zalvevo.golf.util.HttpClient;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @程序名 VIP专区
 * @类型 Activity
 */
public class LNVIPActivity extends BaseActivity {
	/**
	 * Tab ids 1 to 3. getData sends type-1, so Area, Type and Rank request typeId 0, 1 and 2.
	 */
	private static final int TypeArea=1,TypeType=2,TypeRank=3;
	private TextView tvNearbyArea, tvNearbyType, tvNearbyRank;
	private LNMainListAdapter2 adapter;
	private ListView listView;
	private JSONArray data,dataArea,dataType,dataRank,dataSpecial;
	private int dataTypeShown = TypeArea;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ln_vip_layout);
		initView();
		initData();
		initListener();
		setTitle("VIP专区");
		configLeftButton(false, 0);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// All three tabs are fetched only while every tab array is still empty, so returning after
		// any data has loaded skips the refetch. The arrays exist by now because initData runs in
		// onCreate.
		if (dataArea.length() ==0 && dataRank.length() ==0 && dataType.length() ==0){
			getData(TypeArea);
			getData(TypeType);
			getData(TypeRank);
		}
	}

	@Override
	protected void initView() {
		super.initView();
		tvNearbyArea = (TextView) findViewById(R.id.tv_nearby_distance);
		tvNearbyType = (TextView) findViewById(R.id.tv_nearby_type);
		tvNearbyRank = (TextView) findViewById(R.id.tv_nearby_order);

		listView = (ListView) findViewById(R.id.pull_refresh_list);
	}
	@Override
	protected void initData() {
		super.initData();
		listView.setDivider(getResources().getDrawable(R.drawable.color_item_sep));
		listView.setDividerHeight(_10dp/10);
		data = new JSONArray();
		// Before any response arrives, the list holds a single empty object, the same shape as the
		// separator setDataType inserts.
		data.put(new JSONObject());
		dataArea = new JSONArray();
		dataType = new JSONArray();
		dataRank = new JSONArray();
		dataSpecial = new JSONArray();
		adapter = new LNMainListAdapter2(context,data);
		listView.setAdapter(adapter);
	}
	@Override
	protected void initListener() {
		super.initListener();
		findViewById(R.id.ll_nearby_distance).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setDataType(TypeArea);
			}
		});
		findViewById(R.id.ll_nearby_type).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setDataType(TypeType);
			}
		});
		findViewById(R.id.ll_nearby_order).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setDataType(TypeRank);
			}
		});
	}
	private void setDataType(int type){
		dataTypeShown = type;
		tvNearbyArea.setTextColor(getResources().getColor(type == TypeArea ? R.color.color_style : R.color.color_darker));
		tvNearbyType.setTextColor(getResources().getColor(type == TypeType ? R.color.color_style : R.color.color_darker));
		tvNearbyRank.setTextColor(getResources().getColor(type == TypeRank ? R.color.color_style : R.color.color_darker));
		findViewById(R.id.viewSlider1).setVisibility(type==TypeArea ? View.VISIBLE:View.INVISIBLE);
		findViewById(R.id.viewSlider2).setVisibility(type==TypeType ? View.VISIBLE:View.INVISIBLE);
		findViewById(R.id.viewSlider3).setVisibility(type==TypeRank ? View.VISIBLE:View.INVISIBLE);

		try {
			// A fresh array is built on each call and handed to changeData, rather than the
			// current one being modified.
			data = new JSONArray();
			if (type == TypeArea){
				for (int i = 0; i < dataArea.length(); i++) {
					data.put(dataArea.getJSONObject(i));
				}
			}else if (type == TypeType){
				for (int i = 0; i < dataType.length(); i++) {
					data.put(dataType.getJSONObject(i));
				}
			}else if (type == TypeRank){
				for (int i = 0; i < dataRank.length(); i++) {
					data.put(dataRank.getJSONObject(i));
				}
			}
			// The empty object separates tab rows from shared rows. It is added even when both are
			// empty, so the list always has at least one entry.
			data.put(new JSONObject());
			for (int i = 0; i < dataSpecial.length(); i++) {
				if (dataSpecial != null) {
					data.put(dataSpecial.getJSONObject(i));
				}
			}
			adapter.changeData(data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void getData(final int type){
		String url ="http://api.server.example:6150/api/dust/queryAPIExpert";
		HashMap<String, Object> param = new HashMap<String, Object>();
		try {
			param.put("typeId",type-1);
		} catch (Exception e) {
			e.printStackTrace();
		}
		startLoading();
		HttpClient.getInstance().sendAsynRequest(url, HttpClient.HttpMethod.POST, param, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				stopLoading();
				if (msg.what == HttpClient.WHAT_SUCCESS) {
					try {
						JSONObject body = new JSONObject(msg.obj.toString());
						// A missing or non-zero errorCode leaves every array unchanged and shows
						// no message. Only a non-success message calls getDataFailed.
						if (body.has("errorCode") && body.getInt("errorCode") ==0){
							JSONObject value = body.getJSONObject("value");
							JSONArray jsonArray1 = value.getJSONArray("1");
							if (type == TypeArea){
								dataArea = jsonArray1;
							}else if (type == TypeRank){
								dataRank = jsonArray1;
							}else if (type == TypeType){
								dataType = jsonArray1;
							}
							// dataSpecial is rebuilt on every response, so the shared rows come
							// from whichever of the three requests finished last.
							dataSpecial = new JSONArray();
							JSONArray jsonArray2 = value.getJSONArray("2");
							for (int i = 0; i < jsonArray2.length(); i++) {
								dataSpecial.put(jsonArray2.getJSONObject(i));
							}
							// This re-renders the currently selected tab, which need not be the
							// tab this response belongs to.
							setDataType(dataTypeShown);
							return;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					getDataFailed("球场列表获取失败");
				}
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is not passed to super and false is returned, so the default back handling
		// in Activity.onKeyDown is skipped.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

}
