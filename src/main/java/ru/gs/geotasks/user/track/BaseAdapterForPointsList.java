/*
 * Base list adapter that draws each track point as a row with its formatted time and address, and
 * highlights one row. Subclasses supply coordinates, address and time per position; the adapter
 * uses them to fill rows and to find a row from a map coordinate. Highlight state lives in
 * selectedPos, changed through setSelectedPosition and removeSelection, each of which redraws the
 * list.
 */
package ru.gs.geotasks.user.track;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import ru.gs.geotasks.R;
import ru.gs.geotasks.utils.DateFormatter;

public abstract class BaseAdapterForPointsList<T> extends ArrayAdapter<T> {

    Context context;
    LayoutInflater inflater;
    /**
     * -1 means no selection; while it holds, the last row is highlighted instead.
     */
    protected int selectedPos = -1;


    public BaseAdapterForPointsList(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
        this.context = context;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ListItemViewHolder listItemViewHolder;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // New rows are inflated once and their two TextViews cached in the view tag; recycled rows
        // reuse that cached holder instead of looking the views up again.
        if (convertView == null) {
            convertView = inflater.inflate(
                    R.layout.item_for_points_list, parent, false);

            listItemViewHolder = new ListItemViewHolder();
            listItemViewHolder.time = (TextView) convertView
                    .findViewById(R.id.time_in_item_for_points_list);
            listItemViewHolder.address = (TextView) convertView
                    .findViewById(R.id.address_in_item_for_points_list);
            convertView.setTag(listItemViewHolder);
        }
        else {
            listItemViewHolder = (ListItemViewHolder) convertView.getTag();
        }

        listItemViewHolder.time.setText(DateFormatter.getFormattedTime(getTimeInMillisByPosition(position)));
        listItemViewHolder.address.setText(getAddressByPosition(position));

        // With no selection the last row gets the highlight colour; otherwise only the selected
        // row does, and every other row is set back to white because recycled views keep their old
        // background.
        if (selectedPos == -1 && position == getCount() - 1) {
            convertView.setBackgroundColor(context.getResources().getColor(R.color.footer_background));
        } else {
            if (selectedPos == position) {
                convertView.setBackgroundColor(ContextCompat.getColor(context, R.color.footer_background));
            } else {
                convertView.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
            }
        }
        return convertView;
    }

    public abstract LatLng getLatLngByPosition(int position);

    public int getSelectedPositionByLatLng(LatLng latLng) {
        // Compares coordinates with exact double equality, so only a LatLng built from the same
        // values matches; with no match or an empty list the result is 0, the first row.
        for (int i = 0; i < getCount(); i++) {
            if ((getLatLngByPosition(i).latitude == latLng.latitude) &&
                    (getLatLngByPosition(i).longitude == latLng.longitude)) {
                return i;
            }
        }
        return 0;
    }

    public abstract String getAddressByPosition(int position);

    public abstract long getTimeInMillisByPosition(int position);

    public void setSelectedPosition(int pos) {
        selectedPos = pos;
        notifyDataSetChanged();
    }

    public void removeSelection() {
        selectedPos = -1;
        notifyDataSetChanged();
    }

    private class ListItemViewHolder {
        TextView time;
        TextView address;
    }


}
