/*
 * Request body naming only the group; the leave request reuses it unchanged.
 */
package com.zk.net.message;

/**
 * 加入群请求
 */
public class JoinGroupRequestMessage {
    private String groupId;

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }
}
