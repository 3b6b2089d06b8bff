/*
 * Dialog button handler that cancels the chapter screen's downloading, dismisses the dialog and
 * finishes the screen, clearing dialogShown only after finish has been called.
 */
package com.galtenor.kxqp.platform;

import android.content.DialogInterface;

class ExitAfterCleanupListener implements DialogInterface.OnClickListener {
    final NextChapter chapter;

    ExitAfterCleanupListener(NextChapter theChapter) {
        this.chapter = theChapter;
    }

    public void onClick(DialogInterface dialog, int which) {
        this.chapter.cancelDownloading();
        dialog.dismiss();
        this.chapter.finish();
        this.chapter.dialogShown = false;
    }
}
