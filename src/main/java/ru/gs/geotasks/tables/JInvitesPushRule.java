/*
 * Saves invite push rules, skipping any rule without a name and reusing the local key of a stored
 * row with the same id, so a repeat save updates that row.
 */
package ru.gs.geotasks.tables;

import java.util.List;

public class JInvitesPushRule extends JPushRule {


    @Override
    public void save() {

        if (getName() == null) {
            return;
        }

        if (getDbId() == null) {
            List<JInvitesPushRule> list = JInvitesPushRule.find(JInvitesPushRule.class, "id = ?",
                    new String[]{String.valueOf(id)}, null, "DB_ID", "1");
            for (JInvitesPushRule nс : list)
                setDbId(nс.getDbId());
        }
        super.save();
    }

    public static void saveList(List<JInvitesPushRule> list) {
        for (JInvitesPushRule item : list)
            item.save();
    }
}
