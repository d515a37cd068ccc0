/*
 * Holds one Variant per access row; a capability is allowed when any Variant is empty.
 */
package ru.gs.geotasks.issue.capabilities;

import java.util.LinkedList;

class CapabilitySolution extends LinkedList<Variant> {

    public boolean allowedVariantExist() {
        for (Variant variant : this) {
            if (variant.isEmpty())
                return true;
        }
        return false;
    }

}
