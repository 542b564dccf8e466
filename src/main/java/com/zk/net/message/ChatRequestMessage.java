/*
 * Bean for a chat or extension command sent to users or to a group. It is also the base of the
 * response and ext command classes, which add no fields. Fastjson writes it through the getters
 * and fills it through the setters, so a parsed message takes msgId from the JSON when the JSON
 * has one.
 */
package com.zk.net.message;

import java.util.List;
import java.util.UUID;

/**
 * 聊天请求 (msgId 创建时生成)
 */
public class ChatRequestMessage {
    /**
     * Every instance starts with a random UUID, so each new request has its own id without the
     * caller setting one.
     */
    private String msgId = UUID.randomUUID().toString();
    private String sendUserId;
    /**
     * May be null; the local store then saves an empty receiver string.
     */
    private List<String> toUserList;
    private String chatContent;
    private String deviceType;
    private String groupId;
    /**
     * Saved locally as a decimal string and used to order query results.
     */
    private long time;

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public String getSendUserId() {
        return sendUserId;
    }

    public void setSendUserId(String sendUserId) {
        this.sendUserId = sendUserId;
    }

    public List<String> getToUserList() {
        return toUserList;
    }

    public void setToUserList(List<String> toUserList) {
        this.toUserList = toUserList;
    }

    public String getChatContent() {
        return chatContent;
    }

    public void setChatContent(String chatContent) {
        this.chatContent = chatContent;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
