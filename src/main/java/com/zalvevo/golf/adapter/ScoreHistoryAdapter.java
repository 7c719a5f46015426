/*
 * Backs a sticky-header list in which each row is one named group from a JSONObject. keys gives
 * the row order and the header text, and the value under each key is a JSONArray whose first entry
 * fills the row's image, court name and time. Each row gets its own header, and the SectionIndexer
 * methods map sections and rows one to one through the same keys.
 */
package com.zalvevo.golf.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.zalvevo.golf.Constants;
import com.zalvevo.golf.R;
import com.zalvevo.golf.util.CommonUtil;
import com.zalvevo.golf.util.ImageDownloader;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class ScoreHistoryAdapter extends BaseAdapter implements StickyListHeadersAdapter, SectionIndexer {
    private JSONObject data;
    /**
     * Row order and labels; getCount reads its size, so it must be set before the list binds.
     */
    private ArrayList<String> keys;
    public void changeData(JSONObject data, ArrayList<String> keys) {
        setData(data, keys);
        notifyDataSetChanged();
    }

    /**
     * data falls back to an empty object, but keys is stored as passed.
     */
    private void setData(JSONObject data, ArrayList<String> keys) {
        if (data != null) {
            this.data = data;
        } else {
            this.data = new JSONObject();
        }
        this.keys = keys;
    }

    private Context context;
    private ImageDownloader idl;
    private LayoutInflater inflater;

    public ScoreHistoryAdapter(Context context, JSONObject list, ArrayList<String> keys) {
        this.context = context;
        setData(list, keys);
        idl = new ImageDownloader();
        idl.setStorageDirectory(Constants.PATH_PIC);
        inflater = LayoutInflater.from(context);
    }

    /**
     * Replaces data only; keys and the view are left unchanged, so the caller must call
     * notifyDataSetChanged.
     */
    public void setDataSource(JSONObject list) {
        data = list;
    }

    @Override
    public int getCount() {
        return keys.size();
    }

    /**
     * Looks up the value under the key at this position; a key absent from data yields an empty
     * JSONArray.
     */
    @Override
    public Object getItem(int position) {
        Object o;
        try {
            o = data.get(keys.get(position));
        } catch (JSONException e) {
            e.printStackTrace();
            o = new JSONArray();
        }
        return o;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.ln_score_history_list_item, null);
            holder = new ViewHolder();
            holder.view = convertView.findViewById(R.id.rl);
            holder.iv = (ImageView) convertView.findViewById(R.id.iv);
            holder.tv1 = (TextView) convertView.findViewById(R.id.tv1);
            holder.tv2 = (TextView) convertView.findViewById(R.id.tv2);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        try {
            // Only the group's first entry is shown. An empty array throws here, and a non-array
            // value throws ClassCastException; the broad catch takes both and leaves the recycled
            // row's old contents.
            JSONObject json = ((JSONArray) getItem(position)).getJSONObject(0);
            // The result is not kept. A missing or non-array img_str gives null here, so the image
            // and texts are still set.
            json.optJSONArray("img_str");
            idl.download(CommonUtil.getJsonUrl(json, "coverImg"), holder.iv);
            String text = CommonUtil.getJsonString(json, "courtName");
            String time = CommonUtil.getJsonString(json, "time");
            holder.tv1.setText(text);
            holder.tv2.setText(time);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return convertView;
    }

    private class ViewHolder {
        View view;
        ImageView iv;
        TextView tv1;
        TextView tv2;
    }

    class HeaderViewHolder {
        TextView text;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder holder;
        if (convertView == null) {
            holder = new HeaderViewHolder();
            // Inflating against parent with attachToRoot false gives the header layout params that
            // fit the parent.
            convertView = inflater.inflate(R.layout.ln_score_history_list_header, parent, false);
            holder.text = (TextView) convertView.findViewById(R.id.tv1);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }
        // The header text is the row's key, so every row sits under its own label.
        holder.text.setText(keys.get(position));
        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        // Each row is one key with its own header.
        return position;
    }

    @Override
    public int getPositionForSection(int section) {
        return section;
    }

    @Override
    public int getSectionForPosition(int position) {
        // The sections are the keys in row order, so a row's section is its position.
        return position;
    }

    @Override
    public Object[] getSections() {
        // The section labels are the keys themselves, in row order.
        return keys.toArray();
    }
}
