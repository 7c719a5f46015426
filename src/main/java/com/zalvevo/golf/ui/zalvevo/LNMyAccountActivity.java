/*
 * Shows the signed-in user's balance and opens the charge screen. On each resume the balance is
 * first shown from the shared YourLifeApplication.userTokenInfo object. getUserInfo then signs in
 * again with the account and password stored under KEY_USER_INFO, and on success replaces both the
 * shared object and the stored copy and redraws the balance.
 */
package com.zalvevo.golf.ui.zalvevo;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.zalvevo.golf.R;
import com.zalvevo.golf.YourLifeApplication;
import com.zalvevo.golf.ui.BaseActivity;
import com.zalvevo.golf.util.HttpClient;
import com.zalvevo.golf.util.LocalPrefrence;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LNMyAccountActivity extends BaseActivity {

	private TextView tv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ln_my_account);
		initView();
		initData();
		initListener();
		setTitle("我的账户");
		configLeftButton(true, 0);
	}

	@Override
	protected void initView() {
		super.initView();
		tv = (TextView) findViewById(R.id.tv);
	}

	@Override
	protected void initData() {
		super.initData();
	}

	@Override
	protected void initListener() {
		super.initListener();
		findViewById(R.id.rl_nick_name).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// When the charge screen closes, onResume runs again and fetches a new
						// balance.
						startActivity(new Intent(context, LNChargeActivity.class));
					}

				});

	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			// Shows the balance held in memory right away, before the network check below returns.
			tv.setText("￥"+YourLifeApplication.userTokenInfo.getString("money"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		getUserInfo();
	}

	private void getUserInfo() {
		// If nothing is stored under this key, no request is sent and only the balance from memory
		// is shown.
		String userInfo = LocalPrefrence.getValueWithKey(context,
				"KEY_USER_INFO");

		if (userInfo.length() > 0) {
			JSONObject result = null;

			try {
				result = new JSONObject(userInfo);

				if (result != null) {
					// The stored copy becomes the shared user object before the request, so other
					// screens see it while the check runs.
					YourLifeApplication.userTokenInfo = result;
					String url = "http://golf-server.example:6150/api/login/checkLogin";
					Map<String, Object> param = new HashMap<String, Object>();
					param.put("account",
							result.getString("account"));
					param.put("password",
							result.getString("password"));

					startLoading();
					HttpClient.getInstance().sendAsynRequest(url, HttpClient.HttpMethod.POST, param,
							new Handler() {
								public void handleMessage(android.os.Message msg) {
									super.handleMessage(msg);
									stopLoading();
									if (msg.what == HttpClient.WHAT_FAILURE) {
										getDataFailed();
									} else if (msg.what == HttpClient.WHAT_SUCCESS) {
										try {
											JSONObject json = new JSONObject(
													msg.obj.toString());
											int errorCode = json
													.getInt("errorCode");
											if (errorCode == 0) {
												JSONObject user = json
														.getJSONObject("value");
												YourLifeApplication.userTokenInfo = user;
												// The new user object is stored too, so the next
												// resume signs in with the values the server
												// returned.
												LocalPrefrence.setValueWithKey(context, "KEY_USER_INFO", user.toString());
												tv.setText("￥"+YourLifeApplication.userTokenInfo.getString("money"));
											}

										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
								}
							});
					return;
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}
}
