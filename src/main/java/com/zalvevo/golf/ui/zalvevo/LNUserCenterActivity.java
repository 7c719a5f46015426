package com.zalvevo.golf.ui.zalvevo;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalvevo.golf.R;
import com.zalvevo.golf.YourLifeApplication;
import com.zalvevo.golf.ui.BaseActivity;
import com.zalvevo.golf.ui.MyOrderListActivity;
import com.zalvevo.golf.ui.UserFollowActivity;
import com.zalvevo.golf.ui.UserHistoryActivity;
import com.zalvevo.golf.ui.UserPushActivity;
import com.zalvevo.golf.util.CommonUtil;
import com.zalvevo.golf.util.LocalPrefrence;

/**
 * 个人中心 (tab FOUR of LNHomeActivity).
 */
public class LNUserCenterActivity extends BaseActivity {

	// 已登录时的各行：名称与打开的界面
	private static final String[] ROW_NAMES = { "我的账户", "我的预订", "历史计分", "修改密码", "我的预约", "我的关注", "浏览记录", "我的推送" };
	private static final Class<?>[] ROW_SCREENS = { LNMyAccountActivity.class, LNBookingListActivity.class,
			LNScoreHistoryActivity.class, LNUserPassEditActivity.class, MyOrderListActivity.class,
			UserFollowActivity.class, UserHistoryActivity.class, UserPushActivity.class };

	private View llLogin, llUserCenter;
	private TextView tvName, tvPhone;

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
		llLogin = findViewById(R.id.ll_login);
		llUserCenter = findViewById(R.id.ll_user_center);
		tvName = (TextView) findViewById(R.id.tv_header_1);
		tvPhone = (TextView) findViewById(R.id.tv_header_2);
		ViewGroup rows = (ViewGroup) findViewById(R.id.ll_content_wrap);
		for (int i = 0; i < ROW_NAMES.length; i++) {
			TextView row = (TextView) LayoutInflater.from(this).inflate(R.layout.user_center_list_item, rows, false);
			row.setText(ROW_NAMES[i]);
			final Class<?> screen = ROW_SCREENS[i];
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(context, screen));
				}
			});
			rows.addView(row);
		}
	}

	@Override
	protected void initData() {
		super.initData();
	}

	@Override
	protected void initListener() {
		super.initListener();
		findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				needLoginWithOutTip();
			}
		});
		findViewById(R.id.btn_reg).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(context, LNUserRegisterActivity.class));
			}
		});
		findViewById(R.id.btn_exit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LocalPrefrence.setValueWithKey(context, "KEY_USER_INFO", "");
				YourLifeApplication.userTokenInfo = null;
				YourLifeApplication.userToken = null;
				showUser();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		showUser();
	}

	/** 按登录状态显示登录入口或用户信息 */
	private void showUser() {
		boolean out = checkNeedLogin();
		llLogin.setVisibility(out ? View.VISIBLE : View.GONE);
		llUserCenter.setVisibility(out ? View.GONE : View.VISIBLE);
		if (!out) {
			tvName.setText(CommonUtil.getJsonString(YourLifeApplication.userTokenInfo, "name"));
			tvPhone.setText("手机：" + CommonUtil.getJsonString(YourLifeApplication.userTokenInfo, "mobile"));
		}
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
