/*
 * Dialog button handler that confirms a download: it dismisses the dialog, clears the chapter
 * screen's dialogShown flag and hands the stored task to downloadComponent.
 */
package com.galtenor.kxqp.platform;

import android.content.DialogInterface;
import com.galtenor.kxqp.DownloadTask;

class DownloadConfirmListener implements DialogInterface.OnClickListener {
    final DownloadTask component;
    final NextChapter chapter;

    DownloadConfirmListener(NextChapter theChapter, DownloadTask download) {
        this.chapter = theChapter;
        this.component = download;
    }

    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        this.chapter.dialogShown = false;
        this.chapter.downloadComponent(this.component);
    }
}
