/*
 * Defines a map point with zoom, address and geometry that Sugar ORM can persist, that can be
 * passed as a Parcelable, and that map clustering can use through its position. Static helpers run
 * reverse and forward geocoding synchronously through the REST service and flatten the items of
 * every answer into one list. ReverseGeocodeExecutor runs the reverse lookup on a background
 * thread and hands the result, which may be null, to a callback on the UI thread. Both helpers
 * return null when offline, when no answers arrive, or when the request fails.
 */
package ru.gs.geotasks.tables;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.Expose;
import com.orm.SugarRecord;

import java.io.InterruptedIOException;
import java.util.LinkedList;
import java.util.List;

import retrofit.RetrofitError;

import ru.gs.geotasks.MyApp;
import ru.gs.geotasks.R;
import ru.gs.geotasks.map.OwnClusterItem;
import ru.gs.geotasks.rest.retrofit.Rest;
import ru.gs.geotasks.rest.send.GeocodingData;
import ru.gs.geotasks.utils.dialogs.ErrorDialogs;

public class BasePoint extends SugarRecord<BasePoint> implements Parcelable, OwnClusterItem {

    /**
     * Passed as the limit argument to both geocoding calls.
     */
    public static final int GEOCODE_QUERY_LIMIT = 15;

    @Expose
    public int zoom;
    @Expose
    public String address;
    @Expose
    public JGeom geom;

    public BasePoint() {}

    /**
     * Copies the fields; the JGeom reference is shared with the source point, not duplicated.
     */
    public BasePoint(BasePoint basePoint) {
        this.zoom = basePoint.getZoom();
        this.address = basePoint.getAddress();
        this.geom = basePoint.getGeom();
    }

