package com.zk.net.message;

/**
 * 退出群请求
 */
public class LeaveGroupRequestMessage extends JoinGroupRequestMessage {
}
