/*
 * Button listener that closes the dialog and then finishes the owning chapter activity. No chapter
 * state is reset.
 */
package com.galtenor.kxqp.platform;

import android.content.DialogInterface;

class DismissAndFinishListener implements DialogInterface.OnClickListener {
    final NextChapter chapter;

    DismissAndFinishListener(NextChapter chapter) {
        this.chapter = chapter;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
        chapter.finish();
    }
}
