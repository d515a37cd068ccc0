package ru.gs.draralor.tracker.core.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.content.LocalBroadcastManager;

import ru.gs.draralor.tracker.TrackerManager;
import ru.gs.draralor.tracker.core.enums.PointsSendingStatus;
import ru.gs.draralor.tracker.core.enums.SettingsChangesType;
import ru.gs.geotasks.utils.SystemNetworkChangeReceiver;

/**
 * Класс, отвечающий за отслеживание сообщений, которыми обмениваются все компоненты трекера для
 * своей работы. Внешним слушателям результатов работы трекера (коллбэки) они передаются уже из самого класса. Ничего делать или вызывать внешнему
 * слушателю не надо
 */

public class BroadcastsManager {
    //Контекст, в котором регистрируются broadcast-ресиверы
    private Context context;

    /**
     * Здесь все используемые receiver'ы. Мы их создаем в set-методах класса и registerReceiver'им при
     * subscribeAll()
     */
    private ActivityRecognitionDecisionReceiver activityRecognitionDecisionReceiver;
    /**
     * Each receiver field stays null until its setter is called; subscribeAll and unSubscribeAll
     * skip null fields, so only the receivers that were set get registered.
     */
    private GeoFencesEventsReceiver geoFencesEventsReceiver;
    private LocationsCollectionSettingsUpdateReceiver settingsUpdateReceiver;
    private SystemNetworkChangeReceiver.NetworkChangesReceiver networkChangeReceiver;
    private PointSendingProcessReceiver pointSendingProcessReceiver;
    private PlacesUpdateReceiver placesUpdateReceiver;
    private LocationProvidersStateListener locationProvidersStateListener;

    /**
     * Construction goes only through create(), so every instance keeps the context used for
     * registering and unregistering receivers.
     */
    private BroadcastsManager(Context context) {
        this.context = context;
    }

    /**
     * Создает экзмепляр BroadcastsManager.
     *
     * @param context контекст, в котором работает наш broadcastsManager
     * @return BroadcastsManager
     */
    public static BroadcastsManager create(Context context){
        return new BroadcastsManager(context);
    }

    //Методы, через которые можно передать информацию по всем трекерным broadcast'ам.

    /**
     * Рассылает информацию о текущем действии на телефоне, полученную от ARServices
     *
     * @param activityValue int - значение в формате DetectedActivity.
     */
    public static void sendActivityRecognitionValue(int activityValue){
        // The action string must match the IntentFilter in subscribeAll exactly, or
        // ActivityRecognitionDecisionReceiver never fires.
        Intent intentForSend = new Intent("ACTIVITY_RECOGNITION_BROADCAST_KEY");
        intentForSend.putExtra("ACTIVITY_RECOGNITION_VALUE_KEY", activityValue);
        // The send methods are static and use TrackerManager.getContext() instead of an instance
        // context, so they can be called before any BroadcastsManager exists.
        LocalBroadcastManager.getInstance(TrackerManager.getContext()).sendBroadcast(intentForSend);
    }


    /**
     * Рассылает информации о входе/выходе из geoFence
     *
     * @param geoFenceId           id geoFence, с которыми произошло событие. Если событие произошло
     *                             внутри общего geoFence, обьеденящего все stationary, то это id = 0
     * @param isThisEnterToGeoFence true - вход|false - выход
     * @param triggeredLocation location (может быть null), в котором произошло событие
     */

    public static void sendGeoFenceEvent(long geoFenceId, boolean isThisEnterToGeoFence, Location triggeredLocation){
        Intent intentForSend = new Intent("GEOFENCE_EVENTS_BROADCAST_KEY");
        intentForSend.putExtra("GEOFENCE_ID", geoFenceId);
        intentForSend.putExtra("TRACKER_ENTER_IN_GEOFENCE", isThisEnterToGeoFence);
        // The location extra is left out when null; the receiver then reads null from
        // getParcelableExtra, so listeners must handle a null location.
        if(triggeredLocation != null)
            intentForSend.putExtra("GEOFENCE_TRIGGERED_LOCATION", triggeredLocation);
        LocalBroadcastManager.getInstance(TrackerManager.getContext()).sendBroadcast(intentForSend);
    }

