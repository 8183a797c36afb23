/*
 * Holds a combined date and time form input as a Joda-Time LocalDateTime; it counts as filled
 * whenever a value has been set, and copy keeps the inherited label, id, value and flags.
 */
package com.bradetia.ServiceBridge.customform.ui.listitem;

import org.joda.time.LocalDateTime;

public class DateTimeInputListItem extends RequiredLabeledInputListItem<LocalDateTime> {
    public DateTimeInputListItem(int sectionLevel, String label) {
        super(sectionLevel, label);
    }

    public DateTimeInputListItem(DateTimeInputListItem dateTimeInputListItem) {
        super(dateTimeInputListItem);
    }

    @Override
    public boolean hasValue() {
        return getValue() != null;
    }

    @Override
    public DateTimeInputListItem copy() {
        return new DateTimeInputListItem(this);
    }
}
