// Stand-in for xUtils 2.x com.lidroid.xutils.BitmapUtils (not served by Maven Central).
// The app only declares a field of this type (LNMainListAdapter2) and never builds or calls it,
// so the stand-in is a plain class the code can hold.
package com.lidroid.xutils;

public class BitmapUtils {
}
