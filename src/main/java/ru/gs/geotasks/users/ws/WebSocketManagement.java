/*
 * Keeps one WebSocket connection to the server's WS endpoint, tells the server which user ids to
 * observe and hands user update messages to a listener. connect() builds a new socket on a
 * background thread. When SocketListener.onConnected fires, it sends the current id list and
 * starts a timer that resends the list every PING_INTERVAL ms. setUserIds sends at once when the
 * socket is open; otherwise the next onConnected sends it. Reconnects start from three places:
 * network change callbacks, onError and onConnectError. disconnect() closes the socket and stops
 * the timer.
 */
package ru.gs.geotasks.users.ws;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketState;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import ru.gs.geotasks.MyApp;
import ru.gs.geotasks.rest.ServerFactory;
import ru.gs.geotasks.utils.SystemNetworkChangeReceiver;

public class WebSocketManagement implements SystemNetworkChangeReceiver.NetworkChangesReceiver.NetworkChangeReceiverCallback {
    private final static String KEY_USERS_UPDATE = "USERS_UPDATES";
    /**
     * Milliseconds, so the id list is resent every 20 s, with the first resend 20 s after
     * connecting.
     */
    private final static long PING_INTERVAL = 20000;
    private final String mServerUrl;
    private WebSocket mWebSocket;
    private WebSocketFactory mWebSocketFactory;
    /**
     * Ids sent on each connect and timer tick; sendUserIdsList never sends an empty list.
     */
    private List<Long> mUserIds = new LinkedList<>();
    private OnPointDeliveryListener mOnPointDeliveryListener;
    private Timer mTimer;

    public WebSocketManagement(OnPointDeliveryListener onPointDeliveryListener) {
        this.mOnPointDeliveryListener = onPointDeliveryListener;
        this.mWebSocketFactory = new WebSocketFactory();
        mWebSocketFactory.setConnectionTimeout(0);
        // The account token is read once here and put in the query string; mServerUrl is final, so
        // a token changed later is not picked up by this instance.
        mServerUrl = String.format("%s?token=%s", ServerFactory.getWsUrl(), MyApp.getAccount().token);
    }

    public void connect(){
        // Runs off the caller's thread because WebSocket.connect() blocks until the handshake
        // ends. Each call replaces mWebSocket with a freshly created socket.
        new Thread(() -> {
            try {
                mWebSocket = mWebSocketFactory.createSocket(mServerUrl);
                // The listener has to be attached before connect() so that onConnected and
                // onConnectError reach it.
                mWebSocket.addListener(new SocketListener());
                mWebSocket.connect();
            } catch (WebSocketException e) {
                log("WebSocketException" + e.toString());
            } catch (IOException e) {
                log("IOException" + e.toString());
            }
        }).start();
    }

    private void startTimerToPing() {
        // Cancelling the previous timer leaves only one ticking timer after a reconnect. A
        // cancelled Timer cannot be scheduled again, so a new instance is made.
        if(mTimer != null) {
            mTimer.cancel();
        }
        mTimer = new Timer();
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                log("Ping timer");
                sendUserIdsList();
            }
        }, PING_INTERVAL, PING_INTERVAL);
    }

    public void disconnect() {
        if (mWebSocket == null) {
            log("disconnect, mWebSocket = null");
        } else {
            log("disconnect");
            mWebSocket.disconnect();
        }
        // Stops the periodic resend; without this the timer thread would keep calling
        // sendUserIdsList.
        if(mTimer != null) {
            mTimer.cancel();
        }
    }

    public static void log(String message) {
        Log.d("WS_DEBUG", message);
    }

    /**
     * The list is stored by reference, not copied.
     */
    public void setUserIds(List<Long> userIds) {
        this.mUserIds = userIds;
        if (mWebSocket != null) {
            // Only an OPEN socket gets the list now; in any other state the list waits for
            // onConnected.
            if(mWebSocket.getState().equals(WebSocketState.OPEN)) {
                sendUserIdsList();
            }
        }
    }

    @Override
    public void networkStateChanged() {
        // Reconnects only when online and the socket is absent, CLOSED or CREATED; CONNECTING,
        // OPEN and CLOSING sockets are left alone.
        if (MyApp.getInstance().isNetworkStateOnline()) {
            if(mWebSocket == null) {
                log("networkStateChanged, mWebSocket = null");
                connect();
            } else if(mWebSocket.getState().equals(WebSocketState.CLOSED) ||
                        mWebSocket.getState().equals(WebSocketState.CREATED))
            {
                log("networkStateChanged, mWebSocket.getState() = " + mWebSocket.getState());
                connect();
            }
        }
    }

    private void sendUserIdsList() {
        // Does nothing unless the socket is open.
        if (mWebSocket != null && mWebSocket.isOpen()) {
            // The non-empty check matters because WsConnectData.toString() returns null for an
            // empty list.
            if (!mUserIds.isEmpty()) {
                WsConnectData wsConnectData = new WsConnectData(mUserIds);
                mWebSocket.sendText(wsConnectData.toString());
                log("sendUserIdsList " + wsConnectData.toString());
            } else {
                log("didn't send user ids list, cause mUserIds is empty");
            }
        }
    }

    class SocketListener extends WebSocketAdapter {

        @Override
        public void onConnected(WebSocket websocket, Map<String, List<String>> headers) throws Exception {
            log("onConnected");
            sendUserIdsList();
            startTimerToPing();
        }

        @Override
        public void onTextMessage(WebSocket websocket, String text) throws Exception {
            log("onTextMessage " + text);
            Gson gson = new Gson();
            try {
                // Only messages whose message field equals USERS_UPDATES reach the listener;
                // malformed JSON is logged and dropped.
                WsUpdateData wsUpdateData = gson.fromJson(text, WsUpdateData.class);
                if(wsUpdateData.getMessage().equals(KEY_USERS_UPDATE)) {
                    mOnPointDeliveryListener.OnPointDelivery(wsUpdateData);
                }
            } catch (JsonSyntaxException e) {
                log("parse message" + e.toString());
            }
        }

        @Override
        public void onError(WebSocket websocket, WebSocketException cause) throws Exception {
            log("onUserDataUpdateError " + cause.toString());
            // A new connection starts only when the socket is neither CONNECTING nor OPEN, so an
            // error on a live connection does not open a second one.
            if(!mWebSocket.getState().equals(WebSocketState.CONNECTING) &&
                    !mWebSocket.getState().equals(WebSocketState.OPEN))
            {
                connect();
            }
        }

        @Override
        public void onConnectError(WebSocket websocket, WebSocketException exception) throws Exception {
            log("onConnectError " + exception.toString() + "mWebSocket.getState() = " + websocket.getState());
            // Retries at once, with no delay, while the device reports being online; each failed
            // attempt brings execution back here.
            if(MyApp.getInstance().isNetworkStateOnline()) {
                log("onUserDataUpdateError, connect again");
                connect();
            }
        }
    }

    public interface OnPointDeliveryListener {
        void OnPointDelivery(WsUpdateData wsUpdateData);
    }
}
