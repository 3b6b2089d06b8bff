/*
 * Stand-in for com.android.gamepush.SettingsStore of the push SDK the app is built with, which no
 * registry serves. Only the members NetworkCheckHandler calls: the last check dates and the keeper
 * alarm's tick, kept in SharedPreferences "gamepush".
 */
package com.android.gamepush;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;

public class SettingsStore {

	private static SettingsStore instance = null;

	private SharedPreferences prefs;

	private SettingsStore(Context context) {
		prefs = context.getSharedPreferences("gamepush", 0);
	}

	public synchronized static SettingsStore getInstance(Context context) {
		if (instance == null) {
			instance = new SettingsStore(context.getApplicationContext());
		}
		return instance;
	}

	public void setLastAirPushCheck(Date date) {
		prefs.edit().putLong("LastAirPushCheck", date.getTime()).commit();
	}

	public long getAirPushTimeTick() {
		// One hour between keeper alarms until the push server sets another tick.
		return prefs.getLong("AirPushTimeTick", 60 * 60 * 1000L);
	}

	public void setLastPushImplCheck(Date date) {
		prefs.edit().putLong("LastPushImplCheck", date.getTime()).commit();
	}
}
