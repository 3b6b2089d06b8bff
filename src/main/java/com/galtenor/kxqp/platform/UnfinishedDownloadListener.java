package com.galtenor.kxqp.platform;

import android.content.DialogInterface;
import android.util.Log;
import com.galtenor.kxqp.DownloadTask;

/**
 * Confirm handler for the unfinished-download dialog. It resumes the pending game's download and
 * shows a connecting status.
 */
class UnfinishedDownloadListener implements DialogInterface.OnClickListener {
    final NextChapter chapter;

    UnfinishedDownloadListener(NextChapter theChapter) {
        this.chapter = theChapter;
    }

    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        this.chapter.dialogShown = false;
        if (this.chapter.pendingGame != null) {
            Log.d("PlatformService NextChapter", "showUnfinishedDlDialog downloadComponent id:" + this.chapter.pendingGame.gameId);
            DownloadTask downloadTask = this.chapter.pendingGame;
            // Sets bit 4 on the task before downloadComponent sees it.
            downloadTask.flag |= 4;
            this.chapter.downloadComponent(this.chapter.pendingGame);
            int statusId = this.chapter.getResources().getIdentifier("dl_status_connecting", "string", this.chapter.getPackageName());
            this.chapter.networkStatus = this.chapter.getResources().getString(statusId);
            NextChapter nextChapter = this.chapter;
            // Removing before posting keeps only one status task pending, with its first run 800
            // ms later.
            nextChapter.handler.removeCallbacks(this.chapter.statusTask);
            NextChapter nextChapter2 = this.chapter;
            nextChapter2.handler.postDelayed(this.chapter.statusTask, 800);
            return;
        }
        Log.d("PlatformService NextChapter", "showUnfinishedDlDialog detail==null");
    }
}
