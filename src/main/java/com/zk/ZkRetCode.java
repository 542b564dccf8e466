/*
 * Holds result codes of two kinds. The low codes describe a message's send or receive state in the
 * store's retCode column, while SECCUSS and FAILED give the outcome carried by a ZkNetEvent.
 */
package com.zk;

public  class ZkRetCode {

	/** 发送消息成功*/
	public static final int SEND_MSG_SECCUSS = 1 ;
	/** 发送消息失败 */
	public static final int SEND_MSG_FAILED = 0 ;
	/** 收到新消息*/
	public static final int RECV_MSG_SECCUSS = 3 ;
	/** 收到新消息，并阅读了*/
	public static final int RECV_MSG_HAVE_READ = 4 ;
	/** 成功 */
	public static final int SECCUSS =100;
	/** 失败 */
	public static final int FAILED =101;
	
}
