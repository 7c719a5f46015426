/*
 * Lists booking orders held in an ArrayList of JSONObjects, showing the court name, order time and
 * amount. Each row has a cancel button, shown only for orders far enough ahead. Tapping the button
 * calls cancel, which sends an asynchronous cancel request for that order. On success it removes
 * the order from the list and redraws. The list reference is stored as given, so that removal also
 * changes the caller's list.
 */
package com.zalvevo.golf.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvevo.golf.Constants;
import com.zalvevo.golf.R;
import com.zalvevo.golf.YourLifeApplication;
import com.zalvevo.golf.util.CommonUtil;
import com.zalvevo.golf.util.HttpClient;
import com.zalvevo.golf.util.ImageDownloader;
import com.zalvevo.golf.view.MyToast;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class LNBookingAdapter extends BaseAdapter {
	/*
	 * data
	 */
	private ArrayList<JSONObject> data;

	public void changeData(ArrayList<JSONObject> data) {
		setData(data);
		notifyDataSetChanged();
	}

	private void setData(ArrayList<JSONObject> data) {
		if (data != null) {
			this.data = data;
		} else {
			this.data = new ArrayList<JSONObject>();
		}
	}

	private Context context;
	private ImageDownloader idl;

	public LNBookingAdapter(Context context, ArrayList<JSONObject> list) {
		this.context = context;
		setData(list);
		
		//图片加载
		idl  = new ImageDownloader();
		idl.setStorageDirectory(Constants.PATH_PIC);
	}
	
	//自定义外部函数 设置数据集
	public void setDataSource(ArrayList<JSONObject> list){
		this.data = list;
	}
	
	public int getCount() {
		return data.size();
	}

	public Object getItem(int position) {
		// Unlike the JSONArray adapters, a position outside the list throws here instead of giving
		// an empty object.
		return data.get(position);
	}

	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.ln_booking_list_item, null);
			holder = new ViewHolder();
			holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
			holder.tv1 = (TextView) convertView.findViewById(R.id.tv_1);
			holder.tv2 = (TextView) convertView.findViewById(R.id.tv_2);
			
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		try {
			JSONObject json = data.get(position);
			
			String name = CommonUtil.getJsonString(json, "courtName");
			holder.tvName.setText(name);
			// orderTime is epoch milliseconds, shown with Constants.yyyyMMddHHmmss.
			String date = Constants.yyyyMMddHHmmss.format(new Date(CommonUtil.getJsonLong(json, "orderTime")));
			holder.tv1.setText(date);
			holder.tv2.setText(CommonUtil.getJsonString(json, "money") + "元");
			
			//处理按钮事件
			long dateTime = CommonUtil.getJsonLong(json, "orderTime");
			long currentTime = System.currentTimeMillis();
			// The button appears only when the order is more than 3,600,000 ms (one hour) away.
			// For example, an order two hours ahead gives 7,200,000 > 3,600,000 and is shown; one
			// thirty minutes ahead, or already past, gives a smaller or negative gap and is
			// hidden.
			if (dateTime - currentTime > 60 * 60 * 1000) {
				convertView.findViewById(R.id.btn).setVisibility(View.VISIBLE);
			} else {
				convertView.findViewById(R.id.btn).setVisibility(View.GONE);
			}
			// Status 2 hides the button whatever the time. This check runs after the time test, so
			// it overrides it.
			if (CommonUtil.getJsonInteger(json, "status") == 2) {
				convertView.findViewById(R.id.btn).setVisibility(View.GONE);
			}
			// The listener is replaced on every bind so it captures the position this recycled
			// view now shows.
			convertView.findViewById(R.id.btn).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					cancel(position);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			Log.i("info", "发生异常");
		}
		
		return convertView;
	}

	private void cancel(final int position) {
		try {
			final JSONObject order = data.get(position);
			// getString throws if the order or the user token has no "id". The outer catch then
			// ends the call before any request is sent.
			String id = order.getString("id");
			String user = YourLifeApplication.userTokenInfo.getString("id");
			MyToast.makeText(context, "正在取消...", Toast.LENGTH_LONG);
			// The member id and order id are sent as query parameters. The Handler is created on
			// the thread running the click, so handleMessage runs on that thread's Looper and can
			// touch the adapter.
			HttpClient.getInstance().sendAsynRequest("http://api.golf.example:6150/api/advance/cancelOrder" + "?memberId=" + user + "&orderId=" + id, new Handler() {
				public void handleMessage(Message msg) {

					super.handleMessage(msg);
					if (msg.what == HttpClient.WHAT_SUCCESS) {
						try {
							JSONObject json = new JSONObject(msg.obj.toString());
							// Only an errorCode of 0 removes the row and refreshes the list. The row is
							// removed by its order, not its position: the list may have changed meanwhile.
							if (json.has("errorCode") && json.getInt("errorCode") == 0) {
								MyToast.makeText(context, "取消成功", Toast.LENGTH_LONG);
								data.remove(order);
								LNBookingAdapter.this.notifyDataSetChanged();
							} else {
								MyToast.makeText(context, "取消失败", Toast.LENGTH_LONG);
							}
						} catch (JSONException e) {
							
							e.printStackTrace();
						}
					} else {
						MyToast.makeText(context, "取消失败", Toast.LENGTH_LONG);
					}

				};
			});
		
		} catch (Exception e) {
		
			e.printStackTrace();
		}
			
	}
	
	private class ViewHolder {
		TextView tvName;
		TextView tv1;
		TextView tv2;
	}
	
}
