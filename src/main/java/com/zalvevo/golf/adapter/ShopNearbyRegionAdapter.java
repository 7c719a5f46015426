/*
 * Shows a JSON array of type objects as one name per row for the map filter popup, with a view
 * holder so a recycled row rebinds only its text. changeData replaces the array and redraws, and
 * getItem returns null rather than throwing for an entry that is not an object.
 */
package com.zalvevo.golf.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalvevo.golf.R;
import com.zalvevo.golf.util.CommonUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * List adapter for the type lists of the map's filter popup: the name of each type.
 */
public class ShopNearbyRegionAdapter extends BaseAdapter {
	private JSONArray data;
	private Context context;

	public ShopNearbyRegionAdapter(Context context, JSONArray data) {
		this.context = context;
		setData(data);
	}

	public void changeData(JSONArray data) {
		setData(data);
		notifyDataSetChanged();
	}

	/**
	 * The screen builds the adapter before the data is loaded; null becomes an empty array.
	 */
	private void setData(JSONArray data) {
		if (data != null) {
			// Kept by reference, so changes to the caller's array show after the next
			// notifyDataSetChanged.
			this.data = data;
		} else {
			this.data = new JSONArray();
		}
	}

	@Override
	public int getCount() {
		return data.length();
	}

	@Override
	public Object getItem(int position) {
		// optJSONObject returns null for an index out of range or an entry that is not an object.
		return data.optJSONObject(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			// Inflated with the constructor's context and no parent, so the item root's layout
			// params are not applied.
			convertView = LayoutInflater.from(context).inflate(R.layout.shop_nearby_region_city_list_item, null);
			holder = new ViewHolder();
			holder.tv = (TextView) convertView.findViewById(R.id.tv);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		try {
			// An entry that is not an object throws here, and the row keeps the text of the
			// recycled view.
			JSONObject json = data.getJSONObject(position);
			holder.tv.setText(CommonUtil.getJsonString(json, "name"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return convertView;
	}

	private class ViewHolder {
		TextView tv;
	}
}
