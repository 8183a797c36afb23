/*
 * Runs a small screen flow for one equipment item in a single child slot, driven by the integer
 * `_state`. State 0 shows the tabbed item view, states 1 to 3 pick a customer, a location and a
 * contact, state 4 edits a schedule line, state 5 searches products, services or bundles, and
 * state 6 edits a bundle instance. `goToState` is the only path between screens: it saves the
 * outgoing child's state into a field, removes that child with `commitNow`, then builds the child
 * for the new state with listeners that call back into `goToState`, `onSave` or `onCancel`.
 * `_state`, the picked ids and the child snapshots go into the instance bundle, and `onResume`
 * rebuilds the current screen from them.
 */
package com.bradetia.sb.ui.fragment.equipment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.bradetia.IServiceBridge.GlobalController;
import com.bradetia.IServiceBridge.data.entity.CeoCustomer;
import com.bradetia.IServiceBridge.data.entity.CeoLocation;
import com.bradetia.IServiceBridge.data.entity.EquipmentItem;
import com.bradetia.IServiceBridge.data.entity.Job;
import com.bradetia.IServiceBridge.data.entity.Kit;
import com.bradetia.IServiceBridge.data.entity.Product;
import com.bradetia.IServiceBridge.data.entity.Service;
import com.bradetia.IServiceBridge.data.entity.TaxCode;
import com.bradetia.IServiceBridge.utils.StringUtilis;
import com.bradetia.ServiceBridge.R;
import com.bradetia.ServiceBridge.client.AppGlobal;
import com.bradetia.ServiceBridge.client.screens.IAView;
import com.bradetia.ServiceBridge.contact.ContactListFragment;
import com.bradetia.ServiceBridge.devicesetting.DeviceSettingService;
import com.bradetia.ServiceBridge.equipment.serviceschedule.entity.ServiceScheduleItem;
import com.bradetia.ServiceBridge.equipment.serviceschedule.entity.ServiceScheduleKitInstance;
import com.bradetia.ServiceBridge.lineitem.KitInstanceFragment;
import com.bradetia.ServiceBridge.lineitem.LineItemFragment;
import com.bradetia.ServiceBridge.lineitem.LineItemSearchFragment;
import com.bradetia.core.applciation.CoreApplication;
import com.bradetia.sb.helpers.StringHelper;
import com.bradetia.sb.ui.activity.BarcodeScannerActivity;
import com.bradetia.sb.ui.fragment.CustomerLocationListFragment;
import com.bradetia.sb.ui.fragment.CustomerSearchFragment;
import com.bradetia.sb.ui.fragment.ScrollFragment;
import com.bradetia.sb.ui.fragment.TabFragment;
import com.bradetia.sb.ui.state.CustomerSelection;

import java.math.BigDecimal;
import java.util.Map;

/**
 * Its `onCancel`, `canShowActionButtonList` and `canShowActionButtonDetail` answer
 * `IAView.IActionButtonOwner`. `onBackPressed` mirrors `onCancel`, except that it returns false in
 * state 0 so the caller can handle that back press itself.
 */
public class JobEquipmentItemTabFragment extends Fragment implements IAView.IActionButtonOwner {

    /**
     * Request code passed to `startActivityForResult` when the scanner is opened.
     * `onActivityResult` keeps the scan only when this code and `RESULT_OK` both match.
     */
    private static final int BARCODE_SCAN_REQUEST_CODE = 1;

    /**
     * Bundle keys for the values written in `onSaveInstanceState` and read back in `onCreate`. If
     * a key string changes, a bundle saved under the old key reads back as 0, false or null for
     * that value.
     */
    private final static String KEY_EQUIPMENT_TAB_FRAGMENT_STATE = "com.bradetia.sb.ui.fragment.equipment.JobEquipmentItemTabFragment.KEY_EQUIPMENT_TAB_FRAGMENT_STATE";
    private final static String KEY_STATE = "com.bradetia.sb.ui.fragment.equipment.JobEquipmentItemTabFragment.KEY_STATE";
    private final static String KEY_SELECTION_FROM_STATE = "com.bradetia.sb.ui.fragment.equipment.JobEquipmentItemTabFragment.KEY_SELECTION_FROM_STATE";
    private final static String KEY_SERVICE_SCHEDULE_ENABLED = "com.bradetia.sb.ui.fragment.equipment.JobEquipmentItemTabFragment.KEY_SERVICE_SCHEDULE_ENABLED";
    private final static String KEY_SELECTED_CUSTOMER_ID = "com.bradetia.sb.ui.fragment.equipment.JobEquipmentItemTabFragment.KEY_SELECTED_CUSTOMER_ID";
    private final static String KEY_SELECTED_CUSTOMER_ENTITY_ID = "com.bradetia.sb.ui.fragment.equipment.JobEquipmentItemTabFragment.KEY_SELECTED_CUSTOMER_ENTITY_ID";
    private final static String KEY_SELECTED_LOCATION_ID = "com.bradetia.sb.ui.fragment.equipment.JobEquipmentItemTabFragment.KEY_SELECTED_LOCATION_ID";
    private final static String KEY_SELECTED_LOCATION_ENTITY_ID = "com.bradetia.sb.ui.fragment.equipment.JobEquipmentItemTabFragment.KEY_SELECTED_LOCATION_ENTITY_ID";
    private final static String KEY_EDITING_LINE_ITEM_ID = "com.bradetia.sb.ui.fragment.equipment.JobEquipmentItemTabFragment.KEY_EDITING_LINE_ITEM_ID";
    private final static String KEY_SELECTED_KID_ID = "com.bradetia.sb.ui.fragment.equipment.JobEquipmentItemTabFragment.KEY_SELECTED_KID_ID";
    private final static String KEY_SELECTED_KIT_INSTANCE_ENTITY_ID = "com.bradetia.sb.ui.fragment.equipment.JobEquipmentItemTabFragment.KEY_SELECTED_KIT_INSTANCE_ENTITY_ID";

    /**
     * Keys for the `Fragment.SavedState` snapshots of the child screens, stored with
     * `putParcelable` and read back with `getParcelable`.
     */
    private static final String KEY_CUSTOMER_FRAGMENT_STATE = "com.bradetia.sb.ui.fragment.equipment.JobEquipmentItemTabFragment.KEY_CUSTOMER_FRAGMENT_STATE";
    private static final String KEY_EDITING_LINE_ITEM_FRAGMENT_STATE = "com.bradetia.sb.ui.fragment.equipment.JobEquipmentItemTabFragment.KEY_EDITING_LINE_ITEM_FRAGMENT_STATE";
    private static final String KEY_KIT_INSTANCE_FRAGMENT_STATE = "com.bradetia.sb.ui.fragment.equipment.JobEquipmentItemTabFragment.KEY_KIT_INSTANCE_FRAGMENT_STATE";
    private static final String KEY_ITEM_SEARCH_FRAGMENT_STATE = "com.bradetia.sb.ui.fragment.equipment.JobEquipmentItemTabFragment.KEY_ITEM_SEARCH_FRAGMENT_STATE";
    private static final String KEY_SEARCH_MODE = "com.bradetia.sb.ui.fragment.equipment.JobEquipmentItemTabFragment.KEY_SEARCH_MODE";

