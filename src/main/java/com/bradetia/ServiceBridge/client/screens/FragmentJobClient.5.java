package com.bradetia.ServiceBridge.client.screens;

import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.bradetia.IServiceBridge.data.entity.Job;
import com.bradetia.IServiceBridge.data.entity.JobType;
import com.bradetia.IServiceBridge.data.object.EnumSB;
import com.bradetia.IServiceBridge.iview.IJobClientView;
import com.bradetia.IServiceBridge.presenter.JobClientPresenter;
import com.bradetia.IServiceBridge.presenter.JobPresenter;
import com.bradetia.IServiceBridge.utils.StringUtilis;
import com.bradetia.ServiceBridge.R;
import com.bradetia.ServiceBridge.client.AppGlobal;
import com.bradetia.ServiceBridge.estimatestatusschema.EstimateStatusSchemaHelper;
import java.util.Vector;

/**
 * Client job screen, showing an existing job or estimate and the create/edit form, adjusted per
 * backend.
 */
public class FragmentJobClient extends FragmentJob implements IJobClientView, SpinnerSelector.ISpinnerUser {

	@Override
	public void resetUI(){
		super.resetUI();
		/*
		 *  Job Summary - ll_job_summary
		 */
		tv_job_status.setText("None");

		/*
		 *  Job Client & Service Location
		 */
		tv_clientname_full.setText("");
		tv_customer_subtype.setText("");
		ll_customer_subtype.setVisibility(View.GONE);
		tv_location_name.setText("");
		tv_address_full.setText("");
		tv_contact_name.setText("");
		
		{
			tv_cphone.setText("");
			tv_phone.setText("");

			tv_cphone2.setText("");
			tv_phone2.setText("");

			tv_cphone3.setText("");
			tv_phone3.setText("");

			tv_cphone4.setText("");
			tv_phone4.setText("");
		}

		/*
		 *  Job Details
		 */
		tv_summary.setText("");
		tv_category.setText("<None>");

		ll_project.setVisibility(View.GONE);		
		tv_campaing.setText("");
		ll_campaign.setVisibility(View.GONE);
		tv_equipment.setText("<None>");
		tv_servcon.setText(""); 
		ll_servcon.setVisibility(View.GONE);

		tv_editor.setText("");
		ll_editor.setVisibility(View.GONE);

		/*
		 *  Job Summary - ll_job_substatus
		 */
		tv_job_time.setText("");
		tv_job_duration.setText("");

		/*
		 *  Job info - customer paymethod
		 */
		ll_customer_paymethod.setVisibility(View.GONE);
		tv_customer_paymethod.setText("");
				
		tv_mapCode.setText("");
		ll_mapCode.setVisibility(View.GONE);		
		tv_access.setText("");
		ll_access.setVisibility(View.GONE);		
		ll_mapcode_access.setVisibility(View.GONE);
		
		tv_email.setText("");
		tv_elapsed.setText("");
		tv_elapsed.setVisibility(View.GONE);
		// Stops any pending elapsed-time refresh so it cannot rewrite the cleared label.
		mHandler.removeCallbacks(mUpdateTimeTask);
		
		/******** PBT *******/		
		tv_job_ordertype.setText("");
		tv_jobtype1.setText("");
		tv_jobtype2.setText("");

		/******** CRIV *******/
		text_job_customer.setText("Select...");
		bt_select_location.setText("Select...");
		bt_select_contact.setText("Select...");
		
		// These two conditions never both hold, so exactly one pair of labels is set. SB360 with
		// any-time jobs allows a job with no date or time.
		if (!GC.IsBackendSB360() || (GC.IsBackendSB360() && !GC.allowAnyTimeJobs())){
			bt_select_startDate.setText("Select...");
			bt_select_startTime.setText("Select...");
		}
		if (GC.IsBackendSB360() && GC.allowAnyTimeJobs()){
			bt_select_startDate.setText("No Date");
			bt_select_startTime.setText("No Time");
		}
		bt_select_duration.setText("Select...");
		et_select_subject.setText("");
		bt_select_job_category.setText("<None>");
		initMarketingCodeSelector(1, 0, 0);
		tv_select_job_equipment.setText("<None>");
		bt_select_frequency.setText(EnumSB.CeoReccurTypeToString(-1));
		
		/******** PBT *******/
		if (GC.IsBackendPBT()){
			et_select_jobtype1_desc.setText("");
			et_select_jobtype2_desc.setText("");
			
			// PBT-only selectors reset with empty values; the job type rows stay hidden while the
			// job has no order type.
			initOrderTypeSelector("");
			initServiceLocationSelectors("","","");
			initJobTypeSelectors("", 0, 0);
			
			et_select_spec_inst.setText("");
			et_select_addi_inst.setText("");
		}

		// Moves focus to ll_focus so no cleared edit field keeps it.
		ll_focus.requestFocus();
	}