    /**
     * Рассылает сообщения об изменении настроек сбора локаций
     * <p>
     * 1. Изменение доступности GPS-локейшн провайдера.
     * 2. Изменение настройки, отвечающей за поргирование statuionary-состояния.
     * 3. Изменение настройки, отвечающей за использование ActivityRecognition.
     * 4. Изменение периода времени, по истечение которого данные с локации отправляются на сервер.
     * 5. Изменение интервала запроса обновлений местоположения от локейшн-сервисов.
     * <p>
     * Для каждого случая происходит рассылка своего broadcast'a.
     */

    public static void sendProviderUpdateEvent(){
        // All settings events share one action and differ only in the SettingsChangesType extra; a
        // new type needs a matching case in LocationsCollectionSettingsUpdateReceiver, or it is
        // logged and then dropped.
        Intent intentForSend = new Intent("SETTINGS_UPDATE_BROADCAST_KEY");
        intentForSend.putExtra("SETTINGS_UPDATE_TYPE_KEY", SettingsChangesType.PROVIDER);
        LocalBroadcastManager.getInstance(TrackerManager.getContext()).sendBroadcast(intentForSend);
    }

    public static void sendGeoFenceUsingUpdateEvent(){
        Intent intentForSend = new Intent("SETTINGS_UPDATE_BROADCAST_KEY");
        intentForSend.putExtra("SETTINGS_UPDATE_TYPE_KEY", SettingsChangesType.GEOFENCE_USING);
        LocalBroadcastManager.getInstance(TrackerManager.getContext()).sendBroadcast(intentForSend);
    }

    public static void sendPlacesForSleepUsingUpdateEvent(){
        Intent intentForSend = new Intent("SETTINGS_UPDATE_BROADCAST_KEY");
        intentForSend.putExtra("SETTINGS_UPDATE_TYPE_KEY", SettingsChangesType.PLACES_FOR_SLEEP_USING);
        LocalBroadcastManager.getInstance(TrackerManager.getContext()).sendBroadcast(intentForSend);
    }

    public static void sendArUsingUpdateEvent(){
        Intent intentForSend = new Intent("SETTINGS_UPDATE_BROADCAST_KEY");
        intentForSend.putExtra("SETTINGS_UPDATE_TYPE_KEY", SettingsChangesType.ACTIVITY_RECOGNITION_USING);
        LocalBroadcastManager.getInstance(TrackerManager.getContext()).sendBroadcast(intentForSend);

    }

    public static void sendSendingIntervalUpdateEvent(){
        Intent intentForSend = new Intent("SETTINGS_UPDATE_BROADCAST_KEY");
        intentForSend.putExtra("SETTINGS_UPDATE_TYPE_KEY", SettingsChangesType.LOCATION_SENDING_INTERVAL);
        LocalBroadcastManager.getInstance(TrackerManager.getContext()).sendBroadcast(intentForSend);

    }

    public static void sendStillToSleepThresholdUpdateEvent(){
        Intent intentForSend = new Intent("SETTINGS_UPDATE_BROADCAST_KEY");
        intentForSend.putExtra("SETTINGS_UPDATE_TYPE_KEY", SettingsChangesType.STILL_TO_SLEEP_THRESHOLD);
        LocalBroadcastManager.getInstance(TrackerManager.getContext()).sendBroadcast(intentForSend);

    }

    public static void sendInPlaceAreaToSleepThresholdUpdateEvent(){
        Intent intentForSend = new Intent("SETTINGS_UPDATE_BROADCAST_KEY");
        intentForSend.putExtra("SETTINGS_UPDATE_TYPE_KEY", SettingsChangesType.IN_PLACE_AREA_TO_SLEEP_THRESHOLD);
        LocalBroadcastManager.getInstance(TrackerManager.getContext()).sendBroadcast(intentForSend);

    }

    public static void sendMaxAccuracyErrorUpdateEvent(){
        Intent intentForSend = new Intent("SETTINGS_UPDATE_BROADCAST_KEY");
        intentForSend.putExtra("SETTINGS_UPDATE_TYPE_KEY", SettingsChangesType.MAX_ACCURACY_ERROR);
        LocalBroadcastManager.getInstance(TrackerManager.getContext()).sendBroadcast(intentForSend);

    }

