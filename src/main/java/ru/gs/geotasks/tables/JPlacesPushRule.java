/*
 * Place push rule record; saving reuses the local key of a stored rule with the same id, so
 * repeated saves update one row.
 */
package ru.gs.geotasks.tables;

import java.util.List;

public class JPlacesPushRule extends JPushRule {

    public static void saveList(List<JPlacesPushRule> rules){
        for (JPlacesPushRule rule : rules){
            rule.save();
        }
    }

    @Override
    public void save(){
        // When the name is null nothing is saved, and saveList moves on silently.
        if (getName() != null) {
            if (getDbId() == null) {
                List<JPlacesPushRule> rules = (List<JPlacesPushRule>) find(JPlacesPushRule.class, "id = ?", new String[]{String.valueOf(id)}, null, "DB_ID", "1");
                for (JPlacesPushRule rule : rules) {
                    setDbId(rule.getDbId());
                }
            }
            super.save();
        }
    }
}
