/*
 * Holds one row of tb_message as fixed values, copied from a cursor's current row when
 * ZkLocalMessageManager reads query results. Every column is looked up by name, so a cursor
 * without one of these columns throws IllegalArgumentException instead of reading the wrong index.
 * The getters only hand back the copied values.
 */
package com.zk.android.sqlite;

import android.database.Cursor;

/**
 * tb_message 中的一条消息
 */
public class ZkLocalMessage {
    private String msgId;
    private int messageType;
    private String sendUserId;
    private String toUserList;
    private String chatContent;
    private String deviceType;
    private String groupId;
    private long time;
    private int retCode;

    /**
     * Reads only the cursor's current position; the caller moves and closes the cursor.
     */
    ZkLocalMessage(Cursor cursor) {
        msgId = cursor.getString(cursor.getColumnIndexOrThrow("msgId"));
        messageType = cursor.getInt(cursor.getColumnIndexOrThrow("messageType"));
        sendUserId = cursor.getString(cursor.getColumnIndexOrThrow("sendUserId"));
        toUserList = cursor.getString(cursor.getColumnIndexOrThrow("toUserList"));
        chatContent = cursor.getString(cursor.getColumnIndexOrThrow("chatContent"));
        deviceType = cursor.getString(cursor.getColumnIndexOrThrow("deviceType"));
        groupId = cursor.getString(cursor.getColumnIndexOrThrow("groupId"));
        time = cursor.getLong(cursor.getColumnIndexOrThrow("time"));
        retCode = cursor.getInt(cursor.getColumnIndexOrThrow("retCode"));
    }

    public String getMsgId() {
        return msgId;
    }

    public int getMessageType() {
        return messageType;
    }

    public String getSendUserId() {
        return sendUserId;
    }

    /**
     * @return 用户列表, 每个ID后跟一个','
     */
    public String getToUserList() {
        // For example "a,b," for two receivers, and "" when the saved message had no receiver
        // list.
        return toUserList;
    }

    public String getChatContent() {
        return chatContent;
    }

    public String getDeviceType() {
        return deviceType;
    }

    /**
     * An empty string, not null, for messages saved without a group.
     */
    public String getGroupId() {
        return groupId;
    }

    public long getTime() {
        return time;
    }

    /**
     * The ZkRetCode value written by save or update, for example SEND_MSG_FAILED for a sent chat
     * until its ack updates the row.
     */
    public int getRetCode() {
        return retCode;
    }
}
