/*
 * Keeps one SQLiteDatabase handle for the app and implements IDatabase on top of it. createDB or
 * openDB must assign the handle before any query, statement or transaction call. Queries go
 * through CEOCursor and CEOStatement. Most wrappers log an SQLiteException with the method name
 * and rethrow it wrapped in a plain Exception. A transaction runs as beginTransaction followed by
 * exactly one of commitTransaction or rollbackTransaction.
 */
package com.bradetia.ServiceBridge.client.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Environment;

import com.bradetia.IServiceBridge.iservice.ICursor;
import com.bradetia.IServiceBridge.iservice.IDatabase;
import com.bradetia.IServiceBridge.iservice.IStatement;
import com.bradetia.ServiceBridge.BuildConfig;
import com.bradetia.ServiceBridge.client.AppGlobal;
import com.bradetia.SysLog;

public class CEODatabase implements IDatabase {

    private static final String DB_NAME = "DBServiceCEO.db";
    private SQLiteDatabase db;

    private static String getDBNameWithPath() {
        // With an external folder X set, the name becomes <external storage>/X/DBServiceCEO.db.
        // With null it stays the bare name, which openOrCreateDatabase places in the app's private
        // database directory.
        return (BuildConfig.setting_database_external_folder != null ? Environment.getExternalStorageDirectory() + "/" + BuildConfig.setting_database_external_folder + "/" : "") + DB_NAME;
    }

    @Override
    public boolean createDB() {

        // Opens unconditionally and replaces db, whereas openDB keeps a handle that is still open.
        db = AppGlobal.getInstance().getContext("CEODatabase.createDB").openOrCreateDatabase(getDBNameWithPath(), Context.MODE_PRIVATE, null);

        if (db == null) {
            return false;
        }
        return true;
    }

    @Override
    public boolean openDB() {
        try {
            // A handle that is closed or was never set is reopened; any failure is logged and
            // reported as false.
            if (isDBActive() == false) {
                db = AppGlobal.getInstance().getContext("CEODatabase.openDB2").openOrCreateDatabase(getDBNameWithPath(), Context.MODE_PRIVATE, null);
            }
            return true;
        } catch (Exception ex) {
            SysLog.print("DBService openDB: " + ex.getMessage());
        }

        return false;
    }

    @Override
    public boolean closeDB() {
        // db keeps its reference after closing, so isDBActive turns false and openDB will reopen
        // it.
        db.close();
        return true;
    }

    @Override
    public boolean isDBActive() {
        if (db != null) {
            return db.isOpen();
        } else {
            return false;
        }
    }

    @Override
    public IStatement createStatement(String sql) throws Exception {
        try {
            return new CEOStatement(db, sql);
        } catch (SQLiteException ex) {
            SysLog.print("createStatement: " + ex.getMessage());
            throw new Exception(ex);
        }
    }

    @Override
    public void execSQL(String sql) throws Exception {
        try {
            db.execSQL(sql);
        } catch (SQLiteException ex) {
            SysLog.print("execSQL: " + ex.getMessage());
            throw new Exception(ex);
        }
    }

    @Override
    public long execInsertSQL(String sqlTable, ContentValues values) {
        // Not wrapped in try/catch: the platform insert returns the new row id, or -1 on error,
        // instead of throwing.
        return db.insert(sqlTable, null, values);
    }

    @Override
    public int updateSQL(String sqlTable, ContentValues values, String whereClause, String[] whereArgs) throws Exception {
        try {
            // Returns the number of rows changed.
            return db.update(sqlTable, values, whereClause, whereArgs);
        } catch (SQLiteException ex) {
            SysLog.print("updateSQL: " + ex.getMessage());
            throw new Exception(ex);
        }
    }

    @Override
    public void beginTransaction() throws Exception {
        try {
            db.beginTransaction();
        } catch (SQLiteException ex) {
            SysLog.print("beginTransaction: " + ex.getMessage());
            throw new Exception(ex);
        }
    }

    @Override
    public void commitTransaction() throws Exception {
        try {
            // Marking the transaction successful before ending it is what makes endTransaction
            // commit. rollbackTransaction ends without that mark, so the work is discarded.
            db.setTransactionSuccessful();
            db.endTransaction();
        } catch (SQLiteException ex) {
            SysLog.print("beginTransaction: " + ex.getMessage());
            throw new Exception(ex);
        }
    }

    @Override
    public void rollbackTransaction() throws Exception {
        try {
            db.endTransaction();
        } catch (SQLiteException ex) {
            SysLog.print("rollbackTransaction: " + ex.getMessage());
            throw new Exception(ex);
        }
    }

    @Override
    public ICursor getCursor(String sql, String... args) throws Exception {
        try {
            return new CEOCursor(db, sql, args);
        } catch (SQLiteException ex) {
            SysLog.print("getCursor: " + ex.getMessage());
            throw new Exception(ex);
        }
    }

    @Override
    public Cursor getNativeCursor(String sql) {
        // Returns the raw platform cursor with no bound arguments and no logging; the caller must
        // close it.
        return db.rawQuery(sql, null);
    }

}
