// Stand-in for Play services maps' SupportMapFragment: a support Fragment with a plain map view that hands out its GoogleMap.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {

    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();
    private GoogleMap map;
    private View mapView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        if (map == null) {
            map = new GoogleMap(context.getApplicationContext());
        }
        mapView = new MapView(context, map);
        map.attach(mapView);
        for (OnMapReadyCallback callback : waiting) {
            post(callback);
        }
        waiting.clear();
        return mapView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mapView = null;
    }

    /**
     * The map goes to the callback on the main thread once this fragment's view is made: at once when the view is
     * made and the call is on the main thread.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (mapView != null && Looper.myLooper() == Looper.getMainLooper()) {
            callback.onMapReady(map);
        } else if (mapView != null) {
            post(callback);
        } else {
            waiting.add(callback);
        }
    }

    private void post(OnMapReadyCallback callback) {
        GoogleMap ready = map;
        main.post(() -> callback.onMapReady(ready));
    }

    /** The map's plain view: taps and long presses go to the map. */
    private static final class MapView extends FrameLayout {
        private final GestureDetector gestures;

        MapView(Context context, GoogleMap map) {
            super(context);
            gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDown(MotionEvent e) {
                    return true;
                }

                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    map.onTap(e.getX(), e.getY());
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    map.onLongPress(e.getX(), e.getY());
                }
            });
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Only taps and long presses reach the map: drags, flings and pinches never move the
            // camera, unlike Play services' map view.
            return gestures.onTouchEvent(event);
        }
    }
}
