/*
 * Acts as one shared facade over a ZkImClient, a local SQLite message store and a network-change
 * receiver, and turns what they report into ZkNetEvent posts on the default EventBus. Callers take
 * the shared instance from getDefault, set the client config's userId, call Init with a context
 * and then connect; unInit releases the receiver, the client's event loop and the database. Send
 * methods hand their work to the client's executor: chat requests are saved, a timeout task is
 * armed, and then the packet is sent. Server ACKs arriving through messageHandle mark the stored
 * row as sent or settle the pending ext command, so the timeout task either finds success or posts
 * a failure. Query helpers build SQL conditions over tb_message and pass them to the store.
 */
package com.zk;

import android.content.Context;
import android.net.NetworkInfo;

import com.zk.android.network.ZkNetConnectChangedReceiver;
import com.zk.android.network.ZkNetStateHandler;
import com.zk.android.sqlite.ZkLocalMessage;
import com.zk.android.sqlite.ZkLocalMessageManager;
import com.zk.net.ZkImClient;
import com.zk.net.ZkMessageHandler;
import com.zk.net.ZkMessagePacket;
import com.zk.net.message.AckS2CMessage;
import com.zk.net.message.ChatRequestMessage;
import com.zk.net.message.ChatResponseMessage;
import com.zk.net.message.ExtCmdRequestMessage;
import com.zk.net.message.ExtCmdResponseMessage;
import com.zk.net.message.JoinGroupNotifyResponseMessage;
import com.zk.net.message.LeaveGroupNotifyResponseMessage;
import com.zk.net.message.ZkMessageType;

