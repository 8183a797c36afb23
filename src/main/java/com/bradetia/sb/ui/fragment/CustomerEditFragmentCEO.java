/*
 * Edits a customer with first name, last name, company name and sub type fields, layered on
 * CustomerEditFragment. onViewCreated fills the sub type spinner from a database query before
 * handing the view to the base class, then applies onTypeChanged once for the type that is already
 * selected, so field visibility is right before the user changes anything. fillCustomer and
 * getEditedCustomer move values between the widgets and a CeoCustomer, and the customer type
 * decides which name is required.
 */
package com.bradetia.sb.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import com.bradetia.IServiceBridge.data.entity.CeoCustomer;
import com.bradetia.IServiceBridge.data.entity.CustomerSubType;
import com.bradetia.ServiceBridge.R;
import com.bradetia.ServiceBridge.client.AppGlobal;
import com.bradetia.sb.helpers.WidgetHelper;

import java.util.Vector;

public class CustomerEditFragmentCEO extends CustomerEditFragment {
	
	public CustomerEditFragmentCEO() {
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View result = inflater.inflate(R.layout.fragment_customer_edit_ceo, container, false);

		return result;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		try {
            // Any exception from the query or the spinner setup is only printed, and the base
            // class still runs below; an empty result hides the sub type row.
            Vector<CustomerSubType> vcSubTypes = AppGlobal.getInstance().GC.getDBHelper().dbService()
                    .getEnitiesDB(CustomerSubType.getSelectSQL(), CustomerSubType.class,
                    null);
			if (vcSubTypes.size() > 0) {
                Spinner spinnerSubType = (Spinner) view
                        .findViewById(R.id.customer_edit_ceo_fragment_subtype_spinner);
                SBSpinnerAdapterWithNone adapterSubType = new SBSpinnerAdapterWithNone(getActivity().getLayoutInflater()) {
                    @Override
                    public long getIdForItem(Object obj) {
                        return ((CustomerSubType)obj).getCustSubTypeId();
                    }

                    @Override
                    public String getNonEmptyItemTitle(Object obj) {
                        return ((CustomerSubType)obj).getCustSubTypeName();
                    }
                };
                adapterSubType.setData(vcSubTypes);
                spinnerSubType.setAdapter(adapterSubType);
            } else {
                view.findViewById(R.id.customer_edit_ceo_fragment_subtype_layout).setVisibility(View.GONE);
            }
        } catch (Exception ex) {
			ex.printStackTrace();
		}
		super.onViewCreated(view, savedInstanceState);
		// Read after the base call so the initial visibility follows whatever type the base class
		// selected.
		long selectedType = ((Spinner)view.findViewById(R.id.customer_edit_fragment_type_spinner)).getSelectedItemId();
		onTypeChanged(selectedType);
	}
	
	@Override
	public void fillCustomer(CeoCustomer customer) {
		super.fillCustomer(customer);
		
		View fragmentView = getView();
		((EditText)fragmentView.findViewById(R.id.customer_edit_ceo_fragment_company_name_edit))
			.setText(customer.getCompanyName());
		((EditText)fragmentView.findViewById(R.id.customer_edit_ceo_fragment_first_name_edit)).setText(customer.getFirstName());
		((EditText)fragmentView.findViewById(R.id.customer_edit_ceo_fragment_last_name_edit)).setText(customer.getLastName());
        Spinner spinnerSubType = (Spinner)fragmentView.findViewById(R.id.customer_edit_ceo_fragment_subtype_spinner);
        WidgetHelper.selectSpinnerItemById(spinnerSubType, customer.getCustSubTypeID());
	}
	
	@Override
	public void onTypeChanged(long typeId) {
		super.onTypeChanged(typeId);
		View fragmentView = getView();
		// Type 1 shows only the name rows, type 2 shows only the company row, and any other type
		// shows all three.
		fragmentView.findViewById(R.id.customer_edit_ceo_fragment_company_name_layout)
			.setVisibility(typeId == 1L ? View.GONE : View.VISIBLE);
		fragmentView.findViewById(R.id.customer_edit_ceo_fragment_first_name_layout)
			.setVisibility(typeId == 2L ? View.GONE : View.VISIBLE);
		fragmentView.findViewById(R.id.customer_edit_ceo_fragment_last_name_layout)
			.setVisibility(typeId == 2L ? View.GONE : View.VISIBLE);
	}
	
	@Override
	public CeoCustomer getEditedCustomer() throws CustomerEditException {
		CeoCustomer result = super.getEditedCustomer();
		String firstName = ((EditText)getView().findViewById(R.id.customer_edit_ceo_fragment_first_name_edit))
				.getText().toString();
		String lastName = ((EditText)getView().findViewById(R.id.customer_edit_ceo_fragment_last_name_edit))
				.getText().toString();
		String companyName = ((EditText)getView().findViewById(R.id.customer_edit_ceo_fragment_company_name_edit))
				.getText().toString();
		
		// Type 1 needs a first name and every other type needs a company name; the last name is
		// never required.
		if (result.getCustTypeID() == 1L) {
			if (firstName.length() == 0) {
				throw new CustomerEditException("Please enter first name");
			}
		} else {
			if (companyName.length() == 0) {
				throw new CustomerEditException("Please enter company name");
			}			
		}
		
		// All three fields are stored whatever their visibility, so a hidden field still passes on
		// the text it holds.
		result.setFirstName(firstName);
		result.setLastName(lastName);
		result.setCompanyName(companyName);

        long selectedSubTypeId = ((Spinner) getView().findViewById(R.id.customer_edit_ceo_fragment_subtype_spinner)).getSelectedItemId();
        result.setCustSubTypeID(selectedSubTypeId);

		return result;
	}

}
