/*
 * Dialog button handler that dismisses the dialog, clears dialogShown and then either finishes the
 * chapter screen or starts again the game it was downloading.
 */
package com.galtenor.kxqp.platform;

import android.content.DialogInterface;
import com.galtenor.kxqp.DownloadTask;

class RetryOrFinishListener implements DialogInterface.OnClickListener {
    final DownloadTask component;
    final NextChapter chapter;

    RetryOrFinishListener(NextChapter theChapter, DownloadTask download) {
        this.chapter = theChapter;
        this.component = download;
    }

    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        this.chapter.dialogShown = false;
        // Finishes when there is no downloadingGame or the stored task's updateType equals "1";
        // otherwise the chapter's own downloadingGame, not the stored task, is started.
        if (this.chapter.downloadingGame == null || this.component.updateType.equals("1")) {
            this.chapter.finish();
        } else {
            this.chapter.startGame(this.chapter.downloadingGame, false);
        }
    }
}
