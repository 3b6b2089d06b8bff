/*
 * Turns download broadcasts into handler messages: an error becomes what 0 carrying the game id,
 * and a progress update becomes what 1 carrying the game id and the percentage in arg1, so every
 * view change happens in the handler.
 */
package com.galtenor.kxqp.platform;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Message;

class DownloadProgressReceiver extends BroadcastReceiver {
    final GameCenterActivity activity;

    DownloadProgressReceiver(GameCenterActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // Each action is the app's package name followed directly by the suffix, so senders must
        // build it the same way; any other action is ignored.
        if (action.equals(activity.getPackageName() +"com.galtenor.kxqp.downloadcomponent.error")) {
            String gameId = intent.getStringExtra("gameid");
            Message msg = activity.handler.obtainMessage();
            msg.what = 0;
            msg.obj = gameId;
            msg.sendToTarget();
        } else if (action.equals(activity.getPackageName() +"com.galtenor.kxqp.downloadcomponent.progress")) {
            String gameId = intent.getStringExtra("gameid");
            int progress = intent.getIntExtra("progress", 0);
            Message msg = activity.handler.obtainMessage();
            msg.what = 1;
            msg.obj = gameId;
            msg.arg1 = progress;
            msg.sendToTarget();
        }
    }
}
