/*
 * Shows the details of a booked order. It renders order JSON passed in EXTRA and, when EXTRA_ID is
 * given, fetches that order by id and renders it again with the server's copy. setData either
 * fills the detail fields and shows sl, or shows tv_no whenever there is no parsable order text.
 */
package com.zalvevo.golf.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.zalvevo.golf.Constants;
import com.zalvevo.golf.R;
import com.zalvevo.golf.util.CommonUtil;
import com.zalvevo.golf.util.HttpClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 预约成功
 */
public class MakeOrderSuccessActivity extends BaseActivity {

	public static final String EXTRA = "EXTRA", EXTRA_ID = "EXTRA_ID";
	private String extraInfo = "";
	/**
	 * A non-empty ID is what triggers the fetch in onCreate.
	 */
	private String ID = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getIntent().hasExtra(EXTRA))
			extraInfo = getIntent().getStringExtra(EXTRA);
		if (getIntent().hasExtra(EXTRA_ID))
			ID = getIntent().getStringExtra(EXTRA_ID);
		setContentView(R.layout.make_order_success_layout);

		initView();
		initData();
		initListener();
		configLeftButton(true, 0);
		setTitle("预约成功");

		// The passed-in JSON renders first, so the screen has content before the fetch result
		// replaces extraInfo.
		setData();
		if (ID.length() > 0) {
			getData();
		}
	}

	@Override
	protected void initView() {
		super.initView();
	}

	@Override
	protected void initData() {
		super.initData();
	}

	@Override
	protected void initListener() {
		super.initListener();
		// btn_login performs the same action as the left title-bar button.
		findViewById(R.id.btn_login).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						leftEvent();
					}

				});
	}

	/**
	 * A successful reply replaces extraInfo and re-renders the screen; a failed request or a parse
	 * error shows "没有预约信息".
	 */
	private void getData() {
		HttpClient.getInstance().sendAsynRequest(
				"http://booking.example:6150/api/json/order/findOrderById/" + ID, new Handler() {
					@Override
					public void handleMessage(Message msg) {
						stopLoading();
						if (msg.what == HttpClient.WHAT_SUCCESS) {
							try {
								// 成功的情况下
								JSONObject json = new JSONObject(msg.obj
										.toString());
								if (json != null) {
									extraInfo = json.toString();
									setData();
								}else{
									getDataFailed("没有预约信息");
								}
							} catch (JSONException e) {
								e.printStackTrace();
								getDataFailed("没有预约信息");
							}
						} else {
							getDataFailed("没有预约信息");
						}
					}
				});
	}

	/**
	 * An empty or unparsable extraInfo falls through to the lines at the end and shows tv_no; a
	 * successful parse returns early after filling every field.
	 */
	private void setData() {
		Log.i("info", "setData");
		if (extraInfo.length() > 0) {
			findViewById(R.id.sl).setVisibility(View.VISIBLE);
			findViewById(R.id.tv_no).setVisibility(View.GONE);
				JSONObject json;
				try {
					json = new JSONObject(extraInfo);
					((TextView) findViewById(R.id.tv_hint)).setText("恭喜您！于 "
							+ Constants.yyyyMMdd.format(CommonUtil.getJsonLong(
									json, "create_time")) + " 成功预约");
					((TextView) findViewById(R.id.tv_time)).setText(CommonUtil
							.getJsonString(json, "time"));
					((TextView) findViewById(R.id.tv_coupon_name))
							.setText(CommonUtil.getJsonString(json,
									"coupon_name"));
					((TextView) findViewById(R.id.tv_num)).setText(CommonUtil
							.getJsonString(json, "count"));
					((TextView) findViewById(R.id.tv_people))
							.setText(CommonUtil.getJsonString(json, "people"));

					// Empty fields get readable defaults: a missing artificer shows "不限" and a
					// missing remark shows "无".
					String artificerName = CommonUtil.getJsonString(json,
							"artificer_name");
					((TextView) findViewById(R.id.tv_specail))
							.setText((artificerName.length() == 0) ? "不限"
									: artificerName);

					String require = CommonUtil.getJsonString(json, "remark");
					((TextView) findViewById(R.id.tv_require))
							.setText((require.length() == 0) ? "无" : require);
					return;
				} catch (JSONException e) {
					e.printStackTrace();
				}
		}
		findViewById(R.id.sl).setVisibility(View.GONE);
		findViewById(R.id.tv_no).setVisibility(View.VISIBLE);
	}
}
