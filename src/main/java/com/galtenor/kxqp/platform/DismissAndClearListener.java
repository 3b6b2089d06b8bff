/*
 * Button listener that closes the chapter's exit dialog and clears the chapter's reference to it,
 * without finishing the activity.
 */
package com.galtenor.kxqp.platform;

import android.content.DialogInterface;

class DismissAndClearListener implements DialogInterface.OnClickListener {
    final NextChapter chapter;

    DismissAndClearListener(NextChapter chapter) {
        this.chapter = chapter;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
        this.chapter.exitDialog = null;
    }
}
