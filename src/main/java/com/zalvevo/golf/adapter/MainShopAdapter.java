/*
 * Lists shops two to a row: row n binds shops 2n and 2n+1, and each half opens ShopDetailActivity
 * with that shop's shop_id. Image height is worked out once from the screen width in the
 * constructor and applied when a row is inflated. The data array is swapped by changeData, which
 * also redraws, or by setDataSource, which does not. save keeps a browsing history of shops in
 * LocalPrefrence, using a comma-separated id list and numbered JSON entries.
 */
package com.zalvevo.golf.adapter;

import android.content.Context;
import android.content.Intent;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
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

/**
 * Grid-like adapter that puts two shops side by side in each list row.
 */
public class MainShopAdapter extends BaseAdapter {
	/*
	 * data
	 */
	private JSONArray data;

	/**
	 * setData is used so a null array becomes an empty one before the redraw.
	 */
	public void changeData(JSONArray data) {
		setData(data);
		notifyDataSetChanged();
	}

	private void setData(JSONArray data) {
		if (data != null) {
			this.data = data;
		} else {
			this.data = new JSONArray();
		}
	}

	private Context context;
	private ImageDownloader idl;
	private int width;

	/**
	 * Must run setData before any getCount, because getCount reads data.length() with no null
	 * check.
	 */
	public MainShopAdapter(Context context, JSONArray list) {
		this.context = context;
		setData(list);
		
		//图片加载
		idl  = new ImageDownloader();
		idl.setStorageDirectory(Constants.PATH_PIC);
		
		// Read once, so a later rotation does not change the image height of rows already built.
		int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
		int _15dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, context.getResources().getDisplayMetrics());
		// Each image is as tall as three quarters of half the screen minus 15dp. For example, 1080
		// px wide at density 3 gives (1080-45)/2 = 517, then 517*3/4 = 387.
		width = (screenWidth - _15dp) / 2;
		// Multiplying before dividing keeps integer maths from giving 3/4 = 0.
		width = width * 3 / 4;
	}
	
	//自定义外部函数 设置数据集
	public void setDataSource(JSONArray list){
		// Unlike changeData this neither replaces null with an empty array nor redraws; the caller
		// must call notifyDataSetChanged itself.
		this.data = list;
	}
	
	// 每行显示两个商店
	public int getCount() {
		// Rounds up so an odd last shop still gets a row: 5 shops make 3 rows.
		return (data.length() + 1) / 2;
	}

	/**
	 * Looks up the shop at that exact index in data. A missing or non-object entry gives an empty
	 * JSONObject instead of an exception.
	 */
	public Object getItem(int position) {
		JSONObject jsonObject = null;
		try {
			jsonObject = data.getJSONObject(position);
		} catch (JSONException e) {
			e.printStackTrace();
			jsonObject = new JSONObject();
		}
		
		return jsonObject;
	}

	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.main_shop_item_2, null);
			holder = new ViewHolder();
			
			// ll1 and ll2 are the clickable halves of the row, one per shop.
			holder.ll1 = convertView.findViewById(R.id.ll1);
			holder.ll2 = convertView.findViewById(R.id.ll2);
			
			holder.iv1 = (ImageView) convertView.findViewById(R.id.image1);
			holder.iv2 = (ImageView) convertView.findViewById(R.id.image2);
			
			// Set only when the row is inflated; recycled rows keep it because width never changes
			// after the constructor.
			holder.iv1.getLayoutParams().height = width;
			holder.iv2.getLayoutParams().height = width;
			
			holder.tv1 = (TextView) convertView.findViewById(R.id.name1);
			holder.tv2 = (TextView) convertView.findViewById(R.id.name2);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		try {
			// Row n shows shops 2n and 2n+1.
			final JSONObject m1 = data.getJSONObject(2 * position);
			// Listeners are set again on every bind, so a recycled row opens the shop it now shows
			// and not the one it showed before.
			holder.ll1.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					try {
						context.startActivity(
								(new Intent(context, ShopDetailActivity.class))
								.putExtra("EXTRA_SHOP_ID", m1.getString("shop_id")));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
			// getString throws if photo or name is missing; the catch below then leaves the rest
			// of the row as the recycled view had it.
			idl.download(m1.getString("photo"), holder.iv1);
			holder.tv1.setText(m1.getString("name"));
			
			// With an odd count, the last row hides the second slot. INVISIBLE keeps its space, so
			// the first shop stays half-width.
			if (data.length() > 2 * position + 1) {
				// Set visible again because a recycled view may have been a hidden last row
				// before.
				holder.ll2.setVisibility(View.VISIBLE);
				final JSONObject m2 = data.getJSONObject(2 * position + 1);
				holder.ll2.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						try {
							context.startActivity(
									(new Intent(context, ShopDetailActivity.class))
									.putExtra("EXTRA_SHOP_ID", m2.getString("shop_id")));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
				idl.download(m2.getString("photo"), holder.iv2);
				holder.tv2.setText(m2.getString("name"));
			} else {
				holder.ll2.setVisibility(View.INVISIBLE);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return convertView;
	}
	
	/**
	 * Adds a shop to the browsing history. The shop's id is appended to the comma-separated list
	 * under KEY_HISTORY_SHOP_ID if it is not there yet. For a new id only, KEY_HISTORY_COUNT goes
	 * up by one and the shop JSON is stored under KEY_HISTORY plus that count, so the third new
	 * shop is stored as KEY_HISTORY3. The id is read from the id field, while clicks pass shop_id.
	 */
	private void save(JSONObject json) {
		String shopID = CommonUtil.getJsonString(json, "id");
		//记录浏览过的商店id；未记录过的商店，计数加1，并按计数缓存其json。
		String shopIDCache = LocalPrefrence.getValueWithKey(context,
				"KEY_HISTORY_SHOP_ID");
		boolean stored = false;
		// An empty value means no history yet. Every id is followed by a comma, so "a,b," splits
		// into [a, b] and the trailing empty string is dropped.
		if (shopIDCache.length() == 0) {
			LocalPrefrence.setValueWithKey(context, "KEY_HISTORY_SHOP_ID",
					shopID + ",");
		} else {
			String[] ids = shopIDCache.split(",");
			// A value made only of commas splits into an empty array. The id is then not appended,
			// but stored stays false, so the JSON is still counted and saved below.
			if (ids.length > 0) {
				// 遍历看是否在其中
				for (int i = 0; i < ids.length; i++) {
					if (ids[i].equals(shopID)) {
						stored = true;
						break;
					}
				}
				if (stored == false) {
					LocalPrefrence.setValueWithKey(context,
							"KEY_HISTORY_SHOP_ID", shopIDCache + shopID
									+ ",");
				}
			}
		}
		if (stored == false) {
			String count = LocalPrefrence.getValueWithKey(context,
					"KEY_HISTORY_COUNT");
			if (count.length() == 0) {
				count = 1 + "";
			} else {
				// The count is kept as text; parseInt throws NumberFormatException if the stored
				// value is not a number.
				count = Integer.parseInt(count) + 1 + "";

			}
			LocalPrefrence.setValueWithKey(context,
					"KEY_HISTORY_COUNT", count);
			LocalPrefrence.setValueWithKey(context, "KEY_HISTORY"
					+ count, json.toString());
		}
	}
	
	private class ViewHolder {
		View ll1;
		View ll2;
		
		ImageView iv1;
		ImageView iv2;
		TextView tv1;
		TextView tv2;
	}
	
}
