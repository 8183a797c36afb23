/*
 * Drives a screen where the user searches for and picks a customer, then one of that customer's
 * addresses, then a contact, and can create or edit each of these in an inline form. A
 * JobCustomerListPresenter, built in onCreate, pushes data in through setList, showEditForm,
 * setZoneList and setLocationsToSelect, and the fragment reports the user's choices back through
 * the presenter's on... callbacks. setList keeps a copy of the records in theList, and refreshList
 * turns them into display rows in the static thelistData, which the adapter and click listeners
 * read by position. In edit mode the tempNew... records are loaded into the fields, and the
 * fill... methods copy the fields back just before the presenter saves. Many fields are shown,
 * hidden or filled differently depending on which GC.IsBackend... check returns true.
 */
package com.bradetia.ServiceBridge.client.screens;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import br.com.sapereaude.maskedEditText.MaskedEditText;

import com.bradetia.IServiceBridge.GlobalController;
import com.bradetia.IServiceBridge.data.entity.CeoContact;
import com.bradetia.IServiceBridge.data.entity.CeoCustomer;
import com.bradetia.IServiceBridge.data.entity.CeoLocation;
import com.bradetia.IServiceBridge.data.entity.CompanyBranch;
import com.bradetia.IServiceBridge.data.entity.CompanyProfile;
import com.bradetia.IServiceBridge.data.entity.CustomerSubType;
import com.bradetia.IServiceBridge.data.entity.MarketingCode;
import com.bradetia.IServiceBridge.data.entity.TaxCode;
import com.bradetia.IServiceBridge.data.entity.ZipCodeZone;
import com.bradetia.IServiceBridge.data.entity.Zone;
import com.bradetia.IServiceBridge.data.object.CeoContactDBParam;
import com.bradetia.IServiceBridge.data.object.ZipCodeZoneWSParam;
import com.bradetia.IServiceBridge.iview.IJobCustomerListView;
import com.bradetia.IServiceBridge.presenter.JobCustomerListPresenter;
import com.bradetia.IServiceBridge.utils.StringUtilis;
import com.bradetia.ServiceBridge.R;
import com.bradetia.ServiceBridge.client.AppGlobal;
import com.bradetia.ServiceBridge.client.screens.SpinnerSelector.SpinnerDataSource;
import com.bradetia.ServiceBridge.client.service.AndroidWebService;
import com.bradetia.ServiceBridge.devicesetting.DeviceSettingService;
import com.bradetia.SysLog;
import com.bradetia.core.applciation.CoreApplication;
import com.bradetia.core.applciation.ServiceRequestResult;
import com.bradetia.sb.helpers.StringHelper;
import com.bradetia.sb.helpers.ZipTextImputHelper;
import com.bradetia.sb.ui.widget.SBSpinner.SBSpinner;
import com.bradetia.sb.ui.widget.SBSpinner.SBSpinnerItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Also acts as the ISpinnerUser for every SpinnerSelector it builds, so every spinner choice comes
 * back through onSelected with the tag constant that spinner was built with.
 */
public class FragmentJobCustomerList extends BaseFragment implements IJobCustomerListView, IAView, IAView.IActionButtonOwner, SpinnerSelector.ISpinnerUser {
    GlobalController GC;
    /**
     * Recomputed by refreshList each time the list is rebuilt. It is true when an address list is
     * shown under IsBackendSB360 for a job customer whose isNationalAccount() is true, and
     * canShowActionButtonDetail then returns false.
     */
    boolean _hideAction;
    ProgressBar pb_lc;
    /**
     * Selects which record kind the screen handles: 1 is customers, 2 is locations (addresses) and
     * 3 is contacts. It is set by setList and showEditForm, and read by refreshList, clcAction,
     * clcCancel and canShowActionButton.
     */
    private int currentType;
    LinearLayout ll_list_form;
    ScrollView sv_edit_form;
    Button bt_clc_action;
    Button bt_clc_cancel;
    /**
     * Stays null unless initAndSetUI takes the IsBackendSB360-with-tax branch. The zip lookup
     * checks it for null, while showEditForm and fillCustomer read it only behind the same
     * IsBackendSB360 and _taxEnabled test.
     */
    CheckBox taxableCheck = null;
    View taxableLayout;
    /**
     * Starts true and is switched off from the DeviceSettingService callback in onCreate when
     * getTaxModelType() returns 1. initAndSetUI, showEditForm, fillCustomer and fillLocation read
     * it to decide whether the tax controls are built and used.
     */
    private boolean _taxEnabled = true;
    /**
     * Tags handed to each SpinnerSelector and passed back in onSelected, so each must stay
     * distinct. Only s_CustomerType, s_CompanyProfile and s_LocationId are acted on there; every
     * other tag falls to the default branch.
     */
    final int s_CustomerType = 1;
    final int s_CustomerSubType = 100;
    final int s_CustomerMarketingCampaign = 101;
    final int s_Phone1 = 2;
    final int s_Phone2 = 3;
    final int s_LocationId = 4;
    final int s_ZoneId = 5;
    final int s_TaxCode1 = 6;
    final int s_TaxCode2 = 7;
    final int s_TaxCode3 = 8;
    final int s_CompanyProfile = 9;
    final int s_Phone3 = 10;
    LinearLayout ll_contact_form;
    LinearLayout ll_location_form;
    LinearLayout ll_customer_form;
    LinearLayout ll_contact_multi_name_layout;
    Spinner sp_marketing_campaign;
    Spinner sp_customer_subtype;
    LinearLayout ll_company_name;
    LinearLayout ll_customer_subtype;
    LinearLayout ll_customer_marketing_campaign;
    TextView tv_customer_subtype_label;
    LinearLayout ll_last_name;
    LinearLayout ll_first_name;
    LinearLayout ll_customer_type;
    EditText et_company_name;
    EditText et_first_name;
    EditText et_last_name;
    EditText et_location_name;
    LinearLayout ll_location_name;
    EditText et_state;
    EditText et_city;
    EditText et_address1;
    EditText et_address2;
    EditText et_address3;
    EditText et_postalcode;
    EditText et_map_code;
    EditText et_access;
    EditText et_email;
    EditText et_contact_name;
    EditText et_contact_first_name;
    EditText et_contact_last_name;
    Spinner sp_customer_type;
    Spinner sp_phonetype1;
    Spinner sp_phonetype2;
    Spinner sp_phonetype3;
    Spinner sp_location_id;
    MaskedEditText et_phone1;
    MaskedEditText et_phone2;
    MaskedEditText et_phone3;
    Spinner sp_company_profile;
    Spinner sp_zone_id;
    EditText et_phone1a;
    EditText et_phone2a;
    EditText et_phone3a;
    Spinner sp_tax_code_1;
    Spinner sp_tax_code_2;
    Spinner sp_tax_code_3;
    SpinnerSelector phone1Selector;
    SpinnerSelector phone2Selector;
    SpinnerSelector phone3Selector;
    SpinnerSelector zoneSelector;
    SpinnerSelector locationSelector;
    SpinnerSelector selector_tax_type_1;
    SpinnerSelector selector_tax_type_2;
    SpinnerSelector selector_tax_type_3;
    SpinnerSelector profileSelector;
    SpinnerSelector customerTypeSelector;
    SpinnerSelector marketingCampaignSelector;
    SpinnerSelector customerSubTypeSelector;
    LinearLayout l_search_box_replacement;
    RelativeLayout l_search_box;
    TextView tv_title;
    ListView list;
    ViewListAdapter adapter;
    EditText etFilter;
    ProgressBar pbLoading;
    LinearLayout ll_access;
    LinearLayout ll_map_code;
    LinearLayout ll_zone;
    LinearLayout ll_taxes;
    LinearLayout ll_tax_type_1;
    TextView tv_tax_type_1;
    LinearLayout ll_tax_type_2;
    TextView tv_tax_type_2;
    LinearLayout ll_tax_type_3;
    TextView tv_tax_type_3;
    LinearLayout ll_location_id;
    LinearLayout ll_company_profile;
    View ll_sb360_tax;
    View defaultTaxLayout;
    LinearLayout llOffline;
    LinearLayout ll_contact_name;
    LinearLayout ll_address2;
    LinearLayout ll_address3;
    JobCustomerListPresenter presenter;
    LayoutInflater theInflater;
    ViewGroup theContainer;
    View thisFragmentView;
    /**
     * Display rows, shared by every instance of this fragment because the field is static.
     * refreshList clears and refills it, and the adapter and both click listeners index into it by
     * list position, so it must be rebuilt before notifyDataSetChanged.
     */
    private static Vector<ViewListItem> thelistData = new Vector<ViewListItem>();
    /**
     * The three records being edited, as handed over by showEditForm. A null record keeps its form
     * section hidden, and its fill method returns early.
     */
    CeoCustomer tempNewCustomer;
    CeoLocation tempNewLocation;
    CeoContact tempNewContact;
    /**
     * Maps layout view ids to the SBSpinner wrappers built in initAndSetUI, so the zip lookup,
     * showEditForm and fillLocation can reach them. The sp_branch entry exists only when the
     * branch spinner was set up.
     */
    private Map<Integer, SBSpinner> _viewIdSBSpinnerMap = new HashMap<>();
    /**
     * Counts the online zip lookups still running. Only the task that brings the count back to
     * zero writes its city and state and hides the progress indicators.
     */
    private AtomicInteger _showCount = new AtomicInteger();
    /**
     * Once a location already has this many contacts, onSelected blocks saving a new contact for
     * that location.
     */
    private static final int CONTACT_LIMIT_PER_LOCATION = 4;
    /**
     * Kept in a field so that showEditForm can detach it while writing a stored postal code and
     * reattach it afterwards, which stops that write from starting a lookup.
     */
    private TextWatcher _postalCodeChangeWatcher;
    Spinner sp_branch;
    /**
     * One-shot flag. When set, the next postal code change on the non-suggest path is skipped and
     * the flag is cleared.
     */
    protected boolean ignorePostalCodeChange;
    /**
     * Created in onCreate as a non-cancelable, indeterminate dialog, so showLocationInfoRetrieval
     * and hideLocationInfoRetrieval only work after onCreate has run.
     */
    private ProgressDialog _locationInfoRetrievalProgress;

    /**
     * Adapter over the static thelistData. It keeps no list of its own, so getCount and getView
     * always reflect the latest refreshList.
     */
    private static class ViewListAdapter extends BaseAdapter
    {
        private LayoutInflater mInflater;
        private boolean _ignorePastDue = true;

        public ViewListAdapter(Context context)
        {
            mInflater = LayoutInflater.from(context);
            // The past-due policy is read once, when the adapter is built. A policy value of 2
            // hides the past-due tag on every row.
            _ignorePastDue = AppGlobal.getInstance().GC.getPastDuePolicy() == 2;
        }

        public int getCount()
        {
            return thelistData.size();
        }

        public Object getItem(int position)
        {
            return thelistData.get(position);
        }

