/*
 * Plain data holder for one row of the notification table, which NotificationStore uses to read,
 * insert and update rows. Its fields match the columns _ID, TYPE, MESSAGE_ID, BEGIN_TIME,
 * END_TIME, TITLE, MESSAGE, COUNT and VALID.
 */
package com.galtenor.kxqp.notification;

public class NotificationItem {
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }


    public String getBeginTime() {
        return beginTime;
    }

    public void setBeginTime(String beginTime) {
        this.beginTime = beginTime;
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }


    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public int getMessageId() {
        return messageId;
    }

    public void setMessageId(int messageId) {
        this.messageId = messageId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    /**
     * Row _ID, used as the key for updates; an item that was not read from the database keeps 0.
     */
    private int id;

    private String title;

    private int type;

    /**
     * Defaults to true, so a new item is valid unless changed; it is stored as 1 or 0.
     */
    private boolean valid = true;

    private int messageId;

    /**
     * Kept as text; null or empty times are left out of inserts and updates.
     */
    private String beginTime;

    private String endTime;

    private String message;

    private int count;
}
