/*
 * Edits a job's recurrence schedule in an Android fragment. A spinner picks no recurrence, daily,
 * weekly, monthly, annual or a custom list of dates, and a "continue for" group picks no end, an
 * occurrence count or an end date. onCreate builds the spinner adapters, the dialogs and the
 * JobFrequencyPresenter; onCreateView inflates the layout, binds the controls in initAndSetUI and
 * applies defaults through resetUI. The presenter hands the Job in through setJobData, which
 * copies its recurrence fields into the controls; onSave validates the controls, writes them back
 * into that same Job and calls presenter.onSubmit. RecOptionSelected, the two date lists,
 * JobRecEndDate and the mYear/mMonth/mDay triple are state shared between the listeners and
 * onSave.
 */
package com.bradetia.ServiceBridge.client.screens;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.bradetia.IServiceBridge.GlobalController;
import com.bradetia.IServiceBridge.data.entity.Job;
import com.bradetia.IServiceBridge.iview.IJobFrequencyView;
import com.bradetia.IServiceBridge.presenter.JobFrequencyPresenter;
import com.bradetia.IServiceBridge.utils.DateUtils;
import com.bradetia.IServiceBridge.utils.OtherUtils;
import com.bradetia.IServiceBridge.utils.StringUtilis;
import com.bradetia.ServiceBridge.R;
import com.bradetia.ServiceBridge.client.AppGlobal;
import com.bradetia.ServiceBridge.client.CFUtils;
import com.bradetia.SysLog;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Vector;

/**
 * Serves as the presenter's view through IJobFrequencyView and tells the host which action buttons
 * to show through IActionButtonOwner.
 */
public class FragmentJobFrequency extends BaseFragment implements IJobFrequencyView, IAView, IAView.IActionButtonOwner {

	LayoutInflater theInflater;
	ViewGroup theContainer;
	View thisFragmentView;

	/**
	 * Taken from AppGlobal in onCreate; its TM() result chooses between the built-in top bar with
	 * Submit/Cancel and a Save action placed in the shared detail bar.
	 */
	GlobalController GC;

	/**
	 * Stays null until setJobData runs, and onSave does nothing while it is null.
	 */
	Job theJob;

	LinearLayout ll_top_bar;

	Button btSubmit;
	Button bt_cancel;

	LinearLayout ll_continue; // the "Continue for" section
	LinearLayout ll_daily; // Daily options group
	LinearLayout ll_weekly; // Weekly options group
	LinearLayout ll_monthly; // Monthly options group
	LinearLayout ll_annual; // Annually options group

	Spinner spRecOption; // Daily/Weekly/Monthly/Annual/Custom
	/**
	 * Always the spinner position minus one, so position 0 (no recurrence) gives -1 and the custom
	 * entry gives 4; onSave stores this value as the job's rec option.
	 */
	int RecOptionSelected = -1; // Which of the above - chosen index, or -1

	RadioGroup rg_daily; // Daily: Every # day/s OR Every weekday
	RadioButton rb_daily_every_x_days;
	RadioButton rb_daily_every_weekday;
	EditText et_daily_days; // # of days to advance - in daily schedule mode

	EditText et_weekly_every_week; // Weekly: Recur every # week/s on:
	// Weekly: On these days of the week (one or more) is checked:
	CheckBox chk_weekly_0;
	/**
	 * chk_weekly_0 to chk_weekly_6 stand for bit values 1, 2, 4, 8, 16, 32 and 64 of the weekly
	 * day mask that onSave writes and setJobData decodes.
	 */
	CheckBox chk_weekly_1;
	CheckBox chk_weekly_2;
	CheckBox chk_weekly_3;
	CheckBox chk_weekly_4;
	CheckBox chk_weekly_5;
	CheckBox chk_weekly_6;

	RadioGroup rg_monthly; // Which of the two monthly styles is used
	RadioButton rb_monthly_1;
	RadioButton rb_monthly_2;
	EditText et_monthly_1_day; // day number
	EditText et_monthly_1_every; // month counter
	EditText et_monthly_2_every; // month counter
	Spinner sp_monthly_2_day; // day option
	Spinner sp_monthly_2_which; // First/Last...
	Spinner sp_annual_month; // month option

	EditText et_annual_day; // annual: day number

	// Custom dates mode: "Custom list of dates looks like this":
	LinearLayout ll_dates_list;
	LinearLayout ll_tip; // "Please tap and hold..."

	LinearLayout ll_annual_month_day; // container for month/day controls in
										// "Annual" mode, (to be hidden in
										// "Custom")

	ImageButton bt_annual_add_date; // Annual mode
	Button bt_custom_add_date; // Custom dates mode

	ArrayAdapter<CharSequence> RecOptionAdapter; // for Daily/Week/Months...
	ArrayAdapter<CharSequence> MonthlyWhichAdapter; // First/second/last...
	ArrayAdapter<CharSequence> MonthlyDayNamesAdapter; // Sunday, Monday, ..
	ArrayAdapter<CharSequence> MonthsAdapter; // For the annual frequency

	/**
	 * Its checked button decides which end rule onSave writes, and ControlContinueForViews enables
	 * only the input that belongs to it.
	 */
	RadioGroup rg_continue_for;
	RadioButton rb_continue_no_end;
	RadioButton rb_continue_end_after;
	RadioButton rb_continue_end_on_date;
	EditText et_continue_end_after;
	Button bt_continue_end_on_date;

	/**
	 * Non-cancelable spinner dialog shown by showSaveProgress and dismissed by notifySaved.
	 */
	ProgressDialog dlg;

	// Used for sp_monthly_2_which
	int WhichSelected;

	// Used for sp_monthly_2_day
	int DayNameSelected;

	// Used for sp_annual_month, starts from 1
	int MonthSelected;

	/**
	 * Built in onCreate with an OK button that re-enables btSubmit.
	 */
	AlertDialog alertDialog;

	/**
	 * Created in onCreate through initializePresenter, so it exists before onCreateView binds the
	 * cancel button that calls it.
	 */
	JobFrequencyPresenter presenter;

