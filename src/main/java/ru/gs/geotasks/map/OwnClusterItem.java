/*
 * A map clustering item whose LatLng position can also be set after creation.
 */
package ru.gs.geotasks.map;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

public interface OwnClusterItem extends ClusterItem {
    void setPosition(LatLng latLng);

    String toString();
}
