// Stand-in for ShareSDK's cn.sharesdk.wechat.utils.WXAppExtendObject (not served by Maven Central).
// An app-extension attachment of a WXMediaMessage: the app's own extra info.
package cn.sharesdk.wechat.utils;

public class WXAppExtendObject {

	public String extInfo;
}
