/*
 * Adds list saving and an upsert by id to the chat variant of JPushRule.
 */
package ru.gs.geotasks.tables;

import java.util.List;

public class JChatPushRule extends JPushRule {

    public static void saveList(List<JChatPushRule> pushRules) {
        for (JChatPushRule pushRule : pushRules) {
            pushRule.save();
        }
    }

    public void save() {
        // A rule with a null name is dropped without any database write.
        if (getName() != null) {
            // Reuses the DB_ID of a stored rule with the same id, so the save updates it.
            if (getDbId() == null) {
                List<JChatPushRule> jChatPushRules = JChatPushRule.find(JChatPushRule.class, "id = ?", new String[]{String.valueOf(id)}, null, "DB_ID", "1");
                for (JChatPushRule jRule : jChatPushRules) {
                    setDbId(jRule.getDbId());
                }
            }
            super.save();
        }
    }
}
