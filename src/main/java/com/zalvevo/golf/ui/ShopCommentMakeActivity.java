/*
 * Lets the user write a comment with a half-star rating, or a report, about one shop and submit
 * it. onCreate reads the shop id and the type extra (1, the default, means comment; any other
 * value hides the star row). Touches on the star strip go through configStar, which redraws the
 * five stars and stores the rating in starValue. The right button checks the input, builds a JSON
 * body whose fields depend on type and posts it. On code 0 it sets the shared update flag, so the
 * comment list reloads on return, and it closes the screen half a second later.
 */
package com.zalvevo.golf.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zalvevo.golf.R;
import com.zalvevo.golf.util.HttpClient;
import com.zalvevo.golf.util.LocalPrefrence;
import com.zalvevo.golf.view.MyToast;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ShopCommentMakeActivity extends BaseActivity {
	public static final String EXTRA_ID = "EXTRA_ID";// ID
	public static final String EXTRA_TYPE = "EXTRA_TYPE";// 1表示评论 否则为举报

	private String shopID = "1";// 商家ID
	private LinearLayout ll;
	private ArrayList<ImageView> ivs = new ArrayList<ImageView>();
	private int type; // 1表示评论 否则为举报
	/**
	 * Rating that is sent, in steps of 0.5; it stays 5 until the user touches the stars.
	 */
	private float starValue = 5;
	private EditText etInput;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getIntent().hasExtra(EXTRA_ID))
			shopID = getIntent().getStringExtra(EXTRA_ID);
		// Must be read before initView, which hides the star row when type is not 1.
		type = getIntent().getIntExtra(EXTRA_TYPE, 1);
		setContentView(R.layout.shop_comment_make);
		initView();
		initData();
		initListener();
		setTitle(type == 1 ? "评论商家" : "举报商家");
		configLeftTextView(true, "取消");
		configRightTextView(true, "提交");
	}

	@Override
	protected void initView() {
		super.initView();
		ll = (LinearLayout) findViewById(R.id.ll_shop_comment_make_star_wrap);
		ivs.add((ImageView) findViewById(R.id.iv1));
		ivs.add((ImageView) findViewById(R.id.iv2));
		ivs.add((ImageView) findViewById(R.id.iv3));
		ivs.add((ImageView) findViewById(R.id.iv4));
		ivs.add((ImageView) findViewById(R.id.iv5));
		if (type != 1) {
			findViewById(R.id.rl_star_wrap).setVisibility(View.GONE);
		}
		etInput = (EditText) findViewById(R.id.et_input);
	}

	@Override
	protected void initData() {
		super.initData();
	}

	@Override
	protected void initListener() {
		super.initListener();
		ll.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int width = v.getWidth();
				Log.i("info", "width = " + width);
				// Both down and move update the rating, so dragging follows the finger; returning
				// true on down keeps the later move events coming to this listener.
				if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
					float x = event.getX();
					// Maps the touch x across the strip's width onto 0 to 5; for example x = 300
					// on a 400-pixel strip gives 3.75.
					float star = 5 * x / width;
					configStar(star);
					return true;
				}
				return false;
			}
		});
	}

	/**
	 * Star i (0-based) is full when star is above i+1, half when it is at least i+0.5, otherwise
	 * empty, and starValue ends at the last filled step. Tracing 3.75: stars 1 to 3 are full, star
	 * 4 is half (3.75 ≥ 3.5) and star 5 is empty, so starValue is 3.5. Exactly 3 gives two full
	 * stars and a half, 2.5, and a touch below 0.5 leaves starValue 0.
	 */
	private void configStar(float star) {
		starValue = 0;
		for (int i = 0; i < ivs.size(); i++) {
			if (star > i + 1) {
				ivs.get(i).setImageResource(R.drawable.star_all);
				starValue = i + 1;
			} else if (star >= i + 0.5) {
				ivs.get(i).setImageResource(R.drawable.star_half);
				starValue = i + 0.5f;
			} else {
				ivs.get(i).setImageResource(R.drawable.star_none);
			}
		}
	}

	@Override
	protected void rightEvent() {
		super.rightEvent();
		if (checkLogin()) {
			needLogin();
		} else if (etInput.getText().toString().trim().length() < 1) {
			MyToast.makeText(context, "请输入" + (type == 1 ? "评论" : "举报") + "内容", Toast.LENGTH_SHORT);
		} else {
			HashMap<String, Object> params = new HashMap<String, Object>();
			JSONObject json = new JSONObject();
			try {
				// A comment sends content, the rating, type 1 and the shop as parent_id; type 2
				// sends only content and shop_id.
				if (type == 1) {
					json.put("content", etInput.getText().toString());
					json.put("star", starValue);
					json.put("type", 1);
					json.put("parent_id", shopID);
				} else if (type == 2) {
					json.put("content", etInput.getText().toString());
					json.put("shop_id", shopID);
				}
				Log.i("info", "" + json.toString());
				params.put(null, json.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			startLoading();
			HttpClient.getInstance().sendAsynRequest(
					"http://api.server.example:6150/api/json/interactive/" + (type == 1 ? "makeComment" : "makeReport"),
					HttpClient.HttpMethod.POST, params,
					new Handler() {
						@Override
						public void handleMessage(android.os.Message msg) {
							super.handleMessage(msg);
							stopLoading();
							if (msg.what == HttpClient.WHAT_SUCCESS) {
								try {
									JSONObject json = new JSONObject(msg.obj.toString());
									if (json != null && json.has("code") && json.getInt("code") == 0) {
										// The comment list's onResume reads this flag and restarts
										// paging from page 1.
										LocalPrefrence.setBoolWithKey(context,
												"KEY_BOOL_NEED_UPDATE_SHOP", true);
										MyToast.makeText(context, (type == 1 ? "评论" : "举报") + "成功", Toast.LENGTH_SHORT);
										// The screen closes 500 ms after the success toast with
										// RESULT_OK; the return skips the failure toast below.
										postDelayed(new Runnable() {
											@Override
											public void run() {
												ShopCommentMakeActivity.this.setResult(RESULT_OK);
												ShopCommentMakeActivity.this.finish();
											}
										}, 500);
										return;
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
							// Reached on a failed request, a reply that does not parse, or any
							// code other than 0.
							MyToast.makeText(context, "操作失败", Toast.LENGTH_SHORT);
						};
					});
		}
	}
}
