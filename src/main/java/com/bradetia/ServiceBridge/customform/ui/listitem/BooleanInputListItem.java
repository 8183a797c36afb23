/*
 * Holds a yes/no form input whose unset value reads as false, so the item counts as filled in only
 * once it has been set to true.
 */
package com.bradetia.ServiceBridge.customform.ui.listitem;

public class BooleanInputListItem extends RequiredLabeledInputListItem<Boolean> {
    public BooleanInputListItem(int sectionLevel, String label) {
        super(sectionLevel, label);
    }

    public BooleanInputListItem(BooleanInputListItem booleanInputListItem) {
        super(booleanInputListItem);
    }

    @Override
    public Boolean getValue() {
        Boolean value = super.getValue();
        // A value that was never set, or was set to null, is reported as false rather than null,
        // and hasValue relies on this.
        if (value == null) {
            return false;
        }

        return value;
    }

    @Override
    public BooleanInputListItem copy() {
        return new BooleanInputListItem(this);
    }

    @Override
    public boolean hasValue() {
        return getValue() != null ? getValue() : false;
    }
}
