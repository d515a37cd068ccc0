/*
 * Binds the profile header row of a list that mixes item types, filling it from the current
 * account and tracker state. The item object passed in is never read. The delegate fills the name,
 * a contact line, the monitoring switch with its description, the photo and the background colour,
 * then sends every tap to the injected listener. If there is no account, nothing is set and no
 * listeners are attached.
 */
package ru.gs.geotasks.user.profile.adapter.items

import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView

import de.hdodenhof.circleimageview.CircleImageView

import ru.gs.commonlist.adapter.DisplayableItem
import ru.gs.commonlist.simpleimpl.SimpleAdapterDelegate
import ru.gs.geotasks.MyApp
import ru.gs.geotasks.R
import ru.gs.geotasks.user.profile.adapter.OnDataInProfileTopContainerClickListener
import ru.gs.geotasks.user.profile.adapter.ProfileTopContainerData
import ru.gs.geotasks.utils.StatusOptions
import ru.gs.draralor.tracker.TrackerManager
import ru.gs.draralor.tracker.core.ColorsManager

class UserProfileItemAdapterDelegate(
        private val onDataInProfileTopContainerClickListener: OnDataInProfileTopContainerClickListener
) : SimpleAdapterDelegate<ProfileTopContainerData>() {

    /**
     * This delegate takes only ProfileTopContainerData items from the shared list.
     */
    override fun itemIsForMe(item: DisplayableItem)
            = item is ProfileTopContainerData

    override fun layoutResourceId()
            = R.layout.profile_top_container

    override fun bindView(itemView: View, item: ProfileTopContainerData) {
        // When the account is null, a recycled view keeps whatever an earlier bind put there.
        val user = MyApp.getAccount()
        if (user != null) {
            itemView.findViewById<TextView>(R.id.name)
                    .text = user.displayedName

            // Phone takes priority over email: a phone of "  " with email "a@b" shows "a@b", and
            // if both are blank the text is cleared so a recycled view doesn't show a stale value.
            if (!user.phone.isNullOrBlank()) {
                itemView.findViewById<TextView>(R.id.userRegData)
                        .text = user.phone
            }
            else if (!user.email.isNullOrBlank()) {
                itemView.findViewById<TextView>(R.id.userRegData)
                        .text = user.email
            }
            else {
                itemView.findViewById<TextView>(R.id.userRegData)
                        .text = ""
            }

            // The state is read once per bind, so the switch and description show the service as
            // it was at bind time, not live.
            val isServiceRunning = TrackerManager.isServiceRunning()

            // Setting this in code can fire a listener left from an earlier bind, but the
            // isPressed guard below ignores such non-user changes.
            itemView.findViewById<Switch>(R.id.userStatusSwitch)
                    .isChecked = isServiceRunning

            if (isServiceRunning) {
                itemView.findViewById<TextView>(R.id.monitoringDescriptionInProfile)
                        .text = itemView.resources.getString(R.string.description_while_monitoring_on)
            }
            else {
                itemView.findViewById<TextView>(R.id.monitoringDescriptionInProfile)
                        .text = itemView.resources.getString(R.string.description_while_monitoring_off)
            }

            StatusOptions.setIconForUserInProfile(itemView.findViewById(R.id.userPhoto), user)

            // The listener gets the photo view itself, for example to anchor UI to it.
            itemView.findViewById<CircleImageView>(R.id.userPhoto)
                    .setOnClickListener {
                onDataInProfileTopContainerClickListener.onPhotoClick(itemView.findViewById<CircleImageView>(R.id.userPhoto))
            }

            itemView.findViewById<LinearLayout>(R.id.topContainer)
                    .setBackgroundResource(ColorsManager.getMonitoringStatusColor())

            itemView.findViewById<Switch>(R.id.userStatusSwitch)
                    .setOnCheckedChangeListener {
                buttonView, isChecked ->
                // Only user taps are handled: the switch is reset and the listener decides the real state
                if (buttonView.isPressed) {
                    buttonView.isChecked = false
                    // isChecked is the state the user asked for, passed on even though the switch
                    // was just reset.
                    onDataInProfileTopContainerClickListener.onMonitoringSwitch(isChecked)
                }
            }

            itemView.findViewById<Button>(R.id.accSettingsBtn)
                    .setOnClickListener {
                onDataInProfileTopContainerClickListener.onSettingsClick()
            }

            itemView.findViewById<Button>(R.id.setCurLocationBtn)
                    .setOnClickListener {
                onDataInProfileTopContainerClickListener.onSetCurLocationClick()
            }

            // A tap anywhere else in the header container opens the name handling through
            // onFioClick.
            itemView.findViewById<LinearLayout>(R.id.topContainer)
                    .setOnClickListener {
                onDataInProfileTopContainerClickListener.onFioClick()
            }
        }
    }
}
