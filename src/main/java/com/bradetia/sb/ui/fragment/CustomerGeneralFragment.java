/*
 * Shows a customer's general page: a customer section, a location section, one section per contact
 * at the location, and custom-action buttons grouped under plugin headers. The Runnable from
 * retrieveDataRunnable fills _contacts, _customActions and _customer, which onCreateContentView
 * then reads to build the plugin blocks, one frame per contact, and the child fragments, all added
 * in a single transaction. Clicks in the children are forwarded to the registered listener with
 * the matching entity id. onSaveInstanceState stores the customer and location child states and
 * removes every child, and onCreate reads those states back so the factory can recreate the
 * sections with them.
 */
package com.bradetia.sb.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.bradetia.IServiceBridge.data.entity.CeoContact;
import com.bradetia.IServiceBridge.data.entity.CeoCustomer;
import com.bradetia.ServiceBridge.R;
import com.bradetia.ServiceBridge.client.AppGlobal;
import com.bradetia.ServiceBridge.customaction.CustomAction;
import com.bradetia.ServiceBridge.customaction.CustomActionOnClickListener;
import com.bradetia.ServiceBridge.customaction.CustomActionService;
import com.bradetia.core.applciation.CoreApplication;
import com.bradetia.sb.helpers.ViewHelper;
import com.bradetia.sb.ui.fragment.contact.ContactFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

public class CustomerGeneralFragment extends StateFragment {

	/**
	 * Callbacks the host implements; each one is a forwarded click from a child fragment or the
	 * add-contact button, carrying the id of the entity concerned where there is one.
	 */
	public interface CustomerGeneralFragmentListener {

		void onCustomerEditClicked(long customerEntityId);

		void onContactEditClicked(long contactEntityId);

		void onAddContact();

		void onCustomerNotesClicked(long customerEntityId);

		void onCustomerLocationNotesClicked(long customerLocationEntityId);

		void onCustomerCustomFieldsClicked(long customerEntityId);

		void onCustomerAttachmentsClicked();

		void onLocationCustomFieldsClicked(long locationEntityId);

		void onCustomerLocationEditClicked(long locationEntityId);

		void onCustomerLocationKnowledgeBaseClicked(long locationEntityId);
	}

	public static final String ARG_KEY_CUSTOMER_ENTITY_ID = "com.bradetia.sb.ui.fragment.CustomerGeneralFragment.ARG_KEY_CUSTOMER_ENTITY_ID";
	public static final String ARG_KEY_CUSTOMER_LOCATION_ENTITY_ID = "com.bradetia.sb.ui.fragment.CustomerGeneralFragment.ARG_KEY_CUSTOMER_LOCATION_ENTITY_ID";
	/**
	 * Only the presence of this argument is checked when the view is built, not its value;
	 * getBackendOptions puts 4 under this key for the CEO backend.
	 */
	public static final String ARG_KEY_CONTACT_COUNT_LIMIT = "com.bradetia.sb.ui.fragment.CustomerGeneralFragment.ARG_KEY_CONTACT_COUNT_LIMIT";

	private static final String KEY_CUSTOMER_FRAGMENT_STATE = "com.bradetia.sb.ui.fragment.CustomerGeneralFragment.KEY_CUSTOMER_FRAGMENT_STATE";
	private static final String KEY_CUSTOMER_LOCATION_FRAGMENT_STATE = "com.bradetia.sb.ui.fragment.CustomerGeneralFragment.KEY_CUSTOMER_LOCATION_FRAGMENT_STATE";

	private Long _customerEntityId = null;
	private Long _customerLocationEntityId = null;
	private Integer _contactCountLimit = null;

	/**
	 * Restored in onCreate and handed to the fragment factory in onCreateContentView; null on
	 * first creation, so the child starts fresh.
	 */
	private Fragment.SavedState _customerFragmentState = null;
	private Fragment.SavedState _customerLocationFragmentState = null;
	/**
	 * View ids of the contact frames, index-aligned with _cids; both stay null until
	 * onCreateContentView runs, and onSaveInstanceState uses _ids to find the contact fragments
	 * again.
	 */
	private int[] _ids = null;
	private Long[] _cids = null;

	private CustomerGeneralFragmentListener _listener = null;

	/**
	 * Raw Vector whose elements are cast to CeoContact; it starts empty, so building the view
	 * before data is loaded yields no contact frames.
	 */
	Vector _contacts = new Vector();

	private CeoCustomer _customer = null;

