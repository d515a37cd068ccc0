/*
 * Renders a section header. Invites get a fixed title. Requests get a circle-specific title when
 * circleName is set and a general title otherwise. The item count is then appended in parentheses.
 */
package ru.gs.geotasks.user.profile.adapter.items

import android.view.View
import android.widget.TextView

import ru.gs.commonlist.adapter.DisplayableItem
import ru.gs.commonlist.simpleimpl.SimpleAdapterDelegate
import ru.gs.geotasks.R
import ru.gs.geotasks.invite.InvitesDividerData
import ru.gs.geotasks.rest.receive.invites.InviteType

class IncomingInvitesDividerItemAdapterDelegate : SimpleAdapterDelegate<InvitesDividerData>()
{
    override fun bindView(view: View, item: InvitesDividerData)
    {
        var dividerString: String
        when (item.inviteSectionType)
        {
            InviteType.INVITE -> dividerString = view.context.getString(R.string.invites_to_circle)
            InviteType.REQUEST -> if (item.circleName != null)
            {
                dividerString =
                        view.context.getString(R.string.requests_for_circle_join, item.circleName)
                // The string is already formatted, so it is passed as an argument, not as the format.
                dividerString = java.lang.String.format("%s", dividerString)
            } else
                dividerString = view.context.getString(R.string.requests_to_you)
        }
        // Example: a circle group of 3 requests ends with "(3)", with no space before the bracket.
        dividerString += "(" + item.count + ")"
        (view.findViewById(R.id.dividerText) as TextView).text = dividerString
    }

    override fun itemIsForMe(item: DisplayableItem): Boolean = item is InvitesDividerData

    override fun layoutResourceId(): Int = R.layout.invites_divider_item_layout
}
