/*
 * Builds the home screen: a list whose header holds a fixed menu grid, a featured item banner and
 * a second grid, with the list rows below. initView attaches the header, initData fills the menu
 * grid from the two local arrays and gives the list an empty adapter, and initListener wires all
 * taps. On resume, if all three JSONArray fields are still empty, getData fetches one JSON reply
 * whose "value" object carries arrays under keys "1", "2" and "3". Those arrays feed the banner,
 * the second grid and the list, and the same arrays are read back by index when an item is tapped.
 */
package com.zalvevo.golf.ui.zalvevo;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvevo.golf.R;
import com.zalvevo.golf.adapter.LNMainListAdapter2;
import com.zalvevo.golf.adapter.MainGrid1Adapter;
import com.zalvevo.golf.adapter.MainGrid2Adapter;
import com.zalvevo.golf.ui.BaseActivity;
import com.zalvevo.golf.util.CommonUtil;
import com.zalvevo.golf.util.HttpClient;
import com.zalvevo.golf.util.ImageDownloader;
import com.zalvevo.golf.view.MyToast;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LNMainActivity extends BaseActivity {
	private View viewHeaderView;
	private GridView gv1, gv2;
	private MainGrid1Adapter adapter1;
	private MainGrid2Adapter adapter2;
	
	private ListView listView;
	private LNMainListAdapter2 adapter;
	/**
	 * Parallel to data1ID: entry i of both arrays makes menu cell i. The loop in initData counts
	 * on data1Title, so data1ID must be at least as long, and the order must match the position
	 * checks in the gv1 click listener.
	 */
	private String[] data1Title = { "资讯", "球场预订", "赛事活动", "电子杂志", "旅游",
			"专题", "教学", "计分", };
	private int[] data1ID = { R.drawable.main_info, R.drawable.main_qrcode,
			R.drawable.main_kuaidi, R.drawable.main_barcode,
			R.drawable.main_bus, R.drawable.main_news, R.drawable.main_315,
			R.drawable.main_shop };
	/**
	 * Server sections: data1 feeds the banner (only its first element is shown), data2 the second
	 * grid and data3 the list rows. initData sets them to empty arrays so they are never null once
	 * the screen is built.
	 */
	private JSONArray data1, data2, data3;
	private String cacheData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.ln_main_layout);

		initView();
		initData();
		initListener();
		configLeftButton(false, 0);
		setTitle("岭南高尔夫");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Fetches only while nothing has loaded yet, so coming back to this screen keeps the
		// earlier data. If the server returns three empty arrays, every resume fetches again.
		if (data1.length() == 0 && data2.length() == 0 && data3.length() == 0) {
			getData();
		}
	}

	@Override
	protected void initView() {
		super.initView();
		// The header is inflated without a parent and attached here, before initData calls
		// setAdapter, so both grids scroll with the list and take up its first position.
		viewHeaderView = LayoutInflater.from(context).inflate(
				R.layout.ln_main_header_layout, null);
		listView = (ListView) findViewById(R.id.list);
		
		gv1 = (GridView) viewHeaderView.findViewById(R.id.gv1);
		gv2 = (GridView) viewHeaderView.findViewById(R.id.gv2);
		
		listView.setHeaderDividersEnabled(true);
		listView.addHeaderView(viewHeaderView);
	}

	@Override
	protected void initData() {
		super.initData();
		data1 = new JSONArray();
		data2 = new JSONArray();
		data3 = new JSONArray();
		// Starts with no rows; getData later hands it data3 through changeData.
		adapter = new LNMainListAdapter2(context, null);
		listView.setAdapter(adapter);
		
		ArrayList<JSONObject> menuItems = new ArrayList<JSONObject>();
		// A JSONException leaves out only that one menu cell, which would shift every later cell's
		// position in the click listener.
		for (int i = 0; i < data1Title.length; i++) {

			try {
				JSONObject json = new JSONObject();
				json.put("title", data1Title[i]);
				json.put("id", data1ID[i]);
				menuItems.add(json);
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		adapter1 = new MainGrid1Adapter(menuItems, this);
		gv1.setAdapter(adapter1);
		
		LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) gv1.getLayoutParams();
		// Changes the existing layout params in place before the first layout pass, so the menu
		// grid gets a fixed height of 21 units of _10dp.
		p.height = _10dp * 21;
	}

	@Override
	protected void initListener() {
		super.initListener();
		gv1.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = null;
				// Positions follow data1Title order. Positions 0, 2, 4, 5 and 6 open the same list
				// screen with a different title and an EXTRA_TYPE from 1 to 5, while 1, 3 and 7
				// open their own screens.
				if(position == 0){
					intent = new Intent(context, LNNewsListActivity.class).putExtra("EXTRA_TITLE", "资讯").putExtra("EXTRA_TYPE", 1);
				}else if(position == 1){
					intent = new Intent(context, LNBookingActivity.class);
				}else if(position == 2){
					intent = new Intent(context, LNNewsListActivity.class).putExtra("EXTRA_TITLE", "赛事活动").putExtra("EXTRA_TYPE", 2);
				}else if(position == 3){
					intent = new Intent(context, LNMagazineActivity.class);
				}else if(position == 4){
					intent = new Intent(context, LNNewsListActivity.class).putExtra("EXTRA_TITLE", "高尔夫旅游").putExtra("EXTRA_TYPE", 3);
				}else if(position == 5){
					intent = new Intent(context, LNNewsListActivity.class).putExtra("EXTRA_TITLE", "专题").putExtra("EXTRA_TYPE", 4);
				}else if(position == 6){
					intent = new Intent(context, LNNewsListActivity.class).putExtra("EXTRA_TITLE", "教学").putExtra("EXTRA_TYPE", 5);
				}else if(position == 7){
					// The last cell needs a signed-in user: when checkNeedLogin reports one is
					// needed, only a toast is shown and no screen opens.
					if(checkNeedLogin()){
						
						MyToast.makeText(context, "请先登录", Toast.LENGTH_SHORT);
						return;
					}
					intent = new Intent(context, LNScoringActivity.class);
				}
				
				if(intent != null){
					startActivity(intent);
				}
			}
		});
		gv2.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				try {
					// The grid adapter was built from data2 in the same order, so the tapped
					// position is also the index into data2.
					JSONObject json = data2.getJSONObject(position);
					Intent intent = new Intent(context, LNCourtDetailActivity.class);
					intent.putExtra("EXTRA_DETAIL", json.toString());
					context.startActivity(intent);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				try {
					// List positions count the header, so the header count is subtracted. With one
					// header, tapping position 1 reads data3 index 0.
					JSONObject json = data3.getJSONObject(position - listView.getHeaderViewsCount());
					Intent intent = new Intent(context, LNCourtDetailActivity.class);
					intent.putExtra("EXTRA_DETAIL", json.toString());
					context.startActivity(intent);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

	}

	private void getData() {
		// The loading indicator is cleared in the handler for every reply, and the reply's JSON is
		// used only when it has errorCode 0 and a non-empty "value".
		startLoading();
		HttpClient.getInstance().sendAsynRequest(
				"http://golf-server.example:6150/api/dust/queryIndex", new Handler() {
					public void handleMessage(android.os.Message msg) {
						super.handleMessage(msg);
						stopLoading();
						if (msg.what == HttpClient.WHAT_SUCCESS) {
							try {
								JSONObject json = new JSONObject(
										msg.obj.toString());
								if (json != null && json.has("errorCode")) {
									if (json.getInt("errorCode") == 0) {
										JSONObject value = json
												.getJSONObject("value");
										if (value != null && value.length() > 0) {
											// Each section has its own try, so a missing or
											// malformed key leaves that field at its earlier value
											// without stopping the other two. The field is
											// assigned only if getJSONArray returns.
											try {
												data1 = value.getJSONArray("1");
												changeData1();
											} catch (Exception e) {
												e.printStackTrace();
											}
											try {
												data2 = value.getJSONArray("2");
												changeData2();
											} catch (Exception e) {
												e.printStackTrace();
											}
											try {
												data3 = value.getJSONArray("3");
												adapter.changeData(data3);
											} catch (Exception e) {
												e.printStackTrace();
											}

										}

									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				});

	}

	private void changeData1() {
		if (data1.length() > 0) {
			try {
				final JSONObject json = data1.getJSONObject(0);
				String title = CommonUtil.getJsonString(json, "o_name")
						+ "　￥"
						+ CommonUtil.getJsonString(json, "yhMoney")
						+ "元";
				SpannableStringBuilder style = new SpannableStringBuilder(
						title);
				style.setSpan(
						new ForegroundColorSpan(
								getResources().getColor(
										R.color.color_style)),
						CommonUtil.getJsonString(json,
								"o_name").length(), title
								.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				((TextView) viewHeaderView.findViewById(R.id.tv_name))
						.setText(style);
				String time = "结束时间："
						+ CommonUtil.getJsonString(json,
								"lastTime");

				SpannableStringBuilder style2 = new SpannableStringBuilder(
						time);
				// The fixed label before lastTime is five characters long, so offset 5 colours
				// only the time value.
				style2.setSpan(
						new ForegroundColorSpan(
								getResources().getColor(
										R.color.color_style)),
						5, time.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				((TextView) viewHeaderView.findViewById(R.id.tv_time))
						.setText(style2);

				ImageDownloader imageDownLoader = new ImageDownloader();
				imageDownLoader.download("http://golf-server.example:6150/"
						+ CommonUtil.getJsonString(json,
								"coverImg"),
						((ImageView) viewHeaderView
								.findViewById(R.id.iv_center)));

				// The tap sends the whole first data1 object as a string in EXTRA_DETAIL, the same
				// extra the grid and list taps use.
				viewHeaderView.findViewById(R.id.rl_time)
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								Intent intent = new Intent(
										context,
										LNCourtDetailActivity.class);
								intent.putExtra(
										"EXTRA_DETAIL",
										json.toString());
								context.startActivity(intent);
							}
						});
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
	}

	private void changeData2() {
		// An empty reply keeps whatever the grid already shows.
		if(data2 == null || data2.length() == 0){
			return;
		}
		Log.i("info", "changeData");
		ArrayList<JSONObject> data = new ArrayList<JSONObject>();
		for (int i = 0; i < data2.length(); i++) {
			try {
				JSONObject json = data2.getJSONObject(i);
				data.add(json);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
		// The adapter is created on the first load and refreshed on later loads, so gv2 keeps a
		// single adapter.
		if (adapter2 == null) {
			adapter2 = new MainGrid2Adapter(data, this);
			gv2.setAdapter(adapter2);
			
		} else {
			adapter2.changeData(data);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is swallowed on this screen
		if(keyCode == KeyEvent.KEYCODE_BACK){
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
	
}
