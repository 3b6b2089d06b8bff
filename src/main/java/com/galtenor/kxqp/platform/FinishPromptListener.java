/*
 * Dialog button handler with the same steps as FinishDialogListener: reset dialogShown, dismiss
 * the dialog, then finish the chapter screen.
 */
package com.galtenor.kxqp.platform;

import android.content.DialogInterface;

class FinishPromptListener implements DialogInterface.OnClickListener {
    final NextChapter chapter;

    FinishPromptListener(NextChapter theChapter) {
        this.chapter = theChapter;
    }

    public void onClick(DialogInterface dialog, int which) {
        this.chapter.dialogShown = false;
        dialog.dismiss();
        this.chapter.finish();
    }
}
