/*
 * Edits the general fields of one equipment item and hands back a validated item for saving.
 * onCreate takes pending edits from saved state, from the static overrides or from the arguments.
 * The retrieve runnable loads the item and its lookup lists, then fills every edited field still
 * null from the item. onContentViewCreated binds each widget to an edited field and wires
 * listeners that write the field back and call notifyChange. isChanged compares the edited fields
 * with the loaded item, and getEquipmentItem checks them and copies them onto it. An optional
 * child ServiceScheduleFragment holds the schedule part, and its state is saved separately so the
 * section can be hidden, shown again or recreated without losing input.
 */
package com.bradetia.sb.ui.fragment.equipment;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.bradetia.IServiceBridge.data.IntStringObj;
import com.bradetia.IServiceBridge.data.entity.CeoContact;
import com.bradetia.IServiceBridge.data.entity.CeoCustomer;
import com.bradetia.IServiceBridge.data.entity.CeoLocation;
import com.bradetia.IServiceBridge.data.entity.EquipmentItem;
import com.bradetia.IServiceBridge.data.entity.EquipmentStatus;
import com.bradetia.IServiceBridge.data.entity.EquipmentSubstatus;
import com.bradetia.IServiceBridge.utils.DateUtils;
import com.bradetia.ServiceBridge.R;
import com.bradetia.ServiceBridge.client.CFUtils;
import com.bradetia.ServiceBridge.equipment.entity.EquipmentItemCategory;
import com.bradetia.ServiceBridge.equipment.entity.EquipmentItemModel;
import com.bradetia.ServiceBridge.equipment.serviceschedule.entity.ServiceSchedule;
import com.bradetia.ServiceBridge.equipment.serviceschedule.fragment.ServiceScheduleFragment;
import com.bradetia.sb.helpers.CalanderHelper;
import com.bradetia.sb.helpers.StringHelper;
import com.bradetia.sb.helpers.WidgetHelper;
import com.bradetia.sb.ui.fragment.SBSpinnerAdapter;
import com.bradetia.sb.ui.fragment.StateFragment;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * All user input is kept in the _edited* fields, not written straight onto _equipmentItem, so
 * isChanged and clearChanges can compare against or return to the loaded values at any time.
 */
public class EquipmentItemGeneralFragment extends StateFragment
{
	// constants
	public static final String ARG_KEY_CUSTOMER_ID = "com.bradetia.sb.ui.fragment.equipment.EquipmentItemGeneralFragment.ARG_KEY_CUSTOMER_ID";
	/**
	 * The public customer and location keys are read from the fragment arguments and are also
	 * reused as keys in the saved-state bundle; the entity id and integrated-actions keys are read
	 * only from the arguments.
	 */
	public static final String ARG_KEY_LOCATION_ID = "com.bradetia.sb.ui.fragment.equipment.EquipmentItemGeneralFragment.ARG_KEY_LOCATION_ID";
	public static final String ARG_KEY_EQUIPMENT_ENTITY_ID = "com.bradetia.sb.ui.fragment.equipment.EquipmentItemGeneralFragment.ARG_KEY_EQUIPMENT_ENTITY_ID";
	public static final String ARG_SHOW_INTEGRATED_ACTIONS = "com.bradetia.sb.ui.fragment.equipment.EquipmentItemGeneralFragment.ARG_SHOW_INTEGRATED_ACTIONS";
	/**
	 * The private keys are used only between onSaveInstanceState and the restore branch of
	 * onCreate.
	 */
	private static final String ARG_KEY_CONTACT_ID = "com.bradetia.sb.ui.fragment.equipment.EquipmentItemGeneralFragment.ARG_KEY_CONTACT_ID";
	private static final String ARG_KEY_STATUS_ID = "com.bradetia.sb.ui.fragment.equipment.EquipmentItemGeneralFragment.ARG_KEY_STATUS_ID";
	private static final String ARG_KEY_SUBSTATUS_ID = "com.bradetia.sb.ui.fragment.equipment.EquipmentItemGeneralFragment.ARG_KEY_SUBSTATUS_ID";
	private static final String ARG_KEY_MANUFACTURER = "com.bradetia.sb.ui.fragment.equipment.EquipmentItemGeneralFragment.ARG_KEY_MANUFACTURER";
	private static final String ARG_KEY_MODEL = "com.bradetia.sb.ui.fragment.equipment.EquipmentItemGeneralFragment.ARG_KEY_MODEL";
	private static final String ARG_KEY_MODEL_ID = "com.bradetia.sb.ui.fragment.equipment.EquipmentItemGeneralFragment.ARG_KEY_MODEL_ID";
	private static final String ARG_KEY_CATEGORY = "com.bradetia.sb.ui.fragment.equipment.EquipmentItemGeneralFragment.ARG_KEY_CATEGORY";
	private static final String ARG_KEY_SERIAL = "com.bradetia.sb.ui.fragment.equipment.EquipmentItemGeneralFragment.ARG_KEY_SERIAL";
	private static final String ARG_KEY_PRODUCT = "com.bradetia.sb.ui.fragment.equipment.EquipmentItemGeneralFragment.ARG_KEY_PRODUCT";
	private static final String ARG_KEY_WARRANTY = "com.bradetia.sb.ui.fragment.equipment.EquipmentItemGeneralFragment.ARG_KEY_WARRANTY";
	private static final String ARG_KEY_NOTES = "com.bradetia.sb.ui.fragment.equipment.EquipmentItemGeneralFragment.ARG_KEY_NOTES";
	private static final String ARG_KEY_DESCRIPTION = "com.bradetia.sb.ui.fragment.equipment.EquipmentItemGeneralFragment.ARG_KEY_DESCRIPTION";
	private static final String ARG_PARENT_ID = "com.bradetia.sb.ui.fragment.equipment.EquipmentItemGeneralFragment.ARG_PARENT_ID";
	private static final String ARG_ROW_LEVEL = "com.bradetia.sb.ui.fragment.equipment.EquipmentItemGeneralFragment.ARG_ROW_LEVEL";
	private static final String ARG_INSTALL = "com.bradetia.sb.ui.fragment.equipment.EquipmentItemGeneralFragment.ARG_INSTALL";
	private static final String ARG_REMOVE = "com.bradetia.sb.ui.fragment.equipment.EquipmentItemGeneralFragment.ARG_REMOVE";
	private static final String ARG_WARR_START = "com.bradetia.sb.ui.fragment.equipment.EquipmentItemGeneralFragment.ARG_WARR_START";
	private static final String ARG_WARR_END = "com.bradetia.sb.ui.fragment.equipment.EquipmentItemGeneralFragment.ARG_WARR_END";
	private static final String ARG_SERVICE_IS_SCHEDULE_ENABLED = "com.bradetia.sb.ui.fragment.equipment.EquipmentItemGeneralFragment.ARG_SERVICE_IS_SCHEDULE_ENABLED";
	private static final String ARG_SERVICE_SCHEDULE_SAVED_INSTANCE = "com.bradetia.sb.ui.fragment.equipment.EquipmentItemGeneralFragment.ARG_SERVICE_SCHEDULE_SAVED_INSTANCE";
	
	/**
	 * These static overrides are read only in the restore branch of onCreate, so they take effect
	 * on the next recreated instance; being static, one value is shared by every instance until it
	 * is consumed.
	 */
	public static Long OverrideCustomerId = null;
	public static Long OverrideLocationId = null;
	public static Long OverrideContactId = null;
	
	// definitions
	public interface EquipmentItemGeneralFragmentListener
	{
		/**
		 * Raised by notifyChange after every edit, including the call made once the view has been
		 * bound.
		 */
		void onChange();
		/**
		 * Save and cancel are raised only from the integrated buttons, which are wired only when
		 * ARG_SHOW_INTEGRATED_ACTIONS was true.
		 */
		void onSaveClicked();
        void onCancelClicked();
		void onSelectCustomerClicked();
		/**
		 * Receives the entity id of the loaded _location, so _location must have been found for
		 * this click to work.
		 */
		void onSelectLocationClicked(long locationId);
		/**
		 * Also receives the location's entity id rather than a contact id.
		 */
		void onSelectContactClicked(long locationId);
	}
	
	/**
	 * Carries the user-facing validation message thrown by getEquipmentItem; the private
	 * constructor means only this fragment creates it.
	 */
	public static class EquipmentItemGeneralException extends Exception
	{
		private EquipmentItemGeneralException(String message)
		{
			super(message);
		}
	}

