/*
 * Lets the user book a package at a shop. It reads the shop id, package id and package name from
 * the launching Intent, then loads the shop's artificer list and its bookable time slots in two
 * parallel requests. A date picked in one dialog leads to a second dialog that lists the loaded
 * slots, and together they fill selectedDate, selectedTime and the combined label. An optional
 * artificer is chosen from a popup list and kept as an index into dataArtificate, while two
 * counters hold the quantity and the headcount. The right title-bar button builds a JSON order
 * from all of this, posts it, and on success opens MakeOrderSuccessActivity with the returned
 * order.
 */
package com.zalvevo.golf.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvevo.golf.R;
import com.zalvevo.golf.YourLifeApplication;
import com.zalvevo.golf.adapter.ArtificateAdapter;
import com.zalvevo.golf.util.HttpClient;
import com.zalvevo.golf.view.BasePop;
import com.zalvevo.golf.view.MyToast;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MakeOrderActivity extends BaseActivity {

	public static final String EXTRA_SHOP_ID = "EXTRA_SHOP_ID";//可选参数
	public static final String EXTRA_ID = "EXTRA_ID";//可选参数
	public static final String EXTRA_NAME = "EXTRA_NAME";//套餐名字
	private TextView tvNum1, tvNum2, tvSelectedTime, tvSelectedArtificate;
	private EditText etInput;
	private MyClick click;

	private ListView listView;
	private ArtificateAdapter adapter;
	private JSONArray dataArtificate, dataOrderTime;
	private BasePop pop;

	private View pickerView;
	private DatePicker datePicker;// 日期选择器
	private AlertDialog alertDate, alertTime;
	/**
	 * These defaults are used when the Intent lacks the matching extra; an absent name leaves tv_1
	 * blank.
	 */
	private String shopID = "1", couponID = "1", couponName = "";
	/**
	 * Both stay null until picked, and rightEvent refuses to submit while either is null.
	 */
	private String selectedDate, selectedTime;//选择的日期和时间
	/**
	 * -1 means "any artificer"; otherwise it indexes dataArtificate in the same order the adapter
	 * shows rows.
	 */
	private int selectedArtificateIndex = -1;//选择的技师

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getIntent().hasExtra(EXTRA_SHOP_ID)) {
			shopID = getIntent().getStringExtra(EXTRA_SHOP_ID);
		}
		if (getIntent().hasExtra(EXTRA_ID)) {
			couponID = getIntent().getStringExtra(EXTRA_ID);
		}
		if(getIntent().hasExtra(EXTRA_NAME)){
			couponName = getIntent().getStringExtra(EXTRA_NAME);
		}
		
		setContentView(R.layout.make_order_layout);
		((TextView)findViewById(R.id.tv_1)).setText(couponName);

		// Order matters: initView creates listView and pop, initData then attaches the adapter to
		// listView, and initListener wires clicks onto views that now exist.
		initView();
		initData();
		initListener();
		configLeftButton(true, 0);
		configRightTextView(true, "确定预约");
		setTitle("预约");

		// Both loads run concurrently, and each calls startLoading and stopLoading on its own.
		getArtificate();
		getOrderTime();
	}

	@Override
	protected void initView() {
		super.initView();
		tvNum1 = (TextView) findViewById(R.id.tv_num_1);
		tvNum2 = (TextView) findViewById(R.id.tv_num_2);
		tvSelectedTime = (TextView) findViewById(R.id.tv_2);
		tvSelectedArtificate = (TextView) findViewById(R.id.tv_3);
		tvSelectedTime.setText("选取");
		etInput = (EditText) findViewById(R.id.et_input);

		View view = LayoutInflater.from(context)
				.inflate(R.layout.artificate_list, null);
		listView = (ListView) view.findViewById(R.id.list);

		DisplayMetrics dis = getResources().getDisplayMetrics();
		pop = new BasePop(context);
		// The popup takes two thirds of the screen in each direction, so a 1080x1920 display gives
		// 720x1280.
		pop.setShowWidth(dis.widthPixels * 2 / 3);
		pop.setShowHeight(dis.heightPixels * 2 / 3);

		pop.setView(view);
		pop.setAnimationStyle(R.style.popwindow_top_bottom_in_out);

	}

	@Override
	protected void initData() {
		super.initData();
		// dataArtificate is still null here; rows arrive later through changeData in
		// getArtificate.
		adapter = new ArtificateAdapter(context, dataArtificate);
		listView.setAdapter(adapter);

		pickerView = LayoutInflater.from(context).inflate(R.layout.date_picker,
				null);
		datePicker = (DatePicker) pickerView
				.findViewById(R.id.new_act_date_picker);
		datePicker.setCalendarViewShown(false);

		alertDate = new AlertDialog.Builder(context).setView(pickerView)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// DatePicker months are zero-based, hence the +1; month index 2 and day 5
						// format as "-03-05".
						String date = String.format("%d-%02d-%02d",
								datePicker.getYear(), datePicker.getMonth() + 1,
								datePicker.getDayOfMonth());
						Log.i("info", "点击了确定，时间：" + date);
						selectedDate = date;
						// Refreshes the label at once, showing the new date together with any time
						// picked earlier.
						setTime();

						// If the slots have not loaded yet, only the date is set and no time
						// dialog opens, so submission stays blocked until the date is picked again
						// after the slots arrive.
						if (dataOrderTime != null) {
							String[] list = new String[ dataOrderTime.length()];
							for (int i = 0; i < dataOrderTime.length(); i++) {
								try {
									// An element that cannot be read as a string leaves a null
									// entry in the item list.
									list[i] = dataOrderTime
											.getString(i);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
							alertTime = new AlertDialog.Builder(context)
							.setTitle("选择时间段")

							.setItems(list,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											try {
												// which is the tapped row index, and it matches
												// dataOrderTime because list was filled in the same
												// order.
												selectedTime = dataOrderTime
														.getString(which);
												setTime();
												alertTime.dismiss();
											} catch (JSONException e) {
												e.printStackTrace();
											}
										}
									}).show();
						}
					}

				}).setTitle("选择日期").create();

	}

	@Override
	protected void initListener() {
		super.initListener();
		click = new MyClick();
		// The des_/add_ pairs lower and raise the two counters, rl_2 opens the date dialog, and
		// rl_3 opens the artificer popup.
		findViewById(R.id.des_1).setOnClickListener(click);
		findViewById(R.id.des_2).setOnClickListener(click);
		findViewById(R.id.add_1).setOnClickListener(click);
		findViewById(R.id.add_2).setOnClickListener(click);
		findViewById(R.id.rl_2).setOnClickListener(click);
		findViewById(R.id.rl_3).setOnClickListener(click);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The list position is used directly as the index into dataArtificate.
				selectedArtificateIndex = position;
				setArtificate();
				pop.dismiss();
			}

		});
	}

	/**
	 * Shows the chosen artificer's name, or "不限" for -1; if the name cannot be read, the previous
	 * text stays.
	 */
	private void setArtificate() {
		if (selectedArtificateIndex == -1) {
			tvSelectedArtificate.setText("不限");
		} else {
			try {
				tvSelectedArtificate.setText(dataArtificate.getJSONObject(
						selectedArtificateIndex).getString("name"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Joins the parts as "date time", and the result is also the value sent as "time"; with only a
	 * date picked, the text ends in a space.
	 */
	private void setTime() {
		StringBuilder sb = new StringBuilder();
		if(selectedDate!=null){
			sb.append(selectedDate).append(" ");
		}
		if(selectedTime!=null){
			sb.append(selectedTime);
		}
		tvSelectedTime.setText(sb.toString());
	}

	private class MyClick implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.des_1:
				// Quantity never drops below 1: at 1 a toast appears and the value is left
				// unchanged.
				int num1 = Integer.valueOf(tvNum1.getText().toString());
				if (num1 <= 1) {
					MyToast.makeText(context, "至少预约一份", Toast.LENGTH_SHORT);
				} else {
					num1--;
					tvNum1.setText(num1 + "");
				}
				break;
			case R.id.add_1:
				// Increments have no upper bound.
				int num_1 = Integer.valueOf(tvNum1.getText().toString());
				tvNum1.setText(num_1 + 1 + "");
				break;
			case R.id.des_2:
				int num2 = Integer.valueOf(tvNum2.getText().toString());
				if (num2 <= 1) {
					MyToast.makeText(context, "人数至少为1人", Toast.LENGTH_SHORT);
				} else {
					num2--;
					tvNum2.setText(num2 + "");
				}
				break;
			case R.id.add_2:
				int num_2 = Integer.valueOf(tvNum2.getText().toString());
				tvNum2.setText(num_2 + 1 + "");
				break;
			case R.id.rl_2:
				alertDate.show();
				break;
			case R.id.rl_3:
				// With no artificers loaded, it retries the load and tells the user that this
				// package has no artificer choice; the popup opens only once data exists.
				if (dataArtificate == null || dataArtificate.length() == 0) {
					getArtificate();
					MyToast.makeText(context, "此套餐不能选择技师", Toast.LENGTH_SHORT);
				} else {
					// This guard keeps a second tap from showing the popup again while it is
					// already open.
					if (!pop.isShowing()) {
						pop.showAtLocation(
								(View) MakeOrderActivity.this.findViewById(R.id.ll),
								Gravity.CENTER, 0, 0);
					}
				}
				break;
			default:
				break;
			}
		}

	}

	/**
	 * 获得技师列表
	 */
	public void getArtificate() {
		// Only a non-empty array replaces dataArtificate and refreshes the adapter; an empty reply
		// keeps the earlier list, and a parse error is only logged.
		startLoading();
		HttpClient.getInstance().sendAsynRequest(
				"http://booking.example:6150/api/json/shop/listArtificerByShop/" + shopID,
				new Handler() {
					@Override
					public void handleMessage(Message msg) {
						stopLoading();
						if (msg.what == HttpClient.WHAT_SUCCESS) {
							try {
								// 成功的情况下
								JSONArray json = new JSONArray(msg.obj
										.toString());
								if (json != null&&json.length()>0) {
									dataArtificate = json;
									adapter.changeData(dataArtificate);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						} else {
							getDataFailed("预约列表获取失败");
						}
					}
				});
	}

	/**
	 * 获得预约时间列表
	 */
	public void getOrderTime() {
		// Only a non-empty array replaces dataOrderTime, which the date dialog reads when its
		// confirm button is pressed.
		startLoading();
		HttpClient.getInstance().sendAsynRequest(
				"http://booking.example:6150/api/json/shop/listOrderTimeByShop/" + shopID,
				new Handler() {
					@Override
					public void handleMessage(Message msg) {
						stopLoading();
						if (msg.what == HttpClient.WHAT_SUCCESS) {
							try {
								// 成功的情况下
								JSONArray json = new JSONArray(msg.obj
										.toString());
								if (json != null&&json.length()>0) {
									dataOrderTime = json;
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						} else {
							getDataFailed("预约列表获取失败");
						}
					}
				});
	}

	@Override
	protected void rightEvent() {
		// Both the date and the time slot must be chosen before an order can be built.
		if(selectedDate==null||selectedTime==null){
			MyToast.makeText(context, "请设置预约时间", Toast.LENGTH_SHORT);
			return;
		}
		HashMap<String, Object> params = new HashMap<String, Object>();
		JSONObject obj = new JSONObject();
		try {
			// "Any artificer" is sent as id 0 with the name "不限".
			if (selectedArtificateIndex == -1) {
				obj.put("artificer_id", 0);
				obj.put("artificer_name", "不限");
			} else {
				JSONObject temp = dataArtificate
						.getJSONObject(selectedArtificateIndex);
				obj.put("artificer_id", temp.getString("id"));
				obj.put("artificer_name", temp.getString("name"));
			}
			// The counters and the time are sent as the strings currently shown on screen.
			obj.put("count", tvNum1.getText().toString());
			obj.put("coupon_id", couponID);
			obj.put("coupon_name", couponName);
			obj.put("people", tvNum2.getText().toString());
			obj.put("remark", etInput.getText().toString());
			obj.put("time", tvSelectedTime.getText().toString());
			// Without a logged-in user id, needLogin is called and the request is never sent.
			if (YourLifeApplication.userTokenInfo != null&& YourLifeApplication.userTokenInfo.has("id")) {
				obj.put("user_id",
						YourLifeApplication.userTokenInfo.getString("id"));
			} else {
				needLogin();
				return;
			}
			params.put(null, obj.toString());
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		startLoading();
		HttpClient.getInstance().sendAsynRequest(
				"http://booking.example:6150/api/json/order/makeOrder",
				HttpClient.HttpMethod.POST, params, new Handler() {
					@Override
					public void handleMessage(Message msg) {
						super.handleMessage(msg);
						stopLoading();
						if (msg.what == HttpClient.WHAT_SUCCESS) {
							try {
								// 成功的情况下
								JSONObject json = new JSONObject(msg.obj
										.toString());
								// Success requires a "code" field equal to 0; any other reply
								// falls through to the failure toast.
								if (json != null
										&& json.has("code")
										&& json.getInt("code") == 0) {
									MyToast.makeText(context, "预约成功", Toast.LENGTH_SHORT);
									// The 500 ms delay lets the success toast show before the
									// screen closes; the success page opens only when
									// attributes.order is present.
									new Handler().postDelayed(new Runnable(){

										@Override
										public void run() {
											finish();
											try {
												JSONObject attributes = json.getJSONObject("attributes");
												if(attributes!=null&& attributes.has("order")){
													JSONObject temp = attributes.getJSONObject("order");
													startActivity(new Intent(context,
															MakeOrderSuccessActivity.class).putExtra(MakeOrderSuccessActivity.EXTRA, temp
																	.toString()));
													overridePendingTransition(
															R.anim.right_in,
															R.anim.left_out);
												}
											} catch (JSONException e) {
												e.printStackTrace();
											}
										}
										
									},500l);
									return;
								} 
								
							} catch (JSONException e) {
								e.printStackTrace();
							}
						} 
						// This is reached on a transport failure, a non-zero or missing code, or a
						// parse error.
						MyToast.makeText(context, "预约失败", Toast.LENGTH_SHORT);
					}
				});
	}

}
