/*
 * Lets the user switch their region to a partner city, one of a fixed set of hot cities, or the
 * located city, and saves the choice to the user profile. onCreate asks the application for a
 * location, answered through handler, and also fetches the partner list. After each of the two
 * replies, searchCityCodeRunnable runs on a new thread, matches the located name against partner
 * names and posts a success or failure message back to handler. Every pick goes through
 * confirmRegion, which asks for confirmation and posts the area to the server. On success it
 * stores the returned user and finishes with RESULT_OK.
 */
package com.zalvevo.golf.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.zalvevo.golf.R;
import com.zalvevo.golf.YourLifeApplication;
import com.zalvevo.golf.util.HttpClient;
import com.zalvevo.golf.util.LocalPrefrence;
import com.zalvevo.golf.view.MyToast;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 选择地区
 * 
 */
public class RegionSelectActivity extends BaseActivity {

	private ListView list1, list2;
	private TextView tvLocateCity;
	private RegionListAdapter adapterProvince, adapterCity;
	// 省级数据
	private JSONArray dataProvince;
	// 市级数据
	private JSONArray dataCity;
	// 定位城市
	private BDLocation locateCity;
	/**
	 * hotCityName, hotCityID and hotCityresID are parallel arrays: the view at index i selects the
	 * name and id at the same i, so all three must keep the same length and order.
	 */
	private String[] hotCityName = new String[] { "北京", "上海", "广州", "深圳",
			"武汉", "杭州", "南京", };
	private String[] hotCityID = new String[] { "35", "107", "231", "233",
			"203", "121", "108", };
	private int[] hotCityresID = new int[] { R.id.tv_hot_city_1,
			R.id.tv_hot_city_2, R.id.tv_hot_city_3, R.id.tv_hot_city_4,
			R.id.tv_hot_city_5, R.id.tv_hot_city_6, R.id.tv_hot_city_7 };
	private JSONObject selectedProvince;
	private JSONObject selectedCity;
	/**
	 * Message codes posted by searchCityCodeRunnable back to handler; they must differ from
	 * YourLifeApplication.MSG_LOCATION, which arrives on the same handler.
	 */
	private static final int MESSAGE_SEARCH_CITY_CODE_SUCCESS = 1234567;
	private static final int MESSAGE_SEARCH_CITY_CODE_FAILED = 1234568;
	/**
	 * Id of the partner entry matched by the located city name; sent as area_id when the located
	 * city is confirmed.
	 */
	private int locateCityCode;
	/**
	 * Set only when the search finds a match; the located-city label lets the user confirm only
	 * while this is true.
	 */
	private boolean locateCityInPartner = false;
	private String locateCityName;

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// A null location means locating failed; the label switches to the retry text that the
			// label's click listener checks for.
			if (msg.what == YourLifeApplication.MSG_LOCATION) {
				BDLocation locate = YourLifeApplication.location;
				if (locate == null) {
					MyToast.makeText(context, "定位失败", Toast.LENGTH_SHORT);
					tvLocateCity.setText("重新定位");
				} else {
					locateCity = locate;
					String cityName = locateCity.getCity();
					// A city name that is null or does not end in "市" is ignored, leaving
					// locateCityName and the label as they were.
					if (cityName == null || !cityName.endsWith("市")) {
					} else {
						locateCityName = cityName;
						tvLocateCity.setText(locateCityName);
						new Thread(searchCityCodeRunnable).start();
					}
				}
			} else if (msg.what == MESSAGE_SEARCH_CITY_CODE_SUCCESS) {
				locateCityInPartner = true;
				// Resetting the text clears the not-partner note in one ordering: the location
				// arrived first, the first search failed on a null list, and the rerun after the
				// partner reply then succeeded.
				tvLocateCity.setText(locateCityName);
			} else if (msg.what == MESSAGE_SEARCH_CITY_CODE_FAILED) {
				// FAILED also comes when the partner list arrives before any location;
				// locateCityName is then null and the label is left alone.
				if (locateCityName != null) {
					tvLocateCity.setText(locateCityName + "（该城市不是合作城市）");
				}
			}
		};
	};

	private Runnable searchCityCodeRunnable = new Runnable() {
		@Override
		public void run() {
			// Runs off the UI thread and reads dataProvince and locateCityName set by the
			// handlers; without both, it goes straight to the failure message.
			if (dataProvince != null && dataProvince.length() > 0
					&& locateCityName != null) {
				for (int i = 0; i < dataProvince.length(); i++) {
					try {
						JSONObject province = dataProvince.getJSONObject(i);
						// Substring match where the first hit wins: a partner named "X市" matches a
						// located "X市", but a partner named "X" does not contain it. A malformed
						// entry is skipped.
						if (province.getString("name").contains(locateCityName)) {
							Log.i("info",
									"province name:" + province.getString("name"));
							locateCityCode = province.getInt("id");
							handler.sendEmptyMessage(MESSAGE_SEARCH_CITY_CODE_SUCCESS);
							return;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			handler.sendEmptyMessage(MESSAGE_SEARCH_CITY_CODE_FAILED);
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.region_select_layout);
		initView();
		initData();
		initListener();
		configLeftButton(true, 0);
		setTitle("选择地区");
		//定位
		YourLifeApplication.requestLocation(handler);
		getPartnerCity();
	}

	@Override
	protected void initView() {
		super.initView();
		list1 = (ListView) findViewById(R.id.list1);
		list2 = (ListView) findViewById(R.id.list2);
		tvLocateCity = (TextView) findViewById(R.id.tv_locate_city);
	}

	@Override
	protected void initData() {
		super.initData();
		// Both adapters start with null arrays and show zero rows until changeData gets a reply.
		adapterProvince = new RegionListAdapter(dataProvince, true);
		adapterCity = new RegionListAdapter(dataCity, false);
		list1.setAdapter(adapterProvince);
	}

	@Override
	protected void initListener() {
		super.initListener();
		list1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				try {
					// A partner-list row is itself the selectable region, so its name and id go to
					// confirmRegion as selectedCity.
					selectedCity = dataProvince.getJSONObject(position);
					confirmRegion(false);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

		list2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				try {
					selectedCity = dataCity.getJSONObject(position);
					confirmRegion(false);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

		MyClick click = new MyClick();
		for (int i : hotCityresID) {
			findViewById(i).setOnClickListener(click);
		}
		tvLocateCity.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The label's text doubles as its state: the retry text requests a new location,
				// text containing "定位中" does nothing, and anything else is the located city name.
				if (tvLocateCity.getText().toString().equals("重新定位")) {
					YourLifeApplication.requestLocation(handler);
				} else if (tvLocateCity.getText().toString().contains("定位中")) {
				} else {
					if (locateCityInPartner) {
						confirmRegion(true);
					} else {
						MyToast.makeText(context, "该城市不是合作城市，不能切换到该城市",
								Toast.LENGTH_SHORT);
					}
				}
			}
		});
	}

	/**
	 * 获取合作城市
	 */
	private void getPartnerCity() {
		HttpClient.getInstance().sendAsynRequest(
				"http://golf-api.example:6150/api/json/" + "base/findPartnerCity", new Handler() {
					public void handleMessage(Message msg) {
						stopLoading();
						if (msg.what == HttpClient.WHAT_SUCCESS) {
							try {
								// A body that is not a JSON array throws before checkLocateCity,
								// so the located city is not rechecked in that case.
								dataProvince = new JSONArray(msg.obj.toString());
								if (dataProvince == null
										|| dataProvince.length() <= 0) {
								} else {
									adapterProvince
											.changeData(dataProvince);
								}
								// Reruns after every successful reply, even an empty list, so a
								// location that arrived earlier gets matched now.
								checkLocateCity();
							} catch (JSONException e) {
								e.printStackTrace();
							}
						} else {
							getDataFailed("获取合作商圈失败");
						}
					};
				});
	}

	/**
	 * 核对定位城市和合作城市
	 */
	private void checkLocateCity() {
		new Thread(searchCityCodeRunnable).start();
	}

	/**
	 * 获取合作地区
	 */
	private void getAreaForCity(String cityID) {
		HttpClient.getInstance().sendAsynRequest(
				"http://golf-api.example:6150/api/json/" + "base/findAreaById/" + cityID,
				new Handler() {
					public void handleMessage(Message msg) {
						stopLoading();
						if (msg.what == HttpClient.WHAT_SUCCESS) {
							try {
								JSONObject json = new JSONObject(msg.obj
										.toString());
								// Takes the first child of the reply's "children" and uses its own
								// "children" as the city rows; a reply without them leaves
								// dataCity unchanged.
								if (json == null || !json.has("children")) {
								} else {
									JSONArray array = json
											.getJSONArray("children");
									if (array.length() > 0) {
										json = array.getJSONObject(0);
										dataCity = json
												.getJSONArray("children");
										adapterCity.changeData(dataCity);
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						} else {
							getDataFailed("获取合作地区失败");
						}
					};
				});
	}

	/**
	 * 确定地区
	 * 
	 * @param isLocate
	 *            是否是定位城市
	 */
	private void confirmRegion(final boolean isLocate) {
		try {
			// The message uses locateCityName for the located city, or selectedCity's "name"
			// otherwise; if that name is missing, the JSONException skips the dialog entirely.
			new AlertDialog.Builder(this)
					.setTitle("提示")
					.setMessage(
							"确定切换区域为： "
									+ (isLocate ? (locateCityName)
											: (selectedCity.getString("name")))
									+ " ？")
					.setNegativeButton("取消", null)
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									String value = LocalPrefrence
											.getValueWithKey(context,
													"KEY_USER_INFO");
									// Empty stored user info routes to needLogin, and no request
									// is sent.
									if (value.length() == 0) {
										needLogin();
									} else {
										HashMap<String, Object> params = new HashMap<String, Object>();
										JSONObject json = new JSONObject();
										try {
											// area_id is the int locateCityCode for the located
											// city, but the string "id" for list or hot-city
											// picks.
											if (isLocate) {
												json.put("area_id",
														locateCityCode);
												json.put("area_name",
														locateCityName);
											} else {
												json.put("area_id",
														selectedCity
																.getString("id"));
												json.put("area_name",
														selectedCity
																.getString("name"));
											}
											// The whole JSON text is the only request parameter,
											// stored under a null key.
											params.put(null, json.toString());
										} catch (JSONException e1) {
											e1.printStackTrace();
										}
										Log.i("info", "" + json.toString());
										startLoading();
										HttpClient
												.getInstance()
												.sendAsynRequest(
														"http://golf-api.example:6150/api/json/"
																+ "user/updateInfo",
														HttpClient.HttpMethod.POST,
														params,
														new Handler() {
															public void handleMessage(
																	Message msg) {
																super.handleMessage(msg);
																stopLoading();
																if (msg.what == HttpClient.WHAT_SUCCESS) {
																	try {
																		JSONObject json = new JSONObject(
																				msg.obj.toString());
																		// Only code 0 with attributes.enduser counts as
																		// success; every other path, including a failed
																		// request, falls through to the failure toast.
																		if (json == null
																				|| !json.has("code")
																				|| json.getInt("code") != 0) {
																		} else {
																			JSONObject enduser = json
																					.getJSONObject(
																							"attributes")
																					.getJSONObject(
																							"enduser");
																			// The returned enduser replaces the in-memory user,
																			// the stored KEY_USER_INFO value and the token taken
																			// from its "key".
																			YourLifeApplication.userTokenInfo = enduser;
																			LocalPrefrence
																					.setValueWithKey(
																							context,
																							"KEY_USER_INFO",
																							enduser.toString());
																			YourLifeApplication.userToken = enduser
																					.getString("key");
																			MyToast.makeText(
																					context,
																					"修改成功",
																					Toast.LENGTH_SHORT);
																			// RESULT_OK reports the change to the caller; the
																			// return skips the failure toast below.
																			setResult(RESULT_OK);
																			finish();
																			overridePendingTransition(
																					0,
																					R.anim.layout_down);
																			return;
																		}
																	} catch (JSONException e) {
																		e.printStackTrace();
																	}
																}
																MyToast.makeText(
																		context,
																		"操作失败",
																		Toast.LENGTH_SHORT);
															};
														});
									}
								}
							}).show();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private class MyClick implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			// Finds the clicked view's index in hotCityresID and builds selectedCity from the name
			// and id at that index; break stops after the first match.
			for (int i = 0; i < hotCityresID.length; i++) {
				if (id == hotCityresID[i]) {
					// 热门城市
					try {
						selectedCity = new JSONObject();
						selectedCity.put("name", hotCityName[i]);
						selectedCity.put("id", hotCityID[i]);
						confirmRegion(false);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				}
			}
		}
	}

	/**
	 * Row drawn as selected in the province list; with its value of 0, the first row is
	 * highlighted.
	 */
	private int selectedProvinceIndex = 0;

	private class RegionListAdapter extends BaseAdapter {

		private JSONArray datas;
		// 如果标记为省级别数据
		private boolean isProvince;

		public RegionListAdapter(JSONArray datas, boolean isProvince) {
			this.datas = datas;
			this.isProvince = isProvince;
		}

		public void changeData(JSONArray datas) {
			this.datas = datas;
			this.notifyDataSetChanged();
		}

		public JSONArray getData() {
			return this.datas;
		}

		@Override
		public int getCount() {
			// A null array counts as zero rows, so the adapter can be built before any reply.
			return datas == null ? 0 : datas.length();
		}

		@Override
		public Object getItem(int position) {
			JSONObject obj = null;
			try {
				// Returns null when the row can't be read as an object.
				obj = datas.getJSONObject(position);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return obj;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			// Rows are inflated once and reused; the ViewHolder kept in the tag saves repeated
			// findViewById calls.
			if (null == convertView) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(
						R.layout.region_setlect_list_item, null);
				holder = new ViewHolder();
				holder.ll = (LinearLayout) convertView.findViewById(R.id.ll);
				holder.tvName = (TextView) convertView.findViewById(R.id.tv);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			try {
				JSONObject json = datas.getJSONObject(position);
				holder.tvName.setText(json.getString("name"));
				// Only the province adapter sets the selected state; city rows keep whatever the
				// layout gives them.
				if (isProvince) {
					holder.ll.setSelected(position == selectedProvinceIndex);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return convertView;
		}

		private class ViewHolder {
			LinearLayout ll;
			TextView tvName;
		}
	}

}
