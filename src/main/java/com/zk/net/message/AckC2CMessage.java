/*
 * Carries the acknowledgement a client sends back for a message it received: the msgId of that
 * message, plus sender, receiver, device type and time. In ZkImClientTest, client "a" receives
 * message m11 from "b" and answers with recvUserId "b" and sendUserId "a". So recvUserId names the
 * sender of the original message, and sendUserId names the client that acknowledges it.
 */
package com.zk.net.message;

/**
 * 点对点消息确认
 */
public class AckC2CMessage {
    private String msgId;
    private String recvUserId;
    private String sendUserId;
    private String deviceType;
    private long time;

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public String getRecvUserId() {
        return recvUserId;
    }

    public void setRecvUserId(String recvUserId) {
        this.recvUserId = recvUserId;
    }

    public String getSendUserId() {
        return sendUserId;
    }

    public void setSendUserId(String sendUserId) {
        this.sendUserId = sendUserId;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
