/*
 * Runs the activity's sendFeedback with the captured phone and message on its own thread, so the
 * click handler does not block.
 */
package com.galtenor.kxqp.platform;

class FeedbackThread extends Thread {
    final FeedbackClickListener owner;
    final String phone;
    final String content;

    FeedbackThread(FeedbackClickListener owner, String phone, String content) {
        this.owner = owner;
        this.phone = phone;
        this.content = content;
    }

    @Override
    public void run() {
        owner.activity.sendFeedback(phone, content);
    }
}
