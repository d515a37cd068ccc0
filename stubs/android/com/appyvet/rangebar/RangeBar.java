// Stand-in for appyvet's material RangeBar: a bar of ticks with a left and a right pin that the user drags.
package com.appyvet.rangebar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.HashMap;

public class RangeBar extends View {

    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pinPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private final HashMap<Integer, String> pinValues = new HashMap<>();
    private float tickStart = 0;
    private float tickEnd = 5;
    private float tickInterval = 1;
    private int leftIndex;
    private int rightIndex;
    private OnRangeBarChangeListener listener;

    public RangeBar(Context context) {
        this(context, null);
    }

    public RangeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        barPaint.setColor(Color.LTGRAY);
        barPaint.setStrokeWidth(2 * density);
        pinPaint.setColor(Color.rgb(0x33, 0x66, 0xcc));
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextSize(12 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
        rightIndex = getTickCount() - 1;
    }

    public void setOnRangeBarChangeListener(OnRangeBarChangeListener listener) {
        this.listener = listener;
    }

    /** The label shown for each pin index; an index without one shows its tick value. */
    public void setPinValues(HashMap<Integer, String> values) {
        pinValues.clear();
        pinValues.putAll(values);
        invalidate();
    }

    /** Drops the pin labels: each pin shows its tick value again. */
    public void setDefaultValuesToTick() {
        pinValues.clear();
        invalidate();
    }

    /** The value of the last tick; the pins go back to the ends of the bar. */
    public void setTickEnd(float tickEnd) {
        this.tickEnd = tickEnd;
        leftIndex = 0;
        rightIndex = getTickCount() - 1;
        invalidate();
    }

    /** Moves the pins to these tick indices and tells the listener. */
    public void setRangePinsByIndices(int leftPinIndex, int rightPinIndex) {
        int last = getTickCount() - 1;
        // Out-of-range indices are clamped to the bar here, and a right index below the left one
        // is raised to it. The listener is still told. The appyvet RangeBar instead throws
        // IllegalArgumentException for indices outside the ticks.
        leftIndex = Math.max(0, Math.min(last, leftPinIndex));
        rightIndex = Math.max(leftIndex, Math.min(last, rightPinIndex));
        invalidate();
        notifyListener();
    }

    private int getTickCount() {
        return Math.max(1, (int) ((tickEnd - tickStart) / tickInterval) + 1);
    }

    private String valueAt(int index) {
        String value = pinValues.get(index);
        if (value != null) {
            return value;
        }
        float tick = tickStart + index * tickInterval;
        return tick == (int) tick ? String.valueOf((int) tick) : String.valueOf(tick);
    }

    private void notifyListener() {
        if (listener != null) {
            listener.onRangeChangeListener(this, leftIndex, rightIndex, valueAt(leftIndex), valueAt(rightIndex));
        }
    }

    private float barLeft() {
        return getPaddingLeft() + 16 * density;
    }

    private float barRight() {
        return getWidth() - getPaddingRight() - 16 * density;
    }

    private float xOf(int index) {
        int count = getTickCount();
        return count == 1 ? barLeft() : barLeft() + (barRight() - barLeft()) * index / (count - 1);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = resolveSize((int) (56 * density) + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() - getPaddingBottom() - 16 * density;
        canvas.drawLine(barLeft(), y, barRight(), y, barPaint);
        for (int i = 0; i < getTickCount(); i++) {
            canvas.drawCircle(xOf(i), y, 2 * density, barPaint);
        }
        canvas.drawCircle(xOf(leftIndex), y, 6 * density, pinPaint);
        canvas.drawCircle(xOf(rightIndex), y, 6 * density, pinPaint);
        canvas.drawText(valueAt(rightIndex), xOf(rightIndex), y - 14 * density, textPaint);
        if (leftIndex != rightIndex) {
            canvas.drawText(valueAt(leftIndex), xOf(leftIndex), y - 14 * density, textPaint);
        }
    }

    /** The nearer pin follows the finger to the nearest tick; a move tells the listener. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        int action = event.getActionMasked();
        if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE && action != MotionEvent.ACTION_UP) {
            return false;
        }
        int count = getTickCount();
        float span = barRight() - barLeft();
        int index = count == 1 || span <= 0 ? 0
                : Math.round((event.getX() - barLeft()) / span * (count - 1));
        index = Math.max(0, Math.min(count - 1, index));
        boolean moveLeft = Math.abs(index - leftIndex) < Math.abs(index - rightIndex)
                || (index < leftIndex);
        int left = moveLeft ? index : leftIndex;
        int right = moveLeft ? rightIndex : index;
        if (left != leftIndex || right != rightIndex) {
            leftIndex = left;
            rightIndex = right;
            invalidate();
            notifyListener();
        }
        return true;
    }

    public interface OnRangeBarChangeListener {
        void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex, int rightPinIndex,
                                   String leftPinValue, String rightPinValue);
    }
}
