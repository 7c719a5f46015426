/*
 * Shows nearby shops on a map in one of two modes. If the intent's "data" extra parses as a shop
 * JSON, the map centres on that one shop and gives it a single marker. Otherwise it takes the
 * location held by the application, requesting one first if none is stored, and posts a search;
 * the handler turns the returned array into markers. Every marker carries its shop JSON in its
 * extra-info Bundle under "value", and the marker click listener reads it to build an info window
 * that opens the shop detail screen. The type popup's two lists narrow the search by setting
 * typeID and searching again.
 */
package com.zalvevo.golf.ui;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.zalvevo.golf.Constants;
import com.zalvevo.golf.R;
import com.zalvevo.golf.YourLifeApplication;
import com.zalvevo.golf.adapter.ShopNearbyRegionAdapter;
import com.zalvevo.golf.util.CommonUtil;
import com.zalvevo.golf.util.HttpClient;
import com.zalvevo.golf.util.ImageDownloader;
import com.zalvevo.golf.util.LocalPrefrence;
import com.zalvevo.golf.view.BasePop;
import com.zalvevo.golf.view.MyToast;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 附近商家地图
 */
public class ShopNearbyMapActivity extends BaseActivity {

	/**
	 * The map view's lifecycle is forwarded in onPause, onResume and onDestroy; mBaiduMap is taken
	 * from it in initView and is used by every other map call.
	 */
	private MapView mMapView;
	private BaiduMap mBaiduMap;
	private InfoWindow mInfoWindow;
	private TextView tvLocate, tvType;
	private ImageView ivBack, ivRefresh, ivList;
	private View viewTypeSelect;
	private ListView listSelectType1, listSelectType2;
	private ShopNearbyRegionAdapter adapterSelectType1, adapterSelectType2;
	/**
	 * dataSelectType1 stays null until getAllType loads the cached or fetched root types;
	 * dataSelectType2 stays null until a root row is clicked.
	 */
	private JSONArray dataSelectType1, dataSelectType2;
	/**
	 * Last non-empty search result; addMarks reads this field rather than taking a parameter, so
	 * it must be assigned first.
	 */
	private JSONArray data;
	/**
	 * Non-null only when the intent carried a parsable shop, and that selects single-shop mode in
	 * onCreate.
	 */
	private JSONObject dataDetail;
	private PopupWindow popTypeSelect;
	private ImageDownloader idl;

	/**
	 * Only the first fix moves the camera; later refreshes update the location dot but leave the
	 * user's current view alone.
	 */
	private boolean isFirstLoc = true;//是否首次定位

	// 地图上Marker使用的图标
	BitmapDescriptor bd = BitmapDescriptorFactory.fromResource(R.drawable.icon_gcoding);

	/**
	 * -1 means no type filter, and getData then leaves "type_id" out of the request.
	 */
	private int typeID = -1;

