/*
 * Supplies the marker icon for the several-points map screen: the draggable task pin while
 * isEditMode is set, otherwise the pressed blue task pin.
 */
package ru.gs.geotasks.issue;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import ru.gs.geotasks.R;
import ru.gs.geotasks.map.MapWithSeveralPointsActivity;

public class IssueMapActivity extends MapWithSeveralPointsActivity {
    @Override
    protected BitmapDescriptor getIconForMarker() {
        return isEditMode
                ? BitmapDescriptorFactory.fromResource(R.drawable.pin_task_draggable)
                : BitmapDescriptorFactory.fromResource(R.drawable.pin_task_blue_pressed);
    }
}
