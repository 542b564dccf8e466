/*
 * Test listener that turns every ZkMessageHandler callback into a string on a blocking queue, so
 * tests can check the order of callbacks coming from Netty's threads. connect builds a ZkImClient
 * for a user and attaches the recorder, and online also waits for the connect and auth lines.
 * next, expect and message take lines in arrival order and fail after five seconds without one.
 */
package com.zk.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import io.netty.channel.ChannelHandlerContext;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Listener that records each callback as a line: connect, auth, interrupt, killoff,
 * exception:TEXT, or "TYPE JSON" for a message.
 */
public class Recorder implements ZkMessageHandler {
    /**
     * Unbounded and thread-safe: client threads add lines and the test thread polls them.
     */
    public final BlockingQueue<String> events = new LinkedBlockingQueue<String>();

    /** A client of userId connecting to the stand-in on this machine, with this recorder as "recorder". */
    public static ZkImClient connect(String userId, int port, Recorder recorder) throws Exception {
        // The steps run in the same order the tests use: event loop group, bootstrap, listener,
        // then connect.
        ZkImClient client = new ZkImClient();
        client.config.userId = userId;
        client.initEventLoopGroup();
        client.createBootstrap();
        // Added before connect, so the connect and auth callbacks are recorded.
        client.addNetMessageListener("recorder", recorder, false);
        // Returns without waiting; callbacks show up on the queue later.
        client.connect(port, "127.0.0.1");
        return client;
    }

    public static ZkImClient online(String userId, int port, Recorder recorder) throws Exception {
        ZkImClient client = connect(userId, port, recorder);
        // Consumes the first two lines, so later expect calls see only what follows login.
        recorder.expect("connect");
        recorder.expect("auth");
        return client;
    }

    public String next() throws InterruptedException {
        // Waits up to 5 s; a null result on timeout becomes an assertion failure.
        String event = events.poll(5, TimeUnit.SECONDS);
        assertNotNull("no callback came", event);
        return event;
    }

    public void expect(String event) throws InterruptedException {
        assertEquals(event, next());
    }

    /** The JSON of the next callback, which must be a message of this type. */
    public String message(int messageType) throws InterruptedException {
        String event = next();
        // Splits once at the first space, so "11 {...}" gives type "11" and the JSON body; the
        // whole line serves as the failure message.
        assertEquals(event, String.valueOf(messageType), event.split(" ", 2)[0]);
        return event.split(" ", 2)[1];
    }

    @Override
    public void exceptionCaught(String errMessage) {
        // The prefix lets tests match on the text, for example "exception:Connect to host error:".
        events.add("exception:" + errMessage);
    }

    @Override
    public void onConnectInterrupt() {
        events.add("interrupt");
    }

    @Override
    public void onConnectSuccess() {
        events.add("connect");
    }

    @Override
    public void onKillOff() {
        events.add("killoff");
    }

    @Override
    public void onAuthSuccess() {
        events.add("auth");
    }

    @Override
    public Object messageHandle(ZkMessagePacket message, int messageType, ChannelHandlerContext ctx) {
        // The parsed body prints as its JSON, so the line reads "TYPE JSON".
        events.add(messageType + " " + message.getMessage());
        return null;
    }
}
