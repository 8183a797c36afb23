/*
 * Pairs a repeatable section's id with a display label at a given section level. Both strings are
 * final and set once, and copy builds a new item with the same id, label and level.
 */
package com.bradetia.ServiceBridge.customform.ui.listitem;

public class RepeatableSectionAddListItem extends ListItem {
    private final String _repeatableSectionId;
    private final String _label;

    public RepeatableSectionAddListItem(RepeatableSectionAddListItem repeatableSectionAddListItem) {
        super(repeatableSectionAddListItem);
        _repeatableSectionId = repeatableSectionAddListItem._repeatableSectionId;
        _label = repeatableSectionAddListItem._label;
    }

    /**
     * The id and label are stored as given, with no null or empty check.
     */
    public RepeatableSectionAddListItem(int sectionLevel, String repeatableSectionId, String label) {
        super(sectionLevel);
        _repeatableSectionId = repeatableSectionId;
        _label = label;
    }

    public String getRepeatableSectionId() {
        return _repeatableSectionId;
    }

    public String getLabel() {
        return _label;
    }

    @Override
    public RepeatableSectionAddListItem copy() {
        return new RepeatableSectionAddListItem(this);
    }
}
