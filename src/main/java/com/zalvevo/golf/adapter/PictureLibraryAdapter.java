/*
 * Lays out a picture library three to a row, each cell with an image and its name, from a
 * JSONArray of entries with url and name. setData also builds an array of all picture URLs. A tap
 * on any cell opens ImageViewActivity with that whole list and the tapped picture's index. Row
 * height is fixed in the constructor to one third of the screen width less 15dp.
 */
package com.zalvevo.golf.adapter;

import android.content.Context;
import android.content.Intent;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvevo.golf.Constants;
import com.zalvevo.golf.R;
import com.zalvevo.golf.ui.ImageViewActivity;
import com.zalvevo.golf.util.CommonUtil;
import com.zalvevo.golf.util.ImageDownloader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PictureLibraryAdapter extends BaseAdapter {
    private JSONArray data;
    /**
     * Pixel size of one cell, used as the row height; computed once in the constructor.
     */
    private int width;
    public void changeData(JSONArray data) {
        setData(data);
        notifyDataSetChanged();
    }

    /**
     * Also rebuilds images, the full URL list sent to the viewer, with indices matching data; only
     * a non-null array rebuilds it, and an element that fails to parse leaves a null slot.
     */
    private void setData(JSONArray data) {
        if (data != null) {
            this.data = data;
            images = new String[data.length()];
            for (int i = 0; i < data.length(); i++) {
                try {
                    images[i] = CommonUtil.getJsonUrl(data.getJSONObject(i), "url");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            this.data = new JSONArray();
        }
    }

    private Context context;
    private ImageDownloader idl;
    private String[] images;

    public PictureLibraryAdapter(Context context, JSONArray list) {
        this.context = context;
        setData(list);
        idl = new ImageDownloader();
        idl.setStorageDirectory(Constants.PATH_PIC);

        // Three cells share the screen width minus 15dp: a 1080px screen at density 3 gives 15dp =
        // 45px, and (1080 - 45) / 3 = 345px.
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        int _15dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, context.getResources().getDisplayMetrics());
        width = (screenWidth - _15dp) / 3;
    }

    /**
     * Goes through setData so images stays in step with data, but does not notify the view.
     */
    public void setDataSource(JSONArray list) {
        setData(list);
    }

    // Each row shows up to three pictures
    @Override
    public int getCount() {
        // Rounds up: 7 pictures give (7 + 2) / 3 = 3 rows, 6 give 2, and 0 give 0.
        return (data.length() + 2) / 3;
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
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.picture_library_item, null);
            holder = new ViewHolder();
            holder.ll = convertView.findViewById(R.id.ll);
            // Setting the height to the cell width gives each row the height of one cell.
            holder.ll.getLayoutParams().height = width;
            holder.ll1 = convertView.findViewById(R.id.ll1);
            holder.ll2 = convertView.findViewById(R.id.ll2);
            holder.ll3 = convertView.findViewById(R.id.ll3);
            holder.iv1 = (ImageView) convertView.findViewById(R.id.image1);
            holder.iv2 = (ImageView) convertView.findViewById(R.id.image2);
            holder.iv3 = (ImageView) convertView.findViewById(R.id.image3);
            holder.tv1 = (TextView) convertView.findViewById(R.id.name1);
            holder.tv2 = (TextView) convertView.findViewById(R.id.name2);
            holder.tv3 = (TextView) convertView.findViewById(R.id.name3);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        try {
            // Row position covers pictures position*3 to position*3+2; the first always exists,
            // because getCount rounds up.
            JSONObject m1 = data.getJSONObject(position * 3);
            idl.download(m1.getString("url"), holder.iv1);
            holder.tv1.setText(m1.getString("name"));
            // The absolute picture index is stored in the tag and read back in onClick, so a
            // recycled cell opens the picture it shows now.
            holder.ll1.setTag(position * 3);
            holder.ll1.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Sends the whole URL list and the start index, so the viewer can move across
                    // all pictures.
                    context.startActivity(new Intent(context, ImageViewActivity.class).putExtra("EXTRA", images).putExtra("EXTRA_POSITION", (Integer) v.getTag()));
                }
            });

            // On the last row of 7 pictures (position 2), 7 > 7 is false, so the second cell is
            // hidden.
            if (data.length() > position * 3 + 1) {
                holder.ll2.setVisibility(View.VISIBLE);
                JSONObject m2 = data.getJSONObject(position * 3 + 1);
                idl.download(m2.getString("url"), holder.iv2);
                holder.tv2.setText(m2.getString("name"));
            } else {
                // INVISIBLE, unlike GONE, keeps the empty cell's space in the row.
                holder.ll2.setVisibility(View.INVISIBLE);
            }
            holder.ll2.setTag(position * 3 + 1);
            holder.ll2.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    context.startActivity(new Intent(context, ImageViewActivity.class).putExtra("EXTRA", images).putExtra("EXTRA_POSITION", (Integer) v.getTag()));
                }
            });
            if (data.length() > position * 3 + 2) {
                holder.ll3.setVisibility(View.VISIBLE);
                JSONObject m3 = data.getJSONObject(position * 3 + 2);
                idl.download(m3.getString("url"), holder.iv3);
                holder.tv3.setText(m3.getString("name"));
            } else {
                holder.ll3.setVisibility(View.INVISIBLE);
            }
            holder.ll3.setTag(position * 3 + 2);
            holder.ll3.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    context.startActivity(new Intent(context, ImageViewActivity.class).putExtra("EXTRA", images).putExtra("EXTRA_POSITION", (Integer) v.getTag()));
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return convertView;
    }

    private class ViewHolder {
        View ll;
        View ll1;
        View ll2;
        View ll3;
        ImageView iv1, iv2, iv3;
        TextView tv1, tv2, tv3;
    }
}
