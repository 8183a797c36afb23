package com.bradetia.ServiceBridge.client.screens;
import android.arch.lifecycle.Lifecycle;
import android.content.DialogInterface;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import com.bradetia.IServiceBridge.data.entity.CompanyBranch;
import com.bradetia.IServiceBridge.data.entity.EquipmentItem;
import com.bradetia.IServiceBridge.data.entity.Job;
import com.bradetia.IServiceBridge.data.entity.JobCategory;
import com.bradetia.IServiceBridge.data.entity.JobSubStatus;
import com.bradetia.IServiceBridge.data.entity.Team;
import com.bradetia.IServiceBridge.data.object.EnumSB;
import com.bradetia.IServiceBridge.iview.IJobClientView;
import com.bradetia.IServiceBridge.utils.StringUtilis;
import com.bradetia.ServiceBridge.R;
import com.bradetia.ServiceBridge.client.AppGlobal;
import com.bradetia.ServiceBridge.client.CFUtils;
import com.bradetia.ServiceBridge.customaction.CustomAction;
import com.bradetia.ServiceBridge.customaction.CustomActionOnClickListener;
import com.bradetia.ServiceBridge.customaction.CustomActionService;
import com.bradetia.ServiceBridge.estimatestatusschema.EstimateStatusSchemaHelper;
import com.bradetia.ServiceBridge.jobpartpricinggroup.JobPartPricingGroupService;
import com.bradetia.core.applciation.CoreApplication;
import com.bradetia.sb.helpers.PhoneNumberHelper;
import com.bradetia.sb.helpers.StringHelper;
import com.bradetia.sb.ui.fragment.StateFragment;
import com.google.android.gms.maps.model.LatLng;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

/**
 * Detail screen for one job. setJobData fills its views either in the new-job editing mode
 * (fromNewJobCame) or in the read-only detail mode.
 */
public class FragmentJobClient extends FragmentJob implements IJobClientView, SpinnerSelector.ISpinnerUser
{
	/**
	 * True only while setJobData writes the summary into et_select_subject, so that change can be
	 * told apart from one made by the user.
	 */
	private boolean _isTextChangeSynthetic;
	Snackbar _jobSubmittedSnackBar;
	TextView _supervisorTeamButton;
	Button bt_change_status;
	Button bt_ee_reopen;
	Button bt_email;
	Button bt_estimate_salesrep_edit_duration;
	Button bt_estimate_salesrep_edit_start_date;
	Button bt_estimate_salesrep_edit_start_time;
	Button bt_estimate_salesrep_edit_summary;
	Button bt_job_history;
	Button bt_job_start_date;
	ImageButton bt_job_start_date_clear;
	Button bt_job_start_date_time;
	Button bt_job_start_time;
	ImageButton bt_job_start_time_clear;
	Button bt_job_team_info;
	Button bt_new_estimate;
	Button bt_sales_reps;
	Button bt_select_contact;
	Button bt_select_duration;
	Button bt_select_frequency;
	Button bt_select_job_category;
	Button bt_select_location;
	Button bt_select_startDate;
	Button bt_select_startTime;
	Button bt_technicians;
	EditText et_select_subject;
	Job job;
	View layout_customer_tag;
	LinearLayout ll_access;
	LinearLayout ll_campaign;
	LinearLayout ll_contact;
	LinearLayout ll_customer_paymethod;
	LinearLayout ll_customer_subtype;
	LinearLayout ll_editor;
	LinearLayout ll_job_category;
	LinearLayout ll_mapCode;
	LinearLayout ll_mapcode_access;
	LinearLayout ll_phones;
	LinearLayout ll_project;
	LinearLayout ll_servcon;
	SpinnerSelector profileSelector;
	View read_only_job_customer_past_due_tag;
	Spinner sp_job_substatus;
	Spinner sp_supervisor_job_sale_rep;
	SpinnerSelector substatusSelectorSupervisor;
	ScrollView sv_container;
	SpinnerSelector teamSelectorSalesRep;
	SpinnerSelector teamSelectorSalesRepNewJob;
	TextView text_job_customer;
	TextView tv_access;
	TextView tv_address_full;
	TextView tv_campaing;
	TextView tv_category;
	TextView tv_clientname_full;
	TextView tv_contact_name;
	TextView tv_cphone;
	TextView tv_cphone2;
	TextView tv_cphone3;
	TextView tv_cphone4;
	TextView tv_customer_paymethod;
	TextView tv_customer_subtype;
	TextView tv_editor;
	TextView tv_elapsed;
	TextView tv_email;
	TextView tv_equipment;
	TextView tv_job_client_addi_inst;
	TextView tv_job_client_profile_name;
	TextView tv_job_client_spec_inst;
	TextView tv_job_duration;
	TextView tv_job_ordertype;
	TextView tv_job_time;
	TextView tv_jobtype1;
	TextView tv_jobtype2;
	TextView tv_location_name;
	TextView tv_mapCode;
	TextView tv_phone;
	TextView tv_phone2;
	TextView tv_phone3;
	TextView tv_phone4;
	TextView tv_select_job_equipment;
	TextView tv_servcon;
	TextView tv_summary;
	/**
	 * Id of the last job shown in new-job mode; -1 means none yet. The form scrolls back to the
	 * top only when this id changes.
	 */
	long lastJobId = -1L;
	boolean showJobCampaign = false;
	boolean showJobServCon = false;
	boolean showNewJobVisit = false;
	boolean showJobEditor = false;
	boolean showAddNewEstimate = false;
	/**
	 * The handler runs timeElapsed through mUpdateTimeTask. setJobData removes any pending run
	 * before posting a new one, so at most one stays queued from here.
	 */
	private Handler mHandler = new Handler();
	private Runnable mUpdateTimeTask = new Runnable()
	{
		@Override
		public void run()
		{
			timeElapsed();
		}
	};

