/*
 * Tests the TcpSocket plugin over loopback by feeding calls-file lines to PluginHost and checking
 * the exact answer lines each line prints. pair() opens a server and connects a client to it,
 * which gives two ends. The tests move bytes between those ends in utf8, hex and base64, and they
 * cover disconnect, accept timeouts, closing a server, failed connects, argument rejections and
 * destroy. A line prefixed with & returns before its answer arrives, so that answer shows up in
 * the output of a later line, usually a wait line.
 */
package com.caldelin.plugins.tcp.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import example.PluginHost;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TcpSocketPluginTest {
    private final PluginHost host = new PluginHost();

    @Before
    public void start() throws IOException {
        host.start();
    }

    @After
    public void stop() {
        // Destroying after each test closes the servers and clients the test left open, so the
        // next test's ports and ids start fresh.
        host.line("destroy");
    }

    /** The option object of the answer line that starts with prefix. */
    private static JSONObject answer(List<String> lines, String prefix) throws JSONException {
        // The first matching line wins; the text after the prefix must be a JSON object, as in
        // "TcpSocket.listen resolve {\"port\":41234}".
        for (String line : lines) {
            if (line.startsWith(prefix)) return new JSONObject(line.substring(prefix.length()));
        }
        // A missing answer fails the test and shows every line that was printed, which is what a
        // maintainer needs to see when an answer goes missing.
        throw new AssertionError(prefix + " not in " + lines);
    }

    private int listen() throws JSONException {
        // The answer carries the port that was bound. Callers address this server as server 0, the
        // only server each test opens.
        return answer(host.line("TcpSocket.listen {}"), "TcpSocket.listen resolve ").getInt("port");
    }

    /** Connects to a new server and returns the ids of both ends: accepted, then connecting. */
    private int[] pair() throws JSONException {
        int port = listen();
        // The accept is started with & so it stays pending while connect runs; otherwise the host
        // would block on it for up to ten seconds with no peer.
        List<String> lines = host.line("&TcpSocket.accept {\"server\": 0}");
        lines.addAll(host.line("TcpSocket.connect {\"ipAddress\": \"127.0.0.1\", \"port\": " + port + "}"));
        // The accept's resolve can land after connect's own resolve, so a 300 ms pump collects it
        // before both lists are searched.
        lines.addAll(host.line("wait 300"));
        return new int[] {
            answer(lines, "TcpSocket.accept resolve ").getInt("client"),
            answer(lines, "TcpSocket.connect resolve ").getInt("client"),
        };
    }

    private List<String> send(int client, String data, String encoding) {
        // Data and encoding are pasted into the JSON unescaped, so test data must not contain
        // quotes or backslashes.
        return host.line("TcpSocket.send {\"client\": " + client + ", \"data\": \"" + data + "\", \"encoding\": \"" + encoding + "\"}");
    }

    private List<String> read(int client, String encoding) {
        return host.line("TcpSocket.read {\"client\": " + client + ", \"encoding\": \"" + encoding + "\"}");
    }

    @Test
    public void movesBytesBothWaysInEachEncoding() throws JSONException {
        int[] ends = pair();
        // Each send goes out from one end and is read at the other, so the three checks use both
        // directions.
        assertEquals(List.of("TcpSocket.send resolve {}"), send(ends[1], "héllo", "utf8"));
        assertEquals(List.of("TcpSocket.read resolve {\"result\":\"héllo\",\"encoding\":\"utf8\"}"), read(ends[0], "utf8"));
        // Hex input in mixed case is read back in lower case: "0aFF" returns as "0aff".
        send(ends[0], "0aFF", "hex");
        assertEquals(List.of("TcpSocket.read resolve {\"result\":\"0aff\",\"encoding\":\"hex\"}"), read(ends[1], "hex"));
        send(ends[1], "aGk=", "base64");
        assertEquals(List.of("TcpSocket.read resolve {\"result\":\"aGk=\",\"encoding\":\"base64\"}"), read(ends[0], "base64"));
    }

    @Test
    public void readsInvalidUtf8BackAsBase64() throws JSONException {
        int[] ends = pair();
        send(ends[0], "ff", "hex");
        // The single byte ff is not valid UTF-8, so a read that asks for utf8 answers in base64
        // and says so in its encoding field. The JSON text shows the slash escaped.
        assertEquals(List.of("TcpSocket.read resolve {\"result\":\"\\/w==\",\"encoding\":\"base64\"}"), read(ends[1], "utf8"));
    }

    @Test
    public void peerDisconnectGivesEofAndClosesTheClient() throws JSONException {
        int[] ends = pair();
        // Disconnect resolves with the id of the end it closed.
        assertEquals(
            List.of("TcpSocket.disconnect resolve {\"client\":" + ends[1] + "}"),
            host.line("TcpSocket.disconnect {\"client\": " + ends[1] + "}")
        );
        // The accepted end reads EOF once its peer has disconnected, rather than waiting for data.
        assertEquals(List.of("TcpSocket.read reject EOF Peer closed its sending side"), read(ends[0], "utf8"));
        // The disconnected end itself is now closed, so a later send rejects with CLOSED instead
        // of EOF.
        assertEquals(List.of("TcpSocket.send reject CLOSED Client closed"), send(ends[1], "late", "utf8"));
    }

    @Test
    public void acceptIsOneAtATimeAndTimesOut() throws JSONException {
        listen();
        // A timed accept started with & prints nothing at first, because it is still waiting for a
        // peer.
        assertEquals(List.of(), host.line("&TcpSocket.accept {\"server\": 0, \"timeout\": 1}"));
        // Only one accept may be pending per server, so a second one is rejected at once with
        // BUSY.
        assertEquals(List.of("TcpSocket.accept reject BUSY An accept is already pending"), host.line("TcpSocket.accept {\"server\": 0}"));
        // The 1500 ms pump gives the first accept time to reach its timeout; only the code is
        // checked, not the message.
        assertTrue(host.line("wait 1500").get(0).startsWith("TcpSocket.accept reject TIMEOUT"));
    }

    @Test
    public void closeServerRejectsThePendingAccept() throws JSONException {
        listen();
        host.line("&TcpSocket.accept {\"server\": 0, \"timeout\": 0}");
        // The CLOSED rejection of the pending accept may print during closeServer or during the
        // 200 ms wait that follows, so the two outputs are joined and the matching lines are
        // counted.
        List<String> lines = host.line("TcpSocket.closeServer {\"server\": 0}");
        lines.addAll(host.line("wait 200"));
        assertEquals("accept rejected CLOSED", 1, lines.stream().filter(l -> l.startsWith("TcpSocket.accept reject CLOSED")).count());
        // A new accept on the closed server rejects at once with "Server closed".
        assertEquals(List.of("TcpSocket.accept reject CLOSED Server closed"), host.line("TcpSocket.accept {\"server\": 0}"));
    }

    @Test
    public void connectFailsWhereNothingListens() throws JSONException {
        int port = listen();
        host.line("TcpSocket.closeServer {\"server\": 0}");
        // The port was bound moments ago and is now freed, so nothing listens there and connect
        // rejects with CONNECT_FAILED.
        List<String> lines = host.line("TcpSocket.connect {\"ipAddress\": \"127.0.0.1\", \"port\": " + port + "}");
        assertTrue(lines.get(0).startsWith("TcpSocket.connect reject CONNECT_FAILED"));
    }

    @Test
    public void rejectsInvalidArguments() throws JSONException {
        int[] ends = pair();
        // Each call below breaks exactly one argument and expects its own message; 65536 is one
        // past the largest TCP port.
        assertEquals(List.of("TcpSocket.connect reject INVALID_ARGUMENT IP address is required"), host.line("TcpSocket.connect {\"ipAddress\": \"\"}"));
        assertEquals(List.of("TcpSocket.connect reject INVALID_ARGUMENT Invalid port"), host.line("TcpSocket.connect {\"ipAddress\": \"127.0.0.1\", \"port\": 65536}"));
        // Client 0 exists after pair, so this rejection comes from the timeout value alone.
        assertEquals(List.of("TcpSocket.read reject INVALID_ARGUMENT Invalid timeout"), host.line("TcpSocket.read {\"client\": 0, \"timeout\": 2147484}"));
        // Three hex digits leave half a byte over, so the send is rejected.
        assertEquals(List.of("TcpSocket.send reject INVALID_ARGUMENT Hex must contain complete bytes"), send(ends[0], "abc", "hex"));
        assertEquals(List.of("TcpSocket.send reject INVALID_ARGUMENT Invalid Base64"), send(ends[0], "aGk", "base64"));
        // After pair, client 2 is expected to name no open client.
        assertEquals(List.of("TcpSocket.read reject INVALID_ARGUMENT Invalid client"), host.line("TcpSocket.read {\"client\": 2}"));
    }

    @Test
    public void destroyClosesEverythingAndRejectsPendingCalls() throws IOException {
        // A plain ServerSocket with a backlog of 1 lets connect complete without the plugin's own
        // accept, so client 0 is the only socket the plugin owns.
        try (ServerSocket peer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            host.line("TcpSocket.connect {\"ipAddress\": \"127.0.0.1\", \"port\": " + peer.getLocalPort() + "}");
            // A read with timeout 0 is left pending so that destroy has a call to reject.
            host.line("&TcpSocket.read {\"client\": 0, \"timeout\": 0}");
            List<String> lines = host.line("destroy");
            // Destroy must print exactly one line, the pending read's CLOSED rejection.
            assertEquals(1, lines.size());
            assertTrue(lines.get(0).startsWith("TcpSocket.read reject CLOSED"));
        }
        // After destroy, client 0 still rejects as closed instead of invalid, and listen rejects
        // because the plugin is destroyed.
        assertEquals(List.of("TcpSocket.read reject CLOSED Client closed"), read(0, "utf8"));
        assertEquals(List.of("TcpSocket.listen reject CLOSED Plugin destroyed"), host.line("TcpSocket.listen {}"));
    }
}
