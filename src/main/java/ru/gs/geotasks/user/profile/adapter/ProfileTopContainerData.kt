/*
 * Top container list item; the adapter's showPhotoProgress flips isPhotoUpdating.
 */
package ru.gs.geotasks.user.profile.adapter

import ru.gs.commonlist.adapter.DisplayableItem

class ProfileTopContainerData(var isPhotoUpdating: Boolean) : DisplayableItem
