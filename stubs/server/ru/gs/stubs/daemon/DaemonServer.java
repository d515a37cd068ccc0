// Replacement of the monitoring daemon: a TCP server on 127.0.0.1 that speaks the Header/Packet framing and the AutomapGS messages and keeps what it receives.
package ru.gs.stubs.daemon;

import com.google.protobuf.InvalidProtocolBufferException;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import ru.draralor.automapgslibrary.AutomapGS;
import ru.draralor.automapgslibrary.transport.Header;
import ru.draralor.automapgslibrary.transport.Packet;
import ru.draralor.automapgslibrary.utils.CRC16;

/**
 * Each frame (a 7-byte Header, then the body) carries one Container. The first Container of a connection holds the
 * CONNECTION_REQUEST; once it is answered, the frames of a connection that asked for ZLIB come compressed (the
 * uncompressed length as 2 little-endian bytes, then the zlib data). Every frame is answered with a Container holding
 * one RESPONSE that echoes the frame's CRC: OK when the frame's CRC matches its body and the body parses, ERROR
 * otherwise. The points and gauge records of the frames answered OK are kept, with the glonassId of their connection.
 */
public class DaemonServer implements Closeable {

    /**
     * A message received on a connection that announced glonassId (0 before any CONNECTION_REQUEST).
     */
    public static final class Received<T> {
        public final long glonassId;
        public final T message;

        Received(long glonassId, T message) {
            this.glonassId = glonassId;
            this.message = message;
        }
    }

    private final ServerSocket serverSocket;
    private final List<Socket> sockets = new ArrayList<>();
    private final List<AutomapGS.ConnectionRequest> connectionRequests = new ArrayList<>();
    private final List<Received<AutomapGS.Point>> points = new ArrayList<>();
    private final List<Received<AutomapGS.Gauge>> gauges = new ArrayList<>();

    private DaemonServer(ServerSocket serverSocket) {
        this.serverSocket = serverSocket;
    }

    /**
     * Listens on 127.0.0.1 on a free port.
     */
    public static DaemonServer start() throws IOException {
        return start(0);
    }

