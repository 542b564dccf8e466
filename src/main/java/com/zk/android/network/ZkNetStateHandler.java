package com.zk.android.network;

import android.net.NetworkInfo;

/**
 * 网络连接状态处理
 */
public interface ZkNetStateHandler {
    /**
     * wifi 连接状态改变
     *
     * @param intWifiState 状态码
     */
    void wifiStateChange(int intWifiState);

    /**
     * 已连接上路由器
     *
     * @param isAvailability
     */
    void wifiConnectRouterChange(boolean isAvailability);

    /**
     * 网络连接状态改变
     *
     * @param info
     */
    void netConnectStateChange(NetworkInfo info);
}
