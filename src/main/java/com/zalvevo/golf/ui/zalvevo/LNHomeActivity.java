/*
 * Hosts five tabs, each running its own activity, and uses a row of LinearLayouts as the tab
 * buttons, keeping their selected state in step with the current tab. On start it restores the
 * saved user from LocalPrefrence into YourLifeApplication.userToken and userTokenInfo straight
 * away, then logs in again in the background with the saved mobile and password, and on success
 * replaces and re-saves that user. The back key needs two presses within two seconds to close the
 * screen.
 */
package com.zalvevo.golf.ui.zalvevo;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.Toast;

import com.zalvevo.golf.R;
import com.zalvevo.golf.YourLifeApplication;
import com.zalvevo.golf.ui.ClassifyActivity;
import com.zalvevo.golf.util.HttpClient;
import com.zalvevo.golf.util.HttpClient.HttpMethod;
import com.zalvevo.golf.util.LocalPrefrence;
import com.zalvevo.golf.view.MyToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LNHomeActivity extends TabActivity {
    public static final String ACTION_MESSAGE = "com.baiud.pushdemo.action.MESSAGE";
    public static final String ACTION_RESPONSE = "bccsclient.action.RESPONSE";
    public static final String ACTION_SHOW_MESSAGE = "bccsclient.action.SHOW_MESSAGE";
    public static final String EXTRA_MESSAGE = "message";
    public static final String RESPONSE_ERRCODE = "errcode";
    public static final String RESPONSE_CONTENT = "content";
    public static final String RESPONSE_METHOD = "method";

    protected static final String EXTRA_ACCESS_TOKEN = "access_token";
    protected static final String ACTION_LOGIN = "com.baidu.pushdemo.action.LOGIN";

    private TabHost tabHost;
    /**
     * Posts the delayed runnables for exiting and for resetting the back-press flag on the main
     * thread.
     */
    private Handler handler = new Handler();
    private Context context;
    private MyClick click;
    /**
     * True only during the two seconds after a first back press.
     */
    private boolean exit = false;
    /**
     * The order matters: setSelection indexes this list, so home is 0, me 1, history 2, more 3 and
     * classify 4, as added in initView.
     */
    private ArrayList<LinearLayout> lls = new ArrayList<LinearLayout>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home);
        context = this;
        YourLifeApplication.requestLocation(null);
        initTab();
        initView();
        initData();
        initListener();
        // Runs after initView so lls is filled; the first tab added is already current, so index 0
        // matches it.
        setSelection(0);
        String userStr = LocalPrefrence.getValueWithKey(this, "KEY_USER_INFO");
        // An empty stored value means no saved user, and restoring is skipped.
        if (userStr.length() > 0) {
            try {
                JSONObject json = new JSONObject(userStr);
                // Token and user info are set from the saved copy before login answers, so other
                // screens see a logged-in user at once.
                if (json != null && json.has("key")) {
                    YourLifeApplication.userToken = json.getString("key");
                    YourLifeApplication.userTokenInfo = json;
                    String phone = json.getString("mobile");
                    String password = json.getString("password");
                    // If mobile or password is missing, the JSONException is thrown after the
                    // token was set, so the restored user stays but no login is sent.
                    login(phone, password);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void login(String phone, String password) {
        String url = "http://api.golfbooking.example:6150/api/json/user/login";
        JSONObject json = new JSONObject();
        try {
            json.put("mobile", phone);
            json.put("password", password);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Map<String, Object> params = new HashMap<String, Object>();
        // The whole JSON text is passed as one entry under a null key rather than as separate
        // fields.
        params.put(null, json.toString());
        HttpClient.getInstance().sendAsynRequest(url, HttpMethod.POST, params, new Handler() {
            public void handleMessage(android.os.Message msg) {
                super.handleMessage(msg);
                if (msg.what == HttpClient.WHAT_SUCCESS) {
                    try {
                        JSONObject json = new JSONObject(msg.obj.toString());
                        int code = json.getInt("code");
                        // A non-zero code, a failed request or a malformed reply are all ignored,
                        // so the restored user remains in place.
                        if (code == 0) {
                            // 用户登录成功
                            JSONObject result = json.getJSONObject("attributes");
                            JSONObject user = result.getJSONObject("enduser");
                            YourLifeApplication.userTokenInfo = user;
                            // Saved so the next start can restore it; that start only logs in
                            // again when this object holds key, mobile and password.
                            LocalPrefrence.setValueWithKey(context, "KEY_USER_INFO", user.toString());
                            YourLifeApplication.userToken = user.getString("key");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            };
        });

    }

    private void initTab() {
        tabHost = this.getTabHost();
        TabSpec spec;

        // Tag mapping: ONE main, TWO VIP, THREE LNMoreActivity, FOUR user centre, FIVE
        // ClassifyActivity.
        Intent intentMain = new Intent(this, LNMainActivity.class);
        spec = tabHost.newTabSpec("ONE").setIndicator("ONE").setContent(intentMain);
        tabHost.addTab(spec);

        Intent intentVip = new Intent(this, LNVIPActivity.class);
        spec = tabHost.newTabSpec("TWO").setIndicator("TWO").setContent(intentVip);
        tabHost.addTab(spec);

        Intent intentSecretary = new Intent(this, LNMoreActivity.class);
        spec = tabHost.newTabSpec("THREE").setIndicator("THREE").setContent(intentSecretary);
        tabHost.addTab(spec);

        Intent intentUserCenter = new Intent(this, LNUserCenterActivity.class);
        spec = tabHost.newTabSpec("FOUR").setIndicator("FOUR").setContent(intentUserCenter);
        tabHost.addTab(spec);
        tabHost.addTab(tabHost.newTabSpec("FIVE").setIndicator("FIVE").setContent(new Intent(this, ClassifyActivity.class)));
    }

    private void initView() {
        lls.add((LinearLayout) findViewById(R.id.ll_home));
        lls.add((LinearLayout) findViewById(R.id.ll_me));
        lls.add((LinearLayout) findViewById(R.id.ll_history));
        lls.add((LinearLayout) findViewById(R.id.ll_more));
        lls.add((LinearLayout) findViewById(R.id.ll_classify));
    }

    private void initData() {
    }

    private void initListener() {
        click = new MyClick();
        for (LinearLayout ll : lls) {
            ll.setOnClickListener(click);
        }
    }

    private class MyClick implements OnClickListener {

        @Override
        public void onClick(View v) {
            // Each button selects a tab by tag and highlights its own index in lls: ll_history
            // opens THREE at index 2, ll_more opens FOUR at index 3, and ll_classify opens FIVE at
            // index 4.
            switch (v.getId()) {
            case R.id.ll_home:
                tabHost.setCurrentTabByTag("ONE");
                setSelection(0);
                break;

            case R.id.ll_me:
                tabHost.setCurrentTabByTag("TWO");
                setSelection(1);
                break;

            case R.id.ll_classify:
                tabHost.setCurrentTabByTag("FIVE");
                setSelection(4);
                break;

            case R.id.ll_history:
                tabHost.setCurrentTabByTag("THREE");
                setSelection(2);
                break;

            case R.id.ll_more:
                tabHost.setCurrentTabByTag("FOUR");
                setSelection(3);
                break;

            default:
                break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A request code of 0 returning RESULT_OK closes this screen after a 300 ms delay.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    finish();
                }
            }, 300);

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The first press arms exit and shows a toast; a second press within 2000 ms finishes,
            // and after that the runnable disarms it again.
            if (!exit) {
                exit = true;
                MyToast.makeText(LNHomeActivity.this, "再按一次退出", Toast.LENGTH_SHORT);
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        exit = false;
                    }
                }, 2000);
            } else {
                finish();
                return true;
            }
            return false;
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            // The menu key is consumed and does nothing.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void setSelection(int index) {
        for (int i = 0; i < lls.size(); i++) {
            // Exactly one button is selected when index is within 0–4; any other value clears all
            // of them.
            lls.get(i).setSelected(index == i);
        }
    }
}
