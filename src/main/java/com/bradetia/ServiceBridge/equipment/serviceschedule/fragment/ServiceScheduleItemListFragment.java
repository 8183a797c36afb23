/*
 * Shows one equipment item's service schedule as a flat scrolling list and lets the user open or
 * delete its entries. The data runnable loads the schedule, then rebuilds _items in display order:
 * standalone products, then standalone services, then bundles, each bundle followed by its own
 * product and service lines, with a header row before each non-empty group. In global tax mode it
 * also caches tax codes by id. The adapter built in onCreateContentView reads _items,
 * _serviceSchedule, _isGlobalTaxMode and _taxMap, and sends taps and finished deletions to the
 * listener. updateLineId and updateKitInstanceId rewrite ids inside the cached rows.
 */
package com.bradetia.ServiceBridge.equipment.serviceschedule.fragment;

import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bradetia.IServiceBridge.data.entity.EquipmentItem;
import com.bradetia.IServiceBridge.data.entity.TaxCode;
import com.bradetia.ServiceBridge.R;
import com.bradetia.ServiceBridge.client.AppGlobal;
import com.bradetia.ServiceBridge.devicesetting.DeviceSettingService;
import com.bradetia.ServiceBridge.equipment.serviceschedule.entity.ServiceSchedule;
import com.bradetia.ServiceBridge.equipment.serviceschedule.entity.ServiceScheduleItem;
import com.bradetia.ServiceBridge.equipment.serviceschedule.entity.ServiceScheduleKitInstance;
import com.bradetia.core.applciation.CoreApplication;
import com.bradetia.sb.helpers.StringHelper;
import com.bradetia.sb.ui.fragment.StateFragment;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class ServiceScheduleItemListFragment extends StateFragment {

    /**
     * One row of the flattened list, in one of three shapes: a header with groupTitle, a kit
     * instance row with kitInstance, or a schedule line in item. Both flags default to false, so a
     * row with neither flag set is treated as a line row.
     */
    private static class ListItem{
        public boolean isGroupHeader;
        public String groupTitle;

        public boolean isKitInstance;
        public ServiceScheduleKitInstance kitInstance;

        public ServiceScheduleItem item;
    }

    /**
     * Rows in display order. The adapter indexes this list by position, and the data runnable
     * clears and refills it on each run.
     */
    private List<ListItem> _items= new ArrayList<>();

    /**
     * Bundle keys for the fragment arguments. The runnable uses the item id when it is positive
     * and otherwise selects by entity id.
     */
    public static final String ARG_EQUIPMENT_ITEM_ID = "com.bradetia.ServiceBridge.equipment.serviceschedule.fragment.ServiceScheduleItemListFragment.ARG_EQUIPMENT_ITEM_ID";
    public static final String ARG_EQUIPMENT_ITEM_ENTITY_ID = "com.bradetia.ServiceBridge.equipment.serviceschedule.fragment.ServiceScheduleItemListFragment.ARG_EQUIPMENT_ITEM_ENTITY_ID";


    /**
     * Host callbacks: open the editor for a line or a kit instance, and report that a deletion has
     * already been written to the database.
     */
    public interface ServiceScheduleItemListFragmentListener {
        void onEditLineItem(long lineItemId);
        void onEditKitInstance(long kitInstanceId);
        void onItemDeleted();
    }

    /**
     * The schedule loaded by the data runnable. onCreateViewHolder reads its tax calculation type
     * when global tax mode is on.
     */
    ServiceSchedule _serviceSchedule;
    /**
     * Dereferenced without a null check in the click and delete handlers, so setListener must be
     * called before any row can be tapped.
     */
    private ServiceScheduleItemListFragmentListener _listener;

    /**
     * Returns the work that loads the schedule and rebuilds _items and the tax cache. It reads
     * getArguments(), so the arguments must be set before it runs.
     */
    @Override
    public Runnable retrieveDataRunnable() {
        return new Runnable() {
            @Override
            public void run() {

                // Absent arguments read as 0. With neither key set, the lookup falls through to
                // the entity-id query with 0.
                long equipmentItemId = getArguments().getLong(ARG_EQUIPMENT_ITEM_ID,0);
                long equipmentItemEntityId = getArguments().getLong(ARG_EQUIPMENT_ITEM_ENTITY_ID,0);

                ServiceSchedule schedule;
                // The item id takes precedence. For example, item id 12 with entity id 40 selects
                // by 12, and the entity id is ignored.
                if(equipmentItemId > 0) {
                    EquipmentItem item = AppGlobal.getInstance().GC.getDBHelper().dbService().getEntityDB(EquipmentItem.getSelectByIdSQL(equipmentItemId), EquipmentItem.class);
                    schedule = item.ServiceSchedule;
                } else {
                    EquipmentItem item = AppGlobal.getInstance().GC.getDBHelper().dbService().getEntityDB(EquipmentItem.getSelectByEntityId(equipmentItemEntityId), EquipmentItem.class);
                    schedule = item.ServiceSchedule;
                }
                _serviceSchedule = schedule;

                // Cleared before refilling, so running the runnable again does not append
                // duplicate rows.
                _items.clear();

                //Try to organize the items in this schedule.
                List<ServiceScheduleItem> products = new ArrayList<>();
                List<ServiceScheduleItem> services = new ArrayList<>();

                //Get all the items that are not part of a kit.
                for(ServiceScheduleItem item : schedule.Items) {
                    // A kit instance id of 0 marks a line that belongs to no bundle. Any such line
                    // whose type is not Product goes into the services group.
                    if (item.getKitInstanceId() == 0) {
                        if (item.getType() == ServiceScheduleItem.Product) {
                            products.add(item);
                        } else {
                            services.add(item);
                        }
                    }
                }

                //Now populate the items
                int count = 0;
                if(products.size() > count) {
                    ListItem listItem = new ListItem();
                    listItem.isGroupHeader = true;
                    listItem.groupTitle = "Products";
                    _items.add(listItem);

                    for (ServiceScheduleItem p : products) {
                        ListItem listItem2 = new ListItem();
                        listItem2.item = p;
                        _items.add(listItem2);
                    }
                }

                if(services.size() > count) {
                    ListItem listItem = new ListItem();
                    listItem.isGroupHeader = true;
                    listItem.groupTitle = "Services";
                    _items.add(listItem);

                    for (ServiceScheduleItem p : services) {
                        ListItem listItem2 = new ListItem();
                        listItem2.item = p;
                        _items.add(listItem2);
                    }
                }

                //Now do the kit instances
                if(schedule.KitInstances.size() > 0) {
                    List<ServiceScheduleItem> kitItems = new ArrayList<>();
                    List<ServiceScheduleItem> kitServices = new ArrayList<>();

                    ListItem listItem = new ListItem();
                    listItem.isGroupHeader = true;
                    listItem.groupTitle = "Bundles";
                    _items.add(listItem);

                    for (ServiceScheduleKitInstance  instance : schedule.KitInstances) {
                        ListItem listItem2 = new ListItem();
                        listItem2.isKitInstance = true;
                        listItem2.kitInstance = instance;
                        _items.add(listItem2);

                        // Two full passes over Items per instance keep products ahead of services
                        // inside each bundle. The cost is instances times lines.
                        for(ServiceScheduleItem sitem : schedule.Items) {
                            if(sitem.getKitInstanceId() != 0 && sitem.getType() == ServiceScheduleItem.Product && sitem.getKitInstanceId() == instance.getId()) {
                                //This is a kitItem and it belongs to this instance.
                                ListItem listItemItem = new ListItem();
                                listItemItem.item = sitem;
                                _items.add(listItemItem);
                            }
                        }

                        for(ServiceScheduleItem sitem : schedule.Items) {
                            if(sitem.getKitInstanceId() != 0 && sitem.getType() == ServiceScheduleItem.Service && sitem.getKitInstanceId() == instance.getId()) {
                                //This is a kitItem and it belongs to this instance.
                                ListItem listItemItem = new ListItem();
                                listItemItem.item = sitem;
                                _items.add(listItemItem);
                            }
                        }

                    }

                }

                // In the global tax model, every cached tax code is mapped by its id so that
                // binding can label each line without a query. The map is cleared first so a
                // reload does not keep stale codes.
                if(CoreApplication.get().requestService(DeviceSettingService.class).getTaxModelType() == DeviceSettingService.GLOBAL){
                    _isGlobalTaxMode = true;
                    _taxMap.clear();
                    Vector<TaxCode> taxes = AppGlobal.getInstance().GC.get_TaxCodeCash();
                    for(int i = 0; i < taxes.size(); i++){
                        TaxCode taxCode = taxes.get(i);
                        _taxMap.put(taxCode.getTaxCodeId(), taxCode);
                    }
                }
            }
        };
    }

    /**
     * Filled by the data runnable and read during view creation and binding.
     */
    private boolean _isGlobalTaxMode;
    private Map<Long,TaxCode> _taxMap = new HashMap<>();

    /**
     * Inflates the list layout and attaches an adapter that reads _items by reference, so it
     * always sees the current contents of the list.
     */
    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {

        final View v = inflater.inflate(R.layout.fragment_equipment_item_service_schedule_item_list, container, false);
        RecyclerView recyclerView = (RecyclerView) v.findViewById(R.id.equipment_item_service_schedule_item_list_fragment_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));

        RecyclerView.Adapter adapter = new RecyclerView.Adapter<ListItemHolder>() {

            @Override
            public int getItemViewType(int position) {
                // View types: 1 for headers, 2 for kit instances, 0 for lines. The header check
                // comes first.
                return _items.get(position).isGroupHeader ? 1 : _items.get(position).isKitInstance ? 2 : 0;
            }

            @Override
            public ListItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                ListItemHolder vh;
                // Line rows use the tablet layout when TM() is true and the phone layout
                // otherwise. Price and tax visibility are fixed here, once per holder, not on
                // every bind.
                if(viewType == 0) {

                    View itemView = null;
                    if(AppGlobal.getInstance().GC.TM())
                        itemView = getActivity().getLayoutInflater().inflate(R.layout.list_item_equipment_item_service_schedule_item_tablet, parent, false);
                    else
                        itemView = getActivity().getLayoutInflater().inflate(R.layout.list_item_equipment_item_service_schedule_item, parent, false);

                    vh = new ListItemHolder(itemView);
                    vh.itemHolder = new ServiceScheduleItemViewHolder(itemView);

                    // With job prices hidden, the tablet layout hides its price and total columns
                    // and their dividers one by one. The phone layout hides its whole price block
                    // and its divider.
                    if (!AppGlobal.getInstance().GC.showJobPrices()) {
                    	if (AppGlobal.getInstance().GC.TM()) {
                    		itemView.findViewById(R.id.equipment_item_service_schedule_item_price_divider).setVisibility(View.GONE);
                            itemView.findViewById(R.id.equipment_item_service_schedule_item_total_divider).setVisibility(View.GONE);
                            vh.itemHolder.price.setVisibility(View.GONE);
                            vh.itemHolder.priceTotal.setVisibility(View.GONE);
                    	} else {
	                        itemView.findViewById(R.id.equipment_item_service_schedule_item_price_layout).setVisibility(View.GONE);
	                        itemView.findViewById(R.id.equipment_item_service_schedule_item_divider).setVisibility(View.GONE);
                    	}
                    }

                    // Tax visibility is only ever switched on here. In any other case the layout's
                    // own setting stands.
                    if(_isGlobalTaxMode) {
                        //Only show tax unless this schedule uses tax calculation type 2.
                        if(_serviceSchedule.getTaxCalculationType() != 2){
                            vh.itemHolder.tax.setVisibility(View.VISIBLE);
                        }
                    }


                } else if(viewType == 2) {

                    // Kit instance rows reuse the line layout, with a pressable kit background. No
                    // tax setup is done for them, and price and total text are never bound for
                    // them.
                    View itemView = null;
                    if(AppGlobal.getInstance().GC.TM())
                        itemView = getActivity().getLayoutInflater().inflate(R.layout.list_item_equipment_item_service_schedule_item_tablet, parent, false);
                    else
                        itemView = getActivity().getLayoutInflater().inflate(R.layout.list_item_equipment_item_service_schedule_item, parent, false);

                    itemView.setBackgroundResource(R.drawable.background_color_kit_header_pressable);
                    vh = new ListItemHolder(itemView);
                    vh.itemHolder = new ServiceScheduleItemViewHolder(itemView);
                    vh.isKitInstance = true;

                    if (!AppGlobal.getInstance().GC.showJobPrices()) {
                    	if (AppGlobal.getInstance().GC.TM()) {
                    		itemView.findViewById(R.id.equipment_item_service_schedule_item_price_divider).setVisibility(View.GONE);
                            itemView.findViewById(R.id.equipment_item_service_schedule_item_total_divider).setVisibility(View.GONE);
                            vh.itemHolder.price.setVisibility(View.GONE);
                            vh.itemHolder.priceTotal.setVisibility(View.GONE);
                    	} else {
	                        itemView.findViewById(R.id.equipment_item_service_schedule_item_price_layout).setVisibility(View.GONE);
	                        itemView.findViewById(R.id.equipment_item_service_schedule_item_divider).setVisibility(View.GONE);
                    	}
                    }
                } else {

                    // Header rows use the header layout. Only groupTitle is looked up, so
                    // itemHolder stays null for headers.
                    View itemView = null;
                    if(AppGlobal.getInstance().GC.TM())
                        itemView = getActivity().getLayoutInflater().inflate(R.layout.list_item_equipment_item_service_schedule_item_header_tablet, parent, false);
                    else
                        itemView = getActivity().getLayoutInflater().inflate(R.layout.list_item_equipment_item_service_schedule_item_header, parent, false);

                    vh = new ListItemHolder(itemView);
                    vh.isGroupHeader = true;
                    vh.groupTitle = (TextView) itemView.findViewById(R.id.equipment_item_service_schedule_item_header_list_item_title_text);

                    if (!AppGlobal.getInstance().GC.showJobPrices()) {
                    	if (AppGlobal.getInstance().GC.TM()) {
                    		itemView.findViewById(R.id.equipment_item_service_schedule_item_header_tablet_list_item_price_divider).setVisibility(View.GONE);
                            itemView.findViewById(R.id.equipment_item_service_schedule_item_header_tablet_list_item_price_label).setVisibility(View.GONE);
                            itemView.findViewById(R.id.equipment_item_service_schedule_item_header_tablet_list_item_total_divider).setVisibility(View.GONE);
                            itemView.findViewById(R.id.equipment_item_service_schedule_item_header_tablet_list_item_total_label).setVisibility(View.GONE);
                    	} else {
	                        itemView.findViewById(R.id.equipment_item_service_schedule_item_header_list_item_price_divider).setVisibility(View.GONE);
	                        itemView.findViewById(R.id.equipment_item_service_schedule_item_header_list_item_price_label).setVisibility(View.GONE);
                    	}

                    }
                }
                return vh;
            }

            @Override
            public void onBindViewHolder(ListItemHolder holder, int position) {
                // Dispatches on the holder's flags. These were set from the view type at creation,
                // so they match the row at this position.
                final ListItem item = _items.get(position);
                if(holder.isGroupHeader) {
                    holder.groupTitle.setText(item.groupTitle);
                } else if(holder.isKitInstance) {
                    // Builds line one as HTML: a bold SKU, " - ", then the name. Without a SKU
                    // only the name is shown. For example, SKU A1 and name Filter give "<b>A1</b>
                    // - Filter".
                    String text = "";
                    if (StringHelper.isNotEmpty(item.kitInstance.getSku()))
                        text = "<b>" + item.kitInstance.getSku() + "</b>";

                    if (StringHelper.isNotEmpty(text))
                        text += " - ";

                    text += item.kitInstance.getName();
                    holder.itemHolder.line1.setText(Html.fromHtml(text));

                    holder.itemHolder.line2.setText(item.kitInstance.getDescription());
                    holder.itemHolder.quantity.setText(StringHelper.formatQuantity(item.kitInstance.getQuantity()));

                    // Listeners are set again on every bind, so a recycled view acts on the row it
                    // currently shows, which is captured as the final item.
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            _listener.onEditKitInstance(item.kitInstance.getId());
                        }
                    });

                    holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            // After confirmation, Yes deletes the whole kit instance through the
                            // DB helper and then notifies the listener. _items itself is not
                            // changed here.
                            new AlertDialog.Builder(getActivity())
                                    .setMessage("Are you sure you want to delete this item?")
                                    .setNeutralButton("Cancel", null)
                                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            //Delete the kit instance.
                                            AppGlobal.getInstance().GC.getDBHelper().deleteServiceScheduleKitInstance(item.kitInstance);
                                            _listener.onItemDeleted();
                                        }
                                    })
                                    .show();
                            return true;
                        }
                    });

                } else {

                    String text = "";
                    if (StringHelper.isNotEmpty(item.item.getSku()))
                        text = "<b>" + item.item.getSku() + "</b>";

                    if (StringHelper.isNotEmpty(text))
                        text += " - ";

                    text += item.item.getName();

                    // Long press on a line asks for confirmation before deleting. Cancel dismisses
                    // the dialog, and returning true consumes the press so no click follows.
                    holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            new AlertDialog.Builder(getActivity())
                                    .setMessage("Are you sure you want to delete this item?")
                                    .setNeutralButton("Cancel", null)
                                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            //Delete the item, or its whole kit instance if it is the kit's last item.
                                            boolean deleteInstance = false;
                                            ServiceScheduleKitInstance instance = null;
                                            // Only bundle lines take this path. It counts the line
                                            // rows in _items that share this kit id; the kit's own
                                            // row is not counted because its item is null. A count
                                            // below 2 means this is the bundle's only line, so the
                                            // kit instance is deleted instead. For example, a
                                            // bundle with one product and one service gives 2, and
                                            // only the line is removed.
                                            if(item.item.getKitInstanceId() != 0) {
                                                int count = 0;
                                                for(ListItem listItem : _items) {
                                                    if(listItem.item != null && listItem.item.getKitInstanceId() == item.item.getKitInstanceId()) {
                                                        count += 1;
                                                    }

                                                    if(listItem.kitInstance != null && listItem.kitInstance.getId() == item.item.getKitInstanceId()) {
                                                        instance = listItem.kitInstance;
                                                    }
                                                }

                                                if(count < 2) {
                                                    deleteInstance = true;
                                                }
                                            }

                                            if(deleteInstance) {
                                                AppGlobal.getInstance().GC.getDBHelper().deleteServiceScheduleKitInstance(instance);
                                            } else {
                                                AppGlobal.getInstance().GC.getDBHelper().removeServiceScheduleLine(item.item);
                                            }
                                            _listener.onItemDeleted();
                                        }
                                    })
                                    .show();
                            return true;
                        }
                    });
                    // A tap opens the line editor by line id, which updateLineId may have
                    // rewritten since loading.
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            _listener.onEditLineItem(item.item.getLineId());
                        }
                    });
                    
                    // Quantity and unit price text are bound even when the price views were hidden
                    // at creation.
                    holder.itemHolder.line1.setText(Html.fromHtml(text));
                    holder.itemHolder.line2.setText(item.item.getDescription());
                    holder.itemHolder.quantity.setText(StringHelper.formatQuantity(item.item.getQuantity()));
                    holder.itemHolder.price.setText(StringHelper.formatCurrency(item.item.getPrice()));

                    if (AppGlobal.getInstance().GC.showJobPrices())
                    {
	                    // compareTo treats 1 and 1.00 alike. At quantity one, the phone layout
	                    // hides the total and the tablet layout repeats the unit price. Otherwise
	                    // the total is quantity times price, rounded half-up to 2 places; for
	                    // example, 3 × 2.335 = 7.005 becomes 7.01. VISIBLE is set again because a
	                    // recycled phone row may have been hidden.
	                    if(item.item.getQuantity().compareTo(BigDecimal.ONE) == 0) {
	                    	if (!AppGlobal.getInstance().GC.TM()) {
	                    		holder.itemHolder.priceTotal.setVisibility(View.GONE);
	                    	} else {
		                        holder.itemHolder.priceTotal.setText(StringHelper.formatCurrency(item.item.getPrice()));
	                    	}
	                    } else {
	                        holder.itemHolder.priceTotal.setVisibility(View.VISIBLE);
	                        BigDecimal total = item.item.getQuantity().multiply(item.item.getPrice()).setScale(2, BigDecimal.ROUND_HALF_UP);
	                        holder.itemHolder.priceTotal.setText(StringHelper.formatCurrency(total));
	                    }
                    }

                    // The label shows the line's tax code name and rate, or "Tax: <None>" when its
                    // id is not in the cache. Span 5 to 11 skips the five characters of "Tax: "
                    // and colours the six characters of "<None>" red.
                    if(_isGlobalTaxMode){
                        TaxCode tax = _taxMap.get(item.item.getTaxCodeId());
                        Spannable span;
                        if(tax != null) {
                            span = SpannableString.valueOf("Tax: " + tax.getTaxCodeName() + " - " + StringHelper.formatReal(tax.getTaxRate()) + "%");

                        }else{
                            span = SpannableString.valueOf("Tax: <None>");
                            ForegroundColorSpan fcs = new ForegroundColorSpan(Color.RED);
                            span.setSpan(fcs, 5, 11, 0);
                        }
                        holder.itemHolder.tax.setText(span);

                    }
                }
            }

            @Override
            public int getItemCount() {
                return _items.size();
            }

        };

        recyclerView.setAdapter(adapter);

        return v;
    }

    /**
     * Points to this fragment only while it is resumed. onResume sets it and onPause clears it, so
     * it reads null while the fragment is paused.
     */
    public static ServiceScheduleItemListFragment Instance;

    @Override
    public synchronized void onResume() {
        super.onResume();
        ServiceScheduleItemListFragment.Instance = this;
    }

    @Override
    public void onPause() {
        super.onPause();
        ServiceScheduleItemListFragment.Instance = null;
    }

    /**
     * Wraps one row view. The flags are copied from the view type at creation; groupTitle is used
     * by headers, and itemHolder by lines and kit instances.
     */
    private static class ListItemHolder extends RecyclerView.ViewHolder {
        public boolean isGroupHeader;
        public boolean isKitInstance;
        public TextView groupTitle;
        public ServiceScheduleItemViewHolder itemHolder;

        public ListItemHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Must be called before rows can be tapped or deleted, because the handlers call the listener
     * directly.
     */
    public void setListener(ServiceScheduleItemListFragmentListener listener){
        _listener = listener;
    }

    /**
     * Looks up the six text views of a line row once, so binding does not search the view tree
     * again.
     */
    public static class ServiceScheduleItemViewHolder extends RecyclerView.ViewHolder {
        public TextView line1;
        public TextView line2;
        public TextView quantity;
        public TextView price;
        public TextView priceTotal;
        public TextView tax;
        public ServiceScheduleItemViewHolder(View view) {
            super(view);
            line1 = (TextView) view.findViewById(R.id.equipment_item_service_schedule_item_line1_text);
            line2 = (TextView) view.findViewById(R.id.equipment_item_service_schedule_item_line2_text);
            quantity = (TextView) view.findViewById(R.id.equipment_item_service_schedule_item_quantity_text);
            price = (TextView) view.findViewById(R.id.equipment_item_service_schedule_item_price_text);
            priceTotal = (TextView) view.findViewById(R.id.equipment_item_service_schedule_item_price_total_text);
            tax = (TextView) view.findViewById(R.id.equipment_item_service_schedule_item_tax_text);
        }
    }

    /**
     * Rewrites the line id on every cached line that still carries oldLineId, so later taps and
     * deletes use the new id. Nothing is reloaded or rebound.
     */
    public void updateLineId(long oldLineId, long lineId) {
        for(ListItem item : _items) {
            if(item.item != null && item.item.getLineId() == oldLineId) {
                item.item.setLineId(lineId);
            }
        }
    }

    /**
     * Rewrites the id on every cached kit instance row that has oldKitInstanceId. Line rows keep
     * their own kit instance ids unchanged.
     */
    public void updateKitInstanceId(long oldKitInstanceId, long kitInstanceId) {
        for(ListItem item : _items) {
            if(item.kitInstance != null && item.kitInstance.getId() == oldKitInstanceId) {
                item.kitInstance.setId(kitInstanceId);
            }
        }
    }

    /**
     * Always true. The content is a RecyclerView that scrolls on its own.
     */
    @Override
    public boolean isScrollable() {
        return true;
    }
}
