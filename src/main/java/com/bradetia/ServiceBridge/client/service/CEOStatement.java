/*
 * Wraps an Android SQLiteStatement that is compiled once from a SQL string, so callers can bind
 * values, run the statement and reuse it through the IStatement interface. The statement is
 * compiled in the constructor. Values are then bound by 1-based parameter index, and execute or
 * executeInsert runs it. reset clears the bindings for the next run, and close releases the
 * statement. The bind overloads that declare Exception log any failure through SysLog and rethrow
 * it wrapped, while the bindX methods let SQLite errors propagate unchecked. Joda date and time
 * values and BigDecimal are converted to text or a long before binding.
 */
package com.bradetia.ServiceBridge.client.service;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.bradetia.IServiceBridge.iservice.IStatement;
import com.bradetia.SysLog;

import java.math.BigDecimal;

import org.joda.time.DateTimeFieldType;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;

public class CEOStatement implements IStatement {

	/**
	 * Compiled in the constructor and used by every method, so this wrapper should not be used
	 * again after close.
	 */
	SQLiteStatement statement;
	/**
	 * The original SQL text, kept only so that toSQLString can return it.
	 */
	String _sql = "";
	
	public CEOStatement(SQLiteDatabase db, String sql){
		_sql = sql;
		// Invalid SQL fails here in compileStatement, and unlike in the other methods the error is
		// neither logged nor wrapped.
		statement = db.compileStatement(sql);
	}
	
	/**
	 * There is nothing to do here because the statement is already compiled in the constructor.
	 */
	@Override
	public void prepare() throws Exception {		
	}

	@Override
	public void close() throws Exception {
		try {
			statement.close();
		} catch (Exception e) {
			SysLog.print("CEOStatement.close: "+e.getMessage());
			// Wrapping keeps the original exception as the cause while giving every one of these
			// methods the same checked Exception type.
			throw new Exception(e);
		}
	}

	@Override
	public long executeInsert() throws Exception {
		try {
			// Returns the row ID of the inserted row, or -1 if the insert did not take place
			// without an exception being thrown, as SQLiteStatement defines it.
			return statement.executeInsert();
		} catch (Exception e) {
			SysLog.print("CEOStatement.executeInsert: "+e.getMessage());
			throw new Exception(e);
		}
	}

	@Override
	public void execute() throws Exception {
		try {
			statement.execute();
		} catch (Exception e) {
			SysLog.print("CEOStatement.execute: "+e.getMessage());
			throw new Exception(e);
		}
	}
	
	@Override
	public void reset() throws Exception {
		try {
			// Only the bindings are cleared, so the same compiled SQL is reused: bind new values,
			// execute, then reset again.
			statement.clearBindings();
		} catch (Exception e) {
			SysLog.print("CEOStatement.reset: "+e.getMessage());
			throw new Exception(e);
		}
	}

	@Override
	public void bind(int i, long data) throws Exception {
		try {
			statement.bindLong(i, data);
		} catch (Exception e) {
			SysLog.print("CEOStatement.bind int: "+e.getMessage());
			throw new Exception(e);
		}
	}

	@Override
	public void bind(int i, String data) throws Exception {
		try {
			// A null string is bound as SQL NULL here, because SQLiteStatement.bindString rejects
			// null.
			if(data==null)
				statement.bindNull(i);
			else
				statement.bindString(i, data);
		} catch (Exception e) {
			SysLog.print("CEOStatement.bind string: "+e.getMessage());
			throw new Exception(e);
		}

	}

	@Override
	public void bind(int i, Double data) throws Exception {
		try {
			if(data==null)
				statement.bindNull(i);
			else
				statement.bindDouble(i, data);
		} catch (Exception e) {
			SysLog.print("CEOStatement.bind Double: "+e.getMessage());
			throw new Exception(e);
		}
	}

	@Override
	public void bind(int i, double data) throws Exception {
		try {
			statement.bindDouble(i, data);
		} catch (Exception e) {
			SysLog.print("CEOStatement.bind double: "+e.getMessage());
			throw new Exception(e);
		}
	}


	@Override
	public void bind(int i, Integer data) throws Exception {
		try {
			if(data==null)
				statement.bindNull(i);
			else
				statement.bindLong(i, data);
		} catch (Exception e) {
			SysLog.print("CEOStatement.bind Integer: "+e.getMessage());
			throw new Exception(e);
		}
	}


	@Override
	public void bind(int i, Long data) throws Exception {
		try {
			if(data==null)
				statement.bindNull(i);
			else
				statement.bindLong(i, data);
		} catch (Exception e) {
			SysLog.print("CEOStatement.bind Long: "+e.getMessage());
			throw new Exception(e);
		}
	}
	
	@Override
	public void bindBoolean(int idx, boolean data) {
		 // Booleans are stored as integers, true as 1 and false as 0.
		 statement.bindLong(idx, data?1:0);
	}

	@Override
	public void bindInteger(int idx, int data) {
		statement.bindLong(idx, data);
	}

	@Override
	public void bindLong(int idx, long data) {
		statement.bindLong(idx, data);
	}

	@Override
	public void bindDouble(int idx, double data) {
		statement.bindDouble(idx, data);
	}

	@Override
	public void bindNull(int idx) {
		statement.bindNull(idx);
	}

	@Override
	public void bindString(int idx, String data) {
		// Unlike bindString2 and bind(int, String), this method does not turn null into SQL NULL,
		// so callers must pass a non-null value.
		statement.bindString(idx, data);
	}

	@Override
	public void bindString2(int idx, String data) {
		if(data==null)
			statement.bindNull(idx);
		else
			statement.bindString(idx, data);
	}

	@Override
	public void bindDateTime(int idx, LocalDateTime data) {
		// Stored as Joda's ISO-8601 text, which holds both the date and the time of day down to
		// milliseconds.
		if(data!=null)
			statement.bindString(idx, data.toString());
		else
			statement.bindNull(idx);
	}

    @Override
    public void bindLocalDate(int idx, LocalDate data) {
        if(data==null) {
            statement.bindNull(idx);
        } else {
            // Stored as ISO text in year-month-day form.
            statement.bindString(idx, data.toString());
        }
    }

    @Override
    public void bindLocalTime(int idx, LocalTime data) {
        if(data==null) {
            statement.bindNull(idx);
        } else {
            // Stored as seconds since midnight rather than as text. For example, 01:02:03 becomes
            // 1*3600 + 2*60 + 3 = 3723, and any milliseconds are dropped.
            statement.bindLong(idx, (long)data.get(DateTimeFieldType.secondOfDay()));
        }
    }

    @Override
	public void bindBigDecimal(int idx, BigDecimal data) {
		// Stored as the BigDecimal's string form, so no digits are lost as they would be in a
		// double; null becomes SQL NULL.
		if(data==null)
			statement.bindNull(idx);
		else
			statement.bindString(idx, data.toString());
	}

	@Override
	public String toSQLString() {
		return _sql;
	}

}
