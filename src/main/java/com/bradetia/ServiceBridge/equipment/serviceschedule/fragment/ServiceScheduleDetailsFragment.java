/*
 * Shows an equipment item's service schedule: price totals, a tax calculation type chooser and an
 * add-line button, with a ServiceScheduleItemListFragment child listing the lines. onCreate reads
 * the arguments that pick the item either by id or by entity id. retrieveDataRunnable then loads
 * the item and stores its schedule. onCreateContentView dereferences that stored schedule, so the
 * runnable has to run before the view is built. Tax type choices go to the DB helper and are
 * followed by reload(); add and edit requests go to a listener supplied by the host through
 * setListener.
 */
package com.bradetia.ServiceBridge.equipment.serviceschedule.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bradetia.IServiceBridge.data.entity.EquipmentItem;
import com.bradetia.ServiceBridge.R;
import com.bradetia.ServiceBridge.client.AppGlobal;
import com.bradetia.ServiceBridge.devicesetting.DeviceSettingService;
import com.bradetia.ServiceBridge.equipment.serviceschedule.entity.ServiceSchedule;
import com.bradetia.core.applciation.CoreApplication;
import com.bradetia.sb.ui.fragment.StateFragment;

import java.text.NumberFormat;

public class ServiceScheduleDetailsFragment extends StateFragment {

    /**
     * ARG_EQUIPMENT_ITEM_ID is used when it is greater than zero; otherwise
     * ARG_EQUIPMENT_ITEM_ENTITY_ID selects the item.
     */
    public static final String ARG_EQUIPMENT_ITEM_ID = "com.bradetia.ServiceBridge.equipment.serviceschedule.fragment.ServiceScheduleDetailsFragment.ARG_EQUIPMENT_ITEM_ID";
    public static final String ARG_EQUIPMENT_ITEM_ENTITY_ID = "com.bradetia.ServiceBridge.equipment.serviceschedule.fragment.ServiceScheduleDetailsFragment.ARG_EQUIPMENT_ITEM_ENTITY_ID";

    public static final String ARG_SHOW_ADD_INSIDE = "com.bradetia.ServiceBridge.equipment.serviceschedule.fragment.ServiceScheduleDetailsFragment.ARG_SHOW_ADD_INSIDE";

    private ServiceSchedule _serviceSchedule;

    /**
     * Indexed by tax calculation type, so positions 0, 1 and 2 name types 0, 1 and 2.
     */
    private String[] _taxTypeNames;

    private long _equipmentItemId;

    private long _equipmentItemEntityId;

    private boolean _showAddInside = true;

    /**
     * Points at this fragment only between onResume and onPause, and is null otherwise.
     */
    public static ServiceScheduleDetailsFragment Instance;

    private ServiceScheduleDetailsFragmentListener _listener;

