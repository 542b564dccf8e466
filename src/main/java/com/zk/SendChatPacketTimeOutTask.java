/*
 * Timer task for one chat request: when it fires, it reads the message's stored row. Unless an ACK
 * has meanwhile set that row to SEND_MSG_SECCUSS, it posts a failed MSG_CHAT_REQ_EVENT carrying
 * the msgId, the stored row and the original packet.
 */
package com.zk;

import com.zk.android.sqlite.ZkLocalMessage;
import com.zk.android.sqlite.ZkLocalMessageManager;
import com.zk.net.ZkMessagePacket;

import org.greenrobot.eventbus.EventBus;

public class SendChatPacketTimeOutTask   implements Runnable {

	private ZkLocalMessageManager localMessageManager = null;
	private String msgId = "";
	private ZkMessagePacket packet =null;
	public SendChatPacketTimeOutTask(String msgId,ZkMessagePacket packet, ZkLocalMessageManager localMessageManager)
	{
		this.msgId = msgId;
		this.packet = packet;
		this.localMessageManager = localMessageManager;
	}
	@Override
	public void run() {
		SendTimeOut();

	}

	private void SendTimeOut()
	{
		ZkLocalMessage localMessage = localMessageManager.queryByMsgId(msgId);
		// Any code other than SEND_MSG_SECCUSS, including SEND_MSG_FAILED (0), counts as not
		// acknowledged.
		if(localMessage.getRetCode() != ZkRetCode.SEND_MSG_SECCUSS )
		{
	    	ZkNetEvent event  = new ZkNetEvent();
			event.netEventType = ZkNetEventType.MSG_CHAT_REQ_EVENT;
			event.eventData = msgId;
			event.localMessage = localMessage ;
			event.extData = packet;
			event.retCode = ZkRetCode.FAILED;
			EventBus.getDefault().post(event);   
		}
	}

}
