package com.bradetia.ServiceBridge.client.screens;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.util.SparseArrayCompat;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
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
import com.bradetia.IServiceBridge.data.entity.EquipmentItem;
import com.bradetia.IServiceBridge.data.entity.Job;
import com.bradetia.IServiceBridge.data.entity.JobCategory;
import com.bradetia.IServiceBridge.data.entity.JobSubStatus;
import com.bradetia.IServiceBridge.data.entity.Task;
import com.bradetia.IServiceBridge.data.entity.TaskToCustomerLink;
import com.bradetia.IServiceBridge.data.entity.TaskToJobLink;
import com.bradetia.IServiceBridge.data.entity.Team;
import com.bradetia.IServiceBridge.data.object.EnumSB;
import com.bradetia.IServiceBridge.iview.IJobClientView;
import com.bradetia.IServiceBridge.presenter.JobPresenter;
import com.bradetia.IServiceBridge.utils.StringUtilis;
import com.bradetia.ServiceBridge.R;
import com.bradetia.ServiceBridge.client.AppGlobal;
import com.bradetia.ServiceBridge.client.CFUtils;
import com.bradetia.ServiceBridge.job.EmployeeInfoListDialog;
import com.bradetia.ServiceBridge.job.location.JobLocationCaptureActivity;
import com.bradetia.apt.ui.fragment.DateTimePickerFragment;
import com.bradetia.apt.ui.fragment.dialog.DateTimePickerDialogFragment;
import com.bradetia.sb.helpers.StringHelper;
import com.bradetia.sb.ui.activity.TaskActivity;
import com.bradetia.sb.ui.fragment.StateFragment;
import com.bradetia.sb.ui.fragment.equipment.EquipmentItemListDialog;
import com.bradetia.sb.ui.state.TaskState;
import com.google.android.gms.maps.model.LatLng;
import java.util.Calendar;
import java.util.List;
import java.util.Vector;

/**
 * Job detail and job create/edit screen. It serves as the presenter's view through IJobClientView
 * and receives SpinnerSelector callbacks through ISpinnerUser.
 */
public class FragmentJobClient extends FragmentJob implements IJobClientView, SpinnerSelector.ISpinnerUser {
    /**
     * When this is true, a text change to the subject field is still copied into the job, but it
     * is not flagged as a user edit of the summary.
     */
    private boolean _isTextChangeSynthetic;
    TextView _supervisorTeamButton;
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
    EditText et_select_addi_inst;
    EditText et_select_jobtype1_desc;
    EditText et_select_jobtype2_desc;
    EditText et_select_spec_inst;
    EditText et_select_subject;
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
    LinearLayout ll_estimate_salesrep_edit;
    LinearLayout ll_focus;
    LinearLayout ll_job_category;
    LinearLayout ll_job_client_addi_inst;
    LinearLayout ll_job_client_company_profile;
    LinearLayout ll_job_client_spec_inst;
    LinearLayout ll_job_duration;
    LinearLayout ll_job_equipment;
    TextView tv_access;

