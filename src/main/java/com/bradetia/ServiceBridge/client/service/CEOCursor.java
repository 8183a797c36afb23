/*
 * Adapts an Android SQLite Cursor to the ICursor interface. The constructor runs the query at once
 * and navigation calls pass straight through. The typed getters convert column values, several of
 * them returning a default instead of reading when the index is at or past the column count. The
 * caller owns the result and must call close to release the cursor.
 */
package com.bradetia.ServiceBridge.client.service;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.bradetia.IServiceBridge.iservice.ICursor;
import com.bradetia.SysLog;

import java.math.BigDecimal;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;

public class CEOCursor implements ICursor {

    /**
     * Set once by the constructor; every navigation and getter call reads the current row through
     * it.
     */
    Cursor cur;

    /**
     * An SQL error is logged here and then rethrown to the caller.
     */
    public CEOCursor(SQLiteDatabase db, String sql, String... args) {
        try {
            this.cur = db.rawQuery(sql, args);
        } catch (SQLiteException ex) {
            SysLog.print("CEOCursor: " + ex.getMessage());
            throw ex;
        }
    }

    @Override
    public void close() throws Exception {
        cur.close();
    }

    @Override
    public boolean next() throws Exception {
        return cur.moveToNext();
    }

    @Override
    public boolean first() throws Exception {
        return cur.moveToFirst();
    }

    @Override
    public boolean last() throws Exception {
        return cur.moveToLast();
    }

    @Override
    public boolean position(int index) throws Exception {
        return cur.moveToPosition(index);
    }

    @Override
    public int getPosition() throws Exception {
        return cur.getPosition();
    }

    @Override
    public int getColumnIndex(String columnName) throws Exception {
        return cur.getColumnIndex(columnName);
    }

    @Override
    public boolean isEmpty() throws Exception {
        // Uses the total row count, so the result does not depend on the current position.
        return cur.getCount() == 0;
    }

    @Override
    public int getInteger(int columnIndex) throws Exception {
        // Only indexes at or past the column count get the default. A -1 returned by
        // getColumnIndex for an unknown name still goes to the cursor.
        if (columnIndex >= cur.getColumnCount()) {
            return 0;
        }
        return cur.getInt(columnIndex);
    }

    @Override
    public String getString(int columnIndex) throws Exception {
        if (columnIndex >= cur.getColumnCount()) {
            return "";
        }
        return cur.getString(columnIndex);
    }

    @Override
    public String getString2(int columnIndex) throws Exception {
        // Checks for SQL NULL explicitly and has no column-count guard, unlike getString.
        if (cur.isNull(columnIndex)) {
            return null;
        }
        return cur.getString(columnIndex);
    }

    @Override
    public long getLong(int columnIndex) throws Exception {
        if (columnIndex >= cur.getColumnCount()) {
            return 0;
        }
        return cur.getLong(columnIndex);
    }

    @Override
    public boolean getBoolean(int columnIndex) throws Exception {
        if (columnIndex >= cur.getColumnCount()) {
            return false;
        }
        // Parses the column's text, so only true in any letter case gives true; a stored 1 reads
        // as false. getBoolean2 reads the value as a number instead.
        return new Boolean(getString(columnIndex));
    }

    @Override
    public double getDouble(int columnIndex) throws Exception {
        if (columnIndex >= cur.getColumnCount()) {
            return 0;
        }
        return cur.getDouble(columnIndex);
    }

    @Override
    public Double getDoubleClass(int columnIndex) throws Exception {
        // An out-of-range index gives 0 here rather than the null that getIntegerClass and
        // getLongClass return.
        if (columnIndex >= cur.getColumnCount()) {
            return 0d;
        }
        return cur.getDouble(columnIndex);
    }

    @Override
    public Integer getIntegerClass(int columnIndex) throws Exception {
        if (columnIndex >= cur.getColumnCount()) {
            return null;
        }
        return cur.isNull(columnIndex) ? null : cur.getInt(columnIndex);
    }

    @Override
    public Long getLongClass(int columnIndex) throws Exception {
        if (columnIndex >= cur.getColumnCount()) {
            return null;
        }
        return cur.isNull(columnIndex) ? null : cur.getLong(columnIndex);
    }

    @Override
    public boolean isNull(int columnIndex) throws Exception {
        return cur.isNull(columnIndex);
    }

    @Override
    public boolean getBoolean2(int columnIndex) {
        return cur.getInt(columnIndex) != 0;//any non-zero value is TRUE, '0' is FALSE
    }

    @Override
    public LocalDateTime getDateTime(int columnIndex) {
        // The text is parsed by Joda's ISO parser, so the stored string must be in ISO local
        // date-time form.
        return cur.isNull(columnIndex) ? null : LocalDateTime.parse(cur.getString(columnIndex));
    }

    @Override
    public LocalDate getLocalDate(int columnIndex) {
        return cur.isNull(columnIndex) ? null : LocalDate.parse(cur.getString(columnIndex));
    }

    @Override
    public LocalTime getLocalTime(int columnIndex) {
        // The column holds seconds since midnight; for example, 3661 gives 01:01:01.
        return cur.isNull(columnIndex) ? null : LocalTime.MIDNIGHT.plusSeconds(cur.getInt(columnIndex));
    }

    @Override
    public BigDecimal getBigDecimal(int columnIndex) {
        // Built from the stored text, so no binary rounding is introduced; for example, 0.10 keeps
        // a scale of 2.
        return cur.isNull(columnIndex) ? null : new BigDecimal(cur.getString(columnIndex));
    }
}
