package com.bradetia.ServiceBridge.client.screens;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.bradetia.IServiceBridge.data.entity.CustomField;
import com.bradetia.IServiceBridge.data.entity.Job;
import com.bradetia.IServiceBridge.data.entity.KBItem;
import com.bradetia.IServiceBridge.iview.IJobClientView;
import com.bradetia.IServiceBridge.presenter.JobClientPresenter;
import com.bradetia.IServiceBridge.utils.DateUtils;
import com.bradetia.IServiceBridge.utils.StringUtilis;
import com.bradetia.ServiceBridge.R;
import com.bradetia.ServiceBridge.client.CFUtils;
import com.bradetia.SysLog;
import com.bradetia.sb.helpers.StringHelper;
import com.bradetia.sb.ui.dialog.EditTextDialog;
import com.bradetia.sb.ui.fragment.StateFragment;
import java.text.DecimalFormat;
import java.util.Calendar;

public class FragmentJobClient extends FragmentJob implements IJobClientView, SpinnerSelector.ISpinnerUser
{
	JobClientPresenter presenter;

	Button		bt_email;
	TextView	tv_job_status;

	Button		bt_job_client_location_capture;

	Button		bt_change_job_equipment;

	Button		bt_change_duration;

	Button		bt_cu_cf;

	Button		bt_cu_cf2;

	Button		bt_loc_cf;

	Button		bt_loc_cf2;

	Button		bt_cu_notes;

	Button		bt_loc_notes;

	Button		bt_cu_notes2;

	Button		bt_cu_attachments;

	Button		bt_cu_attachments2;

	Button		bt_job_location_attachments;

	Button		bt_job_location_attachments2;

	Button		bt_sales_reps;

	Button		bt_loc_notes2;

	Button		bt_kb;

	Button		bt_attachments;

	Button bt_job_add_task;

	Button		bt_job_forms;

	Button		bt_won_lost_estimate;

	Button bt_change_status;

	TextView tv_elapsed;

	Button bt_map_full;

	LinearLayout ll_focus;

	boolean showJobCampaign = false;
	boolean showJobServCon = false;
	boolean showNewJobVisit = false;
	boolean showJobEditor = false;
	boolean showAddNewEstimate = false;

	Job job;
	private ProgressDialog _jobCopyProgress;
	ProgressDialog dialogCLCRefresh;
	Snackbar  _jobSubmittedSnackBar;
	
	@Override
	public void onJobSubmited() 
	{
		// Only jobs with a negative ID get the submitted notice; any job with an ID of zero or
		// more returns without showing it.
		if(job.getJobID() >= 0)
			return;

		// LENGTH_INDEFINITE keeps the bar up until dismissed. The OK action has an empty body, so
		// tapping it only dismisses the bar.
		_jobSubmittedSnackBar = Snackbar.make(getView(), "Job has been submitted", Snackbar.LENGTH_INDEFINITE)
				.setAction("OK", new View.OnClickListener() {
					@Override
					public void onClick(View view) {
					}
				});
		_jobSubmittedSnackBar.show();;
	}

	@Override
	public void showCopyProgress() {_jobCopyProgress.show();};

	@Override
	public void hideCopyProgress() {_jobCopyProgress.dismiss();};

	@Override
	public void setMap(boolean isEnabled)
	{
		bt_map_full.setEnabled(isEnabled);
	}
	
	@Override
	public void showJobCampaign(boolean showJobCampaign)
	{
		this.showJobCampaign  = showJobCampaign;
	}

	@Override
	public void showJobServCon(boolean showJobServCon)
	{
		this.showJobServCon  = showJobServCon;
	}

	@Override
	public void showNewJobVisit(boolean showNewJobVisit) 
	{
		this.showNewJobVisit  = showNewJobVisit;
	}

	@Override
	public void showJobEditor(boolean showJobEditor) 
	{
		this.showJobEditor  = showJobEditor;
	}
	
	@Override
	public void showAddNewEstimate(boolean showAddNewEstimate)
	{
		this.showAddNewEstimate = showAddNewEstimate;
	}

	//Elapsed Time
	private Handler		mHandler = new Handler();

	private Runnable 	mUpdateTimeTask = new Runnable()
	{
		public void run()
		{
			timeElapsed();
		}
	};

