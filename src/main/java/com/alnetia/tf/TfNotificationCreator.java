/*
 * Schedules and cancels local notifications by setting AlarmManager alarms that broadcast to
 * TfNotificationCallback, which posts the notification. mContext must be assigned, as
 * TfActivity.onCreate does, before any method is called.
 */
package com.alnetia.tf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

public class TfNotificationCreator {
	public static Context mContext;
	public static Handler main_handler;

	public static void create(String uuid, long duration_seconds, String from, String msg, String ticker)
	{
		AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(mContext, TfNotificationCallback.class);
		// The data URI makes each uuid's intent distinct under Intent equality, where extras do
		// not count, so alarms for different uuids do not replace each other.
		intent.setData(Uri.parse("custom://" + uuid));

		//these are the bits I need to send over to the NotificationCallback class

		intent.putExtra("from", from);
		intent.putExtra("message", msg);
		intent.putExtra("ticker", ticker);
		intent.putExtra("uuid", uuid);

		PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_ONE_SHOT);
		// 3600 seconds gives 3,600,000 ms; the alarm fires that long after the current wall-clock
		// time and wakes the device.
		long duration_ms = duration_seconds * 1000;
		am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + duration_ms, pendingIntent);
	}

	public static void cancelAllLocalNotifications()
	{
		NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancelAll();
	}


	public static void cancelNotification(String uuid)
	{
		NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(uuid, 1);

		AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(mContext, TfNotificationCallback.class);
		intent.setData(Uri.parse("custom://" + uuid));

		// Rebuilt with the same class and URI, so it matches the PendingIntent stored by create
		// and am.cancel removes that uuid's pending alarm.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_ONE_SHOT);

		am.cancel(pendingIntent);
	}

}
