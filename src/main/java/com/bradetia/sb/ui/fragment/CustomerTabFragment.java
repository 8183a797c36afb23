/*
 * Builds a bottom-tab container for one customer and location. Customer and Jobs tabs are always
 * added. Estimates, History and Assets are added when the matching GC settings allow them, and
 * Docs when the arguments enable documents. onCreate adds the tabs before calling super.onCreate,
 * then attaches each tab's fragment arguments, keyed mainly by the location id. Whenever a tab
 * fragment is shown, onShowFragment hooks that fragment's listener so its events are forwarded to
 * the single CustomerTabFragmentListener, and every tab change is reported.
 */
package com.bradetia.sb.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.bradetia.ServiceBridge.R;
import com.bradetia.sb.ui.fragment.equipment.EquipmentListFragment;
import com.bradetia.sb.ui.fragment.job.LocationOnlineJobListFragment;

public class CustomerTabFragment extends TabFragment {
	
// <editor-fold defaultstate="collapsed" desc="Listener">

	public interface CustomerTabFragmentListener {
		void onCustomerAttachmentsClicked();
    	public void onCustomerCustomFieldsClicked(long customerEntityId);
    	public void onCustomerEditClicked(long customerEntityId);
    	public void onCustomerLocationEditClicked(long customerlocationEntityId);
    	public void onLocationCustomFieldsClicked(long customerlocationEntityId);
    	public void onTabChanged();
    	public void onEquipmentItemClicked(long entityId);
    	public void onContactEditClicked(long contactEntityId);
    	public void onCustomerNotesClicked(long customerEntityId);
    	public void onCustomerLocationNotesClicked(long customerEntityId);
    	public void onCustomerLocationKnowledgeBaseClicked(long customerEntityId);
    	public void onAddContact();
    }
	
// </editor-fold>
	
	    
// <editor-fold defaultstate="collapsed" desc="Fields">
	
	public static final String ARG_KEY_CUSTOMER_ENTITY_ID = "com.bradetia.sb.ui.fragment.CustomerTabFragment.ARG_KEY_CUSTOMER_ENTITY_ID";
	public static final String ARG_KEY_CUSTOMER_LOCATION_ENTITY_ID = "com.bradetia.sb.ui.fragment.CustomerTabFragment.ARG_KEY_CUSTOMER_LOCATION_ENTITY_ID";
	public static final String ARG_KEY_DOCUMENTS_ENABLED = "com.bradetia.sb.ui.fragment.CustomerTabFragment.ARG_KEY_DOCUMENTS_ENABLED";	

