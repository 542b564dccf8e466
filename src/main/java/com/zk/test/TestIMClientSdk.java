/*
 * Drives a console test of the IM client: it sets identity and server address, builds the
 * bootstrap, registers a listener, connects and polls until connected, then sends a heartbeat.
 * After Enter it closes, rebuilds the bootstrap and reconnects, polls until authenticated, and
 * after a second Enter sends one chat message before blocking.
 */
package com.zk.test;

import com.zk.ZkDeviceType;
import com.zk.net.ZkImClient;
import com.zk.net.ZkMessageHandler;
import com.zk.net.ZkMessagePacket;

import io.netty.channel.ChannelHandlerContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TestIMClientSdk {
	static ZkImClient imClient = new ZkImClient();

	public static void main(String[] args) throws Exception {
		imClient.config.devMac = "111112";
		imClient.config.devType = ZkDeviceType.Mobile;
		imClient.config.token = "sdfsdfsdf1111sdf";
		imClient.config.userId = "100009";

		// Host and port come from the first two arguments when present; a non-numeric port makes
		// parseInt throw and ends main.
		imClient.config.mHost = args.length > 0 ? args[0] : "192.168.1.107";
		imClient.config.mPort = args.length > 1 ? Integer.parseInt(args[1]) : 5566;
		imClient.initEventLoopGroup();
		try {
			imClient.createBootstrap();
		} catch (Exception e) {
			e.printStackTrace();
		}
		addMessageListener(imClient);
		
		imClient.connect(imClient.config.mPort, imClient.config.mHost);
		// Polls every 10 ms with no timeout, so it waits for as long as isSuccess stays false.
		while (!imClient.isSuccess()) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		imClient.sendHeartBeat();
		try {
			System.out.println("连接OK");
			System.in.read();
			System.out.println("开始发送消息");
		} catch (IOException e) {
			e.printStackTrace();
		}

		// The bootstrap is rebuilt after close and before ReConnect, and the next wait is on
		// authentication rather than on connection.
		imClient.close();
		imClient.createBootstrap();
		imClient.ReConnect();

		while (!imClient.isAuthSuccess()) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		try {
			System.out.println("鉴权OK");
			System.in.read();
			System.out.println("开始发送消息");
		} catch (IOException e) {
			e.printStackTrace();
		}

		// 发送聊天消息测试
		List<String> toUserList = new ArrayList<String>();
		// The recipient is the client's own user id, with an empty group id.
		toUserList.add(imClient.config.userId);
		String toGroupId = "";
		for (int i = 0; i < 1; i++) {
			try {
				imClient.sendChatMsgRequest("发送聊天消息" + i, toUserList, toGroupId);
				Thread.sleep(1000);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		System.out.println("发送消息结束");
		try {
			// Joining the current thread returns only on interruption, so the shutdown below runs
			// only then.
			Thread.currentThread().join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		System.out.println("系统结束");
		imClient.shutdownGracefully();
	}

	private static void addMessageListener(ZkImClient imClient) {
		// Only messageHandle acts, printing each packet's message; the other callbacks are empty.
		imClient.addNetMessageListener("test", new ZkMessageHandler() {

			@Override
			public void onKillOff() {

			}

			@Override
			public void onConnectInterrupt() {

			}

			@Override
			public void onConnectSuccess() {

			}

			@Override
			public void onAuthSuccess() {

			}

			@Override
			public void exceptionCaught(String exceptionMessage) {

			}

			@Override
			public Object messageHandle(ZkMessagePacket message, int messageType,
					ChannelHandlerContext channelContext) throws Exception {
				System.out.println(message.getMessage().toString());
				return null;
			}
		}, false);
	}
}