    public static void sendMaxPlaceRadiusUpdateEvent(){
        Intent intentForSend = new Intent("SETTINGS_UPDATE_BROADCAST_KEY");
        intentForSend.putExtra("SETTINGS_UPDATE_TYPE_KEY", SettingsChangesType.MAX_PLACE_RADIUS_FOR_GEOFENCE);
        LocalBroadcastManager.getInstance(TrackerManager.getContext()).sendBroadcast(intentForSend);
    }

    public static void sendUpdateActivitySettingsEvent(){
        Intent intentForSend = new Intent("SETTINGS_UPDATE_BROADCAST_KEY");
        intentForSend.putExtra("SETTINGS_UPDATE_TYPE_KEY", SettingsChangesType.LOCATION_UPDATES_INTERVAL);
        LocalBroadcastManager.getInstance(TrackerManager.getContext()).sendBroadcast(intentForSend);
    }

    //Цепочка из 3-х сообщений о процессе отсылки точек/ошибке.

    public static void sendPointsSendingError(long sentCount, long remainingCount){
        Intent intent = new Intent("POINTS_SENDING_PROCESS_BROADCAST_KEY");
        intent.putExtra("PROCESS_STATUS", PointsSendingStatus.POINT_PROCESSING_FINISHED_WITH_ERROR);
        //Получатель читает счетчики как int
        intent.putExtra("SENT_COUNT", (int) sentCount);
        intent.putExtra("REMAINING_COUNT", (int) remainingCount);
        LocalBroadcastManager.getInstance(TrackerManager.getContext()).sendBroadcast(intent);
    }

    /**
     * REMAINING_COUNT is not set here, so listeners get 0 for pointsNotSended on success.
     */
    public static void sendPointsSendingSuccess(int sentCount){
        Intent intent = new Intent("POINTS_SENDING_PROCESS_BROADCAST_KEY");
        intent.putExtra("PROCESS_STATUS", PointsSendingStatus.POINT_SENT_SUCCESSFULLY);
        intent.putExtra("SENT_COUNT", sentCount);
        LocalBroadcastManager.getInstance(TrackerManager.getContext()).sendBroadcast(intent);
    }

    /**
     * No counters are set here, so both counts reach the callback as 0.
     */
    public static void sendPointJustSaved(){
        Intent intent = new Intent("POINTS_SENDING_PROCESS_BROADCAST_KEY");
        intent.putExtra("PROCESS_STATUS", PointsSendingStatus.POINT_NOT_SENT_BUT_SAVED);
        LocalBroadcastManager.getInstance(TrackerManager.getContext()).sendBroadcast(intent);
    }

    public static void sendUpdatePlacesEvent(){
        // This intent carries no extras; listeners must reload the list of places themselves.
        Intent intentForSend = new Intent("PLACES_UPDATE_BROADCAST_KEY");
        LocalBroadcastManager.getInstance(TrackerManager.getContext()).sendBroadcast(intentForSend);
    }

    ///////////CALLBACKES//////////

    /**
     * Получение информации о текущем действии (на какой активности мы находимся: Not_moving, In_vehicle,
     * On_bicycle, Walking, On_foot)
     */
    public interface ActivityRecognitionUpdateCallback {
        /**
         * Callback для получения события об update активности.
         *
         * @param activityValue int - значение в формате DetectedActivity.
         */
        void onActivityUpdate(int activityValue);
    }

    /**
     * Получить информацию о событиях входа/выхода из геофенсов.
     */
    public interface GeoFencesEventCallback {

        /**
         * Calback для получения событий состояния геофенсов
         *
         * @param geoFenceId            - id сработавшего geoFence. (Если event произошел с зоной для usePlaces, то
         *                              данное значение будет 0)
         * @param isThisEnterToGeoFence - оказались ли мы в зоне геофенса или покинули его
         */
        void onGeoFenceEventReceived(long geoFenceId, boolean isThisEnterToGeoFence, Location location);
    }

    /**
     * Интерфейс для внутреннего отслеживания сообщений об изменении всех настроек, прямо или косвенно
     * влияющих на сбор локаций и используемых местах.
     */

    public interface TrackingSettingsUpdateCallback {

        /**
         * Вызывается при изменении доступности локационных провайдеров
         */
        void onLocationProviderUpdate();

