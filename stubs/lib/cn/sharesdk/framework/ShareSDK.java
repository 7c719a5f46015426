// Stand-in for ShareSDK's cn.sharesdk.framework.ShareSDK (not served by Maven Central).
// Sharing is a sign-in/social service; there is nothing to set up, so initSDK does nothing.
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {

	/**
	 * The real ShareSDK.initSDK prepares the SDK for sharing; this one does nothing, so no share
	 * platform is set up.
	 */
	public static void initSDK(Context context) {
	}
}
