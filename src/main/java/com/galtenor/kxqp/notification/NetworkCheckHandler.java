/*
 * Handler that, on any message, checks whether NotificationReceiver.context has a connected
 * network and, if so, starts the app's own download-check service. While
 * NotificationReceiver.pushAlarmsSet is false it also starts the keeper and impl alarm services
 * and schedules their repeating alarms, and on Wi-Fi it starts the GAMETSIMPLSVC service. It reads
 * and writes static NotificationReceiver state, so that context must be set before a message
 * arrives.
 */
package com.galtenor.kxqp.notification;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.android.gamepush.SettingsStore;
import com.android.gamepush.AppUtils;

import java.util.Date;

final class NetworkCheckHandler extends Handler {

	@Override
	public void handleMessage(Message msg) {
		Log.d("NotificationReceiver", "NotificationReceiver handleMessage enter");
		ConnectivityManager connManager = (ConnectivityManager) NotificationReceiver.context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
		if (networkInfo == null) {
			return;
		}
		Log.d("NotificationReceiver", "NotificationReceiver handleMessage networkInfo != null");
		// isAvailable and isConnected must both hold, so a network that is still connecting
		// returns here without starting anything.
		boolean available = networkInfo.isAvailable() && networkInfo.isConnected();
		if (!available) {
			return;
		}

		// Setting the package limits the intent to this app's own services; it carries
		// checkPeriod=true.
		Intent it = new Intent(NotificationReceiver.context.getPackageName()+".action.downloadcomp");
		it.setPackage(NotificationReceiver.context.getPackageName());
		it.putExtra("checkPeriod", true);
		NotificationReceiver.context.startService(it);
		
		// The flag is set before the services start, so later messages skip this block. Each
		// service starts once right away, its last-check time is stored as now, and then its alarm
		// is scheduled: the keeper with the interval from SettingsStore, the impl one daily.
		if (!NotificationReceiver.pushAlarmsSet) {
			NotificationReceiver.pushAlarmsSet = true;
			SettingsStore settingsStore = SettingsStore.getInstance(NotificationReceiver.context);
			Intent alarm = new Intent(NotificationReceiver.context.getPackageName()+".action.GAMETSCKERSVCALARM");
			alarm.setPackage(NotificationReceiver.context.getPackageName());
			NotificationReceiver.context.startService(alarm);
			settingsStore.setLastAirPushCheck(new Date());
			AppUtils.scheduleKeeperAlarm(NotificationReceiver.context, settingsStore.getAirPushTimeTick());
			alarm = new Intent(NotificationReceiver.context.getPackageName()+".action.GAMETSIMPLALARM");
			alarm.setPackage(NotificationReceiver.context.getPackageName());
			NotificationReceiver.context.startService(alarm);
			settingsStore.setLastPushImplCheck(new Date());
			AppUtils.scheduleImplAlarm(NotificationReceiver.context, AlarmManager.INTERVAL_DAY);
			
		}

		// Only Wi-Fi, not other connected network types, starts this service.
		if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
			Intent netSvcIntent = new Intent(NotificationReceiver.context.getPackageName()+".action.GAMETSIMPLSVC");
			netSvcIntent.setPackage(NotificationReceiver.context.getPackageName());
			NotificationReceiver.context.startService(netSvcIntent);
		}
	}

}
