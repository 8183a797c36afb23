package com.bradetia.IServiceBridge.iservice;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * Database access contract. openDB, closeDB, createDB and isDBActive report status as a boolean,
 * while the SQL and transaction calls declare Exception. Each beginTransaction should end in
 * exactly one commitTransaction or rollbackTransaction. execInsertSQL returns -1 on failure
 * instead of throwing, so check its result. getCursor wraps results as an ICursor; getNativeCursor
 * returns the Android Cursor directly.
 */
public interface IDatabase {
    /**
    **  Start a transaction on the database.
    **/
    public void beginTransaction() throws Exception;

    /**
    **  Close the database.
    **/
    public boolean closeDB();

    /**
    **  Commit any started transaction on the database.
    **/
    public void commitTransaction() throws Exception;

    /**
    **  Create the database.
    **/
    public boolean createDB();

    /**
     * @param ddl - the SQL statement to create a statement.
     * @return a complied statement.
     */
    IStatement createStatement(String ddl) throws Exception;

    /**
     * Insert values into a SQL table.
     * @param tname the name of the table so the values will be inserted.
     * @param cvalues a set of values representing a row for insertion.
     * @return the Id of the row inserted, -1 otherwise.
     */
    long execInsertSQL(String tname, ContentValues cvalues);

    /**
    **  Execute a SQL statement on the database.
    **  @param ddl - the SQL statement to execute.
    **/
    public void execSQL(String ddl) throws Exception;

    /**
     * @param ddl SQL with parameters.
     * @param args the values bound to its ?, in order.
     * @return a cursor to a SQL table.
    **/
    public ICursor getCursor(String ddl, String... args) throws Exception;

    /**
     * @param ddl SQL with parameters.
     * @return a cursor to a SQL table.
    **/
    Cursor getNativeCursor(String ddl);
    /**
    **  Returns true if the database is active.
     * @return the state of the database. ready for usage.
    **/
    public boolean isDBActive();

    /**
    **  Open the database.
    **/
    public boolean openDB();

    /**
    **  Rollback any started transaction on the database.
    **/
    void rollbackTransaction() throws Exception;

    /**
     * Update values contained by cValues into a table with the given whereClause.
     * @return the number of rows affected.
     */
    int updateSQL(String tname, ContentValues cValues, String whereClause,
                  String[] whereArgs) throws Exception ;
}
