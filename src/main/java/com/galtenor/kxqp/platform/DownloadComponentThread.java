/*
 * Background loop that keeps asking the app's own download service to fetch a game component.
 * Every 10 seconds it checks the network. If it is allowed to download, it sends a startService
 * intent with the task's full description. It stops when the chapter is marked destroyed or when
 * its sleep is interrupted.
 */
package com.galtenor.kxqp.platform;

import android.content.Intent;
import android.util.Log;

import com.galtenor.kxqp.AppInfo;
import com.galtenor.kxqp.DownloadTask;
import com.galtenor.kxqp.GameJNI;

class DownloadComponentThread extends Thread {
    final NextChapter chapter;
    final DownloadTask game;

    DownloadComponentThread(NextChapter chapter, DownloadTask game) {
        this.chapter = chapter;
        this.game = game;
    }

    @Override
    public final void run() {
        // The retry period in milliseconds. The same service request is repeated each time this
        // period passes, while the network permits.
        long interval = 10000L;
        boolean checkSent = false;
        AppInfo appInfo = AppInfo.getInstance();
        while (true) {
            // The chapter sets destroyed from outside. This check is the loop's normal way to end.
            if (this.chapter.destroyed)
                return;
            // Java precedence reads this as wifi OR (mobile network AND flag bit 0x4). Wifi alone
            // is enough. For example, on mobile data with flag 0x5 it sends, and with flag 0x1 it
            // does not.
            if ((GameJNI.isWifiConnected()) || (appInfo.isMobileNetwork()) && ((game.flag & 0x4) != 0)) {
                Log.d("PlatformService NextChapter", "downloadComponent startService");
                // The action is the package name plus ".action.downloadcomp". setPackage limits
                // delivery to this app.
                Intent intent = new Intent(chapter.getPackageName() + ".action." + "downloadcomp");
                intent.setPackage(chapter.getPackageName());
                intent.putExtra("gameid", game.gameId);
                intent.putExtra("version", game.version);
                intent.putExtra("level", game.level);
                intent.putExtra("gamelib", game.gameLib);
                intent.putExtra("gamename", game.gameName);
                intent.putExtra("urlpath", game.urlPath);
                intent.putExtra("gametype", game.gameType);
                intent.putExtra("savePath", game.savePath);
                intent.putExtra("patch", game.patch);
                intent.putExtra("omd5", game.omd5);
                intent.putExtra("nmd5", game.nmd5);
                intent.putExtra("dmd5", game.dmd5);
                intent.putExtra("autodl", false);
                intent.putExtra("flag", game.flag);
                // The first intent carries check=false and every later one check=true, so the
                // service can tell the initial request from repeats.
                intent.putExtra("check", checkSent);
                if (!checkSent)
                    checkSent = true;
                chapter.startService(intent);
            }
            // An interrupt during sleep ends the thread. That is the second way it can stop.
            try {
                Thread.sleep(interval);
            } catch (Exception e) {
                return;
            }
        }
    }
}
