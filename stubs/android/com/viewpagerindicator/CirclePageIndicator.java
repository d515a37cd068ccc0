// Stand-in for ViewPagerIndicator's CirclePageIndicator: a dot per page of a ViewPager, the current one filled.
package com.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class CirclePageIndicator extends View {

    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private ViewPager viewPager;

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // No XML or theme attributes are read here, whereas the library takes radius, colors and
        // stroke width from them.
        radius = 3 * context.getResources().getDisplayMetrics().density;
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(radius / 3);
        strokePaint.setColor(Color.GRAY);
        fillPaint.setColor(Color.WHITE);
    }

    public void setViewPager(ViewPager view) {
        // There is no adapter check here, whereas the library throws IllegalStateException when
        // the pager has no adapter.
        viewPager = view;
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                invalidate();
            }
        });
        invalidate();
    }

    private int pageCount() {
        return viewPager == null || viewPager.getAdapter() == null ? 0 : viewPager.getAdapter().getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = resolveSize((int) (pageCount() * 4 * radius) + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        int height = resolveSize((int) (2 * radius + strokePaint.getStrokeWidth()) + 1 + getPaddingTop() + getPaddingBottom(),
                heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = pageCount();
        if (count == 0) {
            return;
        }
        float step = 3 * radius;
        float left = (getWidth() - (count - 1) * step) / 2f;
        float y = getHeight() / 2f;
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(left + i * step, y, radius, strokePaint);
        }
        canvas.drawCircle(left + viewPager.getCurrentItem() * step, y, radius, fillPaint);
    }
}
