/*
 * Checks that ReceiveBuffer splits appended text at a delimiter, keeps the delimiter in each piece
 * and keeps any text after the last delimiter. An empty delimiter splits nothing. read drains
 * whatever is left.
 */
package io.github.belbelio.bluetoothclassic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;
import org.junit.Test;

public class ReceiveBufferTest {
    private final ReceiveBuffer buffer = new ReceiveBuffer();

    @Test
    public void readUntilKeepsTheDelimiterAndLeavesTheRest() {
        buffer.append("ok\r\nrest");
        assertEquals("ok\r\n", buffer.readUntil("\r\n"));
        // "rest" has no delimiter, so the result is null and its 4 characters stay.
        assertNull(buffer.readUntil("\r\n"));
        assertEquals(4, buffer.available());
    }

    @Test
    public void emptyDelimiterSplitsNothing() {
        buffer.append("abc");
        assertNull(buffer.readUntil(""));
        assertEquals(List.of(), buffer.readMessages(""));
        assertEquals("abc", buffer.read());
    }

    @Test
    public void readMessagesLeavesTheTail() {
        buffer.append("a;b;c");
        assertEquals(List.of("a;", "b;"), buffer.readMessages(";"));
        assertEquals("c", buffer.read());
        // Once drained, read returns an empty string, not null.
        assertEquals("", buffer.read());
    }
}
