package com.zalvevo.golf.ui.zalvevo;

import android.os.Bundle;

import com.zalvevo.golf.R;
import com.zalvevo.golf.ui.BaseActivity;

/**
 * 充值: top-up of the account balance.
 */
public class LNChargeActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ln_charge);

		initView();
		initData();
		initListener();
		configLeftButton(true, 0);
		setTitle("充值");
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
}
