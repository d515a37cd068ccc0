/*
 * Issue push rule record whose save reuses the local key of a stored rule with the same id.
 */
package ru.gs.geotasks.tables;

import java.util.List;

public class JIssuesPushRule extends JPushRule{

    public static void saveList(List<JIssuesPushRule> rules){
        for (JIssuesPushRule rule : rules){
            rule.save();
        }
    }

    @Override
    public void save(){
        // A rule whose name is null is skipped entirely, so saveList drops it without error.
        if (getName() != null) {
            if (getDbId() == null) {
                List<JIssuesPushRule> rules = (List<JIssuesPushRule>) find(JIssuesPushRule.class, "id = ?", new String[]{String.valueOf(id)}, null, "DB_ID", "1");
                for (JIssuesPushRule rule : rules) {
                    setDbId(rule.getDbId());
                }
            }
            super.save();
        }
    }
}
