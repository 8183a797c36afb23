/*
 * Holds a time-of-day form input as a Joda-Time LocalTime; it counts as filled whenever a time is
 * set, and copy keeps the inherited label, id, value and flags.
 */
package com.bradetia.ServiceBridge.customform.ui.listitem;

import org.joda.time.LocalTime;

public class TimeInputListItem extends RequiredLabeledInputListItem<LocalTime> {
    public TimeInputListItem(int sectionLevel, String label) {
        super(sectionLevel, label);
    }

    public TimeInputListItem(TimeInputListItem timeInputListItem) {
        super(timeInputListItem);
    }

    @Override
    public boolean hasValue() {
        return getValue() != null;
    }

    @Override
    public TimeInputListItem copy() {
        return new TimeInputListItem(this);
    }
}
