// Stand-in for the umeng social SDK's com.umeng.socialize.utils.Log (not served by Maven Central).
// Hands each message on to android.util.Log.
package com.umeng.socialize.utils;

public class Log {

	public static void i(String tag, String msg) {
		android.util.Log.i(tag, msg);
	}
}
