/*
 * Shows the service screen: a grid of contacts and a service number from the server, plus actions
 * to clear and measure the local cache and to rate the app. getData fills the shared datas list
 * and the phone field, which the grid and the service row later read when tapped. Cache size is
 * measured on a worker thread each time the screen resumes, and cache clearing also runs on a
 * worker thread. Both report back through the handler field, which updates the clear-cache label
 * on the main thread.
 */
package com.zalvevo.golf.ui.zalvevo;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvevo.golf.Constants;
import com.zalvevo.golf.R;
import com.zalvevo.golf.adapter.LNMoreGridAdapter;
import com.zalvevo.golf.ui.BaseActivity;
import com.zalvevo.golf.util.HttpClient;
import com.zalvevo.golf.util.Tools;
import com.zalvevo.golf.view.MyToast;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LNMoreActivity extends BaseActivity {

	protected SharedPreferences config;

	/**
	 * The what codes handled by the handler below. Only the calculated and cleared codes change
	 * the label.
	 */
	private static final int MSG_CALC_CACHE_COMPLETED = 0;
	private static final int MSG_CLEAR_CACHE_STARTED = 1;
	private static final int MSG_CLEAR_CACHE_SUCCESSED = 2;
	private String phone;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ln_more_layout);

		initView();
		initData();
		initListener();
		configLeftButton(false, 0);
		setTitle("秘书服务");
		getData();
	}

	/**
	 * Created while the activity is built on the main thread, so handleMessage can touch tvClear
	 * even when the message comes from a worker thread.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_CALC_CACHE_COMPLETED:
				tvClear.setText("清除缓存 ( " + msg.obj.toString() + " ) ");
				break;
			case MSG_CLEAR_CACHE_SUCCESSED:
				tvClear.setText("清除缓存");
				Toast.makeText(LNMoreActivity.this, "缓存清除完成", Toast.LENGTH_SHORT)
						.show();
				break;
			}
		}

	};
	private LNMoreGridAdapter adapter;
	private TextView tvServicePhone;
	private TextView tvClear;
	/**
	 * The same list object is given to the adapter in initView and refilled in place by getData,
	 * so grid positions always index into it.
	 */
	private ArrayList<JSONObject> datas = new ArrayList<JSONObject>();
	private GridView gv;

	@Override
	protected void initView() {
		super.initView();
		tvServicePhone = (TextView) findViewById(R.id.tv_update);
		tvClear = (TextView) findViewById(R.id.tv_clear);

		gv = (GridView) findViewById(R.id.gv);
		adapter = new LNMoreGridAdapter(datas, context);
		gv.setAdapter(adapter);
	}

	@Override
	protected void initData() {
		super.initData();

		config = getSharedPreferences("config", MODE_PRIVATE);
		
	}

	@Override
	protected void initListener() {
		super.initListener();
		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				try {
					// ACTION_DIAL only opens the dialer with the number filled in; the user still
					// has to place the call.
					String phone = datas.get(position).getString("phone");
					Intent call = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
			        startActivity(call);
				} catch (JSONException e) {
					e.printStackTrace();
				}	
			}
		});

		findViewById(R.id.rl_clear).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The file walk runs off the main thread. The success message is sent
						// after the walk ends, whether or not every delete worked.
						new Thread() {
							public void run() {
								deleteFile(new File(Constants.PATH_BASE));
								handler.sendEmptyMessage(MSG_CLEAR_CACHE_SUCCESSED);
							}
						}.start();
					}
				});
		findViewById(R.id.rl_update).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Until the service number has arrived, a tap starts the fetch again with
						// the loading indicator instead of dialing.
						if (phone == null || phone.length() == 0) {
							startLoading();
							getData();
							return;
						}
						Intent call = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
				        startActivity(call);
					}

				});
		findViewById(R.id.rl_rate).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						rate();
					}

				});
	}

	private void getData() {
		// Called from onCreate without startLoading, yet the reply always calls stopLoading. The
		// number and the contact list are updated only on errorCode 0 with a non-empty "value".
		HttpClient.getInstance().sendAsynRequest(
				"http://golf-server.example:6150/api/dust/queryPhoneGuest", new Handler() {
					public void handleMessage(android.os.Message msg) {
						super.handleMessage(msg);
						stopLoading();
						try {
							if (msg.what == HttpClient.WHAT_SUCCESS) {
								JSONObject json = new JSONObject(
										msg.obj.toString());

								if (json != null && json.has("errorCode")) {
									if (json.getInt("errorCode") == 0) {
										JSONObject value = json
												.getJSONObject("value");
										if (value != null && value.length() > 0) {
											phone = value
													.getJSONObject("config")
													.getString("value");
											tvServicePhone.setText("拨打客服电话：" + phone);
											JSONArray array = value.getJSONArray("guest");
											// Clearing first keeps a repeat fetch from adding the
											// contacts twice.
											datas.clear();
											for(int i = 0; i < array.length(); i++){
												datas.add(array.getJSONObject(i));
											}
											adapter.changeData(datas);
										}
									}
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}

	/**
	 * Walks the tree depth-first and deletes each plain file. Directories are entered but not
	 * removed, so the folder layout stays.
	 */
	public void deleteFile(File fileSrc) {
		if (fileSrc == null || !fileSrc.exists())
			return;

		if (fileSrc.isFile())
			fileSrc.delete();
		else if (fileSrc.isDirectory()) {
			File[] files = fileSrc.listFiles();
			for (File f : files) {
				deleteFile(f);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		analyzeCache();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is swallowed on this screen
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void rate() {
		Intent localIntent = new Intent("android.intent.action.VIEW");
		// Opens the store page for this app's own package id through a chooser; if starting it
		// throws, a toast is shown instead.
		localIntent.setData(Uri.parse("market://details?id="
				+ getPackageName()));

		try {
			startActivity(Intent.createChooser(localIntent, "通过以下市场给约来服评分"));
		} catch (Exception e) {

			MyToast.makeText(context, "未能完成分享", Toast.LENGTH_SHORT);
		}

	}

	private void analyzeCache() {
		try {
			final File file = new File(Constants.PATH_BASE);
			Thread thread = new Thread() {
				@Override
				public void run() {
					String rs = Tools.getCacheSize(file);
					// An empty size string sends no message, so the label keeps its previous text.
					if (!"".equals(rs)) {
						Message msg = handler
								.obtainMessage(MSG_CALC_CACHE_COMPLETED);
						msg.obj = rs;
						handler.sendMessage(msg);
					}
				}
			};
			thread.start();
		} catch (Exception e) {
			return;
		}

	}

}
