/*
 * Binds a list of order records from a JSONArray to rows that show time, remaining days, shop name
 * and an order summary. changeData swaps the array and redraws. getView reuses rows through a
 * ViewHolder kept in the view's tag. Tapping a row reads the order's id and opens
 * MakeOrderSuccessActivity with it, or shows a short toast when the id is absent.
 */
package com.zalvevo.golf.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvevo.golf.R;
import com.zalvevo.golf.ui.MakeOrderSuccessActivity;
import com.zalvevo.golf.util.CommonUtil;
import com.zalvevo.golf.view.MyToast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyOrderListAdapter extends BaseAdapter {
    private JSONArray data;
    /**
     * Replaces the list and asks the attached view to redraw; a null array becomes an empty one,
     * so getCount then returns 0.
     */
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

    public MyOrderListAdapter(Context context, JSONArray list) {
        this.context = context;
        setData(list);
    }

    /**
     * Assigns the array as given and does not notify the view, so the caller must call
     * notifyDataSetChanged and pass a non-null array, since getCount reads its length.
     */
    public void setDataSource(JSONArray list) {
        data = list;
    }

    @Override
    public int getCount() {
        return data.length();
    }

    @Override
    public Object getItem(int position) {
        // An element that cannot be read as a JSONObject yields an empty JSONObject instead of an
        // exception.
        JSONObject jsonObject;
        try {
            jsonObject = data.getJSONObject(position);
        } catch (JSONException e) {
            e.printStackTrace();
            jsonObject = new JSONObject();
        }
        return jsonObject;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Only a freshly inflated row looks up its child views; a recycled row reuses the holder
        // stored in its tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.my_order_list_item, null);
            holder = new ViewHolder();
            holder.view = convertView.findViewById(R.id.ll);
            holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
            holder.tvTime = (TextView) convertView.findViewById(R.id.tv_time);
            holder.tvShopName = (TextView) convertView
                    .findViewById(R.id.tv_shop_name);
            holder.tvOrderDetail = (TextView) convertView
                    .findViewById(R.id.tv_order_detail);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // If the element at this position is not an object, the JSONException skips binding, so a
        // recycled row keeps its previous text and listener.
        try {
            JSONObject json = data.getJSONObject(position);
            holder.tvName.setText("预约时间：" + CommonUtil.getJsonString(json, "time"));
            holder.tvTime.setText("距" + CommonUtil.getJsonString(json, "days"));
            holder.tvShopName.setText(CommonUtil.getJsonString(json, "shop_name"));
            holder.tvOrderDetail.setText(CommonUtil.getJsonString(json, "coupon_name") + "　" + CommonUtil.getJsonString(json, "people") + "人　" + CommonUtil.getJsonString(json, "count") + "份");

            // A new listener is set on every bind, so a recycled row opens the order it shows now,
            // not the one it was first built for.
            holder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // getString throws when id is absent, which takes the toast branch instead
                        // of starting the detail screen.
                        String ID = json.getString("id");
                        context.startActivity(new Intent(context, MakeOrderSuccessActivity.class).putExtra("EXTRA_ID", ID));
                    } catch (JSONException e) {
                        MyToast.makeText(context, "数据不全，无法查看详情", Toast.LENGTH_SHORT);
                        e.printStackTrace();
                    }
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
        TextView tvTime;
        TextView tvShopName;
        TextView tvOrderDetail;
    }
}
