/*
 * Shows the reservate layout under a fixed title with configLeftButton(false, 0), and keeps the
 * Back key away from the base handling.
 */
package com.zalvevo.golf.ui;

import android.os.Bundle;
import android.view.KeyEvent;

import com.zalvevo.golf.R;

/**
 * 预约
 * 
 */
public class ReservateActivity extends BaseActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reservate_layout);
		initView();
		initData();
		initListener();
		configLeftButton(false, 0);
		setTitle("更多");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning false without calling super skips the base Back handling for this activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
}
