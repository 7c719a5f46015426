/*
 * Turns one article JSON object into list rows of two view types, so a header row is never
 * recycled as a comment row or the other way round. setData turns a missing comments field into an
 * empty array, so getCount, getView and the header's comment count need no null checks; changeData
 * swaps the article and redraws. Both row kinds format create_time with the shared
 * minute-precision format.
 */
package com.zalvevo.golf.adapter;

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

/**
 * List adapter for an article's detail page: row 0 is the article itself (title, time, HTML
 * content, comment count), then one row per entry of its "comments" array.
 */
public class ArticleCommentAdapter extends BaseAdapter {
	private static final int TYPE_HEADER = 0;
	/**
	 * View type ids must lie between 0 and getViewTypeCount() - 1, so these two values match the
	 * count of 2.
	 */
	private static final int TYPE_COMMENT = 1;

	private JSONObject data;
	private JSONArray comments;

	public ArticleCommentAdapter(JSONObject data) {
		setData(data);
	}

	public void changeData(JSONObject data) {
		setData(data);
		notifyDataSetChanged();
	}

	/**
	 * Until the article is loaded (null) the list is empty; an article without "comments" shows
	 * the header row only.
	 */
	private void setData(JSONObject data) {
		this.data = data;
		// Cleared first so the comments of a previous article never outlive a swap to null.
		comments = null;
		if (data != null) {
			comments = data.optJSONArray("comments");
		}
		if (comments == null) {
			comments = new JSONArray();
		}
	}

	@Override
	public int getCount() {
		if (data == null) {
			return 0;
		}
		// One header plus one row per comment: an article with 3 comments gives 4 rows.
		return 1 + comments.length();
	}

	@Override
	public Object getItem(int position) {
		if (position == 0) {
			return data;
		}
		// Row 1 maps to comment 0. optJSONObject returns null instead of throwing for an entry
		// that is not an object.
		return comments.optJSONObject(position - 1);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return position == 0 ? TYPE_HEADER : TYPE_COMMENT;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (position == 0) {
			return getHeaderView(convertView, parent);
		}
		CommentHolder holder;
		if (convertView == null) {
			// Inflated with no parent, so the parent does not apply the layout params declared on
			// the item's root.
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.article_detail_list_item, null);
			holder = new CommentHolder();
			holder.tvName = (TextView) convertView.findViewById(R.id.tv_artical_name);
			holder.tvTime = (TextView) convertView.findViewById(R.id.tv_artical_time);
			holder.tvContent = (TextView) convertView.findViewById(R.id.tv_artical_content);
			convertView.setTag(holder);
		} else {
			holder = (CommentHolder) convertView.getTag();
		}
		try {
			// getJSONObject throws for an entry that is not an object; the row then keeps the text
			// its recycled view already held.
			JSONObject json = comments.getJSONObject(position - 1);
			holder.tvName.setText(CommonUtil.getJsonString(json, "user_name"));
			// create_time is epoch milliseconds.
			holder.tvTime.setText(Constants.yyyyMMddHHmm.format(new Date(CommonUtil.getJsonLong(json, "create_time"))));
			holder.tvContent.setText(CommonUtil.getJsonString(json, "content"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return convertView;
	}

	private View getHeaderView(View convertView, ViewGroup parent) {
		HeaderHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.article_detail_list_header, null);
			holder = new HeaderHolder();
			holder.tvName = (TextView) convertView.findViewById(R.id.tv_artical_name);
			holder.tvTime = (TextView) convertView.findViewById(R.id.tv_artical_time);
			holder.wv = (WebView) convertView.findViewById(R.id.wv);
			holder.tvComment = (TextView) convertView.findViewById(R.id.tv_comment);
			convertView.setTag(holder);
		} else {
			holder = (HeaderHolder) convertView.getTag();
		}
		holder.tvName.setText(CommonUtil.getJsonString(data, "title"));
		// The article's create_time goes through the same epoch-millisecond formatting as the
		// comments.
		holder.tvTime.setText(Constants.yyyyMMddHHmm.format(new Date(CommonUtil.getJsonLong(data, "create_time"))));
		// The page is loaded again only when the content changed, so a new comment (which rebinds
		// this row) does not reload it.
		String content = CommonUtil.getJsonString(data, "content");
		if (!content.equals(holder.content)) {
			holder.content = content;
			// With a null base URL, relative paths inside the HTML resolve against about:blank.
			holder.wv.loadDataWithBaseURL(null, content, "text/html", "utf-8", null);
		}
		// Counts the array that setData prepared, so an article without a comments field shows 0.
		holder.tvComment.setText("评论（" + comments.length() + "）");
		return convertView;
	}

	private class HeaderHolder {
		TextView tvName;
		TextView tvTime;
		WebView wv;
		TextView tvComment;
		/**
		 * The last HTML loaded into wv, compared on each bind so an unchanged page is not
		 * reloaded.
		 */
		String content;
	}

	private class CommentHolder {
		TextView tvName;
		TextView tvTime;
		TextView tvContent;
	}
}