        /**
         * Вызывается при изменении настройки, отвечающей за использование geoFences для перехода в сон
         */
        void onUseGeoFenceForSleepChange();

        /**
         * Вызывается при изменении настройки использования ActivityRecognition
         */
        void onUseActivityRecognitionChange();

        /**
         * Вызывается при изменении настройки, отвечающей за использование
         * работы с местами (в частности geoFence'ами)
         */
        void onUsePlacesForSleepChange();

        /**
         * Вызывается при изменении частоты отправки локейшнов на сервер.
         */
        void onLocationSendingIntervalUpdate();

        /**
         * Вызывается при изменении частоты запроса местоположения от LocationProviders
         */
        void onLocationUpdatesIntervalChange();

        /**
         * Вызывается при изменении периода нахождения на одном месте для считывания локации
         * stationary.
         */
        void onStillToSleepThresholdChange();

        /**
         * Вызывается при изменении периода, в рамках которого все локации должны входить в
         * радиус вокруг некоторой точки для ее считывания как stationary.
         */
        void onInPlaceAreaToSleepThresholdChange();

        /**
         * Вызывается при изменении максимального радиуса места для geoFence.
         */
        void onMaxPlaceRadiusForGeoFenceChange();

        /**
         * Вызывается при изменении максимально допустимой погрешности локеций, при которой мы еще
         * считаем что данные локация соответствуют фактическому местоположновнию.
         */
        void onMaxAccuracyErrorChange();
    }

    /**
     * Колбэк, предоставляющтй информацию о работе цепочки сохранения-отправки поинтов на сервер.
     */
    public interface PointsSendingProcessCallback{
        /**
         * Колбэк, предоставляющтй информацию о работе цепочки сохранения-отправки поинтов на сервер.
         * @param pointsSendingStatus текущий статус работы сохранения-отправки
         * @param pointsSavedAtThisStep сколько поинтов сохранено/отправлено в ходе данной цепочке.
         * @param pointsNotSended сколько поинтов еще в локальной базе и не отправлено
         */
        void onPointSendingEventReceived(PointsSendingStatus pointsSendingStatus, int pointsSavedAtThisStep, int pointsNotSended);
    }

    /**
     * Колбэк, информирующий os изменнении списка мест.
     */
    public interface PlacesUpdateCallback{
        /**
         * Колбэк, информирующий os изменнении списка мест.
         */
        void onPlacesUpdated();
    }



////////////////////Функции для регистрации всех нужных нам типов Receiver'ов

    public BroadcastsManager setActivityRecognitionDecisionReceiver(ActivityRecognitionUpdateCallback activityRecognitionUpdateCallback) {
        // Calling a setter again replaces the receiver; if this happens after subscribeAll, the
        // old instance stays registered, and unSubscribeAll only removes the new one.
        activityRecognitionDecisionReceiver = new ActivityRecognitionDecisionReceiver(activityRecognitionUpdateCallback);
        return this;
    }

    public BroadcastsManager setGeoFencesEventsReceiver(GeoFencesEventCallback geoFencesEventCallback) {
        this.geoFencesEventsReceiver = new GeoFencesEventsReceiver(geoFencesEventCallback);
        return this;
    }

    public BroadcastsManager setSettingsUpdateReceiver(TrackingSettingsUpdateCallback trackingSettingsUpdateCallback) {
        settingsUpdateReceiver = new LocationsCollectionSettingsUpdateReceiver(trackingSettingsUpdateCallback);
        return this;
    }

    public BroadcastsManager setNetworkChangeReceiver(SystemNetworkChangeReceiver.NetworkChangesReceiver.NetworkChangeReceiverCallback networkChangeReceiverCallback) {
       // This receiver registers itself through register(context) rather than
       // LocalBroadcastManager, so it can get system network broadcasts.
       networkChangeReceiver = new SystemNetworkChangeReceiver.NetworkChangesReceiver(networkChangeReceiverCallback);
        return this;
    }

    public BroadcastsManager setPointSendingProcessReceiver(PointsSendingProcessCallback pointsSendingProcessCallback) {
        pointSendingProcessReceiver = new PointSendingProcessReceiver(pointsSendingProcessCallback);
        return this;
    }
    public BroadcastsManager setPlacesDataChangedReceiver(PlacesUpdateCallback placesUpdateSourceCallback) {
        placesUpdateReceiver = new PlacesUpdateReceiver(placesUpdateSourceCallback);
        return this;
    }