	Job job;

	@Override
    public void initializePresenter()
    {
        // The same presenter instance is handed to the base class.
        presenter = new JobClientPresenter(this, AppGlobal.getInstance().GC);
        super.setPresenter(presenter);
    }
	JobClientPresenter presenter;
	
	LinearLayout ll_job_summary;
	LinearLayout  ll_crjob_salesrep_edit;
	Button bt_print_preview_doc;
	
	LinearLayout ll_ordinary_job_view; 
	LinearLayout ll_create_job_view;
		 
	LinearLayout ll_crjob_bar;
	LinearLayout ll_ee_bar;
	LinearLayout ll_submit_bar;

	LinearLayout ll_crjob_frequency;

	LinearLayout ll_crjob_jobtype1;
	LinearLayout ll_crjob_jobtype1_desc;
	LinearLayout ll_crjob_jobtype2;
	LinearLayout ll_crjob_jobtype2_desc;

	Button bt_select_job_jobtype1;
	EditText et_select_jobtype1_desc;
	Button bt_select_job_jobtype2;
	EditText et_select_jobtype2_desc;

	/**
	 * Holds the last job types loaded for the PBT selectors, or null until the first load.
	 */
	private Vector<JobType> localJobTypeCache = null;
	private Handler mHandler = new Handler();
	// Periodically refreshes the elapsed time label
	private Runnable mUpdateTimeTask = new Runnable() {
		@Override
		public void run() {
			timeElapsed();
		}
	};

	SpinnerSelector jobtype1Selector,	jobtype2Selector;

