/*
 * Lets the user choose a golf court through three linked wheels (region, city, court), choose a
 * tee from a fixed five-entry wheel, pick and crop a score image, then upload all of it as one
 * multipart score record. The region tree comes from a cached JSON string in local preferences, or
 * from a server fetch when the cache is empty or unparsable. changeData turns that tree into
 * arrays and lookup maps, and updateCities and updatePlaces then cascade the choices down from
 * region to city to court. The mCurrent* fields hold the live selections. The wheel listener,
 * updateView and post all share them, so initView must run before initData, and both must run
 * before initGolf.
 */
package com.zalvevo.golf.ui.zalvevo;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.http.client.multipart.MultipartEntity;
import com.lidroid.xutils.http.client.multipart.content.FileBody;
import com.lidroid.xutils.http.client.multipart.content.StringBody;
import com.zalvevo.golf.Constants;
import com.zalvevo.golf.R;
import com.zalvevo.golf.YourLifeApplication;
import com.zalvevo.golf.entity.CourtItem;
import com.zalvevo.golf.ui.BaseActivity;
import com.zalvevo.golf.util.HttpClient;
import com.zalvevo.golf.util.LocalPrefrence;
import com.zalvevo.golf.view.MyToast;
import com.umeng.socialize.utils.Log;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the change listener of all four wheels, so onChanged routes every scroll by the
 * wheel's identity.
 */
public class LNScoringActivity extends BaseActivity implements OnWheelChangedListener {

