/*
 * Message handler for the chapter screen: code 65536 sets the interrupt flag on the handler's
 * thread, and 65537 copies the chapter's progress value into its progress bar.
 */
package com.galtenor.kxqp.platform;

import android.os.Handler;
import android.os.Message;

class NextChapterHandler extends Handler {
    final NextChapter chapter;

    NextChapterHandler(NextChapter theChapter) {
        this.chapter = theChapter;
    }

    public void handleMessage(Message message) {
        int what = message.what;
        switch (what) {
            case 65536:
                Thread.currentThread().interrupt();
                return;
            case 65537:
                // isInterrupted does not clear the flag, so once 65536 is handled, later progress
                // messages are skipped; values above 100 are skipped too, e.g. 101 leaves the bar
                // unchanged.
                if (!Thread.currentThread().isInterrupted() && this.chapter.progress <= 100) {
                    this.chapter.progressBar.setProgress(this.chapter.progress);
                    return;
                }
                return;
            default:
                return;
        }
    }
}
