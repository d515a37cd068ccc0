/*
 * Marker item that shows a loading row in place of the invite and request sections.
 */
package ru.gs.geotasks.user.profile.adapter

import ru.gs.commonlist.adapter.DisplayableItem

class ProgressData : DisplayableItem
