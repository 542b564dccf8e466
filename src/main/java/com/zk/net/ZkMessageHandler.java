package com.zk.net;

import io.netty.channel.ChannelHandlerContext;

/**
 * 网络消息post接口
 */
public interface ZkMessageHandler {

    /**
     * 异常捕获
     */
    void exceptionCaught(String errMessage);

    /**
     * 网络链接被中断
     */
    void onConnectInterrupt() throws Exception;

    /**
     * 网络链接成功
     */
    void onConnectSuccess() throws Exception;

    /**
     * 被踢下线
     */
    void onKillOff();

    /**
     * 鉴权成功
     */
    void onAuthSuccess();

    /**
     * 消息接收
     *
     * @param message     接收到的消息
     * @param messageType 消息类型
     * @param ctx         通道内容
     * @return 处理消息的结果信息
     * @throws Exception
     */
    Object messageHandle(ZkMessagePacket message, int messageType, ChannelHandlerContext ctx) throws Exception;

}
