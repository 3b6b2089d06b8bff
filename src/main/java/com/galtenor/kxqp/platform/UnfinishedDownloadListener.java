/*
 * Dialog button handler that resumes an unfinished download: it dismisses the dialog and clears
 * dialogShown, and when the chapter has a pending game it marks that game, downloads it and shows
 * a connecting status. With no pending game it only logs.
 */
package com.galtenor.kxqp.platform;

import android.content.DialogInterface;
import android.util.Log;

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
            // Sets the bit of value 4 in the game's flag before the download starts, leaving the
            // other bits unchanged.
            this.chapter.pendingGame.flag |= 4;
            this.chapter.downloadComponent(this.chapter.pendingGame);
            // The status text is looked up by name in the app's own package.
            int statusId = this.chapter.getResources().getIdentifier("dl_status_connecting", "string", this.chapter.getPackageName());
            this.chapter.networkStatus = this.chapter.getResources().getString(statusId);
            // Removing any queued statusTask before posting it again 800 ms later leaves a single
            // pending run instead of stacking them.
            this.chapter.handler.removeCallbacks(this.chapter.statusTask);
            this.chapter.handler.postDelayed(this.chapter.statusTask, 800);
            return;
        }
        Log.d("PlatformService NextChapter", "showUnfinishedDlDialog detail==null");
    }
}
