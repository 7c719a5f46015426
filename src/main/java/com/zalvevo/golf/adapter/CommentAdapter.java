/*
 * Binds a JSON array of comments to list rows. Each row shows the author's name with the creation
 * date and time, the comment text and, when one exists, the merchant's reply. setData replaces a
 * null array with an empty one, and changeData refreshes the list after swapping it. Rows are
 * recycled through a ViewHolder kept in the inflated view's tag.
 */
package com.zalvevo.golf.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalvevo.golf.Constants;
import com.zalvevo.golf.R;
import com.zalvevo.golf.util.CommonUtil;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentAdapter extends BaseAdapter {
	/*
	 * data
	 */
	private JSONArray data;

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

	public CommentAdapter(Context context, JSONArray list) {
		setData(list);
	}
	
	//自定义外部函数 设置数据集
	public void setDataSource(JSONArray list){
		this.data = list;
	}
	
	public int getCount() {
		return data.length();
	}

	public Object getItem(int position) {
		JSONObject jsonObject = null;
		try {
			// An index outside the array, or an element that is not an object, yields an empty
			// JSONObject instead of an exception.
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
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.shop_comment_list_item, null);
			holder = new ViewHolder();
			holder.tvName = (TextView) convertView.findViewById(R.id.tv_detail_comment_name);
			holder.tvContent = (TextView) convertView.findViewById(R.id.tv_detail_comment_content);
			holder.tvReply = (TextView) convertView.findViewById(R.id.tv_detail_comment_reply);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		try {
			JSONObject json = data.getJSONObject(position);
			String name = CommonUtil.getJsonString(json, "user_name");
			// create_time is read as epoch milliseconds and formatted with Constants.yyyyMMddHHmm,
			// so the time of day is shown as well as the date.
			String date = Constants.yyyyMMddHHmm.format(new Date(CommonUtil.getJsonLong(json, "create_time")));
			holder.tvName.setText(name + "    " + date);
			holder.tvContent.setText(CommonUtil.getJsonString(json, "content"));
			String reply = CommonUtil.getJsonString(json, "reply");
			
			// An empty reply string means there is no reply.
			if (!reply.equals("")) {
				// The label is wrapped in HTML so that Html.fromHtml colours only the label and
				// leaves the reply text in the view's own colour.
				reply = "<font color=#ec80b1>商家回复：</font>" + reply;
				holder.tvReply.setText(Html.fromHtml(reply));
				holder.tvReply.setVisibility(View.VISIBLE);
			} else {
				// Visibility is set in both branches because a recycled row may still be showing
				// the reply of the comment it held before. GONE also frees the reply's space.
				holder.tvReply.setVisibility(View.GONE);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return convertView;
	}
	
	private class ViewHolder {
		TextView tvName;
		TextView tvContent;
		TextView tvReply;
	}
	
}
