/*
 * Converts TimeSheetEntryCode objects to and from rows of the TimeSheetEntryCode table by column
 * index: get(i) describes column i, getValue(i) renders that column's value as SQL literal text,
 * and mapCursorToEntity fills an entity from a cursor row. Indices 0 to 2 are Id, Name and
 * DisplayOrder, while the cursor read expects an extra leading local-id column.
 */
package com.bradetia.ServiceBridge.timesheets;

import android.database.Cursor;

import com.bradetia.core.sqlite.SQLiteEntityPropertyMap;
import com.bradetia.core.sqlite.SQLiteProperty;
import com.bradetia.core.sqlite.SQLitePropertyType;

public class TimeSheetEntryCodeSQLiteEntityPropertyMap implements SQLiteEntityPropertyMap<TimeSheetEntryCode> {

    @Override
    public String getUnescapedValue(int i, TimeSheetEntryCode code) {
        // Returns null for every index and entity.
        return null;
    }

    @Override
    public int size() {
        // Bounds the indices 0 to 2 that get and getValue handle.
        return 3;
    }

    @Override
    public SQLiteProperty get(int i) {
        if (i == 0) {
            return new SQLiteProperty() {{
                this.Name = "Id";
                this.Type = SQLitePropertyType.INTEGER;
            }};
        }

        if (i == 1) {
            return new SQLiteProperty() {{
                this.Name = "Name";
                this.Type = SQLitePropertyType.TEXT;
            }};
        }

        // Any index other than 0 or 1, even one outside the range, falls through to DisplayOrder.
        return new SQLiteProperty() {{
            this.Name = "DisplayOrder";
            this.Type = SQLitePropertyType.INTEGER;
        }};
    }

    @Override
    public String getValue(int i, TimeSheetEntryCode code) {
        if (i == 0) {
            return String.valueOf(code.Id.get());
        }

        // A Name of O'Brien becomes 'O''Brien'; a null Name yields the quoted text 'null' via
        // String.valueOf.
        if (i == 1) {
            // SQL string literal: single quotes inside the value are doubled
            return "'" + String.valueOf(code.Name.get()).replace("'", "''") + "'";
        }

        // The DisplayOrder column is filled from the Order field.
        return String.valueOf(code.Order.get());
    }

    @Override
    public void mapCursorToEntity(Cursor cursor, TimeSheetEntryCode code) {
        // Cursor column 0 holds the local entity id, so Id, Name and Order sit one position after
        // their property indices.
        code.LocalEntityId.set(cursor.getLong(0));
        code.Id.set(cursor.getLong(1));
        code.Name.set(cursor.getString(2));
        code.Order.set(cursor.getInt(3));
    }

    @Override
    public SQLiteProperty getPrimaryIdProperty() {
        // The Id property at index 0 serves as the primary key.
        return get(0);
    }

    @Override
    public String getTableName() {
        return "TimeSheetEntryCode";
    }
}
