/*
 * A form for creating or editing a customer location: it fills address, zone, map code, access
 * code, tax and company branch fields, then turns the edited values back into a CeoLocation.
 * onCreate reads the fragment arguments and saved state into flags. onCreateView and onViewCreated
 * use those flags to hide optional sections, fill the widgets from the stored location (or a
 * prefilled name) and wire the zip code lookup. getLocation then reads the same widgets under the
 * same flag and backend checks, so the conditions in onViewCreated and getLocation must be kept in
 * step. A zip code lookup can pick a suggested tax code, and the registered listener is told about
 * it.
 */
package com.bradetia.sb.ui.fragment;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.bradetia.IServiceBridge.data.entity.CeoCustomer;
import com.bradetia.IServiceBridge.data.entity.CeoLocation;
import com.bradetia.IServiceBridge.data.entity.CompanyBranch;
import com.bradetia.IServiceBridge.data.entity.TaxCode;
import com.bradetia.IServiceBridge.data.entity.ZipCodeZone;
import com.bradetia.IServiceBridge.data.entity.Zone;
import com.bradetia.IServiceBridge.data.object.ZipCodeZoneWSParam;
import com.bradetia.IServiceBridge.utils.DateUtils;
import com.bradetia.ServiceBridge.R;
import com.bradetia.ServiceBridge.client.AppGlobal;
import com.bradetia.ServiceBridge.client.service.AndroidWebService;
import com.bradetia.ServiceBridge.devicesetting.DeviceSettingService;
import com.bradetia.ServiceBridge.jobpartpricinggroup.JobPartPricingGroupService;
import com.bradetia.core.applciation.CoreApplication;
import com.bradetia.core.applciation.ServiceRequestResult;
import com.bradetia.sb.helpers.StringHelper;
import com.bradetia.sb.helpers.WidgetHelper;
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

public class CustomerLocationEditFragment extends StateFragment {
    /**
     * Carries a message that tells the user why getLocation rejected the form, such as a missing
     * address name or no address line at all.
     */
    public class CustomerLocationEditException extends Exception {
        private static final long serialVersionUID = -1158831264067598904L;

        public CustomerLocationEditException(String message) {
            super(message);
        }
    }

    /**
     * Key under which onSaveInstanceState stores _enableSB360Tax, so a value changed through
     * enableSB360Tax survives when the fragment is recreated.
     */
    private static final String KEY_ENABLE_SB360_TAX = CustomerLocationEditFragment.class.getCanonicalName() + ".KEY_ENABLE_SB360_TAX";

    /**
     * Argument keys are prefixed with the class's canonical name so they cannot clash with keys
     * other fragments put in the same Bundle.
     */
    public static final String ARG_KEY_CUSTOMER_LOCATION_ENTITY_ID = CustomerLocationEditFragment.class.getCanonicalName() + ".ARG_KEY_CUSTOMER_LOCATION_ENTITY_ID";
    public static final String ARG_KEY_ZONES_ENABLED = CustomerLocationEditFragment.class.getCanonicalName() + ".ARG_KEY_ZONES_ENABLED";
    public static final String ARG_KEY_MAP_CODE_ENABLED = CustomerLocationEditFragment.class.getCanonicalName() + ".ARG_KEY_MAP_CODE_ENABLED";
    public static final String ARG_KEY_ACCESS_CODE_ENABLED = CustomerLocationEditFragment.class.getCanonicalName() + ".ARG_KEY_ACCESS_CODE_ENABLED";
    public static final String ARG_KEY_ENABLE_SB360_TAX = CustomerLocationEditFragment.class.getCanonicalName() + ".ARG_KEY_ENABLE_SB360_TAX";
    public static final String ARG_KEY_PREFILL_NAME = CustomerLocationEditFragment.class.getCanonicalName() + ".ARG_KEY_PREFILL_NAME";
    public static final String ARG_KEY_DEFAULT_SB360_TAX_ID = CustomerLocationEditFragment.class.getCanonicalName() + ".ARG_KEY_DEFAULT_SB360_TAX_ID";
    public static final String ARG_KEY_FORCE_HIDE_PRICE_GROUP = CustomerLocationEditFragment.class.getCanonicalName() + ".ARG_KEY_FORCE_HIDE_PRICE_GROUP";

