/*
 * Builds framed packets for sending and reads them back from a channel. The constructor fixes the
 * body, which may be compressed behind a 16-bit prefix holding the original length, and computes a
 * CRC16 over that final body. getBytes prepends a header in the layout Header parses. read takes a
 * Header already read from the channel, reads a body of exactly the header's size and rejects the
 * body if its CRC differs from the header's.
 */
package ru.draralor.automapgslibrary.transport;

import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ReadableByteChannel;

import ru.draralor.automapgslibrary.AutomapGS;
import ru.draralor.automapgslibrary.utils.CRC16;
import ru.draralor.automapgslibrary.utils.Utils;

/**
 * Посылка
 */
public class Packet {
    final short size;
    final boolean compressed;
    final byte format;
    final byte[] body;
    final int crc;
    public Packet(byte[] b) throws IOException {
        this(b, false);
    }

    public Packet(byte[] b, boolean doCompress) throws IOException {
        this(b, doCompress, (byte)0x1);
    }

    public Packet(byte[] b, boolean doCompress, byte format) throws IOException {
        // Holds the uncompressed input length, cut to 16 bits; for a compressed packet the prefix
        // is written from this value.
        size = (short) b.length;
        compressed = doCompress;
        this.format = format;
        if(compressed) {
            body = Utils.concatByteArray(Utils.shortToBytes((short) size), Utils.compress(b));
        } else {
            body = b;
        }
        crc = CRC16.go(body);
    }
    public int getCrc() {
        return crc;
    }
    public ByteBuffer getBytes(){
        ByteBuffer bb = ByteBuffer.allocate(body.length + 7).order(ByteOrder.LITTLE_ENDIAN);
        bb.put((byte)'@');
        bb.put((byte)'@');
        bb.put(format);
        // Only the low 16 bits of the body length are written, matching the size field that Header
        // reads back.
        bb.putShort((short)body.length);
        bb.putShort((short)crc);
        bb.put(body);
        // Flipping sets the limit to the 7 + body.length bytes written, so the buffer can be
        // written to a channel as it is returned.
        bb.flip();
        return bb;
    }
    public AutomapGS.Container getContainer() throws InvalidProtocolBufferException {
        return AutomapGS.Container.parseFrom(body);
    }

    public static Packet read(Header header, ReadableByteChannel bc) throws IOException {
        int bytesRead;
        ByteBuffer bb = ByteBuffer.allocate(header.getSize());
        bytesRead = bc.read(bb);

        // One read call must supply the whole body; any shorter count, including -1 at end of
        // stream, throws.
        if(bytesRead != header.getSize()) {
            throw new IOException(
                    String.format("Invalid count of bytes read must be: %d, read: %d",
                            header.getSize(),
                            bytesRead
                    )
            );
        }
        byte[] b = new byte[header.getSize()];
        bb.flip();
        bb.get(b, 0, header.getSize());
        // The received bytes are wrapped as an uncompressed packet with format 0x1, so its CRC is
        // computed over exactly these bytes and then compared with the header's.
        Packet packet = new Packet(b);
        if(packet.getCrc()!=header.getCrc()) {
            throw new IOException(
                    String.format("Invalid CRC must be: %d, read: %d",
                            header.getCrc(),
                            packet.getCrc()));
        }
        return packet;
    }
}
