/*
 * Narrows item lists and SQL where clauses to the circle currently selected in MyApp.
 * COMMON_CIRCLE_ID means no narrowing. Both paths return new values, and the caller's list is left
 * untouched.
 */
package ru.gs.geotasks.utils;

import java.util.ArrayList;
import java.util.List;

import ru.gs.geotasks.MyApp;

public class CircledItemsFilterManager {
    /**
     * -1 selects every circle: lists are copied whole and where clauses are returned unchanged.
     */
    public static final long COMMON_CIRCLE_ID = -1;

    public static List<? extends CircledItem> getFilteredItems(List<? extends CircledItem> circledItems) {
        long currentCircleId = MyApp.getCurrentCircleId();
        List<CircledItem> filteredItems;
        if(currentCircleId == COMMON_CIRCLE_ID) {
            filteredItems = new ArrayList<>();
            filteredItems.addAll(circledItems);
        } else {
            filteredItems = new ArrayList<>();
            // Keeps the input order, and an item is added once even if its id list repeats the
            // current id. Example: with current circle 5, an item with ids [3, 5, 5] is added at
            // the second id, and the loop breaks on the third.
            for(CircledItem circledItem : circledItems) {
                List<Long> itemExistsInCircleIds = circledItem.getCirclesIds();
                boolean alreadyAddedToFilteredList = false;
                for(Long circleId : itemExistsInCircleIds) {
                    if(!alreadyAddedToFilteredList) {
                        if (circleId.equals(currentCircleId)) {
                            filteredItems.add(circledItem);
                            alreadyAddedToFilteredList = true;
                        }
                    } else {
                        break;
                    }
                }
            }
        }
        return filteredItems;
    }

    /**
     * Appends the circle condition, joining with AND when the clause is non-empty. Example with
     * circle 5: "" becomes " CIRCLE_ID = 5", and "A = 1" becomes "A = 1 AND CIRCLE_ID = 5"; an
     * empty input leaves a leading space.
     */
    public static String addWhereClauseWithCircleId(String whereClause) {
        if (MyApp.getCurrentCircleId() != COMMON_CIRCLE_ID) {
            if (!whereClause.isEmpty()) {
                whereClause += " AND";
            }
            whereClause += " CIRCLE_ID = " + MyApp.getCurrentCircleId();
        }
        return whereClause;
    }

    public static String addWhereClauseWithCircleId() {
        return addWhereClauseWithCircleId("");
    }

    public interface CircledItem {
        /**
         * For circles filtration
         * @return ids of the circles in which item exists
         */
        List<Long> getCirclesIds();
    }

}
