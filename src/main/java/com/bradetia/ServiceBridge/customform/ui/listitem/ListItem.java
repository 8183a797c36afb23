/*
 * Holds the section level shared by all row types; the level is fixed at construction, and copy
 * makes a new plain item with the same level.
 */
package com.bradetia.ServiceBridge.customform.ui.listitem;

/** Base class of all list items */
public class ListItem {
    public final int sectionLevel;

    public ListItem(int sectionLevel) {
        this.sectionLevel = sectionLevel;
    }

    public ListItem(ListItem listItem) {
        sectionLevel = listItem.sectionLevel;
    }

    public ListItem copy() {
        return new ListItem(this.sectionLevel);
    }
}
