/*
 * Hosts a customer editor, a location editor and a contact editor on one screen, and getCustomer,
 * getLocation and getContact read the edited entities back from them, letting each editor's
 * exception propagate. onViewCreated creates the three children through the fragment factory with
 * any states restored in onCreate and adds them in one transaction. When the factory returns a
 * CustomerEditFragment360, tax changes are linked both ways between it and the location editor.
 * onSaveInstanceState saves all three child states and removes the children, so the next
 * onViewCreated rebuilds them from those states.
 */
package com.bradetia.sb.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bradetia.IServiceBridge.data.entity.CeoContact;
import com.bradetia.IServiceBridge.data.entity.CeoCustomer;
import com.bradetia.IServiceBridge.data.entity.CeoLocation;
import com.bradetia.ServiceBridge.R;
import com.bradetia.sb.ui.fragment.contact.ContactEditFragment;

public class CustomerLocationContactCreateFragment extends StateFragment {

	/**
	 * The value is the same string as KEY_CONTACT_FRAGMENT_STATE, which is the key onCreate uses
	 * to read the prefill name from the arguments.
	 */
	public static final String ARG_KEY_PREFILL_LOCATION_NAME = "com.bradetia.sb.ui.fragment.CustomerLocationContactCreateFragment.KEY_CONTACT_FRAGMENT_STATE";

	private static final String KEY_CONTACT_FRAGMENT_STATE = "com.bradetia.sb.ui.fragment.CustomerLocationContactCreateFragment.KEY_CONTACT_FRAGMENT_STATE";
	private static final String KEY_CUSTOMER_FRAGMENT_STATE = "com.bradetia.sb.ui.fragment.CustomerLocationContactCreateFragment.KEY_CUSTOMER_FRAGMENT_STATE";
	private static final String KEY_LOCATION_FRAGMENT_STATE = "com.bradetia.sb.ui.fragment.CustomerLocationContactCreateFragment.KEY_LOCATION_FRAGMENT_STATE";

