/*
 * Forwards system network-change broadcasts to in-app listeners through LocalBroadcastManager as a
 * NETWORK_CHANGED intent, but only while MyApp has an account. A screen creates a
 * NetworkChangesReceiver with a callback and registers it with a Context. It must unregister that
 * same instance, since the local manager holds the receiver until then.
 */
package ru.gs.geotasks.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import ru.gs.geotasks.MyApp;

public class SystemNetworkChangeReceiver extends BroadcastReceiver {

    public static final String NETWORK_CHANGED = "network_changed";

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // With no account, the change is dropped rather than queued, so nothing reaches in-app
        // receivers.
        if (MyApp.getAccount() != null) {
            Intent broadcastIntent = new Intent(NETWORK_CHANGED);
            LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
        }
    }

    public static class NetworkChangesReceiver extends BroadcastReceiver {
        NetworkChangeReceiverCallback callback;
        public NetworkChangesReceiver(NetworkChangeReceiverCallback callback) {
            this.callback = callback;
        }

        public void register(Context context){
            LocalBroadcastManager.getInstance(context).registerReceiver(this, new IntentFilter(NETWORK_CHANGED));
        }

        public void unregister(Context context){
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // The callback must be non-null; it runs for every NETWORK_CHANGED broadcast received
            // while registered.
            callback.networkStateChanged();
        }

        public interface NetworkChangeReceiverCallback {
            void networkStateChanged();
        }
    }
}
