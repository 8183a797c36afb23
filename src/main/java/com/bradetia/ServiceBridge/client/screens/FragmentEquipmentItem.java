/*
 * Edits a single equipment item. The presenter created in onCreate loads the data and calls
 * setEquipmentItem, which fills the form, the spinners, and the history and asset lists.
 * submitItem copies the form back into currentItem and then asks the presenter to save. Database
 * lookups run through GC.getAppController().postDBRunnable, and their results are applied in
 * postMainRunnable callbacks, so list and label contents arrive after setEquipmentItem has
 * returned. GC.IsBackendPBT(), GC.IsBackendSB360() and GC.IsBackendServiceCEO() decide which
 * fields are shown, loaded and saved. A ViewType field tracks the visible panel, including a
 * customer, location and contact change flow hosted in child fragments.
 */
package com.bradetia.ServiceBridge.client.screens;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.bradetia.IServiceBridge.GlobalController;
import com.bradetia.IServiceBridge.data.IntStringObj;
import com.bradetia.IServiceBridge.data.entity.CeoContact;
import com.bradetia.IServiceBridge.data.entity.CeoCustomer;
import com.bradetia.IServiceBridge.data.entity.CeoLocation;
import com.bradetia.IServiceBridge.data.entity.EquipmentCondition;
import com.bradetia.IServiceBridge.data.entity.EquipmentHistory;
import com.bradetia.IServiceBridge.data.entity.EquipmentItem;
import com.bradetia.IServiceBridge.data.entity.EquipmentStatus;
import com.bradetia.IServiceBridge.data.entity.EquipmentSubstatus;
import com.bradetia.IServiceBridge.data.entity.Job;
import com.bradetia.IServiceBridge.data.entity.KBItem;
import com.bradetia.IServiceBridge.iview.IEquipmentItemView;
import com.bradetia.IServiceBridge.presenter.EquipmentItemPresenter;
import com.bradetia.IServiceBridge.utils.DateUtils;
import com.bradetia.IServiceBridge.utils.StringUtilis;
import com.bradetia.ServiceBridge.AutoResizeTextView;
import com.bradetia.ServiceBridge.R;
import com.bradetia.ServiceBridge.client.AppGlobal;
import com.bradetia.ServiceBridge.client.CFUtils;
import com.bradetia.ServiceBridge.contact.ContactListFragment;
import com.bradetia.ServiceBridge.equipment.entity.EquipmentItemCategory;
import com.bradetia.ServiceBridge.equipment.entity.EquipmentItemModel;
import com.bradetia.ServiceBridge.equipment.serviceschedule.fragment.ServiceScheduleDetailsFragment;
import com.bradetia.ServiceBridge.equipment.serviceschedule.fragment.ServiceScheduleFragment;
import com.bradetia.SysLog;
import com.bradetia.core.applciation.CoreApplication;
import com.bradetia.core.network.NetworkService;
import com.bradetia.sb.helpers.StringHelper;
import com.bradetia.sb.ui.fragment.CustomerLocationListFragment;
import com.bradetia.sb.ui.fragment.CustomerSearchFragment;
import com.bradetia.sb.ui.fragment.equipment.EquipmentItemListDialog;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the presenter's view interface, IAView with its action-button owner interface, and
 * the spinner user callback. The presenter, the detail bar and the three SpinnerSelector instances
 * therefore all call back into this one object.
 */
