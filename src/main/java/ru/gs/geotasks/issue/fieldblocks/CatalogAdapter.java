/*
 * Renders catalog items in a spinner by inflating a catalog_item row and putting the item's name
 * into its text view. Closed and drop-down rows share one inflation path, and drop-down rows also
 * get a left padding.
 */
package ru.gs.geotasks.issue.fieldblocks;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import ru.gs.geotasks.R;

/**
 * Адаптер для списков, который позволяет показывать строки, а содержащиеся в спинере
 * так, как нам это нужно
 */
public class CatalogAdapter extends ArrayAdapter<ICatalogItem> {

    public CatalogAdapter(Context context, List<? extends ICatalogItem> objects) {
        // The list is cast unchecked to List<ICatalogItem>. Both getView and getDropDownView are
        // overridden, so every row comes from getViewFromResource.
        super(context, android.R.id.text1, (List<ICatalogItem>)objects);
    }


    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        final View view = getViewFromResource(position, convertView, parent);
        // Sets only the left padding, from the content_offset dimension, and sets top, right and
        // bottom to 0.
        view.setPadding(getContext().getResources().getDimensionPixelOffset(
                R.dimen.content_offset), 0, 0, 0);
        return view;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getViewFromResource(position, convertView, parent);
    }

    /**
     * Inflates a new row on every call and ignores convertView. Passing false lets the parent's
     * layout params apply without adding the row to the parent.
     */
    private View getViewFromResource(int position, View convertView, ViewGroup parent) {
        final LayoutInflater inflater = LayoutInflater.from(getContext());
        final View view = inflater.inflate(R.layout.catalog_item, parent, false);
        TextView text = (TextView)view.findViewById(gs.geo4.me.R.id.text);
        ICatalogItem item = getItem(position);
        text.setText(item.getName());
        return view;
    }
}
