/*
 * Tracks ext command packets awaiting a server ACK in a map that all instances share, keyed by
 * msgId. Constructing a task registers its packet, and both the timer's run and SendSuccess remove
 * the entry under the mxObj lock. The timer posts a failure only if the entry is still there,
 * while SendSuccess posts a success whether or not it is, with a null packet when it is not.
 */
package com.zk;

import com.zk.net.ZkMessagePacket;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class SendExtCmdPacketTimeOutTask  implements Runnable {

	/**
	 * Because the map is static, entries from every instance share it, and a repeated msgId
	 * overwrites the earlier packet.
	 */
	private static Map<String,ZkMessagePacket> packetMap = new HashMap<String,ZkMessagePacket>();
	private static Object mxObj = new Object();
	private String msgId = "";
	private ZkMessagePacket packet =null;
	public SendExtCmdPacketTimeOutTask(String msgId,ZkMessagePacket packet )
	{
		this.msgId = msgId;
		this.packet = packet;
		synchronized (mxObj)
		{
			packetMap.put(msgId, packet);
		}
	}
	@Override
	public void run() {
		SendTimeOut();

	}

	private void SendTimeOut()
	{
		// Checking and removing under mxObj keeps this step from interleaving with SendSuccess on
		// another thread.
		synchronized (mxObj)
		{
			if(packetMap.containsKey(msgId))
			{
				packetMap.remove(msgId);
				ZkNetEvent event  = new ZkNetEvent();
				event.netEventType = ZkNetEventType.MSG_EXT_REQ_EVENT;
				event.eventData = msgId;
				event.extData = packet;
				event.retCode = ZkRetCode.FAILED;
				EventBus.getDefault().post(event);  
			}
		}

	}

	public static void SendSuccess(String msgId)
	{
		synchronized (mxObj)
		{
			ZkMessagePacket packet = null;
			if(packetMap.containsKey(msgId))
			{
				packet = packetMap.get(msgId) ;
				packetMap.remove(msgId);
			}

			ZkNetEvent event  = new ZkNetEvent();
			event.netEventType = ZkNetEventType.MSG_EXT_REQ_EVENT;
			event.eventData = msgId;
			event.extData = packet;
			event.retCode = ZkRetCode.SECCUSS;
			EventBus.getDefault().post(event);  	
		}

	}

}
