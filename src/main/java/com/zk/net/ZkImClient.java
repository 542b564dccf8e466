/*
 * Client for one device's IM session over a Netty TCP connection. Callers run initEventLoopGroup,
 * then createBootstrap, then connect. Each channel's pipeline frames UTF-8 JSON strings with a
 * 4-byte length prefix and passes the decoded text to a ZkMessageRouter. The router fires listener
 * callbacks, sets zkNetState and sends the login request once the socket is up. The send methods
 * build ZkMessagePacket objects from config and write their JSON to the current channel, and most
 * refuse to write until zkNetState reaches AuthSuccess. config, zkNetState and channelFuture are
 * shared with the router and with the scheduled heartbeat.
 */
package com.zk.net;

import com.zk.ZkDeviceType;
import com.zk.net.message.AckC2CMessage;
import com.zk.net.message.AuthRequestMessage;
import com.zk.net.message.ChatRequestMessage;
import com.zk.net.message.ExtCmdRequestMessage;
import com.zk.net.message.JoinGroupRequestMessage;
import com.zk.net.message.LeaveGroupRequestMessage;
import com.zk.net.message.ZkMessageType;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;
import io.netty.handler.codec.string.StringDecoder;
import io.netty.handler.codec.string.StringEncoder;
import io.netty.util.CharsetUtil;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * 一个IMClient标识一个设备
 * IM客户端
 */
public class ZkImClient {

    /**
     * Settings read at connect and send time. connect overwrites mHost and mPort, so ReConnect
     * reuses the last target.
     */
    public class Config {
        /**
         * Largest frame body in bytes that the decoder accepts, read when each channel is
         * initialised. A longer frame makes the decoder throw, and the router turns that into an
         * exception dispatch and a close.
         */
        public int messageMaxLength = 4096;             //消息最大长度
        /**
         * Delay between heartbeats: with 60, each "HT" is written 60 seconds after the previous
         * one.
         */
        public int heartBeatSeconds = 60;               //心跳间隔秒
        public int sendTimeoutSeconds = 5;              //发送超时秒
        /**
         * When true, the router answers every incoming chat or extension response with an ACK
         * before listeners see it.
         */
        public boolean enableAckC2C = true;             //使能ACK点到点消息

        public String mHost = "";
        public int mPort = 5566;
        /**
         * userId, devType, devMac and token all go into the auth request. userId and devType also
         * stamp every outgoing chat, extension and ack message.
         */
        public String userId = "";
        public String devType = ZkDeviceType.Mobile;    //MB安卓手机(比如，Android手机、平板)
        public String devMac = "";    //设备Mac 6个字节
        public String token = "";
    }

    public Config config = new Config();

    /**
     * Moves from ConnectFail to ConnectSuccess when the channel becomes active, and to AuthSuccess
     * on the auth response. Inactivity, kill-off, bad frames, errors and close set it back to
     * ConnectFail. It is written from the router's event-loop thread and read by the send methods
     * on the caller's thread.
     */
    public ZkChannelState zkNetState = ZkChannelState.ConnectFail;


    public ZkImClient() {

    }

    /**
     * Future of the latest connect. It is replaced on every connect call and checked by the send
     * methods before writing.
     */
    private ChannelFuture channelFuture = null;
    private Bootstrap bootstrap = null;
    /**
     * channelGroup runs channel I/O and the heartbeat timer; workGroup runs only tasks given to
     * setTimerTask and execute.
     */
    private EventLoopGroup channelGroup = null;
    private EventLoopGroup workGroup = null;

    /**
     * Must run before createBootstrap, which throws if channelGroup is still null.
     */
    public void initEventLoopGroup() {
        channelGroup = new NioEventLoopGroup();
        workGroup = new NioEventLoopGroup();
    }

    /**
     * Requires initEventLoopGroup to have run, since both fields start null.
     */
    public void shutdownGracefully() {
        channelGroup.shutdownGracefully();
        workGroup.shutdownGracefully();
    }

    /**
     * Inbound handler placed last in every pipeline; a new one is built by each createBootstrap
     * call.
     */
    private ZkMessageRouter router = null;

