package com.bradetia.IServiceBridge.iservice;

import java.math.BigDecimal;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;

/**
 * SQL statement with positional parameters, as returned by IDatabase.createStatement. The usual
 * order is: bind the parameters, then execute or executeInsert, then reset before binding the next
 * row, and close when finished. The typed bindX methods declare no checked exception, while the
 * bind overloads declare Exception. Overload choice follows the static argument type. For example,
 * bind(1, 5) picks bind(int, long) by widening, not bind(int, Integer). A bare null argument is
 * ambiguous among the String, Integer, Long and Double overloads and does not compile, so use
 * bindNull. executeInsert returns -1 when the insert fails.
 */
public interface IStatement {
    /**
     * Close the statement and release resources.
     */
    void close() throws Exception;

    /**
     * Execute the statement based on the bindings created.
     */
    void execute() throws Exception;

    /**
     * Insert a row based on the bindings created.
     * @return row id of the inserted row, -1 if the insert fails
     */
    long executeInsert() throws Exception;

    /**
     * Compiles the statement to be executed against the Sqlite DB
     */
    void prepare() throws Exception;

    /**
     * @param position The target parameter index to bind.
     * @param text the parameter binding.
     */
    void bindString(int position, String text);

    /**
     * @param position The target parameter index to bind.
     * @param text the parameter binding.
     */
    void bindString2(int position, String text);

    /**
     * @param position The parameter index to bind.
     * @param value The parameter binding.
     */
    void bind(int position, String value) throws Exception;

    /**
     * @param position The target parameter index to bind.
     * @param value the parameter binding.
     */
    void bindInteger(int position, int value);

    /**
     * @param position The parameter index to bind.
     * @param value The parameter binding.
     */
    void bind(int position, Integer value) throws Exception;

    /**
     * @param position The target parameter index to bind.
     * @param value the parameter binding.
     */
    void bindLong(int position, long value);

    /**
     * @param position The parameter index to bind.
     * @param value The parameter binding.
     */
    void bind(int position, Long value) throws Exception;

    /**
     * @param position The target parameter index to bind.
     * @param value the parameter binding.
     */
    void bindDouble(int position, double value);

    /**
     * @param position The parameter index to bind.
     * @param value The parameter binding.
     */
    void bind(int position, Double value) throws Exception;

    /**
     * @param position The target parameter index to bind.
     * @param value the parameter binding.
     */
    void bindBoolean(int position, boolean value);

    /**
     * @param position The target parameter index to bind.
     * @param value the parameter binding.
     */
    void bind(int position, long value) throws Exception;

    /**
     * @param position The target parameter index to bind.
     * @param value the parameter binding.
     */
    public void bindBigDecimal(int position, BigDecimal value);

    /**
     * @param position The target parameter index to bind.
     * @param value the parameter binding.
     */
    void bind(int position, double value) throws Exception;

    /**
     * @param position The target parameter index to bind.
     * @param value the parameter binding.
     */
    public void bindDateTime(int position, LocalDateTime value);

    /**
     * @param position The target parameter index to bind.
     * @param value the parameter binding.
     */
    public void bindLocalDate(int position, LocalDate value);

    /**
     * @param position The target parameter index to bind.
     * @param value the parameter binding.
     */
    public void bindLocalTime(int position, LocalTime value);

    /**
     * @param position The target parameter index to bind.
     */
    void bindNull(int position);

    /**
     * Reset the bindings on a previously bound statement.
     */
    void reset() throws Exception;

    /**
     * @return the SQL string formed by the paramater bindings.
     */
    String toSQLString();
}
