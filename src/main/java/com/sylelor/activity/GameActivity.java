/*
 * Main game activity built on the cocos2d-x activity. It adds a web view layer and a purchase
 * layer over the GL surface, sets up plugins, and routes lifecycle events, activity results and
 * context menus to the helper modules. onCreate also sends two HTTP GET reports of device details
 * whose responses are ignored; the second is sent from a background thread after reading the
 * advertising ID. The activity registers itself as GameInstance's message processor, and
 * handleMessage passes purchase-related messages to the purchase layer. Pause and resume go to the
 * JS side, except that the first such event goes to GSDataClient instead.
 */
package com.sylelor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.multidex.MultiDex;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.sylelor.GSDeviceInfo;
import com.sylelor.GSGameInstance;
import com.sylelor.GSGooglePlayGame;
import com.sylelor.GSInstalledApp;
import com.sylelor.GSIronSource;
import com.sylelor.GSLogView;
import com.sylelor.GSNativeMethod;
import com.sylelor.GSOpenApp;
import com.sylelor.GSPickers;
import com.sylelor.GSPurchase;
import com.sylelor.GSUpdateAPK;
import com.sylelor.GSWebView;
import com.sylelor.GSWebViewBase;
import com.sylelor.sdk.GSDataClient;
import com.godgame.ToolBox.CodeUtility;
import com.godgame.ToolBox.GameRandom;
import com.godgame.purchaseV3.GodGameIabHelper;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.IOException;

import pub.devrel.easypermissions.EasyPermissions;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.plugin.FacebookWrapper;
import org.cocos2dx.plugin.PluginWrapper;

public class GameActivity extends Cocos2dxActivity implements Handler.Callback {

	/**
	 * Static so other classes can reach the layers; onCreate replaces both with new instances.
	 */
	public static GSWebView mWebLayout;
	public static PurchaseLayout mPurchaseLayout;
	public final static int GAME_VERSION2 = 45;
	private final boolean USE_NATIVE_ACTIVITY = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// This runs before super.onCreate, so the surface view is passed again through
		// setGLSurfaceView once the parent has set up.
		GSGameInstance.getSharedInstance().init(Cocos2dxGLSurfaceView.getInstance(), this,this);

		super.onCreate(savedInstanceState);
		PluginWrapper.init(this);
		PluginWrapper.setGLSurfaceView(Cocos2dxGLSurfaceView.getInstance());
		FacebookWrapper.onCreate(this);

		GSGameInstance.getSharedInstance().setGLSurfaceView(Cocos2dxGLSurfaceView.getInstance());

		GSDeviceInfo.init();

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Strings from web pages go out over the game socket. A key press the web view does not
		// swallow posts PURCHASE_CLOSE_POPWINDOW, which handleMessage hands to the purchase layer.
		GSWebViewBase.IGSWebViewListener li = new GSWebViewBase.IGSWebViewListener() {
			@Override
			public void sendString(String str) {
				GSNativeMethod.sendSocketString(str);
			}

			@Override
			public void onKeyDownSwallowKeyNO() {
				GameInstance.getSharedInstance().getHandler()
						.obtainMessage(GameInstance.GodGameMessages.PURCHASE_CLOSE_POPWINDOW.ordinal(), 0, 0, null).sendToTarget();
			}
		};
		mWebLayout = new GSWebView(li);
		mWebLayout.addMenuDummyTextView();
		mPurchaseLayout = new PurchaseLayout(this);

