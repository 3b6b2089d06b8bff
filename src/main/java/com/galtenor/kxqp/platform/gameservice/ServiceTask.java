/*
 * Abstract unit of work identified by a name and an id from PlatService.nextTaskId(); subclasses
 * supply execute and handleMessage. It records its creation time and tracks a completed flag and
 * an optional timeout measured from that time.
 */
package com.galtenor.kxqp.platform.gameservice;

import android.os.Message;
import android.util.Log;

public abstract class ServiceTask {
    private final String tag = "PlatService Task";
    private String name;
    private int taskId;
    private boolean completed = false;
    private long startTime;
    private long timeout;

    public ServiceTask(String name) {
        this.name = name;
        taskId = PlatService.nextTaskId();
        startTime = System.currentTimeMillis();
        // Zero means isTimedOut never reports expiry until setTimeout gives a positive value.
        timeout = 0;
    }

    public abstract void execute();

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public abstract void handleMessage(Message message);

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public void onReset() {
    }

    public String getName() {
        return name;
    }

    public int getTaskId() {
        return taskId;
    }

    public boolean isTimedOut() {
        Log.d(tag, "taskId:" + taskId + ", timeout=" + timeout + ", timeleft=" + (startTime + timeout - System.currentTimeMillis()) / 1000);
        // Example: startTime 1000 and timeout 5000 time the task out once the clock reaches 6000;
        // the logged time left is in whole seconds and goes negative after expiry.
        return timeout > 0 && System.currentTimeMillis() >= startTime + timeout;
    }

    public boolean isCompleted() {
        return completed;
    }
}
