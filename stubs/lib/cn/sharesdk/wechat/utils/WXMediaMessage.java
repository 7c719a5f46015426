// Stand-in for ShareSDK's cn.sharesdk.wechat.utils.WXMediaMessage (not served by Maven Central).
// The message a WechatHandlerActivity reads from its incoming intent.
package cn.sharesdk.wechat.utils;

public class WXMediaMessage {

	public String title;
	public String description;
	/** The attached object; a WXAppExtendObject when the request carried extInfo, else null. */
	public Object mediaObject;
}
