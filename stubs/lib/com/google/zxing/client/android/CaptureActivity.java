// Stand-in for the zxing-based scanner screen com.google.zxing.client.android.CaptureActivity
// (the camera is a device). Registered for the action com.google.zxing.client.android.SCAN, it only
// shows a short text and returns nothing by itself. A scan result reaches the caller the way the
// device delivers it: RESULT_OK with the scanned text in the String extra "code".
package com.google.zxing.client.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

public class CaptureActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setText("扫描二维码");
		text.setGravity(Gravity.CENTER);
		setContentView(text);
	}
}
