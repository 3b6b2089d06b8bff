package com.galtenor.kxqp.platform;

import android.content.DialogInterface;
import android.view.KeyEvent;

/**
 * Consumes the search key only; other keys go to the dialog.
 */
class SearchKeyHandler implements DialogInterface.OnKeyListener {
    final NextChapter chapter;

    SearchKeyHandler(NextChapter chapter) {
        this.chapter = chapter;
    }

    @Override
    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        return keyCode == KeyEvent.KEYCODE_SEARCH;
    }
}
