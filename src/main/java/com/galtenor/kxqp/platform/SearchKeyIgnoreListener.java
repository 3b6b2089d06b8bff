/*
 * Dialog key listener that returns true only for KEYCODE_SEARCH, so a dialog it is set on never
 * acts on the search key while every other key keeps its default handling.
 */
package com.galtenor.kxqp.platform;

import android.content.DialogInterface;
import android.view.KeyEvent;

class SearchKeyIgnoreListener implements DialogInterface.OnKeyListener {
    final NextChapter chapter;

    SearchKeyIgnoreListener(NextChapter theChapter) {
        this.chapter = theChapter;
    }

    /**
     * KEYCODE_SEARCH is consumed, and all other keys pass through.
     */
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            return true;
        }
        return false;
    }
}
