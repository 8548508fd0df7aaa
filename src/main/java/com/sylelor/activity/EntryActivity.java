/*
 * Launch step that stores a notification ID passed in the starting intent, starts crash reporting,
 * and then starts GameActivity. It finishes itself once its window attaches, so it does not stay
 * on the back stack.
 */
package com.sylelor.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.ndk.CrashlyticsNdk;
import com.sylelor.GSDeviceInfo;

import io.fabric.sdk.android.Fabric;

public class EntryActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			// Loads AsyncTask's class on the main thread before anything else uses it; any failure
			// is ignored.
			Class.forName("android.os.AsyncTask");
		} catch (Throwable ignore) {
		// ignored
		}

		super.onCreate(savedInstanceState);

		//檢查是否有收到 GCM的 Notify ID
		Bundle extras = getIntent().getExtras();
		if(extras != null) {
			String NotifyIDString = extras.getString("GCM_NOTIFY_ID");
			
			if(NotifyIDString != null && NotifyIDString.length() > 0) {
				GameInstance.NOTIFY_ID_STRING = NotifyIDString;
				GSDeviceInfo.setNotifyID(NotifyIDString);
			}
		}
		Fabric.with(this,new Crashlytics(), new CrashlyticsNdk());

	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		
		Intent i = new Intent(EntryActivity.this, GameActivity.class);
		startActivity(i);
		finish();
	}

}
