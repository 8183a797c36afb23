/*
 * Builds the item query for the base knowledge base list before the base fragment is created and
 * stores it in the arguments under the base fragment's query key. When the location entity id
 * argument is present the query selects by entity id; otherwise it selects by the selected job's
 * location.
 */
package com.bradetia.ServiceBridge.location;

import android.os.Bundle;

import com.bradetia.IServiceBridge.data.entity.Job;
import com.bradetia.IServiceBridge.data.entity.KBItem;
import com.bradetia.sb.ui.fragment.KnowledgeBaseItemsFragment;

public class LocationKnowledgeBaseItemsFragment extends KnowledgeBaseItemsFragment {
    public static final String ARG_LOCATION_ENTITY_ID = "com.bradetia.sb.ui.fragment.customer.CustomerKnowledgeBaseItemsFragment.ARG_LOCATION_ENTITY_ID";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        // Without an arguments bundle, no query is added.
        if (bundle != null) {
            if (bundle.containsKey(ARG_LOCATION_ENTITY_ID))
                bundle.putString("com.bradetia.sb.ui.fragment.KnowledgeBaseItemsFragment.ARG_ITEM_QUERY", KBItem.getSelectByLocationEntityId(bundle.getLong(ARG_LOCATION_ENTITY_ID)));
            else {
                Job job = GC.findJob(GC.getSelectedJobId());
                bundle.putString("com.bradetia.sb.ui.fragment.KnowledgeBaseItemsFragment.ARG_ITEM_QUERY", KBItem.getSelectByLocationId(job.getLocationId()));
            }
        }

        // Called last, so the query is already in the arguments when the base onCreate runs.
        super.onCreate(savedInstanceState);
    }

    @Override
    public String getNoItemsMessage() {
        // Shown when the query returns no items.
        return "This location has no attachments";
    }
}