	/**
	 * Runs before onCreateView, so the adapters and the presenter created here are ready when
	 * initAndSetUI attaches them to the spinners and listeners.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GC = AppGlobal.getInstance().GC;

		// The fragment asks for its own options menu only when GC.TM() is false; otherwise
		// onResume puts a Save action into the shared detail bar.
		setHasOptionsMenu(GC.TM() != true);

		RecOptionAdapter = ArrayAdapter.createFromResource(getActivity(),
				R.array.frequency_types, android.R.layout.simple_spinner_item);
		// Specify the layout to use when the list of choices appears
		RecOptionAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		MonthlyWhichAdapter = ArrayAdapter.createFromResource(getActivity(),
				R.array.frequency_which_day, android.R.layout.simple_spinner_item);
		MonthlyWhichAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		MonthlyDayNamesAdapter = ArrayAdapter.createFromResource(getActivity(),
				R.array.frequency_day_names, android.R.layout.simple_spinner_item);
		MonthlyDayNamesAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		MonthsAdapter = ArrayAdapter.createFromResource(getActivity(),
				R.array.frequency_months, android.R.layout.simple_spinner_item);
		MonthsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		alertDialog = new AlertDialog.Builder(getActivity()).create();
		alertDialog.setButton(getString(R.string.dlg_ok),
				new android.content.DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						btSubmit.setEnabled(true);

					}
				});

		// setCancelable(false) keeps the wait dialog up until notifySaved dismisses it.
		dlg = new ProgressDialog(getActivity());
		dlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dlg.setMessage(getString(R.string.str_wait_saving));
		dlg.setIndeterminate(true);
		dlg.setCancelable(false);

		initializePresenter();

	}

	/**
	 * Scopes view lookups to the inflated layout, so it works only after onCreateView has set
	 * thisFragmentView; initAndSetUI must not run earlier.
	 */
	protected View findViewById(int id) {
		return thisFragmentView.findViewById(id);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		theInflater = inflater;
		theContainer = container;

		thisFragmentView = theInflater.inflate(
				R.layout.job_frequency, theContainer, false);

		// If inflation yields nothing, the host activity is finished and no view is returned, so
		// initAndSetUI is never reached with a null root.
		if (thisFragmentView == null) {
			if (getActivity() != null) {
				getActivity().finish();
			}
			return null;
		}

		initAndSetUI();

		return thisFragmentView;
	}

