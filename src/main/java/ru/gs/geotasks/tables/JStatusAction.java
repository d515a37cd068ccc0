/*
 * Transition record from one status to another, carrying an action and a positive flag. It can be
 * looked up by target status or by both ends.
 */
package ru.gs.geotasks.tables;

import com.orm.SugarRecord;

import java.util.List;

public class JStatusAction extends SugarRecord<JStatusAction>{
        public long statusId;
        public long statusToId;
        public String action;
        public boolean isPositive;

        public static JStatusAction getStatusActionByStatusToId(Long statusId){
            // The limit of 1 means this returns one transition into the status, or null when there
            // is none.
            List<JStatusAction> actions = find(JStatusAction.class, "status_to_id = " + statusId, null, null, null, "1");
            JStatusAction action = null;
            for (JStatusAction a : actions){
                action = a;
            }
            return action;
        }

        public static JStatusAction getStatusActionByStatuses(Long statusFromId, Long statusToId){
            // There is no limit, so every matching row is read and the last one in the returned
            // order is kept.
            List<JStatusAction> actions = find(JStatusAction.class, "status_to_id = " + statusToId + " and status_id = " + statusFromId);
            JStatusAction action = null;
            for (JStatusAction a : actions){
                action = a;
            }
            return action;
        }
}
