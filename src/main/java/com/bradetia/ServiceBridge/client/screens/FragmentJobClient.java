package com.bradetia.ServiceBridge.client.screens;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import com.bradetia.IServiceBridge.data.entity.CeoNoteCodes;
import com.bradetia.IServiceBridge.data.entity.CompanyProfile;
import com.bradetia.IServiceBridge.data.entity.Job;
import com.bradetia.IServiceBridge.data.entity.JobType;
import com.bradetia.IServiceBridge.data.entity.MarketingCode;
import com.bradetia.IServiceBridge.data.entity.OrderType;
import com.bradetia.IServiceBridge.data.entity.ServiceLocation;
import com.bradetia.IServiceBridge.iview.IJobClientView;
import com.bradetia.IServiceBridge.presenter.JobClientPresenter;
import com.bradetia.apt.ui.fragment.dialog.DateTimePickerDialogFragment;
import java.util.Calendar;
import java.util.Vector;

public class FragmentJobClient extends FragmentJob implements
        IJobClientView, SpinnerSelector.ISpinnerUser {

    static final int AllDocsGuidGroup = 123;

    /**
     * The tag is prefixed with the class name so it stays distinct from other fragment tags under
     * the same manager.
     */
    private static final String START_DATE_TIME_PICKER_DIALOG_TAG = "com.bradetia.ServiceBridge.client.screens.FragmentJobClient.START_DATE_TIME_PICKER_DIALOG_TAG";

    private static final String DURATION_PICKER_DIALOG_TAG = "com.bradetia.ServiceBridge.client.screens.FragmentJobClient.DURATION_PICKER_DIALOG_TAG";

    private static final int MCSelectorNew = 1;
    private static final int SP_CAMPAIGN_NEW = 4;
    private static final int SP_COMPANY_PROFILE = 26;
    private static final int SP_DISTRICT_NEW = 9;
    private static final int SP_JOBTYPE1 = 12;
    private static final int SP_JOBTYPE2 = 13;
    private static final int SP_NOTES_CODE = 1;
    private static final int SP_ORDER_TYPE_NEW = 8;
    private static final int SP_SALES_REGION_NEW = 10;
    private static final int SP_SALES_REP_ESTIMATE_SUBSTATUS = 27;
    private static final int SP_SALES_REP_JOB = 28;
    private static final int SP_STATUS = 3;
    private static final int SP_STATUS_SALESREP = 21;
    private static final int SP_STATUS_SALESREP_NEWJOB = 24;
    private static final int SP_STORE_NEW = 11;
    private static final int SP_SUBSTATUS_SALESREP = 22;
    private static final int SP_SUBSTATUS_SALESREP_NEWJOB = 25;
    private static final int SP_SUPERVISOR_SALES_REP = 29;
    private static final int SP_TEAM_SALESREP = 20;
    private static final int SP_TEAM_SALESREP_NEWJOB = 23;
    static final int WL_CANCEL = 333;
    static final int WL_LOST = 222;
    static final int WL_WON = 111;
    static final int mButton1 = 1;
    static final int mButton2 = 2;
    static final int mButton3 = 3;

    private AlertDialog _alertDialog;
    private ProgressDialog _jobCopyProgress;
    Snackbar _jobSubmittedSnackBar;
    TextView _supervisorTeamButton;
    Vector<CeoNoteCodes> activeReasonList;
    Button bt_attachments;
    Button bt_cancel_edit;
    Button bt_change_duration;
    Button bt_change_job_equipment;
    Button bt_change_status;
    Button bt_crjob_status_salesrep;
    Button bt_crjob_substatus_salesrep;
    Button bt_crjob_team_salesrep;
    Button bt_cu_attachments;
    Button bt_cu_attachments2;
    Button bt_cu_cf;
    Button bt_cu_cf2;
    Button bt_cu_notes;
    Button bt_cu_notes2;
    Button bt_delete_new_job;
    Button bt_edit_estimate;
    Button bt_ee_reopen;
    Button bt_email;
    Button bt_estimate_salesrep_edit_duration;
    Button bt_estimate_salesrep_edit_start_date;
    Button bt_estimate_salesrep_edit_start_time;
    Button bt_estimate_salesrep_edit_substatus;
    Button bt_estimate_salesrep_edit_summary;
    Button bt_job_add_task;
    Button bt_job_client_location_capture;
    Button bt_job_forms;
    Button bt_job_history;
    Button bt_job_location_attachments;
    Button bt_job_location_attachments2;
    Button bt_job_start_date;
    ImageButton bt_job_start_date_clear;
    Button bt_job_start_date_time;
    Button bt_job_start_time;
    ImageButton bt_job_start_time_clear;
    Button bt_job_status_salesrep;
    Button bt_job_substatus_salesrep;
    Button bt_job_team_info;
    Button bt_job_team_salesrep;
    Button bt_kb;
    Button bt_loc_cf;
    Button bt_loc_cf2;
    Button bt_loc_notes;
    Button bt_loc_notes2;
    Button bt_map_full;
    Button bt_new_estimate;
    Button bt_new_visit;
    Button bt_preview_estimate;
    Button bt_print_preview_all;
    Button bt_print_preview_doc;
    ImageButton bt_refresh_clc;
    Button bt_sales_reps;
    Button bt_save_new_job;
    Button bt_select_contact;
    Button bt_select_duration;
    Button bt_select_frequency;
    Button bt_select_job_category;
    Button bt_select_job_district;
    Button bt_select_job_jobtype1;
    Button bt_select_job_jobtype2;
    Button bt_select_job_marketingcode;
    Button bt_select_job_order_type;
    Button bt_select_job_sales_region;
    Button bt_select_job_store;
    Button bt_select_location;
    Button bt_select_startDate;
    Button bt_select_startTime;
    Button bt_send_estimate;
    Button bt_submit_edit;
    Button bt_submit_new_job;
    Button bt_technicians;
    Button bt_won_lost_estimate;
    Button btn_select_job_company_profile;
    ImageButton btn_select_job_startdate_clear;
    ImageButton btn_select_job_starttime_clear;
    SpinnerSelector campaignSelectorNew;
    SpinnerSelector estimateSalesRepSubstatusSelector;
    EditText et_select_addi_inst;
    EditText et_select_jobtype1_desc;
    EditText et_select_jobtype2_desc;
    EditText et_select_spec_inst;
    Job job;
    View layout_customer_tag;
    View layout_select_customer;
    View layout_select_customer_arrow;
    LinearLayout ll_access;
    LinearLayout ll_campaign;
    LinearLayout ll_clientname_address;
    LinearLayout ll_clientname_customer;
    LinearLayout ll_contact;
    LinearLayout ll_contact_phone_emails;
    LinearLayout ll_create_job_view;
    LinearLayout ll_crjob_addi_inst;
    LinearLayout ll_crjob_bar;
    LinearLayout ll_crjob_campaign;
    LinearLayout ll_crjob_category;
    LinearLayout ll_crjob_company_profile;
    LinearLayout ll_crjob_district;
    LinearLayout ll_crjob_duration;
    LinearLayout ll_crjob_equipment;
    LinearLayout ll_crjob_frequency;
    LinearLayout ll_crjob_jobtype1;
    LinearLayout ll_crjob_jobtype1_desc;
    LinearLayout ll_crjob_jobtype2;
    LinearLayout ll_crjob_jobtype2_desc;
    LinearLayout ll_crjob_order_type;
    LinearLayout ll_crjob_sales_region;
    LinearLayout ll_crjob_sales_rep;
    LinearLayout ll_crjob_salesrep_edit;
    LinearLayout ll_crjob_spec_inst;
    LinearLayout ll_crjob_store;
    LinearLayout ll_crjob_summary;
    LinearLayout ll_customer_paymethod;
    LinearLayout ll_customer_subtype;
    LinearLayout ll_editor;
    LinearLayout ll_ee_bar;
    LinearLayout ll_email;
    LinearLayout ll_estimate_salesrep_edit;
    LinearLayout ll_focus;
    LinearLayout ll_job_category;
    LinearLayout ll_job_client_addi_inst;
    LinearLayout ll_job_client_company_profile;
    LinearLayout ll_job_client_spec_inst;
    LinearLayout ll_job_duration;
    LinearLayout ll_job_equipment;
    LinearLayout ll_job_jobtype1;
    LinearLayout ll_job_jobtype2;
    LinearLayout ll_job_ordertype;
    LinearLayout ll_job_salesrep_edit;
    LinearLayout ll_job_start_date;
    LinearLayout ll_job_start_date_time;
    LinearLayout ll_job_start_time;
    LinearLayout ll_job_substatus;
    LinearLayout ll_job_summary;
    LinearLayout ll_job_supervisor_edit;
    LinearLayout ll_job_team_select_salesrep;
    LinearLayout ll_mapCode;
    LinearLayout ll_mapcode_access;
    LinearLayout ll_ordinary_job_view;
    LinearLayout ll_phones;
    LinearLayout ll_project;
    LinearLayout ll_servcon;
    LinearLayout ll_submit_bar;
    Vector<CeoNoteCodes> lostReasons;
    JobClientPresenter presenter;
    SpinnerSelector profileSelector;
    SpinnerSelector rankSelector;
    View read_only_job_customer_past_due_tag;
    SpinnerSelector salesRepSelector;
    Spinner sp_estimate_salerep_edit_substatus;
    Spinner sp_job_substatus;
    Spinner sp_select_job_company_profile;
    Spinner sp_select_job_sales_rep;
    Spinner sp_supervisor_job_sale_rep;
    SpinnerSelector storeSelectorNew;
    View supervisor_job_sales_rep;
    ScrollView sv_container;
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
    TextView tv_job_client_subtype_label;
    TextView tv_job_duration;
    TextView tv_job_ordertype;
    TextView tv_job_status;
    TextView tv_job_time;
    TextView tv_jobtype1;
    TextView tv_jobtype2;
    TextView tv_location_name;
    TextView tv_mapCode;
    TextView tv_phone;
    TextView tv_phone2;
    TextView tv_phone3;
    TextView tv_phone4;
    TextView tv_select_job_date_title;
    TextView tv_select_job_equipment;
    TextView tv_select_job_time_title;
    TextView tv_servcon;
    TextView tv_summary;
    Vector<CeoNoteCodes> wonReasons;

    DateTimePickerDialogFragment.OnButtonClickedListener _durationPickerDialogListener = new DateTimePickerDialogFragment.OnButtonClickedListener() {
        @Override
        public void onClicked(DateTimePickerDialogFragment fragment, DateTimePickerDialogFragment.ButtonActionType actionType) {
            if (actionType == DateTimePickerDialogFragment.ButtonActionType.Positive) {
                final Calendar dateTime = fragment.getDateTime();
                // The TimePicker argument is null because the value comes from the fragment's
                // calendar. The target listener reads only the hour and minute, so the null view
                // is never used.
                mDurTimeSetListener.onTimeSet(null, dateTime.get(Calendar.HOUR_OF_DAY), dateTime.get(Calendar.MINUTE));
            }
            // The dialog is dismissed on every button. Only the positive button applies a value.
            fragment.dismiss();
        }
    };

    DateTimePickerDialogFragment.OnButtonClickedListener _startDateTimePickerDialogListener = new DateTimePickerDialogFragment.OnButtonClickedListener() {
        @Override
        public void onClicked(DateTimePickerDialogFragment fragment, DateTimePickerDialogFragment.ButtonActionType actionType) {
            if (actionType == DateTimePickerDialogFragment.ButtonActionType.Positive) {
                final Calendar dateTime = fragment.getDateTime();
                // Only the positive button stores these fields, so a cancelled dialog leaves the
                // previous pick in place.
                mYear = dateTime.get(Calendar.YEAR);
                mMonth = dateTime.get(Calendar.MONTH);
                mDay = dateTime.get(Calendar.DAY_OF_MONTH);
                mHour = dateTime.get(Calendar.HOUR_OF_DAY);
                mMinute = dateTime.get(Calendar.MINUTE);

                // Both the date and the time come from one pick, so both are flagged as changed.
                job.hasChanged(true, fromSupervisorList, fromSalesRepresentedList, "time");
                job.hasChanged(true, fromSupervisorList, fromSalesRepresentedList, "date");

                // The arrival time is cleared whenever the start moves, just as the separate date
                // and time listeners do.
                job.setTimeArrive(null);

                updateDisplay();
                // The new values are shown before the submit starts.
                presenter.onConfirmedSubmitJob(true,false);
            }
            fragment.dismiss();
        }
    };

    TimePickerDialog.OnTimeSetListener _onTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
            // Only the first supervisor date or time pick takes effect. The flag is set before
            // anything else and nothing here clears it, so later picks are ignored until something
            // resets it.
            if (!SupervisorDateChangeFired) {
                SupervisorDateChangeFired = true;
                job.hasChanged(true,fromSupervisorList, fromSalesRepresentedList, "time");
                // For example, 8:15 becomes 8 * 3600 + 15 * 60 = 29700 seconds.
                job.setStartTimeSeconds(hourOfDay * 60 * 60 + minute * 60);

                // split the start time in seconds into hours and minutes
                if (job.getStartDateTime() != null) {
                    // Integer division splits the stored seconds into hours and minutes. For
                    // example, 34200 s gives 34200 / 3600 = 9 hours, then (34200 - 9 * 3600) / 60
                    // = 30 minutes, so 9:30. This reads back the value set just above, so that
                    // setter must run first.
                    job.setNewStartTime(job.getStartTimeSeconds()
                            / 3600, (job.getStartTimeSeconds() - (job
                            .getStartTimeSeconds() / 3600 * 3600)) / 60);
                }

                job.setTimeArrive(null);
                setJobData(job);
                presenter.onConfirmedSubmitJob(true,false);
            }
        }
    };

    DatePickerDialog.OnDateSetListener _onDateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            if (!SupervisorDateChangeFired) {
                SupervisorDateChangeFired = true;
                job.hasChanged(true, fromSupervisorList, fromSalesRepresentedList, "date");

                // The date is applied first. The stored time of day is then re-applied onto the
                // new date so the hour and minute survive the change. This is skipped when no
                // start time in seconds is set.
                job.setNewStartDate(year, monthOfYear, dayOfMonth);
                if (job.getStartTimeSeconds() != null) {
                    // This uses the same split as the time listener: 34200 s becomes 9 h 30 min.
                    job.setNewStartTime(job.getStartTimeSeconds()
                            / 3600, (job.getStartTimeSeconds() - (job
                            .getStartTimeSeconds() / 3600 * 3600)) / 60);
                }

                // Changing the start here always clears the arrival time before the job is redrawn
                // and submitted.
                job.setTimeArrive(null);

                setJobData(job);
                // The job is redrawn before it is submitted, so the view shows the new start even
                // while the submit is still running.
                presenter.onConfirmedSubmitJob(true,false);
            }
        }
    };

    private boolean SupervisorDateChangeFired = false;

    private boolean _isTextChangeSynthetic;
    /**
     * This is static, so every instance of the fragment shares one value.
     */
    public static long EstimateWonMessageJobId = 0;

    EditText et_select_subject;

    /**
     * This handler is created with the fragment, so it is bound to the looper of the thread that
     * builds the fragment. mUpdateTimeTask runs timeElapsed on that thread.
     */
    private Handler mHandler = new Handler();

    private Runnable mUpdateTimeTask = new Runnable() {
        @Override
        public void run() {
            timeElapsed();
        }
    };

    /**
     * A null value means no pick has been made yet. Each of these five fields stays null until its
     * listener fills it in.
     */
    private Integer mYear = null;

    private Integer mMonth = null;

    private Integer mDay = null;

    private Integer mHour = null;

    private Integer mMinute = null;

    /**
     * The duration hour and minute are null until the duration listener runs.
     */
    private Integer mDurHour = null;

    private Integer mDurMinute = null;

    private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {
            mYear = year;
            mMonth = monthOfYear;
            mDay = dayOfMonth;
            job.hasChanged(true, fromSupervisorList, fromSalesRepresentedList, "date");
            // The job's start is written directly only when both backend flags hold. Otherwise the
            // pick stays in mYear, mMonth and mDay and is only shown by updateDisplay.
            if ((GC.IsBackendSB360()) && (GC.allowAnyTimeJobs())) {
                 job.setNewStartDate(mYear, mMonth, mDay);

                 if (job.getStartTimeSeconds()!=null) {
                     job.setNewStartTime(job.getStartTimeSeconds() / 3600, (job
                             .getStartTimeSeconds() - (job.getStartTimeSeconds() / 3600 * 3600)) / 60);
                 }
                setJobData(job);

            } else {
                updateDisplay();
            }
        }
    };

    private TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            mHour = hourOfDay;
            mMinute = minute;
            job.hasChanged(true, fromSupervisorList, fromSalesRepresentedList, "time");
            // This branch follows the same rule as the date listener. Without both flags, the job
            // is marked as changed but its start seconds are left untouched.
            if ((GC.IsBackendSB360()) && (GC.allowAnyTimeJobs())) {
                // For example, 14:05 becomes 14 * 3600 + 5 * 60 = 50700 seconds.
                job.setStartTimeSeconds(hourOfDay * 60 * 60 + minute * 60);
                if (job.getStartDateTime() != null) {
                    job.setNewStartTime(job.getStartTimeSeconds() / 3600, (job
                            .getStartTimeSeconds() - (job.getStartTimeSeconds() / 3600 * 3600)) / 60);
                }

                setJobData(job);
            } else {
                updateDisplay();
            }
        }
    };

    private TimePickerDialog.OnTimeSetListener mDurTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            mDurHour = hourOfDay;
            mDurMinute = minute;

            // duration is kept in seconds
            job.setDuration(mDurHour * 3600 + mDurMinute * 60);
            job.hasChanged(true, fromSupervisorList, fromSalesRepresentedList, "duration");
            setJobData(job);
        }

    };

    private TimePickerDialog.OnTimeSetListener mDurChangeTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            // Unlike mDurTimeSetListener, this leaves the job untouched and hands the duration in
            // seconds to the presenter.
            presenter.onChangeDuration(hourOfDay * 3600 + minute * 60);
        }

    };

    ProgressDialog dialogCLCRefresh;

    SpinnerSelector districtSelectorNew;

    SpinnerSelector orderTypeSelectorNew;

    SpinnerSelector salesRegionSelectorNew;

    SpinnerSelector teamSelectorSalesRep;

    SpinnerSelector supervisorSalesRepSelector;

    SpinnerSelector teamSelectorSalesRepNewJob;

    SpinnerSelector statusSelectorSalesRep;

    SpinnerSelector substatusSelectorSalesRep;

    SpinnerSelector statusSelectorSalesRepNewJob;

    SpinnerSelector substatusSelectorSalesRepNewJob;

    SpinnerSelector substatusSelectorSupervisor;

    SpinnerSelector noteCodeSelector;

    SpinnerSelector jobtype1Selector;

    SpinnerSelector jobtype2Selector;

    /**
     * These caches stay null until they are filled. A null value means nothing is cached yet.
     */
    private Vector<MarketingCode> locaMarketingCodeCache = null;

    private Vector<OrderType> localOrderTypesCache = null;

    private Vector<ServiceLocation> localServiceLocationCache = null;

    private Vector<JobType> localJobTypeCache = null;

    private Vector<CompanyProfile> localProfileCache = null;

    long lastJobId = -1;

    boolean showJobCampaign = false;

    boolean showJobServCon = false;

    boolean showNewJobVisit = false;

    boolean showJobEditor = false;

    boolean showAddNewEstimate = false;

    private AlertDialog _estimateWonMessageDialogMessage;

}
