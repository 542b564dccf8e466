/*
 * Robolectric tests that drive the NetFace singleton end to end against a ZkStubImServer on a free
 * local port and watch what it posts on EventBus. Every ZkNetEvent lands in a shared list, which
 * await scans and consumes under that list's lock, so a test can wait for one event type
 * regardless of order. setUp fixes the user to "me" and calls Init. tearDown undoes only what the
 * test still holds, using the connected and initialized flags, then closes the helper peers and
 * stops the server. Peers are extra ZkImClient connections that Recorder logs in as other users.
 */
package com.zk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.zk.android.sqlite.ZkLocalMessage;
import com.zk.net.Recorder;
import com.zk.net.ZkImClient;
import com.zk.net.ZkMessagePacket;
import com.zk.net.message.AckS2CMessage;
import com.zk.net.message.ChatRequestMessage;
import com.zk.net.message.ChatResponseMessage;
import com.zk.net.message.ExtCmdResponseMessage;
import com.zk.net.message.JoinGroupNotifyResponseMessage;
import com.zk.net.message.LeaveGroupNotifyResponseMessage;
import com.zk.stub.ZkStubImServer;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NetFaceTest {
    /**
     * Receiver list naming only the peer user.
     */
    private static final List<String> TO_PEER = Collections.singletonList("peer");

    /**
     * The shared default instance, so each test must leave it disconnected and uninitialized for
     * the next test.
     */
    private final NetFace netFace = NetFace.getDefault();
    /**
     * Filled from EventBus posts and drained by await, always under its own monitor.
     */
    private final List<ZkNetEvent> events = new ArrayList<ZkNetEvent>();
    private final List<ZkImClient> peers = new ArrayList<ZkImClient>();
    private final ZkStubImServer server = new ZkStubImServer();
    private int port;
    private Context context;
    /**
     * Lets tearDown skip unInit when the test already called it.
     */
    private boolean initialized;
    /**
     * Lets tearDown call disConnect only when connect() ran.
     */
    private boolean connected;

    /**
     * Appends the event and wakes any await blocked on the list.
     */
    @Subscribe
    public void onEvent(ZkNetEvent event) {
        synchronized (events) {
            events.add(event);
            events.notifyAll();
        }
    }

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server pick a free port, which start returns.
        port = server.start(0);
        context = RuntimeEnvironment.getApplication();
        netFace.getImClientConfig().userId = "me";
        // Default wait for an ack; tests that expect a timeout lower it to 1.
        netFace.getImClientConfig().sendTimeoutSeconds = 5;
        // Registered before Init, so no event posted from Init onward is missed.
        EventBus.getDefault().register(this);
        netFace.Init(context);
        initialized = true;
    }

    @After
    public void tearDown() {
        if (connected) {
            netFace.disConnect();
        }
        if (initialized) {
            netFace.unInit(context);
        }
        EventBus.getDefault().unregister(this);
        // Peers are closed and their event loops shut down before the server stops.
        for (ZkImClient peer : peers) {
            peer.close();
            peer.shutdownGracefully();
        }
        server.stop();
    }

    private void connect() throws Exception {
        netFace.connect(port, "127.0.0.1");
        connected = true;
        // Waits for both connect success and auth success, so tests start authenticated.
        await(ZkNetEventType.CHANNEL_CONNECT_SUCCESS);
        await(ZkNetEventType.CHANEEL_AUTH_SECCUSS);
    }

    private ZkImClient peer(String userId, Recorder recorder) throws Exception {
        // Recorder.online returns only after the peer has connected and authenticated.
        ZkImClient peer = Recorder.online(userId, port, recorder);
        peers.add(peer);
        return peer;
    }

    /** Takes the first event of this type, waiting for it up to 10 seconds. */
    private ZkNetEvent await(ZkNetEventType type) throws InterruptedException {
        // One deadline for the whole wait, so wake-ups caused by unrelated events do not extend
        // it.
        long end = System.currentTimeMillis() + 10000;
        synchronized (events) {
            while (true) {
                for (Iterator<ZkNetEvent> it = events.iterator(); it.hasNext(); ) {
                    ZkNetEvent event = it.next();
                    // Matches by type only; the oldest match is removed and other events stay for
                    // later awaits.
                    if (event.netEventType == type) {
                        it.remove();
                        return event;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    // fail throws, so the loop ends here on timeout.
                    fail("no " + type + " event");
                }
                // Releases the lock while waiting; onEvent's notifyAll wakes it early, and the
                // loop then rescans.
                events.wait(left);
            }
        }
    }

    private void assertNoEvent(ZkNetEventType type) {
        // Looks only at events already in the list when called; it does not wait.
        synchronized (events) {
            for (ZkNetEvent event : events) {
                assertFalse("unexpected " + type, event.netEventType == type);
            }
        }
    }

    private void broadcast(Intent intent) {
        // Robolectric queues the broadcast on the main looper, and idle runs it so the receiver
        // has posted before this returns.
        context.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void initOpensStoreAndReceiverUnInitClosesThem() throws Exception {
        // While the store is open, an unknown msgId reads as null.
        assertNull(netFace.queryByMsgId("none"));
        broadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        // The receiver registered by Init turns the broadcast into this event.
        await(ZkNetEventType.NETWORK_WIFI_STATE_CHANGE);

        netFace.unInit(context);
        // Cleared so tearDown does not call unInit again.
        initialized = false;
        broadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        // No event after unInit shows that the receiver was unregistered.
        assertNoEvent(ZkNetEventType.NETWORK_WIFI_STATE_CHANGE);
        try {
            // With the database closed, a query throws IllegalStateException.
            netFace.queryByMsgId("none");
            fail("store still open");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void connectionChangesArePosted() throws Exception {
        connect();
        // A second login as "me" makes the server kill this connection off: a kill-off event with
        // FAILED, then an interrupt.
        peer("me", new Recorder());
        assertEquals(ZkRetCode.FAILED, await(ZkNetEventType.CHANNEL_KILL_OFF).retCode);
        await(ZkNetEventType.CHANNEL_INTERRUPT);

        // reConnect brings the same user back, and connect and auth events follow again.
        netFace.reConnect();
        await(ZkNetEventType.CHANNEL_CONNECT_SUCCESS);
        await(ZkNetEventType.CHANEEL_AUTH_SECCUSS);
        netFace.disConnect();

        // Binding and then closing a socket yields a port with nothing listening, so the connect
        // attempt is refused.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        netFace.connect(closed.getLocalPort(), "127.0.0.1");
        assertEquals(ZkRetCode.FAILED, await(ZkNetEventType.CHANNEL_EXCEPTION).retCode);
        // A failed connect reports an exception but never an interrupt.
        assertNoEvent(ZkNetEventType.CHANNEL_INTERRUPT);
    }

    @Test
    public void sentChatIsSavedAndMarkedSentOnAck() throws Exception {
        connect();
        Recorder peer = new Recorder();
        peer("peer", peer);
        // An empty group id with one receiver sends a direct chat.
        netFace.sendChatMsgRequest("hello", TO_PEER, "");

        // The ack arrives as this event, with the AckS2CMessage as eventData.
        ZkNetEvent event = await(ZkNetEventType.MSG_CHAT_REQ_EVENT);
        assertEquals(ZkRetCode.SECCUSS, event.retCode);
        ZkLocalMessage row = netFace.queryByMsgId(((AckS2CMessage) event.eventData).getMsgId());
        // The ack moved the saved row from SEND_MSG_FAILED to SEND_MSG_SECCUSS.
        assertEquals(ZkRetCode.SEND_MSG_SECCUSS, row.getRetCode());
        // Sent rows carry message type 10 and received rows carry 11.
        assertEquals(10, row.getMessageType());
        assertEquals("me", row.getSendUserId());
        // Each receiver id is followed by a comma.
        assertEquals("peer,", row.getToUserList());
        // The empty group id is stored as "".
        assertEquals("", row.getGroupId());
        assertEquals("hello", row.getChatContent());
        // The peer gets the chat forwarded as a type 11 message.
        assertEquals("hello", Json.toBean(peer.message(11), ChatResponseMessage.class).getChatContent());
    }

    @Test
    public void unackedChatFailsAfterTimeoutAndCanBeResent() throws Exception {
        // A one-second timeout lets the unacked send fail quickly.
        netFace.getImClientConfig().sendTimeoutSeconds = 1;
        // Built and sent before connect, so no ack can arrive.
        ZkMessagePacket packet = netFace.getSendChatMsg("later", TO_PEER, "");
        // Returns the same packet it was given, after saving it.
        assertSame(packet, netFace.sendChatMsgRequestAndSaveDB(packet));

        ZkNetEvent failed = await(ZkNetEventType.MSG_CHAT_REQ_EVENT);
        assertEquals(ZkRetCode.FAILED, failed.retCode);
        // On timeout, extData hands back the original packet for resending, and localMessage holds
        // the saved row.
        assertSame(packet, failed.extData);
        assertEquals(ZkRetCode.SEND_MSG_FAILED, failed.localMessage.getRetCode());

        connect();
        // Resending the same packet reuses its msgId, so the ack updates the original row.
        netFace.sendChatMsgRequest((ZkMessagePacket) failed.extData);
        assertEquals(ZkRetCode.SECCUSS, await(ZkNetEventType.MSG_CHAT_REQ_EVENT).retCode);
        String msgId = ((ChatRequestMessage) packet.getMessage()).getMsgId();
        assertEquals(ZkRetCode.SEND_MSG_SECCUSS, netFace.queryByMsgId(msgId).getRetCode());
        // Still one row, so the resend did not save a second copy.
        assertEquals(1, netFace.queryWithChatContent("later", 0, 10).size());
    }

    @Test
    public void extCommandIsAckedOrTimesOut() throws Exception {
        netFace.getImClientConfig().sendTimeoutSeconds = 1;
        ZkMessagePacket lost = netFace.getSendExtMsg("lost", TO_PEER, "");
        // Nothing is connected, so this ext command is never acked and fails after one second.
        netFace.sendExtMsgRequest(lost);
        ZkNetEvent failed = await(ZkNetEventType.MSG_EXT_REQ_EVENT);
        assertEquals(ZkRetCode.FAILED, failed.retCode);
        // Ext commands hand the packet back in extData on both outcomes.
        assertSame(lost, failed.extData);

        connect();
        Recorder peer = new Recorder();
        peer("peer", peer);
        ZkMessagePacket packet = netFace.sendExtMsgRequest(netFace.getSendExtMsg("open", TO_PEER, ""));
        ZkNetEvent acked = await(ZkNetEventType.MSG_EXT_REQ_EVENT);
        assertEquals(ZkRetCode.SECCUSS, acked.retCode);
        assertSame(packet, acked.extData);
        // The peer receives the ext command as type 13.
        assertEquals("open", Json.toBean(peer.message(13), ChatResponseMessage.class).getChatContent());
        // Waits past the one-second timeout to show that an acked command raises no late failure
        // event.
        Thread.sleep(1500);
        assertNoEvent(ZkNetEventType.MSG_EXT_REQ_EVENT);
    }

    @Test
    public void receivedChatsAreSavedUnlessSentByThisUser() throws Exception {
        connect();
        ZkImClient peer = peer("peer", new Recorder());
        // A null group id with a receiver list is a valid direct chat.
        peer.sendChatMsgRequest("hi me", Collections.singletonList("me"), null);
        ZkNetEvent received = await(ZkNetEventType.MSG_CHAT_RES_EVNT);
        // Received chats are saved with RECV_MSG_SECCUSS and type 11.
        assertEquals(ZkRetCode.RECV_MSG_SECCUSS, received.localMessage.getRetCode());
        assertEquals(11, received.localMessage.getMessageType());
        assertEquals("hi me", netFace.queryByMsgId(received.localMessage.getMsgId()).getChatContent());

        // Sending to oneself: the server delivers the chat back to this user as a response event.
        netFace.sendChatMsgRequest("note to self", Collections.singletonList("me"), "");
        ZkNetEvent own = await(ZkNetEventType.MSG_CHAT_RES_EVNT);
        // The copy of this user's own chat is not saved, so localMessage is null.
        assertNull(own.localMessage);
        // The sender's ack still arrives as usual.
        await(ZkNetEventType.MSG_CHAT_REQ_EVENT);
        List<ZkLocalMessage> rows = netFace.queryWithChatContent("note to self", 0, 10);
        // Only the sent copy exists, with type 10.
        assertEquals(1, rows.size());
        assertEquals(10, rows.get(0).getMessageType());

        // Ext commands arrive as MSG_EXT_RES_EVENT, with the ExtCmdResponseMessage in extData.
        peer.sendExtCmdRequest("ring", Collections.singletonList("me"), null);
        ZkNetEvent ext = await(ZkNetEventType.MSG_EXT_RES_EVENT);
        assertEquals("ring", ((ExtCmdResponseMessage) ext.extData).getChatContent());
        assertEquals("peer", ((ExtCmdResponseMessage) ext.extData).getSendUserId());
    }

    @Test
    public void joinAndLeaveGroupArePosted() throws Exception {
        connect();
        // Joining posts the server's notice, which names this user.
        assertTrue(netFace.sendJoinGroup("g"));
        JoinGroupNotifyResponseMessage joined = (JoinGroupNotifyResponseMessage) await(ZkNetEventType.MSG_JOINGROUP_RES_EVENT).eventData;
        assertEquals("g", joined.getGroupId());
        assertEquals("me", joined.getUserId());
        // Leaving posts a matching notice for the same group.
        assertTrue(netFace.leaveJoinGroup("g"));
        LeaveGroupNotifyResponseMessage left = (LeaveGroupNotifyResponseMessage) await(ZkNetEventType.MSG_LEAVEGROUP_RES_EVENT).eventData;
        assertEquals("g", left.getGroupId());
    }

    @Test
    public void historyIsQueriedCountedUpdatedAndDeleted() throws Exception {
        connect();
        // Setup: two chats from me to p1, three from p1 to me, one from p2 to me and one group
        // chat from p1 to g; each send waits for its event so that every row exists before
        // querying.
        ZkImClient p1 = peer("p1", new Recorder());
        ZkImClient p2 = peer("p2", new Recorder());
        netFace.sendJoinGroup("g");
        await(ZkNetEventType.MSG_JOINGROUP_RES_EVENT);
        for (int i = 0; i < 2; i++) {
            netFace.sendChatMsgRequest("mine " + i, Collections.singletonList("p1"), "");
            await(ZkNetEventType.MSG_CHAT_REQ_EVENT);
        }
        for (int i = 0; i < 3; i++) {
            p1.sendChatMsgRequest("from p1 " + i, Collections.singletonList("me"), "");
            await(ZkNetEventType.MSG_CHAT_RES_EVNT);
        }
        p2.sendChatMsgRequest("from p2", Collections.singletonList("me"), "");
        await(ZkNetEventType.MSG_CHAT_RES_EVNT);
        // Null receivers with group g make a group chat.
        p1.SendPacket(p1.getSendChatMsg("to group", null, "g"));
        await(ZkNetEventType.MSG_CHAT_RES_EVNT);

        List<ZkLocalMessage> chat = new ArrayList<ZkLocalMessage>();
        for (int page = 0; page < 3; page++) {
            // The five rows between me and p1, in pages of 2, give pages of 2, 2 and then 1.
            List<ZkLocalMessage> rows = netFace.queryWithSendUserId("me", "p1", page, 2);
            assertEquals(page < 2 ? 2 : 1, rows.size());
            chat.addAll(rows);
        }
        Set<String> ids = new HashSet<String>();
        for (int i = 0; i < chat.size(); i++) {
            ids.add(chat.get(i).getMsgId());
            // Time order continues across page boundaries.
            assertTrue(i == 0 || chat.get(i - 1).getTime() <= chat.get(i).getTime());
        }
        // Five distinct ids show that no row repeats between pages.
        assertEquals(5, ids.size());
        // The conversation is found from either side, whichever user is passed first.
        assertEquals(5, netFace.queryWithSendUserId("p1", "me", 0, 10).size());

        List<ZkLocalMessage> unread = netFace.queryNoReadWithSendUserId("me", "p1", 0, 10);
        // Only the three chats received from p1 are unread; the sent ones are not counted.
        assertEquals(3, unread.size());
        assertEquals(3, netFace.getNoReadMessageCount("me", "p1"));
        assertEquals(1, netFace.getNoReadMessageCount("me", "p2"));
        // The group chat counts as unread for group g.
        assertEquals(1, netFace.getNoReadMessageCount("g"));
        // All unread rows: three from p1, one from p2 and one group chat.
        assertEquals(5, netFace.getNoReadMessageCount());
        assertEquals("to group", netFace.queryWithGroupId("g", 0, 10).get(0).getChatContent());
        assertEquals(3, netFace.queryWithChatContent("from p1", 0, 10).size());
        // queryWith takes a raw where clause.
        assertEquals(Arrays.asList("from p2"), contents(netFace.queryWith("sendUserId='p2'", 0, 10)));

        // Marking one chat read drops p1's unread count from 3 to 2.
        assertTrue(netFace.update(unread.get(0).getMsgId(), ZkRetCode.RECV_MSG_HAVE_READ));
        // An unknown msgId updates nothing, so the result is false.
        assertFalse(netFace.update("none", ZkRetCode.RECV_MSG_HAVE_READ));
        assertEquals(2, netFace.getNoReadMessageCount("me", "p1"));
        assertEquals(ZkRetCode.RECV_MSG_HAVE_READ, netFace.queryByMsgId(unread.get(0).getMsgId()).getRetCode());

        assertTrue(netFace.deleteAll());
        // "1=1" matches every row, which shows the table is empty.
        assertEquals(0, netFace.queryWith("1=1", 0, 10).size());
    }

    private static List<String> contents(List<ZkLocalMessage> rows) {
        List<String> contents = new ArrayList<String>();
        for (ZkLocalMessage row : rows) {
            contents.add(row.getChatContent());
        }
        return contents;
    }

    @Test
    public void networkBroadcastsArePosted() throws Exception {
        broadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
        // eventData carries the raw Wi-Fi state integer.
        assertEquals(WifiManager.WIFI_STATE_DISABLED, await(ZkNetEventType.NETWORK_WIFI_STATE_CHANGE).eventData);

        // A connected Wi-Fi NetworkInfo, so the router-connect event reports true.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        broadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, wifi));
        assertEquals(true, await(ZkNetEventType.NETWORK_WIFT_CONNECT_ROUTER_CHANGE).eventData);

        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The connectivity event carries whatever active network the manager reports.
        assertEquals(manager.getActiveNetworkInfo(), await(ZkNetEventType.NETWORK_INFO_CHANGE).eventData);
    }
}
