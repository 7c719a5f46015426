package com.zalvevo.golf.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * 把验证码文字画成图片（浅色底黑字），图片大小随文字而定。
 */
public class CaptchaUtil {

	private static CaptchaUtil instance;

	/** 字号，单位 sp */
	private int fontSize = 14;

	private CaptchaUtil() {
	}

	public static synchronized CaptchaUtil getInstance() {
		if (instance == null) {
			instance = new CaptchaUtil();
		}
		return instance;
	}

	public void setFontSize(int fontSize) {
		this.fontSize = fontSize;
	}

	public Bitmap createBitmap(String text) {
		if (text == null) {
			text = "";
		}
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.BLACK);
		paint.setFakeBoldText(true);
		paint.setTextSize(fontSize * Resources.getSystem().getDisplayMetrics().scaledDensity);
		Paint.FontMetrics fm = paint.getFontMetrics();
		int padding = (int) (paint.getTextSize() / 3) + 1;
		int width = (int) Math.ceil(paint.measureText(text)) + padding * 2;
		int height = (int) Math.ceil(fm.descent - fm.ascent) + padding * 2;
		Bitmap bitmap = Bitmap.createBitmap(Math.max(width, 1), Math.max(height, 1), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.rgb(0xEE, 0xEE, 0xEE));
		canvas.drawText(text, padding, padding - fm.ascent, paint);
		return bitmap;
	}
}
