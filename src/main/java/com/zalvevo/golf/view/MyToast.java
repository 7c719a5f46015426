package com.zalvevo.golf.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvevo.golf.R;

/**
 * 自定义样式的 Toast（布局 my_toast），调用即显示。
 */
public class MyToast {

	public static void makeText(final Context context, final String text, final int duration) {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					makeText(context, text, duration);
				}
			});
			return;
		}
		View view = LayoutInflater.from(context).inflate(R.layout.my_toast, null);
		((TextView) view.findViewById(R.id.tv)).setText(text);
		Toast toast = new Toast(context);
		toast.setView(view);
		toast.setDuration(duration == Toast.LENGTH_LONG ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
		toast.show();
	}
}
