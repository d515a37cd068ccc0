/*
 * Special spinner values with reserved indexes: -1 for items management and 0 for unselected,
 * which Catalog uses as its placeholder id. Both carry an empty text, which is what toString
 * returns.
 */
package ru.gs.geotasks.issue.fieldblocks;

public enum SpinnersValues {
    ITEMS_MANAGEMENT("", -1), UNSELECTED("",0);

    private final String text;
    private final int index;

    SpinnersValues(String text, int index){
        this.text = text;
        this.index = index;
    }

    @Override
    public String toString()
    {
        return text;
    }

    public String getText() {
        return text;
    }

    public int getIndex(){
        return index;
    }

    /**
     * Linear search by index that returns null for any index other than -1 or 0.
     */
    public static SpinnersValues valueOf(int fileTypeIndex) {
        for (SpinnersValues fileType : SpinnersValues.values()) {
            if (fileType.index == fileTypeIndex) {
                return fileType;
            }
        }
        return null;
    }
}
