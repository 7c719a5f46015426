/*
 * Shows one shop's home page: onCreate reads the shop id from the intent, binds views and
 * listeners, then getData fetches the shop JSON asynchronously. On success setData stores it in
 * shopDetail and fills the header, star row, coupon, comment and article sections, each from its
 * own array. shopDetail stays null until a response parses, and every action (follow, report,
 * dial, map, QR code, share) checks it before using shop data. The follow toggle, share sheet and
 * navigation to related screens all go through the shared MyClick listener or small inline
 * listeners.
 */
package com.zalvevo.golf.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.zalvevo.golf.Constants;
import com.zalvevo.golf.R;
import com.zalvevo.golf.YourLifeApplication;
import com.zalvevo.golf.util.CommonUtil;
import com.zalvevo.golf.util.HttpClient;
import com.zalvevo.golf.util.ImageDownloader;
import com.zalvevo.golf.util.LocalPrefrence;
import com.zalvevo.golf.view.MyToast;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商家首页
 */
public class ShopDetailActivity extends BaseActivity{

    /**
     * Intent key for the shop id; it is read in onCreate and also passed on to the comment list
     * and article list screens so they load the same shop.
     */
    public static final String EXTRA_SHOP_ID = "EXTRA_SHOP_ID";

    /**
     * Used as-is in every request path and extra when the launching intent carries no
     * EXTRA_SHOP_ID, so it must stay a valid id string.
     */
    private String shopID = "1";

    private LinearLayout llContentWrap,
            llShopDetailStarWrap,
            llShopDetailCouponWrap,
            llShopDetailCommentWrap,
            llShopDetailArticalesWrap;

    private Button btnAttention,
            btnShare,
            btnReport;


    /**
     * Hold the arrays from the latest response so the config methods can loop over them without
     * taking parameters; setData assigns them before calling those methods.
     */
    private JSONArray coupons,comments,articles;

    /**
     * Null until the first successful, parseable response; a failed reload keeps the previous
     * value, so the page keeps showing the last good data.
     */
    private JSONObject shopDetail;

    /**
     * One instance serves all buttons that MyClick handles, and configArticles reuses it for the
     * "all articles" button, so it must be created in initListener before any data arrives.
     */
    private MyClick click;
    private ImageDownloader idl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: initView must fill the button fields before initListener attaches
        // listeners to them, initData must create idl before setData downloads images, and getData
        // runs last so the response finds everything bound.
        super.onCreate(savedInstanceState);
        ShareSDK.initSDK(this);
        setContentView(R.layout.shop_detail);
        if(getIntent().hasExtra(EXTRA_SHOP_ID)){
            shopID = getIntent().getStringExtra(EXTRA_SHOP_ID);
        }

        initView();
        initData();
        initListener();

        configLeftButton(true, 0);
        configRightTextView(true, "商家二维码");
        setTitle("商家主页");

