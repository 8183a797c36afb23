/*
 * Shows fixed text rather than taking input. The text passed in is kept as a separate label while
 * the inherited input label is left empty. Because hasValue always returns false, the item never
 * counts as filled.
 */
package com.bradetia.ServiceBridge.customform.ui.listitem;

public class LabelListItem extends RequiredLabeledInputListItem<String> {
    private final String _label;

    public LabelListItem(int sectionLevel, String value) {
        super(sectionLevel, "");

        this._label = value;
    }

    public LabelListItem(LabelListItem labelListItem) {
        super(labelListItem);

        this._label = labelListItem._label;
    }

    public String getLabel() {
        return _label;
    }

    @Override
    public LabelListItem copy() {
        return new LabelListItem(this);
    }

    @Override
    public boolean hasValue() {
        return false;
    }
}
