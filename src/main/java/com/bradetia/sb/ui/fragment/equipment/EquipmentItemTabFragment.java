/*
 * Builds a tabbed screen for one equipment item, choosing its tabs from the fragment arguments and
 * from what the local database holds for that item. onCreate reads the ids and flags, always
 * registers a General tab, then adds Fields, Knowledge Base, Details and History tabs in that
 * order, each only when its data exists and its query succeeds. When a General or service schedule
 * details fragment is shown, onShowFragment attaches a listener to it that forwards its events to
 * the host's EquipmentItemTabFragmentListener. For that to work, setListener has to be called
 * before those events fire.
 */
package com.bradetia.sb.ui.fragment.equipment;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.bradetia.IServiceBridge.data.entity.CustomField;
import com.bradetia.IServiceBridge.data.entity.EquipmentHistory;
import com.bradetia.IServiceBridge.data.entity.EquipmentItem;
import com.bradetia.IServiceBridge.data.entity.KBItem;
import com.bradetia.ServiceBridge.R;
import com.bradetia.ServiceBridge.equipment.EquipmentItemHistoryFragment;
import com.bradetia.ServiceBridge.equipment.EquipmentItemKnowledgeBaseFragment;
import com.bradetia.ServiceBridge.equipment.serviceschedule.fragment.ServiceScheduleDetailsFragment;
import com.bradetia.sb.ui.fragment.IconTabControlFragment;
import com.bradetia.sb.ui.fragment.TabFragment;

import java.util.Vector;

public class EquipmentItemTabFragment extends TabFragment {

    /**
     * Tab fragment tab arguments keys.
     */
    public static final String ARG_KEY_EQUIPMENT_ITEM_ENTITY_ID =
            "com.bradetia.sb.ui.fragment.equipment.EquipmentItemTabFragment.ARG_KEY_EQUIPMENT_ITEM_ENTITY_ID";
    /**
     * Tab fragment tab arguments keys.
     */
    public static final String ARG_KEY_LOCATION_ID =
            "com.bradetia.sb.ui.fragment.equipment.EquipmentItemTabFragment.ARG_KEY_LOCATION_ID";
    /**
     * Tab fragment tab arguments keys.
     */
    public static final String ARG_KEY_CUSTOMER_ID =
            "com.bradetia.sb.ui.fragment.equipment.EquipmentItemTabFragment.ARG_KEY_CUSTOMER_ID";

    /**
     * Optional boolean argument that is passed to the Details tab as its show-add-inside flag; it
     * is read with a default of true when absent.
     */
    public static final String ARG_DETAILS_SHOW_ADD_INSIDE =
            "com.bradetia.sb.ui.fragment.equipment.EquipmentItemTabFragment.ARG_DETAILS_SHOW_ADD_INSIDE";

    /**
     * Optional boolean argument that is forwarded to the General tab as its integrated-actions
     * flag; it defaults to false when absent.
     */
    public static final String ARG_GENERAL_SHOW_ACTIONS =
            "com.bradetia.sb.ui.fragment.equipment.EquipmentItemTabFragment.ARG_GENERAL_SHOW_ACTIONS";

    /**
     * Data taken from arguments.
     */
    private Long _equipmentItemEntityId = null;
    /**
     * Stays null unless ARG_KEY_LOCATION_ID is in the arguments; only a non-null value is
     * forwarded to the General tab.
     */
    private Long _locationId = null;
    /**
     * Stays null unless ARG_KEY_CUSTOMER_ID is in the arguments; only a non-null value is
     * forwarded to the General tab.
     */
    private Long _customerId = null;
    /**
     * These initial values match the defaults used when reading the arguments, so a fragment
     * created with no arguments behaves like one whose flags were omitted.
     */
    private boolean _detailsShowAddInside = true;
    private boolean _generalShowActions = false;

    /**
     * Dereferenced directly by the forwarding callbacks in onShowFragment, so it must be set
     * through setListener before a General or Details tab raises an event.
     */
    private EquipmentItemTabFragmentListener _listner;

    /**
     * Creates empty equipment item tab fragment.
     */
    public EquipmentItemTabFragment() {
        super(R.layout.fragment_tab_bottom_control, IconTabControlFragment.class);
    }

