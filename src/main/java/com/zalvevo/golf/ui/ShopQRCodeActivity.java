/*
 * Shows a shop's QR code by loading a web page for the shop id into a WebView, showing a loading
 * indicator while each page loads. The title bar's right text "分享" triggers rightEvent, which
 * sends a text with an app download link and a QR link through the system share chooser. The id
 * and name come from intent extras when present.
 */
package com.zalvevo.golf.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.zalvevo.golf.R;
import com.zalvevo.golf.view.MyToast;

/**
 * 商家二维码
 */
public class ShopQRCodeActivity extends BaseActivity {

	public static final String EXTRA_ID = "EXTRA_ID";
	public static final String EXTRA_NAME = "EXTRA_NAME";

	private WebView webView;
	/**
	 * Used when the intent has no EXTRA_ID; both the loaded page and the shared link are built
	 * from this value.
	 */
	private String shopID = "1";
	private String shopName = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shop_qrcode);
		
		if (getIntent().hasExtra(EXTRA_ID)) shopID = getIntent().getStringExtra(EXTRA_ID);
		if (getIntent().hasExtra(EXTRA_NAME)) shopName = getIntent().getStringExtra(EXTRA_NAME);

		initView();
		initData();
		initListener();
		
		configLeftButton(true, 0);
		configRightTextView(true, "分享");
		setTitle("商家二维码");

		WebSettings webSettings = webView.getSettings();
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		webView.loadUrl("http://api.shopmap.example:6150/api/qrcode?s="+shopID);
		// The client ties the loading indicator to page loads: it starts on each page start and
		// stops on each finish.
		webView.setWebViewClient(new WebViewClient(){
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

	/**
	 * Builds a plain-text ACTION_SEND with the shop's QR link and lets the user pick an app; any
	 * exception while starting it shows a failure toast instead.
	 */
	private void share () {
		try {
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.putExtra(Intent.EXTRA_TEXT, "这里有好多好东西，快来扫扫看吧！\n下载约来服：http://api.shopmap.example:6150//upload/app/yourlife.apk\n二维码："
					+ "http://www.qrshare.example/api/qrcode?s=" + shopID);
			sendIntent.setType("text/plain");
			startActivity(Intent.createChooser(sendIntent, "用以下方式分享二维码"));
		} catch (Exception e) {
			MyToast.makeText(context, "抱歉，分享未能完成！", Toast.LENGTH_SHORT);
		}
	}
	@Override
	protected void rightEvent() {
		share();
	}
}