	/**
	 * Serves both as the preference key for the cached tree and as the field name read from the
	 * server's "value" object.
	 */
	private static final String KEY = "region_info";
	private LinearLayout game_place, ln_t;
	PopupWindow city_pop, t_pop;
	private TextView tv_court, tv_t, tv_time;
	private ImageView iv;
	private WheelView mProvince;
	private WheelView mCity, mT;
	private WheelView mPlace;
	private CourtItem[] mProvinceDatas, mTDatas;
	/**
	 * Region item to its cities, and city item to its courts; both are filled only by changeData
	 * and read by the cascade methods and onChanged.
	 */
	private Map<CourtItem, CourtItem[]> mCitisDatasMap = new HashMap<CourtItem, CourtItem[]>();
	private Map<CourtItem, CourtItem[]> mPlaceDatasMap = new HashMap<CourtItem, CourtItem[]>();
	/**
	 * mCurrentPlaceName stays null until court data is loaded and the selected city has at least
	 * one court; the confirm button and the court popup check for this.
	 */
	private CourtItem mCurrentProviceName, mCurrentCityName, mCurrentTName, mCurrentPlaceName;
	private static final int REQUEST_CODE_PIC = 1;
	private static final int REQUEST_CODE_CROP = 2;
	/**
	 * The crop activity writes its output to this path through imageUri; updateView and post read
	 * the same file back through imageUri.getPath().
	 */
	private static final String IMAGE_FILE_LOCATION = Constants.PATH_BASE + "/temp.jpg";
	private Uri imageUri = Uri.parse("file://" + IMAGE_FILE_LOCATION);
	/**
	 * Becomes true only after a crop returns RESULT_OK, and is cleared by the ib button; it gates
	 * both the preview and the upload.
	 */
	private boolean imageSelected = false;
	private ProgressDialog pd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.ln_scoring);

		// initView creates the wheels and popups that initData and changeData fill, and initData
		// creates pd, which initGolf shows.
		initView();
		initData();
		initListener();
		configLeftButton(true, 0);
		configRightTextView(true, "历史计分");
		setTitle("计分");

		initGolf();
		// Draws the preselected tee; the court label is filled here only if initGolf loaded the
		// cache synchronously, otherwise the network callback calls updateView again.
		updateView();
	}

	private void initGolf() {
		// A non-empty cached string that parses is used with no network call; a parse failure
		// falls through to the fetch below.
		String str = LocalPrefrence.getValueWithKey(context, KEY);
		if (str.length() > 0) {
			try {
				JSONArray region_info = new JSONArray(str);
				changeData(region_info);
				return;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		pd.setMessage("正在更新球场数据...");
		pd.show();

		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("time", "0");
		HttpClient.getInstance().sendAsynRequest("http://golf-api.example:6150/api/court/queryAll",
				HttpClient.HttpMethod.POST, params, new Handler() {
			public void handleMessage(Message msg) {
				pd.dismiss();
				// Only errorCode 0 with a "value" object holding the region key counts as success;
				// if that key is absent, nothing happens and no message is shown.
				if (msg.what == HttpClient.WHAT_SUCCESS) {
					try {
						JSONObject json = new JSONObject(msg.obj.toString());
						Log.i("info", json.toString());
						if (json.has("errorCode") && json.getInt("errorCode") == 0) {
							json = json.getJSONObject("value");
							if (json != null && json.has(KEY)) {
								JSONArray region_info = json.getJSONArray(KEY);
								// Storing the raw array means later launches take the cache branch
								// above and never refetch.
								LocalPrefrence.setValueWithKey(context, KEY, region_info.toString());
								changeData(region_info);
								updateView();
							}
						} else
							getDataFailed("球场列表获取失败");
					} catch (JSONException e) {
						e.printStackTrace();
						getDataFailed("球场列表获取失败");
					}
				} else
					getDataFailed("球场列表获取失败");
			}
		});
	}

	private void changeData(JSONArray city_data) {
		// Sized to all entries, so a province whose JSON throws keeps a null slot and gets no city
		// list. For example,
		// [{region_name:"A",region_id:1,city:[{region_name:"B",region_id:2,court_list:[{o_name:"C",o_id:3}]}]}]
		// gives mProvinceDatas [A], mCitisDatasMap {A:[B]} and mPlaceDatasMap {B:[C]}.
		mProvinceDatas = new CourtItem[city_data.length()];
		for (int i = 0; i < city_data.length(); i++) {
			try {
				JSONObject province = city_data.getJSONObject(i);
				CourtItem item = new CourtItem();
				item.name = province.getString("region_name");
				item.id = province.getInt("region_id");
				mProvinceDatas[i] = item;

				JSONArray citys = province.getJSONArray("city");
				CourtItem[] mCityDatas = new CourtItem[citys.length()];
				for (int j = 0; j < citys.length(); j++) {
					JSONObject _city = citys.getJSONObject(j);
					CourtItem _item = new CourtItem();
					_item.name = _city.getString("region_name");
					_item.id = _city.getInt("region_id");
					mCityDatas[j] = _item;

					JSONArray places = _city.getJSONArray("court_list");
					CourtItem[] mPlaceDatas = new CourtItem[places.length()];
					for (int k = 0; k < places.length(); k++) {
						JSONObject _place = places.getJSONObject(k);
						CourtItem __item = new CourtItem();
						__item.name = _place.getString("o_name");
						__item.id = _place.getInt("o_id");
						mPlaceDatas[k] = __item;
					}
					mPlaceDatasMap.put(_item, mPlaceDatas);
				}

				mCitisDatasMap.put(mProvinceDatas[i], mCityDatas);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		ArrayWheelAdapter<CourtItem> adapterProvince = new ArrayWheelAdapter<CourtItem>(context, mProvinceDatas);
		mProvince.setViewAdapter(adapterProvince);
		// Recomputes the city wheel and the current court from the province wheel's position, so
		// the selections match the new data.
		updateCities();
		updatePlaces();
	}

	@Override
	protected void rightEvent() {
		super.rightEvent();
		startActivity(new Intent(context, LNScoreHistoryActivity.class));
	}

	@Override
	protected void initView() {
		super.initView();

		tv_court = (TextView) findViewById(R.id.tv_court);
		tv_t = (TextView) findViewById(R.id.tv_t);
		tv_time = (TextView) findViewById(R.id.tv_time);
		iv = (ImageView) findViewById(R.id.iv);

		// Each popup's content is inflated once and kept, so the wheels keep their positions
		// between openings.
		game_place = (LinearLayout) getLayoutInflater().inflate(R.layout.ln_game_place, null);
		mProvince = (WheelView) game_place.findViewById(R.id.id_province);
		mCity = (WheelView) game_place.findViewById(R.id.id_city);
		mPlace = (WheelView) game_place.findViewById(R.id.id_place);

		ln_t = (LinearLayout) getLayoutInflater().inflate(R.layout.ln_t_layout, null);
		mT = (WheelView) ln_t.findViewById(R.id.wv_t);
		mT.setVisibleItems(9);
		mT.addChangingListener(this);

		mProvince.setVisibleItems(9);
		mCity.setVisibleItems(9);
		mPlace.setVisibleItems(9);
		mProvince.addChangingListener(this);
		mCity.addChangingListener(this);
		mPlace.addChangingListener(this);

		city_pop = new PopupWindow(game_place, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);
		city_pop.setOutsideTouchable(true);
		// A background drawable together with outside-touchable lets a tap outside the focusable
		// popup close it.
		city_pop.setBackgroundDrawable(new BitmapDrawable());
		city_pop.setSoftInputMode(LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		t_pop = new PopupWindow(ln_t, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);
		t_pop.setOutsideTouchable(true);
		t_pop.setBackgroundDrawable(new BitmapDrawable());
		t_pop.setSoftInputMode(LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	}

	@Override
	protected void initData() {
		super.initData();
		pd = new ProgressDialog(context);
		tv_time.setText(Constants.yyyyMMdd.format(new Date()));
		// The first tee is preselected, so mCurrentTName is non-null from here on; updateView
		// calls toString on it without a check.
		CourtItem item1 = new CourtItem(1, "金");
		CourtItem item2 = new CourtItem(1, "蓝");
		CourtItem item3 = new CourtItem(1, "白");
		CourtItem item4 = new CourtItem(1, "红");
		CourtItem item5 = new CourtItem(1, "黑");
		mTDatas = new CourtItem[] { item1, item2, item3, item4, item5 };
		mCurrentTName = item1;
		ArrayWheelAdapter<CourtItem> adapterT = new ArrayWheelAdapter<CourtItem>(context, mTDatas);
		mT.setViewAdapter(adapterT);
		mT.setCurrentItem(0);
	}

	@Override
	protected void initListener() {
		super.initListener();

		findViewById(R.id.rl_court).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// mProvinceDatas stays null until changeData has run from the cache or the
				// network, so the court popup cannot open on empty wheels.
				if (mProvinceDatas == null) {
					Toast.makeText(context, "获取场地信息尚未完成，请稍后再试", Toast.LENGTH_SHORT).show();
				} else
					city_pop.showAtLocation((View) findViewById(R.id.root), Gravity.BOTTOM, 0, 0);
			}
		});

		findViewById(R.id.rl_t).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				t_pop.showAtLocation((View) findViewById(R.id.root), Gravity.BOTTOM, 0, 0);

			}
		});
		findViewById(R.id.pick).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				
				intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				// The picked image comes back in onActivityResult under REQUEST_CODE_PIC and is
				// sent on to cropping.
				startActivityForResult(intent, REQUEST_CODE_PIC);
			}
		});

		findViewById(R.id.sure).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Checks court, then tee, then image, and reports only the first missing one; the
				// upload runs off the UI thread.
				if (mCurrentPlaceName == null)
					MyToast.makeText(context, "请先选取球场", Toast.LENGTH_LONG);
				else if (mCurrentTName == null)
					MyToast.makeText(context, "请先选取T台", Toast.LENGTH_LONG);
				else if (!imageSelected)
					MyToast.makeText(context, "请先选取计分图片", Toast.LENGTH_LONG);
				else
					new Thread(new Runnable() {

						@Override
						public void run() {
							post();
						}
					}).start();
			}
		});

		findViewById(R.id.ib).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only the flag is cleared; the cropped file stays on disk, and the next crop
				// overwrites it.
				imageSelected = false;
				updateView();
			}
		});

		game_place.findViewById(R.id.finish).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The city wheel may point at a city without courts, which leaves
				// mCurrentPlaceName null, so the popup stays open until a court exists.
				if (mCurrentPlaceName == null)
					Toast.makeText(context, "请选择场地", Toast.LENGTH_SHORT).show();
				else {
					updateView();
					city_pop.dismiss();
				}
			}
		});

		ln_t.findViewById(R.id.finish).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mCurrentTName == null)
					Toast.makeText(context, "请选择T台", Toast.LENGTH_SHORT).show();
				else {
					updateView();
					t_pop.dismiss();
				}
			}
		});
	}

	/**
	 * Refreshes the labels and the preview from the current selections; it is safe to call before
	 * court data arrives.
	 */
	private void updateView() {
		tv_t.setText(mCurrentTName.toString() + " ^");
		// the court list may still be loading
		if (mCurrentPlaceName != null)
			tv_court.setText(mCurrentPlaceName.toString() + " ^");
		if (imageSelected) {
			Bitmap photo = null;
			// If the file is missing or cannot be decoded, decodeFile gives null and the previous
			// bitmap stays shown.
			photo = BitmapFactory.decodeFile(imageUri.getPath());
			if (photo != null)
				iv.setImageBitmap(photo);
		}
		findViewById(R.id.rl_image).setVisibility(imageSelected ? View.VISIBLE : View.GONE);
	}

	/**
	 * Requests a square crop (aspect 1:1) scaled to outputX by outputY. With return-data false,
	 * the result is written to imageUri instead of being returned in the intent, and completion
	 * arrives under requestCode.
	 */
	public void cropImage(Uri uri, int outputX, int outputY, int requestCode) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", outputX);
		intent.putExtra("outputY", outputY);
		intent.putExtra("scale", true);
		intent.putExtra("outputFormat", "JPEG");
		intent.putExtra("noFaceDetection", true);
		intent.putExtra("return-data", false);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		startActivityForResult(intent, requestCode);
	}

	/**
	 * Sends member id, court id, current timestamp, tee name and the cropped file as one multipart
	 * body.
	 */
	private void post() {
		String url = "http://golf-api.example:6150/api/dust/addScore";
		HttpUtils http = new HttpUtils();
		RequestParams params = new RequestParams();
		try {
			MultipartEntity entity = new MultipartEntity();
			entity.addPart("memberId", new StringBody(YourLifeApplication.userTokenInfo.getString("id")));
			entity.addPart("courtId", new StringBody(mCurrentPlaceName.id + ""));
			entity.addPart("time", new StringBody(Constants.yyyyMMddHHmmss.format(new Date())));
			entity.addPart("tait", new StringBody(mCurrentTName.name));
			entity.addPart("file", new FileBody(new File(imageUri.getPath()), "image/jpeg"));
			params.setBodyEntity(entity);
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		http.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {

			public void onFailure(HttpException error, String msg) {
				Log.i("info", "onFailure:" + error + "    " + msg);
				MyToast.makeText(context, "计分失败", Toast.LENGTH_SHORT);
			}

			public void onSuccess(ResponseInfo<String> responseInfo) {
				Log.i("info", "onSuccess:" + responseInfo.result);
				try {
					JSONObject json = new JSONObject(responseInfo.result);
					int code = json.getInt("errorCode");
					String message = json.getString("message");
					// Code 0 shows success and closes the screen after 500 ms; any other code
					// shows the server's message, and malformed JSON is only logged.
					if (code == 0) {
						MyToast.makeText(context, "计分成功", Toast.LENGTH_SHORT);
						new Handler().postDelayed(new Runnable() {

							@Override
							public void run() {
								finish();
							}
						}, 500);
					} else {
						MyToast.makeText(context, message, Toast.LENGTH_SHORT);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Pick and crop chain together: a picked image is cropped to 1000 by 1000, and only a
		// successful crop sets imageSelected. A cancelled step leaves all state unchanged.
		if (resultCode == RESULT_OK) {
			if (requestCode == REQUEST_CODE_PIC) {
				Uri u = data.getData();
				cropImage(u, 1000, 1000, REQUEST_CODE_CROP);
			} else if (requestCode == REQUEST_CODE_CROP) {
				imageSelected = true;
				updateView();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Updates the city wheel
	 */
	private void updateCities() {
		// An index past the array, for example 0 when no regions exist, gives a null province and
		// so an empty city wheel.
		int pCurrent = mProvince.getCurrentItem();
		mCurrentProviceName = pCurrent < mProvinceDatas.length ? mProvinceDatas[pCurrent] : null;
		CourtItem[] cities = mCitisDatasMap.get(mCurrentProviceName);
		if (cities == null) {
			cities = new CourtItem[] {};
		}
		ArrayWheelAdapter<CourtItem> adapterCity = new ArrayWheelAdapter<CourtItem>(context, cities);
		mCity.setViewAdapter(adapterCity);
		// Resetting the city wheel to 0 and then calling updatePlaces makes the court selection
		// follow the first city of the new region.
		mCity.setCurrentItem(0);
		updatePlaces();
	}

	private void updatePlaces() {
		int pCurrent = mCity.getCurrentItem();
		CourtItem[] places = null;
		// A province without cities or a city without courts leaves no city or court chosen.
		mCurrentCityName = null;
		mCurrentPlaceName = null;
		// The bounds check covers a city wheel index left over from a longer list; the first court
		// of the chosen city becomes the default.
		if (mCitisDatasMap.get(mCurrentProviceName) != null && pCurrent < mCitisDatasMap.get(mCurrentProviceName).length) {
			mCurrentCityName = (mCitisDatasMap.get(mCurrentProviceName))[pCurrent];
			places = mPlaceDatasMap.get(mCurrentCityName);
			if (places != null && places.length > 0)
				mCurrentPlaceName = places[0];
		}
		if (places == null) {
			places = new CourtItem[] {};
		}
		ArrayWheelAdapter<CourtItem> adapterPlace = new ArrayWheelAdapter<CourtItem>(context, places);
		mPlace.setViewAdapter(adapterPlace);
		mPlace.setCurrentItem(0);
	}

	@Override
	public void onChanged(WheelView wheel, int oldValue, int newValue) {
		// A wheel's new index is an index into the array its adapter was built from, which is why
		// each branch reads from the matching source.
		if (wheel == mProvince) {
			updateCities();
		} else if (wheel == mCity) {
			updatePlaces();
		} else if (wheel == mPlace) {
			// Indexes the courts of mCurrentCityName, the city whose array currently backs the
			// court wheel's adapter.
			mCurrentPlaceName = (mPlaceDatasMap.get(mCurrentCityName))[newValue];
		} else if (wheel == mT) {
			mCurrentTName = mTDatas[newValue];
		}
	}
}
