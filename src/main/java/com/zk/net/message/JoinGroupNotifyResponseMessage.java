/*
 * Group membership notice: the inherited groupId plus the userId of the member who joined, or who
 * left in the leave subclass.
 */
package com.zk.net.message;

/**
 * 加入群通知
 */
public class JoinGroupNotifyResponseMessage extends JoinGroupRequestMessage {
    private String userId;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
