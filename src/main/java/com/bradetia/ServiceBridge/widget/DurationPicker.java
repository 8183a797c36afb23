/*
 * Edits a duration with two number pickers, hours from 0 to 23 and minutes from 0 to 59, both
 * shown as two digits. getDurationSeconds combines the two pickers into a total in seconds, and
 * setDurationSeconds splits a total back into them.
 */
package com.bradetia.ServiceBridge.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.NumberPicker;

import com.bradetia.ServiceBridge.R;

/**
 * Picks a duration as hours and minutes.
 */
public class DurationPicker extends FrameLayout {
    private final NumberPicker _hourPicker;
    private final NumberPicker _minutePicker;

    public DurationPicker(Context context) {
        this(context, null);
    }

    public DurationPicker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DurationPicker(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View inflatedView = inflater.inflate(R.layout.widget_duration_picker, this, true);
        _hourPicker = (NumberPicker) inflatedView.findViewById(R.id.duration_picker_widget_hour_picker);
        _minutePicker = (NumberPicker) inflatedView.findViewById(R.id.duration_picker_widget_minute_picker);

        final NumberPicker.Formatter doubleDigitFormatter = new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                // Pads single digits; for example 7 is shown as 07.
                return value < 10 ? "0" + value : String.valueOf(value);
            }
        };
        _hourPicker.setFormatter(doubleDigitFormatter);
        _hourPicker.setMinValue(0);
        _hourPicker.setMaxValue(23);

        _minutePicker.setFormatter(doubleDigitFormatter);
        _minutePicker.setMinValue(0);
        _minutePicker.setMaxValue(59);
    }

    public int getDurationSeconds() {
        // For example, 1 hour and 30 minutes give 3600 + 1800 = 5400; the result is always a whole
        // number of minutes.
        return 3600 * _hourPicker.getValue() + 60 * _minutePicker.getValue();
    }

    public void setDurationSeconds(int durationSeconds) {
        // Uses integer division: for example 5430 gives 1 hour, then (5430 - 3600) / 60 = 30
        // minutes, and the remaining 30 seconds are dropped.
        int hours = durationSeconds / 3600;
        _hourPicker.setValue(hours);

        int minutes = (durationSeconds - hours * 3600) / 60;
        _minutePicker.setValue(minutes);
    }
}
