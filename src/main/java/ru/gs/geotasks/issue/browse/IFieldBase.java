/*
 * Contract for one issue field: it supplies a display name, builds its view inside the given
 * parent, appends its edits to the list, and receives updates.
 */
package ru.gs.geotasks.issue.browse;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import ru.gs.geotasks.issue.fieldblocks.ModifiedField;

public interface IFieldBase extends IObserverField {

    String getFieldName(Resources resources);

    View initView(Context context, ViewGroup parent);

    void putChanges(List<ModifiedField> fields, Resources resources);
}
