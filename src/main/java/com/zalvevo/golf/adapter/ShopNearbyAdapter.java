/*
 * Backs a shop list with a JSON array, one row per element, and reuses each inflated row through a
 * holder kept in the view's tag. Each row shows the shop's photo, name, booking count, address,
 * area, a distance text and five star icons. Tapping a row records the shop in local preferences
 * the first time it is opened (an ID list, a counter and the shop JSON under a numbered key), then
 * opens the detail screen with the shop ID. changeData swaps the array and refreshes the list.
 */
package com.zalvevo.golf.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvevo.golf.Constants;
import com.zalvevo.golf.R;
import com.zalvevo.golf.ui.ShopDetailActivity;
import com.zalvevo.golf.util.CommonUtil;
import com.zalvevo.golf.util.ImageDownloader;
import com.zalvevo.golf.util.LocalPrefrence;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopNearbyAdapter extends BaseAdapter {
	private JSONArray data;
	private Context context;

	private ImageDownloader idl;

	/**
	 * Holds the row's subviews so findViewById runs only when a row is first inflated, not on
	 * every rebind.
	 */
	private class ViewHolder {
		ImageView iv;
		View view;
		TextView tvName;
		TextView tvCount;
		TextView tvAddress;
		TextView tvArea;
		TextView tvDistance;
		LinearLayout llStarWrap;
	}

	public void changeData(JSONArray data) {
		setData(data);
		notifyDataSetChanged();
	}

	/**
	 * Replaces null with an empty array so getCount and getView can use the array without a null
	 * check.
	 */
	private void setData(JSONArray data) {
		if (data != null) {
			this.data = data;
		} else {
			this.data = new JSONArray();
		}
	}

	/**
	 * One downloader serves every row, and its storage directory is set before any download can
	 * start.
	 */
	public ShopNearbyAdapter(Context context, JSONArray list) {
		this.context = context;
		setData(list);

		idl = new ImageDownloader();
		idl.setStorageDirectory(Constants.PATH_PIC);
	}

	/**
	 * Stores the array as given, without the null replacement or the refresh that changeData does.
	 */
	public void setDataSource(JSONArray list) {
		this.data = list;
	}

	@Override
	public int getCount() {
		return data.length();
	}

	/**
	 * A missing index or a non-object element gives an empty JSONObject instead of an exception.
	 */
	@Override
	public Object getItem(int index) {
		JSONObject jsonObject;
		try {
			jsonObject = data.getJSONObject(index);
		} catch (JSONException e) {
			e.printStackTrace();
			jsonObject = new JSONObject();
		}
		return jsonObject;
	}

	@Override
	public long getItemId(int index) {
		return index;
	}

	@Override
	public View getView(int index, View view, ViewGroup parent) {
		ViewHolder vh;

		// A null view means nothing can be reused, so the row is inflated and its subviews are
		// looked up once.
		if (view == null) {
			view = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.shop_nearby_list_item, null);

			vh = new ViewHolder();
			vh.iv = (ImageView) view.findViewById(R.id.iv_detail_image);
			vh.view = view.findViewById(R.id.rl);
			vh.tvName = (TextView) view.findViewById(R.id.tv_detail_name);
			vh.tvCount = (TextView) view
					.findViewById(R.id.tv_shop_nearby_count);
			vh.tvAddress = (TextView) view
					.findViewById(R.id.tv_shop_nearby_address);
			vh.tvArea = (TextView) view.findViewById(R.id.tv_shop_nearby_area);
			vh.tvDistance = (TextView) view
					.findViewById(R.id.tv_shop_nearby_distance);
			vh.llStarWrap = (LinearLayout) view
					.findViewById(R.id.ll_shop_nearby_star_wrap);

			view.setTag(vh);
		} else {
			vh = (ViewHolder) view.getTag();
		}

		try {
			final JSONObject json = data.getJSONObject(index);
			// The image view may belong to a reused row, so each bind starts a download for this
			// row's photo.
			idl.download(CommonUtil.getJsonUrl(json, "photo"), vh.iv);

			vh.tvName.setText(CommonUtil.getJsonString(json, "name"));
			vh.tvCount.setText("已预约"
					+ CommonUtil.getJsonString(json, "booking_count") + "人");
			vh.tvAddress.setText(CommonUtil.getJsonString(json, "address"));
			// Distance is treated as metres. For example, 2500 shows "2km" (truncated, not
			// rounded), 350.7 shows "350m", and anything under 0.1, missing or not a number shows
			// the unknown-distance text.
			String distance = CommonUtil.getJsonString(json, "distance");
			float dis = (float) CommonUtil.getJsonDouble(json, "distance");
			if (dis >= 1000) {
				distance = (int) (dis / 1000f) + "km";
			} else if (dis < 0.1) {
				distance = "未知距离";
			} else {
				distance = (int) dis + "m";
			}
			vh.tvDistance.setText(distance);
			vh.tvArea.setText(CommonUtil.getJsonString(json, "area"));

			final double star = CommonUtil.getJsonDouble(json, "star");

			// Reused rows still hold the icons from their previous bind, and without this clear
			// the stars would pile up.
			vh.llStarWrap.removeAllViews();
			// For i from 1 to 5 the icon is full when i <= star, half when star lies between i -
			// 0.5 and i, and empty otherwise. For example, 3.7 gives three full, one half and one
			// empty, while 3.4 gives three full and two empty because 4 - 3.4 = 0.6.
			for (int i = 1; i < 6; i++) {
				ImageView iv = new ImageView(context);
				iv.setPadding(0, 0, 2, 0);
				iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
				if (i <= star) {
					iv.setImageResource(R.drawable.star_small_all);
				} else if (i - star < 0.5 && star < i) {
					iv.setImageResource(R.drawable.star_small_half);
				} else {
					iv.setImageResource(R.drawable.star_small_none);
				}
				vh.llStarWrap.addView(iv);
			}

			// The listener is set again on each bind so that a reused row's click uses this row's
			// json.
			vh.view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// KEY_HISTORY_SHOP_ID holds comma-terminated shop IDs, for example "12,34,".
					// alreadyListed becomes true when this shop is already listed.
					boolean alreadyListed = false;
					String shopID = CommonUtil.getJsonString(json, "id");
					String shopIDCache = LocalPrefrence.getValueWithKey(
							context, "KEY_HISTORY_SHOP_ID");
					if (shopIDCache.length() == 0) {
						LocalPrefrence.setValueWithKey(
								context,
								"KEY_HISTORY_SHOP_ID",
								shopID + ",");
					} else {
						// Trailing empty strings are dropped by split, so "12,34," gives
						// ["12","34"].
						String[] ids = shopIDCache.split(",");
						if (ids.length > 0) {
							for (int i = 0; i < ids.length; i++) {
								if (ids[i].equals(shopID)) {
									alreadyListed = true;
									break;
								}
							}
							if (!alreadyListed) {
								LocalPrefrence.setValueWithKey(
										context,
										"KEY_HISTORY_SHOP_ID",
										shopIDCache + shopID + ",");
							}
						}
					}
					
					// Only a shop not yet listed adds a history entry. For example, a stored count
					// of "2" becomes "3" and the shop JSON is saved under "KEY_HISTORY3".
					if (!alreadyListed) {
						String count = LocalPrefrence.getValueWithKey(context,
								"KEY_HISTORY_COUNT");
						if (count.length() == 0) {
							count = "1";
						} else {
							count = (Integer.parseInt(count) + 1) + "";
						}
						LocalPrefrence.setValueWithKey(
								context,
								"KEY_HISTORY_COUNT",
								count);
						LocalPrefrence.setValueWithKey(
								context,
								"KEY_HISTORY" + count,
								json.toString());
					}
					
					// The transition call casts the adapter's context, so that context must be an
					// Activity.
					context.startActivity(new Intent(context,
							ShopDetailActivity.class).putExtra(
							"EXTRA_SHOP_ID",
							CommonUtil.getJsonString(json, "id")));
					((Activity) context).overridePendingTransition(
							R.anim.right_in, R.anim.left_out);
				}
			});

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return view;
	}

}
