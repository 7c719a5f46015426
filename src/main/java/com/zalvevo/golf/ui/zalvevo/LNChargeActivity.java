/*
 * Lets the user type a top-up amount and pick a payment channel. The confirm button checks that
 * the amount is above zero and opens a bottom popup. The popup's two channel buttons call pay,
 * which closes the popup, hands the typed text to Billing.pay and closes the screen only on
 * success.
 */
package com.zalvevo.golf.ui.zalvevo;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.zalvevo.golf.R;
import com.zalvevo.golf.ui.BaseActivity;
import com.zalvevo.golf.view.BasePop;
import com.zalvevo.golf.view.MyToast;

import billing.Billing;

/**
 * 充值: top-up of the account balance.
 */
public class LNChargeActivity extends BaseActivity {

	private EditText et;
	private BasePop pop;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ln_charge);

		// initView builds pop before initListener wires the button that shows it.
		initView();
		initData();
		initListener();
		configLeftButton(true, 0);
		setTitle("充值");
	}

	@Override
	protected void initView() {
		super.initView();
		et = (EditText) findViewById(R.id.et);
		// Inflated with no parent; BasePop takes the view as its content.
		View viewPop = LayoutInflater.from(this).inflate(R.layout.ln_recharge_pop, null);
		pop = new BasePop(this);
		pop.setView(viewPop);
		viewPop.findViewById(R.id.btnAlipay).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pay(Billing.Channel.ALIPAY);
			}
		});
		viewPop.findViewById(R.id.btnWinxin).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pay(Billing.Channel.WECHAT);
			}
		});
		viewPop.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pop.dismiss();
			}
		});
	}

	@Override
	protected void initData() {
		super.initData();
	}

	@Override
	protected void initListener() {
		super.initListener();
		findViewById(R.id.btn_sure).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Blank, non-numeric, zero and negative input all count as no amount: "abc" gives
				// 0 and "-5" gives -5, so both show the toast.
				if (amount() <= 0) {
					MyToast.makeText(context, "请输入充值金额", Toast.LENGTH_SHORT);
					return;
				}
				// The popup is anchored at the bottom of the root view with no offset.
				pop.showAtLocation((View) findViewById(R.id.root), Gravity.BOTTOM, 0, 0);
			}
		});
	}

	/** 输入的金额（元），无效时为 0 */
	private double amount() {
		try {
			// Takes decimals such as 12.5. Blank text makes parseDouble throw
			// NumberFormatException, which the catch turns into 0.
			return Double.parseDouble(et.getText().toString().trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private void pay(Billing.Channel channel) {
		// The popup is closed first, so after a failure the user is back at the amount field.
		pop.dismiss();
		// Billing.pay gets the trimmed text as typed, not the parsed number, so "12.50" reaches it
		// as "12.50".
		if (Billing.pay(channel, et.getText().toString().trim())) {
			MyToast.makeText(context, "支付成功，余额将在到账后更新", Toast.LENGTH_LONG);
			// Only a successful payment closes the screen; after a failure the amount stays for
			// another try.
			finish();
		} else {
			MyToast.makeText(context, "支付未完成，充值失败", Toast.LENGTH_LONG);
		}
	}
}
