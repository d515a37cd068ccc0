/*
 * Uploads stored location points and gauge readings to each configured server over a TCP socket,
 * on an AsyncTask background thread. For each SenderSettings row with pending data it connects,
 * sends an uncompressed handshake, and then sends rows in batches of up to MAX_COUNT_PACKETS. Each
 * batch is deleted only after the server acknowledges it with the matching CRC. Locations for all
 * senders go first, then gauge data. The socket, connectionVerified and sentPoints hold state for
 * one task; onPostExecute broadcasts the result and calls the optional listener.
 */
package ru.gs.draralor.tracker.core;

import android.os.AsyncTask;

import com.crashlytics.android.Crashlytics;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.UnresolvedAddressException;
import java.util.List;

import ru.draralor.automapgslibrary.AutomapGS;
import ru.draralor.automapgslibrary.transport.Header;
import ru.draralor.automapgslibrary.transport.Packet;
import ru.gs.draralor.tracker.TrackerManager;
import ru.gs.draralor.tracker.core.receivers.BroadcastsManager;
import ru.gs.draralor.tracker.db.DbDataTransformer;
import ru.gs.draralor.tracker.db.DbManager;
import ru.gs.draralor.tracker.db.entity.GaugeData;
import ru.gs.draralor.tracker.db.entity.SenderSettings;
import ru.gs.draralor.tracker.db.entity.TrackerGlobalLocation;

public class LocationSender extends AsyncTask<Void, Void, Exception> {

    /**
     * The most rows read from the database and packed into one container per round trip.
     */
    private static int MAX_COUNT_PACKETS = 256;
    /**
     * Last task started; isTaskRunning checks it so startSender does not launch a second upload
     * while one runs.
     */
    private static LocationSender senderTask;
    private SocketChannel socketChannel;
    /**
     * Reset on every connect and set by the first acknowledged reply; until then packets go out
     * uncompressed, so the handshake itself never is.
     */
    private boolean connectionVerified = false;
    private boolean compression = true;
    /**
     * Counts acknowledged points for the current sender id only.
     */
    private int sentPoints;
    private LoadFinishListener mLoadFinishListener;

    /**
     * Synchronized so two callers cannot both see no running task and each start one.
     */
    public synchronized static void startSender() {
        if (!isTaskRunning()) {
            senderTask = new LocationSender();
            senderTask.execute();
        }
    }

    public static boolean isTaskRunning() {
        return senderTask != null && senderTask.getStatus().equals(Status.RUNNING);
    }

    /**
     * Skips the isTaskRunning check: it always starts a new task and replaces senderTask.
     */
    public static void startSenderWithCallBack(LoadFinishListener loadFinishListener) {
        senderTask = new LocationSender();
        senderTask.mLoadFinishListener = loadFinishListener;
        senderTask.execute();
    }

    /**
     * Closes any channel left from the previous sender, then connects in blocking mode. It returns
     * true or throws; an unknown host throws UnresolvedAddressException.
     */
    private boolean connect(String url, int port) throws IOException {
        connectionVerified = false;

        if (socketChannel != null && socketChannel.isOpen()) {
            socketChannel.close();
        }
        socketChannel = SocketChannel.open();
        socketChannel.connect(new InetSocketAddress(url, port));
        // getResponse reads through the socket's input stream, so a server that stays silent for
        // 2000 ms raises SocketTimeoutException.
        socketChannel.socket().setSoTimeout(2000);
        socketChannel.configureBlocking(true);
        return true;
    }

    /**
     * Returns false without sending when no channel is connected; otherwise sends one Packet and
     * waits for its acknowledgement.
     */
    private boolean sendPackages(byte[] originBytes) throws IOException {
        boolean result = false;

        if (socketChannel != null && socketChannel.isConnected()) {
            // Compression is used only after the server has confirmed the connection
            boolean needCompress = connectionVerified && compression;
            Packet packet = new Packet(originBytes, needCompress);
            ByteBuffer buf = packet.getBytes();
            // A single write may send only part of the buffer, so it repeats until the whole
            // packet is out.
            while (buf.hasRemaining()) {
                socketChannel.write(buf);
            }
            result = getResponse(packet.getCrc());
        }
        return result;
    }

