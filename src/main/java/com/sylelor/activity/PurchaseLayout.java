/*
 * Embeds a web view that shows a billing page and links the page's JavaScript to native purchase,
 * SMS, dialog and game-notification code. The static entry points post work to the UI thread and
 * act on instance_, the layout built most recently. Page scripts call runOnAndroidJavaScript,
 * which turns each JSON command into a handler message, and handleMessage later carries out the
 * matching action. The web view is created lazily by setWebViewMargins, so margins must be set
 * (showWebView does this first) before loadURL or webViewLoadURL dereference mWebView. Page
 * progress drives a progress dialog, and the first full load after each URL request resends stored
 * purchase records.
 */
package com.sylelor.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.sylelor.GSAccount;
import com.sylelor.GSDeviceInfo;
import com.sylelor.GSGameInstance;
import com.sylelor.GSNativeMethod;
import com.sylelor.GSPurchase;
import com.sylelor.GSWebViewBase;
import com.sylelor.GSWebViewPopupLayout;
import com.sylelor.android.caothutienlen.R;
import com.godgame.ToolBox.CodeUtility;
import com.godgame.ToolBox.DebugLog;
import com.godgame.ToolBox.GameRandom;
import com.godgame.purchaseV3.GodGamePurchase;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseLayout extends RelativeLayout implements
		DialogInterface.OnCancelListener {
	private static final boolean DEBUG_LOG_OF_PURCHASE = false;
	private static final String TAG = "TAG_PurchaseLayout";
	/**
	 * Set to true by checkMeasyEnable when a SIM is ready on API level 11 or higher; nothing in
	 * this class sets it back to false.
	 */
	public static boolean bMEASYEnable = false;

	/**
	 * Overwritten by every constructor; the static methods below dereference it without a null
	 * check, so a layout must exist before they run.
	 */
	private static PurchaseLayout instance_ = null;
	/**
	 * The layout itself, used as parent for the main web view and its popups and checked by the
	 * chrome client to see whether the page is hidden.
	 */
	private static RelativeLayout mContentView = null;
	public static PurchaseLayout getInstance() {
		return instance_;
	}

	private GSWebViewBase mWebView = null;
	/**
	 * Base URL that PURCHASE_MEASY_RESULT loads, with an err_msg parameter appended on failure.
	 */
	private String mGoogleBillingSuccessCallback;
	private String mGoogleBillingFailCallback;
	/**
	 * Null until a request_drt command fetches a token; webViewLoadURL sends an empty drt value
	 * while it is null.
	 */
	private String mDeviceReferenceToken;

	private Context mContext;
	/**
	 * 40dp converted to pixels, used in full on the popup's left and right and halved on top and
	 * bottom; at density 2.0 that is 80px sideways and 40px vertically.
	 */
	private int mWebViewPopupPadding;
	private GSWebViewPopupLayout mWebViewPopupLayout;
	/**
	 * Closed ahead of mWebViewPopupLayout by closePopupWebView and given lifecycle calls when set.
	 */
	private GSWebViewPopupLayout mTeachWebViewPopupLayout = null;
	private ProgressDialog mProgressDialog;
	private AlertDialog.Builder mAlertDialogBuilder;
	/**
	 * Set by each webViewLoadURL and cleared at the first 100% progress, so stored purchase data
	 * is resent at most once per requested load.
	 */
	private boolean mIsFirstInWeb = false;
	/**
	 * Lets an empty URL through webViewLoadURL only until the first load; webviewGoHome sets it
	 * again.
	 */
	private boolean mIsFirstWebLoad = true;

	/**
	 * Margins go first because they create the web view if needed; 0 means visible to setIsVisible
	 * and request type 1 loads the URL unchanged.
	 */
	public static void showWebView(final String url, final float left, final float top, final float right, final float bottom) {
		GSGameInstance.getSharedInstance().runOnUIThread(new Runnable(){
			@Override
			public void run() {
				instance_.setWebViewMargins(left, top, right, bottom);
				instance_.setIsVisible(0);
				instance_.webViewLoadURL(url, 1);
			}
		});
	}

	public static void setMargins(final float left, final float top, final float right, final float bottom) {
		GSGameInstance.getSharedInstance().runOnUIThread(new Runnable(){
			@Override
			public void run() {
				instance_.setWebViewMargins(left, top, right, bottom);
			}
		});
	}
	
	/**
	 * Needs an existing web view, so margins or showWebView must have run earlier; type 1 loads
	 * url as given.
	 */
	public static void loadURL(final String url) {
		GSGameInstance.getSharedInstance().runOnUIThread(new Runnable(){
			@Override
			public void run() {
				instance_.webViewLoadURL(url, 1);
			}
		});
	}
	
	/**
	 * setIsVisible takes an inverted int, so true maps to 0 (shown) and false to 1 (hidden).
	 */
	public static void setWebViewVisible(final boolean bVisible) {
		GSGameInstance.getSharedInstance().runOnUIThread(new Runnable(){
			@Override
			public void run() {
				instance_.setIsVisible(bVisible ? 0 : 1);
			}
		});
	}

	public PurchaseLayout(Context context) {
		super(context);

		// Every constructor initializes first and then registers itself as the shared instance.
		initialize(context);
		instance_ = this;
	}

	public PurchaseLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		initialize(context);
		instance_ = this;
	}

	public PurchaseLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		initialize(context);
		instance_ = this;
	}

	/**
	 * Inflates the layout into this view, builds the dialogs and starts hidden; the web view
	 * itself is not created here.
	 */
	private void initialize(Context context) {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.sylelor_cocos2d_web_layout, this);

		mContext = context;
		mContentView = this;
		mWebViewPopupPadding = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
		mProgressDialog = new ProgressDialog(context);
		mProgressDialog.setCancelable(true);
		mProgressDialog.setMessage(context.getString(R.string.godgame_purchase_loading_content));
		// onCancel is empty, so cancelling only dismisses the dialog.
		mProgressDialog.setOnCancelListener(this);
		mAlertDialogBuilder = new AlertDialog.Builder(context);
		// Alerts built from this builder can only be closed by their OK button.
		mAlertDialogBuilder.setCancelable(false);
		mDeviceReferenceToken = null;
		checkMeasyEnable();
		setVisibility(View.GONE);
	}

	public void checkMeasyEnable() {
		TelephonyManager tm = (TelephonyManager)(mContext.getSystemService(Context.TELEPHONY_SERVICE));
		Log(Log.ERROR, "Sim.State :" + ((tm.getSimState() == TelephonyManager.SIM_STATE_READY) ? "YES" : "NO"));
		Log(Log.ERROR, "Build.VERSION > 10 :" + ((Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) ? "YES" : "NO"));
		// GINGERBREAD_MR1 is API level 10, so both a ready SIM and level 11 or higher are
		// required.
		if (tm.getSimState() == TelephonyManager.SIM_STATE_READY && Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) { 
			bMEASYEnable = true;
		}
	}

	/**
	 * Inverted flag: any positive value hides the layout and zero or below shows it, e.g.
	 * setIsVisible(1) gives GONE.
	 */
	public void setIsVisible(int isShow) {
		if (isShow > 0) {
			setVisibility(View.GONE);
		} else {
			setVisibility(View.VISIBLE);
		}
	}

	public boolean getIsVisible() {
		if (this.getVisibility() == View.VISIBLE) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * x, y, w and h are applied as left, top, right and bottom margins, truncated to int (12.7
	 * becomes 12); any open popup is closed as well.
	 */
	public void setWebViewMargins(float x, float y, float w, float h) {
		if (mWebView == null) {
			recreateWebView();
		}
		// recreateWebView adds the web view without params, so it holds the RelativeLayout params
		// this cast expects.
		LayoutParams params = (LayoutParams) mWebView.getLayoutParams();
		params.setMargins((int)x, (int)y, (int)w, (int)h);
		mWebView.setLayoutParams(params);
		closePopupWebView();
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		if (mWebView != null)
			mWebView.destroy();
	}

	public void setUseWideViewPort(boolean bUse) {
		// Needs an existing web view.
		mWebView.getSettings().setUseWideViewPort(bUse);
	}

	//-------------------Lifecycle Methods------------------------------------

	public void onResume(){
		// WebView.onResume is called through reflection; any exception, including a null mWebView
		// or a missing method, is ignored.
		try {
			if(mTeachWebViewPopupLayout != null){
				mTeachWebViewPopupLayout.onResume();
			}
			Class.forName("android.webkit.WebView")
				.getMethod("onResume", (Class[]) null)
				.invoke(mWebView, (Object[]) null);
		} catch(Exception iggy) {}
		// Purchase handling resumes only while the billing page is hidden.
		if(!this.getIsVisible()){
			GSPurchase.getInstance().onResume();
		}
	}

	public void onPause(){
		// Same reflective pattern as onResume, with failures ignored.
		try {
			if(mTeachWebViewPopupLayout != null){
				mTeachWebViewPopupLayout.onPause();
			}
			Class.forName("android.webkit.WebView")
				.getMethod("onPause", (Class[]) null)
				.invoke(mWebView, (Object[]) null);
		} catch(Exception iggy) {}
	}

	//-------------------end Lifecycle----------------------------------------

	//---------------------JS Interface----------------------------------------

	private static final class GSPurchaseJSInterface {
		/**
		 * Exposed to page scripts as "godgame" and invoked off the UI thread, so each command only
		 * posts a handler message instead of touching views; bad JSON or a missing key drops the
		 * command, and unknown commands are ignored.
		 */
		@JavascriptInterface
		public void runOnAndroidJavaScript(String functionData) {
			try {
				JSONObject table = new JSONObject(functionData);
				String cmd = table.getString("cmd");
				if (cmd.equals("browser")) {
					final String url = table.getString("url");
					String PSKEY = GSAccount.getSessionKey();
					String randomStr = String.format(Locale.ENGLISH,
							"&PSKEY=%s&rand=%d",
							PSKEY,
							GameRandom.getIntRandomZeroTo(50000));
					GameInstance.getSharedInstance().getHandler().obtainMessage(
							GameInstance.GodGameMessages.PURCHASE_JSCMD_BROWSER.ordinal(),
							url + randomStr).sendToTarget();
				} else if (cmd.equals("set_gmoney")) {
					// Sent as text; handleMessage checks that it parses as a long.
					String value = table.getString("gmoney").trim();
					GameInstance.getSharedInstance().getHandler().obtainMessage(
							GameInstance.GodGameMessages.PURCHASE_JSCMD_SET_MONEY.ordinal(),
							value).sendToTarget();
				} else if (cmd.equals("smsapp")) {
					final String bodyParam = table.getString("body");
					final String phoneNumber = table.getString("phone");

					// The intent is started later by handleMessage, which shows an alert when no
					// SMS app exists.
					Intent smsIntent = new Intent(Intent.ACTION_SENDTO,
							Uri.parse(String.format(Locale.ENGLISH, "smsto:%s", phoneNumber)));

					smsIntent.putExtra("sms_body", bodyParam)
						.putExtra("compose_mode", true);

					GameInstance.getSharedInstance().getHandler().obtainMessage(
							GameInstance.GodGameMessages.PURCHASE_JSCMD_SMSAPP.ordinal(),
							smsIntent).sendToTarget();
				} else if (cmd.equals("android_payment")) {
					final String successUrl = table.getString("ret_url");
					final String failUrl = table.getString("fail_url");
					final String productId = table.getString("productId");
					final String payload = table.getString("payload");

					// The success and fail URLs travel with the product id and payload so the
					// purchase listener can report back to the page.
					GameInstance.getSharedInstance().getHandler().obtainMessage(
							GameInstance.GodGameMessages.PURCHASE_GOOGLE_IAB_START.ordinal(),
							new AndroidPaymentParam(successUrl, failUrl, productId, payload)).sendToTarget();
				} else if (cmd.equals("measy_payment")) {
					final String trxNo = table.getString("trxNo");
					final String productName = table.getString("productName");
					final String returnUrl = table.getString("return_url");
					final String appKey = table.getString("appKey");
					final int production = table.getInt("production");
					final double price = Double.parseDouble(table.getString("price"));
				
					GameInstance.getSharedInstance().getHandler().obtainMessage(
							GameInstance.GodGameMessages.PURCHASE_JSCMD_MEASY.ordinal(),
							new MeasyPaymentParam(trxNo, productName, returnUrl, appKey, production, price)).sendToTarget();
				} else if (cmd.equals("del_purchase")) {
					GameInstance.getSharedInstance().getHandler().sendEmptyMessage(
							GameInstance.GodGameMessages.PURCHASE_JSCMD_DEL_PURCHASE.ordinal());
				} else if (cmd.equals("consume_purchase")) {
					Log(Log.ERROR, "consume_purchase");
					final String token = table.getString("token");
					final String productId = table.getString("productId");
					// Only SKU and token are filled in; the consume handler uses the SKU.
					GodGamePurchase purchaseItem = new GodGamePurchase("inapp", "", "");
					purchaseItem.setSku(productId);
					purchaseItem.setToken(token);
					GameInstance.getSharedInstance().getHandler().obtainMessage(
							GameInstance.GodGameMessages.PURCHASE_GOOGLE_IAB_CONSUME.ordinal(),
							purchaseItem).sendToTarget();
				} else if (cmd.equals("finish_bill")) {
					// success other than 1 sends reason as the alert text; 1 forwards a non-empty
					// send_back to the socket; arg1 carries the flag to handleMessage.
					int isSuccess = table.getInt("success");
					String sendBack = "";
					if (isSuccess != 1) {
						sendBack = table.getString("reason");
					} else {
						// send_back is optional; when it is missing sendBack stays "" and nothing
						// goes to the socket.
						try {
							sendBack = table.getString("send_back");
						} catch (Exception e) {
							e.printStackTrace();
						}
						if (sendBack.length() > 0) {
							GSNativeMethod.sendSocketString("finish_bill [" + sendBack + "]");
						}
					}
					GameInstance.getSharedInstance().getHandler().obtainMessage(
							GameInstance.GodGameMessages.PURCHASE_JSCMD_WEB_PURCHASE_RESULT.ordinal(),
							isSuccess, 0, sendBack).sendToTarget();
				} else if(cmd.equals("request_drt")) {
					String value = table.getString("return");
					Handler handler = GameInstance.getSharedInstance().getHandler();
					Message msg = handler.obtainMessage(
						GameInstance.GodGameMessages.PURCHASE_JSCMD_REQUEST_DRT.ordinal(),
						value);
					// The progress dialog is requested right away and the token message 500ms
					// later, so the dialog shows before the token is fetched and the page reloads.
					handler.sendMessage(handler.obtainMessage(
						GameInstance.GodGameMessages.PURCHASE_PROGRESS_SHOW.ordinal(), 1, 0));
					handler.sendMessageDelayed(msg, 500);
				} else if (cmd.equals("auto_fill_fetsms")) {
				} else if (cmd.equals("go_play")) {
					GameInstance.getSharedInstance().getHandler().
							sendEmptyMessage(GameInstance.GodGameMessages.PURCHASE_JSCMD_GO_PLAY.ordinal());
				}

			} catch (JSONException e1) {
			}
		}
	}

	//---------------------end JS Interface------------------------------------

	//---------------------(Web)Chrome/webViewClient----------------------------------

	private final class PurchaseWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Package-prefixed URLs are rewritten onto the billing host: path segments after the
			// first are joined without separators, e.g. segments [cb, pay, x] give "payx", then
			// session key and random are added; returning true stops the WebView loading the
			// original.
			if (url.startsWith(getContext().getPackageName())) {
				Uri uri = Uri.parse(url);
				if (uri != null) {
					List<String> segments = uri.getPathSegments();
					StringBuilder builder = new StringBuilder();
					for (int i = 1; i < segments.size(); ++i) {
						builder.append(segments.get(i));
					}
					String PSKEY = GSAccount.getSessionKey();
					String tempUrl = String.format(Locale.ENGLISH, "https://billing.example/%s&PSKEY=%s&rand=%d",
							builder.toString(),
							PSKEY,
							GameRandom.getIntRandomZeroTo(50000));
					Log(Log.DEBUG, "callback = " + tempUrl);
					mWebView.loadUrl(tempUrl);
				}
				return true;
			} else if (url.startsWith("gojek://")) {
				// open gojek
				try {
					Intent i = new Intent(Intent.ACTION_VIEW,
							Uri.parse(url));
					// The two flags are distinct bits, so + gives the same result as |.
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							+ Intent.FLAG_ACTIVITY_SINGLE_TOP);
					getContext().startActivity(i);
				} catch (Exception e) {
					// Only this scheme reports a failed launch; the mailto, sms and tel branches
					// ignore failures.
					AlertDialog alert = mAlertDialogBuilder.create();
					alert.setMessage("error");
					alert.setButton(AlertDialog.BUTTON_NEGATIVE, getContext().getString(android.R.string.ok), (Message) null);
					alert.show();
				}
				return true;
			} else if (url.startsWith("mailto:")) {
				try {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					getContext().startActivity(i);
				} catch (Exception e) {
				}
				return true;
			} else if (url.startsWith("sms:")) {
				try {
					Intent i = new Intent(Intent.ACTION_SENDTO,
							Uri.parse(url));
					getContext().startActivity(i);
				} catch (Exception e) {
				}
				return true;
			} else if (url.startsWith("tel:")) {
				try {
					getContext().startActivity(new Intent(Intent.ACTION_DIAL,
							Uri.parse(url)));
				} catch (Exception e) {
				}
				return true;
			} 
			// False lets the WebView load every other URL itself.
			return false;
		}
	}

	private final class PurchaseWebChromeClient extends WebChromeClient {
		/**
		 * While the layout is hidden the dialog is only dismissed; at 100% a hide message is
		 * queued 500ms later and the dialog closes now; any lower value shows it.
		 */
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// progress bar may hide if it needs to

			if (mContentView != null
					&& mContentView.getVisibility() == View.GONE) {

				if (mProgressDialog.isShowing())
					mProgressDialog.dismiss();

				return;
			}

			if (newProgress == 100) {
				Handler handler = GameInstance.getSharedInstance().getHandler();
				// The delayed hide also closes a dialog shown by request_drt if the page finishes
				// before it.
				handler.sendMessageDelayed(handler.obtainMessage(
						GameInstance.GodGameMessages.PURCHASE_PROGRESS_SHOW.ordinal(), 0, 0), 500);
				if (mProgressDialog.isShowing())
					mProgressDialog.dismiss();
				if (mIsFirstInWeb) {
					// Resend stored purchase data that is not yet verified
					String records = GameInstance.getSharedInstance().loadPurchaseData();
					if (records != null) {
						// arg1 1 marks the stored records as a resend for the page.
						GameInstance.getSharedInstance().getHandler().obtainMessage(
								GameInstance.GodGameMessages.PURCHASE_GOOGLE_IAB_RESULT.ordinal(),
								1, 0, records).sendToTarget();
					}
					mIsFirstInWeb = false;
				}
			} else {
				if (!mProgressDialog.isShowing())
					mProgressDialog.show();
			}

		}

		@Override
		public boolean onCreateWindow(WebView view, boolean dialog,
				boolean userGesture, Message resultMsg) {
			// Only one popup is kept: an existing one is closed before the new web view is
			// wrapped.
			closePopupWebView();

			mWebViewPopupLayout = new GSWebViewPopupLayout(view.getContext());
			mWebViewPopupLayout.setPadding(mWebViewPopupPadding,
					mWebViewPopupPadding / 2, mWebViewPopupPadding,
					mWebViewPopupPadding / 2);
			// The new window's WebView is handed back through the transport in resultMsg, and the
			// popup's close button runs closePopupWebView.
			mWebViewPopupLayout
					.setWebViewTransport((WebView.WebViewTransport) resultMsg.obj,
							new OnClickListener() {

								@Override
								public void onClick(View v) {
									closePopupWebView();
								}
							});

			mContentView.addView(mWebViewPopupLayout, new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

			// Sending the message completes the window creation the page asked for.
			resultMsg.sendToTarget();

			// Key swallowing on the main web view stays off while the popup is open;
			// closePopupWebView turns it back on.
			mWebView.setSwallowKey(false);
			return true;
		}

		@Override
		public void onCloseWindow(WebView window) {
			// This reloads the home page only while mIsFirstWebLoad is true; after the first load
			// the empty URL is rejected and nothing happens.
			PurchaseLayout.this.webViewLoadURL("", 0);
		}
	}

	//----------------------end (Web)Chrome/webViewClient ----------------------------


	//----------------------Other method ----------------------------------------------
	public void webviewGoHome() {
		// Resetting the flag lets the empty URL pass webViewLoadURL's check, so the home billing
		// page is rebuilt and loaded.
		mIsFirstWebLoad = true;
		webViewLoadURL("", 0);
	}

	private void recreateWebView() {
		// The old view is removed from its parent before it is destroyed, and the new one is added
		// with default params.
		if (mWebView != null) {
			mContentView.removeView(mWebView);
			mWebView.removeAllViews();
			mWebView.destroy();
			mWebView = null;
		}
		mWebView = new GSWebViewBase(mContext);
		mContentView.addView(mWebView);

		WebSettings webSettings = mWebView.getSettings();
		webSettings.setSupportZoom(true);
		webSettings.setJavaScriptEnabled(true);
		// Script-opened windows and multiple-window support are needed for onCreateWindow to be
		// called.
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setSupportMultipleWindows(true);
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(true);
		mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);    
		// No cache, so every billing page load goes to the network.
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

		mWebView.setWebViewClient(new PurchaseWebViewClient());
		mWebView.setWebChromeClient(new PurchaseWebChromeClient());
		// The bridge name page scripts use to reach runOnAndroidJavaScript.
		mWebView.addJavascriptInterface(new GSPurchaseJSInterface(), "godgame");
		// Hardware acceleration is switched off for this view through CodeUtility.
		CodeUtility.setViewLayerTypeHardwareAccelerated(mWebView, false);
		mWebView.requestFocus(View.FOCUS_DOWN);
		// Focus is requested on touch down and up so text fields in the page get keyboard input;
		// returning false still lets the WebView handle the touch.
		mWebView.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_UP:
					if (!v.hasFocus()) {
						v.requestFocus();
					}
					break;
				default:
					break;
				}
				return false;
			}
		});
	}

	public void webViewLoadURL(String absURL, int requestType) {
		// An empty URL is accepted only on the first load or after webviewGoHome; any other call
		// sets mIsFirstInWeb so the next full load resends stored data.
		if(!mIsFirstWebLoad && absURL.length() == 0)
			return;
		mIsFirstWebLoad = false;
		mIsFirstInWeb = true;

		String url = absURL;
		// A nonzero type loads absURL unchanged, focuses the view and turns key swallowing on;
		// zero builds the home URL.
		if (requestType != 0) {
			mWebView.requestFocus(View.FOCUS_DOWN);
			mWebView.setSwallowKey(true);
		} else {
			int paymentBit = GameInstance.getSharedInstance().getPaymentBit();
			String PSKEY = GSAccount.getSessionKey();
			String isAPKEnc = getIsAPKEnc();
			String deviceReferenceToken = mDeviceReferenceToken != null ? mDeviceReferenceToken : "";
			// absURL is added after the last & as extra query text: "" leaves a trailing &, and
			// "tab=2" ends the URL with "&isApk=X&tab=2"; payment_version is fixed at 5.
			url = String.format(Locale.ENGLISH,
					"%s?game=%d&drt=%s&go2Android=%s&PSKEY=%s&bundleID=%s&version=%s&payment_version=%d&deviceName=%s&rand=%d&payment_bits=%d&machineid=%s&isApk=%s&%s",
					"https://billing.example/mobile/bill.php",
					GameActivity.GAME_VERSION2, 
					deviceReferenceToken, 			
					GSDeviceInfo.getContainerBundleID(), 
					PSKEY, 
					GSDeviceInfo.getBundleID(), 
					GSDeviceInfo.getGameVersion(), 
					5,
					GSDeviceInfo.getDeviceName(),
					GameRandom.getIntRandomZeroTo(50000),
					paymentBit,
					GSDeviceInfo.getUUID(),
					isAPKEnc,
					url);
		}

		// Clears the previous page before the new load.
		mWebView.clearView();
		mWebView.loadUrl(url);
	}

	private boolean closePopupWebView() {
		// At most one popup closes per call, the first-checked one first; true means one was
		// removed. With both open, the first call leaves key swallowing off and the second turns
		// it on.
		if (mTeachWebViewPopupLayout != null) {
			mContentView.removeView(mTeachWebViewPopupLayout);
			mTeachWebViewPopupLayout = null;
			if(mWebViewPopupLayout == null)
				mWebView.setSwallowKey(true);
			return true;
		} else if (mWebViewPopupLayout != null) {
			mContentView.removeView(mWebViewPopupLayout);
			mWebViewPopupLayout = null;
			mWebView.setSwallowKey(true);
			return true;
		}
		return false;
	}

	//-------------------------Handler callback-------------------------------------------

	public boolean handleMessage(Message msg) {
		// msg.what holds the enum ordinal set by the senders; every message, handled or not,
		// returns true.
		GameInstance.GodGameMessages message = GameInstance.GodGameMessages.valueOf(msg.what);
		switch (message) {
		case PURCHASE_PROGRESS_SHOW: {
			// Any nonzero arg1 shows the dialog; zero dismisses it.
			if (msg.arg1 != 0) {
				mProgressDialog.show();
			} else {
				mProgressDialog.dismiss();
			}
			break;
		}
		case PURCHASE_GOOGLE_IAB_SETUP: {
			GSPurchase.getInstance().setup();
			break;
		}
		case PURCHASE_GOOGLE_IAB_START: {
			AndroidPaymentParam param = (AndroidPaymentParam) msg.obj;
			// An empty product id or payload skips the purchase with no feedback to the page.
			if (param.mProductId.length() > 0 && param.mPayload.length() > 0) {
				final String successCallback = param.mSuccessUrl;
				final String failCallback = param.mFailUrl;
				GSPurchase.getInstance().buyItem(param.mProductId, param.mPayload,
						new GSPurchase.GSPurchaseFinishedListener(){

					@Override
					public void onPurchaseFinished(String errMsg,
							String productId, String mesStrForUser,
							GodGamePurchase info) {
						String tempCallback = "";
						if (errMsg.length() == 0) {
							//Purchase Fail
							if (failCallback.length() > 0) {
								tempCallback = String.format(Locale.ENGLISH,
										"%ssuccess=0&msg=%s&rnd=%d",
										failCallback,
										URLEncoder.encode(mesStrForUser),
										GameRandom.getIntRandomZeroTo(50000));
								AsyncHttpClient client = new AsyncHttpClient();
								// Timeout of 8000ms; when the request succeeds the game is asked
								// on the GL thread to fetch the payment over its socket.
								client.setTimeout(8000);
								client.get(tempCallback, new AsyncHttpResponseHandler() {
									@Override
									public void onSuccess(String response) {
										// Ask the game to retrieve the payment over its socket
										GSGameInstance.getSharedInstance().runOnGLThread(new Runnable(){
											@Override
											public void run() {
												GSJSNativeMethod.postSylelorSDK("sendRetrievePaymentSocket");
											}
										});
									}
								});
							}
							//Show message
							AlertDialog alert = mAlertDialogBuilder.create();
							alert.setMessage(mesStrForUser);
							alert.setButton(AlertDialog.BUTTON_NEGATIVE, getContext().getString(android.R.string.ok), (Message) null);
							alert.show();
						} else {
							//Purchase succeeded
							String data = generateGooglePurchaseData(
									info.getOriginalJson(),
									info.getSignature());
							//Store data first
							GameInstance.getSharedInstance().savePurchaseData(data);
							//Send request
							if (successCallback.length() != 0) {
								// Saving before this request means onProgressChanged can resend
								// the data on a later full load even if this request fails.
								tempCallback = String.format(Locale.ENGLISH,
										"%s?%s&PSKEY=%s&rnd=%d&token=%s",
										successCallback,
										data,
										GSAccount.getSessionKey(),
										GameRandom.getIntRandomZeroTo(50000),
										info.getToken());
								AsyncHttpClient client = new AsyncHttpClient();
								client.setTimeout(8000);
								// The response is not examined.
								client.get(tempCallback,
										new AsyncHttpResponseHandler() {

										});
							}
						}
						Log(Log.ERROR, tempCallback);
						// The callback URL is also loaded into the page, but only when both
						// callback URLs are non-empty.
						if(failCallback.length() > 0 && successCallback.length() > 0){
							mWebView.loadUrl(tempCallback);
						}
					}});
			}
			break;
		}
		case PURCHASE_GOOGLE_IAB_CONSUME: {
			// Consumes by SKU; the token stored in the object is not passed on.
			GSPurchase.consumeItem(((GodGamePurchase)msg.obj).getSku(), false);
			break;
		}
		case PURCHASE_JSCMD_WEB_PURCHASE_RESULT: {
			// arg1 1 removes the purchase view and reports success on the GL thread; any other
			// value removes it and shows the reason text in an alert.
			if (msg.arg1 == 1) {
				GSGameInstance.getSharedInstance().runOnGLThread(new Runnable(){
					@Override
					public void run() {
						GSJSNativeMethod.postNotificationMessage("NotifyRemovePurchaseWebView");
						GSJSNativeMethod.postNotificationMessage("NotifyPurchaseSuccess");
					}
				});
			} else {
				GSGameInstance.getSharedInstance().runOnGLThread(new Runnable(){
					@Override
					public void run() {
						GSJSNativeMethod.postNotificationMessage("NotifyRemovePurchaseWebView");
					}
				});
				AlertDialog alert = mAlertDialogBuilder.create();
				alert.setMessage((String)msg.obj);
				alert.setButton(AlertDialog.BUTTON_NEGATIVE, getContext().getString(android.R.string.ok), (Message) null);
				alert.show();
			}
			break;
		}
		case PURCHASE_MEASY_RESULT: {
			String tempCallback = "";

			if(msg.arg1 == 1) {
				tempCallback = String.format(Locale.ENGLISH, "%s", mGoogleBillingSuccessCallback);
			}else{
				tempCallback = String.format(Locale.ENGLISH, "%s&err_msg=%s", mGoogleBillingSuccessCallback, msg.obj);
			}
			Log(Log.ERROR, tempCallback);
			mWebView.loadUrl(tempCallback);
			break;
		}
		case PURCHASE_JSCMD_BROWSER:
			mWebView.loadUrl((String) msg.obj);
			break;
		case PURCHASE_JSCMD_REQUEST_DRT:
			// The token is kept so later home-page loads send it as drt, and it is also appended
			// to the URL the page returned.
			mDeviceReferenceToken = GSNativeMethod.getNeedDrt();
			mWebView.loadUrl(msg.obj + "&drt=" + mDeviceReferenceToken);
			break;
		case PURCHASE_JSCMD_SMSAPP: {
			try {
				// msg.obj is the smsto intent built by the smsapp command.
				getContext().startActivity((Intent) msg.obj);
			} catch (ActivityNotFoundException noApp) {
				AlertDialog alert = mAlertDialogBuilder.create();
				alert.setMessage(getContext().getString(R.string.godgame_purchase_sms_not_support));
				alert.setButton(AlertDialog.BUTTON_NEGATIVE, getContext().getString(android.R.string.ok), (Message) null);
				alert.show();
			}
			break;
		}
		case PURCHASE_CLOSE_POPWINDOW:
			closePopupWebView();
			break;
		case PURCHASE_JSCMD_DEL_PURCHASE:
			// Null clears the stored purchase records that onProgressChanged would resend.
			GameInstance.getSharedInstance().savePurchaseData(null);
			break;
		case PURCHASE_JSCMD_GO_PLAY:
			GSGameInstance.getSharedInstance().runOnGLThread(new Runnable(){
				@Override
				public void run() {
				}
			});
			break;
		case PURCHASE_JSCMD_SET_MONEY: {
			try {
				// Validates the money value before notifying
				Long.parseLong((String)msg.obj);
				GSGameInstance.getSharedInstance().runOnGLThread(new Runnable(){
					@Override
					public void run() {
						GSJSNativeMethod.postNotificationMessage("NotifyPurchaseRecord");
					}
				});
				GSNativeMethod.sendSocketString("session_status [1]");
			} catch (NumberFormatException e) {
				DebugLog.sendDebugLog(GSDeviceInfo.getBundleID(), GSDeviceInfo.getGameVersion(),
						String.format("got numberformatexception in setmoney = %s", msg.obj));
			}
			break;
		}
		default:
			break;
		}

		return true;
	}

	//-------------------------Internal class-----------------------------------

	private static final class AndroidPaymentParam {
		/**
		 * Carries the android_payment fields from the bridge thread to handleMessage's IAB start
		 * case.
		 */
		public String mSuccessUrl;
		public String mFailUrl;
		public String mProductId;
		public String mPayload;
		public AndroidPaymentParam(String mSuccessUrl, String mFailUrl,
				String mProductId, String mPayload) {
			this.mSuccessUrl = mSuccessUrl;
			this.mFailUrl = mFailUrl;
			this.mProductId = mProductId;
			this.mPayload = mPayload;
		}
	}
	
	/**
	 * Carries the measy_payment fields; production is the page's integer and price is parsed from
	 * a string.
	 */
	private static final class MeasyPaymentParam {
		public String mTrxNo;
		public String mProductName;
		public String mReturnUrl;
		public String mAppKey;
		public int mProduction;
		public double mPrice;
		public MeasyPaymentParam(String mTrxNo, String mProductName, String mReturnUrl, String mAppKey, int mProduction, double mPrice) {
			this.mTrxNo = mTrxNo;
			this.mProductName = mProductName;
			this.mReturnUrl = mReturnUrl;
			this.mAppKey = mAppKey;
			this.mProduction = mProduction;
			this.mPrice = mPrice;
		}
	}

	//--------------------------util----------------------------------------------

	private static String generateGooglePurchaseData(String json,
			String signature) {
		String result = null;
		try {
			JSONObject originalJson = new JSONObject(json);
			JSONArray orders = originalJson.optJSONArray("orders");
			if (orders.length() > 0) {
				JSONObject jObject = orders.optJSONObject(0);
				if (jObject != null) {
					String devPayload = jObject.optString("developerPayload",
							null);
					if (devPayload != null) {
						// The callback URL follows the first 'G' in the payload
						int firstChar = devPayload.indexOf('G');
						if (firstChar >= 0) {
							try {
								devPayload = devPayload.substring(firstChar + 1);
							} catch (IndexOutOfBoundsException e){
							}
						}
						result = String.format("%s?signedData=%s&signature=%s",
								devPayload, URLEncoder.encode(json),
								URLEncoder.encode(signature));
					}
				}
			}
		} catch (JSONException e) {
		}
		return result;
	}

	//----------------------override method----------------------------------

	@Override
	public void onCancel(DialogInterface dialog) {
	}

	//------------------------other-----------------------------------------

	private String getIsAPKEnc() {
		// The first matching check decides the isApk value sent in the home billing URL.
		String isAPKEnc = "";
		if (GSDeviceInfo.getEncIsDownloadFormSylelor()) {
			isAPKEnc = "7168";
		} else if (GSDeviceInfo.getIsDownloadFromGooglePlay()) {
			isAPKEnc = "1";
		} else {
			isAPKEnc = "2";
		}
		return isAPKEnc;
	}

	// Logging is disabled
	private static void Log(int priority, String tag)
	{
	}

}
