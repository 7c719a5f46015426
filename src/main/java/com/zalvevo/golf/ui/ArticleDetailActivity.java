/*
 * Shows one article and its comments in a list and lets a logged-in user post a comment to it.
 * onCreate reads the article id from the intent and builds the views, then getData fetches the
 * article. The shared handler parses the reply into dataDetail and hands the whole object to
 * ArticleCommentAdapter. Posting sends the input text with the article id as parent_id. On a
 * success code, the callback puts a locally built comment first in dataDetail's comments array and
 * refreshes the adapter, so the new comment only appears once dataDetail holds the loaded article.
 */
package com.zalvevo.golf.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zalvevo.golf.R;
import com.zalvevo.golf.YourLifeApplication;
import com.zalvevo.golf.adapter.ArticleCommentAdapter;
import com.zalvevo.golf.util.CommonUtil;
import com.zalvevo.golf.util.HttpClient;
import com.zalvevo.golf.util.LocalPrefrence;
import com.zalvevo.golf.view.MyToast;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArticleDetailActivity extends BaseActivity {
	public static final String EXTRA_ID = "EXTRA_ID";
	/**
	 * Article id used both in the fetch URL and as a comment's parent_id; it stays "1" when the
	 * intent carries no EXTRA_ID.
	 */
	private String ID = "1";
	private PullToRefreshListView listView;
	private ArticleCommentAdapter adapter;
	private boolean loadDataCompleted = false;
	private EditText etInput;
	
	/**
	 * Last article object returned by the server; the comment callback replaces its comments array
	 * in place and re-feeds it to the adapter.
	 */
	private JSONObject dataDetail;
	/**
	 * Text of the comment being sent, captured at click time so the response callback can show it
	 * after etInput has been cleared or edited.
	 */
	private String content;

	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Runs for every reply, success or not, so the pull indicator and the loading
			// animation always stop before the result is handled.
			listView.onRefreshComplete();
			stopLoading();

			// 判断响应码
			if (msg.what == HttpClient.WHAT_SUCCESS) {
				// 从msg中获取数据
				try {
					// The whole response body becomes dataDetail, and the adapter receives the
					// full object, not only its comments.
					dataDetail = new JSONObject(msg.obj.toString());
					if (dataDetail != null) {
						adapter.changeData(dataDetail);
						return;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// Reached on a non-success message or on a body that fails to parse; only the early
			// return after updating the adapter skips it.
			getDataFailed("文章详情获取失败");
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getIntent().hasExtra(EXTRA_ID)) {
			ID = getIntent().getStringExtra(EXTRA_ID);
		}
		setContentView(R.layout.article_list_layout);

		initView();
		initData();
		initListener();

		configLeftButton(true, 0);
		setTitle("文章详情");

		getData();
	}

	@Override
	protected void initView() {
		super.initView();
		listView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		// With the mode disabled the list offers no pull gesture, though a refresh listener is
		// still registered below.
		listView.setMode(PullToRefreshBase.Mode.DISABLED);
		etInput = (EditText) findViewById(R.id.et_input);
	}

	@Override
	protected void initData() {
		super.initData();
		listView.getRefreshableView().setDivider(getResources().getDrawable(R.drawable.color_item_sep));
		// Starts with no data; the handler supplies the article object once it arrives.
		adapter = new ArticleCommentAdapter(null);
		listView.getRefreshableView().setAdapter(adapter);
	}

	@Override
	protected void initListener() {
		super.initListener();
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {

			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				if (loadDataCompleted) {
					MyToast.makeText(context, "没有更多评论了", Toast.LENGTH_SHORT);
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							listView.onRefreshComplete();
						}
					}, 500);
				} else {
					getData();
				}
			}
		});
		//评论
		findViewById(R.id.btn_send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//验证登陆
				if (checkLogin()) {
					needLogin();
					return;
				}
				// Whitespace-only input is rejected, but the untrimmed text is what gets sent.
				if((etInput.getText().toString().trim()).length() < 1){
					MyToast.makeText(context, "请输入评论内容",Toast.LENGTH_SHORT);
					return;
				}
				content = etInput.getText().toString();
				HashMap<String, Object> params = new HashMap<String, Object>();
				JSONObject json = new JSONObject();
				try {
					json.put("content", etInput.getText().toString());
					// Type 2 together with parent_id set to the article id ties the comment to
					// this article in the request.
					json.put("type", 2);
					json.put("parent_id", ID);
					params.put(null, json.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				startLoading();
				HttpClient.getInstance().sendAsynRequest("http://api.example:6150/api/json/interactive/makeComment",HttpClient.HttpMethod.POST, params, new Handler() {
					@Override
					public void handleMessage(Message msg) {
						super.handleMessage(msg);
						stopLoading();
						if (msg.what == HttpClient.WHAT_SUCCESS) {
							try {
								JSONObject json = new JSONObject(msg.obj.toString());
								// Only a reply whose code field equals 0 counts as success; any
								// other code or a parse error falls through to the failure toast.
								if (json != null && json.has("code") && json.getInt("code") == 0) {
									LocalPrefrence.setBoolWithKey(context, "KEY_BOOL_NEED_UPDATE_SHOP", true);
									MyToast.makeText(context, "评论成功", Toast.LENGTH_SHORT);
									//评论成功,添加到现有评论数据集中
									JSONObject j = new JSONObject();
									j.put("create_time", System.currentTimeMillis());
									if(YourLifeApplication.userTokenInfo != null){
										j.put("user_name", CommonUtil.getJsonString(YourLifeApplication.userTokenInfo, "nickname"));
									}
									j.put("content", content);
									// The new comment goes first: existing comments [a, b] become
									// [new, a, b]. Its create_time comes from the device clock,
									// and user_name is set only when token info is present.
									JSONArray comments = dataDetail == null ? null : dataDetail.optJSONArray("comments");
									JSONArray newComments = new JSONArray();
									newComments.put(j);
									if(comments != null && comments.length() > 0)
									for(int i = 0;i < comments.length();i++){
										newComments.put(comments.getJSONObject(i));
									}
									// 文章未加载时没有可添加的列表
									if (dataDetail != null) {
										dataDetail.put("comments", newComments);
										adapter.changeData(dataDetail);
									}
									etInput.setText("");
									//隐藏软键盘
									closeInputMethod(etInput);
									return;
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						MyToast.makeText(context, "操作失败", Toast.LENGTH_SHORT);
					}
				});
			}
		});
	}

	private void getData() {
		startLoading();
		HttpClient.getInstance().sendAsynRequest("http://api.example:6150/api/json/shop/findArticleById/" + ID, handler);
	}
}
