/*
 * A divider row type that carries only a section level; copy makes a new divider at the same
 * level.
 */
package com.bradetia.ServiceBridge.customform.ui.listitem;

public class DividerListItem extends ListItem {
    public DividerListItem(int sectionLevel) {
        super(sectionLevel);
    }

    public DividerListItem(DividerListItem dividerListItem) {
        super(dividerListItem);
    }

    @Override
    public DividerListItem copy() {
        return new DividerListItem(this);
    }
}
