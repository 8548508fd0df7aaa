/*
 * Schedules and cancels local notifications through AlarmManager, each as a broadcast to
 * GodGameLocalNotification carrying message and image extras. One lazily created instance holds
 * the Context set by onCreate and cleared by onDestroy. Every static entry point returns without
 * action while that Context is null. The scheduling methods parse a JSON string, cancel any
 * pending alarm with the same id, then set a new one either relative to now or at a day offset and
 * clock time.
 */
package com.sylelor.activity;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.godgame.ToolBox.GodGameLocalNotification;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class GSNotify {
	private static GSNotify mGsNotify;
	private Context mContext;

	public void onCreate(Context context){
		mContext=context;
	}
	public void onDestroy(){
		mContext=null;
	}
	private GSNotify(){}

	public static GSNotify getInstance()
	{
		if(mGsNotify == null)
			mGsNotify= new GSNotify();

		return mGsNotify;
	}

	public Context getContext()
	{
		return mContext;
	}

	public static void scheduleNotify(String parameters)
	{
		Context context = getInstance().getContext();
		if (context == null)
		{
			return;
		}
		AlarmManager alarmManager  = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		
		try
		{
			JSONObject json = new JSONObject(parameters);
			Intent intent = new Intent(context, GodGameLocalNotification.class);
			
			intent.putExtra("msg", json.getString("msg"));
			intent.putExtra("background_img", json.getString("bg"));
			intent.putExtra("big_img", json.getString("big"));
			intent.putExtra("sound", json.getString("sound"));
			intent.putExtra("icon_img", json.getString("icon"));
			
			// The JSON id is the request code, so a later schedule or cancelNotify with the same
			// id hits this alarm, and FLAG_UPDATE_CURRENT swaps in the new extras. PendingIntent
			// matching ignores extras, so cancelNotify's bare intent still matches.
			PendingIntent pending = PendingIntent.getBroadcast(context, json.getInt("id"), intent, PendingIntent.FLAG_UPDATE_CURRENT);
			alarmManager.cancel(pending);
			
			int triggerSeconds = json.getInt("trigger");
			Calendar calendar = Calendar.getInstance();
			// For example, a trigger of 3600 fires an hour from now. A negative value gives a past
			// time, which AlarmManager delivers right away.
			calendar.add(Calendar.SECOND, triggerSeconds);
			
			// The interval is given in seconds: 86400 becomes 86,400,000 ms, a daily repeat. A
			// value of 0 or less sets a one-shot alarm.
			Long interval = json.getLong("interval") * 1000;
			if(interval > 0)
			{
				alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), interval, pending);
			}
			else
			{
				alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pending);
			}
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	//date，hour ，minute這幾個先接者用，等以後要設定 只能在未來給設了怎麼辦?
	public static void scheduleFixNotify(String parameters)
	{
		Context context = getInstance().getContext();
		if (context == null)
		{
			return;
		}
		AlarmManager alarmManager  = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		
		try
		{
			JSONObject json = new JSONObject(parameters);
			Intent intent = new Intent(context, GodGameLocalNotification.class);
			
			intent.putExtra("msg", json.getString("msg"));
			intent.putExtra("background_img", json.getString("bg"));
			intent.putExtra("big_img", json.getString("big"));
			intent.putExtra("sound", json.getString("sound"));
			intent.putExtra("icon_img", json.getString("icon"));
			
			 Calendar calendar = Calendar.getInstance();
			 
			 // date is a day offset from today, and hour and minute replace the clock time while
			 // seconds keep their current value. At 15:20:37, date 1, hour 9, minute 0 gives
			 // 09:00:37 tomorrow. With date 0 and an hour already gone, the time is in the past.
			 calendar.add(Calendar.DAY_OF_MONTH, json.getInt("date"));
			 calendar.set(Calendar.HOUR_OF_DAY, json.getInt("hour")); 
	         calendar.set(Calendar.MINUTE, json.getInt("minute"));
			 
			 
			 PendingIntent pending = PendingIntent.getBroadcast(context, json.getInt("id"), intent, PendingIntent.FLAG_UPDATE_CURRENT);
			 alarmManager.cancel(pending);
			 
			 Long interval = json.getLong("interval") * 1000;
			 if(interval > 0)
				alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), interval, pending);
			 else
				 alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pending);
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	public static void cancelNotify(String notifyId)
	{
		Context context = getInstance().getContext();
		if (context == null)
		{
			return;
		}
		AlarmManager alarmManager  = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, GodGameLocalNotification.class);
		// notifyId must parse as an int; otherwise the NumberFormatException from parseInt
		// propagates to the caller.
		PendingIntent pending = PendingIntent.getBroadcast(context, Integer.parseInt(notifyId), intent, PendingIntent.FLAG_UPDATE_CURRENT);
		alarmManager.cancel(pending);
	}
}
