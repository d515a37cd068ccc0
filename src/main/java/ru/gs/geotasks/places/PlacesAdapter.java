/*
 * Binds JPlace items from the base adapter's mItems into place_item rows of a RecyclerView. Each
 * row shows the name, the address and the distance to the place. The distance appears only when a
 * last known user location exists and is hidden otherwise. Tapping the row's location part hands
 * the place to OnPlaceLocateListener. Plain and long clicks on the whole row go to the item
 * listener from BaseRecyclerViewAdapter.
 */
package ru.gs.geotasks.places;

import android.app.Activity;
import android.location.Location;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.gs.geotasks.BaseRecyclerViewAdapter;
import ru.gs.geotasks.MyApp;
import ru.gs.geotasks.R;
import ru.gs.geotasks.tables.JPlace;
import ru.gs.geotasks.utils.DistanceMeasure;

public class PlacesAdapter extends BaseRecyclerViewAdapter<JPlace> {

    private OnPlaceLocateListener mPlaceLocateListener;

    public PlacesAdapter(Activity context, OnPlaceLocateListener placeLocateListener, OnItemClickListener onItemClickListener) {
        super(context, onItemClickListener);
        mPlaceLocateListener = placeLocateListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new PlaceViewHolder(
                LayoutInflater.from(parent.getContext()).inflate(R.layout.place_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Final so the click listeners created below capture the place for this position as it was
        // at bind time.
        final JPlace place = mItems.get(position);
        ((PlaceViewHolder) holder).placeName.setText(place.getName());
        ((PlaceViewHolder) holder).placeAddress.setText(place.getAddress());
        Location userLocation = MyApp.getLastKnownLocation();
        // Visibility is set in both branches because holders are recycled; a row that showed a
        // distance before would otherwise keep stale text.
        if (userLocation != null) {
            ((PlaceViewHolder) holder).distance.setVisibility(View.VISIBLE);
            ((PlaceViewHolder) holder).distance.setText(DistanceMeasure.getDistanceToMeText(place.getGeom().getLatLng().latitude, place.getGeom().getLatLng().longitude));
        } else {
            ((PlaceViewHolder) holder).distance.setVisibility(View.GONE);
        }

        ((PlaceViewHolder) holder).distanceIc.setImageResource(R.drawable.ic_distance);

        ((PlaceViewHolder) holder).userLocationPartLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mPlaceLocateListener.onPlaceLocate(place);
            }
        });

        ((PlaceViewHolder) holder).itemView.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View view) {
                // Whether the long click is consumed depends on the item listener's return value.
                return onItemClickListener.onItemLongClick(place);
            }
        });

        ((PlaceViewHolder) holder).itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onItemClickListener.onItemClick(place, view);
            }
        });
    }

    /**
     * Looks the row's views up once per inflated row instead of on every bind.
     */
    class PlaceViewHolder extends RecyclerView.ViewHolder {
        TextView placeName;
        TextView placeAddress;
        TextView distance;
        ImageView distanceIc;
        private LinearLayout userLocationPartLayout;

        public PlaceViewHolder(View convertView) {
            super(convertView);
            placeName = (TextView) convertView.findViewById(R.id.place_name);
            placeAddress = (TextView) convertView.findViewById(R.id.place_address);
            distance = (TextView) convertView.findViewById(gs.geo4.me.R.id.distance);
            distanceIc = (ImageView) convertView.findViewById(R.id.distance_ic);
            userLocationPartLayout = (LinearLayout) convertView.findViewById(R.id.location_part_layout);
        }
    }

    /**
     * Implemented by the screen that owns the list; it receives the place whose location part was
     * tapped.
     */
    public interface OnPlaceLocateListener {
        void onPlaceLocate(JPlace place);
    }
}
