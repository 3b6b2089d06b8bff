/*
 * Button listener that closes the wifi dialog, finishes the chapter, and resets dialogShown and
 * wifiDialog so no stale dialog reference remains.
 */
package com.galtenor.kxqp.platform;

import android.content.DialogInterface;

class DismissAndResetListener implements DialogInterface.OnClickListener {
    final NextChapter chapter;

    DismissAndResetListener(NextChapter chapter) {
        this.chapter = chapter;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
        this.chapter.finish();
        this.chapter.dialogShown = false;
        this.chapter.wifiDialog = null;
    }
}