	/**
	 * Each call posts itself again one second later while the same conditions hold. onPause
	 * removes every pending post, which ends the chain.
	 */
	private void timeElapsed()
	{
		String elapsed = "";
		boolean isTimeLoggingEnabled = GC.getPrfBoolean("TIME_LOGGING_ENABLED", false) && !GC.IsBackendPBT();

		boolean isDurationSplittingEnabled = GC.allowJobDurationSplit();

		// Earlier days' duration is added only when time logging is enabled, the backend is not
		// PBT, and splitting is allowed. Otherwise the count starts from the job's own elapsed
		// duration.
		int totalDurationFromPreviousDays = (isTimeLoggingEnabled && isDurationSplittingEnabled)
				? job.getDurationBeforeToday()
				: 0;

		// The timer shows only for regular or estimate jobs with sub-status 4 while the
		// time-logging preference is on. This test does not check IsBackendPBT, so on that backend
		// the timer still runs but without the previous-day total.
		if(job != null && (job.isRegular() || job.isEstimate()) && job.getSubStatusID() == 4
				&& GC.getPrfBoolean("TIME_LOGGING_ENABLED", false))
			elapsed = DateUtils.getDurationFromStart(job.getTimeLastStart(false), Calendar.getInstance(), totalDurationFromPreviousDays + job.getTimeDurationElapse(), true);

		// An empty result hides the row so no bare "Elapsed:" label appears.
		if(StringUtilis.strIsEmpty(elapsed))
		{
			tv_elapsed.setText("");
			tv_elapsed.setVisibility(View.GONE);
		}
		else
		{
			tv_elapsed.setText("Elapsed: " + elapsed);
			tv_elapsed.setVisibility(View.VISIBLE);
		}

		// Keep refreshing the elapsed time every second while the job is running
		if(job != null && (job.isRegular() || job.isEstimate()) && job.getSubStatusID() == 4
				&& GC.getPrfBoolean("TIME_LOGGING_ENABLED", false))
			mHandler.postDelayed(mUpdateTimeTask, 1000);
	}

	@Override
	public void onResume() 
	{
		if(GC.TM_POPUP_OPENED_4D)
		{
			setJobData(job);
			GC.TM_POPUP_OPENED_4D = false;
		}

		ll_focus.requestFocus();
		
		super.onResume();
		// Same lazy guard as in the context-menu callbacks: any entry point that touches presenter
		// creates it first if it is still null.
		if (this.presenter == null) {
			SysLog.print("FragmentJobClient=> presenter is null. Initialize onResume.", false, true);
			initializePresenterAndGetJob();
		}
		updateMessage();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		mHandler.removeCallbacks(mUpdateTimeTask);
	}

