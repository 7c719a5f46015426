/*
 * Shows one row per named group from a JSONObject, in the order of keys. Each row puts the key in
 * its title and fills a LinearLayout with one inflated item per entry of that key's JSONArray,
 * each with an image, court name and time, separated by 1px lines. The image URL comes from the
 * first path in the entry's img_str, placed after a fixed host prefix. Tapping an entry opens
 * ImageViewActivity with just that URL.
 */
package com.zalvevo.golf.adapter;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvevo.golf.Constants;
import com.zalvevo.golf.R;
import com.zalvevo.golf.ui.ImageViewActivity;
import com.zalvevo.golf.util.CommonUtil;
import com.zalvevo.golf.util.ImageDownloader;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScoreHistoryAdapterNew extends BaseAdapter{
    private JSONObject data;
    private ArrayList<String> keys;
    /**
     * A null object becomes an empty one; keys is stored as passed and must be non-null for
     * getCount.
     */
    public void changeData(JSONObject data, ArrayList<String> keys) {
        setData(data, keys);
        notifyDataSetChanged();
    }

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

    public ScoreHistoryAdapterNew(Context context, JSONObject list, ArrayList<String> keys) {
        this.context = context;
        setData(list, keys);
        idl = new ImageDownloader();
        idl.setStorageDirectory(Constants.PATH_PIC);
        inflater = LayoutInflater.from(context);
    }

    /**
     * Replaces data only, without notifying the view.
     */
    public void setDataSource(JSONObject list) {
        data = list;
    }

    @Override
    public int getCount() {
        return keys.size();
    }

    /**
     * A key absent from data yields an empty JSONArray, so that row shows only its title.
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
            // The row uses the header layout as a container; entries are added into its ll.
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.ln_score_history_list_header, null);
            holder = new ViewHolder();
            holder.ll = (LinearLayout) convertView.findViewById(R.id.ll);
            holder.tv = (TextView) convertView.findViewById(R.id.tv1);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        try {
            JSONArray array = (JSONArray) getItem(position);

            holder.tv.setText(keys.get(position));
            // Clearing first is needed because a recycled row still holds the previous group's
            // entries.
            holder.ll.removeAllViews();
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                View view = inflater.inflate(R.layout.ln_score_history_list_item, null);
                holder.ll.addView(view);
                // getJSONArray throws if img_str is missing; the catch is outside the loop, so
                // entries added before it remain and the rest of the group is skipped.
                JSONArray img_str = json.getJSONArray("img_str");

                // With no image path the URL stays empty; otherwise the first path is placed after
                // a fixed host prefix.
                String url = "";
                if(img_str.length()>0){
                    url = img_str.getString(0);
                    url = "http://images.example" + url;
                }
                // url is reassigned above, so this unchanged copy is the value the click listener
                // captures.
                String imageUrl = url;
                Log.i("info","" + url);
                idl.download(url, (ImageView)view.findViewById(R.id.iv));
                String text = CommonUtil.getJsonString(json, "courtName");
                String time = CommonUtil.getJsonString(json, "time");
                ((TextView)view.findViewById(R.id.tv1)).setText(text);
                ((TextView)view.findViewById(R.id.tv2)).setText(time);
                view.findViewById(R.id.rl).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The viewer gets a one-element list and no start index.
                        String[] urls = {imageUrl};

                        context.startActivity(new Intent(context, ImageViewActivity.class).putExtra("EXTRA", urls));
                    }
                });

                // Separator line between entries
                if (i != array.length() - 1) {
                    // Separators go only between entries: 3 entries give 3 items and 2 lines, 5
                    // children in ll.
                    View v = new View(context);
                    v.setBackgroundColor(context.getResources().getColor(R.color.color_sep));
                    // Full width and 1 pixel tall.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
                    holder.ll.addView(v, params);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return convertView;
    }

    private class ViewHolder {
        LinearLayout ll;
        TextView tv;
    }

}