		addContentView(mWebLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		// The purchase layer is added after the web layer, so it draws above it.
		addContentView(mPurchaseLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		new GSLogView(this);

		// The GL view's context menu is built and handled by GSPickers in onCreateContextMenu and
		// onContextItemSelected.
		registerForContextMenu(Cocos2dxGLSurfaceView.getInstance());

		CodeUtility.setVibrator((Vibrator) getSystemService(Context.VIBRATOR_SERVICE));
		GameInstance.getSharedInstance().setMessageProcessor(this);

		GSDataClient.setDebugMode(false);
		GSDataClient.onCreate(this, (GSDeviceInfo.getUUID()+GSDeviceInfo.getAndroidID()) ,
				GSDeviceInfo.getAnotherUUID());

		GSDeviceInfo.fetchFCMPushNotifyToken();

		GSInstalledApp.setMainContext(this);

		GSNotify.getInstance().onCreate(this);

		{
			ApplicationInfo ai = null;
			String enc = "";

			//read enc from manifest.xml
			try {
				ai = getPackageManager().getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA);
				// Bundle.getInt returns 0 for a missing key, so an absent CustomENC becomes "0".
				// That is cleared to empty, and enc then falls back to the install-referrer value.
				enc = Integer.toString(ai.metaData.getInt("CustomENC"));
				if(enc == null || enc.compareTo("0") == 0) {
					enc = "";	//set to ""
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			if(enc.length() == 0)
				enc = GameInstance.getSharedInstance().getInstallReferrerEnc();
			String tagStr = "";
			// Sets the isApk parameter: a fixed tag when GSDeviceInfo reports the enc as a direct
			// download, otherwise "1" for Google Play and "2" for anything else.
			if (GSDeviceInfo.getEncIsDownloadFormSylelor()) {
				tagStr = "7168";
			}else{
				tagStr= (GSDeviceInfo.getIsDownloadFromGooglePlay())? "1":"2";
			}
			String url = String.format("https://tl.game-host.example/main/pregetdevice.php?uuid=%s&uuid2=%s&" +
					"bundleID=%s&client_ver=%s&os=Android&device=%s&enc=%s&androidID=%s&rand=%d&totalRam=%d&isGooglePlay=%d&installer=%s&isApk=%s",
					GSDeviceInfo.getUUID(),
					GSDeviceInfo.getAnotherUUID(),
					GSDeviceInfo.getContainerBundleID(),
					GSDeviceInfo.getGameVersion(),
					GSDeviceInfo.getDeviceName(),
					enc,
					CodeUtility.getAndroidID(getContext()),
					GameRandom.getIntRandomZeroTo(10000),
					CodeUtility.getTotalMemory_(),
					(GSUpdateAPK.checkIsDownloadFromGooglePlay(this))? 1: 0,
					GSUpdateAPK.getInstallerPackageName(this),
					tagStr
			);

			AsyncHttpClient mClient = new AsyncHttpClient();
			mClient.setTimeout(1000 * 8);
			// The empty handler discards the response, and the 8-second timeout bounds the
			// attempt.
			mClient.get(url, new AsyncHttpResponseHandler() {});

			final String encStr = enc;
			// The advertising ID lookup blocks and may not run on the main thread, hence the
			// worker thread. If Play services is missing, needs repair or the lookup fails, AD_ID
			// is sent empty.
			new Thread(new Runnable() {
				@Override
				public void run() {
					String adIDStr = "";
					AdvertisingIdClient.Info idInfo = null;
					try {
						idInfo = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());
					} catch (IOException e) {

					} catch (GooglePlayServicesNotAvailableException e) {

					} catch (GooglePlayServicesRepairableException e) {

					}

					if (idInfo != null) {
						adIDStr = idInfo.getId();
					}

					String url = String.format("https://tl.game-host.example/main/preget_adID.php?uuid=%s&uuid2=%s&" +
							"bundleID=%s&client_ver=%s&os=Android&device=%s&enc=%s&androidID=%s&AD_ID=%s&rand=%d",
							GSDeviceInfo.getUUID(),
							GSDeviceInfo.getAnotherUUID(),
							GSDeviceInfo.getContainerBundleID(),
							GSDeviceInfo.getGameVersion(),
							GSDeviceInfo.getDeviceName(),
							encStr,
							CodeUtility.getAndroidID(getContext()),
							adIDStr,
							GameRandom.getIntRandomZeroTo(10000)
					);

					AsyncHttpClient mClient = new AsyncHttpClient();
					mClient.setTimeout(1000 * 8);
					mClient.get(url, new AsyncHttpResponseHandler() {});
				}
			}).start();
		}
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// MultiDex.install runs after the base context is attached and before onCreate, so classes
		// in secondary dex files can load.
		MultiDex.install(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		mPurchaseLayout.onResume();
		GSIronSource.onResume(this);
		// Queued on the GL thread, where the JS bridge inside postSylelorSDK is called.
		Cocos2dxHelper.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				// postSylelorSDK returns false only on its first call, so this branch runs for
				// the first such event in the process.
				if(!GSJSNativeMethod.postSylelorSDK("onResume")) {
					GSDataClient.onResume("");
				}
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		mPurchaseLayout.onPause();
		GSIronSource.onPause(this);
		Cocos2dxHelper.runOnGLThread(new Runnable() {

			@Override
			public void run() {
				if(!GSJSNativeMethod.postSylelorSDK("onPause")){
					// The first-call flag in postSylelorSDK is shared with onResume, so this
					// branch runs only if this pause's call is the first of either.
					GSDataClient.onPause("{\"screen_name\":\"app_pause\"}");
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		GSDataClient.onDestroy();
		GameInstance.getSharedInstance().onDestroy();


		// Clearing the notification context makes later scheduleNotify, scheduleFixNotify and
		// cancelNotify calls return without action.
		GSNotify.getInstance().onDestroy();
		GSPurchase.getInstance().release();
		super.onDestroy();
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		// The web layer is destroyed when the activity's window detaches, which is separate from
		// onDestroy.
		mWebLayout.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		GSPickers.onActivityResult(requestCode, resultCode, data);
		GSGooglePlayGame.onActivityResult(requestCode, resultCode, data);
		// The superclass sees the result only when PluginWrapper reports that it did not handle
		// it.
		if(!PluginWrapper.onActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}

		FacebookWrapper.onAcitivityResult(requestCode, resultCode, data);

		// in-app billing purchase request
		if(requestCode == GSPurchase.BILLING_REQUEST_CODE ) {
			// Without an IAB helper the billing result is dropped.
			GodGameIabHelper iab = GSPurchase.getIabHelper();
			if (iab == null) return;

			// Pass on the activity result to the helper for handling
			if (!iab.handleActivityResult(requestCode, resultCode, data)) {
				// not handled, so handle it ourselves
				super.onActivityResult(requestCode, resultCode, data);
			}

		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// EasyPermissions gets the results along with GSOpenApp's class, which it checks for
		// annotated permission callbacks.
		EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, GSOpenApp.class);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo){
		GSPickers.onCreateContextMenu(menu, v, menuInfo);
		super.onCreateContextMenu(menu, v, menuInfo);
	}
	@Override
	public boolean onContextItemSelected(MenuItem item){
		// GSPickers gets first claim on the selection, and the superclass handles anything it
		// leaves.
		if (GSPickers.onContextItemSelected(item)) {
			return true;
		}
		return super.onContextItemSelected(item);
	}
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Message kinds not listed below are ignored. handleMessage returns true for every
		// message, marking it as handled.
		GameInstance.GodGameMessages message = GameInstance.GodGameMessages.valueOf(msg.what);

		switch (message) {
		case PURCHASE_PROGRESS_SHOW:
		case PURCHASE_GOOGLE_IAB_SETUP:
		case PURCHASE_GOOGLE_IAB_RESULT:
		case PURCHASE_GOOGLE_IAB_START:
		case PURCHASE_GOOGLE_IAB_CONSUME:
		case PURCHASE_MEASY_RESULT:
		case PURCHASE_JSCMD_BROWSER:
		case PURCHASE_JSCMD_SMSAPP:
		case PURCHASE_JSCMD_AUTO_FETSMS:
		case PURCHASE_JSCMD_MEASY:
		case PURCHASE_JSCMD_DEL_PURCHASE:
		case PURCHASE_JSCMD_WEB_PURCHASE_RESULT:
		case PURCHASE_JSCMD_GO_PLAY:
		case PURCHASE_JSCMD_REQUEST_DRT:
		case PURCHASE_JSCMD_SET_MONEY:
		case PURCHASE_CLOSE_POPWINDOW:
		case PURCHASE_OPEN_TEACHWINDOW:

			mPurchaseLayout.handleMessage(msg);

			break;

		default:
			break;
		}

		return true;
	}
}
