/*
 * Shows one coupon package. onCreate reads the coupon id, prepares the image downloader and the
 * reserve button, then fetches the package JSON. The reply handler stores it in couponDetail and
 * setData fills the header image, title and prices. setData then builds three optional sections,
 * each only when its array is present and non-empty: purchase notices as one HTML text, related
 * coupons as tappable rows, and pack items as rows. Tapping a related coupon opens another copy of
 * this screen for that id, and reserving passes the package id, name and shop id to the order
 * screen.
 */
package com.zalvevo.golf.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvevo.golf.Constants;
import com.zalvevo.golf.R;
import com.zalvevo.golf.util.CommonUtil;
import com.zalvevo.golf.util.HttpClient;
import com.zalvevo.golf.util.ImageDownloader;
import com.zalvevo.golf.view.MyToast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopCouponActivity extends BaseActivity {
	public static final String EXTRA_COUPON_ID = "EXTRA_COUPON_ID";// COUPON_ID
	/**
	 * Stays "1" without EXTRA_COUPON_ID; it is used for the request, the picture library and the
	 * order intent.
	 */
	private String couponID = "1";// COUPON_ID
	/**
	 * Null until a reply parses; setData returns early on null and the dial branch checks it.
	 */
	private JSONObject couponDetail;

	// 4个主要显示内容
	private LinearLayout llContentWrap;// 主体信息,control-1
	private JSONArray coupons;// 相关活动,control-2
	private JSONArray packList;// 打包信息,control-3
	private JSONArray noticeList;// 购买须知

	/**
	 * Put into each notice title's HTML font tag.
	 */
	private static final String noticeTitleColor = "#505050";// 须知标题颜色

	private ImageView ivImage;// 套餐图片
	private LinearLayout llcouponDetailCouponWrap;// 相关优惠
	private LinearLayout llCouponDetailCouponInfoWrap;// 打包信息

	private MyClick click;

	private ImageDownloader idl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.coupon_detail);
		if (getIntent().hasExtra(EXTRA_COUPON_ID))
			couponID = getIntent().getStringExtra(EXTRA_COUPON_ID);
		initView();
		initData();
		initListener();
		configLeftButton(true, 0);
		setTitle("套餐详情");
		getData();
	}

	@Override
	protected void initView() {
		super.initView();
		ivImage = (ImageView) findViewById(R.id.iv_coupon_image);
		llContentWrap = (LinearLayout) findViewById(R.id.ll_content_wrap);
		llcouponDetailCouponWrap = (LinearLayout) findViewById(R.id.ll_shop_detail_coupon_wrap);
		llCouponDetailCouponInfoWrap = (LinearLayout) findViewById(R.id.ll_coupon_detail_coupon_info_wrap);
	}

	@Override
	protected void initData() {
		super.initData();
		idl = new ImageDownloader();
		// Downloaded pictures are kept under Constants.PATH_PIC.
		idl.setStorageDirectory(Constants.PATH_PIC);

	}

	@Override
	protected void initListener() {
		super.initListener();
		click = new MyClick();
		// Only the reserve button is given the shared MyClick listener.
		findViewById(R.id.btn_coupon_reservation).setOnClickListener(click);// 立即预订
	}

	private void getData() {
		startLoading();
		HttpClient.getInstance().sendAsynRequest(
				"http://api.server.example:6150/api/json/shop/findCouponById/" + couponID, new Handler() {
			@Override
			public void handleMessage(android.os.Message msg) {
				super.handleMessage(msg);
				// The loading overlay closes whether or not the request succeeded.
				stopLoading();
				if (msg.what == HttpClient.WHAT_SUCCESS) {
					try {
						couponDetail = new JSONObject(msg.obj.toString());
						setData();
						// The content wrapper is shown only once the reply has parsed as JSON.
						llContentWrap.setVisibility(View.VISIBLE);
					} catch (JSONException e) {
						e.printStackTrace();
						MyToast.makeText(context, "获取商家信息失败", Toast.LENGTH_SHORT);
					}
				} else {
					MyToast.makeText(context, "获取商家信息失败", Toast.LENGTH_SHORT);
				}
			}
		});
	}

	private void setData() {
		if (couponDetail == null)
			return;
		// 图片
		FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) ivImage.getLayoutParams();
		// The cast needs the image's parent to be a FrameLayout. The height is set to half the
		// screen width, so a 1080-pixel-wide screen gives a 540-pixel-tall image.
		p.height = getResources().getDisplayMetrics().widthPixels / 2;
		ivImage.setLayoutParams(p);
		String title = CommonUtil.getJsonString(couponDetail, "name");
		// An empty name falls back to the same generic title that onCreate set.
		if (title.length() <= 0)
			title = "套餐详情";
		setTitle(title);
		idl.download(CommonUtil.getJsonString(couponDetail, "photo"), ivImage);

		ivImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the picture library with the coupon id and EXTRA_IS_SHOP set to false.
				startActivity(new Intent(context, PictureLibraryActivity.class).putExtra(
						"EXTRA_ID", couponID).putExtra("EXTRA_IS_SHOP",
						false));
			}
		});

		// 人均
		((TextView) findViewById(R.id.tv_detail_coupon_capita1)).setText(CommonUtil.getJsonString(couponDetail,
				"now_price")
				+ "元");
		((TextView) findViewById(R.id.tv_detail_coupon_capita2)).setText(CommonUtil.getJsonString(couponDetail,
				"origin_price")
				+ "元");

		// 购买须知
		try {
			// Each section has its own try, so a missing array, for which getJSONArray throws,
			// skips only that section; an empty array leaves that section's views as the layout
			// has them.
			noticeList = couponDetail.getJSONArray("noticeList");
			if (noticeList.length() > 0) {
				configNoticeList();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// 相关优惠
		try {
			coupons = couponDetail.getJSONArray("coupons");
			if (coupons.length() > 0) {
				configCoupons();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// 打包信息
		try {
			packList = couponDetail.getJSONArray("packList");
			if (packList.length() > 0) {
				configPackList();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds one HTML string. Each notice is a coloured title with a full-width colon, a line
	 * break, then a bulleted content line, and notices are separated by a blank line except after
	 * the last. Two notices give roughly title1：<br>● c1<br><br>title2：<br>● c2 inside font tags.
	 * An entry that is not an object is skipped by its catch.
	 */
	private void configNoticeList() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < noticeList.length(); i++) {
			try {
				JSONObject json = noticeList.getJSONObject(i);
				sb.append("<font color=").append(noticeTitleColor).append(">");
				sb.append(CommonUtil.getJsonString(json, "title")).append("：").append("</font>");
				sb.append("<br>");
				sb.append("● " + CommonUtil.getJsonString(json, "content"));
				if (i != noticeList.length() - 1)
					sb.append("<br>").append("<br>");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		((TextView) findViewById(R.id.tv_coupon_notice)).setText(Html.fromHtml(sb.toString()));
	}

	/**
	 * Clears the wrapper, then adds one row per pack item with its name, count and price. The
	 * remark line below is filled here too, so it stays empty when packList is missing or empty.
	 */
	private void configPackList() {
		llCouponDetailCouponInfoWrap.removeAllViews();
		for (int i = 0; i < packList.length(); i++) {
			try {
				JSONObject json = packList.getJSONObject(i);
				// Inflated with no parent, so the layout params on the row's root in the XML are
				// not applied when it is added.
				View view = LayoutInflater.from(context).inflate(R.layout.coupon_detail_coupon_item, null);
				((TextView) view.findViewById(R.id.tv1)).setText(CommonUtil.getJsonString(json, "name"));
				((TextView) view.findViewById(R.id.tv2)).setText(CommonUtil.getJsonString(json, "count") + "次");
				((TextView) view.findViewById(R.id.tv3)).setText(CommonUtil.getJsonString(json, "price") + "元");
				llCouponDetailCouponInfoWrap.addView(view);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		((TextView) findViewById(R.id.tv_coupon_detail_remark)).setText("● "
				+ CommonUtil.getJsonString(couponDetail, "remark"));
	}

	/**
	 * control-2
	 */
	private void configCoupons() {
		// Clears the wrapper, then adds one row per related coupon with its picture, name,
		// summary, sales count and both prices.
		llcouponDetailCouponWrap.removeAllViews();
		for (int i = 0; i < coupons.length(); i++) {
			try {
				JSONObject json = coupons.getJSONObject(i);
				View view = LayoutInflater.from(context).inflate(R.layout.shop_detail_coupon_item, null);
				// The coupon's id is stored as the row's tag for the click listener to read back;
				// a missing or non-integer id throws and that row is skipped.
				view.findViewById(R.id.ll).setTag(json.getInt("id"));
				view.findViewById(R.id.ll).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The tag is an Integer; appending an empty string turns it into the
						// String that onCreate reads for EXTRA_COUPON_ID.
						startActivity(new Intent(context, ShopCouponActivity.class).putExtra(EXTRA_COUPON_ID, v.getTag()
								+ ""));
					}
				});
				idl.download(CommonUtil.getJsonString(json, "photo"), (ImageView) view.findViewById(R.id.iv_detail_image));
				((TextView) view.findViewById(R.id.tv_detail_coupon_name))
						.setText("" + CommonUtil.getJsonString(json, "name"));
				((TextView) view.findViewById(R.id.tv_detail_coupon_summary)).setText("" + CommonUtil.getJsonString(json, "summary"));

				((TextView) view.findViewById(R.id.tv_detail_coupon_sale)).setText("已售 "
						+ CommonUtil.getJsonString(json, "sell_count"));
				((TextView) view.findViewById(R.id.tv_detail_coupon_capita1)).setText(CommonUtil.getJsonString(json,
						"now_price")
						+ "元");
				((TextView) view.findViewById(R.id.tv_detail_coupon_capita2)).setText(CommonUtil.getJsonString(json,
						"origin_price")
						+ "元");
				llcouponDetailCouponWrap.addView(view);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Handles clicks by view id. Reserving reads name and shop_id from couponDetail. The dial case
	 * opens the dialer with the mobile number filled in, without placing the call, and shows a
	 * toast when couponDetail or its mobile key is missing.
	 */
	private class MyClick implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_coupon_reservation: {
				// 预订
				startActivity(new Intent(context, MakeOrderActivity.class)
						.putExtra("EXTRA_ID", couponID)
						.putExtra("EXTRA_NAME", CommonUtil.getJsonString(couponDetail,"name"))
						.putExtra("EXTRA_SHOP_ID", CommonUtil.getJsonString(couponDetail,"shop_id")));
				break;
			}
			case R.id.rl_shop_detail_dial: {
				// 拨打电话
				if (couponDetail == null || !couponDetail.has("mobile")) {
					MyToast.makeText(context, "无法拨打电话", Toast.LENGTH_SHORT);
				} else {
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_DIAL);
					intent.setData(Uri.parse("tel:" + CommonUtil.getJsonString(couponDetail, "mobile")));
					startActivity(intent);
				}
				break;
			}

			default:
				break;
			}

		}
	}

}
