/*
 * Base task state holding a timeout in milliseconds, 10000 unless a subclass sets another, and a
 * no-op message handler for subclasses to override.
 */
package com.galtenor.kxqp.platform.gameservice;

import android.os.Message;

public class ServiceState {
    protected final String tag = "PlatService State";
    private long timeout = 10000;

    public ServiceState() {
    }

    public long getTimeout() {
        return timeout;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public void handleMessage(ServiceTask task, Message message) {
    }
}