    /**
     * Listens on 127.0.0.1 on the given port (0: a free one).
     */
    public static DaemonServer start(int port) throws IOException {
        final DaemonServer server = new DaemonServer(new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1")));
        Thread acceptThread = new Thread(server::acceptConnections, "daemon-accept");
        acceptThread.setDaemon(true);
        acceptThread.start();
        return server;
    }

    public String getHost() {
        return serverSocket.getInetAddress().getHostAddress();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public synchronized List<AutomapGS.ConnectionRequest> getConnectionRequests() {
        return new ArrayList<>(connectionRequests);
    }

    public synchronized List<Received<AutomapGS.Point>> getPoints() {
        return new ArrayList<>(points);
    }

    public synchronized List<Received<AutomapGS.Gauge>> getGauges() {
        return new ArrayList<>(gauges);
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
        synchronized (sockets) {
            for (Socket socket : sockets) {
                socket.close();
            }
        }
    }

    private void acceptConnections() {
        while (!serverSocket.isClosed()) {
            try {
                final Socket socket = serverSocket.accept();
                synchronized (sockets) {
                    sockets.add(socket);
                }
                Thread connectionThread = new Thread(() -> serve(socket), "daemon-connection");
                connectionThread.setDaemon(true);
                connectionThread.start();
            } catch (IOException e) {
                // the server socket was closed
            }
        }
    }

    /**
     * Answers the frames of one connection until the client closes it or sends a frame without a valid header.
     */
    private void serve(Socket socket) {
        long glonassId = 0;
        boolean compressed = false;
        boolean zlibRequested = false;
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            while (true) {
                byte[] headerBytes = new byte[7];
                in.readFully(headerBytes);
                Header header = Header.fromByteBuffer(ByteBuffer.wrap(headerBytes).order(ByteOrder.LITTLE_ENDIAN));
                if (!header.isValid()) {
                    return;
                }
                byte[] body = new byte[header.getSize()];
                in.readFully(body);

                boolean ok = false;
                if (CRC16.go(body) == header.getCrc()) {
                    try {
                        AutomapGS.Container container = AutomapGS.Container.parseFrom(compressed ? inflate(body) : body);
                        List<AutomapGS.ConnectionRequest> requests = new ArrayList<>();
                        List<AutomapGS.Point> framePoints = new ArrayList<>();
                        List<AutomapGS.Gauge> frameGauges = new ArrayList<>();
                        for (AutomapGS.Packet packet : container.getPacketsList()) {
                            switch (packet.getType()) {
                                case CONNECTION_REQUEST:
                                    requests.add(AutomapGS.ConnectionRequest.parseFrom(packet.getData()));
                                    break;
                                case POINT:
                                    framePoints.add(AutomapGS.Point.parseFrom(packet.getData()));
                                    break;
                                case GAUGE:
                                    frameGauges.add(AutomapGS.Gauge.parseFrom(packet.getData()));
                                    break;
                                default:
                                    throw new InvalidProtocolBufferException("unexpected packet " + packet.getType());
                            }
                        }
                        for (AutomapGS.ConnectionRequest request : requests) {
                            glonassId = request.getGlonassId();
                            zlibRequested = request.getCompression() == AutomapGS.ConnectionRequest.Compression.ZLIB;
                        }
                        synchronized (this) {
                            connectionRequests.addAll(requests);
                            for (AutomapGS.Point point : framePoints) {
                                points.add(new Received<>(glonassId, point));
                            }
                            for (AutomapGS.Gauge gauge : frameGauges) {
                                gauges.add(new Received<>(glonassId, gauge));
                            }
                        }
                        ok = true;
                    } catch (InvalidProtocolBufferException | DataFormatException e) {
                        ok = false;
                    }
                }
                answer(out, header.getCrc(), ok);
                // the client compresses from the frame after its first acknowledged one
                if (ok && zlibRequested) {
                    compressed = true;
                }
            }
        } catch (EOFException e) {
            // the client closed the connection
        } catch (IOException e) {
            // the connection broke or the server was closed
        } finally {
            synchronized (sockets) {
                sockets.remove(socket);
            }
        }
    }

    private static void answer(OutputStream out, int crc, boolean ok) throws IOException {
        AutomapGS.Response response = AutomapGS.Response.newBuilder()
                .setStatus(ok ? AutomapGS.Response.Status.OK : AutomapGS.Response.Status.ERROR)
                .setCrc(crc)
                .build();
        AutomapGS.Container container = AutomapGS.Container.newBuilder()
                .addPackets(AutomapGS.Packet.newBuilder()
                        .setType(AutomapGS.Packet.Type.RESPONSE)
                        .setData(response.toByteString()))
                .build();
        ByteBuffer frame = new Packet(container.toByteArray()).getBytes();
        out.write(frame.array(), frame.position(), frame.remaining());
        out.flush();
    }

    /**
     * A compressed body: the uncompressed length as 2 little-endian bytes, then the zlib data.
     */
    private static byte[] inflate(byte[] body) throws DataFormatException {
        if (body.length < 2) {
            throw new DataFormatException("compressed body too short");
        }
        int size = ByteBuffer.wrap(body, 0, 2).order(ByteOrder.LITTLE_ENDIAN).getShort() & 0xFFFF;
        Inflater inflater = new Inflater();
        inflater.setInput(Arrays.copyOfRange(body, 2, body.length));
        ByteArrayOutputStream result = new ByteArrayOutputStream(size);
        byte[] buffer = new byte[1024];
        try {
            while (!inflater.finished()) {
                int count = inflater.inflate(buffer);
                if (count == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    throw new DataFormatException("truncated zlib data");
                }
                result.write(buffer, 0, count);
            }
        } finally {
            inflater.end();
        }
        if (result.size() != size) {
            throw new DataFormatException("uncompressed length " + result.size() + " instead of " + size);
        }
        return result.toByteArray();
    }
}