import io.netty.channel.ChannelHandlerContext;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class NetFace implements ZkNetStateHandler,ZkMessageHandler {

	/**
	 * Created eagerly, so every caller of getDefault shares the same client, store and receiver.
	 */
	private  static NetFace netFace = new NetFace();
	private  ZkImClient imClient = new ZkImClient();
	/**
	 * Stays null until Init runs, and the send, query, update and delete methods all dereference
	 * it, so none of them may be called before Init.
	 */
	private  ZkLocalMessageManager localMessageManager = null;
	/**
	 * Hands out the client's own config object, so userId and sendTimeoutSeconds must be set on it
	 * before Init and the send methods read them.
	 */
	public ZkImClient.Config getImClientConfig()
	{
		return imClient.config;
	}
	private  ZkNetConnectChangedReceiver networkConnectChangedReceiver = new ZkNetConnectChangedReceiver();


	public static NetFace getDefault()
	{
		return netFace;
	}

	public void Init(Context context)
	{

		// The store is opened for one user, so the config's userId has to be set before this call.
		localMessageManager = new ZkLocalMessageManager(context, getImClientConfig().userId);
		// Registers this object as the ZkNetStateHandler, so Wi-Fi and connectivity changes come
		// back through the three state callbacks below.
		networkConnectChangedReceiver.registerReceiver(context, this);
		imClient.initEventLoopGroup();
	}


	public void connect(int infiChatPort, String infiChatIp) throws Exception {

		imClient.createBootstrap();
		// The listener is added again on each connect because disConnect clears all listeners.
		imClient.addNetMessageListener("netFace", this, false);
		imClient.connect(infiChatPort,   infiChatIp);  
	}

	public void disConnect()
	{
		// Listeners are removed before closing, so this facade stops receiving messages from the
		// channel being closed.
		imClient.clearListener();
		imClient.close();
	}

	public void reConnect() throws Exception
	{
		// Mirrors connect: a fresh bootstrap and listener are needed because disConnect may have
		// cleared them, and the client then reconnects without being given a port or address here.
		imClient.createBootstrap();
		imClient.addNetMessageListener("netFace", this, false);
		imClient.ReConnect();
	}

	public void unInit(Context context )
	{

		networkConnectChangedReceiver.unRegisterReceiver(context);
		imClient.shutdownGracefully();
		// The store is closed last; after this it must not be used until Init runs again.
		localMessageManager.closeDB();
	}


	public  void sendChatMsgRequest(final String chatContent,final List<String> toUserList,final String toGroupId)
	{
		// Building, saving and sending the packet all run on the client's executor, so the caller
		// returns at once and any failure is only printed.
		imClient.execute(new Runnable() {
			@Override
			public void run() {
				try
				{			 
					ZkMessagePacket messagePacket = imClient.getSendChatMsg( chatContent,  toUserList,  toGroupId); 
					ChatRequestMessage  chatRequestMessage = (ChatRequestMessage) messagePacket.getMessage();
					// A message is timed and sent only if it is saved to the store; if the save
					// fails, nothing goes out and no event is posted.
					if( localMessageManager.saveChatRequestMessage(chatRequestMessage) )
					{
						// The timeout task is armed before sending so it is in place when the ACK
						// can arrive. After sendTimeoutSeconds it rereads the row and posts a
						// failure unless messageHandle has marked the row SEND_MSG_SECCUSS.
						imClient.setTimerTask(new SendChatPacketTimeOutTask(chatRequestMessage.getMsgId(),messagePacket,localMessageManager), getImClientConfig().sendTimeoutSeconds);
						imClient.SendPacket(messagePacket); 
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}

			}
		} );  



	}

	//不保存到本地数据库。如果客户端有断网重发功能慎用，可能导致重复发送
	public ZkMessagePacket getSendChatMsg(String chatContent,List<String> toUserList,String toGroupId) throws Exception
	{
		return  imClient.getSendChatMsg(chatContent, toUserList,  toGroupId);
	}

	//不保存到本地数据库@see sendExtMsgRequest
	public ZkMessagePacket getSendExtMsg(String cmd,List<String> toUserList,String toGroupId) throws Exception
	{
		return  imClient.getSendExtMsg(cmd, toUserList,  toGroupId);
	}

	/**
	 * Follows the same save, time and send sequence as sendChatMsgRequest, for a packet built
	 * earlier by getSendChatMsg. The packet is returned before the queued work runs.
	 */
	public ZkMessagePacket sendChatMsgRequestAndSaveDB(final ZkMessagePacket messagePacket) throws Exception { 
		// The cast happens on the caller's thread, so a packet that does not hold a
		// ChatRequestMessage throws here rather than inside the executor.
		final ChatRequestMessage  chatRequestMessage = (ChatRequestMessage) messagePacket.getMessage();
		imClient.execute(new Runnable() {
			@Override
			public void run() {
				if( localMessageManager.saveChatRequestMessage(chatRequestMessage) )
				{
					imClient.setTimerTask(new SendChatPacketTimeOutTask(chatRequestMessage.getMsgId(),messagePacket,localMessageManager), getImClientConfig().sendTimeoutSeconds);
					try {
						imClient.SendPacket(messagePacket);
					} catch (Exception e) {
						e.printStackTrace();
					} 
				}			 

			}
		} );    	
		return messagePacket;
	}

	//不保存到本地数据库
	public ZkMessagePacket sendChatMsgRequest(final ZkMessagePacket messagePacket) throws Exception { 
		final ChatRequestMessage  chatRequestMessage = (ChatRequestMessage) messagePacket.getMessage();
		imClient.execute(new Runnable() {
			@Override
			public void run() {
				imClient.setTimerTask(new SendChatPacketTimeOutTask(chatRequestMessage.getMsgId(),messagePacket,localMessageManager), getImClientConfig().sendTimeoutSeconds);
				try {
					imClient.SendPacket(messagePacket);
				} catch (Exception e) {
					e.printStackTrace();
				}  
			}
		} ); 
		return  messagePacket;
	}

	/**
	 * Ext commands are tracked in SendExtCmdPacketTimeOutTask's shared map instead of the store.
	 * Building the task registers the packet, and then either the ACK in messageHandle or the
	 * timer removes it and posts the outcome.
	 */
	public ZkMessagePacket sendExtMsgRequest(final ZkMessagePacket messagePacket) throws Exception { 
		final ExtCmdRequestMessage extCmdRequestMessage = (ExtCmdRequestMessage) messagePacket.getMessage();
		imClient.execute(new Runnable() {
			@Override
			public void run() {
				imClient.setTimerTask(new SendExtCmdPacketTimeOutTask( extCmdRequestMessage.getMsgId(),messagePacket), getImClientConfig().sendTimeoutSeconds);
				try {
					imClient.SendPacket(messagePacket);
				} catch (Exception e) {
					e.printStackTrace();
				}  
			}
		} ); 
		return  messagePacket;  
	}


	/**
	 * Returns true as soon as the join is queued, whether or not sending later succeeds; errors
	 * are only printed.
	 */
	public boolean sendJoinGroup(final String groupId  )
	{
		imClient.execute(new Runnable() {
			@Override
			public void run() {
				try {
					imClient.sendJoinGroup(groupId);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		} );  
		return  true;
	}

	/**
	 * Returns true as soon as the leave is queued; send errors are only printed.
	 */
	public boolean leaveJoinGroup(final String groupId  )
	{
		imClient.execute(new Runnable() {
			@Override
			public void run() {
				try {
					imClient.leaveJoinGroup(groupId);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		} );  
		return  true;
	}

	// Doubles single quotes so a value cannot break out of a quoted SQL literal
	private static String escapeSql(String value)
	{
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Finds a two-way conversation between two users outside any group: rows sent by sendUserId to
	 * recvUserId alone, or the reverse. toUserList holds a comma-terminated list, so for users "a"
	 * and "b" the condition matches (a to "b,") or (b to "a,"), and only rows with that single
	 * recipient match.
	 */
	public List<ZkLocalMessage> queryWithSendUserId(String sendUserId,String recvUserId,int pageIndex,int pageSize)
	{
		String sqlWhere = String.format( " ((sendUserId='%s' and toUserList='%s,' ) or (sendUserId='%s' and toUserList='%s,' )) and groupId=''", escapeSql(sendUserId),escapeSql(recvUserId),escapeSql(recvUserId),escapeSql(sendUserId) );
		return localMessageManager.queryWith(sqlWhere, pageIndex, pageSize);
	}

	/**
	 * Uses the same pair condition, limited to retCode RECV_MSG_SECCUSS (3), the
	 * received-but-unread state; rows already set to RECV_MSG_HAVE_READ (4) are left out.
	 */
	public List<ZkLocalMessage> queryNoReadWithSendUserId(String sendUserId,String recvUserId,int pageIndex,int pageSize)
	{
		String sqlWhere = String.format( " ((sendUserId='%s' and toUserList='%s,') or (sendUserId='%s' and toUserList='%s,' )) and groupId='' and retCode=%d", escapeSql(sendUserId),escapeSql(recvUserId),escapeSql(recvUserId),escapeSql(sendUserId),ZkRetCode.RECV_MSG_SECCUSS );
		return localMessageManager.queryWith(sqlWhere, pageIndex, pageSize);
	}

	/**
	 * Counts the same unread pair rows as queryNoReadWithSendUserId, but with a full SELECT over
	 * tb_message instead of a where clause.
	 */
	public int getNoReadMessageCount(String sendUserId,String recvUserId) { 
		String sql = String.format( "select count(*) from tb_message where retCode=%d and ((sendUserId='%s' and toUserList='%s,') or (sendUserId='%s' and toUserList='%s,' )) and groupId=''", ZkRetCode.RECV_MSG_SECCUSS,escapeSql(sendUserId),escapeSql(recvUserId),escapeSql(recvUserId),escapeSql(sendUserId) );
		return localMessageManager.getCount(sql);  
	}

	public int getNoReadMessageCount(String groupId) { 
		String sql = String.format( "select count(*) from tb_message where retCode=%d and  groupId='%s'",  ZkRetCode.RECV_MSG_SECCUSS,escapeSql(groupId) );
		return localMessageManager.getCount(sql);  
	}

	/**
	 * Counts unread rows across all chats and groups.
	 */
	public int getNoReadMessageCount() { 
		String sql = String.format( "select count(*) from tb_message where retCode=%d ",  ZkRetCode.RECV_MSG_SECCUSS);
		return localMessageManager.getCount(sql);  
	}

	public List<ZkLocalMessage> queryWithGroupId(String groupId,int pageIndex,int pageSize)
	{
		String sqlWhere = String.format( " groupId='%s'",  escapeSql(groupId));
		return localMessageManager.queryWith(sqlWhere, pageIndex, pageSize);
	}

	public List<ZkLocalMessage> queryWithChatContent(String chatContent,int pageIndex,int pageSize)
	{
		// Matches chatContent that contains the text anywhere, through LIKE with % on both sides.
		return localMessageManager.queryWith(" chatContent like '%"+escapeSql(chatContent)+"%' ", pageIndex, pageSize);
	}

	/**
	 * Passes the caller's where clause to the store unchanged, without the quote doubling that the
	 * helpers above apply.
	 */
	public List<ZkLocalMessage> queryWith(String where,int pageIndex,int pageSize)
	{
		return localMessageManager.queryWith(where, pageIndex, pageSize);
	}

	public ZkLocalMessage queryByMsgId(String msgId)
	{
		return localMessageManager.queryByMsgId(msgId);
	}

	/**
	 * Lets callers move a row between ZkRetCode message states, for example from RECV_MSG_SECCUSS
	 * (3) to RECV_MSG_HAVE_READ (4), which takes it out of the unread counts.
	 */
	public boolean update(String msgId,int retCode)
	{
		return localMessageManager.update(msgId, retCode);
	}

	public boolean deleteAll()
	{
		return localMessageManager.deleteAll();
	}

	@Override
	public void wifiStateChange(int wifiState) {
		ZkNetEvent event  = new ZkNetEvent();
		event.netEventType = ZkNetEventType.NETWORK_WIFI_STATE_CHANGE;
		event.eventData = wifiState;
		event.retCode = ZkRetCode.SECCUSS;
		EventBus.getDefault().post(event);	  
	}

	@Override
	public void wifiConnectRouterChange(boolean isConnecteRouter) {
		ZkNetEvent event  = new ZkNetEvent();
		event.netEventType = ZkNetEventType.NETWORK_WIFT_CONNECT_ROUTER_CHANGE;
		event.eventData = isConnecteRouter;
		event.retCode = ZkRetCode.SECCUSS;
		EventBus.getDefault().post(event);	 	
	}

	@Override
	public void netConnectStateChange(NetworkInfo activeNetInfo) {
		ZkNetEvent event  = new ZkNetEvent();
		event.netEventType = ZkNetEventType.NETWORK_INFO_CHANGE;
		event.eventData = activeNetInfo;
		event.retCode = ZkRetCode.SECCUSS;
		EventBus.getDefault().post(event);			
	}

	/**
	 * Work is moved to the client executor and null is returned at once. Exceptions inside the
	 * runnable are printed and post nothing, and message types not listed here post nothing.
	 */
	@Override
	public Object messageHandle(final ZkMessagePacket packet, final int messageType ,
			final ChannelHandlerContext channelContext) {


		// Decoding, store writes and posting all happen on the client's executor rather than on
		// the caller's thread.
		imClient.execute(new Runnable() {

			@Override
			public void run() {
				try
				{
					ZkNetEvent event  = new ZkNetEvent();
					if(messageType == ZkMessageType.COMMAND_CHAT_RESP )
					{
						// The packet's message is turned into text and parsed back into the
						// concrete type with Json.toBean; every branch below uses the same round
						// trip.
						ChatResponseMessage chatResponseMessage = Json.toBean ( packet.getMessage().toString(),  ChatResponseMessage.class );
						boolean isSaved = false;
						// Responses whose sender is this client's own userId are not saved, so
						// their event carries no localMessage. Other responses are saved and read
						// back, so subscribers get the stored row.
						if( !chatResponseMessage.getSendUserId().equals(getImClientConfig().userId) )
						{
							isSaved =  localMessageManager.saveChatResponseMessage(chatResponseMessage);
							if(isSaved)
							{
								event.localMessage = localMessageManager.queryByMsgId(chatResponseMessage.getMsgId());    
							}
						}

						event.netEventType = ZkNetEventType.MSG_CHAT_RES_EVNT;
						event.eventData = packet;
						event.retCode = ZkRetCode.RECV_MSG_SECCUSS ;	        
						EventBus.getDefault().post(event);  

					}
					else if(messageType == ZkMessageType.COMMAND_EXT_RESP) 
					{ 
						ExtCmdResponseMessage  extCmdResponseMessage = Json.toBean( packet.getMessage().toString(),ExtCmdResponseMessage.class ); 
						event.netEventType = ZkNetEventType.MSG_EXT_RES_EVENT;
						event.eventData = packet;
						event.extData = extCmdResponseMessage;
						event.retCode = ZkRetCode.RECV_MSG_SECCUSS ;	        
						EventBus.getDefault().post(event);  
					}
					else if(messageType == ZkMessageType.COMMAND_ACK_S2C)
					{
						AckS2CMessage ackS2CMessage = Json.toBean ( packet.getMessage().toString(),  AckS2CMessage.class );
						//响应消息ACK
						if( ackS2CMessage.getResMessageType() == ZkMessageType.COMMAND_CHAT_REQ )
						{
							// Marks the saved chat request as sent, and SendChatPacketTimeOutTask
							// posts no failure once it finds that code. The event is posted only
							// when the store reports that it updated a row.
							if( localMessageManager.update( ackS2CMessage.getMsgId(), ZkRetCode.SEND_MSG_SECCUSS))
							{ 
								event.netEventType = ZkNetEventType.MSG_CHAT_REQ_EVENT;
								event.eventData = ackS2CMessage;
								event.retCode = ZkRetCode.SECCUSS ;
								EventBus.getDefault().post(event);   
							}
						}
						else if(ackS2CMessage.getResMessageType() == ZkMessageType.COMMAND_EXT_REQ)
						{
							// Removes the pending ext command from the shared map and posts its
							// success, which stops its timer from posting a failure later.
							SendExtCmdPacketTimeOutTask.SendSuccess(ackS2CMessage.getMsgId());
						}

					}
					else if(messageType == ZkMessageType.COMMAND_JOIN_GROUP_NOTIFY_RESP)
					{
						JoinGroupNotifyResponseMessage responseMessage = Json.toBean( packet.getMessage().toString(),JoinGroupNotifyResponseMessage.class );
						event.netEventType = ZkNetEventType.MSG_JOINGROUP_RES_EVENT;
						event.eventData = responseMessage;
						event.retCode = ZkRetCode.SECCUSS ;
						EventBus.getDefault().post(event);    
					}
					else if(messageType == ZkMessageType.COMMAND_LEAVE_GROUP_NOTIFY_RESP)
					{
						LeaveGroupNotifyResponseMessage responseMessage = Json.toBean(packet.getMessage().toString(),LeaveGroupNotifyResponseMessage.class);
						event.netEventType = ZkNetEventType.MSG_LEAVEGROUP_RES_EVENT ;
						event.eventData = responseMessage;
						event.retCode = ZkRetCode.SECCUSS ;
						EventBus.getDefault().post(event);    
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}		 


			}
		} );

		return null;
	}

	@Override
	public void exceptionCaught(String exceptionMessage) {
		ZkNetEvent event  = new ZkNetEvent();
		event.netEventType = ZkNetEventType.CHANNEL_EXCEPTION;
		// The exception text passed in is not put on the event.
		event.retCode = ZkRetCode.FAILED;
		EventBus.getDefault().post(event);		
	}

	@Override
	public void onConnectInterrupt() {
		ZkNetEvent event  = new ZkNetEvent();
		event.netEventType = ZkNetEventType.CHANNEL_INTERRUPT;
		event.retCode = ZkRetCode.FAILED;
		EventBus.getDefault().post(event);		

	}

	@Override
	public void onConnectSuccess() {
		ZkNetEvent event  = new ZkNetEvent();
		event.netEventType = ZkNetEventType.CHANNEL_CONNECT_SUCCESS;
		event.retCode = ZkRetCode.SECCUSS;
		EventBus.getDefault().post(event);		
	}

	@Override
	public void onKillOff() {
		ZkNetEvent event  = new ZkNetEvent();
		event.netEventType = ZkNetEventType.CHANNEL_KILL_OFF;
		event.retCode = ZkRetCode.FAILED;
		EventBus.getDefault().post(event);			
	}

	@Override
	public void onAuthSuccess() {

		//发送心跳.
		imClient.sendHeartBeat();

		// The heartbeat starts before subscribers are told that authentication succeeded.
		ZkNetEvent event  = new ZkNetEvent();
		event.netEventType = ZkNetEventType.CHANEEL_AUTH_SECCUSS;
		event.retCode = ZkRetCode.SECCUSS;
		EventBus.getDefault().post(event);			
	}

}
