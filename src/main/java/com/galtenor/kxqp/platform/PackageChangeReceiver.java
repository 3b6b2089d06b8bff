/*
 * Forwards package install and removal broadcasts to the activity's handler as messages 3 and 4,
 * each carrying the package name.
 */
package com.galtenor.kxqp.platform;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.util.Log;

class PackageChangeReceiver extends BroadcastReceiver {
    final GameCenterActivity activity;

    PackageChangeReceiver(GameCenterActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {

            Uri data = intent.getData();
            // The data URI has the form package:com.example.game, and its scheme-specific part
            // yields com.example.game; a broadcast without data sends no message.
            String pkgName = data != null ? data.getSchemeSpecificPart() : null;
            Log.d(GameCenterActivity.logTag, "mPkgReceiver add pkg : " + pkgName);
            if (pkgName != null) {
                Message msg = activity.handler.obtainMessage();
                msg.what = 3;
                msg.obj = pkgName;
                msg.sendToTarget();
            }

        } else if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {

            // Removal follows the install path without the log line and posts what 4, which makes
            // the handler refresh the lists.
            Uri data = intent.getData();
            String pkgName = data != null ? data.getSchemeSpecificPart() : null;
            if (pkgName != null) {
                Message msg = activity.handler.obtainMessage();
                msg.what = 4;
                msg.obj = pkgName;
                msg.sendToTarget();
            }
        }
    }
}
