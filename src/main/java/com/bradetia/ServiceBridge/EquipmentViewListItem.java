package com.bradetia.ServiceBridge;

import com.bradetia.IServiceBridge.data.entity.EquipmentItem;

/**
 * One row of an equipment list. The texts are refilled from eqItem each time the row is drawn.
 */
public class EquipmentViewListItem {
    /**
     * The equipment id (OSEquipID) of eqItem.
     */
    public long ID;
    public EquipmentItem eqItem;
    public String name;
    public String serial;
    public String status;
    public String substatus;
    public String installed;
    /**
     * Position in the list as shown, filtered or not.
     */
    public int row;
}
