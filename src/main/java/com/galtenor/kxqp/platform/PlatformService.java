/*
 * Background service that takes string actions through startService and routes them to binding or
 * unbinding the boot service, starting from a shortcut, or resuming the next chapter on a new
 * thread. Static fields hold the latest instance, a lazily started WorkerThread and the current
 * MonitorThread, so callers reach them through static methods. postToWorker blocks on taskLock
 * until onStartCommand has created the worker and notified, so a start command must arrive before
 * work can be queued. showNotification and startTask read the static instance directly and need a
 * constructed service.
 */
package com.galtenor.kxqp.platform;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Messenger;
import android.util.Log;

import com.galtenor.kxqp.AppInfo;
import com.galtenor.kxqp.KXQP;

public class PlatformService extends Service {
    /**
     * Set by the constructor so static methods can reach the service; scheduleTasks and
     * cancelTasks check it for null, while showNotification and startTask use it directly.
     */
    private static PlatformService instance = null;
    /**
     * When false, onStartCommand returns at once and ignores every action.
     */
    private static boolean serviceEnabled = true;
    static Messenger replyMessenger;
    static Messenger serviceMessenger;
    /**
     * Reset to 1 when the remote service is unbound.
     */
    public static int bindState = 1;
    /**
     * Monitor shared by postToWorker's wait and the notifyAll in onStartCommand once the worker
     * exists.
     */
    private static final Object taskLock = new Object();
    /**
     * Created and started by the first onStartCommand that carries a non-empty action.
     */
    static WorkerThread worker = null;
    static final Handler mainHandler = new PlatformServiceHandler();
    private static final Runnable delayedRunnable = new ListenerNotifyTask();
    /**
     * Replaced by each startTask call; cancelTasks starts its monitor when it is not already
     * running.
     */
    static MonitorThread activeTask = null;
    /**
     * While true, bindRemoteService skips the bind, so repeated requests do not bind twice.
     */
    boolean bound = false;
    private ServiceConnection connection = new PlatformServiceConnection(this);
    private Runnable nextChapterRunnable = new ResumeGameTask(this);

    /**
     * Every construction records itself as instance, so the newest service object is the one the
     * static methods use.
     */
    public PlatformService() {
        instance = this;
        // Preloads the boot service class; a missing class is ignored
        try {
            Class.forName("com.galtenor.kxqp.platform.gameplugin.BootService");
        } catch (Exception e) {
        }
    }

    /**
     * Sends a BIND_REMOTE action to this service through startService, which ends in
     * bindRemoteService.
     */
    public static void bindRemote(Context context) {
        sendServiceAction(context, "com.galtenor.kxqp.platform.gameplugin.action.BIND_REMOTE", null);
    }

    /**
     * The bound flag makes repeated requests bind at most once, and it is cleared again if binding
     * fails or throws.
     */
    private void bindRemoteService(Context context, Intent intent) {
        try {
            if (!this.bound) {
                this.bound = true;
                if (worker != null) {
                    // The worker is put into state 2 before the bind is attempted.
                    worker.setState(2);
                }
                Intent bindIntent = new Intent();
                // The target is named by string within this package, the same class the
                // constructor preloads.
                bindIntent.setClassName(this, "com.galtenor.kxqp.platform.gameplugin.BootService");
                this.bound = bindService(bindIntent, this.connection, Context.BIND_AUTO_CREATE);
            }
        } catch (Exception e) {
            this.bound = false;
            e.printStackTrace();
        }
    }

    /**
     * Starts the boot service again through the service's connection, whose onServiceConnected
     * then wakes the waiting monitor.
     */
    static void startGameService(Context context, PlatformService service, Intent intent) {
        service.bindRemoteService(context, intent);
    }

    /**
     * Synchronized on the class, so concurrent calls replace activeTask one at a time; the new
     * monitor sends its intent before the worker moves to state 4.
     */
    public static synchronized void startTask(Context context, Intent intent, Runnable callback) {
        activeTask = new MonitorThread(instance, intent, mainHandler, callback);
        activeTask.sendIntent();
        if (worker != null) {
            worker.setState(4);
        }
    }

    private static void sendServiceAction(Context context, String action, Bundle extras) {
        // A null context, a null action or an empty action sends nothing.
        if (context != null && action != null && !action.equals("")) {
            // Explicit intent to this service, so the action arrives in onStartCommand.
            Intent intent = new Intent(context, PlatformService.class);
            intent.setAction(action);
            if (extras != null) {
                intent.putExtras(extras);
            }
            context.startService(intent);
        }
    }