	/**
	 * Binds each control by id and wires its listener, and calls resetUI last so the defaults are
	 * applied only once every field it touches is bound.
	 */
	@Override
	public void initAndSetUI() {

		ll_top_bar = (LinearLayout) this.findViewById(R.id.ll_job_frequency_top_bar);

		btSubmit = (Button) this.findViewById(R.id.bt_job_frequency_submit);
		btSubmit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View vw) {
				onSave();
			}
		});

		bt_cancel = (Button) this.findViewById(R.id.bt_job_frequency_submit_not);
		bt_cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View vw) {
				// Cancel tells the presenter nothing is saved before leaving, which is the same
				// presenter call onCancel makes.
				presenter.onSaveNot();
				closeSelf();
			}
		});

		ll_continue = (LinearLayout) this.findViewById(R.id.ll_continue_for);

		ll_daily = (LinearLayout) this.findViewById(R.id.ll_daily);
		ll_weekly = (LinearLayout) this.findViewById(R.id.ll_weekly);
		ll_monthly = (LinearLayout) this.findViewById(R.id.ll_monthly);
		ll_annual = (LinearLayout) this.findViewById(R.id.ll_annual);

		spRecOption = (Spinner) this.findViewById(R.id.sp_rec_option);
		spRecOption.setAdapter(RecOptionAdapter);
		// A selection change only updates RecOptionSelected and the visible groups; nothing is
		// written to theJob until onSave.
		spRecOption.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {

				// -1 on recurrence option will hide "continue for" UI group
				RecOptionSelected = position - 1;

				// change the visibility of the views related to the option
				// selected
				controlRecOptionViews();
			}

			public void onNothingSelected(AdapterView<?> parent) {
				RecOptionSelected = -1;
				controlRecOptionViews();
			}
		});

		// Set button and edittext references for case of Daily option:
		rg_daily = (RadioGroup) this.findViewById(R.id.rg_daily);
		// Switching between every-N-days and every-weekday enables or disables the day count
		// through controlRecDailyViews.
		rg_daily.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			public void onCheckedChanged(RadioGroup group, int checkedId) {
				controlRecDailyViews();

			}
		});
		rb_daily_every_x_days = (RadioButton) this
				.findViewById(R.id.rb_daily_every_x_day);

		rb_daily_every_weekday = (RadioButton) this
				.findViewById(R.id.rb_daily_every_weekday);

		et_daily_days = (EditText) this.findViewById(R.id.et_daily_days);
		CFUtils.prepareFocusControl(et_daily_days, getActivity());

		// Set up reference to the weekly number and day options:
		et_weekly_every_week = (EditText) this.findViewById(R.id.et_weekly_every_week);
		CFUtils.prepareFocusControl(et_weekly_every_week, getActivity());
		et_weekly_every_week.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			public void afterTextChanged(Editable s) {

			}
		});

		chk_weekly_0 = (CheckBox) this.findViewById(R.id.chk_weekly_0);
		chk_weekly_1 = (CheckBox) this.findViewById(R.id.chk_weekly_1);
		chk_weekly_2 = (CheckBox) this.findViewById(R.id.chk_weekly_2);
		chk_weekly_3 = (CheckBox) this.findViewById(R.id.chk_weekly_3);
		chk_weekly_4 = (CheckBox) this.findViewById(R.id.chk_weekly_4);
		chk_weekly_5 = (CheckBox) this.findViewById(R.id.chk_weekly_5);
		chk_weekly_6 = (CheckBox) this.findViewById(R.id.chk_weekly_6);

		// Set up reference to the first and second monthly radio buttons:
		rg_monthly = (RadioGroup) this.findViewById(R.id.rg_monthly);
		rg_monthly.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			public void onCheckedChanged(RadioGroup group, int checkedId) {
				ControlMonthlyViews();
			}
		});
		rb_monthly_1 = (RadioButton) this.findViewById(R.id.rb_monthly_1);
		rb_monthly_2 = (RadioButton) this.findViewById(R.id.rb_monthly_2);

		// Set up editText reference for monthly option - first style
		et_monthly_1_day = (EditText) this.findViewById(R.id.et_monthly_1_day);
		CFUtils.prepareFocusControl(et_monthly_1_day, getActivity());
		et_monthly_1_every = (EditText) this.findViewById(R.id.et_monthly_1_every);
		CFUtils.prepareFocusControl(et_monthly_1_every, getActivity());
		et_monthly_2_every = (EditText) this.findViewById(R.id.et_monthly_2_every);
		CFUtils.prepareFocusControl(et_monthly_2_every, getActivity());

		// Set up Spinner references for monthly option - second style
		sp_monthly_2_which = (Spinner) this.findViewById(R.id.sp_monthly_2_which);
		sp_monthly_2_which.setAdapter(MonthlyWhichAdapter);
		// WhichSelected and DayNameSelected hold raw spinner positions; onSave stores them as
		// RecMonthly and RecMonthlyNth for the second monthly style, and setJobData selects them
		// back by the same positions.
		sp_monthly_2_which.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				WhichSelected = position;
			}

			public void onNothingSelected(AdapterView<?> parent) {
				WhichSelected = 0;
			}
		});

		sp_monthly_2_day = (Spinner) this.findViewById(R.id.sp_monthly_2_day);
		sp_monthly_2_day.setAdapter(MonthlyDayNamesAdapter);
		sp_monthly_2_day.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				DayNameSelected = position;
			}

			public void onNothingSelected(AdapterView<?> parent) {
				DayNameSelected = 0;
			}
		});

		et_annual_day = (EditText) this.findViewById(R.id.et_annual_day);
		CFUtils.prepareFocusControl(et_annual_day, getActivity());

		// First set up common composite group of annual/custom types
		// (the "Please tap and hold to delete" visibility will be handled in
		// refreshList()):
		ll_tip = (LinearLayout) findViewById(R.id.ll_date_tip);
		ll_tip.setVisibility(LinearLayout.GONE);

		// For Annual state only Month+Day selection group will be visible:
		ll_annual_month_day = (LinearLayout) this.findViewById(R.id.ll_annual_month_day);
		bt_annual_add_date = (ImageButton) this.findViewById(R.id.bt_annual_add_date);
		bt_annual_add_date.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The day must be a positive integer; isStringIntFieldOk rejects blank, zero,
				// negative and non-numeric text.
				if (!isStringIntFieldOk(et_annual_day)) {
					showNotValid("Please enter day.");
					return;
				}

				int d = Integer.parseInt(et_annual_day.getText().toString());
				// Day limits per month, indexed by MonthSelected minus one; February allows 29 so
				// a leap day can be entered. Example: MonthSelected 4 with day 31 gives 31 > 30
				// and is rejected.
				final int DaysForMonth[] = { 31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };
				if (d > DaysForMonth[MonthSelected - 1]) {
					showNotValid("Please enter valid day.");
					return;
				}

				// Annual dates are stored as yyyy-MM-dd with the fixed year 2000, so only month
				// and day carry meaning; month 3 and day 5 give "2000-03-05", and since 2000 is a
				// leap year "2000-02-29" also parses in formatDateForDisplay.
				String DateString = "2000-";
				DateString += StringUtilis.padLeftZero("" + MonthSelected, 2) + "-";
				DateString += StringUtilis.padLeftZero("" + d, 2);

				// A date already in the list is skipped, so this button never adds a duplicate;
				// only a new entry rebuilds the annual list view.
				if (theAnnualList.indexOf(DateString) < 0) {
					theAnnualList.add(DateString);
					refreshList(false);
				}
			}
		});

		bt_custom_add_date = (Button) this.findViewById(R.id.bt_custom_add_date);
		bt_custom_add_date.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// safe check
				if (getActivity() == null) {
					return;
				}

				// at first initialize with the current date
				Calendar c = Calendar.getInstance();
				// The custom picker opens on today's date, and dateForCustomSchedule is set so
				// that updateDisplay appends the chosen date to theCustomList.
				mYear = c.get(Calendar.YEAR);
				mMonth = c.get(Calendar.MONTH);
				mDay = c.get(Calendar.DAY_OF_MONTH);

				dateForCustomSchedule = true;

				// then ask user what date to work with..
				DatePickerDialog d = new DatePickerDialog(getActivity(),
						mDateSetListener, mYear, mMonth, mDay);
				d.show();
			}
		});

		sp_annual_month = (Spinner) this.findViewById(R.id.sp_annual_month);
		sp_annual_month.setAdapter(MonthsAdapter);
		sp_annual_month.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {

				// Spinner positions are zero-based while MonthSelected is one-based: position 0
				// gives 1, matching the minus one in the annual day check and the MM part of the
				// stored date.
				MonthSelected = 1 + position;
			}

			public void onNothingSelected(AdapterView<?> parent) {
				MonthSelected = 1;
			}
		});

		ll_dates_list = (LinearLayout) findViewById(R.id.ll_dates_list);

		// Set references for the options for the continuation of schedule
		// rules:
		rg_continue_for = (RadioGroup) this.findViewById(R.id.rg_continue_for);
		rg_continue_for.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			public void onCheckedChanged(RadioGroup group, int checkedId) {
				ControlContinueForViews();
			}
		});

		rb_continue_no_end = (RadioButton) this.findViewById(R.id.rb_continue_no_end);
		rb_continue_end_after = (RadioButton) this.findViewById(R.id.rb_continue_end_after);
		rb_continue_end_on_date = (RadioButton) this.findViewById(R.id.rb_continue_end_on_date);

		et_continue_end_after = (EditText) this.findViewById(R.id.et_continue_end_after);
		CFUtils.prepareFocusControl(et_continue_end_after, getActivity());

		et_continue_end_after.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			public void afterTextChanged(Editable s) {
			}
		});

		bt_continue_end_on_date = (Button) this.findViewById(R.id.btn_continue_end_on_date);
		bt_continue_end_on_date.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// safe check
				if (getActivity() == null) {
					return;
				}

				// The end-date picker opens on the saved end date, or on today when none is set,
				// and clearing dateForCustomSchedule makes updateDisplay write JobRecEndDate
				// instead of adding a list entry.
				prepareLocalEndOnDateVars();

				dateForCustomSchedule = false;

				// then ask user what date to work with..
				DatePickerDialog d = new DatePickerDialog(getActivity(),
						mDateSetListener, mYear, mMonth, mDay);
				d.show();
			}
		});

		resetUI();
	}

	/**
	 * Every group is hidden first and then the group for RecOptionSelected is shown, so -1 leaves
	 * all of them hidden. The continue-for group is shown unless the option is -1 or 4, because
	 * neither no recurrence nor a custom list uses an end rule.
	 */
	private void controlRecOptionViews() {

		ll_continue.setVisibility(
				RecOptionSelected != -1 && RecOptionSelected != 4 ?
						LinearLayout.VISIBLE : LinearLayout.GONE
		);

		ll_daily.setVisibility(LinearLayout.GONE);
		ll_weekly.setVisibility(LinearLayout.GONE);
		ll_monthly.setVisibility(LinearLayout.GONE);
		ll_annual.setVisibility(LinearLayout.GONE);

		// Annual (3) and custom (4) share ll_annual: annual shows the month/day inputs and hides
		// the custom add button, custom does the reverse, and each rebuilds ll_dates_list from its
		// own list.
		switch (RecOptionSelected) {
			case 0:
				ll_daily.setVisibility(LinearLayout.INVISIBLE);
				ll_daily.setVisibility(LinearLayout.VISIBLE);
				break;
			case 1:
				ll_weekly.setVisibility(LinearLayout.INVISIBLE);
				ll_weekly.setVisibility(LinearLayout.VISIBLE);
				break;

			case 2:
				ll_monthly.setVisibility(LinearLayout.INVISIBLE);
				ll_monthly.setVisibility(LinearLayout.VISIBLE);
				break;

			case 3: // annual
				ll_annual.setVisibility(LinearLayout.INVISIBLE);

				// month/day select must be visible in this mode
				ll_annual.setVisibility(LinearLayout.VISIBLE);
				ll_annual_month_day.setVisibility(LinearLayout.VISIBLE);
				bt_custom_add_date.setVisibility(LinearLayout.GONE);

				// fill the dates list based on previous content
				refreshList(false);
				break;

			case 4: // custom
				ll_annual.setVisibility(LinearLayout.INVISIBLE);
				
				// custom date select must be visible in this mode
				ll_annual.setVisibility(LinearLayout.VISIBLE);
				ll_annual_month_day.setVisibility(LinearLayout.GONE);
				bt_custom_add_date.setVisibility(LinearLayout.VISIBLE);

				// fill the dates list based on previous content
				refreshList(true);
				break;
		}
	}

	/** local copy  **/
	private int mYear = 0;
	/**
	 * Zero-based like Calendar.MONTH and DatePickerDialog, so updateDisplay adds one when it
	 * formats a custom date.
	 */
	private int mMonth = 0;
	private int mDay = 0;
	
	/**
	 * When using the "pick date control",
	 * this variable indicates if the date should be added to the custom schedule
	 * (true) or it's an end date for job planning.  
	 */
	private boolean dateForCustomSchedule = false;
	
	/**
	 * Invoked when the user finishes selecting a date - see the
	 * bt_custom_add_date and bt_continue_end_on_date onclick listeners in initAndSetUI()  
	 */
	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
		/** Executes when the date select action is confirmed */
		public void onDateSet(DatePicker view, int year, int monthOfYear, 
				int dayOfMonth) 
		{
			/** this will modify only the "local" copy of the content */
			mYear    = year;
			// Both picker buttons share this listener; where the chosen date goes depends on
			// dateForCustomSchedule as set just before the dialog was shown.
			mMonth   = monthOfYear;
			mDay     = dayOfMonth;
			updateDisplay();
		}
	};
	
	/** the calendar instance used for end on date functionality */
	Calendar JobRecEndDate = null;
	
	// the values away from the UI - kept for saving state
	private Vector<String> theAnnualList = new Vector<String>();
	/**
	 * theAnnualList holds "2000-MM-dd" strings and theCustomList full yyyy-MM-dd strings; resetUI
	 * and setJobData replace both with new vectors, and onSave joins one of them with commas into
	 * RecCustom.
	 */
	private Vector<String> theCustomList = new Vector<String>();
	
	/**
	 * a shortcut ..
	 */
	private void controlRecDailyViews() {
		// Enables the day count only for the every-N-days choice; when neither button is checked,
		// no branch runs and the field keeps its current state.
		int r = rg_daily.getCheckedRadioButtonId();
		if (r == R.id.rb_daily_every_x_day) {
			et_daily_days.setEnabled(true);
		}
		else
		if (r == R.id.rb_daily_every_weekday) {
			et_daily_days.setEnabled(false);
		}
	}
	
	/**
	 * Enables only the input of the checked end rule; disabled fields keep their text, and onSave
	 * reads only the one that matches the checked button.
	 */
	private void ControlContinueForViews() {
		int r = rg_continue_for.getCheckedRadioButtonId();

		if (r == R.id.rb_continue_no_end) {
			et_continue_end_after.setEnabled(false);
			bt_continue_end_on_date.setEnabled(false);
		} else if (r == R.id.rb_continue_end_after) {
			et_continue_end_after.setEnabled(true);
			bt_continue_end_on_date.setEnabled(false);
		} else if (r == R.id.rb_continue_end_on_date) {
			et_continue_end_after.setEnabled(false);
			bt_continue_end_on_date.setEnabled(true);
		}
	}

	/**
	 * Enables the controls of the checked monthly style and disables the other style's, so only
	 * one style's inputs can be edited at a time.
	 */
	private void ControlMonthlyViews() {
		int r = rg_monthly.getCheckedRadioButtonId();

		if (r == R.id.rb_monthly_1) {
			et_monthly_1_day.setEnabled(true);
			et_monthly_1_every.setEnabled(true);
			sp_monthly_2_which.setEnabled(false);
			sp_monthly_2_day.setEnabled(false);
			et_monthly_2_every.setEnabled(false);
		} else if (r == R.id.rb_monthly_2) {
			et_monthly_1_day.setEnabled(false);
			et_monthly_1_every.setEnabled(false);
			sp_monthly_2_which.setEnabled(true);
			sp_monthly_2_day.setEnabled(true);
			et_monthly_2_every.setEnabled(true);
		}
	}

	private void prepareLocalEndOnDateVars() {
		/** init the local "date" vars to the ones used for the end date recurrence
		 * or the "system date" if it's the first use of this recurrence type ...*/

		if (JobRecEndDate == null){
			mYear   = Calendar.getInstance().get(Calendar.YEAR);
		}
		else {
			mYear   = JobRecEndDate.get(Calendar.YEAR);
		}
		
		if (JobRecEndDate == null){
			mMonth   = Calendar.getInstance().get(Calendar.MONTH);
		}
		else {
			mMonth   = JobRecEndDate.get(Calendar.MONTH);
		}
		
		if (JobRecEndDate == null){
			mDay     = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
		}
		else {
			mDay     = JobRecEndDate.get(Calendar.DAY_OF_MONTH);
		}


	}
	
	private void updateDisplay() {
		
		if (dateForCustomSchedule) {
			// use selected date as a part of a custom schedule :
			
			String DateString = mYear+"-";
			// mMonth is zero-based, so month index 0 becomes "01"; day 7 becomes "07", and the
			// year is used as picked.
			DateString += StringUtilis.padLeftZero(""+(mMonth+1),2)+"-";
			DateString += StringUtilis.padLeftZero(""+mDay,2);
			
			// A date already in the list is not added again, and the view is not rebuilt.
			if (theCustomList.indexOf(DateString)<0) {
				theCustomList.add(DateString);
				refreshList(true);
			}
			
		}
		else {
			// use selected date to limit scheduling (constant):
			
			// JobRecEndDate may still be null here
			if (JobRecEndDate == null) {
				// The first end date chosen creates the Calendar from the current time; its year,
				// month and day are then overwritten below, while the time of day stays as it was.
				JobRecEndDate = Calendar.getInstance();
				JobRecEndDate.get(Calendar.YEAR);
			}			
			
			JobRecEndDate.set(Calendar.YEAR, mYear);
			JobRecEndDate.set(Calendar.MONTH, mMonth);
			JobRecEndDate.set(Calendar.DAY_OF_MONTH, mDay);
			
			// Calendar.get makes the calendar recompute the fields changed by set before the label
			// is formatted.
			JobRecEndDate.get(Calendar.YEAR);
			
			updateEndOnDateLabel();
		}
	}



	@SuppressWarnings("deprecation")
	private void updateEndOnDateLabel() {
		
		// Formats JobRecEndDate through CFUtils.fClientDate using the default locale's medium date
		// style.
		String s = CFUtils.fClientDate(JobRecEndDate, DateFormat.getDateInstance(DateFormat.MEDIUM));

		bt_continue_end_on_date.setText(s);
	}


	/**
	 * When GC.wasLastScreenOnPause returns false, the presenter restores its saved state and
	 * refreshes; the detail bar state is set on every resume.
	 */
	@Override
	public void onResume() {
		super.onResume();

		if (!AppGlobal.getInstance().GC
				.wasLastScreenOnPause(ScreenJobFrequency.class,
									  FragmentJobFrequency.class, 
									  false)) 
		{
			presenter.onRestoreState();
			presenter.onRefresh();
		}

		AppGlobal.getInstance().setDetailBarState(GlobalController.STATE_JOB_FREQUENCY);

		// Adding the SAVE button of the action bar
		if (GC.TM()) {
			// With TM() true, the built-in bar and both buttons are hidden, and saving goes
			// through the detail bar's Save action, which calls the same onSave.
			ll_top_bar.setVisibility(View.GONE);
			btSubmit.setVisibility(View.GONE);
			bt_cancel.setVisibility(View.GONE);

			AppGlobal.getInstance().setDetailBarAction("Save",
					new View.OnClickListener() {
						public void onClick(View v) {
							onSave();
						}

					},
					"JobFrequency.onResume");
		}
	}

	/**
	 * Hides the keyboard before the base pause, then has the presenter save its state for onResume
	 * to restore.
	 */
	@Override
	public void onPause() {

		hideKeyboard();

		super.onPause();

		presenter.onSaveState();
	}

	@Override
	public boolean onCancel() {
		// Tells the presenter nothing is saved, then returns false.
		presenter.onSaveNot();

		return false;
	}

	@Override
	public void initializePresenter() {
		presenter = new JobFrequencyPresenter(this, AppGlobal.getInstance().GC);
	}

	/**
	 * Reset all ui involved
	 */
	@Override
	public void resetUI() {
		
		// Defaults: no end date, empty lists, no recurrence (spinner position 0), 1 in each
		// counter, every-N-days and the first monthly style checked, the annual month and day set
		// to today, and no end for continue-for.
		JobRecEndDate = null;
		
		theAnnualList = new Vector<String>();
		theCustomList = new Vector<String>();
		// Drawing the empty annual list clears ll_dates_list and hides the tip.
		refreshList(false);
		
		// Daily defaults: spRecOption is an option between Daily,Weekly,...:
		spRecOption.setSelection(0, false);
		et_daily_days.setText("1");
		rb_daily_every_x_days.setChecked(true);

		// Weekly defaults:
		et_weekly_every_week.setText("1");
		chk_weekly_0.setChecked(false);
		chk_weekly_1.setChecked(false);
		chk_weekly_2.setChecked(false);
		chk_weekly_3.setChecked(false);
		chk_weekly_4.setChecked(false);
		chk_weekly_5.setChecked(false);
		chk_weekly_6.setChecked(false);

		// Monthly defaults
		et_monthly_1_day.setText("1");
		et_monthly_1_every.setText("1");
		et_monthly_2_every.setText("1");
		sp_monthly_2_day.setSelection(0, false);
		sp_monthly_2_which.setSelection(0, false);
		rb_monthly_1.setChecked(true);

		// Annual defaults
		Calendar c = Calendar.getInstance();
		et_annual_day.setText("" + c.get(Calendar.DAY_OF_MONTH));
		// Calendar.MONTH is zero-based like the spinner positions, so it is used directly as the
		// position.
		sp_annual_month.setSelection(c.get(Calendar.MONTH), false);

		// Continue for:
		et_continue_end_after.setText("1");
		updateEndOnDateLabel();
		rb_continue_no_end.setChecked(true);
	}

	/**
	 * onSave button handler
	 */
	private void onSave() {
		// Without a job, the presenter is not asked to save
		if (theJob == null) {
			return;
		}

		// Clean up parameters before start:
		theJob.resetRecFieldsValues();

		// The recurrence fields are cleared before this, so each case writes only its own fields;
		// a failed check returns before presenter.onSubmit and leaves theJob reset and partly
		// filled.
		theJob.setRecOption(RecOptionSelected);
		switch (RecOptionSelected) {
		case 0: // Daily
			if (rg_daily.getCheckedRadioButtonId() == R.id.rb_daily_every_x_day) {
				if (!isStringIntFieldOk(et_daily_days)) {
					showNotSaved("Please specify day(s)",
							et_daily_days);
					return;
				}
				// RecDaily holds either the day count text or "W" for every weekday, and
				// setJobData checks for "W" to choose the radio button.
				theJob.setRecDaily(et_daily_days.getText().toString());
			} else {
				theJob.setRecDaily("W"); // W=weekdays
			}
			break;

		case 1: // Weekly

			if (!isStringIntFieldOk(et_weekly_every_week)) {
				showNotSaved("Please specify week(s)",
						et_weekly_every_week);
				return;
			}

			theJob.setRecWeekly(et_weekly_every_week.getText().toString());

			if (!chk_weekly_0.isChecked() && !chk_weekly_1.isChecked()
					&& !chk_weekly_2.isChecked() && !chk_weekly_3.isChecked()
					&& !chk_weekly_4.isChecked() && !chk_weekly_5.isChecked()
					&& !chk_weekly_6.isChecked()) {
				showNotSaved("Please check at least one day of the week",
						chk_weekly_0);
				return;
			}

			// These values uphold to binary representation where each represent
			// one day:
			int DaysBitsValue = 0;

			// Each checked box adds its own power of two, so the sum is a bitmask. Example: boxes
			// 1 and 3 checked give 2 + 8 = 10, which is stored as the text "10".
			if (chk_weekly_0.isChecked()) {
				DaysBitsValue += 1;
			}
			if (chk_weekly_1.isChecked()) {
				DaysBitsValue += 2;
			}
			if (chk_weekly_2.isChecked()) {
				DaysBitsValue += 4;
			}
			if (chk_weekly_3.isChecked()) {
				DaysBitsValue += 8;
			}
			if (chk_weekly_4.isChecked()) {
				DaysBitsValue += 16;
			}
			if (chk_weekly_5.isChecked()) {
				DaysBitsValue += 32;
			}
			if (chk_weekly_6.isChecked()) {
				DaysBitsValue += 64;
			}

			// The weekly mask goes into RecDaily, while the week count went into RecWeekly;
			// setJobData reads the mask back with getRecDailyInt.
			theJob.setRecDaily("" + DaysBitsValue);

			break;

		case 2: // Monthly
			int r = rg_monthly.getCheckedRadioButtonId();
			if (r == R.id.rb_monthly_1) {
				// RecDaily "0" marks the first monthly style, and setJobData treats
				// getRecDailyInt() == 0 as that style; the second style stores its month counter
				// there, and validation keeps that counter above zero, so the two cannot collide.
				theJob.setRecDaily("0");
				
				
				if (!isStringIntFieldOk(et_monthly_1_day)) {
					showNotSaved("Please specify day of month",
							et_monthly_1_day);
					return;
				}

				// First style: RecMonthly is the day of the month and RecMonthlyNth is the month
				// interval.
				theJob.setRecMonthly(et_monthly_1_day.getText()
						.toString());

				if (!isStringIntFieldOk(et_monthly_1_every)) {
					showNotSaved("Please specify month(s)",
							et_monthly_1_every);
					return;
				}

				theJob.setRecMonthlyNth(et_monthly_1_every.getText()
						.toString());
			}
			else {
				if (!isStringIntFieldOk(et_monthly_2_every)) {
					showNotSaved("Please specify month(s)!",
							et_monthly_2_every);
					return;
				}
				// The second style reuses the same fields: RecDaily is the month interval,
				// RecMonthly the which-position and RecMonthlyNth the day-name position.
				theJob.setRecDaily(et_monthly_2_every.getText().toString());
				theJob.setRecMonthly(WhichSelected);
				theJob.setRecMonthlyNth(DayNameSelected);
			}
			break;

		case 3: // Annual
			
			// An empty list blocks saving, and focus moves to the day field after the dialog.
			if (OtherUtils.vempty(theAnnualList) == true) {
				showNotSaved("Please add at least one date", et_annual_day);
				return;
			}

			// Joins the list with commas, adding a comma before every entry after the first:
			// "2000-03-05" and "2000-12-25" become "2000-03-05,2000-12-25".
			String AnnualDates = "";
			for (String AnnualDate: theAnnualList) {
				if (StringUtilis.strIsEmptyOrWhiteSpace(AnnualDates) == false){
					AnnualDates += ",";
				}
				AnnualDates += AnnualDate;
			}

			theJob.setRecCustom(AnnualDates);
			
			break;

		case 4: // Custom list of dates

			if (OtherUtils.vempty(theCustomList) == true) {
				// With null, no view gets focus after the dialog closes.
				showNotSaved("Please add at least one date", null);
				return;
			}

			String CustomDates = "";
			for (String ThatDate: theCustomList) {
				if (StringUtilis.strIsEmptyOrWhiteSpace(CustomDates) == false){
					CustomDates += ",";
				}
				CustomDates += ThatDate;
			}

			theJob.setRecCustom(CustomDates);

			
			break;
		}

		// The "continue for" options do not apply when no recurrence
		// or a custom list of dates is selected:
		if (RecOptionSelected != -1
				&& RecOptionSelected != 4) {

			// Only the checked rule is written; with no end checked, neither RecOccur nor
			// RecEndDate is set after the reset.
			if (rg_continue_for.getCheckedRadioButtonId() == R.id.rb_continue_end_after) {
				if (!isStringIntFieldOk(et_continue_end_after)) {
					showNotSaved("Please specify number of occurrences",
							et_continue_end_after);
					
					return;
				}
				theJob.setRecOccur(et_continue_end_after.getText().toString());
				
			} else if(rg_continue_for.getCheckedRadioButtonId() == R.id.rb_continue_end_on_date) {
				
				
				if(JobRecEndDate==null)
				{
					showNotSaved("Please specify end date",bt_continue_end_on_date);
					return;
				}
				
				// The chosen end date is compared with the current moment, and a positive
				// CalDateCompare result rejects it before anything is stored.
				Calendar JobRecEndDateSaved = Calendar.getInstance();
				
				
				if(DateUtils.CalDateCompare(JobRecEndDateSaved,JobRecEndDate)>0)
				{
					showNotSaved("Invalid end date specified",bt_continue_end_on_date);
					return;
				}

				theJob.setRecEndDate(JobRecEndDate);
				
			}
		}

		// Reached only when every check for the selected option has passed.
		presenter.onSubmit();
	}

	/**
	 * Accepts only text that parses to an int above zero: "3" passes, while blank, "0", "-2",
	 * "1.5" and values beyond the int range (NumberFormatException) fail.
	 */
	private boolean isStringIntFieldOk(EditText et) {


		String s = et.getText().toString();
		if (StringUtilis.strIsEmptyOrWhiteSpace(s)) {
			return false;
		}

		if (StringUtilis.strEqual(s, "0")) {
			return false;
		}

		int num = 0;
		try {
			num = Integer.parseInt(s);
			if (num > 0) {
				return true;
			}
		} catch (NumberFormatException e) {
			return false;
		}

		return false;
	}

  /**
   * Logs the reason and shows a "Data was not saved" dialog; on OK, if v is given, focus moves to
   * v after a 200 ms delay. Nothing is shown once the fragment is detached.
   */
  private void showNotSaved(String p, final View v){

    SysLog.print("DIALOG: showNotSaved. Reason: "+ p);

    // Defense ..
    if (getActivity() == null) {
        return;
    }

    AlertDialog theD = new AlertDialog.Builder(getActivity()).create();
    theD.setTitle("Data was not saved");
    theD.setButton(getString(R.string.dlg_ok), new android.content.DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();

        if (v != null) {
	        // move the focus to the offending view shortly after the dialog is dismissed
	        v.postDelayed(new Runnable() {

	          @Override
	          public void run() {
	            CFUtils.setFocusable(v, true);
	            CFUtils.requestFocus(v, getActivity());
	          }
	        }, 200);
	      }
      }
    });
    theD.setMessage(p);
    theD.show();

  }

	/**
	 * Used by the annual add button; it works like showNotSaved but has no title and moves no
	 * focus.
	 */
	private void showNotValid(String p) {
		SysLog.print("DIALOG: showNotValid. Reason: " + p);

		// defensive measure
		if (getActivity() == null) {
			return;
		}

		AlertDialog theD = new AlertDialog.Builder(getActivity()).create();
		theD.setButton(getString(R.string.dlg_ok),
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		theD.setMessage(p);
		theD.show();
	}

	@Override
	public void setJobData(Job j) {

		// A null job closes the screen instead of filling the form.
		if (j == null) {
			closeSelf();
			return;
		}

		theJob = j;
		// JobRecEndDate is rebuilt from the job's stored end date through DateUtils.produceNewCal,
		// and both the end-date picker and onSave then use it.
		JobRecEndDate = DateUtils.produceNewCal(theJob.getRecEndDate()); 

		// Fresh lists drop entries from any earlier job before the annual or custom case refills
		// one of them.
		theAnnualList = new Vector<String>();
		theCustomList = new Vector<String>();

		
		if (GC.TM() == false) {
			// can be submitted from now on
			btSubmit.setEnabled(true);

		} else {
			// update standard menu
			AppGlobal.getInstance().showDetailBarAction(
					"Equipment.setEquipmentItem");
		}

		SysLog.print("%%%%%%%%%%%%%   >> JOB REC: " + theJob.outputRecFields());

		// Continue-for is restored only for options other than -1 and 4; a positive occurrence
		// count takes priority over an end date, and when neither is set the no-end rule is
		// checked.
		if (theJob.getRecOption() != -1
				&& theJob.getRecOption() != 4) {
			if (theJob.getRecOccur() > 0) {
				rb_continue_end_after.setChecked(true);
				et_continue_end_after.setText("" + theJob.getRecOccur());
				updateEndOnDateLabel();
			}
			else
			if (theJob.getRecEndDate() != null) {
				rb_continue_end_on_date.setChecked(true);
				et_continue_end_after.setText("1");
				updateEndOnDateLabel();
			} 
			else {			
				rb_continue_no_end.setChecked(true);
				et_continue_end_after.setText("1");
				updateEndOnDateLabel();
			}


		}
		// When setting up SPINNER components
		// be aware that this call fires
		// the associated callbacks:
		// onItemSelected() or onNothingSelected()
		// if and only if the new position differs from the
		// current. after the call to Spinner.setSelection(int)
		// has finished.

		switch (theJob.getRecOption()) {
		case 0: // Daily
			// The spinner position is the rec option plus one, the reverse of RecOptionSelected =
			// position - 1.
			spRecOption.setSelection(1, false);
			if (!StringUtilis.strEqual(theJob.getRecDaily(), "W")) {
				rb_daily_every_x_days.setChecked(true);
				et_daily_days.setText(theJob.getRecDaily());
			} else {
				rb_daily_every_weekday.setChecked(true);
			}
			controlRecDailyViews();
			break;

		case 1: // Weekly
			spRecOption.setSelection(2, false);

			et_weekly_every_week.setText("" + theJob.getRecWeekly());

			// Decodes the mask written by onSave: a stored 10 checks boxes 1 and 3 and clears the
			// others.
			int DayBits = theJob.getRecDailyInt();

			chk_weekly_0.setChecked((DayBits & 1) == 1);
			chk_weekly_1.setChecked((DayBits & 2) == 2);
			chk_weekly_2.setChecked((DayBits & 4) == 4);
			chk_weekly_3.setChecked((DayBits & 8) == 8);
			chk_weekly_4.setChecked((DayBits & 16) == 16);
			chk_weekly_5.setChecked((DayBits & 32) == 32);
			chk_weekly_6.setChecked((DayBits & 64) == 64);

			break;

		case 2: // Monthly
			spRecOption.setSelection(3, false);

			// A zero RecDaily selects the first style and puts the second style's spinners and
			// counter back to defaults; the second style likewise sets the first style's fields to
			// 1.
			if (theJob.getRecDailyInt() == 0) {
				rb_monthly_1.setChecked(true);

				et_monthly_2_every.setText("1");
				sp_monthly_2_which.setSelection(0, false);
				sp_monthly_2_day.setSelection(0, false);

				et_monthly_1_day.setText("" + theJob.getRecMonthly());
				et_monthly_1_every.setText("" + theJob.getRecMonthlyNth());
			} else {
				rb_monthly_2.setChecked(true);
				et_monthly_2_every.setText("" + theJob.getRecDailyInt());
				sp_monthly_2_which.setSelection(theJob.getRecMonthly(), false);
				sp_monthly_2_day.setSelection(theJob.getRecMonthlyNth(), false);

				et_monthly_1_day.setText("1");
				et_monthly_1_every.setText("1");

			}
			break;

		case 3: // Annual
			spRecOption.setSelection(4, false);

			// RecCustom is split on commas and blank pieces are dropped, so empty segments never
			// become list entries.
			String[] yearlyDates = StringUtilis.split(theJob.getRecCustom(), ",");

			for (String yearlyDate : yearlyDates) {
				if (!StringUtilis.strIsEmptyOrWhiteSpace(yearlyDate))
					theAnnualList.add(yearlyDate);
			}

			refreshList(false);
			break;

		case 4: // Custom list of dates
			spRecOption.setSelection(5, false);


			String[] customDates = StringUtilis.split(theJob.getRecCustom(), ",");

			for (String customDate : customDates) {
				if (!StringUtilis.strIsEmptyOrWhiteSpace(customDate))
					theCustomList.add(customDate);

			}

			refreshList(true);
			break;

		// Any other rec option, including -1, selects position 0.
		default: // No recurrence
			spRecOption.setSelection(0, false);
			break;
		}

	}


	/**
	 * Closing this fragment with some regard to its distinct usages
	 * (as full screen or embedded in one pane. 
	 */
	@Override
	public void closeSelf() 
	{
		// In TM mode the shared pane returns to a detail view; otherwise the host activity is
		// finished if the fragment is still attached.
		hideKeyboard();

		// For embedded usage (right-hand pane)
		if (GC.TM()) {
			AppGlobal.getInstance().backToSomeDetailView();
		} 
		else {
			if (getActivity() == null) {
				return;
			}
			getActivity().finish();
		}
	}

	@Override
	public void showSaveProgress() {
		if (dlg != null) {
			dlg.show();
		}
	}

	@Override
	public void notifySaved() {
		hideKeyboard();
		if (dlg != null) {
			dlg.dismiss();
		}
	}

	/**
	 * Hides the soft keyboard for the window of each numeric field listed below; it returns early
	 * when detached, so getSystemService is never called on a null activity.
	 */
	private void hideKeyboard() {
		// Safe test;
		if (getActivity() == null) {
			return;
		}

		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);

		imm.hideSoftInputFromWindow(et_daily_days.getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
		imm.hideSoftInputFromWindow(et_weekly_every_week.getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
		imm.hideSoftInputFromWindow(et_monthly_1_day.getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
		imm.hideSoftInputFromWindow(et_monthly_1_every.getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
		imm.hideSoftInputFromWindow(et_monthly_2_every.getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
		imm.hideSoftInputFromWindow(et_continue_end_after.getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
	}

	/**
	 * Get a printable date from a stored date string: the full date for the
	 * custom list, or the month name and day for the annual list.
	 * 
	 * @param inputDate
	 *            date in the format yyyy-MM-dd
	 * @param forCustom
	 *            true for the custom list of dates
	 * @return String a printable date
	 */
	@SuppressWarnings("deprecation")
	private String formatDateForDisplay(String inputDate, boolean forCustom) {

		// If parsing fails, the exception is ignored and calInput keeps the current date and time,
		// so the row shows today rather than "???".
		String result = "???";

		SimpleDateFormat sdfFormat = new SimpleDateFormat("yyyy-MM-dd");

		Calendar calInput = Calendar.getInstance();
		
		try {
			calInput.setTime(sdfFormat.parse(inputDate));
		} catch (ParseException e) {
		}

		// Custom list must have "full dates", because any date can be selected,
		// not only month/day
		if (forCustom) {
			result = CFUtils.fClientDate(calInput, DateFormat.getDateInstance(DateFormat.MEDIUM));
		} else {
			int calMonth = calInput.get(Calendar.MONTH);

			try {

				String[] months = getActivity().getResources()
						.getStringArray(R.array.frequency_months);

				// Calendar.MONTH indexes the month-name resource directly: "2000-03-05" gives
				// months[2] followed by " 5". "???" remains only when the array has no entry at
				// that index.
				result = months[calMonth] + " " + calInput.get(Calendar.DAY_OF_MONTH);
			} catch (ArrayIndexOutOfBoundsException e) {
				// result remains "???" ..
			}
		}

		return result;
	}

	/**
	 * Rebuilds ll_dates_list from scratch for the chosen list: the tip shows only when that list
	 * has entries, and each row is inflated from job_frequency_list_item, labelled by
	 * formatDateForDisplay and tagged with its stored date string.
	 */
	private void refreshList(boolean forCustom) {

		LayoutInflater L = LayoutInflater.from(getActivity());

		ll_dates_list.removeAllViews();

		if (forCustom == false) {
			// Annual mode
			
			if(theAnnualList.size()>0){
				ll_tip.setVisibility(LinearLayout.VISIBLE);
			}
			else{
				ll_tip.setVisibility(LinearLayout.GONE);
				
			}
		}
		else {
			// Custom mode
			
			if(theCustomList.size()>0){
				ll_tip.setVisibility(LinearLayout.VISIBLE);
			}
			else{
				ll_tip.setVisibility(LinearLayout.GONE);
				
			}
		}

		Vector<String> theSelectedList;
		
		if (forCustom) {
			theSelectedList = theCustomList; 
		}
		else {
			theSelectedList = theAnnualList;
		}
		
		for (int i = 0; i < theSelectedList.size(); i++) {

			final String DateString = theSelectedList.get(i);

			LinearLayout MyTemplate = (LinearLayout) L.inflate(
					R.layout.job_frequency_list_item, null);

			TextView tv_job_frequency_date = (TextView) MyTemplate
					.findViewById(R.id.job_frequency_date);

			tv_job_frequency_date
					.setText(formatDateForDisplay(DateString, forCustom));

			// The tag carries the stored string, not the display text, so deleting removes the
			// exact list entry.
			MyTemplate.setTag(DateString);

			MyTemplate.setLongClickable(true);

			MyTemplate
					.setOnLongClickListener(new View.OnLongClickListener() {
						public boolean onLongClick(View v) {

							final String tagDate = (String) v.getTag();
							
							// The menu has a single Delete entry, so tapping any item removes the
							// date.
							ArrayList<String> mi = new ArrayList<String>();
							mi.add(getText(R.string.str_delete).toString());

							//copies array to fit for dialog param
							String[] theItems = mi.toArray(new String[]{}); 

							// defensive check ..
							if (getActivity() == null) {
								return true;
							}

							AlertDialog dlg = new AlertDialog.Builder(
									getActivity())
									.setItems(
											theItems,
											new DialogInterface.OnClickListener() {

												public void onClick(
														DialogInterface dialog,
														final int item) {
													
													// Vector.remove(Object) drops the first equal entry,
													// and the list is redrawn so the tip and the rows
													// match the new contents.
													if (forCustom) {
														theCustomList.remove(tagDate);
													}
													else {
														theAnnualList.remove(tagDate);
													}
													
													refreshList(forCustom);
												}
											}).create();

							dlg.show();

							return true;
						}
					});

			ll_dates_list.addView(MyTemplate);

		}
	}

	/**
	 * Left empty; the save wait dialog is handled by showSaveProgress and notifySaved.
	 */
	@Override
	public void showProgress() {
	}

	@Override
	public void hideProgress() {
	}

	/**
	 * Tells the host that the detail action button may be shown and the list action button may
	 * not.
	 */
	@Override
	public boolean canShowActionButtonDetail() {
		return true;
	}

	@Override
	public boolean canShowActionButtonList() {
		return false;
	}
}
