/*
 * Holds a one-line text input as a string, with an input restriction fixed at construction and a
 * scannable flag set afterwards. The two-argument constructor defaults the restriction to
 * INPUT_RESTRICTION_NONE. The copy constructor is private, so copies go through copy(). The item
 * counts as filled only when StringHelper.isNotEmpty accepts the text.
 */
package com.bradetia.ServiceBridge.customform.ui.listitem;

import com.bradetia.sb.helpers.StringHelper;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class SingleLineTextInputListItem extends RequiredLabeledInputListItem<String> {
    /**
     * These are the restriction values for the constructor. The InputRestriction annotation, kept
     * only in source, marks where they are expected, and any other int is stored unchecked.
     */
    public static final int INPUT_RESTRICTION_NONE = 0;
    public static final int INPUT_RESTRICTION_NUMBER = 1;
    public static final int INPUT_RESTRICTION_DECIMAL = 2;
    public static final int INPUT_RESTRICTION_CURRENCY = 3;

    @Retention(RetentionPolicy.SOURCE)
    public @interface InputRestriction {
    }

    private final
    @InputRestriction
    int _inputRestriction;
    private boolean _isScannable;

    public SingleLineTextInputListItem(int sectionLevel, String label) {
        this(sectionLevel, label, INPUT_RESTRICTION_NONE);
    }

    public SingleLineTextInputListItem(int sectionLevel, String label, @InputRestriction int inputRestriction) {
        super(sectionLevel, label);
        this._inputRestriction = inputRestriction;
    }

    private SingleLineTextInputListItem(SingleLineTextInputListItem singleLineTextInputListItem) {
        super(singleLineTextInputListItem);
        this._inputRestriction = singleLineTextInputListItem._inputRestriction;
        _isScannable = singleLineTextInputListItem._isScannable;
    }

    public
    @InputRestriction
    int getInputRestriction() {
        return _inputRestriction;
    }

    @Override
    public boolean hasValue() {
        return StringHelper.isNotEmpty(getValue());
    }

    public void setScannable(boolean scannable) {
        this._isScannable = scannable;
    }

    public boolean isScannable() {
        return _isScannable;
    }

    @Override
    public SingleLineTextInputListItem copy() {
        return new SingleLineTextInputListItem(this);
    }
}
