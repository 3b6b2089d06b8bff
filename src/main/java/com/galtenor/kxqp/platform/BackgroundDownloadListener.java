/*
 * Changes only fields of the NextChapter it was built with, then finishes that activity.
 */
package com.galtenor.kxqp.platform;

import android.content.DialogInterface;

/**
 * Background button: the download goes on in the background and the chapter closes.
 */
class BackgroundDownloadListener implements DialogInterface.OnClickListener {
    final NextChapter chapter;

    BackgroundDownloadListener(NextChapter chapter) {
        this.chapter = chapter;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
        // Both flags are written before finish() so they already hold while the activity closes.
        this.chapter.dialogShown = false;
        this.chapter.allowBackground = true;
        this.chapter.finish();
    }
}
