/*
 * Kind of parent a UserCircleData row belongs to; index and ordinal coincide for both constants.
 */
package ru.gs.geotasks.tables;

public enum UserCircleDataType
{
    USER(0),
    CURRENT_USER(1);

    private final int index;

    UserCircleDataType(int index)
    {
        this.index = index;
    }

    public int getIndex()
    {
        return index;
    }

    /**
     * Overloads the generated valueOf(String); returns null for an index no constant carries.
     */
    public static UserCircleDataType valueOf(int index)
    {
        for (UserCircleDataType value : UserCircleDataType.values())
        {
            if (value.index == index)
            {
                return value;
            }
        }
        return null;
    }
}
