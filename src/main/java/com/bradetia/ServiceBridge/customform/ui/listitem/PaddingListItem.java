/*
 * A padding row type that carries only a section level; copy makes a new padding item at the same
 * level.
 */
package com.bradetia.ServiceBridge.customform.ui.listitem;

public class PaddingListItem extends ListItem {
    public PaddingListItem(int sectionLevel) {
        super(sectionLevel);
    }

    public PaddingListItem(PaddingListItem paddingListItem) {
        super(paddingListItem);
    }

    @Override
    public PaddingListItem copy() {
        return new PaddingListItem(this);
    }
}
