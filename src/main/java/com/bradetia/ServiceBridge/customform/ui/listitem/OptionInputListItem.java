/*
 * Models a choice input whose value is an OptionInputListItemOption picked from a configured list,
 * in single or multi selection mode. Options can carry field-id lists named required and hidden.
 * The item adds its own controlled field ids and flags for scanning, custom entries and
 * requirement control. Lists are copied on each set and get, though the option objects inside them
 * are shared.
 */
package com.bradetia.ServiceBridge.customform.ui.listitem;

import com.bradetia.sb.helpers.StringHelper;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

public class OptionInputListItem extends RequiredLabeledInputListItem<OptionInputListItem.OptionInputListItemOption> {
    /**
     * One selectable entry identified by its label; its two field-id lists are stored and returned
     * as copies.
     */
    public static class OptionInputListItemOption {
        private List<String> _requiredFieldIds = new ArrayList<>();
        private List<String> _hiddenFieldIds = new ArrayList<>();

        public OptionInputListItemOption(String label) {
            this.label = label;
        }

        public final String label;

        @Override
        public boolean equals(Object o) {
            // Equality is by label alone and ignores the field lists, so two options labelled A
            // are equal. An option with a null label equals none, itself included.
            if (!(o instanceof OptionInputListItemOption)) {
                return false;
            }

            OptionInputListItemOption other = (OptionInputListItemOption) o;

            return other.label != null && other.label.equals(label);
        }

        public void setRequiredFields(List<String> fieldIds) {
            _requiredFieldIds = new ArrayList<>(fieldIds);
        }

        public List<String> getRequiredFields() {
            return new ArrayList<>(_requiredFieldIds);
        }

        public void setHiddenFields(List<String> fieldIds) {
            _hiddenFieldIds = new ArrayList<>(fieldIds);
        }

        public List<String> getHiddenFields() {
            return new ArrayList<>(_hiddenFieldIds);
        }

        @Override
        public String toString() {
            return label;
        }
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface OptionInputSelectionMode {
    }

    public static final int SELECTION_MODE_SINGLE = 0;
    public static final int SELECTION_MODE_MULTI = 1;

    private int _selectionMode = SELECTION_MODE_SINGLE;
    /**
     * Holds only the configured options; the blank entry that getOptions adds in single mode is
     * never stored here.
     */
    private List<OptionInputListItemOption> _options = new ArrayList<>();
    private List<String> _controlledFields = new ArrayList<>();
    private boolean _isScannable;
    private boolean _isCustomItemAllowed;
    private boolean _isFieldRequirementControlled;

    public OptionInputListItem(int sectionLevel, String label) {
        super(sectionLevel, label);
    }

    /**
     * Private, so outside code copies through copy(); the copied lists hold the same option
     * objects as the source.
     */
    private OptionInputListItem(OptionInputListItem optionInputListItem) {
        super(optionInputListItem);
        _selectionMode = optionInputListItem._selectionMode;
        _options = new ArrayList<>(optionInputListItem._options);
        _controlledFields = new ArrayList<>(optionInputListItem._controlledFields);
        _isScannable = optionInputListItem._isScannable;
        _isCustomItemAllowed = optionInputListItem._isCustomItemAllowed;
        _isFieldRequirementControlled = optionInputListItem._isFieldRequirementControlled;
    }

    @Override
    public OptionInputListItemOption getValue() {
        OptionInputListItemOption value = super.getValue();
        // An unset value reads as a new empty-label option instead of null. It is built afresh on
        // each call and never stored, so changing it does not set the value.
        if (value == null) {
            return new OptionInputListItemOption("");
        }

        return value;
    }

    @Override
    public boolean hasValue() {
        // Since getValue never returns null, this turns on the chosen label alone; an unset item
        // is judged by the placeholder's empty label.
        return getValue() != null && StringHelper.isNotEmpty(getValue().label);
    }

    public void setOptions(List<OptionInputListItemOption> options) {
        this._options = new ArrayList<>(options);
    }

    public List<OptionInputListItemOption> getOptions() {
        // Single mode puts a blank option with an empty label first, so configured options A and B
        // come back as blank, A, B. Any other mode returns a plain copy of the configured list.
        if (_selectionMode == SELECTION_MODE_SINGLE) {
            List<OptionInputListItemOption> options = new ArrayList<>(_options.size() + 1);
            options.add(new OptionInputListItemOption(""));
            options.addAll(_options);

            return options;
        } else {
            return new ArrayList<>(_options);
        }
    }

    public void setSelectionMode(@OptionInputSelectionMode int selectionMode) {
        this._selectionMode = selectionMode;
    }

    @OptionInputSelectionMode
    public int getOptionSelectionMode() {
        return _selectionMode;
    }

    public void setScannable(boolean scannable) {
        this._isScannable = scannable;
    }

    public boolean isScannable() {
        return _isScannable;
    }

    public void setCustomItemAllowed(boolean customItemAllowed) {
        this._isCustomItemAllowed = customItemAllowed;
    }

    public boolean isCustomItemAllowed() {
        return _isCustomItemAllowed;
    }

    public void setFieldRequirementControlled(boolean fieldRequirementControlled) {
        this._isFieldRequirementControlled = fieldRequirementControlled;
    }

    public boolean isFieldRequirementControlled() {
        return _isFieldRequirementControlled;
    }

    public void setControlledFields(List<String> controlledFields) {
        this._controlledFields = new ArrayList<>(controlledFields);
    }

    public List<String> getControlledFields() {
        return new ArrayList<>(_controlledFields);
    }

    @Override
    public OptionInputListItem copy() {
        return new OptionInputListItem(this);
    }
}
