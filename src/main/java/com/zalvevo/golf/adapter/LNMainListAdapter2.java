/*
 * Shows a list that mixes court entries with other rows. An entry with an "o_name" key is drawn as
 * a court row with cover image, name, address and amount. Tapping it opens LNCourtDetailActivity
 * with the whole entry as JSON. An entry without that key gets a separate layout and is disabled.
 * getItemViewType and isEnabled make the same check. getViewTypeCount declares two layouts, so the
 * list hands a recycled view only to a row of the same type.
 */
package com.zalvevo.golf.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.zalvevo.golf.Constants;
import com.zalvevo.golf.R;
import com.zalvevo.golf.ui.zalvevo.LNCourtDetailActivity;
import com.zalvevo.golf.util.CommonUtil;
import com.zalvevo.golf.util.ImageDownloader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LNMainListAdapter2 extends BaseAdapter {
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
	
	//图片加载
	private ImageDownloader idl;
	private BitmapUtils bitmapUtils;

	public LNMainListAdapter2(Context context, JSONArray list) {
		this.context = context;
		setData(list);
		
		//图片加载
		idl  = new ImageDownloader();
		idl.setStorageDirectory(Constants.PATH_PIC);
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
			jsonObject = data.getJSONObject(position);
		} catch (JSONException e) {
			e.printStackTrace();
			jsonObject = new JSONObject();
		}
		
		return jsonObject;
	}
	
	@Override
	public int getViewTypeCount() {
		// The count must exceed the largest type returned, and the types used here are 0 and 1.
		return 2;
	};
	
	// 没有o_name的条目使用类型1的布局
	@Override
	public int getItemViewType(int position) {
		try {
			JSONObject item = data.getJSONObject(position);
			if (!item.has("o_name")) {
				return 1;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// BaseAdapter's default returns 0. Entries with o_name, and any position whose element
		// cannot be read as an object, therefore use the court layout.
		return super.getItemViewType(position);
	}
	
	@Override
	public boolean isEnabled(int position) {
		try {
			JSONObject item = data.getJSONObject(position);
			if (!item.has("o_name")) {
				// Rows without o_name cannot be clicked or selected.
				return false;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// BaseAdapter's default enables the row.
		return super.isEnabled(position);
	}

	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		
		int type = getItemViewType(position);
		// Type 0 is the court row. It is the only type that uses and reuses a ViewHolder.
		if (type == 0) {
			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.ln_main_list_item2, null);
				holder = new ViewHolder();
				
				holder.view = convertView.findViewById(R.id.view);
				holder.iv = (ImageView) convertView.findViewById(R.id.iv);
				holder.tv1 = (TextView) convertView.findViewById(R.id.tv1);
				holder.tv2 = (TextView) convertView.findViewById(R.id.tv2);
				holder.tv3 = (TextView) convertView.findViewById(R.id.tv3);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			try {
				final JSONObject json = data.getJSONObject(position);
				
				// coverImg is appended to the server root as a relative path, and idl loads the
				// result into this row's ImageView.
				idl.download("http://api.golf.example:6150/" + CommonUtil.getJsonString(json, "coverImg"), holder.iv);
				holder.tv1.setText(CommonUtil.getJsonString(json, "o_name"));
				holder.tv2.setText(CommonUtil.getJsonString(json, "detail_address"));
				// The amount comes from CommonUtil.getJsonJinE on the yhMoney field, after a fixed
				// label.
				holder.tv3.setText("预订金额：" + CommonUtil.getJsonJinE(json, "yhMoney"));
				
				holder.view.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						try {
							Intent intent = new Intent(context, LNCourtDetailActivity.class);
							// The detail screen receives the entire entry, serialised as a string,
							// under EXTRA_DETAIL.
							intent.putExtra("EXTRA_DETAIL", "" + json.toString());
							context.startActivity(intent);
						} catch (Exception e) {
							e.printStackTrace();
						}
						
					}
				});
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			// Type-1 rows are inflated anew on each call and get no data bound to them.
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.ln_main_list_item3, null);
		}
		
		return convertView;
	}
	
	private class ViewHolder {
		ImageView iv;
		TextView tv1;
		TextView tv2;
		TextView tv3;
		
		View view;
	}
	
}
