package com.zalvevo.golf.ui.zalvevo;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalvevo.golf.R;
import com.zalvevo.golf.ui.BaseActivity;

/**
 * Shows the web page whose address comes in the String extra "EXTRA_URL".
 */
public class LNWebViewActivity extends BaseActivity {

	private WebView webView;
	private String url;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ln_web_layout);

		url = getIntent().getStringExtra("EXTRA_URL");

		initView();
		initData();
		initListener();
		configLeftButton(true, 0);
		setTitle("详情");

		// The loading icon runs while a page loads; links open in this view.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				stopLoading();
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				startLoading();
			}
		});
		if (url != null) {
			webView.loadUrl(url);
		}
	}

	@Override
	protected void initView() {
		super.initView();
		webView = (WebView) findViewById(R.id.webView);
	}

	@Override
	protected void initData() {
		super.initData();
	}

	@Override
	protected void initListener() {
		super.initListener();
	}
}