        getData();
    }

    @Override
    protected void initView() {
        super.initView();
        llContentWrap=(LinearLayout)findViewById(R.id.ll_content_wrap);
        btnAttention=(Button)findViewById(R.id.btn_attention);
        btnShare=(Button)findViewById(R.id.btn_share);
        btnReport=(Button)findViewById(R.id.btn_report);
        llShopDetailStarWrap=(LinearLayout)findViewById(R.id.ll_shop_detail_start_wrap);
        llShopDetailCouponWrap=(LinearLayout)findViewById(R.id.ll_shop_detail_coupon_wrap);
        llShopDetailCommentWrap=(LinearLayout)findViewById(R.id.ll_shop_detail_comment_wrap);
        llShopDetailArticalesWrap=(LinearLayout)findViewById(R.id.ll_shop_detail_articales_wrap);
    }

    @Override
    protected void initData() {
        super.initData();
        idl = new ImageDownloader();
        idl.setStorageDirectory(Constants.PATH_PIC);
    }

    @Override
    protected void initListener() {
        super.initListener();
        click=new MyClick();
        findViewById(R.id.rl_shop_detail_dial).setOnClickListener(click);
        findViewById(R.id.rl_shop_detail_address).setOnClickListener(click);
        btnAttention.setOnClickListener(click);
        btnShare.setOnClickListener(click);
        btnReport.setOnClickListener(click);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The preference flag is cleared before reloading, so one set of the flag causes exactly
        // one refetch; onCreate already calls getData, so a flag found true on the first resume
        // triggers a second request.
        if(LocalPrefrence.getBoolWithKey(context, "KEY_BOOL_NEED_UPDATE_SHOP")){
            Log.i("info", "KEY_BOOL_NEED_UPDATE_SHOP = true");
            LocalPrefrence.setBoolWithKey(context, "KEY_BOOL_NEED_UPDATE_SHOP", false);
            getData();
        }
    }

    /**
     * 获取商家信息的函数
     */
    private void getData(){
        // The no-argument Handler binds to the looper of the calling thread; getData is only
        // called from onCreate and onResume on the main thread, so handleMessage can touch views
        // directly.
        startLoading();
        MyToast.makeText(context, "正在获取商家信息", Toast.LENGTH_SHORT);
        HttpClient.getInstance().sendAsynRequest(
                "http://api.shop.example:6150/api/json/shop/findShopById/" + shopID,
                new Handler() {

                    @Override
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);
                        stopLoading();
                        if (msg.what == HttpClient.WHAT_SUCCESS) {
                            try {
                                // A non-JSON body throws here and lands in the same failure toast
                                // as a network failure; the content area becomes visible only
                                // after setData finishes without throwing.
                                shopDetail = new JSONObject(msg.obj.toString());
                                setData();
                                llContentWrap.setVisibility(View.VISIBLE);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                MyToast.makeText(context, "获取商家信息失败", Toast.LENGTH_SHORT);
                            }
                        } else {
                            MyToast.makeText(context, "获取商家信息失败", Toast.LENGTH_SHORT);
                        }
                    }
                });
    }

    /**
     * 根据商家信息设置布局
     */
    private void setData() {
        // Fills the page from shopDetail; it is called again on every reload, so each section
        // clears its container instead of appending to it.
        if (shopDetail != null) {
            String title = CommonUtil.getJsonString(shopDetail, "name");
            // Falls back to the fixed page title when the name is missing or empty, so the bar
            // never shows a blank title.
            if (title.length() <= 0) {
                title = "商家主页";
            }
            setTitle(title);
            idl.download(CommonUtil.getJsonString(shopDetail, "photo"), (ImageView) findViewById(R.id.iv_detail_image));
            // Tapping the header image opens the picture library with the shop id under the
            // generic EXTRA_ID key, not EXTRA_SHOP_ID.
            findViewById(R.id.iv_detail_image).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(context, PictureLibraryActivity.class)
                            .putExtra("EXTRA_ID", shopID));
                }
            });

            ((TextView) findViewById(R.id.tv_detail_name)).setText(CommonUtil.getJsonString(shopDetail, "name"));
            String capita = "人均：" + CommonUtil.getJsonString(shopDetail, "capita") + "元    " + CommonUtil.getJsonString(shopDetail, "comment_count") + "评价";
            ((TextView) findViewById(R.id.tv_detail_capita)).setText(capita);
            ((TextView) findViewById(R.id.tv_shop_detail_dail)).setText("电话：" + CommonUtil.getJsonString(shopDetail, "mobile"));
            ((TextView) findViewById(R.id.tv_shop_detail_address)).setText("地址：" + CommonUtil.getJsonString(shopDetail, "address"));

            // The button label mirrors the "follow" flag; attention() later flips the same flag
            // locally so this label and the stored JSON stay in step without a refetch.
            btnAttention.setText(CommonUtil.getJsonBoolean(shopDetail, "follow") ? "已关注" : "关注");
            ((TextView) findViewById(R.id.tv_comment_count)).setText("本店评论（" + CommonUtil.getJsonString(shopDetail, "comment_count") + "条）");

            double star = CommonUtil.getJsonDouble(shopDetail, "star");
            configStar(star);

            // Each of the three arrays sits in its own try, so a missing key only skips that
            // section; an empty array clears the section's old views left by a previous load.
            try {
                coupons = shopDetail.getJSONArray("coupons");
                if (coupons.length() > 0) configCoupons();
                else llShopDetailCouponWrap.removeAllViews();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                comments = shopDetail.getJSONArray("comments");
                // The write-comment entry is shown whenever the "comments" key exists, even when
                // the array is empty; only the list below depends on its length.
                findViewById(R.id.tv_comment).setVisibility(View.VISIBLE);
                findViewById(R.id.tv_comment).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(context, ShopCommentMakeActivity.class).putExtra("EXTRA_ID", shopID));
                        overridePendingTransition(R.anim.right_in, R.anim.left_out);
                    }
                });
                if(comments.length()>0)configComments();
                else llShopDetailCommentWrap.removeAllViews();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                articles = shopDetail.getJSONArray("articles");
                if(articles.length()>0)configArticles();
                else llShopDetailArticalesWrap.removeAllViews();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 根据商家分数 配制 星星图片
     */
    private void configStar(double star) {
        // Always adds exactly five stars. Star i is full when i <= star; otherwise half when star
        // is at most 0.5 below i; otherwise empty. For star = 3.5: stars 1–3 are full, star 4 is
        // half (4 − 3.5 = 0.5), star 5 is empty. For 3.2, star 4 is empty (gap 0.8); for 3.7 it is
        // half (gap 0.3). Any score of 5 or more gives five full stars, and 0 gives five empty
        // stars.
        llShopDetailStarWrap.removeAllViews();
        for (int i = 1; i < 6; i++) {
            ImageView iv = new ImageView(context);
            // Right padding of a third of _10dp spaces the stars; the layout params built below
            // are never attached, so the views use the parent's default params.
            iv.setPadding(0, 0, _10dp / 3, 0);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);

            if (i <= star) {//整颗星
                iv.setImageResource(R.drawable.star_all);
            } else {
                if (i - star <= 0.5 && star < i) {//半颗星
                    iv.setImageResource(R.drawable.star_half);
                } else {//空星
                    iv.setImageResource(R.drawable.star_none);
                }
            }
            llShopDetailStarWrap.addView(iv);
        }
    }

    /**
     * 根据商家的优惠券 内容 配制 优惠券
     */
    private void configCoupons(){
        // One inflated row per coupon; a row whose JSON entry lacks an int "id" throws before
        // addView and is skipped, while the other rows still render.
        llShopDetailCouponWrap.removeAllViews();
        for (int i = 0; i < coupons.length(); i++) {
            try {
                JSONObject json = coupons.getJSONObject(i);
                View view = LayoutInflater.from(context).inflate(R.layout.shop_detail_coupon_item, null);
                // The coupon id is kept as an Integer tag on the row, and the click handler turns
                // it back into a string with "" + tag, because the coupon screen expects a string
                // extra.
                view.findViewById(R.id.ll).setTag(json.getInt("id"));
                view.findViewById(R.id.ll).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(context, ShopCouponActivity.class).putExtra("EXTRA_COUPON_ID", "" + v.getTag()));
                    }
                });
                idl.download(CommonUtil.getJsonString(json, "photo"), (ImageView) view.findViewById(R.id.iv_detail_image));
                ((TextView) view.findViewById(R.id.tv_detail_coupon_name)).setText("" + CommonUtil.getJsonString(json, "name"));
                ((TextView) view.findViewById(R.id.tv_detail_coupon_summary)).setText("" + CommonUtil.getJsonString(json, "summary"));
                ((TextView) view.findViewById(R.id.tv_detail_coupon_sale)).setText("已售 " + CommonUtil.getJsonString(json, "sell_count"));
                ((TextView) view.findViewById(R.id.tv_detail_coupon_capita1)).setText(CommonUtil.getJsonString(json, "now_price") + "元");
                ((TextView) view.findViewById(R.id.tv_detail_coupon_capita2)).setText(CommonUtil.getJsonString(json, "origin_price") + "元");
                llShopDetailCouponWrap.addView(view);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 根据商家的评论 内容 配制 评论
     */
    private void configComments(){
        // Rows mirror the comment array in order; a row that throws JSON errors is dropped without
        // affecting the others.
        llShopDetailCommentWrap.removeAllViews();
        for (int i = 0; i < comments.length(); i++) {
            try {
                JSONObject json = comments.getJSONObject(i);
                View view = LayoutInflater.from(context).inflate(R.layout.shop_detail_comment_item, null);
                String text = CommonUtil.getJsonString(json, "user_name");
                // create_time is read as epoch milliseconds and formatted to minutes, then shown
                // after the user name on the same line.
                String time = Constants.yyyyMMddHHmm.format(new Date(CommonUtil.getJsonLong(json, "create_time")));
                ((TextView) view.findViewById(R.id.tv_detail_comment_name)).setText(text + "    " + time);
                ((TextView) view.findViewById(R.id.tv_detail_comment_content)).setText("" + CommonUtil.getJsonString(json, "content"));
                String reply = CommonUtil.getJsonString(json, "reply");
                // The reply view stays in its layout default visibility unless a non-empty reply
                // exists; the prefix is coloured through Html.fromHtml.
                if (!reply.equals("")) {
                    TextView tvReply = (TextView) view.findViewById(R.id.tv_detail_comment_reply);
                    tvReply.setText(Html.fromHtml("<font color=#ec80b1>商家回复：</font>" + reply));
                    tvReply.setVisibility(View.VISIBLE);
                }
                llShopDetailCommentWrap.addView(view);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The "see all" button appears only when the server's total is larger than the number of
        // comments sent inline; with total 12 and 3 inline comments it reads "查看全部12条评论", and with
        // total 3 it is hidden. A missing or non-int comment_count skips this block entirely.
        try {
            int total = shopDetail.getInt("comment_count");
            Button btnComment = (Button) findViewById(R.id.btn_comment);
            if (total > comments.length()) {
                btnComment.setVisibility(View.VISIBLE);
                btnComment.setText("查看全部" + total + "条评论");
                btnComment.setEnabled(true);
            } else {
                btnComment.setVisibility(View.GONE);
            }
            btnComment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(context, ShopCommentListActivity.class).putExtra(ShopDetailActivity.EXTRA_SHOP_ID, shopID));
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     *  根据文库内容 配置文库
     */
    private void configArticles(){
        // Same row pattern as the coupons: an Integer id tag on the row is turned into a string
        // extra for the article detail screen.
        llShopDetailArticalesWrap.removeAllViews();
        for (int i = 0; i < articles.length(); i++) {
            try {
                JSONObject json = articles.getJSONObject(i);
                View view = LayoutInflater.from(context).inflate(R.layout.shop_detail_articales_item, null);
                view.findViewById(R.id.ll).setTag(json.getInt("id"));
                view.findViewById(R.id.ll).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(context, ArticleDetailActivity.class).putExtra("EXTRA_ID", "" + v.getTag()));
                    }
                });

                String text = CommonUtil.getJsonString(json, "title");
                // Articles use a date-only format on the same millisecond create_time, unlike
                // comments, which include hours and minutes.
                String time = Constants.yyyyMMdd.format(new Date(CommonUtil.getJsonLong(json, "create_time")));
                ((TextView) view.findViewById(R.id.tv_detail_artical_name)).setText(text + "    " + time);
                ((TextView) view.findViewById(R.id.tv_detail_artical_content)).setText("" + CommonUtil.getJsonString(json, "summary"));
                ((TextView) view.findViewById(R.id.tv_detail_artical_comment_count)).setText(CommonUtil.getJsonString(json, "comment_count") + "人评论");

                llShopDetailArticalesWrap.addView(view);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Runs only when at least one article exists, since setData calls configArticles only for
        // a non-empty array; the click itself is routed through MyClick to the article list.
        Button btnArticles = (Button) findViewById(R.id.btn_articales);
        btnArticles.setVisibility(View.VISIBLE);
        btnArticles.setText("查看全部文库");
        btnArticles.setEnabled(true);
        btnArticles.setOnClickListener(click);
    }

    /**
     * 关注
     */
    private void attention() {
        // Requires loaded shop data and a non-empty user token; without a token needLogin is
        // called and no request is sent.
        if(shopDetail==null){
            MyToast.makeText(context, "商家信息不全，无法关注", Toast.LENGTH_SHORT);
            return;
        }

        if (YourLifeApplication.userToken == null || YourLifeApplication.userToken.length() == 0) {
            needLogin();
            return;
        }
        startLoading();

        // The same makeFollow request is sent whether the shop is followed or not, and the current
        // state is only inferred from the local "follow" flag after success.
        HttpClient.getInstance().sendAsynRequest(
                "http://api.shop.example:6150/api/json/interactive/makeFollow/" + shopID,
                new Handler() {

                    @Override
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);
                        stopLoading();
                        if (msg.what == HttpClient.WHAT_SUCCESS) {
                            try {
                                JSONObject json = new JSONObject(msg.obj.toString());
                                // Only a body with "code" equal to 0 counts as success; it inverts
                                // the stored "follow" flag (true becomes false and back), shows
                                // the server's "msg", and updates the label. The return keeps
                                // success from falling through to the failure toast that covers
                                // every other outcome.
                                if (json != null && json.has("code") && json.getInt("code") == 0) {
                                    boolean attention = true;
                                    if (CommonUtil.getJsonBoolean(shopDetail, "follow")) {
                                        attention = false;
                                    }
                                    shopDetail.put("follow", attention);
                                    MyToast.makeText(context, CommonUtil.getJsonString(json, "msg"), Toast.LENGTH_SHORT);
                                    btnAttention.setText(attention ? "已关注" : "关注");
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

    /**
     * 分享按钮点击后调用
     */
    private void share(){
        // Has no logic of its own beyond opening the share sheet.
        showShare();
    }

    /**
     * 分享弹出的界面内容
     */
    private void showShare() {
        // Builds the share payload; while shopDetail is null it shares fixed text and an empty
        // image URL, otherwise it uses the shop name, address and photo.
        OnekeyShare oks = new OnekeyShare();

        // 分享时Notification的图标和文字
        oks.setNotification(R.drawable.app_icon, getString(R.string.app_name));

        //设置分享 的 内容
        String url = "http://share.shop.example/m/infoShop.do?id="+shopID;
        // Default title and description used only when no shop data has loaded; the link is built
        // from shopID either way.
        String title = "约来服";
        String desc = "约来服";
        String imageUrl = "";
        if(shopDetail!=null){
            title = CommonUtil.getJsonString(shopDetail, "name");
            desc = CommonUtil.getJsonString(shopDetail, "address");
            imageUrl = CommonUtil.getJsonUrl(shopDetail, "photo");
        }
        oks.setTitle(title);

        oks.setTitleUrl(url);
        //  设置图片网络路径
        oks.setImageUrl(imageUrl);
        oks.setUrl(url);
        // text是分享文本
        oks.setText(desc + "\n" + url);
        oks.setUrl(url);
        oks.setSite(desc);
        oks.setSiteUrl(url);

        // 启动分享GUI
        oks.show(this);
    }

    @Override
    protected void rightEvent() {
        // Handles the title bar's right text; the name extra is added only when non-empty, so the
        // QR screen must cope with its absence.
        if(shopDetail==null){
            MyToast.makeText(context, "商家信息不全，无法获取二维码", Toast.LENGTH_SHORT);
            return;
        }
        Intent intent = new Intent(context, ShopQRCodeActivity.class).putExtra("EXTRA_ID", shopID);
        String title = CommonUtil.getJsonString(shopDetail, "name");
        if(title.length()>0){
            intent.putExtra("EXTRA_NAME", title);
        }
        startActivity(intent);
        overridePendingTransition(R.anim.right_in, R.anim.left_out);
    }

    /**
     * Routes clicks by view id for buttons bound in initListener and for the articles button bound
     * in configArticles; report reuses the comment screen with EXTRA_TYPE 2.
     */
    private class MyClick implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.btn_attention:
                    attention();
                    break;
                case R.id.btn_share:
                    share();
                    break;
                case R.id.btn_report:
                    if(shopDetail==null){
                        MyToast.makeText(context, "商家信息不全，无法举报", Toast.LENGTH_SHORT);
                        return;
                    }
                    startActivity(new Intent(context, ShopCommentMakeActivity.class)
                            .putExtra("EXTRA_ID", shopID)
                            .putExtra("EXTRA_TYPE", 2));
                    overridePendingTransition(R.anim.right_in, R.anim.left_out);
                    break;
                case R.id.btn_articales:
                    startActivity(new Intent(context, ArticleListActivity.class).putExtra(EXTRA_SHOP_ID, shopID));
                    overridePendingTransition(R.anim.right_in, R.anim.left_out);
                    break;
                case R.id.rl_shop_detail_dial:
                    // Dialing needs a "mobile" key in the loaded JSON; ACTION_DIAL only fills in
                    // the dialer, so no call permission is needed.
                    if(shopDetail!=null&&shopDetail.has("mobile")){
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_DIAL);
                        intent.setData(Uri.parse("tel:" + CommonUtil.getJsonString(shopDetail, "mobile")));
                        startActivity(intent);
                    }else{
                        MyToast.makeText(context, "无法拨打电话", Toast.LENGTH_SHORT);
                        return;
                    }
                    break;
                case R.id.rl_shop_detail_address:
                    // The map screen receives the whole shop JSON as a string and opens only when
                    // both coordinates exist; otherwise the tap does nothing and shows no message.
                    if (shopDetail != null && shopDetail.has("longitude") && shopDetail.has("latitude")) {
                        Intent intent = new Intent(context, ShopNearbyMapActivity.class);
                        intent.putExtra("data", shopDetail.toString());
                        startActivity(intent);
                    }
                    break;
            }
        }
    }
}
