/*
 * Supplies the customer-type and company-profile spinners shared by customer editing screens. When
 * arguments carry an entity id, the stored customer is loaded through the view model and its type
 * and profile are preselected. getEditedCustomer turns the current spinner selections into a
 * CeoCustomer, reloading the stored one or creating a new one with a negative temporary id.
 * Subclasses hook in through fillCustomer and onTypeChanged. Their view must contain the spinner
 * and layout ids looked up here.
 */
package com.bradetia.sb.ui.fragment;

import android.arch.lifecycle.ViewModelProvider;
import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.bradetia.IServiceBridge.data.entity.CeoCustomer;
import com.bradetia.IServiceBridge.data.entity.CompanyProfile;
import com.bradetia.IServiceBridge.utils.DateUtils;
import com.bradetia.ServiceBridge.R;
import com.bradetia.ServiceBridge.client.AppGlobal;
import com.bradetia.ServiceBridge.customer.CustomerEditFragmentViewModel;
import com.bradetia.sb.helpers.WidgetHelper;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

/**
 * Super class for all Fragments that provides customer editing.
 * Provides UI for editing customer type and company profile.
 * All subclasses must provide valid UI for editing.
 */
public abstract class CustomerEditFragment extends StateFragment{

    /**
     * Provide Bundle key for related entity ID
     */
    public static final String ARG_KEY_CUSTOMER_ENTITY_ID
            = CustomerEditFragment.class.getName() + "." + "ARG_KEY_CUSTOMER_ENTITY_ID";

    public class CustomerEditException extends Exception{
        private static final long serialVersionUID = 1499206932266117316L;

        public CustomerEditException(String message){
            super(message);
        }
    }



    /**
     * Obtained in onCreate with viewModelFactory, so that field must be assigned before onCreate
     * runs to take effect.
     */
    private CustomerEditFragmentViewModel _model;
    /**
     * Id of related to fragment Customer entity
     */
    private Long _customerEntityId = null;

    public ViewModelProvider.Factory viewModelFactory;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        _model = ViewModelProviders.of(this, viewModelFactory).get(CustomerEditFragmentViewModel.class);

