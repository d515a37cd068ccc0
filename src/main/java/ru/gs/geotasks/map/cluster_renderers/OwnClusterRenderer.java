/*
 * Cluster renderer whose single markers take their look from a BaseMapFragmentInteraction
 * callback. Before each item marker is drawn, the callback builds MarkerOptions for that item.
 * Their anchor, icon, title, snippet and draggable flag are then copied onto the options the
 * clustering library will use.
 */
package ru.gs.geotasks.map.cluster_renderers;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import ru.gs.geotasks.map.map_fragments.BaseMapFragment;

public class OwnClusterRenderer<T extends ClusterItem> extends DefaultClusterRenderer<T> {

	/**
	 * Null until set by the four-argument constructor or the setter; while null, items render with
	 * the library's default marker options.
	 */
	protected BaseMapFragment.BaseMapFragmentInteraction<T> baseMapFragmentInteraction;

	public OwnClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
		super(context, map, clusterManager);
	}

	public OwnClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager, BaseMapFragment.BaseMapFragmentInteraction baseMapFragmentInteraction) {
		super(context, map, clusterManager);
		this.baseMapFragmentInteraction = baseMapFragmentInteraction;
	}

	@Override
	protected void onBeforeClusterItemRendered(T clusterItem, MarkerOptions markerOptions) {
		if (baseMapFragmentInteraction != null) {
			MarkerOptions mo = baseMapFragmentInteraction.getMarkerOptions(clusterItem);
			markerOptions.anchor(mo.getAnchorU(), mo.getAnchorV());
			markerOptions.icon(mo.getIcon());
			markerOptions.title(mo.getTitle());
			markerOptions.snippet(mo.getSnippet());
			markerOptions.draggable(mo.isDraggable());
		}

		// Runs after the copy, so the base class sees the customised options.
		super.onBeforeClusterItemRendered(clusterItem, markerOptions);
	}

	public void setBaseMapFragmentInteraction(BaseMapFragment.BaseMapFragmentInteraction<T> mBaseMapFragmentInteraction) {
		this.baseMapFragmentInteraction = mBaseMapFragmentInteraction;
	}
}
