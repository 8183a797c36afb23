package com.bradetia.IServiceBridge.iservice;

import java.math.BigDecimal;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;

/**
 * Row-by-row reader over a query result, as returned by IDatabase.getCursor. The positioning
 * methods first, last, next and position return false instead of throwing, so a read loop should
 * stop on false. getBigDecimal, getDateTime, getLocalDate, getLocalTime and getBoolean2 declare no
 * checked exception; the other getters declare Exception. Primitive getters such as getInteger
 * cannot return null, so check isNull first. The boxed variants such as getIntegerClass have a
 * return type that can hold null. Call close when done, since it releases resources.
 */
public interface ICursor {
    /**
     * Close the cursor and release resources.
     */
    void close() throws Exception;

    /**
     * @return true if the position was set successfully
     */
    boolean first() throws Exception;

    /**
     * Get Bigdecimal from column.
     * @param columnIndex the column to retrieve.
     * @return The value in the specified column.
     */
    public BigDecimal getBigDecimal(int columnIndex);

    /**
     * Get boolean from column.
     * @param columnIndex the column to retrieve.
     * @return The value in the specified column.
     */
    boolean getBoolean(int columnIndex) throws Exception;

    /**
     * Reads the same kind of column as getBoolean but declares no checked exception, so it can be
     * called where Exception cannot be thrown or caught.
     */
    boolean getBoolean2(int columnIndex);

    /**
     * @param columnName the target column name.
     * @return the index of the column.
     */
    int getColumnIndex(String columnName) throws Exception;

    /**
     * Get joda LocalDateTime from column.
     * @param columnIndex the column to retrieve.
     * @return The value in the specified column.
     */
    public LocalDateTime getDateTime(int columnIndex);

    /**
     * Get double from column.
     * @param columnIndex the column to retrieve.
     * @return The value in the specified column.
     */
    double getDouble(int columnIndex) throws Exception;

    /**
     * Get Double from column.
     * @param columnIndex the column to retrieve.
     * @return The value in the specified column.
     */
    Double getDoubleClass(int columnIndex) throws Exception;

    /**
     * Get integer from column.
     * @param columnIndex the column to retrieve.
     * @return The value in the specified column.
     */
    int getInteger(int columnIndex) throws Exception;

    /**
     * Get Integer from column.
     * @param columnIndex the column to retrieve.
     * @return The value in the specified column.
     */
    public Integer getIntegerClass(int columnIndex) throws Exception;

    /**
     * Get joda LocalDate from column.
     * @param columnIndex the column to retrieve.
     * @return The value in the specified column.
     */
    public LocalDate getLocalDate(int columnIndex);

    /**
     * Get joda LocalTime from column.
     * @param columnIndex the column to retrieve.
     * @return The value in the specified column.
     */
    public LocalTime getLocalTime(int columnIndex);

    /**
     * Get long from column.
     * @param columnIndex the column to retrieve.
     * @return The value in the specified column.
     */
    long getLong(int columnIndex) throws Exception;

    /**
     * Get Long from column.
     * @param columnIndex the column to retrieve.
     * @return The value in the specified column.
     */
    public Long getLongClass(int columnIndex) throws Exception;

    /**
     * Returns the current position of the cursor.
     * @return the current cursor position.
     */
    int getPosition() throws Exception;

    /**
     * Get String from column.
     * @param columnIndex the column to retrieve.
     * @return The value in the specified column.
     */
    String getString(int columnIndex) throws Exception;

    /**
     * Get String from column.
     * @param columnIndex the column to retrieve.
     * @return The value in the specified column.
     */
    String getString2(int columnIndex) throws Exception;

    /**
     * Check if the cursor does not have any rows.
     * @return true if the cursor is empty.
     */
    boolean isEmpty() throws Exception;

    /**
     * Check if a column is null.
     * @param columnIndex the column to retrieve.
     * @return true if the specified column is null.
     */
    boolean isNull(int columnIndex) throws Exception;

    /**
     * @return true if the position was set successfully
     */
    boolean last() throws Exception;

    /**
     * @return true if the position was set successfully
     */
    boolean next() throws Exception;

    /**
     * Move the cursor to the specified row.
     * @return true if the position was set successfully
     */
    boolean position(int position) throws Exception;
}
