/*
 * Builds a snackbar-style bar in code. A full-width horizontal LinearLayout holds a Container with
 * a dark background, and the Container holds a message TextView and an action Button side by side.
 * The init block checks the screen width once. Screens of 600dp or more get a centred 284dp
 * container with rounded corners; smaller ones get a full-width container with square corners. The
 * dp and colour fields are declared above the child views because the inner classes read them
 * while being built; declared below, they would still be zero then.
 */
package ru.gs.geotasks.reportAboutProblem

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

class SimpleSnackbar(context: Context) : LinearLayout(context) {

    /**
     * Pixel height used only for the tablet container, e.g. 48dp at density 2.0 gives 96px.
     */
    val MAX_HEIGHT = DPtoPX(48)

    val BACKGROUND_COLOR = Color.parseColor("#323232")
    val ROUNDED_CORNER = DPtoPX(2).toFloat()

    val TEXT_COLOR = Color.parseColor("#ffffff")
    val TEXT_BTN_COLOR = Color.parseColor("#ffa000")
    /**
     * Read only while the children are built, so changing it afterwards does not restyle existing
     * views.
     */
    var TEXT_SIZE = 14

    // region ---------------------------------------------------------------------------- Members
    val container: Container = Container(context)
    /**
     * Inner classes are used because they need the outer instance for DPtoPX and the colour and
     * size fields.
     */
    val textView: TextView = SimpleSnackbarText(context)
    val button: Button = SimpleSnackbarButton(context)
    // endregion

    init {
        orientation = HORIZONTAL
        val lParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        lParams.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
        layoutParams = lParams
        addView(container)

        // Evaluated once here, so a later configuration change does not restyle the bar.
        val isTablet = isTablet()
        if (isTablet) container.setTabletParameters()
        container.setBackground(isTablet)

        container.addView(textView)
        container.addView(button)
    }

    /**
     * Applies tablet sizing whatever the screen is, recomputing the margins from the current
     * display width.
     */
    fun setTabletParameters() { container.setTabletParameters() }

    fun isTablet(): Boolean {
        val smallestScreenWidthDp = context.resources.configuration.smallestScreenWidthDp
        // Uses smallest width, so the result does not change with orientation, e.g. a 360dp phone
        // gives false.
        return smallestScreenWidthDp >= 600
    }

    // region ------------------------------------------------------------- Public methods and data
    fun setText(text: String) { textView.text = text }
    fun setButtonText(text: String) { button.text = text }
    /**
     * Only the button gets the listener; taps elsewhere on the bar are not routed to it.
     */
    override fun setOnClickListener(listener: View.OnClickListener) { button.setOnClickListener(listener) }
    // endregion

    // region ---------------------------------------------------------------------------- utilities
    fun DPtoPX(dp: Int): Int {
        // applyDimension returns a float and toInt truncates, e.g. 24dp at density 1.5 gives 36.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), context.resources.displayMetrics).toInt()
    }
    // endregion

    // region ------------------------------------------------------------------------ inner classes
    inner class Container(context: Context) : LinearLayout(context) {

        init {
            val lParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1.0f)
            layoutParams = lParams
        }

        fun setBackground(isTablet: Boolean) { background = getCustomBackground(isTablet) }

        fun setTabletParameters() {
            val widthElement = DPtoPX(284)
            // Example: a 1200px display at density 2.0 gives an element width of 568 and an indent
            // of (1200 - 568) / 2 = 316. On a display narrower than the element, the indent goes
            // negative.
            val indent = (getDisplayWidthPixels() - widthElement) / 2
            val lParams = LayoutParams(widthElement, MAX_HEIGHT)
            lParams.setMargins(indent, 0, indent, 0)
            layoutParams = lParams
        }

        private fun getCustomBackground(isTablet: Boolean): GradientDrawable {
            val customBg = GradientDrawable()
            customBg.shape = GradientDrawable.RECTANGLE
            customBg.setColor(BACKGROUND_COLOR)
            customBg.cornerRadius = if (isTablet) ROUNDED_CORNER else 0.0f
            return customBg
        }

        private fun getDisplayWidthPixels(): Int {
            val displayMetrics = DisplayMetrics()
            val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            // Uses the whole display width, not the parent's width, so centring assumes the bar
            // spans the screen.
            windowManager.defaultDisplay.getMetrics(displayMetrics)
            return displayMetrics.widthPixels
        }
    }

    inner class SimpleSnackbarButton(context: Context) : Button(context) {
        var PADDING_RIGHT = DPtoPX(24)

        init {
            // Both children are MATCH_PARENT, so the negative surplus is shared by weight. In a
            // container of width W, the button ends up about 0.4W and the text about 0.6W.
            val lParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 0.6f)
            layoutParams = lParams
            setPadding(0, 0, PADDING_RIGHT, 0)

            // Transparent so the container's GradientDrawable shows through instead of the default
            // button background.
            setBackgroundColor(Color.TRANSPARENT)
            isAllCaps = true

            setTextColor(TEXT_BTN_COLOR)
            textSize = TEXT_SIZE.toFloat()
        }
    }

    inner class SimpleSnackbarText(context: Context) : TextView(context) {
        var PADDING_LEFT = DPtoPX(24)
        var PADDING_TOP = DPtoPX(14)
        var PADDING_RIGHT = DPtoPX(24)
        var PADDING_BOTTOM = DPtoPX(14)

        init {
            val lParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 0.4f)
            layoutParams = lParams
            setPadding(PADDING_LEFT, PADDING_TOP, PADDING_RIGHT, PADDING_BOTTOM)
            textSize = TEXT_SIZE.toFloat()
            setTextColor(TEXT_COLOR)
        }
    }
    // endregion
}
