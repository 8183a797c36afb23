package com.bradetia.apt.ui.fragment.dialog;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.bradetia.ServiceBridge.R;
import com.bradetia.apt.ui.fragment.DateTimePickerFragment;

import java.util.Calendar;

/**
 * Dialog around a DateTimePickerFragment with Cancel and OK buttons. The buttons do not close the
 * dialog; the listener decides, usually by calling dismiss. Settings made before show are passed to
 * the picker when it is created. After recreation the picker keeps its own settings, the picked
 * value is restored here, and the owner must set the listener again (find the dialog by its tag).
 */
public class DateTimePickerDialogFragment extends AppCompatDialogFragment {

	private static final String PICKER_TAG = "com.bradetia.apt.ui.fragment.dialog.DateTimePickerDialogFragment.PICKER_TAG";
	private static final String DATE_TIME_KEY = "com.bradetia.apt.ui.fragment.dialog.DateTimePickerDialogFragment.DATE_TIME_KEY";

	public enum ButtonActionType { Positive, Negative }

	public interface OnButtonClickedListener {
		void onClicked(DateTimePickerDialogFragment sender, ButtonActionType type);
	}

	private DateTimePickerFragment.Mode _mode = DateTimePickerFragment.Mode.DateAndTime;
	private boolean _24hTimeFormat = true;
	private String _timeTabText = null;
	private boolean _showDateTimeLabel = true;
	/**
	 * A copy of what the caller passed, so a cancelled dialog leaves the caller's calendar as it
	 * was. Null means now.
	 */
	private Calendar _dateTime = null;
	private OnButtonClickedListener _listener = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null && savedInstanceState.containsKey(DATE_TIME_KEY)) {
			_dateTime = Calendar.getInstance();
			_dateTime.setTimeInMillis(savedInstanceState.getLong(DATE_TIME_KEY));
			// The restored picker does not keep its value across recreation.
			DateTimePickerFragment picker = getPicker();
			if (picker != null) {
				picker.setDateTime(_dateTime);
			}
		}
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
		Context context = inflater.getContext();

		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);

		FrameLayout pickerSpot = new FrameLayout(context);
		// The child transaction below looks up this id.
		pickerSpot.setId(R.id.date_time_picker_dialog_fragment_fragment_spot);
		root.addView(pickerSpot, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		LinearLayout buttonBar = new LinearLayout(context);
		buttonBar.setOrientation(LinearLayout.HORIZONTAL);
		buttonBar.setGravity(Gravity.END);
		root.addView(buttonBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		Button negativeButton = new Button(context, null, android.R.attr.buttonBarButtonStyle);
		negativeButton.setText(R.string.dlg_cancel);
		negativeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				notifyClicked(ButtonActionType.Negative);
			}
		});
		buttonBar.addView(negativeButton);

		Button positiveButton = new Button(context, null, android.R.attr.buttonBarButtonStyle);
		positiveButton.setText(R.string.dlg_ok);
		positiveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				notifyClicked(ButtonActionType.Positive);
			}
		});
		buttonBar.addView(positiveButton);

		// On first creation the picker is made from the stored settings. After recreation the
		// child manager has restored it already.
		if (getPicker() == null) {
			DateTimePickerFragment picker = new DateTimePickerFragment();
			picker.setMode(_mode);
			picker.setShow24hTimeFormat(_24hTimeFormat);
			picker.setTimeTabText(_timeTabText);
			picker.setShowDateTimeLabel(_showDateTimeLabel);
			picker.setDateTime(_dateTime);
			getChildFragmentManager().beginTransaction()
					.add(R.id.date_time_picker_dialog_fragment_fragment_spot, picker, PICKER_TAG)
					.commit();
		}

		return root;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong(DATE_TIME_KEY, getDateTime().getTimeInMillis());
	}

	/**
	 * Null until the dialog is shown; the child manager cannot be used before that.
	 */
	private DateTimePickerFragment getPicker() {
		if (getHost() == null) {
			return null;
		}
		Fragment fragment = getChildFragmentManager().findFragmentByTag(PICKER_TAG);
		return (DateTimePickerFragment) fragment;
	}

	private void notifyClicked(ButtonActionType type) {
		if (_listener != null) {
			_listener.onClicked(this, type);
		}
	}

	public void setMode(DateTimePickerFragment.Mode mode) {
		_mode = mode;
	}

	public void set24hTimeFormat(boolean is24hTimeFormat) {
		_24hTimeFormat = is24hTimeFormat;
	}

	public void setTimeTabText(String text) {
		_timeTabText = text;
	}

	public void setShowDateTimeLabel(boolean showDateTimeLabel) {
		_showDateTimeLabel = showDateTimeLabel;
	}

	/**
	 * Takes a copy; null starts the picker at the current time.
	 */
	public void setDateTime(Calendar dateTime) {
		if (dateTime == null) {
			_dateTime = null;
		} else {
			_dateTime = (Calendar) dateTime.clone();
		}
		DateTimePickerFragment picker = getPicker();
		if (picker != null && _dateTime != null) {
			picker.setDateTime(_dateTime);
		}
	}

	/**
	 * The value picked so far, as a new Calendar.
	 */
	public Calendar getDateTime() {
		DateTimePickerFragment picker = getPicker();
		if (picker != null) {
			return picker.getDateTime();
		}
		Calendar dateTime = Calendar.getInstance();
		if (_dateTime != null) {
			dateTime.setTimeInMillis(_dateTime.getTimeInMillis());
		}
		return dateTime;
	}

	public void setOnButtonClickedListener(OnButtonClickedListener listener) {
		_listener = listener;
	}
}
