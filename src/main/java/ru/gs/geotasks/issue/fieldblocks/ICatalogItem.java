/*
 * Contract for entries used by Catalog and CatalogAdapter: a display name, a numeric id used for
 * matching, and a deleted flag.
 */
package ru.gs.geotasks.issue.fieldblocks;

public interface ICatalogItem {
    String getName();
    long getId();
    boolean isDeleted();
}
