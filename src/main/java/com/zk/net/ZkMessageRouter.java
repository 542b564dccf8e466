/*
 * Netty inbound handler that turns channel events into ZkMessageHandler callbacks and drives its
 * ZkImClient's zkNetState. channelActive reports the connection and sends the login request.
 * channelRead parses each decoded string as a ZkMessagePacket, consumes kill-off and auth
 * responses itself, and can auto-acknowledge chat and extension responses. Everything else goes to
 * every listener in registration order. Parse failures and pipeline exceptions are reported to
 * listeners and close the channel.
 */
package com.zk.net;

import com.zk.Json;
import com.zk.net.message.ChatResponseMessage;
import com.zk.net.message.ExtCmdResponseMessage;
import com.zk.net.message.ZkMessageType;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 消息分发
 */
public class ZkMessageRouter extends ChannelInboundHandlerAdapter {
    /**
     * One registered listener. Names are unique only when callers check with IsListener first.
     */
    class MessageHandlerPair {
        public String HandlerName = "";
        public ZkMessageHandler Handler = null;
    }

    /**
     * Visited in insertion order for every event; a listener that throws stops the rest from being
     * called for that event.
     */
    protected List<MessageHandlerPair> handlerList = new ArrayList<MessageHandlerPair>();

    /**
     * Appends without checking the name, so duplicates are kept.
     */
    public void addListener(String HandlerName, ZkMessageHandler handler) {
        MessageHandlerPair handlerPair = new MessageHandlerPair();
        handlerPair.HandlerName = HandlerName;
        handlerPair.Handler = handler;
        handlerList.add(handlerPair);
    }

    public void setRouter(ZkMessageRouter router) {
        // Copies the old router's listeners, skipping names already present. This also collapses
        // repeats: an old list of a, a, b becomes a, b.
        for (MessageHandlerPair messageHandler : router.handlerList) {
            if (this.IsListener(messageHandler.HandlerName)) {
                continue;
            }
            this.addListener(messageHandler.HandlerName, messageHandler.Handler);
        }
    }

    public void clearListener() {
        handlerList.clear();
    }

    private ZkImClient mImClient = null;

    public ZkMessageRouter(ZkImClient imClient) {
        this.mImClient = imClient;
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        // Listeners hear onConnectSuccess before the state changes and the auth request goes out;
        // if one of them throws, neither of those happens.
        for (MessageHandlerPair messageHandler : handlerList)
            messageHandler.Handler.onConnectSuccess();

        mImClient.zkNetState = ZkChannelState.ConnectSuccess;
        this.mImClient.sendAuthRequest();
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        for (MessageHandlerPair messageHandler : handlerList)
            messageHandler.Handler.onConnectInterrupt();

        // Every closed channel ends up here, including closes made by close(), kill-off and error
        // handling.
        mImClient.zkNetState = ZkChannelState.ConnectFail;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        // 服务器有可能给我们发消息
        String jsonString = (String) msg;

        ZkMessagePacket message = null;

        try {
            // msg is a String because StringDecoder sits just before this handler.
            message = Json.toBean(jsonString, ZkMessagePacket.class);
        } catch (Exception e) {
            // Sets ConnectFail and closes the channel; the close later triggers channelInactive
            // and onConnectInterrupt.
            mImClient.zkNetState = ZkChannelState.ConnectFail;
            dispatchExceptionMessage("消息格式错误，关闭连接!");
            ctx.channel().close();
            mImClient.zkNetState = ZkChannelState.ConnectFail;
            return;
        }

        if (message == null) {
            mImClient.zkNetState = ZkChannelState.ConnectFail;
            dispatchExceptionMessage("消息格式错误，关闭连接!");
            ctx.channel().close();
            return;
        }

        //被踢下线
        if (message.getMessageType() == ZkMessageType.COMMAND_AUTH_RESP_KILLOFF) {
            // Kill-off is handled here and never reaches messageHandle.
            mImClient.zkNetState = ZkChannelState.ConnectFail;
            for (MessageHandlerPair messageHandler : handlerList)
                messageHandler.Handler.onKillOff();
            ctx.channel().close();
            return;
        }

        //鉴权回应
        if (message.getMessageType() == ZkMessageType.COMMAND_AUTH_RESP) {
            // Any COMMAND_AUTH_RESP counts as login success. Handling ends here, so listeners get
            // onAuthSuccess but no messageHandle call for it.
            mImClient.zkNetState = ZkChannelState.AuthSuccess;
            for (MessageHandlerPair messageHandler : handlerList)
                messageHandler.Handler.onAuthSuccess();
            return;
        }

        //自动应答
        if (mImClient.config.enableAckC2C) {
            //回应C2C消息
            if (message.getMessageType() == ZkMessageType.COMMAND_CHAT_RESP) {
                // The payload is re-serialised with toString and parsed again. The ACK is sent
                // before listeners see the message.
                ChatResponseMessage chatResponse = Json.toBean(message.getMessage().toString(), ChatResponseMessage.class);
                mImClient.sendAckC2CMsgRequest(chatResponse.getSendUserId(), chatResponse.getMsgId());    //消息确认
            }
            //回应扩展消息
            if (message.getMessageType() == ZkMessageType.COMMAND_EXT_RESP) {
                ExtCmdResponseMessage chatResponse = Json.toBean(message.getMessage().toString(), ExtCmdResponseMessage.class);
                mImClient.sendAckC2CMsgRequest(chatResponse.getSendUserId(), chatResponse.getMsgId());    //消息确认
            }
        }

        // Everything else, including responses that were just acknowledged, reaches every listener
        // along with its type.
        for (MessageHandlerPair messageHandler : handlerList)
            messageHandler.Handler.messageHandle(message, message.getMessageType(), ctx);
    }

    /**
     * 是否已经是监听器了
     *
     * @param handlerName
     * @return
     */
    public boolean IsListener(String handlerName) {
        for (MessageHandlerPair messageHandler : handlerList) {
            // == covers two nulls and equals covers equal text, so a null name matches a pair
            // whose name is null.
            if (messageHandler.HandlerName == handlerName
                    || (handlerName != null && handlerName.equals(messageHandler.HandlerName)))
                return true;
        }
        return false;
    }

    /**
     * 异常消息传递
     *
     * @param exceptionMessage
     */
    public void dispatchExceptionMessage(final String exceptionMessage) {
        // Sets ConnectFail even when the channel may still be open, as after a failed connect or a
        // parse error. Send methods then refuse until a new auth response arrives.
        this.mImClient.zkNetState = ZkChannelState.ConnectFail;

        for (MessageHandlerPair messageHandler : handlerList) {
            messageHandler.Handler.exceptionCaught(exceptionMessage);
        }
    }

    /**
     * These overrides only forward the event to the next handler.
     */
    @Override
    public void channelReadComplete(ChannelHandlerContext ctx) throws Exception {
        super.channelReadComplete(ctx);
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        super.userEventTriggered(ctx, evt);
    }

    @Override
    public void channelWritabilityChanged(ChannelHandlerContext ctx) throws Exception {
        super.channelWritabilityChanged(ctx);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        // getMessage may return null, in which case listeners receive null. Closing the channel
        // then triggers channelInactive.
        dispatchExceptionMessage(cause.getMessage());
        ctx.channel().close();
    }
}
