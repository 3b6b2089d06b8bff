/*
 * Positive-button listener for the download confirmation dialog. It closes the dialog, starts the
 * component download for the given task on the chapter, and then clears the chapter's dialog
 * state.
 */
package com.galtenor.kxqp.platform;

import android.content.DialogInterface;

import com.galtenor.kxqp.DownloadTask;

class ConfirmDownloadListener implements DialogInterface.OnClickListener {
    final NextChapter chapter;
    final DownloadTask game;

    ConfirmDownloadListener(NextChapter chapter, DownloadTask game) {
        this.chapter = chapter;
        this.game = game;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
        // The flag is cleared before the download starts, and wifiDialog is dropped after it, so
        // the chapter no longer holds this dialog.
        this.chapter.dialogShown = false;
        this.chapter.downloadComponent(this.game);
        this.chapter.wifiDialog = null;
    }
}