	private void initJobTypeSelectors(final String orderType, final long jobtypeId1, final long jobtypeId2)
	{
		// Visibility depends on the job's own order type, not on the orderType argument, which
		// only picks the job types to load.
		if (!GC.IsBackendPBT() || job == null	|| 
			StringUtilis.strIsEmptyOrWhiteSpace(job.getOrderType()))
		{
			ll_crjob_jobtype1.setVisibility(View.GONE);
			ll_crjob_jobtype1_desc.setVisibility(View.GONE);
			ll_crjob_jobtype2.setVisibility(View.GONE);
			ll_crjob_jobtype2_desc.setVisibility(View.GONE);

			return;
		}
		ll_crjob_jobtype1.setVisibility(View.VISIBLE);
		ll_crjob_jobtype1_desc.setVisibility(View.VISIBLE);
		ll_crjob_jobtype2.setVisibility(View.VISIBLE);
		ll_crjob_jobtype2_desc.setVisibility(View.VISIBLE);

		// Job types are loaded on the DB thread, the selectors are filled on the main thread
		GC.getAppController().postDBRunnable(new Runnable()
		{
			public void run() {
				String orderType_ = orderType;
				// A blank order type is queried as "----".
				if(StringUtilis.strIsEmptyOrWhiteSpace(orderType))
					orderType_ = "----";

				// Written on the DB thread and read on the main thread below; each call replaces
				// the list.
				localJobTypeCache = GC.getDBHelper().getJobTypesFromDB(orderType_);

				GC.getAppController().postMainRunnable(new Runnable()
				{
					public void run() {
						// Each selector gets its own list built from the same cache.
						Vector<SpinnerSelector.SpinnerDataSource> itemList1 = new Vector<SpinnerSelector.SpinnerDataSource>();
						Vector<SpinnerSelector.SpinnerDataSource> itemList2 = new Vector<SpinnerSelector.SpinnerDataSource>();

						// Both lists start with a "<None>" entry of id 0, ahead of the loaded job
						// types.
						itemList1.add(new SpinnerSelector.SpinnerDataSource(0,"<None>"));
						itemList2.add(new SpinnerSelector.SpinnerDataSource(0,"<None>"));

						for(JobType j : localJobTypeCache)	{
							itemList1.add(new SpinnerSelector.SpinnerDataSource(j.getInternalJobTypeId(), j.getSKU(), j.getTypeSKU(), j.getJobDesc()));
							itemList2.add(new SpinnerSelector.SpinnerDataSource(j.getInternalJobTypeId(), j.getSKU(), j.getTypeSKU(), j.getJobDesc()));
						}

						// Selectors are built once and reused through reinit on later calls; 12
						// and 13 keep the two apart for the same listener.
						if (jobtype1Selector == null) 
							jobtype1Selector = new SpinnerSelector(bt_select_job_jobtype1, itemList1, thiss(), 12, "Job Type 1");
						else
							jobtype1Selector.reinit(bt_select_job_jobtype1, itemList1, thiss(), 12);
						jobtype1Selector.compile(jobtypeId1);

						if (jobtype2Selector == null) 
							jobtype2Selector = new SpinnerSelector(bt_select_job_jobtype2, itemList2, thiss(), 13, "Job Type 2");
						else
							jobtype2Selector.reinit(bt_select_job_jobtype2, itemList2, thiss(), 13);
						jobtype2Selector.compile(jobtypeId2);
					}
				});
			}
		});	
	}

	TextView	text_job_customer;

	TextView 	tv_job_status,
				tv_clientname_full,
				tv_customer_subtype,
				tv_location_name,
				tv_address_full,
				tv_contact_name,
				tv_cphone, tv_phone,
				tv_cphone2, tv_phone2,
				tv_cphone3, tv_phone3,
				tv_cphone4, tv_phone4,
				tv_summary, 
				tv_category,
				tv_campaing,
				tv_equipment,
				tv_servcon,
				tv_elapsed, 		
				tv_editor, 	
				tv_job_duration, 	
				tv_mapCode,
				tv_access,
				tv_email,
				tv_customer_paymethod, tv_job_time;

	LinearLayout ll_mapCode, ll_access, ll_customer_subtype, ll_project, ll_servcon, ll_editor, ll_campaign, ll_customer_paymethod;

	EditText et_select_subject;
	LinearLayout ll_crjob_district, ll_crjob_campaign;	

	LinearLayout ll_crjob_spec_inst;
	LinearLayout ll_crjob_addi_inst;
	EditText et_select_spec_inst, et_select_addi_inst;

	LinearLayout ll_crjob_summary;
	LinearLayout ll_crjob_duration;
	LinearLayout ll_crjob_order_type;	
	LinearLayout ll_crjob_sales_region;
	LinearLayout ll_crjob_store;

	Button bt_select_job_category,
			bt_select_startDate, 
			bt_select_startTime, 
			bt_select_duration, 
			bt_select_location,
			bt_select_contact;

	LinearLayout 
			ll_crjob_equipment,
			ll_job_equipment;


	Button bt_preview_estimate;


	TextView tv_job_client_spec_inst, tv_job_client_addi_inst;
	TextView tv_job_ordertype, tv_jobtype1, tv_jobtype2, tv_select_job_equipment;

