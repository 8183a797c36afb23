package com.bradetia.ServiceBridge.client.screens;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import com.bradetia.IServiceBridge.data.entity.CustomField;
import com.bradetia.IServiceBridge.data.entity.Job;
import com.bradetia.IServiceBridge.data.entity.KBItem;
import com.bradetia.IServiceBridge.iview.IJobClientView;
import com.bradetia.IServiceBridge.presenter.JobClientPresenter;
import com.bradetia.IServiceBridge.presenter.JobPresenter;
import com.bradetia.ServiceBridge.estimatestatusschema.EstimateStatusSchemaHelper;

public class FragmentJobClient extends FragmentJob implements
		IJobClientView, SpinnerSelector.ISpinnerUser {

	JobClientPresenter presenter;
	Job job;
	Button bt_select_contact, bt_select_job_order_type,
			bt_select_job_marketingcode, bt_select_frequency,
			bt_select_duration, bt_select_job_jobtype2, bt_select_job_jobtype1,
			bt_select_job_category, bt_select_location, bt_select_job_store,
			bt_select_job_district, bt_select_job_sales_region,
			bt_select_startDate, bt_select_startTime, bt_cu_attachments2,
			bt_cu_notes2, bt_cu_cf2, bt_loc_notes2, bt_loc_cf2,
			bt_job_location_attachments2;
	Button bt_crjob_status_salesrep;
	Button bt_crjob_substatus_salesrep;
	Button bt_crjob_team_salesrep;
	Button bt_job_team_info;
	Button bt_job_team_salesrep;
	Button bt_job_status_salesrep;
	Button bt_job_substatus_salesrep;

	Button bt_save_new_job;
	Button bt_submit_new_job;
	Button bt_delete_new_job;
	Button bt_send_estimate;
	Button bt_won_lost_estimate;
	Button bt_edit_estimate;
	Button bt_submit_edit;

	ImageButton btn_select_job_starttime_clear;
	ImageButton btn_select_job_startdate_clear;

	LinearLayout ll_job_team_select_salesrep;
	EditText et_select_subject;
	Spinner sp_select_job_sales_rep;
	EditText et_select_jobtype1_desc, et_select_jobtype2_desc,
			et_select_spec_inst, et_select_addi_inst;
	View layout_select_customer;
	View layout_select_customer_arrow;
	TextView tv_select_job_date_title;
	TextView tv_select_job_time_title;
	TextView tv_select_job_equipment;

	/**
	 * Recomputes visibility and enabled state of the job action buttons. The edit-estimate
	 * button's visibility starts from its current state, so paths that never assign eeb_visible
	 * (no job, estimate edit mode, supervisor or represented lists) leave it as it was.
	 */
	private void refreshJobActionButtons() {
		boolean before = this.bt_edit_estimate.getVisibility()==View.VISIBLE;
		boolean eeb_visible = before;

		if (job == null) {
			bt_save_new_job.setEnabled(false);
			bt_submit_new_job.setVisibility(View.GONE);
			bt_delete_new_job.setVisibility(View.GONE);
			bt_send_estimate.setVisibility(View.GONE);
			bt_submit_edit.setEnabled(false);
			bt_edit_estimate.setEnabled(false);
			bt_won_lost_estimate.setEnabled(false);
		} else {
			// Won/lost and edit are allowed only for open estimates when the setting is on and
			// either a substatus is set (ID above zero) or the device has a sales rep.
			boolean wle = GC.WonLostEditEstimates()
					&& job.isOpenEstimate()
					&& (job.getSubStatusID() > 0 || GC.DeviceSalesRepAssigned());
			if (job.inEstimateEditMode) {
				// While editing a saved SB360 estimate, submit follows the status schema's edit
				// visibility instead of wle.
				if (job.isEstimate() && job.getJobID() > 0 && GC.IsBackendSB360()) {
					if (JobPresenter.FromSupervisorListCame(GC)) {
						bt_submit_edit
								.setEnabled(EstimateStatusSchemaHelper
										.getSupervisorEstimateEditButtonVisibility(job));
					} else {
						bt_submit_edit
								.setEnabled(EstimateStatusSchemaHelper
										.getRegularEstimateEditButtonVisibility(job));
					}
				} else {
					bt_submit_edit.setEnabled(wle);
				}
			} else {
				if (fromSupervisorList || fromSalesRepresentedList) {
					bt_submit_edit.setEnabled(job.hasChanged());
					bt_edit_estimate.setEnabled(wle);
					bt_won_lost_estimate.setEnabled(wle);
				} else {
					// Submit and delete stay hidden until the job has been saved once and while it
					// is not submitted; save is enabled only when something changed.
					bt_submit_new_job
							.setVisibility((job.isSubmited() || job.notSavedYet) ? View.GONE
									: View.VISIBLE);
					bt_save_new_job
							.setVisibility(job.isSubmited() ? View.GONE
									: View.VISIBLE);
					bt_save_new_job.setEnabled(job.hasChanged());
					bt_delete_new_job
							.setVisibility((job.isSubmited() || job.notSavedYet) ? View.GONE
									: View.VISIBLE);
					bt_send_estimate
							.setVisibility(job.isOpenEstimate()
									&& GC.DeviceSalesRepAssigned() ? View.VISIBLE
									: View.GONE);

					// Edit estimate is shown exactly when send estimate is hidden, so the two
					// never appear together.
					eeb_visible = !(job.isOpenEstimate() && GC
							.DeviceSalesRepAssigned());
					bt_edit_estimate.setEnabled(wle);

					bt_won_lost_estimate.setEnabled(wle);
				}
			}
		}
		// SB360 estimates take edit and won/lost button state from the status schema
		if (job != null && job.isEstimate()&& job.getJobID()>0 && GC.IsBackendSB360()) {
			if (JobPresenter.FromSupervisorListCame(GC)) {
				eeb_visible = EstimateStatusSchemaHelper
						.getSupervisorEstimateEditButtonVisibility(job);
			} else {
				eeb_visible = EstimateStatusSchemaHelper
						.getRegularEstimateEditButtonVisibility(job);
			}
			bt_edit_estimate.setVisibility(eeb_visible ? View.VISIBLE
					: View.GONE);
			bt_edit_estimate.setEnabled(eeb_visible);

			boolean eweb;
			if (JobPresenter.FromSupervisorListCame(GC)) {
				eweb = EstimateStatusSchemaHelper
						.getSupervisorEstimateWonLostButtonVisibility(job);
			} else {
				eweb = EstimateStatusSchemaHelper
						.getRegularEstimateWonLostButtonVisibility(job);
			}
			bt_won_lost_estimate.setVisibility(eweb ? View.VISIBLE : View.GONE);
			bt_won_lost_estimate.setEnabled(eweb);
		}
		// Applied last for every path, including the SB360 one, so eeb_visible is the final word
		// on visibility.
		bt_edit_estimate.setVisibility(eeb_visible ? View.VISIBLE : View.GONE);
	}

	private void refreshJobOrEstimateEditFields() {
		// Customer-level fields need a job opened from the new-job flow, not submitted, with a
		// negative schedule ID.
		boolean can_edit = job != null && !job.isSubmited()
				&& fromNewJobCame && job.getScheduleID()<0;
		// Schedule and detail fields also unlock in estimate edit mode, even when can_edit is
		// false.
		boolean otherwise = (job != null && !job.isSubmited()
				&& fromNewJobCame && job.getScheduleID()<0)
				|| job.inEstimateEditMode;

		boolean isBatchJob = job == null ? false : job.getBatchJobID()>0;
		// A batch job (batch ID above zero) keeps its customer fixed even when otherwise editable.
		layout_select_customer.setEnabled(can_edit && !isBatchJob);
		layout_select_customer_arrow.setVisibility((can_edit && !isBatchJob) ? View.VISIBLE
				: View.GONE);
		bt_select_location.setEnabled(can_edit && job.getCustomerID()!=0);
		bt_select_contact.setEnabled(can_edit && job.getCustomerID()!=0);
		bt_cu_notes2.setVisibility(job.getCustomerID() != 0
				&& GC.JobCustomerNotesVisibleNow ? View.VISIBLE : View.GONE);
		bt_loc_notes2.setVisibility(job.getLocationId() != 0
				&& GC.JobLocationNotesVisibleNow ? View.VISIBLE : View.GONE);

		boolean hasCustomerCFs = false;
		// Any failure in this lookup leaves the flag false, which hides the custom-fields button.
		try {
			// Type code 0 is the set checked for the customer button; the location button checks
			// type 9.
			if (GC.getDBHelper()
					.dbService()
					.getEnitiesDB(
							CustomField
									.getSelectByTypeSQL(0),
							CustomField.class, null).size() > 0) {
				hasCustomerCFs = true;
			}
		} catch (Exception e2) {
		}

		bt_cu_cf2.setVisibility(job.getCustomerID() != 0
				&& GC.JobCustomerCustomFieldsVisibleNow && hasCustomerCFs ? View.VISIBLE
				: View.GONE);

		boolean hasCustomerResources = false;
		try {
			if (GC.getDBHelper()
					.dbService()
					.getEnitiesDB(
							KBItem.getSelectByCustomerId(presenter.theJob
									.getCustomerID()), KBItem.class, null).size() > 0) {
				hasCustomerResources = true;
			}
		} catch (Exception e1) {
		}

		// Attachment buttons appear only on the SB360 backend and only when matching resources
		// exist locally.
		bt_cu_attachments2.setVisibility(job.getCustomerID() != 0
				&& GC.IsBackendSB360() && hasCustomerResources ? View.VISIBLE : View.GONE);

		boolean hasLocationCFs = false;
		try {
			if (GC.getDBHelper()
					.dbService()
					.getEnitiesDB(
							CustomField
									.getSelectByTypeSQL(9),
							CustomField.class, null).size() > 0) {
				hasLocationCFs = true;
			}
		} catch (Exception e) {
		}

		bt_loc_cf2.setVisibility(job.getLocationId() != 0
				&& GC.JobLocationCFVisibleNow && hasLocationCFs ? View.VISIBLE
				: View.GONE);

		boolean hasLocationResources = false;
		try {
			if (GC.getDBHelper()
					.dbService()
					.getEnitiesDB(
							KBItem.getSelectByLocationId(presenter.theJob
									.getLocationId()), KBItem.class, null).size() > 0) {
				hasLocationResources = true;
			}
		} catch (Exception e) {
		}

		bt_job_location_attachments2.setVisibility(job.getLocationId() != 0
				&& GC.IsBackendSB360() && hasLocationResources ? View.VISIBLE : View.GONE);

		bt_select_startDate.setEnabled(otherwise);
		bt_select_startTime.setEnabled(otherwise);
		btn_select_job_startdate_clear.setEnabled(otherwise);
		btn_select_job_starttime_clear.setEnabled(otherwise);
		bt_select_duration.setEnabled(otherwise);
		et_select_subject.setEnabled(otherwise);

		bt_crjob_team_salesrep.setEnabled(otherwise);
		// Status and substatus are never editable here; only the team can be picked.
		bt_crjob_status_salesrep.setEnabled(false);
		bt_crjob_substatus_salesrep.setEnabled(false);

		bt_select_job_category.setEnabled(can_edit);
		bt_select_job_marketingcode.setEnabled(can_edit);
		tv_select_job_equipment.setEnabled(can_edit);
		sp_select_job_sales_rep.setEnabled(can_edit);

		bt_select_frequency.setEnabled(otherwise);
		bt_select_job_order_type.setEnabled(otherwise);

		bt_select_job_district.setEnabled(otherwise);
		bt_select_job_sales_region.setEnabled(otherwise);
		bt_select_job_store.setEnabled(otherwise);
		bt_select_job_jobtype1.setEnabled(otherwise);
		bt_select_job_jobtype2.setEnabled(otherwise);
		et_select_jobtype1_desc.setEnabled(otherwise);
		et_select_jobtype2_desc.setEnabled(otherwise);
		et_select_spec_inst.setEnabled(otherwise);
		et_select_addi_inst.setEnabled(otherwise);
		// For submitted PBT jobs, the date and time headers are relabeled as start values.
		if (GC.IsBackendPBT() && job.isSubmited()) {
			tv_select_job_date_title.setText("Start Date:");
			tv_select_job_time_title.setText("Start Time:");
		}

		boolean allowToChange = canChangeSalesRepFields();

		// When sales-rep changes are allowed, the team selector replaces the info button;
		// otherwise the info button is enabled only if a team is assigned.
		if (allowToChange) {
			bt_job_team_info.setVisibility(View.GONE);
			ll_job_team_select_salesrep.setVisibility(View.VISIBLE);
		} else {
			bt_job_team_info.setEnabled(job.IsTeamAssigned);
			bt_job_team_info.setVisibility(View.VISIBLE);	
			ll_job_team_select_salesrep.setVisibility(View.GONE);
		}

		// SalesRep team/status/substatus enabled state
		bt_job_team_salesrep.setEnabled(allowToChange);
		bt_job_status_salesrep.setEnabled(false);
		bt_job_substatus_salesrep.setEnabled(false);
	}

	/**
	 * Allowed when the setting is on and the job is pending with no team, or its status is 2 and
	 * was 4 before the change.
	 */
	private boolean canChangeSalesRepFields() {
		boolean allowToChange = GC.AllowAssignTeamsSalesRep()
					&& job != null
					&& ((job.isPending() && !job.IsTeamAssigned
					) || (job.getStatusID() == 2L && job
					.getStatusIdBeforeChange() == 4L));
		return allowToChange;
	}

}