	public void setJobSpecFuncVisible(boolean showPS, boolean showJobEditor, boolean isKBVis, boolean attachmentsVisible)
	{
		super.setJobSpecFuncVisible(showPS, showJobEditor, isKBVis, attachmentsVisible);
		boolean jobCustomerCFExists;

		// Any failure, including a database error, counts as "no custom fields", so the button is
		// hidden instead of the screen failing.
		try
		{
			String query = CustomField.getSelectByTypeSQL(0);
			jobCustomerCFExists = GC.getDBHelper().dbService().getEnitiesDB(query, CustomField.class, null).size() > 0;
		}
		catch (Exception arg2)
		{
			jobCustomerCFExists = false;
		}

		bt_cu_cf.setVisibility(this.GC.JobCustomerCustomFieldsVisibleNow && jobCustomerCFExists? View.VISIBLE : View.GONE);
		bt_cu_cf2.setVisibility(this.GC.JobCustomerCustomFieldsVisibleNow && jobCustomerCFExists? View.VISIBLE : View.GONE);

		boolean jobCustomerKBExists;

		try
		{
			// An exception here, including one from reading the job, counts as no attachments and
			// hides both customer buttons.
			String query = KBItem.getSelectByCustomerId(this.presenter.theJob.getCustomerID());
			jobCustomerKBExists = GC.getDBHelper().dbService().getEnitiesDB(query, KBItem.class, null).size() > 0;
		}
		catch (Exception arg3)
		{
			jobCustomerKBExists = false;
		}

		bt_cu_attachments.setVisibility(this.GC.IsBackendSB360() && jobCustomerKBExists? View.VISIBLE : View.GONE);
		bt_cu_attachments2.setVisibility(this.GC.IsBackendSB360() && jobCustomerKBExists? View.VISIBLE : View.GONE);

		boolean jobLocationCFExists;

		try
		{
			String query = CustomField.getSelectByTypeSQL(9);
			jobLocationCFExists = this.GC.getDBHelper().dbService().getEnitiesDB(query, CustomField.class, null).size() > 0;
		}
		catch (Exception arg4)
		{
			jobLocationCFExists = false;
		}

		bt_loc_cf.setVisibility(this.GC.JobLocationCFVisibleNow && jobLocationCFExists? View.VISIBLE : View.GONE);
		bt_loc_cf2.setVisibility(this.GC.JobLocationCFVisibleNow && jobLocationCFExists? View.VISIBLE : View.GONE);

		boolean jobLocationKBExists;

		try
		{
			String query = KBItem.getSelectByLocationId(presenter.theJob.getLocationId());
			jobLocationKBExists = GC.getDBHelper().dbService().getEnitiesDB(query, KBItem.class, null).size() > 0;
		}
		catch (Exception arg5)
		{
			jobLocationKBExists = false;
		}

		bt_job_location_attachments.setVisibility(this.GC.IsBackendSB360() && jobLocationKBExists? View.VISIBLE : View.GONE);
		bt_job_location_attachments2.setVisibility(this.GC.IsBackendSB360() && jobLocationKBExists? View.VISIBLE : View.GONE);
		// setJobEditable uses the same expression, because either newTaskBut or jobEditable can
		// change. Keep the two in step.
		bt_job_add_task.setVisibility(this.newTaskBut && this.jobEditable? View.VISIBLE: View.GONE);
		bt_job_forms.setVisibility(this.jobFormsBut ? View.VISIBLE: View.GONE);
		bt_cu_notes.setVisibility(this.GC.JobCustomerNotesVisibleNow ? View.VISIBLE : View.GONE);
		bt_loc_notes.setVisibility(this.GC.JobLocationNotesVisibleNow ? View.VISIBLE : View.GONE);
		bt_cu_notes2.setVisibility(this.GC.JobCustomerNotesVisibleNow ? View.VISIBLE : View.GONE);
		bt_loc_notes2.setVisibility(this.GC.JobLocationNotesVisibleNow ? View.VISIBLE : View.GONE);
		bt_kb.setVisibility(this.GC.JobKBVisibleNow && isKBVis ? View.VISIBLE : View.GONE);
		bt_attachments.setVisibility(attachmentsVisible ? View.VISIBLE : View.GONE);
	}

	public void setJobEditable(boolean isEnabled)
	{
		super.setJobEditable(isEnabled);
		bt_job_add_task.setVisibility(this.newTaskBut && this.jobEditable? View.VISIBLE: View.GONE);
		bt_email.setEnabled(this.jobEditable);
		bt_change_job_equipment.setEnabled(this.jobEditable);
		bt_change_duration.setVisibility(this.GC.AllowChangeJobDuration() && this.jobEditable?View.VISIBLE:View.GONE);
		bt_sales_reps.setVisibility(this.GC.DeviceSalesRepAssigned() ? View.VISIBLE: View.GONE);
		// Location capture shows only on SB360 and only while the job is editable.
		bt_job_client_location_capture.setVisibility((!this.GC.IsBackendSB360() || !isEnabled)?View.GONE:View.VISIBLE);
	}

