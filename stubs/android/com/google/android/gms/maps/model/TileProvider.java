// Stand-in for Play services maps' TileProvider: hands the map the tile image for x, y and zoom.
package com.google.android.gms.maps.model;

public interface TileProvider {

    Tile NO_TILE = new Tile(-1, -1, null);

    Tile getTile(int x, int y, int zoom);
}
