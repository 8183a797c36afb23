/*
 * Adds an input label, fixed at construction, to the base row. The copy constructor carries that
 * label and the section level across, and RequiredLabeledInputListItem builds on it with a value,
 * an id and a required flag.
 */
package com.bradetia.ServiceBridge.customform.ui.listitem;

/** A list item that has user input and its label. */
public class LabeledInputListItem extends ListItem {
    private final String _inputLabel;

    public LabeledInputListItem(int sectionLevel, String inputLabel) {
        super(sectionLevel);
        _inputLabel = inputLabel;
    }

    public LabeledInputListItem(LabeledInputListItem labeledInputListItem) {
        super(labeledInputListItem);
        _inputLabel = labeledInputListItem._inputLabel;
    }

    public String getInputLabel() {
        return _inputLabel;
    }

    @Override
    public LabeledInputListItem copy() {
        return new LabeledInputListItem(this);
    }
}
