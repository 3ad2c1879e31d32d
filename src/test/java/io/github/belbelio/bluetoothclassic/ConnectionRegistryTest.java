/*
 * Tests the connection registry with a link factory that builds a FakeLink per connect and keeps
 * it, and with an events sink that records each callback as a line of text. The connect helper
 * passes a callback that collects each answer: null for success, an exception for failure. A test
 * then plays the remote side through the newest link's listener. It checks the answers, the event
 * texts and the registry's own queries. JUnit builds a new instance for each test, so each test
 * starts with empty lists and a new registry.
 */
package io.github.belbelio.bluetoothclassic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import kotlin.Unit;
import org.junit.Test;

public class ConnectionRegistryTest {
    private static final String ADDRESS = "00:11:22:33:44:55";

    /** A link that the test drives through the listener the registry gave it. */
    private static final class FakeLink implements Link {
        /**
         * Kept so a test can raise onConnected, onData, onConnectionLost or onConnectFailed as if
         * the device had.
         */
        final LinkListener listener;
        /**
         * Set by stop, so a test can check that the registry ended a link it replaced.
         */
        boolean stopped;

        FakeLink(LinkListener listener) {
            this.listener = listener;
        }

        @Override
        public boolean getConnected() {
            return false;
        }

        @Override
        public void connect() {}

        @Override
        public boolean write(byte[] bytes) {
            // Every write is refused, which is why aWriteTheLinkRefusesFails expects WRITE_FAILED.
            return false;
        }

        @Override
        public void stop() {
            stopped = true;
        }
    }

    /**
     * Each registry callback as text, such as "disconnected gone", in the order the callbacks
     * fired.
     */
    private final List<String> events = new ArrayList<>();
    private final List<FakeLink> links = new ArrayList<>();
    /**
     * One entry per answered connect; a second entry for the same connect would show a double
     * answer.
     */
    private final List<Throwable> answers = new ArrayList<>();
    private final ConnectionRegistry registry = new ConnectionRegistry(
        new RegistryEvents() {
            @Override
            public void onData(String address, String interfaceId, String text) {
                events.add("data " + text);
            }

            @Override
            public void onDisconnected(String address, String interfaceId, String message) {
                events.add("disconnected " + message);
            }

            @Override
            public void onRawData(String address, String interfaceId, byte[] bytes) {
                events.add("raw");
            }
        },
        (address, uuid, secure, listener) -> {
            FakeLink link = new FakeLink(listener);
            links.add(link);
            return link;
        }
    );

    /**
     * The factory appends each new link, so the last element is the one this call built.
     */
    private FakeLink connect() {
        registry.connect(ADDRESS, "uuid", true, error -> {
            answers.add(error);
            // The callback is a Kotlin function, so it must return Unit.INSTANCE.
            return Unit.INSTANCE;
        });
        return links.get(links.size() - 1);
    }

    @Test
    public void connectIsAnsweredOnceWhicheverOutcomeComesFirst() {
        FakeLink first = connect();
        first.listener.onConnected();
        assertTrue(registry.isConnected(ADDRESS));
        registry.disconnect(ADDRESS);
        assertEquals(1, answers.size());
        // Success is answered with null, and the later disconnect adds no second answer.
        assertNull(answers.get(0));

        answers.clear();
        FakeLink second = connect();
        second.listener.onConnectFailed("refused");
        // The failure answers first, so the later onConnected changes nothing: one CONNECT_FAILED
        // answer and no connection.
        second.listener.onConnected();
        assertEquals(1, answers.size());
        assertEquals(ErrorCode.CONNECT_FAILED, ((BluetoothClassicException) answers.get(0)).getCode());
        assertFalse(registry.isConnected(ADDRESS));
    }

    @Test
    public void aSecondConnectToOneAddressEndsTheFirst() {
        FakeLink first = connect();
        // Connecting again to the same address stops the first link and answers its pending
        // connect with UNABLE_TO_CONNECT.
        FakeLink second = connect();
        assertTrue(first.stopped);
        assertEquals(Message.UNABLE_TO_CONNECT, answers.get(0).getMessage());
        second.listener.onConnected();
        assertEquals(2, answers.size());
        assertNull(answers.get(1));
        // A loss reported by the replaced link raises no event and leaves the new link connected.
        first.listener.onConnectionLost("gone");
        assertEquals(List.of(), events);
        assertTrue(registry.isConnected(ADDRESS));
    }

    @Test
    public void onlyALinkThatConnectedSendsDisconnected() {
        FakeLink never = connect();
        never.listener.onConnectionLost("lost early");
        // A link lost before it connected raises no disconnected event, yet disconnect still
        // returns true for this address.
        assertTrue(registry.disconnect(ADDRESS));
        assertEquals(List.of(), events);

        FakeLink link = connect();
        link.listener.onConnected();
        link.listener.onConnectionLost(Message.CONNECTION_LOST);
        // A repeated loss is reported once, and disconnect then returns false.
        link.listener.onConnectionLost(Message.CONNECTION_LOST);
        assertEquals(List.of("disconnected " + Message.CONNECTION_LOST), events);
        assertFalse(registry.disconnect(ADDRESS));
    }

    @Test
    public void aCharacterSplitAcrossChunksIsKeptWhole() {
        FakeLink link = connect();
        link.listener.onConnected();
        // In UTF-8, é takes two bytes and ';' takes one, so the first chunk holds only the first
        // byte of é.
        byte[] bytes = "é;".getBytes(StandardCharsets.UTF_8);
        link.listener.onData(new byte[] {bytes[0]});
        link.listener.onData(new byte[] {bytes[1], bytes[2]});
        // The two chunks come back as whole text, so the lone first byte was kept until its second
        // byte arrived.
        assertEquals("é;", registry.read(ADDRESS));
    }

    @Test
    public void aWriteTheLinkRefusesFails() {
        connect().listener.onConnected();
        BluetoothClassicException error = assertThrows(BluetoothClassicException.class,
            () -> registry.write(ADDRESS, new byte[] {1}));
        assertEquals(ErrorCode.WRITE_FAILED, error.getCode());
    }
}
