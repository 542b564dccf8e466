/*
 * Forwards Android Wi-Fi and connectivity broadcasts to one ZkNetStateHandler. registerReceiver
 * stores the handler and subscribes to three actions. onReceive then maps each action to one
 * handler callback: the Wi-Fi state, whether the Wi-Fi network is connected, or the current active
 * network info. registerReceiver must run before any broadcast arrives, because onReceive calls
 * the stored handler directly.
 */
package com.zk.android.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

/**
 * 网络状态广播接收, 转给ZkNetStateHandler
 */
public class ZkNetConnectChangedReceiver extends BroadcastReceiver {
    /**
     * Set by registerReceiver and null until then.
     */
    private ZkNetStateHandler netStateHandler = null;

    public void registerReceiver(Context context, ZkNetStateHandler handler) {
        this.netStateHandler = handler;
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(this, filter);
    }

    /**
     * Unregistering a receiver that was never registered on this context makes Android throw
     * IllegalArgumentException.
     */
    public void unRegisterReceiver(Context context) {
        context.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
            // An intent without the state extra is reported as WIFI_STATE_UNKNOWN.
            netStateHandler.wifiStateChange(intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN));
        } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
            NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            // A missing NetworkInfo extra counts as not connected.
            netStateHandler.wifiConnectRouterChange(info != null && info.isConnected());
        } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Passes whatever network is active now, which is null when there is none.
            netStateHandler.netConnectStateChange(manager.getActiveNetworkInfo());
        }
    }
}
