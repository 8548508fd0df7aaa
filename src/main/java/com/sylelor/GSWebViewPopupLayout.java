/*
 * Builds a popup frame with a rounded, translucent dark panel, a blue title bar, a close button at
 * the bar's right end and a web view filling the space below. The page's title appears in the bar
 * as a scrolling marquee. All three constructors run initialize, which creates the child views and
 * keeps the title, close button and web view in fields. Callers then either load a URL with
 * setWebViewURL or hand the web view to a WebViewTransport with setWebViewTransport; both install
 * the close button's click listener. The host forwards onResume and onPause to the web view, and
 * detaching from the window destroys it.
 */
package com.sylelor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class GSWebViewPopupLayout extends FrameLayout {
	
	/**
	 * Filled in by the chrome client's onReceivedTitle each time a page reports its title.
	 */
	private TextView 		mTitleTextView;
	private ImageView 		mCloseImageView;
	/**
	 * Destroyed in onDetachedFromWindow, so any later call that reaches it acts on a destroyed web
	 * view.
	 */
	private GSWebViewBase			mWebView;
	
	public GSWebViewPopupLayout(Context context) {
		super(context);
		initialize(context);
	}
	
	public GSWebViewPopupLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}
	
	public GSWebViewPopupLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize(context);
	}
	
	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		mWebView.destroy();
	}
	
	public void onResume() {
		mWebView.onResume();
	}
	
	public void onPause() {
		mWebView.onPause();
	}
	
	/**
	 * A WebViewTransport is what a WebChromeClient receives in onCreateWindow. Setting this
	 * popup's web view on it makes the new window's page load here, once the caller sends the
	 * transport's result message.
	 */
	public void setWebViewTransport(WebView.WebViewTransport transport, OnClickListener l) {
		mCloseImageView.setOnClickListener(l);
		transport.setWebView(mWebView);
	}
	
	public void setWebViewURL(final String url, OnClickListener l) {
		// Passes background colour 0, which is fully transparent, so the panel's translucent black
		// shows behind pages that paint no background.
		setWebViewURL(url, l, 0);
	}
		
	public void setWebViewURL(final String url, OnClickListener l, int bgColor) {
		mCloseImageView.setOnClickListener(l);
		mWebView.loadUrl(url);
		mWebView.setBackgroundColor(bgColor);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Consuming every touch that reaches this frame stops taps on the panel's margins from
		// falling through to views beneath the popup.
		return true;
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initialize(final Context context) {
		
		 DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		 // The dp values scale with density and the casts truncate. On a density 2.0 screen, 6, 24
		 // and 4 dp become 12, 48 and 8 pixels.
		 int margin 			= (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6,  metrics);
		 int titleBarHeight 	= (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, metrics);
		 int titlePaddingLeft	= (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4,  metrics);
		 
		 RelativeLayout mainLayout = new RelativeLayout(context);
		 GradientDrawable  mainBackground = new GradientDrawable();
		 mainBackground.setColor(0x99000000);
		 mainBackground.setCornerRadius(margin);
		 mainLayout.setBackgroundDrawable(mainBackground);
		 // The padding equals the corner radius, which keeps the children inside the rounded
		 // corners.
		 mainLayout.setPadding(margin, margin, margin, margin);
		 
		 RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, titleBarHeight);
		 titleParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		 
		 mTitleTextView = new TextView(context);
		 // Right padding as wide as the title bar is tall leaves room for the square close button,
		 // which overlaps the title's right end.
		 mTitleTextView.setPadding(titlePaddingLeft, 0, titleBarHeight, 0);
		 mTitleTextView.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
		 mTitleTextView.setBackgroundColor(0xff359ad6);
		 mTitleTextView.setSingleLine(true);
		 mTitleTextView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		 // A limit of -1 repeats the marquee forever. It only scrolls while the view is selected,
		 // which onReceivedTitle sets.
		 mTitleTextView.setMarqueeRepeatLimit(-1);
		 mTitleTextView.setTextSize(14.0f);
		 mTitleTextView.setTextColor(0xffffffff);
		 // The id lets the web view's BELOW rule place it under the title bar.
		 mTitleTextView.setId(1);
		 
		 mainLayout.addView(mTitleTextView, LayoutParams.MATCH_PARENT, titleBarHeight);
		 
		 RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(titleBarHeight, titleBarHeight);
		 closeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		 closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		 
		 mCloseImageView = new ImageView(context);
		 mCloseImageView.setScaleType(ImageView.ScaleType.FIT_XY);
		 mCloseImageView.setImageResource(android.R.drawable.btn_dialog);
		 mainLayout.addView(mCloseImageView, closeParams);
		 
		 RelativeLayout.LayoutParams webViewParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		 webViewParams.addRule(RelativeLayout.BELOW, mTitleTextView.getId());
		 
		 mWebView = new GSWebViewBase(context);
		 mWebView.setSwallowKey(false);
		 WebSettings setting = mWebView.getSettings();
		 setting.setBuiltInZoomControls(true);
		 setting.setJavaScriptEnabled(true);
		 setting.setJavaScriptCanOpenWindowsAutomatically(true);
		 // With multiple-window support and automatic window opening on, pages that open new
		 // windows go to the chrome client's onCreateWindow. setWebViewTransport is how a popup
		 // serves as such a window.
		 setting.setSupportMultipleWindows(true);
		 setting.setSupportZoom(true);
		 setting.setLoadWithOverviewMode(true);
		 setting.setUseWideViewPort(true);
		 
		 mWebView.setWebChromeClient(new WebChromeClient() {
			 
			 @Override
			public void onReceivedTitle(WebView view, String title) {
				mTitleTextView.setText(title);
				mTitleTextView.setSelected(true);
			 }
			 
		 });
		 // Setting a plain WebViewClient keeps link navigation inside this web view rather than
		 // handing URLs to another app.
		 mWebView.setWebViewClient(new WebViewClient());
		 mainLayout.addView(mWebView, webViewParams);
		 
		 addView(mainLayout, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		 
		
	}

}
