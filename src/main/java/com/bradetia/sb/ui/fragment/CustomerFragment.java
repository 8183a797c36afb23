/*
 * Shows one customer's details (name, optional subtype and category, company profile, marketing
 * campaign, price group, past-due tag) and forwards button clicks to a registered listener.
 * onCreate reads the entity id and the subtype/category switches from the fragment arguments. The
 * runnable from retrieveDataRunnable then loads the customer and related records from the database
 * into fields. onCreateContentView reads those fields to fill in or hide each section, so it
 * dereferences the loaded customer and needs the runnable to have run first. getBackendOptions
 * decides which of the subtype and category switches each backend turns on.
 */
package com.bradetia.sb.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bradetia.IServiceBridge.data.entity.CeoCustomer;
import com.bradetia.IServiceBridge.data.entity.CompanyProfile;
import com.bradetia.IServiceBridge.data.entity.CustomField;
import com.bradetia.IServiceBridge.data.entity.CustomerSubType;
import com.bradetia.IServiceBridge.data.entity.JobPartPriceGroup;
import com.bradetia.IServiceBridge.data.entity.KBItem;
import com.bradetia.IServiceBridge.data.entity.MarketingCode;
import com.bradetia.ServiceBridge.R;
import com.bradetia.ServiceBridge.client.AppGlobal;
import com.bradetia.ServiceBridge.jobpartpricinggroup.JobPartPricingGroupService;
import com.bradetia.core.applciation.CoreApplication;

import java.util.List;
import java.util.Vector;

/**
 * CustomerFragment shows basic information about customer like name, sub-type etc.
 */
public class CustomerFragment extends StateFragment {
    public static final String ARG_KEY_CUSTOMER_ENTITY_ID = "com.bradetia.sb.ui.fragment.CustomerFragment.ARG_KEY_CUSTOMER_ENTITY_ID";
    public static final String ARG_KEY_SUBTYPE_ENABLED = "com.bradetia.sb.ui.fragment.CustomerFragment.ARG_KEY_SUBTYPE_ENABLED";
    public static final String ARG_KEY_CATEGORY_ENABLED = "com.bradetia.sb.ui.fragment.CustomerFragment.ARG_KEY_CATEGORY_ENABLED";

    /**
     * Set from the arguments in onCreate; the runnable uses it both to load the customer and to
     * look up that customer's attachments.
     */
    private Long _customerEntityId = null;
    private CeoCustomer _customer = null;
    CustomerSubType _subtype = null;
    CustomerSubType _category = null;

    /**
     * Number of company profile rows; when zero, the profile section is hidden no matter what
     * _companyProfile holds.
     */
    long _companyProfileCount = 0;
    CompanyProfile _companyProfile = null;
    /**
     * Raw Vector that the runnable replaces with the cached marketing codes; elements are cast to
     * MarketingCode when displayed.
     */
    Vector _marketingCampaigns = new Vector<MarketingCode>();

    /**
     * Both default to false and are overwritten from the arguments in onCreate; getBackendOptions
     * is what supplies the true values for a given backend.
     */
    private boolean _subtypeEnabled = false;
    private boolean _categoriesEnabled = false;

    private List<JobPartPriceGroup> _priceGroups;
    private boolean _isPriceGroupsEnabled;

    private boolean _hasCustomFields;
    private boolean _hasAttachments;

    /**
     * May be null; every click handler checks it before calling, so clicks that arrive before
     * setListener are dropped.
     */
    private CustomerFragmentListener _listener = null;

