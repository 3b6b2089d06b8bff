/*
 * Runnable that checks whether an unfinished download should be offered again. If the user info
 * reports downloadstatus "1" or "2", the network is up and wifi is not connected, it shows the
 * unfinished-download dialog.
 */
package com.galtenor.kxqp.platform;

import android.util.Log;

import com.galtenor.kxqp.AppInfo;
import com.galtenor.kxqp.GameJNI;

class DownloadStatusCheck implements Runnable  {
    final NextChapter chapter;

    DownloadStatusCheck(NextChapter chapter) {
        this.chapter = chapter;
    }

    @Override
    public void run() {
        Log.d("PlatformService NextChapter", "downloadCallBack enter");
        if ((this.chapter.parseUserinfo("downloadstatus") != null) && ((this.chapter.parseUserinfo("downloadstatus").equals("1")) || this.chapter.parseUserinfo("downloadstatus").equals("2")) && (AppInfo.getInstance().isNetworkAvailable(this.chapter)) && (!GameJNI.isWifiConnected()))
            chapter.showUnfinishedDownloadDialog();
        // The chapter's progressTask is rescheduled 10 seconds later every time this runs, whether
        // or not the dialog was shown.
        this.chapter.handler.postDelayed(this.chapter.progressTask, 10000L);
    }
}
