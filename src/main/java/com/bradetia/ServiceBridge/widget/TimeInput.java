/*
 * Shows a time of day as text and lets the user change it in a time picker dialog opened on click.
 * The constructor reads a dialog title and a flag from styled attributes, and the click handler
 * seeds the dialog from the last chosen time, or from the current time if there is none. Each
 * picked time goes through setTime, which stores and renders it, and the stored time survives view
 * recreation through SavedState.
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
import com.bradetia.core.ui.CoreTimePickerDialog;

import org.joda.time.DateTimeFieldType;
import org.joda.time.LocalTime;

public class TimeInput extends Input {

	private LocalTime _currentTime;

	@SuppressWarnings("UnusedDeclaration")
	public TimeInput(Context context) {
		this(context, null);
	}

	@SuppressWarnings("UnusedDeclaration")
	public TimeInput(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TimeInput(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.TimeInput, 0, 0);
		// Styleable index 1 gives the optional title and index 0 gives the flag; both are copied
		// into finals so the array can be recycled while the click handler still uses them.
		final String pickerTitle = typedArray.getString(1);
		final boolean isPickerForced24h = typedArray.getBoolean(0, false);
		typedArray.recycle();

		this.setOnClickListener(new InputOnClickListener() {
			@Override
			public void onClick() {
				LocalTime time = LocalTime.now();
				if(_currentTime != null) {
					time = _currentTime;
				}
				CoreTimePickerDialog cptd;

				// Both branches install the same listener and differ only in whether the flag is
				// passed to the dialog constructor.
				if (isPickerForced24h) {
					cptd = new CoreTimePickerDialog(getContext(), new CoreTimePickerDialog.CoreOnTimeSetListener() {
						@Override
						public void onTimeSet(int hourOfDay, int minute) {
							// Seconds are always zero here, so picking 9 and 5 gives 09:05:00.
							TimeInput.this.setTime(LocalTime.MIDNIGHT.withHourOfDay(hourOfDay).withMinuteOfHour(minute));
						}
					}, time.getHourOfDay(), time.getMinuteOfHour(), isPickerForced24h);
				} else {
					cptd = new CoreTimePickerDialog(getContext(), new CoreTimePickerDialog.CoreOnTimeSetListener() {
						@Override
						public void onTimeSet(int hourOfDay, int minute) {
							TimeInput.this.setTime(LocalTime.MIDNIGHT.withHourOfDay(hourOfDay).withMinuteOfHour(minute));
						}
					}, time.getHourOfDay(), time.getMinuteOfHour());
				}

				if (pickerTitle != null) {
					cptd.setTitle(pickerTitle);
				}
				cptd.show();
			}
		});
	}

	public void setTime(LocalTime time) {
		this._currentTime = time;
		this.setText(DateTimeHelper.formatTime(getContext(), _currentTime));
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		Parcelable parcelable = super.onSaveInstanceState();
		// With no time the parent's state is returned unwrapped, so restore takes the
		// non-SavedState branch and leaves the text untouched.
		if(this._currentTime != null) {
			SavedState savedState = new SavedState(parcelable);
			savedState.time = this._currentTime;
			return savedState;
		}
		return parcelable;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		if(!(state instanceof SavedState)) {
			super.onRestoreInstanceState(state);
			return;
		}
		SavedState savedState = (SavedState)state;
		super.onRestoreInstanceState(savedState.getSuperState());
		if(savedState.time != null) {
			this.setTime(savedState.time);
		}
	}

	private static class SavedState extends BaseSavedState {
		LocalTime time;

		SavedState(Parcelable superState) {
			super(superState);
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			// The marker byte says whether an int follows, and the time is written as seconds
			// since midnight, so 14:30:15 becomes 52215.
			if(this.time != null) {
				out.writeByte((byte)1);
				out.writeInt(this.time.get(DateTimeFieldType.secondOfDay()));
			} else {
				out.writeByte((byte)0);
			}
		}

		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			@Override
			public SavedState createFromParcel(Parcel source) {
				return new SavedState(source);
			}

			@Override
			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};

		private SavedState(Parcel source) {
			super(source);
			// Reads the parent state, the marker and then the seconds, in the order writeToParcel
			// wrote them; 52215 seconds added to midnight gives back 14:30:15, and any
			// milliseconds are lost.
			if(source.readByte() == (byte)1) {
				this.time = LocalTime.MIDNIGHT.plusSeconds(source.readInt());
			}
		}
	}
}
