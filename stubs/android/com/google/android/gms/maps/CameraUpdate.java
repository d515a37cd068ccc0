// Stand-in for Play services maps' CameraUpdate: a camera move, worked out against the map it is applied to.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

    interface Move {
        CameraPosition apply(CameraPosition current, Projection.Frame frame);
    }

    final Move move;

    CameraUpdate(Move move) {
        this.move = move;
    }
}
