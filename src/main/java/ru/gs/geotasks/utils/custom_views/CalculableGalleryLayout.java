package ru.gs.geotasks.utils.custom_views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import ru.gs.geotasks.R;

/**
 * LinearLayout that adds as many item views as its Adapter counts for the layout width
 * and the minimal item width, then sets the weight sum to the count of items.
 */
public class CalculableGalleryLayout extends LinearLayout {

    /**
     * Set only through setAdapter; notifyDataSetChanged throws IllegalStateException while it is
     * still null.
     */
    private Adapter innerAdapter;

    /**
     * Zero means unset, so the first notifyDataSetChanged replaces it with the measured width.
     */
    private int layoutMaxWidth;
    private int itemMinWidth;
    private boolean canExpandItems;

    /*
    * Public part
    * */

    public CalculableGalleryLayout(Context context) {
        // Views built this way or with the three-argument constructor read no attributes, so all
        // widths stay 0 and expansion stays off.
        super(context);
    }

    public CalculableGalleryLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CalculableGalleryLayout);
        // Indexes 0, 1 and 2 follow the attribute order in R.styleable.CalculableGalleryLayout;
        // reordering the attributes changes which value lands where.
        layoutMaxWidth = (int) typedArray.getDimension(0, 0);
        itemMinWidth = (int) typedArray.getDimension(1, 0);
        itemMinWidth = (int) typedArray.getDimension(1, 0);
        canExpandItems = typedArray.getBoolean(2, false);
        typedArray.recycle();
    }

    public CalculableGalleryLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setAdapter(Adapter adapter) {
        this.innerAdapter = adapter;
    }

    /**
     * Call it when you add smth to your adapter or set another adapter to layout
     */
    public void notifyDataSetChanged() {
        if(innerAdapter == null) throw new IllegalStateException("Inner adapter is null");
        if (layoutMaxWidth == 0)
            layoutMaxWidth = getRight() - getLeft();
        int itemsCount = innerAdapter.getCount(getContext(), layoutMaxWidth, itemMinWidth, canExpandItems);
        // The previous items are removed first, so a second call replaces them.
        removeAllViews();
        for (int i = 0; i < itemsCount; i++) {
            addView(innerAdapter.getItem(this, i));
        }

        // after creating all views we set WeightSum so that they expand
        setWeightSum(itemsCount);
    }

    /*
    * Interfaces
    * */

    public interface Adapter {
        /**
         * Returns view inflated with your layout
         *
         * @param parent root view for inflating, don't need use it, bcs there are
         * used LayoutParams that must correspond with CalculableGalleryLayout
         * @param position from 0 to maxItemsCount - 1
         * @return view inflated by your layout
         */
        View getItem(ViewGroup parent, int position);

        /**
         * Return needed count of views we must inflated and added to CalculbleGalleryLayout
         * @param context from CalculableGalleryLayout
         * @param layoutMaxWidth width of CalculableGalleryLayout, if it hasn't been set in xml or in java code,
         *                       value of layoutMaxWidth will be computed.
         * @param itemMinWidth minimum width of one item needed by you for comfortable displaying.
         * @param canItemsBeExpanded true if you want to expand items to get a filled layout
         *                           or false if you don't need items to be expanded if there is some
         *                           free space in layout.
         */
        int getCount(Context context, int layoutMaxWidth, int itemMinWidth, boolean canItemsBeExpanded);
    }
}
