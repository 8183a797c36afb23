/*
 * Base fragment for a vertical RecyclerView list that swaps to a no-items text when the list is
 * empty. Subclasses supply the item count, holder creation, binding and the empty message, and the
 * inner adapter forwards to them.
 */
package com.bradetia.sb.ui.fragment.list;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bradetia.ServiceBridge.R;
import com.bradetia.sb.ui.fragment.StateFragment;

public abstract class ListFragment<VH extends ListFragmentViewHolder> extends StateFragment {

    /**
     * The viewType argument is ignored, so each list has a single kind of holder.
     */
    public abstract class ListFragmentAdapter extends RecyclerView.Adapter<VH> {
        public abstract VH onCreateViewHolder(ViewGroup parent);

        @Override
        public VH onCreateViewHolder(ViewGroup parent, int viewType) {
            return onCreateViewHolder(parent);
        }

        @Override
        public void onBindViewHolder(VH holder, int position) {
            // The holder is reset before binding, so a recycled holder carries no state from the
            // item it showed before.
            holder.reset();
            ListFragment.this.onBindViewHolder(holder, position);
        }
    }

    @Override
    public View onCreateContentView(LayoutInflater layoutInflater, ViewGroup parent) {
        View v = layoutInflater.inflate(R.layout.fragment_list, parent, false);
        TextView noItemsText = (TextView)v.findViewById(R.id.list_fragment_no_items_text);
        RecyclerView recyclerView = (RecyclerView)v.findViewById(R.id.list_fragment_list);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(new ListFragmentAdapter() {
            @Override
            public int getItemCount() {
                // Visibility is switched each time the RecyclerView asks for the count, so the
                // list and the empty text flip whenever a change notification makes it ask again.
                int itemCount = ListFragment.this.getItemCount();
                recyclerView.setVisibility(itemCount == 0 ? View.GONE : View.VISIBLE);
                noItemsText.setVisibility(itemCount == 0 ? View.VISIBLE : View.GONE);
                noItemsText.setText(getNoItemsMessage());
                return itemCount;
            }

            @Override
            public VH onCreateViewHolder(ViewGroup parent) {
                return ListFragment.this.onCreateViewHolder(parent);
            }
        });

        return v;
    }

    public abstract int getItemCount();
    public abstract void onBindViewHolder(VH holder, int position);
    public abstract VH onCreateViewHolder(ViewGroup parent);
    public abstract String getNoItemsMessage();

    @Override
    public boolean isScrollable() {
        return true;
    }
}
