/*
 * Builds the image and file URLs the app loads: user, issue and chat photos on the app's server,
 * and location previews from the Google Static Maps API. Server URLs start with
 * ServerFactory.getFullServerUrl() and, for circle-scoped paths, MyApp.getCurrentCircleId(). Both
 * are read at each call, so a URL built before a server or circle switch keeps the old values.
 * StatusOptions passes these results straight to Glide.
 */
package ru.gs.geotasks.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.google.android.gms.maps.model.LatLng;

import ru.gs.geotasks.MyApp;
import ru.gs.geotasks.issue.RowState;
import ru.gs.geotasks.rest.ServerFactory;
import ru.gs.geotasks.tables.JFileInfo;

public class PhotoUrlFactory {
    /**
     * Square 240x240 cropped thumbnail of a member of the current circle;
     * StatusOptions.setIconForUser loads this for list and marker icons.
     */
    public static String getUrlForSmallUserPhoto(long userId) {
        return String.format("%s/v2/circles/%s/users/%s/photo?width=240&height=240&crop=true",
                ServerFactory.getFullServerUrl(),
                MyApp.getCurrentCircleId(), userId);
    }

    public static String getUrlForUserPhoto(long userId) {
        return String.format("%s/v2/circles/%s/users/%s/photo?width=1024&height=1280&crop=false",
                ServerFactory.getFullServerUrl(),
                MyApp.getCurrentCircleId(), userId);
    }

    public static String getUrlForUserPhotoCustom(long userId, int width, int height, boolean crop) {
        return String.format("%s/v2/circles/%s/users/%s/photo?width=%s&height=%s&crop=%s",
                ServerFactory.getFullServerUrl(),
                MyApp.getCurrentCircleId(), userId, width, height, crop);
    }

    /**
     * Unlike getUrlForUserPhotoCustom, the path has no circle segment, so it addresses the user
     * directly whatever the current circle is.
     */
    public static String getUrlForMyPhotoCustom(long userId, int width, int height, boolean crop) {
        return String.format("%s/v2/users/%s/photo?width=%s&height=%s&crop=%s",
                ServerFactory.getFullServerUrl(),
                userId, width, height, crop);
    }

    public static String getUrlForPhotoInIssue(JFileInfo currentFile, long issueId) {
        String url;
        // Only a file whose row state is NORMAL is fetched from the server by id. Any other state
        // returns the file's stored path, so the result may be a local path rather than an http
        // URL.
        if (currentFile.rowStateOrdinal == RowState.NORMAL.ordinal()) {
            url = String.format("%s/v2/circles/%s/issues/%s/files/%s?width=1024&height=1280&crop=false",
                    ServerFactory.getFullServerUrl(),
                    MyApp.getCurrentCircleId(), issueId, currentFile.getId());
        } else {
            url = currentFile.getPath();
        }
        return url;
    }

    public static String getUrlForSmallPhotoInChat(long id, int width, int height) {
        return String.format("%s/v2/chat/files/%s?width=%s&height=%s&crop=false",
                ServerFactory.getFullServerUrl(), id, width, height);
    }

    public static String getUrlForPhotoInChat(long id) {
        return String.format("%s/v2/chat/files/%s?width=1024&height=1280&crop=false",
                ServerFactory.getFullServerUrl(), id);
    }

    /**
     * No size query here, so the server is asked for the file as stored rather than a resized
     * image.
     */
    public static String getUrlForFileInChat(long id) {
        return String.format("%s/v2/chat/files/%s",
                ServerFactory.getFullServerUrl(), id);
    }

    public static String getUrlForLocationPhoto(Context context, LatLng latLng, int zoom, int size) {
        String strResult = "";
        // A zoom of 0 means the default of 17.
        if (zoom == 0) {
            zoom = 17;
        }
        try {
            // Reads the app's manifest meta-data, where the Maps API key is looked up under the
            // Maps v2 key name below.
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            strResult = String.format("https://maps.googleapis.com/maps/api/staticmap?language=%s&center=%s,%s&zoom=%s&size=%sx%s&markers=color:blue",
            context.getResources().getConfiguration().locale.getLanguage(),
                    latLng.latitude, latLng.longitude, zoom, size, size);
            // %7C is the percent-encoded '|' that separates the marker style from the marker
            // position, so one blue marker sits on the map centre. For example, centre 55.75,37.62
            // gives markers=color:blue%7C55.75,37.62.
            strResult = strResult + "%7C" + String.format("%s,%s&key=%s", latLng.latitude, latLng.longitude, ai.metaData.getString("com.google.android.maps.v2.API_KEY"));
        } catch (Exception e) {
        }
        // If anything in the try block threw, this is still the empty string set above, so callers
        // must expect an empty URL.
        return strResult;
    }

    public static String getUrlForLocationPhoto(Context context, LatLng latLng, int zoom) {
        // The default map image is 300x300 pixels.
        return getUrlForLocationPhoto(context, latLng, zoom, 300);
    }
}
