package com.sylelor.activity;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.sylelor.GSDeviceInfo;
import com.sylelor.GSPurchase;
import com.godgame.purchaseV3.GodGameIabHelper;

/**
 * Game-wide state: the message handler that carries purchase-page commands to GameActivity, the
 * install referrer and the purchase record not yet verified.
 */
public class GameInstance {

	public static String NOTIFY_ID_STRING = "";

	static final String SP_KEY_INSTALL_REFERRER = "INSTALL_REFERRER";
	private static final String SP_KEY_PURCHASE_DATA = "PURCHASE_DATA";

	/**
	 * Messages travel by ordinal; GODGAME_NULL is what unknown ints become.
	 */
	public enum GodGameMessages {
		PURCHASE_PROGRESS_SHOW,
		PURCHASE_GOOGLE_IAB_SETUP,
		PURCHASE_GOOGLE_IAB_RESULT,
		PURCHASE_GOOGLE_IAB_START,
		PURCHASE_GOOGLE_IAB_CONSUME,
		PURCHASE_MEASY_RESULT,
		PURCHASE_JSCMD_BROWSER,
		PURCHASE_JSCMD_SMSAPP,
		PURCHASE_JSCMD_AUTO_FETSMS,
		PURCHASE_JSCMD_MEASY,
		PURCHASE_JSCMD_DEL_PURCHASE,
		PURCHASE_JSCMD_WEB_PURCHASE_RESULT,
		PURCHASE_JSCMD_GO_PLAY,
		PURCHASE_JSCMD_REQUEST_DRT,
		PURCHASE_JSCMD_SET_MONEY,
		PURCHASE_CLOSE_POPWINDOW,
		PURCHASE_OPEN_TEACHWINDOW,
		GODGAME_NULL;

		public static GodGameMessages valueOf(int message) {
			GodGameMessages godMessage;
			try {
				godMessage = GodGameMessages.values()[message];
			} catch (ArrayIndexOutOfBoundsException e) {
				godMessage = GodGameMessages.GODGAME_NULL;
			}
			return godMessage;
		}
	};

	private static GameInstance sharedInstance = null;
	private Handler.Callback mMessageProcessor = null;
	private final Handler mHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			return mMessageProcessor != null && mMessageProcessor.handleMessage(msg);
		}
	});

	public static GameInstance getSharedInstance() {
		if (sharedInstance == null)
			sharedInstance = new GameInstance();
		return sharedInstance;
	}

	/** Messages sent through getHandler() reach this callback on the main thread. */
	public void setMessageProcessor(Handler.Callback processor) {
		mMessageProcessor = processor;
	}

	public Handler getHandler() {
		return mHandler;
	}

	/** The enc that the install referrer (InstallReferrerReceiver) carried, or "". */
	public String getInstallReferrerEnc() {
		String referrer = GSDeviceInfo.getSharedPreferences().getString(SP_KEY_INSTALL_REFERRER, "");
		String enc = Uri.parse("?" + referrer).getQueryParameter("enc");
		return enc == null ? "" : enc;
	}

	// payment_bits: 1 = Google Play billing set up (GSPurchase), 2 = MEASY (PurchaseLayout.bMEASYEnable).
	public int getPaymentBit() {
		int bits = 0;
		GodGameIabHelper iab = GSPurchase.getIabHelper();
		if (iab != null && iab.isSetupDone())
			bits |= 1;
		if (PurchaseLayout.bMEASYEnable)
			bits |= 2;
		return bits;
	}

	/** Keeps the purchase record until the server has it; null clears it. */
	public void savePurchaseData(String data) {
		GSDeviceInfo.getSharedPreferences().edit().putString(SP_KEY_PURCHASE_DATA, data).commit();
	}

	/** The kept purchase record, or null when there is none. */
	public String loadPurchaseData() {
		return GSDeviceInfo.getSharedPreferences().getString(SP_KEY_PURCHASE_DATA, null);
	}

	public void onDestroy() {
		mMessageProcessor = null;
		mHandler.removeCallbacksAndMessages(null);
	}
}