    /**
     * Returns runnable object that queries all data required by fragment.
     */
    @Override
    public Runnable retrieveDataRunnable() {
        // Loads the customer first because the subtype, category and profile lookups all read ids
        // from the loaded customer record.
        return new Runnable() {

            @Override
            public void run() {
                // fetching customer data
                _customer = AppGlobal.getInstance().GC.getDBHelper().dbService().getEntityDB(CeoCustomer.getSelectSqlByEntityId(_customerEntityId), CeoCustomer.class);
                _subtype = GC.getDBHelper().dbService().getEntityDB(CustomerSubType.getSelectSQLById(_customer.getCustSubTypeID()), CustomerSubType.class);
                _category = GC.getDBHelper().dbService().getEntityDB(CustomerSubType.getSelectSQLById(_customer.getCustSubTypeID()), CustomerSubType.class);

                // The count decides later whether the profile row is shown at all, separately from
                // whether this customer's own profile was found.
                _companyProfileCount = GC.getDBHelper().dbService().getTableRecordCount(CompanyProfile.getCountSQL());
                _companyProfile = AppGlobal.getInstance().GC.getDBHelper().dbService().getEntityDB(CompanyProfile.getSelectSQLById(_customer.getProfileId()), CompanyProfile.class);

                // An empty result makes the view hide the campaign section.
                _marketingCampaigns = GC.get_MarketingCodeCash();

                JobPartPricingGroupService priceGroupService = CoreApplication.get().requestService(JobPartPricingGroupService.class);
                _isPriceGroupsEnabled = false;
                if (_isPriceGroupsEnabled) {
                    _priceGroups = priceGroupService.getPriceGroups();
                }
                // Each flag only records whether at least one row exists. Custom fields are
                // selected with type 0, and attachments by this customer's entity id. A query that
                // throws is swallowed and leaves the flag at its prior value, which is false on
                // first load.
                try {
                    _hasCustomFields = GC.getDBHelper().dbService().getEnitiesDB(CustomField.getSelectByTypeSQL(0), CustomField.class, null).size() > 0;
                } catch (Exception ex) {
                }
                try {
                    _hasAttachments = GC.getDBHelper().dbService().getEnitiesDB(KBItem.getSelectByCustomerEntityId(_customerEntityId), KBItem.class, null).size() > 0;
                } catch (Exception ex) {
                }
            }
        };
    }

