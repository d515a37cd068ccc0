/*
 * Narrows the several-points map to comment locations by choosing only the marker icon; everything
 * else comes from MapWithSeveralPointsActivity.
 */
package ru.gs.geotasks.issue.commentMediaAddition;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import ru.gs.geotasks.R;
import ru.gs.geotasks.map.MapWithSeveralPointsActivity;

/**
 * Map of the locations attached to comments and chat messages; in edit mode it picks the location
 * for a new comment.
 */
public class MapForCommentLocationActivity extends MapWithSeveralPointsActivity {
    @Override
    protected BitmapDescriptor getIconForMarker() {
        // isEditMode is inherited state: while it is set the draggable pin is used, otherwise the
        // green one.
        return isEditMode
                ? BitmapDescriptorFactory.fromResource(R.drawable.pin_task_draggable)
                : BitmapDescriptorFactory.fromResource(R.drawable.pin_task_green_normal);
    }
}