	public void setTitleStatusArrows(Job job)
	{
		super.setTitleStatusArrows(job);
		String label1;
		String label2;
		label1 = (job == null ? "" : job.getSubStatusName());
		label2 = (job == null ? "" : job.getStatusNameDictionarized());

		try
		{
			// The neutral "None" is set first, so an exception further down still leaves a defined
			// label. The flags are checked in order, so Assigned wins if several are true.
			tv_job_status.setText("None");
			tv_job_status.setTextColor(getResources().getColor(R.color.grey_lighter));

			if(js_Assigned)
			{
				tv_job_status.setText("Assigned");
				tv_job_status.setTextColor(getResources().getColor(R.color.job_status_closed_assigned));
			}
			else if(js_inProgress)
			{
				tv_job_status.setText("In Progress");
				tv_job_status.setTextColor(getResources().getColor(R.color.job_status_in_progress));
			}
			else if(js_Suspended)
			{
				tv_job_status.setText("Suspended");
				tv_job_status.setTextColor(getResources().getColor(R.color.job_status_suspended));
			}
			else if(js_Closed)
			{
				tv_job_status.setText("Finished");
				tv_job_status.setTextColor(getResources().getColor(R.color.job_status_closed_assigned));
			}
			else
			{
				// SB360 shows the status name and falls back to the sub-status name when the
				// status is blank. Other backends join both with " / " only when both are
				// non-blank. Example: "Open" and "Waiting" give "Open / Waiting"; "" and "Waiting"
				// give "Waiting".
				if(GC.IsBackendSB360())
					label2 = StringHelper.isEmptyOrWhiteSpace(label2)? label1: label2;
				else
					label2 += (!StringUtilis.strIsEmptyOrWhiteSpace(label1) && !StringUtilis.strIsEmptyOrWhiteSpace(label2) ? " / " : "") + label1;

				tv_job_status.setText(label2);
				tv_job_status.setTextColor(getResources().getColor(R.color.grey_lighter));
			}
		}
		catch(Exception _ex)
		{
			SysLog.print("FragmentJobClient. setTitleStatusArrows failed: " + _ex.getMessage() + " " + CFUtils.printStackTrace(_ex));
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		if (this.presenter == null) {
			SysLog.print("FragmentJobClient=> presenter is null. Initialize onCreateContextMenu.", false, true);
			initializePresenterAndGetJob();
		}

		// The item IDs 111, 222 and 333 here, and 1, 2 and 3 below, are matched in
		// onContextItemSelected. Change both places together.
		if (v == bt_won_lost_estimate) {
			menu.add(0, 111, 0, "Won Estimate");
			menu.add(0, 222, 0, "Lost Estimate");
			menu.add(0, 333, 0, "Cancel");
		}
		else  if (v == bt_change_status)
		{
			String _t_str;
			menu.setHeaderTitle(getString(R.string.jobd_change_status));

			if(button1Visible)
			{
				// A label value outside the listed cases adds no item, so the menu can hold only
				// its header.
				switch(button1Label)
				{
					case 0:
						_t_str = getString(R.string.jobd_arrive);
						menu.add(0, 1, 0, _t_str);
						break;

					case 1:
						_t_str = getString(R.string.jobd_in_progress);
						menu.add(0, 1, 0, _t_str);
						break;

					case 2:
						_t_str = getString(R.string.jobd_resume);
						menu.add(0, 1, 0, _t_str);
						break;
				}
			}

			if(button2Visible)
			{
				switch(button2Label)
				{
					case 0:
						_t_str = getString(R.string.jobd_close);
						menu.add(0, 2, 0, _t_str);
						break;

					case 1:
						_t_str = getString(R.string.jobd_closed);
						menu.add(0, 2, 0, _t_str);
						break;
				}
			}

			if(button3Visible)
			{
				switch(button3Label)
				{
					case 0:
						_t_str = getString(R.string.jobd_suspend);
						menu.add(0, 3, 0, _t_str);
						break;

					case 1:
						_t_str = getString(R.string.jobd_suspended);
						menu.add(0, 3, 0, _t_str);
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		if (this.presenter == null) {
			SysLog.print("FragmentJobClient=> presenter is null. Initialize onContextItemSelected.", false, true);
			initializePresenterAndGetJob();
		}

		switch (item.getItemId()) {
			case 111:
				SysLog.print("JobClientScreen=> Estimate Won pressed.");
				// Won is deferred to the past-due dialog's callback unless the policy is 2. Lost
				// never goes through this check.
				if(_isCustomerPastDue && GC.getPastDuePolicy() != 2) {
					showPastDueDialog(new Runnable() {
						@Override
						public void run() {
							EstimateWonLostOptionSelected(true);
						}
					});
				}
				else
					EstimateWonLostOptionSelected(true);
				return true;
			case 222:
				SysLog.print("JobClientScreen=> Estimate Lost pressed.");
				EstimateWonLostOptionSelected(false);
				return true;
			case 333:
				SysLog.print("JobClientScreen=> Estimate Won/Lost Cancel pressed.");
				// Returning false leaves the selection unconsumed, so normal menu processing
				// continues.
				return false;
			// The item ID is passed straight through as the status button number.
			case 1:
				SysLog.print("JobClientScreen=> Status JobSubstatusDirection.ArriveResume pressed, Text = " + item.getTitle());
				this.presenter.onWantsStatusButton(1);
				return true;

			case 2:
				SysLog.print("JobClientScreen=> Status JobSubstatusDirection.FinishClose pressed, Text = " + item.getTitle());
				this.presenter.onWantsStatusButton(2);
				return true;

			case 3:
				SysLog.print("JobClientScreen=> Status JobSubstatusDirection.Suspend pressed, Text = " + item.getTitle());
				this.presenter.onWantsStatusButton(3);
				return true;
		}
		return false;
	}

	private AlertDialog _alertDialog;
	public void changeClientEmail(String _currentEmail)
	{

		EditTextDialog.Builder builder = new EditTextDialog.Builder(getActivity());

		builder.setTitle("Contact Email");
		builder.setInputHint(R.string.job_fragment_contact_email_edit_hint);
		builder.setInputType(2);
		// An empty entry is not saved.
		builder.setSaveEmptyText(false);
		builder.setInitialText(_currentEmail);
		builder.setPositiveButton(R.string.dlg_ok, new EditTextDialog.OnPositiveButtonClickListener()
		{
			@Override public void onClicked(String newEmail)
			{
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				// _alertDialog is assigned before show() below, so these listeners can reach it
				// once the dialog is clickable.
				imm.hideSoftInputFromWindow(_alertDialog.findViewById(android.R.id.content).getWindowToken(), 0);
				presenter.onClientEmailChange(newEmail);
			}
		});

		builder.setNeutralButton(R.string.Cancel,new Runnable(){ // Hide keyboard

			@Override public void run()
			{
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(_alertDialog.findViewById(android.R.id.content).getWindowToken(), 0);
			}

		});

		builder.setTextValidator(new EditTextDialog.TextValidator()
		{
			@Override
			public boolean isValid(String text)
			{
				// The email rule depends on the backend, SB360 or CEO.
				return StringHelper.isEmailAddress(text, GC.IsBackendSB360()? StateFragment.Backend.SB360 : StateFragment.Backend.CEO);
			}
		}, R.string.payment_receipt_dialog_email_validation_label);

		_alertDialog = builder.build();
		_alertDialog.show();
	}

	//region Time & Duration Picker
	private Integer mYear, mMonth, mDay, mHour, mMinute, mDurHour, mDurMinute;

	/**
	 * Each field falls back to the current date when the job has no start date. mMonth follows
	 * Calendar.MONTH and is zero-based.
	 */
	private void prepareLocalStartDateVars()
	{
		if(job.getStartDateTime() == null) mYear =  Calendar.getInstance().get(Calendar.YEAR); else mYear =  job.getStartDateTime().get(Calendar.YEAR);
		if(job.getStartDateTime() == null) mMonth =  Calendar.getInstance().get(Calendar.MONTH); else mMonth =  job.getStartDateTime().get(Calendar.MONTH);
		if(job.getStartDateTime() == null) mDay =  Calendar.getInstance().get(Calendar.DAY_OF_MONTH); else mDay =  job.getStartDateTime().get(Calendar.DAY_OF_MONTH);
	}

	private void prepareLocalStartTimeVars()
	{
		// The start time is split into hours and minutes, and leftover seconds are dropped.
		// Example: 30600 gives 8 h and (30600 - 28800) / 60 = 30 min.
		if(job.getStartTimeSeconds() == null) mHour =  Calendar.getInstance().get(Calendar.HOUR_OF_DAY); else mHour =  job.getStartTimeSeconds().intValue() / 3600;
		if(job.getStartTimeSeconds() == null) mMinute =  Calendar.getInstance().get(Calendar.MINUTE); else mMinute =  (job.getStartTimeSeconds().intValue() - (job.getStartTimeSeconds().intValue() / 3600) * 3600) / 60;
	}

	/**
	 * Unlike prepareLocalStartTimeVars, the hour and minute here come from getStartDateTime, not
	 * from the seconds value.
	 */
	private void prepareLocalStartVars()
	{
		if(job.getStartDateTime() == null) mYear =  Calendar.getInstance().get(Calendar.YEAR); else mYear =  job.getStartDateTime().get(Calendar.YEAR);
		if(job.getStartDateTime() == null) mMonth =  Calendar.getInstance().get(Calendar.MONTH); else mMonth =  job.getStartDateTime().get(Calendar.MONTH);
		if(job.getStartDateTime() == null) mDay =  Calendar.getInstance().get(Calendar.DAY_OF_MONTH); else mDay =  job.getStartDateTime().get(Calendar.DAY_OF_MONTH);
		if(job.getStartDateTime() == null) mHour =  Calendar.getInstance().get(Calendar.HOUR_OF_DAY); else mHour =  job.getStartDateTime().get(Calendar.HOUR_OF_DAY);
		if(job.getStartDateTime() == null) mMinute =  Calendar.getInstance().get(Calendar.MINUTE); else mMinute =  job.getStartDateTime().get(Calendar.MINUTE);
	}

	private void prepareLocatDurationVars()
	{
		// A negative duration becomes 0:00. Example: 5400 s gives 1 h and (5400 - 3600) / 60 = 30
		// min.
		if(job.getDuration() < 0) mDurHour = 0; else mDurHour =  job.getDuration() / 3600;
		if(job.getDuration() < 0) mDurMinute = 0; else mDurMinute =  (job.getDuration() - (mDurHour * 3600)) / 60;
	}

	private void updateDisplay()
	{
		// Call only after the prepare methods have filled these boxed Integer fields. Unboxing one
		// that is still null throws.
		job.setNewStartDate(mYear, mMonth, mDay);
		job.setNewStartTime(mHour, mMinute);
		setJobData(job);
	}

	private boolean isDurationInHours()
	{
		// Durations are in seconds, and one hour or more switches the display to hours.
		return job.getDuration() >= 3600;
	}

	private String getDurationNumber(boolean isLabelNeeded)
	{
		String hours = "";

		if(isDurationInHours())
		{
			// Exactly 3600 gives "1 Hour". Longer durations use "0.0#": 5400 gives "1.5 Hours",
			// 4500 gives "1.25 Hours", 7200 gives "2.0 Hours".
			if(job.getDuration() == 3600)
				hours += job.getDuration() / 3600 + (isLabelNeeded ? " Hour" : "");
			else
			{
				DecimalFormat df = new DecimalFormat("0.0#");
				hours += df.format(((double)job.getDuration()) / 3600) + (isLabelNeeded ? " Hours" : "");
			}


		}
		else if(job.getDuration() == 60)
			hours += job.getDuration() / 60 + (isLabelNeeded ? " Minute" : "");
		else
			hours += job.getDuration() / 60 + (isLabelNeeded ? " Minutes" : "");

		return hours;
	}
	//endregion
	
	@Override
	public void confirmCLCRefresh()
	{
		// getActivity() is null while the fragment is detached, so no dialog is built then.
		if(getActivity() == null)
			return;

		android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(getActivity());
		// The dialog cannot be cancelled by back or outside touch, so only Refresh or Cancel
		// closes it.
		alertDialogBuilder.setMessage(getString(R.string.str_confirm_clc_loading)).setCancelable(false)
				.setPositiveButton("Refresh", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog,int id)
					{
						// Focus is cleared before the refresh starts.
						getView().clearFocus();
						presenter.onConfirmedRefreshCLC();
					}
				}).setNegativeButton(getString(R.string.dlg_cancel), new android.content.DialogInterface.OnClickListener()
		{
			@Override public void onClick(DialogInterface dialogInterface, int i)
			{
				dialogInterface.cancel();
			}
		});
		android.app.AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}
	
	@Override
	public void showCLCProgress()
	{
		if(getActivity() == null)
			return;

		// Stored in a field so hideCLCProgress can dismiss it. The null check there allows hiding
		// before any show.
		dialogCLCRefresh = ProgressDialog.show(getActivity(), "", getString(R.string.str_wait_clc_loading), true);
	}

	@Override
	public void hideCLCProgress()
	{
		if(dialogCLCRefresh != null)
			dialogCLCRefresh.dismiss();
	}

	@Override
	public void showOffline()
	{
		if(getActivity() == null)
			return;

		android.app.AlertDialog alertDialog = new android.app.AlertDialog.Builder(getActivity()).create();
		alertDialog.setButton(getString(R.string.dlg_ok), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog,int id)
			{
				dialog.cancel();
			}
		});
		alertDialog.setMessage(getString(R.string.str_ps_refresh_offline));
		alertDialog.show();
	}
}
