/*
 * Static helpers that send local broadcasts about menu label updates and circle changes.
 * updateLabelData saves the text to default preferences under its key before broadcasting, so a
 * receiver that reads preferences sees the new value.
 */
package ru.gs.geotasks.nav.list;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import ru.gs.geotasks.MyApp;

public class MenuNotifier {

    public static final String LABEL_NOTIFIER = "label_notifier";
    public static final String FRAGMENT_NOTIFIER = "FRAGMENT_NOTIFIER";
    public static final String LABEL_KEY = "label_key";
    public static final String LABEL_TEXT= "label_text";
    public static final String CIRCLE = "JCircle";
    public static final String UPDATE_KEY = "UPDATE_KEY";
    public static final String UPDATE_VALUE = "UPDATE_VALUE";

    public static void updateLabelData(String key, String message) {
        saveLabelTextAndKey(key, message);
        Intent intent = new Intent(LABEL_NOTIFIER);
        intent.putExtra(LABEL_KEY, key);
        intent.putExtra(LABEL_TEXT, message);
        LocalBroadcastManager.getInstance(MyApp.context).sendBroadcast(intent);
    }

    /**
     * Sends on FRAGMENT_NOTIFIER with UPDATE_KEY set to CIRCLE and the new circle id as a long
     * UPDATE_VALUE extra.
     */
    public static void sendNotificationAboutCircle(long newCircleId) {
        Intent intent = new Intent(FRAGMENT_NOTIFIER);
        intent.putExtra(UPDATE_KEY, CIRCLE);
        intent.putExtra(UPDATE_VALUE, newCircleId);
        LocalBroadcastManager.getInstance(MyApp.context).sendBroadcast(intent);
    }

    public static void saveLabelTextAndKey(String key, String message) {
        // String.valueOf stores a null message as "null", and commit writes synchronously.
        MyApp.getInstance().getDefaultPreferences().edit().putString(key, String.valueOf(message)).commit();
    }

}
