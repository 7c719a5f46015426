/*
 * Feeds the magazine grid from a list of issue JSON objects, binding a cover image and a name into
 * each recycled cell. The constructor gives the adapter its own ImageDownloader pointed at the
 * shared picture folder. changeData swaps the list and redraws.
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
 * Grid adapter for the magazine issues: cover image and name of each issue.
 */
public class LNMagazineGridAdapter extends BaseAdapter {
	private ArrayList<JSONObject> data;
	private Context context;
	private ImageDownloader idl;

	public LNMagazineGridAdapter(ArrayList<JSONObject> data, Context context) {
		this.context = context;
		setData(data);
		// Each adapter creates its own downloader, but all point at Constants.PATH_PIC, the folder
		// that Constants creates when it loads.
		idl = new ImageDownloader();
		idl.setStorageDirectory(Constants.PATH_PIC);
	}

	public void changeData(ArrayList<JSONObject> data) {
		setData(data);
		notifyDataSetChanged();
	}

	/**
	 * The screen starts the grid with null; that becomes an empty list.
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
		// Unlike the JSON-array adapters, a position past the list throws
		// IndexOutOfBoundsException here.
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
			convertView = LayoutInflater.from(context).inflate(R.layout.ln_magazine_grid_view_item, null);
			holder = new ViewHolder();
			holder.iv = (ImageView) convertView.findViewById(R.id.iv);
			holder.tv = (TextView) convertView.findViewById(R.id.tv);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		JSONObject json = data.get(position);
		// download is called on every bind, recycled cells included, so the ImageView is pointed
		// at the new issue's cover. The address is read through getJsonUrl, while the court tiles
		// join a server prefix to a plain string.
		idl.download(CommonUtil.getJsonUrl(json, "coverImg"), holder.iv);
		// getJsonString reads the name; its result on a missing key is not shown here.
		holder.tv.setText(CommonUtil.getJsonString(json, "name"));
		return convertView;
	}

	private class ViewHolder {
		ImageView iv;
		TextView tv;
	}
}
