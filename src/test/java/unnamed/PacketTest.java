/*
 * Checks Packet's byte layout in both directions and the rule by which ProtocolThread decides
 * which replies answer its request. The first test builds a packet with one field of each value
 * type, checks the eight header bytes, parses two packets from one buffer, and expects an
 * IOException from a truncated stream. The second plants a pending request by reflection, feeds
 * room replies with different ids to processResponses, and watches canvas.listScreen to see which
 * were taken.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the session rests on: the wire form and the matching of replies by id. */
public class PacketTest {
    @BeforeClass
    public static void start() {
        // Starts the shared app once; the second test needs its canvas.
        Phone.start();
    }

    @Test
    public void theWireFormGoesBothWays() throws Exception {
        Packet packet = new Packet((short) 500);
        packet.setId((short) 7);
        packet.add(new Field((short) 1, (byte) 2));
        packet.add(new Field((short) 6, (short) 300));
        packet.add(new Field((short) 5, 70000));
        packet.add(new Field((short) 8, "h\u00e9"));
        byte[] bytes = packet.toByteArray();
        // kind, id, then the length of the fields: each is key, size and value
        assertArrayEquals(new byte[] { 1, (byte) 244, 0, 7, 0, 0, 0, 34 }, java.util.Arrays.copyOf(bytes, 8));
        assertEquals(8 + 34, bytes.length);

        byte[] two = new byte[bytes.length * 2];
        System.arraycopy(bytes, 0, two, 0, bytes.length);
        System.arraycopy(bytes, 0, two, bytes.length, bytes.length);
        // The second packet only comes out whole if parse ends the first at the length its header
        // gives.
        Packet[] parsed = Packet.parse(two);
        assertEquals(2, parsed.length);
        assertEquals(500, parsed[1].getKind());
        assertEquals(7, parsed[1].getId());
        assertEquals(2, parsed[1].getByte((short) 1).byteValue());
        assertEquals(300, parsed[1].getShort((short) 6).shortValue());
        assertEquals(70000, parsed[1].getInt((short) 5).intValue());
        assertEquals("h\u00e9", parsed[1].getString((short) 8));
        // An absent key gives null rather than throwing.
        assertNull(parsed[1].getString((short) 9));

        try {
            // One byte short of the whole packet must raise IOException instead of returning a
            // partial packet; the empty catch is the passing path.
            new Packet().read(new ByteArrayInputStream(bytes, 0, bytes.length - 1));
            fail("a cut packet was read");
        } catch (IOException e) {
        }
    }

    @Test
    public void onlyRepliesWithThePendingIdOrNoneAnswerTheRequest() throws Exception {
        MainCanvas canvas = Phone.canvas();
        ProtocolThread thread = new ProtocolThread(canvas, null, new ContactList(), new ChatHandler(canvas));
        Packet request = new Packet((short) 700);
        request.setId((short) 5);
        // pendingRequest is private, so reflection plants request id 5 as the request awaiting its
        // answer.
        java.lang.reflect.Field pending = ProtocolThread.class.getDeclaredField("pendingRequest");
        pending.setAccessible(true);
        pending.set(thread, request);
        // Cleared first, so any list screen found afterwards came from these replies.
        canvas.listScreen = null;
        Packet room = new Packet((short) 701);
        room.add(new Field((short) 1, "Lobby"));
        room.add(new Field((short) 3, 20));
        room.add(new Field((short) 4, 1));
        room.setId((short) 9);
        // Id 9 answers nothing pending, so the reply must be ignored and no list screen appear.
        thread.processResponses(new Packet[] { room });
        assertNull(canvas.listScreen);
        room.setId((short) 5);
        // Id 5 matches the pending request, so this reply is taken.
        thread.processResponses(new Packet[] { room });
        room.setId((short) 0);
        // Id 0 is also taken.
        thread.processResponses(new Packet[] { room });
        // The two accepted replies give two rows, and the first row's suffix shows field 4 over
        // field 3 as (1/20).
        assertEquals(2, canvas.listScreen.itemCount());
        assertEquals("(1/20)", canvas.listScreen.itemAt(0).suffix);
        // Reset so the shared canvas carries no list into other tests.
        canvas.listScreen = null;
    }
}
