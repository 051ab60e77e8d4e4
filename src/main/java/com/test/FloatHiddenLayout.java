/*
 * Inflates a hidden floating-view layout, found by resource name through EUExUtil, into this
 * LinearLayout and copies one inner view's declared size into static fields.
 */
package com.test;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import org.zywx.wbpalmstar.engine.universalex.EUExUtil;

public class FloatHiddenLayout extends LinearLayout {
	
	/**
	 * 记录小悬浮隐藏窗口的宽度
	 */
	public static int viewWidth;
	
	/**
	 * 记录小悬浮隐藏窗口的高度
	 */
	public static int viewHeight;

    private WindowManager windowManager;
	
	/**
	 * 小悬浮隐藏窗口的构造函数	 
	 */
	public FloatHiddenLayout(Context context) {
		super(context);
		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		LayoutInflater.from(context).inflate(EUExUtil.getResLayoutID("plugin_uex_demo_small_layout_hidden"), this);
		View view = findViewById(EUExUtil.getResIdID("small_layout_hidden"));
		// These fields are static, so each new instance overwrites them, and they hold the
		// declared layout params, which may be MATCH_PARENT or WRAP_CONTENT constants rather than
		// pixels.
		viewWidth = view.getLayoutParams().width;
		viewHeight = view.getLayoutParams().height;
	}

}
