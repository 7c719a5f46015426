// Stand-in for ShareSDK's cn.sharesdk.wechat.utils.WechatHandlerActivity (not served by Maven Central).
// The messaging app's callback screen. In onCreate it reads the incoming intent into a
// WXMediaMessage, calls the subclass's callback, then finishes.
//
// Incoming intent (names chosen for this stand-in):
//   action "show" (ACTION_SHOW)  -> onShowMessageFromWXReq(msg)
//   action "get"  (ACTION_GET)   -> onGetMessageFromWXReq(msg)
//   any other action             -> no callback
//   String extra "title"       (EXTRA_TITLE)       -> msg.title
//   String extra "description" (EXTRA_DESCRIPTION) -> msg.description
//   String extra "extInfo"     (EXTRA_EXT_INFO)    -> msg.mediaObject = a WXAppExtendObject with that
//                                                     extInfo (mediaObject stays null without it)
package cn.sharesdk.wechat.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class WechatHandlerActivity extends Activity {

	public static final String ACTION_SHOW = "show";
	public static final String ACTION_GET = "get";
	public static final String EXTRA_TITLE = "title";
	public static final String EXTRA_DESCRIPTION = "description";
	public static final String EXTRA_EXT_INFO = "extInfo";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		if (intent != null) {
			WXMediaMessage msg = new WXMediaMessage();
			msg.title = intent.getStringExtra(EXTRA_TITLE);
			msg.description = intent.getStringExtra(EXTRA_DESCRIPTION);
			if (intent.hasExtra(EXTRA_EXT_INFO)) {
				WXAppExtendObject obj = new WXAppExtendObject();
				obj.extInfo = intent.getStringExtra(EXTRA_EXT_INFO);
				msg.mediaObject = obj;
			}
			if (ACTION_SHOW.equals(intent.getAction())) {
				onShowMessageFromWXReq(msg);
			} else if (ACTION_GET.equals(intent.getAction())) {
				onGetMessageFromWXReq(msg);
			}
		}
		finish();
	}

	/** A request for content from this app; the subclass answers it. */
	public void onGetMessageFromWXReq(WXMediaMessage msg) {
	}

	/** A request to show content this app shared earlier; the subclass shows it. */
	public void onShowMessageFromWXReq(WXMediaMessage msg) {
	}
}