	private SavedState _customerState = null;
	private SavedState _locationState = null;
	private SavedState _contactState = null;
	private String _prefillLocationName = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey(KEY_CUSTOMER_FRAGMENT_STATE)) {
				_customerState = savedInstanceState.getParcelable(KEY_CUSTOMER_FRAGMENT_STATE);
			}
			if (savedInstanceState.containsKey(KEY_LOCATION_FRAGMENT_STATE)) {
				_locationState = savedInstanceState.getParcelable(KEY_LOCATION_FRAGMENT_STATE);
			}
			if(savedInstanceState.containsKey(KEY_CONTACT_FRAGMENT_STATE)) {
				_contactState = savedInstanceState.getParcelable(KEY_CONTACT_FRAGMENT_STATE);
			}
		}
		// Arguments are optional here; the prefill name is set only when they exist and hold the
		// key.
		Bundle args = getArguments();
		if(args != null && args.containsKey(KEY_CONTACT_FRAGMENT_STATE)) {
			_prefillLocationName = args.getString(KEY_CONTACT_FRAGMENT_STATE);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View contentView = inflater.inflate(R.layout.fragment_customer_location_contact_create, container, false);

		return contentView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The customer and contact editors get no arguments, only any saved state.
		final StateFragment customerFragment = getFragmentFactory().create(CustomerEditFragment.class, _customerState, null);
		
		final StateFragment contactFragment = getFragmentFactory().create(ContactEditFragment.class, _contactState, null);
		Bundle args = new Bundle();
		// The location editor always gets the price-group hide flag set to true, and the prefill
		// name only when one was given.
		args.putBoolean("com.bradetia.sb.ui.fragment.CustomerLocationEditFragment.ARG_KEY_FORCE_HIDE_PRICE_GROUP", true);
		if(_prefillLocationName != null) {
			args.putString("com.bradetia.sb.ui.fragment.CustomerLocationEditFragment.ARG_KEY_PREFILL_NAME", _prefillLocationName);
		}
		final Fragment locationFragment = getFragmentFactory().create(CustomerLocationEditFragment.class, _locationState, args);
		// Tax syncing is set up only for the 360 customer editor; it assumes the factory returned
		// a CustomerLocationEditFragment for the location spot.
		if (customerFragment instanceof CustomerEditFragment360) {
			final CustomerEditFragment360 customerEditFragment360 = (CustomerEditFragment360) customerFragment;
			((CustomerLocationEditFragment) locationFragment).setListener(new CustomerLocationEditFragment.CustomerLocationEditFragmentListener() {
				
				// A tax suggested by the location editor becomes the customer's default tax.
				@Override
				public void onSuggestedTaxChanged(long newTaxId) {
					customerEditFragment360.changeDefaultTax(newTaxId);
				}
			});
			// In the other direction, the customer's default tax and taxable flag are pushed into
			// the location editor.
			customerEditFragment360.setListener(new CustomerEditFragment360.CustomerEditFragment360Listener() {
				
				@Override
				public void onDefaultTaxChanged(long newTaxId) {
					((CustomerLocationEditFragment) locationFragment).setSB360TaxId(newTaxId);
				}
				
				@Override
				public void onTaxableChanged(boolean taxable) {
					((CustomerLocationEditFragment) locationFragment).enableSB360Tax(taxable);
				}
			});
		}
		getChildFragmentManager().beginTransaction()
				.add(R.id.customer_location_contact_create_fragment_customer_spot, customerFragment)
				.add(R.id.customer_location_contact_create_fragment_location_spot, locationFragment)
				.add(R.id.customer_location_contact_create_fragment_contact_spot, contactFragment).commit();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		Fragment customerFragment = getChildFragmentManager().findFragmentById(
				R.id.customer_location_contact_create_fragment_customer_spot);
		Fragment locationFragment = getChildFragmentManager().findFragmentById(
				R.id.customer_location_contact_create_fragment_location_spot);
		Fragment contactFragment = getChildFragmentManager().findFragmentById(
				R.id.customer_location_contact_create_fragment_contact_spot);

		// Each child's state is saved under its own key, which onCreate reads back into the
		// matching field.
		SavedState customerFragmentState = getChildFragmentManager().saveFragmentInstanceState(customerFragment);
		SavedState locationFragmentState = getChildFragmentManager().saveFragmentInstanceState(locationFragment);
		SavedState contactFragmentState = getChildFragmentManager().saveFragmentInstanceState(contactFragment);

		outState.putParcelable(KEY_CUSTOMER_FRAGMENT_STATE, customerFragmentState);
		outState.putParcelable(KEY_LOCATION_FRAGMENT_STATE, locationFragmentState);
		outState.putParcelable(KEY_CONTACT_FRAGMENT_STATE, contactFragmentState);

		// Removing the children before the base save keeps them out of the child manager's saved
		// state, so onViewCreated adds exactly one fresh editor per spot.
		getChildFragmentManager().beginTransaction()
				.remove(customerFragment)
				.remove(locationFragment)
				.remove(contactFragment)
				.commitAllowingStateLoss();

		super.onSaveInstanceState(outState);
    }

	@Override
	public boolean isScrollable() {
		return false;
	}
	
	/**
	 * Valid only after onViewCreated's transaction has run; the customer spot must hold a
	 * CustomerEditFragment, and its edit exception passes to the caller.
	 */
	public CeoCustomer getCustomer() throws CustomerEditFragment.CustomerEditException {
		CustomerEditFragment fragment = (CustomerEditFragment) getChildFragmentManager().findFragmentById(
				R.id.customer_location_contact_create_fragment_customer_spot);
		return fragment.getEditedCustomer();
	}
	
	/**
	 * Same rule for the location spot: it reads the location from the CustomerLocationEditFragment
	 * there, and that editor's exception reaches the caller.
	 */
	public CeoLocation getLocation() throws CustomerLocationEditFragment.CustomerLocationEditException {
		CustomerLocationEditFragment fragment = (CustomerLocationEditFragment) getChildFragmentManager().findFragmentById(
				R.id.customer_location_contact_create_fragment_location_spot);
		return fragment.getLocation();
	}
	
	/**
	 * Same rule for the contact spot; the ContactEditFragment's exception reaches the caller.
	 */
	public CeoContact getContact() throws ContactEditFragment.ContactEditException {
		ContactEditFragment fragment = (ContactEditFragment) getChildFragmentManager().findFragmentById(
				R.id.customer_location_contact_create_fragment_contact_spot);
		return fragment.getContact();
	}
}
