/*
 * Bean for the authentication body a client sends right after connecting. ZkImClientTest reads it
 * as a type 3 packet and checks its userId. It has plain properties that fastjson serializes
 * through Json.
 */
package com.zk.net.message;

/**
 * 鉴权请求
 */
public class AuthRequestMessage {
    private String userId;
    private String deviceType;
    private String devMac;
    private String token;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getDevMac() {
        return devMac;
    }

    public void setDevMac(String devMac) {
        this.devMac = devMac;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
