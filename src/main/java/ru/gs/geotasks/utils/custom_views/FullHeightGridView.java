/*
 * Grows to the full height of its rows by measuring against an effectively unbounded height and
 * then fixing that height in its layout params.
 */
package ru.gs.geotasks.utils.custom_views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

/**
 * A GridView that takes the height of all its rows instead of scrolling, for use inside list
 * items.
 */
public class FullHeightGridView extends GridView {

    public FullHeightGridView(Context context) {
        super(context);
    }

    public FullHeightGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FullHeightGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The largest height a measure spec can carry, so every row is laid out.
        int expandSpec = View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, View.MeasureSpec.AT_MOST);
        // AT_MOST lets the grid measure to its content up to that limit, so the measured height
        // covers all rows.
        super.onMeasure(widthMeasureSpec, expandSpec);
        // Written into the layout params so later layout passes keep the full height.
        getLayoutParams().height = getMeasuredHeight();
    }
}
