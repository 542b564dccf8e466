package com.zk.net.message;

/**
 * 扩展消息 (服务器转发)
 */
public class ExtCmdResponseMessage extends ExtCmdRequestMessage {
}
