/*
 * Lets the user search equipment by typed or scanned text and lists the matches with customer,
 * location, model, serial and status. An edit that leaves more than two characters cancels any
 * running search and starts an AsyncTask. That task waits 750 ms, queries matching equipment,
 * loads the customers, locations, statuses and substatuses they refer to, and joins them in memory
 * into sorted rows separated by dividers. The finished rows replace _items on the UI thread, and
 * the RecyclerView adapter reads them from there. A barcode scan fills the search field and so
 * triggers the same search, and tapping a row hands its entity id to the listener given to
 * setListener. _destroyed is guarded by the fragment's monitor and keeps late background work from
 * touching views after onDestroyView.
 */
package com.bradetia.ServiceBridge.equipment;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.bradetia.IServiceBridge.DBService;
import com.bradetia.IServiceBridge.data.entity.CeoCustomer;
import com.bradetia.IServiceBridge.data.entity.CeoLocation;
import com.bradetia.IServiceBridge.data.entity.EquipmentItem;
import com.bradetia.IServiceBridge.data.entity.EquipmentStatus;
import com.bradetia.IServiceBridge.data.entity.EquipmentSubstatus;
import com.bradetia.ServiceBridge.R;
import com.bradetia.sb.helpers.StringHelper;
import com.bradetia.sb.ui.activity.BarcodeScannerActivity;
import com.bradetia.sb.ui.fragment.StateFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class EquipmentSearchFragment extends StateFragment
{
    /**
     * Tags the scanner launch so that onActivityResult can pick out its result.
     */
    private static final int BARCODE_SCAN_REQUEST_CODE = 1;

    /**
     * Implemented by the host to act on a tapped row; it receives the equipmentEntityId that the
     * search stored from getDBEntityId.
     */
    public interface EquipmentSearchFragmentListener
    {
        void onEquipmentClicked(long equipmentItemId);
    }

    /**
     * Holds the five text views of a result row. Divider rows also get this holder, built over the
     * divider layout, but its fields are never read for them because onBindViewHolder returns
     * first.
     */
    private static class ListItemViewHolder extends RecyclerView.ViewHolder
    {
        TextView customerName;
        TextView location;
        TextView manufacturer_model;
        TextView serial;
        TextView status;

        ListItemViewHolder(View root)
        {
            super(root);

            customerName = (TextView) root.findViewById(R.id.equipment_search_fragment_customer_name);
            location = (TextView) root.findViewById(R.id.equipment_search_fragment_location);
            manufacturer_model = (TextView) root.findViewById(R.id.equipment_search_fragment_manufacturer_model);
            serial = (TextView) root.findViewById(R.id.equipment_search_fragment_serial);
            status = (TextView) root.findViewById(R.id.equipment_search_fragment_status);
        }
    }

    /**
     * One row of results, either data or a divider. The fields the comparator uses start as empty
     * strings; a divider keeps those defaults and only sets isDivider.
     */
    private static class ListItem
    {
        String customerName = "";
        String location = "";
        String manufacturer_model = "";
        String serial = "";
        String status;
        long equipmentEntityId;
        boolean isDivider;
    }

    /**
     * Receives row taps; it must be set through setListener before any row can be tapped.
     */
    private EquipmentSearchFragmentListener _listener;
    /**
     * The search that is currently waiting or running, or null when there is none. It is replaced
     * on each qualifying edit and cancelled on empty text and in onDestroyView.
     */
    private AsyncTask<String, Void, Void> _searchTask = null;
    /**
     * Paired with _searchTask and set to true whenever that task is cancelled; the same object is
     * passed into the equipment query.
     */
    private AtomicBoolean _cancellationToken;
    /**
     * Set under the fragment's monitor in onDestroyView and reset in onContentViewCreated.
     * Background and posted work check it inside synchronized blocks before touching views.
     */
    private boolean _destroyed = false;
    /**
     * The rows the adapter shows, with data and divider rows interleaved. It is changed only on
     * the UI thread, so the adapter always reads a whole list.
     */
    private List<ListItem> _items = new ArrayList<ListItem>();

    /**
     * Returns a runnable that does nothing, because rows come only from the search started by text
     * changes.
     */
    @Override
    public Runnable retrieveDataRunnable()
    {
        return new Runnable()
        {
            @Override
            public void run()
            {
            }
        };
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup root)
    {
        return inflater.inflate(R.layout.fragment_equipment_search, root, false);
    }

    /**
     * Wires up the result list, the scanner button and the search field, then replays the field's
     * current text so the search rules apply to any text already in it.
     */
    @Override
    public void onContentViewCreated(View root)
    {
        final ViewFlipper resultFlipper = (ViewFlipper) root.findViewById(R.id.equipment_search_fragment_result_flipper);
        final RecyclerView listView = (RecyclerView) root.findViewById(R.id.equipment_search_fragment_result_list);
        // The adapter reads _items directly, so each later search only needs notifyDataSetChanged.
        listView.setAdapter(new ListAdapter());

        View scanBarcode = root.findViewById(R.id.equipment_search_fragment_barcode_button);
        scanBarcode.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(getActivity(), BarcodeScannerActivity.class);
                startActivityForResult(intent, BARCODE_SCAN_REQUEST_CODE);
            }
        });

        final EditText searchEdit = (EditText) root.findViewById(R.id.equipment_search_fragment_search_edit);
        searchEdit.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count)
            {

            }

            @Override
            public void afterTextChanged(Editable editable)
            {
                // There are three cases. Empty text clears the list, one or two characters leave
                // the current list and any pending search alone, and three or more start a new
                // search; for example, typing a, b, c changes nothing until c.
                if(editable.length() == 0)
                {
                    // Cancelling both the task and its token stops a search in progress from
                    // filling the list back in after the clear.
                    if(_searchTask != null)
                    {
                        _searchTask.cancel(true);
                        _cancellationToken.set(true);
                        _searchTask = null;
                        _cancellationToken = null;
                    }
                    _items.clear();
                    getActivity().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            synchronized (EquipmentSearchFragment.this)
                            {
                                if (_destroyed)
                                {
                                    return;
                                }

                                // Shows child 1, the same child used after results arrive, now
                                // with an empty list.
                                resultFlipper.setDisplayedChild(1);
                                listView.getAdapter().notifyDataSetChanged();
                            }
                        }
                    });
                }
                else if(editable.toString().length() > 2)
                {
                    // Captured now, so the task searches the text as it was at this edit even if
                    // the field changes during the delay.
                    final String searchString = editable.toString();
                    // A newer edit supersedes the older search: cancel(true) interrupts its
                    // debounce sleep, and its isCancelled checks then keep it from querying or
                    // publishing.
                    if(_searchTask != null)
                    {
                        _searchTask.cancel(true);
                        _cancellationToken.set(true);
                    }
                    // Each task gets its own token, so cancelling an old task never flags the new
                    // one.
                    _cancellationToken = new AtomicBoolean();
                    _searchTask = new AsyncTask<String, Void, Void>()
                    {
                        @Override
                        protected Void doInBackground(String... params)
                        {
                            // it¯s called debounce
                            try
                            {
                                // Each edit within 750 ms cancels this task and starts another, so
                                // only the last edit of a burst reaches the database. An interrupt
                                // from cancel(true) ends the sleep early, and the check below then
                                // returns.
                                Thread.sleep(750);
                            } catch (InterruptedException e)
                            {
                                e.printStackTrace();
                            }

                            if(isCancelled()) return null;

                            // Checks _destroyed under the same lock that onDestroyView holds, so
                            // views are not touched once it has run. Child 0 is shown while the
                            // query runs.
                            synchronized (EquipmentSearchFragment.this)
                            {
                                if (_destroyed)
                                {
                                    return null;
                                }

                                getActivity().runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        resultFlipper.setDisplayedChild(0);
                                        resultFlipper.setVisibility(View.VISIBLE);
                                    }
                                });
                            }

                            // Built locally and handed to _items only on the UI thread, so the
                            // adapter never sees a half-built list.
                            final List<ListItem> newItems = new ArrayList<>();
                            try
                            {
                                DBService service = GC.getDBHelper().dbService();
                                String sql = EquipmentItem.getSearchSql(searchString.toString());
                                List<EquipmentItem> equipmentItems = service.getEnityList(EquipmentItem.class, sql,
                                        _cancellationToken);

                                // The sets drop duplicate ids, so each customer and location is
                                // loaded once however many equipment items share it.
                                HashSet<Long> customerIds = new HashSet<>();
                                for(EquipmentItem item : equipmentItems)
                                {
                                    customerIds.add(item.getCustomerID());
                                }
                                HashSet<Long> locationIds = new HashSet<>();
                                for(EquipmentItem item : equipmentItems)
                                {
                                    locationIds.add(item.getLocationID());
                                }
                                long[] ids = new long[customerIds.size()];
                                int index = 0;
                                for(Long id : customerIds)
                                {
                                    ids[index++] = id;
                                }

                                long[] ids2 = new long[locationIds.size()];
                                index = 0;
                                for(Long id : locationIds)
                                {
                                    ids2[index++] = id;
                                }
                                // The lookup query is skipped when there are no ids, for example
                                // when the search matched nothing.
                                List<CeoCustomer> customers = ids.length > 0
                                        ? GC.getDBHelper().dbService().getEnityList(CeoCustomer.class, CeoCustomer.getSelectByIds(ids))
                                        : new ArrayList<CeoCustomer>();
                                List<CeoLocation> locations = ids2.length > 0
                                        ? GC.getDBHelper().dbService().getEnityList(CeoLocation.class, CeoLocation.getSelectByIds(ids2))
                                        : new ArrayList<CeoLocation>();
                                // Maps keyed by id let the join below find each item's customer
                                // and location without scanning the lists.
                                Map<Long, CeoCustomer> customersMap = new HashMap<>();
                                for(CeoCustomer customer : customers)
                                {
                                    customersMap.put(customer.getCustomerID(), customer);
                                }
                                Map<Long, CeoLocation> locationsMap = new HashMap<>();
                                for(CeoLocation location : locations)
                                {
                                    locationsMap.put(location.getLocationID(), location);
                                }

                                List<ListItem> listItems = new ArrayList<>();

                                // All statuses and substatuses are loaded on every search and
                                // turned into id-to-name maps.
                                List<EquipmentStatus> equipmentStatuses = GC.getDBHelper().dbService()
                                        .getEnityList(EquipmentStatus.class, EquipmentStatus.getSelectSQL());
                                List<EquipmentSubstatus> equipmentSubstatuses = GC.getDBHelper().dbService()
                                        .getEnityList(EquipmentSubstatus.class, EquipmentSubstatus.getSelectSQL());
                                Map<Long, String> statusMap = new HashMap<>();
                                for(EquipmentStatus status : equipmentStatuses)
                                {
                                    statusMap.put(status.getStatusID(), status.getStatusName());
                                }
                                Map<Long, String> substatusMap = new HashMap<>();
                                for(EquipmentSubstatus substatus : equipmentSubstatuses)
                                {
                                    substatusMap.put(substatus.getSubStatusID(), substatus.getSubStatusName());
                                }
                                for(EquipmentItem item : equipmentItems)
                                {
                                    CeoLocation location = locationsMap.get(item.getLocationID());
                                    ListItem listItem = new ListItem();
                                    listItem.equipmentEntityId = item.getDBEntityId();
                                    listItem.customerName = CeoCustomer.getCustomerDisplayText(customersMap.get(item.getCustomerID()));
                                    // Items whose location was not found get an empty location
                                    // string.
                                    listItem.location = location != null
                                            ? location.getLocationName() + ": " + location.getFullAddressOneLine() : "";
                                    listItem.manufacturer_model = item.getManufac() + " " + item.getModelNo();
                                    // Trimming drops the joining space when one part is empty:
                                    // manufacturer M with an empty model gives M, and both empty
                                    // gives "", which hides the row's model view.
                                    listItem.manufacturer_model = listItem.manufacturer_model.trim();
                                    listItem.serial = item.getSerialNumber();

                                    String statusName = statusMap.get(item.getStatusID());
                                    String substatusName = substatusMap.get(item.getSubStatusID());
                                    // A missing name leaves its side of the slash empty; for
                                    // example, status "Active" with an unknown substatus shows
                                    // "Active/".
                                    listItem.status = (statusName != null ? statusName : "")
                                            + "/" + (substatusName != null ? substatusName : "");

                                    listItems.add(listItem);
                                }
                                // Orders rows case-insensitively by customer name, then location,
                                // then manufacturer and model, then serial; each later key only
                                // breaks ties among the earlier ones.
                                Collections.sort(listItems, new Comparator<ListItem>()
                                {
                                    @Override
                                    public int compare(ListItem lhs, ListItem rhs)
                                    {
                                        int result = lhs.customerName.compareToIgnoreCase(rhs.customerName);
                                        if(result == 0)
                                        {
                                            result = lhs.location.compareToIgnoreCase(rhs.location);
                                        }
                                        if(result == 0)
                                        {
                                            result = lhs.manufacturer_model.compareToIgnoreCase(rhs.manufacturer_model);
                                        }
                                        if(result == 0)
                                        {
                                            result = lhs.serial.compareToIgnoreCase(rhs.serial);
                                        }
                                        return result;
                                    }
                                });

                                // Puts a divider after every row, and the removal below drops the
                                // trailing one, so 3 matches give 5 entries: row, divider, row,
                                // divider, row.
                                for(ListItem item : listItems)
                                {
                                    newItems.add(item);
                                    ListItem divider = new ListItem();
                                    divider.isDivider = true;
                                    newItems.add(divider);
                                }
                                // With no matches the list is empty, so this call throws, and the
                                // catch below leaves newItems empty, which shows an empty list.
                                newItems.remove(newItems.size() - 1);
                            }
                            catch(Exception e)
                            {
                                // Any failure in the queries or the join shows an empty result
                                // rather than partial rows.
                                e.printStackTrace();
                                newItems.clear();
                            }

                            // A newer edit may have cancelled this task during the query;
                            // returning here keeps its stale rows out of the list.
                            if(isCancelled()) return null;

                            getActivity().runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    synchronized (EquipmentSearchFragment.this)
                                    {
                                        // Checked again on the UI thread because cancellation or
                                        // onDestroyView can happen between posting and running.
                                        // Holding the lock keeps onDestroyView from running
                                        // between this check and the update.
                                        if (_destroyed || isCancelled())
                                        {
                                            return;
                                        }

                                        _items.clear();
                                        _items.addAll(newItems);
                                        resultFlipper.setDisplayedChild(1);
                                        listView.getAdapter().notifyDataSetChanged();
                                    }
                                }
                            });

                            return null;
                        }
                    };
                    _searchTask.execute();
                }
            }
        });

        // Reset so that a recreated view accepts updates after an earlier onDestroyView set the
        // flag.
        _destroyed = false;

        searchEdit.post(new Runnable()
        {
            @Override
            public void run()
            {
                // Setting the same text fires afterTextChanged, so whatever the field already
                // holds goes through the clear-or-search rules. Posting runs this on a later pass
                // of the UI thread, after this setup has returned.
                searchEdit.setText(searchEdit.getText().toString());
            }
        });
    }

    @Override
    synchronized public void onDestroyView()
    {
        super.onDestroyView();

        if(_searchTask != null)
        {
            _searchTask.cancel(true);
            _cancellationToken.set(true);
        }
        _searchTask = null;
        _cancellationToken = null;
        _destroyed = true;
    }

    public void setListener(EquipmentSearchFragmentListener listener)
    {
        this._listener = listener;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Uses only a successful result from this fragment's own scan request. Setting the barcode
        // text fires the search watcher just like typed text, and the cursor then moves to the
        // end.
        if (requestCode == BARCODE_SCAN_REQUEST_CODE && resultCode == Activity.RESULT_OK)
        {
            EditText searchEdit = (EditText) getView().findViewById(R.id.equipment_search_fragment_search_edit);
            searchEdit.setText(data.getStringExtra("com.bradetia.sb.ui.activity.BarcodeScannerActivity.BARCODE_EXTRA"));
            searchEdit.setSelection(searchEdit.getText().length());
        }
    }

    @Override
    public boolean isScrollable()
    {
        return true;
    }

    /**
     * Adapter over _items: view type 0 is a result row and type 1 is a divider, as getItemViewType
     * decides from isDivider.
     */
    private class ListAdapter extends RecyclerView.Adapter
    {
        @Override
        public ListItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            if(viewType == 0)
            {
                return new ListItemViewHolder((getLayoutInflater().inflate(R.layout.list_item_equipment_search, parent, false)));
            }

            return new ListItemViewHolder((getLayoutInflater().inflate(R.layout.list_item_horizontal_divider, parent, false)));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            final ListItem item = _items.get(position);

            // Divider rows carry no data, so nothing is bound for them.
            if(item.isDivider)
            {
                return;
            }

            ListItemViewHolder itemViewHolder = (ListItemViewHolder)holder;

            itemViewHolder.customerName.setText(item.customerName);
            itemViewHolder.location.setText(item.location);
            itemViewHolder.manufacturer_model.setVisibility(StringHelper.isEmptyOrWhiteSpace(item.manufacturer_model)
                    ? View.GONE : View.VISIBLE);
            itemViewHolder.manufacturer_model.setText(item.manufacturer_model);
            itemViewHolder.serial.setText(StringHelper.isEmptyOrWhiteSpace(item.serial)
                    ? EquipmentItem.SerialMissingSpannable : item.serial);
            itemViewHolder.status.setText(item.status);
            final long equipmentItemEntityId = item.equipmentEntityId;
            // Each bind sets a fresh listener that captures this row's id, because a recycled view
            // may have shown another row before.
            itemViewHolder.itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    _listener.onEquipmentClicked(equipmentItemEntityId);
                }
            });
        }

        @Override
        public int getItemCount()
        {
            return _items.size();
        }

        @Override
        public int getItemViewType(int position)
        {
            ListItem namedList = _items.get(position);
            return namedList.isDivider ? 1 : 0;
        }
    }
}
