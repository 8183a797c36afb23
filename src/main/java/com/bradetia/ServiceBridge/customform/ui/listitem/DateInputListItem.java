/*
 * Holds a date-only form input as a Joda-Time LocalDate; it counts as filled whenever a date has
 * been set, and copy keeps the inherited label, id, value and flags.
 */
package com.bradetia.ServiceBridge.customform.ui.listitem;

import org.joda.time.LocalDate;

public class DateInputListItem extends RequiredLabeledInputListItem<LocalDate> {
    public DateInputListItem(int sectionLevel, String label) {
        super(sectionLevel, label);
    }

    public DateInputListItem(DateInputListItem dateInputListItem) {
        super(dateInputListItem);
    }

    @Override
    public boolean hasValue() {
        return getValue() != null;
    }

    @Override
    public DateInputListItem copy() {
        return new DateInputListItem(this);
    }
}
