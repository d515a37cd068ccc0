// Stand-in for the Kotlin synthetic view properties of layout request_accept_circle_item: each a findViewById.
package kotlinx.android.synthetic.main.request_accept_circle_item.view

import android.view.View
import android.widget.TextView

import ru.gs.geotasks.R

val View.circleName: TextView
    get() = findViewById<View>(R.id.circleName) as TextView

val View.accept: TextView
    get() = findViewById<View>(R.id.accept) as TextView
