/*
 * Feeds the secretary guests grid from a list of guest JSON objects. Each recycled cell gets a
 * downloaded photo and two text lines for name and phone. One ImageDownloader per adapter, pointed
 * at the shared picture folder, fetches the photos; changeData swaps the list and redraws.
 */
package com.zalvevo.golf.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvevo.golf.Constants;
import com.zalvevo.golf.R;
import com.zalvevo.golf.util.CommonUtil;
import com.zalvevo.golf.util.ImageDownloader;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Grid adapter for the secretary service guests: photo, name and phone of each guest.
 */
public class LNMoreGridAdapter extends BaseAdapter {
	private ArrayList<JSONObject> data;
	private Context context;
	private ImageDownloader idl;

	public LNMoreGridAdapter(ArrayList<JSONObject> data, Context context) {
		this.context = context;
		setData(data);
		idl = new ImageDownloader();
		// Photos share Constants.PATH_PIC with the other grids' images.
		idl.setStorageDirectory(Constants.PATH_PIC);
	}

	public void changeData(ArrayList<JSONObject> data) {
		setData(data);
		notifyDataSetChanged();
	}

	/**
	 * The list is kept by reference (the screen refills the same list it passed in); null becomes
	 * an empty list.
	 */
	private void setData(ArrayList<JSONObject> data) {
		if (data != null) {
			this.data = data;
		} else {
			this.data = new ArrayList<JSONObject>();
		}
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		// A position past the list throws IndexOutOfBoundsException, because ArrayList.get checks
		// bounds.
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
			// Inflated without a parent, so the grid cell's size comes from the GridView, not from
			// the item root's params.
			convertView = LayoutInflater.from(context).inflate(R.layout.ln_more_grid_view_item, null);
			holder = new ViewHolder();
			holder.iv = (ImageView) convertView.findViewById(R.id.iv);
			holder.tv1 = (TextView) convertView.findViewById(R.id.tv1);
			holder.tv2 = (TextView) convertView.findViewById(R.id.tv2);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		JSONObject json = data.get(position);
		// Called on every bind, so a recycled cell's ImageView is given the photo of the guest it
		// now shows. The address comes through getJsonUrl from the photo field.
		idl.download(CommonUtil.getJsonUrl(json, "photo"), holder.iv);
		holder.tv1.setText(CommonUtil.getJsonString(json, "name"));
		// tv2 shows the phone text as stored, with no formatting.
		holder.tv2.setText(CommonUtil.getJsonString(json, "phone"));
		return convertView;
	}

	private class ViewHolder {
		ImageView iv;
		TextView tv1;
		TextView tv2;
	}
}