	/**
	 * Sorted by plugin name in the load runnable; the grouping loop in onCreateContentView depends
	 * on that order to keep each plugin's actions together.
	 */
	List<CustomAction> _customActions = new ArrayList<CustomAction>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey(KEY_CUSTOMER_FRAGMENT_STATE)) {
				_customerFragmentState = savedInstanceState.getParcelable(KEY_CUSTOMER_FRAGMENT_STATE);
			}
			if (savedInstanceState.containsKey(KEY_CUSTOMER_LOCATION_FRAGMENT_STATE)) {
				_customerLocationFragmentState = savedInstanceState.getParcelable(KEY_CUSTOMER_LOCATION_FRAGMENT_STATE);
			}
		}

		// Arguments must be set before onCreate; Bundle.getLong gives 0 for either id key that is
		// absent.
		Bundle args = getArguments();
		_customerEntityId = args.getLong(ARG_KEY_CUSTOMER_ENTITY_ID);
		_customerLocationEntityId = args.getLong(ARG_KEY_CUSTOMER_LOCATION_ENTITY_ID);
		// The limit stays null unless the caller passed it, which leaves the add-contact switcher
		// untouched.
		if (args.containsKey(ARG_KEY_CONTACT_COUNT_LIMIT)) {
			_contactCountLimit = args.getInt(ARG_KEY_CONTACT_COUNT_LIMIT);
		}
	}

	@Override
	public Runnable retrieveDataRunnable() {
		return new Runnable() {

			@Override
			public void run() {
				try {
					// Loads every contact belonging to the location, not to the customer.
					_contacts = AppGlobal.getInstance().GC.getDBHelper().dbService()
							.getEnitiesDB(CeoContact.getSelectByLocationEntityId(_customerLocationEntityId),
									CeoContact.class, null);
					_customActions = CoreApplication.get().requestService(CustomActionService.class)
							.getCustomActions(2);
					// Ordering by plugin name makes actions of the same plugin adjacent, e.g. X/b,
					// Y/a, X/c becomes X/b, X/c, Y/a.
					Collections.sort(_customActions, new Comparator<CustomAction>() {
						@Override
						public int compare(CustomAction ca1, CustomAction ca2) {
							return ca1.getPluginName().compareTo(ca2.getPluginName());
						}
					});

					_customer = GC
							.getDBHelper()
							.dbService()
							.getEntityDB(
									CeoCustomer.getSelectSqlByEntityId(_customerEntityId),
									CeoCustomer.class);
				} catch (Exception ex) {
					ex.printStackTrace();
				}

			}
		};
	}

	@Override
	public View onCreateContentView(LayoutInflater inflater, ViewGroup parentGroup) {

		View contentView = inflater.inflate(R.layout.fragment_customer_general, parentGroup,
				false);

		// Consecutive actions with the same plugin name share one plugin block: the first goes in
		// the block's action button, the rest are appended as extra action views. Example: X/b,
		// X/c, Y/a gives block X with button b plus view c, then block Y with button a.
		if (_customActions.size() > 0) {
			ViewGroup pluginsLayout = (ViewGroup) contentView.findViewById(R.id.customer_general_fragment_plugin_layout);
			String currentPluginName = _customActions.get(0).getPluginName();
			ViewGroup jobPluginLayout = (ViewGroup) getLayoutInflater().inflate(R.layout.layout_job_plugin, pluginsLayout,
					false);
			TextView pluginTitle = (TextView) jobPluginLayout.findViewById(R.id.job_plugin_layout_title);
			pluginTitle.setText(currentPluginName);
			TextView actionButton = (TextView) jobPluginLayout.findViewById(R.id.job_plugin_layout_action_button);
			actionButton.setText(_customActions.get(0).getName());
			// One data source built from the loaded customer is shared by every action listener on
			// this page.
			CustomActionOnClickListener.DataSource ds = CustomActionOnClickListener.DataSource
					.fromCustomer(_customer);
			actionButton.setOnClickListener(new CustomActionOnClickListener(_customActions.get(0), ds, getActivity()));
			pluginsLayout.addView(jobPluginLayout);
			for (int i = 1; i < _customActions.size(); i++) {
				CustomAction customAction = _customActions.get(i);
				if (customAction.getPluginName().equals(currentPluginName)) {
					TextView actionView = (TextView) getLayoutInflater().inflate(R.layout.layout_job_plugin_action,
							jobPluginLayout, false);
					actionView.setText(customAction.getName());
					actionView.setOnClickListener(new CustomActionOnClickListener(customAction, ds, getActivity()));
					jobPluginLayout.addView(actionView);
				} else {
					currentPluginName = customAction.getPluginName();
					jobPluginLayout = (ViewGroup) getLayoutInflater().inflate(R.layout.layout_job_plugin, pluginsLayout,
							false);
					pluginTitle = (TextView) jobPluginLayout.findViewById(R.id.job_plugin_layout_title);
					pluginTitle.setText(currentPluginName);
					actionButton = (TextView) jobPluginLayout.findViewById(R.id.job_plugin_layout_action_button);
					actionButton.setText(customAction.getName());
					actionButton.setOnClickListener(new CustomActionOnClickListener(customAction, ds, getActivity()));
					pluginsLayout.addView(jobPluginLayout);
				}
			}
		}

		try {
			// Both arrays are sized to the contact count before the loop, so index i in _ids,
			// _cids and _contacts refers to the same contact.
			_ids = new int[_contacts.size()];
			_cids = new Long[_contacts.size()];
			LinearLayout contactsLayout = (LinearLayout) contentView
					.findViewById(R.id.customer_general_fragment_contacs_layout);
			FrameLayout frameLayout = null;
			for (int i = 0; i < _contacts.size(); i++) {
				CeoContact contact = (CeoContact) _contacts.get(i);
				_cids[i] = contact.getDBEntityId().longValue();
				frameLayout = new FrameLayout(getActivity());
				// A generated id lets the transaction below place each ContactFragment in its own
				// frame and lets onSaveInstanceState find it again.
				_ids[i] = ViewHelper.generateViewId();
				frameLayout.setId(_ids[i]);
				contactsLayout.addView(frameLayout);
				// Every frame after the first gets a small top margin; its params are copied from
				// the contacts layout's own params.
				if (i != 0) {
					LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(contactsLayout.getLayoutParams());
					llp.setMargins(0, getResources().getDimensionPixelSize(R.dimen.margin_small_extra), 0, 0);
					frameLayout.setLayoutParams(llp);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		contentView.findViewById(R.id.customer_general_fragment_add_contact_button).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (_listener != null) {
							_listener.onAddContact();
						}

					}
				});

		// With the limit argument present and 4 or more contacts, the switcher moves to its second
		// child; e.g. CEO backend with 3 contacts keeps the default child, with 4 it switches.
		if (_contactCountLimit != null && _cids.length >= 4) {
			ViewSwitcher viewSwitcher = (ViewSwitcher) contentView
					.findViewById(R.id.cutomer_general_fragment_add_contact_switcher);
			viewSwitcher.setDisplayedChild(1);
		}

		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		Bundle customerFragmentArgs = new Bundle();
		customerFragmentArgs.putLong("com.bradetia.sb.ui.fragment.CustomerFragment.ARG_KEY_CUSTOMER_ENTITY_ID", _customerEntityId);
		// The factory receives the state saved in onSaveInstanceState, so a recreated customer
		// section resumes where it was.
		final CustomerFragment customerFragment = getFragmentFactory().create(CustomerFragment.class,
				_customerFragmentState, customerFragmentArgs);
		customerFragment.setListener(new CustomerFragment.CustomerFragmentListener() {

			@Override
			public void onEditClicked() {
				if (_listener != null) {
					_listener.onCustomerEditClicked(_customerEntityId);
				}
			}

			@Override
			public void onNotesClicked() {
				if (_listener != null) {
					_listener.onCustomerNotesClicked(_customerEntityId);
				}
			}

			@Override
			public void onCustomFieldsClicked() {
				notifyCustomerCustomFieldsClicked(_customerEntityId);
			}

			@Override
			public void onAttachmentsClicked() {
				notifyCustomerAttachmentsClicked();
			}
		});

		Bundle customerLocationFragmentArgs = new Bundle();
		customerLocationFragmentArgs.putLong(
				"com.bradetia.sb.ui.fragment.CustomerLocationFragment.ARG_KEY_CUSTOMER_LOCATION_ENTITY_ID", _customerLocationEntityId);
		CustomerLocationFragment customerLocationFragment = getFragmentFactory().create(CustomerLocationFragment.class,
				_customerLocationFragmentState, customerLocationFragmentArgs);
		customerLocationFragment.setListener(new CustomerLocationFragment.CustomerLocationFragmentListener() {

			@Override
			public void onEditClicked() {
				if (_listener != null) {
					_listener.onCustomerLocationEditClicked(_customerLocationEntityId);
				}
			}

			@Override
			public void onNotesClicked() {
				if (_listener != null) {
					_listener.onCustomerLocationNotesClicked(_customerLocationEntityId);
				}
			}

			@Override
			public void onCustomFieldsClicked() {
				if (_listener != null) {
					_listener.onLocationCustomFieldsClicked(_customerLocationEntityId);
				}
			}

			@Override
			public void onKnowledgeBaseClicked() {
				if (_listener != null) {
					_listener.onCustomerLocationKnowledgeBaseClicked(_customerLocationEntityId);
				}
			}
		});

		ft.add(R.id.customer_general_fragment_customer_fragment_spot, customerFragment);
		ft.add(R.id.customer_general_fragment_location_fragment_spot, customerLocationFragment);
		if (_cids.length > 0) {
			for (int i = 0; i < _cids.length; i++) {
				// The index is copied into a final local because the anonymous listener reads
				// _cids[h] when the edit click happens.
				final int h = i;
				ContactFragment contactFragment = new ContactFragment();
				Bundle args = new Bundle();
				args.putLong("com.bradetia.sb.ui.fragment.contact.ContactFragment.ARG_KEY_CONTACT_ENTITY_ID", _cids[i]);
				contactFragment.setArguments(args);
				contactFragment.setListener(new ContactFragment.ContactFragmentListener() {

					@Override
					public void onEditClicked() {
						if (_listener != null) {
							_listener.onContactEditClicked(_cids[h]);
						}
					}
				});
				ft.add(_ids[i], contactFragment);
			}
		}
		// All children — customer, location and each contact — are added in this one commit.
		ft.commit();

		return contentView;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The customer and location states are saved under the keys onCreate reads; then every
		// child, contacts included, is removed in one transaction so the next onCreateContentView
		// adds fresh ones. Contact states are not stored.
		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		Fragment customerFragment = getChildFragmentManager().findFragmentById(
				R.id.customer_general_fragment_customer_fragment_spot);
		if (customerFragment != null) {
			Fragment.SavedState customerFragmentState = getChildFragmentManager().saveFragmentInstanceState(
					customerFragment);
			outState.putParcelable(KEY_CUSTOMER_FRAGMENT_STATE, customerFragmentState);
			ft.remove(customerFragment);
		}

		Fragment customerLocationFragment = getChildFragmentManager().findFragmentById(
				R.id.customer_general_fragment_location_fragment_spot);
		if (customerLocationFragment != null) {
			Fragment.SavedState customerLocationFragmentState = getChildFragmentManager()
					.saveFragmentInstanceState(customerLocationFragment);
			outState.putParcelable(KEY_CUSTOMER_LOCATION_FRAGMENT_STATE, customerLocationFragmentState);
			ft.remove(customerLocationFragment);
		}

		// _cids is null if the view was never built, so there are no contact frames to look up.
		if (_cids != null && _cids.length > 0) {
			for (int i = 0; i < _cids.length; i++) {
				Fragment contactFragment = getChildFragmentManager().findFragmentById(_ids[i]);
				if (contactFragment != null) {
					ft.remove(contactFragment);
				}
			}
		}

		// Committed allowing state loss because this runs while the fragment's state is being
		// saved.
		ft.commitAllowingStateLoss();

		super.onSaveInstanceState(outState);
	}

	public void setListener(CustomerGeneralFragmentListener listener) {
		_listener = listener;
	}

	@Override
	public Bundle getBackendOptions(Backend backend) {
		// For the CEO backend this adds the same key onCreate reads as the contact count limit;
		// other backends get the base options unchanged.
		Bundle backendOptions = super.getBackendOptions(backend);
		switch (backend) {
		case CEO:
			backendOptions.putInt(ARG_KEY_CONTACT_COUNT_LIMIT, 4);
			break;
		default:
			break;
		}
		return backendOptions;
	}

	/**
	 * Forwards to the listener only when one is set; a click with no listener is dropped.
	 */
	private void notifyCustomerCustomFieldsClicked(long customerEntityId) {
		if (_listener != null) {
			_listener.onCustomerCustomFieldsClicked(customerEntityId);
		}
	}

	private void notifyCustomerAttachmentsClicked() {
		if (_listener != null) {
			_listener.onCustomerAttachmentsClicked();
		}
	}

	@Override
	public boolean isScrollable() {
		return false;
	}
}
