/*
 * Shows a single nullable LocalDate as text in an Input and opens a date picker dialog when the
 * input is tapped. The picker starts on the current value or today, uses an optional title taken
 * from a layout attribute, and applies an optional date range. On a pick it stores the date
 * through setDate and then notifies the listener. setDate formats with the custom formatter when
 * one is set, and otherwise with the app helper. Instance state keeps the date in a SavedState
 * parcel.
 */
package com.bradetia.ServiceBridge.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;

import com.bradetia.ServiceBridge.R;
import com.bradetia.ServiceBridge.helper.DateTimeHelper;
import com.bradetia.core.ui.CoreDatePickerDialog;

import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormatter;

public class DateInput extends Input {
    /**
     * Null until setDate or a pick in the dialog stores a value.
     */
    private LocalDate _currentDate;
    private DateInputChangeListener _listener;
    /**
     * When set, it takes precedence over the helper's format, but only for later setDate calls,
     * not for text already shown.
     */
    private DateTimeFormatter _formatter;
    /**
     * Either bound may be null; the range reaches the picker only when at least one bound is set.
     */
    private LocalDate _rangeStart;
    private LocalDate _rangeEnd;

    public DateInput(Context context) {
        this(context, null);
    }

    public DateInput(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DateInput(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        final TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.DateInput, 0, 0);
        // Reads index 1 of the DateInput styleable as the dialog title; it is null when the
        // attribute is absent, and then the dialog keeps its own title.
        final String pickerTitle = typedArray.getString(1);
        typedArray.recycle();

        // Registered through Input's own listener hook, which fires on taps of the inner layout
        // and is detached by setEnabled(false).
        setOnClickListener(new InputOnClickListener() {
            @Override
            public void onClick() {
                LocalDate defaultValue = LocalDate.now();
                defaultValue = _currentDate != null ? _currentDate : defaultValue;

                final CoreDatePickerDialog dialog = new CoreDatePickerDialog(getContext(), new CoreDatePickerDialog.CoreDatePickerDialogListener() {
                    @Override
                    public void onDateSet(final LocalDate date) {
                        // The text is updated before the listener runs, so a listener that reads
                        // the input sees the new date.
                        setDate(date);
                        if (_listener != null) {
                            _listener.onDateChanged(date);
                        }
                    }
                }, defaultValue);
                if (pickerTitle != null) {
                    dialog.setTitle(pickerTitle);
                }

                if (_rangeStart != null || _rangeEnd != null) {
                    dialog.setRange(_rangeStart, _rangeEnd);
                }
                dialog.show();
            }
        });
    }

    /**
     * Does not notify the listener; only a pick in the dialog does.
     */
    public void setDate(final LocalDate date) {
        _currentDate = date;
        if (_formatter != null) {
            setText(_formatter.print(_currentDate));
        } else {
            setText(DateTimeHelper.formatDate(getContext(), _currentDate));
        }
    }

    public interface DateInputChangeListener {
        public void onDateChanged(LocalDate date);
    }

    public void setListener(final DateInputChangeListener listener) {
        _listener = listener;
    }

    public void setFormatter(DateTimeFormatter formatter) {
        _formatter = formatter;
    }

    public void setRange(LocalDate start, LocalDate end) {
        _rangeStart = start;
        _rangeEnd = end;
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable parcelable = super.onSaveInstanceState();

        // With no date, only the superclass state is saved, and restore takes the plain branch.
        if (_currentDate != null) {
            final SavedState state = new SavedState(parcelable);
            state.date = _currentDate;
            parcelable = state;
        }
        return parcelable;
    }

    @Override
    protected void onRestoreInstanceState(final Parcelable state) {
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        final SavedState savedState = (SavedState)state;
        super.onRestoreInstanceState(savedState.getSuperState());

        if (savedState.date != null) {
            setDate(savedState.date);
        }
    }

    private static class SavedState extends BaseSavedState {
        LocalDate date;

        SavedState(final Parcelable parcelable) {
            super(parcelable);
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);

            // The parcel holds a presence byte and then the date as an ISO string, which
            // LocalDate.parse reads back.
            if (date != null) {
                out.writeByte((byte) 1);
                out.writeString(date.toString());
            } else {
                out.writeByte((byte) 0);
            }
        }

        private SavedState(final Parcel in) {
            super(in);

            // The flag byte is read first, so the order must match writeToParcel.
            byte hasValue = in.readByte();
            if (hasValue == 1) {
                date = LocalDate.parse(in.readString());
            }
        }

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {return new SavedState(in);}
            public SavedState[] newArray(int size) {return new SavedState[size];}
        };
    }
}
