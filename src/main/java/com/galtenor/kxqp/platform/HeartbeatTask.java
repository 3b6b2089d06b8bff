/*
 * Runnable that runs on a background thread for a DownloadReceiver. It bumps the chapter's
 * progress counter and sends tick messages to the chapter's handler until running turns true.
 */
package com.galtenor.kxqp.platform;

import android.os.Message;

class HeartbeatTask implements Runnable {
    final DownloadReceiver owner;

    HeartbeatTask(DownloadReceiver owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Ticks every 1.2s and posts message 65537 until the chapter sets running again
        for (this.owner.chapter.running = false; !this.owner.chapter.running;) {
            try {
                // Progress is incremented before each sleep, so it counts ticks started, including
                // the last one after running is set.
                this.owner.chapter.progress += 1;
                Thread.sleep(1200L);
                Message message = this.owner.chapter.handler.obtainMessage(65537);
                this.owner.chapter.handler.sendMessage(message);
            } catch (InterruptedException e) {
                // The interrupt flag is restored so the interruption stays visible. The loop
                // itself still ends only through running.
                Thread.currentThread().interrupt();
            }
        }
    }
}