    /**
     * Must be called after initEventLoopGroup and before connect or addNetMessageListener.
     */
    public void createBootstrap() throws Exception {
        bootstrap = new Bootstrap();

        // A fresh router inherits the previous one's listeners, so listeners survive a rebuilt
        // bootstrap. The router is replaced even when the exception below is thrown.
        if (router != null) {
            ZkMessageRouter newRouter = new ZkMessageRouter(this);
            newRouter.setRouter(router);
            router = newRouter;
        } else {
            router = new ZkMessageRouter(this);
        }

        if (channelGroup != null) {
            bootstrap.group(channelGroup)
                    .channel(NioSocketChannel.class)
                    .option(ChannelOption.TCP_NODELAY, true) //禁用Nagle算法
                    .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 3000)
                    .handler(new ChannelInitializer<SocketChannel>() {
                        @Override
                        protected void initChannel(SocketChannel ch) throws Exception {
                            // On input, the decoder reads a 4-byte length and then strips those 4
                            // bytes. So 00 00 00 02 'H' 'T' yields the 2-byte body "HT", which
                            // StringDecoder turns into a String for the router.
                            ch.pipeline()
                                    .addLast(new LengthFieldBasedFrameDecoder(config.messageMaxLength, 0, 4, 0, 4));   //处理拆包粘包的问题
                            ch.pipeline().addLast(new StringDecoder(CharsetUtil.UTF_8));
                            // Outbound handlers run from the tail backwards. A written String
                            // therefore passes StringEncoder first, then gets a 4-byte length
                            // prefix that excludes itself, which matches what the decoder expects.
                            ch.pipeline().addLast(new LengthFieldPrepender(4, false));  //报文长度
                            ch.pipeline().addLast(new StringEncoder(CharsetUtil.UTF_8));
                            ch.pipeline().addLast(router);
                        }
                    });
        } else {
            throw new Exception("没有初始化线程池请调用initEventLoopGroup();");
        }
    }

    /**
     * 添加消息监听器 (isRepeat为false时跳过已有名称的监听器)
     *
     * @param handlerName 监听器GUI
     * @param handler
     * @param isRepeat    是否强制添加
     */
    public void addNetMessageListener(String handlerName, ZkMessageHandler handler, boolean isRepeat) {
        // Calls made before createBootstrap has built a router are silently ignored.
        if (router == null)
            return;

        // With isRepeat true the same name can be registered twice, and both entries receive every
        // event.
        if (isRepeat == true) {         //强制添加
            router.addListener(handlerName, handler);
        } else {
            if (!router.IsListener(handlerName)) {
                router.addListener(handlerName, handler);
            }
        }
    }

    /**
     * 清空监听器
     */
    public void clearListener() {
        // Requires createBootstrap to have run, since router starts null.
        router.clearListener();
    }

    /**
     * 重新连接
     */
    public void ReConnect() {
        // Reuses the last host and port stored by connect, through the existing bootstrap.
        this.connect(this.config.mPort, this.config.mHost);
    }

    /**
     * 启动心跳 config.heartBeatSeconds秒间隔
     */
    public void sendHeartBeat() {
        // Schedules one beat on channelGroup. Each beat that finds the connect future successful
        // writes "HT" and schedules the next, so the chain stops at the first beat that sees a
        // failed future. Requires connect to have been called.
        channelGroup.schedule(new Runnable() {
            @Override
            public void run() {
                if (channelFuture.isSuccess()) {
                    channelFuture.channel().writeAndFlush("HT");
                    sendHeartBeat();
                }
            }
        }, config.heartBeatSeconds, TimeUnit.SECONDS);
    }

    public void setTimerTask(Runnable task, long delay) {
        // delay is in seconds: 5 runs the task five seconds later on workGroup.
        this.workGroup.schedule(task, delay, TimeUnit.SECONDS);
    }

    public void execute(Runnable task) {
        this.workGroup.execute(task);
    }

    // 与sendAuthRequest同步: channelActive可能在channelFuture赋值之前就发送鉴权
    public synchronized void connect(int port, String host) {
        this.config.mPort = port;
        this.config.mHost = host;
        // Requires createBootstrap to have run. Returns at once; success or failure is reported
        // asynchronously.
        channelFuture = bootstrap.connect(host, port);
        channelFuture.addListener(new ChannelFutureListener() {
            @Override
            public void operationComplete(final ChannelFuture future) throws Exception {
                // A failed connect is reported to every listener through the router, which also
                // sets zkNetState to ConnectFail.
                if (!future.isSuccess()) {
                    router.dispatchExceptionMessage("Connect to host error:" + future.cause());
                }
            }
        });
    }

    public void send(Object packetObject) {
        // Unlike SendPacket, this skips the auth check and silently drops the write when there is
        // no successful connect.
        if (channelFuture != null && channelFuture.isSuccess())
            channelFuture.channel().writeAndFlush(packetObject);
    }

    /***
     * 发送数据包
     *
     * @param messagePacket
     * @throws Exception 发送错误
     */
    public void SendPacket(ZkMessagePacket messagePacket) throws Exception {
        // Both checks throw rather than queue the packet, so callers must retry after AuthSuccess.
        if (channelFuture == null || !channelFuture.isSuccess()) {
            throw new Exception("连接无效，请稍后再试");
        }

        if (zkNetState != ZkChannelState.AuthSuccess) {
            throw new Exception("没有鉴权不能发送消息");
        }

        String strJson = messagePacket.toJson();
        channelFuture.channel().writeAndFlush(strJson);
    }

    /**
     * 关闭连接
     */
    public void close() {
        if (channelFuture != null && channelFuture.isSuccess()) {
            try {
                // Blocks until the channel is closed; the router's channelInactive then notifies
                // listeners.
                channelFuture.channel().close().sync();
            } catch (InterruptedException e) {
                // Restores the interrupt flag that catching InterruptedException cleared.
                Thread.currentThread().interrupt();
                e.printStackTrace();
            }
            // Reached only when a connect had succeeded; otherwise the state is left as it was.
            this.zkNetState = ZkChannelState.ConnectFail;
        }
    }

    /**
     * 连接是否成功
     *
     * @return
     */
    public boolean isSuccess() {
        // Requires connect to have been called, since channelFuture starts null.
        return channelFuture.isSuccess();
    }

    /**
     * 鉴权是否成功
     *
     * @return
     */
    public boolean isAuthSuccess() {
        if (this.zkNetState == ZkChannelState.AuthSuccess)
            return true;
        else
            return false;
    }

    /**
     * 发送鉴权消息
     *
     * @return 连接无效时返回false
     */
    public synchronized boolean sendAuthRequest() {
        // Called by the router's channelActive. Returns false with nothing written when not
        // connected. There is no auth check, because this request is what obtains auth.
        if (channelFuture == null || !channelFuture.isSuccess())
            return false;
        AuthRequestMessage authRequest = new AuthRequestMessage();
        authRequest.setDeviceType(config.devType);
        authRequest.setUserId(config.userId);
        authRequest.setDevMac(config.devMac);
        authRequest.setToken(config.token);

        // The server's COMMAND_AUTH_RESP reply is what moves zkNetState to AuthSuccess in the
        // router.
        ZkMessagePacket messagePacket = ZkMessagePacket.GetIMMessagePacket(ZkMessageType.COMMAND_AUTH_REQ, authRequest);    //鉴权请求
        String strJson = messagePacket.toJson();

        channelFuture.channel().writeAndFlush(strJson);
        return true;
    }

    /**
     * 获得发送消息包
     *
     * @param chatContent 消息内容
     * @param toUserList  可以是member集合
     * @param toGroupId   群点对点可用 可以是多个用分隔
     * @throws Exception
     */
    public ZkMessagePacket getSendChatMsg(String chatContent, List<String> toUserList, String toGroupId) throws Exception {

        // At least one recipient is required: an empty list with groupId "g1" passes, while an
        // empty list with "" throws.
        if ((toUserList == null || toUserList.size() == 0)
                && (toGroupId == null || "".equals(toGroupId))) {
            throw new Exception("参数错误 (toUserList:toGroupId必须有一个不能为空");
        }

        // Builds the packet without connection or auth checks and sends nothing. The time is
        // stamped now, at build time.
        ChatRequestMessage chatMessage = new ChatRequestMessage();
        chatMessage.setChatContent(chatContent);
        chatMessage.setSendUserId(config.userId);
        chatMessage.setDeviceType(config.devType);
        chatMessage.setGroupId(toGroupId);
        chatMessage.setTime(System.currentTimeMillis());
        chatMessage.setToUserList(toUserList);

        return ZkMessagePacket.GetIMMessagePacket(ZkMessageType.COMMAND_CHAT_REQ, chatMessage);    //点对点消息请求
    }

    /**
     * 获得发送Ext消息包
     */
    public ZkMessagePacket getSendExtMsg(String chatContent, List<String> toUserList, String toGroupId) throws Exception {

        if ((toUserList == null || toUserList.size() == 0)
                && (toGroupId == null || "".equals(toGroupId))) {
            throw new Exception("参数错误 (toUserList:toGroupId必须有一个不能为空");
        }

        // Same as getSendChatMsg, but the packet is typed COMMAND_EXT_REQ.
        ExtCmdRequestMessage chatMessage = new ExtCmdRequestMessage();
        chatMessage.setChatContent(chatContent);
        chatMessage.setSendUserId(config.userId);
        chatMessage.setDeviceType(config.devType);
        chatMessage.setGroupId(toGroupId);
        chatMessage.setTime(System.currentTimeMillis());
        chatMessage.setToUserList(toUserList);

        return ZkMessagePacket.GetIMMessagePacket(ZkMessageType.COMMAND_EXT_REQ, chatMessage);    //扩展消息请求
    }


    /**
     * 发送点对点消息
     * 群点对点可用
     *
     * @param chatContent 消息内容
     * @param toUserList  可以是member集合
     * @param toGroupId   群点对点可用 可以是多个用分隔
     * @throws Exception
     */
    public ZkMessagePacket sendChatMsgRequest(String chatContent, List<String> toUserList, String toGroupId) throws Exception {
        // Checks run in the order connection, auth, recipients, so an unauthenticated call with no
        // recipients reports the auth error.
        if (channelFuture == null || !channelFuture.isSuccess()) {
            throw new Exception("连接无效，请稍后再试");
        }

        if (zkNetState != ZkChannelState.AuthSuccess) {
            throw new Exception("没有鉴权不能发送消息");
        }

        if ((toUserList == null || toUserList.size() == 0)
                && (toGroupId == null || "".equals(toGroupId))) {
            throw new Exception("参数错误 (toUserList:toGroupId必须有一个不能为空");
        }

        ChatRequestMessage chatMessage = new ChatRequestMessage();
        chatMessage.setChatContent(chatContent);
        chatMessage.setSendUserId(config.userId);
        chatMessage.setDeviceType(config.devType);
        chatMessage.setGroupId(toGroupId);
        chatMessage.setTime(System.currentTimeMillis());
        chatMessage.setToUserList(toUserList);

        ZkMessagePacket messagePacket = ZkMessagePacket.GetIMMessagePacket(ZkMessageType.COMMAND_CHAT_REQ, chatMessage);    //点对点消息请求

        String strJson = messagePacket.toJson();
        channelFuture.channel().writeAndFlush(strJson);
        // The built packet is returned so the caller can keep it after the write is issued.
        return messagePacket;
    }

    /**
     * 发送点对点消息确认
     * 群点对点可用
     */
    public void sendAckC2CMsgRequest(String recvUserId, String msgId) throws Exception {
        // Checks run in the order connection, arguments, auth. The router also calls this from
        // channelRead; an exception thrown then reaches the router's exceptionCaught, which
        // dispatches it and closes the channel.
        if (channelFuture == null || !channelFuture.isSuccess()) {
            throw new Exception("连接无效，请稍后再试");
        }
        if ((recvUserId == null || "".equals(recvUserId))
                || (msgId == null || "".equals(msgId))) {
            throw new Exception("参数错误 (recvUserId,msgId不能为空");
        }

        if (zkNetState != ZkChannelState.AuthSuccess) {
            throw new Exception("没有鉴权不能发送消息");
        }

        AckC2CMessage ackC2CMessage = new AckC2CMessage();
        ackC2CMessage.setRecvUserId(recvUserId);
        ackC2CMessage.setSendUserId(config.userId);
        ackC2CMessage.setDeviceType(config.devType);
        ackC2CMessage.setMsgId(msgId);
        ackC2CMessage.setTime(System.currentTimeMillis());

        // The same COMMAND_ACK_C2C type acknowledges both chat and extension messages.
        ZkMessagePacket messagePacket = ZkMessagePacket.GetIMMessagePacket(ZkMessageType.COMMAND_ACK_C2C, ackC2CMessage);    //点对点消息确认

        String strJson = messagePacket.toJson();
        channelFuture.channel().writeAndFlush(strJson);
    }

    /**
     * 发送点对点扩展消息肯定有收者者(私有属性ToUserList:ToGroupId), 返回值不能为空
     * 返回消息ID用于消息应答
     */
    public String sendExtCmdRequest(String chatContent, List<String> toUserList, String toGroupId) throws Exception {
        // Checks run in the order connection, recipients, auth.
        if (channelFuture == null || !channelFuture.isSuccess()) {
            throw new Exception("连接无效，请稍后再试");
        }
        if ((toUserList == null || toUserList.size() == 0)
                && (toGroupId == null || "".equals(toGroupId))) {
            throw new Exception("参数错误 (toUserList:toGroupId必须有一个不能为空");
        }

        if (zkNetState != ZkChannelState.AuthSuccess) {
            throw new Exception("没有鉴权不能发送消息");
        }

        ExtCmdRequestMessage chatMessage = new ExtCmdRequestMessage();
        chatMessage.setChatContent(chatContent);
        chatMessage.setSendUserId(config.userId);
        chatMessage.setDeviceType(config.devType);
        chatMessage.setGroupId(toGroupId);
        chatMessage.setTime(System.currentTimeMillis());
        chatMessage.setToUserList(toUserList);

        ZkMessagePacket messagePacket = ZkMessagePacket.GetIMMessagePacket(ZkMessageType.COMMAND_EXT_REQ, chatMessage);    //扩展消息请求

        String strJson = messagePacket.toJson();
        channelFuture.channel().writeAndFlush(strJson);
        return chatMessage.getMsgId();
    }

    /**
     * 请求加入群
     * 会收到 加入/退出 群通知消息
     *
     * @param groupId 群ID
     * @throws Exception
     */
    public boolean sendJoinGroup(String groupId) throws Exception {
        // groupId is not validated; null or empty values are sent as they are.
        if (channelFuture == null || !channelFuture.isSuccess()) {
            throw new Exception("连接无效，请稍后再试");
        }

        if (zkNetState != ZkChannelState.AuthSuccess) {
            throw new Exception("没有鉴权不能发送消息");
        }

        JoinGroupRequestMessage joinGroup = new JoinGroupRequestMessage();
        joinGroup.setGroupId(groupId);

        ZkMessagePacket messagePacket = ZkMessagePacket.GetIMMessagePacket(ZkMessageType.COMMAND_JOIN_GROUP_REQ, joinGroup);    //加入群请求

        String strJson = messagePacket.toJson();
        channelFuture.channel().writeAndFlush(strJson);
        // Returns true whenever no exception was thrown; that means only that the write was
        // issued.
        return true;

    }

    /**
     * 请求退出群
     *
     * @param groupId 群ID
     * @throws Exception
     */
    public boolean leaveJoinGroup(String groupId) throws Exception {
        // Same checks and return rule as sendJoinGroup, but the packet is typed
        // COMMAND_LEAVE_GROUP_REQ.
        if (channelFuture == null || !channelFuture.isSuccess()) {
            throw new Exception("连接无效，请稍后再试");
        }

        if (zkNetState != ZkChannelState.AuthSuccess) {
            throw new Exception("没有鉴权不能发送消息");
        }

        LeaveGroupRequestMessage leaveGroup = new LeaveGroupRequestMessage();
        leaveGroup.setGroupId(groupId);

        ZkMessagePacket messagePacket = ZkMessagePacket.GetIMMessagePacket(ZkMessageType.COMMAND_LEAVE_GROUP_REQ, leaveGroup);    //退出群请求

        String strJson = messagePacket.toJson();
        channelFuture.channel().writeAndFlush(strJson);
        return true;
    }
}