    /**
     * Finds all views, attaches their listeners, and sets visibility according to the backend and
     * device settings before resetting the UI.
     */
    @Override
    public void initAndSetUI() {
        super.initAndSetUI();
        // Top buttons
        layout_customer_tag = findViewById(R.id.layout_customer_tag);
        read_only_job_customer_past_due_tag = findViewById(R.id.read_only_job_customer_past_due_tag);

        tv_job_client_subtype_label = ((TextView) findViewById(R.id.tv_job_client_subtype_label));
        // On SB360 the customer subtype row is labelled as a category.
        if (GC.IsBackendSB360())
            tv_job_client_subtype_label.setText("Category:");

        ll_job_client_company_profile = (LinearLayout) findViewById(R.id.ll_job_client_company_profile);
        ll_crjob_company_profile = (LinearLayout) findViewById(R.id.ll_crjob_company_profile);
        sp_select_job_company_profile = (Spinner) findViewById(R.id.sp_select_job_company_profile);
        btn_select_job_company_profile = (Button) findViewById(R.id.btn_select_job_company_profile);
        btn_select_job_company_profile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sp_select_job_company_profile.performClick();
            }
        });

        sp_estimate_salerep_edit_substatus = (Spinner) findViewById(R.id.sp_estimate_salesrep_edit_substatus);
        bt_estimate_salesrep_edit_substatus = (Button) findViewById(R.id.bt_estimate_salesrep_edit_substatus);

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
        bt_estimate_salesrep_edit_start_date.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The shared mYear…mMinute fields are loaded first. The date listener then keeps
                // the current hour and minute, the time listener keeps the current date, and the
                // presenter always receives all five values.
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

                // This start-time picker always uses the 12-hour view, unlike the create-view time
                // picker, which follows CFUtils.isDefault24H().
                TimePickerDialog tpd = new TimePickerDialog(getActivity(), timeListener, mHour, mMinute, false);

                tpd.show();
            }
        });

        bt_estimate_salesrep_edit_duration = (Button) findViewById(R.id.bt_estimate_salesrep_edit_duration);
        bt_estimate_salesrep_edit_duration.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                prepareLocatDurationVars();
                TimePickerDialog.OnTimeSetListener timeListener = new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker arg0, int pickedHour, int pickedMinute) {
                        mDurHour = pickedHour;
                        mDurMinute = pickedMinute;

                        // Converts the picked hours and minutes to seconds. For example, 1:30
                        // gives 3600 + 1800 = 5400. With a 24-hour picker the largest value is
                        // 23:59, which is 86340.
                        int duration = 3600 * mDurHour + 60 * mDurMinute;
                        presenter.onChangeDuration(duration);
                    }
                };

                // A 24-hour view is used so the hour field reads as duration hours, 0–23, without
                // AM/PM.
                TimePickerDialog tpd = new TimePickerDialog(getActivity(), timeListener, mDurHour, mDurMinute, true);

                tpd.show();
            }
        });

        bt_estimate_salesrep_edit_summary = (Button) findViewById(R.id.bt_estimate_salesrep_edit_summary);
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
                // The watcher is attached after setText(), so no callback runs before show(). That
                // matters because AlertDialog.getButton() returns null until the dialog has been
                // shown.
                input.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Save is disabled while the text is empty or only whitespace, and enabled
                        // again as soon as it holds other characters. The check runs only on
                        // edits, not on the initial text.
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
        // Phone and email rows are hidden when the backend setting asks for it.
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
                // The current equipment ID is passed only when it is positive. Zero means the job
                // has no equipment.
                if (job.getOSEquipID() > 0)
                    args.putLong("com.bradetia.sb.ui.fragment.equipment.EquipmentItemListDialog.ARG_KEY_LOAD_ADDITIONAL_ID",
                            job.getOSEquipID());

                // create fragment instance
                EquipmentItemListDialog fragment = new EquipmentItemListDialog();
                fragment.setArguments(args);
                fragment.setListener(new EquipmentItemListDialog.EquipmentItemListDialogListener() {
                    @Override
                    public void onEquipmentItemSelected(long entityId) {
                        // NO_PARENT_ENTITY_ID marks the "<None>" row, which is stored as equipment
                        // ID 0.
                        if (entityId != EquipmentItemListDialog.NO_PARENT_ENTITY_ID) {
                            EquipmentItem equipmentItem = (EquipmentItem) GC.getDBHelper().dbService()
                                    .getEntityDB(EquipmentItem.getSelectByEntityId(entityId), EquipmentItem.class);

                            String displayName = equipmentItem.toString().trim();
                            // A blank display name is replaced only when the item has a non-zero
                            // equipment ID. An item with ID 0 and a blank name shows empty text.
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
        bt_job_client_location_capture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), JobLocationCaptureActivity.class);
                i.putExtra("com.bradetia.ServiceBridge.job.location.JobLocationCaptureActivity.EXTRA_JOB_ID",
                        job.getJobID());

                // A location captured on the job takes precedence over the stored latitude and
                // longitude. The stored pair is used only if both strings are non-empty, and
                // Double.parseDouble throws NumberFormatException on text that is not a number. If
                // neither source is available, the activity starts without an initial point.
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
        bt_map_full.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Help guide steps move forward only from the exact previous step. Opening the map
                // at substatus 1 moves 0 to 10. The status button then moves 10 to 20 at substatus
                // 1, and 85 to 90 at substatus 4.
                if (GC.HelpGuideEnabled() && job.getSubStatusID() == 1L
                        && job.getLastHelpGuideStep() == 0) {
                    GC.getDBHelper().updateJobLastHelpGuideStep(job.getJobID(), 10);
                }
                presenter.onMap();
            }
        });

        bt_email = (Button) findViewById(R.id.bt_job_client_email);
        bt_email.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = tv_email.getText().toString();
                changeClientEmail(email);
            }
        });

        bt_job_add_task = (Button) findViewById(R.id.bt_job_add_task);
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

                // Joins the non-blank company name and customer name with ", ". For example, "A"
                // and "B" give "A, B". With both blank the description is empty.
                String customer = "";

                // customer is still empty at this point, so the company name never gets a leading
                // separator.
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
                // The summary is "#" followed by the estimate number for estimates or the job
                // number text otherwise, then ", " and the customer. For example, "#123, A, B".
                // With an empty customer it ends in ", ".
                String taskSummary = "#" + (job.isEstimate() ? job.getEstimateNr() : job.getJobNumText()) + ", " + customer;

                // A device team name takes precedence over a device employee name. Only one of the
                // two is appended.
                if (GC.DeviceTeamAssigned())
                    taskSummary += ", " + GC.DeviceTeamName();
                else if (GC.DeviceEmployeeAssigned())
                    taskSummary += ", " + GC.DeviceEmployeeName();

                task.setSummary(taskSummary);
                task.setSummaryEditedByUser(true);
                // A save failure is only printed, and the task screen is still opened for the new
                // task.
                try {
                    GC.getDBHelper().dbService().saveTask(task);
                    AppGlobal.getInstance().GC.refreshTasks();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // TaskState.MagicId is set to the new task's ID before TaskActivity starts.
                TaskState.MagicId = task.getId();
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

        bt_cu_attachments = (Button) findViewById(R.id.bt_job_customer_attachments);
        bt_cu_attachments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.onJobCustomerAttachments();
                // Both customer attachment buttons use detail bar state 1400, and both location
                // attachment buttons use 1402. Each pair must stay identical.
                AppGlobal.getInstance().setDetailBarState(1400);
                if (GC.TM())
                    setTitleBarJobLabel(tv_num, job, GC, "Customer Attachments");
            }
        });

        bt_cu_attachments2 = (Button) findViewById(R.id.bt_job_customer_attachments2);
        bt_cu_attachments2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.onJobCustomerAttachments();
                AppGlobal.getInstance().setDetailBarState(1400);
                if (GC.TM())
                    setTitleBarJobLabel(tv_num, job, GC, "Customer Attachments");
            }
        });

        bt_job_location_attachments = (Button) findViewById(R.id.bt_job_location_attachments);
        bt_job_location_attachments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.onJobLocationAttachments();
                AppGlobal.getInstance().setDetailBarState(1402);
                if (GC.TM())
                    setTitleBarJobLabel(tv_num, job, GC, "Location Attachments");
            }
        });

        bt_job_location_attachments2 = (Button) findViewById(R.id.bt_job_location_attachments2);
        bt_job_location_attachments2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.onJobLocationAttachments();
                AppGlobal.getInstance().setDetailBarState(1402);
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

        initCompanyProfileSelector();

        bt_change_status = (Button) findViewById(R.id.bt_change_job_substatus);
        bt_change_status.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns early when the loaded job forbids a substatus change. With no job, this
                // check passes.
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
        // openContextMenu() shows a menu only for a view registered here, so the click listener
        // above depends on this call. The same applies to the won/lost button below.
        registerForContextMenu(bt_change_status);

        bt_change_duration = (Button) findViewById(R.id.bt_change_job_duration);
        bt_change_duration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() == null) {
                    return;
                }
                // Splits the stored duration in seconds into hours and minutes for the 24-hour
                // picker, and drops leftover seconds. For example, 5430 gives 1 hour and 30
                // minutes.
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

        // The main job view, the create view and the action bars all start hidden. resetUI() and
        // controlJobViewsAndBars() decide which of them to show.
        ll_ordinary_job_view = (LinearLayout) findViewById(R.id.ll_ordinary_job_view);
        ll_ordinary_job_view.setVisibility(View.GONE);

        ll_create_job_view = (LinearLayout) findViewById(R.id.ll_created_job_view);
        ll_create_job_view.setVisibility(View.GONE);

        ll_crjob_frequency = (LinearLayout) findViewById(R.id.ll_crjob_frequency);
        ll_crjob_frequency.setVisibility(View.GONE);

        bt_refresh_clc = (ImageButton) findViewById(R.id.ibt_crjob_refresh_clc);
        bt_refresh_clc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A refresh needs a connection. Offline, only the offline notice is shown.
                if (!AppGlobal.getInstance().GC.isOnline()) {
                    showOffline();
                    return;
                }
                presenter.onWantsRefreshCLC();
            }
        });

        layout_select_customer_arrow = findViewById(R.id.layout_select_customer_arrow);
        layout_select_customer = findViewById(R.id.btn_select_job_customer);
        layout_select_customer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.onSelectCustomer(false);

                // On TM devices, picking a customer, location or contact also calls onCLCSelect().
                if (GC.TM()) {
                    onCLCSelect();
                }
            }
        });
        layout_select_customer.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                // Long-press codes are 1 for the customer, 2 for the location and 3 for the
                // contact.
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

        // The clear buttons appear only on SB360 with any-time jobs, the only mode where date and
        // time are stored separately and may each be null.
        btn_select_job_startdate_clear
                .setVisibility((GC.IsBackendSB360() && GC.allowAnyTimeJobs()) ? View.VISIBLE : View.GONE);
        btn_select_job_starttime_clear
                .setVisibility((GC.IsBackendSB360() && GC.allowAnyTimeJobs()) ? View.VISIBLE : View.GONE);

        // In the create view, clearing only edits the local job. It is marked changed first, then
        // the start date is set to null, and then the screen is redrawn from the job.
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
        bt_select_startDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() == null) {
                    return;
                }
                // In the separate date/time mode only the date part is loaded into the shared
                // fields. Otherwise the full start is loaded.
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

        // On PBT the date and time fields are requested schedule values, so their titles differ
        // from the start titles used elsewhere.
        if (GC.IsBackendPBT()) {
            tv_select_job_date_title.setText("Requested Schedule Date:");
            tv_select_job_time_title.setText("Requested Schedule Time:");
        } else {
            tv_select_job_date_title.setText("Start Date:");
            tv_select_job_time_title.setText("Start Time:");
        }

        ll_crjob_duration = (LinearLayout) findViewById(R.id.ll_crjob_duration);
        bt_select_duration = (Button) findViewById(R.id.btn_select_job_duration);
        bt_select_duration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() == null) {
                    return;
                }
                prepareLocatDurationVars();
                // The picker works in Time mode with a 24-hour view. Only the hour and minute of
                // this Calendar matter; the date part is today's. The hour therefore has to fit
                // 0–23.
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
        // Subject length is capped at 100 characters on the ServiceCEO backend and at 300
        // otherwise. LengthFilter cuts off input beyond the cap.
        et_select_subject.setFilters(new InputFilter[]{new InputFilter.LengthFilter(GC.IsBackendServiceCEO() ? 100 : 300)});
        CFUtils.prepareFocusControl(et_select_subject, getActivity());
        et_select_subject.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // The job is marked changed only when the text differs from the stored summary, so
            // putting back the same text does not mark it. The summary is copied on every change,
            // even an equal one.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (job != null) {
                    if (!StringUtilis.strEqual(job.getSummary(), et_select_subject.getText().toString()))
                        job.hasChanged(true, false, false, "et_select_subject");
                    job.setSummary(et_select_subject.getText().toString());
                    // A user-edited summary is flagged only for changes that are not synthetic.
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
        bt_send_estimate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (job != null) {

                    if (getActivity() == null) {
                        return;
                    }
                    String question = getString(R.string.str_confirm_change_send_estimate);
                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
                    // The dialog cannot be dismissed by back or an outside tap. One of the two
                    // buttons has to be chosen.
                    builder.setMessage(question)
                            .setTitle(getString(R.string.str_confirm_change_send_estimate_title))
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.dlg_yes), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // The flag is set on the job before onConfirmedStatusButton(2,
                                    // 5), so it is already in place for that call.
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

        bt_job_start_date_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the create-view clear buttons, these act only when a value is set. They
                // redraw the job and then submit it straight away through onConfirmedSubmitJob.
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

        // These three blocks run in order, and a later matching block overrides the visibility set
        // by an earlier one. PBT hides all start rows. ServiceCEO, or SB360 without any-time jobs,
        // shows only the combined date-time row. SB360 with any-time jobs shows separate date and
        // time rows.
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

        if (GC.SupervisorRoleEnabled()) {
            Vector<SpinnerSelector.SpinnerDataSource> sds = new Vector<SpinnerSelector.SpinnerDataSource>();

            // "<None>" is offered only on the ServiceCEO backend, and it uses ID -1, not 0.
            if (GC.IsBackendServiceCEO())
                sds.add(new SpinnerSelector.SpinnerDataSource(-1L, "<None>"));
            sds.add(new SpinnerSelector.SpinnerDataSource(1L, "Assigned"));
            sds.add(new SpinnerSelector.SpinnerDataSource(4L, EnumSB.JobTaskStatuses
                    .getInProgressStatusName(GC.IsBackendSB360() ? StateFragment.Backend.SB360 : StateFragment.Backend.CEO)));
            sds.add(new SpinnerSelector.SpinnerDataSource(2L, "Suspended"));
            sds.add(new SpinnerSelector.SpinnerDataSource(3L, "Finished"));
            Vector<JobSubStatus> substatuses = GC.get_TaskSubStatuses();
            // Supervisor substatuses are filtered by type: 3 for estimates and 2 for other jobs.
            // With no job yet the value is -1, so only substatuses whose type is -1 are added.
            int substType = job == null ? -1 : (job.isEstimate() ? 3 : 2);

            for (int i = 0; i < substatuses.size(); i++) {
                JobSubStatus substatus = substatuses.get(i);
                if (substatus.getSubstatusType() == substType) {
                    // Names matching a fixed entry above are skipped so the list does not show
                    // them twice. The comparison lowercases the substatus name.
                    if (substatus.getSubStatusName().toLowerCase().equals("Assigned".toLowerCase())
                            || substatus.getSubStatusName()
                            .toLowerCase()
                            .equals(EnumSB.JobTaskStatuses.getInProgressStatusName(GC.IsBackendSB360()
                                    ? StateFragment.Backend.SB360 : StateFragment.Backend.CEO))
                            || substatus.getSubStatusName().toLowerCase().equals("Suspended".toLowerCase())
                            || substatus.getSubStatusName().toLowerCase().equals("Finished".toLowerCase())
                            || substatus.getSubStatusName().toLowerCase().equals("<None>".toLowerCase()))
                        continue;
                    // Every extra substatus gets ID -1, the same as the CEO "<None>" entry, so
                    // these entries differ only by name.
                    sds.add(new SpinnerSelector.SpinnerDataSource(-1L, substatus.getSubStatusName()));
                }
            }
            // This selector is numbered 3. The sales rep team selectors below use 20 and 23 with
            // the same thiss() user.
            substatusSelectorSupervisor = new SpinnerSelector(sp_job_substatus, sds, thiss(), 3,
                    "Status");
            // Preselects by the entry name "Assigned", not by ID.
            substatusSelectorSupervisor.compile("Assigned");

            // When teams are assigned online, the supervisor date-time button and the status
            // spinner are disabled.
            if (GC.isAssignJobTeamOnlineEnabled()) {
                bt_job_start_date_time.setEnabled(false);
                sp_job_substatus.setEnabled(false);
            }

            // BUILDING TEAM SELECTOR
            GC.getAppController().postDBRunnable(new Runnable() {

                @Override
                public void run() {
                    final Vector<Team> teams = GC.get_TeamsCashSupervisor();
                    // teamStrings and teamIDs are index-aligned: entry i in both describes the
                    // same team, so the dialog's "which" indexes either one.
                    final String[] teamStrings = new String[teams.size()];
                    final long[] teamIDs = new long[teams.size()];

                    for (int i = 0; i < teamStrings.length; i++) {
                        Team team = teams.get(i);
                        teamStrings[i] = team.getTeamName();
                        teamIDs[i] = team.getTeamID();
                    }

                    // Views may be touched only on the main thread, so the listener is installed
                    // from a runnable posted there.
                    GC.getAppController().postMainRunnable(new Runnable() {
                        @Override
                        public void run() {
                            _supervisorTeamButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    int defaultItem = 0;
                                    if (job != null) {
                                        defaultItem = indexOf(teamIDs, job.getTeamId());
                                    }

                                    // The team in effect before the dialog opens is captured here.
                                    // A pick is reported only if it differs from this value.
                                    final long oldTeamId = job.getTeamId();

                                    new AlertDialog.Builder(getActivity())
                                            .setTitle(R.string.job_client_fragment_supervisor_team_dialog_title)
                                            .setSingleChoiceItems(teamStrings, defaultItem,
                                                    new DialogInterface.OnClickListener() {

                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            final long newTeamId = teamIDs[which];
                                                            // Re-picking the current team dismisses the dialog
                                                            // without calling onSupervisorTeamChange.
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

            // Same condition as the combined date-time row above, so this button gets a click
            // listener exactly when its row is visible.
            if (GC.IsBackendServiceCEO() || (GC.IsBackendSB360() && !GC.allowAnyTimeJobs())) {
                bt_job_start_date_time.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (getActivity() == null) {
                            return;
                        }

                        // Supervisor-editable fields are backed up before the picker can change
                        // them.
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

            // Same condition as the separate date and time rows above. Here the date and the time
            // are stored apart, and either can be null.
            if (GC.IsBackendSB360() && GC.allowAnyTimeJobs()) {
                bt_job_start_date.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // The date picker opens on the job's start date, or on today when the job
                        // or its start date is missing.
                        Calendar date = job != null && job.getStartDateTime() != null ? job.getStartDateTime() : null;
                        if (date == null) {
                            date = Calendar.getInstance();
                        }

                        Dialog dateDlg = new android.app.DatePickerDialog(getActivity(), _onDateSetListener,
                                date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
                        // SupervisorDateChangeFired is set to false just before each supervisor
                        // picker is shown. The date picker and the time picker both reset it.
                        SupervisorDateChangeFired = false;
                        dateDlg.show();

                    }
                });

                bt_job_start_time.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The picker's start is built as today at midnight plus the stored start
                        // seconds, so 30600 seconds opens at 08:30. With no stored start time, the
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

        // Sales rep status and substatus selectors are built only for devices with a sales rep
        // assigned. The team selectors follow once the team list has been read on the DB thread.
        if (GC.DeviceSalesRepAssigned()) {

            compileJobStatusSelector(false, 0L);
            compileJobSubstatusSelector(false, 0L, "");
            compileJobStatusSelectorNewJob(0L);
            compileJobSubstatusSelectorNewJob(0L);

            GC.getAppController().postDBRunnable(new Runnable() {
                public void run() {

                    Vector<Team> teams = GC.get_TeamsCash();
                    Vector<SpinnerSelector.SpinnerDataSource> ds = new Vector<SpinnerSelector.SpinnerDataSource>();

                    // "<None>" with ID 0 is the first team entry, ahead of every real team.
                    ds.add(new SpinnerSelector.SpinnerDataSource(0L, "<None>"));
                    for (Team team : teams) {
                        ds.add(new SpinnerSelector.SpinnerDataSource(team.getTeamID(), team.getTeamName()));
                    }

                    GC.getAppController().postMainRunnable(new Runnable() {

                        @Override
                        public void run() {
                            // Both team selectors are built from the same list. They are null
                            // until this main-thread runnable runs.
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
        final List<JobCategory> jobCategories = GC.getJobCategoriesCashe();
        ll_crjob_category = (LinearLayout) findViewById(R.id.ll_crjob_category);
        // Without any job categories, the create-view category row is hidden.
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
                        // Every position from 0 to the category count is filled above, so this
                        // lookup always finds an ID.
                        final long selectedCategoryId = categoryIdsPerPosition.get(which);
                        if (which == 0) {
                            bt_select_job_category.setText("<None>");
                        } else {
                            bt_select_job_category.setText(jobCategories.get(which - 1).getName());
                        }
                        // The job is changed and marked only when a different category is picked.
                        // The button text is updated either way.
                        if (job.getCategoryId() != selectedCategoryId) {
                            job.setCategoryId(selectedCategoryId);
                            job.hasChanged(true, false, false, "SP_CATEGORY");
                        }

                        dialog.dismiss();
                    }
                });

                // Cancel closes without touching the job or the button text.
                builder.setNegativeButton("Cancel", null);

                builder.show();
            }
        });

        ll_crjob_campaign = (LinearLayout) findViewById(R.id.ll_crjob_marketingcode);
        bt_select_job_marketingcode = (Button) findViewById(R.id.bt_select_job_marketing_code);
        initMarketingCodeSelector(1, -1L, 0L);

        ll_crjob_equipment = (LinearLayout) findViewById(R.id.ll_crjob_equipment);
        tv_select_job_equipment = (TextView) findViewById(R.id.tv_select_job_equipment);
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
                            // In the create view the pick is applied only when a job is loaded and
                            // fromNewJobCame is set. Otherwise the selection is ignored.
                            if (job != null && fromNewJobCame) {
                                EquipmentItem equipmentItem = (EquipmentItem) GC.getDBHelper().dbService()
                                        .getEntityDB(EquipmentItem.getSelectByEntityId(entityId), EquipmentItem.class);
                                // The job is marked changed only when the picked equipment ID
                                // differs from the current one. The ID is then stored either way.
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

        // The sales rep row is shown only when the advanced commissions module is enabled.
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
        et_select_jobtype1_desc.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (job != null) {
                    if (!StringUtilis.strEqual(job.getSummary(), et_select_jobtype1_desc.getText().toString()))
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
                    if (!StringUtilis.strEqual(job.getSummary(), et_select_jobtype2_desc.getText().toString()))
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

        initJobTypeSelectors("", 0L, 0L);

        ll_crjob_spec_inst = (LinearLayout) findViewById(R.id.ll_crjob_spec_inst);
        ll_crjob_addi_inst = (LinearLayout) findViewById(R.id.ll_crjob_addi_inst);

        et_select_spec_inst = (EditText) findViewById(R.id.et_crjob_spec_inst);
        CFUtils.prepareFocusControl(et_select_spec_inst, getActivity());
        et_select_spec_inst.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (job != null) {
                    // As with the subject, the job is marked changed only when the text actually
                    // differs.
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

        // The read-only order type, job type and instruction rows also start hidden.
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
        bt_edit_estimate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (job != null) {
                    // The estimate fields are backed up before recurring fields are reset and
                    // before the edit flag is set, so a later cancel restores the values as they
                    // were before editing started.
                    job.backupEditableEstimateFields();
                    job.resetRecFieldsValues();
                    job.inEstimateEditMode = true;
                    presenter.estimateToEditMode();
                    controlJobViewsAndBars();
                }
            }
        });
        bt_won_lost_estimate = (Button) findViewById(R.id.bt_ee_won_lost);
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
            @Override
            public void onClick(View v) {
                if (job != null) {
                    // Won/lost mode submits the won/lost result. Every other mode goes through the
                    // regular job submit.
                    if (job.wonLostMode) {
                        presenter.onWantsSubmitWonLostEstimate();
                    } else {
                        if (job.inSalesRepNormalEditMode) {
                            // Team info is filled on the DB thread, while submit is called on the
                            // main thread right away without waiting for that runnable.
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
        bt_cancel_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (job != null) {
                    // The sales rep restore takes precedence. The estimate fields and edit markers
                    // are restored only when the sales rep path does not apply. The screen is
                    // redrawn in every case.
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

        // Runs last, after every view above has been found and wired, so it may touch any of them.
        resetUI();
    }

}
