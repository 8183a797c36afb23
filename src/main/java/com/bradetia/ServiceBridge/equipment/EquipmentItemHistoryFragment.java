/*
 * Shows the change history of one equipment item as a scrolling list. A background runnable loads
 * the item by the entity id passed in the arguments, fetches its history records, sorts them
 * newest first and flattens them into _items. The RecyclerView adapter then renders that same list
 * by position, choosing one of three row layouts per entry. Each history record yields a date
 * header followed by either one row per changed field or a single job-use line.
 */
package com.bradetia.ServiceBridge.equipment;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bradetia.IServiceBridge.data.entity.EquipmentHistory;
import com.bradetia.IServiceBridge.data.entity.EquipmentItem;
import com.bradetia.ServiceBridge.R;
import com.bradetia.ServiceBridge.client.CFUtils;
import com.bradetia.sb.ui.fragment.StateFragment;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class EquipmentItemHistoryFragment extends StateFragment
{
    /**
     * Argument key under which callers put the equipment item's entity id; onCreate reads it as a
     * long.
     */
    public static final String ARG_EQUIPMENT_ITEM_ENTITY_ID = EquipmentItemHistoryFragment.class.getName() + ".ARG_EQUIPMENT_ITEM_ENTITY_ID";

    private long _equipmentItemEntityId;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Only the entity id is kept; the item itself is looked up again on each run of the data
        // runnable.
        _equipmentItemEntityId = args.getLong(ARG_EQUIPMENT_ITEM_ENTITY_ID);
    }

    /**
     * Flat row list filled by the runnable and read by ListAdapter by position, holding header,
     * job-use and change rows in display order.
     */
    private List<ListItem> _items = new ArrayList<>();

    @Override
    public Runnable retrieveDataRunnable()
    {
        return new Runnable()
        {
            @Override
            public void run()
            {
                List<EquipmentHistory> histories;
                // Cleared at the start of every run so a repeated retrieval replaces the rows
                // instead of appending a second copy.
                _items.clear();
                try
                {
                    EquipmentItem ei = GC.getDBHelper().dbService().getEntityDB(EquipmentItem.getSelectByEntityId(_equipmentItemEntityId), EquipmentItem.class);
                    // History rows are keyed by the item's OS equipment id rather than the entity
                    // id, so the item must be loaded first to obtain that id.
                    List enityList = GC.getDBHelper().dbService().getEnityList(EquipmentHistory.class, EquipmentHistory.getByEquipmentIdSql(ei.getOSEquipID()));

                    histories = enityList;
                    // Newest changes first
                    Collections.sort(histories, new Comparator<EquipmentHistory>()
                    {
                        @Override
                        public int compare(EquipmentHistory lhs, EquipmentHistory rhs)
                        {
                            // Negating the natural comparison gives descending order, so a record
                            // changed later sorts before an earlier one.
                            return -lhs.ChangeDateTime.compareTo(rhs.ChangeDateTime);
                        }
                    });
                    for (EquipmentHistory history : histories)
                    {
                        ListItem hedaderItem = new ListItem();
                        hedaderItem.isHeader = true;
                        hedaderItem.headerText = CFUtils.fClientDate(history.ChangeDateTime, DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.MEDIUM));
                        _items.add(hedaderItem);
                        // A non-empty Changes string is parsed as a JSON array of objects with
                        // FieldName and NewValue; for example an array with one object FieldName
                        // Status, NewValue Active adds a single row Status / Active under the
                        // header.
                        if(history.Changes.length() > 0){
                            JSONArray changes = new JSONArray(history.Changes);
                            for (int i = 0; i < changes.length(); i++)
                            {
                                JSONObject change = changes.getJSONObject(i);
                                String fName = change.getString("FieldName");
                                String fValue = change.getString("NewValue");
                                ListItem changeItem = new ListItem();
                                changeItem.key = fName;
                                changeItem.value = fValue;
                                _items.add(changeItem);
                            }
                        } else{
                            // An empty Changes string marks a record with no field edits, shown as
                            // one job-use line built from JobSummary.
                            ListItem jobItem = new ListItem();
                            jobItem.isJobUse = true;
                            jobItem.jobUseText = "Item was used in a job: " + history.JobSummary;
                            _items.add(jobItem);
                        }
                    }
                }
                catch (Exception e)
                {
                    // Failures such as malformed JSON or a missing FieldName or NewValue key are
                    // only printed; _items keeps whatever rows were added before the error.
                    e.printStackTrace();
                }
            }
        };
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup root)
    {
        // The layout's root is the RecyclerView itself, so the inflated view is cast and
        // configured directly.
        RecyclerView view = (RecyclerView) inflater.inflate(R.layout.fragment_equipment_history, root, false);
        view.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        view.setAdapter(new ListAdapter());
        return view;
    }

    /**
     * Only the views for its row kind are set and the others stay null, so binding must use the
     * same type mapping as creation.
     */
    private static class ListItemViewHolder extends RecyclerView.ViewHolder
    {
        private TextView header;
        private TextView key;
        private TextView value;
        private TextView jobUse;

        public ListItemViewHolder(View itemView, boolean isHeader, boolean isJobUse)
        {
            super(itemView);
            if (isHeader)
            {
                // Header and job-use layouts are cast whole, so their root view must be a
                // TextView.
                header = (TextView) itemView;
            } else if (isJobUse)
            {
                jobUse = (TextView) itemView;
            } else
            {
                key = (TextView) itemView.findViewById(R.id.list_item_equipment_hisotry_property_change_property_name_text);
                value = (TextView) itemView.findViewById(R.id.list_item_equipment_hisotry_property_change_property_value_text);
            }
        }
    }

    private static class ListItem
    {
        /**
         * isHeader takes precedence over isJobUse; a row with neither flag is a key/value change
         * row.
         */
        private boolean isHeader;
        private String headerText;
        private boolean isJobUse;
        private String jobUseText;
        private String key;
        private String value;
    }

    private class ListAdapter extends RecyclerView.Adapter<ListItemViewHolder>
    {
        @Override
        public ListItemViewHolder onCreateViewHolder(ViewGroup container, int viewType)
        {
            // View types come from getItemViewType: 0 is a header, 1 a job-use line, anything else
            // a property change.
            if (viewType == 0)
            {
                View view = getActivity().getLayoutInflater().inflate(R.layout.list_item_equipment_hisotry_header, container, false);
                return new ListItemViewHolder(view, true, false);
            } else if (viewType == 1)
            {
                View view = getActivity().getLayoutInflater().inflate(R.layout.list_item_equipment_hisotry_job_use, container, false);
                return new ListItemViewHolder(view, false, true);
            } else
            {
                View view = getActivity().getLayoutInflater().inflate(R.layout.list_item_equipment_hisotry_property_change, container, false);
                return new ListItemViewHolder(view, false, false);
            }
        }

        @Override
        public void onBindViewHolder(ListItemViewHolder holder, int position)
        {
            // Recomputing the type from the same row keeps binding in step with the holder created
            // for that type.
            int itemViewType = getItemViewType(position);
            ListItem listItem = _items.get(position);
            if (itemViewType == 0)
            {
                holder.header.setText(listItem.headerText);
            } else if (itemViewType == 1)
            {
                holder.jobUse.setText(listItem.jobUseText);
            } else
            {
                holder.key.setText(listItem.key);
                holder.value.setText(listItem.value);
            }

        }

        @Override
        public int getItemViewType(int position)
        {
            ListItem listItem = _items.get(position);
            return listItem.isHeader ? 0 : listItem.isJobUse ? 1 : 2;
        }

        @Override
        public int getItemCount()
        {
            return _items.size();
        }
    }

    @Override
    public boolean isScrollable()
    {
        // Reports to the StateFragment base that this content is scrollable.
        return true;
    }

}
