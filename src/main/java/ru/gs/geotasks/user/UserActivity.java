/*
 * Displays one user's details beside a single-marker map, with the user id carried in the USER_ID
 * extra. The id is read when the container fragment is created. The resulting UserFragment is kept
 * in userFragment, which many later methods read, so those methods expect the fragment to be
 * attached. Position changes move the marker and start a reverse geocode whose answer becomes the
 * shown address, and the user's track can be drawn as a polyline. The options menu refreshes,
 * edits or deletes the user, and edit results come back through request code 20.
 */
package ru.gs.geotasks.user;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import ru.gs.geotasks.MyApp;
import ru.gs.geotasks.R;
import ru.gs.geotasks.map.PointFragment;
import ru.gs.geotasks.map.UniversalMapActivity;
import ru.gs.geotasks.rest.retrofit.Rest;
import ru.gs.geotasks.rest.send.GeocodingData;
import ru.gs.geotasks.tables.JUser;
import ru.gs.geotasks.user.track.PointsForTrack;
import ru.gs.geotasks.user.track.UserTrackMapManager;
import ru.gs.geotasks.utils.dialogs.ProgressDialogFragment;
import ru.gs.geotasks.utils.exceptions.Exc;

public class UserActivity extends UniversalMapActivity<JUser> implements
        PointFragment.OnPointFragmentInteraction<JUser>,
        ru.gs.geotasks.tables.BasePoint.ReverseGeocodeCallback,
        UserFragment.UserInteractionListener {

    /**
     * Key of the long user id extra; both factory methods write it, and a missing value reads back
     * as 0.
     */
    public static final String USER_ID = "user_id";
    UserFragment userFragment;

    public static Intent getIntent(Context context, JUser user) {
        Intent intent = new Intent(context, UserActivity.class);
        intent.putExtra(USER_ID, user.getId());
        return intent;
    }

    public static Intent getIntent(Context context, long userId) {
        Intent intent = new Intent(context, UserActivity.class);
        intent.putExtra(USER_ID, userId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        findViewById(R.id.sv_container).setBackgroundColor(ContextCompat.getColor(this, R.color.selectable_item_color));
    }

    @Override
    public Fragment getFragmentForContainer() {
        // With no USER_ID extra this falls back to id 0.
        long id = getIntent().getLongExtra(USER_ID, 0);
        return UserFragment.newInstance(id);
    }

    @Override
    public void initFragmentForContainer(Fragment fragment) {
        userFragment = (UserFragment)fragment;
    }


    @Override
    public void setActivityTitle(String name) {
        setTitle(name);
        // The subtitle is either the offline notice or null, so it is cleared while the network is
        // online.
        setSubtitle(getSubTitle());
    }

    /**
     * Order matters: the stored position is updated before the marker is moved from it, and the
     * geocode callback later fills in the address on the same user object.
     */
    @Override
    public void notifyAboutChanges(double lat, double lon) {
        LatLng latLng = new LatLng(lat, lon);
        userFragment.getUser().setPosition(latLng);
        changeMarkerPosition(userFragment.getUser());
        new ru.gs.geotasks.tables.BasePoint.ReverseGeocodeExecutor(UserActivity.this, latLng, this)
                .execute();
    }

    @Override
    public void drawUserTrack(final List<PointsForTrack.MyPoint> points) {
        // Nothing is drawn when the map fragment is absent; otherwise drawing waits for the map to
        // be delivered asynchronously.
        if (oneMarkerMapFragment != null) {
            oneMarkerMapFragment.getMapAsync(googleMap -> {
                PolylineOptions polylineOptions = new PolylineOptions();
                // zIndex 1 draws the track line above overlays left at the default zIndex 0.
                polylineOptions.zIndex(1);

                // One bitmap is built here and shared by every control-point marker.
                Bitmap circle = UserTrackMapManager.getBitmapFromDrawable();
                for (PointsForTrack.MyPoint point : points) {
                    LatLng latLng = new LatLng(point.getLat(), point.getLng());

                    // Every point extends the line, but only control points also get a circle
                    // marker, anchored at its centre so it sits on the line.
                    if (point.isControl())
                        googleMap.addMarker(new MarkerOptions().position(latLng).icon(BitmapDescriptorFactory.fromBitmap(circle)).anchor(0.5f, 0.5f));
                    polylineOptions.add(latLng);

                }
                polylineOptions.color(ContextCompat.getColor(UserActivity.this, R.color.blue_normal)).width(6);
                googleMap.addPolyline(polylineOptions);
            });
        }
    }

    @Override
    public void changeMarkerPosition(JUser user) {
        oneMarkerMapFragment.changeMarkerPosition(user);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 20 is the edit screen started from the menu, and a successful edit also closes
        // this screen with RESULT_OK. A RESULT_OK for any other request code is not passed on to
        // super.
        if (resultCode == RESULT_OK) {
            if (requestCode == 20) {
                setResult(RESULT_OK);
                finish();
            }
        } else super.onActivityResult(requestCode, resultCode, data);
    }

    public String getSubTitle() {
        return !MyApp.getInstance().isNetworkStateOnline() ? getString(R.string.source_offline) : null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Menu actions run only after the wrapped user is loaded; before that, every item falls
        // through to super.
        if (userFragment.getWrappedUser() != null) {
            switch (item.getItemId()) {
                case R.id.refresh:
                    // Refreshing needs the network; offline, a snackbar with the no-connection
                    // text is shown on the parent of the scroll container.
                    if (MyApp.getInstance().isNetworkStateOnline()) {
                        userFragment.refreshData();
                        invalidateActionBar();
                    } else
                        Snackbar.make((View)findViewById(R.id.sv_container).getParent(),
                                getString(R.string.exception_no_connection), Toast.LENGTH_SHORT)
                                .show();
                    return true;
                case R.id.edit_user:
                    // Request code 20 ties this launch to the handling in onActivityResult.
                    startActivityForResult(UserEditActivity.Companion.getIntent(this, userFragment.getUser().getId()), 20);
                    return true;
                case R.id.delete_user:
                    // Deleting needs the network and a confirmation; the dialog title joins the
                    // delete word, the genitive noun and the user's name.
                    if (MyApp.getInstance().isNetworkStateOnline()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogStyle);
                        builder.setTitle(getString(R.string.delete) + " " + getString(R.string.user_genitive) + " " + userFragment.getUser().getName())
                                .setMessage(getString(R.string.delete_question))
                                .setPositiveButton(getString(R.string.delete_action),
                                        (dialog, which) -> {
                                            // The progress dialog stays up until the delete
                                            // request ends either way. Only success sets RESULT_OK
                                            // and finishes; a failure leaves the screen open and
                                            // shows an error dialog.
                                            ProgressDialogFragment.showProgressDialog(getSupportFragmentManager(), getString(R.string.data_sync));
                                            Rest.issues.deleteUser(MyApp.getCurrentCircleId(), userFragment.getUser().getId(), new Callback<Response>() {
                                                @Override
                                                public void success(Response response, Response response2) {
                                                    ProgressDialogFragment.closeProgressDialogSuccessfully(getSupportFragmentManager());
                                                    Toast.makeText(MyApp.getInstance(), getResources().getString(R.string.user_deleted_toast), Toast.LENGTH_SHORT).show();
                                                    UserActivity.this.setResult(RESULT_OK);
                                                    UserActivity.this.finish();
                                                }

                                                @Override
                                                public void failure(RetrofitError error) {
                                                    ProgressDialogFragment.closeProgressDialogSuccessfully(getSupportFragmentManager());
                                                    Exc.showErrorDialog(UserActivity.this, error);
                                                }
                                            });

                                        })
                                .setNegativeButton(getString(R.string.cancel),
                                        (dialog, which) -> dialog.dismiss()).create().show();
                    } else
                        Toast.makeText(this, getString(R.string.exception_no_connection), Toast.LENGTH_SHORT).show();
                    return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.user, menu);
        // Delete is shown only to a circle admin viewing someone else, and edit is shown to anyone
        // viewing someone else. For example, account id 7 opening user 7 sees neither item.
        menu.findItem(R.id.delete_user).setVisible(MyApp.getCurrentCircle().isAdmin() &&
                MyApp.getAccount().getId() != getIntent().getLongExtra(USER_ID, 0));
        menu.findItem(R.id.edit_user).setVisible(MyApp.getAccount().getId() != getIntent().getLongExtra(USER_ID, 0));
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public String getAddress() {
        // The stored address is used only when the location exists, has an address and has a
        // non-zero date; otherwise the no-address text is returned.
        return (userFragment.getUser().location != null && userFragment.getUser().location.address != null && userFragment.getUser().location.date != 0) ?
                userFragment.getUser().location.address : getString(R.string.user_has_not_address);
    }

    @Override
    public String getTextForNoCoordinateView() {
        return getString(R.string.user_has_not_location_at_server);
    }

    @Override
    public View.OnClickListener getOnClickListenerForNoCoordinateTextView() {
        return null;
    }

    @Override
    public void setMap(final GoogleMap map) {
        // Tapping the map or the marker opens the user's track, but only once the wrapped user has
        // loaded.
        map.setOnMapClickListener(latLng -> {
            if (userFragment.getWrappedUser() != null)
                userFragment.getWrappedUser().openUserTrack(UserActivity.this, userFragment.getUserTrack());
        });

        map.setOnMarkerClickListener(marker -> {
            if (userFragment.getWrappedUser() != null)
                userFragment.getWrappedUser().openUserTrack(UserActivity.this, userFragment.getUserTrack());
            // Returning true consumes the marker tap, so the map's default marker handling does
            // not run.
            return true;
        });
    }

    @Override
    public String getTextForHotMapActionView() {
        return null;
    }

    @Override
    public boolean isHotMapActionEnable() {
        // The hot map action is switched off, so its text is null and its run method does nothing.
        return false;
    }

    @Override
    public void runHotMapAction() {

    }

    @Override
    public void showDetail(JUser item) {
        if (userFragment.getWrappedUser() != null)
            userFragment.getWrappedUser().openUserTrack(UserActivity.this, userFragment.getUserTrack());
    }

    @Override
    public MarkerOptions getMarkerOptions(JUser item) {
        // A user without a location gets null marker options instead of a pin.
        return (item.location != null) ? (new MarkerOptions().position(new LatLng(item.location.lat, item.location.lon))
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_user_blue_normal))) : null;
    }

    @Override
    public Long getItemId(JUser item) {
        return item.getId();
    }

    @Override
    public boolean needInitializeLocationLayerInTheBeginning() {
        return true;
    }

    @Override
    public void setMarkersData(List<JUser> data) {
        if (oneMarkerMapFragment != null) {
            // The map is cleared through clearMapWithTileSaving before the new list is set.
            oneMarkerMapFragment.clearMapWithTileSaving();
            oneMarkerMapFragment.setMarkersData(data);
        }
    }

    @Override
    public void onReverseGeocodeComplete(List<GeocodingData.GeocodeAnswer.GeocodeAnswerData> geocodeAnswerDataList) {
        // A null or empty answer leaves the current address unchanged.
        if (geocodeAnswerDataList != null && !geocodeAnswerDataList.isEmpty()) {
            // Only the first geocoding result is used.
            userFragment.getUser().location.address = geocodeAnswerDataList.get(0).toString();
            oneMarkerMapFragment.updateAddressField();
        }
    }

}
