/*
 * Android fragment that shows one job or estimate, lets the user create or edit it, and lets the
 * user change its status, team, dates and won/lost outcome. It extends FragmentJob and is the view
 * passed to JobClientPresenter, and most clicks are forwarded to that presenter. initAndSetUI
 * looks up every widget and wires its listener. setJobData copies the shared job field into the
 * widgets, then calls controlJobViewsAndBars, which uses the fromNewJobCame, fromSupervisorList
 * and fromSalesRepresentedList flags to pick which panels and bars are visible. Every
 * SpinnerSelector reports picks through onSelected, keyed by the integer type it was built with.
 * Several selector lists are read on the DB thread with postDBRunnable and applied on the main
 * thread with postMainRunnable, so those selectors stay null until the posted runnable has run.
 */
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
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import com.bradetia.IServiceBridge.data.entity.Upload;
import com.bradetia.IServiceBridge.data.object.JobsWSParam;
import com.bradetia.ServiceBridge.R;
import com.bradetia.ServiceBridge.client.AppGlobal;
import com.bradetia.ServiceBridge.client.CFUtils;
import com.bradetia.sb.ui.dialog.EditTextDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.util.SparseArrayCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import com.bradetia.IServiceBridge.data.entity.EquipmentItem;
import com.bradetia.IServiceBridge.data.entity.JobCategory;
import com.bradetia.IServiceBridge.data.entity.JobSubStatus;
import com.bradetia.IServiceBridge.data.entity.Task;
import com.bradetia.IServiceBridge.data.entity.TaskToCustomerLink;
import com.bradetia.IServiceBridge.data.entity.TaskToJobLink;
import com.bradetia.IServiceBridge.data.entity.Team;
import com.bradetia.IServiceBridge.data.object.EnumSB;
import com.bradetia.IServiceBridge.presenter.JobPresenter;
import com.bradetia.IServiceBridge.utils.StringUtilis;
import com.bradetia.ServiceBridge.job.EmployeeInfoListDialog;
import com.bradetia.ServiceBridge.job.location.JobLocationCaptureActivity;
import com.bradetia.apt.ui.fragment.DateTimePickerFragment;
import com.bradetia.sb.helpers.StringHelper;
import com.bradetia.sb.ui.activity.TaskActivity;
import com.bradetia.sb.ui.fragment.StateFragment;
import com.bradetia.sb.ui.fragment.equipment.EquipmentItemListDialog;
import com.bradetia.sb.ui.state.TaskState;
import com.google.android.gms.maps.model.LatLng;
import java.util.List;
import com.bradetia.IServiceBridge.data.entity.Employee;
import com.bradetia.ServiceBridge.client.screens.SpinnerSelector.SpinnerDataSource;
import java.util.ArrayList;
import android.graphics.Color;
import com.bradetia.ServiceBridge.estimatestatusschema.EstimateStatusSchemaHelper;
import com.bradetia.IServiceBridge.data.entity.CustomField;
import com.bradetia.IServiceBridge.data.entity.KBItem;
import android.arch.lifecycle.Lifecycle;
import android.text.Html;
import com.bradetia.IServiceBridge.data.entity.CompanyBranch;
import com.bradetia.ServiceBridge.customaction.CustomAction;
import com.bradetia.ServiceBridge.customaction.CustomActionOnClickListener;
import com.bradetia.ServiceBridge.customaction.CustomActionService;
import com.bradetia.ServiceBridge.jobpartpricinggroup.JobPartPricingGroupService;
import com.bradetia.core.applciation.CoreApplication;
import com.bradetia.sb.helpers.PhoneNumberHelper;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.Collections;
import java.util.Comparator;
import android.content.Context;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import com.bradetia.IServiceBridge.utils.DateUtils;
import com.bradetia.SysLog;
import android.os.AsyncTask;
import android.view.WindowManager;
import com.bradetia.IServiceBridge.GlobalController;
import com.bradetia.IServiceBridge.WSResult;
import com.bradetia.IServiceBridge.data.entity.Photo;
import com.bradetia.IServiceBridge.data.object.PhotosDBParam;
import com.bradetia.IServiceBridge.utils.OtherUtils;
import com.bradetia.ServiceBridge.client.service.AndroidWebService;
import com.bradetia.ServiceBridge.estimate.JobScheduleEstimateWorkOrderFragment;
import com.bradetia.ServiceBridge.estimate.ScheduleEstimateWorkOrderActivity;
import com.bradetia.ServiceBridge.estimatestatusschema.EstimateSchemaService;
import com.bradetia.ServiceBridge.estimatestatusschema.EstimateStatus;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import org.json.JSONObject;

/**
 * Implements ISpinnerUser, so each SpinnerSelector built with thiss() or this reports its picks
 * back into onSelected. Deprecation warnings are suppressed for the whole class, which uses
 * ProgressDialog and Resources.getColor(int).
 */
