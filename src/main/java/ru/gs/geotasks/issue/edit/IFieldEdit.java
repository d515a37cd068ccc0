/*
 * Editable issue field contract: it extends the browse field with a lock-click listener, required
 * capabilities, allowed and denied UI element sets, a header flag and activity-result forwarding.
 */
package ru.gs.geotasks.issue.edit;

import android.content.Intent;
import android.view.View;

import java.util.Set;

import ru.gs.geotasks.issue.browse.IFieldBase;

public interface IFieldEdit extends IFieldBase {
    void setOnLockClickListener(View.OnClickListener listener);

    String getRequiredCapabilities();
    void setUiStateAllowed(Set<String> allowedUiElements);
    void setUiStateDenied (Set<String> deniedUiElements);

    boolean haveHeader();

    void onActivityResult(int requestCode, int resultCode, Intent data);
}