	/**
	 * Boxed so it stays null when the argument key is absent.
	 */
	private Long _customerEntityId = null;
	private Long _customerLocationEntityId = null;
	/**
	 * Each TabInfo is kept so fragment arguments can be attached to it after addTab, and optional
	 * ones stay null when their tab is not added.
	 */
	private TabInfo _docsTabInfo = null;
	private TabInfo _customerTabInfo = null;
	private TabInfo _equipmentListTabInfo = null;
	private TabInfo _jobListTabInfo = null;
	private TabInfo _historyJobListTabInfo = null;
	private TabInfo _estimatesListTabInfo;
	private CustomerTabFragmentListener _listener = null;
	/**
	 * Read only from the arguments; getBackendOptions fills that argument from
	 * GC.ShowDocumentsHistory().
	 */
	private boolean _documentsEnabled = false;
	private boolean _equipmentEnabled = false;
	private boolean _jobHistoryEnabled = false;


// </editor-fold>
    
    
// <editor-fold defaultstate="collapsed" desc="Constructors/Lifecycle">

    
    public CustomerTabFragment() {
    	// Passes the tab layout and the icon tab-control fragment class to TabFragment.
    	super(R.layout.fragment_tab_bottom_control, IconTabControlFragment.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// These settings are sampled once per creation, so a later change takes effect only when
    	// the fragment is recreated.
    	_equipmentEnabled = GC.EquipmentEnabled();
    	_jobHistoryEnabled = GC.AllowJobHistory();
    	Bundle b = getArguments();
    	if(b != null
    			&& b.containsKey(ARG_KEY_DOCUMENTS_ENABLED)) {
    		_documentsEnabled = b.getBoolean(ARG_KEY_DOCUMENTS_ENABLED);
    	}
    	
    	// Tabs are added in this order: Customer, Jobs, Estimates, History, Assets, Docs, and each
    	// is skipped when its condition is false.
    	_customerTabInfo = addTab("Customer", CustomerGeneralFragment.class, null, R.drawable.icon_tab_customer);
    	_jobListTabInfo = addTab("Jobs", JobListFragment.class, null, R.drawable.icon_tab_jobs);
    	
    	if(GC.allowNewEstimate()) {
    		// Reuses JobListFragment; the estimates-only flag attached further down is what sets
    		// it apart from the Jobs tab.
    		_estimatesListTabInfo = addTab("Estimates", JobListFragment.class, null, R.drawable.icon_tab_estimate);
    	}
    	
    	// Can be null
    	if (_jobHistoryEnabled) {
    		_historyJobListTabInfo = addTab("History", LocationOnlineJobListFragment.class, null, R.drawable.icon_tab_history);
    	}
    	
    	if(_equipmentEnabled) {
    		_equipmentListTabInfo = addTab("Assets", EquipmentListFragment.class, null, R.drawable.icon_tab_equipment);
    	}
    			
    	if(_documentsEnabled) {
    		_docsTabInfo = addTab("Docs", DocumentListFragment.class, null, R.drawable.icon_tab_documents);
    	}
    	    	
    	// Called only after every addTab, so the base class sees the full tab set.
    	super.onCreate(savedInstanceState);
    	
    	// Without an argument bundle, no tab gets arguments beyond the null passed to addTab.
    	if(b != null) {
    		if(b.containsKey(ARG_KEY_CUSTOMER_ENTITY_ID)) {
    			_customerEntityId = b.getLong(ARG_KEY_CUSTOMER_ENTITY_ID);
    	    }
    		if(b.containsKey(ARG_KEY_CUSTOMER_LOCATION_ENTITY_ID)) {
    			_customerLocationEntityId = b.getLong(ARG_KEY_CUSTOMER_LOCATION_ENTITY_ID);
    		}
    		
    		if(_documentsEnabled) {
    			Bundle docBundle = new Bundle();
    			// The keys are literal copies of the other fragments' argument constants and must
    			// stay in step with them.
    			docBundle.putLong("com.bradetia.sb.ui.fragment.DocumentListFragment.ARG_KEY_LOCATION_ENTITY_ID", _customerLocationEntityId);
    			_docsTabInfo.fragmentArguments = docBundle;
    		}
    		
    		Bundle customerGeneralBundle = new Bundle();
    		// Only the Customer tab receives the customer id; every other tab is keyed by the
    		// location id alone.
    		customerGeneralBundle.putLong("com.bradetia.sb.ui.fragment.CustomerGeneralFragment.ARG_KEY_CUSTOMER_ENTITY_ID", _customerEntityId);
    		customerGeneralBundle.putLong("com.bradetia.sb.ui.fragment.CustomerGeneralFragment.ARG_KEY_CUSTOMER_LOCATION_ENTITY_ID", _customerLocationEntityId);
    		_customerTabInfo.fragmentArguments = customerGeneralBundle;  
    		
    		if(_equipmentEnabled) {
    			Bundle equipmentListBundle = new Bundle();
    			equipmentListBundle.putLong("com.bradetia.sb.ui.fragment.equipment.EquipmentListFragment.ARG_KEY_LOCATION_ENTITY_ID", _customerLocationEntityId);
    			_equipmentListTabInfo.fragmentArguments = equipmentListBundle;
    		}
    		
    		Bundle bundleJobList = new Bundle();
    		bundleJobList.putLong("com.bradetia.sb.ui.fragment.JobListFragment.ARG_KEY_LOCATION_ENTITY_ID", _customerLocationEntityId);
    		_jobListTabInfo.fragmentArguments = bundleJobList;
    		
    		// Can be null
    		if (_historyJobListTabInfo != null) {
    			Bundle bundleHistoryJob = new Bundle();
        		bundleHistoryJob.putLong("com.bradetia.sb.ui.fragment.job.OnlineJobFragment.ARG_KEY_LOCATION_ENTITY_ID", _customerLocationEntityId);
        		_historyJobListTabInfo.fragmentArguments = bundleHistoryJob;
    		}
    		
    		if (GC.allowNewEstimate()) {
    			Bundle bundleEstimatesJob = new Bundle();
        		bundleEstimatesJob.putLong("com.bradetia.sb.ui.fragment.JobListFragment.ARG_KEY_LOCATION_ENTITY_ID", _customerLocationEntityId);
        		// This flag makes the shared JobListFragment list estimates only.
        		bundleEstimatesJob.putBoolean("com.bradetia.sb.ui.fragment.JobListFragment.ARG_KEY_ESTIMATES_ONLY", true);
        		_estimatesListTabInfo.fragmentArguments = bundleEstimatesJob;
    		}
    	}
    }

//</editor-fold>
    
    
//<editor-fold defaultstate="collapsed" desc="Public methods">


	public void setListener(CustomerTabFragmentListener listener) {
		_listener = listener;
	}
    	    	

	
//</editor-fold>
	
	
//<editor-fold defaultstate="collapsed" desc="Methods">

	
	@Override
	public void onShowFragment(Fragment f) {
		// The base class handles the switch first, then the shown fragment is wired up.
		super.onShowFragment(f);
		
		if(f instanceof CustomerGeneralFragment) {
			final CustomerGeneralFragment genFrag = (CustomerGeneralFragment)f;
			// A fresh listener is set each time this fragment is shown, and each callback reads
			// _listener at call time, so a listener registered later still receives events.
			genFrag.setListener(new CustomerGeneralFragment.CustomerGeneralFragmentListener() {
				
				@Override
				public void onLocationCustomFieldsClicked(long customerlocationEntityId) {
					if(_listener != null) {
						_listener.onLocationCustomFieldsClicked(customerlocationEntityId);
					}
				}
				
				@Override
				public void onCustomerLocationEditClicked(long customerlocationEntityId) {
					if(_listener != null) {
						_listener.onCustomerLocationEditClicked(customerlocationEntityId);
					}
				}
				
				@Override
				public void onCustomerEditClicked(long customerEntityId) {
					if(_listener != null) {
						_listener.onCustomerEditClicked(customerEntityId);
					}
				}
				
				@Override
				public void onContactEditClicked(long contactEntityId) {
					if(_listener != null) {
						_listener.onContactEditClicked(contactEntityId);
					}
				}
				
				@Override
				public void onCustomerNotesClicked(long entityId) { 
					if(_listener != null) {
						_listener.onCustomerNotesClicked(entityId);
					}
				}

				@Override
				public void onCustomerLocationNotesClicked(long entityId) {
					if(_listener != null) {
						_listener.onCustomerLocationNotesClicked(entityId);
					}
				}
				
				@Override
				public void onCustomerLocationKnowledgeBaseClicked(long entityId) {
					if(_listener != null) {
						_listener.onCustomerLocationKnowledgeBaseClicked(entityId);
					}
				}
				
				@Override
				public void onAddContact() {
					if(_listener != null) {
						_listener.onAddContact();
					}
				}

				@Override
				public void onCustomerAttachmentsClicked() {
					// Attachment and custom-field events go through the private notify helpers,
					// which do the same null check as the inline forwards.
					notifyCustomerAttachmentsClicked();
				}

				@Override
				public void onCustomerCustomFieldsClicked(long customerEntityId) {
					notifyCustomerCustomFieldsClicked(customerEntityId);
				}
			});
		}
		
		if(f instanceof EquipmentListFragment) {
			final EquipmentListFragment equipFrag = (EquipmentListFragment)f;
			// Equipment row clicks are forwarded as onEquipmentItemClicked with the equipment's
			// entity id.
			equipFrag.setListener(new EquipmentListFragment.EquipmentListFragmentListener() {
				
				@Override
				public void onItemClicked(long equipmentEntityId) {
					notifyEquipmentItemClicked(equipmentEntityId);
				}
			});
		}
		
		if(_listener != null) {
			// Fires for every shown tab, including tabs whose fragment gets no forwarding
			// listener.
			_listener.onTabChanged();
		}
	}
	
	@Override
	public Bundle getBackendOptions(Backend backend) {
		// Adds the documents flag to the base options, so a fragment created with them shows the
		// Docs tab exactly when GC.ShowDocumentsHistory() is true.
		Bundle rv =  super.getBackendOptions(backend);
		rv.putBoolean(CustomerTabFragment.ARG_KEY_DOCUMENTS_ENABLED, GC.ShowDocumentsHistory());
		return(rv);
	}
	
	/**
	 * Each helper drops the event when no listener has been set.
	 */
	private void notifyCustomerAttachmentsClicked() {
		if(_listener != null) {
			_listener.onCustomerAttachmentsClicked();
		}
	}
	
	private void notifyCustomerCustomFieldsClicked(long customerEntityId) {
		if(_listener != null) {
			_listener.onCustomerCustomFieldsClicked(customerEntityId);
		}
	}

	private void notifyEquipmentItemClicked(long equipmentEntityId) {
		if(_listener != null) {
			_listener.onEquipmentItemClicked(equipmentEntityId);
		}
	}
		
//</editor-fold>
}