    /**
     * Snapshot of the tabbed item view, taken each time it leaves the slot. It is fed back through
     * `setInitialSavedState` when state 0 is built again, so the view returns as it was left after
     * a trip through the pickers or editors.
     */
    private Fragment.SavedState _tabFragmentSavedState;
    /**
     * Snapshot of the customer search. Each build of state 0 sets it to null, so every new
     * customer pick starts from a fresh search, while a pause and resume inside state 1 keeps it.
     */
    private Fragment.SavedState _customerFragmentSavedState;
    /**
     * Snapshots of the line editor, the bundle editor and the item search. Each listener that
     * opens a different line, kit or search sets the matching field to null. Otherwise the
     * snapshot is applied when that screen is built again, for example after `onPause` and
     * `onResume`.
     */
    private Fragment.SavedState _lineItemFragmentSavedState;
    private Fragment.SavedState _kitInstanceFragmentSavedState;
    private Fragment.SavedState _itemSearchFragmentSavedState;

    /**
     * Schedule line id passed by `onEditLineItem`. State 4 and `onSave` load the line by this id
     * only when `_newServiceScheduleItem` is null.
     */
    private long _lineItemId;
    /**
     * Together with `_selectedKitId`, sets the bundle screen's mode. A non-zero `_selectedKitId`
     * means a new instance built from that kit. 0 means editing the stored instance whose entity
     * id is held here, which is why `onEditKitInstance` sets the kit id to 0.
     */
    private long _selectedKitInstanceEntityId;
    private long _selectedKitId;


    /**
     * Location from the location or contact pick. The entity id is used for database lookups, and
     * the plain id goes to the general fragment's override fields.
     */
    private long _selectedLocationId;
    private long _selectedLocationEntityId;

    /**
     * Customer the pickers work on. State 2 lists its locations by the entity id, and state 3
     * lists its contacts by the plain id.
     */
    private long _selectedCustomerId;
    private long _selectedCustomerEntityId;

    /**
     * `_state` is the screen index 0 to 6 that `goToState` acts on. `_selectionFromState` records
     * the state where a pick began (1, 2 or 3), so going back from that state returns to 0 rather
     * than to the step below.
     */
    private int _state;
    private int _selectionFromState;
    /**
     * Copied from the General tab when `goToState` replaces state 0 while that tab is current.
     * State 2 reads it to decide whether a contact pick follows the location pick.
     */
    private boolean _serviceScheduleEnabled;


    /**
     * A new schedule line built from a picked product or service, or null while an existing line
     * is being edited. State 4 and `onSave` test it to choose between editing and adding. Because
     * it is static, every instance of this class shares the one value.
     */
    private static ServiceScheduleItem _newServiceScheduleItem;

    /**
     * List the item search shows, taken from the dialog index in `onAddLineItem`: 0 product, 1
     * service, 2 bundle. The titles treat any value other than 0 and 1 as bundle.
     */
    private int _searchMode = 0;
    /**
     * Barcode text from the scanner. It is held until state 5 is built again, which passes it to
     * the search as its input and then clears it.
     */
    private String _searchScanResult;

    /**
     * Restores everything `onSaveInstanceState` wrote, but shows nothing; `onResume` calls
     * `goToState(_state)`, which builds the child from these fields. On a first start the fields
     * keep their defaults, so `_state` is 0 and the tabbed item view opens.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            _tabFragmentSavedState = savedInstanceState.getParcelable(KEY_EQUIPMENT_TAB_FRAGMENT_STATE);
            _customerFragmentSavedState = savedInstanceState.getParcelable(KEY_CUSTOMER_FRAGMENT_STATE);

            _state = savedInstanceState.getInt(KEY_STATE);
            _selectionFromState = savedInstanceState.getInt(KEY_SELECTION_FROM_STATE);
            _serviceScheduleEnabled = savedInstanceState.getBoolean(KEY_SERVICE_SCHEDULE_ENABLED);
            _selectedCustomerId = savedInstanceState.getLong(KEY_SELECTED_CUSTOMER_ID);
            _selectedCustomerEntityId = savedInstanceState.getLong(KEY_SELECTED_CUSTOMER_ENTITY_ID);
            _selectedLocationId = savedInstanceState.getLong(KEY_SELECTED_LOCATION_ID);
            _selectedLocationEntityId = savedInstanceState.getLong(KEY_SELECTED_LOCATION_ENTITY_ID);
            _lineItemId = savedInstanceState.getLong(KEY_EDITING_LINE_ITEM_ID);

            _lineItemFragmentSavedState = savedInstanceState.getParcelable(KEY_EDITING_LINE_ITEM_FRAGMENT_STATE);
            _selectedKitId = savedInstanceState.getLong(KEY_SELECTED_KID_ID);
            _selectedKitInstanceEntityId = savedInstanceState.getLong(KEY_SELECTED_KIT_INSTANCE_ENTITY_ID);

            _kitInstanceFragmentSavedState = savedInstanceState.getParcelable(KEY_KIT_INSTANCE_FRAGMENT_STATE);
            _itemSearchFragmentSavedState = savedInstanceState.getParcelable(KEY_ITEM_SEARCH_FRAGMENT_STATE);
            _searchMode = savedInstanceState.getInt(KEY_SEARCH_MODE);
        }
    }

    /**
     * Inflates only the container layout. Child fragments are added to its
     * `job_equipment_tab_fragment_fragment_spot` slot later, from `goToState`.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_job_equipment_tab_fragment, container, false);
    }

    /**
     * Keys and types must match the reads in `onCreate`. `_newServiceScheduleItem` and
     * `_searchScanResult` are not written here.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putParcelable(KEY_EQUIPMENT_TAB_FRAGMENT_STATE, _tabFragmentSavedState);
        outState.putParcelable(KEY_CUSTOMER_FRAGMENT_STATE, _customerFragmentSavedState);

        outState.putInt(KEY_STATE, _state);
        outState.putInt(KEY_SELECTION_FROM_STATE, _selectionFromState);
        outState.putBoolean(KEY_SERVICE_SCHEDULE_ENABLED, _serviceScheduleEnabled);
        outState.putLong(KEY_SELECTED_CUSTOMER_ID, _selectedCustomerId);
        outState.putLong(KEY_SELECTED_CUSTOMER_ENTITY_ID, _selectedCustomerEntityId);
        outState.putLong(KEY_SELECTED_LOCATION_ID, _selectedLocationId);
        outState.putLong(KEY_SELECTED_LOCATION_ENTITY_ID, _selectedLocationEntityId);
        outState.putLong(KEY_EDITING_LINE_ITEM_ID, _lineItemId);

        outState.putParcelable(KEY_EDITING_LINE_ITEM_FRAGMENT_STATE, _lineItemFragmentSavedState);
        outState.putLong(KEY_SELECTED_KID_ID, _selectedKitId);
        outState.putLong(KEY_SELECTED_KIT_INSTANCE_ENTITY_ID, _selectedKitInstanceEntityId);

        outState.putParcelable(KEY_KIT_INSTANCE_FRAGMENT_STATE, _kitInstanceFragmentSavedState);
        outState.putParcelable(KEY_ITEM_SEARCH_FRAGMENT_STATE, _itemSearchFragmentSavedState);
        outState.putInt(KEY_SEARCH_MODE, _searchMode);
    }

    /**
     * Saves the current child's state the same way `goToState` does and then removes the child,
     * leaving the slot empty until `onResume` rebuilds the screen for `_state`. Finally, it
     * records this class as the last fragment paused.
     */
    @Override
    public void onPause() {
        super.onPause();

        Fragment f = getChildFragmentManager().findFragmentById(R.id.job_equipment_tab_fragment_fragment_spot); // get current fragment
        if (f != null) {
            // on pause - save the state of the current fragment and remove it
            if (f instanceof EquipmentItemTabFragment) {
                _tabFragmentSavedState = getChildFragmentManager().saveFragmentInstanceState(f);
            }
            if (f instanceof CustomerSearchFragment) {
                _customerFragmentSavedState = getChildFragmentManager().saveFragmentInstanceState(f);
            }
            // A scroll wrapper holds either the line editor or the bundle editor. Its child's
            // saved state goes into the matching field, and any child that is not a
            // `LineItemFragment` counts as the bundle editor.
            if (f instanceof ScrollFragment) {
                ScrollFragment scrollFragment = (ScrollFragment) f;

                if (scrollFragment.getChildFragment() instanceof LineItemFragment) {
                    _lineItemFragmentSavedState = scrollFragment.getChildSavedState();
                } else {
                    _kitInstanceFragmentSavedState = scrollFragment.getChildSavedState();
                }
            }
            if (f instanceof LineItemSearchFragment) {
                _itemSearchFragmentSavedState = getChildFragmentManager().saveFragmentInstanceState(f);
            }
            // `commitNow` runs the removal at once, so the slot is already empty when `onResume`
            // later looks it up.
            getChildFragmentManager().beginTransaction().remove(f).commitNow();
        }

        // Passes this class's name, as given by `StringUtilis.getClassName`, to the shared
        // controller's last-paused record.
        AppGlobal.getInstance().GC.setLastFragmentOnPause(StringUtilis.getClassName(this.getClass()));
    }

