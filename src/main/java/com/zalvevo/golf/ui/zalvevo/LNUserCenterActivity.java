package com.zalvevo.golf.ui.zalvevo;

import android.os.Bundle;
import android.view.KeyEvent;

import com.zalvevo.golf.R;
import com.zalvevo.golf.ui.BaseActivity;

/**
 * 个人中心 (tab FOUR of LNHomeActivity).
 */
public class LNUserCenterActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ln_user_center);

		initView();
		initData();
		initListener();
		configLeftButton(false, 0);
		setTitle("个人中心");
	}

	@Override
	protected void initView() {
		super.initView();
	}

	@Override
	protected void initData() {
		super.initData();
	}

	@Override
	protected void initListener() {
		super.initListener();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is swallowed on this screen
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
}
