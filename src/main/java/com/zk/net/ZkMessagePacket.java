/*
 * Wraps one message object with its integer type, forming the envelope exchanged over the IM
 * connection. toJson serializes the whole envelope through Json, so the two properties become the
 * JSON fields messageType and message.
 */
package com.zk.net;

import com.zk.Json;

/**
 * 消息包 {"messageType":N,"message":{...}}
 */
public class ZkMessagePacket {
    private int messageType;
    private Object message;

    /**
     * Static factory that sets both fields; the body may be any bean.
     */
    public static ZkMessagePacket GetIMMessagePacket(int messageType, Object message) {
        ZkMessagePacket messagePacket = new ZkMessagePacket();
        messagePacket.setMessageType(messageType);
        messagePacket.setMessage(message);
        return messagePacket;
    }

    public String toJson() {
        return Json.toJson(this);
    }

    public int getMessageType() {
        return messageType;
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    /**
     * After Json.toBean parses a packet, this holds the parsed JSON body, not a typed message; the
     * tests parse its toString again into the class they need.
     */
    public Object getMessage() {
        return message;
    }

    public void setMessage(Object message) {
        this.message = message;
    }
}
