/*
 * A started-only service (onBind returns null) that routes each intent by its action to
 * DownloadComponentService or NotificationReceiver, both created once in onCreate and reused for
 * every start.
 */
package com.galtenor.kxqp;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.galtenor.kxqp.notification.NotificationReceiver;

/**
 * Hosts BaseService's two bodies: "<package>.action.downloadcomp" goes to DownloadComponentService,
 * ".action.NSTSCHECK", ".action.NSTSCLICK" and ".action.NSTSCANCEL" go to NotificationReceiver.
 * The download body starts its own threads; the notification body blocks on the network, so it
 * runs on a thread of its own.
 */
public class KXQPService extends Service {
    private DownloadComponentService downloadService;
    private NotificationReceiver notificationReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        // Normally KXQPApplication has set it already; this keeps AppInfo usable when it has not.
        if (AppInfo.getInstance().getContext() == null) {
            AppInfo.getInstance().setContext(this);
        }
        downloadService = new DownloadComponentService(this);
        notificationReceiver = new NotificationReceiver(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // With no intent or action there is nothing to route, so the start is ignored.
        if (intent == null || intent.getAction() == null) {
            return Service.START_NOT_STICKY;
        }
        Log.d("KXQPService", "onStartCommand action=" + intent.getAction());
        if (intent.getAction().equals(getPackageName() + ".action.downloadcomp")) {
            downloadService.handleDownloadIntent(intent);
        } else {
            // One new thread per intent, so several notification intents can run at once against
            // the same receiver.
            new Thread(new Runnable() {
                public void run() {
                    notificationReceiver.handleIntent(intent);
                }
            }, "KXQPService").start();
        }
        // START_NOT_STICKY: if the process is killed, the system does not restart the service with
        // a null intent.
        return Service.START_NOT_STICKY;
    }
}