    @Override
    public Runnable retrieveDataRunnable() {
        return new Runnable() {
            @Override
            public void run() {
                EquipmentItem equipmentItem;

                // Example: id 0 with entity id 12 takes the else branch and runs
                // getSelectByEntityId(12).
                if (_equipmentItemId > 0){
                    equipmentItem = AppGlobal.getInstance().GC.getDBHelper().dbService().getEntityDB(
                            EquipmentItem.getSelectByIdSQL(_equipmentItemId)
                            , EquipmentItem.class
                    );
                }else{
                    equipmentItem = GC.getDBHelper().dbService().getEntityDB(
                            EquipmentItem.getSelectByEntityId(_equipmentItemEntityId)
                            , EquipmentItem.class
                    );
                }

                _serviceSchedule = equipmentItem.ServiceSchedule;

                // Read here together with the schedule so that both are ready before
                // onCreateContentView uses them.
                _taxTypeNames = getResources().getStringArray(R.array.job_tax_calculation_type_entries);
            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments() must be non-null. A missing long argument reads as 0, which sends the
        // lookup down the entity-id branch.
        _equipmentItemId = getArguments().getLong(ARG_EQUIPMENT_ITEM_ID);
        _equipmentItemEntityId = getArguments().getLong(ARG_EQUIPMENT_ITEM_ENTITY_ID);
        // When the flag is absent it defaults to true, which shows the add button.
        _showAddInside = getArguments().getBoolean(ARG_SHOW_ADD_INSIDE, true);
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.fragment_equipment_item_service_schedule_details, container, false);

        // When prices are hidden, the whole totals layout is removed from view.
        if (AppGlobal.getInstance().GC.showJobPrices()) {
            // Formats the totals as currency for the device's default locale.
            NumberFormat numberFormat = NumberFormat.getCurrencyInstance();
            ((TextView) view.findViewById(R.id.equipment_item_service_schedule_details_fragment_subtotal_text))
                    .setText(numberFormat.format(_serviceSchedule.getSubtotal()));
            ((TextView) view.findViewById(R.id.equipment_item_service_schedule_details_fragment_tax_text))
                    .setText(numberFormat.format(_serviceSchedule.getTaxTotal()));
            ((TextView) view.findViewById(R.id.equipment_item_service_schedule_details_fragment_total_text))
                    .setText(numberFormat.format(_serviceSchedule.getTotal()));
        } else {
            view.findViewById(R.id.equipment_item_service_schedule_details_fragment_totals_layout).setVisibility(View.GONE);
        }

        // The chooser is shown only under the global tax model; in every other case this code
        // leaves its layout untouched.
        if (CoreApplication.get().requestService(DeviceSettingService.class).getTaxModelType() == DeviceSettingService.GLOBAL) {
            view.findViewById(R.id.equipment_item_service_schedule_details_fragment_tax_type_layout).setVisibility(View.VISIBLE);
            View taxButton = view.findViewById(R.id.equipment_item_service_schedule_details_fragment_tax_type_button);
            TextView taxText = (TextView) view.findViewById(R.id.equipment_item_service_schedule_details_fragment_tax_type_text);
            taxText.setText(_taxTypeNames[_serviceSchedule.getTaxCalculationType()]);
            // Captured once when the view is built, so every menu choice passes the type in effect
            // at that moment as the old value.
            final int oldTaxCalculationType = _serviceSchedule.getTaxCalculationType();
            taxButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View button) {
                    PopupMenu menu = new PopupMenu(ServiceScheduleDetailsFragment.this.getActivity(), button);
                    // Each menu entry's position in _taxTypeNames is the type code it sends, 0
                    // through 2. Choosing the current type still calls the helper.
                    menu.getMenu().add(_taxTypeNames[0]).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            GC.getDBHelper().onEquipmentItemServiceScheduleTaxCalculationMethodChange(_serviceSchedule.getEquipmentItemId(), oldTaxCalculationType, 0);
                            // reload() runs only after the helper call returns.
                            reload();
                            return true;
                        }
                    });
                    menu.getMenu().add(_taxTypeNames[1]).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            GC.getDBHelper().onEquipmentItemServiceScheduleTaxCalculationMethodChange(_serviceSchedule.getEquipmentItemId(), oldTaxCalculationType, 1);
                            reload();
                            return true;
                        }
                    });
                    menu.getMenu().add(_taxTypeNames[2]).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            GC.getDBHelper().onEquipmentItemServiceScheduleTaxCalculationMethodChange(_serviceSchedule.getEquipmentItemId(), oldTaxCalculationType, 2);
                            reload();
                            return true;
                        }
                    });
                    menu.show();
                }
            });
        }

        View addLineItemButton = view.findViewById(R.id.equipment_item_service_schedule_details_fragment_add_line_button);
        if (_showAddInside) {
            addLineItemButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // setListener must be called before this button is tapped, or _listener is
                    // null.
                    _listener.onAddLineItem();
                }
            });
        } else {
            addLineItemButton.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onContentViewCreated(View contentView) {
        super.onContentViewCreated(contentView);

        // A child restored by the FragmentManager would lack GC and the listener, which are set
        // only in code here, so any existing child is removed and a new one added.
        Fragment ItemsFragment = getChildFragmentManager().findFragmentById(R.id.equipment_item_service_schedule_details_fragment_items_fragment_spot);

        if (ItemsFragment != null) {
            getChildFragmentManager().beginTransaction()
                    .remove(ItemsFragment)
                    .commitNow();
        }

        ItemsFragment = getChildFragmentManager().findFragmentById(R.id.equipment_item_service_schedule_details_fragment_items_fragment_spot);

        if (ItemsFragment == null) {
            Bundle args = new Bundle();
            // These literal keys must match ServiceScheduleItemListFragment's argument names; both
            // ids are passed on unchanged from this fragment's arguments.
            args.putLong("com.bradetia.ServiceBridge.equipment.serviceschedule.fragment.ServiceScheduleItemListFragment.ARG_EQUIPMENT_ITEM_ENTITY_ID"
                    , getArguments().getLong(ARG_EQUIPMENT_ITEM_ENTITY_ID));
            args.putLong("com.bradetia.ServiceBridge.equipment.serviceschedule.fragment.ServiceScheduleItemListFragment.ARG_EQUIPMENT_ITEM_ID"
                    , getArguments().getLong(ARG_EQUIPMENT_ITEM_ID));

            ServiceScheduleItemListFragment itemsFragment = new ServiceScheduleItemListFragment();
            // The child shares this fragment's GC.
            itemsFragment.GC = GC;
            itemsFragment.setArguments(args);
            itemsFragment.setListener(new ServiceScheduleItemListFragment.ServiceScheduleItemListFragmentListener() {
                @Override
                public void onItemDeleted() {
                    // A deletion reloads this fragment, while edit requests are forwarded to the
                    // host's listener.
                    reload();
                }

                @Override
                public void onEditLineItem(long lineId) {
                    _listener.onEditLineItem(lineId);
                }

                @Override
                public void onEditKitInstance(long kitInstanceId) {
                    _listener.onEditKitInstance(kitInstanceId);
                }
            });

            // commitNow adds the child at once, so it is in place before onContentViewCreated
            // returns.
            getChildFragmentManager().beginTransaction()
                    .add(R.id.equipment_item_service_schedule_details_fragment_items_fragment_spot, itemsFragment)
                    .commitNow();
        }
    }

    @Override
    public synchronized void onResume() {
        super.onResume();

        // Set on each resume so that the static reference tracks the visible fragment.
        Instance = this;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Cleared on pause so that Instance does not point at a fragment that is not in the
        // foreground.
        Instance = null;
    }

    @Override
    public boolean isScrollable() {
        return true;
    }

    public void setListener(ServiceScheduleDetailsFragmentListener listener) {
        _listener = listener;
    }

    /**
     * Implemented by the host to handle adding a line and editing a line or kit instance by its
     * id.
     */
    public interface ServiceScheduleDetailsFragmentListener {
        void onAddLineItem();
        void onEditLineItem(long lineId);
        void onEditKitInstance(long kitInstanceId);
    }
}
