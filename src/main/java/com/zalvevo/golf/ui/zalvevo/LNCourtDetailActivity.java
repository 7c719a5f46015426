/*
 * Shows one court passed in as JSON, looks up its booking prices for a chosen hour, and places the
 * booking order. onCreate parses the extras, builds the views and the date-time popup, sets
 * bookingTimeMillis to a day ahead and calls getData, whose reply reaches handler, which fills
 * jsonCourtPriceInfo and the price labels. The popup's done button checks the picked hour, clears
 * the old prices and queries again. The confirm button only proceeds once both jsonCourtDetail and
 * jsonCourtPriceInfo are set, and bookingAction then posts the order using the same hour string
 * that was priced.
 */
package com.zalvevo.golf.ui.zalvevo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.zalvevo.golf.R;
import com.zalvevo.golf.YourLifeApplication;
import com.zalvevo.golf.ui.BaseActivity;
import com.zalvevo.golf.util.CommonUtil;
import com.zalvevo.golf.util.HttpClient;
import com.zalvevo.golf.util.HttpClient.HttpMethod;
import com.zalvevo.golf.util.ImageDownloader;
import com.zalvevo.golf.view.BasePop;
import com.zalvevo.golf.view.MyToast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LNCourtDetailActivity extends BaseActivity {
	public static final String EXTRA_ID = "EXTRA_ID";
	/**
	 * Must hold the text of a JSON object; its o_id, o_name and coverImg keys are read below.
	 */
	public static final String EXTRA_DETAIL = "EXTRA_DETAIL";
	private ImageView ivBanner;
	private TextView tv1;
	private TextView tv2;
	private TextView tv3;
	private TextView tv4;
	private TextView tv5;
	private Button btn;
	private DatePicker datePicker;
	private TimePicker timePicker;
	private View viewPop;
	private BasePop pop;
	private String id;
	/**
	 * 1000*60*60*24 = 86,400,000 ms, which fits in an int, so computing it in int arithmetic
	 * before widening cannot overflow.
	 */
	private long timeOneDay = 1000 * 60 * 60 * 24;
	// 即时时间加一天
	private long bookingTimeMillis;
	/**
	 * Minutes and seconds are literal "00" in the pattern, so formatting truncates to the start of
	 * the hour; 14:37:12 becomes 14:00:00. This string is what is shown, sent as advanceTime and
	 * sent as orderTime.
	 */
	private SimpleDateFormat formate = new SimpleDateFormat("yyyy-MM-dd HH:00:00");
	/**
	 * Stays null when the extra is missing or unparseable, which makes getData and the confirm
	 * button show the incomplete-information toast.
	 */
	private JSONObject jsonCourtDetail;
	/**
	 * The "value" object from the price query; null until a query succeeds and reset on each
	 * accepted time pick, which keeps the confirm button from booking with a stale price.
	 */
	private JSONObject jsonCourtPriceInfo;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ln_court_detail);
		if(getIntent().hasExtra(EXTRA_ID)){
			id = getIntent().getStringExtra(EXTRA_ID);
		}
		if(getIntent().hasExtra(EXTRA_DETAIL)){
			String text = getIntent().getStringExtra(EXTRA_DETAIL);
			try {
				jsonCourtDetail = new JSONObject(text);
			} catch (JSONException e) {
				// A parse failure only logs, leaving jsonCourtDetail null.
				e.printStackTrace();
			}
		}
		// initView must run first because initData and initListener use the views and the popup it
		// creates.
		initView();
		initData();
		initListener();
		configLeftButton(true, 0);
		setTitle("球场预订");
		// Set before getData so the first query prices the hour a day from now; at 09:20 that is
		// the next day's 09:00:00 once formatted.
		bookingTimeMillis = new Date().getTime() + timeOneDay;
		getData();
	}
	
	@Override
	protected void initView() {
		super.initView();
		ivBanner = (ImageView) findViewById(R.id.iv_banner);
		tv1 = (TextView) findViewById(R.id.tv1);
		tv2 = (TextView) findViewById(R.id.tv2);
		tv3 = (TextView) findViewById(R.id.tv3);
		tv4 = (TextView) findViewById(R.id.tv4);
		tv5 = (TextView) findViewById(R.id.tv5);
		btn = (Button) findViewById(R.id.btn_sure);
		// The popup layout is inflated without a parent, so the pickers are looked up in viewPop
		// rather than in the activity layout.
		viewPop = LayoutInflater.from(context).inflate(R.layout.ln_date_time_picker_layout, null);
		datePicker = (DatePicker) viewPop.findViewById(R.id.datepicker);
		timePicker = (TimePicker) viewPop.findViewById(R.id.timepicker);
		// A 24-hour picker makes getCurrentHour return 0–23, matching the HH field parsed in the
		// done handler.
		timePicker.setIs24HourView(true);
		pop = new BasePop(context);
		pop.setFocusable(true);
		pop.setView(viewPop);
		
	}
	
	@Override
	protected void initData() {
		super.initData();
		// Banner height is half the screen width, giving a 2:1 image area.
		ivBanner.getLayoutParams().height = getResources().getDisplayMetrics().widthPixels/2;
		if(jsonCourtDetail != null){
			new ImageDownloader().download(CommonUtil.getJsonUrl(jsonCourtDetail, "coverImg"), ivBanner);
			try {
				tv1.setText(jsonCourtDetail.getString("o_name"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
	}
	
	@Override
	protected void initListener() {
		super.initListener();
		
		btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Both objects are needed: the dialog and order read money from the price info and
				// o_id and o_name from the court detail.
				if(jsonCourtDetail != null && jsonCourtPriceInfo != null){
					// 预定球场
					if(jsonCourtDetail != null && jsonCourtDetail.has("o_id")){
						// If a key is missing the message stays empty but the dialog still shows.
						String str = "";
						try {
							str = "预订金额："+jsonCourtPriceInfo.getString("money")+"元\n预订时间："+formate.format(new Date(bookingTimeMillis))+"\n预订场地："+jsonCourtDetail.getString("o_name");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						new AlertDialog.Builder(context).setTitle("您确定要预订该场地吗？")
						.setMessage(str)
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The order is only sent from the positive button; the negative
								// button has no listener and just closes the dialog.
								bookingAction();
							}
						})
						.setNegativeButton("取消", null)
						.show();
					}
					else{
						MyToast.makeText(context, "球场信息不全，无法获取信息", Toast.LENGTH_SHORT);
					}
					
				}
				else{
					// Also reached when the price query failed or a new time was picked and its
					// prices have not arrived yet.
					MyToast.makeText(context, "请先选择预订时间", Toast.LENGTH_SHORT);
				}
			}
		});
		
		findViewById(R.id.rl_time).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				pop.showAtLocation((View) findViewById(R.id.root), Gravity.BOTTOM, 0, 0);
			}
		});
		
		viewPop.findViewById(R.id.btnDone).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// DatePicker months are 0-based, hence the +1; month index 2, hour 9 and minute 5
				// give "3月…9时5分00秒", and the unpadded numbers still parse because each field is
				// followed by a non-digit.
				String str = new StringBuilder().append(datePicker.getYear()).append("年").append(datePicker.getMonth()+1).append("月").append(datePicker.getDayOfMonth()).append("日")
				.append(timePicker.getCurrentHour()).append("时").append(timePicker.getCurrentMinute()).append("分").append("00秒").toString();
				Log.i("info", ""+str);
				SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日HH时mm分ss秒");
				try {
					long time = format.parse(str).getTime();
					// the order is booked at the start of the chosen hour, so that is what must be 24 hours ahead
					if(formate.parse(formate.format(new Date(time))).getTime() < new Date().getTime()+timeOneDay){
						MyToast.makeText(context, "只能预定24小时之后的场地，请重新选择预定时间", Toast.LENGTH_SHORT);
						return;
					}
					// The untruncated time is stored; every place that uses it formats it through
					// formate.
					bookingTimeMillis = time;
					// the price quoted belongs to the previous time until the new one arrives
					jsonCourtPriceInfo = null;
					getData();
					// The popup only closes on an accepted time, so after a rejection or a parse
					// failure it stays open for another pick.
					if(pop.isShowing()){
						pop.dismiss();
					}
				} catch (ParseException e) {
					e.printStackTrace();
				}
				Log.i("info", str);
			}
		});
	}
	
	/**
	 * Created on the main thread, so price replies are handled on the UI thread; the loading
	 * indicator is stopped for every reply.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			stopLoading();
			if(msg.what == HttpClient.WHAT_SUCCESS){
				try {
					JSONObject json = new JSONObject(msg.obj.toString());
					// A missing or non-zero errorCode shows the server message and leaves
					// jsonCourtPriceInfo as it was, which is null after a new pick.
					if(json.has("errorCode")&&json.getInt("errorCode")==0){
						jsonCourtPriceInfo = json.getJSONObject("value");
						MyToast.makeText(context, "获取预订信息成功", Toast.LENGTH_SHORT);
						tv2.setText("您的预订价格："+jsonCourtPriceInfo.getString("money")+"元");
						tv3.setText("全日卡会员的预订价格："+jsonCourtPriceInfo.getString("goldMoney")+"元");
						tv4.setText("平日卡会员的预订价格："+jsonCourtPriceInfo.getString("silverMoney")+"元");
						// tv5 shows the hour that was priced, truncated as it was sent.
						tv5.setText("选取预订的日期时间："+formate.format(new Date(bookingTimeMillis)));
					}
					else{
						MyToast.makeText(context, json.getString("message"), Toast.LENGTH_SHORT);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			else{
				getDataFailed("获取预订信息失败");
			}
		}
	};
	
	/**
	 * Only called from the confirmation dialog, which requires both JSON objects to be non-null;
	 * memberId comes from the logged-in user held in YourLifeApplication.userTokenInfo.
	 */
	private void bookingAction(){
		String courtId = "";
		String memberId = "";
		try {
			courtId = jsonCourtDetail.getString("o_id");
			memberId = YourLifeApplication.userTokenInfo.getString("id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		HashMap<String, Object> param = new HashMap<String, Object>();
		param.put("courtId", courtId);
		param.put("memberId", memberId);
		try {
			param.put("money", jsonCourtPriceInfo.getString("money"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		param.put("orderTime", formate.format(new Date(bookingTimeMillis)));
		startLoading();
		HttpClient.getInstance().sendAsynRequest("http://api.golfbooking.example:6150/api/advance/addOrder", HttpMethod.POST, param, new Handler(){
			public void handleMessage(android.os.Message msg) {
				super.handleMessage(msg);
				stopLoading();
				if(msg.what == HttpClient.WHAT_SUCCESS){
					try {
						JSONObject json = new JSONObject(msg.obj.toString());
						if(json.has("errorCode")&&json.getInt("errorCode")==0){
							// 预定成功
							MyToast.makeText(context, "预订成功", Toast.LENGTH_SHORT);
							Intent intent = new Intent(context, LNBookingListActivity.class);
							// finish runs before startActivity so this screen leaves the back
							// stack, and back from the booking list does not return here.
							finish();
							startActivity(intent);
						}
						else{
							MyToast.makeText(context, json.getString("message"), Toast.LENGTH_SHORT);
							// When the failure message contains the insufficient-balance phrase,
							// the recharge screen is opened on top of this one.
							if(json.getString("message").contains("余额不足")){
								Intent intent = new Intent(context, LNChargeActivity.class);
								startActivity(intent);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				else{
					getDataFailed("预订球场失败");
				}
			}
		});
	}
	
	private void getData(){
		String courtId = "";
		String memberId = "";
		// A user must be logged in; without one the screen closes immediately, before any request
		// is sent.
		if(YourLifeApplication.userTokenInfo == null){
			MyToast.makeText(context, "请先登录", Toast.LENGTH_SHORT);
			finish();
			return;
		}
		if(jsonCourtDetail != null && jsonCourtDetail.has("o_id")){
			try {
				courtId = jsonCourtDetail.getString("o_id");
				memberId = YourLifeApplication.userTokenInfo.getString("id");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			HashMap<String, Object> param = new HashMap<String, Object>();
			// The price query sends the court id under o_id, whereas the order sends it under
			// courtId.
			param.put("o_id", courtId);
			param.put("memberId", memberId);
			param.put("advanceTime", formate.format(new Date(bookingTimeMillis)));
			startLoading();
			HttpClient.getInstance().sendAsynRequest("http://api.golfbooking.example:6150/api/advance/querySiteTime", HttpMethod.POST, param, handler);
			
		}
		else{
			MyToast.makeText(context, "球场信息不全，无法获取信息", Toast.LENGTH_SHORT);
		}
		
	}
	
}
