/*
 * Registers a new member. The phone number doubles as account and mobile, and the form also takes
 * a password typed twice, a name, and a code that must equal text fetched from the server.
 * checkRankCode runs at creation and whenever the code image is tapped: it stores the code in
 * captcha and draws it as a bitmap, or draws a placeholder while loading or after failure. The
 * register button runs valid() and then sends the request, while the agreement row toggles whether
 * that button is enabled. On success the returned user object and its key become the app-wide
 * session and are saved under KEY_USER_INFO before the screen closes.
 */
package com.zalvevo.golf.ui.zalvevo;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.zalvevo.golf.R;
import com.zalvevo.golf.YourLifeApplication;
import com.zalvevo.golf.ui.BaseActivity;
import com.zalvevo.golf.util.CaptchaUtil;
import com.zalvevo.golf.util.HttpClient;
import com.zalvevo.golf.util.LocalPrefrence;
import com.zalvevo.golf.view.MyToast;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @类型 Activity
 */
public class LNUserRegisterActivity extends BaseActivity {
    private ImageView ivCaptcha;
    private Button btnReg;
    private EditText etAccount, etPass, etPassComfirm,etCode, etName;
    private ImageView iv;
    /**
     * Holds either the server's code or a placeholder. Both placeholders contain "获取", which
     * valid() checks so that registration is refused until a real code has arrived.
     */
    private String captcha;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ln_user_register);
        initView();
        initData();
        initListener();
        setTitle("注册");
        // The code is requested as soon as the screen is built, so a user can register without
        // first tapping the image.
        checkRankCode();

    }

    @Override
    protected void initView() {
        super.initView();
        etAccount = (EditText) findViewById(R.id.et_user_phone);
        etPass = (EditText) findViewById(R.id.et_user_pass);
        etPassComfirm = (EditText) findViewById(R.id.et_user_pass_comfirm);
        etCode = (EditText) findViewById(R.id.et_user_pass_code);
        etName = (EditText) findViewById(R.id.et_user_name);
        ivCaptcha = (ImageView) findViewById(R.id.iv_captcha);
        btnReg = (Button) findViewById(R.id.btn_login);
        iv = (ImageView)findViewById(R.id.iv);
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
                Log.i("info","注册");
                registe();
            }
        });
        // Tapping refetches and replaces captcha, so the typed code must match the newest one, not
        // an earlier one.
        ivCaptcha.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MyToast.makeText(context, "正在获取验证码...", Toast.LENGTH_SHORT);
                checkRankCode();
            }
        });

        findViewById(R.id.ll_read).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap flips the enabled state relative to whatever the layout set, then picks
                // the icon that matches the new state.
                btnReg.setEnabled(!btnReg.isEnabled());
                iv.setImageResource(btnReg.isEnabled()?R.drawable.btn_favor1:R.drawable.btn_favor0);
            }
        });
        findViewById(R.id.btnRead).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, LNWebViewActivity.class);
                intent.putExtra("EXTRA_URL", "http://api.server.example:6150/front/detail/agreement");
                startActivity(intent);
            }
        });


    }

    /**
     * 注册
     */
    private void registe(){
        if (valid()){
            // The soft keyboard is hidden before the loading indicator appears and the request
            // starts.
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            String url ="http://api.server.example:6150/api/member/registerMember";
            Map<String, Object> param = new HashMap<String, Object>();
            param.put("account", etAccount.getText().toString());
            param.put("password", etPass.getText().toString());
            // The same phone text is sent as both account and mobile.
            param.put("mobile", etAccount.getText().toString());
            param.put("rankCode", etCode.getText().toString());
            param.put("name", etName.getText().toString());
            startLoading();
            HttpClient.getInstance().sendAsynRequest(url, HttpClient.HttpMethod.POST, param, new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    stopLoading();
                    // A transport failure goes to getDataFailed, and a non-zero errorCode shows
                    // the server message. A parse error only stops the loading indicator, and the
                    // screen stays open in every one of these cases.
                    if (msg.what == HttpClient.WHAT_FAILURE) {
                        getDataFailed();
                    } else if (msg.what == HttpClient.WHAT_SUCCESS) {
                        try {
                            JSONObject value = new JSONObject(msg.obj.toString());
                            int errorCode = value.getInt("errorCode");
                            if (errorCode == 0) {
                                JSONObject item = value.getJSONObject("value");
                                YourLifeApplication.userTokenInfo = item;
                                // If value lacks "key", the JSONException is thrown after
                                // userTokenInfo has been replaced but before saving and finishing,
                                // so the screen stays open.
                                YourLifeApplication.userToken = item.getString("key");
                                LocalPrefrence.setValueWithKey(context, "KEY_USER_INFO", item.toString());
                                finish();
                                MyToast.makeText(context, "登陆成功",Toast.LENGTH_LONG);
                                return;
                            } else {
                                MyToast.makeText(context, value.getString("message"), Toast.LENGTH_LONG);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    /**
     * 获取验证码
     */
    private void checkRankCode(){
        String url ="http://api.server.example:6150/api/member/checkRankCode";

        // A placeholder is drawn at font size 14 straight away. This keeps an older code from
        // staying visible while the request is pending, and it makes valid() block submission.
        captcha = "正在获取";
        CaptchaUtil.getInstance().setFontSize(14);
        ivCaptcha.setImageBitmap(CaptchaUtil.getInstance().createBitmap(captcha));
        startLoading();
        // The request carries no parameters.
        HttpClient.getInstance().sendAsynRequest(url, HttpClient.HttpMethod.POST, null, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                stopLoading();
                if (msg.what == HttpClient.WHAT_FAILURE) {
                    getDataFailed();
                    captcha = "获取失败";
                    CaptchaUtil.getInstance().setFontSize(14);
                    ivCaptcha.setImageBitmap(CaptchaUtil.getInstance().createBitmap(captcha));
                } else if (msg.what == HttpClient.WHAT_SUCCESS) {
                    try {
                        JSONObject value = new JSONObject(msg.obj.toString());
                        int errorCode = value.getInt("errorCode");
                        if (errorCode == 0) {
                            captcha = value.getString("value");
                            // Real codes are drawn at font size 26; placeholders are drawn at 14.
                            CaptchaUtil.getInstance().setFontSize(26);
                            ivCaptcha.setImageBitmap(CaptchaUtil.getInstance().createBitmap(captcha));
                            return;
                        } else {
                            MyToast.makeText(context, value.getString("message"), Toast.LENGTH_LONG);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // A non-zero errorCode or an unparseable body ends here. The failure
                    // placeholder is drawn with whatever font size was last set.
                    captcha = "获取失败";
                    ivCaptcha.setImageBitmap(CaptchaUtil.getInstance().createBitmap(captcha));
                }
            }
        });

    }

    /**
     * Returns true only when every rule passes; otherwise it shows the toast for the first rule
     * that failed. For example, a 10-character phone fails at once, even if every other field is
     * valid.
     */
    private boolean valid() {
        boolean result = false;
        if (captcha.contains("获取")) {
            MyToast.makeText(context, "正在获取验证码", Toast.LENGTH_SHORT);
        } else {
            String phone = etAccount.getText().toString().trim();
            String pass1 = etPass.getText().toString().trim();
            String pass2 = etPassComfirm.getText().toString().trim();
            String code = etCode.getText().toString().trim();
            String name = etName.getText().toString().trim();

            // Only the length is checked, after trimming, so any 11 characters pass.
            if (phone.length() != 11) {
                MyToast.makeText(context, "请输入11位手机号码", Toast.LENGTH_SHORT);
            }else if (pass1.length() < 6 || pass1.length() > 20) {
                MyToast.makeText(context, "密码为6至20位", Toast.LENGTH_SHORT);
            }else if (!pass1.equals(pass2)) {
                MyToast.makeText(context, "两次输入密码不一致", Toast.LENGTH_SHORT);
            }else if (!code.equals(captcha)) {
                MyToast.makeText(context, "请输入正确的验证码", Toast.LENGTH_SHORT);
            }else if (name.length() < 2) {
                MyToast.makeText(context, "请输入两位或以上的姓名", Toast.LENGTH_SHORT);
            }else {
                result = true;
            }
        }
        return result;
    }
}
