/*
 * Map screen that draws its markers as a draggable task pin in edit mode.
 */
package ru.gs.geotasks.places;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import ru.gs.geotasks.R;
import ru.gs.geotasks.map.MapWithSeveralPointsActivity;

public class PlaceMapActivity extends MapWithSeveralPointsActivity {
	@Override
	protected BitmapDescriptor getIconForMarker() {
		// Otherwise the plain marker icon is used.
		return isEditMode ? BitmapDescriptorFactory.fromResource(R.drawable.pin_task_draggable) : BitmapDescriptorFactory.fromResource(R.drawable.ic_marker);
	}
}
