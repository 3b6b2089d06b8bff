/*
 * Self-rescheduling UI runnable that animates the chapter's status text. It shows networkStatus
 * followed by 0 to 3 dots, cycling once per 800 ms tick.
 */
package com.galtenor.kxqp.platform;

class LoadingDotsAnimator implements Runnable {
    final NextChapter chapter;

    LoadingDotsAnimator(NextChapter chapter) {
        this.chapter = chapter;
    }

    @Override
    public final void run() {
        // The counter wraps back to zero once it reaches 4, which keeps the dots in the range 0 to
        // 3.
        if (this.chapter.dotCount >= 4) {
            this.chapter.dotCount = 0;
        }
        switch (this.chapter.dotCount) {
            default:
                break;
            case 0:
                this.chapter.statusText.setText(chapter.networkStatus);
                break;
            case 1:
                this.chapter.statusText.setText(chapter.networkStatus + ".");
                break;
            case 2:
                this.chapter.statusText.setText(chapter.networkStatus + "..");
                break;
            case 3:
                this.chapter.statusText.setText(chapter.networkStatus + "...");
        }
        // For example, dotCount 2 shows the status with "..", then becomes 3 for the next tick.
        this.chapter.dotCount++;
        // The runnable reposts itself, so the animation runs until something removes it from the
        // chapter's handler.
        this.chapter.handler.postDelayed(this, 800L);
    }
}