    /**
     * An invalid header gives false. Otherwise the reply counts as an acknowledgement only when
     * its container holds exactly one RESPONSE packet whose CRC equals sendCrc and whose status is
     * OK; anything else gives false, and a non-RESPONSE type throws from parsePacket. The first
     * success enables compression for later sends.
     */
    private boolean getResponse(int sendCrc) throws IOException {
        InputStream inStream = socketChannel.socket().getInputStream();
        ReadableByteChannel wrappedChannel = Channels.newChannel(inStream);
        Header header = Header.read(wrappedChannel);
        if (header.isValid()) {

            Packet packet = Packet.read(header, wrappedChannel);
            AutomapGS.Container container = packet.getContainer();
            if (container.getPacketsCount() == 1) {
                final AutomapGS.Packet responsePacket = container.getPackets(0);
                final AutomapGS.Response response = (AutomapGS.Response) parsePacket(responsePacket);

                final int responseCrc = response.getCrc();
                if (responseCrc == sendCrc && response.getStatus().equals(AutomapGS.Response.Status.OK)) {
                    if (!connectionVerified)
                        connectionVerified = true;
                    return true;
                }
            }
        } else {
            return false;
        }
        return false;
    }

    /**
     * Decodes the payload as a Response and rejects any other packet type with an IOException
     * naming it.
     */
    private Object parsePacket(AutomapGS.Packet packet)  throws IOException {

        if (!packet.getType().equals(AutomapGS.Packet.Type.RESPONSE)) {
            throw new IOException(String.format("Packet must be RESPONSE but received: %s", packet.getType().toString()));
        } else {
            return AutomapGS.Response.parseFrom(packet.getData());
        }
    }

    /**
     * Handshake sent right after connect: device id, protocol version 1.0 and the compression
     * mode, as one CONNECTION_REQUEST packet in a container.
     */
    private boolean connectionRequest(long glonassId) throws IOException {
        final AutomapGS.Container.Builder container = AutomapGS.Container.newBuilder();
        final AutomapGS.Packet.Builder packet = AutomapGS.Packet.newBuilder();
        final AutomapGS.ConnectionRequest.Builder connectionRequest = AutomapGS.ConnectionRequest.newBuilder();
        connectionRequest.setGlonassId(glonassId);
        connectionRequest.setProtocolVersionMajor(1);
        connectionRequest.setProtocolVersionMinor(0);

        if (compression)
            connectionRequest.setCompression(AutomapGS.ConnectionRequest.Compression.ZLIB);
        else
            connectionRequest.setCompression(AutomapGS.ConnectionRequest.Compression.NO_COMPRESSION);
        packet.setType(AutomapGS.Packet.Type.CONNECTION_REQUEST);
        packet.setData(connectionRequest.build().toByteString());
        container.addPackets(packet);

        return sendPackages(container.build().toByteArray());
    }

