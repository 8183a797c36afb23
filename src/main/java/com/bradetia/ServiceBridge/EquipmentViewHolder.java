package com.bradetia.ServiceBridge;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Views of one row of layout equipment_items_list_item, kept as the row's tag.
 */
public class EquipmentViewHolder {
    public TextView name;
    public TextView serial;
    public TextView status;
    public TextView substatus;
    public TextView installed;
    /**
     * Indent whose width shows the item's level in the equipment tree.
     */
    public View ll_level;
    public View ll_eq_level_divider;
    public LinearLayout ll_item;
    public LinearLayout ll_header;
}
