/*
 * Hosts the request-accept fragment on a deep-navigation screen that shows an up button. The
 * screen is started with an intent that carries the request id. On first creation it reads that
 * id, defaulting to 0, and adds a new fragment to the container. After recreation it reuses the
 * fragment already in the container.
 */
package ru.gs.geotasks.invite.acceptRequest

import android.content.Context
import android.content.Intent
import android.os.Bundle

import ru.gs.geotasks.R
import ru.gs.geotasks.nav.DeepNavigationActivity

class IncomingRequestAcceptActivity : DeepNavigationActivity() {
    companion object {
        fun getIntent(context: Context, requestId: Long): Intent {
            val intent = Intent(context, IncomingRequestAcceptActivity::class.java)
            // The extra uses the fragment's key, so onCreate can read it back with the same key
            // and forward it to newInstance.
            intent.putExtra(IncomingRequestAcceptFragment.REQUEST_ID_KEY, requestId)
            return intent
        }

        val REQUEST_CHANGED_REQUEST_CODE = 1

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_deep_navigation_simple_layout)
        setUpDrawer(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        title = getString(R.string.accept_request)
        var fragment = supportFragmentManager.findFragmentById(R.id.container) as? IncomingRequestAcceptFragment
        // This is null only on first creation. After a configuration change the fragment manager
        // restores the fragment, so adding another one would stack a second copy in the container.
        if (fragment == null) {
            fragment = IncomingRequestAcceptFragment.newInstance(intent.getLongExtra(IncomingRequestAcceptFragment.REQUEST_ID_KEY, 0L))
            supportFragmentManager.beginTransaction()
                    .add(R.id.container, fragment)
                    .commit()
        }

    }
}