    /**
     * LocationProvidersStateListener queries the LocationManager in its constructor, so
     * locationManager must be non-null here.
     */
    public BroadcastsManager setLocationProvidersStateListener(LocationManager locationManager, LocationProvidersStateListener.LocationProviderListenerCallback locationProviderListenerCallback){
        this.locationProvidersStateListener = new LocationProvidersStateListener(locationManager, locationProviderListenerCallback);
        return this;
    }


    //Методы для включения/отключения всех receiver'ов разом

    public void subscribeAll(){
        // The filter actions here must match the strings used by the static send methods above.
        if (activityRecognitionDecisionReceiver!=null)
        LocalBroadcastManager.getInstance(context).registerReceiver(activityRecognitionDecisionReceiver,
                new IntentFilter("ACTIVITY_RECOGNITION_BROADCAST_KEY"));
        if (geoFencesEventsReceiver!=null)
        LocalBroadcastManager.getInstance(context).registerReceiver(geoFencesEventsReceiver,
                new IntentFilter("GEOFENCE_EVENTS_BROADCAST_KEY"));
        if (settingsUpdateReceiver!=null)
        LocalBroadcastManager.getInstance(context).registerReceiver(settingsUpdateReceiver,
                new IntentFilter("SETTINGS_UPDATE_BROADCAST_KEY"));
        if (networkChangeReceiver!=null)
        networkChangeReceiver.register(context);
        if (pointSendingProcessReceiver!=null)
        LocalBroadcastManager.getInstance(context).registerReceiver(pointSendingProcessReceiver,
                new IntentFilter("POINTS_SENDING_PROCESS_BROADCAST_KEY"));
        if (placesUpdateReceiver!=null)
        LocalBroadcastManager.getInstance(context).registerReceiver(placesUpdateReceiver,
                    new IntentFilter("PLACES_UPDATE_BROADCAST_KEY"));
        // connect() requests updates from the location providers; the @SuppressLint on it hides
        // the missing-permission check.
        if(locationProvidersStateListener!=null)
        locationProvidersStateListener.connect();
    }

    /**
     * This must run on the same manager that called subscribeAll; LocalBroadcastManager ignores a
     * receiver that was never registered.
     */
    public void unSubscribeAll(){
        if (activityRecognitionDecisionReceiver!=null)
        LocalBroadcastManager.getInstance(context).unregisterReceiver(activityRecognitionDecisionReceiver);
        if (geoFencesEventsReceiver!=null)
        LocalBroadcastManager.getInstance(context).unregisterReceiver(geoFencesEventsReceiver);
        if (settingsUpdateReceiver!=null)
        LocalBroadcastManager.getInstance(context).unregisterReceiver(settingsUpdateReceiver);
        if (networkChangeReceiver!=null)
        networkChangeReceiver.unregister(context);
        if (pointSendingProcessReceiver!=null)
        LocalBroadcastManager.getInstance(context).unregisterReceiver(pointSendingProcessReceiver);
        if (placesUpdateReceiver!=null)
            LocalBroadcastManager.getInstance(context).unregisterReceiver(placesUpdateReceiver);
        if(locationProvidersStateListener!=null)
            locationProvidersStateListener.disconnect();
    }


    ////////////////BROADCASTRECEIVERS/////////////////

    private static class ActivityRecognitionDecisionReceiver extends BroadcastReceiver {
        ActivityRecognitionUpdateCallback mCallback;

        public ActivityRecognitionDecisionReceiver(ActivityRecognitionUpdateCallback activityRecognitionUpdateCallback) {
            mCallback = activityRecognitionUpdateCallback;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // If the extra is missing, 0 is passed as the activity value.
            if(mCallback != null)
                mCallback.onActivityUpdate(intent.getIntExtra("ACTIVITY_RECOGNITION_VALUE_KEY", 0));
        }

    }

    private static class GeoFencesEventsReceiver extends BroadcastReceiver{
        GeoFencesEventCallback mCallback;

