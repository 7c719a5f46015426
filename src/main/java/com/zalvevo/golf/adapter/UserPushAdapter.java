/*
 * Fills a list of push messages from a JSON array. Each row shows a title, the HTML content
 * rendered in a WebView, and the send time formatted with a shared pattern. Rows are reused
 * through a holder in the view tag, and a null array is replaced by an empty one.
 */
package com.zalvevo.golf.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalvevo.golf.Constants;
import com.zalvevo.golf.R;
import com.zalvevo.golf.util.CommonUtil;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserPushAdapter extends BaseAdapter {
	private JSONArray data;
	private Context context;

	/**
	 * Holds the row's subviews so they are looked up only when the row is inflated.
	 */
	private class ViewHolder {
		TextView tvTitle;
		TextView tvContent;
		TextView tvTime;
		WebView wv;
	}

	public void changeData(JSONArray data) {
		setData(data);
		notifyDataSetChanged();
	}

	/**
	 * Keeps the array non-null so getCount works after construction and after changeData.
	 */
	private void setData(JSONArray data) {
		if (data != null) {
			this.data = data;
		} else {
			this.data = new JSONArray();
		}
	}

	public UserPushAdapter(Context context, JSONArray list) {
		this.context = context;
		setData(list);
	}

	public void setDataSource(JSONArray list) {
		this.data = list;
	}

	@Override
	public int getCount() {
		return data.length();
	}

	/**
	 * A missing index or a non-object element gives an empty JSONObject.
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

		if (view == null) {
			view = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.user_push_list_item, null);

			vh = new ViewHolder();
			vh.tvTitle = (TextView) view.findViewById(R.id.tv_title);
			vh.tvContent = (TextView) view.findViewById(R.id.tv_content);
			vh.tvTime = (TextView) view.findViewById(R.id.tv_time);
			vh.wv = (WebView) view.findViewById(R.id.wv);
			view.setTag(vh);
		} else {
			vh = (ViewHolder) view.getTag();
		}

		try {
			JSONObject json = data.getJSONObject(index);

			String temp = CommonUtil.getJsonString(json, "title");
			vh.tvTitle.setText(temp);

			String content = CommonUtil.getJsonString(json, "content");
			// The content is rendered as HTML in UTF-8 with an empty base URL.
			vh.wv.loadDataWithBaseURL("", content, "text/html", "utf-8", null);

			// send_time goes straight to Date(long), so it is read as milliseconds since the
			// epoch.
			temp = Constants.yyyyMMddHHmm.format(new Date(CommonUtil
					.getJsonLong(json, "send_time")));
			vh.tvTime.setText(temp);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return view;
	}
	

}