    /**
     * Rebuilds the screen for the current state on every resume, including after `onPause` emptied
     * the slot, and then sets the detail bar to the equipment item state.
     */
    @Override
    public synchronized void onResume() {
        super.onResume();

        goToState(_state);

        AppGlobal.getInstance().setDetailBarState(GlobalController.STATE_EQ_ITEM);
    }

    /**
     * Central screen switch. It hides the keyboard and updates titles and buttons first, then
     * saves and removes whichever child is in the slot, then builds and adds the child for
     * `newState`. Child listeners call `goToState` again, so one switch can lead to the next from
     * a callback. Every transaction uses `commitNow`, so the slot holds at most one child when the
     * next lookup runs. A state outside 0 to 6 leaves the slot empty.
     */
    private void goToState(final int newState) {
        // `hideKeyboard` reads both the activity and the view, so this method needs the fragment
        // attached with its view created.
        hideKeyboard();

        _state = newState; // set state

        handleTitlesAndButtons(_state); // this is used to set title and buttons

        Fragment f1 = getChildFragmentManager().findFragmentById(R.id.job_equipment_tab_fragment_fragment_spot); // get current fragment
        if (f1 != null) {
            // on navigate - save the state of the current fragment, remove it and prepare the new one to show
            if (f1 instanceof EquipmentItemTabFragment) {
                EquipmentItemTabFragment tabFr = (EquipmentItemTabFragment) f1;

                // The service schedule switch is copied only while the General tab is current.
                // From any other tab the earlier value of `_serviceScheduleEnabled` is kept.
                if (tabFr.getCurrentTabFragment() instanceof EquipmentItemGeneralFragment) {
                    EquipmentItemGeneralFragment fr = (EquipmentItemGeneralFragment) tabFr.getCurrentTabFragment();
                    _serviceScheduleEnabled = fr.isServiceScheduleEnabled();
                }
                _tabFragmentSavedState = getChildFragmentManager().saveFragmentInstanceState(f1);
            }
            if (f1 instanceof CustomerSearchFragment) {
                _customerFragmentSavedState = getChildFragmentManager().saveFragmentInstanceState(f1);
            }
            if (f1 instanceof ScrollFragment) {
                ScrollFragment scrollFragment = (ScrollFragment) f1;

                if (scrollFragment.getChildFragment() instanceof LineItemFragment) {
                    _lineItemFragmentSavedState = scrollFragment.getChildSavedState();
                } else {
                    _kitInstanceFragmentSavedState = scrollFragment.getChildSavedState();
                }
            }
            if (f1 instanceof LineItemSearchFragment) {
                _itemSearchFragmentSavedState = getChildFragmentManager().saveFragmentInstanceState(f1);
            }
            getChildFragmentManager().beginTransaction().remove(f1).commitNow();
        }

        // State 0, the tabbed item view. It opens on the item whose id is in the
        // `VS_EQ_SELECTED_ID` preference, or, when that value is 0, on the customer and location
        // of the selected job.
        if (_state == 0) {
            _customerFragmentSavedState = null;

            EquipmentItemTabFragment equipmentTabFragment = new EquipmentItemTabFragment();

            Bundle args = new Bundle();

            // The view's own action buttons are requested only when `GC.TM()` is false. When it is
            // true, `handleTitlesAndButtons` puts Save on the detail bar instead.
            if (!AppGlobal.getInstance().GC.TM()) {
                args.putBoolean("com.bradetia.sb.ui.fragment.equipment.EquipmentItemTabFragment.ARG_GENERAL_SHOW_ACTIONS", true);
            }

            long osEquipId = AppGlobal.getInstance().GC.getPrfLong("VS_EQ_SELECTED_ID", 0);

            if (osEquipId != 0) { // if there is osEquipId we pass id
                // Loads the item so the view receives its database entity id rather than the
                // preference's item id.
                EquipmentItem item = AppGlobal.getInstance().GC.getDBHelper().dbService().getEntityDB(EquipmentItem.getSelectByIdSQL(osEquipId), EquipmentItem.class);
                args.putLong("com.bradetia.sb.ui.fragment.equipment.EquipmentItemTabFragment.ARG_KEY_EQUIPMENT_ITEM_ENTITY_ID", item.getDBEntityId());

            } else { // otherwise it contains customerId and locationId

                // No item is selected, so the view gets the selected job's customer and location
                // ids.
                Job job = AppGlobal.getInstance().GC.findJob(AppGlobal.getInstance().GC.getSelectedJobId());
                args.putLong("com.bradetia.sb.ui.fragment.equipment.EquipmentItemTabFragment.ARG_KEY_CUSTOMER_ID", job.getCustomerID());
                args.putLong("com.bradetia.sb.ui.fragment.equipment.EquipmentItemTabFragment.ARG_KEY_LOCATION_ID", job.getLocationId());
            }

            equipmentTabFragment.setArguments(args);
            equipmentTabFragment.GC = AppGlobal.getInstance().GC;

            // Applies the snapshot from the last time this view left the slot, so returning from a
            // picker or editor shows it as it was.
            if (_tabFragmentSavedState != null) {
                equipmentTabFragment.setInitialSavedState(_tabFragmentSavedState);
            }
            // Listener from the tabbed view. Each pick request records `_selectionFromState`, sets
            // the ids the picker needs, and switches state. Save and cancel go to this fragment's
            // own handlers.
            equipmentTabFragment.setListener(new EquipmentItemTabFragment.EquipmentItemTabFragmentListener() {
                @Override
                public void onCustomerSelectClicked() {
                    // A customer pick begins at state 1. Going forward it runs 1, 2 and optionally
                    // 3, and going back from 1 returns to 0.
                    _selectionFromState = 1;
                    goToState(1);
                }

                @Override
                public void onLocationSelectClicked(long locationEntityId) {
                    // A location pick skips the customer search. The customer is looked up from
                    // the location's customer id, because state 2 needs
                    // `_selectedCustomerEntityId` to list that customer's locations.
                    _selectionFromState = 2;

                    CeoLocation location = AppGlobal.getInstance().GC.getDBHelper().dbService().getEntityDB(CeoLocation.getSelectByEntityId(locationEntityId), CeoLocation.class);
                    CeoCustomer customer = AppGlobal.getInstance().GC.getDBHelper().dbService().getEntityDB(CeoCustomer.getSelectSql(location.getCustomerID()), CeoCustomer.class);
                    _selectedCustomerId = customer.getCustomerID();
                    _selectedCustomerEntityId = customer.getDBEntityId();

                    goToState(2);
                }

                @Override
                public void onContactSelectClicked(long locationEntityId) {
                    // A contact pick starts at state 3 and needs both customer and location,
                    // because choosing a contact writes all three into the general fragment's
                    // overrides. Both are derived here from the given location entity.
                    _selectionFromState = 3;

                    CeoLocation location = AppGlobal.getInstance().GC.getDBHelper().dbService().getEntityDB(CeoLocation.getSelectByEntityId(locationEntityId), CeoLocation.class);
                    CeoCustomer customer = AppGlobal.getInstance().GC.getDBHelper().dbService().getEntityDB(CeoCustomer.getSelectSql(location.getCustomerID()), CeoCustomer.class);
                    _selectedCustomerId = customer.getCustomerID();
                    _selectedCustomerEntityId = customer.getDBEntityId();

                    _selectedLocationEntityId = locationEntityId;
                    _selectedLocationId = location.getLocationID();

                    goToState(3);
                }

                @Override
                public void onEditLineItem(long itemId) {
                    // Clearing the editor snapshot makes state 4 open clean for this line rather
                    // than showing another line's unsaved input.
                    _lineItemId = itemId;
                    _lineItemFragmentSavedState = null;

                    _newServiceScheduleItem = null; // this is used as indicator where we came from (from edit or add)
                    goToState(4);
                }

                @Override
                public void onEditKitInstance(long kitInstanceId) {
                    // The instance is looked up only to get its entity id. Setting
                    // `_selectedKitId` to 0 then puts state 6 in edit mode.
                    ServiceScheduleKitInstance kitInstance = AppGlobal.getInstance().GC.getDBHelper().dbService().getEntityDB(ServiceScheduleKitInstance.getSelectById(kitInstanceId), ServiceScheduleKitInstance.class);

                    _selectedKitId = 0;
                    _selectedKitInstanceEntityId = kitInstance.getDBEntityId();
                    _kitInstanceFragmentSavedState = null;

                    goToState(6);
                }

                @Override
                public void onAddLineItem() {
                    // The type dialog opens over the activity and changes nothing until a row is
                    // chosen, so dismissing it leaves state 0 as it was.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    // `which` is the row index in this array, so Product gives mode 0, Service 1
                    // and Bundle 2. The mode is set before `goToState(5)` so the title matches the
                    // search.
                    builder.setTitle("Add Item").setItems(new String[]{"Product", "Service", "Bundle"}, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            _searchMode = which;
                            _itemSearchFragmentSavedState = null; // initial state
                            goToState(5);
                        }
                    });
                    builder.show();
                }

                @Override
                public void onGeneralSaveClicked() {
                    onSave();
                }

                @Override
                public void onGeneralCancelClicked() {
                    onCancel();
                }
            });
            // On each tab switch the titles and buttons are redrawn. The General tab passes its
            // `isChanged` result, so with `GC.TM()` true, Save and Cancel appear only when that
            // tab has changes. Every other tab is drawn as unchanged.
            equipmentTabFragment.setTabFragmentListener(new TabFragment.TabFragmentListener() {
                @Override
                public void onTabChanged() {

                    if (equipmentTabFragment.getCurrentTabFragmentClass().equals(EquipmentItemGeneralFragment.class)) {
                        EquipmentItemGeneralFragment f = (EquipmentItemGeneralFragment) equipmentTabFragment.getCurrentTabFragment();
                        boolean isChanged = f.isChanged();
                        handleTitlesAndButtons(_state, isChanged, true);
                    } else {
                        handleTitlesAndButtons(_state, false, false);
                    }


                }
            });

