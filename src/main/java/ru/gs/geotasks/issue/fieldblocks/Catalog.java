/*
 * Holds an ordered list of catalog items for a spinner, optionally led by a synthetic "unselected"
 * entry whose id comes from SpinnersValues.UNSELECTED. Callers build it, may append more items,
 * then look up list positions or membership by id.
 */
package ru.gs.geotasks.issue.fieldblocks;

import java.util.ArrayList;
import java.util.List;

public class Catalog<T extends ICatalogItem> {

    List<ICatalogItem> items;

    /**
     * When the title is non-null the synthetic entry is added before initialSet, so it always sits
     * at position 0.
     */
    public Catalog(final String titleForUnselectedValue, List<? extends ICatalogItem> initialSet) {
        items = new ArrayList<ICatalogItem>();
        if (titleForUnselectedValue != null) {
            add(new ICatalogItem() {
                @Override
                public String getName() {
                    return titleForUnselectedValue;
                }

                @Override
                public long getId() {
                    return SpinnersValues.UNSELECTED.getIndex();
                }

                @Override
                public boolean isDeleted() {
                    return false;
                }
            });
        }
        items.addAll(initialSet);
    }

    public void add(ICatalogItem item) {
        items.add(item);
    }

    void addListItems(List<ICatalogItem> items) {
        this.items.addAll(items);
    }

    /**
     * Scans the whole list and keeps the last index whose id matches. When nothing matches the
     * result is 0, which is the unselected entry if one was added. For example, ids [0, 5, 7] with
     * selectedId 7 give 2, and selectedId 9 gives 0.
     */
    public int getSelectedPosition(long selectedId) {
        int position = 0;
        for (int i = 0; i < items.size(); i++){
            ICatalogItem item = items.get(i);
            if (selectedId == item.getId()) position = i;
        }
        return position;
    }

    public List<ICatalogItem> getItems() {
        return items;
    }

    /**
     * Matches by id only, so a different object with the same id counts as contained.
     */
    public Boolean contains(ICatalogItem catalogItem) {
        for (ICatalogItem item : items) {
            if (item.getId() == catalogItem.getId()) return true;
        }
        return false;
    }
}