        public GeoFencesEventsReceiver(GeoFencesEventCallback geoFencesEventCallback) {
            mCallback = geoFencesEventCallback;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if(mCallback != null){
                // A missing id gives -1, which is different from id 0, the shared geofence for
                // stationary points.
                long id = intent.getLongExtra("GEOFENCE_ID", -1);
                boolean enter = intent.getBooleanExtra("TRACKER_ENTER_IN_GEOFENCE", false);
                Location triggeredLocation = intent.getParcelableExtra("GEOFENCE_TRIGGERED_LOCATION");
                // The log prints "for AR" instead of id 0; note that it logs the exit flag, which
                // is the opposite of enter.
                TrackerManager.saveLogForSender("Событие по geoFence, id = " + (id!=0?id:"for AR") + ", exit = " + !enter);
                mCallback.onGeoFenceEventReceived(id, enter, triggeredLocation);
            }
        }
    }

    private static class LocationsCollectionSettingsUpdateReceiver extends BroadcastReceiver{
        TrackingSettingsUpdateCallback mCallback;

        public LocationsCollectionSettingsUpdateReceiver(TrackingSettingsUpdateCallback trackingSettingsUpdateCallback) {
            mCallback = trackingSettingsUpdateCallback;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // An intent without a type is ignored, so no callback fires for it.
            if(mCallback != null && intent.getSerializableExtra("SETTINGS_UPDATE_TYPE_KEY") != null) {
                TrackerManager.saveLogForSender("Изменение настроек (во время работы сервиса!), тип настроек = " +
                        ((SettingsChangesType) intent.getSerializableExtra("SETTINGS_UPDATE_TYPE_KEY")).name());
                // The extra is read again for the switch; values with no case, if any, fall
                // through silently.
                switch ((SettingsChangesType) intent.getSerializableExtra("SETTINGS_UPDATE_TYPE_KEY")) {
                    case PROVIDER:
                        mCallback.onLocationProviderUpdate();
                        break;
                    case ACTIVITY_RECOGNITION_USING:
                        mCallback.onUseActivityRecognitionChange();
                        break;
                    case GEOFENCE_USING:
                        mCallback.onUseGeoFenceForSleepChange();
                        break;
                    case IN_PLACE_AREA_TO_SLEEP_THRESHOLD:
                        mCallback.onInPlaceAreaToSleepThresholdChange();
                        break;
                    case LOCATION_SENDING_INTERVAL:
                        mCallback.onLocationSendingIntervalUpdate();
                        break;
                    case LOCATION_UPDATES_INTERVAL:
                        mCallback.onLocationUpdatesIntervalChange();
                        break;
                    case MAX_ACCURACY_ERROR:
                        mCallback.onMaxAccuracyErrorChange();
                        break;
                    case MAX_PLACE_RADIUS_FOR_GEOFENCE:
                        mCallback.onMaxPlaceRadiusForGeoFenceChange();
                        break;
                    case STILL_TO_SLEEP_THRESHOLD:
                        mCallback.onStillToSleepThresholdChange();
                        break;
                    case PLACES_FOR_SLEEP_USING:
                        mCallback.onUsePlacesForSleepChange();
                        break;
                }
            }
        }
    }

    private static class PointSendingProcessReceiver extends BroadcastReceiver{
        PointsSendingProcessCallback mCallback;

        public PointSendingProcessReceiver(PointsSendingProcessCallback pointsSendingProcessCallback) {
            mCallback = pointsSendingProcessCallback;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // The status can be null if the extra is missing, and missing counts arrive as 0.
            if (mCallback!=null)
                mCallback.onPointSendingEventReceived((PointsSendingStatus) intent.getSerializableExtra("PROCESS_STATUS"),
                        intent.getIntExtra("SENT_COUNT", 0),
                        intent.getIntExtra("REMAINING_COUNT", 0));
        }
    }

    /**
     * Unlike the other receivers this is an inner class, not a static one, so it holds a reference
     * to its BroadcastsManager.
     */
    private class PlacesUpdateReceiver extends BroadcastReceiver{
        PlacesUpdateCallback mCallback;

        public PlacesUpdateReceiver(PlacesUpdateCallback placesUpdateSourceCallback) {
            mCallback = placesUpdateSourceCallback;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if(mCallback!=null){
                TrackerManager.saveLogForSender("Изменение списка мест (во время работы сервиса!)");
                mCallback.onPlacesUpdated();
            }
        }
    }
}
