/*
 * A divider item for one invite section type, with a count and an optional circle name.
 */
package ru.gs.geotasks.invite

import ru.gs.commonlist.adapter.DisplayableItem
import ru.gs.geotasks.rest.receive.invites.InviteType

class InvitesDividerData(var inviteSectionType: InviteType, var count:Int = 0, val circleName: String? = null): DisplayableItem
