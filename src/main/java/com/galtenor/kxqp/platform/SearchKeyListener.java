package com.galtenor.kxqp.platform;

import android.content.DialogInterface;
import android.view.KeyEvent;

/**
 * Dialog key listener that consumes only the search key.
 */
class SearchKeyListener implements DialogInterface.OnKeyListener {
    final NextChapter chapter;

    SearchKeyListener(NextChapter chapter) {
        this.chapter = chapter;
    }

    @Override
    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Every other key is left to the dialog's default handling.
        return keyCode == KeyEvent.KEYCODE_SEARCH;
    }
}
