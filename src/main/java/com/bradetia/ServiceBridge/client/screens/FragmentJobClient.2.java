package com.bradetia.ServiceBridge.client.screens;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import com.bradetia.IServiceBridge.data.entity.CeoNoteCodes;
import com.bradetia.IServiceBridge.data.entity.Job;
import com.bradetia.IServiceBridge.data.entity.Upload;
import com.bradetia.IServiceBridge.data.object.JobsWSParam;
import com.bradetia.IServiceBridge.iview.IJobClientView;
import com.bradetia.IServiceBridge.presenter.JobClientPresenter;
import com.bradetia.ServiceBridge.R;
import com.bradetia.ServiceBridge.client.AppGlobal;
import com.bradetia.ServiceBridge.client.CFUtils;
import com.bradetia.sb.ui.dialog.EditTextDialog;
import java.util.Vector;

public class FragmentJobClient extends FragmentJob implements IJobClientView, SpinnerSelector.ISpinnerUser {

	Job job;
	JobClientPresenter presenter;
	Vector<CeoNoteCodes> activeReasonList; // reasons looked up to pick the rank

	// new job
	SpinnerSelector jobtype1Selector, jobtype2Selector;

	SpinnerSelector salesRegionSelectorNew, districtSelectorNew,
			storeSelectorNew, substatusSelectorSupervisor, rankSelector;

	EditText et_select_jobtype1_desc, et_select_jobtype2_desc;
	private AlertDialog _estimateWonMessageDialogMessage;
	private ProgressDialog _jobCopyProgress;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Not cancelable, so the user cannot dismiss the copy progress while it runs.
		_jobCopyProgress = new ProgressDialog(getActivity());
		_jobCopyProgress.setMessage("Copying job");
		_jobCopyProgress.setIndeterminate(true);
		_jobCopyProgress.setCancelable(false);

