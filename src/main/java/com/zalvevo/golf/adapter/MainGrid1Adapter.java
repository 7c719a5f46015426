/*
 * Fills the home grid from a fixed list of local tile descriptions. Each item gives a label and a
 * bundled drawable, so unlike the other grids nothing is downloaded. The list is set once in the
 * constructor and there is no changeData.
 */
package com.zalvevo.golf.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvevo.golf.R;
import com.zalvevo.golf.util.CommonUtil;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Grid adapter for the home tiles: each item carries its label ("title") and its icon as a
 * drawable resource id ("id").
 */
public class MainGrid1Adapter extends BaseAdapter {
	private ArrayList<JSONObject> data;
	private Context context;

	public MainGrid1Adapter(ArrayList<JSONObject> data, Context context) {
		// Used as given, with no null check, so the caller must pass a non-null list before the
		// grid first calls getCount.
		this.data = data;
		this.context = context;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			// Inflated without a parent; the GridView decides the cell size.
			convertView = LayoutInflater.from(context).inflate(R.layout.main_grid_item_1, null);
			holder = new ViewHolder();
			holder.iv = (ImageView) convertView.findViewById(R.id.iv);
			holder.tv = (TextView) convertView.findViewById(R.id.tv);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		JSONObject json = data.get(position);
		// id holds a drawable resource id, so the icon comes from the app's resources rather than
		// the network.
		holder.iv.setImageResource(CommonUtil.getJsonInteger(json, "id"));
		holder.tv.setText(CommonUtil.getJsonString(json, "title"));
		return convertView;
	}

	private class ViewHolder {
		ImageView iv;
		TextView tv;
	}
}
