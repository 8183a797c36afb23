/*
 * Describes one payment row for the local "Payment" table and holds its values in memory. The
 * table layout is built from ten column descriptors, each holding a position, a column name and an
 * SQL type. The persisted values sit in private fields with plain getters and setters. The cursor
 * and JSON constructors pass their argument to the matching inflate method of this class. The
 * public zip, holderName and Alias fields are not part of the table layout.
 */
package com.bradetia.IServiceBridge.data.entity;

import com.bradetia.IServiceBridge.data.Endesc;
import com.bradetia.IServiceBridge.data.IEntity;
import com.bradetia.IServiceBridge.iservice.ICursor;
import com.bradetia.IServiceBridge.iservice.IStatement;

import java.util.Calendar;

import org.json.JSONObject;

public class Payment extends IEntity {
	
	public static String DB_TABLE_NAME = "Payment";
	
	/**
	 * Column descriptors in table order: the first constructor argument is the column position,
	 * the second the column name and the third the SQL type used by DB_TABLE_SCHEMA, so the ten
	 * positions run 0 to 9.
	 */
	public static Endesc col_jobID = new Endesc(0, "jobID", "INTEGER");
	public static Endesc col_amount = new Endesc(1, "amount", "FLOAT");
	public static Endesc col_cardExpiration = new Endesc(2, "cardExpiration", "DATE");
	public static Endesc col_cardType = new Endesc(3, "cardType", "INTEGER");
	public static Endesc col_ccNumber = new Endesc(4, "ccNumber", "TEXT");
	public static Endesc col_checkNumber = new Endesc(5, "checkNumber", "TEXT");
	public static Endesc col_note = new Endesc(6, "note", "TEXT");
	public static Endesc col_type = new Endesc(7, "type", "INTEGER");
	public static Endesc col_date = new Endesc(8, "date", "DATE");
	public static Endesc col_coupon = new Endesc(9, "coupon", "TEXT");
	
	
	/**
	 * Joins each descriptor's quoted name and type in position order, giving CREATE TABLE IF NOT
	 * EXISTS 'Payment' ( 'jobID' INTEGER,'amount' FLOAT, … 'coupon' TEXT ). IF NOT EXISTS lets the
	 * statement run again without error once the table exists. The list has no trailing comma
	 * because the last column is appended without one.
	 */
	public static String DB_TABLE_SCHEMA() {
		 String sql = "CREATE TABLE IF NOT EXISTS '"+ DB_TABLE_NAME + "' ( "
				            	+ "'" + col_jobID.name + "' " + col_jobID.attr +","
				            	+ "'" + col_amount.name + "' " + col_amount.attr +","
				            	+ "'" + col_cardExpiration.name + "' " + col_cardExpiration.attr +","
				            	+ "'" + col_cardType.name + "' "  + col_cardType.attr+","
				            	+ "'" + col_ccNumber.name + "' "  + col_ccNumber.attr+","
				            	+ "'" + col_checkNumber.name + "' " + col_checkNumber.attr +","
				            	+ "'" + col_note.name + "' "  + col_note.attr+","
				            	+ "'" + col_type.name + "' " + col_type.attr +","
				            	+ "'" + col_date.name + "' "  + col_date.attr+","
				            	+ "'" + col_coupon.name + "' "  + col_coupon.attr
				            	+ " )";
		return sql;
	}

	/**
	 * Declared long even though the column type is INTEGER, so job ids above the int range fit in
	 * memory.
	 */
	private long jobID;
	/**
	 * A boxed Double starting at 0.0, so an amount that was never set reads as zero rather than
	 * null.
	 */
	private Double amount = 0.0;
	private Calendar cardExpiration;
	private int cardType;
	private String ccNumber;
	private String checkNumber;
	private String note;
	private int type;
	private Calendar date;
	private String coupon;
	/**
	 * Holder details kept only in memory; they have no column descriptor and do not appear in
	 * DB_TABLE_SCHEMA.
	 */
	public String zip = "";	
	public String holderName = "";
	public String Alias ="";
	
	/**
	 * The boolean is ignored; every field keeps its declared default, for example amount 0.0, the
	 * Calendar and String fields null, and zip, holderName and Alias empty.
	 */
	public Payment(boolean emtyObject) {
	}

	public Payment(final ICursor cursor) {
		inflateFromCursor(cursor);
	}
	
	public Payment(JSONObject json)
	{
		inflateJSON(json);
	}

	@Override
	public String GetPrepareInsertSQL() {
		return getPrepareInsertSQL();
		
	}
	
	public static String getPrepareInsertSQL() {
		return null;
	}
	
	@Override
	public void bindInsertStatement(final IStatement stmt) {
	}
	

	public String getDeleteSQL() {
		return null;
	}

	@Override
	public void inflateFromCursor(final ICursor cursor) {
	}
	
	@Override
	public void inflateJSON(JSONObject jo) {
	}

	public long getJobID()
	{
		return jobID;
	}
	
	public void setJobID(long id)
	{
		jobID = id;
	}

    /**
     * @return the amount
     */
    public Double getAmount() {
        return amount;
    }

    /**
     * @param amount the amount to set
     */
    public void setAmount(Double amount) {
        this.amount = amount;
    }

    /**
     * @return the cardExpiration
     */
    public Calendar getCardExpiration() {
        return cardExpiration;
    }

    /**
     * @param cardExpiration the cardExpiration to set
     */
    public void setCardExpiration(Calendar cardExpiration) {
        this.cardExpiration = cardExpiration;
    }

    /**
     * @return the cardType
     */
    public int getCardType() {
        return cardType;
    }

    /**
     * @param cardType the cardType to set
     */
    public void setCardType(int cardType) {
        this.cardType = cardType;
    }

    /**
     * @return the ccNumber
     */
    public String getCcNumber() {
        return ccNumber;
    }

    /**
     * @param ccNumber the ccNumber to set
     */
    public void setCcNumber(String ccNumber) {
        this.ccNumber = ccNumber;
    }

    /**
     * @return the checkNumber
     */
    public String getCheckNumber() {
        return checkNumber;
    }

    /**
     * @param checkNumber the checkNumber to set
     */
    public void setCheckNumber(String checkNumber) {
        this.checkNumber = checkNumber;
    }

    /**
     * @return the note
     */
    public String getNote() {
        return note;
    }

    /**
     * @param note the note to set
     */
    public void setNote(String note) {
        this.note = note;
    }

    /**
     * @return the type
     */
    public int getType() {
        return type;
    }

    /**
     * @param type the type to set
     */
    public void setType(int type) {
        this.type = type;
    }

    /**
     * @param date the date to set
     */
    public void setDate(Calendar date) {
        this.date = date;
    }

    /**
     * @return the date
     */
    public Calendar getDate() {
        return date;
    }

	/**
	 * @return the coupon
	 */
	public String getCoupon() {
		return coupon;
	}
	
	/**
	 * @param coupon the coupon to set
	 */
	public void setCoupon(String coupon) {
		this.coupon = coupon;
	}
}