	// fields
	private Long _equipmentEntityId = null;
	/**
	 * Set by the retrieve runnable, either loaded by entity id or built blank for a new item;
	 * getEquipmentItem loads it again from the database when an entity id is known.
	 */
	private EquipmentItem _equipmentItem = null;
	private CeoCustomer _customer;
	private CeoLocation _location;
	/**
	 * Raw vectors of EquipmentStatus and EquipmentSubstatus rows; the code casts them to typed
	 * vectors wherever it iterates them.
	 */
	private Vector _equipemntItemStatuses = new Vector();
	private Vector _equipmentitemSubstatuses = new Vector();
	/**
	 * Distinct manufacturer names shown by the manufacturer pick-list popup.
	 */
	Vector<IntStringObj> _manufacturerNames = new Vector<IntStringObj>();
	List<EquipmentItemCategory> _categories = new ArrayList<>();
	List<EquipmentItemModel> _models = new ArrayList<>();
	/**
	 * Contacts keyed by contact id, so a duplicate id keeps only the last row put; being a
	 * HashMap, the order of its entries is not the order of the query.
	 */
	Map<Long, CeoContact> _contacts = new HashMap<>();
	
	/**
	 * True while the parent picker dialog is open, so onSaveInstanceState knows to remove it.
	 */
	private boolean _dialogShown = false;
	
	private EquipmentItemGeneralFragmentListener _listener = null;
	
	/**
	 * Null in any of these means "not chosen yet"; the retrieve runnable fills each null one from
	 * the item, so a value set earlier by saved state, arguments or the start-up keys takes
	 * precedence.
	 */
	private Long _editedCustomerId;
	private Long _editedLocationId;
	private Long _editedContactId;
	private Long _editedStatusId = null;
	private Long _editedSubstatusId = null;
	private String _editedManufacturer = null;
	private String _editedModel = null;
	private Long _editedModelId;
	private Long _editedCategoryId;
	private String _editedSerial = null;
	private String _editedProduct = null;
	private Boolean _editedWarranty = null;
	private String _editedNotes = null;
	private String _editedDescription = null;
	private Long _editedParentId = null;
	private Integer _editedRowLevel = null;
	private Calendar _editedInstall = null;
	private Calendar _editedRemoved = null;
	private Calendar _editedWarrantyStart = null;
	private Calendar _editedWarrantyEnd = null;
	/**
	 * Boxed because it is unboxed in several places, which needs it to be filled before the view
	 * is bound.
	 */
	private Boolean _editedIsServiceScheduleEnabled;
	private boolean _showIntegratedActions = false;

	/**
	 * Present only while the schedule section is shown; it shares the item's ServiceSchedule
	 * object when it is created.
	 */
	private ServiceScheduleFragment _serviceScheduleFragment;
	/**
	 * Holds the child's state while the schedule section is hidden or the fragment is being
	 * recreated; it is applied with setInitialSavedState the next time the child is created.
	 */
	private SavedState _serviceScheduleFragmentSavedState;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		// The restore branch and the fresh branch are exclusive, but the arguments below are read
		// in both cases.
		super.onCreate(savedInstanceState);

		// Bundle.getLong, getInt and getBoolean return 0 or false for a missing key, so every
		// restored id, flag and level is non-null and the runnable will not refill it.
		if (savedInstanceState != null)
		{
			// restore saved state
			_editedCustomerId = savedInstanceState.getLong(ARG_KEY_CUSTOMER_ID);
			_editedLocationId = savedInstanceState.getLong(ARG_KEY_LOCATION_ID);
			_editedContactId = savedInstanceState.getLong(ARG_KEY_CONTACT_ID);
			_editedStatusId = savedInstanceState.getLong(ARG_KEY_STATUS_ID);
			_editedSubstatusId = savedInstanceState.getLong(ARG_KEY_SUBSTATUS_ID);
			_editedManufacturer = savedInstanceState.getString(ARG_KEY_MANUFACTURER);
			_editedModel = savedInstanceState.getString(ARG_KEY_MODEL);
			_editedModelId = savedInstanceState.getLong(ARG_KEY_MODEL_ID);
			_editedCategoryId = savedInstanceState.getLong(ARG_KEY_CATEGORY);
			_editedSerial = savedInstanceState.getString(ARG_KEY_SERIAL);
			_editedProduct = savedInstanceState.getString(ARG_KEY_PRODUCT);
			_editedWarranty = savedInstanceState.getBoolean(ARG_KEY_WARRANTY);
			_editedNotes = savedInstanceState.getString(ARG_KEY_NOTES);
			_editedDescription = savedInstanceState.getString(ARG_KEY_DESCRIPTION);
			_editedParentId = savedInstanceState.getLong(ARG_PARENT_ID);
			_editedRowLevel = savedInstanceState.getInt(ARG_ROW_LEVEL);
			// Dates are written only when non-null, so a missing key restores null instead of a
			// zero-millisecond calendar.
			if(savedInstanceState.containsKey(ARG_INSTALL))
			{
				_editedInstall = Calendar.getInstance();
				_editedInstall.setTimeInMillis(savedInstanceState.getLong(ARG_INSTALL));
			}
			if(savedInstanceState.containsKey(ARG_REMOVE))
			{
				_editedRemoved = Calendar.getInstance();
				_editedRemoved.setTimeInMillis(savedInstanceState.getLong(ARG_REMOVE));
			}
			if(savedInstanceState.containsKey(ARG_WARR_START))
			{
				_editedWarrantyStart = Calendar.getInstance();
				_editedWarrantyStart.setTimeInMillis(savedInstanceState.getLong(ARG_WARR_START));
			}
			if(savedInstanceState.containsKey(ARG_WARR_END))
			{
				_editedWarrantyEnd = Calendar.getInstance();
				_editedWarrantyEnd.setTimeInMillis(savedInstanceState.getLong(ARG_WARR_END));
			}
			_editedIsServiceScheduleEnabled = savedInstanceState.getBoolean(ARG_SERVICE_IS_SCHEDULE_ENABLED);
			// The child schedule state is stored only if it existed when the state was saved.
			if(savedInstanceState.containsKey(ARG_SERVICE_SCHEDULE_SAVED_INSTANCE))
			{
				_serviceScheduleFragmentSavedState = savedInstanceState.getParcelable(ARG_SERVICE_SCHEDULE_SAVED_INSTANCE);
			}
			// A pending customer override replaces the restored customer and is consumed, so it
			// applies to one recreation only.
			if(OverrideCustomerId != null)
			{
				_editedCustomerId = OverrideCustomerId;
				OverrideCustomerId = null;
			}
			else
			{
				_editedCustomerId = savedInstanceState.getLong(ARG_KEY_CUSTOMER_ID);
			}
			// The location override applies only when it differs from the restored location.
			// Example: restored 12 with override 15 gives location 15, parent 0 and row level 0;
			// override 12 keeps 12 and the parent as they were.
			if(OverrideLocationId != null && !OverrideLocationId.equals(_editedLocationId))
			{
				_editedLocationId = OverrideLocationId;
				OverrideLocationId = null;
				// when we change location override parent and row level
				_editedParentId = 0L;
				_editedRowLevel = 0;
			}
			else
			{
				// Both branches clear the override, so one left equal to the current location is
				// still consumed.
				_editedLocationId = savedInstanceState.getLong(ARG_KEY_LOCATION_ID);
				OverrideLocationId = null;
			}
			// The contact override has no equality test; any non-null value replaces the restored
			// contact.
			if(OverrideContactId != null)
			{
				_editedContactId = OverrideContactId;
				OverrideContactId = null;
			}
		}
		else
		{
			// On a fresh start the two keys are read and then put back as empty strings; only
			// non-empty values seed manufacturer and product, and since those fields are then
			// non-null the runnable keeps them over the item's values.
			String manuf = GC.getPrfString("PRF_EQ_MANUF", "");
			String productNo = GC.getPrfString("PRF_EQ_PARTNO", "");
			GC.putPrfString("PRF_EQ_MANUF", "");
			GC.putPrfString("PRF_EQ_PARTNO", "");
			if (StringHelper.isNotEmpty(manuf) )
				_editedManufacturer = manuf;
			if (StringHelper.isNotEmpty(productNo) )
				_editedProduct = productNo;
		}
		
