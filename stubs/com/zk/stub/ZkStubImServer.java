/*
 * Stand-in for the IM server, which can't be had here. It speaks the client's framing (4-byte
 * length + UTF-8 text) and routes between the clients connected to it: auth and kick-off, server
 * acks (16), chat and ext forwarding to users and group members, group join/leave notices.
 * It prints one line for each frame it receives.
 */
package com.zk.stub;

import com.zk.Json;
import com.zk.net.ZkMessagePacket;
import com.zk.net.message.AckS2CMessage;
import com.zk.net.message.AuthRequestMessage;
import com.zk.net.message.ChatRequestMessage;
import com.zk.net.message.JoinGroupNotifyResponseMessage;
import com.zk.net.message.JoinGroupRequestMessage;
import com.zk.net.message.LeaveGroupNotifyResponseMessage;
import com.zk.net.message.ZkMessageType;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;
import io.netty.handler.codec.string.StringDecoder;
import io.netty.handler.codec.string.StringEncoder;
import io.netty.util.AttributeKey;
import io.netty.util.CharsetUtil;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class ZkStubImServer {
    private static final AttributeKey<String> USER_ID = AttributeKey.valueOf("userId");

    private final Map<String, Channel> onlineUsers = new HashMap<String, Channel>();
    private final Map<String, Set<String>> groups = new HashMap<String, Set<String>>();
    private final EventLoopGroup bossGroup = new NioEventLoopGroup(1);
    // one thread: frames are routed in the order they arrive, whichever connection they come on
    private final EventLoopGroup workGroup = new NioEventLoopGroup(1);
    private Channel serverChannel;

    /**
     * @param port 0 takes a free port
     * @return the port it listens on
     */
    public int start(int port) throws InterruptedException {
        serverChannel = new ServerBootstrap().group(bossGroup, workGroup)
                .channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        ch.pipeline().addLast(new LengthFieldBasedFrameDecoder(1 << 20, 0, 4, 0, 4));
                        ch.pipeline().addLast(new StringDecoder(CharsetUtil.UTF_8));
                        ch.pipeline().addLast(new LengthFieldPrepender(4, false));
                        ch.pipeline().addLast(new StringEncoder(CharsetUtil.UTF_8));
                        ch.pipeline().addLast(new FrameHandler());
                    }
                })
                .bind(port).sync().channel();
        return ((InetSocketAddress) serverChannel.localAddress()).getPort();
    }

    public void stop() {
        serverChannel.close().syncUninterruptibly();
        bossGroup.shutdownGracefully();
        workGroup.shutdownGracefully();
    }

    private static void send(Channel channel, int messageType, Object message) {
        channel.writeAndFlush(ZkMessagePacket.GetIMMessagePacket(messageType, message).toJson());
    }

    private class FrameHandler extends SimpleChannelInboundHandler<String> {
        @Override
        protected void channelRead0(ChannelHandlerContext ctx, String frame) {
            Channel channel = ctx.channel();
            String userId = channel.attr(USER_ID).get();
            System.out.println("[" + userId + "] " + frame);
            if ("HT".equals(frame)) {
                return;
            }
            ZkMessagePacket packet = Json.toBean(frame, ZkMessagePacket.class);
            String body = String.valueOf(packet.getMessage());
            int messageType = packet.getMessageType();
            if (messageType == ZkMessageType.COMMAND_AUTH_REQ) {
                userId = Json.toBean(body, AuthRequestMessage.class).getUserId();
                channel.attr(USER_ID).set(userId);
                Channel old = onlineUsers.put(userId, channel);
                if (old != null && old != channel) {
                    send(old, ZkMessageType.COMMAND_AUTH_RESP_KILLOFF, null);
                }
                send(channel, ZkMessageType.COMMAND_AUTH_RESP, null);
            } else if (messageType == ZkMessageType.COMMAND_CHAT_REQ
                    || messageType == ZkMessageType.COMMAND_EXT_REQ) {
                ChatRequestMessage message = Json.toBean(body, ChatRequestMessage.class);
                AckS2CMessage ack = new AckS2CMessage();
                ack.setMsgId(message.getMsgId());
                ack.setResMessageType(messageType);
                send(channel, ZkMessageType.COMMAND_ACK_S2C, ack);

                Set<String> receivers = new LinkedHashSet<String>();
                if (message.getToUserList() != null) {
                    receivers.addAll(message.getToUserList());
                }
                Set<String> members = message.getGroupId() == null ? null : groups.get(message.getGroupId());
                if (members != null) {
                    for (String member : members) {
                        if (!member.equals(userId)) {
                            receivers.add(member);
                        }
                    }
                }
                for (String receiver : receivers) {
                    Channel to = onlineUsers.get(receiver);
                    if (to != null) {
                        send(to, messageType + 1, packet.getMessage());
                    }
                }
            } else if (messageType == ZkMessageType.COMMAND_JOIN_GROUP_REQ
                    || messageType == ZkMessageType.COMMAND_LEAVE_GROUP_REQ) {
                String groupId = Json.toBean(body, JoinGroupRequestMessage.class).getGroupId();
                Set<String> members = groups.computeIfAbsent(groupId, k -> new LinkedHashSet<String>());
                JoinGroupNotifyResponseMessage notice = messageType == ZkMessageType.COMMAND_JOIN_GROUP_REQ
                        ? new JoinGroupNotifyResponseMessage() : new LeaveGroupNotifyResponseMessage();
                notice.setGroupId(groupId);
                notice.setUserId(userId);
                members.add(userId);    // the leaver is told too, then removed
                for (String member : members) {
                    Channel to = onlineUsers.get(member);
                    if (to != null) {
                        send(to, messageType + 1, notice);
                    }
                }
                if (messageType == ZkMessageType.COMMAND_LEAVE_GROUP_REQ) {
                    members.remove(userId);
                }
            }
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) {
            String userId = ctx.channel().attr(USER_ID).get();
            if (userId != null) {
                onlineUsers.remove(userId, ctx.channel());
            }
        }
    }

    public static void main(String[] args) throws InterruptedException {
        ZkStubImServer server = new ZkStubImServer();
        int port = server.start(args.length > 0 ? Integer.parseInt(args[0]) : 5566);
        System.out.println("IM server stand-in listening on port " + port);
        server.serverChannel.closeFuture().sync();
    }
}
