package com.zk.net.message;

/**
 * 退出群通知
 */
public class LeaveGroupNotifyResponseMessage extends JoinGroupNotifyResponseMessage {
}
