/*
 * The server's acknowledgement: the msgId it confirms and resMessageType, which the tests show as
 * 10 for a chat request and 12 for an ext command.
 */
package com.zk.net.message;

/**
 * 服务端发给客户端的ACK (resMessageType 为被确认的消息类型)
 */
public class AckS2CMessage {
    private String msgId;
    private int resMessageType;

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public int getResMessageType() {
        return resMessageType;
    }

    public void setResMessageType(int resMessageType) {
        this.resMessageType = resMessageType;
    }
}
