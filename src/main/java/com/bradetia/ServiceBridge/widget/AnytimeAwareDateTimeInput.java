/*
 * Holds a date and a time as two independent, nullable Joda values and lets the user pick or clear
 * each one. Tapping the date or time button opens a picker dialog that starts on the current
 * value, or on now when there is none. The dialog's callback goes through setDate or setTime, the
 * single place that stores a value and refreshes its text, showing a placeholder when the value is
 * null. The clear buttons call the same setters with null, and they are made visible only when the
 * global configuration allows any-time jobs. Instance state keeps both values in a SavedState
 * parcel and restores them through the setters.
 */
package com.bradetia.ServiceBridge.widget;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bradetia.ServiceBridge.R;
import com.bradetia.ServiceBridge.client.AppGlobal;
import com.bradetia.ServiceBridge.helper.DateTimeHelper;
import com.bradetia.core.ui.CoreDatePickerDialog;
import com.bradetia.core.ui.CoreTimePickerDialog;

import org.joda.time.DateTimeFieldType;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;

/**
 *
 * Combines a date picker and a time picker and represents the result as Date and Time instead of DateTime
 * Allows date and/or time to be nullable
 *
 */
public class AnytimeAwareDateTimeInput extends FrameLayout {
    private final View _dateButton;
    private final View _timeButton;
    private final View _dateClearButton;
    private final View _timeClearButton;
    private final TextView _dateText;
    private final TextView _timeText;

    /**
     * Either value may be null on its own; null means not chosen and is shown as the placeholder
     * text.
     */
    private LocalDate _currentDate;
    private LocalTime _currentTime;

    public AnytimeAwareDateTimeInput(Context context) {
        this(context, null);
    }