		// get arguments
		final Bundle args = getArguments();
		if (args != null)
		{
			if (args.containsKey(ARG_KEY_EQUIPMENT_ENTITY_ID))
			{
				// The entity id is read from the arguments on every creation, so recreation keeps
				// editing the same stored item.
				_equipmentEntityId = args.getLong(ARG_KEY_EQUIPMENT_ENTITY_ID);
			}
			
			// Customer and location arguments are used only on the first creation, so restored
			// edits are not replaced by the initial arguments.
			if(savedInstanceState == null)
			{
				if (args.containsKey(ARG_KEY_CUSTOMER_ID))
				{
					_editedCustomerId = args.getLong(ARG_KEY_CUSTOMER_ID);
				}
				
				if (args.containsKey(ARG_KEY_LOCATION_ID))
				{
					_editedLocationId = args.getLong(ARG_KEY_LOCATION_ID);
				}
			}			
			_showIntegratedActions = args.getBoolean(ARG_SHOW_INTEGRATED_ACTIONS, false);
		}
	}
	
	@Override
	public Runnable retrieveDataRunnable()
	{
		// The returned task loads everything the view binding needs: lookup lists, the item,
		// customer, location, contacts and statuses, and defaults for every edited field still
		// null.
		return new Runnable()
		{
			@Override
			public void run()
			{
				_categories = GC.getEquipmentItemCategories();
				_models = GC.getEquipmentItemModels();

				// The manufacturer list comes from a distinct-manufacturer query, so it offers
				// only values already used by stored items.
				_manufacturerNames = GC.getDBHelper().dbService().getIntStringObjList(EquipmentItem.getSelectDistinctManufacSQL());

				// Without an entity id a blank item is built and receives the chosen customer and
				// location; for the CEO backend it also gets today's install date.
				if (_equipmentEntityId != null)
				{
					_equipmentItem = GC.getDBHelper().dbService().getEntityDB(EquipmentItem.getSelectByEntityId(_equipmentEntityId), EquipmentItem.class);
				}
				else
				{
					_equipmentItem = new EquipmentItem(true);
					_equipmentItem.initiateBlank(0L, 0L, 0L);
					if (GC.IsBackendServiceCEO())
						_equipmentItem.setInstallDate(Calendar.getInstance());
					_equipmentItem.setCustomerID(_editedCustomerId);
					_equipmentItem.setLocationID(_editedLocationId);
				}
				
				// Inactive models are hidden unless the item uses them. Example: A active, B
				// inactive id 2, C inactive id 3, item model 2 leaves A and B.
				List<EquipmentItemModel> hiddenModels = new ArrayList<>();
				for(EquipmentItemModel m : _models)
					if(!m.isActive() && m.getId() != _equipmentItem.getModelId())
						hiddenModels.add(m);
				_models.removeAll(hiddenModels);
				
				// Only null fields are filled, so restored or preset edits stay ahead of the
				// stored item's values.
				if (_editedCustomerId == null)
					_editedCustomerId = _equipmentItem.getCustomerID();
				
				if (_editedLocationId == null)
					_editedLocationId = _equipmentItem.getLocationID();
			
				// An id of 0 means no customer; _customer then stays null and the customer text is
				// left unset.
				if (_editedCustomerId != 0)
					_customer = GC.getDBHelper().dbService().getEntityDB(CeoCustomer.getSelectSql(_editedCustomerId), CeoCustomer.class);
				
				// Likewise a location id of 0 leaves _location null, and the location and contact
				// click handlers need it non-null.
				if (_editedLocationId != 0)
					_location = GC.getDBHelper().dbService().getEntityDB(CeoLocation.getSelectById(_editedLocationId), CeoLocation.class);
				
				if (_editedContactId == null)
					_editedContactId = _equipmentItem.getContactId();
				
				if (_editedStatusId == null)
					_editedStatusId = _equipmentItem.getStatusID();
				
				if (_editedSubstatusId == null)
					_editedSubstatusId = _equipmentItem.getSubStatusID();
				
				if (_editedManufacturer == null)
					_editedManufacturer = _equipmentItem.getManufac();

				if (_editedModel == null)
					_editedModel = _equipmentItem.getModelNo();
				
				if (_editedModelId == null)
					_editedModelId = _equipmentItem.getModelId();
				
				if (_editedCategoryId == null)
					_editedCategoryId = _equipmentItem.getCategoryId();
				
				if (_editedSerial == null)
					_editedSerial = _equipmentItem.getSerialNumber();
				
				if (_editedProduct == null)
					_editedProduct = _equipmentItem.getPartNo();
				
				if (_editedWarranty == null)
					_editedWarranty = _equipmentItem.isWarranty();
				
				if (_editedNotes == null)
					_editedNotes = _equipmentItem.getNotes();
	
				if (_editedDescription == null)
					_editedDescription = _equipmentItem.getDescription();
				
				if (_editedParentId == null)
					_editedParentId = _equipmentItem.getParentID();

				if (_editedRowLevel == null)
					_editedRowLevel = _equipmentItem.getRowLevel();
	
				if (_editedInstall == null)
					_editedInstall = DateUtils.produceNewCal(_equipmentItem.getInstallDate());
	
				if (_editedRemoved == null)
					_editedRemoved = DateUtils.produceNewCal(_equipmentItem.getRemovalDate());
	
				if (_editedWarrantyStart == null)
					_editedWarrantyStart = DateUtils.produceNewCal(_equipmentItem.getWarrStartDate());

				if (_editedWarrantyEnd == null)
					_editedWarrantyEnd = DateUtils.produceNewCal(_equipmentItem.getWarrEndDate());

				// The schedule flag follows the item's ServiceSchedule unless a restored value is
				// already present.
				if(_editedIsServiceScheduleEnabled == null)
					_editedIsServiceScheduleEnabled = _equipmentItem.ServiceSchedule.isEnabled();

				// A failure while building the contact list is printed and leaves _contacts as far
				// as it had been filled, possibly empty.
				try
				{
					// make a list of customer contacts
					List enityList = GC.getDBHelper().dbService().getEnityList(CeoContact.class, CeoContact.getSelectSQLByCustomerId(_editedCustomerId));
					// Cleared first so running the task again does not keep contacts of a
					// previously chosen customer.
					_contacts.clear();
					boolean icluded = false;
					for (Object c : enityList)
					{
						if( ((CeoContact)c).getContactID() == _equipmentItem.getContactId() )
						{
							icluded = true;
						}
					}
					// When the item's current contact is not among the customer's contacts it is
					// loaded by id and put first, so the current selection can still be shown by
					// name.
					if( !icluded )
					{
						// add the item's current contact when it is not among the customer's contacts
						CeoContact cont = GC.getDBHelper().dbService().getEntityDB(CeoContact.getSelectSQLById(_equipmentItem.getContactId()), CeoContact.class);
						if(cont != null)
							enityList.add(0, cont);
					}
					for (Object o : enityList)
					{
						CeoContact c = (CeoContact) o;
						_contacts.put(c.getContactID(), c);
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				
				// read status
				try
				{
					_equipemntItemStatuses = GC.getDBHelper().dbService().getEnitiesDB(EquipmentStatus.getSelectSQL(), EquipmentStatus.class, null);
					_equipmentitemSubstatuses = GC.getDBHelper().dbService().getEnitiesDB(EquipmentSubstatus.getSelectSQL(), EquipmentSubstatus.class, null);

					// For the CEO backend each status gets a "<None>" substatus with id 0 inserted
					// at the front. Example: statuses 1 and 2 give [None(2), None(1), real
					// rows...], so filtering by status 1 yields None(1) before its real
					// substatuses.
					if(GC.IsBackendServiceCEO())
					{
						for(EquipmentStatus es:  (Vector<EquipmentStatus>)_equipemntItemStatuses)
						{
							EquipmentSubstatus noneSub = new EquipmentSubstatus(true);
							noneSub.setStatusID(es.getStatusID());
							noneSub.setSubStatusID(0L);
							noneSub.setSubStatusName("<None>");
							_equipmentitemSubstatuses.add(0, noneSub);
						}
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		};

	}
	
	 @Override
	public View onCreateContentView(LayoutInflater inflater, ViewGroup container)
	 {
		 // Frequency layout and header start hidden in the layout and are shown only when
		 // frequency management is allowed.
		 View view = inflater.inflate(R.layout.fragment_equipment_item_general, container, false);
		 if(GC.allowEquipmentFrequencyManagement())
		 {
			 view.findViewById(R.id.equipment_item_general_frequency_layout).setVisibility(View.VISIBLE);
			 view.findViewById(R.id.equipment_item_general_header).setVisibility(View.VISIBLE);
		 }
		 // The integrated save and cancel buttons call _listener without a null check, so
		 // setListener must have been called before they are clicked.
		 if(_showIntegratedActions)
		 {
			 view.findViewById(R.id.equipment_item_general_action_save).setOnClickListener(new View.OnClickListener()
			 {
				 @Override
				 public void onClick(View v)
				 {
					 _listener.onSaveClicked();
				 }
			 });

			 view.findViewById(R.id.equipment_item_general_action_cancel).setOnClickListener(new View.OnClickListener()
			 {
				 @Override
				 public void onClick(View v)
				 {
					 _listener.onCancelClicked();
				 }
			 });
		 }
		 
		 return view;
	 }

	@Override
	public void onContentViewCreated(final View view)
	{
		// Everything below reads fields filled by onCreate and the retrieve runnable; several of
		// them are unboxed, so that data must be in place before this runs.
		super.onContentViewCreated(view);

		final View contactLayout = view.findViewById(R.id.equipment_item_general_contact_layout);
		final TextView contactText = (TextView) view.findViewById(R.id.equipment_item_general_contact_text);
		final CheckBox frequencyCheckBox = (CheckBox)view.findViewById(R.id.equipment_item_general_frequency_checkbox);
		// One listener instance is shared by every child schedule fragment created below,
		// forwarding its edits to notifyChange.
		final ServiceScheduleFragment.ServiceScheduleFragmentListener serviceScheduleFragmentListener = new ServiceScheduleFragment.ServiceScheduleFragmentListener()
		{
			@Override
			public void onChange()
			{
				notifyChange();
			}
		};
		
		// The checkbox state is set before its listener is attached, so this initial state change
		// does not run the add-or-remove logic.
		frequencyCheckBox.setChecked(_editedIsServiceScheduleEnabled);
		// The child is added here only when the schedule is enabled and frequency management is
		// allowed. setInitialSavedState must come before the add, and commitNow attaches the child
		// at once so later calls in this method can see it.
		if(_editedIsServiceScheduleEnabled && GC.allowEquipmentFrequencyManagement())
		{
			contactLayout.setVisibility(View.VISIBLE);
			_serviceScheduleFragment = new ServiceScheduleFragment();
			_serviceScheduleFragment.GC = GC;
			_serviceScheduleFragment.setListener(serviceScheduleFragmentListener);
			_serviceScheduleFragment._serviceSchedule = _equipmentItem.ServiceSchedule;
			if(_serviceScheduleFragmentSavedState != null)
				_serviceScheduleFragment.setInitialSavedState(_serviceScheduleFragmentSavedState);
			getChildFragmentManager().beginTransaction()
				.add(R.id.equipment_item_general_frequency_fragment_spot, _serviceScheduleFragment)
				.commitNow();
		}
		// Toggling creates a new child schedule fragment, with any saved state applied, or saves
		// and removes the current one; the flag is updated last so notifyChange sees the new
		// value.
		frequencyCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// remove focus from all controls
				view.clearFocus();
				
				if(isChecked)
				{
					// Enabling a schedule with no contact chosen picks the first contact the map
					// yields, because getEquipmentItem refuses a schedule without a contact.
					if((_editedContactId == null || _editedContactId == 0) && _contacts.size() > 0)
					{
						_editedContactId = _contacts.keySet().iterator().next();
						contactText.setText(_contacts.get(_editedContactId).getContactName());
					}
					contactLayout.setVisibility(View.VISIBLE);
					_serviceScheduleFragment = new ServiceScheduleFragment();
					_serviceScheduleFragment.GC = GC;
					_serviceScheduleFragment.setListener(serviceScheduleFragmentListener);
					_serviceScheduleFragment._serviceSchedule = _equipmentItem.ServiceSchedule;
					if(_serviceScheduleFragmentSavedState != null)
						_serviceScheduleFragment.setInitialSavedState(_serviceScheduleFragmentSavedState);
					getChildFragmentManager().beginTransaction()
						.add(R.id.equipment_item_general_frequency_fragment_spot, _serviceScheduleFragment)
						.commitNow();
					// scroll to the service schedule group
					final ScrollView scrollView = (ScrollView) getView().findViewById(R.id.equipment_item_general_scroll_view);
					scrollView.post(new Runnable()
					{
						@Override
						public void run()
						{
							final View frequency = getView().findViewById(R.id.equipment_item_general_frequency_layout);
							scrollView.smoothScrollTo(0, frequency.getTop());
						}
					});			
				}
				else
				{
					// The child's state is saved before removal so re-checking the box restores
					// what the user had entered.
					contactLayout.setVisibility(View.GONE);
					if(_serviceScheduleFragment != null)
					{
						_serviceScheduleFragmentSavedState = getChildFragmentManager().saveFragmentInstanceState(_serviceScheduleFragment);
						getChildFragmentManager().beginTransaction()
							.remove(_serviceScheduleFragment)
							.commitNow();				
						_serviceScheduleFragment = null;
					}
				}
				_editedIsServiceScheduleEnabled = isChecked;
				notifyChange();
			}
		});
		
		
		// Tapping the whole row toggles the checkbox, which runs the listener above.
		view.findViewById(R.id.equipment_item_general_frequency_checkbox_layout).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				frequencyCheckBox.toggle();
				
			}
		});
		// The customer and location section is shown only for the SB360 backend.
		view.findViewById(R.id.equipment_item_general_customer_location_layout).setVisibility(GC.IsBackendSB360() ? View.VISIBLE : View.GONE);

		if (_customer != null)
		{
			String customerDisplayText = CeoCustomer.getCustomerDisplayText(_customer);
			((TextView)view.findViewById(R.id.equipment_item_general_customer_text)).setText(customerDisplayText);
		}
		
		if (_location != null)
		{
			String locationText = CeoLocation.formatDisplayText(_location, GC);
			((TextView)view.findViewById(R.id.equipment_item_general_location_text)).setText(locationText);
		}
		
		view.findViewById(R.id.equipment_item_general_customer_layout).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				_listener.onSelectCustomerClicked();
			}
		});

		view.findViewById(R.id.equipment_item_general_location_layout).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				_listener.onSelectLocationClicked(_location.getDBEntityId());
			}
		});
		
		// The contact name is shown only for a non-zero id found in _contacts; otherwise the text
		// stays as the layout set it.
		if(_editedContactId != null && _editedContactId != 0 && _contacts.get(_editedContactId) != null)
			contactText.setText(_contacts.get(_editedContactId).getContactName());
		contactLayout.findViewById(R.id.equipment_item_general_contact_layout).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				_listener.onSelectContactClicked(_location.getDBEntityId());
			}
		});

		// cache used controls
		final TextView manufacturerEdit = (TextView) view.findViewById(R.id.equipment_item_general_manufacturer_edit);
		final EditText modelEdit = (EditText) view.findViewById(R.id.equipment_item_general_model_edit);
		final TextView removedDateText = (TextView) view.findViewById(R.id.equipment_item_general_removed_date_edit);
		final TextView warrantyStartText = (TextView) view.findViewById(R.id.equipment_item_general_warranty_start_edit);
		final TextView warrantyEndText = (TextView) view.findViewById(R.id.equipment_item_general_warranty_end_edit);
		
		final View warrantyTimeLayout = view.findViewById(R.id.equipment_item_general_warranty_time_layout);
		// The listener is attached before setChecked so the initial call can run it; the lines
		// after it repeat the visibility and date defaults for the case where no state change
		// fires.
		CheckBox w = (CheckBox) view.findViewById(R.id.equipment_item_general_warranty_checkbox);
		w.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				warrantyTimeLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
				_editedWarranty = isChecked;
				// For the CEO backend, turning warranty on fills any missing start or end date
				// with today, so isChanged and getEquipmentItem see real dates.
				if(isChecked)
				{
					if(_editedWarrantyStart == null && GC.IsBackendServiceCEO())
						_editedWarrantyStart = Calendar.getInstance();
					if(_editedWarrantyEnd == null && GC.IsBackendServiceCEO())
						_editedWarrantyEnd = Calendar.getInstance();
				}
				warrantyStartText.setText(CFUtils.fClientDate(DateUtils.produceNewCal(_editedWarrantyStart), DateFormat.getDateInstance(DateFormat.SHORT)));
				warrantyEndText.setText(CFUtils.fClientDate(DateUtils.produceNewCal(_editedWarrantyEnd), DateFormat.getDateInstance(DateFormat.SHORT)));
				notifyChange();
			}
		});
		w.setChecked(_editedWarranty);
		warrantyTimeLayout.setVisibility(_editedWarranty ? View.VISIBLE : View.GONE);
		
		// Same defaults as in the listener, for when setChecked(true) did not count as a state
		// change.
		if(_editedWarranty) {
			if(_editedWarrantyStart == null && GC.IsBackendServiceCEO())
				_editedWarrantyStart = Calendar.getInstance();
			if(_editedWarrantyEnd == null && GC.IsBackendServiceCEO())
				_editedWarrantyEnd = Calendar.getInstance();
		}
		
		manufacturerEdit.setText(_editedManufacturer);
		// Removing before adding keeps a watcher from being attached twice to the same edit if
		// this binding runs again.
		manufacturerEdit.removeTextChangedListener(_manufacturerWatcher);
		manufacturerEdit.addTextChangedListener(_manufacturerWatcher);
		
		// The model watcher is detached while the text is set, because its onTextChanged resets
		// _editedModelId to -1 and the stored model id would otherwise be lost.
		modelEdit.removeTextChangedListener(_modelWatcher);
		modelEdit.setText(_editedModel);
		modelEdit.addTextChangedListener(_modelWatcher);
		
		final EditText serialEdit = (EditText) view.findViewById(R.id.equipment_item_general_serial_edit);
		serialEdit.setText(_editedSerial);
		serialEdit.removeTextChangedListener(_serialWatcher);
		serialEdit.addTextChangedListener(_serialWatcher);
		
		final EditText productEdit = (EditText) view.findViewById(R.id.equipment_item_general_product_edit);
		productEdit.setText(_editedProduct);
		productEdit.removeTextChangedListener(_productWatcher);
		productEdit.addTextChangedListener(_productWatcher);
		
		final EditText notesEdit = (EditText) view.findViewById(R.id.equipment_item_general_notes_edit);
		notesEdit.setText(_editedNotes);
		notesEdit.removeTextChangedListener(_notesWatcher);
		notesEdit.addTextChangedListener(_notesWatcher);
		
		// The description field exists only for the SB360 backend; elsewhere _editedDescription
		// keeps its loaded value.
		if(GC.IsBackendSB360())
		{
			view.findViewById(R.id.equipment_item_general_description_layout).setVisibility(View.VISIBLE);
			final EditText description = (EditText) view.findViewById(R.id.equipment_item_general_description_edit);
			description.setText(_editedDescription);
			description.removeTextChangedListener(_descriptionWatcher);
			description.addTextChangedListener(_descriptionWatcher);
		}
		
		final TextView forcedModelListBtton = (TextView) view.findViewById(R.id.equipment_item_general_model_list_button);
		// A positive model id shows that model's name; 0, or -1 after free typing, shows "<None>".
		if(_editedModelId > 0) {
			EquipmentItemModel mod = GC.getEquipmentItemModel(_editedModelId);
			forcedModelListBtton.setText(mod.getName());
		}
		else
			forcedModelListBtton.setText("<None>");
		
		// With a forced model list the free-text model row is hidden and models can only be picked
		// from _models.
		if(GC.useEquipmentModelList())
		{
			view.findViewById(R.id.equipment_item_general_free_model_layout).setVisibility(View.GONE);
			forcedModelListBtton.setVisibility(View.VISIBLE);
			forcedModelListBtton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					PopupMenu popup = new PopupMenu(getActivity(), forcedModelListBtton);
			        Menu menu = popup.getMenu();
			        
					for (final EquipmentItemModel model : _models)
					{
						menu.add(model.getName()).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
						{
							@Override
							public boolean onMenuItemClick(MenuItem item)
							{
								// The name is written into the model edit with the watcher
								// detached, so the picked id is kept instead of being reset to -1.
								modelEdit.removeTextChangedListener(_modelWatcher);
								modelEdit.setText(model.getName());
								modelEdit.addTextChangedListener(_modelWatcher);
								_editedModelId = model.getId();
								_editedModel = model.getName();
								forcedModelListBtton.setText(model.getName());
								notifyChange();
								return true;
							}
						});
					}
			        
			        popup.show();

				}
			});
		}
		
		// When models exist the free-text row also gets a list button; picking from it sets the
		// same fields as the forced list, anchored to the model row.
		final boolean hasModels = _models.size() > 0;
		if(hasModels)
		{
			final View modelList = view.findViewById(R.id.equipment_item_general_model_list_layout);
			modelList.setVisibility(View.VISIBLE);
			view.findViewById(R.id.equipment_item_general_free_model_list_button).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					PopupMenu popup = new PopupMenu(getActivity(), modelList);
			        Menu menu = popup.getMenu();
			        
					for (final EquipmentItemModel model : _models)
					{
						menu.add(model.getName()).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
						{
							@Override
							public boolean onMenuItemClick(MenuItem item)
							{
								modelEdit.removeTextChangedListener(_modelWatcher);
								modelEdit.setText(model.getName());
								modelEdit.addTextChangedListener(_modelWatcher);
								_editedModelId = model.getId();
								_editedModel = model.getName();
								forcedModelListBtton.setText(model.getName());
								notifyChange();									
								return true;
							}
						});
					}
			        
			        popup.show();

				}
			});
						
		}
		
		// With no categories the category row stays hidden and _editedCategoryId keeps its loaded
		// value.
		final boolean hasCategories = _categories.size() > 0;
		if(hasCategories)
		{
			view.findViewById(R.id.equipment_item_general_category_layout).setVisibility(View.VISIBLE);
			
			final TextView categoryText = (TextView)view.findViewById(R.id.equipment_item_general_category_button);
			// A positive category id shows that category's name; 0 shows "<None>".
			if(_editedCategoryId > 0) {
				EquipmentItemCategory cat = GC.getEquipmentItemCategory(_editedCategoryId);
				categoryText.setText(cat.getName());
			}
			else
				categoryText.setText("<None>");
			
			
			categoryText.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The list is rebuilt on each click from the active categories plus the item's
					// own category, even if inactive.
					List<EquipmentItemCategory> tempCategories = new ArrayList<>(_categories);
					final List<EquipmentItemCategory> validCategories = new ArrayList<>();

					for(EquipmentItemCategory c : tempCategories)
					{
						if(c.isActive() || c.getId() == _equipmentItem.getCategoryId())
							validCategories.add(c);
					}

					// "<None>" with id 0 is prepended when nothing is valid or a category is not
					// required. Example: required with two active categories gives two rows; not
					// required gives "<None>" followed by those two.
					if(validCategories.size() == 0 || !GC.isEquipmentItemCategoryRequired())
					{
						EquipmentItemCategory noneCat = new EquipmentItemCategory(true);
						noneCat.setName("<None>");
						noneCat.setId(0L);
						validCategories.add(0, noneCat);
					}
					
					String[] categoryItems = new String[validCategories.size()];
					for(int i=0; i < validCategories.size();i++)
						categoryItems[i] = validCategories.get(i).getName();
					
					AlertDialog.Builder catBuilder = new AlertDialog.Builder(getActivity());
					catBuilder.setItems(categoryItems, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The dialog's index maps straight into validCategories because
							// categoryItems was built from it in the same order.
							EquipmentItemCategory cat = validCategories.get(which);
							categoryText.setText(cat.getName());
							_editedCategoryId = cat.getId();
							notifyChange();
						}
					});
					catBuilder.setTitle("Category");
					catBuilder.show();
				}
			});
		
		}

		// The status adapter maps each EquipmentStatus to its id and name so selection by id works
		// through WidgetHelper.
		SBSpinnerAdapter statusAdapter = new SBSpinnerAdapter(getActivity().getLayoutInflater())
		{
			@Override
			public long getIdForItem(Object item)
			{
				EquipmentStatus p = (EquipmentStatus) item;
				return p.getStatusID();
			}
			
			@Override
			public String getTitleForItem(Object item)
			{
				EquipmentStatus p = (EquipmentStatus) item;
				return p.getStatusName();
			}
		};
		statusAdapter.setData(_equipemntItemStatuses);
		// statusSpinner holds substatuses and priorityStatusSpinner holds statuses, as their
		// resource ids show.
		final Spinner statusSpinner = (Spinner) view.findViewById(R.id.equipment_item_general_substatus_spinner);
		final Spinner priorityStatusSpinner = (Spinner) view.findViewById(R.id.equipment_item_general_status_spinner);
		priorityStatusSpinner.setAdapter(statusAdapter);
		WidgetHelper.selectSpinnerItemById(priorityStatusSpinner, _editedStatusId);
		
		
		// This check applies only to the CEO backend; status id 1 also discards any removed date
		// already held.
		if(GC.IsBackendServiceCEO())
		{
			// status 1 has no removed date
			if(_editedStatusId == 1L) {
				removedDateText.setText("");
				_editedRemoved = null;
				removedDateText.setEnabled(false);
			}
			else {
				removedDateText.setText(CFUtils.fClientDate(DateUtils.produceNewCal(_editedRemoved), DateFormat.getDateInstance(DateFormat.SHORT)));
				removedDateText.setEnabled(true);				
			}
		}

		
		// The spinner reports the initial selection as well; because that id equals
		// _editedStatusId, nothing runs then and the restored substatus survives.
		priorityStatusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, final long id)
			{
				// on status change update substatus list
				if (id != _editedStatusId)
				{
					// A new status resets the substatus to -1, since the old substatus belongs to
					// another status.
					_editedStatusId = id;
					_editedSubstatusId = (long) -1;
					// For the CEO backend, leaving status 1 sets the removed date to now, and
					// moving to status 1 clears and disables it.
					if(GC.IsBackendServiceCEO())
					{
						if(_editedStatusId == 1L) {
							removedDateText.setText("");
							_editedRemoved = null;
							removedDateText.setEnabled(false);
						} else {
							_editedRemoved = Calendar.getInstance();
							removedDateText.setText(CFUtils.fClientDate(DateUtils.produceNewCal(_editedRemoved), DateFormat.getDateInstance(DateFormat.SHORT)));
							removedDateText.setEnabled(true);
						}
					}
					notifyChange();
					
					// The substatus spinner gets a new adapter filtered to the new status and a
					// new listener; the listener only notifies on a real change, so its initial
					// report does not mark the form changed.
					Vector statusFiltered = new Vector();
					for(EquipmentSubstatus es : (Vector<EquipmentSubstatus>)_equipmentitemSubstatuses)
					{
						if(es.getStatusID() == id)
						{
							statusFiltered.add(es);
						}
					}
					SBSpinnerAdapter statusAdapter = new SBSpinnerAdapter(getActivity().getLayoutInflater())
					{
						@Override
						public long getIdForItem(Object item)
						{
							EquipmentSubstatus p = (EquipmentSubstatus) item;
							return p.getSubStatusID();
						}
						
						@Override
						public String getTitleForItem(Object item)
						{
							EquipmentSubstatus p = (EquipmentSubstatus) item;
							return p.getSubStatusName();
						}
					};
					statusAdapter.setData(statusFiltered);
					
					statusSpinner.setAdapter(statusAdapter);
					WidgetHelper.selectSpinnerItemById(statusSpinner, _editedSubstatusId);
					statusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
					{
						@Override
						public void onItemSelected(AdapterView<?> parent, View view, int position, final long statusSelectedId)
						{
							if (_editedSubstatusId != statusSelectedId)
							{
								_editedSubstatusId = statusSelectedId;
								notifyChange();
							}
						}
						
						@Override
						public void onNothingSelected(AdapterView<?> parent)
						{
						}
					});
				}
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});

		// The first substatus list uses the status chosen at bind time; later status changes
		// rebuild it in the listener above.
		Vector statusFiltered2 = new Vector();
		for(EquipmentSubstatus es : (Vector<EquipmentSubstatus>)_equipmentitemSubstatuses)
		{
			if(es.getStatusID() == _editedStatusId)
			{
				statusFiltered2.add(es);
			}
		}
		SBSpinnerAdapter statusAdapter2 = new SBSpinnerAdapter(getActivity().getLayoutInflater())
		{
			@Override
			public long getIdForItem(Object item)
			{
				EquipmentSubstatus p = (EquipmentSubstatus) item;
				return p.getSubStatusID();
			}
			
			@Override
			public String getTitleForItem(Object item)
			{
				EquipmentSubstatus p = (EquipmentSubstatus) item;
				return p.getSubStatusName();
			}
		};
		statusAdapter2.setData(statusFiltered2);
		
		statusSpinner.setAdapter(statusAdapter2);
		WidgetHelper.selectSpinnerItemById(statusSpinner, _editedSubstatusId);
		statusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, final long statusSelectedId)
			{
				if (_editedSubstatusId != statusSelectedId)
				{
					_editedSubstatusId = statusSelectedId;
					notifyChange();
				}
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});

		// Picking a manufacturer only sets the edit's text; the attached manufacturer watcher then
		// updates _editedManufacturer and calls notifyChange.
		view.findViewById(R.id.equipment_item_general_manufacturer_list_button).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v) {
				
				PopupMenu popup = new PopupMenu(getActivity(), v);
		        Menu menu = popup.getMenu();
		        
				for (final IntStringObj manufacturer : _manufacturerNames)
				{
					menu.add(manufacturer.StrVal).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
					{
						@Override
						public boolean onMenuItemClick(MenuItem item)
						{
							manufacturerEdit.setText(item.getTitle());
							return true;
						}
					});
				}
		        
		        popup.show();
			}
		});
		
		final TextView installedDateText = (TextView) view.findViewById(R.id.equipment_item_general_installed_date_edit);
		
		// The picker opens at the edited install date or, if there is none, today; DatePicker and
		// Calendar both use months from 0, so 5 March is month 2 on both sides.
		installedDateText.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Calendar cal = null;
				if(_editedInstall != null) {
					cal = _editedInstall;
				} else {
					cal = Calendar.getInstance();
				}
				
				// The dialog's own onClick is overridden so only the positive button writes the
				// date; other buttons fall through to the default handling.
				DatePickerDialog  dialog = new DatePickerDialog(getActivity(), null, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH))
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						if (which == DialogInterface.BUTTON_POSITIVE)
						{
							DatePicker dp = ((DatePickerDialog)dialog).getDatePicker();
							int year = dp.getYear();
							int month = dp.getMonth();
							int day = dp.getDayOfMonth();

							// Only year, month and day are set, so an existing calendar keeps its
							// time of day and a new one takes the current time.
							if(_editedInstall == null)
								_editedInstall = Calendar.getInstance();
							
							_editedInstall.set(Calendar.YEAR, year);
							_editedInstall.set(Calendar.MONTH, month);
							_editedInstall.set(Calendar.DAY_OF_MONTH, day);
							
							installedDateText.setText(CFUtils.fClientDate(_editedInstall, DateFormat.getDateInstance(DateFormat.SHORT)));
							notifyChange();
						}
						else
						{
							super.onClick(dialog, which);
						}
					}
				};
				dialog.setTitle("Installed Date");
				// The neutral "Clear" button, which sets the date to null, is offered only for the
				// SB360 backend.
				if(GC.IsBackendSB360())
				{
					dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Clear", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							_editedInstall = null;
							installedDateText.setText("");
							notifyChange();
					}});
				}
				dialog.show();
			}
		});

		removedDateText.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// For the CEO backend a missing removed date becomes today as soon as the field is
				// tapped, even if the dialog is then dismissed.
				if(_editedRemoved == null && GC.IsBackendServiceCEO())
					_editedRemoved = Calendar.getInstance();
				Calendar cal = null;
				if(_editedRemoved != null) {
					cal = _editedRemoved;
				} else {
					cal = Calendar.getInstance();
				}
				
				DatePickerDialog  dialog = new DatePickerDialog(getActivity(), null, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH))
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						if (which == DialogInterface.BUTTON_POSITIVE)
						{
							DatePicker dp = ((DatePickerDialog)dialog).getDatePicker();
							int year = dp.getYear();
							int month = dp.getMonth();
							int day = dp.getDayOfMonth();

							if(_editedRemoved == null)
								_editedRemoved = Calendar.getInstance();
							_editedRemoved.set(Calendar.YEAR, year);
							_editedRemoved.set(Calendar.MONTH, month);
							_editedRemoved.set(Calendar.DAY_OF_MONTH, day);
							
							removedDateText.setText(CFUtils.fClientDate(_editedRemoved, DateFormat.getDateInstance(DateFormat.SHORT)));
							notifyChange();
						}
						else
						{
							super.onClick(dialog, which);
						}
					}
				};
				dialog.setTitle("Removed Date");
				if(GC.IsBackendSB360())
				{
					dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Clear", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							_editedRemoved = null;
							removedDateText.setText("");
							notifyChange();
					}});
				}
				dialog.show();
			}
		});
		
		// The initial date texts are set once, after all the click handlers are wired.
		installedDateText.setText(CFUtils.fClientDate(DateUtils.produceNewCal(_editedInstall), DateFormat.getDateInstance(DateFormat.SHORT)));
		removedDateText.setText(CFUtils.fClientDate(DateUtils.produceNewCal(_editedRemoved), DateFormat.getDateInstance(DateFormat.SHORT)));
		
		// Works like the install date picker but on the warranty start date.
		warrantyStartText.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				Calendar cal = null;
				if(_editedWarrantyStart != null) {
					cal = _editedWarrantyStart;
				} else {
					cal = Calendar.getInstance();
				}
				
				DatePickerDialog  dialog = new DatePickerDialog(getActivity(), null, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH))
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						if (which == DialogInterface.BUTTON_POSITIVE)
						{
							DatePicker dp = ((DatePickerDialog)dialog).getDatePicker();
							int year = dp.getYear();
							int month = dp.getMonth();
							int day = dp.getDayOfMonth();

							if(_editedWarrantyStart == null)
								_editedWarrantyStart = Calendar.getInstance();
							_editedWarrantyStart.set(Calendar.YEAR, year);
							_editedWarrantyStart.set(Calendar.MONTH, month);
							_editedWarrantyStart.set(Calendar.DAY_OF_MONTH, day);
							
							warrantyStartText.setText(CFUtils.fClientDate(_editedWarrantyStart, DateFormat.getDateInstance(DateFormat.SHORT)));
							
							notifyChange();
						}
						else
						{
							super.onClick(dialog, which);
						}
					}
				};
				dialog.setTitle("Warranty Start");
				if(GC.IsBackendSB360())
				{
					dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Clear", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							_editedWarrantyStart = null;
							warrantyStartText.setText("");
							notifyChange();
					}});
				}
				dialog.show();
			}
		});
	
		// Works like the install date picker but on the warranty end date.
		warrantyEndText.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				Calendar cal = null;
				if(_editedWarrantyEnd != null) {
					cal = _editedWarrantyEnd;
				} else {
					cal = Calendar.getInstance();
				}
				
				DatePickerDialog  dialog = new DatePickerDialog(getActivity(), null, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH))
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						if (which == DialogInterface.BUTTON_POSITIVE)
						{
							DatePicker dp = ((DatePickerDialog)dialog).getDatePicker();
							int year = dp.getYear();
							int month = dp.getMonth();
							int day = dp.getDayOfMonth();

							if(_editedWarrantyEnd == null)
								_editedWarrantyEnd = Calendar.getInstance();
							_editedWarrantyEnd.set(Calendar.YEAR, year);
							_editedWarrantyEnd.set(Calendar.MONTH, month);
							_editedWarrantyEnd.set(Calendar.DAY_OF_MONTH, day);
							
							warrantyEndText.setText(CFUtils.fClientDate(_editedWarrantyEnd, DateFormat.getDateInstance(DateFormat.SHORT)));
							notifyChange();
						}
						else
						{
							super.onClick(dialog, which);
						}
					}
				};
				dialog.setTitle("Warranty End");
				if(GC.IsBackendSB360())
				{
					dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Clear", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							_editedWarrantyEnd = null;
							warrantyEndText.setText("");
							notifyChange();
					}});
				}
				dialog.show();
			}
		});

		warrantyStartText.setText(CFUtils.fClientDate(DateUtils.produceNewCal(_editedWarrantyStart), DateFormat.getDateInstance(DateFormat.SHORT)));
		warrantyEndText.setText(CFUtils.fClientDate(DateUtils.produceNewCal(_editedWarrantyEnd), DateFormat.getDateInstance(DateFormat.SHORT)));

		final TextView parentButton = (TextView) view.findViewById(R.id.equipment_item_general_parent_button);
		// The picker is limited to the edited location and leaves out this item's own id, so an
		// item cannot be chosen as its own parent.
		parentButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Bundle args = new Bundle();
				args.putLong("com.bradetia.sb.ui.fragment.equipment.EquipmentItemListDialog.ARG_KEY_LOCATION_ID", _editedLocationId);
				args.putLong("com.bradetia.sb.ui.fragment.equipment.EquipmentItemListDialog.ARG_KEY_EQUIPMENT_ID_TO_IGNORE", _equipmentItem.getOSEquipID());
				args.putBoolean("com.bradetia.sb.ui.fragment.equipment.EquipmentItemListDialog.ARG_KEY_SELECT_PARENT_MODE", true);
				EquipmentItemListDialog dlg = new EquipmentItemListDialog();
				dlg.setArguments(args);
				dlg.setListener(new EquipmentItemListDialog.EquipmentItemListDialogListener()
				{
					@Override
					public void onEquipmentItemSelected(long equipmentItemId)
					{
						_dialogShown = false;
						// A chosen parent sets the parent id and a row level one deeper. Example:
						// a parent at level 2 makes this item level 3; "no parent" resets both to
						// 0.
						if(equipmentItemId != EquipmentItemListDialog.NO_PARENT_ENTITY_ID)
						{
							String sql = EquipmentItem.getSelectByEntityId(equipmentItemId);
							EquipmentItem e = GC.getDBHelper().dbService().getEntityDB(sql, EquipmentItem.class);
							parentButton.setText(e.toString());
							_editedParentId = e.getOSEquipID();
							_editedRowLevel = e.getRowLevel() + 1;
						}
						else
						{
						    parentButton.setText("<None>");
						    _editedParentId = 0L;
						    _editedRowLevel = 0;
						}
						notifyChange();
					}
				});
				// The flag is set before show so onSaveInstanceState can find the dialog by its
				// "dialog" tag.
				_dialogShown = true;
				dlg.show(getChildFragmentManager(), "dialog");
			}
		});
		// A parent id of 0 or less shows "<None>"; otherwise the stored parent item's text is
		// shown.
		if (_editedParentId <=0 )
		{
		    parentButton.setText("<None>");
		}
		else
		{
			parentButton.setText(GC.getDBHelper().findEquipmentItem(_editedParentId).toString());
		}
		
		// Called once after binding so integrated actions and the listener reflect the starting
		// state.
		notifyChange();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// The child is saved into our own field and removed before super runs, so the fragment
		// manager does not restore it by itself; onContentViewCreated adds it again with that
		// state. The allowing-state-loss commit is used because state is being saved.
		if(_serviceScheduleFragment != null)
		{
			_serviceScheduleFragmentSavedState = getChildFragmentManager().saveFragmentInstanceState(_serviceScheduleFragment);
			getChildFragmentManager().beginTransaction()
				.remove(_serviceScheduleFragment)
				.commitNowAllowingStateLoss();				
			_serviceScheduleFragment = null;
		}
		super.onSaveInstanceState(outState);
		
		// An open parent picker is removed so it is not recreated along with the fragment.
		if (_dialogShown)
		{
			Fragment f = getChildFragmentManager().findFragmentByTag("dialog");
			if (f != null)
				getChildFragmentManager().beginTransaction().remove(f).commitNowAllowingStateLoss();
			_dialogShown = false;
		}
		
		// putLong, putInt and putBoolean unbox their arguments, so all these edited fields must be
		// non-null by the time state is saved.
		outState.putLong(ARG_KEY_CUSTOMER_ID, _editedCustomerId);
		outState.putLong(ARG_KEY_LOCATION_ID, _editedLocationId);
		outState.putLong(ARG_KEY_CONTACT_ID, _editedContactId);
		outState.putLong(ARG_KEY_STATUS_ID, _editedStatusId);
		outState.putLong(ARG_KEY_SUBSTATUS_ID, _editedSubstatusId);
		outState.putString(ARG_KEY_MANUFACTURER, _editedManufacturer);
		outState.putString(ARG_KEY_MODEL, _editedModel);
		outState.putLong(ARG_KEY_MODEL_ID, _editedModelId);
		outState.putLong(ARG_KEY_CATEGORY, _editedCategoryId);
		outState.putString(ARG_KEY_SERIAL, _editedSerial);
		outState.putString(ARG_KEY_PRODUCT, _editedProduct);
		outState.putBoolean(ARG_KEY_WARRANTY, _editedWarranty);
		outState.putString(ARG_KEY_NOTES, _editedNotes);
		outState.putString(ARG_KEY_DESCRIPTION, _editedDescription);
		outState.putLong(ARG_PARENT_ID, _editedParentId);
		outState.putInt(ARG_ROW_LEVEL, _editedRowLevel);
		// Dates are written only when present; onCreate treats a missing key as null.
		if(_editedInstall != null)
			outState.putLong(ARG_INSTALL, _editedInstall.getTimeInMillis());
		if(_editedRemoved != null)
			outState.putLong(ARG_REMOVE, _editedRemoved.getTimeInMillis());
		if(_editedWarrantyStart != null)
			outState.putLong(ARG_WARR_START, _editedWarrantyStart.getTimeInMillis());
		if(_editedWarrantyEnd != null)
			outState.putLong(ARG_WARR_END, _editedWarrantyEnd.getTimeInMillis());
		outState.putBoolean(ARG_SERVICE_IS_SCHEDULE_ENABLED, _editedIsServiceScheduleEnabled );
		if(_serviceScheduleFragmentSavedState != null)
			outState.putParcelable(ARG_SERVICE_SCHEDULE_SAVED_INSTANCE, _serviceScheduleFragmentSavedState);
	}
	
	public void setListener(EquipmentItemGeneralFragmentListener listener)
	{
		_listener = listener;
	}

	public boolean isChanged()
	{ 
		// Before data is loaded nothing counts as changed, and a brand-new item always counts as
		// changed.
		if(_equipmentItem == null)
			return false;
		if(_equipmentItem.isTotallyNew())
			return true;
		// Changes inside the schedule child count even when every field here matches.
		if(_serviceScheduleFragment != null && _serviceScheduleFragment.isChanged())
			return true;
		// The contact counts only with the schedule enabled, the removed date only for status 2 or
		// SB360, and warranty dates only while warranty is on; other fields are always compared.
		return _equipmentItem.getCustomerID() 			!= _editedCustomerId 
				|| _equipmentItem.getLocationID() 		!= _editedLocationId
				|| (_equipmentItem.getContactId() 		!= _editedContactId && _editedIsServiceScheduleEnabled )
				|| _equipmentItem.getStatusID() 		!= _editedStatusId
				|| _equipmentItem.getSubStatusID() 		!= _editedSubstatusId
				|| !_editedManufacturer.equals(_equipmentItem.getManufac())
				|| !_editedModel.equals(_equipmentItem.getModelNo())
				|| !_editedModelId.equals(_equipmentItem.getModelId())
				|| !_editedCategoryId.equals(_equipmentItem.getCategoryId())
				|| !_editedSerial.equals(_equipmentItem.getSerialNumber())
				|| !_editedProduct.equals(_equipmentItem.getPartNo())
				|| !_editedWarranty.equals(_equipmentItem.isWarranty())
				|| !_editedNotes.equals(_equipmentItem.getNotes())
				|| !_editedDescription.equals(_equipmentItem.getDescription())
				|| _editedParentId != _equipmentItem.getParentID()
				|| _editedRowLevel != _equipmentItem.getRowLevel()
				|| !CalanderHelper.isSameDay2(_editedInstall, _equipmentItem.getInstallDate())
				|| ((_editedStatusId == 2L || GC.IsBackendSB360()) && !CalanderHelper.isSameDay2(_editedRemoved, _equipmentItem.getRemovalDate()))
				|| (_editedWarranty && (!CalanderHelper.isSameDay2(_editedWarrantyStart, _equipmentItem.getWarrStartDate())
						|| !CalanderHelper.isSameDay2(_editedWarrantyEnd, _equipmentItem.getWarrEndDate())
						))
				|| _editedIsServiceScheduleEnabled != _equipmentItem.ServiceSchedule.isEnabled()
				;
	}
	
	
	
	public boolean isCreatingNewItem()
	{
		return _equipmentItem != null && _equipmentItem.isTotallyNew();
	}

	public boolean isServiceScheduleEnabled()
	{
		return _editedIsServiceScheduleEnabled;
	}
	
	/**
	 * The child is dropped and every edited field is reset from _equipmentItem before reload() is
	 * called.
	 */
	public void clearChanges()
	{
		if(_serviceScheduleFragment != null)
		{
			getChildFragmentManager().beginTransaction()
				.remove(_serviceScheduleFragment)
				.commitNow();				
			_serviceScheduleFragment = null;
		}
		_editedCustomerId	 			= _equipmentItem.getCustomerID();
		_editedLocationId	 			= _equipmentItem.getLocationID();
		_editedContactId	 			= _equipmentItem.getContactId();
		_editedStatusId		 			= _equipmentItem.getStatusID();
		_editedSubstatusId	 			= _equipmentItem.getSubStatusID();
		_editedManufacturer	 			= _equipmentItem.getManufac();
		_editedModel 					= _equipmentItem.getModelNo();
		_editedModelId 					= _equipmentItem.getModelId();
		_editedCategoryId 				= _equipmentItem.getCategoryId();
		_editedSerial 					= _equipmentItem.getSerialNumber();
		_editedProduct 					= _equipmentItem.getPartNo();
		_editedWarranty 				= _equipmentItem.isWarranty();
		_editedNotes 					= _equipmentItem.getNotes();
		_editedDescription				= _equipmentItem.getDescription();
		_editedParentId 				= _equipmentItem.getParentID();
		_editedRowLevel					= _equipmentItem.getRowLevel();
		_editedInstall					= DateUtils.produceNewCal(_equipmentItem.getInstallDate());
		_editedRemoved					= DateUtils.produceNewCal(_equipmentItem.getRemovalDate());
		_editedWarrantyStart			= DateUtils.produceNewCal(_equipmentItem.getWarrStartDate());
		_editedWarrantyEnd				= DateUtils.produceNewCal(_equipmentItem.getWarrEndDate());
		_editedIsServiceScheduleEnabled = _equipmentItem.ServiceSchedule.isEnabled();
		reload();
	}

	@Override
	public boolean isScrollable()
	{
		return true;
	}
	
	/**
	 * Needs the view to exist when integrated actions are on; the bar is shown only while
	 * isChanged is true, and the listener here is optional.
	 */
	private void notifyChange()
	{
		if(_showIntegratedActions)
		{
			getView().findViewById(R.id.equipment_item_general_action_layout).setVisibility(isChanged() ? View.VISIBLE : View.GONE);
		}
		if (_listener != null)
			_listener.onChange();
	}
	
	/**
	 * Checks model and category first. For an existing item it then loads a fresh copy and applies
	 * all edits to it; an exception raised after the setters leaves those setters applied to
	 * _equipmentItem.
	 */
	public EquipmentItem getEquipmentItem() throws EquipmentItemGeneralException
	{
		if(GC.isEquipmentItemModelRequired() && StringHelper.isEmptyOrWhiteSpace(_editedModel))
			throw new EquipmentItemGeneralException("Asset model is required");
		// Category 0 is the "<None>" choice, so it fails when a category is required.
		if(GC.isEquipmentItemCategoryRequired() && _editedCategoryId == 0)
			throw new EquipmentItemGeneralException("Asset category is required");
			
		if (_equipmentEntityId != null)
			_equipmentItem = GC.getDBHelper().dbService().getEntityDB(EquipmentItem.getSelectByEntityId(_equipmentEntityId), EquipmentItem.class);
		_equipmentItem.setCustomerID(_editedCustomerId);
		_equipmentItem.setLocationID(_editedLocationId);
		// The contact is written only with the schedule enabled, and then it must be non-zero.
		if(_editedIsServiceScheduleEnabled)
		{
			if(_editedContactId == null || _editedContactId == 0)
				throw new EquipmentItemGeneralException("A contact must be selected"); 
			_equipmentItem.setContactId(_editedContactId);
		}
		_equipmentItem.setStatusID(_editedStatusId);
		_equipmentItem.setSubStatusID(_editedSubstatusId);
		_equipmentItem.setManufac(_editedManufacturer);
		_equipmentItem.setModelNo(_editedModel);
		_equipmentItem.setModelId(_editedModelId);
		_equipmentItem.setCategoryId(_editedCategoryId);
		_equipmentItem.setSerialNumber(_editedSerial);
		_equipmentItem.setPartNo(_editedProduct);
		_equipmentItem.setWarranty(_editedWarranty);
		_equipmentItem.setNotes(_editedNotes);
		_equipmentItem.setDescription(_editedDescription);
		_equipmentItem.setParentID(_editedParentId);
		_equipmentItem.setRowLevel(_editedRowLevel);
		_equipmentItem.setInstallDate(DateUtils.produceNewCal(_editedInstall));
		_equipmentItem.setRemovalDate(DateUtils.produceNewCal(_editedRemoved));
		_equipmentItem.setWarrStartDate(DateUtils.produceNewCal(_editedWarrantyStart));
		_equipmentItem.setWarrEndDate(DateUtils.produceNewCal(_editedWarrantyEnd));
		
		if(_serviceScheduleFragment != null)
		{
			// Validate items from the service schedule fragment
			ServiceSchedule ss = _serviceScheduleFragment.getServiceSchedule();
			// Frequency must be in 1 to 365 and threshold in 0 to 365. Example: frequency 0 or 366
			// fails, and threshold 0 passes.
			if(ss.getFrequency() < 1 || ss.getFrequency() > 365)
				throw new EquipmentItemGeneralException("The Frequency must be between 1 and 365");
			if(ss.getThreshold() < 0 || ss.getThreshold() > 365)
				throw new EquipmentItemGeneralException("The Threshold must be between 0 and 365");
			if(ss.getTargetDate() == null)
				throw new EquipmentItemGeneralException("Target Date is required");
			if(ss.getTargetTime() == null)
				throw new EquipmentItemGeneralException("Target Time is required");
			if(ss.getEstimatedDuration() < 1)
				throw new EquipmentItemGeneralException("Estimated Duration is required");
			// The child's schedule replaces the item's own only while the child exists.
			_equipmentItem.ServiceSchedule = ss;
		}
		// do not clear existing schedule if the fragment is not used
		_equipmentItem.ServiceSchedule.setEnabled(_editedIsServiceScheduleEnabled);
		// The schedule is linked to the item's id on every call, whether or not the child was
		// used.
		_equipmentItem.ServiceSchedule.setEquipmentItemId(_equipmentItem.getOSEquipID());
		return _equipmentItem;
	}
	
	/**
	 * Each watcher copies the whole text into its field on every change, so the field always holds
	 * the current text of its edit.
	 */
	private TextWatcher _manufacturerWatcher = new TextWatcher()
	{		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			_editedManufacturer = s.toString();
			notifyChange();
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}
		
		@Override
		public void afterTextChanged(Editable s)
		{
		}
	};

	private TextWatcher _modelWatcher = new TextWatcher()
	{		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			// Any typed change unlinks the model from the list by setting the id to -1. Example:
			// pick model 7, then type one character, and the id becomes -1 while the list button
			// still shows the old name.
			_editedModel = s.toString();
			_editedModelId = -1L;
			notifyChange();
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}
		
		@Override
		public void afterTextChanged(Editable s)
		{
		}
	};

	private TextWatcher _serialWatcher = new TextWatcher()
	{		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			_editedSerial = s.toString();
			notifyChange();
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}
		
		@Override
		public void afterTextChanged(Editable s)
		{
		}
	};

	private TextWatcher _productWatcher = new TextWatcher()
	{		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			_editedProduct = s.toString();
			notifyChange();
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}
		
		@Override
		public void afterTextChanged(Editable s)
		{
		}
	};

	private TextWatcher _notesWatcher = new TextWatcher()
	{		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			_editedNotes = s.toString();
			notifyChange();
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}
		
		@Override
		public void afterTextChanged(Editable s)
		{
		}
	};
	
	private TextWatcher _descriptionWatcher = new TextWatcher()
	{		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			_editedDescription = s.toString();
			notifyChange();
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}
		
		@Override
		public void afterTextChanged(Editable s)
		{
		}
	};
}
