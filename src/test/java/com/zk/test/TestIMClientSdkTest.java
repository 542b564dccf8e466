/*
 * Runs the client program's main against the stub IM server on a free port, on its own thread with
 * stdin and stdout replaced by in-memory streams, then restores both streams, stops the server and
 * checks the captured output for the expected markers in order.
 */
package com.zk.test;

import static org.junit.Assert.assertTrue;

import com.zk.stub.ZkStubImServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;

import org.junit.Test;

public class TestIMClientSdkTest {

    @Test
    public void connectsReconnectsAndChatsWithItself() throws Exception {
        ZkStubImServer server = new ZkStubImServer();
        int port = server.start(0);
        InputStream stdin = System.in;
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setIn(new ByteArrayInputStream("\n\n".getBytes()));
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        Thread program = new Thread(() -> {
            try {
                TestIMClientSdk.main(new String[]{"127.0.0.1", String.valueOf(port)});
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        try {
            program.start();
            // Polls every 100 ms for up to about 10 seconds; if the marker never appears, the
            // assertion below still runs and fails.
            for (int i = 0; i < 100 && !printed.toString("UTF-8").contains("发送消息结束"); i++) {
                Thread.sleep(100);
            }
        } finally {
            program.interrupt();
            program.join(5000);
            System.setIn(stdin);
            System.setOut(stdout);
            server.stop();
        }
        String output = printed.toString("UTF-8");
        stdout.println(output);
        // With (?s), .* also crosses line breaks, so these markers only have to appear in this
        // order somewhere in the output.
        assertTrue(output.matches("(?s).*连接OK.*鉴权OK.*\"resMessageType\":10.*\"sendUserId\":\"100009\".*发送聊天消息0.*系统结束.*"));
    }
}
