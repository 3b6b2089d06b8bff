/*
 * Holder that pairs an Intent with an optional callback Runnable, so both can be queued together
 * as a single unit of work.
 */
package com.galtenor.kxqp.platform;

import android.content.Intent;

class PendingAction {
    public Intent intent;
    public Runnable callback;


    public PendingAction(Intent intent, Runnable callback) {
        this.intent = intent;
        this.callback = callback;
    }
}
