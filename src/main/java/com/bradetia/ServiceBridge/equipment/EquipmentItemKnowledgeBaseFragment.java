/*
 * Lists knowledge base items linked to one equipment item by turning the equipment entity id
 * argument into a KBItem query for the base list fragment, and supplies the message for an empty
 * list.
 */
package com.bradetia.ServiceBridge.equipment;

import android.os.Bundle;

import com.bradetia.IServiceBridge.data.entity.KBItem;
import com.bradetia.sb.ui.fragment.KnowledgeBaseItemsFragment;

public class EquipmentItemKnowledgeBaseFragment extends KnowledgeBaseItemsFragment
{
    public static final String ARG_EQUIPMENT_ITEM_ENTITY_ID = EquipmentItemKnowledgeBaseFragment.class.getName() + ".ARG_EQUIPMENT_ITEM_ENTITY_ID";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Bundle args = getArguments();
        if (args != null)
        {
            long equipmentEntityId = args.getLong(ARG_EQUIPMENT_ITEM_ENTITY_ID);
            // Written before super.onCreate so the base fragment finds the query under its own
            // argument key.
            args.putString("com.bradetia.sb.ui.fragment.KnowledgeBaseItemsFragment.ARG_ITEM_QUERY", KBItem.getSelectByEquipmentItemEntityId(equipmentEntityId));
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public String getNoItemsMessage()
    {
        return "This asset has no attachments";
    }
}