@SuppressWarnings("deprecation")
public class FragmentJobClient extends FragmentJob implements
        IJobClientView, SpinnerSelector.ISpinnerUser {

    static final int AllDocsGuidGroup = 123;

    /**
     * Tag under which the start date-time picker is added to the child fragment manager.
     * initAndSetUI searches the same text to find a picker that survived recreation and attach
     * _startDateTimePickerDialogListener to it again.
     */
    private static final String START_DATE_TIME_PICKER_DIALOG_TAG = "com.bradetia.ServiceBridge.client.screens.FragmentJobClient.START_DATE_TIME_PICKER_DIALOG_TAG";

    /**
     * Tag for the duration picker fragment. It is looked up the same way in initAndSetUI so
     * _durationPickerDialogListener can be reattached after the fragment is recreated.
     */
    private static final String DURATION_PICKER_DIALOG_TAG = "com.bradetia.ServiceBridge.client.screens.FragmentJobClient.DURATION_PICKER_DIALOG_TAG";

    /**
     * Type codes passed to SpinnerSelector constructors and returned as typer in onSelected.
     * onSelected and the selector builders use the literal numbers (for example 29 for
     * SP_SUPERVISOR_SALES_REP and 26 for SP_COMPANY_PROFILE), so a changed value here must also be
     * changed at those call sites. MCSelectorNew and SP_NOTES_CODE share the value 1.
     */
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
    /**
     * Item ids of the won/lost context menu. onCreateContextMenu adds items with 111, 222 and 333,
     * and onContextItemSelected switches on the same literal values.
     */
    static final int WL_CANCEL = 333;
    static final int WL_LOST = 222;
    static final int WL_WON = 111;
    /**
     * Item ids 1 to 3 of the status-change context menu. onContextItemSelected passes the picked
     * id unchanged to presenter.onWantsStatusButton.
     */
    static final int mButton1 = 1;
    static final int mButton2 = 2;
    static final int mButton3 = 3;

    /**
     * Email dialog most recently built by changeClientEmail. Its OK and Cancel callbacks read this
     * field to find the window token for hiding the soft keyboard.
     */
    private AlertDialog _alertDialog;
    /**
     * Indeterminate progress dialog that cannot be cancelled by the user. It is built once in
     * onCreate, and the presenter shows and hides it through showCopyProgress and
     * hideCopyProgress.
     */
    private ProgressDialog _jobCopyProgress;
    /**
     * Indefinite snackbar created by onJobSubmited. setJobData dismisses it and clears this field
     * when a different Job object is loaded.
     */
    Snackbar _jobSubmittedSnackBar;
    /**
     * Text view used as the supervisor team picker. Its click listener is attached only after the
     * team list has been read on the DB thread, so taps before that do nothing.
     */
    TextView _supervisorTeamButton;
    Vector<CeoNoteCodes> activeReasonList; // reasons looked up to pick the rank
    /**
     * Widget references below are filled by findViewById in initAndSetUI. They are null until that
     * runs, so resetUI, setJobData and controlJobViewsAndBars may only be called afterwards.
     */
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
    /**
     * Campaign selector of the create form, type 4. It is created lazily inside the main-thread
     * runnable of initMarketingCodeSelector, so it can still be null right after initAndSetUI
     * returns.
     */
    SpinnerSelector campaignSelectorNew;
    /**
     * Status selector of the sales-rep estimate panel, type 27. It is built by
     * initSalesRepEstimateSubstatusSelector, which setJobData calls again for every job.
     */
    SpinnerSelector estimateSalesRepSubstatusSelector;
    EditText et_select_addi_inst;
    EditText et_select_jobtype1_desc;
    EditText et_select_jobtype2_desc;
    EditText et_select_spec_inst;
    /**
     * Job currently on screen, replaced by each call of setJobData. Listeners, pickers and
     * onSelected all edit this object directly, and most listeners dereference it without a null
     * check.
     */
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
    /**
     * Reason lists stored by setReasons. EstimateWonLostOptionSelected copies one of the two into
     * activeReasonList when it builds the notes dialog.
     */
    Vector<CeoNoteCodes> lostReasons;
    /**
     * Created in onCreate through initializePresenter. onResume and both context-menu callbacks
     * rebuild it with initializePresenterAndGetJob when it is found null.
     */
    JobClientPresenter presenter;
    /**
     * Company profile selector bound to btn_select_job_company_profile with type 26.
     * initCompanyProfileSelector rebuilds its item list on every setJobData.
     */
    SpinnerSelector profileSelector;
    /**
     * Rank selector of the won/lost notes dialog, type 2, holding ranks from -10 to 10. Picking a
     * note code (type 1) moves it to that code's rank.
     */
    SpinnerSelector rankSelector;
    View read_only_job_customer_past_due_tag;
    /**
     * Sales rep selector of the create form, type 28. initSalesRepSelector creates it once and
     * reinitialises it afterwards.
     */
    SpinnerSelector salesRepSelector;
    Spinner sp_estimate_salerep_edit_substatus;
    Spinner sp_job_substatus;
    Spinner sp_select_job_company_profile;
    Spinner sp_select_job_sales_rep;
    Spinner sp_supervisor_job_sale_rep;
    /**
     * Store selector, type 11, built from the same ServiceLocation list as the district and sales
     * region selectors.
     */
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
    /**
     * Won reasons from setReasons; an empty vector when the presenter passed none.
     */
    Vector<CeoNoteCodes> wonReasons;

    /**
     * Kept as a field so it can be attached again to a picker fragment restored by the child
     * fragment manager. On the positive button it forwards the picked hour and minute to
     * mDurTimeSetListener with a null picker. The dialog is dismissed whatever button was pressed.
     */
    DateTimePickerDialogFragment.OnButtonClickedListener _durationPickerDialogListener = new DateTimePickerDialogFragment.OnButtonClickedListener() {
        @Override
        public void onClicked(DateTimePickerDialogFragment fragment, DateTimePickerDialogFragment.ButtonActionType actionType) {
            if (actionType == DateTimePickerDialogFragment.ButtonActionType.Positive) {
                final Calendar dateTime = fragment.getDateTime();
                mDurTimeSetListener.onTimeSet(null, dateTime.get(Calendar.HOUR_OF_DAY), dateTime.get(Calendar.MINUTE));
            }
            fragment.dismiss();
        }
    };

    /**
     * Listener of the supervisor start date-time picker. On positive it copies year, month, day,
     * hour and minute into mYear..mMinute, writes them into the job through updateDisplay and
     * submits at once with onConfirmedSubmitJob(true, false).
     */
    DateTimePickerDialogFragment.OnButtonClickedListener _startDateTimePickerDialogListener = new DateTimePickerDialogFragment.OnButtonClickedListener() {
        @Override
        public void onClicked(DateTimePickerDialogFragment fragment, DateTimePickerDialogFragment.ButtonActionType actionType) {
            if (actionType == DateTimePickerDialogFragment.ButtonActionType.Positive) {
                final Calendar dateTime = fragment.getDateTime();
                mYear = dateTime.get(Calendar.YEAR);
                mMonth = dateTime.get(Calendar.MONTH);
                mDay = dateTime.get(Calendar.DAY_OF_MONTH);
                mHour = dateTime.get(Calendar.HOUR_OF_DAY);
                mMinute = dateTime.get(Calendar.MINUTE);

                // The picker sets date and time together, so both are flagged as changed.
                job.hasChanged(true, fromSupervisorList, fromSalesRepresentedList, "time");
                job.hasChanged(true, fromSupervisorList, fromSalesRepresentedList, "date");

                // Each supervisor date or time edit in this class sets the arrival time to null
                // before the job is resubmitted.
                job.setTimeArrive(null);

                updateDisplay();
                presenter.onConfirmedSubmitJob(true,false);
            }
            fragment.dismiss();
        }
    };

    /**
     * Supervisor time picker used when IsBackendSB360 and allowAnyTimeJobs are both true.
     * SupervisorDateChangeFired is reset to false when the dialog opens and set to true on the
     * first callback, so each opening changes and submits the job at most once.
     */
    TimePickerDialog.OnTimeSetListener _onTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
            if (!SupervisorDateChangeFired) {
                SupervisorDateChangeFired = true;
                job.hasChanged(true,fromSupervisorList, fromSalesRepresentedList, "time");
                // The start time is stored as seconds after midnight: 14:30 gives 14*3600 + 30*60
                // = 52200. Split back, that is 52200/3600 = 14 hours and (52200 - 50400)/60 = 30
                // minutes. This split is written into the start date-time only when the job
                // already has one.
                job.setStartTimeSeconds(hourOfDay * 60 * 60 + minute * 60);

                // split the start time in seconds into hours and minutes
                if (job.getStartDateTime() != null) {
                    job.setNewStartTime(job.getStartTimeSeconds()
                            / 3600, (job.getStartTimeSeconds() - (job
                            .getStartTimeSeconds() / 3600 * 3600)) / 60);
                }

                // The arrival time is cleared, then the screen is redrawn and the change is
                // submitted straight away.
                job.setTimeArrive(null);
                setJobData(job);
                presenter.onConfirmedSubmitJob(true,false);
            }
        }
    };

    /**
     * Supervisor date picker for the same any-time mode, guarded by SupervisorDateChangeFired like
     * the time picker. It sets the new date, then applies the stored seconds-of-day time again as
     * hour and minute, so the date-time keeps that time.
     */
    DatePickerDialog.OnDateSetListener _onDateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            if (!SupervisorDateChangeFired) {
                SupervisorDateChangeFired = true;
                job.hasChanged(true, fromSupervisorList, fromSalesRepresentedList, "date");

                job.setNewStartDate(year, monthOfYear, dayOfMonth);
                if (job.getStartTimeSeconds() != null) {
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

    /**
     * Set to false just before a supervisor date or time dialog is shown and set to true by its
     * first callback. This stops a second callback from the same opening from submitting the job
     * again.
     */
    private boolean SupervisorDateChangeFired = false;

    /**
     * When this is true, a text change to the subject field is still copied into the job, but it
     * is not flagged as a user edit of the summary.
     * True only while setJobData writes the summary into et_select_subject, so that change can be
     * told apart from one made by the user.
     */
    private boolean _isTextChangeSynthetic;
    /**
     * This is static, so every instance of the fragment shares one value.
     * Job whose "estimate won" message is still pending; 0 means none. It is static, so it is
     * shared by every instance. updateMessage shows the dialog once for the matching job and then
     * resets this to 0.
     */
    public static long EstimateWonMessageJobId = 0;

    /**
     * Summary field of the create and edit form. Its watcher copies every change into the job.
     * Input is limited to 100 characters when IsBackendServiceCEO is true and to 300 otherwise.
     */
    EditText et_select_subject;

    //Elapsed Time
    /**
     * This handler is created with the fragment, so it is bound to the looper of the thread that
     * builds the fragment. mUpdateTimeTask runs timeElapsed on that thread.
     * The handler runs timeElapsed through mUpdateTimeTask. setJobData removes any pending run
     * before posting a new one, so at most one stays queued from here.
     */
    private Handler mHandler = new Handler();

    // Periodically refreshes the elapsed time label
    private Runnable mUpdateTimeTask = new Runnable() {
        @Override
        public void run() {
            timeElapsed();
        }
    };

    /**
     * Working values for the pickers. The prepareLocal* methods fill them from the job before a
     * dialog opens, and the listeners write the picks back. They are boxed and start null, while
     * the picker constructors take int, so a prepare call must run before any dialog is built.
     */
    private Integer mYear = null;

    private Integer mMonth = null;

    private Integer mDay = null;

    private Integer mHour = null;

    private Integer mMinute = null;

    /**
     * Duration picker values in whole hours and minutes. prepareLocatDurationVars fills them, and
     * a negative duration gives 0 and 0.
     */
    private Integer mDurHour = null;

    private Integer mDurMinute = null;

    /**
     * Date listener of the create/edit form. When IsBackendSB360 and allowAnyTimeJobs are true,
     * the date goes onto the job directly and any stored seconds-of-day time is applied again.
     * Otherwise updateDisplay writes all five mYear..mMinute values, so mHour and mMinute must
     * already hold the time set by prepareLocalStartVars, which the start-date button calls in
     * that mode.
     */
    private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {
            mYear = year;
            mMonth = monthOfYear;
            mDay = dayOfMonth;
            job.hasChanged(true, fromSupervisorList, fromSalesRepresentedList, "date");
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

    /**
     * Time listener of the create/edit form. In the any-time mode the time is kept as seconds of
     * day and merged into the start date-time only when one exists. Otherwise updateDisplay
     * rebuilds the whole start from the five working fields, including the date prepared earlier.
     */
    private TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            mHour = hourOfDay;
            mMinute = minute;
            job.hasChanged(true, fromSupervisorList, fromSalesRepresentedList, "time");
            if ((GC.IsBackendSB360()) && (GC.allowAnyTimeJobs())) {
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

    /**
     * Used by the create-form duration picker through _durationPickerDialogListener. It sets the
     * duration in seconds, flags the change and redraws, but does not submit; for example 2 h 15
     * min becomes 2*3600 + 15*60 = 8100. The job still has to be saved or submitted from the
     * create bar.
     */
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

    /**
     * Used by the Change Duration button of an existing job. It passes the picked total in seconds
     * straight to presenter.onChangeDuration and does not edit the job here; 1 h 30 min gives
     * 5400.
     */
    private TimePickerDialog.OnTimeSetListener mDurChangeTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            presenter.onChangeDuration(hourOfDay * 3600 + minute * 60);
        }

    };

    /**
     * Progress dialog from showCLCProgress. It stays null until that method first shows it, which
     * hideCLCProgress checks before dismissing.
     */
    ProgressDialog dialogCLCRefresh;

    /**
     * District, sales region and store selectors are built from the same ServiceLocation list with
     * the location id as item id. Picking one recompiles the other two to the same id, so all
     * three name one location.
     */
    SpinnerSelector districtSelectorNew;

    SpinnerSelector orderTypeSelectorNew;

    SpinnerSelector salesRegionSelectorNew;

    /**
     * Team selector of the sales-rep panel for an existing job, type 20. It is created on the main
     * thread after the team list loads, and only when DeviceSalesRepAssigned is true; setJobData
     * then compiles it with the job's team.
     */
    SpinnerSelector teamSelectorSalesRep;

    /**
     * Sales rep selector of the supervisor panel, type 29. initSupervisorSalesRepSelector replaces
     * it with a new instance on every call.
     */
    SpinnerSelector supervisorSalesRepSelector;

    SpinnerSelector teamSelectorSalesRepNewJob;

    SpinnerSelector statusSelectorSalesRep;

    SpinnerSelector substatusSelectorSalesRep;

    SpinnerSelector statusSelectorSalesRepNewJob;

    SpinnerSelector substatusSelectorSalesRepNewJob;

    /**
     * Status selector of the supervisor panel, type 3. It is created in initAndSetUI and created
     * again in setJobData with the substatuses that match the job kind.
     */
    SpinnerSelector substatusSelectorSupervisor;

    /**
     * Note code selector of the won/lost notes dialog, type 1. It is built each time that dialog
     * opens, from the won or lost reason list.
     */
    SpinnerSelector noteCodeSelector;

    // new job
    SpinnerSelector jobtype1Selector;

    /**
     * Job type 1 and 2 selectors, types 12 and 13. initJobTypeSelectors fills both with the job
     * types of the current order type and compiles each to its stored id.
     */
    SpinnerSelector jobtype2Selector;

    /**
     * These caches stay null until they are filled. A null value means nothing is cached yet.
     * Written on the DB thread and read later in the main-thread runnable that the DB runnable
     * posts.
     */
    private Vector<MarketingCode> locaMarketingCodeCache = null;

    private Vector<OrderType> localOrderTypesCache = null;

    private Vector<ServiceLocation> localServiceLocationCache = null;

    private Vector<JobType> localJobTypeCache = null;

    private Vector<CompanyProfile> localProfileCache = null;

    /**
     * Id of the last job shown in create mode. setJobData scrolls the form to the top only when a
     * different id arrives, so redraws of the same job keep the scroll position.
     */
    long lastJobId = -1;

    /**
     * Flags set by the presenter through showJobCampaign, showJobServCon, showNewJobVisit,
     * showJobEditor and showAddNewEstimate. setJobData reads them when it fills the read-only
     * view, so a change shows only after the next setJobData.
     */
    boolean showJobCampaign = false;

    boolean showJobServCon = false;

    boolean showNewJobVisit = false;

    boolean showJobEditor = false;

    boolean showAddNewEstimate = false;

    /**
     * Dialog built once in onCreate. updateMessage shows it when EstimateWonMessageJobId equals
     * the shown job's id, and hides it for any other job.
     */
    private AlertDialog _estimateWonMessageDialogMessage;

	/**
	 * Builds the two dialogs that need the Activity, the copy progress and the won-estimate
	 * message, then creates the presenter. This runs before onCreateView, so the presenter exists
	 * before any listener that calls it is wired.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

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

	/**
	 * Calls the superclass first, then inflates job_client with theInflater and theContainer into
	 * thisFragmentView. A null view closes the fragment and returns null; otherwise initAndSetUI
	 * looks up and wires every widget before the view is returned.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);

		thisFragmentView = theInflater.inflate(R.layout.job_client,
				theContainer, false);

		if (thisFragmentView == null) {
			this.closeSelf();
			return null;
		}

		initAndSetUI();

		return thisFragmentView;
	}

	/**
	 * Single callback for every SpinnerSelector on this screen. typer is the type code the
	 * selector was built with (see the SP_* constants), and each block below handles one code.
	 * Most blocks also require a non-null job and the matching mode flag (fromNewJobCame or
	 * fromSalesRepresentedList), so a selector firing in another mode leaves the job unchanged.
	 */
	@Override
	public void onSelected(final long id, final String title, int typer) {
		// Type 29, supervisor sales rep, handled only when the id really changes. The job is
		// updated in memory first. Then, on the DB thread, the sales rep column is written by
		// plain SQL and an Upload row is queued for the supervisor job update. Any exception there
		// is only printed.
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

		// Type 1, won/lost note code: moves the rank selector to the rank stored with the matching
		// reason. It returns after the first match, so none of the later checks run for this call.
		if (typer == 1) {
			for (int i = 0; i < activeReasonList.size(); i++) {
				CeoNoteCodes reason = activeReasonList.elementAt(i);
				if (reason.getID() == id) {
					rankSelector.compile(reason.getRank());
					return;
				}
			}
		}

		// Type 3, supervisor status. Picking cancelled (in any case) while IsBackendSB360 and
		// isLostCancelReasonRequired are true first recompiles the selector back to the job's
		// current substatus. Nothing changes on the job until a reason is saved in the dialog.
		if (typer == 3) {
			if (GC.IsBackendSB360()
					&& GC.isLostCancelReasonRequired()
					&& title.toLowerCase().equals("cancelled")) {
				substatusSelectorSupervisor.compile(job.getSubStatusName());

				EditTextDialog.Builder editTextDialogBuilder = new EditTextDialog.Builder(
						getActivity());

				editTextDialogBuilder.setTitle("Reason");

				editTextDialogBuilder.setPositiveButton(R.string.str_save,
						new EditTextDialog.OnPositiveButtonClickListener() {
							@Override
							public void onClicked(String cancelReason) {
								CFUtils.hideKeyboard(getActivity());
								// The reason is stored on the job, the editable supervisor fields
								// are backed up, and then the new substatus id and name are
								// applied. onSuspensionReasonCancel can later restore that backup.
								job._cancelattionReason = cancelReason;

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

								// The job is submitted only when the id differs from the one held
								// before the pick, so picking the current status again sends
								// nothing.
								if (oldSubStatusID != id) { // submit job when
															// saving
															// substatus
									presenter.onConfirmedSubmitJob(true, false);
								}
							}
						});

				editTextDialogBuilder.setNegativeButton(R.string.dlg_cancel,
						null);

				editTextDialogBuilder.setSaveEmptyText(false);

				AlertDialog dialog = editTextDialogBuilder.build();

				dialog.show();

				return;
			} else {
				// Without the reason requirement the same steps run at once (backup, apply, flag,
				// submit on a real change), but only in supervisor mode and with a job set.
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

		// Type 20, team of an existing job in sales-rep mode. A team id above 0 forces status 2
		// Active Job with substatus 1 Assigned. Choosing <None> (id 0) restores the status and
		// substatus from the sales-rep backup taken just before. Both status selectors are then
		// recompiled so the buttons show the result.
		if (typer == 20 && job != null
				&& fromSalesRepresentedList) {
			job.backupEditableSalesRepFields();
			job.setTeamId(id);
			job.setTeamName(title);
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
			// Type 23, team of a new job. The change is flagged before setTeamId, so the
			// comparison still sees the old team. A team above 0 gives Active Job / Assigned,
			// while <None> gives Pending Job (4) with substatus 0 and an empty name.
			if (job.getTeamId() != id) {
				job.hasChanged(true, false, false, "SP_TEAM_SALESREP_NEWJOB");
			}
			job.setTeamId(id);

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

		// Type 4, campaign of a new job. initMarketingCodeSelector also calls this directly when a
		// campaign is required and none is selected, so the job receives the default campaign too.
		if (typer == 4 && job != null
				&& fromNewJobCame) {
			if (job.getMarketingCodeId() != id) {
				job.hasChanged(true, false, false, "SP_CAMPAIGN_NEW");
			}

			job.setMarketingCodeId(id);
			job.setCampaing(title);
		}

		// Type 28, sales rep of a new job; the job is flagged as changed only when the id differs.
		if (typer == 28 && job != null
				&& fromNewJobCame) { // sales rep id
			if (job.getSalesRepId() != id) {
				job.hasChanged(true, false, false, "SP_SALES_REP_JOB");
			}
			job.setSalesRepId(id);
		}
		// Type 8, order type. It always flags the job and clears both job types and their
		// descriptions, because the job type lists are loaded per order type. initJobTypeSelectors
		// then reloads both lists for the new order type, and the presenter rebuilds its custom
		// fields.
		if (typer == 8 && job != null
				&& fromNewJobCame) { // order type
			job.setOrderType(title.trim());
			job.hasChanged(true, false, false, "SP_ORDER_TYPE_NEW");

			job.setJobType1Id(0);
			job.setJobType1SKU("");
			job.setJobType1Description("");
			// Setting the description boxes fires their text watchers, which copy the same empty
			// text into the job.
			et_select_jobtype1_desc.setText("");

			job.setJobType2Id(0);
			job.setJobType2SKU("");
			job.setJobType2Description("");
			et_select_jobtype2_desc.setText("");

			refreshJobActionButtons();
			initJobTypeSelectors(job.getOrderType(), 0, 0);
			presenter.formPBTCustomFields();
		}
		// Type 12, job type 1. The job takes the selected id, the selection's string id as SKU and
		// its second title as description. The description is also shown in the editable box
		// below.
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
		// Type 13, job type 2: same steps as type 12, applied to the second job type fields.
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
		// Types 9, 10 and 11 (district, sales region, store) all carry a ServiceLocation id. The
		// presenter is told which one changed, and the other two selectors are recompiled to that
		// same id. For example, picking store id 42 moves district and region to the entries built
		// from location 42.
		if ((typer == 9
				|| typer == 10 || typer == 11)
				&& job != null && fromNewJobCame) {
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

		// Type 26, company profile, applied only for a different id. setJobData then redraws the
		// screen, which also rebuilds the profile selector for the new id.
		if (typer == 26
				&& id != job.getProfileId()) // profile id
		{
			job.setProfileId(id);
			job.hasChanged(true, false, false, "companyProfile");
			setJobData(job);
		}

		// Type 27, status in the sales-rep estimate panel. The name and id are set on the job and
		// saved straight away through presenter.saveJobSubStatus.
		if (typer == 27) {
			job.setSubStatusName(title);
			job.setSubStatusID(id);
			presenter.saveJobSubStatus();
		}
	}

	/**
	 * Shows FragmentJobFrequency as the detail fragment, clears the app-wide job fragment
	 * reference and moves the detail bar to the frequency state. Its only caller runs it after
	 * presenter.onSelectFrequency when GC.TM() returns true.
	 */
	private void onFrequencySelect() {
		// JOB: open recurrence settings
		FragmentJobFrequency f = new FragmentJobFrequency();
		AppGlobal.getInstance().showDetailFragment(f);
		AppGlobal.getInstance().setFragmentJob(null);
		AppGlobal.getInstance().setDetailBarState(GlobalController.STATE_JOB_FREQUENCY);
	}

    /**
     * Looks up every widget, attaches its listener, builds the selectors that can be built at once
     * and ends with resetUI. The team, campaign, order type, service location and job type
     * selectors are filled later on the main thread after DB reads. This runs from onCreateView
     * every time the view is created.
     */
    @Override
    public void initAndSetUI() {
        super.initAndSetUI();
        // Top buttons
        layout_customer_tag = findViewById(R.id.layout_customer_tag);
        read_only_job_customer_past_due_tag = findViewById(R.id.read_only_job_customer_past_due_tag);

        tv_job_client_subtype_label = ((TextView) findViewById(R.id.tv_job_client_subtype_label));
        // When IsBackendSB360 is true, the customer subtype row is labelled Category.
        if (GC.IsBackendSB360())
            tv_job_client_subtype_label.setText("Category:");

        ll_job_client_company_profile = (LinearLayout) findViewById(R.id.ll_job_client_company_profile);
        ll_crjob_company_profile = (LinearLayout) findViewById(R.id.ll_crjob_company_profile);
        sp_select_job_company_profile = (Spinner) findViewById(R.id.sp_select_job_company_profile);
        btn_select_job_company_profile = (Button) findViewById(R.id.btn_select_job_company_profile);
        // The button only forwards the click to the spinner, which opens the profile choices.
        btn_select_job_company_profile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sp_select_job_company_profile.performClick();
            }
        });

        sp_estimate_salerep_edit_substatus = (Spinner) findViewById(R.id.sp_estimate_salesrep_edit_substatus);
        bt_estimate_salesrep_edit_substatus = (Button) findViewById(R.id.bt_estimate_salesrep_edit_substatus);

        // Built before any job is set; a null sel selects Assigned.
        initSalesRepEstimateSubstatusSelector(null);

        bt_estimate_salesrep_edit_substatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sp_estimate_salerep_edit_substatus.performClick();
            }
        });

        ll_estimate_salesrep_edit = (LinearLayout) findViewById(R.id.ll_estimate_salesrep_edit);
        tv_job_client_profile_name = (TextView) findViewById(R.id.tv_job_client_profile_name);

        bt_estimate_salesrep_edit_start_date = (Button) findViewById(R.id.bt_estimate_salesrep_edit_start_date);
        // Start date in the sales-rep estimate panel. The picker opens at the job's start, or
        // today when there is none, and on set it passes all five fields to
        // presenter.onChangeStartDateTime. The hour and minute are the ones prepared from the job,
        // so a date change keeps the current time.
        bt_estimate_salesrep_edit_start_date.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                prepareLocalStartVars();
                DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker arg0, int pickedYear, int pickedMonth, int pickedDay) {
                        mYear = pickedYear;
                        mMonth = pickedMonth;
                        mDay = pickedDay;

                        presenter.onChangeStartDateTime(mYear, mMonth, mDay, mHour, mMinute);
                    }
                };

                DatePickerDialog dpd = new android.app.DatePickerDialog(getActivity(), dateListener, mYear, mMonth,
                        mDay);

                dpd.show();
            }
        });

        bt_estimate_salesrep_edit_start_time = (Button) findViewById(R.id.bt_estimate_salesrep_edit_start_time);
        // Start time in the same panel. The picked hour and minute are combined with the prepared
        // date and sent to presenter.onChangeStartDateTime; the last argument false makes the
        // picker use 12-hour mode.
        bt_estimate_salesrep_edit_start_time.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                prepareLocalStartVars();
                TimePickerDialog.OnTimeSetListener timeListener = new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker arg0, int pickedHour, int pickedMinute) {
                        mHour = pickedHour;
                        mMinute = pickedMinute;

                        presenter.onChangeStartDateTime(mYear, mMonth, mDay, mHour, mMinute);
                    }
                };

                TimePickerDialog tpd = new TimePickerDialog(getActivity(), timeListener, mHour, mMinute, false);

                tpd.show();
            }
        });

        bt_estimate_salesrep_edit_duration = (Button) findViewById(R.id.bt_estimate_salesrep_edit_duration);
        // Duration in the same panel, shown as a 24-hour clock value. The picker starts from the
        // job's duration, or 0:00 when it is negative, and the picked total is sent in seconds;
        // for example 1 h 45 min gives 3600 + 2700 = 6300.
        bt_estimate_salesrep_edit_duration.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                prepareLocatDurationVars();
                TimePickerDialog.OnTimeSetListener timeListener = new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker arg0, int pickedHour, int pickedMinute) {
                        mDurHour = pickedHour;
                        mDurMinute = pickedMinute;

                        int duration = 3600 * mDurHour + 60 * mDurMinute;
                        presenter.onChangeDuration(duration);
                    }
                };

                TimePickerDialog tpd = new TimePickerDialog(getActivity(), timeListener, mDurHour, mDurMinute, true);

                tpd.show();
            }
        });

        bt_estimate_salesrep_edit_summary = (Button) findViewById(R.id.bt_estimate_salesrep_edit_summary);
        // Edits the summary in a plain text dialog prefilled with the current summary. The watcher
        // disables Save while the text is empty or only spaces, and Save hands the text to
        // presenter.onChangeSummary.
        bt_estimate_salesrep_edit_summary.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
                final EditText input = new EditText(getActivity());
                input.setText(job.getSummary());
                android.app.AlertDialog alertDialog = builder
                        .setTitle("Edit summary")
                        .setView(input)
                        .setPositiveButton(getString(R.string.str_save), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String newSummary = input.getText().toString();
                                presenter.onChangeSummary(newSummary);
                            }
                        }).setNegativeButton(getString(R.string.dlg_cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).create();
                input.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // getButton returns the button only after the dialog is shown, and this
                        // watcher first fires when the user types, which is after show().
                        Button positiveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                        if (s.toString().trim().length() == 0) {
                            positiveButton.setEnabled(false);
                        } else {
                            positiveButton.setEnabled(true);
                        }
                    }
                });
                alertDialog.show();

            }
        });

        tv_job_status = (TextView) findViewById(R.id.tv_job_substatus);
        ll_project = (LinearLayout) findViewById(R.id.ll_job_project);
        bt_new_visit = (Button) findViewById(R.id.bt_add_new_visit);
        // Asks the presenter for a new job of kind 1 without copying details; the estimate copy
        // dialog below uses kind 2.
        bt_new_visit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.onNewJob(1, false);
            }
        });

        bt_new_estimate = (Button) findViewById(R.id.bt_new_estimate);
        bt_new_estimate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showJobInformationCopySelectionDialog();
            }
        });
        // Initial visibility comes from AllowCreateEstimateFromJob. For existing jobs, setJobData
        // sets it again from showAddNewEstimate.
        bt_new_estimate.setVisibility(GC.AllowCreateEstimateFromJob() ? View.VISIBLE : View.GONE);

        tv_clientname_full = (TextView) findViewById(R.id.tv_job_client_clientname_full);
        tv_customer_subtype = (TextView) findViewById(R.id.tv_job_client_subtype);
        tv_location_name = (TextView) findViewById(R.id.tv_job_client_location_name);
        tv_address_full = (TextView) findViewById(R.id.tv_job_client_address_full);
        ll_clientname_customer = (LinearLayout) findViewById(R.id.ll_job_client_customer);
        ll_customer_subtype = (LinearLayout) findViewById(R.id.ll_job_client_subtype);
        ll_clientname_address = (LinearLayout) findViewById(R.id.ll_job_client_address);

        // Location and contacts Details
        ll_contact_phone_emails = (LinearLayout) findViewById(R.id.ll_job_contactx);
        // The whole phones and email block is hidden when HideJobPhonesAndEmail is true.
        ll_contact_phone_emails.setVisibility(GC.HideJobPhonesAndEmail() ? View.GONE : View.VISIBLE);
        ll_contact = (LinearLayout) findViewById(R.id.ll_job_contact_inner);

        tv_contact_name = (TextView) findViewById(R.id.tv_job_client_contact_name);

        tv_cphone = (TextView) findViewById(R.id.tv_job_client_cphone);
        tv_phone = (TextView) findViewById(R.id.tv_job_client_phone);

        tv_cphone2 = (TextView) findViewById(R.id.tv_job_client_cphone2);
        tv_phone2 = (TextView) findViewById(R.id.tv_job_client_phone2);

        tv_cphone3 = (TextView) findViewById(R.id.tv_job_client_cphone3);
        tv_phone3 = (TextView) findViewById(R.id.tv_job_client_phone3);

        tv_cphone4 = (TextView) findViewById(R.id.tv_job_client_cphone4);
        tv_phone4 = (TextView) findViewById(R.id.tv_job_client_phone4);

        ll_phones = (LinearLayout) findViewById(R.id.ll_job_phones_inner);

        tv_summary = (TextView) findViewById(R.id.tv_job_client_summary);

        tv_category = (TextView) findViewById(R.id.tv_job_client_category);

        tv_campaing = (TextView) findViewById(R.id.tv_job_client_campaign);
        ll_campaign = (LinearLayout) findViewById(R.id.ll_job_campaign);

        ll_job_equipment = (LinearLayout) findViewById(R.id.ll_job_equipment);
        tv_equipment = (TextView) findViewById(R.id.tv_job_client_equipment);
        bt_change_job_equipment = (Button) findViewById(R.id.bt_change_job_equipment);
        // Opens EquipmentItemListDialog for the job's location. The current OSEquipID is added
        // under the extra-id key only when it is above 0. The pick is not stored on the job here;
        // it is shown and then passed to the presenter.
        bt_change_job_equipment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // create arguments
                Bundle args = new Bundle();
                args.putLong("com.bradetia.sb.ui.fragment.equipment.EquipmentItemListDialog.ARG_KEY_LOCATION_ID",
                        job.getLocationId());
                args.putString("com.bradetia.sb.ui.fragment.equipment.EquipmentItemListDialog.ARG_KEY_DIALOG_TITLE",
                        "Default Asset");
                args.putString("com.bradetia.sb.ui.fragment.equipment.EquipmentItemListDialog.ARG_KEY_NO_ITEM_TITLE",
                        "<None>");
                if (job.getOSEquipID() > 0)
                    args.putLong("com.bradetia.sb.ui.fragment.equipment.EquipmentItemListDialog.ARG_KEY_LOAD_ADDITIONAL_ID",
                            job.getOSEquipID());

                // create fragment instance
                EquipmentItemListDialog fragment = new EquipmentItemListDialog();
                fragment.setArguments(args);
                fragment.setListener(new EquipmentItemListDialog.EquipmentItemListDialogListener() {
                    @Override
                    public void onEquipmentItemSelected(long entityId) {
                        // A real item is loaded from the DB by entity id, and its OSEquipID is
                        // sent to presenter.onEquipmentChange. An item whose text is blank but
                        // whose OSEquipID is not 0 is shown as <No Display Name>.
                        // NO_PARENT_ENTITY_ID means <None> was chosen, which sends 0.
                        if (entityId != EquipmentItemListDialog.NO_PARENT_ENTITY_ID) {
                            EquipmentItem equipmentItem = GC.getDBHelper().dbService()
                                    .getEntityDB(EquipmentItem.getSelectByEntityId(entityId), EquipmentItem.class);

                            String displayName = equipmentItem.toString().trim();
                            if (StringHelper.isEmptyOrWhiteSpace(displayName) && equipmentItem.getOSEquipID() != 0)
                                displayName = "<No Display Name>";

                            tv_equipment.setText(displayName);
                            presenter.onEquipmentChange(equipmentItem.getOSEquipID());
                        } else {
                            // selected <None>
                            tv_equipment.setText("<None>");
                            presenter.onEquipmentChange(0L);
                        }
                    }
                });

                // show the dialog
                fragment.show(getChildFragmentManager(), "dialog");
            }
        });

        tv_servcon = (TextView) findViewById(R.id.tv_job_client_servcon);
        ll_servcon = (LinearLayout) findViewById(R.id.ll_job_servcon);

        tv_editor = (TextView) findViewById(R.id.tv_job_editor);
        ll_editor = (LinearLayout) findViewById(R.id.ll_job_editor);

        tv_job_time = (TextView) findViewById(R.id.tv_job_time);
        tv_job_duration = (TextView) findViewById(R.id.tv_job_duration);
        tv_elapsed = (TextView) findViewById(R.id.tv_elapsed);

        bt_job_client_location_capture = (Button) findViewById(R.id.bt_job_client_location_capture);
        // Opens JobLocationCaptureActivity for this job. It starts from the captured location when
        // there is one, else from the job's latitude and longitude strings when both are
        // non-empty. With neither, no initial point is passed.
        bt_job_client_location_capture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), JobLocationCaptureActivity.class);
                i.putExtra("com.bradetia.ServiceBridge.job.location.JobLocationCaptureActivity.EXTRA_JOB_ID",
                        job.getJobID());

                LatLng initialLatLng = null;
                if (job.getCapturedLocation() != null) {
                    initialLatLng = job.getCapturedLocation();
                } else if (StringHelper.isNotEmpty(job.getLatitude()) && StringHelper.isNotEmpty(job.getLongitude())) {
                    initialLatLng = new LatLng(Double.parseDouble(job.getLatitude()), Double.parseDouble(job
                            .getLongitude()));
                }

                if (initialLatLng != null) {
                    i.putExtra("com.bradetia.ServiceBridge.job.location.JobLocationCaptureActivity.EXTRA_INITIAL_LAT_LNG",
                            initialLatLng);
                }

                startActivity(i);
            }
        });

        bt_map_full = (Button) findViewById(R.id.bt_job_client_mapit_full);
        // When the help guide is on and an Assigned job (substatus 1) is still at guide step 0,
        // the stored step becomes 10 before the presenter opens the map. setJobData shows the next
        // guide message from that step.
        bt_map_full.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (GC.HelpGuideEnabled() && job.getSubStatusID() == 1L
                        && job.getLastHelpGuideStep() == 0) {
                    GC.getDBHelper().updateJobLastHelpGuideStep(job.getJobID(), 10);
                }
                presenter.onMap();
            }
        });

        bt_email = (Button) findViewById(R.id.bt_job_client_email);
        // Opens the email dialog prefilled with the address currently shown in tv_email.
        bt_email.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = tv_email.getText().toString();
                changeClientEmail(email);
            }
        });

        bt_job_add_task = (Button) findViewById(R.id.bt_job_add_task);
        // Creates a draft task for the current backend and links it to this job and to its
        // customer. Location and contact come from the job, the summary is built below, and then
        // the task is saved. TaskActivity is opened on the draft task list with this task
        // selected.
        bt_job_add_task.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Task task = Task.create(GC.IsBackendSB360() ? StateFragment.Backend.SB360 : StateFragment.Backend.CEO, GC);

                TaskToJobLink taskToJob = new TaskToJobLink(true);
                taskToJob.setTaskId(task.getId());
                taskToJob.setJobId(job.getJobID());
                task.addJobLink(taskToJob);

                TaskToCustomerLink customerLink = new TaskToCustomerLink(true);
                customerLink.setTaskId(task.getId());

                // The customer description joins the company name and the customer name with ", "
                // and skips blank parts: company A and customer B give "A, B", while a blank
                // company gives just "B".
                String customer = "";

                if (!StringUtilis.strIsEmptyOrWhiteSpace(job.getCompanyName())) {
                    customer += (StringUtilis.strIsEmptyOrWhiteSpace(customer) ? "" : ", ")
                            + job.getCompanyName().trim();
                }

                if (!StringUtilis.strIsEmptyOrWhiteSpace(job.getCustomerName())) {
                    customer += (StringUtilis.strIsEmptyOrWhiteSpace(customer) ? "" : ", ")
                            + job.getCustomerName().trim();
                }

                customerLink.setCustomerDescription(customer);

                customerLink.setCustomerId(job.getCustomerID());
                task.addCustomerLink(customerLink);

                task.setLocationId(job.getLocationId());
                task.setContactId(job.getContactId());
                // Summary is "#", then the estimate number for an estimate or the job number text
                // otherwise, then the customer. The device team name is added when a team is
                // assigned, else the device employee name when an employee is assigned.
                String taskSummary = "#" + (job.isEstimate() ? job.getEstimateNr() : job.getJobNumText()) + ", " + customer;

                if (GC.DeviceTeamAssigned())
                    taskSummary += ", " + GC.DeviceTeamName();
                else if (GC.DeviceEmployeeAssigned())
                    taskSummary += ", " + GC.DeviceEmployeeName();

                task.setSummary(taskSummary);
                task.setSummaryEditedByUser(true);
                // A failed save or task refresh is only printed, and TaskActivity is still opened
                // for the task id.
                try {
                    GC.getDBHelper().dbService().saveTask(task);
                    AppGlobal.getInstance().GC.refreshTasks();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // TaskState.taskIdToOpen is set to the new task's ID before TaskActivity starts.
                TaskState.taskIdToOpen = task.getId();
                Intent i = new Intent(getActivity(), TaskActivity.class);
                i.putExtra("com.bradetia.sb.ui.activity.TaskActivity.EXTRA_SELECT_SQL", Task.getSelectNotSyncedSQL());
                i.putExtra("com.bradetia.sb.ui.activity.TaskActivity.EXTRA_FILTER_TITLE", "Draft Tasks");
                i.putExtra("com.bradetia.sb.ui.activity.TaskActivity.EXTRA_ENABLE_ADD", true);
                i.putExtra("com.bradetia.sb.ui.activity.TaskActivity.EXTRA_SELECTED_TASK_ID", task.getId());
                i.putExtra("com.bradetia.sb.ui.activity.TaskActivity.EXTRA_ENABLE_DELETE", true);
                startActivity(i);
            }
        });

        bt_job_forms = (Button) findViewById(R.id.bt_job_forms);
        bt_job_forms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.onJobForms();
            }
        });
        bt_technicians = (Button) findViewById(R.id.bt_job_technicians);
        bt_technicians.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EmployeeInfoListDialog.create(getActivity(), job.TeamMembersEmpl, "Job Members").show();
            }
        });
        bt_sales_reps = (Button) findViewById(R.id.bt_job_sales_reps);
        bt_sales_reps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EmployeeInfoListDialog.create(getActivity(), job.SalesRepsEmpl, "Sales Representative").show();
            }
        });

        bt_cu_cf = (Button) findViewById(R.id.bt_job_customer_custom_fields);
        bt_cu_cf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.onJobCustomerCustomFields();
            }
        });

        bt_cu_notes = (Button) findViewById(R.id.bt_job_customer_notes);
        bt_cu_notes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.onJobCustomerNotes();
            }
        });

        // Both customer attachment buttons do the same three things: ask the presenter, move the
        // detail bar to the customer attachments state and, when GC.TM() is true, relabel the
        // title bar. The location attachment buttons below follow the same pattern.
        bt_cu_attachments = (Button) findViewById(R.id.bt_job_customer_attachments);
        bt_cu_attachments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.onJobCustomerAttachments();
                AppGlobal.getInstance().setDetailBarState(GlobalController.STATE_JOB_Cu_Attachments);
                if (GC.TM())
                    setTitleBarJobLabel(tv_num, job, GC, "Customer Attachments");
            }
        });

        bt_cu_attachments2 = (Button) findViewById(R.id.bt_job_customer_attachments2);
        bt_cu_attachments2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.onJobCustomerAttachments();
                AppGlobal.getInstance().setDetailBarState(GlobalController.STATE_JOB_Cu_Attachments);
                if (GC.TM())
                    setTitleBarJobLabel(tv_num, job, GC, "Customer Attachments");
            }
        });

        bt_job_location_attachments = (Button) findViewById(R.id.bt_job_location_attachments);
        bt_job_location_attachments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.onJobLocationAttachments();
                AppGlobal.getInstance().setDetailBarState(GlobalController.STATE_JOB_Loc_Attachments);
                if (GC.TM())
                    setTitleBarJobLabel(tv_num, job, GC, "Location Attachments");
            }
        });

        bt_job_location_attachments2 = (Button) findViewById(R.id.bt_job_location_attachments2);
        bt_job_location_attachments2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.onJobLocationAttachments();
                AppGlobal.getInstance().setDetailBarState(GlobalController.STATE_JOB_Loc_Attachments);
                if (GC.TM())
                    setTitleBarJobLabel(tv_num, job, GC, "Location Attachments");
            }
        });
        bt_loc_notes = (Button) findViewById(R.id.bt_job_location_notes);
        bt_loc_notes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.onJobLocationNotes();
            }
        });
        // row 2
        bt_cu_cf2 = (Button) findViewById(R.id.bt_job_customer_custom_fields2);
        // These second-row buttons call the same presenter methods as their first-row twins. Only
        // their visibility rules differ: refreshJobOrEstimateEditFields and setJobSpecFuncVisible
        // both set them, and whichever runs last decides.
        bt_cu_cf2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.onJobCustomerCustomFields();
            }
        });

        bt_cu_notes2 = (Button) findViewById(R.id.bt_job_customer_notes2);
        bt_cu_notes2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.onJobCustomerNotes();
            }
        });
        bt_loc_cf = (Button) findViewById(R.id.bt_job_location_custom_fields);
        bt_loc_cf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.onJobLocationCF();
                if (GC.TM())
                    setTitleBarJobLabel(tv_num, job, GC, "Location Custom Fields");
            }
        });
        bt_loc_cf2 = (Button) findViewById(R.id.bt_job_location_custom_fields2);
        bt_loc_cf2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.onJobLocationCF();
                if (GC.TM())
                    setTitleBarJobLabel(tv_num, job, GC, "Location Custom Fields");
            }
        });
        bt_loc_notes2 = (Button) findViewById(R.id.bt_job_location_notes2);
        bt_loc_notes2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.onJobLocationNotes();
            }
        });
        // row 3
        bt_kb = (Button) findViewById(R.id.bt_job_kb);
        bt_kb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.onJobKB();
            }
        });
        bt_attachments = (Button) findViewById(R.id.bt_job_attachments);
        bt_attachments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.onJobAttachments();
            }
        });

        // Built here before any job is set, so only active profiles are listed and <None> is
        // selected. setJobData rebuilds it for the actual job.
        initCompanyProfileSelector();

        bt_change_status = (Button) findViewById(R.id.bt_change_job_substatus);
        // Opens the context menu registered below; onCreateContextMenu fills it from the
        // button1..3 flags. Nothing opens when the job's substatus may not be changed or the
        // fragment is detached. With the help guide on, opening it moves step 10 to 20 for an
        // Assigned job and step 85 to 90 for substatus 4.
        bt_change_status.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (job != null && !job.canSubstatusBeChanged(GC))
                    return;
                if (getActivity() == null) {
                    return;
                }
                getActivity().openContextMenu(bt_change_status);

                if (GC.HelpGuideEnabled()) {
                    if (job.getSubStatusID() == 1L
                            && job.getLastHelpGuideStep() == 10) {
                        GC.getDBHelper().updateJobLastHelpGuideStep(job.getJobID(), 20);
                    }

                    if (job.getSubStatusID() == 4L
                            && job.getLastHelpGuideStep() == 85) {
                        GC.getDBHelper().updateJobLastHelpGuideStep(job.getJobID(), 90);
                    }
                }
            }
        });
        // openContextMenu on this button works only after the button is registered for a context
        // menu.
        registerForContextMenu(bt_change_status);

        bt_change_duration = (Button) findViewById(R.id.bt_change_job_duration);
        // Splits the current duration in seconds for the 24-hour picker. For example 5400 gives
        // 5400/3600 = 1 hour and (5400 - 3600)/60 = 30 minutes. The pick goes to
        // mDurChangeTimeSetListener, which hands it to the presenter.
        bt_change_duration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() == null) {
                    return;
                }
                int oldDur = job.getDuration();
                int durH = oldDur / 3600;
                int durMin = (oldDur - durH * 3600) / 60;

                TimePickerDialog tpd = new TimePickerDialog(getActivity(), mDurChangeTimeSetListener, durH, durMin,
                        true);
                tpd.setTitle("Duration");

                tpd.show();
            }
        });

        bt_job_history = (Button) findViewById(R.id.bt_job_history);
        bt_job_history.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.onJobHistory();
            }
        });

        ll_customer_paymethod = (LinearLayout) findViewById(R.id.ll_customer_paymethod);
        tv_customer_paymethod = (TextView) findViewById(R.id.tv_customer_paymethod);

        tv_mapCode = (TextView) findViewById(R.id.tv_job_client_map_code);
        tv_access = (TextView) findViewById(R.id.tv_job_client_access);
        tv_email = (TextView) findViewById(R.id.tv_job_client_email);

        ll_mapCode = (LinearLayout) findViewById(R.id.ll_job_client_map_code);
        ll_access = (LinearLayout) findViewById(R.id.ll_job_client_access);
        ll_mapcode_access = (LinearLayout) findViewById(R.id.ll_job_mapcode_access);
        sv_container = (ScrollView) findViewById(R.id.sv_job_client_container);

        // Both the read-only view and the create view start hidden, and controlJobViewsAndBars
        // shows one of them once a job is set.
        ll_ordinary_job_view = (LinearLayout) findViewById(R.id.ll_ordinary_job_view);
        ll_ordinary_job_view.setVisibility(View.GONE);

        ll_create_job_view = (LinearLayout) findViewById(R.id.ll_created_job_view);
        ll_create_job_view.setVisibility(View.GONE);

        ll_crjob_frequency = (LinearLayout) findViewById(R.id.ll_crjob_frequency);
        ll_crjob_frequency.setVisibility(View.GONE);

        bt_refresh_clc = (ImageButton) findViewById(R.id.ibt_crjob_refresh_clc);
        // When the device is offline, a message is shown and the presenter is not asked to
        // refresh.
        bt_refresh_clc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AppGlobal.getInstance().GC.isOnline()) {
                    showOffline();
                    return;
                }
                presenter.onWantsRefreshCLC();
            }
        });

        layout_select_customer_arrow = findViewById(R.id.layout_select_customer_arrow);
        layout_select_customer = findViewById(R.id.btn_select_job_customer);
        // A tap lets the presenter pick a customer and also calls onCLCSelect when GC.TM() is
        // true. A long press opens CLCLongPress with case 1. The location and contact buttons
        // below follow the same pattern with cases 2 and 3.
        layout_select_customer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.onSelectCustomer(false);

                if (GC.TM()) {
                    onCLCSelect();
                }
            }
        });
        layout_select_customer.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                CLCLongPress(1);
                return true;
            }
        });

        text_job_customer = (TextView) findViewById(R.id.text_job_customer);
        bt_select_location = (Button) findViewById(R.id.btn_select_job_location);
        bt_select_location.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.onSelectLocation(false);

                if (GC.TM()) {
                    onCLCSelect();
                }
            }
        });
        bt_select_location.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                CLCLongPress(2);
                return true;
            }
        });
        bt_select_contact = (Button) findViewById(R.id.btn_select_job_contact);
        bt_select_contact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.onSelectContact(false);
                if (GC.TM()) {
                    onCLCSelect();
                }
            }
        });
        bt_select_contact.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                CLCLongPress(3);
                return true;
            }
        });

        btn_select_job_startdate_clear = (ImageButton) findViewById(R.id.btn_select_job_startdate_clear);
        btn_select_job_starttime_clear = (ImageButton) findViewById(R.id.btn_select_job_starttime_clear);

        // The create-form clear buttons are visible only when IsBackendSB360 and allowAnyTimeJobs
        // are both true, the mode in which date and time are stored separately.
        btn_select_job_startdate_clear
                .setVisibility((GC.IsBackendSB360() && GC.allowAnyTimeJobs()) ? View.VISIBLE : View.GONE);
        btn_select_job_starttime_clear
                .setVisibility((GC.IsBackendSB360() && GC.allowAnyTimeJobs()) ? View.VISIBLE : View.GONE);

        // Clearing sets the date to null and redraws but does not submit; the supervisor clear
        // buttons further down also submit.
        btn_select_job_startdate_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                job.hasChanged(true, fromSupervisorList, fromSalesRepresentedList, "date");
                job.setStartDateTime(null);

                setJobData(job);
            }
        });

        btn_select_job_starttime_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                job.hasChanged(true, fromSupervisorList, fromSalesRepresentedList, "time");
                job.setStartTimeSeconds(null);

                setJobData(job);
            }
        });

        bt_select_startDate = (Button) findViewById(R.id.btn_select_job_startdate);
        // In the any-time mode only the date fields are prepared, because the time is kept
        // separately as seconds of day. Otherwise all five fields are prepared, which the
        // updateDisplay branch of mDateSetListener needs.
        bt_select_startDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() == null) {
                    return;
                }
                if (GC.IsBackendSB360() && GC.allowAnyTimeJobs())
                    prepareLocalStartDateVars();
                else
                    prepareLocalStartVars();

                DatePickerDialog dpd = new android.app.DatePickerDialog(getActivity(), mDateSetListener, mYear, mMonth,
                        mDay);
                dpd.show();
            }
        });
        bt_select_startTime = (Button) findViewById(R.id.btn_select_job_starttime);
        // Same split as the date button. The any-time mode prepares only hour and minute from the
        // stored seconds; otherwise all five fields come from the start date-time. The picker uses
        // the device's 24-hour setting.
        bt_select_startTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() == null) {
                    return;
                }
                if (GC.IsBackendSB360() && GC.allowAnyTimeJobs())
                    prepareLocalStartTimeVars();
                else
                    prepareLocalStartVars();
                boolean isDefault24H = CFUtils.isDefault24H();
                android.app.TimePickerDialog dpd = new android.app.TimePickerDialog(getActivity(), mTimeSetListener,
                        mHour, mMinute, isDefault24H);
                dpd.show();
            }
        });

        tv_select_job_date_title = (TextView) findViewById(R.id.tv_select_job_date_title);
        tv_select_job_time_title = (TextView) findViewById(R.id.tv_select_job_time_title);

        if (GC.IsBackendPBT()) {
            tv_select_job_date_title.setText("Requested Schedule Date:");
            tv_select_job_time_title.setText("Requested Schedule Time:");
        } else {
            tv_select_job_date_title.setText("Start Date:");
            tv_select_job_time_title.setText("Start Time:");
        }

        ll_crjob_duration = (LinearLayout) findViewById(R.id.ll_crjob_duration);
        bt_select_duration = (Button) findViewById(R.id.btn_select_job_duration);
        // Uses DateTimePickerDialogFragment in time-only, 24-hour mode, with the job's duration
        // shown as a clock time, so 2 h 30 min appears as 02:30. Only the hour and minute of the
        // Calendar are read back by _durationPickerDialogListener.
        bt_select_duration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() == null) {
                    return;
                }
                prepareLocatDurationVars();
                DateTimePickerDialogFragment dlgFragment = new DateTimePickerDialogFragment();
                dlgFragment.set24hTimeFormat(true);
                dlgFragment.setMode(DateTimePickerFragment.Mode.Time);
                dlgFragment.setTimeTabText("Set duration");
                dlgFragment.setShowDateTimeLabel(false);
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.HOUR_OF_DAY, mDurHour);
                cal.set(Calendar.MINUTE, mDurMinute);
                dlgFragment.setDateTime(cal);
                dlgFragment.setOnButtonClickedListener(_durationPickerDialogListener);

                // Same text as DURATION_PICKER_DIALOG_TAG; the lookup below uses it to find the
                // fragment after recreation.
                String tag = "com.bradetia.ServiceBridge.client.screens.FragmentJobClient.DURATION_PICKER_DIALOG_TAG";

                dlgFragment.show(getChildFragmentManager(), tag);
            }
        });

        // In case fragment was destroyed, restore listener
        Fragment dlgFragment = getChildFragmentManager()
                .findFragmentByTag("com.bradetia.ServiceBridge.client.screens.FragmentJobClient.DURATION_PICKER_DIALOG_TAG");

        if (dlgFragment != null) {
            DateTimePickerDialogFragment d = (DateTimePickerDialogFragment) dlgFragment;
            d.setOnButtonClickedListener(_durationPickerDialogListener);
        }

        ll_crjob_summary = (LinearLayout) findViewById(R.id.ll_crjob_subject);
        et_select_subject = (EditText) findViewById(R.id.et_select_job_subject);
        // The summary may hold 100 characters when IsBackendServiceCEO is true and 300 otherwise.
        et_select_subject.setFilters(new InputFilter[]{new InputFilter.LengthFilter(GC.IsBackendServiceCEO() ? 100 : 300)});
        CFUtils.prepareFocusControl(et_select_subject, getActivity());
        et_select_subject.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Every change copies the text into the job. The change flag is raised only when the
            // text differs from the stored summary, so setJobData writing the same summary back
            // leaves the flag alone. Only edits made outside setJobData mark the summary as edited
            // by the user.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (job != null) {
                    if (!StringUtilis.strEqual(job.getSummary(), et_select_subject.getText().toString()))
                        job.hasChanged(true, false, false, "et_select_subject");
                    job.setSummary(et_select_subject.getText().toString());
                    if (!_isTextChangeSynthetic)
                        job.setSummaryEditedByUser(true);
                }
            }
        });

        bt_select_frequency = (Button) findViewById(R.id.btn_select_job_frequency);
        bt_select_frequency.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CFUtils.hideKeyboard(getActivity());
                presenter.onSelectFrequency();

                if (GC.TM())
                    onFrequencySelect();
            }
        });

        ll_focus = (LinearLayout) findViewById(R.id.hiddenFocus);

        // Create job
        ll_crjob_bar = (LinearLayout) findViewById(R.id.ll_crjob_bar);
        ll_crjob_bar.setVisibility(View.GONE);

        bt_save_new_job = (Button) findViewById(R.id.bt_save_new_job);
        bt_save_new_job.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CFUtils.hideKeyboard(getActivity());
                presenter.onWantsSaveJob();
            }
        });

        bt_submit_new_job = (Button) findViewById(R.id.bt_submit_new_job);
        bt_submit_new_job.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CFUtils.hideKeyboard(getActivity());
                presenter.onWantsSubmitJob();
            }
        });
        bt_submit_new_job.setVisibility(View.GONE);

        bt_delete_new_job = (Button) findViewById(R.id.bt_delete_new_job);
        // Asks for confirmation before presenter.deleteJob; the question says job or estimate
        // according to isRegular.
        bt_delete_new_job.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CFUtils.hideKeyboard(getActivity());
                if (getActivity() == null) {
                    return;
                }

                new android.app.AlertDialog.Builder(getActivity())
                        .setTitle("Confirm")
                        .setMessage("Do you want to delete this " + (job.isRegular() ? "job" : "estimate") + "?")
                        .setPositiveButton(getString(R.string.dlg_yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                presenter.deleteJob();
                            }
                        }).setNegativeButton(getString(R.string.dlg_no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }).create().show();
            }
        });
        bt_delete_new_job.setVisibility(View.GONE);

        bt_send_estimate = (Button) findViewById(R.id.bt_send_estimate);
        // After confirmation, sets DoNotChangeStatusAndDurationOnlySendWorkOrder on the job and
        // calls presenter.onConfirmedStatusButton(2, 5). The button stays hidden until
        // refreshJobActionButtons shows it.
        bt_send_estimate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (job != null) {

                    if (getActivity() == null) {
                        return;
                    }
                    String question = getString(R.string.str_confirm_change_send_estimate);
                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
                    builder.setMessage(question)
                            .setTitle(getString(R.string.str_confirm_change_send_estimate_title))
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.dlg_yes), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    job.DoNotChangeStatusAndDurationOnlySendWorkOrder = true;
                                    presenter.onConfirmedStatusButton(2, 5);
                                }
                            }).setNegativeButton(getString(R.string.dlg_no), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    android.app.AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        });
        bt_send_estimate.setVisibility(View.GONE);

        ll_job_supervisor_edit = (LinearLayout) findViewById(R.id.ll_job_supervisor_edit);
        supervisor_job_sales_rep = findViewById(R.id.supervisor_job_sales_rep);

        ll_job_substatus = (LinearLayout) findViewById(R.id.ll_job_substatus);
        ll_job_duration = (LinearLayout) findViewById(R.id.ll_job_duration_all);
        ll_job_summary = (LinearLayout) findViewById(R.id.ll_job_summary);
        ll_job_start_date_time = (LinearLayout) findViewById(R.id.ll_job_start_date_time);
        ll_job_start_time = (LinearLayout) findViewById(R.id.ll_job_start_time);
        ll_job_start_date = (LinearLayout) findViewById(R.id.ll_job_start_date);
        _supervisorTeamButton = (TextView) findViewById(R.id.job_supervisor_team_button);

        sp_job_substatus = (Spinner) findViewById(R.id.sp_job_substatus);
        sp_supervisor_job_sale_rep = (Spinner) findViewById(R.id.sp_supervisor_job_sale_rep);

        bt_job_start_date_time = (Button) findViewById(R.id.bt_job_start_date_time);
        bt_job_start_date = (Button) findViewById(R.id.bt_job_start_date);
        bt_job_start_time = (Button) findViewById(R.id.bt_job_start_time);

        bt_job_start_date_clear = (ImageButton) findViewById(R.id.bt_job_start_date_clear);
        bt_job_start_time_clear = (ImageButton) findViewById(R.id.bt_job_start_time_clear);

        // Supervisor clear buttons act only when a value is set. They clear it, redraw and submit
        // the job at once.
        bt_job_start_date_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (job.getStartDateTime() != null) {
                    job.hasChanged(true, fromSupervisorList, fromSalesRepresentedList, "date");
                    job.setStartDateTime(null);

                    setJobData(job);

                    presenter.onConfirmedSubmitJob(true, false);
                }
            }
        });

        bt_job_start_time_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (job.getStartTimeSeconds() != null) {
                    job.hasChanged(true, fromSupervisorList, fromSalesRepresentedList, "time");
                    job.setStartTimeSeconds(null);

                    setJobData(job);

                    presenter.onConfirmedSubmitJob(true, false);
                }
            }
        });

        // Start rows by backend. IsBackendPBT hides all three rows. IsBackendServiceCEO, or
        // IsBackendSB360 without allowAnyTimeJobs, shows one combined date-time row.
        // IsBackendSB360 with allowAnyTimeJobs shows separate date and time rows.
        if (GC.IsBackendPBT()) {
            ll_job_start_date_time.setVisibility(View.GONE);
            ll_job_start_time.setVisibility(View.GONE);
            ll_job_start_date.setVisibility(View.GONE);
        }

        if (GC.IsBackendServiceCEO() || (GC.IsBackendSB360() && !GC.allowAnyTimeJobs())) {
            ll_job_start_date_time.setVisibility(View.VISIBLE);
            ll_job_start_time.setVisibility(View.GONE);
            ll_job_start_date.setVisibility(View.GONE);
        }

        if (GC.IsBackendSB360() && GC.allowAnyTimeJobs()) {
            ll_job_start_date_time.setVisibility(View.GONE);
            ll_job_start_time.setVisibility(View.VISIBLE);
            ll_job_start_date.setVisibility(View.VISIBLE);
        }

        // Supervisor panel. The status list starts with fixed entries (ids 1, 4, 2 and 3, preceded
        // by -1 <None> when IsBackendServiceCEO is true). Every other substatus of the job kind is
        // appended with id -1, so those entries can only be matched by name.
        if (GC.SupervisorRoleEnabled()) {
            Vector<SpinnerSelector.SpinnerDataSource> sds = new Vector<SpinnerSelector.SpinnerDataSource>();

            if (GC.IsBackendServiceCEO())
                sds.add(new SpinnerSelector.SpinnerDataSource(-1L, "<None>"));
            sds.add(new SpinnerSelector.SpinnerDataSource(1L, "Assigned"));
            sds.add(new SpinnerSelector.SpinnerDataSource(4L, EnumSB.JobTaskStatuses
                    .getInProgressStatusName(GC.IsBackendSB360() ? StateFragment.Backend.SB360 : StateFragment.Backend.CEO)));
            sds.add(new SpinnerSelector.SpinnerDataSource(2L, "Suspended"));
            sds.add(new SpinnerSelector.SpinnerDataSource(3L, "Finished"));
            Vector<JobSubStatus> substatuses = GC.get_TaskSubStatuses();
            // Substatus type 3 is used for estimates and 2 for other jobs. With no job set the
            // type is -1.
            int substType = job == null ? -1 : (job.isEstimate() ? 3 : 2);

            for (int i = 0; i < substatuses.size(); i++) {
                JobSubStatus substatus = substatuses.get(i);
                if (substatus.getSubstatusType() == substType) {
                    // Names equal, in any case, to a fixed entry are skipped so they are not
                    // listed twice.
                    if (substatus.getSubStatusName().toLowerCase().equals("Assigned".toLowerCase())
                            || substatus.getSubStatusName()
                            .toLowerCase()
                            .equals(EnumSB.JobTaskStatuses.getInProgressStatusName(GC.IsBackendSB360()
                                    ? StateFragment.Backend.SB360 : StateFragment.Backend.CEO).toLowerCase())
                            || substatus.getSubStatusName().toLowerCase().equals("Suspended".toLowerCase())
                            || substatus.getSubStatusName().toLowerCase().equals("Finished".toLowerCase())
                            || substatus.getSubStatusName().toLowerCase().equals("<None>".toLowerCase()))
                        continue;
                    sds.add(new SpinnerSelector.SpinnerDataSource(-1L, substatus.getSubStatusName()));
                }
            }
            substatusSelectorSupervisor = new SpinnerSelector(sp_job_substatus, sds, thiss(), 3,
                    "Status");
            substatusSelectorSupervisor.compile("Assigned");

            // With online team assignment enabled, the date-time button and the status spinner
            // start disabled.
            if (GC.isAssignJobTeamOnlineEnabled()) {
                bt_job_start_date_time.setEnabled(false);
                sp_job_substatus.setEnabled(false);
            }

            // BUILDING TEAM SELECTOR
            GC.getAppController().postDBRunnable(new Runnable() {

                @Override
                public void run() {
                    // Team names and ids are copied into parallel arrays on the DB thread. The
                    // click listener attached afterwards on the main thread reads them, so the
                    // team button does nothing until this has finished.
                    final Vector<Team> teams = GC.get_TeamsCashSupervisor();
                    final String[] teamStrings = new String[teams.size()];
                    final long[] teamIDs = new long[teams.size()];

                    for (int i = 0; i < teamStrings.length; i++) {
                        Team team = teams.get(i);
                        teamStrings[i] = team.getTeamName();
                        teamIDs[i] = team.getTeamID();
                    }

                    GC.getAppController().postMainRunnable(new Runnable() {
                        @Override
                        public void run() {
                            _supervisorTeamButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    int defaultItem = 0;
                                    if (job != null) {
                                        // indexOf returns -1 when the job's team is not in the
                                        // list, which leaves no item checked in the dialog.
                                        defaultItem = indexOf(teamIDs, job.getTeamId());
                                    }

                                    // The team held when the dialog opens is kept, so picking the
                                    // same team again changes nothing.
                                    final long oldTeamId = job.getTeamId();

                                    new AlertDialog.Builder(getActivity())
                                            .setTitle(R.string.job_client_fragment_supervisor_team_dialog_title)
                                            .setSingleChoiceItems(teamStrings, defaultItem,
                                                    new DialogInterface.OnClickListener() {

                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            final long newTeamId = teamIDs[which];
                                                            if (oldTeamId != newTeamId) {
                                                                onSupervisorTeamChange(newTeamId, teamStrings[which]);
                                                            }
                                                            dialog.dismiss();
                                                        }
                                                    }).show();
                                }
                            });
                        }
                    });

                }
            });

            // BUILDING SALESREP SELECTOR
            initSupervisorSalesRepSelector(0L);

            // Supervisor combined date-time picker, used for IsBackendServiceCEO or IsBackendSB360
            // without allowAnyTimeJobs. It backs up the supervisor fields before opening, starts
            // at the job's current start, and its listener writes and submits the pick.
            if (GC.IsBackendServiceCEO() || (GC.IsBackendSB360() && !GC.allowAnyTimeJobs())) {
                bt_job_start_date_time.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (getActivity() == null) {
                            return;
                        }

                        if (job != null)
                            job.backupEditableSupervisorFields();

                        prepareLocalStartVars();

                        boolean isDefault24H = CFUtils.isDefault24H();

                        DateTimePickerDialogFragment dlgFragment = new DateTimePickerDialogFragment();
                        dlgFragment.set24hTimeFormat(isDefault24H);
                        dlgFragment.setDateTime(job.getStartDateTime());

                        dlgFragment.setOnButtonClickedListener(_startDateTimePickerDialogListener);

                        String tag = "com.bradetia.ServiceBridge.client.screens.FragmentJobClient.START_DATE_TIME_PICKER_DIALOG_TAG";
                        dlgFragment.show(getChildFragmentManager(), tag);
                    }
                });

                // In case fragment was destroyed, restore listener
                Fragment startDlgFragment = getChildFragmentManager()
                        .findFragmentByTag("com.bradetia.ServiceBridge.client.screens.FragmentJobClient.START_DATE_TIME_PICKER_DIALOG_TAG");

                if (startDlgFragment != null) {
                    DateTimePickerDialogFragment d = (DateTimePickerDialogFragment) startDlgFragment;
                    d.setOnButtonClickedListener(_startDateTimePickerDialogListener);
                }
            }

            // In the any-time mode the supervisor edits date and time separately, each through its
            // own dialog and listener.
            if (GC.IsBackendSB360() && GC.allowAnyTimeJobs()) {
                bt_job_start_date.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // Opens at the job's start date or today. SupervisorDateChangeFired is
                        // reset just before show, so the listener accepts one change from this
                        // opening.
                        Calendar date = job != null && job.getStartDateTime() != null ? job.getStartDateTime() : null;
                        if (date == null) {
                            date = Calendar.getInstance();
                        }

                        Dialog dateDlg = new android.app.DatePickerDialog(getActivity(), _onDateSetListener,
                                date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
                        SupervisorDateChangeFired = false;
                        dateDlg.show();

                    }
                });

                bt_job_start_time.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Builds a clock value for the picker: today at midnight plus the stored
                        // seconds. For example 30600 seconds shows 08:30. With no stored time the
                        // picker opens at the current time.
                        final Calendar date = Calendar.getInstance();

                        if (job != null && job.getStartTimeSeconds() != null) {
                            // clearing time
                            date.set(Calendar.HOUR_OF_DAY, 0);
                            date.set(Calendar.MINUTE, 0);
                            date.set(Calendar.SECOND, 0);
                            date.set(Calendar.MILLISECOND, 0);

                            date.get(Calendar.YEAR);
                            date.add(Calendar.SECOND, job.getStartTimeSeconds());
                        }

                        android.app.Dialog dlg = new android.app.TimePickerDialog(getActivity(), _onTimeSetListener,
                                date.get(Calendar.HOUR_OF_DAY), date.get(Calendar.MINUTE), CFUtils.isDefault24H());
                        SupervisorDateChangeFired = false;
                        dlg.show();

                    }
                });
            }
        }

        ll_job_salesrep_edit = (LinearLayout) findViewById(R.id.ll_job_salesrep_edit);
        ll_job_team_select_salesrep = (LinearLayout) findViewById(R.id.ll_job_team_select_salesrep);
        bt_job_team_salesrep = (Button) findViewById(R.id.bt_job_team_salesrep);
        bt_job_status_salesrep = (Button) findViewById(R.id.bt_job_status_salesrep);
        bt_job_substatus_salesrep = (Button) findViewById(R.id.bt_job_substatus_salesrep);
        bt_job_team_info = (Button) findViewById(R.id.bt_job_team_info);

        ll_crjob_salesrep_edit = (LinearLayout) findViewById(R.id.ll_crjob_salesrep_edit);
        bt_crjob_team_salesrep = (Button) findViewById(R.id.bt_crjob_team_salesrep);
        bt_crjob_status_salesrep = (Button) findViewById(R.id.bt_crjob_status_salesrep);
        bt_crjob_substatus_salesrep = (Button) findViewById(R.id.bt_crjob_substatus_salesrep);

        // For a device with a sales rep assigned, the four status selectors are built now with no
        // selection. The two team selectors are built once the team list has been read, each
        // listing <None> with id 0 first and compiled with -1.
        if (GC.DeviceSalesRepAssigned()) {

            compileJobStatusSelector(false, 0L);
            compileJobSubstatusSelector(false, 0L, "");
            compileJobStatusSelectorNewJob(0L);
            compileJobSubstatusSelectorNewJob(0L);

            GC.getAppController().postDBRunnable(new Runnable() {
                public void run() {

                    Vector<Team> teams = GC.get_TeamsCash();
                    Vector<SpinnerSelector.SpinnerDataSource> ds = new Vector<SpinnerSelector.SpinnerDataSource>();

                    ds.add(new SpinnerSelector.SpinnerDataSource(0L, "<None>"));
                    for (Team team : teams) {
                        ds.add(new SpinnerSelector.SpinnerDataSource(team.getTeamID(), team.getTeamName()));
                    }

                    GC.getAppController().postMainRunnable(new Runnable() {

                        @Override
                        public void run() {
                            teamSelectorSalesRep = new SpinnerSelector(bt_job_team_salesrep, ds, thiss(),
                                    20, "Team");
                            teamSelectorSalesRep.compile(-1L);

                            teamSelectorSalesRepNewJob = new SpinnerSelector(bt_crjob_team_salesrep, ds, thiss(),
                                    23, "Team");
                            teamSelectorSalesRepNewJob.compile(-1L);
                        }
                    });

                }
            });

            bt_job_team_info.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (job != null) {
                        EmployeeInfoListDialog.create(getActivity(), job.TeamMembersEmpl, "Team Members").show();
                    }
                }
            });
        }

        // Category
        ll_job_category = (LinearLayout) findViewById(R.id.ll_job_category);
        // The create-form category row is hidden when no categories are cached. The dialog lists
        // <None> at position 0 and each category at its index plus one, and categoryIdsPerPosition
        // maps each position back to its id, with 0 for <None>.
        final List<JobCategory> jobCategories = GC.getJobCategoriesCashe();
        ll_crjob_category = (LinearLayout) findViewById(R.id.ll_crjob_category);
        if (jobCategories.isEmpty()) {
            ll_crjob_category.setVisibility(View.GONE);
        }

        bt_select_job_category = (Button) findViewById(R.id.bt_select_job_category);
        bt_select_job_category.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int selectedPosition = 0;
                final SparseArrayCompat<Long> categoryIdsPerPosition = new SparseArrayCompat<>();

                // +1 because of <None> category
                String[] categoryNames = new String[jobCategories.size() + 1];

                for (int i = 0; i < jobCategories.size(); i++) {
                    // start from 1 because of <None> category
                    categoryNames[i + 1] = jobCategories.get(i).getName();
                    categoryIdsPerPosition.put(i + 1, jobCategories.get(i).getId());
                    // Preselects the job's category; the selection stays at <None> when the id is
                    // not found.
                    if (job.getCategoryId() == jobCategories.get(i).getId())
                        selectedPosition = i + 1;
                }

                categoryNames[0] = "<None>";
                categoryIdsPerPosition.put(0, 0L);

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Category");
                builder.setSingleChoiceItems(categoryNames, selectedPosition, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final long selectedCategoryId = categoryIdsPerPosition.get(which);
                        if (which == 0) {
                            bt_select_job_category.setText("<None>");
                        } else {
                            bt_select_job_category.setText(jobCategories.get(which - 1).getName());
                        }
                        // The job is changed and flagged only when a different category id was
                        // chosen.
                        if (job.getCategoryId() != selectedCategoryId) {
                            job.setCategoryId(selectedCategoryId);
                            job.hasChanged(true, false, false, "SP_CATEGORY");
                        }

                        dialog.dismiss();
                    }
                });

                builder.setNegativeButton("Cancel", null);

                builder.show();
            }
        });

        ll_crjob_campaign = (LinearLayout) findViewById(R.id.ll_crjob_marketingcode);
        bt_select_job_marketingcode = (Button) findViewById(R.id.bt_select_job_marketing_code);
        // Initial campaign list with no extra id to keep and nothing selected.
        initMarketingCodeSelector(1, -1L, 0L);

        ll_crjob_equipment = (LinearLayout) findViewById(R.id.ll_crjob_equipment);
        tv_select_job_equipment = (TextView) findViewById(R.id.tv_select_job_equipment);
        // Same dialog as the existing-job equipment button, but here the pick is stored on the
        // job, and only in create mode. The job is flagged only when the OSEquipID actually
        // changes.
        tv_select_job_equipment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // create arguments
                Bundle args = new Bundle();
                args.putLong("com.bradetia.sb.ui.fragment.equipment.EquipmentItemListDialog.ARG_KEY_LOCATION_ID",
                        job.getLocationId());
                args.putString("com.bradetia.sb.ui.fragment.equipment.EquipmentItemListDialog.ARG_KEY_DIALOG_TITLE",
                        "Default Asset");
                args.putString("com.bradetia.sb.ui.fragment.equipment.EquipmentItemListDialog.ARG_KEY_NO_ITEM_TITLE",
                        "<None>");
                if (job.getOSEquipID() > 0)
                    args.putLong("com.bradetia.sb.ui.fragment.equipment.EquipmentItemListDialog.ARG_KEY_LOAD_ADDITIONAL_ID",
                            job.getOSEquipID());

                // create fragment instance
                EquipmentItemListDialog fragment = new EquipmentItemListDialog();
                fragment.setArguments(args);
                fragment.setListener(new EquipmentItemListDialog.EquipmentItemListDialogListener() {
                    @Override
                    public void onEquipmentItemSelected(long entityId) {
                        if (entityId != EquipmentItemListDialog.NO_PARENT_ENTITY_ID) {
                            if (job != null && fromNewJobCame) {
                                EquipmentItem equipmentItem = GC.getDBHelper().dbService()
                                        .getEntityDB(EquipmentItem.getSelectByEntityId(entityId), EquipmentItem.class);
                                if (job.getOSEquipID() != equipmentItem.getOSEquipID())
                                    job.hasChanged(true, false, false, "SP_EQUIPMENT_NEW");
                                job.setOSEquipID(equipmentItem.getOSEquipID());

                                String displayName = equipmentItem.toString().trim();
                                if (StringHelper.isEmptyOrWhiteSpace(displayName) && equipmentItem.getOSEquipID() != 0)
                                    displayName = "<No Display Name>";

                                tv_select_job_equipment.setText(displayName);
                            }
                        } else {
                            // selected <None>
                            if (job != null && fromNewJobCame) {
                                if (job.getOSEquipID() != 0)
                                    job.hasChanged(true, false, false, "SP_EQUIPMENT_NEW");
                                job.setOSEquipID(0L);
                                tv_select_job_equipment.setText("<None>");
                            }
                        }
                    }
                });

                // show the dialog
                fragment.show(getChildFragmentManager(), "dialog");
            }
        });

        ll_crjob_sales_rep = (LinearLayout) findViewById(R.id.ll_crjob_sales_rep);
        sp_select_job_sales_rep = (Spinner) findViewById(R.id.sp_select_job_sales_rep);

        // The create-form sales rep row is shown only when advancedCommissionsModuleEnabled is
        // true.
        if (GC.advancedCommissionsModuleEnabled()) {
            ll_crjob_sales_rep.setVisibility(View.VISIBLE);
            initSalesRepSelector(null);
        } else {
            ll_crjob_sales_rep.setVisibility(View.GONE);
        }

        ll_crjob_order_type = (LinearLayout) findViewById(R.id.ll_crjob_order_type);
        bt_select_job_order_type = (Button) findViewById(R.id.bt_select_job_order_type);
        initOrderTypeSelector("");

        ll_crjob_district = (LinearLayout) findViewById(R.id.ll_crjob_district);
        bt_select_job_district = (Button) findViewById(R.id.bt_select_job_district);

        ll_crjob_sales_region = (LinearLayout) findViewById(R.id.ll_crjob_sales_region);
        bt_select_job_sales_region = (Button) findViewById(R.id.bt_select_job_sales_region);

        ll_crjob_store = (LinearLayout) findViewById(R.id.ll_crjob_store);
        bt_select_job_store = (Button) findViewById(R.id.bt_select_job_store);
        initServiceLocationSelectors("", "", "");

        ll_crjob_jobtype1 = (LinearLayout) findViewById(R.id.ll_crjob_jobtype1);
        ll_crjob_jobtype1_desc = (LinearLayout) findViewById(R.id.ll_crjob_jobtype1_desc);
        ll_crjob_jobtype2 = (LinearLayout) findViewById(R.id.ll_crjob_jobtype2);
        ll_crjob_jobtype2_desc = (LinearLayout) findViewById(R.id.ll_crjob_jobtype2_desc);

        bt_select_job_jobtype1 = (Button) findViewById(R.id.bt_select_job_jobtype1);
        bt_select_job_jobtype2 = (Button) findViewById(R.id.bt_select_job_jobtype2);

        et_select_jobtype1_desc = (EditText) findViewById(R.id.et_select_job_jobtype1_desc);
        et_select_jobtype2_desc = (EditText) findViewById(R.id.et_select_job_jobtype2_desc);

        CFUtils.prepareFocusControl(et_select_jobtype1_desc, getActivity());
        // This watcher and those of the second description and both instruction fields copy every
        // edit into the job. They flag the job only when the text differs from the stored value.
        et_select_jobtype1_desc.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (job != null) {
                    if (!StringUtilis.strEqual(job.getJobType1Description(), et_select_jobtype1_desc.getText().toString()))
                        job.hasChanged(true, false, false, "et_select_jobtype1_desc");
                    job.setJobType1Description(et_select_jobtype1_desc.getText().toString());
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        CFUtils.prepareFocusControl(et_select_jobtype2_desc, getActivity());
        et_select_jobtype2_desc.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (job != null) {
                    if (!StringUtilis.strEqual(job.getJobType2Description(), et_select_jobtype2_desc.getText().toString()))
                        job.hasChanged(true, false, false, "et_select_jobtype2_desc");
                    job.setJobType2Description(et_select_jobtype2_desc.getText().toString());
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // The job type rows start hidden, because initJobTypeSelectors returns early while no job
        // or order type is set.
        initJobTypeSelectors("", 0L, 0L);

        ll_crjob_spec_inst = (LinearLayout) findViewById(R.id.ll_crjob_spec_inst);
        ll_crjob_addi_inst = (LinearLayout) findViewById(R.id.ll_crjob_addi_inst);

        et_select_spec_inst = (EditText) findViewById(R.id.et_crjob_spec_inst);
        CFUtils.prepareFocusControl(et_select_spec_inst, getActivity());
        et_select_spec_inst.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (job != null) {
                    if (!StringUtilis.strEqual(job.getSpecialInstructions(), et_select_spec_inst.getText().toString()))
                        job.hasChanged(true, false, false, "et_select_spec_inst");
                    job.setSpecialInstructions(et_select_spec_inst.getText().toString());
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        et_select_addi_inst = (EditText) findViewById(R.id.et_crjob_addi_inst);
        CFUtils.prepareFocusControl(et_select_addi_inst, getActivity());
        et_select_addi_inst.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (job != null) {
                    if (!StringUtilis.strEqual(job.getAdditionalInstructions(), et_select_addi_inst.getText()
                            .toString()))
                        job.hasChanged(true, false, false, "et_select_addi_inst");
                    job.setAdditionalInstructions(et_select_addi_inst.getText().toString());
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        ll_job_ordertype = (LinearLayout) findViewById(R.id.ll_job_ordertype);
        ll_job_jobtype1 = (LinearLayout) findViewById(R.id.ll_job_jobtype1);
        ll_job_jobtype2 = (LinearLayout) findViewById(R.id.ll_job_jobtype2);

        tv_job_ordertype = (TextView) findViewById(R.id.tv_job_client_ordertype);
        tv_jobtype1 = (TextView) findViewById(R.id.tv_job_client_jobtype1);
        tv_jobtype2 = (TextView) findViewById(R.id.tv_job_client_jobtype2);

        ll_job_ordertype.setVisibility(View.GONE);
        ll_job_jobtype1.setVisibility(View.GONE);
        ll_job_jobtype2.setVisibility(View.GONE);

        ll_job_client_spec_inst = (LinearLayout) findViewById(R.id.ll_job_client_spec_inst);
        ll_job_client_addi_inst = (LinearLayout) findViewById(R.id.ll_job_client_addi_inst);

        tv_job_client_spec_inst = (TextView) findViewById(R.id.tv_job_client_spec_inst);
        tv_job_client_addi_inst = (TextView) findViewById(R.id.tv_job_client_addi_inst);

        ll_job_client_spec_inst.setVisibility(View.GONE);
        ll_job_client_addi_inst.setVisibility(View.GONE);

        bt_ee_reopen = (Button) findViewById(R.id.bt_ee_reopen);
        bt_ee_reopen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showReopenDialog();
            }
        });
        ll_ee_bar = (LinearLayout) findViewById(R.id.ll_ee_bar);
        ll_ee_bar.setVisibility(View.GONE);
        bt_edit_estimate = (Button) findViewById(R.id.bt_ee_edit);
        // Backs up the editable estimate fields, calls resetRecFieldsValues, enters estimate edit
        // mode and redraws the bars. bt_cancel_edit restores from this backup.
        bt_edit_estimate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (job != null) {
                    job.backupEditableEstimateFields();
                    job.resetRecFieldsValues();
                    job.inEstimateEditMode = true;
                    presenter.estimateToEditMode();
                    controlJobViewsAndBars();
                }
            }
        });
        bt_won_lost_estimate = (Button) findViewById(R.id.bt_ee_won_lost);
        // Opens the won/lost context menu registered below, with the items Won, Lost and Cancel.
        bt_won_lost_estimate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (job != null) {

                    if (getActivity() == null) {
                        return;
                    }

                    getActivity().openContextMenu(bt_won_lost_estimate);
                }
            }
        });

        registerForContextMenu(bt_won_lost_estimate);

        bt_preview_estimate = (Button) findViewById(R.id.bt_preview_estimate);
        bt_preview_estimate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.onOpenJobEstimatePrintPreview();
            }
        });
        bt_preview_estimate.setVisibility(View.GONE);

        ll_submit_bar = (LinearLayout) findViewById(R.id.ll_submit_bar);
        ll_submit_bar.setVisibility(View.GONE);
        bt_submit_edit = (Button) findViewById(R.id.bt_submit_edit);
        bt_submit_edit.setOnClickListener(new View.OnClickListener() {
            // In won/lost mode the job is submitted through onWantsSubmitWonLostEstimate.
            // Otherwise, in sales-rep normal edit mode, FillJobTeamInfo is posted to the DB thread
            // and onWantsSubmitJob is called straight after, without waiting for it.
            @Override
            public void onClick(View v) {
                if (job != null) {
                    if (job.wonLostMode) {
                        presenter.onWantsSubmitWonLostEstimate();
                    } else {
                        if (job.inSalesRepNormalEditMode) {
                            GC.getAppController().postDBRunnable(new Runnable() {
                                @Override
                                public void run() {
                                    JobPresenter.FillJobTeamInfo(job, GC);
                                }
                            });
                        }
                        presenter.onWantsSubmitJob();
                    }
                }
            }
        });
        bt_cancel_edit = (Button) findViewById(R.id.bt_cancel_edit);
        // Sales-rep edits restore the sales-rep backup. Estimate edit or won/lost mode restores
        // the estimate backup and clears the edit markers. setJobData then redraws, and with a
        // null job it closes the screen.
        bt_cancel_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (job != null) {
                    if (fromSalesRepresentedList || job.inSalesRepNormalEditMode) {
                        job.restoreEditableSalesRepFields();
                    } else if (job.inEstimateEditMode || job.wonLostMode) {
                        job.restoreEditableEstimateFields();
                        job.ResetEstimateEditMarkers();
                    }
                }
                setJobData(job);
            }
        });

        bt_print_preview_doc = (Button) findViewById(R.id.bt_preview_doc);
        bt_print_preview_doc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.onOpenDocPrintPreview();
            }
        });
        bt_print_preview_doc.setVisibility(View.GONE);

        bt_print_preview_all = (Button) findViewById(R.id.bt_preview_all);
        bt_print_preview_all.setVisibility(View.GONE);

        // Puts every field into its empty state once all widgets are found.
        resetUI();
    }

    /**
     * Asks for confirmation, then asks the presenter to reopen the estimate; No closes the dialog
     * without doing anything.
     */
    private void showReopenDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.str_confirm_estimate_reopen_title)
                .setMessage(R.string.str_confirm_estimate_reopen_message)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        presenter.reopenEstimate();
                    }
                })
                .setNegativeButton("No", null)
                .show();
    }

    /**
     * Status choices of the sales-rep panel (type 21). <None> is offered only while no status is
     * selected (selId <= 0). Canceled and Completed are added unless onlyActiveOption is set. The
     * selector is created once and afterwards reinitialised on the same button with the new list.
     */
    private void compileJobStatusSelector(boolean onlyActiveOption, long selId) {
        Vector<SpinnerDataSource> itemProviders = new Vector<>();
        if(selId <= 0) {
            itemProviders.add(new SpinnerDataSource(0L, "<None>"));
        }

        itemProviders.add(new SpinnerDataSource(2, "Active Job"));
        itemProviders.add(new SpinnerDataSource(4, "Pending Job"));

        if(!onlyActiveOption) {
            itemProviders.add(new SpinnerDataSource(1, "Canceled Job"));
            itemProviders.add(new SpinnerDataSource(3, "Completed Job"));
        }

        if (statusSelectorSalesRep == null) {
            statusSelectorSalesRep = new SpinnerSelector(bt_job_status_salesrep, itemProviders, thiss(), 21, "Status");
        } else {
            statusSelectorSalesRep.reinit(bt_job_status_salesrep, itemProviders, thiss(), 21);
        }
        statusSelectorSalesRep.compile(selId);
    }

    /**
     * Substatus choices of the sales-rep panel (type 22). <None> with id 0 is always listed, and
     * the four standard substatuses only when showSubstatuses is true. compile receives the id and
     * the status name twice.
     */
    private void compileJobSubstatusSelector(boolean showSubstatuses, long subid, String status) {
        Vector<SpinnerDataSource> itemProviders = new Vector<>();
        itemProviders.add(new SpinnerDataSource(0L, "<None>"));
        if(showSubstatuses) {
            itemProviders.add(new SpinnerDataSource(1, "Assigned"));
            itemProviders.add(new SpinnerDataSource(4, EnumSB.JobTaskStatuses.getInProgressStatusName(GC.IsBackendSB360() ? StateFragment.Backend.SB360 : StateFragment.Backend.CEO)));
            itemProviders.add(new SpinnerDataSource(2, "Suspended"));
            itemProviders.add(new SpinnerDataSource(3, "Finished"));
        }
        if (substatusSelectorSalesRep == null) {
            substatusSelectorSalesRep = new SpinnerSelector(this.bt_job_substatus_salesrep, itemProviders, thiss(), 22, "Substatus");
        } else {
            substatusSelectorSalesRep.reinit(this.bt_job_substatus_salesrep, itemProviders, thiss(), 22);
        }
        substatusSelectorSalesRep.compile(subid, status, status);
    }

    /**
     * Status choices of the new-job sales-rep panel (type 24). Only Open Estimate (5) is listed
     * for a new estimate or a job already in status 5; otherwise Active Job and Pending Job are
     * listed.
     */
    private void compileJobStatusSelectorNewJob(long statusId) {
        Vector<SpinnerDataSource> itemProviders = new Vector<>();
        if (fromNewJobCame && isNewEstimate) {
            itemProviders.add(new SpinnerDataSource(5, "Open Estimate"));
        } else {
            if(statusId == 5)
                itemProviders.add(new SpinnerDataSource(5, "Open Estimate"));
            else {
                itemProviders.add(new SpinnerDataSource(2, "Active Job"));
                itemProviders.add(new SpinnerDataSource(4, "Pending Job"));
            }
        }
        if (statusSelectorSalesRepNewJob == null) {
            statusSelectorSalesRepNewJob = new SpinnerSelector(this.bt_crjob_status_salesrep, itemProviders, thiss(), 24, "Status");
        } else {
            statusSelectorSalesRepNewJob.reinit(this.bt_crjob_status_salesrep, itemProviders, thiss(), 24);
        }
        statusSelectorSalesRepNewJob.compile(statusId);
    }

    /**
     * Substatus choices of the new-job panel (type 25): <None> and the four standard substatuses,
     * always the same list.
     */
    private void compileJobSubstatusSelectorNewJob(long subid) {
        Vector<SpinnerDataSource> itemProviders = new Vector<>();
        itemProviders.add(new SpinnerDataSource(0L, "<None>"));
        itemProviders.add(new SpinnerDataSource(1, "Assigned"));
        itemProviders.add(new SpinnerDataSource(4, EnumSB.JobTaskStatuses.getInProgressStatusName(GC.IsBackendSB360() ? StateFragment.Backend.SB360 : StateFragment.Backend.CEO)));
        itemProviders.add(new SpinnerDataSource(2, "Suspended"));
        itemProviders.add(new SpinnerDataSource(3, "Finished"));
        if (substatusSelectorSalesRepNewJob == null) {
            substatusSelectorSalesRepNewJob = new SpinnerSelector(this.bt_crjob_substatus_salesrep, itemProviders, thiss(), 25, "Substatus");
        } else {
            substatusSelectorSalesRepNewJob.reinit(this.bt_crjob_substatus_salesrep, itemProviders, thiss(), 25);
        }
        substatusSelectorSalesRepNewJob.compile(subid);
    }

    /**
     * Long-press menu for customer (case 1), location (case 2) or contact (case 3). When the job
     * already has that entity, Edit is listed first and Search second; otherwise only Search is
     * listed. The presenter gets true only for position 0 while an Edit item exists, so position 0
     * means Search when there is none. An unknown case lists nothing and returns.
     */
    private void CLCLongPress(final int case_) {
        ArrayList<String> options = new ArrayList<String>();
        boolean hasSelect = true;
        if (case_ == 1) {
            if (job.getCustomerID() != 0) {
                options.add("Edit Customer");
            } else {
                hasSelect = false;
            }
            options.add("Search Customers");
        }
        if (case_ == 2) {
            if (job.getLocationId() != 0) {
                options.add("Edit Address");
            } else {
                hasSelect = false;
            }
            options.add("Search Addresses");
        }
        if (case_ == 3) {
            if (job.getContactId() != 0) {
                options.add("Edit Contact");
            } else {
                hasSelect = false;
            }
            options.add("Search Contacts");
        }
        final String[] items = options.toArray(new String[0]);
        if (options.size() < 1) return;

        if (getActivity() == null) return;
        final boolean hasSelect_ = hasSelect;
        new android.app.AlertDialog.Builder(getActivity())
                .setTitle("Choose action")
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (case_ == 1) presenter.onSelectCustomer(which == 0 && hasSelect_);
                        if (case_ == 2) presenter.onSelectLocation(which == 0 && hasSelect_);
                        if (case_ == 3)
                            presenter.onSelectContact(which == 0 && hasSelect_);
                        if(GC.TM()) {
                            onCLCSelect();
                        }
                    }
                })
                .create()
                .show();
    }

    /**
     * Lists active sales reps plus the inactive one whose id is passed, so a job keeps showing its
     * current rep. <None> with id 0 goes first when the list is empty, for any job that is not an
     * estimate, or for estimates when isSalesRepRequiredForEstimates is false. A null id selects
     * 0. Each call creates a new selector rather than reinitialising the old one.
     */
    private void initSupervisorSalesRepSelector(final Long id) {
        List<Employee> emps = GC.get_SalesRepsCash();
        Vector<SpinnerDataSource> list = new Vector<>();

        for (Employee emp : emps) {
            if (!emp.isActive() && (id == null || emp.getEmployeeID() != id)) continue;
            list.add(new SpinnerDataSource(emp.getEmployeeID(), emp.getEmployeeName()));
        }

        if (list.size() == 0 ||
                ((job != null)
                        && job.isEstimate()
                        && !GC.isSalesRepRequiredForEstimates())
                        || (job != null && !job.isEstimate())) {
            list.add(0, new SpinnerDataSource(0, "<None>"));
        }

        supervisorSalesRepSelector = new SpinnerSelector(this.sp_supervisor_job_sale_rep, list, thiss(), 29, "Sales Representative");
        if (id == null) {
            supervisorSalesRepSelector.compile((long) 0);
        } else supervisorSalesRepSelector.compile(id.longValue());
    }

    /**
     * Create-form sales rep list (type 28). It always starts with <None>, lists active reps by
     * first and last name, and keeps an inactive rep whose id matches. With a null id it compiles
     * 0 and then, when the device has a sales rep assigned, the device's sales rep id.
     */
    private void initSalesRepSelector(final Long id) {

        Vector<SpinnerDataSource> data = new Vector<>();
        data.add(new SpinnerDataSource(0L, "<None>"));
        List<Employee> emps = GC.get_SalesRepsCash();
        for (Employee emp : emps) {
            if (!emp.isActive() && (id == null || emp.getEmployeeID() != id)) continue;

            data.add(new SpinnerDataSource(emp.getEmployeeID(), emp.getFirstName() + " " + emp.getLastName()));
        }

        if (salesRepSelector == null) {
            salesRepSelector = new SpinnerSelector(this.sp_select_job_sales_rep, data, thiss(), 28, "Sales Representative");
        } else {
            salesRepSelector.reinit(this.sp_select_job_sales_rep, data, thiss(), 28);
        }
        if (id == null) {
            salesRepSelector.compile((long) 0);
            if(data.size() > 1) salesRepSelector.compile((long) 0);
            if (GC.DeviceSalesRepAssigned()) {
                salesRepSelector.compile(GC.DeviceSalesRepId());
            }
        } else salesRepSelector.compile(id.longValue());
    }

    /**
     * Reads marketing codes on the DB thread and builds the campaign list (type 4) on the main
     * thread. Unavailable codes are skipped unless their id equals additId, so the job's current
     * code stays listed. Only selectCase 1 has a selector to fill.
     */
    private void initMarketingCodeSelector(final int selectCase, final long additId, final long sel) {
        GC.getAppController().postDBRunnable(new Runnable() {
            @Override
            public void run() {
                locaMarketingCodeCache = GC.get_MarketingCodeCash();

                GC.getAppController().postMainRunnable(new Runnable() {
                    @Override
                    public void run() {
                        Vector<SpinnerDataSource> datasource = new Vector<>();
                        if(!GC.isMarketingCampaignRequired()) {
                            datasource.add(new SpinnerDataSource(0, "<None>"));
                        }

                        for (MarketingCode mc : locaMarketingCodeCache) {
                            //skipping if not available
                            if (mc.isAvailable() == false && mc.getMarketingCodeId() != additId) continue;
                            datasource.add(new SpinnerDataSource(mc.getMarketingCodeId(), mc.getDescription()));
                        }

                        // An empty list still gets a <None> entry, so the selector always has one
                        // item.
                        if(datasource.isEmpty()) {
                            datasource.add(new SpinnerDataSource(0, "<None>"));
                        }

                        long selectedId = sel;
                        // When a campaign is required and nothing is selected, the first listed
                        // code is chosen and passed through onSelected, so a new job stores it as
                        // well. For example, with codes 7 and 9 and no selection, 7 is selected
                        // and written to the job.
                        if(GC.isMarketingCampaignRequired() && selectedId == 0) {
                            selectedId = datasource.get(0).id;
                            onSelected(selectedId, datasource.get(0).title, 4);
                        }

                        if (selectCase == 1)  {
                            if(campaignSelectorNew == null) {
                                campaignSelectorNew = new SpinnerSelector(bt_select_job_marketingcode, datasource, thiss(), 4, "Campaign");
                            } else {
                                campaignSelectorNew.reinit(bt_select_job_marketingcode, datasource, thiss(), 4);
                            }
                            campaignSelectorNew.compile(selectedId);
                        }
                    }
                });
            }
        });
    }

    /**
     * Order types are loaded only when IsBackendPBT is true; other backends get just <None>. The
     * selector is compiled with the order type name, so the stored name selects the item.
     */
    private void initOrderTypeSelector(final String sel) {
        GC.getAppController().postDBRunnable(new Runnable() {
            @Override
            public void run() {
                if(GC.IsBackendPBT()) {
                    localOrderTypesCache = GC.get_OrderTypes();
                } else {
                    localOrderTypesCache = new Vector<OrderType>();
                }

                GC.getAppController().postMainRunnable(new Runnable() {
                    @Override
                    public void run() {

                        Vector<SpinnerDataSource> datasource = new Vector<>();
                        datasource.add(new SpinnerDataSource(0, "<None>"));
                        for (OrderType mc : localOrderTypesCache) {
                            datasource.add(new SpinnerDataSource(mc.getOrderTypeId(), mc.getOrderTypeName()));
                        }

                        if(orderTypeSelectorNew == null) {
                            orderTypeSelectorNew = new SpinnerSelector(bt_select_job_order_type, datasource, thiss(), 8, "Order Type");
                        } else {
                            orderTypeSelectorNew.reinit(bt_select_job_order_type, datasource, thiss(), 8);
                        }
                        orderTypeSelectorNew.compile(sel);
                    }
                });
            }
        });
    }

    /**
     * Status list of the sales-rep estimate panel. It uses the same fixed entries as the
     * supervisor list and then appends only substatuses of type 3, each with id -1. A null sel
     * selects Assigned; otherwise the name passed in is selected.
     */
    private void initSalesRepEstimateSubstatusSelector(String sel) {
        Vector<SpinnerDataSource> itemProviders = new Vector<>();
        if(GC.IsBackendServiceCEO())
            itemProviders.add(new SpinnerDataSource(-1L, "<None>"));
        itemProviders.add(new SpinnerDataSource(1, "Assigned"));
        itemProviders.add(new SpinnerDataSource(4, EnumSB.JobTaskStatuses.getInProgressStatusName(GC.IsBackendSB360() ? StateFragment.Backend.SB360 : StateFragment.Backend.CEO)));
        itemProviders.add(new SpinnerDataSource(2, "Suspended"));
        itemProviders.add(new SpinnerDataSource(3, "Finished"));
        Vector<JobSubStatus> jobSubstatus = GC.get_TaskSubStatuses();
        for (int i = 0; i < jobSubstatus.size(); i++) {
            JobSubStatus jss = jobSubstatus.get(i);
            if (jss.getSubstatusType() != 3) continue;
            if (jss.getSubStatusName().toLowerCase().equals("Assigned".toLowerCase()) ||
                    jss.getSubStatusName().toLowerCase().equals(EnumSB.JobTaskStatuses.getInProgressStatusName(GC.IsBackendSB360() ? StateFragment.Backend.SB360 : StateFragment.Backend.CEO).toLowerCase()) ||
                    jss.getSubStatusName().toLowerCase().equals("Suspended".toLowerCase()) ||
                    jss.getSubStatusName().toLowerCase().equals("Finished".toLowerCase()) ||
                    jss.getSubStatusName().toLowerCase().equals("<None>".toLowerCase())) continue;

            itemProviders.add(new SpinnerDataSource(-1, jss.getSubStatusName()));
        }

        if(estimateSalesRepSubstatusSelector == null) {
            estimateSalesRepSubstatusSelector = new SpinnerSelector(this.bt_estimate_salesrep_edit_substatus, itemProviders, thiss(), 27, "Status");
        } else {
            estimateSalesRepSubstatusSelector.reinit(this.bt_estimate_salesrep_edit_substatus, itemProviders, thiss(), 27);
        }

        estimateSalesRepSubstatusSelector.compile(sel == null ? "Assigned" : sel);
    }

    /**
     * Each ServiceLocation adds one entry to each of the three lists, all carrying the location
     * id, so the lists stay aligned by id. The lists are filled only when IsBackendPBT is true.
     * Each selector is compiled with the stored district, region or store text.
     */
    private void initServiceLocationSelectors(final String dis, final String reg, final String store) {
        GC.getAppController().postDBRunnable(new Runnable() {
            @Override
            public void run() {
                if(GC.IsBackendPBT())
                    localServiceLocationCache = GC.getDBHelper().getServiceLocationsFromDB();
                else
                    localServiceLocationCache = new Vector<>();

                GC.getAppController().postMainRunnable(new Runnable() {
                    @Override
                    public void run() {
                        Vector<SpinnerDataSource> districts = new Vector<>();
                        Vector<SpinnerDataSource> sales_regions = new Vector<>();
                        Vector<SpinnerDataSource> stores = new Vector<>();
                        districts.add(new SpinnerDataSource(0, "<None>"));
                        sales_regions.add(new SpinnerDataSource(0, "<None>"));
                        stores.add(new SpinnerDataSource(0, "<None>"));
                        for (ServiceLocation sl : localServiceLocationCache) {
                            districts.add(new SpinnerDataSource(sl.getLocationID(), sl.getDistrict()));
                            sales_regions.add(new SpinnerDataSource(sl.getLocationID(), sl.getRegion()));
                            stores.add(new SpinnerDataSource(sl.getLocationID(), sl.getStore()));
                        }
                        if(districtSelectorNew == null) {
                            districtSelectorNew = new SpinnerSelector(bt_select_job_district, districts, thiss(), 9, "District");
                        }
                        else districtSelectorNew.reinit(bt_select_job_district, districts, thiss(), 9);
                        districtSelectorNew.compile(dis, true);
                        if(salesRegionSelectorNew == null) {
                            salesRegionSelectorNew = new SpinnerSelector(bt_select_job_sales_region, sales_regions, thiss(), 10, "Sales Region");
                        }
                        else salesRegionSelectorNew.reinit(bt_select_job_sales_region, sales_regions, thiss(), 10);
                        salesRegionSelectorNew.compile(reg, true);
                        if(storeSelectorNew == null) {
                            storeSelectorNew = new SpinnerSelector(bt_select_job_store, stores, thiss(), 11, "Store");
                        }
                        else storeSelectorNew.reinit(bt_select_job_store, stores, thiss(), 11);
                        storeSelectorNew.compile(store, true);
                    }
                });
            }
        });
    }


	/**
	 * Clears every read-only text and puts the create form back to its placeholders. It also stops
	 * the elapsed-time updates. initMarketingCodeSelector, and on IsBackendPBT the other list
	 * builders, are called again, so those selectors refresh later on the main thread.
	 */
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
		mHandler.removeCallbacks(mUpdateTimeTask);
		
		/******** PBT *******/		
		tv_job_ordertype.setText("");
		tv_jobtype1.setText("");
		tv_jobtype2.setText("");

		/******** CRIV *******/
		text_job_customer.setText("Select...");
		bt_select_location.setText("Select...");
		bt_select_contact.setText("Select...");
		
		// Placeholders are Select... except when IsBackendSB360 and allowAnyTimeJobs are both
		// true, where No Date and No Time mark an unset date or time.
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
			
			initOrderTypeSelector("");
			initServiceLocationSelectors("","","");
			initJobTypeSelectors("", 0, 0);
			
			et_select_spec_inst.setText("");
			et_select_addi_inst.setText("");
		}

		// Focus moves to the hidden ll_focus view, so no edit field keeps it.
		ll_focus.requestFocus();
	}

	/**
	 * Creates the presenter with this view and hands it to FragmentJob as well, so both classes
	 * work with the same instance.
	 */
	@Override
    public void initializePresenter()
    {
        presenter = new JobClientPresenter(this, AppGlobal.getInstance().GC);
        super.setPresenter(presenter);
    }

	/**
	 * Shows the two job type rows only when IsBackendPBT is true and the job has an order type;
	 * otherwise it hides them and returns. The check reads job.getOrderType(), while the orderType
	 * argument is used only for the query. A blank argument is replaced by a fixed placeholder
	 * string before the DB lookup.
	 */
	private void initJobTypeSelectors(final String orderType, final long jobtypeId1, final long jobtypeId2)
	{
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
				if(StringUtilis.strIsEmptyOrWhiteSpace(orderType))
					orderType_ = "----";

				localJobTypeCache = GC.getDBHelper().getJobTypesFromDB(orderType_);

				GC.getAppController().postMainRunnable(new Runnable()
				{
					public void run() {
						Vector<SpinnerSelector.SpinnerDataSource> itemList1 = new Vector<SpinnerSelector.SpinnerDataSource>();
						Vector<SpinnerSelector.SpinnerDataSource> itemList2 = new Vector<SpinnerSelector.SpinnerDataSource>();

						itemList1.add(new SpinnerSelector.SpinnerDataSource(0,"<None>"));
						itemList2.add(new SpinnerSelector.SpinnerDataSource(0,"<None>"));

						for(JobType j : localJobTypeCache)	{
							// Both lists get the same four values per job type. onSelected later
							// reads back the selection's string id and second title into the job.
							itemList1.add(new SpinnerSelector.SpinnerDataSource(j.getInternalJobTypeId(), j.getSKU(), j.getTypeSKU(), j.getJobDesc()));
							itemList2.add(new SpinnerSelector.SpinnerDataSource(j.getInternalJobTypeId(), j.getSKU(), j.getTypeSKU(), j.getJobDesc()));
						}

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

	/**
	 * Decides which panels, bars and rows are visible from the mode flags and the backend, then
	 * refreshes the action buttons and editable fields. Create mode shows the create view and its
	 * bar. Otherwise, estimate edit mode shows the create view with the submit bar. Sales-rep mode
	 * shows the read-only view with the submit bar only when the job has unsaved changes. Any
	 * other case shows the read-only view with the estimate bar for estimates.
	 */
	private void controlJobViewsAndBars()
	{
		ll_job_summary.setVisibility(!GC.IsBackendPBT() ? View.VISIBLE : View.GONE);
		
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
			// The supervisor and sales-rep edit panels follow their list flags. The plain status
			// row is shown only when neither list applies and the device has no sales rep
			// assigned.
			ll_job_supervisor_edit.setVisibility(fromSupervisorList? View.VISIBLE : View.GONE);
			ll_job_salesrep_edit.setVisibility(fromSalesRepresentedList? View.VISIBLE : View.GONE);			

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
				// A device with a sales rep assigned that views an estimate outside the sales-rep
				// list gets the estimate edit panel, which takes the place of the summary,
				// duration and status rows.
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
			
			// The estimate preview appears on a regular job that has a parent estimate document
			// guid.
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
				// The estimate bar shows for non-history estimates when WonLostEditEstimates is
				// true. For estimates on IsBackendSB360 the status schema helper decides instead,
				// using the supervisor rule or the regular rule according to
				// FromSupervisorListCame.
				ll_ee_bar.setVisibility(job.isEstimate() && 
						GC.WonLostEditEstimates() && !job.IsHistory ? View.VISIBLE : View.GONE);
				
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

		refreshJobActionButtons();

		refreshJobOrEstimateEditFields();
		// The frequency row is hidden for an IsBackendSB360 job with no start date, for a new
		// estimate, outside create mode, for a batch job (BatchJobID > 0) and on IsBackendPBT.
		ll_crjob_frequency.setVisibility(((GC.IsBackendSB360() && job != null && job.getStartDateTime() == null) || 
				isNewEstimate ||
				!fromNewJobCame || (job.getBatchJobID() > 0) || GC.IsBackendPBT()) ? View.GONE : View.VISIBLE);
		
		// The campaign and equipment create rows are hidden in estimate edit mode and on
		// IsBackendPBT, and equipment also needs EquipmentEnabled.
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
		// Print button rules: IsBackendServiceCEO needs DocsPrintPreviewEnabled and a work order
		// document guid, while other backends only need a saved job (id > 0). Saved estimates on
		// IsBackendSB360 use getViewEstimatePdfButtonVisibility instead.
		boolean bwo_print = GC.IsBackendServiceCEO() ? 
				(GC.DocsPrintPreviewEnabled() && !StringUtilis.strIsEmptyOrWhiteSpace(job.getWODocGuid())) :
					job.getJobID() > 0;
		bt_print_preview_doc.setVisibility(bwo_print ? View.VISIBLE : View.GONE);
		
		if (job.isEstimate() && (job.getJobID() > 0) && GC.IsBackendSB360())
		{
			bwo_print = EstimateStatusSchemaHelper.getViewEstimatePdfButtonVisibility(job);
			bt_print_preview_doc.setVisibility(bwo_print ? View.VISIBLE : View.GONE);
		}		
		
		// In estimate edit mode the select hints are hidden, and the location and contact buttons
		// get black text and 9 dp padding. The padding is converted to pixels with the display
		// density and rounded, for example 9 × 2.0 = 18 px.
		if (job != null && job.inEstimateEditMode == true)
		{
			final int scaled = Math.round(9f * getResources().getDisplayMetrics().density);
			View v = findViewById(R.id.tv_select_job_customer_hint);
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
	 * Each PBT row is shown only on IsBackendPBT and only when its label already holds non-blank
	 * text, so setJobData must set those texts before this runs.
	 */
	private void controlPBTLabelsVisibility() {
		ll_job_ordertype.setVisibility(GC.IsBackendPBT() && !StringUtilis.strIsEmptyOrWhiteSpace(tv_job_ordertype.getText().toString()) ? 	View.VISIBLE : View.GONE);

		ll_job_jobtype1.setVisibility(GC.IsBackendPBT() && !StringUtilis.strIsEmptyOrWhiteSpace(tv_jobtype1.getText().toString()) ? 	View.VISIBLE : View.GONE);
		ll_job_jobtype2.setVisibility(GC.IsBackendPBT() && !StringUtilis.strIsEmptyOrWhiteSpace(tv_jobtype2.getText().toString()) ? 	View.VISIBLE : View.GONE);
	
		ll_job_client_spec_inst.setVisibility(GC.IsBackendPBT() && !StringUtilis.strIsEmptyOrWhiteSpace(tv_job_client_spec_inst.getText().toString()) ? 	View.VISIBLE : View.GONE);
		ll_job_client_addi_inst.setVisibility(GC.IsBackendPBT() && !StringUtilis.strIsEmptyOrWhiteSpace(tv_job_client_addi_inst.getText().toString()) ? 	View.VISIBLE : View.GONE);
	}

	/**
	 * Sets the enabled and visible state of the create, edit and estimate buttons. eeb_visible
	 * starts from the edit button's current visibility and changes only in create mode and for
	 * saved IsBackendSB360 estimates, so other modes keep the visibility it already had.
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
			// Edit and won/lost of an estimate need WonLostEditEstimates, an open estimate, and
			// either a substatus above 0 or a device with a sales rep assigned.
			boolean wle = GC.WonLostEditEstimates()
					&& job.isOpenEstimate()
					&& (job.getSubStatusID() > 0 || GC.DeviceSalesRepAssigned());
			if (job.inEstimateEditMode) {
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
					// Create mode: submit and delete are hidden once the job is submitted or while
					// notSavedYet is set. Save is hidden after submit and is enabled only while
					// the job has unsaved changes.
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

					// The edit-estimate button is hidden whenever send estimate is offered, that
					// is for an open estimate on a device with a sales rep assigned.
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
		// Runs last, so the SB360 schema result, or the mode-based value from above, sets the
		// final visibility of the edit button.
		bt_edit_estimate.setVisibility(eeb_visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * can_edit holds for a job in create mode that is not submitted and has no schedule
	 * (ScheduleID < 0). otherwise holds in that case and also in estimate edit mode. So date,
	 * time, summary and the PBT fields open in estimate edit mode too, while customer, category,
	 * campaign, equipment and sales rep need can_edit.
	 */
	private void refreshJobOrEstimateEditFields() {
		boolean can_edit = job != null && !job.isSubmited()
				&& fromNewJobCame && job.getScheduleID()<0;
		boolean otherwise = (job != null && !job.isSubmited()
				&& fromNewJobCame && job.getScheduleID()<0)
				|| job.inEstimateEditMode;

		boolean isBatchJob = job == null ? false : job.getBatchJobID()>0;
		layout_select_customer.setEnabled(can_edit && !isBatchJob);
		layout_select_customer_arrow.setVisibility((can_edit && !isBatchJob) ? View.VISIBLE
				: View.GONE);
		// Location and contact can be chosen only after a customer is set.
		bt_select_location.setEnabled(can_edit && job.getCustomerID()!=0);
		bt_select_contact.setEnabled(can_edit && job.getCustomerID()!=0);
		bt_cu_notes2.setVisibility(job.getCustomerID() != 0
				&& GC.JobCustomerNotesVisibleNow ? View.VISIBLE : View.GONE);
		bt_loc_notes2.setVisibility(job.getLocationId() != 0
				&& GC.JobLocationNotesVisibleNow ? View.VISIBLE : View.GONE);

		// Each of the four lookups below asks only whether the DB holds any matching rows, and a
		// query error counts as none. Custom fields of type 0 decide the customer button and type
		// 9 the location button. KB items for the presenter job's customer or location decide the
		// attachment buttons, which also need IsBackendSB360.
		boolean hasCustomerCFs = false;
		try {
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
		// The create-form status and substatus selectors are always disabled; they change only
		// through the team choice in onSelected type 23.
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
		// Once a PBT job is submitted, the requested schedule titles are relabelled Start Date and
		// Start Time.
		if (GC.IsBackendPBT() && job.isSubmited()) {
			tv_select_job_date_title.setText("Start Date:");
			tv_select_job_time_title.setText("Start Time:");
		}

		// When the team may be changed, the team picker row replaces the read-only team info
		// button. Otherwise the info button is shown and is enabled only when a team is assigned.
		boolean allowToChange = canChangeSalesRepFields();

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
	 * Team editing needs AllowAssignTeamsSalesRep and a job. The job must also be pending with no
	 * team, or now have status 2 while its status before the change was 4.
	 */
	private boolean canChangeSalesRepFields() {
		boolean allowToChange = GC.AllowAssignTeamsSalesRep()
					&& job != null
					&& ((job.isPending() && !job.IsTeamAssigned
					) || (job.getStatusID() == 2L && job
					.getStatusIdBeforeChange() == 4L));
		return allowToChange;
	}


	/**
	 * Main render path. It does nothing until the fragment is at least STARTED, so earlier calls
	 * are lost. A null job closes the screen. Otherwise it rebuilds the plugin area and selectors,
	 * fills the create-form fields, fills the read-only view for existing jobs and finally sets
	 * visibility through controlJobViewsAndBars.
	 */
	@Override
	public void setJobData(Job job)
	{
		if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED))
		{
			return;
		}

		// The comparison is by reference, so the snackbar stays only while the same Job object is
		// being redrawn.
		if (_jobSubmittedSnackBar != null && job != this.job)
		{
			_jobSubmittedSnackBar.dismiss();
			_jobSubmittedSnackBar = null;
		}

		this.job = job;
		if (this.job == null)
		{
			closeSelf();
			return;
		}
		super.setJobData(job);

		updateMessage();

		// Custom actions of type 1 (estimates) or 0 (jobs) are sorted by plugin name, so the
		// actions of one plugin sit next to each other; the grouping loop below relies on that
		// order.
		List<CustomAction> actions = CoreApplication.get().requestService(CustomActionService.class)
				.getCustomActions(job.isEstimate() ? 1 : 0);

		Collections.sort(actions, new Comparator<CustomAction>()
		{
			@Override
			public int compare(CustomAction o1, CustomAction o2)
			{
				return o1.getPluginName().compareTo(o2.getPluginName());
			}
		});

		// The plugin area is rebuilt from scratch on every call. Any exception while building it
		// is swallowed, and the rest of setJobData still runs.
		try
		{
			ViewGroup pluginLayoutContainer = (ViewGroup) findViewById(R.id.job_client_plugin_layout);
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

				// The first action opens the first group, and each new plugin name starts another
				// layout. For example, sorted actions A:x, A:y, B:z give group A with buttons x
				// and y, then group B with button z.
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

		// Company and customer names go on separate lines, and blank names are skipped.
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

		// The location name is added only in create mode, since the read-only view shows it in
		// tv_location_name. City, state and postal code are joined with ", " only before a
		// non-empty part: city X, state Y and postal code Z give "X, Y, Z", and an empty state
		// gives "X, Z".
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

		String comma1 = StringUtilis.strIsEmpty(job.getStateOrProvince()) ? "" : ", ";
		String comma2 = StringUtilis.strIsEmpty(job.getPostalCode()) ? "" : ", ";
		addressFull += job.getCity() + comma1 + job.getStateOrProvince() + comma2 + job.getPostalCode();

		if (GC.IsBackendSB360())
		{
			// On IsBackendSB360 a Branch line is added for the branch whose id matches the job's
			// branch.
			if (GC.getCompanyBranches().size() > 0)
			{
                for (CompanyBranch branch : (Vector<CompanyBranch>) GC.getCompanyBranches())
                {
                    if (branch.getId() == job.getCompanyBranchId())
                        addressFull += "\nBranch: " + branch.getName();
                }
			}
		}

        // A captured location is used first. When none is captured, the job's latitude and
        // longitude strings are parsed if both are non-empty. The resulting point is appended as
        // formatted coordinates.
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

		// Phone labels default to Phone1 and Phone2, or to Home and Work when IsBackendPBT is
		// true.
		String phone1Type = StringUtilis.strIsEmptyOrWhiteSpace(job.getPhoneType1()) ? "Phone1" : job.getPhoneType1();
		String phone2Type = StringUtilis.strIsEmptyOrWhiteSpace(job.getPhoneType2()) ? "Phone2" : job.getPhoneType2();

		if (GC.IsBackendPBT())
		{
			phone1Type = StringUtilis.strIsEmptyOrWhiteSpace(job.getPhoneType1()) ? "Home" : job.getPhoneType1();
			phone2Type = StringUtilis.strIsEmptyOrWhiteSpace(job.getPhoneType2()) ? "Work" : job.getPhoneType2();
		}

		// Contact text is the contact name (blank on IsBackendPBT), followed by one line per
		// non-blank phone and the email, for example "name\nPhone1: number\nEmail: address". The
		// third phone is always labelled Cell Phone.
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

		// Each select button shows Select... while its id is 0, and otherwise the text built
		// above.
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

		// With no start date-time, every start button shows Select...; the supervisor date-time
		// button is updated only in supervisor mode outside create mode.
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
			// On a submitted PBT job, a start year before 1901 is shown as blank date and time.
			if(GC.IsBackendPBT() && job.isSubmited() && job.getStartDateTime().get(Calendar.YEAR) < 1901)
			{
				bt_select_startDate.setText("");
				bt_select_startTime.setText("");
			}
		}

		// In the any-time mode the start date and start time are shown separately, with No Date or
		// No Time when unset, and they replace the texts set above.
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
				// The time of day is stored as seconds after midnight, so it is formatted by
				// adding it to today's midnight. For example 45000 seconds shows 12:30 PM in a
				// 12-hour locale.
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

		// A negative duration means no duration is set yet.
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
		
		// Applies to devices that have a sales rep assigned and may assign teams.
		// teamSelectorSalesRepNewJob is created on the main thread after the team list loads, and
		// its status and substatus selectors follow the job's ids.
		if (GC.DeviceSalesRepAssigned() && GC.AllowAssignTeamsSalesRep())
		{
			teamSelectorSalesRepNewJob.compile(job.getTeamId());
			compileJobStatusSelectorNewJob(job.getStatusID());
			compileJobSubstatusSelectorNewJob(job.getSubStatusID());
		}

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
		
		// On IsBackendSB360 the sales rep list is rebuilt with the job's rep, so an inactive rep
		// still appears selected.
		if(GC.IsBackendSB360())
		{
			initSalesRepSelector(job.getSalesRepId());
		}
		
		// The past-due tag shows for a past-due customer unless getPastDuePolicy returns 2.
		boolean showCustomerTag = _isCustomerPastDue && GC.getPastDuePolicy() != 2;
		layout_customer_tag.setVisibility(showCustomerTag ? View.VISIBLE : View.GONE);
		read_only_job_customer_past_due_tag.setVisibility(showCustomerTag ? View.VISIBLE : View.GONE);

		// Create mode rebuilds the async selectors with the job's own values, so they show the job
		// once their DB reads finish.
		if (fromNewJobCame)
		{
			if (job.getMarketingCodeId() <= 0)
			{
				// With no campaign yet, nothing extra is kept and nothing is selected; if a
				// campaign is required, the first one is then chosen and written to the job.
				initMarketingCodeSelector(1, 0, 0);
			}
			else
			{
				initMarketingCodeSelector(1, job.getMarketingCodeId(), job.getMarketingCodeId());
			}
			
			// Equipment name lookup by OSEquipID; any error while loading is ignored and leaves
			// the previous text.
			try {
				if (job.getOSEquipID() > 0) {
					EquipmentItem equipmentItem = GC.getDBHelper().dbService()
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
			// Supervisor controls are all disabled for an estimate that is no longer open and
			// enabled otherwise. Online team assignment still disables date-time and status. Saved
			// estimates on IsBackendSB360 finally take the enabled state from
			// isSupervisorControlsEnabled.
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

				Vector<SpinnerSelector.SpinnerDataSource> statusesList = new Vector<SpinnerSelector.SpinnerDataSource>();

				if (GC.IsBackendServiceCEO()) {
					statusesList.add(new SpinnerSelector.SpinnerDataSource(-1, "<None>"));
				}

				statusesList.add(new SpinnerSelector.SpinnerDataSource(1, "Assigned"));
				statusesList.add(new SpinnerSelector.SpinnerDataSource(4, EnumSB.JobTaskStatuses.getInProgressStatusName((GC.IsBackendSB360() ? StateFragment.Backend.SB360 : StateFragment.Backend.CEO))));
				statusesList.add(new SpinnerSelector.SpinnerDataSource(2, "Suspended"));
				statusesList.add(new SpinnerSelector.SpinnerDataSource(3, "Finished"));

				Vector<JobSubStatus> statuses = GC.get_TaskSubStatuses();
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

				// A new selector is created on every call. An empty substatus name selects <None>;
				// any other name, null included, is passed to compile as it is.
				substatusSelectorSupervisor = new SpinnerSelector(sp_job_substatus, statusesList, thiss(), 3, "Status");
				if (job.getSubStatusName() != null && job.getSubStatusName().length() == 0)
				{
					substatusSelectorSupervisor.compile("<None>", true);
				}
				else
				{
					substatusSelectorSupervisor.compile(job.getSubStatusName(), true);
				}
				
				// With online assignment the team button is enabled only when the job's team is a
				// supervisor team in the cached team list.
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
			
			// For a device with a sales rep assigned, an existing job shows its team and status.
			// The four standard substatuses are offered only when canChangeSalesRepFields allows
			// team changes.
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
		
		// The job members button is hidden on IsBackendPBT and in sales-rep mode, and otherwise
		// follows AllowViewCoworkers.
		if(!fromNewJobCame)
		{
			boolean visible = GC.IsBackendPBT() ?  false :  GC.AllowViewCoworkers() && !fromSalesRepresentedList;
			bt_technicians.setVisibility(visible ? View.VISIBLE : View.GONE);
			if (GC.AllowViewCoworkers())
				bt_technicians.setText(Html.fromHtml("Job Members: <b>" + job.TeamMembers + "</b>"));
		}

		controlJobViewsAndBars();

		if (fromNewJobCame)
		{
			// Scrolls to the top only when a different job id arrives in create mode.
			if (lastJobId != job.getJobID())
			{
				sv_container.smoothScrollTo(0, 0);
				lastJobId = job.getJobID();
			}
		}
		else
		{
			// The elapsed label is cleared and any pending tick is removed before the timer is
			// restarted further down.
			tv_elapsed.setText("");
			tv_elapsed.setVisibility(View.GONE);

			mHandler.removeCallbacks(mUpdateTimeTask);
			// While the help guide is on and the selected job is not the first form of today, the
			// status button is disabled; otherwise it follows canSubstatusBeChanged and history.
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
			boolean showChangeStatusButton = !job.IsHistory;
			boolean showEstimateReopenButton = false;

			// Saved estimates on IsBackendSB360 take the change-status and reopen visibility from
			// the status schema helper. Other jobs show change-status unless they are history and
			// never show reopen.
			if (job.isEstimate() && job.getJobID() > 0 && GC.IsBackendSB360())
			{
				showChangeStatusButton = EstimateStatusSchemaHelper.getRegularEstimateChangeStatusButtonVisibility(job);
				showEstimateReopenButton = EstimateStatusSchemaHelper.getEstimateReopenButtonVisibility(job);
			}

			bt_change_status.setVisibility(showChangeStatusButton ? View.VISIBLE : View.INVISIBLE);
			bt_ee_reopen.setVisibility(showEstimateReopenButton ? View.VISIBLE : View.GONE);
			// Email editing needs an editable job and either a changeable substatus or
			// IsBackendSB360. A device with a sales rep assigned needs only an editable job.
			bt_email.setEnabled((job.canSubstatusBeChanged(GC) || GC.IsBackendSB360()) && jobEditable);
			bt_job_history.setVisibility((GC.AllowJobHistory() && !job.IsHistory ? View.VISIBLE : View.GONE));

			if (GC.DeviceSalesRepAssigned())
			{
				bt_email.setEnabled(jobEditable);
			}

			// The sales rep button is shown when a rep is assigned, except in supervisor mode on
			// backends other than IsBackendServiceCEO.
			bt_sales_reps.setVisibility((job.IsSalesRepAssigned && (GC.IsBackendServiceCEO() || !fromSupervisorList) ? View.VISIBLE : View.GONE));
			bt_sales_reps.setText(Html.fromHtml("Sales Representative: <b>" + job.SalesReps + "</b>"));

			// The team text shows the bold team name, then ": " and the member list when both
			// exist. When both are blank, &lt;None&gt; is rendered as <None> by Html.fromHtml.
			String teamFrmt = "";
			if (StringUtilis.strIsEmptyOrWhiteSpace(job.TeamMembers) && StringUtilis.strIsEmptyOrWhiteSpace(job.getTeamName()))
			{
				teamFrmt = "&lt;None&gt;";
			}
			else
			{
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

			// Each label is the phone type plus a colon. A blank type with a number falls back to
			// "Phone N:", or to Home and Work for the first two phones on IsBackendPBT.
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
			// Phones 1 to 3 are set through PhoneNumberHelper, while phone 4 is set as plain text.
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

			// Each number and its label are hidden when the shown number is blank, and the whole
			// block is hidden when all four are blank.
			tv_phone.setVisibility(StringUtilis.strIsEmptyOrWhiteSpace(tv_phone.getText().toString()) ? View.GONE : View.VISIBLE);
			tv_cphone.setVisibility(StringUtilis.strIsEmptyOrWhiteSpace(tv_phone.getText().toString()) ? View.GONE : View.VISIBLE);
			tv_phone2.setVisibility(StringUtilis.strIsEmptyOrWhiteSpace(tv_phone2.getText().toString()) ? View.GONE : View.VISIBLE);
			tv_cphone2.setVisibility(StringUtilis.strIsEmptyOrWhiteSpace(tv_phone2.getText().toString()) ? View.GONE : View.VISIBLE);
			tv_phone3.setVisibility(StringUtilis.strIsEmptyOrWhiteSpace(tv_phone3.getText().toString()) ? View.GONE : View.VISIBLE);
			tv_cphone3.setVisibility(StringUtilis.strIsEmptyOrWhiteSpace(tv_phone3.getText().toString()) ? View.GONE : View.VISIBLE);
			tv_phone4.setVisibility(StringUtilis.strIsEmptyOrWhiteSpace(tv_phone4.getText().toString()) ? View.GONE : View.VISIBLE);
			tv_cphone4.setVisibility(StringUtilis.strIsEmptyOrWhiteSpace(tv_phone4.getText().toString()) ? View.GONE : View.VISIBLE);
			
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

			if ((ll_mapCode.getVisibility() == View.VISIBLE) || (ll_access.getVisibility() == View.VISIBLE))
			{
				ll_mapcode_access.setVisibility(View.VISIBLE);
			}
			else
			{
				ll_mapcode_access.setVisibility(View.GONE);
			}

			// Duration is shown in hours with one or two decimals: 5400 s gives "1.5h", 3600 gives
			// "1.0h" and 4000 gives "1.11h".
			DecimalFormat durFormat = new DecimalFormat("0.0#");

			// With both a start date-time and a start time, the start is shown, followed by " - "
			// and the arrival end unless startArrivalSame. With only a time, the start is shown
			// and the window end is added when an arrive window exists and ends at a different
			// moment. Without a time the text is blank.
			if (job.getStartDateTime() != null && job.getStartTimeSeconds() != null)
			{
				String startTimeString = CFUtils.fClientDate(job.calcJobStartDateTime(), DateFormat.getTimeInstance(DateFormat.SHORT));
				String arrival = job.startArrivalSame() ? "" : " - " + CFUtils.fClientDate(job.calcArrivalEndDateTime(), DateFormat.getTimeInstance(DateFormat.SHORT));
				tv_job_time.setText(startTimeString + arrival);
			}
			else
			{
				String timeToSet = "";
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

			// A 0 ms delay runs timeElapsed on a later pass of the main loop. timeElapsed then
			// reposts itself every second while the job is running, and the removeCallbacks above
			// keeps a single chain.
			mHandler.postDelayed(mUpdateTimeTask, 0);

			tv_job_ordertype.setText(job.getOrderType());
			tv_jobtype1.setText(job.getJobType1Lines());
			tv_jobtype2.setText(job.getJobType2Lines());
			
			tv_job_client_spec_inst.setText(job.getSpecialInstructions());
			tv_job_client_addi_inst.setText(job.getAdditionalInstructions());

			controlPBTLabelsVisibility();

			// Help guide messages for the first form of today. The map and arrive hints appear
			// only once after a resume, through FirstTimeAfterResume. The notes hint appears for
			// steps up to 20 and moves the step to 30 at once, so it shows one time.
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

						GC.getDBHelper().updateJobLastHelpGuideStep(job.getJobID(), 30);
					}

					if (job.getLastHelpGuideStep() == 85)
					{
						BaseScreen.showHelpGuideMessage(getActivity(), "Click \"Change\" button and then select \"Finish\".", null);
					}
				}

				// A finished job at step 90 prompts to go to the next job and moves to step 100.
				// The button closes this screen when GC.TM() is false and refreshes the job list
				// otherwise.
				if ((job.getSubStatusID() == 3) && job.getLastHelpGuideStep() == 90)
				{
					BaseScreen.showHelpGuideMessage(getActivity(), "Proceed to the next job.", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialogInterface, int i)
						{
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
					GC.getDBHelper().updateJobLastHelpGuideStep(job.getJobID(), 100);
				}
			}
		}

		JobPartPricingGroupService  partPricingGroupService = CoreApplication.get()
				.requestService(JobPartPricingGroupService.class);
    }
	
	/**
	 * Shows an indefinite snackbar only for a job with a negative id; ids of 0 or more return at
	 * once. The action listener is empty, and tapping the action dismisses the snackbar as usual
	 * for Snackbar actions.
	 */
	@Override
	public void onJobSubmited() 
	{
		if(job.getJobID() >= 0)
			return;

		_jobSubmittedSnackBar = Snackbar.make(getView(), "Job has been submitted", Snackbar.LENGTH_INDEFINITE)
				.setAction("OK", new View.OnClickListener() {
					@Override
					public void onClick(View view) {
					}
				});
		_jobSubmittedSnackBar.show();;
	}

	/**
	 * Show and hide of the copy progress are called by the presenter around a job copy.
	 */
	@Override
	public void showCopyProgress() {_jobCopyProgress.show();};

	@Override
	public void hideCopyProgress() {_jobCopyProgress.dismiss();};

	/**
	 * Enables or disables the full map button as the presenter decides.
	 */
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

	/**
	 * Shows elapsed time for a regular job or estimate in substatus 4 when TIME_LOGGING_ENABLED is
	 * on. With duration splitting also on (and not IsBackendPBT), time logged before today is
	 * added to the elapsed time since the last start. The method reposts itself every second under
	 * the same condition, so the label keeps updating until the job leaves that state, setJobData
	 * or resetUI run, or the fragment pauses.
	 */
	private void timeElapsed()
	{
		String elapsed = "";
		boolean isTimeLoggingEnabled = GC.getPrfBoolean("TIME_LOGGING_ENABLED", false) && !GC.IsBackendPBT();

		boolean isDurationSplittingEnabled = GC.allowJobDurationSplit();

		int totalDurationFromPreviousDays = (isTimeLoggingEnabled && isDurationSplittingEnabled)
				? job.getDurationBeforeToday()
				: 0;

		if(job != null && (job.isRegular() || job.isEstimate()) && job.getSubStatusID() == 4
				&& GC.getPrfBoolean("TIME_LOGGING_ENABLED", false))
			elapsed = DateUtils.getDurationFromStart(job.getTimeLastStart(false), Calendar.getInstance(), totalDurationFromPreviousDays + job.getTimeDurationElapse(), true);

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

	/**
	 * When TM_POPUP_OPENED_4D is set, the job is redrawn once and the flag is cleared. The
	 * fragment is already STARTED here, so setJobData does not skip. After super.onResume the
	 * presenter is rebuilt if missing, and the won-estimate message is checked again.
	 */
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
		if (this.presenter == null) {
			SysLog.print("FragmentJobClient=> presenter is null. Initialize onResume.", false, true);
			initializePresenterAndGetJob();
		}
		updateMessage();
	}

	/**
	 * Stops the elapsed-time ticks while paused; setJobData starts them again.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		mHandler.removeCallbacks(mUpdateTimeTask);
	}

	/**
	 * After the superclass call, sets each side button's visibility from the flags and from
	 * whether the DB holds matching custom fields (type 0 customer, type 9 location) or KB items,
	 * with any query error counting as none. Unlike refreshJobOrEstimateEditFields, the rules here
	 * do not require a customer or location id.
	 */
	public void setJobSpecFuncVisible(boolean showPS, boolean showJobEditor, boolean isKBVis, boolean attachmentsVisible)
	{
		super.setJobSpecFuncVisible(showPS, showJobEditor, isKBVis, attachmentsVisible);
		boolean jobCustomerCFExists;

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
		bt_job_add_task.setVisibility(this.newTaskBut && this.jobEditable? View.VISIBLE: View.GONE);
		bt_job_forms.setVisibility(this.jobFormsBut ? View.VISIBLE: View.GONE);
		bt_cu_notes.setVisibility(this.GC.JobCustomerNotesVisibleNow ? View.VISIBLE : View.GONE);
		bt_loc_notes.setVisibility(this.GC.JobLocationNotesVisibleNow ? View.VISIBLE : View.GONE);
		bt_cu_notes2.setVisibility(this.GC.JobCustomerNotesVisibleNow ? View.VISIBLE : View.GONE);
		bt_loc_notes2.setVisibility(this.GC.JobLocationNotesVisibleNow ? View.VISIBLE : View.GONE);
		bt_kb.setVisibility(this.GC.JobKBVisibleNow && isKBVis ? View.VISIBLE : View.GONE);
		bt_attachments.setVisibility(attachmentsVisible ? View.VISIBLE : View.GONE);
	}

	/**
	 * After the superclass stores the editable flag, this applies it to add task, email, equipment
	 * and change duration. Location capture is shown only on IsBackendSB360 and only when editing
	 * is enabled.
	 */
	public void setJobEditable(boolean isEnabled)
	{
		super.setJobEditable(isEnabled);
		bt_job_add_task.setVisibility(this.newTaskBut && this.jobEditable? View.VISIBLE: View.GONE);
		bt_email.setEnabled(this.jobEditable);
		bt_change_job_equipment.setEnabled(this.jobEditable);
		bt_change_duration.setVisibility(this.GC.AllowChangeJobDuration() && this.jobEditable?View.VISIBLE:View.GONE);
		bt_sales_reps.setVisibility(this.GC.DeviceSalesRepAssigned() ? View.VISIBLE: View.GONE);
		bt_job_client_location_capture.setVisibility((!this.GC.IsBackendSB360() || !isEnabled)?View.GONE:View.VISIBLE);
	}

	/**
	 * The fixed states use the js_* flags set by the superclass call and get their own color. Any
	 * other state shows the status name: on IsBackendSB360 the dictionarized status name, or the
	 * substatus name when that is blank. Elsewhere it shows "status / substatus", with the slash
	 * dropped when either part is blank.
	 */
	public void setTitleStatusArrows(Job job)
	{
		super.setTitleStatusArrows(job);
		String label1;
		String label2;
		label1 = (job == null ? "" : job.getSubStatusName());
		label2 = (job == null ? "" : job.getStatusNameDictionarized());

		try
		{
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

	/**
	 * Builds one of two menus. The won/lost button gets items 111, 222 and 333. The status button
	 * gets up to three items with ids 1 to 3, whose titles depend on button1Label to button3Label;
	 * a label outside the listed cases adds no item for that button.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		if (this.presenter == null) {
			SysLog.print("FragmentJobClient=> presenter is null. Initialize onCreateContextMenu.", false, true);
			initializePresenterAndGetJob();
		}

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

	/**
	 * Won goes through the past-due dialog first when the customer is past due and the policy is
	 * not 2. Cancel (333) returns false and leaves the event unconsumed. Status items 1 to 3 are
	 * passed to onWantsStatusButton with the same number.
	 */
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
				return false;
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

	/**
	 * Email dialog validated for the current backend; empty text cannot be saved. _alertDialog is
	 * assigned after build and before show, so it is set by the time OK or Cancel use it to hide
	 * the keyboard.
	 */
	public void changeClientEmail(String _currentEmail)
	{

		EditTextDialog.Builder builder = new EditTextDialog.Builder(getActivity());

		builder.setTitle("Contact Email");
		builder.setInputHint(R.string.job_fragment_contact_email_edit_hint);
		builder.setInputType(EditTextDialog.INPUT_TYPE_EMAIL);
		builder.setSaveEmptyText(false);
		builder.setInitialText(_currentEmail);
		builder.setPositiveButton(R.string.dlg_ok, new EditTextDialog.OnPositiveButtonClickListener()
		{
			@Override public void onClicked(String newEmail)
			{
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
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
				return StringHelper.isEmailAddress(text, GC.IsBackendSB360()? StateFragment.Backend.SB360 : StateFragment.Backend.CEO);
			}
		}, R.string.payment_receipt_dialog_email_validation_label);

		_alertDialog = builder.build();
		_alertDialog.show();
	}

	//region Time & Duration Picker

	private void prepareLocalStartDateVars()
	{
		// The date fields come from the job's start date-time, or from today when there is none.
		if(job.getStartDateTime() == null) mYear =  Calendar.getInstance().get(Calendar.YEAR); else mYear =  job.getStartDateTime().get(Calendar.YEAR);
		if(job.getStartDateTime() == null) mMonth =  Calendar.getInstance().get(Calendar.MONTH); else mMonth =  job.getStartDateTime().get(Calendar.MONTH);
		if(job.getStartDateTime() == null) mDay =  Calendar.getInstance().get(Calendar.DAY_OF_MONTH); else mDay =  job.getStartDateTime().get(Calendar.DAY_OF_MONTH);
	}

	private void prepareLocalStartTimeVars()
	{
		// Hour and minute come from the stored seconds of day: 27900 gives 7 hours and (27900 -
		// 25200)/60 = 45 minutes. With no stored time the current hour and minute are used.
		if(job.getStartTimeSeconds() == null) mHour =  Calendar.getInstance().get(Calendar.HOUR_OF_DAY); else mHour =  job.getStartTimeSeconds().intValue() / 3600;
		if(job.getStartTimeSeconds() == null) mMinute =  Calendar.getInstance().get(Calendar.MINUTE); else mMinute =  (job.getStartTimeSeconds().intValue() - (job.getStartTimeSeconds().intValue() / 3600) * 3600) / 60;
	}

	private void prepareLocalStartVars()
	{
		// All five fields come from the job's start date-time, or from the current moment when
		// there is none.
		if(job.getStartDateTime() == null) mYear =  Calendar.getInstance().get(Calendar.YEAR); else mYear =  job.getStartDateTime().get(Calendar.YEAR);
		if(job.getStartDateTime() == null) mMonth =  Calendar.getInstance().get(Calendar.MONTH); else mMonth =  job.getStartDateTime().get(Calendar.MONTH);
		if(job.getStartDateTime() == null) mDay =  Calendar.getInstance().get(Calendar.DAY_OF_MONTH); else mDay =  job.getStartDateTime().get(Calendar.DAY_OF_MONTH);
		if(job.getStartDateTime() == null) mHour =  Calendar.getInstance().get(Calendar.HOUR_OF_DAY); else mHour =  job.getStartDateTime().get(Calendar.HOUR_OF_DAY);
		if(job.getStartDateTime() == null) mMinute =  Calendar.getInstance().get(Calendar.MINUTE); else mMinute =  job.getStartDateTime().get(Calendar.MINUTE);
	}

	private void prepareLocatDurationVars()
	{
		// A negative duration gives 0:00. Otherwise, for example, 9000 seconds gives 2 hours and
		// (9000 - 7200)/60 = 30 minutes.
		if(job.getDuration() < 0) mDurHour = 0; else mDurHour =  job.getDuration() / 3600;
		if(job.getDuration() < 0) mDurMinute = 0; else mDurMinute =  (job.getDuration() - (mDurHour * 3600)) / 60;
	}

	private void updateDisplay()
	{
		// Writes all five working fields into the job, so each of them must be set first, then
		// redraws.
		job.setNewStartDate(mYear, mMonth, mDay);
		job.setNewStartTime(mHour, mMinute);
		setJobData(job);
	}

	private boolean isDurationInHours()
	{
		// True from one hour (3600 seconds) upward.
		return job.getDuration() >= 3600;
	}

	private String getDurationNumber(boolean isLabelNeeded)
	{
		// 3600 gives "1 Hour". Larger values use one or two decimals, so 5400 gives "1.5 Hours"
		// and 7200 gives "2.0 Hours". Below an hour whole minutes are shown: 60 gives "1 Minute"
		// and 900 gives "15 Minutes".
		String hours = "";

		if(isDurationInHours())
		{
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
		// The dialog cannot be dismissed by tapping outside it. Refresh clears focus from the
		// fragment's view and then calls presenter.onConfirmedRefreshCLC.
		if(getActivity() == null)
			return;

		android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(getActivity());
		alertDialogBuilder.setMessage(getString(R.string.str_confirm_clc_loading)).setCancelable(false)
				.setPositiveButton("Refresh", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog,int id)
					{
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

		// Indeterminate progress; hideCLCProgress dismisses whichever dialog was stored last.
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
	
	/**
	 * Stores shallow copies of the lists, so later changes to the caller's vectors do not change
	 * them. A list that OtherUtils.vempty reports as empty becomes a new empty vector.
	 */
	@Override
	public void setReasons( Vector wonReasonList, Vector lostReasonList )
	{
		if (OtherUtils.vempty(wonReasonList))
		{
			wonReasons = new Vector<CeoNoteCodes>();
		}
		else
		{
			wonReasons = (Vector<CeoNoteCodes>) wonReasonList.clone();
		}
		
		if (OtherUtils.vempty(lostReasonList))
		{
			lostReasons = new Vector<CeoNoteCodes>();
		}
		else
		{
			lostReasons = (Vector<CeoNoteCodes>) lostReasonList.clone();
		}
	}
	
	/**
	 * On IsBackendSB360, if the rule set for the estimate's current status locks general info,
	 * editing is skipped and the won confirmation opens at once without the past-due check.
	 * Otherwise estimate edit mode starts with wonLostMode set, so bt_submit_edit later submits
	 * through onWantsSubmitWonLostEstimate.
	 */
	private void AfterEstimateWonSelected() 
	{
		  if (job==null) return;

			if (GC.IsBackendSB360())
			{
				int estimateStatus =  EstimateStatus.fromEstimate( job );
				EstimateSchemaService schemaSservice = CoreApplication.get().requestService(EstimateSchemaService.class);
				if( schemaSservice.getRuleSetByStatus(estimateStatus).isGeneralInfoLocked() )
				{
					confirmSubmitWonLostEstimate( true );
                    return;
				}
			}
			
			job.backupEditableEstimateFields();			
			job.resetRecFieldsValues();
			
			job.inEstimateEditMode = true;		
			presenter.estimateToEditMode();
			job.wonLostMode = true;
			controlJobViewsAndBars();
	}	

	//***************************************************************************************************
	
	private void EstimateWonLostOptionSelected(boolean won) 
	{
		// Won on IsBackendSB360 leaves this flow and opens the work-order scheduling screen, as an
		// activity, or as a state when GC.TM() is true. Every other case may first ask for a
		// reason.
		SysLog.print("EstimateWonLostSelected. won=" + won);
		
		if (won && GC.IsBackendSB360())
		{
			if ( !GC.TM() )
			{
				Intent intent = new Intent( getActivity(), ScheduleEstimateWorkOrderActivity.class );
				intent.putExtra( "com.bradetia.ServiceBridge.estimate.ScheduleEstimateWorkOrderActivity.EXTRA_JOB_ID", job.getJobID() );
				startActivity( intent );
			}
			else
			{
				JobScheduleEstimateWorkOrderFragment.NextJobId = job.getJobID();
				GC.showState( GlobalController.STATE_WON_ESTIMATE_WORK_ORDER_SCHEDULE );
			}
			return;
		}
		
		// A reason dialog is needed on IsBackendServiceCEO when CeoTakeWonNotes (won) or
		// CeoTakeLossNotes (lost) is on. On other backends it is needed only for lost with
		// isLostCancelReasonRequired.
		boolean showDialog = GC.IsBackendServiceCEO() ? 
				(won && GC.CeoTakeWonNotes()) || (!won && GC.CeoTakeLossNotes() )
				: 
				!won && GC.isLostCancelReasonRequired();

		if (!showDialog)
		{
			// Without a dialog the note fields are cleared and the outcome flag is set. Lost on
			// IsBackendSB360 asks for confirmation; every other case, lost included, goes on to
			// AfterEstimateWonSelected.
			job.wonLostNoteCodeID = 0;
			job.wonLostRank = 0;
			job.wonLostNote = "";
			job.wonLostFlag = won;	
			if (!won && GC.IsBackendSB360())
			{
			  showConfirmSubmitWonLostEstimate();
			}
			else
			{
			  AfterEstimateWonSelected();
			}
		}		
		else
		{
			if (getActivity() == null) return;
			
			if (GC.IsBackendServiceCEO())
			{
				android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(getActivity());
				LayoutInflater inflater = getActivity().getLayoutInflater();
				final View dialogView = inflater.inflate(R.layout.won_lost_notes, null);
				
				final Spinner sp_note_code_id = (Spinner)dialogView.findViewById(R.id.sp_note_code_id);
				final Spinner sp_rank = (Spinner)dialogView.findViewById(R.id.sp_rank);
				final EditText et_note_reason = (EditText)dialogView.findViewById(R.id.et_note_reason);
				// defaultRankId takes the rank of the first reason, or stays -99 when there are
				// none, and preselects the rank spinner. The note code selector is compiled with
				// 0.
				long defaultRankId = -99;
				Vector<SpinnerSelector.SpinnerDataSource> reasons = new Vector<>();
				activeReasonList= won ? wonReasons : lostReasons;
				for (int i = 0; i < activeReasonList.size(); i++)
				{
					CeoNoteCodes codes = activeReasonList.elementAt(i);
					reasons.add(new SpinnerSelector.SpinnerDataSource(codes.getID(), codes.getDescription())); 
					if (defaultRankId == -99)
					{						
						defaultRankId = codes.getRank();
					}
				}						
				noteCodeSelector = new SpinnerSelector(sp_note_code_id, reasons, thiss(), 1);	
				noteCodeSelector.compile(0);

				Vector<SpinnerSelector.SpinnerDataSource> ranks = new Vector<>();
				// Ranks from -10 to 10, 21 entries, each id equal to its number.
				for (int i = -10; i <= 10; i++)
				{
					ranks.add(new SpinnerSelector.SpinnerDataSource(i, "" + i)); 
				}			
				rankSelector = new SpinnerSelector(sp_rank, ranks, thiss(), 2);	
				rankSelector.compile(defaultRankId);
					
				alertDialogBuilder.setTitle(won ? "Win Explanation" : "Loss Explanation")
				.setMessage( "Please enter a reason as to why the customer wishes to "+(won ? "accept the following services." : "decline the following services."))
				.setView(dialogView)
				.setPositiveButton(getString(R.string.dlg_ok), new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int id) 
					{							
						String strNote = et_note_reason.getText().toString();
						// A blank note opens this same flow again in a new dialog and dismisses
						// the current one, so OK with no text never submits.
						if (StringUtilis.strIsEmptyOrWhiteSpace(strNote))
						{		
							EstimateWonLostOptionSelected(won);
							dialog.dismiss();
							return;
						}

						if (job != null) 
						{
							job.wonLostNoteCodeID = noteCodeSelector.getSelectedId();
							job.wonLostRank = rankSelector.getSelectedId();
							job.wonLostNote = strNote;
							job.wonLostFlag = won;	
							
						    // Won continues to edit mode through AfterEstimateWonSelected. Lost
						    // submits directly, without the confirmation used on other backends.
						    if (won)
						    {
								AfterEstimateWonSelected();
						    }
						    else
						    {
						    	presenter.onWantsSubmitWonLostEstimate();
						    }    							
						}
					}
				})
				.setNegativeButton(getString(R.string.dlg_cancel), new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int id) 
					{						
					}
				});
				 
				final android.app.AlertDialog alert = alertDialogBuilder.create();
				et_note_reason.setFocusable(true);
				// The soft keyboard is forced visible while the note field has focus and hidden
				// when it loses focus.
				et_note_reason.setOnFocusChangeListener(new View.OnFocusChangeListener() 
				{
				    @Override
				    public void onFocusChange(View v, boolean hasFocus) 
				    {
			            if (hasFocus) 
			            { 
			               alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			            } 
			            else 
			            {
			            	alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			            }
				    }
				});			    
				alert.show();				
			}
			else
			{
				// Other backends ask only for a text reason. Save stores it with the outcome, then
				// won goes to AfterEstimateWonSelected and lost to the confirmation dialog.
				final com.bradetia.sb.ui.dialog.EditTextDialog.Builder builder = new com.bradetia.sb.ui.dialog.EditTextDialog.Builder(getActivity());
				builder.setTitle("Reason");
				builder.setPositiveButton(R.string.str_save, new EditTextDialog.OnPositiveButtonClickListener()
				{
					@SuppressWarnings("deprecation")
					@Override
					public void onClicked(String wonLostNote)
					{
						CFUtils.hideKeyboard(getActivity());
						job.wonLostNote = wonLostNote;
						job.wonLostFlag = won;
						if (won)
					    {
							AfterEstimateWonSelected();
					    }
					    else
					    {
					    	showConfirmSubmitWonLostEstimate();							
					    }
					}
				});
				builder.setNegativeButton(R.string.dlg_cancel, null);
				builder.setSaveEmptyText(false);
				builder.build().show();
			}
		}
	}

	private void showConfirmSubmitWonLostEstimate()
	{
		// The message depends on wonLostFlag. Yes hands over to
		// presenter.onConfirmedSubmitWonLostEstimate, and No closes the dialog only.
		android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(getActivity());
		alertDialogBuilder.setTitle(job.wonLostFlag ? "Win Estimate" : "Lost Estimate")
		.setMessage( job.wonLostFlag ? "This Estimate will be saved as won and a new job record will be created. Would you like to proceed with this operation?"
							         : "This Estimate will be saved as Lost and closed. Would you like to proceed with this operation?")
		.setCancelable(true)
		.setPositiveButton(getString(R.string.dlg_yes), new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int id) 
			{
				SysLog.print("DIALOG: confirmSubmitWonLostEstimate. <Yes> pressed.");
				presenter.onConfirmedSubmitWonLostEstimate();
			}
		})
		.setNegativeButton(getString(R.string.dlg_no), new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int id) 
			{
				SysLog.print("DIALOG: JconfirmSubmitWonLostEstimate. <No> pressed.");								
				dialog.dismiss();
			}
		});
		android.app.AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	private void confirmSubmitWonLostEstimate( boolean skipPastDueCheck )
	{
		// Does nothing without an Activity or a job. For a past-due customer (policy not 2) the
		// past-due dialog runs first, unless skipPastDueCheck is set.
		SysLog.print("DIALOG: confirmSubmitWonLostEstimate");
		if ( getActivity() == null || job == null ) return;

		if ( !skipPastDueCheck && _isCustomerPastDue
				&& GC.getPastDuePolicy() != 2 )
		{
			showPastDueDialog(new Runnable() 
			{
				@Override
				public void run()
				{
					showConfirmSubmitWonLostEstimate();				
				}
			});
		}
		else
		{
			showConfirmSubmitWonLostEstimate();
		}
		
	}

	//***************************************************************************************************
	
	@Override
	public void confirmSubmitWonLostEstimate()
	{
		// Called by the presenter; always includes the past-due check.
		SysLog.print("DIALOG: confirmSubmitWonLostEstimate");
		confirmSubmitWonLostEstimate( false );
	}

	//***************************************************************************************************
	
	//***************************************************************************************************
	
	private void initCompanyProfileSelector()
	{
		// Lists <None>, then every active profile plus the job's current profile even when
		// inactive. The selector is built once and reinitialised later, with this as its user. An
		// empty profile cache hides both profile rows, and no code in this class makes them
		// visible again.
		localProfileCache =	GC.getCompanyProfiles();
		Vector<SpinnerSelector.SpinnerDataSource> items =  new Vector<>();

		items.add(new SpinnerSelector.SpinnerDataSource(0, "<None>"));

		for ( CompanyProfile profile : localProfileCache)
		{
			if (profile.isActive() || profile.getProfileId() == (job == null ? 0 : job.getProfileId()))
			{
				items.add(new SpinnerSelector.SpinnerDataSource(profile.getProfileId(), profile.getName()));
			}
		}

		if ( profileSelector == null )
		{
			profileSelector = new SpinnerSelector(btn_select_job_company_profile, items, this, 26, "Company profile" );	
		}
		else
		{
			profileSelector.reinit(btn_select_job_company_profile, items, this, 26);
		}
		
		profileSelector.compile( job == null ? 0 : job.getProfileId(), null );
		
		if ( localProfileCache.size() == 0 )
		{
			ll_job_client_company_profile.setVisibility( View.GONE );
			ll_crjob_company_profile.setVisibility( View.GONE );
		}
	}

	//***************************************************************************************************

	@Override
	public void copyJobPictures()
	{
		// Copies each photo of the shown job to the job in GC.tempCreatedJob. New names are
		// JobPic_<letter>_<new job id>_<index>_<random UUID>.jpg, with the letter chosen by photo
		// type; types 3 and 4 are skipped, and other unlisted types keep an empty name. Online
		// photos reuse their URL, while local files are copied in 1 KB chunks. A failure on one
		// photo is printed and the loop goes on to the next.
		PhotosDBParam photosDBParams = new PhotosDBParam();
		photosDBParams.setJobID(job.getJobID());
		Vector rfoundPhotos = GC.getDBHelper().getPhotosFromDB(photosDBParams);

		for (int i = 0; i < rfoundPhotos.size(); i++) 
		{
			Photo photo = (Photo) rfoundPhotos.get(i);
			String name = "";
			if(photo.getType() == 1)
			{
				name = "JobPic_B_"+GC.tempCreatedJob.getJobID()+"_"+i+"_"+java.util.UUID.randomUUID().toString()+".jpg";
			}
			if(photo.getType() == 2)
			{
				name = "JobPic_A_"+GC.tempCreatedJob.getJobID()+"_"+i+"_"+java.util.UUID.randomUUID().toString()+".jpg";
			}	
			if(photo.getType() == 5)
			{
				name = "JobPic_P_"+GC.tempCreatedJob.getJobID()+"_"+i+"_"+java.util.UUID.randomUUID().toString()+".jpg";
			}
			if(photo.getType() == 6)
			{
				name = "JobPic_R_"+GC.tempCreatedJob.getJobID()+"_"+i+"_"+java.util.UUID.randomUUID().toString()+".jpg";
			}
			if(photo.getType() == 7)
			{
				name = "JobPic_D_"+GC.tempCreatedJob.getJobID()+"_"+i+"_"+java.util.UUID.randomUUID().toString()+".jpg";
			}			
			
			// photo types 3 and 4 are not copied
			if (photo.getType() == 3 || photo.getType() == 4)
			{
				continue;
			}
				
			try 
			{
				Photo newPhoto = 
						new Photo(false);

				newPhoto.setJobID( GC.tempCreatedJob.getJobID() );
				newPhoto.setName(name);
				newPhoto.setNotes(photo.getNotes());
				newPhoto.setType(photo.getType());
				
				if (photo.isOnline()) 
				{
					newPhoto.setURL(photo.getURL());		
					newPhoto.setOnline(true);
				}
				else 
				{
					InputStream in = null;
					OutputStream out = null;
					try 
					{
						in = new FileInputStream( AppGlobal.getInstance().getPictureFile(photo.getName()));
						out = new FileOutputStream(AppGlobal.getInstance().getPictureFile(name));

						// Transfer bytes from in to out
						byte[] buf = new byte[1024];
						int len;
						// read returns -1 at the end of the file, which ends the loop.
						while ((len = in.read(buf)) > 0) 
						{
							out.write(buf, 0, len);
						}
					} 
					catch (Exception e) 
					{
						e.printStackTrace();
						throw e;
					} 
					finally 
					{
						in.close();
						out.close();
					}
				}				
				
				GC.getDBHelper().savePhotoToDB(newPhoto);				
					
				// An online photo passes the source job id and its original name to
				// uploadSavedPhoto, while a local copy passes nulls.
				if (photo.isOnline()) 
				{
					GC.getDBHelper().uploadSavedPhoto(newPhoto, GC.tempCreatedJob, job.getJobID(), photo.getName());
				}
				else 
				{
					GC.getDBHelper().uploadSavedPhoto(newPhoto, GC.tempCreatedJob, null,null);
				}
				
				GC.tempCreatedJob.Photos.add(newPhoto);
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}					
		}
	}

	//***************************************************************************************************

	@Override
	public void onSuspensionReasonCancel()
	{ 
		// In supervisor mode, supervisor edits were backed up before they were applied (see
		// onSelected type 3 and onSupervisorTeamChange). This callback restores that backup and
		// redraws.
		if (job!=null && fromSupervisorList)
		{
			job.restoreEditableSupervisorFields();
			setJobData(job);		
		}		
	}

	//***************************************************************************************************
	
	public void showJobInformationCopySelectionDialog()
	{
		// Item 0 calls onNewJob(2, false) and item 1 calls onNewJob(2, true); the second title
		// names an estimate or a job according to the shown job's kind.
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder( getActivity() );

		builder.setTitle( "Duplicate to estimate:" );
		builder.setItems( new String[] {
				                "Client information only",
				                (job.isEstimate() ? "All estimate information" : "All job information")
				         }, new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick( DialogInterface dialog, int which ) 
			{
				if ( which == 0 )
				{
					// client information only
					presenter.onNewJob(2, false);
				}
				else
				{
					// all estimate or job information
					presenter.onNewJob(2, true);							
				}					
			}
		});
		builder.create().show();	
	}

	//***************************************************************************************************

	private void updateMessage()
	{
		// Shows the won message once when the pending id matches the shown job and then clears the
		// id, so later calls return early. For any other job the dialog is hidden if it is
		// showing.
		if (job == null || EstimateWonMessageJobId == 0) return;
		if (EstimateWonMessageJobId == job.getJobID())
		{
			_estimateWonMessageDialogMessage.show();
			EstimateWonMessageJobId = 0;
		}
		else
		{
			_estimateWonMessageDialogMessage.hide();
		}
	}
	
	//***************************************************************************************************

	private void onSupervisorTeamChange( final long teamId, final String teamName)
	{
		// Ignored without a job, outside supervisor mode or for team id -1.
		if (job == null || !fromSupervisorList || teamId == -1) return;
		
		// With online assignment the change is sent from an AsyncTask. On success the job takes
		// the team returned by the server, the device ownership flag is recomputed and the team
		// columns are saved by prepared SQL, while the button shows the picked name. An alert
		// follows on a failed request, or when the returned team differs from the team held before
		// the change.
		if (GC.isAssignJobTeamOnlineEnabled())
		{
			final ProgressDialog loadingDialog = ProgressDialog.show(getActivity(), null, "Loading...", true);
	        final long oldTeamId = job.getTeamId();  
			new AsyncTask<Void, Void, Void>()
			{
				protected Void doInBackground(Void... voids) 
				{
					JobsWSParam wsparams = new JobsWSParam(GC.getSBAPIURL());	
					WSResult wsResult = new AndroidWebService().doGETRequest(wsparams.getUpdateJobTeamParams(job.getJobID(), teamId, oldTeamId));
			        // showNetworkError stays true unless the whole success branch completes, so a
			        // parse or DB error is reported with the network message.
			        boolean showNetworkError = true;
			        boolean showOtherTeamGotJob = false;
					try 
					{
						if (wsResult.isSuccess()) 
						{
							JSONObject jobData = new JSONObject(wsResult.getDataStr());
							
							Job onlineJob = new Job(true);
							onlineJob.inflateJSON(jobData.getJSONObject("Data"));						
							
							showOtherTeamGotJob = oldTeamId != onlineJob.getTeamId();
														
							job.setTeamName(onlineJob.getTeamName());
							job.setTeamId(onlineJob.getTeamId());
		
							job.setMyJob(GC.getPrfLong("DEVICE_TEAM_ID", -1) == onlineJob.getTeamId());
							GC.getDBHelper().dbService().executePreparedSQL(job.getPrepareSupervisorOnlineTeamUpdateSQL(), job.getPrepareSupervisorOnlineTeamUpdateBinders());
							getActivity().runOnUiThread( new Runnable() 
							{
		                        public void run() 
		                        {
		                        	_supervisorTeamButton.setText(teamName);
		                        }
							});					
							showNetworkError = false;
						} 				
					} 
					catch (Exception e) {}
					
			        final boolean finalShowOtherTeamGotJob = showOtherTeamGotJob;
			        final boolean finalShowNetworkError = showNetworkError;
					getActivity().runOnUiThread( new Runnable() 
					{
                        public void run() 
                        {
                        	loadingDialog.dismiss();
                			if ( finalShowOtherTeamGotJob || finalShowNetworkError )
                			{
                				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                				builder.setPositiveButton("Ok", null);
                				if (finalShowNetworkError)
                				{
                					builder.setMessage("Change team request could not reach the server. Job team was not updated.");
                				}
                				else
                				{
                					builder.setMessage("Job is not available. Team assignment was already modified.");                					
                				}
                				builder.show();
                			}
                			// The job list refresh (when GC.TM() is true) and the job recount run
                			// after every request, whatever its result.
                			if ( GC.TM() ) GC.refreshJobListView();
                            GC.recountJobs();
                        }
					});					
				return null;
				}
			}
			.execute((Void)null);
		}
		else
		{
			// Without online assignment the team is set locally after a supervisor backup, flagged
			// and relaid out when it changed, and submitted at once.
			_supervisorTeamButton.setText(teamName);
	
			job.backupEditableSupervisorFields();					 
			
			job.setTeamId(teamId);
			job.setTeamName(teamName);
			
			// setMyJob is true when the new team equals the DEVICE_TEAM_ID preference, which
			// defaults to -1.
			job.setMyJob(GC.getPrfLong("DEVICE_TEAM_ID", -1) == teamId);
			
			if (job.isTeamChanged())
			{
				job.hasChanged(true, fromSupervisorList, fromSalesRepresentedList , "TeamChanged");
				controlJobViewsAndBars();	
			}	
			
			presenter.onConfirmedSubmitJob(true, false);
		}
	}
		
	/**
	 * Linear search that returns the first matching index, or -1 when the value is absent.
	 */
	private static int indexOf(final long[] haystack, final long needle) 
	{
		for (int i = 0; i < haystack.length; ++i) 
		{
			if (haystack[i] == needle) return i;
		}
		return -1;
	}

	/**
	 * Returns this typed as ISpinnerUser. Anonymous inner classes call it because this inside them
	 * refers to the inner object, not to the fragment.
	 */
	public com.bradetia.ServiceBridge.client.screens.SpinnerSelector.ISpinnerUser thiss()
	{
		return this;
	}
}
