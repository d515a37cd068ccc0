/*
 * Shows the outcome of sending an invite or a request. getIntent packs the payload and an
 * InviteType into the intent. onCreate reads the type back and chooses which setup method fills
 * the views. For an invite, the screen shows a link that can be copied and a button that shares
 * the invite message. For a request, it shows only text and hides the link row and the button.
 */
package ru.gs.geotasks.invite

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import java.io.Serializable

import ru.gs.geotasks.R
import ru.gs.geotasks.nav.DeepNavigationActivity
import ru.gs.geotasks.rest.receive.invites.InviteData
import ru.gs.geotasks.rest.receive.invites.InviteType
import ru.gs.geotasks.rest.receive.invites.RequestData
import ru.gs.geotasks.utils.snack

class InviteSendActivity : DeepNavigationActivity() {
    companion object {
        val INVITE_REQUEST_DATA_KEY = "INVITE_REQUEST_DATA_KEY"
        val INVITE_REQUEST_TYPE_KEY = "INVITE_REQUEST_TYPE_KEY"
        /**
         * The data must match the type: InviteData for INVITE, RequestData for REQUEST, because
         * onCreate casts it on that basis.
         */
        fun getIntent(c: Context, data: Serializable, inviteType: InviteType): Intent {
            val intent = Intent(c, InviteSendActivity::class.java)
            intent.putExtra(INVITE_REQUEST_DATA_KEY, data)
            intent.putExtra(INVITE_REQUEST_TYPE_KEY, inviteType)
            return intent
        }
    }

    lateinit var titleText: TextView
    lateinit var inviteText: TextView
    lateinit var linkLayout: LinearLayout
    lateinit var linkText: TextView
    lateinit var copyBtn: ImageButton
    lateinit var nextStepBtn: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_invite_send)
        setUpDrawer(false)
        val inviteType = intent.getSerializableExtra(INVITE_REQUEST_TYPE_KEY) as InviteType
        titleText = findViewById(gs.geo4.me.R.id.title)
        inviteText = findViewById(R.id.invite_text)
        linkLayout = findViewById(R.id.link_layout)
        linkText = findViewById(R.id.link_text)
        copyBtn = findViewById(R.id.copy_link)
        nextStepBtn = findViewById(R.id.next_step)

        // Any other InviteType leaves the views as the layout defines them.
        when (inviteType) {
            InviteType.INVITE -> {
                val item = intent.getSerializableExtra(INVITE_REQUEST_DATA_KEY) as InviteData
                setUpViewForInvite(item)
            }
            InviteType.REQUEST -> {
                val item = intent.getSerializableExtra(INVITE_REQUEST_DATA_KEY) as RequestData
                setUpViewForRequest(item)
            }
            else -> {
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            else -> false
        }
    }

    fun setUpViewForInvite(item: InviteData){
        // The title depends on whether the invited user already has an account in the system.
        val textForTitle = if (item.existInSystem) getString(R.string.user_already_in_system) else getString(R.string.user_is_not_in_system)
        titleText.text = textForTitle
        // Uses the invited name when there is one and falls back to the phone number otherwise.
        inviteText.text = getString(R.string.you_invite_user,item.invitedName ?: item.phone,item.circle?.displayedName)
        linkLayout.visibility = View.VISIBLE
        linkText.text = item.link
        copyBtn.setOnClickListener {
            copyLink(item.link!!)
        }
        nextStepBtn.text = getString(R.string.send)
        nextStepBtn.setOnClickListener {
            sendInvite(item)
        }
        this.title = getString(R.string.invite_sending)
    }

    /**
     * Places the text on the system clipboard as plain text, then confirms with a snackbar in the
     * activity's root view.
     */
    fun copyLink(text: String){
        val clip = ClipData.newPlainText("Copied Text", text)
        val clipMan = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipMan.primaryClip = clip
        val message = getString(R.string.link_was_copied)
        snack(message,R.id.activity_invite_send)

    }

    /**
     * Sends msgForSend as plain text through the system app chooser, so the user picks the app
     * that delivers the invite.
     */
    fun sendInvite(item: InviteData){
        val sendIntent: Intent = Intent()
        sendIntent.action = Intent.ACTION_SEND
        sendIntent.putExtra(Intent.EXTRA_TEXT, item.msgForSend)
        sendIntent.type = "text/plain"
        startActivity(Intent.createChooser(sendIntent, resources.getText(R.string.invite_via)))
    }

    /**
     * A request has no link to share, so the link row and the action button are removed from the
     * layout.
     */
    fun setUpViewForRequest(item: RequestData){
        this.title = getString(R.string.request_sending)
        titleText.text = getString(R.string.request_was_sent,item.requested?.displayedName)
        inviteText.text = getString(R.string.you_made_request_to_user, item.requested?.displayedName)
        linkLayout.visibility = View.GONE
        nextStepBtn.visibility = View.GONE
    }
}