public class FragmentEquipmentItem
        extends BaseFragment
        implements IEquipmentItemView, IAView, IAView.IActionButtonOwner, SpinnerSelector.ISpinnerUser {

    /**
     * Panels the screen can show; toggleViews keeps only the containers of the chosen one visible.
     * The last three are steps of the change flow. During that flow the tab strip and the detail
     * bar action are hidden, and onCancel steps back to General.
     */
    private enum ViewType
    {
        General,
        CustomFields,
        History,
        Assets,
        ServiceSchedule,
        ServiceScheduleDetails,
        CustomerChange,
        LocationChange,
        ContactChange
    }

    /**
     * Read by onResume, canShowActionButtonDetail and onCancel to tell whether the change flow is
     * in progress; only toggleViews writes it.
     */
    private ViewType _currentViewType = ViewType.General;

    /**
     * Re-evaluates the offline and sync banners whenever connectivity changes. The work is posted
     * through postMainRunnable so the banner views are touched only there. It is registered in
     * onResume and removed in onPause.
     */
    private final NetworkService.ConnectivityListener _connectivityListener = connected -> {
        this.GC.getAppController().postMainRunnable(FragmentEquipmentItem.this::checkOffline);
    };

    /**
     * Created in onCreate; receives the save, cancel, refresh and state save/restore calls made by
     * this fragment.
     */
    EquipmentItemPresenter presenter;

    LayoutInflater theInflater;
    GlobalController GC;
    /**
     * Spinner progress dialog for saving. It is not cancelable, so it stays up until
     * hideSSaveProgress dismisses it.
     */
    ProgressDialog dlg;

    LinearLayout llOffline;
    LinearLayout l_job_list_top;
    LinearLayout llSync;
    /**
     * Job number label in the top bar, filled by setJobTitle.
     */
    TextView tv_num;
    ProgressBar pb_job;

    EditText etDescription;
    EditText etNotes;
    EditText etManuf;
    EditText etModeNo;
    EditText etSerialNumber;
    EditText etParNo;
    EditText etR00Number;

    ToggleButton tbl_general;
    ToggleButton tbl_cf;
    ToggleButton tbl_history;
    ToggleButton tbl_assets;
    ToggleButton tbl_service_schedule;
    ToggleButton tbl_service_schedule_details;

    /**
     * Working dates for the item, changed by the pickers and controlRemoveDate and written back by
     * submitItem; null means no date is set.
     */
    Calendar DateInstalled, DateRemoved;
    Calendar DateWarrStart, DateWarrEnd;
    /**
     * Used only on PBT: the part warranty date is loaded from the item's warranty end date and the
     * labor date from its labor warranty end date.
     */
    Calendar DatePartWarr, DateLaborWarr;
    Button btInstall, btRemoval;
    Button btSave, bt_cancel, bt_manuf, bt_models;
    CheckBox chk_warranty;
    Button bt_warr_start, bt_warr_end, btPartWarr, btLaborWarr;
    TextView _parentText;

    /**
     * Built in the main-thread callback of setEquipmentItem with list ids 1 (status), 2
     * (substatus) and 4 (manufacturer). Those ids come back as SpinnerListId in onSelected. The
     * selectors stay null until that callback has run.
     */
    SpinnerSelector StatusSelector, SubstatusSelector, ManufSelector;
    Spinner spStatus;
    Spinner spSubstatus;
    Spinner spManufacturer;
    LinearLayout ll_warr_start, ll_warr_end, ll_part_warr, ll_labor_warr;
    ImageButton bt_add_status;

    LinearLayout ll_cf;
    LinearLayout ll_history;
    FrameLayout ll_customer_search_fragment_spot;
    FrameLayout ll_service_schedule_fragment_spot;
    FrameLayout ll_service_schedule_details_fragment_spot;
    LinearLayout ll_assets;

    LinearLayout ll_tabs;
    LinearLayout ll_status_dates;
    LinearLayout ll_parent;
    LinearLayout ll_standart_warranty;
    LinearLayout ll_notes;
    LinearLayout ll_r00number;
    LinearLayout ll_manuf_place;
    LinearLayout ll_manuf_new_place;
    LinearLayout ll_manuf_controls;

    View ll_general;
    View ll_service_schedule_layout;
    View ll_history_layout;
    View ll_custom_fields_layout;
    View ll_assets_layout;

    TextView tv_substatus_title;
    TextView tv_manuf_title;
    TextView tv_model_title;
    TextView tv_serial_title;
    TextView tv_partno_title;
    TextView tv_r00number_title;

    ViewGroup theContainer;
    View thisFragmentView;

    /**
     * Custom field definitions handed to cFieldsForm on each setEquipmentItem; setCFList replaces
     * the vector rather than adding to it.
     */
    Vector CFList = new Vector();
    /**
     * Created on the first non-PBT setEquipmentItem and reused afterwards, so it keeps the same
     * container and inflater.
     */
    CustomFieldsForm cFieldsForm = null;

    /**
     * Builds the state that does not need the view: the save progress dialog and the presenter.
     * The presenter therefore exists before onResume calls onRestoreState and onRefresh on it.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        GC = AppGlobal.getInstance().GC;
        dlg = new ProgressDialog(getActivity());
        dlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dlg.setMessage(getString(R.string.str_wait_saving));
        dlg.setIndeterminate(true);
        dlg.setCancelable(false);

        initializePresenter();
    }

    /**
     * The item being edited, set by setEquipmentItem. submitItem, the pickers and the change flow
     * modify it in place. It is null until the first setEquipmentItem.
     */
    EquipmentItem currentItem;

    /**
     * Looks up views inside the inflated layout, so it works only after onCreateView has assigned
     * thisFragmentView.
     */
    protected View findViewById(int id)
    {
        return thisFragmentView.findViewById(id);
    }

    /**
     * Inflates the layout without attaching it, because the fragment manager attaches the returned
     * view. If inflation yields null, the host activity is finished and no view is returned.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        theInflater = inflater;
        theContainer = container;

        thisFragmentView = theInflater.inflate(R.layout.equipment_item, theContainer, false);

        if (thisFragmentView == null)
        {
            if (getActivity() != null)
                getActivity().finish();
            return null;
        }

        initAndSetUI();
        return thisFragmentView;
    }

    /**
     * Binds every view and listener, applies the backend-specific layout, and finally clears the
     * form through resetUI. The date buttons share one pattern: open a DatePickerDialog seeded
     * with the held date or today, and write the picked day into the held Calendar on OK. On SB360
     * they also offer a Remove button that sets the date back to null.
     */
    public void initAndSetUI() {

        llOffline = (LinearLayout) findViewById(R.id.ll_offline);
        llOffline.setVisibility(View.GONE);
        llSync = (LinearLayout) findViewById(R.id.ll_sync);
        llSync.setVisibility(View.GONE);
        l_job_list_top = (LinearLayout) findViewById(R.id.ll_job_top_bar);
        tv_num = (TextView) findViewById(R.id.tv_job_number);
        pb_job = (ProgressBar) findViewById(R.id.pb_job_top);
        pb_job.setVisibility(View.INVISIBLE);

        etManuf = (EditText) findViewById(R.id.et_eq_manuf);
        etModeNo = (EditText) findViewById(R.id.et_eq_model);
        etSerialNumber = (EditText) findViewById(R.id.et_eq_serial);
        etParNo = (EditText) findViewById(R.id.et_eq_partno);
        etNotes = (EditText) findViewById(R.id.et_eq_notes);
        etDescription = (EditText) findViewById(R.id.equipment_item_fragment_description_edit);
        // The description row is visible only on SB360, yet submitItem copies the field on every
        // non-PBT backend.
        findViewById(R.id.equipment_item_fragment_description_layout).setVisibility(GC.IsBackendSB360() ? View.VISIBLE : View.GONE);

        // Save copies the form into the item and hands it to the presenter. With GC.TM() true,
        // onResume hides this button and the detail bar action calls submitItem instead.
        btSave = (Button) findViewById(R.id.bt_eq_item_save);
        btSave.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                submitItem();
            }
        });

        // Cancel leaves the outcome to the presenter through onSaveNot; nothing is copied from the
        // form.
        bt_cancel = (Button) findViewById(R.id.bt_eq_item_save_not);
        bt_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.onSaveNot();
            }
        });

        btInstall = (Button) findViewById(R.id.bt_eq_installed);
        btRemoval = (Button) findViewById(R.id.bt_eq_remove);

        btInstall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // On ServiceCEO an empty install date becomes now as soon as the picker opens.
                    // The field then holds a date even if the dialog is cancelled, although the
                    // button label is only updated on OK.
                    if ((DateInstalled == null) && GC.IsBackendServiceCEO())
                        DateInstalled = Calendar.getInstance();

                    Calendar cal;
                    if (DateInstalled != null)
                        cal = DateInstalled;
                    else
                        cal = Calendar.getInstance();

                    // A null listener plus this onClick override means the buttons the base dialog
                    // registers for itself arrive here. BUTTON_POSITIVE reads the picker; every
                    // other such button falls through to super.
                    DatePickerDialog dlg = new DatePickerDialog(getActivity(), null, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)) {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                DatePicker dp = ((DatePickerDialog) dialog).getDatePicker();
                                int year = dp.getYear();
                                int month = dp.getMonth();
                                int day = dp.getDayOfMonth();
                                // Starts from now and replaces only year, month and day, so the
                                // stored value keeps the current time of day. DatePicker and
                                // Calendar both count months from zero, so no month shift is
                                // needed.
                                Calendar tmp = Calendar.getInstance();
                                tmp.set(Calendar.YEAR, year);
                                tmp.set(Calendar.MONTH, month);
                                tmp.set(Calendar.DAY_OF_MONTH, day);
                                year = tmp.get(Calendar.YEAR);
                                // Allocates the Calendar the first time only; setTime then
                                // overwrites it, so the same object stays in DateInstalled.
                                if (DateInstalled == null)
                                    DateInstalled = Calendar.getInstance();
                                DateInstalled.setTime(tmp.getTime());
                                btInstall.setText(CFUtils.fClientDate(DateInstalled, DateFormat.getDateInstance(DateFormat.SHORT)));
                            } else {
                                super.onClick(dialog, which);
                            }
                        }
                    };
                    dlg.setTitle("Installed Date");
                    // Only SB360 gets a neutral Remove button that empties the date; on other
                    // backends this dialog can change the date but not clear it.
                    if (GC.IsBackendSB360()) {
                        dlg.setButton(DialogInterface.BUTTON_NEUTRAL, "Remove", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                DateInstalled = null;
                                btInstall.setText("");
                            }
                        });
                    }
                    dlg.show();
                } catch (Exception e) {
                }
            }
        });

        btRemoval.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    // Same rules as the install picker, applied to DateRemoved. controlRemoveDate
                    // may also set or clear this value when the status changes on ServiceCEO.
                    if ((DateRemoved == null) && GC.IsBackendServiceCEO())
                        DateRemoved = Calendar.getInstance();

                    Calendar cal;
                    if (DateRemoved != null)
                        cal = DateRemoved;
                    else
                        cal = Calendar.getInstance();

                    DatePickerDialog dlg = new DatePickerDialog(getActivity(), null, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)) {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                DatePicker dp = ((DatePickerDialog) dialog).getDatePicker();
                                int year = dp.getYear();
                                int month = dp.getMonth();
                                int day = dp.getDayOfMonth();
                                Calendar tmp = Calendar.getInstance();
                                tmp.set(Calendar.YEAR, year);
                                tmp.set(Calendar.MONTH, month);
                                tmp.set(Calendar.DAY_OF_MONTH, day);
                                year = tmp.get(Calendar.YEAR);
                                if (DateRemoved == null)
                                    DateRemoved = Calendar.getInstance();
                                DateRemoved.setTime(tmp.getTime());
                                btRemoval.setText(CFUtils.fClientDate(DateRemoved, DateFormat.getDateInstance(DateFormat.SHORT)));
                            } else {
                                super.onClick(dialog, which);
                            }
                        }
                    };
                    dlg.setTitle("Removal Date");
                    if (GC.IsBackendSB360()) {
                        dlg.setButton(DialogInterface.BUTTON_NEUTRAL, "Remove", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                DateRemoved = null;
                                btRemoval.setText("");
                            }
                        });
                    }
                    dlg.show();
                } catch (Exception e) {
                }
            }
        });

        // The manufacturer button only opens the manufacturer spinner's dropdown. Choosing an
        // entry fires onSelected with list id 4, which copies the name into etManuf.
        bt_manuf = (Button) findViewById(R.id.bt_show_manuf);
        bt_manuf.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    spManufacturer.performClick();
                } catch (Exception e) {
                }
            }
        });

        bt_models = (Button) findViewById(R.id.bt_show_models);
        // The model list button is hidden when no models are defined.
        bt_models.setVisibility(GC.getEquipmentItemModels().size() > 0 ? View.VISIBLE : View.GONE);
        bt_models.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showModelListDialog();
            }
        });

        spStatus = (Spinner) findViewById(R.id.sp_eq_status);
        spSubstatus = (Spinner) findViewById(R.id.sp_eq_substatus);
        _parentText = (TextView) findViewById(R.id.tv_eq_parent);
        spManufacturer = (Spinner) findViewById(R.id.sp_eq_manuf);

        ll_warr_start = (LinearLayout) findViewById(R.id.ll_warr_start);
        ll_warr_end = (LinearLayout) findViewById(R.id.ll_warr_end);
        bt_warr_start = (Button) findViewById(R.id.bt_eq_warr_start);
        // Warranty start picker, following the same pattern as the install date and writing
        // DateWarrStart.
        bt_warr_start.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    if ((DateWarrStart == null) && GC.IsBackendServiceCEO())
                        DateWarrStart = Calendar.getInstance();

                    Calendar cal;
                    if (DateWarrStart != null)
                        cal = DateWarrStart;
                    else
                        cal = Calendar.getInstance();

                    DatePickerDialog dlg = new DatePickerDialog(getActivity(), null, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)) {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                DatePicker dp = ((DatePickerDialog) dialog).getDatePicker();
                                int year = dp.getYear();
                                int month = dp.getMonth();
                                int day = dp.getDayOfMonth();
                                Calendar tmp = Calendar.getInstance();
                                tmp.set(Calendar.YEAR, year);
                                tmp.set(Calendar.MONTH, month);
                                tmp.set(Calendar.DAY_OF_MONTH, day);
                                year = tmp.get(Calendar.YEAR);
                                if (DateWarrStart == null)
                                    DateWarrStart = Calendar.getInstance();
                                DateWarrStart.setTime(tmp.getTime());
                                bt_warr_start.setText(CFUtils.fClientDate(DateWarrStart, DateFormat.getDateInstance(DateFormat.SHORT)));
                            } else {
                                super.onClick(dialog, which);
                            }
                        }
                    };
                    dlg.setTitle("Warranty Start");
                    if (GC.IsBackendSB360()) {
                        dlg.setButton(DialogInterface.BUTTON_NEUTRAL, "Remove", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                DateWarrStart = null;
                                bt_warr_start.setText("");
                            }
                        });
                    }
                    dlg.show();
                } catch (Exception e) {
                }
            }
        });

        bt_warr_end = (Button) findViewById(R.id.bt_eq_warr_end);
        // Warranty end picker, following the same pattern and writing DateWarrEnd.
        // showWarrantyEndLess is the message for an end date that does not come after the start.
        bt_warr_end.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {

                    if ((DateWarrEnd == null) && GC.IsBackendServiceCEO())
                        DateWarrEnd = Calendar.getInstance();

                    Calendar cal;
                    if (DateWarrEnd != null)
                        cal = DateWarrEnd;
                    else
                        cal = Calendar.getInstance();

                    DatePickerDialog dlg = new DatePickerDialog(getActivity(), null, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)) {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                DatePicker dp = ((DatePickerDialog) dialog).getDatePicker();
                                int year = dp.getYear();
                                int month = dp.getMonth();
                                int day = dp.getDayOfMonth();
                                Calendar tmp = Calendar.getInstance();
                                tmp.set(Calendar.YEAR, year);
                                tmp.set(Calendar.MONTH, month);
                                tmp.set(Calendar.DAY_OF_MONTH, day);
                                year = tmp.get(Calendar.YEAR);
                                if (DateWarrEnd == null)
                                    DateWarrEnd = Calendar.getInstance();
                                DateWarrEnd.setTime(tmp.getTime());
                                bt_warr_end.setText(CFUtils.fClientDate(DateWarrEnd, DateFormat.getDateInstance(DateFormat.SHORT)));
                            } else {
                                super.onClick(dialog, which);
                            }
                        }
                    };

                    dlg.setTitle("Warranty End");
                    if (GC.IsBackendSB360()) {
                        dlg.setButton(DialogInterface.BUTTON_NEUTRAL, "Remove", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                DateWarrEnd = null;
                                bt_warr_end.setText("");
                            }
                        });
                    }
                    dlg.show();
                } catch (Exception e) {
                }
            }
        });

        // The checkbox shows or hides the warranty start and end rows. It is unchecked and applied
        // once here so both rows start hidden.
        chk_warranty = (CheckBox) findViewById(R.id.chk_eq_warranty);
        chk_warranty.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                toggleWaranty();
            }
        });
        chk_warranty.setChecked(false);
        toggleWaranty();

        // Each tab button switches the panel through toggleViews, which re-checks all six tab
        // buttons so only the matching one shows as checked.
        tbl_general = (ToggleButton) findViewById(R.id.tb_eq_general);
        tbl_general.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleViews(ViewType.General);
            }
        });

        tbl_cf = (ToggleButton) findViewById(R.id.tb_eq_custom_fields);
        tbl_cf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleViews(ViewType.CustomFields);
            }
        });

        tbl_history = (ToggleButton) findViewById(R.id.tb_eq_hisotry);
        tbl_history.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleViews(ViewType.History);
            }
        });

        tbl_assets = (ToggleButton) findViewById(R.id.tb_eq_assets);
        // GC.KnowledgeBaseEnabled() sets the initial visibility of the assets tab.
        // setEquipmentItem later overrides it from whether any KBItem records were found.
        tbl_assets.setVisibility(GC.KnowledgeBaseEnabled() ? View.VISIBLE : View.GONE);
        tbl_assets.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleViews(ViewType.Assets);
            }
        });

        tbl_service_schedule = (ToggleButton) findViewById(R.id.tb_eq_service_schedule);
        tbl_service_schedule.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleViews(ViewType.ServiceSchedule);
            }
        });

        tbl_service_schedule_details = (ToggleButton) findViewById(R.id.tb_eq_service_schedule_details);
        tbl_service_schedule_details.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleViews(ViewType.ServiceScheduleDetails);
            }
        });

        ll_general = findViewById(R.id.ll_eq_general);
        ll_cf = (LinearLayout) findViewById(R.id.ll_custom_fields_container);
        ll_custom_fields_layout = findViewById(R.id.ll_custom_fields_layout);
        ll_history = (LinearLayout) findViewById(R.id.ll_history);
        ll_history_layout = findViewById(R.id.ll_history_layout);
        ll_assets = (LinearLayout) findViewById(R.id.ll_assets);
        ll_assets_layout = findViewById(R.id.ll_assets_layout);
        ll_service_schedule_layout = findViewById(R.id.ll_service_schedule_layout);
        ll_service_schedule_fragment_spot = (FrameLayout) findViewById(R.id.ll_service_schedule_fragment_spot);
        ll_service_schedule_details_fragment_spot = (FrameLayout) findViewById(R.id.ll_service_schedule_details_fragment_spot);
        ll_customer_search_fragment_spot = (FrameLayout) findViewById(R.id.ll_customer_search_fragment_spot);
        ll_tabs = (LinearLayout) findViewById(R.id.ll_equipment_item_tabs);

        // Must run after every panel view above is bound, because toggleViews touches each of
        // them; the screen starts on General.
        toggleViews(ViewType.General);

        etR00Number = (EditText) findViewById(R.id.et_eq_r00number);
        tv_r00number_title = (TextView) findViewById(R.id.tv_equipment_item_r00number_title);
        ll_r00number = (LinearLayout) findViewById(R.id.ll_equipment_item_r00number);
        tv_substatus_title = (TextView) findViewById(R.id.tv_equipment_item_substatus_title);
        tv_manuf_title = (AutoResizeTextView) findViewById(R.id.tv_equipment_item_manuf_title);
        tv_model_title = (TextView) findViewById(R.id.tv_equipment_item_model_title);
        tv_serial_title = (TextView) findViewById(R.id.tv_equipment_item_serial_title);
        tv_partno_title = (TextView) findViewById(R.id.tv_equipment_item_partno_title);
        ll_tabs = (LinearLayout) findViewById(R.id.ll_equipment_item_tabs);
        ll_status_dates = (LinearLayout) findViewById(R.id.ll_equipment_item_status_dates);
        ll_parent = (LinearLayout) findViewById(R.id.ll_equipment_item_parent);
        ll_standart_warranty = (LinearLayout) findViewById(R.id.ll_equipment_item_standart_warranty);
        ll_notes = (LinearLayout) findViewById(R.id.ll_equipment_item_notes);
        ll_manuf_place = (LinearLayout) findViewById(R.id.ll_equip_manuf_place);
        ll_manuf_new_place = (LinearLayout) findViewById(R.id.ll_equip_manuf_new_place);
        ll_manuf_controls = (LinearLayout) findViewById(R.id.ll_equip_manuf_controls);
        ll_part_warr = (LinearLayout) findViewById(R.id.ll_equipment_part_warr);
        ll_labor_warr = (LinearLayout) findViewById(R.id.ll_equipment_labor_warr);
        btPartWarr = (Button) findViewById(R.id.bt_eq_part_warr);
        btLaborWarr = (Button) findViewById(R.id.bt_eq_labor_warr);
        // One picker for both warranty buttons; the pressed button tells which date it sets.
        View.OnClickListener warrantyDateListener = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                try {
                    // The shared listener tells the two buttons apart by identity. part is final
                    // so the dialog callback can read it.
                    final boolean part = v == btPartWarr;
                    Calendar cal = part ? DatePartWarr : DateLaborWarr;
                    if (cal == null)
                        cal = Calendar.getInstance();

                    // On OK the new Calendar object itself is stored, rather than the time of an
                    // existing one being set. No Remove button is added for these two dates on any
                    // backend.
                    DatePickerDialog dlg = new DatePickerDialog(getActivity(), null, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)) {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                DatePicker dp = ((DatePickerDialog) dialog).getDatePicker();
                                Calendar tmp = Calendar.getInstance();
                                tmp.set(Calendar.YEAR, dp.getYear());
                                tmp.set(Calendar.MONTH, dp.getMonth());
                                tmp.set(Calendar.DAY_OF_MONTH, dp.getDayOfMonth());
                                if (part)
                                    DatePartWarr = tmp;
                                else
                                    DateLaborWarr = tmp;
                                ((Button) v).setText(CFUtils.fClientDate(tmp, DateFormat.getDateInstance(DateFormat.SHORT)));
                            } else {
                                super.onClick(dialog, which);
                            }
                        }
                    };
                    dlg.setTitle(part ? "Part Warranty" : "Labor Warranty");
                    dlg.show();
                } catch (Exception e) {
                }
            }
        };
        btPartWarr.setOnClickListener(warrantyDateListener);
        btLaborWarr.setOnClickListener(warrantyDateListener);
        bt_add_status = (ImageButton) findViewById(R.id.bt_eq_status_add);
        bt_add_status.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowAddNewStatusItem();
            }
        });
        // PBT layout: the manufacturer controls move into another container, the tabs and most
        // sections are hidden, and the R00 number and the part and labor warranty rows appear.
        if (GC.IsBackendPBT()) {
            ll_manuf_place.removeView(ll_manuf_controls);
            ll_manuf_new_place.addView(ll_manuf_controls);

            ll_tabs.setVisibility(View.GONE);
            ll_status_dates.setVisibility(View.GONE);
            ll_parent.setVisibility(View.GONE);
            ll_standart_warranty.setVisibility(View.GONE);
            ll_notes.setVisibility(View.GONE);
            ll_r00number.setVisibility(View.VISIBLE);
            ll_part_warr.setVisibility(View.VISIBLE);
            ll_labor_warr.setVisibility(View.VISIBLE);
            bt_manuf.setVisibility(View.GONE);
            bt_add_status.setVisibility(View.VISIBLE);

            // Titles left empty here are filled in once the alias lookup below completes.
            tv_substatus_title.setText("Condition:");
            tv_manuf_title.setText("");
            tv_model_title.setText("");
            tv_serial_title.setText("");
            tv_partno_title.setText("SKU:");
            tv_r00number_title.setText("");

            // field titles come from the backend's aliases
            GC.getAppController().postDBRunnable(new Runnable() {
                @Override
                public void run() {
                    final String modelnumber = GC.searchEquipmentFieldAlias("modelnumber");
                    final String serialnumber = GC.searchEquipmentFieldAlias("serialnumber");
                    final String accesscardnumber = GC.searchEquipmentFieldAlias("accesscardnumber");
                    final String rOOnumber = GC.searchEquipmentFieldAlias("rOOnumber");
                    GC.getAppController().postMainRunnable(new Runnable() {
                        @Override
                        public void run() {
                            tv_manuf_title.setText(accesscardnumber + ":");
                            tv_model_title.setText(modelnumber + ":");
                            tv_serial_title.setText(serialnumber + ":");
                            tv_r00number_title.setText(rOOnumber + ":");
                        }
                    });
                }
            });
        } else {
            // Other backends get the full layout with tabs, dates, parent and notes, and fixed
            // titles.
            ll_tabs.setVisibility(View.VISIBLE);
            ll_status_dates.setVisibility(View.VISIBLE);
            ll_parent.setVisibility(View.VISIBLE);
            ll_standart_warranty.setVisibility(View.VISIBLE);
            ll_notes.setVisibility(View.VISIBLE);
            ll_r00number.setVisibility(View.GONE);
            ll_part_warr.setVisibility(View.GONE);
            ll_labor_warr.setVisibility(View.GONE);
            bt_manuf.setVisibility(View.VISIBLE);
            bt_add_status.setVisibility(View.GONE);

            tv_substatus_title.setText("Substatus:");
            tv_manuf_title.setText("Manufacturer:");
            tv_model_title.setText("Model #");
            tv_serial_title.setText("Serial #");
            tv_partno_title.setText("Product #");
        }

        equipment_item_fragment_customer_text = (TextView) findViewById(R.id.equipment_item_fragment_customer_text);
        equipment_item_fragment_location_text = (TextView) findViewById(R.id.equipment_item_fragment_location_text);
        // Each of the three change buttons starts the flow with no pending customer or location,
        // so choices from a flow abandoned earlier cannot leak into this one.
        equipment_item_fragment_customer_button = findViewById(R.id.equipment_item_fragment_customer_button);
        equipment_item_fragment_customer_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _customerChangeId = null;
                _locationChangeId = null;
                toggleViews(ViewType.CustomerChange);
            }
        });
        // Starting at LocationChange skips customer selection, so toggleViews lists the locations
        // of the item's current customer.
        equipment_item_fragment_location_button = findViewById(R.id.equipment_item_fragment_location_button);
        equipment_item_fragment_location_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _customerChangeId = null;
                _locationChangeId = null;
                toggleViews(ViewType.LocationChange);
            }
        });
        equipment_item_fragment_customer_location_layout = findViewById(R.id.equipment_item_fragment_customer_location_layout);
        equipment_item_fragment_contact_layout = findViewById(R.id.equipment_item_fragment_contact_layout);
        equipment_item_fragment_contact_text = (TextView) findViewById(R.id.equipment_item_fragment_contact_text);
        equipment_item_fragment_contact_button = findViewById(R.id.equipment_item_fragment_contact_button);
        // Starting at ContactChange keeps the customer and location; with _locationChangeId null,
        // the contact callback only sets the contact.
        equipment_item_fragment_contact_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _customerChangeId = null;
                _locationChangeId = null;
                toggleViews(ViewType.ContactChange);
            }
        });
        // The category row is hidden when no categories are defined.
        findViewById(R.id.equipment_item_fragment_category_layout).setVisibility(GC.getEquipmentItemCategories().size() > 0 ? View.VISIBLE : View.GONE);
        equipment_item_fragment_category_button = (TextView) findViewById(R.id.equipment_item_fragment_category_button);
        equipment_item_fragment_category_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Offers active categories plus the item's current category even if it is
                // inactive, so an existing assignment stays selectable.
                List<EquipmentItemCategory> allCategories = GC.getEquipmentItemCategories();
                final List<EquipmentItemCategory> validCategories = new ArrayList<EquipmentItemCategory>();
                for (EquipmentItemCategory c : allCategories) {
                    if (c.isActive() || c.getId() == currentItem.getCategoryId()) {
                        validCategories.add(c);
                    }
                }
                // A <None> entry with id 0 goes first when the list is empty or a category is not
                // required. Example: X is active with id 3, Y is inactive with id 5, the item uses
                // 5, and a category is not required. The list is then <None>, X, Y, and choosing
                // <None> stores id 0, which setEquipmentItem shows as <None>.
                if (validCategories.size() == 0 || !GC.isEquipmentItemCategoryRequired()) {
                    EquipmentItemCategory category = new EquipmentItemCategory(true);
                    category.setName("<None>");
                    category.setId(0);
                    validCategories.add(0, category);
                }
                String[] categoryNames = new String[validCategories.size()];
                for (int i = 0; i < validCategories.size(); i++) {
                    categoryNames[i] = validCategories.get(i).getName();
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setItems(categoryNames, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The chosen index maps straight back into validCategories because the
                        // names array was built in the same order.
                        EquipmentItemCategory selectedCategory = validCategories.get(which);
                        currentItem.setCategoryId(selectedCategory.getId());
                        equipment_item_fragment_category_button.setText(selectedCategory.getName());
                    }
                });
                builder.setTitle("Category");
                builder.show();
            }
        });

        // Shows either free-text model input or list-based model selection, depending on
        // GC.useEquipmentModelList().
        equipment_item_fragment_model_input_free_layout = findViewById(R.id.equipment_item_fragment_model_input_free_layout);
        equipment_item_fragment_model_input_free_layout.setVisibility(GC.useEquipmentModelList() ? View.GONE : View.VISIBLE);

        equipment_item_fragment_model_input_list_layout = findViewById(R.id.equipment_item_fragment_model_input_list_layout);
        equipment_item_fragment_model_input_list_layout.setVisibility(GC.useEquipmentModelList() ? View.VISIBLE : View.GONE);

        equipment_item_fragment_model_button = (TextView) findViewById(R.id.equipment_item_fragment_model_button);
        equipment_item_fragment_model_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showModelListDialog();
            }
        });

        // Clears the text fields and banners; the real values arrive when the presenter calls
        // setEquipmentItem.
        resetUI();
    }

    /**
     * Builds the model choices from active models plus the item's current model when its id is not
     * -1. The pick is applied to the item, the model number field and the model button.
     */
    private void showModelListDialog() {
        List<EquipmentItemModel> allModels = GC.getEquipmentItemModels();
        final List<EquipmentItemModel> validModels = new ArrayList<EquipmentItemModel>();
        for (EquipmentItemModel m : allModels) {
            if (m.isActive() || (currentItem.getModelId() != -1 && m.getId() == currentItem.getModelId())) {
                validModels.add(m);
            }
        }
        // <None> goes first unless a model is required and at least one choice exists.
        if (validModels.size() == 0 || !GC.isEquipmentItemModelRequired()) {
            EquipmentItemModel model = new EquipmentItemModel(true);
            model.setName("<None>");
            validModels.add(0, model);
        }
        String[] modelNames = new String[validModels.size()];
        for (int i = 0; i < validModels.size(); i++) {
            modelNames[i] = validModels.get(i).getName();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setItems(modelNames, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A positive id copies the model name into both the item and etModeNo. Because the
                // two then match, submitItem's name check keeps the model link. Any other id
                // clears the model number.
                EquipmentItemModel selectedModel = validModels.get(which);
                currentItem.setModelId(selectedModel.getId());
                if (selectedModel.getId() > 0) {
                    currentItem.setModelNo(selectedModel.getName());
                    etModeNo.setText(selectedModel.getName());
                } else {
                    currentItem.setModelNo("");
                    etModeNo.setText("");
                }
                equipment_item_fragment_model_button.setText(selectedModel.getName());
            }
        });
        builder.setTitle("Model");
        builder.show();
    }

    /**
     * Shows at most one banner, and only for an item with pending changes (getDirty() > 0). The
     * offline banner appears when the app is not online without errors and no background run is
     * active; otherwise the sync banner appears. The two conditions are exact complements, so a
     * dirty item always shows one banner, and a null item hides both.
     */
    private void checkOffline() {
        llOffline.setVisibility(View.GONE);
        llSync.setVisibility(View.GONE);

        if (currentItem != null) {
            SysLog.print(currentItem.toDebugString() + " dirty=" + currentItem.getDirty());
            if (currentItem.getDirty() > 0) {
                if (!AppGlobal.getInstance().GC.isOnlineNoErrors() &&
                        !AppGlobal.getInstance().GC.isBGRunning()) {
                    llOffline.setVisibility(View.VISIBLE);
                }
                if (AppGlobal.getInstance().GC.isOnlineNoErrors() ||
                        AppGlobal.getInstance().GC.isBGRunning()) {
                    llSync.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * The warranty start and end rows follow the checkbox. This runs from the checkbox listener
     * and again after setEquipmentItem sets the checkbox.
     */
    private void toggleWaranty() {
        if (chk_warranty.isChecked()) {
            ll_warr_start.setVisibility(View.VISIBLE);
            ll_warr_end.setVisibility(View.VISIBLE);
        } else {
            ll_warr_start.setVisibility(View.GONE);
            ll_warr_end.setVisibility(View.GONE);
        }
    }

    /**
     * Entity ids picked during the change flow, not customer or location ids; they are converted
     * back before being stored on the item. null means nothing has been picked yet.
     */
    Long _customerChangeId;
    Long _locationChangeId;
    TextView equipment_item_fragment_customer_text;
    TextView equipment_item_fragment_location_text;
    View equipment_item_fragment_customer_button;
    View equipment_item_fragment_location_button;
    View equipment_item_fragment_customer_location_layout;
    View equipment_item_fragment_contact_layout;
    TextView equipment_item_fragment_contact_text;
    View equipment_item_fragment_contact_button;
    TextView equipment_item_fragment_category_button;
    View equipment_item_fragment_model_input_free_layout;
    View equipment_item_fragment_model_input_list_layout;
    TextView equipment_item_fragment_model_button;

    /**
     * Shows the panel for viewToShow, hides the rest, and creates or removes the child fragments
     * each panel needs. It also drives the change flow. CustomerChange leads to LocationChange,
     * which either applies the change and returns to General or, for an item with a service
     * schedule, goes on to ContactChange. The child fragment listeners call this method again.
     */
    private void toggleViews(ViewType viewToShow) {
        _currentViewType = viewToShow;
        ll_history.setVisibility(viewToShow == ViewType.History ? View.VISIBLE : View.GONE);
        ll_history_layout.setVisibility(viewToShow == ViewType.History ? View.VISIBLE : View.GONE);
        ll_general.setVisibility(viewToShow == ViewType.General ? View.VISIBLE : View.GONE);
        ll_cf.setVisibility(viewToShow == ViewType.CustomFields ? View.VISIBLE : View.GONE);
        ll_custom_fields_layout.setVisibility(viewToShow == ViewType.CustomFields ? View.VISIBLE : View.GONE);
        ll_assets.setVisibility(viewToShow == ViewType.Assets ? View.VISIBLE : View.GONE);
        ll_assets_layout.setVisibility(viewToShow == ViewType.Assets ? View.VISIBLE : View.GONE);
        ll_service_schedule_layout.setVisibility(viewToShow == ViewType.ServiceSchedule ? View.VISIBLE : View.GONE);
        ll_service_schedule_details_fragment_spot.setVisibility(viewToShow == ViewType.ServiceScheduleDetails ? View.VISIBLE : View.GONE);
        ll_customer_search_fragment_spot.setVisibility(viewToShow == ViewType.CustomerChange ||
                viewToShow == ViewType.LocationChange ||
                viewToShow == ViewType.ContactChange
                ? View.VISIBLE : View.GONE);

        boolean showServiceSchedule = viewToShow == ViewType.ServiceSchedule;
        boolean showServiceScheduleDetails = viewToShow == ViewType.ServiceScheduleDetails;
        // Every visit gets a new ServiceScheduleFragment in place of any earlier one, and it is
        // removed when another panel is shown.
        if (showServiceSchedule) {
            ServiceScheduleFragment fragment = new ServiceScheduleFragment();
            getChildFragmentManager().beginTransaction().replace(R.id.ll_service_schedule_fragment_spot, fragment).commit();
        } else {
            Fragment fragment = getChildFragmentManager().findFragmentById(R.id.ll_service_schedule_fragment_spot);
            if (fragment != null) {
                getChildFragmentManager().beginTransaction().remove(fragment).commit();
            }
        }
        // The details fragment receives the item's getOSEquipID() value, so currentItem must be
        // set before this tab is used.
        if (showServiceScheduleDetails) {
            ServiceScheduleDetailsFragment fragment = new ServiceScheduleDetailsFragment();
            Bundle bundle = new Bundle();
            bundle.putLong("com.bradetia.ServiceBridge.equipment.serviceschedule.fragment.ServiceScheduleDetailsFragment.ARG_EQUIPMENT_ITEM_ID", currentItem.getOSEquipID());
            fragment.setArguments(bundle);
            getChildFragmentManager().beginTransaction().replace(R.id.ll_service_schedule_details_fragment_spot, fragment).commit();
        } else {
            Fragment fragment = getChildFragmentManager().findFragmentById(R.id.ll_service_schedule_details_fragment_spot);
            if (fragment != null) {
                getChildFragmentManager().beginTransaction().remove(fragment).commit();
            }
        }

        boolean showCustomerChange = viewToShow == ViewType.CustomerChange;
        // Customer search is added into the shared container. Its listener stores the chosen
        // customer's entity id and moves to location selection, whose replace swaps the search
        // out.
        if (showCustomerChange) {
            CustomerSearchFragment fragment = new CustomerSearchFragment();
            fragment.GC = GC;
            fragment.setListener(new CustomerSearchFragment.CustomerSearchFragmentListener() {
                @Override
                public void onCustomerSelected(CeoCustomer customer) {
                    _customerChangeId = customer.getDBEntityId();
                    toggleViews(ViewType.LocationChange);
                }

                @Override
                public void onCustomerEdit(long customerId) {
                }
            });
            getChildFragmentManager()
                    .beginTransaction()
                    .add(R.id.ll_customer_search_fragment_spot, fragment)
                    .commit();
        }
        boolean showLocationChange = viewToShow == ViewType.LocationChange;
        if (showLocationChange) {
            // Lists locations for the customer picked in this flow. When none was picked, it uses
            // the item's current customer, looked up by its customer id.
            final Long customerId = _customerChangeId != null ? _customerChangeId : GC.getDBHelper().dbService().getEntityDB(CeoCustomer.getSelectSql(currentItem.getCustomerID()), CeoCustomer.class).getDBEntityId();
            Bundle args = new Bundle();
            args.putLong("com.bradetia.sb.ui.fragment.CustomerLocationListFragment.ARG_KEY_CUSTOMER_ENTITY_ID", customerId);
            CustomerLocationListFragment fragment = new CustomerLocationListFragment();
            fragment.GC = GC;
            fragment.setArguments(args);
            fragment.setListener(new CustomerLocationListFragment.CustomerLocationListFragmentListener() {
                @Override
                public void onCustomerLocationSelected(long locationEntityId) {
                    _locationChangeId = locationEntityId;
                    // With a service schedule a contact must also be chosen, so the location is
                    // only held in _locationChangeId until the contact step applies it.
                    if (currentItem.ServiceSchedule != null) {
                        toggleViews(ViewType.ContactChange);
                    } else {
                        // Converts the picked customer's entity id back to its customer id before
                        // storing it on the item.
                        Long newCustomerId = currentItem.getCustomerID();
                        if (_customerChangeId != null) {
                            CeoCustomer customer = GC.getDBHelper().dbService().getEntityDB(CeoCustomer.getSelectSqlByEntityId(_customerChangeId), CeoCustomer.class);
                            newCustomerId = customer.getCustomerID();
                        }
                        CeoLocation location = GC.getDBHelper().dbService().getEntityDB(CeoLocation.getSelectByEntityId(locationEntityId), CeoLocation.class);
                        // A different location clears the parent link and row level, because the
                        // parent dialog only offers items at the item's own location.
                        if (location.getLocationID() != currentItem.getLocationID()) {
                            currentItem.setParentID(0);
                            currentItem.setRowLevel(0);
                        }
                        currentItem.setCustomerID(newCustomerId);
                        currentItem.setLocationID(location.getLocationID());
                        // Re-renders the whole form from the changed item before returning to
                        // General.
                        setEquipmentItem(currentItem, itemEditable);
                        toggleViews(ViewType.General);
                    }
                }

                @Override
                public void onCustomerLocationEdit(long locationEntityId) {
                }
            });
            getChildFragmentManager().beginTransaction().replace(R.id.ll_customer_search_fragment_spot, fragment).commit();
        }
        boolean showContactChange = viewToShow == ViewType.ContactChange;
        if (showContactChange) {
            // The contact list is for the customer being moved to, or for the current customer
            // when only the contact changes.
            Long newCustomerId = currentItem.getCustomerID();
            if (_customerChangeId != null) {
                CeoCustomer customer = GC.getDBHelper().dbService().getEntityDB(CeoCustomer.getSelectSqlByEntityId(_customerChangeId), CeoCustomer.class);
                newCustomerId = customer.getCustomerID();
            }
            Bundle bundle = new Bundle();
            bundle.putLong("com.bradetia.ServiceBridge.contact.ContactListFragment.ARG_KEY_CUSTOMER_ID", newCustomerId);
            ContactListFragment fragment = new ContactListFragment();
            fragment.GC = GC;
            fragment.setArguments(bundle);
            final Long finalNewCustomerId = newCustomerId;
            fragment.setListener(new ContactListFragment.ContactListFragmentListener() {
                @Override
                public void onContactClicked(long contactEntityId) {
                    // Customer and location are applied only if this flow picked a location; a
                    // contact-only change leaves them as they were.
                    if (_locationChangeId != null) {
                        CeoLocation location = GC.getDBHelper().dbService().getEntityDB(CeoLocation.getSelectByEntityId(_locationChangeId), CeoLocation.class);
                        if (location.getLocationID() != currentItem.getLocationID()) {
                            currentItem.setParentID(0);
                            currentItem.setRowLevel(0);
                        }
                        currentItem.setCustomerID(finalNewCustomerId);
                        currentItem.setLocationID(location.getLocationID());
                    }
                    currentItem.setContactId(contactEntityId);
                    setEquipmentItem(currentItem, itemEditable);
                    toggleViews(ViewType.General);
                }
            });
            getChildFragmentManager().beginTransaction().replace(R.id.ll_customer_search_fragment_spot, fragment).commit();
        }
        // During the change flow the tabs and the detail bar action are hidden. Returning to a tab
        // panel restores them, re-checks the tab buttons and removes any change fragment still in
        // the shared container.
        if (viewToShow == ViewType.CustomerChange ||
                viewToShow == ViewType.LocationChange ||
                viewToShow == ViewType.ContactChange) {
            ll_tabs.setVisibility(View.GONE);

            if (GC.TM())
                AppGlobal.getInstance().hideDetailBarAction(null);
        } else {
            if (GC.TM())
                AppGlobal.getInstance().showDetailBarAction(null);

            ll_tabs.setVisibility(View.VISIBLE);
            tbl_general.setChecked(viewToShow == ViewType.General);
            tbl_cf.setChecked(viewToShow == ViewType.CustomFields);
            tbl_history.setChecked(viewToShow == ViewType.History);
            tbl_assets.setChecked(viewToShow == ViewType.Assets);
            tbl_service_schedule.setChecked(viewToShow == ViewType.ServiceSchedule);
            tbl_service_schedule_details.setChecked(viewToShow == ViewType.ServiceScheduleDetails);
            Fragment fragment = getChildFragmentManager().findFragmentById(R.id.ll_customer_search_fragment_spot);
            if (fragment != null) {
                getChildFragmentManager().beginTransaction().remove(fragment).commit();
            }
        }
    }

    /**
     * Empties the text fields and date labels but leaves the spinners, checkbox and custom fields
     * alone. checkOffline then hides both banners while no item is set.
     */
    public void resetUI() {
        etNotes.setText("");
        etDescription.setText("");
        etManuf.setText("");
        etModeNo.setText("");
        etSerialNumber.setText("");
        etParNo.setText("");

        btInstall.setText("");
        btRemoval.setText("");
        etR00Number.setText("");
        btPartWarr.setText("");
        btLaborWarr.setText("");

        checkOffline();
    }

    /**
     * Restores and refreshes through the presenter only when wasLastScreenOnPause returns false.
     * With GC.TM() true, the in-layout buttons and bars are hidden and Save moves to the detail
     * bar action.
     */
    public void onResume() {
        super.onResume();

        boolean wasRecreated = AppGlobal.getInstance().GC.wasLastScreenOnPause(ScreenEquipmentItem.class, FragmentEquipmentItem.class, false);

        if (!wasRecreated) {
            presenter.onRestoreState();
            presenter.onRefresh();
        }

        AppGlobal.getInstance().setDetailBarState(GlobalController.STATE_EQ_ITEM);

        if (GC.TM()) {
            btSave.setVisibility(View.GONE);
            bt_cancel.setVisibility(View.GONE);
            LinearLayout ll_bottom_bar = (LinearLayout) findViewById(R.id.ll_eq_bottom_bar);
            ll_bottom_bar.setVisibility(View.GONE);
            l_job_list_top.setVisibility(View.GONE);
            AppGlobal.getInstance().setDetailBarAction("Save", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    submitItem();
                }
            }, "EquipmentItem.onResume");
            // Matches toggleViews: the detail bar action stays hidden while the change flow is
            // showing.
            if (_currentViewType == ViewType.CustomerChange ||
                    _currentViewType == ViewType.LocationChange ||
                    _currentViewType == ViewType.ContactChange) {
                AppGlobal.getInstance().hideDetailBarAction(null);
            } else {
                AppGlobal.getInstance().showDetailBarAction(null);
            }
        }

        // Added on every resume and removed in onPause, so the two calls stay paired.
        NetworkService service = CoreApplication.get().requestService(NetworkService.class);
        service.addConnectivityListener(_connectivityListener);
    }

    /**
     * Removes the listener and hides the keyboard before the presenter saves its state.
     */
    @Override
    public void onPause() {
        NetworkService service = CoreApplication.get().requestService(NetworkService.class);
        service.removeConnectivityListener(_connectivityListener);
        hideKeyboard();
        super.onPause();
        presenter.onSaveState();
    }

    /**
     * The detail action button is offered only for an editable item outside the change flow.
     */
    @Override
    public boolean canShowActionButtonDetail() {
        return itemEditable && (_currentViewType != ViewType.CustomerChange &&
                _currentViewType != ViewType.LocationChange &&
                _currentViewType != ViewType.ContactChange);
    }

    @Override
    public boolean canShowActionButtonList() {
        return false;
    }

    /**
     * Back during the change flow returns to General and consumes the event; otherwise returning
     * false leaves back handling to the caller.
     */
    @Override
    public boolean onCancel() {
        if (_currentViewType == ViewType.CustomerChange ||
                _currentViewType == ViewType.LocationChange ||
                _currentViewType == ViewType.ContactChange) {
            toggleViews(ViewType.General);
            return true;
        }
        return false;
    }

    /**
     * Binds the presenter to this view; in this class it is called only from onCreate.
     */
    @Override
    public void initializePresenter() {
        presenter = new EquipmentItemPresenter(this, AppGlobal.getInstance().GC);
    }

    /**
     * Returns this as the spinner callback from inside anonymous Runnables, where this would mean
     * the Runnable.
     */
    public SpinnerSelector.ISpinnerUser thiss() {
        return this;
    }

    /**
     * The SpinnerSelectors call this with the list id each was built with. Status (1) rebuilds the
     * substatus list on non-PBT backends, and manufacturer (4) copies the chosen name into
     * etManuf. Substatus (2) needs no action here.
     */
    public void onSelected(long SelectId, String SelectStruct, int SpinnerListId) {
        if (SpinnerListId == 1 && !GC.IsBackendPBT()) {
            // status selected: reload the substatus list
            GC.getAppController().postDBRunnable(new Runnable() {
                @Override
                public void run() {
                    Vector sds2 = new Vector();
                    for (int i = 0; i < GC.get_EQSSCash().size(); i++) {
                        EquipmentStatus es = (EquipmentStatus) GC.get_EQSSCash().elementAt(i);
                        if (es.getStatusID() == SelectId) {
                            if (es.Substuses != null) {
                                if (GC.IsBackendServiceCEO()) {
                                    sds2.add(new SpinnerSelector.SpinnerDataSource(0, ""));
                                }
                                for (int k = 0; k < es.Substuses.size(); k++) {
                                    EquipmentSubstatus eqs = (EquipmentSubstatus) es.Substuses.elementAt(k);
                                    sds2.add(new SpinnerSelector.SpinnerDataSource(eqs.getSubStatusID(), eqs.getSubStatusName()));
                                }
                            }
                        }
                    }
                            GC.getAppController().postMainRunnable(new Runnable() {
                                @Override
                                public void run() {
                                    // Reuses the substatus selector with the new list, then
                                    // reapplies the editable state and the removal-date rule for
                                    // the new status.
                                    SubstatusSelector.reinit(spSubstatus, sds2, thiss(), 2);
                                    SubstatusSelector.compile(0L);
                                    spSubstatus.setEnabled(itemEditable);
                                    if (spSubstatus.getSelectedView() != null)
                                        spSubstatus.getSelectedView().setEnabled(itemEditable);
                                    controlRemoveDate();
                                }
                            });
                }
            });
        }
        if (SpinnerListId == 4) {
            // manufacturer selected
            if (etManuf == null) return;
            etManuf.setText(SelectStruct);
        }

    }

    /**
     * Applies only on ServiceCEO. The removal date is editable only while the selected status id
     * is 2. Choosing that status with no date sets it to today, and any other status clears it.
     * Example: switching from status 1 to 2 with no removal date sets DateRemoved to today and
     * shows it; switching back sets it to null.
     */
    private void controlRemoveDate() {
        if (btRemoval == null) return;
        if (GC.IsBackendServiceCEO()) {
            btRemoval.setEnabled(itemEditable && StatusSelector.getSelectedId() == 2);
            if (StatusSelector.getSelectedId() == 2 && DateRemoved == null) {
                DateRemoved = DateUtils.produceNewCal(Calendar.getInstance());
            } else if (StatusSelector.getSelectedId() != 2) {
                DateRemoved = null;
            }
            btRemoval.setText(CFUtils.fClientDate(DateRemoved, DateFormat.getDateInstance(DateFormat.SHORT)));
        }
    }

    /**
     * Copies the form into currentItem and asks the presenter to save; it does nothing before the
     * first setEquipmentItem. Save then stays disabled until a message dialog's OK re-enables it
     * or setEquipmentItem runs again.
     */
    private void submitItem() {
        if (currentItem == null) {
            return;
        }
        // Status and substatus ids and titles are copied on every backend; on PBT the titles are
        // also stored as status and condition below.
        currentItem.setStatusID(StatusSelector.getSelectedId());
        currentItem.setStatusName(StatusSelector.getSelectedTitle());
        currentItem.setSubStatusID(SubstatusSelector.getSelectedId());
        currentItem.setSubStatusName(SubstatusSelector.getSelectedTitle());
        // PBT neither shows nor loads these fields, so the item keeps its own values.
        if (!GC.IsBackendPBT()) {
            currentItem.setInstallDate(DateInstalled);
            currentItem.setRemovalDate(DateRemoved);
            currentItem.setManufac(etManuf.getText().toString());
        }
        currentItem.setModelNo(etModeNo.getText().toString());
        currentItem.setSerialNumber(etSerialNumber.getText().toString());
        currentItem.setPartNo(etParNo.getText().toString());

        // Warranty flag, warranty dates, description and notes are written only off PBT, like the
        // install and removal dates above.
        if (!GC.IsBackendPBT()) {
            currentItem.setWarranty(chk_warranty.isChecked());
            currentItem.setWarrStartDate(DateWarrStart);
            currentItem.setWarrEndDate(DateWarrEnd);
            currentItem.setDescription(etDescription.getText().toString());
            currentItem.setNotes(etNotes.getText().toString());
        }

        // drop the model link when the typed model number no longer matches it
        if (currentItem.getModelId() != -1) {
            // Example: a model named M1 is linked and the user retypes the model number as M2. The
            // names differ, so the id becomes -1. An id with no matching model is cleared the same
            // way.
            EquipmentItemModel model = GC.getEquipmentItemModel(currentItem.getModelId());
            if (model != null) {
                if (!model.getName().equals(currentItem.getModelNo())) {
                    currentItem.setModelId(-1);
                }
            } else {
                currentItem.setModelId(-1);
            }
        }

        if (GC.IsBackendPBT()) {
            currentItem.setStatus(StatusSelector.getSelectedTitle());
            currentItem.setCondition(SubstatusSelector.getSelectedTitle());
            currentItem.setAccessCardNumber(etManuf.getText().toString());
            // On PBT etManuf holds the access card number, mirroring what setEquipmentItem loads
            // into it.
            currentItem.setR00Number(etR00Number.getText().toString());
            // On PBT the part warranty date is stored as the warranty end date. setEquipmentItem
            // reads DatePartWarr back from getWarrEndDate, so the two stay one stored value.
            currentItem.setWarrEndDate(DatePartWarr);
            currentItem.setLaborWarrEndDate(DateLaborWarr);
            // PBT always clears the parent link on save; the parent row is hidden on that backend.
            currentItem.setParentID(0);
        }

        // Disabled after the hand-off so a second tap cannot start another save.
        presenter.onSave();
        btSave.setEnabled(false);
    }

    /**
     * Labels the top bar through FragmentJob with the word Asset.
     */
    public void setJobTitle(Job j) {
        FragmentJob.setTitleBarJobLabel(tv_num, j, GC, "Asset");
    }

    /**
     * Whether the loaded item may be edited. setEquipmentItem sets it, and it is applied to every
     * input, every spinner and both action buttons.
     */
    boolean itemEditable = false;

    /**
     * Keeps its own shallow copy, so later changes to the caller's vector do not reach the custom
     * fields form.
     */
    public void setCFList(Vector CFLister) {
        CFList = new Vector();
        for (int i = 0; i < CFLister.size(); i++) {
            CFList.add(CFLister.elementAt(i));
        }
    }

    /**
     * Loads an item into the form; a null item closes the screen. Values that need the database
     * are fetched on the DB thread and applied later on the main thread: customer, location and
     * contact labels, the status, substatus and manufacturer lists, and the parent label. Plain
     * fields, dates, custom fields, history and assets are filled immediately. The change flow
     * also calls this to re-render after editing currentItem.
     */
    public void setEquipmentItem(final EquipmentItem equipmentItem, boolean editable) {
        if (equipmentItem == null) {
            closeSelf();
            return;
        }
        currentItem = equipmentItem;
        itemEditable = editable;
        checkOffline();
        // The history tab, and the two service schedule tabs, appear only when the item has
        // history entries or a service schedule respectively.
        tbl_history.setVisibility(equipmentItem.history.size() == 0 ? View.GONE : View.VISIBLE);
        tbl_service_schedule.setVisibility(equipmentItem.ServiceSchedule == null ? View.GONE : View.VISIBLE);
        tbl_service_schedule_details.setVisibility(equipmentItem.ServiceSchedule == null ? View.GONE : View.VISIBLE);
        GC.getAppController().postDBRunnable(new Runnable() {
            @Override
            public void run() {
                final CeoCustomer customer;
                final CeoLocation location;
                final CeoContact contact;
                // Each label is written only when its lookup found a record. An exception skips
                // all three labels, but the spinner lists below are still built.
                try {
                    customer = GC.getDBHelper().dbService().getEntityDB(CeoCustomer.getSelectSql(equipmentItem.getCustomerID()), CeoCustomer.class);
                    location = GC.getDBHelper().dbService().getEntityDB(CeoLocation.getSelectById(equipmentItem.getLocationID()), CeoLocation.class);
                    contact = GC.getDBHelper().dbService().getEntityDB(CeoContact.getSelectSQLById(equipmentItem.getContactId()), CeoContact.class);
                    GC.getAppController().postMainRunnable(new Runnable() {
                        @Override
                        public void run() {
                            if (customer != null) {
                                String customerName = CeoCustomer.getCustomerDisplayText(customer);
                                equipment_item_fragment_customer_text.setText(customerName);
                            }
                            if (contact != null) {
                                equipment_item_fragment_contact_text.setText(contact.getContactName());
                            }
                            if (location != null) {
                                equipment_item_fragment_location_text.setText(CeoLocation.formatDisplayText(location, GC));
                            }

                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // sds collects every status. sds2 collects the substatuses of the item's current
                // status off PBT, or the equipment conditions on PBT.
                final Vector sds = new Vector();
                final Vector sds2 = new Vector();
                Vector eqSSCash = GC.get_EQSSCash();
                for (int i = 0; i < eqSSCash.size(); i++) {
                    EquipmentStatus es = (EquipmentStatus) eqSSCash.elementAt(i);
                    sds.add(new SpinnerSelector.SpinnerDataSource(es.getStatusID(), es.getStatusName()));

                    if (!GC.IsBackendPBT()) {
                        if (equipmentItem.getStatusID() == es.getStatusID() && es.Substuses != null) {
                            if (GC.IsBackendServiceCEO()) {
                                sds2.add(new SpinnerSelector.SpinnerDataSource(0, ""));
                            }
                            for (int k = 0; k < es.Substuses.size(); k++) {
                                EquipmentSubstatus eqs = (EquipmentSubstatus) es.Substuses.elementAt(k);
                                sds2.add(new SpinnerSelector.SpinnerDataSource(eqs.getSubStatusID(), eqs.getSubStatusName()));
                            }
                        }
                    }
                }

                // PBT conditions use their list position j as id and skip blank ones, after a
                // blank entry with id 0. Example: Good, blank, Fair give (0,""), (0,Good),
                // (2,Fair). PBT then selects the entry by the stored condition title.
                if (GC.IsBackendPBT()) {
                    Vector eqCos = GC.get_EquipmentConditions();
                    sds2.add(new SpinnerSelector.SpinnerDataSource(0, ""));
                    for (int j = 0; j < eqCos.size(); j++) {
                        EquipmentCondition ec = (EquipmentCondition) eqCos.elementAt(j);
                        if (!StringUtilis.strIsEmptyOrWhiteSpace(ec.getCondition())) {
                            sds2.add(new SpinnerSelector.SpinnerDataSource(j, ec.getCondition()));
                        }
                    }
                }

                GC.getAppController().postMainRunnable(new Runnable() {
                    @Override
                    public void run() {
                        // The selectors are rebuilt only once the lists exist. PBT matches the
                        // stored status and condition titles, other backends the stored ids. The
                        // removal-date rule runs once the status is known.
                        StatusSelector = new SpinnerSelector(spStatus, sds, thiss(), 1);
                        if (GC.IsBackendPBT()) {
                            StatusSelector.compile(equipmentItem.getStatus());
                        } else {
                            StatusSelector.compile(equipmentItem.getStatusID());
                        }

                        spStatus.setEnabled(itemEditable);
                        if (spStatus.getSelectedView() != null)
                            spStatus.getSelectedView().setEnabled(itemEditable);

                        SubstatusSelector = new SpinnerSelector(spSubstatus, sds2, thiss(), 2);
                        if (GC.IsBackendPBT()) {
                            SubstatusSelector.compile(equipmentItem.getCondition());
                        } else {
                            SubstatusSelector.compile(equipmentItem.getSubStatusID());
                        }
                        spSubstatus.setEnabled(itemEditable);
                        if (spSubstatus.getSelectedView() != null)
                            spSubstatus.getSelectedView().setEnabled(itemEditable);
                        controlRemoveDate();

                    }
                });
            }
        });

        // Non-PBT fields: manufacturer, parent, install and removal dates, warranty flag and
        // dates, notes and description.
        if (!GC.IsBackendPBT()) {
            etManuf.setText(equipmentItem.getManufac());
            GC.getAppController().postDBRunnable(new Runnable() {
                @Override
                public void run() {
                    // Builds the manufacturer list from distinct non-blank names in the database,
                    // numbered from 1 after a blank entry 0. Example: names X, blank, X, Y give
                    // (0,""), (1,X), (2,Y). An item made by Y selects 2, and one with an unlisted
                    // name selects 0.
                    final Vector sds = new Vector();
                    Vector checked = new Vector();
                    sds.add(new SpinnerSelector.SpinnerDataSource(0, ""));
                    Vector lst = GC.getDBHelper().dbService().getIntStringObjList(EquipmentItem.getSelectDistinctManufacSQL());
                    int i = 0;
                    int SelectedManuf = 0;

                    for (int j = 0; j < lst.size(); j++) {
                        IntStringObj iso = (IntStringObj) lst.elementAt(j);
                        if (StringUtilis.strIsEmptyOrWhiteSpace(iso.StrVal)) {
                            continue;
                        }
                        if (-1 != checked.indexOf(iso.StrVal)) {
                            continue;
                        }
                        checked.add(iso.StrVal);
                        i++;
                        sds.add(new SpinnerSelector.SpinnerDataSource(i, iso.StrVal));
                        if (StringUtilis.strEqual(equipmentItem.getManufac(), iso.StrVal))
                            SelectedManuf = i;
                    }

                    final int finSel = SelectedManuf;
                    GC.getAppController().postMainRunnable(new Runnable() {
                        @Override
                        public void run() {
                            ManufSelector = new SpinnerSelector(spManufacturer, sds, thiss(), 4);

                            ManufSelector.compile(finSel);

                            spManufacturer.setEnabled(itemEditable);
                            if (spManufacturer.getSelectedView() != null)
                                spManufacturer.getSelectedView().setEnabled(itemEditable);
                        }
                    });
                }
            });

            // The parent's text is read on the DB thread; if the lookup throws, the label shows
            // <None>.
            if (currentItem.getParentID() > 0) {
                GC.getAppController().postDBRunnable(new Runnable() {
                    @Override
                    public void run() {
                        String display = "<None>";
                        try {
                            EquipmentItem eq = GC.getDBHelper().dbService().getEntityDB(EquipmentItem.getSelectByIdSQL(currentItem.getParentID()), EquipmentItem.class);
                            display = eq.toString();
                        } catch (Exception e) {
                        }
                        final String display_ = display;
                        GC.getAppController().postMainRunnable(new Runnable() {
                            @Override
                            public void run() {
                                _parentText.setText(display_);
                            }
                        });
                    }
                });
            } else {
                _parentText.setText("<None>");
            }

            // Each loaded date goes through DateUtils.produceNewCal and is shown in the short date
            // format.
            DateInstalled = DateUtils.produceNewCal(equipmentItem.getInstallDate());
            DateRemoved = DateUtils.produceNewCal(equipmentItem.getRemovalDate());
            btInstall.setText(CFUtils.fClientDate(DateInstalled, DateFormat.getDateInstance(DateFormat.SHORT)));
            btRemoval.setText(CFUtils.fClientDate(DateRemoved, DateFormat.getDateInstance(DateFormat.SHORT)));

            // The checkbox is set before toggleWaranty so the warranty rows match the stored flag.
            chk_warranty.setChecked(equipmentItem.isWarranty());
            toggleWaranty();

            DateWarrStart = DateUtils.produceNewCal(equipmentItem.getWarrStartDate());
            bt_warr_start.setText(CFUtils.fClientDate(DateWarrStart, DateFormat.getDateInstance(DateFormat.SHORT)));
            DateWarrEnd = DateUtils.produceNewCal(equipmentItem.getWarrEndDate());
            bt_warr_end.setText(CFUtils.fClientDate(DateWarrEnd, DateFormat.getDateInstance(DateFormat.SHORT)));

            etNotes.setText(equipmentItem.getNotes());
            etDescription.setText(equipmentItem.getDescription());
        }

        // Model, serial and part numbers are loaded on every backend.
        etModeNo.setText(equipmentItem.getModelNo());
        etSerialNumber.setText(equipmentItem.getSerialNumber());
        etParNo.setText(equipmentItem.getPartNo());

        // On PBT etManuf shows the access card number. The part warranty button shows the item's
        // warranty end date, the same value submitItem writes back from DatePartWarr.
        if (GC.IsBackendPBT()) {
            etManuf.setText(equipmentItem.getAccessCardNumber());
            etR00Number.setText(equipmentItem.getR00Number());

            DatePartWarr = DateUtils.produceNewCal(equipmentItem.getWarrEndDate());
            btPartWarr.setText(CFUtils.fClientDate(DatePartWarr, DateFormat.getDateInstance(DateFormat.SHORT)));

            DateLaborWarr = DateUtils.produceNewCal(equipmentItem.getLaborWarrEndDate());
            btLaborWarr.setText(CFUtils.fClientDate(DateLaborWarr, DateFormat.getDateInstance(DateFormat.SHORT)));
        }

        // Applies itemEditable to every input. The arrows beside customer, location and contact
        // show only when those can be changed.
        equipment_item_fragment_customer_button.setEnabled(itemEditable);
        equipment_item_fragment_location_button.setEnabled(itemEditable);
        equipment_item_fragment_contact_button.setEnabled(itemEditable);

        getView().findViewById(R.id.eq_customer_arrow).setVisibility(itemEditable ? View.VISIBLE : View.GONE);
        getView().findViewById(R.id.eq_location_arrow).setVisibility(itemEditable ? View.VISIBLE : View.GONE);
        getView().findViewById(R.id.eq_contact_arrow).setVisibility(itemEditable ? View.VISIBLE : View.GONE);

        btInstall.setEnabled(itemEditable);
        btRemoval.setEnabled(itemEditable);
        _parentText.setEnabled(itemEditable);
        bt_manuf.setEnabled(itemEditable);
        etManuf.setEnabled(itemEditable);
        etModeNo.setEnabled(itemEditable);
        bt_models.setEnabled(itemEditable);
        etSerialNumber.setEnabled(itemEditable);
        etParNo.setEnabled(itemEditable);
        chk_warranty.setEnabled(itemEditable);
        bt_warr_start.setEnabled(itemEditable);
        bt_warr_end.setEnabled(itemEditable);
        etNotes.setEnabled(itemEditable);
        etDescription.setEnabled(itemEditable);
        btPartWarr.setEnabled(itemEditable);
        btLaborWarr.setEnabled(itemEditable);
        bt_add_status.setEnabled(itemEditable);

        // With GC.TM() false, the in-layout Save follows editability, which also re-enables it
        // after a save; otherwise the detail bar action is shown.
        if (!GC.TM()) {
            btSave.setEnabled(itemEditable);
        } else {
            AppGlobal.getInstance().showDetailBarAction("Equipment.setEquipmentItem");
        }

        // Custom fields apply only off PBT. The form is reused and given the current CFList each
        // time.
        if (!GC.IsBackendPBT()) {
            if (cFieldsForm == null)
                cFieldsForm = new CustomFieldsForm(presenter, ll_cf, theInflater, getActivity());

            cFieldsForm.setCFList(CFList);
            cFieldsForm.setNoItemsMessage(getString(R.string.equipment_custom_fields_fragment_no_items_text));
            cFieldsForm.displayCustomFields(equipmentItem, itemEditable);
        }

        // History is rebuilt from scratch from a clone of the item's vector, so sorting leaves the
        // item's own order unchanged.
        ll_history.removeAllViews();
        Vector<EquipmentHistory> list = (Vector<EquipmentHistory>) equipmentItem.history.clone();
        // newest changes first
        Collections.sort(list, new Comparator<EquipmentHistory>() {
            @Override
            public int compare(EquipmentHistory equipmentHistory1, EquipmentHistory equipmentHistory2) {
                // Negating compareTo puts the later ChangeDateTime first.
                return -(equipmentHistory1.ChangeDateTime.compareTo(equipmentHistory2.ChangeDateTime));
            }
        });
        for (EquipmentHistory en : list) {
            // Each entry starts with a header showing its change time in full date and medium time
            // format.
            View listItemHeader = getActivity().getLayoutInflater().inflate(R.layout.list_item_equipment_hisotry_header, null, false);
            ((TextView) listItemHeader.findViewById(R.id.list_item_equiopment_hisotry_header_text)).setText(CFUtils.fClientDate(en.ChangeDateTime, DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.MEDIUM)));
            ll_history.addView(listItemHeader);
            // An entry with change data lists one row per changed field, skipping IsWarranty and
            // ParentId. Example: [{FieldName: SerialNumber, NewValue: A1}] gives a row labelled
            // Serial # with value A1. A JSON error drops the remaining rows of that entry only. An
            // entry with empty Changes shows as use in a job.
            if (en.Changes.length() > 0) {
                try {
                    JSONArray changesData = new JSONArray(en.Changes);
                    for (int i = 0; i < changesData.length(); i++) {
                        JSONObject change = changesData.getJSONObject(i);
                        String fn = change.getString("FieldName");
                        if (fn.equals("IsWarranty") || fn.equals("ParentId")) {
                            continue;
                        }
                        View listItemProperty = getActivity().getLayoutInflater().inflate(R.layout.list_item_equipment_hisotry_property_change, null, false);
                        ((TextView) listItemProperty.findViewById(R.id.list_item_equipment_hisotry_property_change_property_name_text)).setText(getPropertyName(fn));
                        ((TextView) listItemProperty.findViewById(R.id.list_item_equipment_hisotry_property_change_property_value_text)).setText(getPropertyValue(fn, change.getString("NewValue")));
                        ll_history.addView(listItemProperty);
                    }
                } catch (Exception e) {
                }
            } else {
                View listItemJob = getActivity().getLayoutInflater().inflate(R.layout.list_item_equipment_hisotry_job_use, null, false);
                String text = "Item was used in a job: " + en.JobSummary;
                ((TextView) listItemJob.findViewById(R.id.list_item_equipment_hisotry_job_use_text)).setText(text);
                ll_history.addView(listItemJob);
            }
        }

        // Assets are the KBItem records stored for this item. The tab is hidden when there are
        // none, overriding the earlier GC.KnowledgeBaseEnabled() setting.
        ll_assets.removeAllViews();
        Vector kbi = GC.getDBHelper().getKBItemsFromDB(equipmentItem.GetId(), 100, null, false);
        tbl_assets.setVisibility(kbi.size() == 0 ? View.GONE : View.VISIBLE);

        LayoutInflater inflater = getActivity().getLayoutInflater();

        for (int i = 0; i < kbi.size(); i++) {

            final KBItem item = (KBItem) kbi.get(i);
            View v = inflater.inflate(R.layout.kb_item, null, false);
            View separator = v.findViewById(R.id.tv_kb_separator_title);

            separator.setVisibility(View.GONE);

            // The first row uses list_bg and later rows list_bg_bottom.
            int stBk = i == 0 ? R.drawable.list_bg : R.drawable.list_bg_bottom;

            ImageView iconImageView = (ImageView) v.findViewById(R.id.icn_kb_icon);
            // Types 0 and 1 share the camera icon, type 2 gets the document icon and any other
            // type the link icon.
            if (item.getType() == 0L) {
                iconImageView.setImageResource(R.drawable.icm_photo_camera);
            } else if (item.getType() == 1L) {
                iconImageView.setImageResource(R.drawable.icm_photo_camera);
            } else if (item.getType() == 2L) {
                iconImageView.setImageResource(R.drawable.icm_doc);
            } else {
                iconImageView.setImageResource(R.drawable.icm_link);
            }

            TextView itemNameTextView = (TextView) v.findViewById(R.id.tv_kb_item_name);
            itemNameTextView.setText(item.getName());

            TextView itemDescriptionTextView = (TextView) v.findViewById(R.id.tv_kb_item_description);
            itemDescriptionTextView.setText(item.getDescription());

            View backgroundView = v.findViewById(R.id.ll_list_item_3);
            backgroundView.setBackgroundResource(stBk);
            v.setClickable(true);
            v.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    AppGlobal.getInstance().handleKBItemClick(item);
                }
            });
            ll_assets.addView(v);
        }

        // Customer and location rows show only on SB360. The contact row shows only for items with
        // a service schedule, matching the change flow's contact step.
        equipment_item_fragment_customer_location_layout.setVisibility(GC.IsBackendSB360() ? View.VISIBLE : View.GONE);
        equipment_item_fragment_contact_layout.setVisibility(equipmentItem.ServiceSchedule != null ? View.VISIBLE : View.GONE);

        // Category id 0 means no category; any other id is shown by the name from
        // GC.getEquipmentItemCategory.
        if (equipmentItem.getCategoryId() != 0) {
            EquipmentItemCategory category = GC.getEquipmentItemCategory(equipmentItem.getCategoryId());
            equipment_item_fragment_category_button.setText(category.getName());
        } else {
            equipment_item_fragment_category_button.setText("<None>");
        }

        if (StringHelper.isEmptyOrWhiteSpace(equipmentItem.getModelNo())) {
            equipment_item_fragment_model_button.setText("<None>");
        } else {
            equipment_item_fragment_model_button.setText(equipmentItem.getModelNo());
        }

        // Opens a dialog of items at the same location, excluding this item. Picking one stores
        // its getOSEquipID() value as the parent and sets the row level to one more than the
        // parent's; for example, a parent at level 1 gives 2. NO_PARENT_ENTITY_ID clears the
        // parent and resets the level to 0.
        _parentText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle args = new Bundle();
                args.putLong("com.bradetia.sb.ui.fragment.equipment.EquipmentItemListDialog.ARG_KEY_LOCATION_ID", currentItem.getLocationID());
                args.putLong("com.bradetia.sb.ui.fragment.equipment.EquipmentItemListDialog.ARG_KEY_EQUIPMENT_ID_TO_IGNORE", currentItem.getOSEquipID());
                args.putBoolean("com.bradetia.sb.ui.fragment.equipment.EquipmentItemListDialog.ARG_KEY_SELECT_PARENT_MODE", true);
                EquipmentItemListDialog dialog = new EquipmentItemListDialog();
                dialog.setArguments(args);
                dialog.setListener(new EquipmentItemListDialog.EquipmentItemListDialogListener() {
                    @Override
                    public void onEquipmentItemSelected(long equipmentItemId) {
                        if (equipmentItemId != EquipmentItemListDialog.NO_PARENT_ENTITY_ID) {
                            EquipmentItem equipmentItem = GC.getDBHelper().dbService().getEntityDB(EquipmentItem.getSelectByEntityId(equipmentItemId), EquipmentItem.class);
                            currentItem.setParentID(equipmentItem.getOSEquipID());
                            currentItem.setRowLevel(equipmentItem.getRowLevel() + 1);
                            _parentText.setText(equipmentItem.toString());
                        } else {
                            _parentText.setText("<None>");
                            currentItem.setParentID(0);
                            currentItem.setRowLevel(0);
                        }
                    }
                });
                dialog.show(getChildFragmentManager(), "dialog");
            }
        });
    }

    /**
     * History values of the four date fields are parsed as ISO 8601 and shown in the medium date
     * format; other values pass through unchanged.
     */
    private CharSequence getPropertyValue(String fn, String newValue) {
        if (fn.equals("WarrantyStart")) {
            return CFUtils.fClientDate(DateUtils.parseISO8601Date(newValue), DateFormat.getDateInstance(DateFormat.MEDIUM));
        }
        if (fn.equals("WarrantyEnd")) {
            return CFUtils.fClientDate(DateUtils.parseISO8601Date(newValue), DateFormat.getDateInstance(DateFormat.MEDIUM));
        }
        if (fn.equals("InstalledOn")) {
            return CFUtils.fClientDate(DateUtils.parseISO8601Date(newValue), DateFormat.getDateInstance(DateFormat.MEDIUM));
        }
        if (fn.equals("RemovedOn")) {
            return CFUtils.fClientDate(DateUtils.parseISO8601Date(newValue), DateFormat.getDateInstance(DateFormat.MEDIUM));
        }
        return newValue;
    }

    /**
     * Maps history field names to display labels; names not listed are shown as they are.
     */
    private CharSequence getPropertyName(String fn) {
        if (fn.equals("Manufacturer")) {
            return "Manufacturer";
        }
        if (fn.equals("Model")) {
            return "Model #";
        }
        if (fn.equals("SerialNumber")) {
            return "Serial #";
        }
        if (fn.equals("PartNumber")) {
            return "Part #";
        }
        if (fn.equals("WarrantyStart")) {
            return "Warranty Start";
        }
        if (fn.equals("WarrantyEnd")) {
            return "Warranty End";
        }
        if (fn.equals("InstalledOn")) {
            return "Installed";
        }
        if (fn.equals("RemovedOn")) {
            return "Removed";
        }
        if (fn.equals("Status")) {
            return "Status";
        }
        if (fn.equals("Substatus")) {
            return "Substatus";
        }
        return fn;
    }

    /**
     * With GC.TM() true, control returns through AppGlobal.backToSomeDetailView; otherwise the
     * host activity finishes if the fragment still has one.
     */
    public void closeSelf() {
        hideKeyboard();
        if (GC.TM()) {
            AppGlobal.getInstance().backToSomeDetailView();
        } else {
            if (getActivity() == null) {
                return;
            }
            getActivity().finish();
        }
    }

    /**
     * After a save only the keyboard is hidden; closing the screen is left to the caller.
     */
    public void notifySaved() {
        hideKeyboard();
    }

    /**
     * Hides the soft keyboard using the window tokens of the edit fields; does nothing once the
     * fragment has no activity.
     */
    private void hideKeyboard() {
        if (getActivity() == null) {
            return;
        }
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(etManuf.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        inputManager.hideSoftInputFromWindow(etModeNo.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        inputManager.hideSoftInputFromWindow(etParNo.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        inputManager.hideSoftInputFromWindow(etSerialNumber.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        inputManager.hideSoftInputFromWindow(etNotes.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    public void showProgress() {
    }

    public void hideProgress() {
    }

    /**
     * Shows the non-cancelable save dialog built in onCreate.
     */
    public void showSSaveProgress() {
        if (dlg != null) {
            dlg.show();
        }
    }

    public void hideSSaveProgress() {
        if (dlg != null) {
            dlg.dismiss();
        }
    }

    /**
     * Each validation message re-enables Save from its OK button, undoing the disable in
     * submitItem so the user can correct the form and retry.
     */
    public void showNoRemovalDate() {
        if (getActivity() == null) {
            return;
        }
        android.app.AlertDialog alertDialog = new android.app.AlertDialog.Builder(getActivity()).create();
        alertDialog.setMessage("Enter asset removal date");
        alertDialog.setButton(getString(R.string.dlg_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                btSave.setEnabled(true);
            }
        });
        alertDialog.show();
    }

    /**
     * Reports a required model through showMessage, whose OK re-enables Save.
     */
    public void showNoEquipment() {
        showMessage("Asset model is required");
    }

    public void showMessage(String message) {
        if (getActivity() == null) {
            return;
        }
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setMessage(message);
        alertDialog.setPositiveButton(R.string.dlg_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                btSave.setEnabled(true);
            }
        });
        alertDialog.show();
    }

    /**
     * Reports missing warranty dates; OK re-enables Save.
     */
    public void showNoWarrantyDates() {
        if (getActivity() == null) {
            return;
        }
        android.app.AlertDialog alertDialog = new android.app.AlertDialog.Builder(getActivity()).create();
        alertDialog.setTitle("Warranty dates not specified");
        alertDialog.setMessage("Please enter warranty start and end dates");
        alertDialog.setButton(getString(R.string.dlg_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                btSave.setEnabled(true);
            }
        });
        alertDialog.show();
    }

    /**
     * Reports a warranty end date that does not come after the start; OK re-enables Save.
     */
    public void showWarrantyEndLess() {
        if (getActivity() == null) {
            return;
        }
        android.app.AlertDialog alertDialog = new android.app.AlertDialog.Builder(getActivity()).create();
        alertDialog.setTitle("Warranty not applied");
        alertDialog.setMessage("The warranty end date must come after the start date");
        alertDialog.setButton(getString(R.string.dlg_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                btSave.setEnabled(true);
            }
        });
        alertDialog.show();
    }

    /**
     * Asks for a new status name; the add button that opens it is visible only on PBT. Blank input
     * reopens the dialog, and any other text goes to AddNewStatusItem.
     */
    private void ShowAddNewStatusItem() {
        if (getActivity() == null) {
            return;
        }
        android.app.AlertDialog.Builder alertDialog = new android.app.AlertDialog.Builder(getActivity());
        // The text field is created in code and becomes the dialog's content view.
        final EditText input = new EditText(getActivity());
        alertDialog.setTitle("").setMessage("New Status").setView(input)
                .setPositiveButton(getString(R.string.str_submit),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                String val = input.getText().toString();
                                if (StringUtilis.strIsEmptyOrWhiteSpace(val)) {
                                    ShowAddNewStatusItem();
                                } else {
                                    AddNewStatusItem(val);
                                }
                            }
                        })
                .setNegativeButton(getString(R.string.dlg_cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        });
        alertDialog.create().show();
    }

    /**
     * Saves the status on the DB thread, rebuilds the status list from the status cache, and
     * selects the new status by its title on the main thread.
     */
    private void AddNewStatusItem(final String value) {
        GC.getAppController().postDBRunnable(new Runnable() {
            @Override
            public void run() {
                GC.getDBHelper().saveNewEquipmentStatus(value);
                final Vector sds = new Vector();

                Vector eqSSCash = GC.get_EQSSCash();
                for (int i = 0; i < eqSSCash.size(); i++) {
                    EquipmentStatus es = (EquipmentStatus) eqSSCash.elementAt(i);
                    sds.add(new SpinnerSelector.SpinnerDataSource(es.getStatusID(), es.getStatusName()));
                }
                GC.getAppController().postMainRunnable(new Runnable() {
                    @Override
                    public void run() {
                        StatusSelector = new SpinnerSelector(spStatus, sds, thiss(), 1);
                        StatusSelector.compile(value);
                        if (spStatus.getSelectedView() != null)
                            spStatus.getSelectedView().setEnabled(itemEditable);
                    }
                });
            }
        });
    }
}