        public long getItemId(int position)
        {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewListAdapter.ViewHolder holder;
            // View holder reuse: a new row is inflated, and its child views cached in the row's
            // tag, only when no recycled row is offered.
            if (convertView == null)
            {
                convertView = mInflater.inflate(R.layout.job_customer_list_item, null);
                holder = new ViewListAdapter.ViewHolder();
                holder.name = (TextView) convertView.findViewById(R.id.job_customer_list_name);

                holder.details = (TextView) convertView.findViewById(R.id.job_customer_list_details);

                holder.group = (TextView) convertView.findViewById(R.id.job_customer_list_group);
                holder.ll_group = (LinearLayout) convertView.findViewById(R.id.ll_job_customer_list_group);
                holder.ll_item = (LinearLayout) convertView.findViewById(R.id.ll_job_customer_list_item);
                holder.tag = convertView.findViewById(R.id.job_customer_list_tag);
                convertView.setTag(holder);
            } else
            {
                holder = (ViewListAdapter.ViewHolder) convertView.getTag();
            }
            ViewListItem itm = thelistData.get(position);
            // Names are built with HTML markup such as <b> and <br/> by the format methods, so
            // they are rendered through Html.fromHtml. Details are plain text and are hidden when
            // empty.
            holder.name.setText(Html.fromHtml(itm.name));
            holder.details.setText(itm.details);
            holder.details.setVisibility(StringUtilis.strIsEmpty(itm.details) ? View.GONE : View.VISIBLE);

            // Both parts are reset on every bind, because a recycled row may last have shown a
            // separator.
            holder.ll_item.setVisibility(View.VISIBLE);
            holder.ll_group.setVisibility(View.GONE);
            // Contact separator rows from compileGroups show only the location name in the group
            // header and hide the item body.
            if (itm.type == 3 && itm.cont._asSeparator)
            {
                holder.group.setText(itm.cont.LocationName);

                holder.ll_item.setVisibility(View.GONE);
                holder.ll_group.setVisibility(View.VISIBLE);
            }

            // The tag shows only on customer rows, when the policy does not ignore past due and
            // isPastDue() returns true.
            holder.tag.setVisibility((itm.type == 1 && !_ignorePastDue && itm.cust.isPastDue()) ? View.VISIBLE : View.GONE);

            return convertView;
        }

        static class ViewHolder
        {
            TextView name;
            TextView details;
            TextView group;
            LinearLayout ll_group;
            LinearLayout ll_item;
            View tag;
        }
    }

    /**
     * One display row. Type 1 carries cust, type 2 loc and type 3 cont; the other two references
     * stay null, and ID holds the matching record id.
     */
    static class ViewListItem
    {
        long ID;
        String name;
        String details = "";
        int type;
        CeoCustomer cust;
        CeoContact cont;
        CeoLocation loc;
    }

