/*
 * Connection lifecycle states that ZkMessageRouter moves a ZkImClient through.
 */
package com.zk.net;

/**
 * 网络通道状态
 */
public enum ZkChannelState {
    ConnectFail,    //连接失败
    ConnectSuccess, //连接成功, 登录中
    AuthSuccess     //登录成功
}
