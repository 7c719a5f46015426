/*
 * Binds news entries from a JSONArray to rows with a cover image, a title, a summary and a
 * formatted creation time. Images are fetched through one ImageDownloader per adapter that stores
 * files under the shared picture path. changeData swaps the array and redraws, and getView reuses
 * rows through a ViewHolder kept in the view's tag.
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

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsAdapter extends BaseAdapter {
    private JSONArray data;
    /**
     * A null array becomes an empty one, so the list shows no rows instead of failing in getCount.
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
    private ImageDownloader idl;

    public NewsAdapter(Context context, JSONArray list) {
        this.context = context;
        setData(list);
        idl = new ImageDownloader();
        idl.setStorageDirectory(Constants.PATH_PIC);
    }

    /**
     * Assigns without the null fallback and without notifying the view; the caller must pass a
     * non-null array and call notifyDataSetChanged.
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
        if (convertView == null) {
            // Child views are looked up only on inflation; recycled rows take the holder from the
            // tag.
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.news_list_item, null);
            holder = new ViewHolder();
            holder.view = convertView.findViewById(R.id.rl);
            holder.iv = (ImageView) convertView.findViewById(R.id.iv);
            holder.tv1 = (TextView) convertView.findViewById(R.id.tv_artical_name);
            holder.tv2 = (TextView) convertView.findViewById(R.id.tv_artical_content);
            holder.tv3 = (TextView) convertView.findViewById(R.id.tv_artical_comment_count);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        try {
            JSONObject json = data.getJSONObject(position);
            // The cover is requested on every bind, so a recycled ImageView is pointed at the
            // current row's image.
            idl.download(CommonUtil.getJsonUrl(json, "coverImg"), holder.iv);
            String text = CommonUtil.getJsonString(json, "name");
            // createTime is read as a long, taken by Date as epoch milliseconds and formatted with
            // the shared formatter in Constants; that string goes to the third text view.
            String time = Constants.yyyyMMddHHmmss.format(new Date(CommonUtil.getJsonLong(json, "createTime")));
            holder.tv1.setText(text);
            holder.tv2.setText(CommonUtil.getJsonString(json, "summary"));
            holder.tv3.setText(time);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return convertView;
    }

    private class ViewHolder {
        View view;
        ImageView iv;
        TextView tv1;
        TextView tv2;
        TextView tv3;
    }
}
