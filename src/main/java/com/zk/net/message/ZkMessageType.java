package com.zk.net.message;

/**
 * 消息命令字常量
 * 
 */
public class ZkMessageType {
	/**未知*/
	public static final int COMMAND_UNKNOW = 0x0;
	/** 握手请求 */
	public static final int COMMAND_HANDSHAKE_REQ = 0x1;
	/** 握手响应 */
	public static final int COMMAND_HANDSHAKE_RESP = 0x2;
	/** 鉴权请求 */
	public static final int COMMAND_AUTH_REQ = 0x3;
	/** 鉴权响应 */
	public static final int COMMAND_AUTH_RESP = 0x4;
	/** 下线通知*/
	public static final int COMMAND_AUTH_RESP_KILLOFF = 0x5;
	/**加入群聊频道请求*/
	public static final int COMMAND_JOIN_GROUP_REQ = 0x6;
	/**加入群聊频道响应*/
	public static final int COMMAND_JOIN_GROUP_NOTIFY_RESP = 0x7;
	/**离开群聊频道请求*/
	public static final int COMMAND_LEAVE_GROUP_REQ = 0x8;
	/**离开群聊频道响应*/
	public static final int COMMAND_LEAVE_GROUP_NOTIFY_RESP = 0x9;
	/**聊天请求*/
	public static final int COMMAND_CHAT_REQ = 0xA;
	/**聊天应答*/
	public static final int COMMAND_CHAT_RESP = 0xB;
	/**拓展请求*/
	public static final int COMMAND_EXT_REQ = 0xC;
	/**拓展响应*/
	public static final int COMMAND_EXT_RESP = 0xD;
	/** 心跳请求 */
	public static final int COMMAND_HEARTBEAT_REQ = 0xE;
	/**关闭链接请求*/
	public static final int COMMAND_CLOSE_REQ = 0xF;

	/** 服务端发给客户端ack */
	public static final int COMMAND_ACK_S2C = 0x10;
	/** 客户端ack */
	public static final int COMMAND_ACK_C2C = 0x11;
}
