/*
 * Lets one listener watch every touch event that reaches this layout without changing how the
 * event is delivered to the children or what dispatch returns.
 */
package ru.gs.geotasks.utils.custom_views;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

// Reports every touch event to the interaction before passing it on to the children
public class TouchableWrapper extends FrameLayout {

    /**
     * Null until setTouchableWrapperInteraction is called, and it can be set back to null.
     */
    private TouchableWrapperInteraction interaction;

    public TouchableWrapper(Context context) {
        super(context);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (interaction != null) {
            interaction.onWrapperTouch(ev);
        }

        // The result comes only from normal FrameLayout dispatch, because the listener's call
        // returns nothing.
        return super.dispatchTouchEvent(ev);
    }

    public void setTouchableWrapperInteraction(TouchableWrapperInteraction interaction) {
        this.interaction = interaction;
    }

    public interface TouchableWrapperInteraction {
        public void onWrapperTouch(MotionEvent ev);
    }
}
