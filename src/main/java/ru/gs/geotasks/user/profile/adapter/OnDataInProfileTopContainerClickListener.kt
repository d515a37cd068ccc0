/*
 * Callbacks for the profile top container controls; onPhotoClick receives the tapped view.
 */
package ru.gs.geotasks.user.profile.adapter

import android.view.View

interface OnDataInProfileTopContainerClickListener
{
    fun onPhotoClick(v: View)
    fun onFioClick()
    fun onSetCurLocationClick()
    fun onMonitoringSwitch(on: Boolean)
    fun onSettingsClick()
}
