/*
 * A users section header: the shown text plus the key the adapter assigns.
 */
package ru.gs.geotasks.users.adapter

import ru.gs.commonlist.adapter.DisplayableItem

class UsersSectionDividerData(val text: String, val keyForPrefs: String) : DisplayableItem
