/*
 * A broadcast receiver whose onReceive returns at once, taking no action on any intent.
 */
package ru.gs.geotasks.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class DeviceBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
