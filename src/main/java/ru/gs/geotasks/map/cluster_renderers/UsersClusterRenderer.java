/*
 * Renders user markers that can gain a second, remotely loaded image. After a marker is placed,
 * the interaction supplies an image URL, and Glide loads it asynchronously. If the marker still
 * belongs to the cluster manager, the interaction combines the item and the image into a new
 * marker bitmap.
 */
package ru.gs.geotasks.map.cluster_renderers;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.ClusterManager;

import ru.gs.geotasks.MyApp;
import ru.gs.geotasks.map.map_fragments.UsersMapFragment;
import ru.gs.geotasks.users.WrappedUser;

public class UsersClusterRenderer extends OwnClusterRenderer<WrappedUser> {

	/**
	 * Kept so the load callback can check whether its marker is still in the manager's marker
	 * collection.
	 */
	private final ClusterManager<WrappedUser> clusterManager;

	public UsersClusterRenderer(Context context, GoogleMap map, ClusterManager<WrappedUser> clusterManager) {
		super(context, map, clusterManager);
		this.clusterManager = clusterManager;
	}

	public UsersClusterRenderer(Context context, GoogleMap map, ClusterManager<WrappedUser> clusterManager, UsersMapFragment.UsersMapFragmentInteraction usersMapFragmentInteraction) {
		super(context, map, clusterManager, usersMapFragmentInteraction);
		this.clusterManager = clusterManager;
	}

	@Override
	protected void onClusterItemRendered(final WrappedUser clusterItem, final Marker marker) {
		// Expects any interaction set here to be a UsersMapFragmentInteraction; with the
		// three-argument constructor it stays null and no extra image is loaded.
		UsersMapFragment.UsersMapFragmentInteraction usersMapFragmentInteraction = (UsersMapFragment.UsersMapFragmentInteraction) baseMapFragmentInteraction;
		if (usersMapFragmentInteraction != null) {
			String additionalIcon = usersMapFragmentInteraction.getUrlForAdditionalImage(clusterItem);
			// A null URL leaves the icon chosen in onBeforeClusterItemRendered unchanged.
			if (additionalIcon != null) {
				Glide
						.with(MyApp.getInstance())
						.load(additionalIcon)
						.asBitmap()
						.fitCenter()
						.into(new SimpleTarget<Bitmap>() {

							@Override
							public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
								// the marker may have been removed while the image was loading
								if (clusterManager.getMarkerCollection().getMarkers().contains(marker)) {
									Bitmap markerIcon = ((UsersMapFragment.UsersMapFragmentInteraction) baseMapFragmentInteraction).getMarkerBitmap(clusterItem, resource);
									marker.setIcon(BitmapDescriptorFactory.fromBitmap(markerIcon));
								}
							}
						});
			}
		}

		// Runs without waiting for the download; the icon is swapped later, when the bitmap
		// arrives.
		super.onClusterItemRendered(clusterItem, marker);
	}


}
