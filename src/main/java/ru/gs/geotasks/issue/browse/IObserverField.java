/*
 * Callback through which a field is told what kind of update happened.
 */
package ru.gs.geotasks.issue.browse;

import ru.gs.geotasks.issue.fieldblocks.UpdateClause;

public interface IObserverField {

    void updateState(UpdateClause updateClause);
}
