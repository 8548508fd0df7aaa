package com.sylelor.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Keeps the install referrer the Play Store hands over (com.android.vending.INSTALL_REFERRER,
 * e.g. "enc=1234&utm_source=x") in the file GSDeviceInfo.getSharedPreferences() reads.
 */
public class InstallReferrerReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit()
				.putString(GameInstance.SP_KEY_INSTALL_REFERRER, intent.getStringExtra("referrer")).commit();
	}
}