        // check key for related customer entity
        Bundle bundle = getArguments();
        if ((bundle != null)
                && bundle.containsKey(ARG_KEY_CUSTOMER_ENTITY_ID)) {
            // Left null when the key is absent, which makes getEditedCustomer create a new
            // customer instead of loading one.
            _customerEntityId = bundle.getLong(ARG_KEY_CUSTOMER_ENTITY_ID);
        }
    }

    @Override
    public boolean isScrollable() {
        return false;
    }

    private CeoCustomer getCustomer() {
        return _model.getCustomer(AppGlobal.getInstance().GC, _customerEntityId);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // setup type spinner
        final List<String> customerTypes = Arrays.asList(getResources().getStringArray(R.array.customer_edit_fragment_type_entries));
        Spinner typeSpinner = (Spinner) view.findViewById(R.id.customer_edit_fragment_type_spinner);
        SBSpinnerAdapter typeAdapter = new SBSpinnerAdapter(getActivity()
                .getLayoutInflater()) {

            @Override
            public long getIdForItem(Object item) {
                // Type ids are 1-based positions in the string array: the first entry gives 1 and
                // the second gives 2. An item not in the list gives 0.
                return customerTypes.indexOf(item) + 1;
            }

            @Override
            public String getTitleForItem(Object item) {
                return (String) item;
            }
        };
        typeAdapter.setData(customerTypes);
        typeSpinner.setAdapter(typeAdapter);
        final Spinner spinner = typeSpinner;

        // Profiles are filled before the existing-customer block, so the profile spinner already
        // has its adapter when its item is preselected.
        fillCompanyProfiles();

        if (_customerEntityId != null) {
            // Init fields from existing in DB customer
            CeoCustomer customer = getCustomer();
            fillCustomer(customer);
            // type
            WidgetHelper.selectSpinnerItemById(spinner, customer.getCustTypeID());
            // Called directly because the selection listener is attached only afterwards, so
            // subclasses see the initial type once here.
            onTypeChanged(customer.getCustTypeID());
            // profile
            Spinner vehicleSpinner = (Spinner)view.findViewById(R.id.customer_edit_fragment_company_profile_spinner);
            WidgetHelper.selectSpinnerItemById(vehicleSpinner, customer.getProfileId());
            // update accessibilities for the beginning
            Spinner typeSpinnerView = (Spinner) view.findViewById(R.id.customer_edit_fragment_type_spinner);
            WidgetHelper.selectSpinnerItemById(typeSpinnerView, customer.getCustTypeID());
        }

        // The id passed on is the one from getIdForItem, so onTypeChanged receives the 1-based
        // type id.
        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                onTypeChanged(id);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

    }

    /**
     * Provides ability to fill any custom edittext or other custom fields
     *
     * @param customer
     *            entity to take values from
     */
    public void fillCustomer(CeoCustomer customer) {

    }

    private void fillCompanyProfiles(){
        Vector profiles = new Vector();
        try {
            profiles.addAll(AppGlobal.getInstance().GC.getDBHelper().dbService().getEnitiesDB(
                            CompanyProfile.getSelectSQL(),
                            CompanyProfile.class, null)
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
        // An empty result, including one left by a failed query, hides the whole profile section
        // and leaves the spinner without an adapter.
        if (profiles.size() == 0){
            // no profiles found, hide current layout
            getView().findViewById(R.id.customer_edit_fragment_company_profile_layout).setVisibility(View.GONE);
        } else {
            Spinner spinner = (Spinner) getView().findViewById(R.id.customer_edit_fragment_company_profile_spinner);
            SBSpinnerAdapterWithNone adapter = new SBSpinnerAdapterWithNone(getActivity().getLayoutInflater()) {
                @Override
                public long getIdForItem(Object item) {
                    CompanyProfile p = (CompanyProfile) item;
                    // The spinner's item ids are profile ids, which is what getEditedCustomer
                    // stores with setProfileId.
                    return p.getProfileId();
                }

                @Override
                public String getNonEmptyItemTitle(Object item) {
                    CompanyProfile p = (CompanyProfile) item;
                    return p.getName();
                }
            };
            adapter.setData(profiles);
            spinner.setAdapter(adapter);
        }

    }

    /**
     * An existing customer is reloaded from the database and flagged isInEditMode; otherwise a new
     * one is created. Only the type and profile are set here, both from the spinners' selected
     * item ids.
     */
    public CeoCustomer getEditedCustomer() throws CustomerEditException{
        CeoCustomer customer;
        if (_customerEntityId != null){
            customer = AppGlobal.getInstance().GC.getDBHelper().dbService().getEntityDB(
                CeoCustomer.getSelectSqlByEntityId(_customerEntityId),
                CeoCustomer.class);
            customer.isInEditMode = true;
        } else {
            customer = new CeoCustomer(false);
            // The id is negative while the customer is unsaved. For example, if getTimeAsInt
            // returns 1000, the id is -1000 - 4531 = -5531.
            customer.setCustomerID(-DateUtils.getTimeAsInt() - 4531); // temporary negative id for a new customer
        }

        Spinner typeSpinnerView = (Spinner) getView().findViewById(R.id.customer_edit_fragment_type_spinner);
        customer.setCustTypeID(typeSpinnerView.getSelectedItemId());
        Spinner profileSpinnerView = (Spinner) getView().findViewById(R.id.customer_edit_fragment_company_profile_spinner);
        customer.setProfileId(profileSpinnerView.getSelectedItemId());

        return customer;
    }

    /**
     * Called with the 1-based type id, once during the initial fill for an existing customer and
     * again on each spinner selection.
     */
    public void onTypeChanged(long typeId) {

    }
}
