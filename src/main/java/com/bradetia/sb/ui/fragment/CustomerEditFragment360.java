/*
 * Edits a customer in a layout that adds display name, company name, category, optional tax,
 * marketing campaign and price group fields on top of CustomerEditFragment. onCreateView builds
 * the tax and campaign spinners, plus price groups when that flag is set, and registers each
 * SBSpinner in a map keyed by its view id. onViewCreated then loads categories, fillCustomer
 * copies a customer into the widgets, and getEditedCustomer validates the widgets and copies them
 * back. Changes to the taxable box and to the default tax selection go to an optional listener,
 * and changeDefaultTax lets the host push a tax id back in. The two flags fixed in onCreate decide
 * which map entries exist.
 */
package com.bradetia.sb.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

import com.bradetia.IServiceBridge.data.entity.CeoCustomer;
import com.bradetia.IServiceBridge.data.entity.CustomerSubType;
import com.bradetia.IServiceBridge.data.entity.JobPartPriceGroup;
import com.bradetia.IServiceBridge.data.entity.MarketingCode;
import com.bradetia.IServiceBridge.data.entity.TaxCode;
import com.bradetia.ServiceBridge.R;
import com.bradetia.ServiceBridge.devicesetting.DeviceSettingService;
import com.bradetia.ServiceBridge.jobpartpricinggroup.JobPartPricingGroupService;
import com.bradetia.core.applciation.CoreApplication;
import com.bradetia.sb.helpers.StringHelper;
import com.bradetia.sb.helpers.WidgetHelper;
import com.bradetia.sb.ui.widget.SBSpinner.SBSpinner;
import com.bradetia.sb.ui.widget.SBSpinner.SBSpinnerItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class CustomerEditFragment360 extends CustomerEditFragment {

    /**
     * Callbacks for a host that tracks tax state; onTaxableChanged fires on every state change of
     * the checkbox, including changes made by fillCustomer and changeDefaultTax, not only on user
     * taps.
     */
    public interface CustomerEditFragment360Listener {
        void onTaxableChanged(boolean isTaxable);
        void onDefaultTaxChanged(long taxId);
    }

    private View _companyNameLayout;
    /**
     * Holds only the spinners actually built in onCreateView, so a lookup for the tax or price
     * group spinner returns null when its flag is false.
     */
    private Map<Integer, SBSpinner> _viewIdSBSpinnerMap = new HashMap<Integer, SBSpinner>();
    private CustomerEditFragment360Listener _listener = null;
    private boolean _taxEnabled = true;
    private boolean _isPriceGroupsEnabled;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Tax fields are built for any tax model type except 1; the value is read once per
        // fragment creation, so a settings change takes effect only when the fragment is created
        // again.
        _taxEnabled = (CoreApplication.get().requestService(DeviceSettingService.class).getTaxModelType() != 1);
        _isPriceGroupsEnabled = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_customer_edit_360, container, false);
        // Kept in a field because onTypeChanged toggles its visibility later without another view
        // lookup.
        _companyNameLayout = result.findViewById(R.id.customer_edit_360_fragment_company_layout);

        // init tax
        if (_taxEnabled) {
            // taxable
            View taxableLayout = result.findViewById(R.id.customer_edit_360_fragment_taxable_layout);
            final CheckBox taxableCheck = (CheckBox) result.findViewById(R.id.customer_edit_360_fragment_taxable_check);
            final View defaultTaxLayout = result.findViewById(R.id.customer_edit_360_fragment_default_tax_layout);
            // Checking shows the default tax row and unchecking hides it; the spinner keeps its
            // last selection either way, and the listener is notified in both cases.
            taxableCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                    defaultTaxLayout.setVisibility(checked ? View.VISIBLE : View.GONE);
                    notifyTaxableChanged(checked);
                }
            });
            // Makes the whole taxable row tappable by flipping the box, which in turn runs the
            // change listener above.
            taxableLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    taxableCheck.setChecked(!taxableCheck.isChecked());
                }
            });

            // default tax
            List<SBSpinnerItem> taxes = new ArrayList<SBSpinnerItem>();
            for (TaxCode taxCode : (Vector<TaxCode>) GC.get_TaxCodeCash()) {
                SBSpinnerItem taxSpinnerItem = new SBSpinnerItem();
                taxSpinnerItem._id = taxCode.getTaxCodeId();
                // For example, a code named Sales with rate 8 gets the title "Sales - " followed
                // by StringHelper.formatReal(8) and "%".
                taxSpinnerItem._title = taxCode.getTaxCodeName() + " - " + StringHelper.formatReal(taxCode.getTaxRate()) + "%";
                // Inactive codes stay in the list, flagged hidden, instead of being left out.
                taxSpinnerItem._isHidden = !taxCode.isActive();
                taxes.add(taxSpinnerItem);
            }
            SBSpinner taxesSpinner = new SBSpinner((Spinner)result.findViewById(R.id.customer_edit_360_fragment_default_tax_spinner), getActivity().getLayoutInflater(), true);
            taxesSpinner.setItems(taxes);
            AdapterView.OnItemSelectedListener onItemSelectedListener = new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // Forwards the row id l, not the position i; getEditedCustomer reads the same
                    // row id from this spinner as the default tax id.
                    notifyDefaultTaxIdChanged(l);
                }
                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            };
            taxesSpinner.setOnItemSelectedListener(onItemSelectedListener);
            _viewIdSBSpinnerMap.put(R.id.customer_edit_360_fragment_default_tax_spinner, taxesSpinner);
        } else {
            // With tax off, the whole tax section is hidden and no tax spinner is put into the
            // map.
            result.findViewById(R.id.customer_edit_360_fragment_tax_layout).setVisibility(View.GONE);
        }

        // init marketing campaigns combobox
        List<SBSpinnerItem> marketingCampaigns = new ArrayList<SBSpinnerItem>();
        for (MarketingCode marketingCode : (Vector<MarketingCode>) GC.get_MarketingCodeCash()) {
            SBSpinnerItem marketingCampaignSpinnerItem = new SBSpinnerItem();
            marketingCampaignSpinnerItem._id = marketingCode.getMarketingCodeId();
            marketingCampaignSpinnerItem._title = marketingCode.getDescription();
            marketingCampaignSpinnerItem._isHidden = !marketingCode.isAvailable();
            marketingCampaigns.add(marketingCampaignSpinnerItem);
        }
        // The last argument is true unless a marketing campaign is required, while the tax and
        // price group spinners always pass true.
        SBSpinner marketingCampaignsSpinner = new SBSpinner((Spinner)result.findViewById(R.id.customer_edit_360_fragment_marketing_campaign_spinner), getActivity().getLayoutInflater(), !GC.isMarketingCampaignRequired());
        marketingCampaignsSpinner.setItems(marketingCampaigns);
        _viewIdSBSpinnerMap.put(R.id.customer_edit_360_fragment_marketing_campaign_spinner, marketingCampaignsSpinner);

        // init price groups
        if (_isPriceGroupsEnabled) {
            result.findViewById(R.id.customer_edit_360_fragment_price_group_layout).setVisibility(View.VISIBLE);
            List<JobPartPriceGroup> priceGroups = CoreApplication.get().requestService(JobPartPricingGroupService.class).getPriceGroups();
            List<SBSpinnerItem> priceGroupSpinnerItemEntities = new ArrayList<SBSpinnerItem>();
            for (JobPartPriceGroup priceGroup : priceGroups) {
                SBSpinnerItem priceGroupSpinnerItem = new SBSpinnerItem();
                priceGroupSpinnerItem._id = priceGroup.getId();
                priceGroupSpinnerItem._title = priceGroup.getName();
                priceGroupSpinnerItem._isHidden = !priceGroup.isActive();
                priceGroupSpinnerItemEntities.add(priceGroupSpinnerItem);
            }
            SBSpinner priceGroupsSpinner = new SBSpinner((Spinner)result.findViewById(R.id.customer_edit_360_fragment_price_group_spinner), getActivity().getLayoutInflater(), true);
            priceGroupsSpinner.setItems(priceGroupSpinnerItemEntities);
            _viewIdSBSpinnerMap.put(R.id.customer_edit_360_fragment_price_group_spinner, priceGroupsSpinner);
        }

        return result;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Categories are loaded before the base class handles the view, so the category spinner
        // already has its items when fillCustomer selects one by id.
        fillCategories(view);
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void fillCustomer(CeoCustomer customer) {
        super.fillCustomer(customer);
        View fragmentView = getView();
        View typeSpinner = fragmentView.findViewById(R.id.customer_edit_fragment_type_spinner);
        // National accounts lock the type, company name and display name fields; the values are
        // still filled in.
        typeSpinner.setEnabled(!customer.isNationalAccount());
        EditText companyNameEdit = (EditText)fragmentView.findViewById(R.id.customer_edit_360_fragment_company_name_edit);
        companyNameEdit.setText(customer.getCompanyName());
        companyNameEdit.setEnabled(!customer.isNationalAccount());
        EditText displayNameEdit = (EditText) fragmentView.findViewById(R.id.customer_edit_360_fragment_display_name_edit);
        // The display name is kept in the customer's first name field, both here and in
        // getEditedCustomer.
        displayNameEdit.setText(customer.getFirstName());
        displayNameEdit.setEnabled(!customer.isNationalAccount());
        Spinner categorySpinner = (Spinner)getView().findViewById(R.id.customer_edit_360_fragment_category_spinner);
        WidgetHelper.selectSpinnerItemById(categorySpinner, customer.getCustSubTypeID());
        // Tax widgets and their map entry exist only when tax is enabled, so both are touched only
        // under this flag.
        if (_taxEnabled) {
            ((CheckBox)getView().findViewById(R.id.customer_edit_360_fragment_taxable_check)).setChecked(customer.isTaxable());
            _viewIdSBSpinnerMap.get(R.id.customer_edit_360_fragment_default_tax_spinner).setSelectedItem(customer.getDefaultTaxId());
        }
        _viewIdSBSpinnerMap.get(R.id.customer_edit_360_fragment_marketing_campaign_spinner).setSelectedItem(customer.getMarketingCodeId());
        if (_isPriceGroupsEnabled) {
            _viewIdSBSpinnerMap.get(R.id.customer_edit_360_fragment_price_group_spinner).setSelectedItem(customer.getPriceGroupId());
        }
    }

    @Override
    public CeoCustomer getEditedCustomer() throws CustomerEditException {
        CeoCustomer result = super.getEditedCustomer();
        EditText displayNameEdit = (EditText) getView().findViewById(R.id.customer_edit_360_fragment_display_name_edit);
        String displayName = displayNameEdit.getText().toString().trim();
        // The text was trimmed above, so an input of only spaces counts as empty and is rejected.
        if (StringHelper.isEmptyOrWhiteSpace(displayName)) {
            throw new CustomerEditException("Please enter display name");
        } else {
            // The query is built from the trimmed name together with this customer's id, and any
            // count above zero rejects the edit before any field is written.
            if (GC.getDBHelper().dbService().getTableRecordCount(CeoCustomer.getCountByDisplayNameSQL(displayName, result.getCustomerID())) > 0) {
                throw new CustomerEditException("Duplicate display name");
            }
        }
        result.setFirstName(displayName);
        // Unlike the display name, the company name is stored exactly as typed, without trimming.
        result.setCompanyName(((EditText)getView().findViewById(R.id.customer_edit_360_fragment_company_name_edit)).getText().toString());
        result.setCustSubTypeID(((Spinner)getView().findViewById(R.id.customer_edit_360_fragment_category_spinner)).getSelectedItemId());
        if (_taxEnabled) {
            boolean isTaxable = ((CheckBox)getView().findViewById(R.id.customer_edit_360_fragment_taxable_check)).isChecked();
            result.setTaxable(isTaxable);
            // When the customer is not taxable, the default tax id is left as the base class
            // returned it rather than being cleared.
            if (isTaxable) {
                result.setDefaultTaxId(((Spinner)getView().findViewById(R.id.customer_edit_360_fragment_default_tax_spinner))
                        .getSelectedItemId());
            }
        }
        long marketingCampaignCodeId = ((Spinner)getView().findViewById(R.id.customer_edit_360_fragment_marketing_campaign_spinner)).getSelectedItemId();
        result.setMarketingCodeId(marketingCampaignCodeId);
        // Copies the matching campaign's description onto the customer; if no code has the
        // selected id, the marketing code text is left unchanged.
        for (MarketingCode marketingCode : (Vector<MarketingCode>) GC.get_MarketingCodeCash()) {
            if (marketingCode.getMarketingCodeId() == marketingCampaignCodeId) {
                result.setMarketingCode(marketingCode.getDescription());
                break;
            }
        }
        if (_isPriceGroupsEnabled) {
            result.setPriceGroupId(_viewIdSBSpinnerMap.get(R.id.customer_edit_360_fragment_price_group_spinner).getSelectedItemId());
        }
        return result;
    }

    private void fillCategories(View fragmentView) {
        Vector<CustomerSubType> vecCategory = new Vector<CustomerSubType>();
        // A failure here is only logged; the list then stays empty and the category row is hidden
        // below.
        try {
            vecCategory.addAll(GC.get_CustomerSubTypesCash());
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (vecCategory.size() > 0) {
            Spinner spinnerCategory = (Spinner) getView().findViewById(R.id.customer_edit_360_fragment_category_spinner);
            // Adapter rows use the sub type id as item id, which is what fillCustomer selects by
            // and getEditedCustomer reads back.
            SBSpinnerAdapterWithNone category_adapter = new SBSpinnerAdapterWithNone(getActivity().getLayoutInflater()) {
                @Override
                public long getIdForItem(Object obj) {
                    return ((CustomerSubType) obj).getCustSubTypeId();
                }

                @Override
                public String getNonEmptyItemTitle(Object obj) {
                    return ((CustomerSubType) obj).getCustSubTypeName();
                }
            };

            category_adapter.setData(vecCategory);
            spinnerCategory.setAdapter(category_adapter);
        } else {
            // not visible
            fragmentView.findViewById(R.id.customer_edit_360_fragment_category_layout).setVisibility(View.GONE);
        }
    }

    public void setListener(CustomerEditFragment360Listener listener) {
        _listener = listener;
    }

    private void notifyTaxableChanged(boolean isTaxable) {
        if (_listener != null) {
            _listener.onTaxableChanged(isTaxable);
        }
    }

    private void notifyDefaultTaxIdChanged(long taxId) {
        if (_listener != null) {
            _listener.onDefaultTaxChanged(taxId);
        }
    }

    public void changeDefaultTax(long taxId) {
        // Does nothing before the view exists or after it is destroyed, so the host may call it at
        // any time.
        if (getView() != null) {
            ((CheckBox) getView().findViewById(R.id.customer_edit_360_fragment_taxable_check)).setChecked(taxId != 0);
            _viewIdSBSpinnerMap.get(R.id.customer_edit_360_fragment_default_tax_spinner).setSelectedItem(taxId);
        }
    }

    @Override
    public void onTypeChanged(long typeId) {
        super.onTypeChanged(typeId);
        // The company name row is visible only for type id 2 and hidden for every other type.
        _companyNameLayout.setVisibility(typeId == 2L ? View.VISIBLE : View.GONE);
    }

}