    public AnytimeAwareDateTimeInput(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AnytimeAwareDateTimeInput(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View inflatedLayout = inflater.inflate(R.layout.widget_anytime_aware_date_time_input, this, true);

        _dateButton = inflatedLayout.findViewById(R.id.anytime_aware_date_time_input_widget_date_button);
        _timeButton = inflatedLayout.findViewById(R.id.anytime_aware_date_time_input_widget_time_button);
        _dateClearButton = inflatedLayout.findViewById(R.id.anytime_aware_date_time_input_widget_clear_date_button);
        _timeClearButton = inflatedLayout.findViewById(R.id.anytime_aware_date_time_input_widget_clear_time_button);

        _dateText = (TextView) inflatedLayout.findViewById(R.id.anytime_aware_date_time_input_widget_date_text);
        _timeText = (TextView) inflatedLayout.findViewById(R.id.anytime_aware_date_time_input_widget_time_text);

        // When the flag is false this code does not touch the clear buttons, so they keep whatever
        // visibility the layout gives them.
        if (AppGlobal.getInstance().GC.allowAnyTimeJobs()) {
            _dateClearButton.setVisibility(View.VISIBLE);
            _timeClearButton.setVisibility(View.VISIBLE);
        }

        _dateButton.setOnClickListener(v -> {
            // The picker opens on the chosen date, or on today when no date has been set yet.
            LocalDate defaultValue = LocalDate.now();
            defaultValue = _currentDate != null ? _currentDate : defaultValue;

            final CoreDatePickerDialog dialog = new CoreDatePickerDialog(getContext(), new CoreDatePickerDialog.CoreDatePickerDialogListener() {
                @Override
                public void onDateSet(final LocalDate date) {
                    // Only the picked value is stored and rendered; no listener is notified.
                    setDate(date);
                }
            }, defaultValue);
            dialog.setTitle(R.string.anytime_aware_date_time_input_widget_start_date_picker_dialog_title);
            dialog.show();
        });

        _dateClearButton.setOnClickListener(v -> {
            setDate(null);
        });

        _timeButton.setOnClickListener(v -> {
            final LocalTime now = LocalTime.now();
            // The picker opens on the chosen time, or on the current time when none is set; only
            // its hour and minute are passed on.
            final LocalTime defaultValue =  _currentTime != null ? _currentTime : now;

            final CoreTimePickerDialog dialog = new CoreTimePickerDialog(getContext(), new CoreTimePickerDialog.CoreOnTimeSetListener() {
                @Override
                public void onTimeSet(final int hoursOfDay, final int minuteOfHour) {
                    // Builds the time from midnight, so seconds and milliseconds are always zero;
                    // for example 9 and 5 give 09:05:00.000.
                    setTime(LocalTime.MIDNIGHT.withHourOfDay(hoursOfDay).withMinuteOfHour(minuteOfHour));
                }
            }, defaultValue.getHourOfDay(), defaultValue.getMinuteOfHour());
            dialog.setTitle(R.string.anytime_aware_date_time_input_widget_start_time_picker_dialog_title);
            dialog.show();
        });

        _timeClearButton.setOnClickListener(v -> {
            setTime(null);
        });
    }

    /**
     * Accepts null, which shows the placeholder string instead of a formatted date.
     */
    public void setDate(final LocalDate date) {
        _currentDate = date;
        if (_currentDate != null) {
            _dateText.setText(DateTimeHelper.formatDate(getContext(), _currentDate));
        } else {
            _dateText.setText(R.string.anytime_aware_date_time_input_widget_start_date_placeholder);
        }
    }

    public LocalDate getDate() {
        return _currentDate;
    }

    /**
     * Accepts null, which shows the placeholder string instead of a formatted time.
     */
    public void setTime(final LocalTime time) {
        _currentTime = time;
        if (_currentTime != null) {
            _timeText.setText(DateTimeHelper.formatTime(getContext(), _currentTime));
        } else {
            _timeText.setText(R.string.anytime_aware_date_time_input_widget_start_time_placeholder);
        }
    }

    public LocalTime getTime() {
        return _currentTime;
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable parcelable = super.onSaveInstanceState();

        // When both values are null, the plain superclass state is returned and no SavedState is
        // created, so restore takes its non-SavedState branch.
        if (_currentDate != null || _currentTime != null) {
            final SavedState state = new SavedState(parcelable);
            state.date = _currentDate;
            state.time = _currentTime;
            parcelable = state;
        }
        return parcelable;
    }

    @Override
    protected void onRestoreInstanceState(final Parcelable state) {
        // Handles state saved while both values were null, which carries no SavedState wrapper.
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        final SavedState savedState = (SavedState)state;
        super.onRestoreInstanceState(savedState.getSuperState());

        // A null field in the saved state is skipped, so the current value and its text are left
        // as they are rather than cleared.
        if (savedState.date != null) {
            setDate(savedState.date);
        }

        if (savedState.time != null) {
            setTime(savedState.time);
        }
    }

    /**
     * The parcel holds a presence byte and then the date, followed by a presence byte and then the
     * time; the reading constructor must consume them in exactly this order.
     */
    private static class SavedState extends BaseSavedState {
        LocalDate date;
        LocalTime time;

        SavedState(final Parcelable parcelable) {
            super(parcelable);
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);

            if (date != null) {
                out.writeByte((byte) 1);
                // LocalDate.toString writes ISO yyyy-MM-dd, which LocalDate.parse reads back.
                out.writeString(date.toString());
            } else {
                out.writeByte((byte) 0);
            }

            if (time != null) {
                out.writeByte((byte) 1);
                // Stores the time as seconds since midnight; for example 14:30:15 becomes 52215,
                // and milliseconds are dropped.
                out.writeInt(time.get(DateTimeFieldType.secondOfDay()));
            } else {
                out.writeByte((byte) 0);
            }
        }

        private SavedState(final Parcel in) {
            super(in);

            byte hasValue = in.readByte();
            if (hasValue == 1) {
                date = LocalDate.parse(in.readString());
            }

            hasValue = in.readByte();
            if (hasValue == 1) {
                // Rebuilds the time by adding the saved seconds to midnight; for example 52215
                // gives 14:30:15.
                time = LocalTime.MIDNIGHT.plusSeconds(in.readInt());
            }
        }

        /**
         * The Parcelable contract requires this creator so the framework can rebuild a SavedState
         * from a parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {return new SavedState(in);}
            public SavedState[] newArray(int size) {return new SavedState[size];}
        };
    }
}