    public static void postToWorker(Intent intent, Runnable completion) {
        synchronized (taskLock) {
            try {
                // If the worker does not exist yet, the call waits for the notifyAll in
                // onStartCommand; wait releases taskLock meanwhile so that notify can run.
                if (worker == null) {
                    taskLock.wait();
                }
                // The intent and completion callback are wrapped into one request for the worker.
                worker.submitRequest(new PendingAction(intent, completion));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public static void unbindRemote(Context context) {
        sendServiceAction(context, "com.galtenor.kxqp.platform.gameplugin.action.UNBIND_REMOTE", null);
    }

    private void unbindRemoteService(Context context, Intent intent) {
        // Unbinds, stops the service and resets bindState to 1; if unbindService throws, as it
        // does for a connection that is not registered, the remaining steps are skipped silently.
        try {
            unbindService(this.connection);
            stopSelf();
            bindState = 1;
        } catch (Exception e) {
        }
    }

    /**
     * Builds an ongoing notification titled with the app label read from the given package
     * archive, falling back to this app's own icon and app_name when the archive yields no icon or
     * label; tapping it brings the launcher activity KXQP to the front.
     */
    static void showNotification(String packageArchivePath) {
        PackageInfo packageInfo = null;
        Intent resultIntent = new Intent(Intent.ACTION_MAIN);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        resultIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        resultIntent.setClass(instance, KXQP.class);
        NotificationManager nm = (NotificationManager) instance.getSystemService(Context.NOTIFICATION_SERVICE);
        // A repeated notify refreshes the existing PendingIntent.
        PendingIntent contentIntent = PendingIntent.getActivity(instance, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder nBuilder = new Notification.Builder(instance);
        PackageManager pm = instance.getPackageManager();
        String name = "";
        Bitmap icon = AppInfo.toBitmap(AppInfo.loadArchiveIcon(instance, packageArchivePath));
        try {
            packageInfo = pm.getPackageArchiveInfo(packageArchivePath, PackageManager.GET_ACTIVITIES);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (packageInfo != null) {
            ApplicationInfo appInfo = packageInfo.applicationInfo;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                // Pointing sourceDir and publicSourceDir at the archive lets getApplicationLabel
                // load the label from a package that is not installed.
                appInfo.sourceDir = packageArchivePath;
                appInfo.publicSourceDir = packageArchivePath;
            }
            CharSequence appName = pm.getApplicationLabel(appInfo);
            if (appName != null) {
                name = appName.toString();
            }
        }
        // Ids are looked up by name in this package; getIdentifier returns 0 when a name is
        // missing.
        int iconRes = instance.getResources().getIdentifier("icon", "drawable", instance.getPackageName());
        int labelRes = instance.getResources().getIdentifier("app_name", "string", instance.getPackageName());
        if (icon == null) {
            icon = BitmapFactory.decodeResource(instance.getResources(), iconRes);
        }
        // name stays empty here when the archive could not be parsed or has no label.
        if (name == null || name.length() == 0) {
            name = instance.getResources().getString(labelRes);
        }
        nBuilder.setContentIntent(contentIntent).setContentTitle(name).setSmallIcon(iconRes).setLargeIcon(icon).setAutoCancel(false);
        Notification notification = nBuilder.build();
        // The user cannot swipe the notification away.
        notification.flags |= Notification.FLAG_NO_CLEAR;
        // The id 8 is fixed, so each call replaces the earlier notification instead of adding
        // another.
        nm.notify(8, notification);
    }

    public static void scheduleTasks(Context context) {
        if (instance != null) {
            // Posts the shared ListenerNotifyTask after 500 ms; postDelayed does not merge posts,
            // so two calls queue it twice.
            mainHandler.postDelayed(delayedRunnable, 500);
        }
    }

    public static void cancelTasks(Context context) {
        if (instance != null) {
            // removeCallbacks drops every pending post of that task, however many scheduleTasks
            // queued.
            mainHandler.removeCallbacks(delayedRunnable);
        }
        if (activeTask != null && !activeTask.isRunning()) {
            activeTask.startMonitor();
        }
    }

    /**
     * No binder is offered; all work arrives through onStartCommand.
     */
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is treated as having no action and is ignored below.
        String action = intent == null ? null : intent.getAction();
        Log.i("PlatformService", "onStartCommand: action = " + action);
        if (!serviceEnabled || action == null || action.equals("")) {
            return Service.START_NOT_STICKY;
        }
        Log.d("PlatformService", "threadId=" + Thread.currentThread().getId());
        // The first usable command creates the worker, then wakes any postToWorker call waiting on
        // taskLock.
        if (worker == null) {
            worker = new WorkerThread(getApplicationContext());
            worker.start();
            if (worker != null) {
                // STATE_INIT is set after start, so the new thread may already be running when its
                // state changes.
                worker.setState(WorkerThread.STATE_INIT);
            }
            synchronized (taskLock) {
                taskLock.notifyAll();
            }
        }
        if (action.equals("com.galtenor.kxqp.platform.gameplugin.action.BIND_REMOTE")) {
            bindRemoteService(this, intent);
        } else if (action.equals("com.galtenor.kxqp.platform.gameplugin.action.UNBIND_REMOTE")) {
            unbindRemoteService(this, intent);
        } else if (action.equals("com.galtenor.kxqp.platform.gameplugin.action.START_FROM_SHORTCUT")) {
            // Binds with no intent, then passes the shortcut intent itself to the worker.
            bindRemoteService(this, null);
            if (worker != null) {
                worker.submitIntent(intent);
            }
        } else if (action.equals(getPackageName() + ".NEXT_CHAPTER")) {
            Log.d("PlatformService", "acti=" + action);
            new Thread(this.nextChapterRunnable).start();
        }
        // Every path returns START_NOT_STICKY, so the system does not recreate the service after
        // killing it unless new starts are pending.
        return Service.START_NOT_STICKY;
    }
}
