/*
 * Runs a three-page flow in a pager: enter a phone number, enter the SMS code, set a password. The
 * forget extra read at launch switches every endpoint between registration and password reset and
 * sets the title. Each page's button validates its own field and calls the server, and only a code
 * 0 reply enables scrolling and advances the pager. The final step stores the returned user
 * exactly as LoginActivity does and returns RESULT_OK. After a code is sent, a Runnable on the
 * shared Handler counts down once per second and keeps the resend button disabled, and onDestroy
 * removes it.
 */
package com.zalvevo.golf.ui.user;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.zalvevo.golf.R;
import com.zalvevo.golf.YourLifeApplication;
import com.zalvevo.golf.adapter.MyPagerAdapter;
import com.zalvevo.golf.ui.BaseActivity;
import com.zalvevo.golf.util.CommonUtil;
import com.zalvevo.golf.util.HttpClient;
import com.zalvevo.golf.util.LocalPrefrence;
import com.zalvevo.golf.util.Tools;
import com.zalvevo.golf.view.CustomViewPager;
import com.zalvevo.golf.view.MyToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisteActivity extends BaseActivity
{
   // 手机号码，验证码，密码的页面
   private Button btnEnterTel, btnEnterCaptcha, btnComplete,
         btnEnterCaptchaFetch;
   private EditText etEnterTel, etEnterCaptcha, etEnterPassword;
   private ImageView ivRegisteStep;
   private CustomViewPager vp;
   private ArrayList<View> views;
   private MyPagerAdapter adapter;
   /**
    * captcha holds the code last submitted by verifyCaptcha; registe reads the field again instead
    * of this value.
    */
   private String captcha, deviceId;
   /**
    * Main-thread handler created in initData and used only for the countdown; onDestroy relies on
    * initData having run.
    */
   private Handler handler;
   /**
    * Read once in onCreate; each request reads it when building its endpoint path.
    */
   private boolean forget = false;
   /**
    * Seconds left in the resend countdown, restored to 80 when the count runs out.
    */
   private int count = 80;
   private Runnable runnable = new Runnable() {

      @Override
      public void run()
      {
         // Post-decrement tests the old value and displays the new one: the first tick sees 80 and
         // shows 79, the tick that sees 1 shows 0, and the next tick sees 0 and resets, so the
         // button stays disabled for about 81 seconds.
         if (count-- > 0)
         {
            btnEnterCaptchaFetch.setText(count + "秒后重新获取验证码");
            btnEnterCaptchaFetch.setEnabled(false);
            // Reschedules itself each second; fetchCaptcha removes any pending run first, so ticks
            // never stack.
            handler.postDelayed(runnable, 1000);
         }
         else
         {
            count = 80;
            btnEnterCaptchaFetch.setEnabled(true);
            btnEnterCaptchaFetch.setText("重新获取验证码");
         }
      }
   };

   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.me_registe);
      forget = getIntent().getBooleanExtra("forget", false);
      initView();
      initData();
      initListener();
      setTitle(forget ? "找回密码" : "用户注册");
      // The find extra overrides only the title; the endpoints still follow forget.
      if (getIntent().getBooleanExtra("find", false))
      {
         setTitle("修改密码");
      }
   }

   @Override
   protected void initView()
   {
      super.initView();
      ivRegisteStep = (ImageView) findViewById(R.id.iv_registe_step);
      vp = (CustomViewPager) findViewById(R.id.vp);
   }

   @Override
   protected void initData()
   {
      super.initData();
      deviceId = Tools.getUniqueId(this);
      handler = new Handler();
      // 输入手机号码的页面
      View viewEnterTel = LayoutInflater.from(this).inflate(
            R.layout.me_registe_step_1_enter, null);
      btnEnterTel = (Button) viewEnterTel.findViewById(R.id.btn_step_enter_tel);
      etEnterTel = (EditText) viewEnterTel.findViewById(R.id.et_enter_tel);

      // 输入验证码的页面
      View viewEnterCaptcha = LayoutInflater.from(this).inflate(
            R.layout.me_registe_step_2_enter_captcha, null);
      btnEnterCaptcha = (Button) viewEnterCaptcha
            .findViewById(R.id.btn_step_enter_captcha);
      etEnterCaptcha = (EditText) viewEnterCaptcha
            .findViewById(R.id.et_enter_captcha);
      btnEnterCaptchaFetch = (Button) viewEnterCaptcha
            .findViewById(R.id.btn_enter_captcha_fetch);

      // 输入密码的页面
      View viewEnterPassword = LayoutInflater.from(this).inflate(
            R.layout.me_registe_step_3_enter_password, null);
      btnComplete = (Button) viewEnterPassword
            .findViewById(R.id.btn_step_enter_password);
      etEnterPassword = (EditText) viewEnterPassword
            .findViewById(R.id.et_enter_password);

      // List order fixes the page indexes 0, 1 and 2 used by setCurrentItem, onKeyDown and
      // setCurrentPage.
      views = new ArrayList<View>();
      views.add(viewEnterTel);
      views.add(viewEnterCaptcha);
      views.add(viewEnterPassword);

      adapter = new MyPagerAdapter(views);
      vp.setAdapter(adapter);

   }

   @Override
   protected void initListener()
   {
      super.initListener();
      // Fires for swipes and for programmatic setCurrentItem calls alike, keeping the step image
      // in sync.
      vp.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

         @Override
         public void onPageSelected(int position)
         {
            setCurrentPage(position);
         }

         @Override
         public void onPageScrolled(int arg0, float arg1, int arg2)
         {

         }

         @Override
         public void onPageScrollStateChanged(int arg0)
         {

         }
      });

      etEnterTel.addTextChangedListener(new TextWatcher() {

         @Override
         public void onTextChanged(CharSequence s, int start, int before,
               int count)
         {
            // Only warns past 11 characters without trimming the text; the hard check is
            // validEnterTel.
            if (etEnterTel.getText().toString().trim().length() > 11)
            {
               MyToast.makeText(context, "请输入十一位手机号", Toast.LENGTH_SHORT);
            }
         }

         @Override
         public void beforeTextChanged(CharSequence s, int start, int count,
               int after)
         {

         }

         @Override
         public void afterTextChanged(Editable s)
         {

         }
      });

      etEnterCaptcha.addTextChangedListener(new TextWatcher() {

         @Override
         public void onTextChanged(CharSequence s, int start, int before,
               int count)
         {
            // Only warns past six characters; validEnterCaptcha enforces exactly six.
            if (etEnterCaptcha.getText().toString().trim().length() > 6)
            {
               MyToast.makeText(context, "请输入六位验证码", Toast.LENGTH_SHORT);
            }
         }

         @Override
         public void beforeTextChanged(CharSequence s, int start, int count,
               int after)
         {

         }

         @Override
         public void afterTextChanged(Editable s)
         {

         }
      });

      etEnterPassword.addTextChangedListener(new TextWatcher() {

         @Override
         public void onTextChanged(CharSequence s, int start, int before,
               int count)
         {
            // The warning threshold matches the ten-character upper bound enforced by
            // validPassword.
            if (etEnterPassword.getText().toString().trim().length() > 10)
            {
               MyToast.makeText(context, "密码长度最多十位", Toast.LENGTH_SHORT);
            }
         }

         @Override
         public void beforeTextChanged(CharSequence s, int start, int count,
               int after)
         {

         }

         @Override
         public void afterTextChanged(Editable s)
         {

         }
      });

      btnEnterTel.setOnClickListener(new View.OnClickListener() {

         @Override
         public void onClick(View v)
         {
            if (validEnterTel())
            {
               fetchCaptcha();
            }
         }
      });

      btnEnterCaptcha.setOnClickListener(new View.OnClickListener() {

         @Override
         public void onClick(View v)
         {
            if (validEnterCaptcha())
            {
               verifyCaptcha();
            }
         }
      });

      // The button is re-enabled only once the countdown resets, so a resend always starts a full
      // 80-second count.
      btnEnterCaptchaFetch.setOnClickListener(new View.OnClickListener() {

         @Override
         public void onClick(View v)
         {
            if (validEnterTel())
            {
               fetchCaptcha();
            }
         }
      });

      btnComplete.setOnClickListener(new View.OnClickListener() {

         @Override
         public void onClick(View v)
         {
            if (validPassword())
            {
               registe();
            }
         }
      });

      // ibLeft comes from BaseActivity and may be absent from this layout, hence the null check.
      if (ibLeft != null)
         ibLeft.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {
               finish();
               setResult(RESULT_CANCELED);
               overridePendingTransition(0, R.anim.layout_down);
            }
         });
   }

   private void fetchCaptcha()
   {
      try
      {
         // The raw phone text, untrimmed, is appended as the last path segment after the
         // start-register or start-lose-password segment.
         String url = "http://api.golf.example:6150/api/json/"
               + "user/"
               + (forget ? "startLosePsw/" : "startRegister/")
               + etEnterTel.getText().toString();
         startLoading();
         HttpClient.getInstance().sendAsynRequest(url, new Handler() {

            @Override
            public void handleMessage(Message msg)
            {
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
                     if (code == 0)
                     {
                        // Removing before posting keeps a single countdown chain even if a reply
                        // arrives while an older tick is pending.
                        handler.removeCallbacks(runnable);
                        handler.postDelayed(runnable, 1000);
                        MyToast.makeText(context, "验证码发送成功，请注意查收",
                              Toast.LENGTH_SHORT);
                        // Scrolling is enabled on the custom pager before it animates to the code
                        // page at index 1.
                        vp.setCanScroll(true);
                        vp.setCurrentItem(1, true);
                     }
                     else if (json.has("msg"))
                     {
                        String message = CommonUtil.getJsonString(json, "msg");
                        // Server messages of five characters or fewer are replaced by the generic
                        // send-failed toast: "error" (5) shows the generic text, while a
                        // six-character message is shown as is.
                        if (message.length() > 5)
                        {
                           MyToast.makeText(context, message,
                                 Toast.LENGTH_SHORT);
                        }
                        else
                        {
                           MyToast.makeText(context, "验证码发送失败",
                                 Toast.LENGTH_SHORT);
                        }
                     }
                  }
                  catch (Exception e)
                  {
                     // Any failure while reading the reply, parsing included, is reported the same
                     // way as a network failure.
                     getDataFailed();
                  }
               }
            }
         });
      }
      catch (Exception e)
      {

      }
   }

   private void verifyCaptcha()
   {
      // Trimmed here, while the phone number below is sent untrimmed.
      captcha = etEnterCaptcha.getText().toString().trim();
      JSONObject json = new JSONObject();
      try
      {
         json.put("mobile", etEnterTel.getText().toString());
         json.put("verify", captcha);
      }
      catch (JSONException e1)
      {
         e1.printStackTrace();
      }
      Map<String, Object> param = new HashMap<String, Object>();
      // Same null-key convention as the other POST requests: the whole JSON text is the single
      // parameter.
      param.put(null, json.toString());
      String url = "http://api.golf.example:6150/api/json/"
            + "user/"
            + (forget ? "losePswVerify" : "registerVerify");
      startLoading();
      HttpClient.getInstance().sendAsynRequest(url, HttpClient.HttpMethod.POST, param,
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
                        if (code == 0)
                        {
                           MyToast.makeText(context, "验证成功，请设置密码",
                                 Toast.LENGTH_LONG);
                           vp.setCanScroll(true);
                           // Code 0 moves the user to the password page at index 2.
                           vp.setCurrentItem(2, true);
                        }
                        else if (json.has("msg"))
                        {
                           String message = CommonUtil.getJsonString(json,
                                 "msg");
                           // An empty server message shows no toast, so the user stays on the code
                           // page with no feedback.
                           if (!"".equals(message))
                           {
                              MyToast.makeText(context, message,
                                    Toast.LENGTH_LONG);
                           }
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

   /**
    * Sends the password typed on page three together with the phone and code still held by the
    * earlier pages, which stay inflated for the life of the activity.
    */
   private void registe()
   {
      try
      {
         String url = "http://api.golf.example:6150/api/json/"
               + "user/"
               + (forget ? "resetPsw" : "register");
         JSONObject json = new JSONObject();
         json.put("password", etEnterPassword.getText().toString().trim());
         json.put("mobile", etEnterTel.getText().toString());
         json.put("verify", etEnterCaptcha.getText().toString());
         Map<String, Object> param = new HashMap<String, Object>();
         param.put(null, json.toString());
         startLoading();
         HttpClient.getInstance().sendAsynRequest(url, HttpClient.HttpMethod.POST, param,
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
                           // As in login, the message is toasted for every parsed reply, and only
                           // code 0 stores the user and closes.
                           MyToast.makeText(context, json.getString("msg"),
                                 Toast.LENGTH_LONG);
                           if (code == 0)
                           {
                              // Same attributes.enduser shape as the login reply; a missing level
                              // is caught and leaves the screen open.
                              JSONObject user = json
                                    .getJSONObject("attributes")
                                    .getJSONObject("enduser");
                              YourLifeApplication.userTokenInfo = user;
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
      catch (JSONException e)
      {

      }
   }

   private boolean validEnterTel()
   {
      boolean retValue = true;
      // Only the trimmed length is checked: any 11 characters pass, digits or not.
      if (etEnterTel.getText().toString().trim().length() != 11)
      {
         MyToast.makeText(this, "请输入正确的十一位手机号码", Toast.LENGTH_LONG);
         retValue = false;
      }
      return retValue;
   }

   private boolean validEnterCaptcha()
   {
      boolean retValue = true;
      // Exactly six trimmed characters are required; content is left to the server.
      if (etEnterCaptcha.getText().toString().trim().length() != 6)
      {
         MyToast.makeText(this, "请输入正确的六位验证码", Toast.LENGTH_LONG);
         retValue = false;
      }
      return retValue;
   }

   private boolean validPassword()
   {
      boolean retValue = true;
      int length = etEnterPassword.getText().toString().trim().length();
      // Inclusive bounds: "abc123" (6) passes, an 11-character password fails.
      if (length < 6 || length > 10)
      {
         MyToast.makeText(this, "密码长度应为6-10位", Toast.LENGTH_LONG);
         retValue = false;
      }
      return retValue;
   }

   private void setCurrentPage(int position)
   {
      switch (position)
      {
      case 0:
         ivRegisteStep.setImageResource(R.drawable.img_register_step1);
         break;
      case 1:
         ivRegisteStep.setImageResource(R.drawable.img_register_step2);
         break;
      case 2:
         ivRegisteStep.setImageResource(R.drawable.img_register_step3);
         break;
      // Unknown positions fall back to the first step image.
      default:
         ivRegisteStep.setImageResource(R.drawable.img_register_step1);
         break;
      }
   }

   @Override
   protected void onDestroy()
   {
      // Cancels the pending countdown tick so it cannot update the button after the activity is
      // gone.
      handler.removeCallbacks(runnable);
      super.onDestroy();
   }

   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event)
   {
      if (keyCode == KeyEvent.KEYCODE_BACK)
      {
         // On the code or password page, back steps to the previous page instead of closing the
         // activity.
         if (vp.getCurrentItem() > 0)
         {
            vp.setCanScroll(true);
            vp.setCurrentItem(vp.getCurrentItem() - 1, true);
         }
         else
         {
            finish();
            overridePendingTransition(0, R.anim.layout_down);
         }
      }
      return false;
   }
}