	/**
	 * WHAT_SUCCESS is the only outcome treated as success. A non-empty "data" array draws markers and
	 * returns early. A failed request shows "附近商户获取失败" only; every other path, including
	 * success with zero results, ends at the "没有商家" failure below.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(final Message msg) {
			// Stops the spinner that getData started, whatever the outcome.
			ivRefresh.clearAnimation();
			if (msg.what == HttpClient.WHAT_SUCCESS) {
				try {
					JSONObject json = new JSONObject(msg.obj.toString());
					if (json != null) {
						if (json.has("data")) {
							JSONArray arr = json.getJSONArray("data");
							// The toast shows the count even when it is zero, before the zero case
							// falls through to the failure below.
							MyToast.makeText(context, "搜索到 " + arr.length() + " 条结果", Toast.LENGTH_SHORT);

							if (arr != null && arr.length() > 0) {
								data = arr;
								addMarks();
								return;
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				getDataFailed("附近商户获取失败");
				return;
			}
			// Also reached when the body fails to parse or has no "data" key.
			getDataFailed("没有商家");
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getIntent().hasExtra("data")) {
			try {
				// If this parse fails, dataDetail stays null and the screen falls back to the
				// multi-shop mode.
				dataDetail = new JSONObject(getIntent().getStringExtra("data"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		setContentView(R.layout.shop_nearby_map);
		initView();
		initData();
		initListener();

		if (dataDetail != null) {//显示单点
			try {
				// Both keys must be numeric; if either is missing, getDouble throws, the catch
				// logs it and no marker is added.
				LatLng ll = new LatLng(dataDetail.getDouble("latitude"), dataDetail.getDouble("longitude"));
				MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(ll);
				mBaiduMap.animateMapStatus(u);

				String title = CommonUtil.getJsonString(dataDetail,"name");
				OverlayOptions oo = new MarkerOptions().position(ll).icon(bd).zIndex(0).title(title);
				Marker marker = (Marker) (mBaiduMap.addOverlay(oo));
				marker.setTitle(title);

				Bundle b = new Bundle();
				// The full JSON is stored so the click listener can later show the name and use
				// the id, as addMarks does for search results.
				b.putString("value",dataDetail.toString());
				marker.setExtraInfo(b);

			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {//多点分布
			// Single-shop mode skips this search, but choosing a type from the popup still calls
			// getData later.
			if (YourLifeApplication.location == null) {
				requestLocation();	// 没有定位到位置则重新定位
			} else {
				toLocatedLocation();		// 已经定位到位置则移到定位的位置
				// The label is wrapped in a grey font tag and rendered through Html.fromHtml, so
				// only the address keeps the default colour.
				String text = "<font color=#A9A9A9>当前位置：</font>"
						+YourLifeApplication.location.getAddrStr();
				tvLocate.setText(Html.fromHtml(text));
				getData();
			}
		}
	}

	// 请求定位
	private void requestLocation() {
		// 开始旋转
		ivRefresh.startAnimation(AnimationUtils.loadAnimation(context, R.anim.rotate_for_ever));
		tvLocate.setText("正在获取您的位置...");

		// On a successful fix this repeats onCreate's multi-shop path: move to the location, show
		// the address, then search.
		YourLifeApplication.requestLocation(new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				ivRefresh.clearAnimation();
				// Only MSG_LOCATION is handled. For any other code the spinner stops and nothing else
				// happens.
				if (msg.what == YourLifeApplication.MSG_LOCATION) {
					if (YourLifeApplication.location != null) {
						toLocatedLocation();
						String text = "<font color=#A9A9A9>当前位置：</font>"
								+YourLifeApplication.location.getAddrStr();
						tvLocate.setText(Html.fromHtml(text));
						getData();
					} else MyToast.makeText(context, "获取位置信息失败",Toast.LENGTH_SHORT);

				}
			}
		});
	}

	// 移到定位的位置
	private void toLocatedLocation() {
		BDLocation location = YourLifeApplication.location;
		// The location layer is configured again before data is set, in the same NORMAL mode as in
		// initView.
		mBaiduMap.setMyLocationConfigeration(new MyLocationConfiguration(MyLocationConfiguration.LocationMode.NORMAL,
				false, null));

		// The accuracy circle uses the fix's radius; the position comes from the same BDLocation
		// used for the search.
		MyLocationData locData = new MyLocationData.Builder()
				.accuracy(location.getRadius())
				// 此处设置开发者获取到的方向信息，顺时针0-360
				.direction(100)
				.latitude(location.getLatitude())
				.longitude(location.getLongitude()).build();

		// 设置定位数据
		mBaiduMap.setMyLocationData(locData);

		if (isFirstLoc) { // 首次定位时把地图移到当前位置
			isFirstLoc = false;
			LatLng ll = new LatLng(location.getLatitude(),location.getLongitude());
			MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(ll);
			mBaiduMap.animateMapStatus(u);
		}
	}

	@Override
	protected void initView() {
		super.initView();

		mMapView = (MapView) findViewById(R.id.bmapView);
		mBaiduMap = mMapView.getMap();

		// 设置定位图层的显示方式
		mBaiduMap.setMyLocationConfigeration(new MyLocationConfiguration(MyLocationConfiguration.LocationMode.NORMAL,
				false, null));

		// 地图缩放
		MapStatusUpdate msu = MapStatusUpdateFactory.zoomTo(14.0f);
		// Zoom level 14 is set here before any marker or location move, so later moves keep this
		// zoom.
		mBaiduMap.setMapStatus(msu);

		ivBack = (ImageView) findViewById(R.id.back);
		ivRefresh = (ImageView) findViewById(R.id.refresh);
		ivList = (ImageView) findViewById(R.id.list);
		tvLocate = (TextView) findViewById(R.id.tv_locate);
		tvType = (TextView) findViewById(R.id.tv_map_type);

		// popupwindow
		viewTypeSelect = LayoutInflater.from(context).inflate(R.layout.shop_nearby_region_select, null);
		listSelectType1 = (ListView) viewTypeSelect.findViewById(R.id.list_city);
		listSelectType2 = (ListView) viewTypeSelect.findViewById(R.id.list_region);
		// The popup holds both type lists; its adapters start with null data until getAllType or a
		// root click supplies some.
		popTypeSelect = new BasePop(context);
		popTypeSelect.setContentView(viewTypeSelect);
		adapterSelectType1 = new ShopNearbyRegionAdapter(context, dataSelectType1);
		listSelectType1.setAdapter(adapterSelectType1);
		adapterSelectType2 = new ShopNearbyRegionAdapter(context, dataSelectType2);
		listSelectType2.setAdapter(adapterSelectType2);

		// Runs last because it writes into adapterSelectType1, which is created just above.
		getAllType();
	}

	@Override
	protected void initData() {
		super.initData();

		idl = new ImageDownloader();
		idl.setStorageDirectory(Constants.PATH_PIC);
	}

	@Override
	protected void initListener() {
		super.initListener();

		findViewById(R.id.rl_map_type).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The check keeps a second tap from showing the popup again while it is already
				// open.
				if (!popTypeSelect.isShowing()) popTypeSelect.showAsDropDown(findViewById(R.id.rl_map_type));
			}
		});

		listSelectType1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Guards against a click on a row beyond the loaded array.
				if (position < dataSelectType1.length()) {
					try {
						JSONObject json = dataSelectType1.getJSONObject(position);
						// A root without "children" throws here; the catch logs it and the second
						// list keeps its previous rows.
						dataSelectType2 = json.getJSONArray("children");
						adapterSelectType2.changeData(dataSelectType2);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});

		listSelectType2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				if (position < dataSelectType2.length()) {
					try {
						// Dismissed before parsing, so the popup closes even if the row's JSON is
						// bad.
						popTypeSelect.dismiss();
						JSONObject json = dataSelectType2.getJSONObject(position);
						tvType.setText(CommonUtil.getJsonString(json, "name"));
						// The new type takes effect at once: getData clears all markers and
						// searches with this id.
						typeID = CommonUtil.getJsonInteger(json, "id");
						getData();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});

		mBaiduMap.setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener() {

			@Override
			public void onMapStatusChangeStart(MapStatus status) {
				// The info window's anchor was worked out from the screen projection at click
				// time, so it is hidden whenever the camera starts to move.
				mBaiduMap.hideInfoWindow();
			}

			@Override
			public void onMapStatusChangeFinish(MapStatus status) {}

			@Override
			public void onMapStatusChange(MapStatus status) {}
		});

		// 添加点击事件时，弹出信息
		mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
			public boolean onMarkerClick(final Marker marker) {
				// The Bundle is the one set in addMarks or onCreate, holding the shop JSON under
				// "value".
				Bundle b = marker.getExtraInfo();
				Log.i("info", "info : " + marker.getExtraInfo().getString("value"));
				String str = b.getString("value");
				if (str != null && str.length() > 0) {
					try {
						final JSONObject json = new JSONObject(str);
						Button button = new Button(getApplicationContext());
						button.setBackgroundResource(R.drawable.popup);
						button.setText(CommonUtil.getJsonString(json, "name"));
						button.setTextColor(getResources().getColor(R.color.color_style));
						button.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
						// 5dp in pixels for this screen; at density 2.0 that is 10px, giving
						// padding 20, 10, 20, 10.
						int _5dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5,getResources().getDisplayMetrics());
						button.setPadding(_5dp*2,_5dp, _5dp*2, _5dp);

						//将marker所在的经纬度的信息转化成屏幕上的坐标
						final LatLng ll = marker.getPosition();
						Point p = mBaiduMap.getProjection().toScreenLocation(ll);
						// Moves the anchor 60 screen pixels up so the window sits above the marker
						// icon, then converts back to a LatLng because InfoWindow takes a map
						// coordinate.
						p.y -= 60;
						LatLng llInfo = mBaiduMap.getProjection().fromScreenLocation(p);

						//为弹出的InfoWindow添加点击事件
						InfoWindow.OnInfoWindowClickListener listener = new InfoWindow.OnInfoWindowClickListener() {
							@Override
							public void onInfoWindowClick() {
								// An empty id skips navigation, but the window is still hidden.
								String shopID = CommonUtil.getJsonString(json, "id");
								if (shopID.length() > 0) {
									startActivity(new Intent(context, ShopDetailActivity.class).putExtra("EXTRA_SHOP_ID",shopID));
								}
								mBaiduMap.hideInfoWindow();//隐藏InfoWindow
							}
						};
						//创建InfoWindow，传入 view、地理坐标和点击监听
						mInfoWindow = new InfoWindow(button, llInfo, listener);
						//显示InfoWindow
						mBaiduMap.showInfoWindow(mInfoWindow);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// Returning true consumes the click for every marker, including ones whose JSON
				// failed to parse.
				return true;
			}
		});

		//刷新
		findViewById(R.id.ll_refresh).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 删除marks并重新定位
				clearAllMarks();
				requestLocation();
			}
		});

		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				leftEvent();
			}
		});
	}

	/**
	 * 获取所有分类
	 */
	private void getAllType() {
		// Cached types fill the first list at once; the network response below then replaces them
		// and updates the cache.
		String str = LocalPrefrence.getValueWithKey(context, "KEY_SHOP_TYPE");
		if (str.length() > 0) {
			try {
				JSONArray arr = new JSONArray(str);
				dataSelectType1 = arr;
				adapterSelectType1.changeData(dataSelectType1);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		HttpClient.getInstance().sendAsynRequest("http://api.shopmap.example:6150/api/json/base/findTypeRoot", new Handler() {

			public void handleMessage(Message msg) {
				// Called on both success and failure.
				stopLoading();
				if (msg.what == HttpClient.WHAT_SUCCESS) {
					try {
						JSONObject json = new JSONObject(msg.obj.toString());
						if (json != null) {
							if (json.has("children")) {
								JSONArray arr = json.getJSONArray("children");
								// An empty or missing "children" array leaves the cached list and
								// its stored copy as they are.
								if (arr != null && arr.length() > 0) {
									LocalPrefrence.setValueWithKey(context, "KEY_SHOP_TYPE", arr.toString());
									dataSelectType1 = arr;
									adapterSelectType1.changeData(dataSelectType1);
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else getDataFailed("获取类别失败");
			}
		});
	}

	@Override
	protected void onPause() {
		mMapView.onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		mMapView.onResume();
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		mMapView.onDestroy();// 在activity执行onDestroy时执行mMapView.onDestroy()，实现地图生命周期管理
		super.onDestroy();
		// Released after mMapView.onDestroy, once no marker can still draw it.
		bd.recycle();
	}

	// 获取附近商家
	private void getData() {
		// 开始旋转
		ivRefresh.startAnimation(AnimationUtils.loadAnimation(context, R.anim.rotate_for_ever));

		HashMap<String, Object> params = new HashMap<>();
		JSONObject json = new JSONObject();
		try {
			// "type_id" is added only after a type has been picked.
			if (typeID != -1) put(json, "type_id", typeID);
			// Only the first page of up to 100 shops is requested, so results beyond that are
			// never shown.
			put(json, "pageNumber", 1);
			put(json, "pageSize", 100);
			if (YourLifeApplication.location != null) {
				// Coordinates are sent scaled by one million, so latitude 31.2304 becomes
				// 31230400.0; without a location both are sent as the string "0".
				put(json, "latitude", YourLifeApplication.location.getLatitude()*1000000);
				put(json, "longitude", YourLifeApplication.location.getLongitude()*1000000);
			} else {
				put(json, "latitude", "0");
				put(json, "longitude", "0");
			}

			Log.i("info", "params : " + json.toString());
			params.put(null, json.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Old markers are cleared before the request, so a failed or empty search leaves the map
		// bare.
		clearAllMarks();
		HttpClient.getInstance().sendAsynRequest("http://api.shopmap.example:6150/api/json/shop/searchShops",
				HttpClient.HttpMethod.POST, params, handler);
	}

	/**
	 * Wraps JSONObject.put so a rejected value, such as a NaN double, is logged and skipped
	 * instead of aborting the rest of the request.
	 */
	private void put(JSONObject json, String name, Object value) {
		try {
			json.put(name, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds one marker per item in data, each with its JSON in the extra info; an item that throws
	 * is logged and skipped without stopping the loop. zIndex i draws later items above earlier
	 * ones.
	 */
	private void addMarks() {
		// 添加marks
		if (data != null && data.length() > 0) {
			for (int i = 0; i < data.length(); i++) {
				try {
					JSONObject json = data.getJSONObject(i);
					LatLng ll = new LatLng(
							CommonUtil.getJsonDouble(json, "latitude"),
							CommonUtil.getJsonDouble(json, "longitude"));
					String title = CommonUtil.getJsonString(json, "name");
					OverlayOptions oo = new MarkerOptions().position(ll).icon(bd).zIndex(i).title(title);
					Marker marker = (Marker) (mBaiduMap.addOverlay(oo));
					marker.setTitle(title);

					Bundle b = new Bundle();
					b.putString("value", json.toString());
					marker.setExtraInfo(b);

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void clearAllMarks() {
		Log.i("info", "clearAllMarks");
		mBaiduMap.clear();
	}

	@Override
	protected void leftEvent() {
		finish();
		// Finishes with a left-in, right-out transition; the back key is routed here too so both
		// exits animate the same way.
		overridePendingTransition(R.anim.left_in, R.anim.right_out);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			leftEvent();
			return true;
		} else return super.onKeyDown(keyCode, event);
	}
}