	Button bt_select_frequency;
	LinearLayout 
		ll_focus,

		ll_job_duration,
		ll_job_substatus,		
		ll_job_client_spec_inst,	ll_job_client_addi_inst,
		ll_job_ordertype,			
		ll_job_jobtype1,
		ll_job_jobtype2,
		ll_job_supervisor_edit,		ll_job_salesrep_edit,
		ll_estimate_salesrep_edit,
		ll_mapcode_access;

	View 
		supervisor_job_sales_rep;

	/**
	 * Sets which views and bars show for the current mode: new job, estimate edit, sales-rep list
	 * or ordinary view. job must be set first, since several lines read it without a null check.
	 */
	private void controlJobViewsAndBars()
	{
		ll_job_summary.setVisibility(!GC.IsBackendPBT() ? View.VISIBLE : View.GONE);
		
		// Only for a new job, not a new estimate, when team sales rep assignment is allowed and
		// this device has a sales rep.
		ll_crjob_salesrep_edit.setVisibility(
			fromNewJobCame && 
			!isNewEstimate && 
			GC.AllowAssignTeamsSalesRep() && 
			GC.DeviceSalesRepAssigned() ? 
			View.VISIBLE : View.GONE);
		
		if (fromNewJobCame)	{
			bt_preview_estimate.setVisibility(View.GONE);
			ll_ordinary_job_view.setVisibility(View.GONE);	
			ll_create_job_view.setVisibility(View.VISIBLE);
			ll_crjob_bar.setVisibility(View.VISIBLE);
			ll_ee_bar.setVisibility(View.GONE);
			ll_submit_bar.setVisibility(View.GONE);
		}
		else {
			ll_job_supervisor_edit.setVisibility(fromSupervisorList? View.VISIBLE : View.GONE);
			ll_job_salesrep_edit.setVisibility(fromSalesRepresentedList? View.VISIBLE : View.GONE);			

			// Substatus is shown only for the device's own jobs, not for supervisor or sales-rep
			// lists.
			ll_job_substatus.setVisibility(!fromSupervisorList&& !fromSalesRepresentedList && !GC.DeviceSalesRepAssigned() ?	View.VISIBLE : View.GONE);
			ll_job_duration.setVisibility(!fromSupervisorList && !GC.IsBackendPBT() ?					View.VISIBLE : View.GONE);

			supervisor_job_sales_rep.setVisibility(GC.advancedCommissionsModuleEnabled() ? View.VISIBLE : View.GONE);
			if (fromSupervisorList)	{
				if (GC.IsBackendPBT())
					ll_job_ordertype.setBackgroundResource(R.drawable.container4);	
				else
					ll_job_summary.setBackgroundResource(R.drawable.container4);
			}
			
			else if(GC.IsBackendPBT()){
				ll_job_ordertype.setBackgroundResource(R.drawable.container3notop);
			}
			else {
				// An estimate on a device with its own sales rep shows only the estimate sales-rep
				// editor, so this must run after the summary, duration and substatus rows are set
				// above, to hide them again.
				if(!fromSalesRepresentedList && GC.DeviceSalesRepAssigned() && job.isEstimate()){
					ll_estimate_salesrep_edit.setVisibility(View.VISIBLE);

					ll_job_summary.setVisibility(View.GONE);
					ll_job_duration.setVisibility(View.GONE);
					ll_job_substatus.setVisibility(View.GONE);
				} else 
					ll_job_summary.setBackgroundResource(R.drawable.container3notop);
			}
			
			if (!fromSalesRepresentedList && !GC.DeviceSalesRepAssigned())
				ll_job_duration.setBackgroundResource(R.drawable.container3notop);
			else 
				ll_job_duration.setBackgroundResource(R.drawable.container4);
			
			// Only regular jobs created from an estimate offer the estimate preview.
			bt_preview_estimate.setVisibility(
					job.isRegular() && !StringUtilis.strIsEmptyOrWhiteSpace(job.getParentEstimateDocGuid()) ? View.VISIBLE : View.GONE);

			if (job != null && job.inEstimateEditMode == true){
				ll_ordinary_job_view.setVisibility(View.GONE);
				ll_create_job_view.setVisibility(View.VISIBLE);
				ll_crjob_bar.setVisibility(View.GONE);
				ll_ee_bar.setVisibility(View.GONE);
				ll_submit_bar.setVisibility(View.VISIBLE);
			}
			else if (job != null && fromSalesRepresentedList){
				ll_ordinary_job_view.setVisibility(View.VISIBLE);
				ll_create_job_view.setVisibility(View.GONE);
				ll_crjob_bar.setVisibility(View.GONE);
				ll_ee_bar.setVisibility(View.GONE);
				ll_submit_bar.setVisibility(job.hasChanged() ? 
						View.VISIBLE : View.GONE);
			} else {
				ll_ordinary_job_view.setVisibility(View.VISIBLE);
				ll_create_job_view.setVisibility(View.GONE);
				ll_crjob_bar.setVisibility(View.GONE);
				ll_ee_bar.setVisibility(job.isEstimate() && 
						GC.WonLostEditEstimates() && !job.IsHistory ? View.VISIBLE : View.GONE);
				
				// For SB360 estimates the status schema decides the bar, replacing the
				// WonLostEditEstimates result set just above.
				if (job.isEstimate() && GC.IsBackendSB360())
				{
					boolean ss = JobPresenter.FromSupervisorListCame(GC) ? 
							EstimateStatusSchemaHelper.getSupervisorEstimateControlBarVisibility(job) :
							EstimateStatusSchemaHelper.getRegularEstimateControlBarVisibility(job);
					ll_ee_bar.setVisibility(ss ? View.VISIBLE : View.GONE);
				}					
						
				ll_submit_bar.setVisibility(View.GONE);
			}
		}

		// Run after the bars are set so buttons and edit fields follow the chosen mode.
		refreshJobActionButtons();

		refreshJobOrEstimateEditFields();
		// The frequency row appears only on the new-job screen, and never for estimates, batch
		// jobs, PBT, or SB360 jobs with no start date.
		ll_crjob_frequency.setVisibility(((GC.IsBackendSB360() && job != null && job.getStartDateTime() == null) || 
				isNewEstimate ||
				!fromNewJobCame || (job.getBatchJobID() > 0) || GC.IsBackendPBT()) ? View.GONE : View.VISIBLE);
		
		ll_crjob_campaign.setVisibility(!job.inEstimateEditMode ? 
				(GC.IsBackendPBT() ? 
					View.GONE : View.VISIBLE ): View.GONE);
				

		ll_crjob_equipment.setVisibility(!job.inEstimateEditMode ? (GC.EquipmentEnabled() ?
				(GC.IsBackendPBT() ? 
						View.GONE : View.VISIBLE ): View.GONE): View.GONE);
		
		ll_job_equipment.setVisibility( (GC.EquipmentEnabled() ? 
				(GC.IsBackendPBT() ? 
						View.GONE : View.VISIBLE ): View.GONE));
		
		// PBT
		ll_crjob_duration.setVisibility(GC.IsBackendPBT() ? View.GONE : View.VISIBLE);
		ll_crjob_summary.setVisibility(GC.IsBackendPBT() ? View.GONE : View.VISIBLE);
		
		ll_crjob_order_type.setVisibility(GC.IsBackendPBT() ? View.VISIBLE : View.GONE);
		ll_crjob_district.setVisibility(GC.IsBackendPBT() ? View.VISIBLE : View.GONE);
		ll_crjob_sales_region.setVisibility(GC.IsBackendPBT() ? View.VISIBLE : View.GONE);
		ll_crjob_store.setVisibility(GC.IsBackendPBT() ? View.VISIBLE : View.GONE);
		ll_crjob_spec_inst.setVisibility(GC.IsBackendPBT() ? View.VISIBLE : View.GONE);
		ll_crjob_addi_inst.setVisibility(GC.IsBackendPBT() ? View.VISIBLE : View.GONE);
		
		controlPBTLabelsVisibility();

		bt_print_preview_doc.setText(job.isRegular() ?	"Print Work Order" : "Print Estimate");
		// ServiceCEO needs print preview enabled and a work order document; other backends only
		// need a saved job (id above 0).
		boolean bwo_print = GC.IsBackendServiceCEO() ? 
				(GC.DocsPrintPreviewEnabled() && !StringUtilis.strIsEmptyOrWhiteSpace(job.getWODocGuid())) :
					job.getJobID() > 0;
		bt_print_preview_doc.setVisibility(bwo_print ? View.VISIBLE : View.GONE);
		
		// Saved SB360 estimates let the status schema override the print button visibility chosen
		// above.
		if (job.isEstimate() && (job.getJobID() > 0) && GC.IsBackendSB360())
		{
			bwo_print = EstimateStatusSchemaHelper.getViewEstimatePdfButtonVisibility(job);
			bt_print_preview_doc.setVisibility(bwo_print ? View.VISIBLE : View.GONE);
		}		
		

		if (job != null && job.inEstimateEditMode == true)
		{
			// 9 dp in pixels for the button padding; at density 2.0 this is 18 px.
			final int scaled = Math.round(9f * getResources().getDisplayMetrics().density);
			View v = findViewById(R.id.tv_select_job_customer_hint);
			// Inside this block inEstimateEditMode is true, so every hint is hidden.
			if (v != null)
				v.setVisibility(job.inEstimateEditMode? View.GONE : View.VISIBLE);

			v = findViewById(R.id.tv_select_job_location_hint);
			if (v != null)
			{
				v.setVisibility(job.inEstimateEditMode? View.GONE : View.VISIBLE);
				((Button)findViewById(R.id.btn_select_job_location)).setTextColor(Color.BLACK);
				findViewById(R.id.btn_select_job_location).setPadding(scaled, scaled, scaled, scaled);
			}

			v = findViewById(R.id.tv_select_job_contact_hint);
			if (v != null)
			{
				v.setVisibility(job.inEstimateEditMode? View.GONE : View.VISIBLE);
				((Button)findViewById(R.id.btn_select_job_contact)).setTextColor(Color.BLACK);
				findViewById(R.id.btn_select_job_contact).setPadding(scaled, scaled, scaled, scaled);				
			}
		}
	}

