package com.zk.net.message;

/**
 * 扩展消息请求
 */
public class ExtCmdRequestMessage extends ChatRequestMessage {
}