    public int getZoom() {
        return zoom;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public JGeom getGeom() {
        return geom;
    }

    @SuppressWarnings("SameParameterValue")
    public BasePoint(LatLng latLng, String address) {
        // This constructor always uses zoom 11, and a null latLng leaves the point without
        // geometry.
        zoom = 11;
        if (latLng != null) {
            geom = new JGeom(latLng);
        } else {
            geom = null;
        }
        this.address = address;
    }

    public BasePoint(LatLng latLng, String address, int zoom) {
        this.zoom = zoom;
        if (latLng != null) {
            geom = new JGeom(latLng);
        } else {
            geom = null;
        }
        this.address = address;
    }

    /**
     * Reads zoom, address and geometry in exactly the order writeToParcel writes them; the two
     * must change together.
     */
    protected BasePoint(Parcel in) {
        zoom = in.readInt();
        address = in.readString();
        geom = in.readParcelable(JGeom.class.getClassLoader());
    }

    public static final Creator<BasePoint> CREATOR = new Creator<BasePoint>() {
        @Override
        public BasePoint createFromParcel(Parcel in) {
            return new BasePoint(in);
        }

        @Override
        public BasePoint[] newArray(int size) {
            return new BasePoint[size];
        }
    };

    public void setZoom(int zoom) {
        this.zoom = zoom;
    }

    public interface ReverseGeocodeCallback {

        void onReverseGeocodeComplete(List<GeocodingData.GeocodeAnswer.GeocodeAnswerData> addresses);

    }

    /**
     * The three constructor arguments are used later: the LatLng in doInBackground and the
     * callback in onPostExecute.
     */
    public static class ReverseGeocodeExecutor extends AsyncTask<Void, Void, List<GeocodingData.GeocodeAnswer.GeocodeAnswerData>> {

        private ReverseGeocodeCallback mReverseGeocodeCallback;
        private LatLng mLatLng;
        private Context mContext;

        public ReverseGeocodeExecutor(ReverseGeocodeCallback reverseGeocodeCallback, LatLng latLng, Context context) {
            mReverseGeocodeCallback = reverseGeocodeCallback;
            mLatLng = latLng;
            mContext = context;
        }

        /**
         * A found address shows a toast only when show is true; a null address always shows an
         * error toast, and its text depends on whether the network is online.
         */
        public static void showStandardCallbackToast(Context context, String addressString, boolean show) {
            if (addressString != null) {
                if (show) {
                    Toast.makeText(context, context.getString(R.string.address_defined_as) + " " + addressString, Toast.LENGTH_LONG).show();
                }
            } else {
                if (MyApp.getInstance().isNetworkStateOnline()) {
                    Toast.makeText(context, context.getString(R.string.error_during_address_determinating), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, context.getString(R.string.error_during_address_determinating_without_internet), Toast.LENGTH_SHORT).show();
                }
            }
        }

        @Override
        protected List<GeocodingData.GeocodeAnswer.GeocodeAnswerData> doInBackground(Void... arg0) {
            return getAddressesForReverseGeocode(mLatLng);
        }

        @Override
        protected void onPostExecute(List<GeocodingData.GeocodeAnswer.GeocodeAnswerData> addresses) {
            // Runs on the UI thread and may pass null (offline, no answers or a failed request) or
            // an empty list (answers without items).
            mReverseGeocodeCallback.onReverseGeocodeComplete(addresses);
        }

    }

    /**
     * The field order here must match the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(zoom);
        parcel.writeString(address);
        parcel.writeParcelable(geom, i);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static List<GeocodingData.GeocodeAnswer.GeocodeAnswerData> getAddressesForReverseGeocode(LatLng latLng) {
        if (MyApp.getInstance().isNetworkStateOnline()) {
            List<GeocodingData.GeocodeAnswer.GeocodeAnswerData> addressesFetched = null;

            try {
                List<GeocodingData.GeocodeAnswer> reverseGeocodeAnswers = Rest.issues.makeReverseGeocoding(latLng.latitude, latLng.longitude, GEOCODE_QUERY_LIMIT);

                // Answers whose items are all empty still produce an empty list rather than null;
                // for example, answers with 2 and 3 items give one list of 5 in that order.
                if (reverseGeocodeAnswers != null && !reverseGeocodeAnswers.isEmpty()) { // Если найден адрес для данной точки
                    addressesFetched = new LinkedList<>();
                    for (GeocodingData.GeocodeAnswer geocodeAnswer : reverseGeocodeAnswers) {
                        for (GeocodingData.GeocodeAnswer.GeocodeAnswerData geocodeAnswerData : geocodeAnswer.items) {
                            addressesFetched.add(geocodeAnswerData);
                        }
                    }
                }

            } catch (RetrofitError e) {
                ErrorDialogs.showDialog(e);
            }

            return addressesFetched;
        } else {
            return null;
        }
    }

    public static List<GeocodingData.GeocodeAnswer.GeocodeAnswerData> getGeocodeDataFromOrdinaryGeocode(String searchQuery, LatLng latLng) {
        if (MyApp.getInstance().isNetworkStateOnline()) {
            List<GeocodingData.GeocodeAnswer.GeocodeAnswerData> addressesFetched = null;

            try {
                List<GeocodingData.GeocodeAnswer> ordinaryGeocodeAnswers = Rest.issues.makeGeocoding(searchQuery, latLng.latitude, latLng.longitude, GEOCODE_QUERY_LIMIT);

                if (ordinaryGeocodeAnswers != null && !ordinaryGeocodeAnswers.isEmpty()) { // Если найдены адреса для данных координат
                    addressesFetched = new LinkedList<>();
                    for (GeocodingData.GeocodeAnswer geocodeAnswer : ordinaryGeocodeAnswers) {
                        for (GeocodingData.GeocodeAnswer.GeocodeAnswerData geocodeAnswerData : geocodeAnswer.items) {
                            addressesFetched.add(geocodeAnswerData);
                        }
                    }
                }

            } catch (RetrofitError e) {
                // The exact-class check means only a plain InterruptedIOException returns null
                // silently; subclasses such as SocketTimeoutException still show the dialog and
                // fall through to return null.
                if (e.getCause() != null && e.getCause().getClass().equals(InterruptedIOException.class)) {
                    return null;
                } else {
                    ErrorDialogs.showDialog(e);
                }
            }

            return addressesFetched;
        } else {
            return null;
        }
    }

    public LatLng getLatLng() {
        return geom == null ? null : geom.getLatLng();
    }

    @Override
    public LatLng getPosition() {
        return geom == null ? null : geom.getLatLng();
    }

    @Override
    public void setPosition(LatLng latLng) {
        // Stores longitude before latitude, the same order JGeom keeps; this assumes geom already
        // exists and only replaces its coordinates.
        geom.coordinates = new double[] {latLng.longitude, latLng.latitude};
    }


    @Override
    public String toString() {
        // The string form is just the address and is null when no address was set.
        return address;
    }

}