	/**
	 * Fills every view from the job. Returns early while the fragment is below STARTED. A null job
	 * closes the screen. Selectors and enabled states are set before controlJobViewsAndBars; later
	 * blocks override earlier ones for the same view.
	 */
	@Override
	public void setJobData(Job job)
	{
		// A job passed in while the fragment is below STARTED is dropped, not kept for later, and
		// this.job keeps its old value.
		if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED))
		{
			return;
		}

		// Uses reference comparison: the "submitted" snackbar belongs to the job it was shown for.
		// Passing the same instance again keeps it on screen.
		if (_jobSubmittedSnackBar != null && job != this.job)
		{
			_jobSubmittedSnackBar.dismiss();
			_jobSubmittedSnackBar = null;
		}

		this.job = job;
		// Checked after the assignment, so this.job is left null before the screen closes.
		if (this.job == null)
		{
			closeSelf();
			return;
		}
		super.setJobData(job);

		updateMessage();

		// Argument 1 asks for estimate actions and 0 for work order actions.
		List<CustomAction> actions = (List<CustomAction>) CoreApplication.get().requestService(CustomActionService.class)
				.getCustomActions(job.isEstimate() ? 1 : 0);

		// Sorting by plugin name puts each plugin's actions next to each other. The grouping loop
		// below only compares with the previous name, so unsorted input would give one plugin
		// several boxes.
		Collections.sort(actions, new Comparator<CustomAction>()
		{
			@Override
			public int compare(CustomAction o1, CustomAction o2)
			{
				return o1.getPluginName().compareTo(o2.getPluginName());
			}
		});

		// Any exception here leaves the plugin area as far as it was built, and the rest of the
		// method still runs.
		try
		{
			ViewGroup pluginLayoutContainer = (ViewGroup) findViewById(R.id.job_client_plugin_layout);
			// Cleared on every call so showing the job again does not add duplicate plugin boxes.
			pluginLayoutContainer.removeAllViews();

			if (actions.size() > 0)
			{
				CustomActionOnClickListener.DataSource dataSource;

				if (job.isEstimate())
				{
					dataSource = CustomActionOnClickListener.DataSource.fromEstimate(job);
				}
				else
				{
					dataSource = CustomActionOnClickListener.DataSource.fromWorkOrder(job);
				}

				// The first action seeds the first box and its main button. Each later action
				// either adds a smaller button to the current box or opens a new box.
				String lastPluginName = actions.get(0).getPluginName();
				ViewGroup pluginLayout = (ViewGroup) getLayoutInflater().inflate(R.layout.layout_job_plugin, pluginLayoutContainer, false);

				((TextView) pluginLayout.findViewById(R.id.job_plugin_layout_title)).setText(lastPluginName);

				TextView pluginActionButton = (TextView) pluginLayout.findViewById(R.id.job_plugin_layout_action_button);
				pluginActionButton.setText(actions.get(0).getName());
				pluginActionButton.setOnClickListener(new CustomActionOnClickListener(actions.get(0), dataSource, getActivity()));

				pluginLayoutContainer.addView(pluginLayout);

				// Actions of the same plugin share one layout; a new plugin name starts a new layout
				for (int i = 1; i < actions.size(); i++)
				{
					CustomAction action = actions.get(i);

					if (action.getPluginName().equals(lastPluginName))
					{
						TextView button = (TextView) getLayoutInflater().inflate(R.layout.layout_job_plugin_action, pluginLayout, false);
						button.setText(action.getName());
						button.setOnClickListener(new CustomActionOnClickListener(action, dataSource, getActivity()));

						pluginLayout.addView(button);
					}
					else
					{
						lastPluginName = action.getPluginName();

						pluginLayout = (ViewGroup) getLayoutInflater().inflate(R.layout.layout_job_plugin, pluginLayoutContainer, false);

						((TextView) pluginLayout.findViewById(R.id.job_plugin_layout_title)).setText(lastPluginName);

						pluginActionButton = (TextView) pluginLayout.findViewById(R.id.job_plugin_layout_action_button);
						pluginActionButton.setText(action.getName());
						pluginActionButton.setOnClickListener(new CustomActionOnClickListener(action, dataSource, getActivity()));

						pluginLayoutContainer.addView(pluginLayout);
					}
				}
			}
		}
		catch (Exception ex)
		{

		}

		initSalesRepEstimateSubstatusSelector(job.getSubStatusName());
		
		initCompanyProfileSelector();
		profileSelector.compile(job.getProfileId());
		tv_job_client_profile_name.setText(profileSelector.getSelectedTitle());

		// Company name, then customer name, each trimmed and on its own line. Blank parts are left
		// out, with no empty lines.
		String customerFull = "";
		if (!StringUtilis.strIsEmptyOrWhiteSpace(job.getCompanyName()))
		{
			customerFull += (StringUtilis.strIsEmptyOrWhiteSpace(customerFull) ? "" : "\n") + job.getCompanyName().trim();
		}
		if (!StringUtilis.strIsEmptyOrWhiteSpace(job.getCustomerName()))
		{
			customerFull += (StringUtilis.strIsEmptyOrWhiteSpace(customerFull) ? "" : "\n") + job.getCustomerName().trim();
		}

		String addressFull = "";

		// The location name heads the address only in new-job mode.
		if (fromNewJobCame)
		{
			if (!StringUtilis.strIsEmptyOrWhiteSpace(job.getLocationName()))
			{
				addressFull += job.getLocationName() + "\n";
			}
		}
		addressFull += StringUtilis.strIsEmptyOrWhiteSpace(job.getAddress1()) ? "" : job.getAddress1() + "\n";
		addressFull += StringUtilis.strIsEmptyOrWhiteSpace(job.getAddress2()) ? "" : job.getAddress2() + "\n";
		addressFull += StringUtilis.strIsEmptyOrWhiteSpace(job.getAddress3()) ? "" : job.getAddress3() + "\n";

		// A comma goes before state and before postal code only when that part is non-empty. City
		// is added as is. For example, city "Springfield", state "IL" and postal "" give
		// "Springfield, IL".
		String comma1 = StringUtilis.strIsEmpty(job.getStateOrProvince()) ? "" : ", ";
		String comma2 = StringUtilis.strIsEmpty(job.getPostalCode()) ? "" : ", ";
		addressFull += job.getCity() + comma1 + job.getStateOrProvince() + comma2 + job.getPostalCode();

		if (GC.IsBackendSB360())
		{
			if (GC.getCompanyBranches().size() > 0)
			{
                // A branch line is added for each cached branch whose id equals the job's branch
                // id.
                for (CompanyBranch branch : (Vector<CompanyBranch>) GC.getCompanyBranches())
                {
                    if (branch.getId() == job.getCompanyBranchId())
                        addressFull += "\nBranch: " + branch.getName();
                }
			}
		}

        // A captured location wins. Stored latitude and longitude strings are parsed only when no
        // location was captured and both strings are non-empty. Double.parseDouble throws on text
        // that is not a number.
        LatLng latLng = job.getCapturedLocation();
		if (!job.isLocationCaptured() && latLng == null )
		{
		    if(StringHelper.isNotEmpty(job.getLatitude()) && StringHelper.isNotEmpty(job.getLongitude())) {
                latLng = new LatLng(Double.parseDouble(job.getLatitude()), Double.parseDouble(job.getLongitude()));
            }
		}
		if (latLng != null) {
            addressFull += "\n" + StringHelper.formatCoordinates(latLng);
        }

		// Default labels for blank phone types. The PBT backend uses "Home" and "Work" instead.
		String phone1Type = StringUtilis.strIsEmptyOrWhiteSpace(job.getPhoneType1()) ? "Phone1" : job.getPhoneType1();
		String phone2Type = StringUtilis.strIsEmptyOrWhiteSpace(job.getPhoneType2()) ? "Phone2" : job.getPhoneType2();

		if (GC.IsBackendPBT())
		{
			phone1Type = StringUtilis.strIsEmptyOrWhiteSpace(job.getPhoneType1()) ? "Home" : job.getPhoneType1();
			phone2Type = StringUtilis.strIsEmptyOrWhiteSpace(job.getPhoneType2()) ? "Work" : job.getPhoneType2();
		}

		// The contact name starts the block except on PBT. Each phone or e-mail line is added only
		// when present, with a line break only if text already precedes it.
		String contactFull = job.getContactName();

		if (GC.IsBackendPBT())
		{
			contactFull = "";
		}

		String p1 = job.getPhone1();
		String p2 = job.getPhone2();
		String p3 = job.getPhone3();

		contactFull += StringUtilis.strIsEmptyOrWhiteSpace(job.getPhone1()) ? "" : ((StringUtilis.strIsEmpty(contactFull) ? "" : "\n") + phone1Type + ": " + p1);
		contactFull += StringUtilis.strIsEmptyOrWhiteSpace(job.getPhone2()) ? "" : ((StringUtilis.strIsEmpty(contactFull) ? "" : "\n") + phone2Type + ": " + p2);
		contactFull += StringUtilis.strIsEmptyOrWhiteSpace(job.getPhone3()) ? "" : ((StringUtilis.strIsEmpty(contactFull) ? "" : "\n") + "Cell Phone" + ": " + p3);
		contactFull += StringUtilis.strIsEmptyOrWhiteSpace(job.getEmail()) ? ""  : ((StringUtilis.strIsEmpty(contactFull) ? "" : "\n") + "Email: " + job.getEmail());

		// An id of 0 means nothing has been chosen yet, so the button asks for a selection.
		if (job.getCustomerID() == 0)
		{
			text_job_customer.setText("Select...");
		}
		else
		{
			text_job_customer.setText(customerFull);
		}

		if (job.getLocationId() == 0)
		{
			bt_select_location.setText("Select...");
		}
		else
		{
			bt_select_location.setText(addressFull);
		}

		if (job.getContactId() == 0)
		{
			bt_select_contact.setText("Select...");
		}
		else
		{
			bt_select_contact.setText(contactFull);
		}

		if (job.getStartDateTime() == null)
		{
			bt_select_startDate.setText("Select...");
			bt_select_startTime.setText("Select...");
			bt_estimate_salesrep_edit_start_date.setText("Select...");
			bt_estimate_salesrep_edit_start_time.setText("Select...");
			if(!fromNewJobCame && fromSupervisorList) {
				bt_job_start_date_time.setText("Select...");
			}
		}
		else
		{
			bt_select_startDate.setText(CFUtils.fClientDate(job.getStartDateTime(), DateFormat.getDateInstance(DateFormat.MEDIUM)));
			bt_select_startTime.setText(CFUtils.fClientDate(job.getStartDateTime(), DateFormat.getTimeInstance(DateFormat.SHORT)));
			bt_estimate_salesrep_edit_start_date.setText(CFUtils.fClientDate(job.getStartDateTime(), DateFormat.getDateInstance(DateFormat.MEDIUM)));
			bt_estimate_salesrep_edit_start_time.setText(CFUtils.fClientDate(job.getStartDateTime(), DateFormat.getTimeInstance(DateFormat.SHORT)));
			if(!fromNewJobCame && fromSupervisorList) {
				bt_job_start_date_time.setText(CFUtils.fClientDate(job.getStartDateTime(), DateFormat.getDateInstance(DateFormat.MEDIUM)) + " "
						+ CFUtils.fClientDate(job.getStartDateTime(), DateFormat.getTimeInstance(DateFormat.SHORT)));
			}
			// On PBT, submitted jobs whose start year is before 1901 show a blank date and time.
			if(GC.IsBackendPBT() && job.isSubmited() && job.getStartDateTime().get(Calendar.YEAR) < 1901)
			{
				bt_select_startDate.setText("");
				bt_select_startTime.setText("");
			}
		}

		// With any-time jobs on SB360 this overrides the date and time texts set above. A null
		// date shows "No Date" and a null time shows "No Time".
		if (GC.IsBackendSB360() && GC.allowAnyTimeJobs())
		{
			if (job.getStartDateTime() == null)
			{
				bt_select_startDate.setText("No Date");
				bt_job_start_date.setText("No Date");
			}
			else
			{
				bt_select_startDate.setText(CFUtils.fClientDate(job.getStartDateTime(), DateFormat.getDateInstance(DateFormat.MEDIUM)));
				bt_job_start_date.setText(CFUtils.fClientDate(job.getStartDateTime(), DateFormat.getDateInstance(DateFormat.MEDIUM)));
			}

			if (job.getStartTimeSeconds() == null)
			{
				bt_select_startTime.setText("No Time");
				bt_job_start_time.setText("No Time");
			}
			else
			{
				// getStartTimeSeconds counts seconds from midnight. It is added to today's
				// midnight only to format a time of day, so 34200 gives 9:30 AM.
				Calendar floorCalendar = Calendar.getInstance();
				floorCalendar.set(Calendar.HOUR_OF_DAY, 0);
				floorCalendar.set(Calendar.MINUTE, 0);
				floorCalendar.set(Calendar.SECOND, 0);
				floorCalendar.set(Calendar.MILLISECOND, 0);

				int year = floorCalendar.get(Calendar.YEAR);
				floorCalendar.add(Calendar.SECOND, job.getStartTimeSeconds());
				bt_select_startTime.setText(CFUtils.fClientDate(floorCalendar, DateFormat.getTimeInstance(DateFormat.SHORT)));
				bt_job_start_time.setText(CFUtils.fClientDate(floorCalendar, DateFormat.getTimeInstance(DateFormat.SHORT)));
			}
		}

		// A negative duration means no duration has been chosen.
		if (job.getDuration() < 0)
		{
			bt_select_duration.setText("Select...");
			bt_estimate_salesrep_edit_duration.setText("Select");
		}
		else
		{
			bt_select_duration.setText(getDurationNumber(true));
			bt_estimate_salesrep_edit_duration.setText(getDurationNumber(true));

		}

		_isTextChangeSynthetic = true;
		et_select_subject.setText(job.getSummary());
		_isTextChangeSynthetic = false;
		
		if (GC.DeviceSalesRepAssigned() && GC.AllowAssignTeamsSalesRep())
		{
			teamSelectorSalesRepNewJob.compile(job.getTeamId());
			compileJobStatusSelectorNewJob(job.getStatusID());
			compileJobSubstatusSelectorNewJob(job.getSubStatusID());
		}

		// If the category id is not in the cache, the button keeps whatever text it had before.
		if (job.getCategoryId() != 0)
		{
			for (JobCategory category : GC.getJobCategoriesCashe())
			{
				if (category.getId() == job.getCategoryId())
				{
					bt_select_job_category.setText(category.getName());
					break;
				}
			}
		}
		else
		{
			bt_select_job_category.setText("<None>");
		}
		
		if(GC.IsBackendSB360())
		{
			initSalesRepSelector(job.getSalesRepId());
		}
		
		// The past-due tag is shown only when the customer is past due and the policy value is not
		// 2.
		boolean showCustomerTag = _isCustomerPastDue && GC.getPastDuePolicy() != 2;
		layout_customer_tag.setVisibility(showCustomerTag ? View.VISIBLE : View.GONE);
		read_only_job_customer_past_due_tag.setVisibility(showCustomerTag ? View.VISIBLE : View.GONE);

		if (fromNewJobCame)
		{
			// A marketing code id of 0 or below is passed as 0.
			if (job.getMarketingCodeId() <= 0)
			{
				initMarketingCodeSelector(1, 0, 0);
			}
			else
			{
				initMarketingCodeSelector(1, job.getMarketingCodeId(), job.getMarketingCodeId());
			}
			
			try {
				// Any failure in the equipment lookup is swallowed and leaves the equipment text
				// unchanged. A blank display name with a non-zero id shows "<No Display Name>".
				if (job.getOSEquipID() > 0) {
					EquipmentItem equipmentItem = (EquipmentItem) GC.getDBHelper().dbService()
							.getEntityDB(EquipmentItem.getSelectByIdSQL(job.getOSEquipID()), EquipmentItem.class);

					String title = equipmentItem.toString().trim();
					if (StringHelper.isEmptyOrWhiteSpace(title) && equipmentItem.getOSEquipID() != 0) {
						title = "<No Display Name>";
					}
                    tv_select_job_equipment.setText( title);
				} else {
                    tv_select_job_equipment.setText("None");
                }
			}catch (Exception e){}
			
			if (StringUtilis.strIsEmptyOrWhiteSpace(job.getOrderType()))
				initOrderTypeSelector("");
			else
				initOrderTypeSelector(job.getOrderType());

			initServiceLocationSelectors(job.getDistrict(), job.getSalesRegion(), job.getStore());
			initJobTypeSelectors(job.getOrderType(), job.getJobType1Id(), job.getJobType2Id());
			bt_select_frequency.setText(EnumSB.CeoReccurTypeToString(job.getRecOption()));
		}
		else
		{
			// Order matters. The estimate state sets the defaults. Online team assignment then
			// locks date/time and substatus. For SB360 estimates with an id, the schema helper
			// finally overrides all of these controls.
			if(GC.SupervisorRoleEnabled()){
				if (job.isEstimate() && !job.isOpenEstimate())
				{
					_supervisorTeamButton.setEnabled(false);
					bt_job_start_date_time.setEnabled(false);
					sp_job_substatus.setEnabled(false);
					sp_supervisor_job_sale_rep.setEnabled(false);
					bt_job_start_date.setEnabled(false);
					bt_job_start_time.setEnabled(false);
					bt_job_start_date_clear.setVisibility(View.GONE);
					bt_job_start_time_clear.setVisibility(View.GONE);
				}
				else
				{
					_supervisorTeamButton.setEnabled(true);
					bt_job_start_date_time.setEnabled(true);
					sp_job_substatus.setEnabled(true);
					sp_supervisor_job_sale_rep.setEnabled(true);
					bt_job_start_date.setEnabled(true);
					bt_job_start_time.setEnabled(true);
					bt_job_start_date_clear.setVisibility(View.VISIBLE);
					bt_job_start_time_clear.setVisibility(View.VISIBLE);
				}

				if (GC.isAssignJobTeamOnlineEnabled()) {
					bt_job_start_date_time.setEnabled(false);
					sp_job_substatus.setEnabled(false);
				}

				// Spinner ids: 1 Assigned, 4 in progress, 2 Suspended, 3 Finished. Custom
				// substatuses and "<None>" all use -1. "<None>" is listed first only on
				// ServiceCEO.
				Vector<SpinnerSelector.SpinnerDataSource> statusesList = new Vector<SpinnerSelector.SpinnerDataSource>();

				if (GC.IsBackendServiceCEO()) {
					statusesList.add(new SpinnerSelector.SpinnerDataSource(-1, "<None>"));
				}

				statusesList.add(new SpinnerSelector.SpinnerDataSource(1, "Assigned"));
				statusesList.add(new SpinnerSelector.SpinnerDataSource(4, EnumSB.JobTaskStatuses.getInProgressStatusName((GC.IsBackendSB360() ? StateFragment.Backend.SB360 : StateFragment.Backend.CEO))));
				statusesList.add(new SpinnerSelector.SpinnerDataSource(2, "Suspended"));
				statusesList.add(new SpinnerSelector.SpinnerDataSource(3, "Finished"));

				Vector<JobSubStatus> statuses = GC.get_TaskSubStatuses();
				// Substatus type 3 is used for estimates and 2 for other jobs.
				int ej = (job == null ? -1 : (job.isEstimate() ? 3 : 2));

				// Add the remaining substatuses of this job kind, skipping the standard ones listed above
				for (int es = 0; es < statuses.size(); es++)
				{
					if (statuses.get(es).getSubstatusType() == ej
							&& !statuses.get(es).getSubStatusName().toLowerCase().equals("Assigned".toLowerCase())
							&& !statuses.get(es).getSubStatusName().toLowerCase().equals(EnumSB.JobTaskStatuses.getInProgressStatusName((GC.IsBackendSB360() ? StateFragment.Backend.SB360 : StateFragment.Backend.CEO)).toLowerCase())
							&& !statuses.get(es).getSubStatusName().toLowerCase().equals("Suspended".toLowerCase())
							&& !statuses.get(es).getSubStatusName().toLowerCase().equals("Finished".toLowerCase())
							&& !statuses.get(es).getSubStatusName().toLowerCase().equals("<None>".toLowerCase()))
					{
						statusesList.add(new SpinnerSelector.SpinnerDataSource(-1, statuses.get(es).getSubStatusName()));
					}
				}

				substatusSelectorSupervisor = new SpinnerSelector(sp_job_substatus, statusesList, thiss(), 3, "Status");
				// An empty substatus name selects "<None>". A null name is passed through
				// unchanged.
				if (job.getSubStatusName() != null && job.getSubStatusName().length() == 0)
				{
					substatusSelectorSupervisor.compile("<None>", true);
				}
				else
				{
					substatusSelectorSupervisor.compile(job.getSubStatusName(), true);
				}
				
				// With online team assignment, the team button is enabled only if the job's team
				// is a supervisor team in the cached team list.
				if (GC.isAssignJobTeamOnlineEnabled())
				{
					boolean supervisorTeaSelectable = false;
					for (Object teamItem : GC.get_TeamsCash())
					{
						Team team = (Team) teamItem;
						if(team.isSupervisorTeam() && team.getTeamID() == job.getTeamId())
						{
							supervisorTeaSelectable = true;
							break;
						}
					}
					
					_supervisorTeamButton.setText(job.getTeamName());
					_supervisorTeamButton.setEnabled(supervisorTeaSelectable);
				}
				else
				{
					_supervisorTeamButton.setText(job.getTeamName());
				}
				
				initSupervisorSalesRepSelector(job.getSalesRepId());
				
				// For saved SB360 estimates, the status schema decides every supervisor control
				// and overrides the settings above.
				if (job.isEstimate() && job.getJobID() > 0 && GC.IsBackendSB360())
				{
					boolean enabled = EstimateStatusSchemaHelper.isSupervisorControlsEnabled(job);
					int visibility = enabled ? View.VISIBLE : View.GONE;
					_supervisorTeamButton.setEnabled(enabled);
					bt_job_start_date.setEnabled(enabled);
					bt_job_start_date_clear.setVisibility(visibility);
					bt_job_start_time.setEnabled(enabled);
					bt_job_start_time_clear.setVisibility(visibility);
					
					bt_job_start_date_time.setEnabled(enabled);
					sp_job_substatus.setEnabled(enabled);
					sp_supervisor_job_sale_rep.setEnabled(enabled);
				}
			}
			
			if (GC.DeviceSalesRepAssigned())
			{
				teamSelectorSalesRep.compile(job.getTeamId());
				compileJobStatusSelector(job.isRegularActiveOrPending(), job.getStatusID());
				
				if (canChangeSalesRepFields())
					compileJobSubstatusSelector(true, job.getSubStatusID(), job.getSubStatusName());
				else
					compileJobSubstatusSelector(false, job.getSubStatusID(), job.getSubStatusName());
			}
			
		}
		
		if(!fromNewJobCame)
		{
			// The technicians button is always hidden on PBT.
			boolean visible = GC.IsBackendPBT() ?  false :  GC.AllowViewCoworkers() && !fromSalesRepresentedList;
			bt_technicians.setVisibility(visible ? View.VISIBLE : View.GONE);
			if (GC.AllowViewCoworkers())
				bt_technicians.setText(Html.fromHtml("Job Members: <b>" + job.TeamMembers + "</b>"));
		}

		controlJobViewsAndBars();

		if (fromNewJobCame)
		{
			// Scrolls back to the top only when a different job is loaded, so refreshing the same
			// job keeps the scroll position.
			if (lastJobId != job.getJobID())
			{
				sv_container.smoothScrollTo(0, 0);
				lastJobId = job.getJobID();
			}
		}
		else
		{
			tv_elapsed.setText("");
			tv_elapsed.setVisibility(View.GONE);

			// Any pending elapsed-time update is removed before it is posted again below, so
			// repeated calls do not stack timers.
			mHandler.removeCallbacks(mUpdateTimeTask);
			boolean listFirstJob = (GC.HelpGuideEnabled() && !GC.isSelectedJobIdFirstFormToday());

			if (listFirstJob)
			{
				bt_change_status.setEnabled(false);
			}
			else
			{
				bt_change_status.setEnabled(job.canSubstatusBeChanged(GC) && !job.IsHistory);
			}
			bt_change_status.setVisibility(job.IsHistory ? View.INVISIBLE : View.VISIBLE);
			// These flags decide the final visibility. For saved SB360 estimates the schema helper
			// replaces them.
			boolean showChangeStatusButton = !job.IsHistory;
			boolean showEstimateReopenButton = false;

			if (job.isEstimate() && job.getJobID() > 0 && GC.IsBackendSB360())
			{
				showChangeStatusButton = EstimateStatusSchemaHelper.getRegularEstimateChangeStatusButtonVisibility(job);
				showEstimateReopenButton = EstimateStatusSchemaHelper.getEstimateReopenButtonVisibility(job);
			}

			bt_change_status.setVisibility(showChangeStatusButton ? View.VISIBLE : View.INVISIBLE);
			bt_ee_reopen.setVisibility(showEstimateReopenButton ? View.VISIBLE : View.GONE);
			bt_email.setEnabled((job.canSubstatusBeChanged(GC) || GC.IsBackendSB360()) && jobEditable);
			bt_job_history.setVisibility((GC.AllowJobHistory() && !job.IsHistory ? View.VISIBLE : View.GONE));

			// For a device with an assigned sales rep, only jobEditable decides whether e-mail is
			// enabled.
			if (GC.DeviceSalesRepAssigned())
			{
				bt_email.setEnabled(jobEditable);
			}

			bt_sales_reps.setVisibility((job.IsSalesRepAssigned && (GC.IsBackendServiceCEO() || !fromSupervisorList) ? View.VISIBLE : View.GONE));
			bt_sales_reps.setText(Html.fromHtml("Sales Representative: <b>" + job.SalesReps + "</b>"));

			String teamFrmt = "";
			if (StringUtilis.strIsEmptyOrWhiteSpace(job.TeamMembers) && StringUtilis.strIsEmptyOrWhiteSpace(job.getTeamName()))
			{
				// Written escaped because the text goes through Html.fromHtml. A raw "<None>"
				// would be parsed as a tag and disappear.
				teamFrmt = "&lt;None&gt;";
			}
			else
			{
				// The colon appears only when both the team name and the members are non-blank.
				teamFrmt = "<b>" + job.getTeamName() + "</b>" + (StringUtilis.strIsEmptyOrWhiteSpace(job.TeamMembers) || StringUtilis.strIsEmptyOrWhiteSpace(job.getTeamName()) ? "" : ": ") + job.TeamMembers;
			}

			bt_job_team_info.setText(Html.fromHtml(teamFrmt));
			tv_clientname_full.setText(customerFull);
			if (StringUtilis.strIsEmptyOrWhiteSpace(job.getCustomerSubType()))
			{
				ll_customer_subtype.setVisibility(View.GONE);
			}
			else
			{
				tv_customer_subtype.setText(job.getCustomerSubType());
				ll_customer_subtype.setVisibility(View.VISIBLE);
			}

			tv_location_name.setText(job.getLocationName());
			if (StringUtilis.strIsEmptyOrWhiteSpace(job.getLocationName()))
			{
				tv_location_name.setVisibility(View.GONE);
			}
			else
			{
				tv_location_name.setVisibility(View.VISIBLE);
			}

			tv_address_full.setText(addressFull);

			tv_contact_name.setText(job.getContactName());
			if (StringUtilis.strIsEmptyOrWhiteSpace(job.getContactName()))
			{
				ll_contact.setVisibility(View.GONE);
			}
			else
			{
				ll_contact.setVisibility(View.VISIBLE);
			}

			// The label is the trimmed type plus a colon. If the type is blank but a number
			// exists, the label falls back to "Phone 1:", or to "Home" on PBT.
			tv_cphone.setText(job.getPhoneType1().trim() + (StringUtilis.strIsEmptyOrWhiteSpace(job.getPhoneType1()) ? "" : ":"));
			if (StringUtilis.strIsEmptyOrWhiteSpace(job.getPhoneType1()) && !StringUtilis.strIsEmptyOrWhiteSpace(job.getPhone1()))
			{
				tv_cphone.setText("Phone 1:");

				if (GC.IsBackendPBT())
				{
					tv_cphone.setText("Home");
				}
			}

			String phone = job.getPhone1();
			PhoneNumberHelper.setPhoneNumber(getActivity(), tv_phone, phone);

			tv_cphone2.setText(job.getPhoneType2().trim() + (StringUtilis.strIsEmptyOrWhiteSpace(job.getPhoneType2()) ? "" : ":"));
			if (StringUtilis.strIsEmptyOrWhiteSpace(job.getPhoneType2()) && !StringUtilis.strIsEmptyOrWhiteSpace(job.getPhone2()))
			{
				tv_cphone2.setText("Phone 2:");

				if (GC.IsBackendPBT())
				{
					tv_cphone2.setText("Work");
				}
			}

			phone = job.getPhone2();
			PhoneNumberHelper.setPhoneNumber(getActivity(), tv_phone2, phone);

			tv_cphone3.setText(job.getPhoneType3().trim() + (StringUtilis.strIsEmptyOrWhiteSpace(job.getPhoneType3()) ? "" : ":"));
			if (StringUtilis.strIsEmptyOrWhiteSpace(job.getPhoneType3()) && !StringUtilis.strIsEmptyOrWhiteSpace(job.getPhone3()))
			{
				tv_cphone3.setText("Phone 3:");
			}

			phone = job.getPhone3();
			PhoneNumberHelper.setPhoneNumber(getActivity(), tv_phone3, phone);

			tv_cphone4.setText(job.getPhoneType4().trim() + (StringUtilis.strIsEmptyOrWhiteSpace(job.getPhoneType4()) ? "" : ":"));
			if (StringUtilis.strIsEmptyOrWhiteSpace(job.getPhoneType4()) && !StringUtilis.strIsEmptyOrWhiteSpace(job.getPhone4()))
			{
				tv_cphone4.setText("Phone 4:");
			}
			
			tv_phone4.setText(job.getPhone4());

			// Each label follows its number's visibility, not its own text, so a label with no
			// number is hidden.
			tv_phone.setVisibility(StringUtilis.strIsEmptyOrWhiteSpace(tv_phone.getText().toString()) ? View.GONE : View.VISIBLE);
			tv_cphone.setVisibility(StringUtilis.strIsEmptyOrWhiteSpace(tv_phone.getText().toString()) ? View.GONE : View.VISIBLE);
			tv_phone2.setVisibility(StringUtilis.strIsEmptyOrWhiteSpace(tv_phone2.getText().toString()) ? View.GONE : View.VISIBLE);
			tv_cphone2.setVisibility(StringUtilis.strIsEmptyOrWhiteSpace(tv_phone2.getText().toString()) ? View.GONE : View.VISIBLE);
			tv_phone3.setVisibility(StringUtilis.strIsEmptyOrWhiteSpace(tv_phone3.getText().toString()) ? View.GONE : View.VISIBLE);
			tv_cphone3.setVisibility(StringUtilis.strIsEmptyOrWhiteSpace(tv_phone3.getText().toString()) ? View.GONE : View.VISIBLE);
			tv_phone4.setVisibility(StringUtilis.strIsEmptyOrWhiteSpace(tv_phone4.getText().toString()) ? View.GONE : View.VISIBLE);
			tv_cphone4.setVisibility(StringUtilis.strIsEmptyOrWhiteSpace(tv_phone4.getText().toString()) ? View.GONE : View.VISIBLE);
			
			// The phones section is hidden when all four numbers are hidden.
			if ((tv_phone.getVisibility() == View.VISIBLE)
					|| (tv_phone2.getVisibility() == View.VISIBLE)
					|| (tv_phone3.getVisibility() == View.VISIBLE)
					|| (tv_phone4.getVisibility() == View.VISIBLE))
			{
				ll_phones.setVisibility(View.VISIBLE);
			}
			else
			{
				ll_phones.setVisibility(View.GONE);
			}

			tv_summary.setText(job.getSummary());
			bt_estimate_salesrep_edit_summary.setText(job.getSummary());
			List<JobCategory> categoryList = GC.getJobCategoriesCashe();
			if (categoryList.isEmpty())
			{
				ll_job_category.setVisibility(View.GONE);
			}
			else
			{
				ll_job_category.setVisibility(View.VISIBLE);
				if (job.getCategoryId() != 0)
				{
					for (JobCategory category : categoryList)
					{
						if (category.getId() == job.getCategoryId())
						{
							tv_category.setText(category.getName());
							break;
						}
					}
				}
				else
				{
					tv_category.setText("<None>");
				}
			}

			if (!showNewJobVisit)
			{
				ll_project.setVisibility(View.GONE);
			}
			else
			{
				ll_project.setVisibility(View.VISIBLE);
			}
			
			if(GC.DisplayInFieldPayment())
			{
				tv_customer_paymethod.setText(job.getCustomerPaymentMethodToDisplay());
				ll_customer_paymethod.setVisibility(View.VISIBLE);
			}
			else
			{
				ll_customer_paymethod.setVisibility(View.GONE);
			}

			if (!showJobCampaign)
			{
				tv_campaing.setText("");
				ll_campaign.setVisibility(View.GONE);
			}
			else
			{
				tv_campaing.setText(job.getCampaing());
				ll_campaign.setVisibility(View.VISIBLE);
			}

			tv_equipment.setText(job.EquipmentToStringWithSerial());

			if (!showJobServCon)
			{
				tv_servcon.setText("");
				ll_servcon.setVisibility(View.GONE);
			}
			else
			{
				// Shown as "#<org id> - <subject>".
				String serviceConFrmt = "#" + job.getServConOrgID() + " - " + job.getServConSubject();
				tv_servcon.setText(serviceConFrmt);
				ll_servcon.setVisibility(View.VISIBLE);
			}

			if (!showJobEditor)
			{
				tv_editor.setText("");
				ll_editor.setVisibility(View.GONE);
			}
			else
			{
				tv_editor.setText(job.getEditor());
				ll_editor.setVisibility(View.VISIBLE);
			}

			if (!showAddNewEstimate)
			{
				bt_new_estimate.setVisibility(View.GONE);
			}
			else
			{
				bt_new_estimate.setVisibility(View.VISIBLE);
			}

			tv_email.setText(job.getEmail());

			tv_mapCode.setText(job.getMapCode());
			ll_mapCode.setVisibility(StringUtilis.strIsEmptyOrWhiteSpace(tv_mapCode.getText().toString()) ? View.GONE : View.VISIBLE);

			tv_access.setText(job.getAccess());
			ll_access.setVisibility(StringUtilis.strIsEmptyOrWhiteSpace(tv_access.getText().toString()) ? View.GONE : View.VISIBLE);

			// The combined map code and access row is hidden only when both parts are hidden.
			if ((ll_mapCode.getVisibility() == View.VISIBLE) || (ll_access.getVisibility() == View.VISIBLE))
			{
				ll_mapcode_access.setVisibility(View.VISIBLE);
			}
			else
			{
				ll_mapcode_access.setVisibility(View.GONE);
			}

			// Duration is stored in seconds and shown in hours with one or two decimals: 3600
			// gives "1.0h", 5400 gives "1.5h" and 4500 gives "1.25h".
			DecimalFormat durFormat = new DecimalFormat("0.0#");

			// With both date and time set, the arrival-window end is appended unless it equals the
			// start.
			if (job.getStartDateTime() != null && job.getStartTimeSeconds() != null)
			{
				String startTimeString = CFUtils.fClientDate(job.calcJobStartDateTime(), DateFormat.getTimeInstance(DateFormat.SHORT));
				String arrival = job.startArrivalSame() ? "" : " - " + CFUtils.fClientDate(job.calcArrivalEndDateTime(), DateFormat.getTimeInstance(DateFormat.SHORT));
				tv_job_time.setText(startTimeString + arrival);
			}
			else
			{
				String timeToSet = "";
				// With only a time set, the end is appended only when an arrive window exists and
				// the end differs from the start.
				if (job.getStartTimeSeconds() != null)
				{
					Calendar startCalendar = job.calcJobStartDateTime();
					timeToSet += CFUtils.fClientDate(startCalendar, DateFormat.getTimeInstance(DateFormat.SHORT));
					
					if(job.getArriveWindow() != null)
					{
						Calendar endCalendar = job.calcArrivalEndDateTime();
						if (startCalendar.getTimeInMillis() != endCalendar.getTimeInMillis())
						{
							timeToSet += " - ";
							timeToSet += CFUtils.fClientDate(endCalendar, DateFormat.getTimeInstance(DateFormat.SHORT));
						}
					}
				}
				tv_job_time.setText(timeToSet);
			}

			tv_job_duration.setText(durFormat.format(job.getDuration() / 3600.0) + "h");

			// A zero delay runs the first elapsed-time update on the next pass of the main loop,
			// after this method returns.
			mHandler.postDelayed(mUpdateTimeTask, 0);

			tv_job_ordertype.setText(job.getOrderType());
			tv_jobtype1.setText(job.getJobType1Lines());
			tv_jobtype2.setText(job.getJobType2Lines());
			
			tv_job_client_spec_inst.setText(job.getSpecialInstructions());
			tv_job_client_addi_inst.setText(job.getAdditionalInstructions());

			controlPBTLabelsVisibility();

			// Help-guide prompts depend on the step stored per job. Steps 0 and 10 appear once per
			// resume, the notes prompt advances the step to 30, and the finish prompt advances it
			// from 90 to 100.
			if (GC.HelpGuideEnabled() && GC.isSelectedJobIdFirstFormToday())
			{
				if (FirstTimeAfterResume)
				{
					FirstTimeAfterResume = false;

					if (job.getSubStatusID() == 1)
					{
						if (job.getLastHelpGuideStep() == 0)
							BaseScreen.showHelpGuideMessage(getActivity(), "Click \"Map It\" button and navigate to customer's location.", null);

						if (job.getLastHelpGuideStep() == 10)
							BaseScreen.showHelpGuideMessage(getActivity(), "Click \"Change\" button and then select \"Arrive\" if you are at customer's location.", null);
					}
				}

				if (job.getSubStatusID() == 4)
				{
					if (job.getLastHelpGuideStep() <= 20)
					{
						BaseScreen.showHelpGuideMessage(getActivity(), "Read work order notes and private notes.", new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialogInterface, int i)
							{
								openJoNotesFragmentOrTab();
							}
						});

						// Storing step 30 makes later loads of this job skip this prompt, which
						// requires a step of 20 or less.
						GC.getDBHelper().updateJobLastHelpGuideStep(job.getJobID(), 30);
					}

					if (job.getLastHelpGuideStep() == 85)
					{
						BaseScreen.showHelpGuideMessage(getActivity(), "Click \"Change\" button and then select \"Finish\".", null);
					}
				}

				if ((job.getSubStatusID() == 3) && job.getLastHelpGuideStep() == 90)
				{
					BaseScreen.showHelpGuideMessage(getActivity(), "Proceed to the next job.", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialogInterface, int i)
						{
							// In TM mode the job list is refreshed instead of closing this screen.
							if (!GC.TM())
							{
								closeSelf();
							}
							else
							{
								AppGlobal.getInstance().HGJobListFirstShow = true;
								AppGlobal.getInstance().GC.refreshJobListView();

							}
						}
					});
					// Storing step 100 keeps the "Proceed" prompt from showing again, since it
					// requires step 90.
					GC.getDBHelper().updateJobLastHelpGuideStep(job.getJobID(), 100);
				}
			}
		}


		JobPartPricingGroupService  partPricingGroupService = (JobPartPricingGroupService) CoreApplication.get()
				.requestService(JobPartPricingGroupService.class);
    }
}
