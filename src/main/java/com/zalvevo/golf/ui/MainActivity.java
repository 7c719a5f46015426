/*
 * Home screen that shows a swiping banner of shop promotions above a short recommended-shop list,
 * both scoped to a region id. The region comes from the logged-in user's token area_id, or, while
 * it is still "-1", from the first partner city the server returns. Banner and shop lists are each
 * shown first from a per-region cache in LocalPrefrence, then replaced by the server response.
 * Whichever of the two responses arrives second stops the loading indicator through the shared
 * isFinished flag. One Handler both receives the shop response and schedules the banner
 * auto-advance runnable, which page changes, onResume and onPause reschedule or cancel.
 */
package com.zalvevo.golf.ui;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.google.zxing.client.android.CaptureActivity;
import com.zalvevo.golf.Constants;
import com.zalvevo.golf.R;
import com.zalvevo.golf.YourLifeApplication;
import com.zalvevo.golf.adapter.MainShopAdapter;
import com.zalvevo.golf.adapter.MyPagerAdapter;
import com.zalvevo.golf.util.CommonUtil;
import com.zalvevo.golf.util.HttpClient;
import com.zalvevo.golf.util.ImageDownloader;
import com.zalvevo.golf.util.LocalPrefrence;
import com.zalvevo.golf.view.MyToast;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity {

    private FrameLayout fl;
    private LinearLayout ll;
    private ViewPager vp;
    private ListView lv;
    private ImageDownloader idl;
    private MyPagerAdapter adapterAdvertise;
    private JSONArray dataBanner;
    private MainShopAdapter adapterMainShop;
    private JSONArray dataShop;
    private View viewListFooter;

    private boolean getDataFailedShowed = false;

    private ArrayList<View> views = new ArrayList<View>();
    /**
     * Last page index selected in the ViewPager; the auto-advance runnable moves to the page after
     * it.
     */
    private int currentPosition = 0;
    /**
     * Set once a banner with more than one page is built; until then the runnable does nothing
     * when it fires.
     */
    private boolean canSwitch = false;
    /**
     * Set true by whichever of the banner or shop responses arrives first, so the second one is
     * the one that calls stopLoading.
     */
    private boolean isFinished = false;
    /**
     * Auto-advance delay in milliseconds; it stays 0 until changeBannerData sets 4000, so
     * runnables posted before that fire at once.
     */
    private long duration = 0;
    /**
     * "-1" marks an unknown region; while it holds, data is fetched through getPartnerCity instead
     * of by region id.
     */
    private String regionID = "-1";
    /**
     * The partner city's name, the left label when the user has no stored area.
     */
    private String regionName = "城市";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_layout);

        initView();
        initData();
        initListener();

        configLeftButton(false, 0);
        configRightButton(true, R.drawable.nav_qr);
        setTitle("岭南高尔夫");

        update(R.id.main_layout, true);

        // When offline, offers a dialog whose positive button opens the system wireless settings
        // screen.
        if (!checkNetworkStatus()) {
            new AlertDialog.Builder(context).setTitle("提示")
                    .setMessage("请打开您的网络连接")
                    .setPositiveButton("去打开", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent;
                            // Above API 10 the public settings action is used; older releases get
                            // an explicit component pointing at the settings app's wireless
                            // screen.
                            if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD_MR1) {
                                intent = new Intent(
                                        android.provider.Settings.ACTION_WIRELESS_SETTINGS);
                            } else {
                                intent = new Intent();
                                ComponentName component = new ComponentName(
                                        "com.android.settings",
                                        "com.android.settings.WirelessSettings");
                                intent.setComponent(component);
                                intent.setAction("android.intent.action.VIEW");
                            }
                            context.startActivity(intent);
                        }
                    }).setNegativeButton("取消", null).show();
        }

        // Starts a location request only if the application has none yet; the handler passed in
        // adds nothing to the default message handling.
        if (YourLifeApplication.location == null) {
            YourLifeApplication.requestLocation(new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                }
            });
        }
    }

    @Override
    protected void initView() {
        super.initView();

        // The banner pager and its dot row are inflated separately and attached as a
        // non-selectable list header, so they scroll with the shop list.
        fl = (FrameLayout) getLayoutInflater().inflate(R.layout.main_banner_viewpager, null);
        ll = (LinearLayout) fl.findViewById(R.id.ll);
        vp = (ViewPager) fl.findViewById(R.id.vp_view_pager);

        //设置ViewPager每页之间的宽度
        vp.setPageMargin(CommonUtil.convertDIP2PX(this, 10));

        lv = (ListView) findViewById(R.id.lv_list);
        lv.setHeaderDividersEnabled(true);
        lv.addHeaderView(fl, null, false);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) vp.getLayoutParams();
        int widthPixels = getResources().getDisplayMetrics().widthPixels;
        // The banner keeps a 2:1 aspect ratio from the screen width, e.g. a 1080 px wide screen
        // gives a 1080 x 540 pager.
        int heightPixels = widthPixels / 2;
        params.width = widthPixels;
        params.height = heightPixels;
        vp.setLayoutParams(params);

        // The footer opens the full recommended-shop list for the current regionID;
        // changeBannerData hides it when the banner has no entries.
        viewListFooter = LayoutInflater.from(context).inflate(R.layout.main_shop_list_footer, null);
        viewListFooter.findViewById(R.id.ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(context, MainShopActivity.class).putExtra(
                        MainShopActivity.EXTRA_AREA_ID,
                        regionID));
            }
        });
        lv.setFooterDividersEnabled(true);
        lv.addFooterView(viewListFooter, null, false);
    }

    @Override
    protected void initData() {
        super.initData();

        idl = new ImageDownloader();
        idl.setStorageDirectory(Constants.PATH_PIC);

        // Both adapters start without data; the lists are filled later by the cache and network
        // callbacks through changeData.
        adapterAdvertise = new MyPagerAdapter(views);
        vp.setAdapter(adapterAdvertise);

        adapterMainShop = new MainShopAdapter(context, dataShop);
        lv.setAdapter(adapterMainShop);
    }

    @Override
    protected void initListener() {
        super.initListener();

        vp.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Maps the page to its dot index, e.g. with 3 banner pages position 4 selects dot
                // 1.
                int p = position % views.size();
                for (int i = 0; i < ll.getChildCount(); i++) {
                    View view = ll.getChildAt(i);
                    view.setSelected(p == i);
                }
                currentPosition = position;
                // Each page change restarts the countdown so the next auto-advance comes a full
                // duration after the last move.
                handler.removeCallbacks(runnable);
                handler.postDelayed(runnable, duration);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    handler.removeCallbacks(runnable);
                    handler.postDelayed(runnable, duration);
                } else if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    handler.removeCallbacks(runnable);
                }
            }
        });
    }

    /**
     * Shows the cached banner for the current region first, then takes the user's area_id if
     * present and fetches fresh data. The cache is read with the region id held before that
     * update.
     */
    private void getBannerData() {
        String localBannerStr = LocalPrefrence.getValueWithKey(context, "KEY_MAIN_BANNER" + regionID);
        if (localBannerStr.length() > 0) {
            try {
                dataBanner = new JSONArray(localBannerStr);
                if (dataBanner.length() > 0) {
                    changeBannerData();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (YourLifeApplication.userTokenInfo != null && YourLifeApplication.userTokenInfo.has("area_id")) {
            try {
                regionID = YourLifeApplication.userTokenInfo.getString("area_id");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // With no known region, the partner-city lookup supplies one and then loads both banner
        // and shops itself.
        if (regionID.equals("-1")) {
            getPartnerCity();
        } else {
            getBannerRemoteData();
        }
    }

    /**
     * Asks the server for partner cities and adopts the first one's id and name as the region,
     * updating the left label, then requests banner and shops for it. An empty array or a first
     * entry without "id" leaves regionID at "-1" and loads nothing.
     */
    private void getPartnerCity() {
        HttpClient.getInstance().sendAsynRequest("http://golf-api.example:6150/api/json/base/findPartnerCity", new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Loading stops as soon as this reply arrives, whether it succeeded or not.
                stopLoading();
                // Only WHAT_SUCCESS is treated as success.
                if (msg.what == HttpClient.WHAT_SUCCESS) {
                    try {
                        JSONArray array = new JSONArray(msg.obj.toString());
                        if (array != null && array.length() > 0) {
                            JSONObject json = array.getJSONObject(0);
                            if (json != null && json.has("id")) {
                                regionID = CommonUtil.getJsonString(json, "id");
                                regionName = CommonUtil.getJsonString(json, "name");
                                configLeftTextView(true, regionName + "∨");

                                getBannerRemoteData();
                                getShopRemoteData();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    getDataFailed("获取合作商圈失败");
                }
            }
        });
    }

    private void getBannerRemoteData() {
        // Requests the banner slides for the region; a non-empty reply is cached under
        // KEY_MAIN_BANNER plus the region id, while an empty reply clears the banner without
        // touching the cache.
        HttpClient.getInstance().sendAsynRequest("http://golf-api.example:6150/api/json/index/listHomeSlide/" + regionID, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                if (msg.what == HttpClient.WHAT_SUCCESS) {
                    try {
                        JSONArray arr = new JSONArray((String) msg.obj);
                        if (arr != null) {
                            if (arr.length() > 0) {
                                LocalPrefrence.setValueWithKey(context, "KEY_MAIN_BANNER" + regionID, arr.toString());
                                dataBanner = arr;
                            } else {
                                dataBanner = new JSONArray();
                            }
                            changeBannerData();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Failure is reported at most once per activity instance, however many banner
                    // requests fail.
                    if (!getDataFailedShowed) {
                        getDataFailed();
                        getDataFailedShowed = true;
                    }
                }

                // Shares isFinished with the shop handler: the first reply only sets the flag, the
                // second stops loading.
                if (isFinished) {
                    stopLoading();
                } else {
                    isFinished = true;
                }
            }
        });
    }

    /**
     * Rebuilds pager pages and indicator dots from dataBanner in step, one image and one dot per
     * entry.
     */
    private void changeBannerData() {
        views.clear();
        ll.removeAllViews();
        // 2 dp converted to pixels for dot padding, e.g. 6 px on a density-3 screen.
        int _2dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, context.getResources().getDisplayMetrics());
        for (int i = 0; i < dataBanner.length(); i++) {
            try {
                // An entry missing shop_id or photo throws before anything is added, so it is left
                // out of both the pages and the dots, keeping their indices aligned.
                JSONObject json = dataBanner.getJSONObject(i);
                ImageView iv = new ImageView(context);
                iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // The shop id is stored on the view so the click handler can read it back for the
                // detail screen.
                iv.setTag(json.getString("shop_id"));
                idl.download(json.getString("photo"), iv);
                views.add(iv);
                iv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        context.startActivity(new Intent(context, ShopDetailActivity.class).putExtra("EXTRA_SHOP_ID", v.getTag() + ""));
                    }
                });

                ImageView ivD = new ImageView(context);
                ivD.setTag(i);
                ivD.setImageResource(R.drawable.color_dot_white_style_selector);
                // Only the first dot starts selected; onPageSelected moves the selection later.
                ivD.setSelected(i == 0);
                ivD.setPadding(_2dp, 0, _2dp, _2dp);
                LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                p.weight = 1;
                ll.addView(ivD, p);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // An empty banner gets a single placeholder page, and the "more shops" footer is hidden.
        if (views.size() == 0) {
            View v = LayoutInflater.from(context).inflate(R.layout.main_no_hint, null);
            views.add(v);
            viewListFooter.setVisibility(View.GONE);
        } else {
            viewListFooter.setVisibility(View.VISIBLE);
        }

        adapterAdvertise.changeData(views);
        duration = 4000;
        handler.removeCallbacks(runnable);
        // Any pending advance is cancelled first, and auto-advance is restarted only for two or
        // more pages.
        if (views.size() > 1) {
            canSwitch = true;
            handler.postDelayed(runnable, duration);
        }
    }

    /**
     * Same cache-then-network order as getBannerData for the shop list, cached under KEY_MAIN_SHOP
     * plus the region id. With the region still "-1" no request is sent here; getPartnerCity
     * fetches shops once it finds a region.
     */
    private void getShopData() {
        String localShopStr = LocalPrefrence.getValueWithKey(context, "KEY_MAIN_SHOP" + regionID);
        if (localShopStr.length() > 0) {
            try {
                dataShop = new JSONArray(localShopStr);
                if (dataShop.length() > 0) {
                    adapterMainShop.changeData(dataShop);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (YourLifeApplication.userTokenInfo != null && YourLifeApplication.userTokenInfo.has("area_id")) {
            try {
                regionID = YourLifeApplication.userTokenInfo.getString("area_id");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (!regionID.equals("-1")) {
            getShopRemoteData();
        }
    }

    private void getShopRemoteData() {
        // Fetches page 1 with 10 recommended shops; the reply goes to the shared handler below.
        HttpClient.getInstance().sendAsynRequest("http://golf-api.example:6150/api/json/index/listRecommendShop/" + regionID + "/1/10", handler);
    }

    /**
     * Handles the shop-list reply and also runs the banner runnable, so every
     * removeCallbacks(runnable) in the class targets this Handler.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == HttpClient.WHAT_SUCCESS) {
                try {
                    JSONObject json = new JSONObject(msg.obj.toString());
                    if (json != null && json.has("data")) {
                        JSONArray arr = json.getJSONArray("data");
                        // A non-empty "data" array is cached and shown; an empty array or
                        // unparsable reply empties the list without changing the cache. A reply
                        // lacking "data" leaves the list as it was.
                        if (arr.length() > 0) {
                            LocalPrefrence.setValueWithKey(context, "KEY_MAIN_SHOP" + regionID, arr.toString());
                            dataShop = arr;
                            adapterMainShop.changeData(dataShop);
                        } else {
                            dataShop = new JSONArray();
                            adapterMainShop.changeData(dataShop);
                        }
                    }
                } catch (JSONException e) {
                    dataShop = new JSONArray();
                    adapterMainShop.changeData(dataShop);
                    e.printStackTrace();
                }
            } else {
                getDataFailed("商家信息获取失败");
            }

            if (isFinished) {
                stopLoading();
            } else {
                isFinished = true;
            }
        }
    };


    /**
     * Advances the banner one page, wrapping to the first after the last, e.g. with 3 pages
     * position 2 goes to 0.
     */
    private Runnable runnable = new Runnable() {

        @Override
        public void run() {
            if (canSwitch) {
                if ((currentPosition + 1) >= views.size()) {
                    vp.setCurrentItem(0, true);
                } else {
                    vp.setCurrentItem(currentPosition + 1, true);
                }
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();

        // Resumes the auto-advance that onPause cancelled.
        if (views != null && views.size() > 0) {
            handler.removeCallbacks(runnable);
            handler.postDelayed(runnable, duration);
        }

        if (YourLifeApplication.userTokenInfo != null && YourLifeApplication.userTokenInfo.has("area_id")) {
            try {
                String regionIDNew = YourLifeApplication.userTokenInfo.getString("area_id");
                // When the user's area differs from the current region, both lists are cleared at
                // once and reloaded for the new region.
                if (!regionID.equals(regionIDNew)) {
                    regionID = regionIDNew;
                    dataBanner = new JSONArray();
                    changeBannerData();
                    dataShop = new JSONArray();
                    adapterMainShop.changeData(dataShop);

                    getBannerData();
                    getShopData();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // Without a token area, a still-unknown region triggers the partner-city lookup again
            // on each resume.
            if (regionID.equals("-1")) {
                getPartnerCity();
            }
        }

        // The left label prefers the token's area_name, then regionName, falling back to the
        // default text when the name is empty; "∨" is appended as a dropdown hint.
        String text = regionName;
        if (YourLifeApplication.userTokenInfo != null && YourLifeApplication.userTokenInfo.has("area_name")) {
            text = CommonUtil.getJsonString(YourLifeApplication.userTokenInfo, "area_name");
        }
        if (text.equals("")) {
            text = "城市";
        }
        configLeftTextView(true, text + "∨");
    }

    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacks(runnable);
    }

    @Override
    protected void leftEvent() {
        startActivity(new Intent(this, RegionSelectActivity.class));
        overridePendingTransition(R.anim.layout_up, 0);
    }

    @Override
    protected void rightEvent() {
        // Opens the QR scanner with request code 0; onActivityResult handles the result without
        // checking the request code.
        Intent intent = new Intent(context, CaptureActivity.class);
        intent.putExtra("Type", "two-dimensional_code");
        intent.setAction("com.google.zxing.client.android.SCAN");
        startActivityForResult(intent, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful scan is handled; the scanner's "code" extra holds the decoded text.
        if (resultCode == RESULT_OK) {
            Log.i("info", "返回数据：" + data.getStringExtra("code"));
            String code = data.getStringExtra("code");
            // 只处理商家二维码链接
            if (code != null && code.length() > 0 && code.startsWith("http://www.shopqr.example/s/")) {
                // 截取后的字符串，用于获取商家详情
                code = code.substring("http://www.shopqr.example/s/".length());
                // The shop id is what remains after the prefix, e.g. the prefix followed by "123"
                // yields "123".
                final String shopID = code;
                Log.i("info", "截取后的：" + code);
                MyToast.makeText(context, "扫描到商家二维码", Toast.LENGTH_SHORT);
                // Opening the detail screen waits one second so the toast is seen first.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startActivity(new Intent(context, ShopDetailActivity.class).putExtra("EXTRA_SHOP_ID", shopID));
                        overridePendingTransition(R.anim.right_in, R.anim.left_out);
                    }
                }, 1000);
            } else {
                MyToast.makeText(context, "扫描到非商家二维码", Toast.LENGTH_SHORT);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back presses are reported as unhandled and skip the superclass handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }
}
