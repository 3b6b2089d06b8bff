/*
 * Turns the native game's message codes into Android actions on the looper of the thread that
 * created the handler, KXQP's main thread: code 3 opens the package installer, and 4 and 5 start
 * the service action "<package>.action.downloadcomp" limited to this package. Any other code is
 * ignored.
 */
package com.galtenor.kxqp;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;

/**
 * GameJNI's messages: 3 install the APK at GameState.pendingPath, 4 ask the download service to
 * check now, 5 download the app update (bundle url, md5, type, version; arg1 force, arg2 full).
 */
class KXQPHandler extends Handler {
    final KXQP activity;

    KXQPHandler(KXQP activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        String packageName = activity.getPackageName();
        switch (msg.what) {
        case 3:  // setPendingPath
            Log.d("KXQP", "install " + GameState.pendingPath);
            Intent install = new Intent(Intent.ACTION_VIEW);
            install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            install.setDataAndType(Uri.fromFile(new File(GameState.pendingPath)), "application/vnd.android.package-archive");
            activity.startActivity(install);
            break;
        case 4:  // notifyUpdate
            // Carries only checkPeriod and no gameid, so the service takes its periodic-check path
            // rather than a download.
            Intent check = new Intent(packageName + ".action.downloadcomp");
            check.setPackage(packageName);
            check.putExtra("checkPeriod", true);
            activity.startService(check);
            break;
        case 5:  // startDownload
            Bundle data = msg.getData();
            String url = data.getString("url");
            // This instance only resolves the APK directory and copies a file here; the download
            // itself runs in the instance KXQPService creates.
            DownloadComponentService files = new DownloadComponentService(activity);
            String apkDir = files.getApkDirectory();
            // The file keeps the URL's last segment: for ".../apk/kxqp_2.apk" savePath is
            // "<apkDir>/kxqp_2.apk".
            String savePath = apkDir + File.separator + url.substring(url.lastIndexOf("/") + 1);
            if (msg.arg2 == 0) {
                // A patch applies to the installed APK: its copy at savePath becomes the new APK.
                files.copyFileCreatingDirs(activity.getApplicationInfo().sourceDir, savePath);
            }
            Intent download = new Intent(packageName + ".action.downloadcomp");
            download.setPackage(packageName);
            download.putExtra("gameid", packageName);
            download.putExtra("gamelib", packageName);
            download.putExtra("gamename", activity.getResources().getString(
                    activity.getResources().getIdentifier("app_name", "string", packageName)));
            download.putExtra("gametype", 1);
            download.putExtra("urlpath", url);
            download.putExtra("savePath", savePath);
            download.putExtra("dmd5", data.getString("md5"));
            // Set from the same arg2 test as the copy above, so the service patches exactly when
            // the installed APK was copied to savePath.
            download.putExtra("patch", msg.arg2 == 0);
            download.putExtra("version", data.getString("version"));
            // arg1 1 gives "1"; any other value gives "0".
            download.putExtra("forceUpdate", msg.arg1 == 1 ? "1" : "0");
            // 4: the update may also download over mobile data; no shortcut or game notification.
            download.putExtra("flag", 4);
            Log.d("KXQP", "startDownload " + url + " type=" + data.getString("type"));
            activity.startService(download);
            break;
        default:
            break;
        }
    }
}