    @Override
    protected Exception doInBackground(Void... params) {
        sentPoints = 0;
        Exception returnExc = null;
        List<SenderSettings> setList = DbManager.getDbInstance().senderSettingsDao().getAll();
        // Skips the whole pass when no sender has pending locations.
        if (DbManager.getDbInstance().globalLocationDao().count() != 0) {

            for (SenderSettings set : setList) {
                if (DbManager.getDbInstance().globalLocationDao().count(set.getUniqueId()) != 0) {
                    try {
                        // Being offline or a refused handshake skips this sender and leaves its
                        // rows stored for a later run.
                        if (TrackerManager.isNetworkStateOnline() && connect(set.getDaemonHost(), set.getDaemonPort()) &&
                                connectionRequest(set.getGlonassId())) {
                            while (DbManager.getDbInstance().globalLocationDao().count(set.getUniqueId()) != 0) {          // Пока есть точки для счетчика с таким id
                                // Example: 600 pending rows go out as batches of 256, 256 and 88,
                                // stopping at the first unacknowledged batch. Exactly as many rows
                                // as were sent are deleted, so both DAO calls must order rows the
                                // same way.
                                final List<TrackerGlobalLocation> locationList = DbManager.getDbInstance().globalLocationDao().getFirstNItems(MAX_COUNT_PACKETS, set.getUniqueId());
                                int countOfSelectedItems = 0;
                                final AutomapGS.Container.Builder container = AutomapGS.Container.newBuilder();
                                for (final TrackerGlobalLocation trackerLocation : locationList) {
                                    TrackerManager.saveLogForSender("sendPoint: " + trackerLocation);
                                    container.addPackets(DbDataTransformer.getPointPacket(trackerLocation));
                                    countOfSelectedItems++;
                                }
                                if (sendPackages(container.build().toByteArray())) {
                                    // Only the current sender's points count toward the
                                    // broadcasts.
                                    if (TrackerManager.getCurrentSenderId() != null && set.getUniqueId().equals(TrackerManager.getCurrentSenderId()))
                                        sentPoints = sentPoints + countOfSelectedItems;
                                    DbManager.getDbInstance().globalLocationDao().deleteFirstNItems(countOfSelectedItems, set.getUniqueId());
                                } else
                                    break;

                            }
                            disconnect();
                        }
                    } catch (UnresolvedAddressException | SocketTimeoutException | SocketException err) {
                        disconnect();
                    } catch (Exception e) {
                        // Logged to Crashlytics for every sender, but returned only for the
                        // current one.
                        Crashlytics.getInstance().core.logException(e);
                        disconnect();
                        if (TrackerManager.getCurrentSenderId() != null && TrackerManager.getCurrentSenderId().equals(set.getUniqueId()))
                            returnExc = e;
                    } catch (AssertionError assertionError) {
                        // AssertionError is not an Exception, so it has its own catch and becomes
                        // an IOException naming the host and port.
                        String message = "Exception while connecting: " + set.getDaemonHost() + ":" + Integer.toString(set.getDaemonPort())
                                + ".Exception:" + assertionError.getMessage();
                        disconnect();
                        if (TrackerManager.getCurrentSenderId() != null && TrackerManager.getCurrentSenderId().equals(set.getUniqueId())) {
                            IOException ioException = new IOException(message);
                            returnExc = ioException;
                        }
                    }
                }
            }
        }
        // Repeats the same steps for gauge data after all locations are done; these rows never add
        // to sentPoints.
        if (DbManager.getDbInstance().gaugeDataDao().count() != 0) {
            for (SenderSettings set : setList) {
                if (DbManager.getDbInstance().gaugeDataDao().count(set.getUniqueId()) != 0) {
                    try {
                        if (TrackerManager.isNetworkStateOnline()
                                && connect(set.getDaemonHost(), set.getDaemonPort())
                                && connectionRequest(set.getGlonassId())) {
                            while (DbManager.getDbInstance().gaugeDataDao().count(set.getUniqueId()) != 0) {
                                final List<GaugeData> gaugeDataList = DbManager.getDbInstance().gaugeDataDao().getFirstNItems(MAX_COUNT_PACKETS, set.getUniqueId());
                                int countOfSelectedItems = 0;
                                final AutomapGS.Container.Builder container = AutomapGS.Container.newBuilder();
                                for (final GaugeData item : gaugeDataList) {
                                    container.addPackets(DbDataTransformer.getPacket(item));
                                    countOfSelectedItems++;
                                }

                                if (sendPackages(container.build().toByteArray())) {
                                    DbManager.getDbInstance().gaugeDataDao().deleteFirstNItems(countOfSelectedItems, set.getUniqueId());
                                } else {
                                    break;
                                }
                            }
                            disconnect();
                        }
                    } catch (UnresolvedAddressException | SocketTimeoutException | SocketException socketException) {
                        disconnect();
                    } catch (Exception gaugeDataException) {
                        if (TrackerManager.getCurrentSenderId() != null && TrackerManager.getCurrentSenderId().equals(set.getUniqueId()))
                            returnExc = gaugeDataException;
                        Crashlytics.getInstance().core.logException(gaugeDataException);
                        disconnect();
                    } catch (AssertionError assertionError1) {
                        String message1 = "Exception while connecting: " + set.getDaemonHost() + ":" + Integer.toString(set.getDaemonPort())
                                + ".Exception:" + assertionError1.getMessage();
                        disconnect();
                        if (TrackerManager.getCurrentSenderId() != null && TrackerManager.getCurrentSenderId().equals(set.getUniqueId())) {
                            IOException ioException = new IOException(message1);
                            returnExc = ioException;
                        }
                    }
                }
            }
        }
        return returnExc;
    }


    /**
     * A close failure is only printed and never passed to the caller.
     */
    private void disconnect() {
        try {
            socketChannel.close();
        } catch (IOException ioex) {
            ioex.printStackTrace();
        }
    }

    @Override
    protected void onPostExecute(Exception e) {
        if (e != null) {
            if(TrackerManager.getCurrentSenderId()!=null)
            BroadcastsManager.sendPointsSendingError(sentPoints, DbManager.getDbInstance().globalLocationDao().count(TrackerManager.getCurrentSenderId()));
        } else {
            if (sentPoints != 0) {
                BroadcastsManager.sendPointsSendingSuccess(sentPoints);
            }
        }
        if (mLoadFinishListener != null) {
            mLoadFinishListener.onLoadFinished(e);
            mLoadFinishListener = null;
        }
    }

    /**
     * Receives the task's result: null when no error was recorded for the current sender.
     */
    public interface LoadFinishListener {

        void onLoadFinished(Exception exception);
    }
}
