/*
 * Shows search words as one text row each, reading straight from the list the screen passes in.
 * changeData swaps or refreshes the list and redraws. getItem returns the word itself.
 */
package com.zalvevo.golf.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalvevo.golf.R;

import java.util.ArrayList;

/**
 * List adapter for the search history: one search word per row.
 */
public class ShopSearchHistoryAdapter extends BaseAdapter {
	private ArrayList<String> data;

	public ShopSearchHistoryAdapter(ArrayList<String> data) {
		setData(data);
	}

	public void changeData(ArrayList<String> data) {
		setData(data);
		notifyDataSetChanged();
	}

	/**
	 * The list is kept by reference (the screen refills the list it passed in); null becomes an
	 * empty list.
	 */
	private void setData(ArrayList<String> data) {
		if (data != null) {
			this.data = data;
		} else {
			this.data = new ArrayList<String>();
		}
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		// A position past the list throws IndexOutOfBoundsException from ArrayList.get.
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
			// Inflated from the parent's context with no parent, so the item root's layout params
			// are not applied.
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.shop_search_history_list_item, null);
			holder = new ViewHolder();
			holder.tv = (TextView) convertView.findViewById(R.id.tv);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Each word is shown as stored; TextView shows a null entry as empty text.
		holder.tv.setText(data.get(position));
		return convertView;
	}

	private class ViewHolder {
		TextView tv;
	}
}
