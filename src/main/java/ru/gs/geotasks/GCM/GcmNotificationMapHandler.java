/*
 * Keeps, for each kind of push message, the data behind its Android notifications, and gives out
 * notification ids from fixed blocks of ten: issues 10–19, geofences 20–29, chat 30–39, invites
 * 40–49 and requests 50–59, with the single id 61 for circle deletions. Issue, geofence and chat
 * data live in two-level maps keyed by circle id and then item id. Invite and request data live in
 * one-level maps keyed by item id. handleMessage routes each incoming message to a save method,
 * which either adds it to the item's existing data or takes an id from a boolean slot table,
 * reusing the oldest entry's id once ten are held. The remove methods cancel notifications through
 * NotificationManager and clear the matching slot flags so the ids can be used again.
 */
package ru.gs.geotasks.GCM;

import android.app.NotificationManager;
import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

public class GcmNotificationMapHandler {

    /**
     * Map codes for removeAllNotificationsFromMap; the same numbers 1 to 5 are the
     * notificationType values checked by removeDataAboutEvents and removeDataAboutEventsInCircle.
     */
    public static final int ISSUES_MAP_CODE = 1;
    public static final int GEOFENCE_MAP_CODE = 2;
    public static final int CHAT_MAP_CODE = 3;
    public static final int INVITE_MAP_CODE = 4;
    public static final int REQUEST_MAP_CODE = 5;

    /**
     * Issue data keyed by circle id, then item id; LinkedHashMap keeps insertion order, which the
     * id-reuse code relies on to find the oldest entry.
     */
    private static LinkedHashMap<Long, LinkedHashMap<Long, GcmNotificationData>> issuesMap = new LinkedHashMap<Long, LinkedHashMap<Long, GcmNotificationData>>();
    /**
     * Slot i true means id 10 + i is held by an issue entry; the ten slots cap issues at ten
     * across all circles.
     */
    private static boolean[] issueNotificationIdsArray = new boolean[10];

    private static LinkedHashMap<Long, LinkedHashMap<Long, GcmNotificationData>> geofencesMap = new LinkedHashMap<Long, LinkedHashMap<Long, GcmNotificationData>>();
    private static boolean[] geofenceNotificationIdsArray = new boolean[10];

    private static LinkedHashMap<Long, LinkedHashMap<Long, GcmNotificationData>> chatMap = new LinkedHashMap<Long, LinkedHashMap<Long, GcmNotificationData>>();
    private static boolean[] chatNotificationIdsArray = new boolean[10];

    private static LinkedHashMap<Long, GcmNotificationData> inviteMap = new LinkedHashMap<Long, GcmNotificationData>();
    private static boolean[] inviteNotificationIdsArray = new boolean[10];

    private static LinkedHashMap<Long, GcmNotificationData> requestMap = new LinkedHashMap<Long, GcmNotificationData>();
    private static boolean[] requestNotificationIdsArray = new boolean[10];

    /**
     * Single accumulated circle-deletion data shown under id 61; null until the first such message
     * and again after removeDataAboutCircleDelete.
     */
    private static GcmNotificationData circleDeleted;

    /**
     * circleId is used only for the three circle-keyed kinds; invites and requests are cleared in
     * full. An unknown code does nothing.
     */
    public static void removeAllNotificationsFromMap(Context context, int mapCode, long circleId) {
        switch (mapCode) {
            case ISSUES_MAP_CODE:
                // Flags are released before the data is removed because releaseNotificationIds
                // reads the ids from the data; in the other order the circle would already be gone
                // and its slots would stay marked as used.
                releaseNotificationIds(issuesMap.get(circleId), issueNotificationIdsArray, 10);
                removeAllNotificationsFromMapOfMap(context, issuesMap, circleId);
                break;
            case GEOFENCE_MAP_CODE:
                releaseNotificationIds(geofencesMap.get(circleId), geofenceNotificationIdsArray, 20);
                removeAllNotificationsFromMapOfMap(context, geofencesMap, circleId);
                break;
            case CHAT_MAP_CODE:
                releaseNotificationIds(chatMap.get(circleId), chatNotificationIdsArray, 30);
                removeAllNotificationsFromMapOfMap(context, chatMap, circleId);
                break;
            case INVITE_MAP_CODE:
                releaseNotificationIds(inviteMap, inviteNotificationIdsArray, 40);
                removeAllNotificationsFromMap(context, inviteMap);
                break;
            case REQUEST_MAP_CODE:
                releaseNotificationIds(requestMap, requestNotificationIdsArray, 50);
                removeAllNotificationsFromMap(context, requestMap);
                break;
        }
    }