		_estimateWonMessageDialogMessage = new AlertDialog.Builder(
				getActivity()).setMessage(
				R.string.schedule_estimate_work_order_offline_win_message)
				.setPositiveButton("ok", null).create();
		initializePresenter();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);

		thisFragmentView = theInflater.inflate(R.layout.job_client,
				theContainer, false);

		// With no view the fragment closes itself rather than showing an empty screen.
		if (thisFragmentView == null) {
			this.closeSelf();
			return null;
		}

		initAndSetUI();

		return thisFragmentView;
	}

	/**
	 * Each selector reports its kind through typer, so one branch below handles each kind. A
	 * reason match returns early, and so does the cancelled-substatus dialog.
	 */
	@Override
	public void onSelected(final long id, final String title, int typer) {
		// The new sales rep is set on the in-memory job at once, while the SQL update and the
		// upload are queued for the DB thread. Picking the current rep again does nothing.
		if (typer == 29 && id != job.getSalesRepId()) {
			job.setSalesRepId(id);
			GC.getAppController().postDBRunnable(new Runnable() {
				@Override
				public void run() {
					try {
						GC.getDBHelper()
								.dbService()
								.executePlainSQL(
										job.getUpdateSalesRepSQL(id));
						String serviceName = JobsWSParam
								.postUpdateJob4Supervisor(job, false, true);
						Upload uploadJob = new Upload(serviceName, 1, "",
								job.getJobID(), 123,
								0L, job.getJobID(),
								-1L,
								-1L);
						GC.getDBHelper().executeUpload(uploadJob);
					} catch (Exception ex) {
						ex.printStackTrace();
					}

				}
			});
		}

		if (typer == 1) {
			// A reason whose id matches sets the rank selector and ends the call. With no match,
			// nothing changes.
			for (int i = 0; i < activeReasonList.size(); i++) {
				CeoNoteCodes reason = activeReasonList.elementAt(i);
				if (reason.getID() == id) {
					rankSelector.compile(reason.getRank());
					return;
				}
			}
		}

		if (typer == 3) {
			if (GC.IsBackendSB360()
					&& GC.isLostCancelReasonRequired()
					&& title.toLowerCase().equals("cancelled")) {
				// The spinner goes back to the current substatus. The job changes only after a
				// reason is saved, so cancelling the dialog leaves it as it was.
				substatusSelectorSupervisor.compile(job.getSubStatusName());

				EditTextDialog.Builder editTextDialogBuilder = new EditTextDialog.Builder(
						getActivity());

				editTextDialogBuilder.setTitle("Reason");

				editTextDialogBuilder.setPositiveButton(R.string.str_save,
						new EditTextDialog.OnPositiveButtonClickListener() {
							@Override
							public void onClicked(String cancelReason) {
								CFUtils.hideKeyboard(getActivity());
								job._cancelattionReason = cancelReason;

								// The backup is taken before the setters run, so it holds the
								// substatus from before this pick.
								job.backupEditableSupervisorFields();
								long oldSubStatusID = job.getSubStatusID();
								job.setSubStatusID(id);
								job.setSubStatusName(title);

								if (job.isSubstatusChanged()) {
									job.hasChanged(true, fromSupervisorList,
											fromSalesRepresentedList,
											"SubstatusChanged");
									controlJobViewsAndBars();
								}

								// Only a real change is submitted, so picking the same substatus
								// again sends nothing.
								if (oldSubStatusID != id) { // submit job when
															// saving
															// substatus
									presenter.onConfirmedSubmitJob(true, false);
								}
							}
						});

				editTextDialogBuilder.setNegativeButton(R.string.dlg_cancel,
						null);

				// An empty reason cannot be saved.
				editTextDialogBuilder.setSaveEmptyText(false);

				EditTextDialog dialog = editTextDialogBuilder.build();

				dialog.show();

				return;
			} else {
				if (job != null && fromSupervisorList) {
					job.backupEditableSupervisorFields();
					long oldSubStatusID = job.getSubStatusID();
					job.setSubStatusID(id);
					job.setSubStatusName(title);

					if (job.isSubstatusChanged()) {
						job.hasChanged(true, fromSupervisorList,
								fromSalesRepresentedList, "SubstatusChanged");
						controlJobViewsAndBars();
					}

					if (oldSubStatusID != id) { // submit job when saving
												// substatus
						presenter.onConfirmedSubmitJob(true, false);
					}
				}
			}
		}

		if (typer == 20 && job != null
				&& fromSalesRepresentedList) {
			job.backupEditableSalesRepFields();
			job.setTeamId(id);
			job.setTeamName(title);
			// A team id above 0 means assigned: status 2 "Active Job", substatus 1 "Assigned".
			// Otherwise the backed-up status and substatus come back.
			if (job.getTeamId() > 0) {
				job.setStatusID(2L);
				job.setStatusName("Active Job");
				job.setSubStatusID(1L);
				job.setSubStatusName("Assigned");
			} else
				job.restoreEditableSalesRepStatusSubstatus();

			compileJobStatusSelector(true, job.getStatusID());
			compileJobSubstatusSelector(true, job.getSubStatusID(),
					job.getSubStatusName());

			if (job.isTeamChanged()) {
				job.hasChanged(true, fromSupervisorList,
						fromSalesRepresentedList, "TeamChanged");
				controlJobViewsAndBars();
			}
		}

		// new job
		if (typer == 23 && job != null
				&& fromNewJobCame) { // team id
			// The change is flagged before setTeamId, so the check compares against the old team.
			if (job.getTeamId() != id) {
				job.hasChanged(true, false, false, "SP_TEAM_SALESREP_NEWJOB");
			}
			job.setTeamId(id);

			// With no team, a new job is Pending: status 4, substatus 0 with an empty name.
			if (job.getTeamId() > 0) {
				job.setStatusID(2L);
				job.setStatusName("Active Job");
				job.setSubStatusID(1L);
				job.setSubStatusName("Assigned");
			} else {
				job.setStatusID(4L);
				job.setStatusName("Pending Job");
				job.setSubStatusID(0);
				job.setSubStatusName("");
			}

			compileJobStatusSelectorNewJob(job.getStatusID());
			compileJobSubstatusSelectorNewJob(job.getSubStatusID());
		}

		if (typer == 4 && job != null
				&& fromNewJobCame) {
			if (job.getMarketingCodeId() != id) {
				job.hasChanged(true, false, false, "SP_CAMPAIGN_NEW");
			}

			job.setMarketingCodeId(id);
			job.setCampaing(title);
		}

		if (typer == 28 && job != null
				&& fromNewJobCame) { // sales rep id
			if (job.getSalesRepId() != id) {
				job.hasChanged(true, false, false, "SP_SALES_REP_JOB");
			}
			job.setSalesRepId(id);
		}
		if (typer == 8 && job != null
				&& fromNewJobCame) { // order type
			job.setOrderType(title.trim());
			job.hasChanged(true, false, false, "SP_ORDER_TYPE_NEW");

			// Job types depend on the order type, so both are cleared. The selectors are then
			// rebuilt for the new order type with nothing chosen.
			job.setJobType1Id(0);
			job.setJobType1SKU("");
			job.setJobType1Description("");
			et_select_jobtype1_desc.setText("");

			job.setJobType2Id(0);
			job.setJobType2SKU("");
			job.setJobType2Description("");
			et_select_jobtype2_desc.setText("");

			refreshJobActionButtons();
			initJobTypeSelectors(job.getOrderType(), 0, 0);
			presenter.formPBTCustomFields();
		}
		if (typer == 12 && job != null
				&& fromNewJobCame) {
			job.setJobType1Id(id);
			job.setJobType1SKU(jobtype1Selector.getSelectedStringId());
			job.setJobType1Description(jobtype1Selector.getSelectedTitle2());
			et_select_jobtype1_desc.setText(job.getJobType1Description());
			job.hasChanged(true, false, false, "SP_JOBTYPE1");
			refreshJobActionButtons();
			presenter.formPBTCustomFields();
		}
		if (typer == 13 && job != null
				&& fromNewJobCame) {
			job.setJobType2Id(id);
			job.setJobType2SKU(jobtype2Selector.getSelectedStringId());
			job.setJobType2Description(jobtype2Selector.getSelectedTitle2());
			et_select_jobtype2_desc.setText(job.getJobType2Description());
			job.hasChanged(true, false, false, "SP_JOBTYPE2");
			refreshJobActionButtons();
			presenter.formPBTCustomFields();
		}
		if ((typer == 9
				|| typer == 10 || typer == 11)
				&& job != null && fromNewJobCame) {
			// A change to district, region or store recompiles the other two location selectors
			// with the chosen id.
			if (typer == 9) {
				presenter.onDistrictChange(id, title);
				job.hasChanged(true, false, false, "SP_DISTRICT_NEW");

				if (salesRegionSelectorNew != null)
					salesRegionSelectorNew.compile(id);

				if (storeSelectorNew != null)
					storeSelectorNew.compile(id);
			}
			if (typer == 10) {
				presenter.onRegionChange(id, title);
				job.hasChanged(true, false, false, "SP_SALES_REGION_NEW");

				if (districtSelectorNew != null)
					districtSelectorNew.compile(id);

				if (storeSelectorNew != null)
					storeSelectorNew.compile(id);
			}
			if (typer == 11) {
				presenter.onStoreChange(id, title);
				job.hasChanged(true, false, false, "SP_STORE_NEW");

				if (districtSelectorNew != null)
					districtSelectorNew.compile(id);

				if (salesRegionSelectorNew != null)
					salesRegionSelectorNew.compile(id);
			}
			refreshJobActionButtons();

		}

		if (typer == 26
				&& id != job.getProfileId()) // profile id
		{
			job.setProfileId(id);
			job.hasChanged(true, false, false, "companyProfile");
			// A new profile reloads the whole form from the job.
			setJobData(job);
		}

		if (typer == 27) {
			// Name and id are set, then saved at once, without marking the job changed.
			job.setSubStatusName(title);
			job.setSubStatusID(id);
			presenter.saveJobSubStatus();
		}
	}

	private void onFrequencySelect() {
		// JOB: open recurrence settings
		FragmentJobFrequency f = new FragmentJobFrequency();
		AppGlobal.getInstance().showDetailFragment(f);
		AppGlobal.getInstance().setFragmentJob(null);
		AppGlobal.getInstance().setDetailBarState(1100);
	}

}
