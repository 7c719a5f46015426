/*
 * Common base for the app's screens, covering title-bar wiring, a loading animation, login checks,
 * keyboard helpers, network-failure handling and an app-update check. Subclasses call
 * super.onCreate first, which sets context, then set their layout and call initView, initData and
 * initListener in that order. The order matters because initListener only attaches click handlers
 * to the title-bar views that initView found. Title-bar taps go to leftEvent and rightEvent, which
 * subclasses override. startLoading and stopLoading bracket network requests, and getDataFailed is
 * the shared path for failed replies.
 */
package com.zalvevo.golf.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvevo.golf.R;
import com.zalvevo.golf.YourLifeApplication;
import com.zalvevo.golf.ui.user.LoginActivity;
import com.zalvevo.golf.util.CommonUtil;
import com.zalvevo.golf.util.HttpClient;
import com.zalvevo.golf.util.LocalPrefrence;
import com.zalvevo.golf.util.Tools;
import com.zalvevo.golf.util.UpdateManager;
import com.zalvevo.golf.view.MyToast;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseActivity extends Activity {
	protected ImageView ibLeft;
	protected ImageView ibRight;
	protected TextView tvLeft;
	protected TextView tvRight;
	protected View titleView;
	protected TextView titleText;
	/**
	 * True between startLoading and stopLoading.
	 */
	protected boolean isLoading = false;

	private AnimationDrawable animationDrawable;
	protected ImageView ivLoading;
	protected ProgressDialog pd;

	/**
	 * Set to this activity in onCreate and null until then, so helpers that use it must run after
	 * super.onCreate.
	 */
	protected Context context;
	protected Boolean isHome;
	/**
	 * Pixel size of 10 dp on this display, set in initData.
	 */
	protected int _10dp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
	}

	protected void initView() {
		// Every title-bar view is optional. A layout without one leaves its field null, and the
		// other methods check for null before using it.
		if (findViewById(R.id.title_wrap) != null) {
			titleView = findViewById(R.id.title_wrap);
			titleView.setBackgroundColor(getResources().getColor(R.color.color_style));
		}
		if (findViewById(R.id.title) != null) {
			titleText = (TextView) findViewById(R.id.title);
		}
		if (findViewById(R.id.iv_loading) != null) {
			ivLoading = (ImageView) findViewById(R.id.iv_loading);
		}
		if (findViewById(R.id.image_title_bar_right) != null) {
			ibRight = (ImageView) findViewById(R.id.image_title_bar_right);

		}
		if (findViewById(R.id.image_title_bar_left) != null) {
			ibLeft = (ImageView) findViewById(R.id.image_title_bar_left);
		}
		if (findViewById(R.id.tv_title_bar_right) != null) {
			tvRight = (TextView) findViewById(R.id.tv_title_bar_right);
		}
		if (findViewById(R.id.tv_title_bar_left) != null) {
			tvLeft = (TextView) findViewById(R.id.tv_title_bar_left);
		}

	}

	protected void initData() {
		pd = new ProgressDialog(this);
		isHome = false;
		// Example: on a display with density 2.0, 10 dp becomes 20 px; the int cast drops any
		// fraction.
		_10dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
	}

	protected void initListener() {
		if (ibLeft != null) {
			ibLeft.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					leftEvent();
				}
			});
		}
		if (tvLeft != null) {
			tvLeft.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					leftEvent();
				}
			});
		}

		if (ibRight != null) {
			ibRight.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					rightEvent();
				}
			});
		}
		if (tvRight != null) {
			tvRight.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					rightEvent();
				}
			});
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity with the same slide-out animation as leftEvent, and returning
		// true stops the default back handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.left_in, R.anim.right_out);
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	
	protected boolean checkNeedLogin(){
		// True when the in-memory token info is missing or has no id field.
		return YourLifeApplication.userTokenInfo == null || !YourLifeApplication.userTokenInfo.has("id");
	}
	
	/**
	 * Returns true when login is needed, meaning the stored user info is empty, unparsable, or a
	 * JSON object with no keys; any object with at least one key counts as logged in.
	 */
	protected boolean checkLogin() {
		String userInfo = LocalPrefrence.getValueWithKey(context, "KEY_USER_INFO");
		if (userInfo.length() > 0) {
			try {
				JSONObject json = new JSONObject(userInfo);
				if (json != null && json.keys().hasNext()) {
					return false;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return true;
	}

	/**
	 * 弹出登录界面
	 */
	protected void needLogin() {
		MyToast.makeText(this, "此操作需要登录权限，请先登录.", Toast.LENGTH_SHORT);
		// The login screen's result comes back to onActivityResult with request code 1001.
		startActivityForResult(new Intent(context, LoginActivity.class), 1001);
		overridePendingTransition(R.anim.layout_up, 0);
	}
	
	/**
	 * 弹出登录界面
	 * 不显示toast提示
	 */
	protected void needLoginWithOutTip() {
		startActivityForResult(new Intent(context, LoginActivity.class), 1001);
		overridePendingTransition(R.anim.layout_up, 0);
	}

	protected void getDataFailed() {
		getDataFailed(null);
	}

	/**
	 * 判断当前网络是否可用
	 * 
	 */
	protected boolean checkNetworkStatus() {
		boolean networkStatus = false;
		// Reports only whether an active network exists and is available; no request is made.
		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
		if (networkInfo != null) {
			networkStatus = networkInfo.isAvailable();
		}
		return networkStatus;
	}

	protected void getDataFailed(String message) {
		//先检查网络状态
		if (!checkNetworkStatus()) {//网络不通，网络不可用
			// With no network, needNetWorkSetting runs after 500 ms in place of a toast. It does
			// nothing in this class, so a subclass must override it for anything to appear.
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					needNetWorkSetting();
				}
			}, 500);
		} else {
			// A null or empty message falls back to the default text.
			message = (message == null || "".equals(message)) ? "获取不到数据" : message;
			MyToast.makeText(context, message, Toast.LENGTH_LONG);
		}
	}

	protected void needNetWorkSetting() {
	}

	protected void startLoading() {
		isLoading = true;
		if (ivLoading != null) {
			ivLoading.setVisibility(View.VISIBLE);
			// The ImageView's drawable must be an AnimationDrawable or this cast throws. It is
			// kept in a field so stopLoading can stop the same animation.
			animationDrawable = (AnimationDrawable) ivLoading.getDrawable();
            animationDrawable.start();
		}
	}
	
	protected void stopLoading() {
		isLoading = false;
		if (ivLoading != null) {
			// animationDrawable is null until startLoading has run once, so stopping without a
			// prior start only hides the view.
			if(animationDrawable != null)
			animationDrawable.stop();
			ivLoading.setVisibility(View.GONE);
		}
	}

	protected void setTitle(String title) {
		if (titleText != null && title != null) {
			titleText.setText(title);
		}
	}

	protected void configLeftButton(boolean visable, int resID) {
		if (ibLeft != null) {
			ibLeft.setVisibility(visable ? View.VISIBLE : View.GONE);
			if (resID != 0) {
				ibLeft.setImageResource(resID);
			}
		}

	}

	protected void configRightButton(boolean visable, int resID) {
		if (ibRight != null) {
			ibRight.setVisibility(visable ? View.VISIBLE : View.GONE);
			if (resID != 0) {
				ibRight.setImageResource(resID);
			}
		}

	}

	protected void configLeftTextView(boolean visable, String text) {
		if (tvLeft != null) {
			tvLeft.setVisibility(visable ? View.VISIBLE : View.GONE);
			tvLeft.setText(text);
			if (visable) {
				// Showing the left text hides the left image button, so the two never appear
				// together.
				configLeftButton(false, 0);
			}
		}
	}

	protected void configRightTextView(boolean visable, String text) {
		if (tvRight != null) {
			tvRight.setVisibility(visable ? View.VISIBLE : View.GONE);
			tvRight.setText(text);
		}
	}

	protected void leftEvent() {
		finish();
		overridePendingTransition(R.anim.left_in, R.anim.right_out);
	}

	protected void rightEvent() {

	}

	/**
	 * 隐藏软键盘
	 */
	public void closeInputMethod(View view) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	public void openInputMethod(View view) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
	}
	
	protected void closeSelf(long delayMillis){
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				finish();
				overridePendingTransition(R.anim.left_in, R.anim.right_out);
			}
		}, delayMillis);
	}
	
	/**
	 * Fetches the server's list of key/value config pairs and compares CONFIG_LATEST_NUMBER with
	 * the installed version code. When auto is true, the check stays silent if the app is up to
	 * date or the request fails, and it skips the latest number when it matches the stored version
	 * setting.
	 */
	protected void update(final int parentViewId,final boolean auto) {
		HttpClient.getInstance().sendAsynRequest("http://api.example:6150/api/json/base/getConfigs", new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				stopLoading();
				if (msg.what == HttpClient.WHAT_SUCCESS) {
					Map<String, Object> data = new HashMap<String, Object>();
					try {
						JSONArray array = new JSONArray((String) msg.obj);
						JSONObject version = null;
						String versionName = "";
						for (int i = 0; i < array.length(); i++) {
							JSONObject obj = array.getJSONObject(i);
							data.put(obj.getString("key"), obj.getString("value"));
							if("CONFIG_LATEST_NUMBER".equals(obj.getString("key"))){
								version = obj;
							}
							if("CONFIG_LATEST_VERSION".equals(obj.getString("key"))){
								versionName = CommonUtil.getJsonString(obj, "value");
							}
						}
						int apkVersion = Tools.getVersionCode(BaseActivity.this);
						
						SharedPreferences sp = getSharedPreferences("setting", MODE_PRIVATE);
						int sp_version = sp.getInt("version", -1);
						// ignore is true when the version stored in settings equals the latest
						// number; only automatic checks act on it.
						boolean ignore = sp_version == Integer.parseInt((String) data.get("CONFIG_LATEST_NUMBER"))? true : false;
						
						if(auto && ignore) return;
						
						View view = findViewById(parentViewId);
						// Example: with installed code 12 and a latest number of "13",
						// UpdateManager starts with CONFIG_LATEST_DOWNLOAD. With installed code
						// 13, the no-update toast appears only for a manual check.
						if (apkVersion < Integer.parseInt((String) data.get("CONFIG_LATEST_NUMBER"))) {
							StringBuilder sb = new StringBuilder();
							// The dialog text includes the version name and description only when
							// the latest-number entry has a non-empty description.
							if (version != null && version.has("description")) {
								String description = CommonUtil.getJsonString(version, "description");
								if (!"".equals(description)) {
									sb.append("最新版本：" + versionName + "\n" + description);
								}
							}
							UpdateManager update = new UpdateManager(BaseActivity.this, view, sb.toString());
							update.checkUpdateInfo((String) data.get("CONFIG_LATEST_DOWNLOAD"), Integer.parseInt((String) data.get("CONFIG_LATEST_NUMBER")));
						}else{
							if(!auto){
								MyToast.makeText(BaseActivity.this, "无需更新", Toast.LENGTH_SHORT);
							}
							return;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

				}else if(msg.what == HttpClient.WHAT_FAILURE){
					if(!auto){
						getDataFailed();
					}
				}
			}
		});
	}
}