    /**
     * Turns each id back into a slot index by subtracting the block base, e.g. id 23 with base 20
     * clears slot 3. A null map, as when the circle has no entry, is skipped.
     */
    private static void releaseNotificationIds(LinkedHashMap<Long, GcmNotificationData> map, boolean[] arrayWithUsedNotificationIds, int beginNotificationId) {
        if (map == null) return;
        for (GcmNotificationData data : map.values()) {
            arrayWithUsedNotificationIds[data.getNotificationId() - beginNotificationId] = false;
        }
    }

    /**
     * Cancels every notification held in the map, then empties the map in place, so the static
     * field keeps pointing at the same map object.
     */
    private static void removeAllNotificationsFromMap(Context context, LinkedHashMap<Long, GcmNotificationData> notificationDataLinkedHashMap) {
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Map.Entry<Long, GcmNotificationData> entry : notificationDataLinkedHashMap.entrySet()) {
            mNotificationManager.cancel(entry.getValue().getNotificationId());
        }
        // The slot flags for these ids are released by the caller.
        notificationDataLinkedHashMap.clear();
    }

    private static void removeAllNotificationsFromMapOfMap(Context context, LinkedHashMap<Long, LinkedHashMap<Long, GcmNotificationData>> notificationDataLinkedHashMap, long circleId) {
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Scans every circle for the one whose key equals circleId and cancels the notification of
        // each of its items; other circles are left alone.
        for (Map.Entry<Long, LinkedHashMap<Long, GcmNotificationData>> entry : notificationDataLinkedHashMap.entrySet()) {
            if (entry.getKey().equals(circleId)) {
                for (Map.Entry<Long, GcmNotificationData> innerEntry : entry.getValue().entrySet()) {
                    mNotificationManager.cancel(innerEntry.getValue().getNotificationId());
                }
            }
        }
        // Only the data of the given circle is removed; its slot flags are released by the
        // caller.
        notificationDataLinkedHashMap.remove(circleId);
    }

    /**
     * Cancels the notification for any type, but removes data and frees the slot only for invites
     * (4) and requests (5). notificationId must lie in its type's block, e.g. 45 for an invite
     * clears slot 5; an id outside 40–49 or 50–59 throws ArrayIndexOutOfBoundsException.
     */
    public static void removeDataAboutEvents(Context context, int notificationId, long itemId, int notificationType) {
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(notificationId);

        if (notificationType == 4) {
            inviteMap.remove(itemId);
            inviteNotificationIdsArray[notificationId - 40] = false;
        } else if (notificationType == 5) {
            requestMap.remove(itemId);
            requestNotificationIdsArray[notificationId - 50] = false;
        }
    }

    /**
     * Circle-level counterpart for issues (1), geofences (2) and chats (3). The slot flag is
     * cleared even if the circle has no map, so the id is freed whenever type and id match.
     */
    public static void removeDataAboutEventsInCircle(Context context, int notificationId, long circleId, long itemId, int notificationType) {
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(notificationId);

        if (notificationType == 1) {
            LinkedHashMap<Long, GcmNotificationData> map = issuesMap.get(circleId);
            if (map != null) map.remove(itemId);
            issueNotificationIdsArray[notificationId - 10] = false;
        } else if (notificationType == 2) {
            LinkedHashMap<Long, GcmNotificationData> map = geofencesMap.get(circleId);
            if (map != null) map.remove(itemId);
            geofenceNotificationIdsArray[notificationId - 20] = false;
        } else if (notificationType == 3) {
            LinkedHashMap<Long, GcmNotificationData> map = chatMap.get(circleId);
            if (map != null) map.remove(itemId);
            chatNotificationIdsArray[notificationId - 30] = false;
        }
    }

    /**
     * The next circle-deleted message then starts fresh data under id 61 instead of adding to the
     * old data.
     */
    public static void removeDataAboutCircleDelete() {
        circleDeleted = null;
    }

    /**
     * Resets all stored data and frees every slot by swapping in new all-false tables; it cancels
     * no notifications and leaves circleDeleted as it is.
     */
    public static void removeDataAboutAllEvents() {
        issuesMap.clear();
        geofencesMap.clear();
        chatMap.clear();
        inviteMap.clear();
        requestMap.clear();

        issueNotificationIdsArray = new boolean[10];
        geofenceNotificationIdsArray = new boolean[10];
        chatNotificationIdsArray = new boolean[10];
        inviteNotificationIdsArray = new boolean[10];
        requestNotificationIdsArray = new boolean[10];
    }

    /**
     * Stores the new message in the map matching its type and returns its GcmNotificationData.
     * Returns null when the message is of no known type.
     * */
    public synchronized static GcmNotificationData handleMessage(GcmNotificationMessage gcmNotificationMessage) {

        // The checks run in this order and the first true predicate decides, so a message matching
        // several kinds is stored only under the first. Each branch passes its own map, slot table
        // and block base.
        return (gcmNotificationMessage.isIssueNotification() ?
                saveMessageToMapOfMap(issuesMap, issueNotificationIdsArray, 10, gcmNotificationMessage) :
                gcmNotificationMessage.isPlaceNotification() ?
                        saveMessageToMapOfMap(geofencesMap, geofenceNotificationIdsArray, 20, gcmNotificationMessage) :
                        gcmNotificationMessage.isChatNotification() ?
                                saveMessageToMapOfMap(chatMap, chatNotificationIdsArray, 30, gcmNotificationMessage) :
                                gcmNotificationMessage.isInviteNotification() ?
                                        saveMessage(inviteMap, inviteNotificationIdsArray, 40, gcmNotificationMessage) :
                                        gcmNotificationMessage.isRequestNotification() ?
                                                saveMessage(requestMap, requestNotificationIdsArray, 50, gcmNotificationMessage) :
                                                gcmNotificationMessage.isCircleDeletedNotification() ?
                                                        saveCircleDeleteData(gcmNotificationMessage) : null);

    }

    /**
     * All circle-deletion messages share one data object and id 61, which lies outside every slot
     * block, so no flag is touched.
     */
    protected static GcmNotificationData saveCircleDeleteData(GcmNotificationMessage gcmNotificationMessage) {
        if (circleDeleted == null) {
            circleDeleted = new GcmNotificationData(61, gcmNotificationMessage);
        } else {
            circleDeleted.addMessage(gcmNotificationMessage);
        }
        return circleDeleted;
    }

    /**
     * Adds the message to the existing data of its item, or stores new data under a notification id
     */
    protected static GcmNotificationData saveMessage(
            LinkedHashMap<Long, GcmNotificationData> dataMap,
            boolean[] arrayWithUsedNotificationIds,
            int beginNotificationId,
            GcmNotificationMessage gcmNotificationMessage) {

        GcmNotificationData gcmNotificationData;
        // An item already present keeps its id and its place in insertion order, since addMessage
        // changes the data in place and nothing is put again.
        if (dataMap.containsKey(gcmNotificationMessage.getItemId())) {

            gcmNotificationData = dataMap.get(gcmNotificationMessage.getItemId());
            gcmNotificationData.addMessage(gcmNotificationMessage);

        } else {

            // The id is fetched before put, so the size check sees the map without the new item.
            // At ten items the oldest is evicted first and its id reused, keeping the map at ten.
            gcmNotificationData = new GcmNotificationData(
                    getNotificationIdForMessage(dataMap, arrayWithUsedNotificationIds, beginNotificationId), gcmNotificationMessage);
            dataMap.put(gcmNotificationMessage.getItemId(), gcmNotificationData);
        }
        return gcmNotificationData;
    }

    /**
     * Adds the message to the existing data of its item in its circle, or stores new data under a notification id
     */
    protected static GcmNotificationData saveMessageToMapOfMap(
            LinkedHashMap<Long, LinkedHashMap<Long, GcmNotificationData>> dataMap,
            boolean[] arrayWithUsedNotificationIds,
            int beginNotificationId,
            GcmNotificationMessage gcmNotificationMessage) {

        GcmNotificationData gcmNotificationData;
        if (dataMap.containsKey(gcmNotificationMessage.getCircleId())) {

            LinkedHashMap<Long, GcmNotificationData> circleMap = dataMap.get(gcmNotificationMessage.getCircleId());
            if (circleMap.containsKey(gcmNotificationMessage.getItemId())) {
                gcmNotificationData = circleMap.get(gcmNotificationMessage.getItemId());
                gcmNotificationData.addMessage(gcmNotificationMessage);
            } else {
                // The id is chosen before the item is added to circleMap, so the count across
                // circles does not include it.
                gcmNotificationData = new GcmNotificationData(
                        getNotificationIdForMessageInMapOfMap(dataMap, arrayWithUsedNotificationIds, beginNotificationId), gcmNotificationMessage);
                circleMap.put(gcmNotificationMessage.getItemId(), gcmNotificationData);
            }

        } else {

            // A new circle map is added only after the id is chosen, and it goes to the end of the
            // circle order.
            LinkedHashMap<Long, GcmNotificationData> map = new LinkedHashMap<Long, GcmNotificationData>();
            gcmNotificationData = new GcmNotificationData(
                    getNotificationIdForMessageInMapOfMap(dataMap, arrayWithUsedNotificationIds, beginNotificationId), gcmNotificationMessage);
            map.put(gcmNotificationMessage.getItemId(), gcmNotificationData);
            dataMap.put(gcmNotificationMessage.getCircleId(), map);

        }
        return gcmNotificationData;
    }

    private static int getNotificationIdForMessageInMapOfMap(LinkedHashMap<Long, LinkedHashMap<Long, GcmNotificationData>> dataMap, boolean[] arrayWithUsedNotificationIds, int beginNotificationId) {
        // Counts items across all circles, not circles, so the ten ids are shared by every circle
        // of this kind. Example: circle A with 3 items and circle B with 7 gives 10, so the next
        // new item evicts one.
        int id = 0, dataMapEntriesSize = 0;
        for (Map.Entry<Long, LinkedHashMap<Long, GcmNotificationData>> circleMapEntry : dataMap.entrySet()) {
            dataMapEntriesSize = dataMapEntriesSize + circleMapEntry.getValue().size();
        }
        if (dataMapEntriesSize == 10) {
            //No free id, will reuse the oldest
            id = retrieveOldestNotificationIdInMapOfMap(dataMap, arrayWithUsedNotificationIds, beginNotificationId);
        } else {
            //Retrieve a first free id
            if (dataMap.isEmpty()) {
                // With no circle maps yet, slot 0 is taken directly and the base id is returned
                // without scanning.
                arrayWithUsedNotificationIds[0] = true;
                id = beginNotificationId;
            } else {
                id = retrieveFreeNotificationId(arrayWithUsedNotificationIds, beginNotificationId);
            }
        }
        return id;
    }

    private static int getNotificationIdForMessage(LinkedHashMap<Long, GcmNotificationData> dataMap, boolean[] arrayWithUsedNotificationIds, int beginNotificationId) {
        int id;
        // Ten items means every id of the block is in use. The evicted entry's slot stays marked
        // because its id passes straight to the new data.
        if (dataMap.size() == 10) {
            //No free id, will reuse the oldest id
            id = retrieveOldestNotificationId(dataMap, arrayWithUsedNotificationIds, beginNotificationId);
        } else {
            //Retrieve a first free id
            if (dataMap.isEmpty()) {
                // Empty map: slot 0 is marked and the base id, e.g. 40 for invites, is used
                // without scanning.
                arrayWithUsedNotificationIds[0] = true;
                id = beginNotificationId;
            } else {
                id = retrieveFreeNotificationId(arrayWithUsedNotificationIds, beginNotificationId);
            }
        }
        return id;

    }

    /**
     * Marks the first free item of the table as used and returns the corresponding id.
     * If all items are used, returns beginNotificationId.
     * */
    private static Integer retrieveFreeNotificationId(boolean[] arrayWithUsedNotificationIds, int beginNotificationId) {
        Integer notificationId = null;
        for (int i = 0; i < arrayWithUsedNotificationIds.length; i++) {
            if (!arrayWithUsedNotificationIds[i]) {
                arrayWithUsedNotificationIds[i] = true;
                notificationId = beginNotificationId + i;
                break;
            }
        }
        // If every slot is already true, the base id is returned without marking anything, so it
        // is shared with the entry that already holds it.
        return notificationId != null ? notificationId : beginNotificationId;
    }

    /**
     * Retrieves the oldest notification id
     * */
    private static Integer retrieveOldestNotificationId(LinkedHashMap<Long, GcmNotificationData> dataMap, boolean[] arrayWithUsedNotificationIds, int beginNotificationId) {
        // The first entry in iteration order is the oldest inserted one, because LinkedHashMap
        // iterates in insertion order.
        Map.Entry<Long, GcmNotificationData> oldestIssueMapEntry = null;
        for (Map.Entry<Long, GcmNotificationData> issueMapEntry : dataMap.entrySet()) {
            oldestIssueMapEntry = issueMapEntry;
            break;
        }
        Integer notificationId;
        // Reached only with an empty map, in which case slot 0 is marked and the base id is used.
        if (oldestIssueMapEntry == null) {
            notificationId = beginNotificationId;
            arrayWithUsedNotificationIds[0] = true;
        } else {
            // The evicted entry is removed from the map, but its notification is not cancelled
            // here; the new data takes over the same id.
            dataMap.remove(oldestIssueMapEntry.getKey());
            notificationId = oldestIssueMapEntry.getValue().getNotificationId();
        }
        return notificationId;
    }

    /**
     * Retrieves the oldest notification id
     * */
    private static Integer retrieveOldestNotificationIdInMapOfMap(LinkedHashMap<Long, LinkedHashMap<Long, GcmNotificationData>> dataMap, boolean[] arrayWithUsedNotificationIds, int beginNotificationId) {
        Map.Entry<Long, GcmNotificationData> oldestItemMapEntry = null;
        LinkedHashMap<Long, GcmNotificationData> oldestCircleMapEntry = null;
        // Takes the first circle that still holds items, skipping circles emptied by earlier
        // evictions. Oldest means the first item of that circle, not the oldest across circles:
        // with circle A (ids 14, 15) inserted before B (id 10), id 14 is reused.
        for (Map.Entry<Long, LinkedHashMap<Long, GcmNotificationData>> mapEntry : dataMap.entrySet()) {
            if (mapEntry.getValue().isEmpty()) continue;
            oldestCircleMapEntry = mapEntry.getValue();
            break;
        }
        if (oldestCircleMapEntry != null) {
            for (Map.Entry<Long, GcmNotificationData> itemMapEntry : oldestCircleMapEntry.entrySet()) {
                oldestItemMapEntry = itemMapEntry;
                break;
            }
        }
        Integer notificationId;
        // Reached only when no circle holds items; then slot 0 and the base id are used.
        if (oldestItemMapEntry == null) {
            notificationId = beginNotificationId;
            arrayWithUsedNotificationIds[0] = true;
        } else {
            // Removes only the item; its circle map stays in dataMap even if it becomes empty.
            oldestCircleMapEntry.remove(oldestItemMapEntry.getKey());
            notificationId = oldestItemMapEntry.getValue().getNotificationId();
        }
        return notificationId;
    }

}
