/*
 * Edits one set of saved job-list filter settings: four status flags, an "anytime" flag, and an
 * optional date range. The setting prefix taken from the arguments selects the set, either work
 * orders by default or estimates. onCreate builds the prefixed keys and loads the values through
 * GC. onCreateView binds each checkbox and date input to its field, so edits change only the
 * in-memory fields. onSave writes every field back under the same keys and then notifies the
 * listener, while cancel only notifies it, leaving the stored values as they were.
 */
package com.bradetia.ServiceBridge.job.filter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.bradetia.ServiceBridge.R;
import com.bradetia.ServiceBridge.widget.DateInput;
import com.bradetia.sb.ui.fragment.StateFragment;

import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class JobFilterFragment extends StateFragment
{
	public static final String PREFIX_WORK_ORDER = "WO_";
	public static final String PREFIX_ESTIMATE = "EST_";
	public static final String ARG_SETTING_PREFIX = "com.bradetia.ServiceBridge.job.filter.JobFilterFragment.ARG_SETTING_PREFIX";
	
 	
    /**
     * These hold the full setting keys, prefix plus suffix, e.g. "EST_PRF_JOBS_FILTER_FINISHED".
     * They are built once in onCreate and used again by onSave.
     */
    private String _prfJobsFilterAssigned;
    private String _prfJobsFilterInProgress;
	private String _prfJobsFilterFinished;
	private String _prfJobsFilterSuspended;
    
	private String _prfJobsFilterAnytime;
	
	private String _prfJobsFilterDateRangeEnabled;
	private String _prfJobsFilterDateRangeFrom;
	private String _prfJobsFilterDateRangeTo;
	
    /**
     * This is the working copy of the filter being edited. It is loaded in onCreate, changed by
     * the views, and persisted only in onSave.
     */
    private boolean _filterStatusAssignedEnabled;
    private boolean _filterStatusInProgressEnabled;
    private boolean _filterStatusFinishedEnabled;
    private boolean _filterStatusSuspendedEnabled;
    
    private boolean _filterDateAnytimeEnabled;

	private boolean _filterDateRangeEnabled;
	private LocalDate _filterDateFrom;
	private LocalDate _filterDateTo;

	private JobFilterFragmentListener _listener;

    @Override
    public boolean isScrollable()
    {
        return true;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);

		// If there are no arguments, or the prefix key is absent, the fragment falls back to the
		// work-order settings.
		String prefix = PREFIX_WORK_ORDER;
		Bundle bundle = getArguments();
		if(bundle != null)
		{
			if(bundle.containsKey(ARG_SETTING_PREFIX))
				prefix = bundle.getString(ARG_SETTING_PREFIX);
		}
	
		_prfJobsFilterAssigned = prefix + "PRF_JOBS_FILTER_ASSIGNED";
		_prfJobsFilterInProgress = prefix + "PRF_JOBS_FILTER_INPROGRESS";
		_prfJobsFilterFinished = prefix + "PRF_JOBS_FILTER_FINISHED";
		_prfJobsFilterSuspended = prefix + "PRF_JOBS_FILTER_SUSPENDED";
		_prfJobsFilterAnytime = prefix + "PRF_JOBS_FILTER_ANYTIME";
		
		_prfJobsFilterDateRangeEnabled = prefix + "PRF_JOBS_FILTER_DATE_RANGE_ENABLED";
		_prfJobsFilterDateRangeFrom = prefix + "PRF_JOBS_FILTER_DATE_RANGE_FROM";
		_prfJobsFilterDateRangeTo = prefix + "PRF_JOBS_FILTER_DATE_RANGE_TO";

		// When nothing is stored yet, every status and the anytime option default to enabled, and
		// the date range defaults to disabled.
		_filterStatusAssignedEnabled = GC.getPrfBoolean(_prfJobsFilterAssigned, true);
		_filterStatusInProgressEnabled = GC.getPrfBoolean(_prfJobsFilterInProgress, true);
		_filterStatusFinishedEnabled = GC.getPrfBoolean(_prfJobsFilterFinished, true);
		_filterStatusSuspendedEnabled = GC.getPrfBoolean(_prfJobsFilterSuspended, true);

		_filterDateAnytimeEnabled = GC.getPrfBoolean(_prfJobsFilterAnytime, true);

		_filterDateRangeEnabled = GC.getPrfBoolean(_prfJobsFilterDateRangeEnabled, false);

		String storedDateFrom = GC.getPrfString(_prfJobsFilterDateRangeFrom, null);
		String storedDateTo = GC.getPrfString(_prfJobsFilterDateRangeTo, null);

		// Stored dates are the ISO strings written by LocalDate.toString in onSave, so
		// LocalDate.parse reads them back. A missing date defaults to today.
		_filterDateFrom = storedDateFrom != null ? LocalDate.parse(storedDateFrom) : LocalDate.now();
		_filterDateTo = storedDateTo != null ? LocalDate.parse(storedDateTo) : LocalDate.now();
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
		final JobFilterFragment thisObject = this;

		View view = inflater.inflate(R.layout.fragment_job_filter, container, false);

		final CheckBox assignedCheckBox = (CheckBox) view.findViewById(R.id.job_filter_fragment_status_assigned_check_box);
		// Each checkbox is set from its field before its listener is attached, so the initial
		// setChecked does not feed back into the field. The listener then keeps the field in step
		// with every later change.
		assignedCheckBox.setChecked(_filterStatusAssignedEnabled);
		assignedCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> thisObject._filterStatusAssignedEnabled = isChecked);

		View assignedLayout = view.findViewById(R.id.job_filter_fragment_status_assigned_layout);
		// Clicking anywhere on the row toggles the checkbox, which runs the change listener above.
		assignedLayout.setOnClickListener(v -> assignedCheckBox.toggle());

		final CheckBox inProgressCheckBox = (CheckBox) view.findViewById(R.id.job_filter_fragment_status_in_progress_check_box);
		inProgressCheckBox.setChecked(_filterStatusInProgressEnabled);
		inProgressCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> thisObject._filterStatusInProgressEnabled = isChecked);

		View inProgressLayout = view.findViewById(R.id.job_filter_fragment_status_in_progress_layout);
		inProgressLayout.setOnClickListener(v -> inProgressCheckBox.toggle());

		final CheckBox finishedCheckBox = (CheckBox) view.findViewById(R.id.job_filter_fragment_status_finished_check_box);
		finishedCheckBox.setChecked(_filterStatusFinishedEnabled);
		finishedCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> thisObject._filterStatusFinishedEnabled = isChecked);

		View finishedLayout = view.findViewById(R.id.job_filter_fragment_status_finished_layout);
		finishedLayout.setOnClickListener(v -> finishedCheckBox.toggle());

		final CheckBox suspendedCheckBox = (CheckBox) view.findViewById(R.id.job_filter_fragment_status_suspended_check_box);
		suspendedCheckBox.setChecked(_filterStatusSuspendedEnabled);
		suspendedCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> thisObject._filterStatusSuspendedEnabled = isChecked);

		View suspendedLayout = view.findViewById(R.id.job_filter_fragment_status_suspended_layout);
		suspendedLayout.setOnClickListener(v -> suspendedCheckBox.toggle());

		final CheckBox anytimeCheckBox = (CheckBox) view.findViewById(R.id.job_filter_fragment_anytime_check_box);
		anytimeCheckBox.setChecked(_filterDateAnytimeEnabled);
		anytimeCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> thisObject._filterDateAnytimeEnabled = isChecked);

		// The anytime checkbox is always bound to its field, but its row is only made visible, and
		// clickable, when GC.allowAnyTimeJobs() is true.
		if (GC.allowAnyTimeJobs())
		{
			View anytimeLayout = view.findViewById(R.id.job_filter_fragment_anytime_layout);
			anytimeLayout.setVisibility(View.VISIBLE);
			anytimeLayout.setOnClickListener(v -> anytimeCheckBox.toggle());
		}

		final View dateFromLayout = view.findViewById(R.id.job_filter_fragment_date_from_layout);
		dateFromLayout.setVisibility(_filterDateRangeEnabled? View.VISIBLE: View.GONE);
		final View dateToLayout = view.findViewById(R.id.job_filter_fragment_date_to_layout);
		dateToLayout.setVisibility(_filterDateRangeEnabled? View.VISIBLE: View.GONE);

		// Both date pickers are limited to the same window. For example, with 30 days back for
		// unfinished jobs, 7 days back and 14 days forward, the window runs from today minus 37
		// days to today plus 14.
		LocalDate min = LocalDate.now().minusDays(GC.getJobDaysBackNotFinished() + GC.getJobDaysBack());
		LocalDate max = LocalDate.now().plusDays(GC.getJobDaysForward());

		DateTimeFormatter formatter = DateTimeFormat.forPattern("d MMM yyyy");

		DateInput dateFromDateInput = (DateInput) view.findViewById(R.id.job_filter_fragment_date_from_date_input);
		DateInput dateToDateInput = (DateInput) view.findViewById(R.id.job_filter_fragment_date_to_date_input);

		dateFromDateInput.setFormatter(formatter);
		dateFromDateInput.setRange(min, max);

		dateToDateInput.setFormatter(formatter);
		dateToDateInput.setRange(min, max);

		final CheckBox dateRangeCheckBox = (CheckBox) view.findViewById(R.id.job_filter_fragment_date_range_check_box);
		dateRangeCheckBox.setChecked(_filterDateRangeEnabled);
		// Turning the range on resets both dates to the full window and shows the inputs. Turning
		// it off only hides them and leaves the chosen dates in place, so they are still saved.
		dateRangeCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
			dateFromLayout.setVisibility(isChecked? View.VISIBLE: View.GONE);
			dateToLayout.setVisibility(isChecked? View.VISIBLE: View.GONE);

			thisObject._filterDateRangeEnabled = isChecked;
			if(isChecked)
			{
				thisObject._filterDateFrom = min;
				thisObject._filterDateTo = max;

				dateFromDateInput.setDate(min);
				dateToDateInput.setDate(max);
			}
		});

		View dateRangeLayout = view.findViewById(R.id.job_filter_fragment_date_range_layout);
		dateRangeLayout.setOnClickListener(v -> dateRangeCheckBox.toggle());

		// The stored dates are pushed into the inputs before the date listeners are attached;
		// after that, each picked date replaces its field.
		dateFromDateInput.setDate(_filterDateFrom);
		dateFromDateInput.setListener(date -> _filterDateFrom = date);

		dateToDateInput.setDate(_filterDateTo);
		dateToDateInput.setListener(date -> _filterDateTo = date);

		View saveButton = view.findViewById(R.id.job_filter_fragment_action_save_button);
		saveButton.setOnClickListener(v -> thisObject.onSave());

		View cancelButton = view.findViewById(R.id.job_filter_fragment_action_cancel_button);
		cancelButton.setOnClickListener(v -> thisObject.onCancel());

        return view;
    }

    /**
     * Both dates are written even when the range is disabled, so they come back when the range is
     * turned on again later. The listener is called only after all values are written.
     */
    public void onSave()
    {
		GC.putPrfBoolean(_prfJobsFilterAssigned, _filterStatusAssignedEnabled);
		GC.putPrfBoolean(_prfJobsFilterInProgress, _filterStatusInProgressEnabled);
		GC.putPrfBoolean(_prfJobsFilterFinished, _filterStatusFinishedEnabled);
		GC.putPrfBoolean(_prfJobsFilterSuspended, _filterStatusSuspendedEnabled);

		GC.putPrfBoolean(_prfJobsFilterAnytime, _filterDateAnytimeEnabled);

		GC.putPrfBoolean(_prfJobsFilterDateRangeEnabled, _filterDateRangeEnabled);

		GC.putPrfString(_prfJobsFilterDateRangeFrom, _filterDateFrom.toString());
		GC.putPrfString(_prfJobsFilterDateRangeTo, _filterDateTo.toString());

        if(_listener != null)
        {
			_listener.onSaveClicked();
        }
    }
    
    /**
     * Nothing is written here, so the in-memory edits are dropped and the stored values stay as
     * they were.
     */
    private void onCancel()
    {
        if(_listener != null)
        {
			_listener.onCancelClicked();
        }
    }

    public void setListener(JobFilterFragmentListener listener)
	{
		_listener = listener;
	}

    /**
     * The host supplies this to react to the two buttons. If no listener is set, saving still
     * persists the values.
     */
    public interface JobFilterFragmentListener
	{
		void onSaveClicked();
		void onCancelClicked();
	}
}
