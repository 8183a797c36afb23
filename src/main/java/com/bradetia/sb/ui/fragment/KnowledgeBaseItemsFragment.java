/*
 * Lists knowledge-base items chosen by a query string, each with a type icon, name and
 * description, and passes a tapped item to AppGlobal. The query comes from the fragment arguments
 * in onCreate or from setQuery. The runnable from retrieveDataRunnable runs that query against the
 * database, sorts the result and replaces _knowledgeItems; onBindViewHolder and getItemCount then
 * read that list by position.
 */
package com.bradetia.sb.ui.fragment;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradetia.IServiceBridge.data.entity.KBItem;
import com.bradetia.ServiceBridge.R;
import com.bradetia.ServiceBridge.client.AppGlobal;
import com.bradetia.ServiceBridge.client.screens.KBListViewAdapter;
import com.bradetia.sb.ui.fragment.list.ListFragment;
import com.bradetia.sb.ui.fragment.list.ListFragmentViewHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class KnowledgeBaseItemsFragment extends ListFragment<KnowledgeBaseItemsFragment.KnowledgeBaseItemViewHolder> {

    public static final String ARG_ITEM_QUERY = "com.bradetia.sb.ui.fragment.KnowledgeBaseItemsFragment.ARG_ITEM_QUERY";

    /**
     * Maps an item's type id to its icon; the keys are Long, and only types 0 to 3 have an entry,
     * so a bound item must carry one of those types.
     */
    private static final Map<Long, Integer> TypeIdToTypeResourceMap = new HashMap<Long, Integer>() {
        {
            put(0l, R.drawable.icm_photo_camera);
            put(1l, R.drawable.icm_video_camera);
            put(2l, R.drawable.icm_doc);
            put(3l, R.drawable.icm_link);
        }
    };

    public static class KnowledgeBaseItemViewHolder extends ListFragmentViewHolder {

        private ImageView _typeImage = null;
        private TextView _titleText = null;
        private TextView _subtitleText = null;

        public KnowledgeBaseItemViewHolder(View view) {
            super(view);

            _typeImage = (ImageView) view.findViewById(R.id.knowledge_base_item_type_image);
            _titleText = (TextView) view.findViewById(R.id.knowledge_base_item_title_text);
            _subtitleText = (TextView) view.findViewById(R.id.knowledge_base_item_subtitle_text);
        }

        /**
         * Clears only the two texts; the icon keeps its last image until the next bind sets it.
         */
        @Override
        public void reset() {
            _titleText.setText("");
            _subtitleText.setText("");
        }
    }

    /**
     * Stays null until it is set from the arguments or through setQuery; with a null query nothing
     * is loaded and the list keeps its current items.
     */
    private String _query = null;
    private List<KBItem> _knowledgeItems = new ArrayList<KBItem>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey(ARG_ITEM_QUERY)) {
                _query = args.getString(ARG_ITEM_QUERY);
            }
        }
    }

    @Override
    public Runnable retrieveDataRunnable() {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    if (_query != null) {
                        // The list is replaced as a whole, not filled in place. If the query
                        // throws, the list is left as it was before; if only the sort throws, the
                        // list holds the unsorted result.
                        _knowledgeItems = GC.getDBHelper().dbService().getEnitiesDB(_query, KBItem.class, null);
                        KBListViewAdapter.SortKBList(_knowledgeItems);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    @Override
    public KnowledgeBaseItemViewHolder onCreateViewHolder(ViewGroup parent) {
        View v = getActivity().getLayoutInflater().inflate(R.layout.list_item_knowledge_base, parent, false);
        KnowledgeBaseItemViewHolder holder = new KnowledgeBaseItemViewHolder(v);

        return holder;
    }

    @Override
    public void onBindViewHolder(KnowledgeBaseItemViewHolder holder, int position) {
        final KBItem item = _knowledgeItems.get(position);

        holder._titleText.setText(item.getName());
        holder._subtitleText.setText(item.getDescription());
        holder._typeImage.setImageResource(TypeIdToTypeResourceMap.get(item.getType()));
        // A new click listener is set on every bind, so a recycled view always opens the item that
        // is bound to it now.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppGlobal.getInstance().handleKBItemClick(item);
            }
        });
    }

    @Override
    public int getItemCount() {
        return _knowledgeItems.size();
    }

    /**
     * Only stores the query; it takes effect on the next run of the data runnable.
     */
    public void setQuery(String query) {
        _query = query;
    }
}
