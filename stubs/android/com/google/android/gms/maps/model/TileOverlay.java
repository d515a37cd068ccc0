// Stand-in for Play services maps' TileOverlay: a tile layer kept by the map until removed.
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class TileOverlay {

    private final Collection<TileOverlay> owner;
    private final TileProvider tileProvider;

    /** Made by the map, which keeps it in owner. */
    public TileOverlay(TileOverlayOptions options, Collection<TileOverlay> owner) {
        this.tileProvider = options.getTileProvider();
        this.owner = owner;
    }

    public TileProvider getTileProvider() {
        return tileProvider;
    }

    public void remove() {
        owner.remove(this);
    }
}
