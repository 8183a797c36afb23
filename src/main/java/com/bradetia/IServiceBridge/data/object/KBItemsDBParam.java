/*
 * Builds the SQL for knowledge-base items that have Display=1, either for one item id and type or
 * for a list of item ids, always ordered by name.
 */
package com.bradetia.IServiceBridge.data.object;

import com.bradetia.IServiceBridge.data.entity.KBItem;

public class KBItemsDBParam {
    private long id = -1;
    private int type = 0;

    private String ItemIds;
    private boolean onlyReminders;

    /**
     * Set by setItemIds and never cleared; once it is true, id and type are ignored.
     */
    private boolean byItemIds = false;


    public KBItemsDBParam() {
    }

    public String getSelectSQL() {

            String fields = "*";
            String table = KBItem.DB_TABLE_NAME+"";
            String w1 = " WHERE "
                    +KBItem.col_Display.name + "=1  AND "
                    +KBItem.col_ItemId.name + "=" + getId()
                    +" AND "+KBItem.col_ItemType.name+"=" + getType()
                    ;

        String w = w1;
        if (byItemIds) {
            // The reminder filter applies only in item-list mode; onlyReminders has no effect on
            // the single-id query.
            String whereReminders = isOnlyReminders() ?  " AND "+KBItem.col_Reminder.name+"=1" : "";
            // getItemIds() is inlined into the IN list unquoted, so it must be a comma-separated
            // list such as "3,7", which gives "in (3,7)".
            w = " WHERE "
                    +KBItem.col_Display.name + "=1  AND "
                    +KBItem.col_ItemId.name + " in ("+getItemIds()+")"
            +whereReminders
                    ;
        }

            String orderby = " ORDER BY "+KBItem.col_Name.name;

        return "SELECT "+fields+ " FROM "+table+" "+w+" "+ orderby;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }


    public String getItemIds() {
        return ItemIds;
    }

    public void setItemIds(String itemIds) {
        ItemIds = itemIds;
        byItemIds = true;
    }

    public boolean isOnlyReminders() {
        return onlyReminders;
    }

    public void setOnlyReminders(boolean onlyReminders) {
        this.onlyReminders = onlyReminders;
    }
}
