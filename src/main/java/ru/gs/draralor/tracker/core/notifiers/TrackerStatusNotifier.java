/*
 * Sends local broadcasts about tracker events. Each one is an Intent with the action "tracker"
 * that carries a single extra, and the extra's key names the event. Receivers register for that
 * action and tell events apart by which extra is present. The broadcast manager is taken from
 * TrackerManager's context, so that context must be available before any of these methods is
 * called.
 */
package ru.gs.draralor.tracker.core.notifiers;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import ru.gs.draralor.tracker.TrackerManager;

// Класс, рассылающий локальные broadcast-сообщения о событиях трекера
public class TrackerStatusNotifier {

    // Трекер начал отслеживание местоположения
    public static void sendTrackingStart() {
        Intent intent = new Intent("tracker");
        intent.putExtra("tracker_start_command", true);
        LocalBroadcastManager.getInstance(TrackerManager.getContext()).sendBroadcast(intent);
    }

    // Трекер закончил отслеживание местоположения
    public static void sendTrackingStop() {
        Intent intent = new Intent("tracker");
        intent.putExtra("tracker_stop_command", true);
        LocalBroadcastManager.getInstance(TrackerManager.getContext()).sendBroadcast(intent);
    }

    // Трекер попытался отправить точку
    public static void sendPointWasSent(boolean pointSentSuccessfully) {
        // Unlike the other three events, this extra's value carries the outcome, so a receiver
        // must read the boolean and not only check that the key exists.
        Intent intent = new Intent("tracker");
        intent.putExtra("tracker_point_sent_successfully", pointSentSuccessfully);
        LocalBroadcastManager.getInstance(TrackerManager.getContext()).sendBroadcast(intent);
    }

    // Сигнал о том, что надо перечитать состояние геолокационных провайдеров
    public static void sendProviderStatusChanged() {
        Intent intent = new Intent("tracker");
        intent.putExtra("tracker_providers_status_changed", true);
        LocalBroadcastManager.getInstance(TrackerManager.getContext()).sendBroadcast(intent);
    }

}
