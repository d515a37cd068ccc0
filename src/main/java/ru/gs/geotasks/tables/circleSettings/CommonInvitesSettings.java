/*
 * Invite rights for each circle role (owner, admin, user), carried inside the CircleSettings JSON.
 */
package ru.gs.geotasks.tables.circleSettings;

import com.google.gson.annotations.SerializedName;

public class CommonInvitesSettings
{
    public RightsMode owner;
    public RightsMode admin;
    public RightsMode user;

    public enum RightsMode
    {
        @SerializedName("0") NONE(0),
        @SerializedName("1") TO_MODERATE(1),
        @SerializedName("2") ALL(2);

        private final int index;

        RightsMode(int index)
        {
            this.index = index;
        }

        public int getIndex()
        {
            return index;
        }

        /**
         * Returns null for an unknown index.
         */
        public static RightsMode valueOf(int index)
        {
            for (RightsMode value : RightsMode.values())
            {
                if (value.index == index)
                {
                    return value;
                }
            }
            return null;
        }

    }
}
