/*
 * Forwards each connectivity broadcast as message 1 to a newly created NetworkCheckHandler.
 */
package com.galtenor.kxqp.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Receives android.net.conn.CONNECTIVITY_CHANGE (declared in the manifest) and hands the change to
 * NetworkCheckHandler, which reads the context from NotificationReceiver.context.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("NetworkChangeReceiver", "onReceive " + intent.getAction());
		// Set before sending, since the handler reads this static; the application context
		// outlives this call.
		NotificationReceiver.context = context.getApplicationContext();
		new NetworkCheckHandler().sendEmptyMessage(1);
	}
}
