/*
 * Lets the user choose a date and a time on two pages of a ViewSwitcher, with two toggle buttons
 * acting as tabs. Both pickers write into one shared Calendar, and each change notifies the
 * optional OnDateTimeChangedListener and refreshes a formatted label. Most setters only store
 * values that onCreateView and onViewCreated read, so they take effect when called before the view
 * is built. Tab texts, mode, label flag, 24-hour flag and requested page go into the saved-state
 * bundle, but the selected date-time does not.
 */
package com.bradetia.apt.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;
import android.widget.ViewSwitcher;

import com.bradetia.ServiceBridge.R;

import java.text.DateFormat;
import java.util.Calendar;

public class DateTimePickerFragment extends Fragment {
	private static final String MODE_KEY = "com.bradetia.apt.ui.fragment.DateTimePickerFragment.MODE_KEY";
	private static final String DATE_TAB_TEXT_KEY = "com.bradetia.apt.ui.fragment.DateTimePickerFragment.DATE_TAB_TEXT_KEY";
	private static final String TIME_TAB_TEXT_KEY = "com.bradetia.apt.ui.fragment.DateTimePickerFragment.TIME_TAB_TEXT_KEY";
	private static final String SHOW_DATE_TIME_LABEL_KEY = "com.bradetia.apt.ui.fragment.DateTimePickerFragment.SHOW_DATE_TIME_LABEL_KEY";
	private static final String SET_STATE_KEY = "com.bradetia.apt.ui.fragment.DateTimePickerFragment.SET_STATE_KEY";
	private static final String SHOW_24H_TIME_FORMAT_KEY = "com.bradetia.apt.ui.fragment.DateTimePickerFragment.TIME_24H_FORMAT_KEY";

	/**
	 * DateAndTime shows both tabs, Date hides the time tab and Time hides the date tab.
	 */
	public enum Mode { DateAndTime, Date, Time }

	private enum State { Date, Time }

	/**
	 * _state is the page the switcher currently shows; _setState is the page asked for, which
	 * changeState applies once a view exists.
	 */
	private State _state = State.Date;
	private State _setState = State.Date;
	private Calendar _selectedDateTime = null;
	private boolean _show24hTimeFormat = true;
	private OnDateTimeChangedListener _dateTimeChangedListener = null;
	private Mode _mode = Mode.DateAndTime;
	private String _dateTabText = null;
	private String _timeTabText = null;
	private boolean _showDateTimeLabel = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(savedInstanceState != null) {
			_dateTabText = savedInstanceState.getString(DATE_TAB_TEXT_KEY);
			_timeTabText = savedInstanceState.getString(TIME_TAB_TEXT_KEY);
			_mode = (Mode)savedInstanceState.getSerializable(MODE_KEY);
			_showDateTimeLabel = savedInstanceState.getBoolean(SHOW_DATE_TIME_LABEL_KEY);
			_setState = (State)savedInstanceState.getSerializable(SET_STATE_KEY);
			_show24hTimeFormat = savedInstanceState.getBoolean(SHOW_24H_TIME_FORMAT_KEY);
		}
		// Kept if setDateTime was called before onCreate; otherwise it starts at the current date
		// and time.
		if(_selectedDateTime == null) {
			_selectedDateTime = Calendar.getInstance();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View v = inflater.inflate(R.layout.fragment_date_time_picker, container, false);
		// A newly inflated switcher shows the Date page first.
		_state = State.Date;
		ToggleButton dateTab = (ToggleButton)v.findViewById(R.id.date_time_picker_fragment_date_tab);
		dateTab.setOnCheckedChangeListener(_dateSelectedListener);
		if(_dateTabText != null) {
			dateTab.setTextOn(_dateTabText);
			dateTab.setTextOff(_dateTabText);
		}
		ToggleButton timeTab = (ToggleButton)v.findViewById(R.id.date_time_picker_fragment_time_tab);
		timeTab.setOnCheckedChangeListener(_timeSelectedListener);
		if(_timeTabText != null) {
			timeTab.setTextOn(_timeTabText);
			timeTab.setTextOff(_timeTabText);
		}

		v.findViewById(R.id.date_time_picker_fragment_date_tab).setVisibility(_mode == Mode.Time ? View.GONE : View.VISIBLE);
		v.findViewById(R.id.date_time_picker_fragment_time_tab).setVisibility(_mode == Mode.Date ? View.GONE : View.VISIBLE);

		DatePicker datePicker = (DatePicker)v.findViewById(R.id.date_time_picker_fragment_date_picker);
		// Calendar.MONTH and the DatePicker month are both zero-based, so March is 2 on both sides
		// and in the values sent to the listener.
		datePicker.init(_selectedDateTime.get(Calendar.YEAR),
				_selectedDateTime.get(Calendar.MONTH),
				_selectedDateTime.get(Calendar.DAY_OF_MONTH),
				new DatePicker.OnDateChangedListener() {
					@Override
					public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						_selectedDateTime.set(Calendar.YEAR, year);
						_selectedDateTime.set(Calendar.MONTH, monthOfYear);
						_selectedDateTime.set(Calendar.DAY_OF_MONTH, dayOfMonth);

						// The listener always gets all five fields, read back from the shared
						// Calendar, not just the ones that changed.
						if(_dateTimeChangedListener != null) {
							_dateTimeChangedListener.onDateTimeChanged(_selectedDateTime.get(Calendar.YEAR),
									_selectedDateTime.get(Calendar.MONTH),
									_selectedDateTime.get(Calendar.DAY_OF_MONTH),
									_selectedDateTime.get(Calendar.HOUR_OF_DAY),
									_selectedDateTime.get(Calendar.MINUTE));
						}

						if(_showDateTimeLabel) {
							setSelectedDateTimeLabel(_selectedDateTime);
						}
					}
				});