	/**
	 * PBT rows show only when their label holds non-blank text, so this must run after those
	 * labels are filled.
	 */
	private void controlPBTLabelsVisibility() {
		ll_job_ordertype.setVisibility(GC.IsBackendPBT() && !StringUtilis.strIsEmptyOrWhiteSpace(tv_job_ordertype.getText().toString()) ? 	View.VISIBLE : View.GONE);

		ll_job_jobtype1.setVisibility(GC.IsBackendPBT() && !StringUtilis.strIsEmptyOrWhiteSpace(tv_jobtype1.getText().toString()) ? 	View.VISIBLE : View.GONE);
		ll_job_jobtype2.setVisibility(GC.IsBackendPBT() && !StringUtilis.strIsEmptyOrWhiteSpace(tv_jobtype2.getText().toString()) ? 	View.VISIBLE : View.GONE);
	
		ll_job_client_spec_inst.setVisibility(GC.IsBackendPBT() && !StringUtilis.strIsEmptyOrWhiteSpace(tv_job_client_spec_inst.getText().toString()) ? 	View.VISIBLE : View.GONE);
		ll_job_client_addi_inst.setVisibility(GC.IsBackendPBT() && !StringUtilis.strIsEmptyOrWhiteSpace(tv_job_client_addi_inst.getText().toString()) ? 	View.VISIBLE : View.GONE);
	}
}