            // The new view goes into the slot that was emptied above in this same call.
            getChildFragmentManager().beginTransaction().add(R.id.job_equipment_tab_fragment_fragment_spot, equipmentTabFragment).commitNow();
        }


        // State 1, the customer search, restored from its snapshot when one exists. A picked
        // customer sets both customer ids and moves on to that customer's locations.
        if (_state == 1) {
            CustomerSearchFragment customerSearchFragment = new CustomerSearchFragment();
            customerSearchFragment.GC = AppGlobal.getInstance().GC;
            customerSearchFragment.setListener(new CustomerSearchFragment.CustomerSearchFragmentListener() {
                @Override
                public void onCustomerSelected(CeoCustomer customer) {
                    _selectedCustomerId = customer.getCustomerID();
                    _selectedCustomerEntityId = customer.getDBEntityId();
                    goToState(2);
                }

                // Editing a customer is not offered from this flow, so the callback does nothing.
                @Override
                public void onCustomerEdit(long customerEntityId) {

                }
            });
            if (_customerFragmentSavedState != null) {
                customerSearchFragment.setInitialSavedState(_customerFragmentSavedState);
            }

            getChildFragmentManager().beginTransaction().add(R.id.job_equipment_tab_fragment_fragment_spot, customerSearchFragment).commitNow();
        }

        // State 2, the chosen customer's locations, with the list's edit buttons turned off by the
        // argument.
        if (_state == 2) {
            Bundle args = new Bundle();
            args.putLong("com.bradetia.sb.ui.fragment.CustomerLocationListFragment.ARG_KEY_CUSTOMER_ENTITY_ID", _selectedCustomerEntityId);
            args.putBoolean("com.bradetia.sb.ui.fragment.CustomerLocationListFragment.ARG_DISABLE_EDIT", true); // disable edit buttons

            CustomerLocationListFragment customerLocationListFragment = new CustomerLocationListFragment();
            customerLocationListFragment.setArguments(args);
            customerLocationListFragment.GC = AppGlobal.getInstance().GC;
            customerLocationListFragment.setListener(new CustomerLocationListFragment.CustomerLocationListFragmentListener() {
                @Override
                public void onCustomerLocationSelected(long locationEntityId) {
                    _selectedLocationEntityId = locationEntityId;

                    CeoLocation location = AppGlobal.getInstance().GC.getDBHelper().dbService().getEntityDB(CeoLocation.getSelectByEntityId(_selectedLocationEntityId), CeoLocation.class);
                    _selectedLocationId = location.getLocationID();

                    // Contacts are offered next only when the controller allows frequency
                    // management and the service schedule switch was on. Otherwise the customer
                    // and location go straight into `EquipmentItemGeneralFragment`'s static
                    // override fields and state 0 is rebuilt. Example: with the switch off,
                    // picking a location ends the pick right here.
                    if (AppGlobal.getInstance().GC.allowEquipmentFrequencyManagement() && _serviceScheduleEnabled) {
                        goToState(3);
                    } else {
                        EquipmentItemGeneralFragment.OverrideCustomerId = _selectedCustomerId;
                        EquipmentItemGeneralFragment.OverrideLocationId = _selectedLocationId;
                        goToState(0);
                    }
                }

                @Override
                public void onCustomerLocationEdit(long customerLocationEntityId) {

                }
            });

            getChildFragmentManager().beginTransaction().add(R.id.job_equipment_tab_fragment_fragment_spot, customerLocationListFragment).commitNow();
        }

        // State 3, the contacts of the selected customer. A tapped contact, together with the
        // customer and location, is written into the static override fields before the flow
        // returns to state 0.
        if (_state == 3) {
            Bundle args = new Bundle();
            args.putLong("com.bradetia.ServiceBridge.contact.ContactListFragment.ARG_KEY_CUSTOMER_ID", _selectedCustomerId);

            ContactListFragment contactListFragment = new ContactListFragment();
            contactListFragment.setArguments(args);
            contactListFragment.GC = AppGlobal.getInstance().GC;
            contactListFragment.setListener(new ContactListFragment.ContactListFragmentListener() {
                @Override
                public void onContactClicked(long contactId) {
                    EquipmentItemGeneralFragment.OverrideCustomerId = _selectedCustomerId;
                    EquipmentItemGeneralFragment.OverrideLocationId = _selectedLocationId;
                    EquipmentItemGeneralFragment.OverrideContactId = contactId;

                    goToState(0);
                }
            });

            getChildFragmentManager().beginTransaction().add(R.id.job_equipment_tab_fragment_fragment_spot, contactListFragment).commitNow();
        }

        // State 4, the line editor, placed inside a scroll wrapper.
        if (_state == 4) {
            ServiceScheduleItem item;
            // if this is known item - we are editing
            if (_newServiceScheduleItem == null) {
                item = AppGlobal.getInstance().GC.getDBHelper().dbService().getEntityDB(ServiceScheduleItem.getSelectByLineId(_lineItemId), ServiceScheduleItem.class);
            } else {
                item = _newServiceScheduleItem; // if it is newly added then we have it already
            }

            LineItemFragment lineItemFragment = new LineItemFragment();

            // The Submit and Cancel buttons, and the listener that routes them to `onSave` and
            // `onCancel`, are set only when `GC.TM()` is false. When it is true the editor gets no
            // arguments and the detail bar's Save calls `onSave`.
            if (!AppGlobal.getInstance().GC.TM()) {
                Bundle args = new Bundle();
                args.putBoolean("com.bradetia.ServiceBridge.lineitem.LineItemFragment.ARG_SHOW_EDIT_BUTTONS", true);
                lineItemFragment.setArguments(args);
                lineItemFragment.setListener(new LineItemFragment.LineItemFragmentListener() {
                    @Override
                    public void onSubmitClicked() {
                        onSave();
                    }

                    @Override
                    public void onCancelClicked() {
                        onCancel();
                    }
                });
            }

            // The line reaches the editor through a static field on `LineItemFragment` rather than
            // through its arguments. It is set here, before the wrapper is added below.
            LineItemFragment._item = item;

            if (_lineItemFragmentSavedState != null) {
                lineItemFragment.setInitialSavedState(_lineItemFragmentSavedState);
            }

            // The wrapper, not the editor, sits in the slot. This is why `onPause`, `goToState`
            // and `onSave` look inside a `ScrollFragment` to reach the editor.
            ScrollFragment scrollFragment = new ScrollFragment();
            scrollFragment.setFragment(lineItemFragment);

            getChildFragmentManager().beginTransaction().add(R.id.job_equipment_tab_fragment_fragment_spot, scrollFragment).commitNow();
        }

        // State 5, the product, service or bundle search in `_searchMode`.
        if (_state == 5) {
            LineItemSearchFragment lineItemSearchFragment = new LineItemSearchFragment();

            // A scan result left by `onActivityResult` is passed as the search input exactly once.
            // Without one, the search fragment gets no arguments at all.
            if (StringHelper.isNotEmpty(_searchScanResult)) {
                Bundle args = new Bundle();
                args.putString("com.bradetia.ServiceBridge.lineitem.LineItemSearchFragment.ARA_OVERRIDE_INPUT", _searchScanResult);
                lineItemSearchFragment.setArguments(args);
                _searchScanResult = null; // consumed
            }

            if (_itemSearchFragmentSavedState != null) {
                lineItemSearchFragment.setInitialSavedState(_itemSearchFragmentSavedState);
            }
            // The mode is set directly on the new search fragment, after any snapshot has been
            // applied.
            lineItemSearchFragment.setMode(_searchMode);
            lineItemSearchFragment.setListener(new LineItemSearchFragment.LineItemSearchFragmentListener() {
                @Override
                public void onProductSelected(long id) {
                    // A product becomes a new line for the item in `VS_EQ_SELECTED_ID`, and the
                    // editor snapshot is dropped. A non-null `_newServiceScheduleItem` then makes
                    // state 4 and `onSave` treat the line as new.
                    _lineItemFragmentSavedState = null;

                    Product product = AppGlobal.getInstance().GC.getDBHelper().dbService().getEntityDB(Product.getSelectSQL(id), Product.class);
                    _newServiceScheduleItem = ServiceScheduleItem.fromProduct(product, AppGlobal.getInstance().GC.getPrfLong("VS_EQ_SELECTED_ID", 0), false);

                    goToState(4);
                }

                @Override
                public void onServiceSelected(long id) {
                    // Same as the product case, building the new line from the picked service
                    // instead.
                    _lineItemFragmentSavedState = null;

                    Service service = AppGlobal.getInstance().GC.getDBHelper().dbService().getEntityDB(Service.getSelectSQL(id), Service.class);
                    _newServiceScheduleItem = ServiceScheduleItem.fromService(service, AppGlobal.getInstance().GC.getPrfLong("VS_EQ_SELECTED_ID", 0), false);

                    goToState(4);
                }

                @Override
                public void onKitSelected(long id) {
                    // A picked kit id puts state 6 in add mode, with a fresh editor.
                    _selectedKitId = id;
                    _kitInstanceFragmentSavedState = null;
                    goToState(6);
                }

                @Override
                public boolean onBarcodeClicked() {
                    // Opens the scanner for a result. The barcode arrives in `onActivityResult`,
                    // and the following `onResume` rebuilds state 5, which hands the barcode to
                    // the search.
                    Intent intent = new Intent(getActivity(), BarcodeScannerActivity.class);
                    startActivityForResult(intent, BARCODE_SCAN_REQUEST_CODE);
                    return true;
                }
            });

            getChildFragmentManager().beginTransaction().add(R.id.job_equipment_tab_fragment_fragment_spot, lineItemSearchFragment).commitNow();
        }

        // State 6, the bundle editor inside a scroll wrapper. Its arguments depend on whether a
        // kit is being added or an instance edited.
        if (_state == 6) {
            Bundle args = new Bundle();

            // depending on how we got here we put different args
            if (_selectedKitId != 0) {
                args.putLong("package com.bradetia.ServiceBridge.lineitem.KitInstanceFragment.ARG_KIT_ID", _selectedKitId); // this indicates that it is newly added
                args.putLong("package com.bradetia.ServiceBridge.lineitem.KitInstanceFragment.ARG_EQUIPMENT_ITEM_ID", AppGlobal.getInstance().GC.getPrfLong("VS_EQ_SELECTED_ID", 0));
            } else {
                args.putLong("package com.bradetia.ServiceBridge.lineitem.KitInstanceFragment.ARG_KIT_INSTANCE_ENTITY_ID", _selectedKitInstanceEntityId); // this indicates that it is editing
            }

            if (!AppGlobal.getInstance().GC.TM()) {
                args.putBoolean("package com.bradetia.ServiceBridge.lineitem.KitInstanceFragment.ARG_SHOW_EDIT_BUTTONS", true);
            }


            KitInstanceFragment kitInstanceFragment = new KitInstanceFragment();
            kitInstanceFragment.setArguments(args);
            // The snapshot is passed even when it is null, which is the case for a bundle editor
            // just opened from a pick or an edit request.
            kitInstanceFragment.setInitialSavedState(_kitInstanceFragmentSavedState);
            kitInstanceFragment.setListener(new KitInstanceFragment.KitInstanceFragmentListener() {
                @Override
                public void onSubmitClicked() {
                    onSave();
                }

                @Override
                public void onCancelClicked() {
                    onCancel();
                }
            });

            ScrollFragment scrollFragment = new ScrollFragment();
            scrollFragment.setFragment(kitInstanceFragment);

            getChildFragmentManager().beginTransaction().add(R.id.job_equipment_tab_fragment_fragment_spot, scrollFragment).commitNow();
        }
    }

    /**
     * Saves the work of the current screen for states 0, 4 and 6, and does nothing in any other
     * state. Each branch shows an alert and returns when validation or the save fails, leaving the
     * screen in place. On success, state 0 leaves through the activity's back press, and states 4
     * and 6 return to state 0 through `onCancel`.
     */
    private void onSave() {

        if (_state == 0) {

            Fragment f = getChildFragmentManager().findFragmentById(R.id.job_equipment_tab_fragment_fragment_spot); // get current fragment
            // The item is saved only when the tabbed view is in the slot and its General tab is
            // current.
            if (f instanceof EquipmentItemTabFragment) {
                EquipmentItemTabFragment tabFr = (EquipmentItemTabFragment) f;

                if (tabFr.getCurrentTabFragmentClass().equals(EquipmentItemGeneralFragment.class)) {
                    EquipmentItemGeneralFragment fr = (EquipmentItemGeneralFragment) tabFr.getCurrentTabFragment();

                    EquipmentItem item;
                    try {
                        item = fr.getEquipmentItem();
                    } catch (EquipmentItemGeneralFragment.EquipmentItemGeneralException e) {
                        // A validation error from the General tab is shown with its own message,
                        // and nothing is written.
                        new AlertDialog.Builder(getActivity()).setMessage(e.getMessage()).setPositiveButton("OK", null).show();
                        return;
                    }

                    // `isNew` and the old record are read before `saveEquipmentItem`, so the
                    // item's previous location and customer are still known once the new values
                    // are stored.
                    boolean isNew = item.isTotallyNew();
                    EquipmentItem oldItem = AppGlobal.getInstance().GC.getDBHelper().dbService().getEntityDB(EquipmentItem.getSelectByIdSQL(item.getOSEquipID()), EquipmentItem.class);

                    // The item is stored before the schedule steps below, so a failure in those
                    // steps shows an alert while the item itself stays saved.
                    AppGlobal.getInstance().GC.getDBHelper().saveEquipmentItem(item, null);

                    if (!isNew) {
                        try {

                            long locationId = oldItem.getLocationID(); // location of the record before saving

                            // Runs only for an existing item. It adjusts row levels among the
                            // equipment at the item's former location. It then moves the schedule
                            // lines off the old location and customer and recalculates the
                            // schedule. An exception here is reported and keeps the screen
                            // open.
                            CustomerSelection.adjustRowLevels(AppGlobal.getInstance().GC.getDBHelper().dbService().getEnityList(EquipmentItem.class, EquipmentItem.getSelectByLocationId(locationId)), item, item.getRowLevel());

                            AppGlobal.getInstance().GC.getDBHelper().updateServiceScheduleItemAfterLocationChange(item.getOSEquipID(), oldItem.getLocationID(), oldItem.getCustomerID(), item.ServiceSchedule.getTaxCalculationType());
                            AppGlobal.getInstance().GC.getDBHelper().recalculateServiceSchedule(item.getOSEquipID());
                        } catch (Exception e) {
                            new AlertDialog.Builder(getActivity()).setMessage("Schedule could not be updated").setPositiveButton("OK", null).show();
                            return;
                        }
                    }
                }
            }
            // Leaving happens whenever state 0 gets past the checks above, including when the
            // General tab is not the current tab. Only a validation error from `getEquipmentItem`
            // or a failed schedule update keeps the screen open.
            getActivity().onBackPressed();

        }

        // State 4 copies the editor's price, quantity, description and tax onto the line, then
        // updates the stored line or adds the new one.
        if (_state == 4) {
            try {
                if (_newServiceScheduleItem == null) { // if this is not added but editing existing line
                    // Reloads the stored line by `_lineItemId`, and the editor's values are copied
                    // onto that copy before the update.
                    ServiceScheduleItem item = AppGlobal.getInstance().GC.getDBHelper().dbService().getEntityDB(ServiceScheduleItem.getSelectByLineId(_lineItemId), ServiceScheduleItem.class);

                    // In state 4 the slot holds a scroll wrapper whose child is the line editor,
                    // and both casts rely on that. A failed cast ends in the catch below.
                    ScrollFragment sf = (ScrollFragment) getChildFragmentManager().findFragmentById(R.id.job_equipment_tab_fragment_fragment_spot);
                    LineItemFragment fr = (LineItemFragment) sf.getChildFragment();

                    item.setPrice(fr.getPrice());
                    item.setQuantity(fr.getQuantity());
                    item.setDescription(fr.getDescription());

                    TaxCode taxCode = fr.getGlobalTaxCode();

                    // A tax code is required when the device's tax model type is 1 and the
                    // schedule of the line's equipment item has a tax calculation type other than
                    // 2. Example: model 1, type 0 and no code shows the alert and saves nothing.
                    // Model 1, type 2 and no code saves the line without changing its tax.
                    boolean allowTaxSelection = CoreApplication.get().requestService(DeviceSettingService.class).getTaxModelType() == 1;
                    boolean isTaxCalculationIsMachineGenerated = allowTaxSelection && AppGlobal.getInstance().GC.getDBHelper().dbService().getEntityDB(EquipmentItem.getSelectByIdSQL(item.getEquipmentItemId()), EquipmentItem.class).ServiceSchedule.getTaxCalculationType() != 2;

                    if (allowTaxSelection && isTaxCalculationIsMachineGenerated && taxCode == null) {
                        new AlertDialog.Builder(getActivity()).setMessage("Item must have a tax selected").setPositiveButton("ok", null).show();
                        return;
                    } else {
                        // With no tax code chosen, the line keeps its current tax code id and
                        // rate.
                        if (taxCode != null) {
                            item.setTaxCodeId(taxCode.getTaxCodeId());
                            // `BigDecimal.valueOf(double)` uses the double's shortest decimal
                            // form, so a rate of 0.1 stays 0.1.
                            item.setTaxRate(BigDecimal.valueOf(taxCode.getTaxRate().doubleValue()));
                        }
                    }

                    AppGlobal.getInstance().GC.getDBHelper().updateServiceScheduleLine(item);
                } else { // this is for new
                    // Same steps as the edit branch, applied to the line built from the search.
                    // That line is then added instead of updated.
                    ScrollFragment sf = (ScrollFragment) getChildFragmentManager().findFragmentById(R.id.job_equipment_tab_fragment_fragment_spot);
                    LineItemFragment fr = (LineItemFragment) sf.getChildFragment();

                    _newServiceScheduleItem.setPrice(fr.getPrice());
                    _newServiceScheduleItem.setQuantity(fr.getQuantity());
                    _newServiceScheduleItem.setDescription(fr.getDescription());

                    TaxCode taxCode = fr.getGlobalTaxCode();

                    boolean allowTaxSelection = CoreApplication.get().requestService(DeviceSettingService.class).getTaxModelType() == 1;
                    boolean isTaxCalculationIsMachineGenerated = allowTaxSelection && AppGlobal.getInstance().GC.getDBHelper().dbService().getEntityDB(EquipmentItem.getSelectByIdSQL(_newServiceScheduleItem.getEquipmentItemId()), EquipmentItem.class).ServiceSchedule.getTaxCalculationType() != 2;

                    if (allowTaxSelection && isTaxCalculationIsMachineGenerated && taxCode == null) {
                        new AlertDialog.Builder(getActivity()).setMessage("Item must have a tax selected").setPositiveButton("ok", null).show();
                        return;
                    } else {
                        if (taxCode != null) {
                            _newServiceScheduleItem.setTaxCodeId(taxCode.getTaxCodeId());
                            _newServiceScheduleItem.setTaxRate(BigDecimal.valueOf(taxCode.getTaxRate().doubleValue()));
                        }
                    }

                    AppGlobal.getInstance().GC.getDBHelper().addServiceScheduleLine(_newServiceScheduleItem, null);
                }
            } catch (Exception e) {
                new AlertDialog.Builder(getActivity()).setMessage("Item could not be saved").setPositiveButton("ok", null).show();
                return;
            }
            // Reached after a save, and returns to state 0. A failed tax check or an exception
            // returns earlier and leaves the editor in place.
            onCancel();
        }

        // State 6 builds or loads the bundle instance, applies the quantity and description,
        // checks every tax entry, and saves it along with its previous quantity.
        if (_state == 6) {
            try {
                ScrollFragment sf = (ScrollFragment) getChildFragmentManager().findFragmentById(R.id.job_equipment_tab_fragment_fragment_spot);
                KitInstanceFragment fr = (KitInstanceFragment) sf.getChildFragment();

                ServiceScheduleKitInstance instance;
                // A non-zero kit id creates a new instance from that kit, tied to the item in
                // `VS_EQ_SELECTED_ID`. 0 loads the stored instance by its entity id.
                if (_selectedKitId != 0) {
                    instance = ServiceScheduleKitInstance.fromKit(AppGlobal.getInstance().GC.getDBHelper().dbService().getEntityDB(Kit.getSelectSQL(_selectedKitId), Kit.class));
                    instance.setEquipmentItemId(AppGlobal.getInstance().GC.getPrfLong("VS_EQ_SELECTED_ID", 0));
                } else {
                    instance = AppGlobal.getInstance().GC.getDBHelper().dbService().getEntityDB(ServiceScheduleKitInstance.getSelectByEntityId(_selectedKitInstanceEntityId), ServiceScheduleKitInstance.class);
                }

                // The quantity before the edit is read first, so the save receives both the old
                // quantity and the new one.
                BigDecimal oldQuantity = instance.getQuantity();

                // `KitInstanceFragment.INVALID_QUANTITY` is the value the editor reports instead
                // of a quantity. When it is seen, the instance is left unchanged and nothing is
                // saved.
                if (fr.getQuantity() == KitInstanceFragment.INVALID_QUANTITY) {
                    new AlertDialog.Builder(getActivity()).setMessage("Please enter quantity").setPositiveButton("ok", null).show();
                    return;
                } else {
                    instance.setQuantity(fr.getQuantity());
                }

                instance.setDescription(fr.getDescription());
                Map<Long, TaxCode> taxCodeMap = fr.getKitLinkIdToTaxMap();

                // Every kit link must map to a tax code, and a single null value stops the save.
                // An empty map passes this check.
                for (TaxCode taxCode : taxCodeMap.values()) {
                    if (taxCode == null) {
                        new AlertDialog.Builder(getActivity()).setMessage("All items must have a tax selected").setPositiveButton("ok", null).show();
                        return;
                    }
                }

                // The per-link tax codes are saved along with the instance and its previous
                // quantity.
                AppGlobal.getInstance().GC.getDBHelper().saveServiceScheduleKitInstance(instance, oldQuantity, taxCodeMap);
            } catch (Exception e) {
                new AlertDialog.Builder(getActivity()).setMessage("Bundle could not be saved").setPositiveButton("ok", null).show();
                return;
            }
            // Returns to state 0 after a save. A failed check or an exception returns earlier and
            // keeps the editor open.
            onCancel();
        }
    }

    /**
     * Form used by `goToState`, which draws the screen with no pending changes.
     */
    private void handleTitlesAndButtons(int state) {
        handleTitlesAndButtons(state, false, false);
    }

    /**
     * When `GC.TM()` is true, the shared detail bar gets a Save action wired to `onSave`, shown or
     * hidden by state, plus a back title and a label. Otherwise only the activity's
     * `tv_job_number` text is set. Save shows in states 4 and 6, and in state 0 only when
     * `isChanged` is true; the back title reads Close only in that unchanged state 0.
     */
    private void handleTitlesAndButtons(int state, boolean isChanged, boolean isTabChanged) {
        if (AppGlobal.getInstance().GC.TM()) {

            // The Save action is registered again on every call under the tag
            // `handleTitlesAndButtons`, the same tag used to show or hide it below.
            AppGlobal.getInstance().setDetailBarAction("Save", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onSave();
                }
            }, "handleTitlesAndButtons");

            if (state == 0) {
                if (isChanged) {
                    AppGlobal.getInstance().setBackToSomeDetailViewTitle("Cancel");
                    AppGlobal.getInstance().showDetailBarAction("handleTitlesAndButtons");
                } else {
                    AppGlobal.getInstance().setBackToSomeDetailViewTitle("Close");
                    AppGlobal.getInstance().hideDetailBarAction("handleTitlesAndButtons");
                }

            } else if (state == 4 || state == 6) {
                AppGlobal.getInstance().setBackToSomeDetailViewTitle("Cancel");
                AppGlobal.getInstance().showDetailBarAction("handleTitlesAndButtons");
            } else {
                AppGlobal.getInstance().hideDetailBarAction("handleTitlesAndButtons");
                AppGlobal.getInstance().setBackToSomeDetailViewTitle("Cancel");
            }


            if (state == 0) {
                AppGlobal.getInstance().setDetailBarLable("Asset");
            }

            if (state == 1) {
                AppGlobal.getInstance().setDetailBarLable("Customer Search");
            }

            if (state == 2) {
                AppGlobal.getInstance().setDetailBarLable("Select Location");
            }

            if (state == 3) {
                AppGlobal.getInstance().setDetailBarLable("Select Contact");
            }

            if (state == 4) {
                AppGlobal.getInstance().setDetailBarLable("Edit Item");
            }

            if (state == 5) {
                // The search label follows `_searchMode`, so the mode must be set before
                // `goToState(5)` for the title to match the list.
                if (_searchMode == 0) {
                    AppGlobal.getInstance().setDetailBarLable("Product Search");
                } else if (_searchMode == 1) {
                    AppGlobal.getInstance().setDetailBarLable("Service Search");
                } else {
                    AppGlobal.getInstance().setDetailBarLable("Bundle Search");
                }
            }


            if (state == 6) {
                AppGlobal.getInstance().setDetailBarLable("Edit Bundle");
            }
        } else {
            // With `GC.TM()` false, the label goes into the activity's `tv_job_number` view, so
            // that view must exist in the activity's layout.
            if (state == 0) {
                ((TextView) getActivity().findViewById(R.id.tv_job_number)).setText("Asset");
            }

            if (state == 1) {
                ((TextView) getActivity().findViewById(R.id.tv_job_number)).setText("Customer Search");
            }

            if (state == 2) {
                ((TextView) getActivity().findViewById(R.id.tv_job_number)).setText("Select Location");
            }

            if (state == 3) {
                ((TextView) getActivity().findViewById(R.id.tv_job_number)).setText("Select Contact");
            }

            if (state == 4) {
                ((TextView) getActivity().findViewById(R.id.tv_job_number)).setText("Edit Item");
            }

            if (state == 5) {
                if (_searchMode == 0) {
                    ((TextView) getActivity().findViewById(R.id.tv_job_number)).setText("Product Search");
                } else if (_searchMode == 1) {
                    ((TextView) getActivity().findViewById(R.id.tv_job_number)).setText("Service Search");
                } else {
                    ((TextView) getActivity().findViewById(R.id.tv_job_number)).setText("Bundle Search");
                }
            }


            if (state == 6) {
                ((TextView) getActivity().findViewById(R.id.tv_job_number)).setText("Edit Bundle");
            }
        }
    }

    /**
     * Only a successful scan with this request code is kept. The value is stored, not shown here,
     * and is used when `onResume` rebuilds state 5. Other results leave `_searchScanResult`
     * unchanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == BARCODE_SCAN_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            String barcodeValue = data.getStringExtra("com.bradetia.sb.ui.activity.BarcodeScannerActivity.BARCODE_EXTRA");
            _searchScanResult = barcodeValue;
        }
    }

    /**
     * Back step used by the host's cancel and by the save paths of states 4 and 6. States 4 to 6
     * go straight to 0, states 1 to 3 go to 0 if the pick began there and otherwise one state
     * down, and state 0 runs the activity's back press. Example: a location pick starts at 2 and
     * moves on to 3, so cancel from 3 goes to 2, and cancel from 2 then goes to 0.
     */
    @Override
    public boolean onCancel() {
        hideKeyboard();

        // item editing, searching and bundle editing states go straight back to the general state
        if (_state > 3) {
            goToState(0);
            return true;
        }

        if (_state > 0) { // this is regular back behaviour, go one level down

            // if the selection started at this state, go back to the general state
            if (_state == _selectionFromState) {
                goToState(0);
            } else {
                goToState(_state - 1);
            }

        } else { // otherwise main back behaviour
            getActivity().onBackPressed();
        }

        // and we always must return true
        return true;
    }

    /**
     * Same steps as `onCancel` for states 1 to 6, but in state 0 it returns false and does not
     * touch the activity, so the caller can finish the back press. Example: in state 1 with the
     * pick begun at 1, it shows state 0 and returns true.
     */
    public boolean onBackPressed() {
        hideKeyboard();

        // item editing, searching and bundle editing states go straight back to the general state
        if (_state > 3) {
            goToState(0);
            return true;
        }

        if (_state > 0) { // this is regular back behaviour, go one level down

            // if the selection started at this state, go back to the general state
            if (_state == _selectionFromState) {
                goToState(0);
            } else {
                goToState(_state - 1);
            }

            return true;
        }

        // if we got here, we don't have it, so we propagate outside
        return false;
    }

    /**
     * Hides the soft keyboard for this fragment's window. It reads both the activity and the view,
     * so it can run only while the fragment is attached and its view exists.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0); // hide keyboard
    }

    /**
     * Answers `IAView.IActionButtonOwner`: false for the list action buttons and true for the
     * detail ones.
     */
    @Override
    public boolean canShowActionButtonList() {
        return false;
    }

    @Override
    public boolean canShowActionButtonDetail() {
        return true;
    }

}
