/*
 * Wraps the context of the service that hosts a job, so the job code can read preferences and
 * start services through it as if it were that service.
 */
package com.galtenor.kxqp;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * The body of one of KXQPService's jobs (DownloadComponentService, NotificationReceiver): a
 * ContextWrapper around the service that hosts it.
 */
public class BaseService extends ContextWrapper {

    public BaseService(Context context) {
        super(context);
    }

    public SharedPreferences getPreferences(String name, int mode) {
        return getSharedPreferences(name, mode);
    }

    // The intents are named by action alone; the package keeps them to this app's services.
    public void launchService(Intent intent) {
        // Setting the package restricts delivery to this app's services.
        intent.setPackage(getPackageName());
        startService(intent);
    }
}
