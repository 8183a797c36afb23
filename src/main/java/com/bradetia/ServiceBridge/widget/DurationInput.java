/*
 * Shows a duration held as whole seconds and lets the user change it in an alert dialog that hosts
 * a DurationPicker. The dialog's view is inflated only when it is shown. So the picker is filled
 * from the current value in the show listener, and read back in the positive-button handler, which
 * stores the result through setDurationSeconds. setDurationSeconds is the one place that both
 * stores the value and formats the text. The value is always written into a SavedState on save and
 * read back from it on restore.
 */
package com.bradetia.ServiceBridge.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowManager;

import com.bradetia.ServiceBridge.R;
import com.bradetia.ServiceBridge.helper.DateTimeHelper;

/**
 * <p>
 * The duration input class is similar to the TextView component, it has a text value that can be changed by
 * triggering a DurationPicker dialog when the input is clicked.
 * </p>
 */
public class DurationInput extends Input {
    /**
     * Defaults to 0 seconds until setDurationSeconds runs; the picker opens on this value.
     */
    private int _currentDurationSeconds;

    public DurationInput(Context context) {
        this(context, null);
    }

    public DurationInput(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DurationInput(final Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setOnClickListener(new InputOnClickListener() {
            @Override
            public void onClick() {
                final AlertDialog dialog = new AlertDialog.Builder(getContext())
                        .setTitle("Estimated Duration")
                        .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                final DurationPicker durationPicker = (DurationPicker) ((AlertDialog) dialog).findViewById(R.id.duration_picker_dialog_duration_picker);
                                // Clearing focus makes each NumberPicker commit a value still
                                // being typed into its edit field before the value is read.
                                durationPicker.clearFocus();
                                // The picker works only in hours and minutes, so any leftover
                                // seconds in the old value are dropped; for example 5430 becomes
                                // 5400 after OK.
                                setDurationSeconds(durationPicker.getDurationSeconds());
                            }
                        })
                        .setNegativeButton("cancel", null)
                        .setView(R.layout.dialog_duration_picker)
                        .create();

                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(final DialogInterface rawDialog) {
                        final AlertDialog dialog = (AlertDialog) rawDialog;
                        // A view given through setView(int) is inflated only when the dialog is
                        // shown, so the picker is looked up here rather than before show().
                        final DurationPicker durationPicker = (DurationPicker) dialog.findViewById(R.id.duration_picker_dialog_duration_picker);
                        durationPicker.setDurationSeconds(_currentDurationSeconds);
                    }
                });

                dialog.show();
            }
        });
    }

    public void setDurationSeconds(final int durationSeconds) {
        _currentDurationSeconds = durationSeconds;
        setText(DateTimeHelper.formatDecimalDuration(_currentDurationSeconds));
    }

    public int getDurationSeconds() {
        return _currentDurationSeconds;
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable parcelable = super.onSaveInstanceState();
        // Always wraps the state, because an int duration always has a value to save.
        final SavedState state = new SavedState(parcelable);
        state.durationSeconds = _currentDurationSeconds;
        return state;
    }

    @Override
    protected void onRestoreInstanceState(final Parcelable state) {
        // The cast relies on onSaveInstanceState always returning a SavedState for this view.
        final SavedState savedState = (SavedState)state;
        super.onRestoreInstanceState(savedState.getSuperState());
        // Goes through the setter so the text is drawn again from the restored seconds.
        setDurationSeconds(savedState.durationSeconds);
    }

    private static class SavedState extends BaseSavedState {
        int durationSeconds;

        SavedState(final Parcelable parcelable) {
            super(parcelable);
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(durationSeconds);
        }

        private SavedState(final Parcel in) {
            super(in);
            durationSeconds = in.readInt();
        }

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {return new SavedState(in);}
            public SavedState[] newArray(int size) {return new SavedState[size];}
        };
    }
}
