/*
 * Receives the alarm broadcast scheduled by TfNotificationCreator and posts a notification that
 * opens JNIActivity.
 */
package com.alnetia.tf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.alnetia.benjibananasmygamez.JNIActivity;
import com.alnetia.benjibananasmygamez.R;

public class TfNotificationCallback extends BroadcastReceiver {
	NotificationManager nm;

	public void onReceive(Context context, Intent intent)
	{
		nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		CharSequence from = "Alnetia";
		CharSequence message = "Play me!";
		CharSequence ticker = "Play me!";
		Bundle extras = intent.getExtras(); //get the extras from the internal notification Intent

		// Without a uuid nothing is posted; missing from, message or ticker extras keep the
		// defaults above.
		if (extras != null  &&  extras.containsKey("uuid")) {
			String uuid = extras.getString("uuid");

			if (extras.containsKey("from")) {
				from = extras.getCharSequence("from");
			}
			if (extras.containsKey("message")) {
				message = extras.getCharSequence("message");
			}
			if (extras.containsKey("ticker")) {
				ticker = extras.getCharSequence("ticker");
			}

			Intent mainintent = new Intent(context, JNIActivity.class);
			mainintent.setAction(Intent.ACTION_MAIN);
			// Opens JNIActivity with ACTION_MAIN when the notification is tapped.
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, mainintent, 0);

			Notification notif = new Notification(R.drawable.icon, ticker, System.currentTimeMillis());
			notif.defaults = Notification.DEFAULT_ALL;
			notif.contentIntent = contentIntent;
			notif.extras.putCharSequence(Notification.EXTRA_TITLE, from);
			notif.extras.putCharSequence(Notification.EXTRA_TEXT, message);

			// Posted under tag uuid and id 1, the same pair that
			// TfNotificationCreator.cancelNotification cancels.
			nm.notify(uuid, 1, notif);
		}
	}
}
