/*
 * Reads and checks the fixed 7-byte little-endian frame header that comes before each packet body:
 * two signature bytes, a format byte, then the body size and CRC, each read through
 * Utils.readUnsignedShort. read makes one channel read into a fresh buffer. Callers should use the
 * result only after isValid accepts it; Packet.read then takes its size and CRC.
 */
package ru.draralor.automapgslibrary.transport;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ReadableByteChannel;

import ru.draralor.automapgslibrary.utils.Utils;

/*
заголовок посылки
 */
public class Header {
    final byte[] signature = new byte[2];
    byte format;
    int size;
    int crc;

    public Header() {
    }

    /**
     * The flag is ignored. The signature bytes differ, so isValid returns false, and read uses
     * this to report a read that did not return exactly 7 bytes.
     */
    public Header(boolean bad) {
        signature[0] = '1';
        signature[1] = '2';
    }

    public int getSize() {
        return size;
    }

    public int getCrc() {
        return crc;
    }

    public boolean isValid() {
        return signature[0] == signature[1] && signature[0] == '@'&& format == 0x01;
    }

    public static Header fromByteBuffer(final ByteBuffer bb) {
        Header header = new Header();
        header.signature[0] = bb.get();
        header.signature[1] = bb.get();
        header.format = bb.get();
        header.size = Utils.readUnsignedShort(bb);
        header.crc = Utils.readUnsignedShort(bb);
        return header;
    }
    public static ByteBuffer allocateBuffer(){
        ByteBuffer bb = ByteBuffer.allocate(7);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        return bb;
    }

    public static Header read(ReadableByteChannel bc) throws IOException {
        ByteBuffer bb = allocateBuffer();
        Header h = null;
        int bytesRead = bc.read(bb);
        if(bytesRead != 7) {
            h = new Header(true);
        } else {
            bb.flip();
            h = fromByteBuffer(bb);
        }
        return h;
    }
}
