/*
 * Static entry points that the native game layer calls. Several of them turn a request into an
 * android.os.Message with a what code (3 for a pending path, 4 for an update, 5 for a download)
 * and post it through the AppInfo singleton's sendMessage, so the real work runs wherever that
 * handler lives. The rest answer queries about storage, version, network, locale and installed
 * packages. The native bgobserver method lives in a library that this class never loads;
 * StaticsService loads it before calling.
 */
package com.galtenor.kxqp;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.util.Log;

import java.util.Locale;

public class GameJNI {

    public static void onEvent(String category, int action, int count) {

    }

    /**
     * The path is stored in GameState.pendingPath before the message is sent, so the receiver of
     * what=3 must read it from there; the message itself carries no data.
     */
    public static void setPendingPath(String path) {
        GameState.pendingPath = path;
        Message msg = new Message();
        msg.what = 3;
        AppInfo.getInstance().sendMessage(msg);
    }

    public static void notifyUpdate() {
        Message msg = new Message();
        msg.what = 4;
        AppInfo.getInstance().sendMessage(msg);
    }

    /**
     * isFull must parse as an int, so "1" gives arg2 = 1, and a non-numeric value throws
     * NumberFormatException before anything is sent. isForce becomes arg1 as 1 or 0. The version
     * code and name travel in the bundle under the keys "type" and "version".
     */
    public static void startDownload(String versionCode, String versionName, String url
            , String isFull, boolean isForce, String md5) {
        Log.d("GameJNI", url + isForce);
        Message msg = new Message();
        msg.what = 5;
        msg.arg1 = isForce ? 1 : 0;
        msg.arg2 = Integer.parseInt(isFull);

        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        bundle.putString("md5", md5);
        bundle.putString("type", versionCode);
        bundle.putString("version", versionName);
        msg.setData(bundle);

        AppInfo.getInstance().sendMessage(msg);
    }

    public static String getExternalStoragePath() {
        return Environment.getExternalStorageDirectory().toString();
    }

    public static String getVersionName() {
        return AppInfo.getVersionName(AppInfo.getInstance().getApp());
    }


    /**
     * Returns true only when an active network exists, is connected and is of type TYPE_WIFI; no
     * active network (null) gives false.
     */
    public static boolean isWifiConnected() {
        ConnectivityManager connManager =
                (ConnectivityManager) AppInfo.getInstance().getContext()
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
        if (networkInfo == null) {
            return false;
        }

        if (networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            return true;
        }

        return false;
    }

    public static String getLanguage3() {
        return Locale.getDefault().getLanguage();
    }

    public static String getCountry2() {
        return Locale.getDefault().getCountry();
    }

    /**
     * A null or empty name returns false without querying. Otherwise getPackageInfo either returns
     * info (true) or throws NameNotFoundException (false).
     */
    public static boolean isPackageInstalled(String pkgname) {
        boolean ret = true;
        Log.d("GameJNI", "isPackageExists pkgname:" + pkgname);
        KXQP app = AppInfo.getInstance().getApp();
        if (pkgname == null || pkgname.length() == 0) {
            Log.d("GameJNI", "isPackageExists pkgname == null || pkgname.length() == 0");
            return false;
        }

        try {
            PackageInfo packageInfo = app.getPackageManager().getPackageInfo(pkgname, 0);
            if (packageInfo == null) {
                Log.d("GameJNI", "isPackageExists packageInfo== null");
                return false;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.d("GameJNI", "isPackageExists e:" + e);
            ret = false;
        }

        return ret;
    }


    /**
     * This is implemented in the native library "bgobserver", which must already be loaded;
     * StaticsService does that in its static initializer.
     */
    public static native void bgobserver(String datadir, String processname, String feedbackurl, int sdkversion);
}
