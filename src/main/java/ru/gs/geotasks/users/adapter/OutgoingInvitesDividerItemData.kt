/*
 * List item data holding only the text for an outgoing-invites divider entry.
 */
package ru.gs.geotasks.users.adapter

import ru.gs.commonlist.adapter.DisplayableItem

class OutgoingInvitesDividerItemData(val text: String) : DisplayableItem
