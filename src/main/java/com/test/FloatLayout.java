/*
 * Inflates a small floating-view layout, found by resource name through EUExUtil, into this
 * LinearLayout. It records one inner view's declared size in static fields and exposes a TextView
 * and a WebView from the same layout as public fields for callers to use.
 */
package com.test;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.zywx.wbpalmstar.engine.universalex.EUExUtil;

public class FloatLayout extends LinearLayout {
	
	/**
	 * 记录小悬浮窗的宽度
	 */
	public static int viewWidth;
	
	/**
	 * 记录小悬浮窗的高度
	 */
	public static int viewHeight;
	
	public WebView mWebView;
	
	public TextView textView;
	
	private WindowManager windowManager;
	
	/**
	 * 小悬浮窗的构造函数	 
	 */
	public FloatLayout(Context context) {
		super(context);
		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		LayoutInflater.from(context).inflate(EUExUtil.getResLayoutID("plugin_uex_demo_small_layout"), this);
		View view = findViewById(EUExUtil.getResIdID("small_layout"));
		// These fields are shared by all instances, so the latest construction wins, and their
		// values may be layout-param constants rather than pixel sizes.
		viewWidth = view.getLayoutParams().width;
		viewHeight = view.getLayoutParams().height;
		textView = findViewById(EUExUtil.getResIdID("left_bar_info"));

		// The lookups by id only succeed after the inflate above has attached the layout to this
		// view.
		mWebView = findViewById(EUExUtil.getResIdID("add_action_webview"));
	}

}
