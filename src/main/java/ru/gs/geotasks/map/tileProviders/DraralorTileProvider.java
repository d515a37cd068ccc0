/*
 * Supplies Google Maps with 256-pixel tiles from a configurable tile server. The base address is
 * read from the server config preferences on every tile request, with an empty value meaning the
 * built-in default.
 */
package ru.gs.geotasks.map.tileProviders;

import com.google.android.gms.maps.model.UrlTileProvider;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

import ru.gs.geotasks.MyApp;

/**
 * Map tiles from the own tile server, 256 px square, addressed as zoom/x/y. The server address is
 * the override stored in the server config preferences, or the default one, as for the app's other
 * servers.
 */
public class DraralorTileProvider extends UrlTileProvider {

    public static String DEFAULT_TILE_SERVER_URL = "https://tiles.server.example";
    public static String CHANGED_TILE_SERVER_URL_KEY = "CHANGED_TILE_SERVER_URL_KEY";

    private static final String TILE_PATH_PATTERN = "%s/%d/%d/%d.png";

    public DraralorTileProvider() {
        super(256, 256);
    }

    public static String getTileServerUrl() {
        // Reading this for each tile means a changed address applies to later tiles without
        // rebuilding the provider.
        String result = MyApp.getServerConfigPrefs().getString(CHANGED_TILE_SERVER_URL_KEY, "");
        if (result.isEmpty()) {
            result = DEFAULT_TILE_SERVER_URL;
        }
        return result;
    }

    @Override
    public URL getTileUrl(int x, int y, int zoom) {
        try {
            // Locale.US keeps the numbers in ASCII digits. For example, zoom 5, x 17 and y 9 give
            // <base>/5/17/9.png.
            return new URL(String.format(Locale.US, TILE_PATH_PATTERN, getTileServerUrl(), zoom, x, y));
        } catch (MalformedURLException e) {
            // Google Maps treats a null URL as no tile for that position.
            return null;
        }
    }
}
