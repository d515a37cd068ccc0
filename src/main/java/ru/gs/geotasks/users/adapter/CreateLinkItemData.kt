/*
 * List item data carrying one flag, isPublic, for a create-link row.
 */
package ru.gs.geotasks.users.adapter

import ru.gs.commonlist.adapter.DisplayableItem

class CreateLinkItemData(val isPublic: Boolean) : DisplayableItem
