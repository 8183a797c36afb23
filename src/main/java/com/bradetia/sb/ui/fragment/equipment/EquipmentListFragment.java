/*
 * Shows the equipment of one location as an indented tree in a RecyclerView, reports the tapped
 * item, and can fill a search field from a barcode scan. onCreate copies the fragment arguments
 * into fields. The runnable from retrieveDataRunnable then loads the location's items, removes an
 * excluded item with its whole subtree, and in select-parent mode also trims rows by level. It
 * then sorts the items, optionally prepends one item from another location, rebuilds depth-first
 * tree order, and reloads the status and substatus name maps. The adapter and the touch listener
 * both index the shared _equipmentItems vector by row position, so its order has to match the rows
 * shown.
 */
package com.bradetia.sb.ui.fragment.equipment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bradetia.IServiceBridge.data.entity.CeoLocation;
import com.bradetia.IServiceBridge.data.entity.EquipmentItem;
import com.bradetia.IServiceBridge.data.entity.EquipmentStatus;
import com.bradetia.IServiceBridge.data.entity.EquipmentSubstatus;
import com.bradetia.ServiceBridge.R;
import com.bradetia.sb.helpers.StringHelper;
import com.bradetia.sb.ui.activity.BarcodeScannerActivity;
import com.bradetia.sb.ui.fragment.StateFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class EquipmentListFragment extends StateFragment {
    /**
     * Each argument key starts with the class's canonical name, which keeps it distinct from other
     * keys in the same Bundle.
     */
    public static final String ARG_KEY_LOCATION_ENTITY_ID = EquipmentListFragment.class.getCanonicalName() + ".ARG_KEY_LOCATION_ENTITY_ID";
    public static final String ARG_KEY_LOCATION_ID = EquipmentListFragment.class.getCanonicalName() + ".ARG_KEY_LOCATION_ID";
    public static final String ARG_KEY_EQUIPMENT_ID_TO_IGNORE = EquipmentListFragment.class.getCanonicalName() + ".ARG_KEY_EQUIPMENT_ID_TO_IGNORE";
    public static final String ARG_KEY_SELECT_PARENT_MODE = EquipmentListFragment.class.getCanonicalName() + ".ARG_KEY_SELECT_PARENT_MODE";
    public static final String ARG_KEY_LOAD_ADDITIONAL_ID = EquipmentListFragment.class.getCanonicalName() + ".ARG_KEY_LOAD_ADDITIONAL_ID";
    /**
     * Passed to startActivityForResult and matched again in onActivityResult to recognise the
     * scanner's result.
     */
    private static final int BARCODE_SCAN_REQUEST_CODE = 1;
    /**
     * One of _locationEntityId and _locationId selects the location; the entity id wins when both
     * are set.
     */
    private Long _locationEntityId = null;
    private Long _locationId = null;
    /**
     * Left null when the argument is absent.
     */
    private Long _equipmentIdToIgnore;
    private boolean _selectParentMode;
    private Long _loadAdditionalId;
    /**
     * Holds the rows in display order; the loading runnable replaces it wholesale.
     */
    private Vector _equipmentItems = new Vector();
    /**
     * Maps status id to display name; it is rebuilt on every load.
     */
    private Map<Long, String> _statusIdToNameMap = new HashMap<>();
    private Map<Long, String> _substatusIdToNameMap = new HashMap<>();
    private EquipmentListFragmentListener _listener = null;


    /**
     * Receives the tapped item's DB entity id, not its equipment id.
     */
    public interface EquipmentListFragmentListener {
        public void onItemClicked(long objectId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments are optional and each key is read only when present, so absent keys leave the
        // Long fields null and the select-parent flag false.
        Bundle arguments = getArguments();
        if (arguments != null) {
            if (arguments.containsKey(ARG_KEY_LOCATION_ENTITY_ID)) {
                _locationEntityId = arguments.getLong(ARG_KEY_LOCATION_ENTITY_ID);
            }

            if (arguments.containsKey(ARG_KEY_LOCATION_ID)) {
                _locationId = arguments.getLong(ARG_KEY_LOCATION_ID);
            }

            if (arguments.containsKey(ARG_KEY_EQUIPMENT_ID_TO_IGNORE)) {
                _equipmentIdToIgnore = arguments.getLong(ARG_KEY_EQUIPMENT_ID_TO_IGNORE);
            }

            if (arguments.containsKey(ARG_KEY_SELECT_PARENT_MODE)) {
                _selectParentMode = arguments.getBoolean(ARG_KEY_SELECT_PARENT_MODE);
            }

            if (arguments.containsKey(ARG_KEY_LOAD_ADDITIONAL_ID)) {
                _loadAdditionalId = arguments.getLong(ARG_KEY_LOAD_ADDITIONAL_ID);
            }
        }
    }

    @Override
    public Runnable retrieveDataRunnable() {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    long locationId = -1;
                    if (_locationEntityId != null) {
                        // An entity id is first turned into the location's LocationID through its
                        // CeoLocation record, because the equipment query takes a LocationID.
                        CeoLocation location = GC.getDBHelper().dbService().getEntityDB(
                                CeoLocation.getSelectByEntityId(_locationEntityId),
                                CeoLocation.class);

                        locationId = location.getLocationID();
                    } else {
                        locationId = _locationId;
                    }

                    _equipmentItems = GC.getDBHelper().dbService().getEnitiesDB(
                            EquipmentItem.getSelectByLocationId(locationId),
                            EquipmentItem.class, null);

                    // Queue of equipment ids whose item and direct children must be removed.
                    List<Long> objectsToRemove = new ArrayList<>();
                    if (_equipmentIdToIgnore != null) {
                        objectsToRemove.add(_equipmentIdToIgnore);
                    }

                    // Records the deepest row level among the removed descendants; the ignored
                    // item's own level is not counted.
                    int maxLevelDiff = 0;
                    // Breadth-first removal: each dequeued id removes its own item and every
                    // direct child, and queues the children's ids. Ignoring A, whose child B has
                    // child C, removes A and B on the first pass and C on the second.
                    while (objectsToRemove.size() > 0) {
                        long objectId = objectsToRemove.remove(0);
                        List itemsToRemoval = new ArrayList<>();
                        for (Object o : _equipmentItems) {
                            EquipmentItem item = (EquipmentItem) o;
                            if (item.getOSEquipID() == objectId) {
                                itemsToRemoval.add(o);
                            }

                            if (item.getParentID() == objectId) {
                                objectsToRemove.add(item.getOSEquipID());
                                itemsToRemoval.add(o);

                                if (maxLevelDiff < item.getRowLevel())
                                    maxLevelDiff = item.getRowLevel();
                            }
                        }

                        // Removal happens after the loop because removing from the Vector inside
                        // the for-each would throw ConcurrentModificationException.
                        _equipmentItems.removeAll(itemsToRemoval);
                    }

                    //in ceo remove all items with rowlevel in 2 + currentRow difference
                    if (_selectParentMode && GC.IsBackendServiceCEO()) {
                        // Rows deeper than maxRowLevel are dropped, and the limit shrinks by the
                        // depth of the ignored item's removed subtree. For example, ignored item
                        // at level 1 with descendants down to level 3: diff 2, so maxRowLevel 0
                        // and only level-0 rows stay. With no descendants the diff is negative and
                        // the limit stays 2.
                        int maxRowLevel = 2;
                        EquipmentItem currentItem = GC.getDBHelper().dbService().getEntityDB(
                                EquipmentItem.getSelectByIdSQL(_equipmentIdToIgnore),
                                EquipmentItem.class
                        );

                        int subItemsRowDiff = maxLevelDiff - currentItem.getRowLevel();
                        if (subItemsRowDiff > 0) {
                            maxRowLevel = 2 - subItemsRowDiff;
                        }

                        List itemstoRemove = new ArrayList();
                        for (EquipmentItem tmp : (Vector<EquipmentItem>) _equipmentItems) {
                            if (tmp.getRowLevel() > maxRowLevel)
                                itemstoRemove.add(tmp);
                        }
                        _equipmentItems.removeAll(itemstoRemove);
                    }

                    // Sorting must come before compileGroups, because addChildren keeps list order
                    // among siblings.
                    GC.getAppController().SortEquipmentItems(_equipmentItems);

                    if (_loadAdditionalId != null) {
                        EquipmentItem item = GC.getDBHelper().dbService().getEntityDB(
                                EquipmentItem.getSelectByIdSQL(_loadAdditionalId),
                                EquipmentItem.class
                        );

                        // The extra item is added only when it belongs to another location, which
                        // avoids a duplicate row. Resetting its level and parent makes it a root,
                        // so compileGroups keeps it, and index 0 puts it first among the roots.
                        if (item != null && locationId != item.getLocationID()) {
                            item.setRowLevel(0);
                            item.setParentID(0L);
                            _equipmentItems.add(0, item);
                        }
                    }

                    // compileGroups reads the current _equipmentItems, so it runs after all
                    // filtering and insertion. The field is replaced only once the new list is
                    // complete.
                    _equipmentItems = compileGroups();

                    Vector statuses = GC.getDBHelper().dbService().getEnitiesDB(EquipmentStatus.getSelectSQL(), EquipmentStatus.class, null);

                    // Cleared first so statuses missing from the latest query do not linger from
                    // an earlier load.
                    _statusIdToNameMap.clear();
                    for (EquipmentStatus item : (Vector<EquipmentStatus>) statuses) {
                        _statusIdToNameMap.put(item.getStatusID(), item.getStatusName());
                    }

                    Vector substatuses = GC.getDBHelper().dbService().getEnitiesDB(EquipmentSubstatus.getSelectSQL(), EquipmentSubstatus.class, null);

                    _substatusIdToNameMap.clear();
                    for (EquipmentSubstatus item : (Vector<EquipmentSubstatus>) substatuses) {
                        _substatusIdToNameMap.put(item.getSubStatusID(), item.getSubStatusName());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Starts from the roots, meaning items with parentID 0. An item whose non-zero parent is not
     * in the list is never reached and drops out.
     */
    private Vector compileGroups() {
        Vector list = new Vector();
        addChildren(list, 0);
        return list;
    }

    /**
     * Appends each item whose parent is id, followed at once by that item's own descendants. For
     * example, roots R1 and R2 with a child C of R1 produce R1, C, R2. Each call scans the whole
     * list.
     */
    public void addChildren(Vector addChildrenTo, long id) {
        for (int j = 0; j < _equipmentItems.size(); j++) {
            EquipmentItem data = (EquipmentItem) _equipmentItems.get(j);
            if (data.getParentID() == id) {
                addChildrenTo.add(data);
                addChildren(addChildrenTo, data.getOSEquipID());
            }
        }
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup parent) {
        View layout = inflater.inflate(R.layout.fragment_equipment_list, parent, false);
        RecyclerView recyclerView = (RecyclerView) layout.findViewById(R.id.equipment_list_fragment_list);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        // The adapter reads the fragment's fields directly, so it holds no copy of the data.
        EquipmentAdapter adapter = new EquipmentAdapter();
        recyclerView.setAdapter(adapter);

        // Launches the scanner; its result arrives in onActivityResult.
        layout.findViewById(R.id.equipment_list_fragment_search_barcode_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), BarcodeScannerActivity.class);
                startActivityForResult(intent, BARCODE_SCAN_REQUEST_CODE);
            }
        });

        return layout;
    }

    @Override
    public void onContentViewCreated(View contentView) {
        super.onContentViewCreated(contentView);

        final RecyclerView recyclerView = (RecyclerView) contentView.findViewById(R.id.equipment_list_fragment_list);

        recyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            // Because onSingleTapUp returns true, the detector reports true only when a tap
            // completes, so scrolls and flings are not treated as clicks.
            private GestureDetector _gestureDetector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    return true;
                }
            });

            @Override
            public boolean onInterceptTouchEvent(RecyclerView recycler, MotionEvent event) {
                View view = recycler.findChildViewUnder(event.getX(), event.getY());
                if (view != null && _gestureDetector.onTouchEvent(event)) {
                    // The row position equals the vector index, since the adapter binds each
                    // position from the same index.
                    int position = recycler.getChildPosition(view);
                    EquipmentItem item = (EquipmentItem) _equipmentItems.get(position);
                    notifyItemClicked(item.getDBEntityId());
                }

                // Returning false never intercepts, so scrolling and the child views still receive
                // every event.
                return false;
            }

            @Override
            public void onTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
                //Nothing
            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean b) {
                //Nothing
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the scanner's request is handled, and a cancelled scan leaves the search field
        // unchanged.
        if (requestCode == BARCODE_SCAN_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                EditText editText = (EditText) getView().findViewById(R.id.equipment_list_fragment_search_edit);
                // This extra key must match the one BarcodeScannerActivity puts its result under.
                String barcodeText = data.getStringExtra("com.bradetia.sb.ui.activity.BarcodeScannerActivity.BARCODE_EXTRA");

                editText.setText(barcodeText);
                // Places the cursor after the inserted barcode.
                editText.setSelection(editText.getText().length());
            }
        }
    }

    public void setListener(EquipmentListFragmentListener l) {
        _listener = l;
    }

    /**
     * Does nothing when no listener has been set.
     */
    private void notifyItemClicked(long objectId) {
        if (_listener != null) {
            _listener.onItemClicked(objectId);
        }
    }

    /**
     * Keeps the row's views, looked up once in onCreateViewHolder, so binding does not repeat
     * findViewById.
     */
    private class EquipmentHolder extends RecyclerView.ViewHolder {
        public TextView manufacturerAndModelText = null;
        public TextView serialText = null;
        public TextView statusText = null;
        public TextView substatusText = null;
        public View levelView = null;

        public EquipmentHolder(View itemView) {
            super(itemView);
        }
    }

    private class EquipmentAdapter extends RecyclerView.Adapter<EquipmentHolder> {
        /**
         * One indentation step: 8dp converted to pixels for the current display density.
         */
        private int LEVEL_WIDTH = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());

        @Override
        public int getItemCount() {
            return _equipmentItems.size();
        }

        @Override
        public void onBindViewHolder(EquipmentHolder equipmentHolder, int position) {
            EquipmentItem item = (EquipmentItem) _equipmentItems.get(position);
            equipmentHolder.manufacturerAndModelText.setText(item.toString());

            String serialNumber = item.getSerialNumber();
            // A blank or whitespace-only serial shows the shared missing-serial spannable instead.
            equipmentHolder.serialText.setText(StringHelper.isEmptyOrWhiteSpace(serialNumber) ?
                    EquipmentItem.SerialMissingSpannable :
                    serialNumber);

            // A status id missing from the map gives null text.
            equipmentHolder.statusText.setText(_statusIdToNameMap.get(item.getStatusID()));

            // An unknown substatus is shown as an empty string.
            String substatusName = _substatusIdToNameMap.get(item.getSubStatusID());
            if (substatusName == null)
                substatusName = "";
            equipmentHolder.substatusText.setText(substatusName);

            // Indent width is LEVEL_WIDTH times rowLevel; at density 2.0 LEVEL_WIDTH is 16px, so
            // rowLevel 3 gives 48px. A height of -2 is WRAP_CONTENT.
            equipmentHolder.levelView.setLayoutParams(new LinearLayout.LayoutParams(LEVEL_WIDTH * item.getRowLevel(), -2));
        }

        @Override
        public EquipmentHolder onCreateViewHolder(ViewGroup parent, int i) {
            LayoutInflater layoutInflater = getActivity().getLayoutInflater();
            View view = layoutInflater.inflate(R.layout.list_item_equipment, parent, false);

            EquipmentHolder holder = new EquipmentHolder(view);
            holder.manufacturerAndModelText = (TextView) view.findViewById(R.id.equipment_list_item_manufacturer_and_model_text);
            holder.serialText = (TextView) view.findViewById(R.id.equipment_list_item_serial_text);
            holder.statusText = (TextView) view.findViewById(R.id.equipment_list_item_status_text);
            holder.substatusText = (TextView) view.findViewById(R.id.equipment_list_item_substatus_text);
            holder.levelView = view.findViewById(R.id.equipment_list_item_level_view);

            return holder;
        }
    }

    @Override
    public boolean isScrollable() {
        return true;
    }
}
