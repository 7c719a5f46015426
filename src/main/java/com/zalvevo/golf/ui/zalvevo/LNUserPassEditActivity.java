/*
 * Changes the signed-in user's password from three fields: the old password, then the new one
 * typed twice. The right-hand title action calls changePassword. That method checks the fields
 * locally and, only when every check passes, posts the old and new passwords together with the
 * stored user id. The response Handler stops the loading indicator. On errorCode 0 it replaces the
 * shared user token info, saves it under KEY_USER_INFO and closes the screen; any other outcome
 * shows a toast and keeps the screen open.
 */
package com.zalvevo.golf.ui.zalvevo;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.EditText;
import android.widget.Toast;

import com.zalvevo.golf.R;
import com.zalvevo.golf.YourLifeApplication;
import com.zalvevo.golf.ui.BaseActivity;
import com.zalvevo.golf.util.HttpClient;
import com.zalvevo.golf.util.LocalPrefrence;
import com.zalvevo.golf.view.MyToast;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @程序名 密码修改
 */
public class LNUserPassEditActivity extends BaseActivity {
    public static final String EXTRA = "EXTRA";
    // Activity显示的Title
    public static final String EXTRA_TITLE = "EXTRA_TITLE";
    // 昵称
    public static final int TYPE_UPDATE_NICK_NAME = 1;
    // 性别
    public static final int TYPE_UPDATE_GENDER = 2;
    // 住址
    public static final int TYPE_UPDATE_ADDRESS = 3;
    /**
     * changePassword reads etInput1 as the old password, etInput2 as the new password and etInput3
     * as its confirmation.
     */
    private EditText etInput1, etInput2, etInput3;
    private int type;
    private int gender = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ln_user_pass_edit);
        initView();
        initData();
        initListener();
        configLeftButton(true, 0);
        // type is never assigned in this class, so it keeps its default 0. The condition therefore
        // holds and the submit text action is always configured.
        if (type != TYPE_UPDATE_GENDER) {
            configRightTextView(true, "提交");
        }
        setTitle("修改密码");
    }


    @Override
    protected void initView() {
        super.initView();
        etInput1 = (EditText) findViewById(R.id.et_input1);
        etInput2 = (EditText) findViewById(R.id.et_input2);
        etInput3 = (EditText) findViewById(R.id.et_input3);
    }

    @Override
    protected void initData() {
        super.initData();
    }

    @Override
    protected void initListener() {
        super.initListener();
    }

    private void changePassword() {
        // All three inputs are trimmed, so surrounding spaces neither count toward the
        // six-character minimum nor get sent.
        String oldPwd = etInput1.getText().toString().trim();
        String newPwd = etInput2.getText().toString().trim();
        String newPwd2 = etInput3.getText().toString().trim();

        // The checks run in this order, and only the first failure shows a toast. For example, old
        // "abc123" with new and confirmation both "abc123" passes the first two checks and stops
        // at the same-password check. New "12" with confirmation "13" reports a mismatch rather
        // than a length error.
        if (oldPwd.length() < 6){
            MyToast.makeText(context, "原密码至少为六位", Toast.LENGTH_SHORT);
        }else if (!newPwd.equals(newPwd2)){
            MyToast.makeText(context, "两次输入新密码不一致", Toast.LENGTH_SHORT);
        }else if (newPwd.equals(oldPwd)){
            MyToast.makeText(context, "新旧密码不能相同", Toast.LENGTH_SHORT);
        }else if (newPwd.length() < 6){
            MyToast.makeText(context, "新密码至少为六位", Toast.LENGTH_SHORT);
        }else {
            String url = "http://api.server.example:6150/api/login/updatePwd";
            HashMap<String, Object> param = new HashMap<>();
            param.put("oldPwd", oldPwd);
            param.put("newPwd", newPwd);
            try {
                // If userTokenInfo has no id, the JSONException is caught and the request is still
                // sent without an id.
                param.put("id",YourLifeApplication.userTokenInfo.getString("id"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            startLoading();
            HttpClient.getInstance().sendAsynRequest(url, HttpClient.HttpMethod.POST, param, new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    stopLoading();
                    // Only a parsed success body returns early, either closing the screen or
                    // showing the server message. A non-success message or an unparseable body
                    // falls through to the generic failure toast.
                    if (msg.what == HttpClient.WHAT_SUCCESS) {
                        try {
                            JSONObject value = new JSONObject(msg.obj.toString());
                            int errorCode = value.getInt("errorCode");
                            if (errorCode == 0) {
                                JSONObject item = value.getJSONObject("value");
                                // The server's returned object replaces the whole userTokenInfo
                                // and is saved under the same KEY_USER_INFO key that registration
                                // writes.
                                YourLifeApplication.userTokenInfo = item;
                                LocalPrefrence.setValueWithKey(context, "KEY_USER_INFO", item.toString());
                                MyToast.makeText(context, "修改成功", Toast.LENGTH_LONG);
                                finish();
                                return;
                            } else {
                                MyToast.makeText(context, value.getString("message"), Toast.LENGTH_LONG);
                                return;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    MyToast.makeText(context, "操作失败", Toast.LENGTH_SHORT);
                }
            });
        }
    }

    /**
     * The base class's right-action behaviour runs first, then the password submission.
     */
    @Override
    protected void rightEvent() {
        super.rightEvent();
        changePassword();
    }
}
