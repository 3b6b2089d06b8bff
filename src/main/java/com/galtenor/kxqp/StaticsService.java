/*
 * IntentService that, on its first intent, builds a feedback URL from channel, version and user
 * identifiers. It hands that URL, the app's data directory, a ":stat" process name and the SDK
 * level to the native GameJNI.bgobserver. onCreate registers the instance with AppInfo, and the
 * native library is loaded when the class initializes.
 */
package com.galtenor.kxqp;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

public class StaticsService extends IntentService {

    /**
     * Guards against starting the observer twice; it is an instance field, so it starts false
     * again if the service is destroyed and recreated.
     */
    private boolean started = false;

    static {
        System.loadLibrary("bgobserver");
    }

    public StaticsService() {
        super("StaticsService");
    }


    @Override
    public void onCreate() {
        super.onCreate();
        AppInfo.getInstance().setService(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d("StaticsService", "onHandleIntent entered, started=" + started);
        // Later intents delivered to the same instance stop here, so bgobserver runs once per
        // service instance.
        if (started) {
            return;
        }
        started = true;

        GameDownloadManager downloadManager = GameDownloadManager.getInstance();
        AppInfo appInfo = AppInfo.getInstance();

        String serverDomain = AppInfo.getServerDomain(this);

        String baseUrl;
        if (serverDomain != null && serverDomain.length() > 0) {
            baseUrl = "http://game." + serverDomain + "/uninstallfeedback.php?";
        } else {
            baseUrl = "http://game.feedback.example/uninstallfeedback.php?";
        }

        // Each value is appended as returned, with no URL encoding, in the order chid, subchid,
        // vercode, vmver, uid, data.
        StringBuilder sb = new StringBuilder(baseUrl)
                .append("chid=")
                .append(appInfo.getChannelId())
                .append("&subchid=")
                .append(appInfo.getSubChannelId())
                .append("&vercode=")
                .append(AppInfo.getVersionName(appInfo.getContext()))
                .append("&vmver=")
                .append(downloadManager.getVmVersion())
                .append("&uid=")
                .append(downloadManager.getUid())
                .append("&data=" + appInfo.getData());

        final String feedbackurl = sb.toString();
        String datadir = getApplicationInfo().dataDir;
        String processname = getPackageName() + ":stat";

        GameJNI.bgobserver(datadir, processname, feedbackurl, Build.VERSION.SDK_INT);
    }
}
