/*
 * Stand-in for the plug-in host: the service that loads and runs plug-in games in a process of its
 * own (manifest: process ":plugin"). The host program is not part of this project and is not rebuilt.
 * This stand-in answers the Messenger protocol PlatformService and MonitorThread speak: message 1
 * (obj the game's Intent) starts the game where Android can, through the launch intent of the
 * installed package named by extra.orig.package, and replies 3 with this process's id in arg1 and 5
 * with extra.apk.path in obj; message 2 replies 4 with the exit status in arg1 and ends the process.
 */
package com.galtenor.kxqp.platform.gameplugin;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;
import android.util.Log;

public class BootService extends Service {
    private static final String TAG = "BootService";

    private final Messenger messenger = new Messenger(new BootHandler(this));

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    // Starts the game and reports the process it runs in and the archive it came from.
    void startGame(Intent gameIntent, Messenger replyTo) {
        String apkPath = gameIntent.getStringExtra("extra.apk.path");
        String origPackage = gameIntent.getStringExtra("extra.orig.package");
        Log.d(TAG, "start path=" + apkPath + ", pkgName=" + origPackage);
        Intent launchIntent = origPackage == null ? null : getPackageManager().getLaunchIntentForPackage(origPackage);
        if (launchIntent != null) {
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(launchIntent);
        } else {
            Log.d(TAG, "no launch intent for " + origPackage);
        }
        try {
            replyTo.send(Message.obtain(null, 3, Process.myPid(), 0));
            replyTo.send(Message.obtain(null, 5, apkPath));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Answers the exit request, then ends this process. Status 0 tells the monitor that the host
    // ends itself, so it need not kill it.
    void exit(Messenger replyTo) {
        Log.d(TAG, "exit pid=" + Process.myPid());
        try {
            replyTo.send(Message.obtain(null, 4, 0, 0));
        } catch (Exception e) {
            e.printStackTrace();
        }
        stopSelf();
        Process.killProcess(Process.myPid());
    }

    static class BootHandler extends Handler {
        final BootService service;

        BootHandler(BootService service) {
            this.service = service;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    service.startGame((Intent) msg.obj, msg.replyTo);
                    break;
                case 2:
                    service.exit(msg.replyTo);
                    break;
                default:
                    break;
            }
        }
    }
}
