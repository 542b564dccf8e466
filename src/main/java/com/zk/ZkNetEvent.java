/*
 * Event object posted on the EventBus for network and message outcomes: netEventType names the
 * event, retCode gives the result, and the other fields carry whatever that event type attaches.
 */
package com.zk;

import com.zk.android.sqlite.ZkLocalMessage;

public class ZkNetEvent {

	public ZkNetEventType netEventType = ZkNetEventType.EVENT_UNKNOW;
	public ZkLocalMessage localMessage = null;
	public Object eventData = null;
	public Object extData = null;
	public int retCode = ZkRetCode.SECCUSS ;
	
}
