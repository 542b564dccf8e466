package com.zk.net.message;

/**
 * 聊天消息 (服务器转发)
 */
public class ChatResponseMessage extends ChatRequestMessage {
}
