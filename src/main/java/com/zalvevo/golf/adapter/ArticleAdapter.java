/*
 * Binds a JSON array of articles to list rows. Each row shows the title with its creation date,
 * the summary and the comment count, and tapping a row opens ArticleDetailActivity with the
 * article id. The constructor and changeData pass the array through setData, which turns null into
 * an empty array so getCount can call length(). changeData also tells the list to redraw. Rows are
 * recycled through a ViewHolder stored in the inflated view's tag.
 */
package com.zalvevo.golf.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalvevo.golf.Constants;
import com.zalvevo.golf.R;
import com.zalvevo.golf.ui.ArticleDetailActivity;
import com.zalvevo.golf.util.CommonUtil;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArticleAdapter extends BaseAdapter {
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

	private Context context;

	public ArticleAdapter(Context context, JSONArray list) {
		this.context = context;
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
			// getJSONObject throws for an index outside the array or an element that is not an
			// object; the catch then hands back an empty JSONObject.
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		
		if (convertView == null) {
			// On first use the row is inflated and its child views are looked up once; recycled
			// rows get those lookups back from the tag.
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.article_list_item, null);
			holder = new ViewHolder();
			holder.view = convertView.findViewById(R.id.rl);
			holder.tvName = (TextView) convertView.findViewById(R.id.tv_artical_name);
			holder.tvContent = (TextView) convertView.findViewById(R.id.tv_artical_content);
			holder.tvCount = (TextView) convertView.findViewById(R.id.tv_artical_comment_count);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		try {
			JSONObject json = data.getJSONObject(position);
			String name = CommonUtil.getJsonString(json, "title");
			// create_time is taken as milliseconds since the epoch before being formatted with
			// Constants.yyyyMMdd.
			String date = Constants.yyyyMMdd.format(new Date(CommonUtil.getJsonLong(json, "create_time")));
			holder.tvName.setText(name + "    " + date);
			holder.tvContent.setText(CommonUtil.getJsonString(json, "summary"));
			holder.tvCount.setText(CommonUtil.getJsonString(json, "comment_count") + "人评论");
			// The article id is kept on the clickable view's tag. At tap time the listener
			// therefore reads the id of whatever article this recycled view currently shows.
			holder.view.setTag(CommonUtil.getJsonString(json, "id"));
			holder.view.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Concatenating with "" turns the tag object into the String passed as
					// EXTRA_ID.
					context.startActivity(new Intent(context, ArticleDetailActivity.class).putExtra("EXTRA_ID", "" + v.getTag()));
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return convertView;
	}
	
	private class ViewHolder {
		View view;
		TextView tvName;
		TextView tvContent;
		TextView tvCount;
	}
	
}