    /**
     * When the id is null the form creates a new location; otherwise it edits the stored location
     * with this entity id.
     */
    private Long _locationEntityId = null;
    private boolean _zonesEnabled = false;
    private boolean _mapCodeEnabled = false;
    private boolean _accessCodeEnabled = false;
    private boolean _enableSB360Tax = false;
    private Long _sb360TaxId = null;
    private String _prefillName = null;
    /**
     * Maps a view id to the SBSpinner wrapping that Spinner. Only the company branch spinner is
     * put here, so the zip watcher and getLocation can reach it later.
     */
    private Map<Integer, SBSpinner> _viewIdSBSpinnerMap = new HashMap<>();
    /**
     * Starts true and is cleared only when the device setting service reports tax model type 1.
     * While false, the SB360 tax section stays hidden and its value is neither suggested nor
     * saved.
     */
    private boolean _taxEnabled = true;
    private boolean _forceHidePriceGroup;
    private CustomerLocationEditFragmentListener _listener;

    /**
     * Counts online zip lookups still in flight. Each lookup adds one and takes one away when it
     * finishes, so the count shows when the newest request has completed.
     */
    private AtomicInteger _showCount = new AtomicInteger();

    /**
     * Lets the host react when a zip code match suggests a tax code for the location.
     */
    public interface CustomerLocationEditFragmentListener {
        void onSuggestedTaxChanged(long taxCodeId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing Bundle or missing keys leave the field defaults in place: no entity id (create
        // mode), every optional section off and no prefill name or default tax id.
        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey(ARG_KEY_CUSTOMER_LOCATION_ENTITY_ID)) {
                _locationEntityId = args.getLong(ARG_KEY_CUSTOMER_LOCATION_ENTITY_ID);
            }
            _zonesEnabled = args.getBoolean(ARG_KEY_ZONES_ENABLED, false);
            _mapCodeEnabled = args.getBoolean(ARG_KEY_MAP_CODE_ENABLED, false);
            _accessCodeEnabled = args.getBoolean(ARG_KEY_ACCESS_CODE_ENABLED, false);
            _enableSB360Tax = args.getBoolean(ARG_KEY_ENABLE_SB360_TAX, false);
            if (args.containsKey(ARG_KEY_PREFILL_NAME)) {
                _prefillName = args.getString(ARG_KEY_PREFILL_NAME);
            }
            if (args.containsKey(ARG_KEY_DEFAULT_SB360_TAX_ID)) {
                _sb360TaxId = args.getLong(ARG_KEY_DEFAULT_SB360_TAX_ID);
            }
            _forceHidePriceGroup = args.getBoolean(ARG_KEY_FORCE_HIDE_PRICE_GROUP);
        }
        // A saved value overrides the argument, because enableSB360Tax may have changed the flag
        // after the fragment was first created.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(KEY_ENABLE_SB360_TAX)) {
                _enableSB360Tax = savedInstanceState.getBoolean(KEY_ENABLE_SB360_TAX);
            }
        }

        // The result arrives through a callback, so _taxEnabled is updated whenever the service
        // becomes ready rather than at this exact point.
        CoreApplication.get().requestService(DeviceSettingService.class, new ServiceRequestResult<DeviceSettingService>() {
            @Override
            public void onServiceReady(DeviceSettingService service) {
                if (service.getTaxModelType() == 1) {
                    _taxEnabled = false;
                }
            }
        });
    }

    /**
     * Sections whose flags are off are set to GONE here, before onViewCreated fills the remaining
     * widgets.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentLayout = inflater.inflate(R.layout.fragment_customer_location_edit, container, false);

        if (!_zonesEnabled) {
            fragmentLayout.findViewById(R.id.customer_location_edit_fragment_zone_layout).setVisibility(View.GONE);
        }
        if (!_mapCodeEnabled) {
            fragmentLayout.findViewById(R.id.customer_location_edit_fragment_map_code_layout).setVisibility(View.GONE);
        }
        if (!_accessCodeEnabled) {
            fragmentLayout.findViewById(R.id.customer_location_edit_fragment_access_code_layout).setVisibility(View.GONE);
        }
        return fragmentLayout;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final EditText _stateEdit = (EditText) getView().findViewById(R.id.customer_location_edit_fragment_state_edit);
        final TextView _cityEdit = (TextView) getView().findViewById(R.id.customer_location_edit_fragment_city_edit);
        final EditText zipEdit = (EditText) view.findViewById(R.id.customer_location_edit_fragment_zip_edit);

        CeoLocation location = null;
        // Edit mode loads the location and its customer from the database. For a national account
        // customer every address field is filled but disabled, so the stored address cannot be
        // changed here.
        if (_locationEntityId != null) {
            location = AppGlobal.getInstance().GC.getDBHelper().dbService().getEntityDB(CeoLocation.getSelectByEntityId(_locationEntityId), CeoLocation.class);
            CeoCustomer customer = GC.getDBHelper().dbService().getEntityDB(CeoCustomer.getSelectSql(location.getCustomerID()), CeoCustomer.class);
            ((EditText) getView().findViewById(R.id.customer_location_edit_fragment_address_name_edit)).setText(location.getLocationName());
            ((EditText) getView().findViewById(R.id.customer_location_edit_fragment_address_name_edit)).setEnabled(!customer.isNationalAccount());
            ((TextView) getView().findViewById(R.id.customer_location_edit_fragment_address1_edit)).setText(location.getAddress1());
            ((TextView) getView().findViewById(R.id.customer_location_edit_fragment_address1_edit)).setEnabled(!customer.isNationalAccount());
            ((TextView) getView().findViewById(R.id.customer_location_edit_fragment_address2_edit)).setText(location.getAddress2());
            ((TextView) getView().findViewById(R.id.customer_location_edit_fragment_address2_edit)).setEnabled(!customer.isNationalAccount());
            ((TextView) getView().findViewById(R.id.customer_location_edit_fragment_address3_edit)).setText(location.getAddress3());
            ((TextView) getView().findViewById(R.id.customer_location_edit_fragment_address3_edit)).setEnabled(!customer.isNationalAccount());
            _cityEdit.setText(location.getCity());
            _cityEdit.setEnabled(!customer.isNationalAccount());
            _stateEdit.setText(location.getStateOrProvince());
            _stateEdit.setEnabled(!customer.isNationalAccount());
            zipEdit.setText(location.getPostalCode());
            zipEdit.setEnabled(!customer.isNationalAccount());
        } else {
            // In create mode the only field filled in advance is the address name, and only when a
            // prefill name was passed in.
            if (_prefillName != null) {
                ((EditText) getView().findViewById(R.id.customer_location_edit_fragment_address_name_edit)).setText(_prefillName);
            }
        }
        // Default locale strings such as "en_US" are lowercased before comparing. Any locale other
        // than the two listed, for example "fr_FR", falls into the last branch.
        String locale = Locale.getDefault().toString().toLowerCase();
        if (locale.equals("en_us")) {
            ZipTextImputHelper.applyInput(zipEdit, (byte) 0, GC);
        } else if (locale.equals("en_au")) {
            ZipTextImputHelper.applyInput(zipEdit, (byte) 1, GC);
        } else {
            ZipTextImputHelper.applyInput(zipEdit, (byte) 2, GC);
        }
        // Zones come from the local database. A failed query or adapter setup is printed and
        // skipped, which leaves the zone spinner without an adapter.
        if (_zonesEnabled) {
            try {
                Vector<Zone> zones = AppGlobal.getInstance().GC.getDBHelper().dbService().getEnitiesDB(Zone.getZoneListSQL(), Zone.class, null);

                // The adapter supplies each zone's id and name. getLocation later reads the chosen
                // zone back through the spinner's selected item id.
                SBSpinnerAdapterWithNone adapter = new SBSpinnerAdapterWithNone(getActivity().getLayoutInflater()) {
                    @Override
                    public long getIdForItem(Object item) {
                        Zone zone = (Zone) item;
                        return zone.getZoneID();
                    }

                    @Override
                    public String getNonEmptyItemTitle(Object item) {
                        Zone zone = (Zone) item;
                        return zone.getZoneName();
                    }
                };
                adapter.setData(zones);
                Spinner zoneSpinner = (Spinner) view.findViewById(R.id.customer_location_edit_fragment_zone_spinner);
                zoneSpinner.setAdapter(adapter);
                // Edit mode preselects the stored zone; location is non-null here because it was
                // loaded in the block above.
                if (_locationEntityId != null) {
                    WidgetHelper.selectSpinnerItemById(zoneSpinner, location.getZoneId());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (_mapCodeEnabled && location != null) {
            ((TextView) getView().findViewById(R.id.customer_location_edit_fragment_map_code_edit)).setText(location.getMapCode());
        }
        if (_accessCodeEnabled && location != null) {
            ((TextView) getView().findViewById(R.id.customer_location_edit_fragment_access_code_edit)).setText(location.getAccess());
        }
        // The three typed tax spinners are shown only when IsBackendServiceCEO() holds and at
        // least one tax type is enabled; otherwise the whole tax block is hidden. Each enabled
        // type gets its own adapter filtered from one shared query.
        if (GC.IsBackendServiceCEO() &&
                (AppGlobal.getInstance().GC.TaxType1Enabled()
                        || AppGlobal.getInstance().GC.TaxType2Enabled()
                        || AppGlobal.getInstance().GC.TaxType3Enabled())) {
            // Starts as an empty vector so that a failed query still leaves something to filter,
            // and the spinners are built from no codes at all.
            Vector<TaxCode> taxCodes = new Vector<>();
            try {
                taxCodes = AppGlobal.getInstance().GC.getDBHelper().dbService().getEnitiesDB(TaxCode.getSelectSQL(), TaxCode.class, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (!AppGlobal.getInstance().GC.TaxType1Enabled()) {
                view.findViewById(R.id.customer_location_edit_fragment_tax1_layout).setVisibility(View.GONE);
            } else {
                ((TextView) getView().findViewById(R.id.customer_location_edit_fragment_tax1_label)).setText(AppGlobal.getInstance().GC.TaxType1Name() + ":");
                Spinner spinner = (Spinner) view.findViewById(R.id.customer_location_edit_fragment_tax1_spinner);
                spinner.setAdapter(getTaxAdapter(1, taxCodes));
                if (location != null) {
                    WidgetHelper.selectSpinnerItemById(spinner, location.getTaxCodeId1());
                }
            }
            if (!AppGlobal.getInstance().GC.TaxType2Enabled()) {
                view.findViewById(R.id.customer_location_edit_fragment_tax2_layout).setVisibility(View.GONE);
            } else {
                ((TextView) getView().findViewById(R.id.customer_location_edit_fragment_tax2_label)).setText(AppGlobal.getInstance().GC.TaxType2Name() + ":");
                Spinner spinner = (Spinner) view.findViewById(R.id.customer_location_edit_fragment_tax2_spinner);
                spinner.setAdapter(getTaxAdapter(2, taxCodes));
                if (location != null) {
                    WidgetHelper.selectSpinnerItemById(spinner, location.getTaxCodeId2());
                }
            }
            if (!AppGlobal.getInstance().GC.TaxType3Enabled()) {
                view.findViewById(R.id.customer_location_edit_fragment_tax3_layout).setVisibility(View.GONE);
            } else {
                ((TextView) getView().findViewById(R.id.customer_location_edit_fragment_tax3_label)).setText(AppGlobal.getInstance().GC.TaxType3Name() + ":");
                Spinner spinner = (Spinner) view.findViewById(R.id.customer_location_edit_fragment_tax3_spinner);
                spinner.setAdapter(getTaxAdapter(3, taxCodes));
                if (location != null) {
                    WidgetHelper.selectSpinnerItemById(spinner, location.getTaxCodeId3());
                }
            }
        } else {
            view.findViewById(R.id.customer_location_edit_fragment_tax_layout).setVisibility(View.GONE);
        }
        // The SB360 tax spinner is always filled from the cached tax codes, even while its layout
        // stays hidden. Inactive codes are marked hidden rather than dropped, so a location that
        // still points at one can keep it selected.
        List<SBSpinnerItem> sb360TaxSpinnerItems = new ArrayList<>();

        for (TaxCode taxCode : (Vector<TaxCode>) GC.get_TaxCodeCash()) {
            SBSpinnerItem spinnerItem = new SBSpinnerItem();
            spinnerItem._id = taxCode.getTaxCodeId();
            spinnerItem._title = taxCode.getTaxCodeName() + " - " + StringHelper.formatReal(taxCode.getTaxRate()) + "%";
            spinnerItem._isHidden = !taxCode.isActive();
            sb360TaxSpinnerItems.add(spinnerItem);
        }

        Spinner sb360TaxSpinnerView = (Spinner) view.findViewById(R.id.customer_location_edit_fragment_sb360_tax_spinner);
        SBSpinner sb360TaxSpinner = new SBSpinner(sb360TaxSpinnerView,
                getActivity().getLayoutInflater(),
                true);
        // The zip watcher below uses this final reference to set the suggested tax.
        final SBSpinner finalSb360TaxSpinner = sb360TaxSpinner;
        sb360TaxSpinner.setItems(sb360TaxSpinnerItems);
        // The SB360 tax shares the first tax slot: an existing location shows its TaxCodeId1,
        // which is the same slot getLocation writes back. A new location falls back to the default
        // tax id argument, if one was given.
        if (location != null) {
            sb360TaxSpinner.setSelectedItem(location.getTaxCodeId1());
        } else {
            if (_sb360TaxId != null) {
                sb360TaxSpinner.setSelectedItem(_sb360TaxId);
            }
        }
        // The layout is shown only when both flags hold. enableSB360Tax can toggle it later.
        if (_enableSB360Tax && _taxEnabled) {
            view.findViewById(R.id.customer_location_edit_fragment_sb360_tax_layout).setVisibility(View.VISIBLE);
        }


        // The branch picker appears only on the SB360 backend and only when branches exist.
        // getLocation checks the same condition before reading the spinner from
        // _viewIdSBSpinnerMap.
        if (GC.IsBackendSB360() && GC.getCompanyBranches().size() > 0) {
            view.findViewById(R.id.customer_location_edit_fragment_company_branch_layout).setVisibility(View.VISIBLE);
            Spinner spinnerView = (Spinner) view.findViewById(R.id.customer_location_edit_fragment_company_branch_spinner);
            SBSpinner sbView = new SBSpinner(spinnerView,
                    getActivity().getLayoutInflater(),
                    false);
            List<SBSpinnerItem> zipCodeZoneSpinnerItems = new ArrayList<>();
            for (CompanyBranch companyBranch : (Vector<CompanyBranch>) GC.getCompanyBranches()) {
                SBSpinnerItem spinnerItem = new SBSpinnerItem();
                spinnerItem._id = companyBranch.getId();
                spinnerItem._title = companyBranch.getName();
                zipCodeZoneSpinnerItems.add(spinnerItem);
            }
            sbView.setItems(zipCodeZoneSpinnerItems);
            if (location != null) {
                sbView.setSelectedItem(location.getCompanyBranchId());
            }
            // Registering the spinner here is what lets the zip watcher set the suggested branch
            // and lets getLocation read the chosen branch id.
            _viewIdSBSpinnerMap.put(R.id.customer_location_edit_fragment_company_branch_spinner, sbView);
        }

        // Zip suggestions look in the local ZipCodeZone table first. A match fills state and city,
        // and through its zone also the branch and the SB360 tax. With no match and a network
        // connection, a web request fills only state and city.
        if (GC.IsBackendSB360() && GC.isZipCodeSuggestEnabled()) {
            zipEdit.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @SuppressLint("StaticFieldLeak")
                @Override
                public void afterTextChanged(final Editable s) {
                    // Lookups start at four characters: "1234" triggers one but "123" does not.
                    // Edits made while the fragment is not resumed are ignored.
                    if (isResumed() && s.length() > 3) {
                        try {
                            ZipCodeZone zipCodeZone = GC.getDBHelper().dbService().getEntityDB(ZipCodeZone.getByZipCodeSQL(s.toString()), ZipCodeZone.class);
                            if (zipCodeZone != null) {
                                _stateEdit.setText(zipCodeZone.getStateCode());
                                _cityEdit.setText(zipCodeZone.getCityName());
                                Zone zone = GC.getDBHelper().dbService().getEntityDB(Zone.getZoneByIdSQL(zipCodeZone.getZoneID()), Zone.class);
                                if (zone != null) {
                                    SBSpinner sbSpinner = _viewIdSBSpinnerMap.get(R.id.customer_location_edit_fragment_company_branch_spinner);
                                    if (sbSpinner != null) {
                                        sbSpinner.setSelectedItem(zone.getCompanyBranchId());
                                    }
                                    // The suggested tax is applied and reported only when the
                                    // SB360 tax section is active, matching the condition under
                                    // which getLocation saves it.
                                    if (_enableSB360Tax && _taxEnabled) {
                                        finalSb360TaxSpinner.setSelectedItem(zone.getTaxCodeId());
                                        notifySuggestedTaxChanged(zone.getTaxCodeId());
                                    }
                                }
                            } else if (GC.isOnline()) {
                                // Both spinners are shown before the request is sent. Only the
                                // completion that brings the pending count back to zero hides them
                                // again.
                                final View cityProgress = view.findViewById(R.id.customer_location_edit_fragment_city_progress);
                                final View stateProgress = view.findViewById(R.id.customer_location_edit_fragment_state_progress);
                                cityProgress.setVisibility(View.VISIBLE);
                                stateProgress.setVisibility(View.VISIBLE);
                                // Example: typing "12345" and then "123456" quickly starts two
                                // tasks and raises the count to 2. The first to finish brings it
                                // to 1 and its result is dropped; the second brings it to 0 and
                                // its state and city are applied.
                                _showCount.addAndGet(1);
                                // The text is copied now because the Editable can change while the
                                // background request is running.
                                final String zipText = s.toString();
                                new AsyncTask<Object, Object, Object>() {

                                    // These values are written on the background thread and read
                                    // in onPostExecute; they stay null when the response has no
                                    // usable data.
                                    private String _stateCode;
                                    private String _cityName;
                                    @Override
                                    protected Object doInBackground(Object... params) {
                                        try {
                                            Request request = new Request.Builder()
                                                    .url(ZipCodeZoneWSParam.getRetrieveZipCodeParams(GC,zipText))
                                                    .build();
                                            // If the call fails, the "{}" default parses to an
                                            // empty object whose "Data" counts as null, so no
                                            // state or city is set.
                                            String responseString = "{}";
                                            try (Response response = AndroidWebService.HttpClient.newCall(request).execute()) {
                                                responseString = response.body().string();
                                            } catch (Exception ignored) {

                                            }
                                            JSONObject responseJsonObject = new JSONObject(responseString);
                                            if (!responseJsonObject.isNull("Data")) {
                                                JSONObject dataJSONObject = responseJsonObject.getJSONObject("Data");
                                                // The null fallback leaves a field unset when its
                                                // key is missing, and onPostExecute then keeps
                                                // whatever the user already has in that field.
                                                _stateCode = dataJSONObject.optString("StateCode", null);
                                                _cityName = dataJSONObject.optString("City", null);
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        return null;
                                    }

                                    @Override
                                    protected void onPostExecute(Object o) {
                                        super.onPostExecute(o);
                                        // Only the last pending lookup updates the fields and hides the progress
                                        if (_showCount.decrementAndGet() == 0) {
                                            if (_stateCode != null) {
                                                _stateEdit.setText(_stateCode);
                                            }
                                            if (_cityName != null) {
                                                _cityEdit.setText(_cityName);
                                            }
                                            cityProgress.setVisibility(View.GONE);
                                            stateProgress.setVisibility(View.GONE);
                                        }
                                    }
                                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Object) null);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
        if (!_forceHidePriceGroup) {
            CoreApplication.get().requestService(JobPartPricingGroupService.class);
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the SB360 tax flag is saved; the other flags are read again from the arguments when
        // the fragment is recreated.
        outState.putBoolean(KEY_ENABLE_SB360_TAX, _enableSB360Tax);
    }

    /**
     * Keeps only the codes whose tax type id equals type. For example, type 2 keeps only the
     * type-2 codes from the shared list. Each entry is titled "name - rate%", and the adapter's
     * none entry lets the user choose no code.
     */
    private SpinnerAdapter getTaxAdapter(int type, Vector<TaxCode> taxCodes) {
        final Vector<TaxCode> taxCodeList = new Vector<TaxCode>();
        for (TaxCode taxCode : taxCodes) {
            if (taxCode.getTaxTypeId() == type) {
                taxCodeList.add(taxCode);
            }
        }
        SBSpinnerAdapterWithNone adapter = new SBSpinnerAdapterWithNone(getActivity().getLayoutInflater()) {

            @Override
            public long getIdForItem(Object item) {
                TaxCode taxCode = (TaxCode) item;
                return taxCode.getTaxCodeId();
            }

            @Override
            public String getNonEmptyItemTitle(Object item) {
                TaxCode taxCode = (TaxCode) item;
                return taxCode.getTaxCodeName() + " - " + StringHelper.formatReal(taxCode.getTaxRate()) + "%";
            }
        };
        adapter.setData(taxCodeList);
        return adapter;
    }

    /**
     * Builds a CeoLocation from the current widgets and needs the view to exist. An existing
     * location is reloaded from the database and flagged as in edit mode, so fields not shown on
     * the form keep their stored values. Validation problems are thrown as
     * CustomerLocationEditException with a message the caller can show.
     */
    public CeoLocation getLocation() throws CustomerLocationEditException {
        CeoLocation location;
        if (_locationEntityId != null) {
            //Editing old
            location = GC.getDBHelper().dbService().getEntityDB(CeoLocation.getSelectByEntityId(_locationEntityId), CeoLocation.class);
            location.isInEditMode = true;
        } else {
            //Creating new
            location = new CeoLocation(true);
            // A new location gets a negative id taken from the current time. For example, a time
            // value of 1000 gives -1005.
            location.setLocationID(-DateUtils.getTimeAsInt() - 5);
        }

        String addressName = ((TextView) getView().findViewById(R.id.customer_location_edit_fragment_address_name_edit)).getText().toString();
        if (addressName.length() == 0) {
            throw new CustomerLocationEditException("Please enter address name");
        }
        location.setLocationName(addressName);
        String address1 = ((TextView) getView().findViewById(R.id.customer_location_edit_fragment_address1_edit)).getText().toString();
        String address2 = ((TextView) getView().findViewById(R.id.customer_location_edit_fragment_address2_edit)).getText().toString();
        String address3 = ((TextView) getView().findViewById(R.id.customer_location_edit_fragment_address3_edit)).getText().toString();
        // At least one address line is needed; filling only address2 is enough to pass.
        if (address1.length() == 0 && address2.length() == 0 && address3.length() == 0) {
            throw new CustomerLocationEditException("Please enter at least one of the address fields");
        }
        location.setAddress1(address1);
        location.setAddress2(address2);
        location.setAddress3(address3);

        location.setCity(((TextView) getView().findViewById(R.id.customer_location_edit_fragment_city_edit)).getText().toString());
        location.setStateOrProvince(((TextView) getView().findViewById(R.id.customer_location_edit_fragment_state_edit)).getText().toString());
        location.setPostalCode(((TextView) getView().findViewById(R.id.customer_location_edit_fragment_zip_edit)).getText().toString());
        if (_zonesEnabled) {
            Spinner zoneSpinner = (Spinner) getView().findViewById(R.id.customer_location_edit_fragment_zone_spinner);
            long zoneId = zoneSpinner.getSelectedItemId();
            location.setZoneId(zoneId);
        }
        if (_mapCodeEnabled) {
            location.setMapCode(((TextView) getView().findViewById(R.id.customer_location_edit_fragment_map_code_edit)).getText().toString());
        }
        if (_accessCodeEnabled) {
            location.setAccess(((TextView) getView().findViewById(R.id.customer_location_edit_fragment_access_code_edit)).getText().toString());
        }
        // On SB360 the single tax is written to slot 1 only while the SB360 section is active;
        // otherwise the tax fields keep their loaded or default values. Other backends write each
        // enabled typed tax slot from its own spinner.
        if (GC.IsBackendSB360()) {
            if (_enableSB360Tax && _taxEnabled) {
                long taxCodeId = ((Spinner) getView().findViewById(R.id.customer_location_edit_fragment_sb360_tax_spinner)).getSelectedItemId();
                TaxCode taxCode = null;
                // The selected id is matched against the cached tax codes. If no code matches, the
                // location is saved with tax code 0 and rate 0.0.
                for (TaxCode possibleTaxCode : (Vector<TaxCode>) GC.get_TaxCodeCash()) {
                    if(possibleTaxCode.getTaxCodeId() == taxCodeId) {
                        taxCode = possibleTaxCode;
                        break;
                    }
                }

                if (taxCode != null) {
                    location.setTaxCodeId1(taxCode.getTaxCodeId());
                    location.setTaxRate1(taxCode.getTaxRate());
                } else {
                    location.setTaxCodeId1(0L);
                    location.setTaxRate1(0.0);
                }
            }
        } else {
            if (GC.TaxType1Enabled()) {
                Object taxCodeObj = ((Spinner) getView().findViewById(R.id.customer_location_edit_fragment_tax1_spinner)).getSelectedItem();
                // The adapter's NONE entry means no code was chosen, which is saved as tax code 0
                // and rate 0.0 for that slot.
                if (taxCodeObj != SBSpinnerAdapterWithNone.NONE) {
                    TaxCode code = (TaxCode) taxCodeObj;
                    location.setTaxCodeId1(code.getTaxCodeId());
                    location.setTaxRate1(code.getTaxRate());
                } else {
                    location.setTaxCodeId1(0L);
                    location.setTaxRate1(0.0);
                }
            }
            if (GC.TaxType2Enabled()) {
                Object taxCodeObj = ((Spinner) getView().findViewById(R.id.customer_location_edit_fragment_tax2_spinner)).getSelectedItem();
                if (taxCodeObj != SBSpinnerAdapterWithNone.NONE) {
                    TaxCode code = (TaxCode) taxCodeObj;
                    location.setTaxCodeId2(code.getTaxCodeId());
                    location.setTaxRate2(code.getTaxRate());
                } else {
                    location.setTaxCodeId2(0L);
                    location.setTaxRate2(0.0);
                }
            }
            if (GC.TaxType3Enabled()) {
                Object taxCodeObj = ((Spinner) getView().findViewById(R.id.customer_location_edit_fragment_tax3_spinner)).getSelectedItem();
                if (taxCodeObj != SBSpinnerAdapterWithNone.NONE) {
                    TaxCode code = (TaxCode) taxCodeObj;
                    location.setTaxCodeId3(code.getTaxCodeId());
                    location.setTaxRate3(code.getTaxRate());
                } else {
                    location.setTaxCodeId3(0L);
                    location.setTaxRate3(0.0);
                }
            }
        }
        // This repeats the condition used when the branch spinner was created, so the map holds
        // the spinner whenever this branch runs.
        if (GC.IsBackendSB360() && GC.getCompanyBranches().size() > 0) {
            location.setCompanyBranchId(_viewIdSBSpinnerMap.get(R.id.customer_location_edit_fragment_company_branch_spinner).getSelectedItemId());
        }
        if (!_forceHidePriceGroup) {
            CoreApplication.get().requestService(JobPartPricingGroupService.class);
        }

        return location;
    }


    @Override
    public Bundle getBackendOptions(Backend backend) {
        // Only the CEO backend turns on the zone, map code and access code sections. Every other
        // backend gets the base options unchanged.
        Bundle args = super.getBackendOptions(backend);
        switch (backend) {
            case CEO: {
                args.putBoolean(ARG_KEY_ZONES_ENABLED, true);
                args.putBoolean(ARG_KEY_MAP_CODE_ENABLED, true);
                args.putBoolean(ARG_KEY_ACCESS_CODE_ENABLED, true);
            }
        }
        return args;
    }

    /**
     * The flag is always updated, and onSaveInstanceState saves it. The layout only changes when
     * tax is enabled and the view exists; otherwise onViewCreated applies the flag the next time
     * the view is built.
     */
    public void enableSB360Tax(boolean enable) {
        _enableSB360Tax = enable;
        if (_taxEnabled && getView() != null) {
            getView().findViewById(R.id.customer_location_edit_fragment_sb360_tax_layout).setVisibility(enable ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Selects the given tax code in the SB360 spinner. If the view does not exist yet the call has
     * no effect, and nothing is kept for later.
     */
    public void setSB360TaxId(long taxId) {
        if (_taxEnabled && getView() != null) {
            WidgetHelper.selectSpinnerItemById((Spinner) getView().findViewById(R.id.customer_location_edit_fragment_sb360_tax_spinner), taxId);
        }
    }

    @Override
    public boolean isScrollable() {
        return false;
    }

    public void setListener(CustomerLocationEditFragmentListener listener) {
        _listener = listener;
    }

    /**
     * Called from the zip watcher when a zone supplies a tax code; nothing happens if no listener
     * has been set.
     */
    private void notifySuggestedTaxChanged(long taxCodeId) {
        if (_listener != null) {
            _listener.onSuggestedTaxChanged(taxCodeId);
        }
    }
}
