/*
 * Shows a mobile-and-password sign-in screen and, on a successful server reply, keeps the returned
 * user object in application statics and local preferences, reports RESULT_OK to its caller and
 * closes with a slide-down animation. The register and recover buttons both open RegisteActivity
 * for a result, differing only in the forget extra. Whenever that child returns RESULT_OK, this
 * screen forwards the result and closes as well. onCreate must run initView before initListener,
 * because the listeners attach to the buttons found there. login validates first, then hides the
 * keyboard, shows a loading indicator and posts JSON asynchronously, and its Handler callback
 * stops loading before inspecting the outcome.
 */
package com.zalvevo.golf.ui.user;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.zalvevo.golf.R;
import com.zalvevo.golf.YourLifeApplication;
import com.zalvevo.golf.ui.BaseActivity;
import com.zalvevo.golf.util.HttpClient;
import com.zalvevo.golf.util.LocalPrefrence;
import com.zalvevo.golf.view.MyToast;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity
{
   private Button btnRegiste, btnFindPass, btnLogin;
   private EditText etAccount, etPass, etPassComfirm;
   /**
    * Selectors for valid(): the login type checks only account and password length, while the
    * register type also requires the confirmation field to match.
    */
   private int VALID_TYPE_LOGIN = 0, VALID_TYPE_REGISTE = 1;
   /**
    * Request codes passed to startActivityForResult; onActivityResult ignores the code, so every
    * child result is handled alike.
    */
   private static final int REQUEST_CODE_REGISTE = 0, REQUEST_CODE_FORGET = 1;

   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      // The layout must be set before initView, or its findViewById calls find nothing.
      setContentView(R.layout.me_login);
      initView();
      initData();
      initListener();
      setTitle("用户登录");
   }

   @Override
   protected void initView()
   {
      super.initView();
      etAccount = (EditText) findViewById(R.id.et_user_name);
      etPass = (EditText) findViewById(R.id.et_user_pass);
      etPassComfirm = (EditText) findViewById(R.id.et_user_pass_comfirm);
      btnRegiste = (Button) findViewById(R.id.btn_reg);
      btnFindPass = (Button) findViewById(R.id.btn_forget);
      btnLogin = (Button) findViewById(R.id.btn_login);
   }

   @Override
   protected void initData()
   {
      super.initData();
   }

   @Override
   protected void initListener()
   {
      super.initListener();
      btnRegiste.setOnClickListener(new View.OnClickListener() {

         @Override
         public void onClick(View v)
         {
            startActivityForResult(
                  new Intent(context, RegisteActivity.class),
                  REQUEST_CODE_REGISTE);
            overridePendingTransition(R.anim.layout_up, 0);
         }
      });

      btnFindPass.setOnClickListener(new View.OnClickListener() {

         @Override
         public void onClick(View v)
         {
            // Same target as registration, but with forget set to true, which RegisteActivity
            // reads to pick the password-reset endpoints and title.
            startActivityForResult(
                  new Intent(context, RegisteActivity.class).putExtra("forget",
                        true), REQUEST_CODE_REGISTE);
            overridePendingTransition(R.anim.layout_up, 0);
         }
      });

      btnLogin.setOnClickListener(new View.OnClickListener() {

         @Override
         public void onClick(View v)
         {
            login();
         }
      });
   }

   @Override
   protected void onResume()
   {
      super.onResume();
      ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
            .showSoftInput(etAccount, 0);
   }

   private void login()
   {
      // When validation fails nothing is sent, because valid has already shown the reason as a
      // toast.
      if (valid(VALID_TYPE_LOGIN))
      {
         ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
               .hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                     InputMethodManager.HIDE_NOT_ALWAYS);
         String url = "http://api.golf.example:6150/api/json/user/login";
         // The body carries the fields as typed, untrimmed, although valid measured their trimmed
         // lengths.
         JSONObject json = new JSONObject();
         try
         {
            json.put("mobile", etAccount.getText().toString());
            json.put("password", etPass.getText().toString());
         }
         catch (JSONException e1)
         {
            e1.printStackTrace();
         }
         Map<String, Object> param = new HashMap<String, Object>();
         // The whole JSON text travels as a single parameter under a null key, the same convention
         // every POST in this package uses.
         param.put(null, json.toString());
         startLoading();
         HttpClient.getInstance().sendAsynRequest(url,
               HttpClient.HttpMethod.POST,
               param,
               new Handler() {
                  @Override
                  public void handleMessage(Message msg)
                  {
                     super.handleMessage(msg);
                     stopLoading();
                     if (msg.what == HttpClient.WHAT_FAILURE)
                     {
                        getDataFailed();
                     }
                     else if (msg.what == HttpClient.WHAT_SUCCESS)
                     {
                        try
                        {
                           JSONObject json = new JSONObject(msg.obj.toString());
                           int code = json.getInt("code");
                           // The server message is shown for every parsed reply, so a non-zero
                           // code leaves the user on this screen with only that toast.
                           MyToast.makeText(context, json.getString("msg"),
                                 Toast.LENGTH_LONG);
                           if (code == 0)
                           {
                              // Success expects attributes.enduser holding a key field; a missing
                              // level throws JSONException, caught below, so nothing is stored and
                              // the screen stays open.
                              JSONObject user = json
                                    .getJSONObject("attributes")
                                    .getJSONObject("enduser");
                              YourLifeApplication.userTokenInfo = user;
                              // Persisting under KEY_USER_INFO as well as in the static fields
                              // lets the user info outlive the process.
                              LocalPrefrence.setValueWithKey(context,
                                    "KEY_USER_INFO", user.toString());
                              YourLifeApplication.userToken = user
                                    .getString("key");
                              setResult(RESULT_OK);
                              finish();
                              overridePendingTransition(0, R.anim.layout_down);
                           }
                        }
                        catch (JSONException e)
                        {
                           e.printStackTrace();
                        }
                     }
                  }
               });

      }
   }

   private boolean valid(int type)
   {
      // Starts false so that every failing branch returns false without setting it.
      boolean retValue = false;
      String account = etAccount.getText().toString().trim();
      String passWord = etPass.getText().toString().trim();
      String passWordConfirm = etPassComfirm.getText().toString().trim();
      // The account must have at least six trimmed characters: "12345" is rejected, "123456"
      // passes.
      if (account.length() <= 5)
      {
         MyToast.makeText(this, "用户名不符合要求", Toast.LENGTH_SHORT);
      }
      else if (passWord.length() < 6 || passWord.length() > 20)
      {
         MyToast.makeText(this, "密码长度应为6-20", Toast.LENGTH_SHORT);
      }
      else
      {
         if (type == VALID_TYPE_LOGIN)
         {
            retValue = true;
         }
         else if (type == VALID_TYPE_REGISTE)
         {
            if (!passWord.equals(passWordConfirm))
            {
               MyToast.makeText(this, "两次输入的密码不同", Toast.LENGTH_SHORT);
               // Only the confirmation is cleared, so the user retypes just that field.
               etPassComfirm.setText("");
            }
            else
            {
               retValue = true;
            }
         }
      }

      return retValue;
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      super.onActivityResult(requestCode, resultCode, data);
      // A RESULT_OK child has already stored the user, so this screen closes too; setIntent swaps
      // this activity's own intent for the child's data rather than adding it to the result.
      if (resultCode == RESULT_OK)
      {
         setResult(RESULT_OK);
         setIntent(data);
         finish();
         overridePendingTransition(0, R.anim.layout_down);
      }
   }

   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event)
   {
      // Back is consumed here so the close uses the same slide-down animation as the other exits.
      if (keyCode == KeyEvent.KEYCODE_BACK)
      {
         finish();
         overridePendingTransition(0, R.anim.layout_down);
         return true;
      }
      return super.onKeyDown(keyCode, event);
   }
}
