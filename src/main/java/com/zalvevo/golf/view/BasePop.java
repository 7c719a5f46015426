/*
 * A PopupWindow preset to full width, content height, focusable and a transparent background. Its
 * setters return this so configuration can be chained, e.g. new
 * BasePop(ctx).setView(v).setAnimation(id).
 */
package com.zalvevo.golf.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.PopupWindow;

public class BasePop extends PopupWindow{

	public BasePop(Context context) {
		super(context);
		super.setFocusable(true);
		super.setWidth(android.view.WindowManager.LayoutParams.MATCH_PARENT);
		super.setHeight(android.view.WindowManager.LayoutParams.WRAP_CONTENT);
		super.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}
	
	public BasePop setView(View v){
		super.setContentView(v);
		return this;
	}
	
	public BasePop setBackground(Drawable drawable){
		super.setBackgroundDrawable(drawable);
		return this;
	}
	
	public BasePop setAnimation(int resId){
		super.setAnimationStyle(resId);
		return this;
	}
	
	/**
	 * Overrides the MATCH_PARENT width set in the constructor; setShowHeight likewise replaces
	 * WRAP_CONTENT.
	 */
	public BasePop setShowWidth(int width){
		super.setWidth(width);
		return this;
	}
	public BasePop setShowHeight(int height){
		super.setHeight(height);
		return this;
	}

}
