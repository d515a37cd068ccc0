/*
 * Clusters WrappedUser items on a map through UsersClusterRenderer, passing it the host callback
 * so it can obtain per-user image URLs and marker bitmaps. Hosts must register through the typed
 * setupFragment overload, because the generic one always throws.
 */
package ru.gs.geotasks.map.map_fragments;

import android.graphics.Bitmap;

import com.google.android.gms.maps.GoogleMap;

import ru.gs.geotasks.map.cluster_renderers.OwnClusterRenderer;
import ru.gs.geotasks.map.cluster_renderers.UsersClusterRenderer;
import ru.gs.geotasks.users.WrappedUser;

public class UsersMapFragment extends BaseMapFragment<WrappedUser> {

    @Override
    public void setupFragment(BaseMapFragmentInteraction<WrappedUser> baseFragmentInteraction) {
        throw new ClassCastException(
                baseFragmentInteraction.toString()
                        + " must be extended(implements) from  UsersMapFragmentInteraction");
    }

    public void setupFragment(UsersMapFragmentInteraction usersMapFragmentInteraction) {
        super.setupFragment(usersMapFragmentInteraction);
    }

    @Override
    protected OwnClusterRenderer<WrappedUser> getMapClusterRenderer(GoogleMap googleMap) {
        // The cast is valid only once a host has registered via the UsersMapFragmentInteraction
        // overload.
        return new UsersClusterRenderer(getActivity(), googleMap, mClusterManager,
                (UsersMapFragmentInteraction) baseFragmentInteraction);
    }

    public interface UsersMapFragmentInteraction extends BaseMapFragment.BaseMapFragmentInteraction<WrappedUser> {
        String getUrlForAdditionalImage(WrappedUser user);

        Bitmap getMarkerBitmap(WrappedUser user, Bitmap rawMarkerBitmap);
    }
}
