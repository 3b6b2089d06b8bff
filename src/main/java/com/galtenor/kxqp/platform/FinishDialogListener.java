/*
 * Dialog button handler that clears the chapter's dialogShown flag, dismisses the dialog and then
 * finishes the chapter screen, with no other outcome.
 */
package com.galtenor.kxqp.platform;

import android.content.DialogInterface;

class FinishDialogListener implements DialogInterface.OnClickListener {
    final NextChapter chapter;

    FinishDialogListener(NextChapter theChapter) {
        this.chapter = theChapter;
    }

    public void onClick(DialogInterface dialog, int which) {
        this.chapter.dialogShown = false;
        dialog.dismiss();
        this.chapter.finish();
    }
}
