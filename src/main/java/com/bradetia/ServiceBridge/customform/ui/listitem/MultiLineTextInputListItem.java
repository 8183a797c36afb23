/*
 * Holds a multi-line text form input as a string; it counts as filled only when
 * StringHelper.isNotEmpty accepts the text, and copy keeps the inherited label, id, value and
 * flags.
 */
package com.bradetia.ServiceBridge.customform.ui.listitem;

import com.bradetia.sb.helpers.StringHelper;

public class MultiLineTextInputListItem extends RequiredLabeledInputListItem<String> {
    public MultiLineTextInputListItem(int sectionLevel, String label) {
        super(sectionLevel, label);
    }

    public MultiLineTextInputListItem(MultiLineTextInputListItem multiLineTextInputListItem) {
        super(multiLineTextInputListItem);
    }

    @Override
    public boolean hasValue() {
        return StringHelper.isNotEmpty(getValue());
    }

    @Override
    public MultiLineTextInputListItem copy() {
        return new MultiLineTextInputListItem(this);
    }
}