    @Override
    public void onSelected(long id, String value, int tag) {
        switch (tag) {
            case s_CustomerType:
                onTypeChanged(id);
                break;
            case s_CompanyProfile:
                // A profile choice is written straight into the customer being edited, unlike the
                // other customer fields, which fillCustomer copies only at save time.
                tempNewCustomer.setProfileId(id);
                break;
            case s_LocationId:
                // For a location choice, the contacts already stored for that location are fetched
                // from the local database and counted. With CONTACT_LIMIT_PER_LOCATION or more
                // while a new contact is being entered, the save button is disabled and the limit
                // notice shown; otherwise both are restored. When GC.TM() is true, the detail bar
                // action is hidden or shown the same way.
                CeoContactDBParam filter = new CeoContactDBParam();
                filter.setLocationId(id);
                try {
                    Vector existingContacts = GC.getDBHelper().dbService()
                            .getEnitiesDB(filter.getSelectSQL(), CeoLocation.class, null);
                    if (existingContacts.size() >= CONTACT_LIMIT_PER_LOCATION && _isNewContact) {
                        bt_clc_action.setEnabled(false);
                        getView().findViewById(R.id.contact_limit_text).setVisibility(View.VISIBLE);

                        if (GC.TM()) {
                            AppGlobal.getInstance().hideDetailBarAction("");
                        }
                    } else {
                        getView().findViewById(R.id.contact_limit_text).setVisibility(View.GONE);
                        bt_clc_action.setEnabled(true);
                        if (GC.TM()) {
                            AppGlobal.getInstance().showDetailBarAction("");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Shows the name fields that fit the customer type. Company name shows only for type 2; first
     * name shows for type 1 or whenever IsBackendSB360 is true; last name shows only for type 1
     * when IsBackendSB360 is false. Example: type 2 with IsBackendSB360 false shows only the
     * company name.
     */
    private void onTypeChanged(long selectedTypeId) {
        ll_company_name.setVisibility(selectedTypeId == 2L
                ? View.VISIBLE : View.GONE);
        ll_first_name.setVisibility(GC.IsBackendSB360() || selectedTypeId == 1L
                ? View.VISIBLE : View.GONE);
        ll_last_name.setVisibility(!GC.IsBackendSB360() && selectedTypeId == 1L
                ? View.VISIBLE : View.GONE);
    }

    public FragmentJobCustomerList()
    {
        // Starts with an empty record list and treats the contact as new until showEditForm loads
        // an existing one.
        _isNewContact = true;
        theList = new Vector();
    }

    public void onCreate(Bundle savedInstanceState)
    {
        // The service callback may set _taxEnabled to false. initAndSetUI reads that flag when the
        // view is created, and later methods read it again.
        CoreApplication.get().requestService(DeviceSettingService.class, new ServiceRequestResult<DeviceSettingService>() {
            @Override
            public void onServiceReady(DeviceSettingService service) {
                if (service.getTaxModelType() == 1) {
                    _taxEnabled = false;
                }
            }
        });
        super.onCreate(savedInstanceState);
        GC = AppGlobal.getInstance().GC;

        // The options menu is offered only when GC.TM() is false. When it is true, the detail bar
        // action set up in onResume stands in for the in-form buttons.
        setHasOptionsMenu(!GC.TM());
        // The adapter and presenter are built here, before onCreateView, because initAndSetUI
        // binds the adapter to the list view and the filter watcher calls the presenter.
        adapter = new ViewListAdapter(getActivity());

        initializePresenter();

        _locationInfoRetrievalProgress = new ProgressDialog(getActivity());
        _locationInfoRetrievalProgress.setIndeterminate(true);
        _locationInfoRetrievalProgress.setMessage("Retrieving location information");
        _locationInfoRetrievalProgress.setCancelable(false);
    }

    /**
     * Looks up views inside the inflated fragment layout, so it only works after onCreateView has
     * set thisFragmentView.
     */
    protected View findViewById(int viewId) {
        return thisFragmentView.findViewById(viewId);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        theInflater = inflater;
        theContainer = container;
        thisFragmentView = theInflater.inflate(R.layout.job_customer_list, theContainer, false);
        // If inflation yields no view, the hosting activity is finished and no view is returned.
        if(null == thisFragmentView){
            if (getActivity() != null) {
                getActivity().finish();
            }
            return null;
        }

        initAndSetUI();

        return thisFragmentView;
    }

    @Override
    public void initAndSetUI() {
        if (GC.IsBackendSB360()) {
            ((TextView) findViewById(R.id.tv_first_name)).setText("Display Name:");
        }
        tv_customer_subtype_label = (TextView) findViewById(R.id.tv_customer_subtype_label);
        if (GC.IsBackendSB360()) {
            tv_customer_subtype_label.setText("Category:");
        }
        etFilter = (EditText)findViewById(R.id.et_job_customer_list_filter);
        // Each change to the search text asks the presenter to filter again. The null check covers
        // text that is set before the presenter exists.
        etFilter.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable arg0) {
                if(null != presenter)
                   presenter.onFilter();
            }

            @Override
            public void beforeTextChanged(CharSequence arg0,
                                          int arg1, int arg2, int arg3) {
            }

            @Override
            public void onTextChanged(CharSequence arg0,
                                      int arg1, int arg2, int arg3) {
            }
        });
        etFilter.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    showKeyboard(etFilter);
                } else {
                    hideKeyboard(etFilter);
                }
            }
        });
        pbLoading = (ProgressBar)findViewById(R.id.pb_job_customer_list);
        pbLoading.setVisibility(View.INVISIBLE);
        pb_lc = (ProgressBar)findViewById(R.id.pb_lc);
        pb_lc.setVisibility(View.GONE);
        l_search_box = (RelativeLayout)findViewById(R.id.rl_job_customer_search_box);
        l_search_box_replacement = (LinearLayout)findViewById(R.id.ll_job_customer_search_replacement);
        tv_title = (TextView)findViewById(R.id.tv_job_customer_search_title);
        list = (ListView)findViewById(R.id.lv_job_customer_list);
        list.setAdapter(adapter);
        // A tap on a row always reports its customer first, then the location or contact for rows
        // of those types. Separator rows ignore taps.
        list.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id)
            {
                ViewListItem itm = thelistData.elementAt(position);
                if (itm.type == 3 && itm.cont._asSeparator)
                    return;

                presenter.onCustomerSelected(itm.cust);
                if (itm.type == 2)
                    presenter.onLocationSelected(itm.loc);
                if (itm.type == 3)
                    presenter.onContactSelected(itm.cont);
                hideKeyboard(etFilter);
            }
        });
        // A long press offers two actions for the row's kind: index 0 edits the record, and index
        // 1 selects it just as a tap would.
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
            {
                final ViewListItem itm = thelistData.elementAt(position);
                if (itm == null)
                    return true;

                if (itm.type == 3 && itm.cont._asSeparator)
                    return true;

                ArrayList<String> availableActions = new ArrayList<String>();

                if (itm.type == 1) {
                    availableActions.add("Edit Customer");
                    availableActions.add("Select Customer");
                }

                if (itm.type == 2) {
                    availableActions.add("Edit Address");
                    availableActions.add("Select Address");
                }

                if (itm.type == 3) {
                    availableActions.add("Edit Contact");
                    availableActions.add("Select Contact");
                }

                String[] actions = availableActions.toArray(new String[0]);

                // A row of any type other than 1, 2 or 3 yields no actions and no dialog;
                // returning true still consumes the long press.
                if (availableActions.size() < 1)
                    return true;

                if (getActivity() == null)
                    return true;

                AlertDialog ad = new AlertDialog.Builder(getActivity())
                        .setTitle("Choose action")
                        .setItems(actions, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // The dialog index follows the order in which actions were added:
                                // 0 is always an Edit entry and 1 a Select entry. The onEdit calls
                                // pass true as their second argument.
                                if (which == 0) {
                                    if (itm.type == 1)
                                        presenter.onEditCustomer(itm.cust, true);

                                    if (itm.type == 2)
                                        presenter.onEditLocation(itm.loc, true);

                                    if (itm.type == 3)
                                        presenter.onEditContact(itm.cont, true);
                                }
                                if (which == 1) {
                                    if (itm.type == 1)
                                        presenter.onCustomerSelected(itm.cust);
                                    if (itm.type == 2)
                                        presenter.onLocationSelected(itm.loc);
                                    if (itm.type == 3)
                                        presenter.onContactSelected(itm.cont);
                                }
                            }
                        })
                        .create();
                ad.show();
                return true;
            }
        });
        bt_clc_action = (Button)findViewById(R.id.bt_clc_action);
        bt_clc_action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clcAction();
            }
        });
        bt_clc_cancel = (Button)findViewById(R.id.bt_clc_cancel);
        bt_clc_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clcCancel();
            }
        });
        llOffline = (LinearLayout)findViewById(R.id.ll_offline);
        llOffline.setVisibility(View.GONE);
        ll_list_form = (LinearLayout)findViewById(R.id.ll_customer_search_list);
        sv_edit_form = (ScrollView)findViewById(R.id.sv_customer_edit_form);
        // The screen starts in list mode, with the search list shown and the edit form hidden.
        // showEditForm and refreshList swap these two.
        ll_list_form.setVisibility(View.VISIBLE);
        sv_edit_form.setVisibility(View.GONE);
        ll_customer_form = (LinearLayout)findViewById(R.id.ll_customer_form);
        ll_location_form = (LinearLayout)findViewById(R.id.ll_location_form);
        ll_contact_form = (LinearLayout)findViewById(R.id.ll_contact_form);

        ll_customer_type = (LinearLayout)findViewById(R.id.ll_customer_type);
        ll_customer_subtype = (LinearLayout)findViewById(R.id.ll_customer_subtype);
        ll_customer_subtype.setVisibility(View.GONE);
        ll_company_name = (LinearLayout)findViewById(R.id.ll_company_name);
        ll_first_name = (LinearLayout)findViewById(R.id.ll_first_name);
        ll_last_name = (LinearLayout)findViewById(R.id.ll_last_name);
        ll_last_name.setVisibility(GC.IsBackendSB360() ? View.GONE : View.VISIBLE);
        ll_customer_marketing_campaign = (LinearLayout)findViewById(R.id.ll_marketing_campaign);
        // Customer types are offered only when IsBackendPBT is false. With no types, the type row
        // is hidden, although its selector is still compiled with id 1.
        Vector<SpinnerDataSource> ds = new Vector<>();

        if (!GC.IsBackendPBT()) {
            ds.add(new SpinnerDataSource(1, "Individual"));
            ds.add(new SpinnerDataSource(2, "Corporate"));
        }

        sp_customer_type = (Spinner)findViewById(R.id.sp_customer_type);
        customerTypeSelector = new SpinnerSelector(sp_customer_type, ds, thiss(), s_CustomerType);
        customerTypeSelector.compile(1L);
        if (ds.size() == 0) {
            ll_customer_type.setVisibility(View.GONE);
        } else {
            ll_customer_type.setVisibility(View.VISIBLE);
        }


        sp_customer_subtype = (Spinner)findViewById(R.id.sp_customer_subtype);
        // The subtype and campaign selectors start with nothing chosen. The subtype selector is
        // filled asynchronously, so it may still be null right after this call.
        initCustomerSubTypeSelector(0);

        sp_marketing_campaign = (Spinner)findViewById(R.id.sp_marketing_campaign);
        initMarketingCampaignSelector(0, null);

        ll_company_name.setVisibility(View.GONE);
        et_company_name = (EditText)findViewById(R.id.et_company_name);
        et_first_name = (EditText)findViewById(R.id.et_first_name);
        et_last_name = (EditText)findViewById(R.id.et_last_name);
        // When IsBackendServiceCEO is true, leaving either name field rebuilds the contact name
        // from the first and last name through updateContactName.
        if (GC.IsBackendServiceCEO()) {
            et_last_name.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        updateContactName();
                    }
                }
            });
            et_first_name.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus)
                        updateContactName();
                }
            });
        }

        // When IsBackendSB360 is true and taxes are on, the taxable check box shows or hides both
        // tax spinners to match its state, and tapping the surrounding layout toggles it.
        // Otherwise the whole tax section is hidden and taxableCheck stays null.
        if (GC.IsBackendSB360() && _taxEnabled) {
            ll_sb360_tax = findViewById(R.id.ll_sb360_tax);
            defaultTaxLayout = findViewById(R.id.default_tax_layout);
            taxableCheck = (CheckBox) findViewById(R.id.taxable_check);
            taxableCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    ll_sb360_tax.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                    defaultTaxLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                }
            });

            taxableLayout = findViewById(R.id.taxable_layout);
            taxableLayout.setVisibility(GC.IsBackendSB360() ? View.VISIBLE : View.GONE);
            taxableLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    taxableCheck.setChecked(!taxableCheck.isChecked());
                }
            });
        } else {
            findViewById(R.id.tax_layout).setVisibility(View.GONE);
        }

        et_location_name = (EditText)findViewById(R.id.et_location_name);
        ll_location_name = (LinearLayout)findViewById(R.id.ll_location_name);
        et_address1 = (EditText)findViewById(R.id.et_address1);
        et_address2 = (EditText)findViewById(R.id.et_address2);
        ll_address2 = (LinearLayout)findViewById(R.id.ll_address2);
        et_address3 = (EditText)findViewById(R.id.et_address3);
        ll_address3 = (LinearLayout)findViewById(R.id.ll_address3);
        et_city = (EditText)findViewById(R.id.et_city);
        et_state = (EditText)findViewById(R.id.et_state);
        et_postalcode = (EditText)findViewById(R.id.et_postalcode);

        // A branch spinner is built only when IsBackendSB360 is true and branches exist. It is
        // registered under sp_branch so that the zip lookup, showEditForm and fillLocation can
        // find it.
        if (GC.IsBackendSB360() && GC.getCompanyBranches().size() > 0) {
            findViewById(R.id.job_customer_list_branch_layout).setVisibility(View.VISIBLE);
            sp_branch = (Spinner) findViewById(R.id.sp_branch);
            List<SBSpinnerItem> items = new ArrayList<>();
            for (CompanyBranch mCompanyBranch: (Vector<CompanyBranch>) GC.getCompanyBranches()) {
                SBSpinnerItem item = new SBSpinnerItem();
                item._id = mCompanyBranch.getId();
                item._title = mCompanyBranch.getName();
                items.add(item);
            }
            final SBSpinner branchSpinner = new SBSpinner(sp_branch,getActivity().getLayoutInflater(), false);
            branchSpinner.setItems(items);
            _viewIdSBSpinnerMap.put(R.id.sp_branch, branchSpinner);
        }

        // The default locale string in lower case, used below to choose the phone input mask.
        final String locale = Locale.getDefault().toString().toLowerCase();
        // Postal code watcher with two paths. When IsBackendSB360 and zip suggestion are both on
        // and the text is longer than 3 characters, a local ZipCodeZone match fills city and
        // state, and that match's zone selects branch and tax. With no local match, and only while
        // online, a web lookup runs in the background. On the other path, each change goes to the
        // presenter's onZipCodeFilter unless ignorePostalCodeChange is set.
        _postalCodeChangeWatcher = new TextWatcher() {
            @Override
            @SuppressLint("StaticFieldLeak")
            public void afterTextChanged(final Editable s) {
                if (GC.IsBackendSB360() && GC.isZipCodeSuggestEnabled()) {
                    if (s.length() > 3) {
                        try {
                            final ZipCodeZone zCZ = GC.getDBHelper().dbService().getEntityDB(
                                            ZipCodeZone.getByZipCodeSQL(s.toString()), ZipCodeZone.class);
                            if (zCZ != null) {
                                et_city.setText(zCZ.getCityName());
                                et_state.setText(zCZ.getStateCode());
                                // The zone found for the zip code drives the branch, location tax
                                // and default tax spinners, and the taxable box is ticked when the
                                // zone's tax code id is not 0.
                                Zone zone = GC.getDBHelper().dbService().getEntityDB(Zone.getZoneByIdSQL(zCZ.getZoneID()), Zone.class);
                                if (zone != null) {
                                    SBSpinner branchSpinner = _viewIdSBSpinnerMap.get(R.id.sp_branch);
                                    if (branchSpinner != null)
                                        branchSpinner.setSelectedItem(zone.getCompanyBranchId());
                                    SBSpinner taxSpinner = _viewIdSBSpinnerMap.get(R.id.sp_s360_tax);
                                    if (taxSpinner != null)
                                        taxSpinner.setSelectedItem(zone.getTaxCodeId());
                                    if (taxableCheck != null)
                                        taxableCheck.setChecked(zone.getTaxCodeId() != 0);
                                    SBSpinner defaultTaxSpinner = _viewIdSBSpinnerMap.get(R.id.sp_default_tax);
                                    if (defaultTaxSpinner != null)
                                        defaultTaxSpinner.setSelectedItem(zone.getTaxCodeId());
                                }
                            } else {
                                if (GC.isOnline()) {
                                    // The progress indicators show for every lookup started, and
                                    // each lookup is counted in _showCount, so overlapping lookups
                                    // hide them only once all have finished. Example: typing 12345
                                    // right after 1234 starts two tasks and the count reaches 2;
                                    // the first to finish drops it to 1 and changes nothing, and
                                    // the second drops it to 0 and writes its result.
                                    final View cityProgress = getView().findViewById(R.id.progress_city);
                                    final View stateProgress = getView().findViewById(R.id.progress_state);
                                    cityProgress.setVisibility(View.VISIBLE);
                                    stateProgress.setVisibility(View.VISIBLE);
                                    _showCount.addAndGet(1);
                                    new AsyncTask<Object,Object,Object>(){
                                        private String _cityName;
                                        private String _stateCode;

                                        @Override
                                        protected Object doInBackground(Object... params) {
                                            try {
                                                String url = ZipCodeZoneWSParam.getRetrieveZipCodeParams(GC, s.toString());
                                                Request request = (new Request.Builder()).url(url).build();
                                                // Starts as an empty JSON object, so a failed
                                                // request parses to no data and leaves city and
                                                // state null.
                                                String resp = "{}";
                                                try (final Response r = AndroidWebService.HttpClient.newCall(request).execute()) {
                                                    resp = r.body().string();
                                                } catch (Exception e) {
                                                }
                                                JSONObject respJSON = new JSONObject(resp);
                                                // Reads StateCode and City from the Data object. A
                                                // missing key yields null through optString's
                                                // default, and onPostExecute then skips that field.
                                                if (!respJSON.isNull("Data")) {
                                                    JSONObject data = respJSON.getJSONObject("Data");
                                                    _stateCode = data.optString("StateCode", null);
                                                    _cityName = data.optString("City", null);
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }

                                            return null;
                                        }

                                        @Override
                                        protected void onPostExecute(Object o) {
                                            super.onPostExecute(o);
                                            // Runs on the main thread. The fields are written only
                                            // when this is the last pending lookup, and a null
                                            // value leaves the current text in place.
                                            if (_showCount.decrementAndGet() == 0) {
                                                if (_stateCode != null) {
                                                    et_state.setText(_stateCode);
                                                }
                                                if (_cityName != null) {
                                                    et_city.setText(_cityName);
                                                }
                                                cityProgress.setVisibility(View.GONE);
                                                stateProgress.setVisibility(View.GONE);
                                            }
                                        }
                                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }

                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                } else {
                    // The flag swallows exactly one change and then resets, so the next edit
                    // reaches onZipCodeFilter as usual.
                    if (ignorePostalCodeChange) {
                        ignorePostalCodeChange = false;
                        return;
                    }
                    presenter.onZipCodeFilter(et_postalcode.getText().toString());
                }
            }

            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {

            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {

            }
        };
        et_postalcode.addTextChangedListener(_postalCodeChangeWatcher);
        et_map_code = (EditText)findViewById(R.id.et_map_code);

        et_access = (EditText)findViewById(R.id.et_access);

        // IsBackendPBT hides the location name and the extra address lines, although fillLocation
        // still reads their text.
        if (GC.IsBackendPBT())
        {
            ll_location_name.setVisibility(View.GONE);
            ll_address2.setVisibility(View.GONE);
            ll_address3.setVisibility(View.GONE);
        }

        ll_company_profile = (LinearLayout)findViewById(R.id.ll_company_profile);
        sp_company_profile = (Spinner)findViewById(R.id.sp_company_profile);
        // Profile choices start with <None> as id 0, followed by the active profiles plus the
        // profile already set on the customer, even if it is inactive. With no profiles at all,
        // the section is hidden.
        Vector<SpinnerDataSource> ds_profile = new Vector();
        ds_profile.add(new SpinnerDataSource(0, "<None>"));

        Vector<CompanyProfile> allProfiles = GC.getCompanyProfiles();
        if (allProfiles.size() == 0)
        {
            ll_company_profile.setVisibility(View.GONE);
        }
        for (CompanyProfile p : allProfiles)
        {
            if ((p.isActive()) || (p.getProfileId() == (this.tempNewCustomer == null ? 0 : this.tempNewCustomer.getProfileId()))) {
                ds_profile.add(new SpinnerDataSource(p.getProfileId(), p.getName()));
            }
        }
        profileSelector = new SpinnerSelector(sp_company_profile, ds_profile, thiss(), s_CompanyProfile);

        profileSelector.compile(this.tempNewCustomer == null ? 0L : this.tempNewCustomer.getProfileId());
        ll_access = (LinearLayout)findViewById(R.id.ll_access);
        ll_map_code = (LinearLayout)findViewById(R.id.ll_map_code);
        ll_zone = (LinearLayout)findViewById(R.id.ll_zone);
        // Zones are used only when IsBackendSB360 is false. In that case the zone selector starts
        // empty and is filled later through setZoneList; otherwise the zone, map code and access
        // rows are hidden.
        if (!GC.IsBackendSB360())
        {
            sp_zone_id = (Spinner)findViewById(R.id.sp_zone_id);
            ds = new Vector();
            zoneSelector = new SpinnerSelector(sp_zone_id, ds, thiss(), s_ZoneId);
            zoneSelector.compile(0L);
        }
        else
        {
            ll_zone.setVisibility(View.GONE);
            ll_map_code.setVisibility(View.GONE);
            ll_access.setVisibility(View.GONE);
        }

        ll_taxes = (LinearLayout)findViewById(R.id.ll_taxes);
        // The tax-type section shows only when neither IsBackendPBT nor IsBackendSB360 is true and
        // at least one tax type is enabled.
        if ((!GC.IsBackendPBT()) && (!GC.IsBackendSB360()) && (
                (GC.TaxType1Enabled()) || (GC.TaxType2Enabled()) || (GC.TaxType3Enabled())))
        {
            ll_taxes.setVisibility(View.VISIBLE);
        }
        else {
            ll_taxes.setVisibility(View.GONE);
        }

        sp_tax_code_1 = (Spinner)findViewById(R.id.sp_tax_code_1);
        ll_tax_type_1 = (LinearLayout)findViewById(R.id.ll_tax_type_1);
        tv_tax_type_1 = (TextView)findViewById(R.id.tv_tax_type_1);
        // Appends a colon to the tax type label unless it already ends with one. For example,
        // State becomes State:, while City: stays as it is.
        tv_tax_type_1.setText(GC.TaxType1Name() + (GC.TaxType1Name().endsWith(":") ? "" : ":"));
        if (GC.TaxType1Enabled()) {
            initTaxCodeSelector(1,0,0);
        }
        else {
            ll_tax_type_1.setVisibility(View.GONE);
        }
        sp_tax_code_2 = (Spinner)findViewById(R.id.sp_tax_code_2);
        ll_tax_type_2 = (LinearLayout)findViewById(R.id.ll_tax_type_2);
        tv_tax_type_2 = (TextView)findViewById(R.id.tv_tax_type_2);
        tv_tax_type_2.setText(GC.TaxType2Name() + (GC.TaxType2Name().endsWith(":") ? "" : ":"));
        if (GC.TaxType2Enabled()) {
            initTaxCodeSelector(2,0,0);
        }
        else {
            ll_tax_type_2.setVisibility(View.GONE);
        }

        sp_tax_code_3 = (Spinner)findViewById(R.id.sp_tax_code_3);
        ll_tax_type_3 = (LinearLayout)findViewById(R.id.ll_tax_type_3);
        tv_tax_type_3 = (TextView)findViewById(R.id.tv_tax_type_3);
        tv_tax_type_3.setText(GC.TaxType3Name() + (GC.TaxType3Name().endsWith(":") ? "" : ":"));
        if (GC.TaxType3Enabled()) {
            initTaxCodeSelector(3,0,0);
        }
        else {
            ll_tax_type_3.setVisibility(View.GONE);
        }

        // Both IsBackendSB360 tax spinners share one item list built from the tax code cache.
        // Inactive codes are marked hidden, and each title reads the code name, then the formatted
        // rate, then %.
        List<SBSpinnerItem> items = new ArrayList<>();
        for (TaxCode mTaxCode: (Vector<TaxCode>) GC.get_TaxCodeCash()) {
            SBSpinnerItem item = new SBSpinnerItem();
            item._id = mTaxCode.getTaxCodeId();
            item._title = mTaxCode.getTaxCodeName() + " " + StringHelper.formatReal(mTaxCode.getTaxRate()) + "%";
            item._isHidden = !mTaxCode.isActive();
            items.add(item);
        }

        final Spinner sbSpinner360 = (Spinner)findViewById(R.id.sp_s360_tax);
        // Despite its local name, this variable wraps the location tax spinner sp_s360_tax.
        final SBSpinner branchSpinner = new SBSpinner(sbSpinner360, getActivity().getLayoutInflater(), true);
        _viewIdSBSpinnerMap.put(R.id.sp_s360_tax, branchSpinner);
        branchSpinner.setItems(items);

        SBSpinner defaultTaxSpinner = new SBSpinner((Spinner) findViewById(R.id.sp_default_tax), getActivity().getLayoutInflater(), true);
        _viewIdSBSpinnerMap.put(R.id.sp_default_tax, defaultTaxSpinner);
        defaultTaxSpinner.setItems(items);

        // Picking a default tax also selects the same code in the location tax spinner.
        defaultTaxSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
                branchSpinner.setSelectedItem(id);
            }

            @Override
            public void onNothingSelected(final AdapterView<?> parent) {

            }
        });

        ll_contact_name = (LinearLayout)findViewById(R.id.ll_contact_name);
        ll_contact_multi_name_layout = (LinearLayout)findViewById(R.id.ll_contact_multi_name_layout);
        // IsBackendPBT hides the access, map code, zone and single contact name rows. The
        // IsBackendServiceCEO test that follows sets the contact name layouts again in either
        // case.
        if (GC.IsBackendPBT())
        {
            ll_access.setVisibility(View.GONE);
            ll_map_code.setVisibility(View.GONE);
            ll_zone.setVisibility(View.GONE);
            ll_contact_name.setVisibility(View.GONE);
        }
        // IsBackendServiceCEO uses a single contact name field; every other case uses separate
        // first and last name fields.
        if (GC.IsBackendServiceCEO()) {
            ll_contact_name.setVisibility(View.VISIBLE);
            ll_contact_multi_name_layout.setVisibility(View.GONE);
        } else {
            ll_contact_name.setVisibility(View.GONE);
            ll_contact_multi_name_layout.setVisibility(View.VISIBLE);
        }
        // Phone type choices by id. Under IsBackendPBT each phone instead gets a single fixed
        // type: Home for phone 1, and Work for phones 2 and 3.
        Vector<SpinnerDataSource> ds_phones = new Vector();
        ds_phones.add(new SpinnerDataSource(0, ""));
        ds_phones.add(new SpinnerDataSource(1, "Home"));
        ds_phones.add(new SpinnerDataSource(2, "Home2"));
        ds_phones.add(new SpinnerDataSource(3, "Work"));
        ds_phones.add(new SpinnerDataSource(4, "Work2"));
        ds_phones.add(new SpinnerDataSource(5, "Fax"));
        ds_phones.add(new SpinnerDataSource(6, "Business Fax"));
        ds_phones.add(new SpinnerDataSource(7, "Mobile"));
        ds_phones.add(new SpinnerDataSource(8, "Car"));
        ds_phones.add(new SpinnerDataSource(9, "Other"));
        ds_phones.add(new SpinnerDataSource(10, "Other2"));

        if (this.GC.IsBackendPBT())
        {
            ds_phones = new Vector();
            ds_phones.add(new SpinnerDataSource(0, "Home"));
        }
        sp_phonetype1 = (Spinner)findViewById(R.id.sp_phonetype1);
        phone1Selector = new SpinnerSelector(sp_phonetype1, ds_phones, thiss(), s_Phone1);
        // IsBackendSB360 fixes each phone's type by title (Phone, Fax, Cell Phone) and disables
        // its spinner. Otherwise phones 1 and 2 start at id 0, the blank entry, and phone 3 is
        // compiled only on the IsBackendSB360 path.
        if (this.GC.IsBackendSB360()) {
            phone1Selector.compile("Phone", true);
            sp_phonetype1.setEnabled(false);
        } else {
            phone1Selector.compile(0L);
        }
        if (this.GC.IsBackendPBT())
        {
            ds_phones = new Vector();
            ds_phones.add(new SpinnerDataSource(0, "Work"));
        }
        sp_phonetype2 = (Spinner)findViewById(R.id.sp_phonetype2);
        phone2Selector = new SpinnerSelector(sp_phonetype2, ds_phones, thiss(), s_Phone2);
        if (this.GC.IsBackendSB360()) {
            phone2Selector.compile("Fax", true);
            sp_phonetype2.setEnabled(false);
        } else {
            phone2Selector.compile(0L);
        }
        sp_phonetype3 = (Spinner)findViewById(R.id.sp_phonetype3);
        phone3Selector = new SpinnerSelector(sp_phonetype3, ds_phones, thiss(), s_Phone3);
        if (this.GC.IsBackendSB360()) {
            phone3Selector.compile("Cell Phone", true);
            sp_phonetype3.setEnabled(false);
        }

        ll_location_id = (LinearLayout)findViewById(R.id.ll_contact_location);
        ds = new Vector();
        sp_location_id = (Spinner)findViewById(R.id.sp_location_id);
        et_email = (EditText)findViewById(R.id.et_email);
        et_contact_name = (EditText)findViewById(R.id.et_contact_name);
        et_contact_first_name = (EditText)findViewById(R.id.et_contact_first_name_edit);
        et_contact_last_name = (EditText)findViewById(R.id.et_contact_last_name_edit);
        et_phone1a = (EditText)findViewById(R.id.et_phone1a);
        et_phone1 = (MaskedEditText)findViewById(R.id.et_phone1);
        et_phone2a = (EditText)findViewById(R.id.et_phone2a);
        et_phone2 = (MaskedEditText)findViewById(R.id.et_phone2);
        et_phone3a = (EditText)findViewById(R.id.et_phone3a);
        et_phone3 = (MaskedEditText)findViewById(R.id.et_phone3);

        // IsBackendSB360 hides the extra phone fields and applies a locale-dependent input mask,
        // with _ as the fill character, to the three phone fields; the third phone row is shown
        // only in that case.
        if (GC.IsBackendSB360()) {
            et_phone1a.setVisibility(View.GONE);
            et_phone2a.setVisibility(View.GONE);
            et_phone3a.setVisibility(View.GONE);
            et_phone1.setFillMask('_');
            et_phone2.setFillMask('_');
            et_phone3.setFillMask('_');

            et_phone1.setMask(StringHelper.getContactEditMaskForLocale(locale));
            et_phone2.setMask(StringHelper.getContactEditMaskForLocale(locale));
            et_phone3.setMask(StringHelper.getContactEditMaskForLocale(locale));
        }

        if (GC.IsBackendSB360()) {
            findViewById(R.id.job_customer_list_phone3_layout).setVisibility(View.VISIBLE);
        }

        resetUI();
    }

    /**
     * Reads the tax code cache on the database runnable, then builds the spinner for one tax type
     * on the main runnable. Active codes of that type are listed, plus priorityCodeId, so that an
     * inactive code already stored stays visible. If exactly one code is listed it is preselected;
     * otherwise selectedCodeId is. Example: for type 1 with code 7 active and code 9 inactive and
     * priority 0, only 7 is listed, so 7 is chosen even when selectedCodeId is 0.
     */
    private void initTaxCodeSelector(final int taxType, final long priorityCodeId, final long selectedCodeId) {
        GC.getAppController().postDBRunnable(new Runnable() {
            @Override
            public void run() {
                final Vector<TaxCode> taxCodes = GC.get_TaxCodeCash();
                GC.getAppController().postMainRunnable(new Runnable() {
                    @Override
                    public void run() {
                        Vector<SpinnerDataSource> ds_tax = new Vector();
                        ds_tax.add(new SpinnerDataSource(0, "<None>"));

                        int visibleCodes = 0;
                        long visibleCodeId = 0;
                        for (TaxCode tc : taxCodes) {
                            if ((tc.getTaxTypeId() == taxType) && (tc.isActive() || tc.getTaxCodeId() == priorityCodeId)) {
                                ds_tax.add(new SpinnerDataSource(tc.getTaxCodeId(), tc.getTaxCodeName() + " - " + StringHelper.formatReal(tc.getTaxRate()) + "%"));
                                if (visibleCodeId <= 0) {
                                    visibleCodeId = tc.getTaxCodeId();
                                }
                                visibleCodes++;
                            }
                        }
                        // Each selector is created on first use and reinitialised with the new
                        // data on later calls, so the same field is kept.
                        switch (taxType) {
                            case 1:
                                if (selector_tax_type_1 == null) {
                                    selector_tax_type_1 = new SpinnerSelector(sp_tax_code_1, ds_tax, thiss(), s_TaxCode1, GC.TaxType1Name());
                                } else {
                                    selector_tax_type_1.reinit(sp_tax_code_1, ds_tax, thiss(), s_TaxCode1);
                                }
                                selector_tax_type_1.compile(visibleCodes == 1 ? visibleCodeId : selectedCodeId);
                                break;
                            case 2:
                                if (selector_tax_type_2 == null) {
                                    selector_tax_type_2 = new SpinnerSelector(sp_tax_code_2, ds_tax, thiss(), s_TaxCode2, GC.TaxType2Name());
                                } else {
                                    selector_tax_type_2.reinit(sp_tax_code_2, ds_tax, thiss(), s_TaxCode2);
                                }
                                selector_tax_type_2.compile(visibleCodes == 1 ? visibleCodeId : selectedCodeId);
                                break;
                            case 3:
                                if (selector_tax_type_3 == null) {
                                    selector_tax_type_3 = new SpinnerSelector(sp_tax_code_3, ds_tax, thiss(), s_TaxCode3, GC.TaxType3Name());
                                } else {
                                    selector_tax_type_3.reinit(sp_tax_code_3, ds_tax, thiss(), s_TaxCode3);
                                }
                                selector_tax_type_3.compile(visibleCodes == 1 ? visibleCodeId : selectedCodeId);
                                break;
                        }
                    }
                });
            }
        });
    }

    /**
     * Uses the same two-step load as the tax selectors: the cache is read on the database
     * runnable, and the spinner is built on the main runnable with <None> as id 0 followed by
     * every cached subtype. The row is hidden when the cache is empty.
     */
    private void initCustomerSubTypeSelector(final long selectedCustomerSubTypeId) {
        GC.getAppController().postDBRunnable(new Runnable() {
            @Override
            public void run() {
                final Vector<CustomerSubType> custSubTypeCache = GC.get_CustomerSubTypesCash();
                GC.getAppController().postMainRunnable(new Runnable() {
                    @Override
                    public void run() {
                        Vector<SpinnerDataSource> dataSource = new Vector<>();
                        dataSource.add(new SpinnerDataSource(0, "<None>"));

                        for (CustomerSubType customerSubType: custSubTypeCache) {
                            dataSource.add(new SpinnerDataSource(customerSubType.getCustSubTypeId(),
                                    customerSubType.getCustSubTypeName()));
                        }

                        if (customerSubTypeSelector == null) {
                            customerSubTypeSelector = new SpinnerSelector(
                                    sp_customer_subtype, dataSource, thiss(), s_CustomerSubType);
                        } else {
                            customerSubTypeSelector.reinit(
                                    sp_customer_subtype, dataSource, thiss(), s_CustomerSubType);
                        }
                        customerSubTypeSelector.compile(selectedCustomerSubTypeId);

                        if (custSubTypeCache.size() == 0) {
                            ll_customer_subtype.setVisibility(View.GONE);
                        } else {
                            ll_customer_subtype.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        });
    }

    /**
     * Unlike the other selector builders, this runs synchronously. <None> is offered only when a
     * marketing campaign is not required, and only available codes are listed. When a code string
     * is given it is passed to compile twice, as showEditForm also does. The row stays hidden when
     * IsBackendServiceCEO is true or no codes are cached.
     */
    private void initMarketingCampaignSelector(final long selectedMarketCampaignCodeId, final String selectedMarketingCampaignCode) {
        final Vector<MarketingCode> marketingCodeCache = GC.get_MarketingCodeCash();
        Vector<SpinnerDataSource> dataSource = new Vector<>();
        if (!GC.isMarketingCampaignRequired()) {
            dataSource.add(new SpinnerDataSource(0, "<None>"));
        }
        for (MarketingCode marketingCode: marketingCodeCache) {
            if (marketingCode.isAvailable()) {
                dataSource.add(new SpinnerDataSource(marketingCode.getMarketingCodeId(),
                        marketingCode.getDescription()));
            }
        }

        if (marketingCampaignSelector == null) {
            marketingCampaignSelector = new SpinnerSelector(
                    sp_marketing_campaign, dataSource, thiss(), s_CustomerMarketingCampaign);
        } else {
            marketingCampaignSelector.reinit(
                    sp_marketing_campaign, dataSource, thiss(), s_CustomerMarketingCampaign);
        }
        if (selectedMarketingCampaignCode != null) {
            marketingCampaignSelector.compile(selectedMarketCampaignCodeId, selectedMarketingCampaignCode, selectedMarketingCampaignCode);
        } else {
            marketingCampaignSelector.compile(selectedMarketCampaignCodeId);
        }
        if (GC.IsBackendServiceCEO() || marketingCodeCache.isEmpty()) {
            ll_customer_marketing_campaign.setVisibility(View.GONE);
        } else {
            ll_customer_marketing_campaign.setVisibility(View.VISIBLE);
        }
    }

    public void onResume(){
        super.onResume();

        // State is restored and the list refreshed unless GC.wasLastScreenOnPause returns true for
        // this screen and fragment.
        if (!AppGlobal.getInstance().GC.wasLastScreenOnPause(ScreenJobCustomerList.class, FragmentJobCustomerList.class, false))
        {
            presenter.onRestoreState();
            presenter.onRefresh();
        }

        AppGlobal.getInstance().setDetailBarState(GlobalController.STATE_JOB_SELECT_CUSTOMER);

        // When GC.TM() is true, the in-form buttons are hidden and the detail bar action, titled
        // from the action button, calls the same clcAction.
        if (GC.TM())
        {
            bt_clc_action.setVisibility(View.GONE);
            bt_clc_cancel.setVisibility(View.GONE);

            AppGlobal.getInstance().setDetailBarAction(bt_clc_action.getText().toString(), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clcAction();
                }
            }, "JobCustomer.onResume");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Presenter state is saved on every pause, and onResume restores it.
        presenter.onSaveState();
    }

    public boolean canShowActionButtonDetail()
    {
        // The detail action can show only while refreshList has not set _hideAction and
        // canShowActionButton allows it.
        return (!_hideAction) && (canShowActionButton());
    }

    public boolean canShowActionButtonList()
    {
        return false;
    }

    public boolean onCancel()
    {
        clcCancel();
        return true;
    }

    /**
     * In list mode the button asks the presenter for a new record of the current kind. In edit
     * mode the form fields are first copied into the temp records. A customer save copies all
     * three records, because showEditForm may show location and contact sections alongside the
     * customer.
     */
    private void clcAction() {
        switch (currentType) {
            case 1:
                if (editMode) {
                    fillCustomer();
                    fillLocation();
                    fillContact();
                    presenter.onSaveCustomer(tempNewCustomer, tempNewLocation, tempNewContact);
                } else {
                    presenter.onNewCustomer();
                }
                break;
            case 2:
                if (editMode) {
                    fillLocation();
                    presenter.onSaveLocation(tempNewLocation);
                } else {
                    presenter.onNewLocation();
                }
                break;
            case 3:
                if (editMode) {
                    fillContact();
                    presenter.onSaveContact(tempNewContact);
                } else {
                    presenter.onNewContact();
                }
                break;
        }
    }

    private void clcCancel() {
        // Cancel returns to the list through the presenter only when the edit began from the list;
        // otherwise the whole screen is closed.
        if (editMode && editFromList) {
            switch (currentType) {
                case 1:
                    presenter.onCancelCustomer();
                    break;
                case 2:
                    presenter.onCancelLocation();
                    break;
                case 3:
                    presenter.onCancelContact();
                    break;
            }
        } else {
            closeSelf();
        }
    }

    public void showLocationInfoRetrieval() {
        _locationInfoRetrievalProgress.show();
    }

    public void hideLocationInfoRetrieval() {
        _locationInfoRetrievalProgress.dismiss();
    }

    public void initializePresenter()
    {
        presenter = new JobCustomerListPresenter(this, AppGlobal.getInstance().GC);
    }

    public void showProgress()
    {
        pbLoading.setVisibility(View.VISIBLE);
        // The second progress bar shows only while the search box is not visible.
        if (l_search_box.getVisibility() != View.VISIBLE)
            pb_lc.setVisibility(View.VISIBLE);
    }

    public void hideProgress()
    {
        pbLoading.setVisibility(View.INVISIBLE);
        pb_lc.setVisibility(View.GONE);
    }

    public void showOffline(boolean isVisible)
    {
        llOffline.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    @SuppressWarnings("unchecked")
    public void setList(Vector list, int type)
    {
        // A null list becomes an empty one, and a given list is cloned, so later changes to the
        // caller's vector do not alter the rows. Every call returns the screen to list mode.
        if (list == null)
            theList = new Vector();
        else {
            theList = ((Vector) list.clone());
        }
        currentType = type;
        editMode = false;
        editFromList = true;
        try
        {
            refreshList();
        } catch (Exception e) {
            // A failure while building rows is only logged; thelistData keeps whatever rows were
            // added before it.
            SysLog.print("FragmentJobCustomerList error: " + e.getMessage());
        }
    }

    public String getFilter()
    {
        return etFilter.getText().toString();
    }

    public void closeSelf()
    {
        // Keyboards are hidden for every view in both forms before leaving. When GC.TM() is true,
        // a FragmentJobClient replaces this detail fragment; otherwise the activity is finished.
        showHideKeyboard(ll_list_form, false);
        showHideKeyboard(sv_edit_form, false);
        if (AppGlobal.getInstance().GC.TM())
            AppGlobal.getInstance().showDetailFragment(new FragmentJobClient());
        else {
            if (getActivity() == null) {
                return;
            }
            getActivity().finish();
        }
    }

    public void setFilter(String filter)
    {
        etFilter.setText(filter);
    }

    private boolean canShowActionButton()
    {
        // When IsBackendPBT is true, the action button is allowed only for customers or in edit
        // mode; otherwise it is always allowed.
        return (!GC.IsBackendPBT()) || (currentType == 1) || (editMode);
    }

    public void showEditForm(int type, CeoCustomer customer, CeoLocation location, CeoContact contact)
    {
        // Convenience overload that clears all fields first and marks the edit as started outside
        // the list, so Cancel closes the screen.
        showEditForm(type, customer, location, contact, true, false);
    }

    private boolean editMode = false;
    private boolean editFromList = true;

    /**
     * Switches to edit mode for the given records. With clearPrev all three sections are emptied;
     * otherwise each non-null record is loaded into its fields. The title and focus are then set
     * from currentType and whether the record is totally new, and each form section is shown only
     * when its record is non-null.
     */
    public void showEditForm(int type, CeoCustomer customer, CeoLocation location, CeoContact contact, boolean clearPrev, boolean editFromList)
    {
        editMode = true;
        this.editFromList = editFromList;

        currentType = type;
        ll_list_form.setVisibility(View.GONE);
        sv_edit_form.setVisibility(View.VISIBLE);
        if (!GC.TM()) {
            bt_clc_cancel.setVisibility(View.VISIBLE);
        }
        bt_clc_cancel.setText("Cancel");
        if (GC.TM()) {
            AppGlobal.getInstance().setBackToSomeDetailViewTitle(bt_clc_cancel.getText().toString());
        }
        tempNewCustomer = customer;
        tempNewLocation = location;
        tempNewContact = contact;

        if (clearPrev) {
            clearCustomer();
            clearLocation();
            clearContact();
        } else {
            if (tempNewCustomer != null) {
                customerTypeSelector.compile(tempNewCustomer.getCustTypeID());
                // National account customers keep their type, company name and first name locked.
                sp_customer_type.setEnabled(!tempNewCustomer.isNationalAccount());
                // The subtype and campaign selectors may not exist yet, because they are built
                // asynchronously or on demand, so a missing one is created with the stored value
                // as its selection.
                if (customerSubTypeSelector != null) {
                    customerSubTypeSelector.compile(tempNewCustomer.getCustSubTypeID());
                } else {
                    initCustomerSubTypeSelector(tempNewCustomer.getCustSubTypeID());
                }
                if (marketingCampaignSelector != null) {
                    marketingCampaignSelector.compile(
                            tempNewCustomer.getMarketingCodeId(), tempNewCustomer.getMarketingCode(),
                            tempNewCustomer.getMarketingCode());
                } else {
                    initMarketingCampaignSelector(
                            tempNewCustomer.getMarketingCodeId(), tempNewCustomer.getMarketingCode());
                }
                et_company_name.setText(tempNewCustomer.getCompanyName());
                onTypeChanged(tempNewCustomer.getCustTypeID());
                et_company_name.setEnabled(!tempNewCustomer.isNationalAccount());
                et_first_name.setText(tempNewCustomer.getFirstName());
                et_first_name.setEnabled(!tempNewCustomer.isNationalAccount());
                et_last_name.setText(tempNewCustomer.getLastName());
                profileSelector.compile(tempNewCustomer.getProfileId());

                // With IsBackendSB360 and taxes on, the taxable box and default tax spinner show
                // the customer's stored values.
                if (GC.IsBackendSB360() && _taxEnabled) {
                    taxableCheck.setChecked(tempNewCustomer.isTaxable());
                    SBSpinner defaultTaxSpinner = _viewIdSBSpinnerMap.get(R.id.sp_default_tax);
                    defaultTaxSpinner.setSelectedItem(tempNewCustomer.getDefaultTaxId());
                }
            }

            if (tempNewLocation != null) {
                et_address1.setText(tempNewLocation.getAddress1());
                et_address2.setText(tempNewLocation.getAddress2());
                et_address3.setText(tempNewLocation.getAddress3());
                et_city.setText(tempNewLocation.getCity());
                et_state.setText(tempNewLocation.getStateOrProvince());

                if (!GC.IsBackendSB360()) {
                    presenter.getAndSetZoneList(tempNewLocation.getZoneId());
                }

                // The postal code is written with the watcher removed and the input filters
                // cleared, so loading it starts no lookup and is not cut short by an earlier
                // filter. The input helper is then applied by locale (en_us, en_au, or any other)
                // before the watcher is reattached.
                ignorePostalCodeChange = true;
                et_postalcode.setFilters(new InputFilter[0]);
                et_postalcode.removeTextChangedListener(_postalCodeChangeWatcher);
                et_postalcode.setText(tempNewLocation.getPostalCode());
                String locale = Locale.getDefault().toString().toLowerCase();
                if (locale.equals("en_us")) {
                    ZipTextImputHelper.applyInput(et_postalcode, (byte) 0, GC);
                } else if (locale.equals("en_au")) {
                    ZipTextImputHelper.applyInput(et_postalcode, (byte) 1, GC);
                } else {
                    ZipTextImputHelper.applyInput(et_postalcode, (byte) 2, GC);
                }
                et_postalcode.addTextChangedListener(_postalCodeChangeWatcher);
                et_map_code.setText(tempNewLocation.getMapCode());
                et_access.setText(tempNewLocation.getAccess());

                // For each enabled tax type, an existing selector simply selects the stored code.
                // A missing selector is built with the stored code as both priority and selection,
                // so an inactive stored code still appears.
                if (GC.TaxType1Enabled()) {
                    if (selector_tax_type_1 != null) {
                        selector_tax_type_1.compile(tempNewLocation.getTaxCodeId1());
                    } else {
                        initTaxCodeSelector(1, tempNewLocation.getTaxCodeId1(), tempNewLocation.getTaxCodeId1());
                    }
                }
                if (GC.TaxType2Enabled()) {
                    if (selector_tax_type_2 != null) {
                        selector_tax_type_2.compile(tempNewLocation.getTaxCodeId2());
                    } else {
                        initTaxCodeSelector(2, tempNewLocation.getTaxCodeId2(), tempNewLocation.getTaxCodeId2());
                    }
                }
                if (GC.TaxType3Enabled()) {
                    if (selector_tax_type_3 != null) {
                        selector_tax_type_3.compile(tempNewLocation.getTaxCodeId3());
                    } else {
                        initTaxCodeSelector(3, tempNewLocation.getTaxCodeId3(), tempNewLocation.getTaxCodeId3());
                    }

                }

                // Address fields are locked when the job's customer, looked up by
                // GC.tempCreatedJob's customer id, is a national account; a customer that is not
                // found leaves them editable. The location tax spinner is shown only for taxable
                // customers.
                if (GC.IsBackendSB360()) {
                    CeoCustomer mCeoCustomer = GC.getDBHelper().dbService().getEntityDB(
                            CeoCustomer.getSelectSql(GC.tempCreatedJob.getCustomerID()), CeoCustomer.class);
                    et_location_name.setEnabled(!(mCeoCustomer != null && mCeoCustomer.isNationalAccount()));
                    et_address1.setEnabled(!(mCeoCustomer != null && mCeoCustomer.isNationalAccount()));
                    et_address2.setEnabled(!(mCeoCustomer != null && mCeoCustomer.isNationalAccount()));
                    et_address3.setEnabled(!(mCeoCustomer != null && mCeoCustomer.isNationalAccount()));
                    et_city.setEnabled(!(mCeoCustomer != null && mCeoCustomer.isNationalAccount()));
                    et_state.setEnabled(!(mCeoCustomer != null && mCeoCustomer.isNationalAccount()));
                    et_postalcode.setEnabled(!(mCeoCustomer != null && mCeoCustomer.isNationalAccount()));
                    if (_taxEnabled) {
                        ll_sb360_tax.setVisibility(mCeoCustomer != null && mCeoCustomer.isTaxable() ? View.VISIBLE : View.GONE);
                        final SBSpinner sbSpinner360 = _viewIdSBSpinnerMap.get(R.id.sp_s360_tax);
                        sbSpinner360.setSelectedItem(tempNewLocation.getTaxCodeId1());
                    }
                }

                if (GC.IsBackendSB360() && GC.getCompanyBranches().size() > 0) {
                    final SBSpinner branchSpinner = _viewIdSBSpinnerMap.get(R.id.sp_branch);
                    branchSpinner.setSelectedItem(tempNewLocation.getCompanyBranchId());
                }
            }

            if (tempNewContact != null) {
                // Loading an existing contact clears _isNewContact, so the per-location contact
                // limit in onSelected no longer blocks saving.
                _isNewContact = false;
                if (GC.IsBackendServiceCEO()) {
                    et_contact_name.setText(tempNewContact.getContactName());
                } else {
                    et_contact_first_name.setText(tempNewContact.getFirstName());
                    et_contact_last_name.setText(tempNewContact.getLastName());
                }
                et_email.setText(tempNewContact.getEmail());

                // IsBackendSB360 keeps the fixed phone type titles; otherwise the stored type
                // titles are selected. Phone 3 is always compiled to Cell Phone.
                phone1Selector.compile(GC.IsBackendSB360() ? "Phone" : tempNewContact.getPhoneType1());
                et_phone1a.setText(tempNewContact.getPhone1A());
                et_phone1.setText(tempNewContact.getPhone1());
                phone2Selector.compile(GC.IsBackendSB360() ? "Fax" : tempNewContact.getPhoneType2());
                et_phone2a.setText(tempNewContact.getPhone2A());
                et_phone2.setText(tempNewContact.getPhone2());
                phone3Selector.compile("Cell Phone");
                et_phone3a.setText(tempNewContact.getPhone3A());
                et_phone3.setText(tempNewContact.getPhone3());
            }
        }

        // A brand-new customer gets focus on the first name for type 1 and on the company name
        // otherwise.
        if (currentType == 1) {
            if (tempNewCustomer.isTotalyNewForSaving()) {
                tv_title.setText("New Customer");
                if (tempNewCustomer.getCustTypeID() == 1) {
                    et_first_name.requestFocus();
                    showKeyboard(et_first_name);
                } else {
                    et_company_name.requestFocus();
                    showKeyboard(et_company_name);
                }
            } else {
                tv_title.setText("Edit Customer");
            }
        }

        if (currentType == 2) {
            if (tempNewLocation.isTotalyNewForSaving()) {
                tv_title.setText("New Address");

                // Under IsBackendSB360 with taxes on, a new address starts with the job customer's
                // default tax code in the location tax spinner.
                if (GC.IsBackendSB360() && _taxEnabled) {
                    CeoCustomer mCeoCustomer = GC.getDBHelper().dbService().getEntityDB(
                            CeoCustomer.getSelectSql(GC.tempCreatedJob.getCustomerID()), CeoCustomer.class);
                    ll_sb360_tax.setVisibility(mCeoCustomer != null && mCeoCustomer.isTaxable() ? View.VISIBLE : View.GONE);
                    final SBSpinner sbSpinner360 = _viewIdSBSpinnerMap.get(R.id.sp_s360_tax);
                    if (mCeoCustomer != null)
                        sbSpinner360.setSelectedItem(mCeoCustomer.getDefaultTaxId());
                }
                // Focus goes to the location name when that row is visible, and to the first
                // address line otherwise.
                if (ll_location_name.getVisibility() == View.VISIBLE) {
                    et_location_name.requestFocus();
                    showKeyboard(et_location_name);
                } else {
                    et_address1.requestFocus();
                    showKeyboard(et_address1);
                }
            } else {
                tv_title.setText("Edit Address");
            }
        }

        if (currentType == 3) {
            if (tempNewContact.isTotalyNewForSaving()) {
                tv_title.setText("New Contact");
                et_contact_name.requestFocus();
                showKeyboard(et_contact_name);
            } else {
                tv_title.setText("Edit Contact");
            }
        }

        if (!GC.TM()) {
            bt_clc_action.setVisibility(canShowActionButton() ? View.VISIBLE : View.GONE);
        } else {
            AppGlobal.getInstance().showDetailBarAction("FragmentJobCustomerList.showEditForm");
        }
        // In edit mode the action button reads Save; refreshList later sets it back to a New...
        // label.
        bt_clc_action.setText("   Save   ");
        if (GC.TM()) {
            AppGlobal.getInstance().setDetailBarActionTitle(bt_clc_action.getText().toString());
        }

        if (tempNewLocation != null) {
            et_location_name.setText(tempNewLocation.getLocationName());
        }

        // The contact's location is selected only once setLocationsToSelect has built the location
        // selector.
        if ((tempNewContact != null) && (locationSelector != null)) {
            locationSelector.compile(tempNewContact.getLocationID());
        }

        ll_customer_form.setVisibility(tempNewCustomer != null ? View.VISIBLE : View.GONE);
        ll_location_form.setVisibility(tempNewLocation != null ? View.VISIBLE : View.GONE);
        ll_contact_form.setVisibility(tempNewContact != null ? View.VISIBLE : View.GONE);

        // The contact's location picker shows only when no location is being edited alongside it
        // and IsBackendPBT is false.
        ll_location_id.setVisibility((tempNewLocation != null) || (GC.IsBackendPBT()) ? View.GONE : View.VISIBLE);
    }

    @SuppressWarnings("unchecked")
    public void setZoneList(Vector zones, long selectedZoneID)
    {
        Vector<SpinnerDataSource> ds_zones = new Vector();
        for (int i = 0; i < zones.size(); i++)
        {
            Zone zone = (Zone)zones.elementAt(i);
            ds_zones.add(new SpinnerDataSource(zone.getZoneID(), zone.getDisplayTitle()));
        }
        if (zoneSelector == null) {
            zoneSelector = new SpinnerSelector(sp_zone_id, ds_zones, thiss(), s_ZoneId);
        } else {
            zoneSelector.reinit(sp_zone_id, ds_zones, thiss(), s_ZoneId);
        }
        zoneSelector.compile(selectedZoneID);
    }

    @SuppressWarnings("unchecked")
    public void setLocationsToSelect(Vector locations, long selectedLocationId)
    {
        Vector<SpinnerDataSource> ds_loc = new Vector();
        String selTitle = "";
        for (int i = 0; i < locations.size(); i++)
        {
            CeoLocation loc = (CeoLocation)locations.elementAt(i);
            ds_loc.add(new SpinnerDataSource(loc.getLocationID(), formatLocation(loc, false)));
            if (loc.getLocationID() == selectedLocationId) {
                selTitle = ds_loc.lastElement().title;
            }
        }

        if (locationSelector == null) {
            locationSelector = new SpinnerSelector(sp_location_id, ds_loc, thiss(), s_LocationId);
        } else {
            locationSelector.reinit(sp_location_id, ds_loc, thiss(), s_LocationId);
        }
        locationSelector.compile(selectedLocationId);

        if (GC.IsBackendServiceCEO()) {
            // IsBackendServiceCEO keeps the location fixed.
            sp_location_id.setEnabled(false);
        }

        onSelected(selectedLocationId, selTitle, s_LocationId);
    }

    public void showNotValidMessage(String message)
    {
        // Shows a validation failure message in a dialog, and does nothing when the fragment is
        // detached from an activity.
        if (getActivity() == null) {
            return;
        }
        AlertDialog ad = new AlertDialog.Builder(getActivity()).create();
        ad.setTitle("Customer record not saved");
        ad.setButton(getString(R.string.dlg_ok),
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                });
        ad.setMessage(message);
        ad.show();
    }

    @Override
    public void resetUI() {
    }

    /**
     * Copies the customer fields into tempNewCustomer, trimming the text. Taxable is copied only
     * under IsBackendSB360 with taxes on, and the default tax only when taxable is ticked; the
     * campaign id is copied only under IsBackendSB360.
     */
    private void fillCustomer()
    {
        if (tempNewCustomer == null) {
            return;
        }
        tempNewCustomer.setCustTypeID(customerTypeSelector.getSelectedId());
        tempNewCustomer.setCustSubTypeIDAndName(customerSubTypeSelector.getSelectedId(),
                customerSubTypeSelector.getSelectedTitle());
        tempNewCustomer.setCompanyName(et_company_name.getText().toString().trim());
        tempNewCustomer.setFirstName(et_first_name.getText().toString().trim());
        tempNewCustomer.setLastName(et_last_name.getText().toString().trim());
        if (GC.IsBackendSB360() && _taxEnabled) {
            final boolean checked = taxableCheck.isChecked();
            tempNewCustomer.setTaxable(checked);
            if (checked) {
                final Spinner sbSpinnerTax = (Spinner) findViewById(R.id.sp_default_tax);
                long selectedDefaultTax = sbSpinnerTax.getSelectedItemId();
                tempNewCustomer.setDefaultTaxId(selectedDefaultTax);
            }
        }
        if (GC.IsBackendSB360()) {
            tempNewCustomer.setMarketingCodeId(marketingCampaignSelector.getSelectedId());
        }
    }

    /**
     * Resets the customer fields to type 1, no subtype, no campaign and empty names, building the
     * selectors when they do not exist yet.
     */
    private void clearCustomer() {
        customerTypeSelector.compile(1L);
        sp_customer_type.setEnabled(true);
        if (customerSubTypeSelector != null) {
            customerSubTypeSelector.compile(0L);
        } else {
            initCustomerSubTypeSelector(0L);
        }
        if (marketingCampaignSelector != null) {
            marketingCampaignSelector.compile(0L);
        } else {
            initMarketingCampaignSelector(0L, null);
        }
        et_company_name.setText("");
        et_first_name.setText("");
        et_last_name.setText("");
    }

    /**
     * Copies the trimmed address fields into tempNewLocation. The zone is stored only when
     * IsBackendSB360 is false, and the tax and branch handling below depends on the same check.
     */
    private void fillLocation()
    {
        if (tempNewLocation == null) {
            return;
        }
        tempNewLocation.setLocationName(et_location_name.getText().toString().trim());
        tempNewLocation.setAddress1(et_address1.getText().toString().trim());
        tempNewLocation.setAddress2(et_address2.getText().toString().trim());
        tempNewLocation.setAddress3(et_address3.getText().toString().trim());
        tempNewLocation.setCity(et_city.getText().toString().trim());
        tempNewLocation.setStateOrProvince(et_state.getText().toString().trim());
        tempNewLocation.setPostalCode(et_postalcode.getText().toString().trim());
        tempNewLocation.setMapCode(et_map_code.getText().toString().trim());
        tempNewLocation.setAccess(et_access.getText().toString().trim());
        if (!GC.IsBackendSB360()) {
            tempNewLocation.setZoneId(zoneSelector.getSelectedId());
        }
        if (GC.IsBackendSB360()) {
            if (_taxEnabled) {
                // The stored rate comes from the cached code with the selected id, or 0 when none
                // matches, and selecting id 0 stores code and rate 0. Example: choosing code 12
                // with rate 8.25 stores 12 and 8.25 as tax code 1 and tax rate 1.
                final Spinner sbSpinnerTax = (Spinner) getView().findViewById(R.id.sp_s360_tax);
                long selectedTax = sbSpinnerTax.getSelectedItemId();
                if (selectedTax != 0L) {
                    Vector<TaxCode> taxCodes = GC.get_TaxCodeCash();
                    Double selectedRate = 0D;
                    for (TaxCode mTaxCode : taxCodes) {
                        if (mTaxCode.getTaxCodeId() == selectedTax) {
                            selectedRate = mTaxCode.getTaxRate();
                            break;
                        }
                    }
                    tempNewLocation.setTaxCodeId1(selectedTax);
                    tempNewLocation.setTaxRate1(selectedRate);
                } else {
                    tempNewLocation.setTaxCodeId1(0);
                    tempNewLocation.setTaxRate1(0D);
                }
            }
            if (GC.getCompanyBranches().size() > 0) {
                tempNewLocation.setCompanyBranchId(_viewIdSBSpinnerMap.get(R.id.sp_branch).getSelectedItemId());
            }
        } else {
            // Otherwise the three tax-type codes are stored, with 0 for any type whose selector
            // was never built.
            tempNewLocation.setTaxCodeId1(selector_tax_type_1 == null ? 0L : selector_tax_type_1.getSelectedId());
            tempNewLocation.setTaxCodeId2(selector_tax_type_2 == null ? 0L : selector_tax_type_2.getSelectedId());
            tempNewLocation.setTaxCodeId3(selector_tax_type_3 == null ? 0L : selector_tax_type_3.getSelectedId());
        }
    }

    private void clearLocation()
    {
        et_location_name.setText("");
        et_address1.setText("");
        et_address2.setText("");
        et_address3.setText("");
        et_city.setText("");
        et_state.setText("");
        et_postalcode.setText("");
        et_map_code.setText("");
        et_access.setText("");
        if (!GC.IsBackendSB360()) {
            zoneSelector.compile(0L);
        }
    }

    /**
     * The contact's location is copied only when the picker is visible and built. IsBackendSB360
     * stores phones normalised for the locale and separate first and last names; otherwise it
     * stores trimmed raw phones and a single contact name.
     */
    private void fillContact() {
        if (tempNewContact == null) {
            return;
        }
        if ((ll_location_id.getVisibility() == View.VISIBLE) && (locationSelector != null)) {
            tempNewContact.setLocationID(locationSelector.getSelectedId());
        }
        tempNewContact.setEmail(et_email.getText().toString().trim());
        tempNewContact.setPhoneType1(phone1Selector.getSelectedTitle());
        tempNewContact.setPhone1A(et_phone1a.getText().toString().trim());
        tempNewContact.setPhoneType2(phone2Selector.getSelectedTitle());
        tempNewContact.setPhone2A(et_phone2a.getText().toString().trim());
        tempNewContact.setPhone3A(et_phone3a.getText().toString().trim());
        if (GC.IsBackendSB360()) {
            String locale = Locale.getDefault().toString();
            tempNewContact.setPhone1(StringHelper.normalizePhone(et_phone1.getText().toString(), locale));
            tempNewContact.setPhone2(StringHelper.normalizePhone(et_phone2.getText().toString(), locale));
            tempNewContact.setPhone3(StringHelper.normalizePhone(et_phone3.getText().toString(), locale));

            tempNewContact.setFirstName(et_contact_first_name.getText().toString());
            tempNewContact.setLastName(et_contact_last_name.getText().toString());
        } else {
            tempNewContact.setPhone1(et_phone1.getText().toString().trim());
            tempNewContact.setPhone2(et_phone2.getText().toString().trim());
            tempNewContact.setPhone3(et_phone3.getText().toString().trim());

            tempNewContact.setContactName(et_contact_name.getText().toString().trim());
        }
    }

    /**
     * Resets the contact fields and phone types, and marks the contact as new so the per-location
     * contact limit applies again.
     */
    private void clearContact()
    {
        et_contact_name.setText("");
        et_contact_first_name.setText("");
        et_contact_last_name.setText("");
        et_email.setText("");
        if (!GC.IsBackendSB360()) {
            phone1Selector.compile(0L);
            phone2Selector.compile(0L);
        } else {
            phone1Selector.compile("Phone", true);
            phone2Selector.compile("Fax", true);
            phone3Selector.compile("Cell Phone", true);
        }
        et_phone1a.setText("");
        et_phone1.setText("");
        et_phone2a.setText("");
        et_phone2.setText("");
        et_phone3a.setText("");
        et_phone3.setText("");
        _isNewContact = true;
    }

    /**
     * The two-argument form keeps the multi-line layout.
     */
    private String formatLocation(CeoLocation loc, boolean htmlMarkup) {
        return formatLocation(loc, htmlMarkup, false);
    }

    /**
     * Joins the location name, address lines and city with the line break chosen by the flags,
     * skipping blank parts. It then appends state and postal code, each after ', ' when non-empty,
     * and, under IsBackendSB360, the matching branch name. Single-line mode joins parts with ', '
     * and puts the name in front, followed by ': '. Example in single-line mode: name Shop,
     * address 1 Main St, city Reno, state NV and postal 89501 give Shop: 1 Main St, Reno, NV,
     * 89501.
     */
    private String formatLocation(CeoLocation loc, boolean htmlMarkup, boolean singleLine) {
        String separ2 = StringUtilis.strIsEmpty(loc.getStateOrProvince()) ? "" : ", ";
        String separ3 = StringUtilis.strIsEmpty(loc.getPostalCode()) ? "" : ", ";

        String bstart = htmlMarkup ? "<b>" : "";
        String bend = htmlMarkup ? "</b>" : "";
        String nl = htmlMarkup ? "<br/>" : "\n";
        if (singleLine) {
            nl = ", ";
        }
        String res = StringUtilis.strIsEmptyOrWhiteSpace(loc.getLocationName()) ? "" : new StringBuilder().append(bstart).append(loc.getLocationName()).append(bend).toString();

        if (singleLine)
            res = "";
        res = res + (StringUtilis.strIsEmptyOrWhiteSpace(loc.getAddress1()) ? "" : (StringUtilis.strIsEmpty(res) ? "" : nl) + loc.getAddress1());
        res = res + (StringUtilis.strIsEmptyOrWhiteSpace(loc.getAddress2()) ? "" : (StringUtilis.strIsEmpty(res) ? "" : nl) + loc.getAddress2());
        res = res + (StringUtilis.strIsEmptyOrWhiteSpace(loc.getAddress3()) ? "" : (StringUtilis.strIsEmpty(res) ? "" : nl) + loc.getAddress3());
        res = res + (StringUtilis.strIsEmptyOrWhiteSpace(loc.getCity()) ? "" : (StringUtilis.strIsEmpty(res) ? "" : nl) + loc.getCity());
        res = res + separ2 + loc.getStateOrProvince() + separ3 + loc.getPostalCode();
        if (GC.IsBackendSB360()) {
            if (GC.getCompanyBranches().size() > 0) {
                for (CompanyBranch companyBranch : (Vector<CompanyBranch>) GC.getCompanyBranches()) {
                    if (companyBranch.getId() == loc.getCompanyBranchId()) {
                        res = res + nl + "Branch: " + bstart + companyBranch.getName() + bend;
                    }
                }
            }
        }
        return singleLine && !StringUtilis.strIsEmptyOrWhiteSpace(loc.getLocationName()) ? loc.getLocationName() + ": " + res : res;

    }

    /**
     * Returns bold HTML of the company name and customer name joined by ', ', each trimmed and
     * skipped when blank. Example: company Acme and customer Jo Lee give <b>Acme, Jo Lee</b>.
     */
    private String formatCustomer(CeoCustomer cust) {
        String res = "";

        if (!StringUtilis.strIsEmptyOrWhiteSpace(cust.getCompanyName())) {
            res = res + (StringUtilis.strIsEmptyOrWhiteSpace(res) ? "" : ", ") + cust.getCompanyName().trim();
        }

        res = res + (StringUtilis.strIsEmptyOrWhiteSpace(cust.getCustomerName()) ? "" : (StringUtilis.strIsEmptyOrWhiteSpace(res) ? "" : ", ") + cust.getCustomerName().trim());

        res = "<b>" + res + "</b>";
        return res;
    }

    /**
     * Builds HTML lines: the contact name in bold (left out under IsBackendPBT), then each
     * non-blank full phone labelled with its type, then the email. Blank types fall back to Phone1
     * and Phone2, or to Home and Work under IsBackendPBT, and phone 3 is always labelled Cell
     * Phone. Example: name Ann with phone 1 555-1234 typed Mobile gives <b>Ann</b><br/>Mobile:
     * 555-1234.
     */
    private String formatContact(CeoContact cont) {
        String phoneType1 = StringUtilis.strIsEmptyOrWhiteSpace(cont.getPhoneType1()) ? "Phone1" : cont.getPhoneType1();
        String phoneType2 = StringUtilis.strIsEmptyOrWhiteSpace(cont.getPhoneType2()) ? "Phone2" : cont.getPhoneType2();

        if (GC.IsBackendPBT())
        {
            phoneType1 = StringUtilis.strIsEmptyOrWhiteSpace(cont.getPhoneType1()) ? "Home" : cont.getPhoneType1();
            phoneType2 = StringUtilis.strIsEmptyOrWhiteSpace(cont.getPhoneType2()) ? "Work" : cont.getPhoneType2();
        }
        String res = StringUtilis.strIsEmptyOrWhiteSpace(cont.getContactName()) ? "" : new StringBuilder().append("<b>").append(cont.getContactName()).append("</b>").toString();
        if (GC.IsBackendPBT()) {
            res = "";
        }

        String fph1 = cont.getFullPhone1();
        String fph2 = cont.getFullPhone2();
        String fph3 = cont.getFullPhone3();

        res = res + (StringUtilis.strIsEmptyOrWhiteSpace(cont.getFullPhone1()) ? "" : (StringUtilis.strIsEmpty(res) ? "" : "<br/>") + phoneType1 + ": " + fph1);
        res = res + (StringUtilis.strIsEmptyOrWhiteSpace(cont.getFullPhone2()) ? "" : (StringUtilis.strIsEmpty(res) ? "" : "<br/>") + phoneType2 + ": " + fph2);
        res = res + (StringUtilis.strIsEmptyOrWhiteSpace(cont.getFullPhone3()) ? "" : (StringUtilis.strIsEmpty(res) ? "" : "<br/>") + "Cell Phone" + ": " + fph3);
        res = res + (StringUtilis.strIsEmptyOrWhiteSpace(cont.getEmail()) ? "" : (StringUtilis.strIsEmpty(res) ? "" : "<br/>") + "Email: " + cont.getEmail());

        return res;
    }

    private void hideKeyboard(View v) {
        if (getActivity() == null) {
            return;
        }
        // Both keyboard helpers do nothing when the fragment is detached from an activity.
        InputMethodManager inputMethodManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    private void showKeyboard(View view) {
        if(getActivity() == null) {
            return;
        }
        ((InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE))
                .showSoftInput(view, 0);
    }

    public void hideSearchBox() {
    }

    public void enableDisableFields(boolean enable)
    {
        // Turns all three form sections and both buttons on or off, recursing into every child
        // view.
        enableDisableView(ll_customer_form, enable);
        enableDisableView(ll_location_form, enable);
        enableDisableView(ll_contact_form, enable);
        enableDisableView(bt_clc_action, enable);
        enableDisableView(bt_clc_cancel, enable);
    }

    private void enableDisableView(View view, boolean enable)
    {
        view.setEnabled(enable);
        if ((view instanceof ViewGroup)) {
            ViewGroup group = (ViewGroup)view;
            for (int idx = 0; idx < group.getChildCount(); idx++) {
                enableDisableView(group.getChildAt(idx), enable);
            }
        }
    }

    private void showHideKeyboard(View view, boolean show) {
        if (show) {
            showKeyboard(view);
        }
        else {
            hideKeyboard(view);
        }
        // Applies the keyboard request to the view itself, then to every descendant.
        if ((view instanceof ViewGroup)) {
            ViewGroup group = (ViewGroup)view;
            for (int idx = 0; idx < group.getChildCount(); idx++) {
                showHideKeyboard(group.getChildAt(idx), show);
            }
        }
    }

    private void updateContactName() {
        // Acts only while the contact form and first name row are visible, and also the last name
        // row unless IsBackendSB360 is true. The contact name then becomes the first and last name
        // joined by a space and trimmed; for example, Ann with an empty last name gives Ann.
        if ((ll_contact_form.getVisibility() == View.VISIBLE)
                && (ll_first_name.getVisibility() == View.VISIBLE)
                && ((GC.IsBackendSB360()) || (ll_last_name.getVisibility() == View.VISIBLE))) {
            et_contact_name.setText((et_first_name.getText().toString().trim() + " " + et_last_name.getText().toString().trim()).trim());
        }
    }

    TextView tv_first_name;
    /**
     * Cleared when an existing contact is loaded and set again by clearContact; onSelected applies
     * the contact limit only while it is true.
     */
    boolean _isNewContact;
    /**
     * Copy of the records last passed to setList; refreshList turns it into display rows.
     */
    private Vector theList;

    @SuppressWarnings("unchecked")
    private void refreshList() {
        thelistData.clear();
        _hideAction = false;

        // For a national account customer of the current job, address lists hide the New Address
        // action; a failed lookup leaves the action shown.
        if ((currentType == 2) && (GC.IsBackendSB360())) {
            try {
                if (AppGlobal.getInstance().GC.IsBackendSB360()) {
                    CeoCustomer mCeoCustomer = AppGlobal.getInstance().GC.getDBHelper().dbService().getEntityDB(CeoCustomer.getSelectSql(GC.tempCreatedJob.getCustomerID()), CeoCustomer.class);
                    if ((mCeoCustomer != null) && (mCeoCustomer.isNationalAccount()))
                        _hideAction = true;
                }
            }
            catch (Exception ex) {}
        }
        ll_list_form.setVisibility(View.VISIBLE);
        sv_edit_form.setVisibility(View.GONE);
        if (!GC.TM()) {
            bt_clc_action.setVisibility(!_hideAction && canShowActionButton() ? View.VISIBLE : View.GONE);
        } else if (!_hideAction) {
            AppGlobal.getInstance().showDetailBarAction("FragmentJobCustomerList.refreshList");
        } else {
            AppGlobal.getInstance().hideDetailBarAction("FragmentJobCustomerList.refreshList");
        }

        if (!GC.TM()) {
            bt_clc_cancel.setVisibility(View.VISIBLE);
        }
        bt_clc_cancel.setText("Close");
        if (GC.TM()) {
            AppGlobal.getInstance().setBackToSomeDetailViewTitle(bt_clc_cancel.getText().toString());
        }
        // Title, button label and search box depend on the record kind, and address and contact
        // lists also hide the keyboards.
        if (currentType == 1) {
            l_search_box.setVisibility(View.VISIBLE);
            l_search_box_replacement.setVisibility(View.GONE);
            tv_title.setText("Customer Search");

            bt_clc_action.setText("New Customer");

            if (GC.TM()) {
                AppGlobal.getInstance().setDetailBarActionTitle(bt_clc_action.getText().toString());
            }
        }
        if (currentType == 2) {
            l_search_box.setVisibility(View.GONE);
            l_search_box_replacement.setVisibility(View.VISIBLE);
            tv_title.setText("Select Customer Address");
            bt_clc_action.setText("New Address");

            if (GC.TM()) {
                AppGlobal.getInstance().setDetailBarActionTitle(bt_clc_action.getText().toString());
            }

            showHideKeyboard(ll_list_form, false);
            showHideKeyboard(sv_edit_form, false);
        }
        if (currentType == 3) {
            l_search_box.setVisibility(View.GONE);
            l_search_box_replacement.setVisibility(View.GONE);
            tv_title.setText("Select Contact");
            bt_clc_action.setText("New Contact");

            if (GC.TM()) {
                AppGlobal.getInstance().setDetailBarActionTitle(bt_clc_action.getText().toString());
            }

            showHideKeyboard(ll_list_form, false);
            showHideKeyboard(sv_edit_form, false);
        }
        // The filter field follows the search box visibility, so it is visible and focused only
        // for customer lists.
        etFilter.setVisibility(l_search_box.getVisibility());
        if (etFilter.getVisibility() == View.VISIBLE) {
            etFilter.requestFocus();
        }
        // compileGroups returns a copy of theList, with separator rows added for contacts.
        Vector data = compileGroups();

        for (int i = 0; i < data.size(); i++) {
            ViewListItem item = new ViewListItem();

            item.details = "";

            if (currentType == 1) {
                CeoCustomer cust = (CeoCustomer) data.get(i);
                item.cust = cust;
                item.ID = cust.getCustomerID();
                item.name = formatCustomer(cust);

                // Customer rows get a one-line summary of the customer's first search location as
                // their details.
                if (cust.firstSeachLocation != null)
                    item.details = formatLocation(cust.firstSeachLocation, false, true);
                item.type = 1;
            }

            if (currentType == 2) {
                CeoLocation loc = (CeoLocation) data.get(i);
                item.loc = loc;
                item.ID = loc.getLocationID();
                item.name = formatLocation(loc, true);
                item.type = 2;
            }

            if (currentType == 3) {
                CeoContact cont = (CeoContact) data.get(i);
                item.cont = cont;
                item.ID = cont.getContactID();
                item.name = formatContact(cont);
                item.type = 3;
            }

            thelistData.addElement(item);
        }
        // Must follow the rebuild, because the adapter reads thelistData directly.
        adapter.notifyDataSetChanged();
    }

    // For contacts, inserts a separator entry before each run of contacts sharing a location name.
    @SuppressWarnings("unchecked")
    private Vector compileGroups()
    {
        if (currentType != 3) {
            return (Vector)theList.clone();
        }
        Vector data = new Vector();
        // Location names in the order they first appear, each listed once.
        Vector aliases = new Vector();
        for (int i = 0; i < theList.size(); i++) {
            CeoContact cont = (CeoContact)theList.get(i);
            if (aliases.indexOf(cont.LocationName) == -1) {
                aliases.add(cont.LocationName);
            }
        }
        // Walks theList once. For each name a separator is added, then the consecutive contacts
        // with that name starting at idxEl; the first non-match ends the inner loop by pushing i
        // past theSize, and the next group starts where this one stopped. Example: contacts at A,
        // A, B give separator A, both A contacts, separator B, then the B contact.
        int idxEl = 0;
        int theSize = theList.size();
        int ii = 0;
        while (ii < aliases.size()) {
            // Separator rows are CeoContact objects marked _asSeparator, which the adapter and
            // both click listeners treat specially.
            CeoContact separatorCnt = new CeoContact(true);
            separatorCnt._asSeparator = true;
            separatorCnt.LocationName = ((String)aliases.elementAt(ii));
            data.add(separatorCnt);

            int stopEl = idxEl;
            for (int i = idxEl; i < theSize; i++)
            {
                CeoContact cont = (CeoContact)theList.get(i);
                if (StringUtilis.strEqual(cont.LocationName, separatorCnt.LocationName)) {
                    data.add(cont);
                    stopEl++;
                } else {
                    i = theSize + 1;
                }
            }
            idxEl = stopEl;
            ii++;
        }
        return data;
    }

    /**
     * Returns this fragment as the spinner user passed to every SpinnerSelector; inside anonymous
     * classes, this would refer to the inner object instead.
     */
    public SpinnerSelector.ISpinnerUser thiss() {
        return this;
    }
}
