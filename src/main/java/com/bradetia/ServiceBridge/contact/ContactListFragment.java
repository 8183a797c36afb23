/*
 * Shows a customer's contacts grouped under their location names in a vertical RecyclerView and
 * reports contact taps to a listener. The customer id comes from the fragment arguments in
 * onCreate. The runnable from retrieveDataRunnable reads contacts and locations from the database
 * and flattens them into _items. The adapter built in onCreateContentView then renders each entry
 * of that list as a contact row, a location title or a divider spacer. setListener must be called
 * before a contact row is tapped.
 */
package com.bradetia.ServiceBridge.contact;

import android.os.Bundle;
import android.util.Log;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bradetia.IServiceBridge.data.entity.CeoContact;
import com.bradetia.IServiceBridge.data.entity.CeoLocation;
import com.bradetia.ServiceBridge.R;
import com.bradetia.sb.ui.fragment.StateFragment;

import java.util.ArrayList;
import java.util.List;

public class ContactListFragment extends StateFragment {

    public static final String ARG_KEY_CUSTOMER_ID = "com.bradetia.ServiceBridge.contact.ContactListFragment.ARG_KEY_CUSTOMER_ID";

    /**
     * Stays 0 when the arguments lack ARG_KEY_CUSTOMER_ID, and the queries then run for customer
     * id 0.
     */
    private long _customerId;
    /**
     * Flat render list shared by the loader runnable and the adapter; entry order is display
     * order.
     */
    private List<ListItem> _items = new ArrayList<>();
    private ContactListFragmentListener _listener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();
        if (args != null && args.containsKey(ARG_KEY_CUSTOMER_ID)) {
            _customerId = args.getLong(ARG_KEY_CUSTOMER_ID);
        }
    }

    @Override
    public Runnable retrieveDataRunnable() {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    // Both lists are filtered by customer in SQL; matching contacts to locations
                    // happens in memory below.
                    List<CeoContact> contactList =
                            GC.getDBHelper().dbService().getEnityList(CeoContact.class,
                                    CeoContact.getSelectSQLByCustomerId(_customerId));

                    List<CeoLocation> locationList =
                            GC.getDBHelper().dbService().getEnityList(CeoLocation.class,
                                    CeoLocation.getSelectSQLByCustomerId(_customerId));

                    // Contacts whose location id matches none of the loaded locations never reach
                    // the list, and locations with no contacts get no title.
                    for (final CeoLocation l : locationList) {
                        boolean wasTitleAdded = false;
                        // Remembers where this location's block begins, so the title can be
                        // inserted in front of its contacts afterwards.
                        int position = _items.size();

                        for (final CeoContact c : contactList) {
                            if (c.getLocationID() == l.getLocationID()) {
                                final ListItem contactItem = new ListItem();
                                contactItem.contact = c;
                                _items.add(contactItem);

                                final ListItem spaceItem = new ListItem();
                                _items.add(spaceItem);

                                wasTitleAdded = true;
                            }
                        }

                        // location title goes above its contacts
                        if (wasTitleAdded) {
                            final ListItem titleItem = new ListItem();
                            titleItem.locationName = l.getLocationName();

                            final ListItem spaceItem = new ListItem();
                            // Both inserts use the same index, so the title inserted second ends
                            // up before the spacer. For one location with contacts c1 and c2 on an
                            // empty list: [c1, sp, c2, sp], then [sp, c1, sp, c2, sp], then
                            // [title, sp, c1, sp, c2, sp].
                            _items.add(position, spaceItem);
                            _items.add(position, titleItem);
                        }
                    }
                } catch (final Exception e) {
                    Log.e("ContactListFragment", "Could not load contacts for customer " + _customerId, e);
                }
            }
        };
    }

    @Override
    public View onCreateContentView(final LayoutInflater inflater, final ViewGroup container) {
        final RecyclerView recyclerView = (RecyclerView) inflater
                .inflate(R.layout.fragment_contact_list, container, false);

        recyclerView.setLayoutManager(
                new LinearLayoutManager(
                        getActivity(),
                        LinearLayoutManager.VERTICAL,
                        false));

        recyclerView.setAdapter(new RecyclerView.Adapter() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
                // View types come from getItemViewType: 0 is a contact, 1 is a location title and
                // anything else is a divider spacer.
                if (viewType == 0) {
                    return new ContactListItemViewHolder(getLayoutInflater()
                            .inflate(R.layout.list_item_contact, parent, false));
                } else if (viewType == 1) {
                    return new RecyclerView.ViewHolder(getLayoutInflater()
                            .inflate(R.layout.list_item_contact_location, parent, false)) {};
                } else {
                    return new RecyclerView.ViewHolder(getLayoutInflater()
                            .inflate(R.layout.list_item_horizontal_divider, parent, false)) {};
                }
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                final ListItem item = _items.get(position);
                if (item.contact != null) {
                    ((ContactListItemViewHolder)holder).text.setText(item.contact.getContactName());
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Reads _listener at click time, so the listener set most recently
                            // before the tap is the one notified.
                            _listener.onContactClicked(item.contact.getContactID());
                        }
                    });
                } else if (item.locationName != null) {
                    ((TextView)holder.itemView).setText(item.locationName);
                }
            }

            @Override
            public int getItemCount() {
                return _items.size();
            }

            @Override
            public int getItemViewType(int position) {
                final ListItem item = _items.get(position);
                // A contact wins over a location name, and an item with neither is a spacer.
                return item.contact != null ? 0 : item.locationName != null ? 1 : 2;
            }
        });
        return recyclerView;
    }

    @Override
    public boolean isScrollable() {
        return true;
    }

    public void setListener(final ContactListFragmentListener listener) {
        _listener = listener;
    }

    private static class ContactListItemViewHolder extends RecyclerView.ViewHolder {
        TextView text;
        public ContactListItemViewHolder(final View itemView) {
            super(itemView);
            text = (TextView) itemView.findViewById(R.id.contact_list_item_name);
        }
    }

    /**
     * Holds a contact, a location name, or neither; neither marks a spacer row.
     */
    private static class ListItem {
        CeoContact contact;
        String locationName;
    }

    public interface ContactListFragmentListener {
        void onContactClicked(final long contactId);
    }
}