		TimePicker timePicker = (TimePicker)v.findViewById(R.id.date_time_picker_fragment_time_picker);
		// The 24-hour flag and the initial time are applied only here, so calling
		// setShow24hTimeFormat or setDateTime after the view exists does not update the picker.
		timePicker.setIs24HourView(_show24hTimeFormat);
		timePicker.setCurrentHour(_selectedDateTime.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(_selectedDateTime.get(Calendar.MINUTE));
		timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
				_selectedDateTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
				_selectedDateTime.set(Calendar.MINUTE, minute);

				if(_dateTimeChangedListener != null) {
					_dateTimeChangedListener.onDateTimeChanged(_selectedDateTime.get(Calendar.YEAR),
							_selectedDateTime.get(Calendar.MONTH),
							_selectedDateTime.get(Calendar.DAY_OF_MONTH),
							_selectedDateTime.get(Calendar.HOUR_OF_DAY),
							_selectedDateTime.get(Calendar.MINUTE));
				}

				if(_showDateTimeLabel) {
					setSelectedDateTimeLabel(_selectedDateTime);
				}
			}
		});

		// Only hides the label; the picker listeners and onViewCreated also skip refreshing it
		// when the flag is off.
		if(!_showDateTimeLabel) {
			v.findViewById(R.id.date_time_picker_currect_selection_text).setVisibility(View.GONE);
		}

		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Applies the page chosen before the view existed, whether from setMode or the restored
		// bundle, and syncs the tab checks with it.
		changeState(_setState);
		if(_showDateTimeLabel) {
			setSelectedDateTimeLabel(_selectedDateTime);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(DATE_TAB_TEXT_KEY, _dateTabText);
		outState.putString(TIME_TAB_TEXT_KEY, _timeTabText);
		outState.putSerializable(MODE_KEY, _mode);
		outState.putSerializable(SET_STATE_KEY, _setState);
		outState.putBoolean(SHOW_DATE_TIME_LABEL_KEY, _showDateTimeLabel);
		outState.putBoolean(SHOW_24H_TIME_FORMAT_KEY, _show24hTimeFormat);
	}

	/**
	 * The tabs behave like radio buttons: unchecking the active tab re-checks it, which calls back
	 * with isChecked true and only re-syncs the current page.
	 */
	CompoundButton.OnCheckedChangeListener _dateSelectedListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if(isChecked) {
				changeState(State.Date);
			} else {
				buttonView.setChecked(true);
			}
		}
	};

	CompoundButton.OnCheckedChangeListener _timeSelectedListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if(isChecked) {
				changeState(State.Time);
			} else {
				buttonView.setChecked(true);
			}
		}
	};

	/**
	 * The request is always recorded; without a view it waits for onViewCreated. showNext works as
	 * a toggle because the switcher has two pages, which is why it runs only when the shown and
	 * requested pages differ. The tab listeners are detached while the checks are set so that
	 * setChecked does not re-enter changeState.
	 */
	private void changeState(State state) {
		_setState = state;

		View v = getView();

		if(v != null) {
			if(_state != _setState) {
				ViewSwitcher viewSwitcher = (ViewSwitcher)v.findViewById(R.id.date_time_picker_fragment_switcher);
				viewSwitcher.showNext();
			}

			((ToggleButton)v.findViewById(R.id.date_time_picker_fragment_date_tab)).setOnCheckedChangeListener(null);
			((ToggleButton)v.findViewById(R.id.date_time_picker_fragment_time_tab)).setOnCheckedChangeListener(null);
			((ToggleButton)v.findViewById(R.id.date_time_picker_fragment_date_tab)).setChecked(state == State.Date);
			((ToggleButton)v.findViewById(R.id.date_time_picker_fragment_time_tab)).setChecked(state == State.Time);
			((ToggleButton)v.findViewById(R.id.date_time_picker_fragment_date_tab)).setOnCheckedChangeListener(_dateSelectedListener);
			((ToggleButton)v.findViewById(R.id.date_time_picker_fragment_time_tab)).setOnCheckedChangeListener(_timeSelectedListener);

			// _state follows the switcher only when a view was updated; a newly created view
			// starts from the Date page because onCreateView resets _state.
			_state = _setState;
		}
	}

	public void setSelectedDateTimeLabel(Calendar dateTime) {
		View v = getView();
		if(v != null) {
			TextView textView = (TextView)v.findViewById(R.id.date_time_picker_currect_selection_text);
			// Uses a FULL date with a SHORT time in the default locale, and does nothing when the
			// view is gone.
			DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.SHORT);
			textView.setText(dateFormat.format(dateTime.getTime()));
		}
	}

	public void setShow24hTimeFormat(boolean show24hTimeFormat) {
		_show24hTimeFormat = show24hTimeFormat;
	}

	public void setDateTimeChagedListener(OnDateTimeChangedListener dateTimeChagedListener) {
		_dateTimeChangedListener = dateTimeChagedListener;
	}

	/**
	 * Returns a new Calendar for the same instant, so callers cannot change the selection through
	 * it.
	 */
	public Calendar getDateTime() {
		Calendar dateTime = Calendar.getInstance();
		dateTime.setTimeInMillis(_selectedDateTime.getTimeInMillis());
		return dateTime;
	}

	/**
	 * Keeps the passed object itself, so later picker changes are written into the caller's
	 * Calendar; the pickers show it only if it is set before onCreateView.
	 */
	public void setDateTime(Calendar CurrentTime) {
		this._selectedDateTime = CurrentTime;
	}

	/**
	 * Only Time switches the page; setting Date or DateAndTime leaves the requested page as it is,
	 * and tab visibility follows the new mode only on the next onCreateView.
	 */
	public void setMode(Mode mode) {
		_mode = mode;
		if(mode == Mode.Time) {
			changeState(State.Time);
		}
	}

	public void setDateTabText(String text) {
		_dateTabText = text;
	}

	public void setTimeTabText(String text) {
		_timeTabText = text;
	}

	public void setShowDateTimeLabel(boolean showDateTimeLabel) {
		_showDateTimeLabel = showDateTimeLabel;
	}

	public interface OnDateTimeChangedListener {
		void onDateTimeChanged(int year, int month, int day, int hour, int minute);
	}
}
