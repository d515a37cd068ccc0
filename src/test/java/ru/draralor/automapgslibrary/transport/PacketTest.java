/*
 * Tests the transport framing from both ends. A protobuf Container is wrapped in a Packet and
 * written out by getBytes, then read back by parsing a Header from a channel and then the Packet
 * body. The tests cover a clean round trip, a corrupted frame that must fail its CRC check, and
 * headers that are too short or start wrongly.
 */
package ru.draralor.automapgslibrary.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;

import org.junit.Test;

import ru.draralor.automapgslibrary.AutomapGS;

public class PacketTest {

    /**
     * One POINT packet whose data is a serialized Point with fixed test values.
     */
    private static AutomapGS.Container pointContainer() {
        AutomapGS.Point point = AutomapGS.Point.newBuilder().setNorth(true).setEast(true)
                .setLat(55.32).setLon(50.63).setSpeed(12).setNavtime(1700000000000L).setGpsCount(7).build();
        return AutomapGS.Container.newBuilder()
                .addPackets(AutomapGS.Packet.newBuilder().setType(AutomapGS.Packet.Type.POINT).setData(point.toByteString()))
                .build();
    }

    private static byte[] frame(Packet packet) {
        ByteBuffer bb = packet.getBytes();
        // Copies only the bytes between the returned buffer's position and limit.
        byte[] bytes = new byte[bb.remaining()];
        bb.get(bytes);
        return bytes;
    }

    private static Packet readBack(byte[] bytes) throws IOException {
        ReadableByteChannel channel = Channels.newChannel(new ByteArrayInputStream(bytes));
        // Every frame read here must carry a valid header before its body is read.
        Header header = Header.read(channel);
        assertTrue(header.isValid());
        return Packet.read(header, channel);
    }

    @Test
    public void containerSurvivesFramingWithItsCrc() throws IOException {
        AutomapGS.Container container = pointContainer();
        Packet sent = new Packet(container.toByteArray());

        Packet received = readBack(frame(sent));

        // Both sides must agree on the CRC, and the decoded container must equal the sent one
        // field for field.
        assertEquals(sent.getCrc(), received.getCrc());
        assertEquals(container, received.getContainer());
        AutomapGS.Point point = AutomapGS.Point.parseFrom(received.getContainer().getPackets(0).getData());
        assertEquals(55.32, point.getLat(), 0);
        assertEquals(7, point.getGpsCount());
    }

    @Test
    public void corruptedBodyIsRejectedByCrc() throws IOException {
        byte[] bytes = frame(new Packet(pointContainer().toByteArray()));
        // The XOR flips bits of the byte three from the end, whatever its value, so the frame no
        // longer matches its CRC.
        bytes[bytes.length - 3] ^= 0x5A;
        try {
            readBack(bytes);
            fail("a corrupted body must not be read");
        } catch (IOException e) {
            // Packet.read reports the mismatch as an IOException whose message starts with this
            // text.
            assertTrue(e.getMessage().startsWith("Invalid CRC"));
        }
    }

    @Test
    public void shortOrForeignHeaderIsInvalid() throws IOException {
        // Three bytes are too few for a header, and the read returns an invalid header rather than
        // throwing.
        assertFalse(Header.read(Channels.newChannel(new ByteArrayInputStream(new byte[]{'@', '@', 1}))).isValid());
        byte[] bytes = frame(new Packet(pointContainer().toByteArray()));
        // An otherwise correct frame with its first byte replaced is not accepted as a header.
        bytes[0] = '#';
        assertFalse(Header.read(Channels.newChannel(new ByteArrayInputStream(bytes))).isValid());
    }
}
