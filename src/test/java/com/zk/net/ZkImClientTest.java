/*
 * Tests ZkImClient over real sockets, either against a ZkStubImServer or against a bare
 * ServerSocket that the test drives by hand. With the bare peer, the test reads and writes raw
 * frames to check exactly what the client sends and how it reacts to crafted input. Each frame is
 * a 4-byte big-endian length followed by UTF-8 JSON. Every client built goes into clients, so stop
 * can close it and shut its event loops down before the server and the bare socket close.
 */
package com.zk.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zk.Json;
import com.zk.net.message.AckC2CMessage;
import com.zk.net.message.AckS2CMessage;
import com.zk.net.message.AuthRequestMessage;
import com.zk.net.message.ChatRequestMessage;
import com.zk.net.message.ChatResponseMessage;
import com.zk.net.message.JoinGroupNotifyResponseMessage;
import com.zk.stub.ZkStubImServer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ZkImClientTest {
    private ZkStubImServer server = new ZkStubImServer();
    private int port;
    /**
     * Every client a test creates, closed by stop.
     */
    private final List<ZkImClient> clients = new ArrayList<ZkImClient>();
    /**
     * Set only by connectToBarePeer, at most once per test.
     */
    private ServerSocket bare;
    /**
     * Streams on the bare peer's accepted socket, used by readFrame and writeFrame.
     */
    private DataInputStream fromClient;
    private DataOutputStream toClient;

    @Before
    public void startServer() throws Exception {
        // Port 0 asks for any free port.
        port = server.start(0);
    }

    @After
    public void stop() throws IOException {
        for (ZkImClient client : clients) {
            client.close();
            client.shutdownGracefully();
        }
        server.stop();
        if (bare != null) {
            bare.close();
        }
    }

    private ZkImClient online(String userId, Recorder recorder) throws Exception {
        ZkImClient client = Recorder.online(userId, port, recorder);
        clients.add(client);
        return client;
    }

    /** Connects userId to a bare peer instead of the server, reads the auth request it sends and answers it if told. */
    private ZkImClient connectToBarePeer(String userId, Recorder recorder, boolean answerAuth) throws Exception {
        // The client connects here instead of to the server, so the test sees every frame the
        // client sends.
        bare = new ServerSocket(0);
        // A 5 s limit on accept makes a client that never connects fail the test instead of
        // hanging it.
        bare.setSoTimeout(5000);
        ZkImClient client = Recorder.connect(userId, bare.getLocalPort(), recorder);
        clients.add(client);
        Socket socket = bare.accept();
        // The same 5 s limit applies to reads.
        socket.setSoTimeout(5000);
        fromClient = new DataInputStream(socket.getInputStream());
        toClient = new DataOutputStream(socket.getOutputStream());
        // The first frame the client sends is its auth request, type 3, carrying the user id.
        ZkMessagePacket auth = Json.toBean(readFrame(), ZkMessagePacket.class);
        assertEquals(3, auth.getMessageType());
        // The body parses as a generic object, and its toString is parsed again as the wanted
        // class.
        assertEquals(userId, Json.toBean(auth.getMessage().toString(), AuthRequestMessage.class).getUserId());
        // The connect callback is recorded once TCP is up, before any auth reply.
        recorder.expect("connect");
        if (answerAuth) {
            // A bare type 4 packet is enough for the client to report auth success.
            writeFrame("{\"messageType\":4}");
            recorder.expect("auth");
        }
        return client;
    }

    private String readFrame() throws IOException {
        // readInt reads the 4-byte big-endian length prefix, and readFully then takes exactly that
        // many bytes.
        byte[] bytes = new byte[fromClient.readInt()];
        fromClient.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private void writeFrame(String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        // The prefix is the byte count, not the char count, so text with non-ASCII characters is
        // framed correctly.
        toClient.writeInt(bytes.length);
        toClient.write(bytes);
        toClient.flush();
    }

    @Test
    public void connectsAndAuthenticates() throws Exception {
        Recorder recorder = new Recorder();
        ZkImClient client = online("a", recorder);
        assertTrue(client.isSuccess());
        assertTrue(client.isAuthSuccess());
    }

    @Test
    public void sendsHeartBeatEveryInterval() throws Exception {
        Recorder recorder = new Recorder();
        ZkImClient client = connectToBarePeer("a", recorder, true);
        // A one-second interval lets two heartbeats arrive within the 5 s read limit.
        client.config.heartBeatSeconds = 1;
        client.sendHeartBeat();
        // Each heartbeat is a frame holding the plain text HT, not JSON.
        assertEquals("HT", readFrame());
        assertEquals("HT", readFrame());
    }

    @Test
    public void chatReachesUserAndIsAcked() throws Exception {
        Recorder a = new Recorder();
        Recorder b = new Recorder();
        ZkImClient clientA = online("a", a);
        online("b", b);
        // An empty group with a receiver list sends a direct chat, and the returned packet carries
        // the generated msgId.
        ZkMessagePacket sent = clientA.sendChatMsgRequest("hello", Collections.singletonList("b"), "");
        String msgId = ((ChatRequestMessage) sent.getMessage()).getMsgId();

        // The sender gets a type 16 ack for message type 10 with the same msgId.
        AckS2CMessage ack = Json.toBean(a.message(16), AckS2CMessage.class);
        assertEquals(10, ack.getResMessageType());
        assertEquals(msgId, ack.getMsgId());
        ChatResponseMessage chat = Json.toBean(b.message(11), ChatResponseMessage.class);
        assertEquals("hello", chat.getChatContent());
        assertEquals("a", chat.getSendUserId());
        // The server forwards the chat under the sender's msgId.
        assertEquals(ack.getMsgId(), chat.getMsgId());
    }

    @Test
    public void extCommandReachesUserAndIsAcked() throws Exception {
        Recorder a = new Recorder();
        Recorder b = new Recorder();
        ZkImClient clientA = online("a", a);
        online("b", b);
        // sendExtCmdRequest returns the msgId itself rather than the packet.
        String msgId = clientA.sendExtCmdRequest("open", Arrays.asList("b"), null);
        AckS2CMessage ack = Json.toBean(a.message(16), AckS2CMessage.class);
        assertEquals(12, ack.getResMessageType());
        assertEquals(msgId, ack.getMsgId());
        assertEquals("open", Json.toBean(b.message(13), ChatResponseMessage.class).getChatContent());

        // getSendExtMsg only builds the packet; SendPacket sends it and gets the same ack and
        // delivery as above.
        ZkMessagePacket prebuilt = clientA.getSendExtMsg("close", Arrays.asList("b"), null);
        clientA.SendPacket(prebuilt);
        assertEquals(12, prebuilt.getMessageType());
        // The ack is type 16 and names type 12, the ext command.
        assertEquals(12, Json.toBean(a.message(16), AckS2CMessage.class).getResMessageType());
        assertEquals("close", Json.toBean(b.message(13), ChatResponseMessage.class).getChatContent());
    }

    @Test
    public void groupMembersGetNoticesAndChats() throws Exception {
        Recorder a = new Recorder();
        Recorder b = new Recorder();
        ZkImClient clientA = online("a", a);
        ZkImClient clientB = online("b", b);
        // The member who joins also gets the type 7 notice.
        assertTrue(clientA.sendJoinGroup("g"));
        assertEquals("a", Json.toBean(a.message(7), JoinGroupNotifyResponseMessage.class).getUserId());
        // A later joiner's notice goes to every member, including the earlier one.
        clientB.sendJoinGroup("g");
        for (Recorder member : Arrays.asList(a, b)) {
            JoinGroupNotifyResponseMessage notice = Json.toBean(member.message(7), JoinGroupNotifyResponseMessage.class);
            assertEquals("g", notice.getGroupId());
            assertEquals("b", notice.getUserId());
        }

        // Null receivers with a group id send to the group: the sender gets the ack and the other
        // member gets the chat.
        clientA.SendPacket(clientA.getSendChatMsg("to all", null, "g"));
        assertEquals(10, Json.toBean(a.message(16), AckS2CMessage.class).getResMessageType());
        assertEquals("to all", Json.toBean(b.message(11), ChatResponseMessage.class).getChatContent());

        assertTrue(clientB.leaveJoinGroup("g"));
        // Leave notices are type 9 and reach both the member who left and the one who stayed.
        assertEquals("b", Json.toBean(a.message(9), JoinGroupNotifyResponseMessage.class).getUserId());
        assertEquals("b", Json.toBean(b.message(9), JoinGroupNotifyResponseMessage.class).getUserId());
        clientA.SendPacket(clientA.getSendChatMsg("after", null, "g"));
        // Waits for the ack, so the server has handled the send before the test checks that b got
        // nothing.
        a.message(16);
        // b has left, so the group chat no longer reaches it.
        assertTrue(b.events.isEmpty());
    }

    @Test
    public void receivedMessagesAreAcknowledgedWhenEnabled() throws Exception {
        Recorder recorder = new Recorder();
        ZkImClient client = connectToBarePeer("a", recorder, true);

        // With acks off, the next frame the client writes is the join request, type 6, not an ack.
        client.config.enableAckC2C = false;
        writeFrame("{\"messageType\":11,\"message\":{\"msgId\":\"m0\",\"sendUserId\":\"b\"}}");
        recorder.message(11);
        client.sendJoinGroup("g");
        assertEquals(6, Json.toBean(readFrame(), ZkMessagePacket.class).getMessageType());

        client.config.enableAckC2C = true;
        // With acks on, a chat (11) and an ext command (13) are each answered with a type 17
        // AckC2CMessage whose recvUserId is the original sender.
        for (int messageType : new int[]{11, 13}) {
            writeFrame("{\"messageType\":" + messageType + ",\"message\":{\"msgId\":\"m" + messageType + "\",\"sendUserId\":\"b\"}}");
            assertEquals("m" + messageType, Json.toBean(recorder.message(messageType), ChatResponseMessage.class).getMsgId());
            ZkMessagePacket packet = Json.toBean(readFrame(), ZkMessagePacket.class);
            assertEquals(17, packet.getMessageType());
            AckC2CMessage ack = Json.toBean(packet.getMessage().toString(), AckC2CMessage.class);
            assertEquals("m" + messageType, ack.getMsgId());
            assertEquals("b", ack.getRecvUserId());
            assertEquals("a", ack.getSendUserId());
        }
    }

    @Test
    public void listenerNameIsAddedOnceUnlessRepeated() throws Exception {
        Recorder first = new Recorder();
        Recorder skipped = new Recorder();
        Recorder repeated = new Recorder();
        ZkImClient client = new ZkImClient();
        clients.add(client);
        client.config.userId = "a";
        client.initEventLoopGroup();
        client.createBootstrap();
        client.addNetMessageListener("recorder", first, false);
        // The same name without repeat is ignored, so skipped never gets a callback.
        client.addNetMessageListener("recorder", skipped, false);
        // With repeat set to true, the listener is added under the same name as well, and both
        // first and repeated receive callbacks.
        client.addNetMessageListener("recorder", repeated, true);
        client.connect(port, "127.0.0.1");
        for (Recorder recorder : Arrays.asList(first, repeated)) {
            recorder.expect("connect");
            recorder.expect("auth");
        }
        client.sendJoinGroup("g");
        first.message(7);
        repeated.message(7);
        assertTrue(skipped.events.isEmpty());

        Thread.sleep(200);    // the router's list is not to be changed while it dispatches
        client.clearListener();
        // After clearListener, no callback reaches either recorder, not even the interrupt from
        // close.
        client.sendJoinGroup("h");
        client.close();
        // Leaves time for any late callback to show up before the queues are checked.
        Thread.sleep(300);
        assertTrue(first.events.isEmpty());
        assertTrue(repeated.events.isEmpty());
    }

    @Test
    public void secondLoginKillsTheFirstOff() throws Exception {
        Recorder first = new Recorder();
        ZkImClient firstClient = online("a", first);
        // A second login as the same user makes the server kill off the first connection.
        online("a", new Recorder());
        first.expect("killoff");
        first.expect("interrupt");
        // The killed-off client no longer counts as authenticated.
        assertFalse(firstClient.isAuthSuccess());
    }

    @Test
    public void frameThatIsNoPacketClosesTheChannel() throws Exception {
        Recorder recorder = new Recorder();
        connectToBarePeer("a", recorder, false);
        // A frame that does not parse as a packet makes the client report the error and close the
        // channel.
        writeFrame("not a packet");
        recorder.expect("exception:消息格式错误，关闭连接!");
        recorder.expect("interrupt");
        // read returning -1 shows that the client closed its end.
        assertEquals(-1, fromClient.read());
    }

    @Test
    public void failedConnectIsReported() throws Exception {
        // A port just released, so nothing listens on it.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        Recorder recorder = new Recorder();
        ZkImClient client = Recorder.connect("a", closed.getLocalPort(), recorder);
        clients.add(client);
        // A connect failure surfaces through exceptionCaught with this prefix, and isSuccess stays
        // false.
        assertTrue(recorder.next().startsWith("exception:Connect to host error:"));
        assertFalse(client.isSuccess());
    }

    @Test
    public void closeThenReconnectKeepsListeners() throws Exception {
        Recorder recorder = new Recorder();
        ZkImClient client = online("a", recorder);
        // close drops the connection but keeps the listeners.
        client.close();
        recorder.expect("interrupt");
        assertFalse(client.isAuthSuccess());

        // A fresh bootstrap comes before ReConnect, and the same recorder then sees connect and
        // auth again.
        client.createBootstrap();
        client.ReConnect();
        recorder.expect("connect");
        recorder.expect("auth");

        // Removed so that stop does not close it again; shutdownGracefully alone also ends the
        // channel with an interrupt.
        clients.remove(client);
        client.shutdownGracefully();
        recorder.expect("interrupt");
    }

    @Test
    public void sendingIsRefusedWithoutConnectionAuthOrReceivers() throws Exception {
        ZkImClient unconnected = new ZkImClient();
        // Each case below fails one check: no connection, no auth, or neither receivers nor a
        // group.
        assertRefused("连接无效，请稍后再试", () -> unconnected.sendChatMsgRequest("x", Arrays.asList("b"), ""));

        Recorder recorder = new Recorder();
        ZkImClient unauthenticated = connectToBarePeer("a", recorder, false);
        assertRefused("没有鉴权不能发送消息", () -> unauthenticated.sendChatMsgRequest("x", Arrays.asList("b"), ""));
        // SendPacket checks auth too, not only the send helpers.
        assertRefused("没有鉴权不能发送消息", () -> unauthenticated.SendPacket(unauthenticated.getSendChatMsg("x", null, "g")));

        ZkImClient client = online("b", new Recorder());
        // An empty list with an empty group counts as no receivers, and so do null and null.
        assertRefused("参数错误 (toUserList:toGroupId必须有一个不能为空", () -> client.sendChatMsgRequest("x", new ArrayList<String>(), ""));
        // getSendChatMsg validates while building the packet, before anything is sent.
        assertRefused("参数错误 (toUserList:toGroupId必须有一个不能为空", () -> client.getSendChatMsg("x", null, null));
        assertRefused("参数错误 (toUserList:toGroupId必须有一个不能为空", () -> client.sendExtCmdRequest("x", null, ""));
    }

    /**
     * Like Runnable but allowed to throw checked exceptions, so the lambdas can call the client.
     */
    private interface Call {
        void run() throws Exception;
    }

    /**
     * Passes only if call throws an Exception whose message equals the expected text exactly.
     */
    private static void assertRefused(String message, Call call) {
        try {
            call.run();
            // fail throws AssertionError, an Error, so the catch below does not swallow it.
            fail("not refused: " + message);
        } catch (Exception e) {
            assertEquals(message, e.getMessage());
        }
    }
}