    @Override
    public View onCreateContentView(LayoutInflater layoutInflater, ViewGroup container) {

        View view = layoutInflater.inflate(R.layout.fragment_customer, container, false);

        // Sections switched off by the arguments are hidden before any text is set; the fill-in
        // blocks below test the same flags, so they never write to a hidden row.
        if(!_subtypeEnabled) {
            View subtypeLayout = view.findViewById(R.id.customer_fragment_subtype_layout);
            subtypeLayout.setVisibility(View.GONE);
        }
        if(!_categoriesEnabled) {
            View categoriesLayout = view.findViewById(R.id.customer_fragment_category_layout);
            categoriesLayout.setVisibility(View.GONE);
        }

        String customerFullName = _customer.getCustomerFullName();
        TextView customerNameTextView = (TextView) view.findViewById(R.id.customer_fragment_customer_name);
        customerNameTextView.setText(customerFullName);

        /* Update subtype */
        if(_subtypeEnabled) {
            // "<None>" is shown when the section is enabled but no subtype record was found.
            String subtype_str = "<None>";
            if (_subtype != null) {
                subtype_str = _subtype.getCustSubTypeName();
            }
            TextView customerSubtypeTextView = (TextView) view.findViewById(R.id.customer_fragment_subtype_text);
            customerSubtypeTextView.setText(subtype_str);
        }

        /* UPDATE categories */
        if(_categoriesEnabled) {
            String category_str = "<None>";
            if (_category != null) {
                category_str = _category.getCustSubTypeName();
            }
            TextView categoryTextView = (TextView) view.findViewById(R.id.customer_fragment_category_text);
            categoryTextView.setText(category_str);
        }

        /* UPDATE Company Profile */
        if (_companyProfileCount > 0) {
            String profile_str = "<None>";
            if (_companyProfile != null) {
                profile_str = _companyProfile.getName();
            }
            TextView profileTextView = (TextView) view.findViewById(R.id.customer_fragment_customer_company_profile_text);
            profileTextView.setText(profile_str);
        } else {
            view.findViewById(R.id.customer_fragment_customer_company_profile_layout).setVisibility(View.GONE);
        }

        /* Update Edit Button */
        View editButton = view.findViewById(R.id.customer_fragment_edit_button);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_listener != null) {
                    _listener.onEditClicked();
                }
            }
        });

        /* Update Notes Button */
        View notesButton = view.findViewById(R.id.customer_fragment_notes_button);
        notesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_listener != null) {
                    _listener.onNotesClicked();
                }
            }
        });
        // The custom fields group is made visible only here, when the global setting allows it and
        // at least one custom field exists; otherwise it keeps the visibility the layout gives it.
        if (GC.CustomerCFEnabled() && _hasCustomFields) {
            view.findViewById(R.id.customer_fragment_custom_fields_group).setVisibility(View.VISIBLE);
            View customFieldsButton = view.findViewById(R.id.customer_fragment_custom_fields_button);
            customFieldsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    notifyCustomFieldsClicked();
                }
            });
        }

        /* Update Marketing Campaign */
        if (!GC.IsBackendSB360() || _marketingCampaigns.isEmpty()) {
            view.findViewById(R.id.customer_fragment_marketing_campaign_layout).setVisibility(View.GONE);
        } else {
            TextView marketingCampaignTextView = (TextView) view.findViewById(R.id.customer_fragment_marketing_campaign_text);
            marketingCampaignTextView.setText("<None>");
            for (Object o : _marketingCampaigns) {
                MarketingCode mt = (MarketingCode) o;
                if (mt.getMarketingCodeId() == _customer.getMarketingCodeId()) {
                    marketingCampaignTextView.setText(mt.getDescription());
                    break;
                }
            }

        }

        // Attachments are offered only on the SB360 backend and only when the runnable found at
        // least one KB item for this customer.
        if (GC.IsBackendSB360() && _hasAttachments) {
            view.findViewById(R.id.customer_fragment_attachments_group).setVisibility(View.VISIBLE);
            View attachmentsButton = view.findViewById(R.id.customer_fragment_attachments_button);
            attachmentsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    notifyAttachmentsClicked();
                }
            });
        }



        // The loop has no break, so if several groups share the customer's price group id, the
        // last one's name wins; no match keeps "<None>".
        if (_isPriceGroupsEnabled) {
            String priceGroupValue = "<None>";
            for (JobPartPriceGroup priceGroup : _priceGroups) {
                if (priceGroup.getId() == _customer.getPriceGroupId()) {
                    priceGroupValue = priceGroup.getName();
                }
            }
            TextView priceGroupTextView = (TextView) view.findViewById(R.id.customer_fragment_customer_price_group_text);
            priceGroupTextView.setText(priceGroupValue);
        } else {
            view.findViewById(R.id.customer_fragment_customer_price_group_layout).setVisibility(View.GONE);
        }

        /* Update past due status */
        if (GC.getPastDuePolicy() != 2) {
            if(_customer.isPastDue()) {
                View pastDueTextView = view.findViewById(R.id.customer_fragment_customer_tag);
                pastDueTextView.setVisibility(View.VISIBLE);
            }
        }
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle arguments = getArguments();
        // getLong without a default returns 0 when the key is absent, so the fragment needs this
        // argument to load a real customer. The two switches fall back to false when their keys
        // are absent.
        _customerEntityId = arguments.getLong(ARG_KEY_CUSTOMER_ENTITY_ID);
        _subtypeEnabled = arguments.getBoolean(ARG_KEY_SUBTYPE_ENABLED, false);
        _categoriesEnabled = arguments.getBoolean(ARG_KEY_CATEGORY_ENABLED, false);

    }

    @Override
    public boolean isScrollable() {
        return false;
    }

    public void setListener(CustomerFragmentListener listener) {
        _listener = listener;
    }

    @Override
    public Bundle getBackendOptions(Backend backend) {
        Bundle options = super.getBackendOptions(backend);
        // SB360 turns on the category row and CEO turns on the subtype row; any other backend adds
        // neither key, so both stay off through the false defaults read in onCreate.
        switch (backend) {
            case SB360:
                options.putBoolean(ARG_KEY_CATEGORY_ENABLED, true);
                break;

            case CEO:
                options.putBoolean(ARG_KEY_SUBTYPE_ENABLED, true);
            default:
                break;
        }
        return options;
    }

    /**
     * Both notify helpers drop the event when no listener has been set, matching the checks in the
     * edit and notes handlers.
     */
    private void notifyAttachmentsClicked() {
        if (_listener != null) {
            _listener.onAttachmentsClicked();
        }
    }

    private void notifyCustomFieldsClicked() {
        if (_listener != null) {
            _listener.onCustomFieldsClicked();
        }
    }

    /**
     * Listener interface to notify about events that occurs in CustomerFragment
     */
    public static interface CustomerFragmentListener {

        /**
         * Called after Edit button clicked
         */
        public void onEditClicked();

        /**
         * Called after Notes button clicked
         */
        public void onNotesClicked();

        /**
         * Called when custom fields button clicked
         */
        public void onCustomFieldsClicked();

        /**
         * Called when attachments button clicked
         */
        public void onAttachmentsClicked();
    }

}
