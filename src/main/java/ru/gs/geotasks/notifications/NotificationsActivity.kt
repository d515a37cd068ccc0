/*
 * Hosts NotificationsFragment in the simple deep-navigation layout and adds it to R.id.container
 * only once. newIntent builds the explicit intent that other screens, such as the
 * many-notifications dialog, use to open this screen.
 */
package ru.gs.geotasks.notifications

import android.content.Context
import android.content.Intent
import android.os.Bundle

import ru.gs.geotasks.R
import ru.gs.geotasks.nav.DeepNavigationActivity

class NotificationsActivity : DeepNavigationActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val contentViewID = R.layout.activity_deep_navigation_simple_layout
        setContentView(contentViewID)
        setUpDrawer(false)
        // After a configuration change the fragment manager restores the fragment by itself, so a
        // new one is added only when the container is empty; otherwise two lists would stack.
        var messagesFragment: NotificationsFragment? = supportFragmentManager
                .findFragmentById(R.id.container) as NotificationsFragment?
        if (messagesFragment == null) {
            messagesFragment = NotificationsFragment.getInstance()
            supportFragmentManager.beginTransaction()
                    .add(R.id.container, messagesFragment)
                    .commit()
        }
    }


    companion object {
        fun newIntent(context: Context): Intent {
            return Intent(context, NotificationsActivity::class.java)
        }
    }
}
