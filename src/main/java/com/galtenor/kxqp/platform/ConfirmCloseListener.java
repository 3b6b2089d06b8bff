/*
 * Dialog button handler that clears the chapter screen's dialog state and then does one of two
 * things, chosen at construction: it closes that screen, or it starts the game of the given
 * download task.
 */
package com.galtenor.kxqp.platform;

import android.content.DialogInterface;
import com.galtenor.kxqp.DownloadTask;

class ConfirmCloseListener implements DialogInterface.OnClickListener {
    final DownloadTask component;
    final NextChapter chapter;
    final boolean finishOnConfirm;

    ConfirmCloseListener(NextChapter theChapter, boolean doFinish, DownloadTask download) {
        this.chapter = theChapter;
        this.finishOnConfirm = doFinish;
        this.component = download;
    }

    public void onClick(DialogInterface dialog, int which) {
        // Both dialogShown and updateDialog are reset before the branch, so they are cleared on
        // either path.
        this.chapter.dialogShown = false;
        dialog.dismiss();
        this.chapter.updateDialog = null;
        if (this.finishOnConfirm) {
            this.chapter.finish();
        } else {
            this.chapter.startGame(this.component, false);
        }
    }
}
