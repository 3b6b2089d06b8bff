package com.galtenor.kxqp.platform;

import android.content.DialogInterface;
import android.view.KeyEvent;

class SearchKeyBlockListener implements DialogInterface.OnKeyListener {
    final NextChapter chapter;

    SearchKeyBlockListener(NextChapter theChapter) {
        this.chapter = theChapter;
    }

    /**
     * Consuming KEYCODE_SEARCH keeps the search key from acting on the dialog, and other
     * keys pass through.
     */
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            return true;
        }
        return false;
    }
}
