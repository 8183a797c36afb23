/*
 * Builds the item query for the inherited knowledge-base list. It uses the customer entity id
 * argument when one is present, and otherwise the customer of the job found for the selected job
 * id. The query is written into this fragment's own arguments under the base class's query key,
 * and only when arguments exist.
 */
package com.bradetia.sb.ui.fragment.customer;

import android.os.Bundle;

import com.bradetia.IServiceBridge.data.entity.KBItem;
import com.bradetia.sb.ui.fragment.KnowledgeBaseItemsFragment;

public class CustomerKnowledgeBaseItemsFragment extends KnowledgeBaseItemsFragment {

    public static final String ARG_CUSTOMER_ENTITY_ID = "com.bradetia.sb.ui.fragment.customer.CustomerKnowledgeBaseItemsFragment.ARG_CUSTOMER_ENTITY_ID";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        final Bundle args = getArguments();

        if (args != null) {
            if (args.containsKey(ARG_CUSTOMER_ENTITY_ID)) {
                args.putString("com.bradetia.sb.ui.fragment.KnowledgeBaseItemsFragment.ARG_ITEM_QUERY", KBItem.getSelectByCustomerEntityId(args.getLong(ARG_CUSTOMER_ENTITY_ID)));
            } else {
                args.putString("com.bradetia.sb.ui.fragment.KnowledgeBaseItemsFragment.ARG_ITEM_QUERY", KBItem.getSelectByCustomerId(GC.findJob(GC.getSelectedJobId()).getCustomerID()));
            }
        }
        // Must run after the query is stored, since the base onCreate is where the arguments are
        // read.
        super.onCreate(savedInstanceState);
    }

    @Override
    public String getNoItemsMessage() {
        return "This customer has no attachments";
    }

}