    /**
     * Every addTab call here happens before the call to super.onCreate at the end of the method.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Get data from arguments.
        Bundle args = getArguments();
        if (args != null) {
            // Each read is guarded by containsKey because Bundle.getLong returns 0 for a missing
            // key, which could not be told apart from a real id; an absent key leaves the field
            // null.
            if (args.containsKey(ARG_KEY_EQUIPMENT_ITEM_ENTITY_ID)) {
                _equipmentItemEntityId = args.getLong(ARG_KEY_EQUIPMENT_ITEM_ENTITY_ID);
            }
            if (args.containsKey(ARG_KEY_LOCATION_ID)) {
                _locationId = args.getLong(ARG_KEY_LOCATION_ID);
            }
            if (args.containsKey(ARG_KEY_CUSTOMER_ID)) {
                _customerId = args.getLong(ARG_KEY_CUSTOMER_ID);
            }

            _detailsShowAddInside = args.getBoolean(ARG_DETAILS_SHOW_ADD_INSIDE, true);
            _generalShowActions = args.getBoolean(ARG_GENERAL_SHOW_ACTIONS, false);
        }

        // Tab general.
        args = new Bundle();
        // Keys are written as literal strings, so they must stay identical to the keys the
        // receiving fragment reads.
        args.putBoolean("com.bradetia.sb.ui.fragment.equipment.EquipmentItemGeneralFragment.ARG_SHOW_INTEGRATED_ACTIONS", _generalShowActions);

        if (_locationId != null) {
            args.putLong("com.bradetia.sb.ui.fragment.equipment.EquipmentItemGeneralFragment.ARG_KEY_LOCATION_ID", _locationId);
        }
        if (_customerId != null) {
            args.putLong("com.bradetia.sb.ui.fragment.equipment.EquipmentItemGeneralFragment.ARG_KEY_CUSTOMER_ID", _customerId);
        }
        // General is the first addTab call and does not depend on the entity id or on any query,
        // so it is registered in every case.
        this.addTab("General", EquipmentItemGeneralFragment.class, args, R.drawable.icon_tab_general);

        if (_equipmentItemEntityId != null) {
            args.putLong("com.bradetia.sb.ui.fragment.equipment.EquipmentItemGeneralFragment.ARG_KEY_EQUIPMENT_ENTITY_ID", _equipmentItemEntityId);
        }

        // Check if we have custom fields.
        if (_equipmentItemEntityId != null) {
            // Any failure in the query is swallowed and simply leaves out the Fields tab.
            try {
                // The query is not filtered by the item id, so whether the Fields tab appears
                // depends only on whether any CustomField rows of that type exist.
                Vector<CustomField> customFields =
                        GC.getDBHelper().dbService().getEnitiesDB(CustomField.getSelectByTypeSQL(3), CustomField.class, null);
                if (customFields.size() > 0) {
                    args.putLong("com.bradetia.sb.ui.fragment.equipment.EquipmentItemGeneralFragment.ARG_KEY_EQUIPMENT_ENTITY_ID", _equipmentItemEntityId);
                    // A fresh bundle keeps the Fields tab's arguments separate from the bundle
                    // already handed to the General tab.
                    args = new Bundle();
                    // Custom equipment fields.
                    args.putLong("com.bradetia.sb.ui.fragment.equipment.EquipmentCustomFields.ARG_KEY_EQUIPMENT_ITEM_ENTITY_ID", _equipmentItemEntityId);
                    this.addTab("Fields", EquipmentCustomFieldsFragment.class, args, R.drawable.icon_tab_custom_fields);
                }
            } catch (Exception ignored) {
            }
        }

        // Stays null when there is no entity id or when the lookup throws; the Knowledge Base,
        // Details and History checks below all depend on it.
        EquipmentItem equipmentItem = null;
        try {
            if (_equipmentItemEntityId != null) {
                equipmentItem = GC.getDBHelper().dbService().getEntityDB(
                        EquipmentItem.getSelectByEntityId(_equipmentItemEntityId), EquipmentItem.class);
            }
        } catch (Exception ignored) {
        }

        // Check if we have kb items.
        if (equipmentItem != null) {
            Vector<KBItem> kbItems = null;
            try {
                kbItems = GC.getDBHelper().dbService().getEnitiesDB(
                        KBItem.getSelectByEquipmentItemEntityId(_equipmentItemEntityId), KBItem.class, null);
            } catch (Exception ignored) {

            }
            // A null result from a failed query and an empty result are treated alike: either way
            // the Knowledge Base tab is skipped.
            if ((kbItems != null) && (kbItems.size() > 0)) {
                args = new Bundle();
                args.putLong("com.bradetia.ServiceBridge.equipment.EquipmentItemKnowledgeBaseFragment.ARG_EQUIPMENT_ITEM_ENTITY_ID", _equipmentItemEntityId);
                this.addTab("Knowledge Base", EquipmentItemKnowledgeBaseFragment.class, args, R.drawable.icon_tab_knowledge);
            }
        }

        // Check if we have some data for service schedules tab.
        if (GC.allowEquipmentFrequencyManagement() && (equipmentItem != null && equipmentItem.ServiceSchedule.isEnabled())) {
            // Reached only when GC.allowEquipmentFrequencyManagement() returns true, the item was
            // loaded and its ServiceSchedule reports enabled. The Details tab also receives the
            // show-add-inside flag taken from the arguments.
            args = new Bundle();
            args.putLong("com.bradetia.ServiceBridge.equipment.serviceschedule.fragment.ServiceScheduleDetailsFragment.ARG_EQUIPMENT_ITEM_ENTITY_ID", _equipmentItemEntityId);
            args.putBoolean("com.bradetia.ServiceBridge.equipment.serviceschedule.fragment.ServiceScheduleDetailsFragment.ARG_SHOW_ADD_INSIDE", _detailsShowAddInside);
            this.addTab("Details", ServiceScheduleDetailsFragment.class, args, R.drawable.icon_tab_details);
        }

        // The History query uses the item's getOSEquipID value rather than the entity id. If
        // equipmentItem is null here because its lookup failed, the resulting NullPointerException
        // is caught below and no History tab is added.
        if (_equipmentItemEntityId != null) {
            try {
                Vector<EquipmentHistory> equipmentHistory =
                        GC.getDBHelper()
                                .dbService()
                                .getEnitiesDB(EquipmentHistory.getByEquipmentIdSql(equipmentItem.getOSEquipID()),
                                        EquipmentHistory.class,
                                        null);
                // Check if we have history items.
                if ((equipmentHistory != null) && (equipmentHistory.size() > 0)) {
                    args = new Bundle();
                    args.putLong("com.bradetia.ServiceBridge.equipment.EquipmentItemHistoryFragment.ARG_EQUIPMENT_ITEM_ENTITY_ID", _equipmentItemEntityId);
                    this.addTab("History",
                            EquipmentItemHistoryFragment.class,
                            args,
                            R.drawable.icon_tab_history);
                }
            } catch (Exception ignored) {
            }
        }

        // Runs only after all the conditional tabs above have been registered.
        super.onCreate(savedInstanceState);
    }

    /**
     * A listener is wired each time a General or Details fragment is passed in; fragments of any
     * other type get only the base class handling.
     */
    @Override
    public void onShowFragment(Fragment fragment) {
        super.onShowFragment(fragment);
        if (fragment instanceof EquipmentItemGeneralFragment) {
            final EquipmentItemGeneralFragment equipemntItemGeneralFragment = (EquipmentItemGeneralFragment) fragment;
            equipemntItemGeneralFragment
                    .setListener(new EquipmentItemGeneralFragment.EquipmentItemGeneralFragmentListener() {
                        @Override
                        public void onCancelClicked() {
                            _listner.onGeneralCancelClicked();
                        }

                        @Override
                        public void onSaveClicked() {
                            _listner.onGeneralSaveClicked();
                        }

                        @Override
                        public void onChange() {
                            // Keeps the other tabs locked while the General fragment holds unsaved
                            // edits: after an edit isChanged() is true, so setTabsEnabled(false)
                            // runs, and once it reports false the tabs are enabled again. The tab
                            // control is then told to refresh.
                            EquipmentItemTabFragment.this.setTabsEnabled(!equipemntItemGeneralFragment.isChanged());
                            notifyTabChanged();
                        }

                        @Override
                        public void onSelectLocationClicked(long locationId) {
                            _listner.onLocationSelectClicked(locationId);
                        }

                        @Override
                        public void onSelectCustomerClicked() {
                            _listner.onCustomerSelectClicked();
                        }

                        @Override
                        public void onSelectContactClicked(long customerId) {
                            _listner.onContactSelectClicked(customerId);
                        }
                    });
        }
        // Details tab events pass the equipment item id straight through to the host listener;
        // onAddLineItem carries no argument.
        if (fragment instanceof ServiceScheduleDetailsFragment) {
            ServiceScheduleDetailsFragment serviceScheduleDetailsFragment = (ServiceScheduleDetailsFragment) fragment;
            serviceScheduleDetailsFragment.setListener(new ServiceScheduleDetailsFragment.ServiceScheduleDetailsFragmentListener() {
                @Override
                public void onEditLineItem(long equipmentItemEntityId) {
                    _listner.onEditLineItem(equipmentItemEntityId);
                }

                @Override
                public void onEditKitInstance(long equipmentItemEntityId) {
                    _listner.onEditKitInstance(equipmentItemEntityId);
                }

                @Override
                public void onAddLineItem() {
                    _listner.onAddLineItem();
                }
            });
        }
    }

    /**
     * Sets equipment item tab callback listener.
     *
     * @param listener Listener to set.
     */
    public void setListener(EquipmentItemTabFragmentListener listener) {
        // The forwarding callbacks read this field when they fire rather than when they are
        // created, so a listener set after a fragment is shown still receives that fragment's
        // events.
        _listner = listener;
    }

    /**
     * Equipment item tab callback listener.
     */
    public interface EquipmentItemTabFragmentListener {
        /**
         * The first five methods are driven by the General tab's listener and the last three by
         * the service schedule Details tab, as wired in onShowFragment.
         */
        void onGeneralSaveClicked();

        void onGeneralCancelClicked();

        void onLocationSelectClicked(long locationId);

        void onCustomerSelectClicked();

        void onContactSelectClicked(long customerId);

        void onEditKitInstance(long equipmentItemEntityId);

        void onEditLineItem(long equipmentItemEntityId);

        void onAddLineItem();
    }
}
