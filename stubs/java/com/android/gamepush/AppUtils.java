/*
 * Stand-in for com.android.gamepush.AppUtils of the push SDK the app is built with, which no registry
 * serves. Only the members NetworkCheckHandler calls: the keeper and impl alarms, repeating at the given
 * period, that start the push SDK's "<package>.action.GAMETSCKERSVCALARM" and
 * "<package>.action.GAMETSIMPLALARM" services.
 */
package com.android.gamepush;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class AppUtils {

	public static void scheduleKeeperAlarm(Context context, long period) {
		scheduleAlarm(context, context.getPackageName() + ".action.GAMETSCKERSVCALARM", period);
	}

	public static void scheduleImplAlarm(Context context, long period) {
		scheduleAlarm(context, context.getPackageName() + ".action.GAMETSIMPLALARM", period);
	}

	private static void scheduleAlarm(Context context, String action, long period) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(action);
		intent.setPackage(context.getPackageName());
		PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, 0);
		alarmManager.cancel(pendingIntent);
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + period, period,
				pendingIntent);
	}
}
