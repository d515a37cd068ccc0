/*
 * Supplies Google Maps with tile URLs from OpenStreetMap's standard layer.
 */
package ru.gs.geotasks.map.tileProviders;

import com.google.android.gms.maps.model.UrlTileProvider;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

/**
 * Map tiles of OpenStreetMap's standard layer, 256 px square, addressed as zoom/x/y.
 */
public class OpenStreetMapTileProvider extends UrlTileProvider {

    private static final String TILE_URL_PATTERN = "https://tile.openstreetmap.org/%d/%d/%d.png";

    public OpenStreetMapTileProvider() {
        super(256, 256);
    }

    @Override
    public URL getTileUrl(int x, int y, int zoom) {
        try {
            // The path order is zoom, then x, then y; Locale.US keeps the digits in ASCII.
            return new URL(String.format(Locale.US, TILE_URL_PATTERN, zoom, x, y));
        } catch (MalformedURLException e) {
            return null;
        }
    }
}
