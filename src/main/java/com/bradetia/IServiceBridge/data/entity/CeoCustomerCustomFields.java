/*
 * Maps one customer's 25 free-text extra fields to a single database table row and back, together
 * with a customer ID, a dirty counter and a delete marker. Static methods build the SQL text:
 * schema, insert, updates, deletes and selects. Matching bind methods fill the prepared-statement
 * parameters in the same column order, so any change to a column list must be made in both the SQL
 * builder and its binder. Instances are filled from a cursor row, a streaming JSON reader or a
 * JSONObject. The dirty counter gates deletion: only rows whose dirty count is 0 get marked, and a
 * separate delete statement then removes the marked rows.
 */
package com.bradetia.IServiceBridge.data.entity;

import com.bradetia.IServiceBridge.data.Binder;
import com.bradetia.IServiceBridge.data.Endesc;
import com.bradetia.IServiceBridge.data.IEntity;
import com.bradetia.IServiceBridge.iservice.ICursor;
import com.bradetia.IServiceBridge.iservice.IStatement;
import com.bradetia.IServiceBridge.iview.ICustomFieldsOwner;
import com.bradetia.IServiceBridge.utils.StringUtilis;
import com.bradetia.SysLog;
import com.bradetia.core.entity.Entity2;
import com.bradetia.sb.helpers.JSONHelper;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.util.Vector;

import org.json.JSONObject;

public class CeoCustomerCustomFields extends IEntity implements ICustomFieldsOwner.ICustomFieldsEntity, Entity2 {
	
	/**
	 * Interface-facing instance entry point that returns the same text as the static
	 * getPrepareInsertSQL, so callers holding the object through IEntity get the matching insert
	 * statement.
	 */
	@Override
	public String GetPrepareInsertSQL() { return getPrepareInsertSQL(); }
	
	public static String DB_TABLE_NAME ="CeoCustomerCustomFields";
	/**
	 * Each Endesc takes a position, a column name and a SQL type. inflateFromCursor reads the
	 * cursor by that position, so the numbers must follow the column order of DB_TABLE_SCHEMA:
	 * CustomerID at 0, Extra1..Extra25 at 1..25, dirty at 26 and deleteMarker at 27.
	 */
	public static Endesc col_CustomerID = new Endesc(0, "CustomerID","INTEGER");
	public static Endesc col_Extra1 = new Endesc(1, "Extra1","TEXT");
	public static Endesc col_Extra2 = new Endesc(2, "Extra2","TEXT");
	public static Endesc col_Extra3 = new Endesc(3, "Extra3","TEXT");
	public static Endesc col_Extra4 = new Endesc(4, "Extra4","TEXT");
	public static Endesc col_Extra5 = new Endesc(5, "Extra5","TEXT");
	public static Endesc col_Extra6 = new Endesc(6, "Extra6","TEXT");
	public static Endesc col_Extra7 = new Endesc(7, "Extra7","TEXT");
	public static Endesc col_Extra8 = new Endesc(8, "Extra8","TEXT");
	public static Endesc col_Extra9 = new Endesc(9, "Extra9","TEXT");
	public static Endesc col_Extra10 = new Endesc(10, "Extra10","TEXT");
	public static Endesc col_Extra11 = new Endesc(11, "Extra11","TEXT");
	public static Endesc col_Extra12 = new Endesc(12, "Extra12","TEXT");
	public static Endesc col_Extra13 = new Endesc(13, "Extra13","TEXT");
	public static Endesc col_Extra14 = new Endesc(14, "Extra14","TEXT");
	public static Endesc col_Extra15 = new Endesc(15, "Extra15","TEXT");
	public static Endesc col_Extra16 = new Endesc(16, "Extra16","TEXT");
	public static Endesc col_Extra17 = new Endesc(17, "Extra17","TEXT");
	public static Endesc col_Extra18 = new Endesc(18, "Extra18","TEXT");
	public static Endesc col_Extra19 = new Endesc(19, "Extra19","TEXT");
	public static Endesc col_Extra20 = new Endesc(20, "Extra20","TEXT");
	public static Endesc col_Extra21 = new Endesc(21, "Extra21","TEXT");
	public static Endesc col_Extra22 = new Endesc(22, "Extra22","TEXT");
	public static Endesc col_Extra23 = new Endesc(23, "Extra23","TEXT");
	public static Endesc col_Extra24 = new Endesc(24, "Extra24","TEXT");
	public static Endesc col_Extra25 = new Endesc(25, "Extra25","TEXT");
	/**
	 * The table column for the delete marker is named deleteMarker, although the Java constant is
	 * col_delete. Raw SQL and JSON must use the column name.
	 */
	public static Endesc col_dirty = new Endesc(26, "dirty","INTEGER");
	public static Endesc col_delete = new Endesc(27, "deleteMarker","INTEGER");
	
	/**
	 * Single-quotes the table and every column name. IF NOT EXISTS makes a repeated call a no-op.
	 * No key or unique constraint is declared on CustomerID, so the table alone does not stop two
	 * rows sharing an ID. Every statement keyed on CustomerID then affects all such rows.
	 */
	public static String DB_TABLE_SCHEMA() {
		return "CREATE TABLE IF NOT EXISTS '"+DB_TABLE_NAME+"' ("+
		"  '"+col_CustomerID.name+"' "+col_CustomerID.attr+","+
		"'"+col_Extra1.name+"' "+col_Extra1.attr+","+
		"'"+col_Extra2.name+"' "+col_Extra2.attr+","+
		"'"+col_Extra3.name+"' "+col_Extra3.attr+","+
		"'"+col_Extra4.name+"' "+col_Extra4.attr+","+
		"'"+col_Extra5.name+"' "+col_Extra5.attr+","+
		"'"+col_Extra6.name+"' "+col_Extra6.attr+","+
		"'"+col_Extra7.name+"' "+col_Extra7.attr+","+
		"'"+col_Extra8.name+"' "+col_Extra8.attr+","+
		"'"+col_Extra9.name+"' "+col_Extra9.attr+","+
		"'"+col_Extra10.name+"' "+col_Extra10.attr+","+
		"'"+col_Extra11.name+"' "+col_Extra11.attr+","+
		"'"+col_Extra12.name+"' "+col_Extra12.attr+","+
		"'"+col_Extra13.name+"' "+col_Extra13.attr+","+
		"'"+col_Extra14.name+"' "+col_Extra14.attr+","+
		"'"+col_Extra15.name+"' "+col_Extra15.attr+","+
		"'"+col_Extra16.name+"' "+col_Extra16.attr+","+
		"'"+col_Extra17.name+"' "+col_Extra17.attr+","+
		"'"+col_Extra18.name+"' "+col_Extra18.attr+","+
		"'"+col_Extra19.name+"' "+col_Extra19.attr+","+
		"'"+col_Extra20.name+"' "+col_Extra20.attr+","+
		"'"+col_Extra21.name+"' "+col_Extra21.attr+","+
		"'"+col_Extra22.name+"' "+col_Extra22.attr+","+
		"'"+col_Extra23.name+"' "+col_Extra23.attr+","+
		"'"+col_Extra24.name+"' "+col_Extra24.attr+","+
		"'"+col_Extra25.name+"' "+col_Extra25.attr+","+
		"'"+col_dirty.name+"' "+col_dirty.attr+","+
		"'"+col_delete.name+"' "+col_delete.attr+" )";
	}
	
	/**
	 * The boolean argument is ignored. The object starts exactly like one from the no-argument
	 * constructor: ID 0, empty extras, dirty 0, delete 0.
	 */
	public CeoCustomerCustomFields(boolean deleted)	{
		
	}
	
	/**
	 * Starts at 0 here, but both JSON paths set -1 when the input carries no ID key.
	 */
	private long CustomerID = 0;
	private String Extra1 = "";
	private String Extra2 = "";
	private String Extra3 = "";
	private String Extra4 = "";
	private String Extra5 = "";
	private String Extra6 = "";
	private String Extra7 = "";
	private String Extra8 = "";
	private String Extra9 = "";
	private String Extra10 = "";
	private String Extra11 = "";
	private String Extra12 = "";
	private String Extra13 = "";
	private String Extra14 = "";
	private String Extra15 = "";
	private String Extra16 = "";
	private String Extra17 = "";
	private String Extra18 = "";
	private String Extra19 = "";
	private String Extra20 = "";
	private String Extra21 = "";
	private String Extra22 = "";
	private String Extra23 = "";
	private String Extra24 = "";
	private String Extra25 = "";
	/**
	 * dirty is a counter that SetDirtyUpdate and getDirtyUpdateSQL move by one at a time and never
	 * take below 0. delete is 1 when markForDeletion found dirty at 0, otherwise 0.
	 */
	private int dirty = 0;
	private int delete = 0;

	//temp values to compare
	public String tExtra1 = "";
	/**
	 * The tExtra fields hold the snapshot that isExtraFieldsChanged compares against. They only
	 * reflect the extras as of the last initTempExtraFieldsValues call, or whatever a caller
	 * assigned directly, since they are public.
	 */
	public String tExtra2 = "";
	public String tExtra3 = "";
	public String tExtra4 = "";
	public String tExtra5 = "";
	public String tExtra6 = "";
	public String tExtra7 = "";
	public String tExtra8 = "";
	public String tExtra9 = "";
	public String tExtra10 = "";
	public String tExtra11 = "";
	public String tExtra12 = "";
	public String tExtra13 = "";
	public String tExtra14 = "";
	public String tExtra15 = "";
	public String tExtra16 = "";
	public String tExtra17 = "";
	public String tExtra18 = "";
	public String tExtra19 = "";
	public String tExtra20 = "";
	public String tExtra21 = "";
	public String tExtra22 = "";
	public String tExtra23 = "";
	public String tExtra24 = "";
	public String tExtra25 = "";
	
	public CeoCustomerCustomFields() {
		super();
	}

	/**
	 * Fills the object from the cursor's current row. inflateFromCursor prints and swallows any
	 * exception, so a failing read leaves the remaining fields at their defaults instead of
	 * failing construction.
	 */
	public CeoCustomerCustomFields(ICursor c)
	{
		inflateFromCursor(c);
	}

	/**
	 * Lists all 28 columns with 28 placeholders. bindInsertStatement must bind them in exactly
	 * this order: ID first, extras 2..26, dirty 27, marker 28.
	 */
	public static String getPrepareInsertSQL() {
		return "INSERT INTO "+DB_TABLE_NAME+"("+
		col_CustomerID.name+","+
		col_Extra1.name+","+
		col_Extra2.name+","+
		col_Extra3.name+","+
		col_Extra4.name+","+
		col_Extra5.name+","+
		col_Extra6.name+","+
		col_Extra7.name+","+
		col_Extra8.name+","+
		col_Extra9.name+","+
		col_Extra10.name+","+
		col_Extra11.name+","+
		col_Extra12.name+","+
		col_Extra13.name+","+
		col_Extra14.name+","+
		col_Extra15.name+","+
		col_Extra16.name+","+
		col_Extra17.name+","+
		col_Extra18.name+","+
		col_Extra19.name+","+
		col_Extra20.name+","+
		col_Extra21.name+","+
		col_Extra22.name+","+
		col_Extra23.name+","+
		col_Extra24.name+","+
		col_Extra25.name+","+
		col_dirty.name+","+
		col_delete.name+") VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
	}
	
	@Override
	public void bindInsertStatement(IStatement stat) {
		try {
			int idx = 1;
			stat.bindLong(idx, getCustomerID()); idx++;
			stat.bind(idx, getExtra1()); idx++;
			stat.bind(idx, getExtra2()); idx++;
			stat.bind(idx, getExtra3()); idx++;
			stat.bind(idx, getExtra4()); idx++;
			stat.bind(idx, getExtra5()); idx++;
			stat.bind(idx, getExtra6()); idx++;
			stat.bind(idx, getExtra7()); idx++;
			stat.bind(idx, getExtra8()); idx++;
			stat.bind(idx, getExtra9()); idx++;
			stat.bind(idx, getExtra10()); idx++;
			stat.bind(idx, getExtra11()); idx++;
			stat.bind(idx, getExtra12()); idx++;
			stat.bind(idx, getExtra13()); idx++;
			stat.bind(idx, getExtra14()); idx++;
			stat.bind(idx, getExtra15()); idx++;
			stat.bind(idx, getExtra16()); idx++;
			stat.bind(idx, getExtra17()); idx++;
			stat.bind(idx, getExtra18()); idx++;
			stat.bind(idx, getExtra19()); idx++;
			stat.bind(idx, getExtra20()); idx++;
			stat.bind(idx, getExtra21()); idx++;
			stat.bind(idx, getExtra22()); idx++;
			stat.bind(idx, getExtra23()); idx++;
			stat.bind(idx, getExtra24()); idx++;
			stat.bind(idx, getExtra25()); idx++;
			// The dirty count is copied as-is, so an inserted row keeps the local counter.
			stat.bind(idx, getDirty()); idx++;
			stat.bind(idx, 0L); idx++;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Rewrites all 25 extras and the delete marker for one customer, but leaves dirty untouched.
	 * It has 27 placeholders: extras 1..25, marker 26, CustomerID 27 in the WHERE clause.
	 */
	public static String getPrepareUpdateSQL() {
		return "UPDATE "+DB_TABLE_NAME+" SET "+
				" "+col_Extra1.name+"=?,"+
				col_Extra2.name+"=?,"+
				col_Extra3.name+"=?,"+
				col_Extra4.name+"=?,"+
				col_Extra5.name+"=?,"+
				col_Extra6.name+"=?,"+
				col_Extra7.name+"=?,"+
				col_Extra8.name+"=?,"+
				col_Extra9.name+"=?,"+
				col_Extra10.name+"=?,"+
				col_Extra11.name+"=?,"+
				col_Extra12.name+"=?,"+
				col_Extra13.name+"=?,"+
				col_Extra14.name+"=?,"+
				col_Extra15.name+"=?,"+
				col_Extra16.name+"=?,"+
				col_Extra17.name+"=?,"+
				col_Extra18.name+"=?,"+
				col_Extra19.name+"=?,"+
				col_Extra20.name+"=?,"+
				col_Extra21.name+"=?,"+
				col_Extra22.name+"=?,"+
				col_Extra23.name+"=?,"+
				col_Extra24.name+"=?,"+
				col_Extra25.name+"=?,"+
				col_delete.name+"=?"+
				" WHERE "+col_CustomerID.name+"=?";		
	}
	
	/**
	 * Static binder paired with getPrepareUpdateSQL. Tracing idx: the extras take 1..25, the
	 * marker takes 26 and the customer ID lands on 27, matching the WHERE placeholder.
	 */
	public static void bindUpdateStatement(IStatement stat, CeoCustomerCustomFields item) {
		int idx = 1;
		try {

			stat.bind(idx, item.getExtra1()); idx++;
			stat.bind(idx, item.getExtra2()); idx++;
			stat.bind(idx, item.getExtra3()); idx++;
			stat.bind(idx, item.getExtra4()); idx++;
			stat.bind(idx, item.getExtra5()); idx++;
			stat.bind(idx, item.getExtra6()); idx++;
			stat.bind(idx, item.getExtra7()); idx++;
			stat.bind(idx, item.getExtra8()); idx++;
			stat.bind(idx, item.getExtra9()); idx++;
			stat.bind(idx, item.getExtra10()); idx++;
			stat.bind(idx, item.getExtra11()); idx++;
			stat.bind(idx, item.getExtra12()); idx++;
			stat.bind(idx, item.getExtra13()); idx++;
			stat.bind(idx, item.getExtra14()); idx++;
			stat.bind(idx, item.getExtra15()); idx++;
			stat.bind(idx, item.getExtra16()); idx++;
			stat.bind(idx, item.getExtra17()); idx++;
			stat.bind(idx, item.getExtra18()); idx++;
			stat.bind(idx, item.getExtra19()); idx++;
			stat.bind(idx, item.getExtra20()); idx++;
			stat.bind(idx, item.getExtra21()); idx++;
			stat.bind(idx, item.getExtra22()); idx++;
			stat.bind(idx, item.getExtra23()); idx++;
			stat.bind(idx, item.getExtra24()); idx++;
			stat.bind(idx, item.getExtra25()); idx++;
			// Binding 0L clears any earlier deletion mark, so a row that was just updated survives
			// a following getMarkedForDeletionDeleteSQL.
			stat.bind(idx, 0L); idx++;
			
			stat.bindLong(idx, item.getCustomerID()); idx++;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Unlike getPrepareUpdateSQL, the database raises dirty by one inside the statement itself, so
	 * no dirty value is bound, and deleteMarker is not touched. It has 26 placeholders: extras
	 * 1..25 and the ID at 26.
	 */
	public static String getPrepareExtraUpdateSQL() {
		return "UPDATE "+DB_TABLE_NAME+" SET "+
				col_Extra1.name+"=?,"+
				col_Extra2.name+"=?,"+
				col_Extra3.name+"=?,"+
				col_Extra4.name+"=?,"+
				col_Extra5.name+"=?,"+
				col_Extra6.name+"=?,"+
				col_Extra7.name+"=?,"+
				col_Extra8.name+"=?,"+
				col_Extra9.name+"=?,"+
				col_Extra10.name+"=?,"+
				col_Extra11.name+"=?,"+
				col_Extra12.name+"=?,"+
				col_Extra13.name+"=?,"+
				col_Extra14.name+"=?,"+
				col_Extra15.name+"=?,"+
				col_Extra16.name+"=?,"+
				col_Extra17.name+"=?,"+
				col_Extra18.name+"=?,"+
				col_Extra19.name+"=?,"+
				col_Extra20.name+"=?,"+
				col_Extra21.name+"=?,"+
				col_Extra22.name+"=?,"+
				col_Extra23.name+"=?,"+
				col_Extra24.name+"=?,"+
				col_Extra25.name+"=?,"+
				col_dirty.name+" = "+col_dirty.name+"+1"+
				" WHERE "+col_CustomerID.name+"=?";		
	}

	/**
	 * Builds the parameters for getPrepareExtraUpdateSQL as a list instead of binding directly.
	 * Extras sit at positions 1..25 and the customer ID is added with Binder.fromLong at 26. These
	 * indices must stay in step with that SQL.
	 */
	public Vector getPrepareExtraUpdateBinders() {
		Vector v = new Vector();

		v.addElement(new Binder(1, getExtra1(), 1));
		v.addElement(new Binder(2, getExtra2(), 1));
		v.addElement(new Binder(3, getExtra3(), 1));
		v.addElement(new Binder(4, getExtra4(), 1));
		v.addElement(new Binder(5, getExtra5(), 1));
		v.addElement(new Binder(6, getExtra6(), 1));
		v.addElement(new Binder(7, getExtra7(), 1));
		v.addElement(new Binder(8, getExtra8(), 1));
		v.addElement(new Binder(9, getExtra9(), 1));
		v.addElement(new Binder(10, getExtra10(), 1));
		v.addElement(new Binder(11, getExtra11(), 1));
		v.addElement(new Binder(12, getExtra12(), 1));
		v.addElement(new Binder(13, getExtra13(), 1));
		v.addElement(new Binder(14, getExtra14(), 1));
		v.addElement(new Binder(15, getExtra15(), 1));
		v.addElement(new Binder(16, getExtra16(), 1));
		v.addElement(new Binder(17, getExtra17(), 1));
		v.addElement(new Binder(18, getExtra18(), 1));
		v.addElement(new Binder(19, getExtra19(), 1));
		v.addElement(new Binder(20, getExtra20(), 1));
		v.addElement(new Binder(21, getExtra21(), 1));
		v.addElement(new Binder(22, getExtra22(), 1));
		v.addElement(new Binder(23, getExtra23(), 1));
		v.addElement(new Binder(24, getExtra24(), 1));
		v.addElement(new Binder(25, getExtra25(), 1));

		v.addElement(Binder.fromLong(26,getCustomerID()));
		return v;
	}

	/**
	 * Copies only the 25 extras from item; CustomerID and dirty stay as they were. It sets delete
	 * to 0, mirroring what bindUpdateStatement writes to the table. A failure is logged with its
	 * message and the copy stops part-way.
	 */
	public void update(CeoCustomerCustomFields item) {
		try {
			setExtra1(item.getExtra1());
			setExtra2(item.getExtra2());
			setExtra3(item.getExtra3());
			setExtra4(item.getExtra4());
			setExtra5(item.getExtra5());
			setExtra6(item.getExtra6());
			setExtra7(item.getExtra7());
			setExtra8(item.getExtra8());
			setExtra9(item.getExtra9());
			setExtra10(item.getExtra10());
			setExtra11(item.getExtra11());
			setExtra12(item.getExtra12());
			setExtra13(item.getExtra13());
			setExtra14(item.getExtra14());
			setExtra15(item.getExtra15());
			setExtra16(item.getExtra16());
			setExtra17(item.getExtra17());
			setExtra18(item.getExtra18());
			setExtra19(item.getExtra19());
			setExtra20(item.getExtra20());
			setExtra21(item.getExtra21());
			setExtra22(item.getExtra22());
			setExtra23(item.getExtra23());
			setExtra24(item.getExtra24());
			setExtra25(item.getExtra25());
			setDelete(0);
		} catch (Exception e) {
			SysLog.print("Error in CeoCustomerCustomFields.update: "+e.getMessage());
		}
	}
	
	/**
	 * Clears only the delete marker for one customer and keeps its extras. It has two
	 * placeholders: marker first, then CustomerID.
	 */
	public static String getPrepareUpdateNoneSQL() {
		return "UPDATE "+DB_TABLE_NAME+" SET "+
				" "+col_delete.name+"=?"+
				" WHERE "+col_CustomerID.name+"=?";		
	}	

	/**
	 * Binds 0L to the marker and the ID to the WHERE placeholder, in the order
	 * getPrepareUpdateNoneSQL lists them.
	 */
	public static void bindUpdateNoneStatement(IStatement stat, CeoCustomerCustomFields item) {
		int idx = 1;
		try {
			stat.bind(idx, 0L); idx++;
			stat.bindLong(idx, item.getCustomerID()); idx++;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * item is not read. Only this object's own delete flag is cleared, matching what the None
	 * statement does to the row.
	 */
	public void updateNone(CeoCustomerCustomFields item) {
		try {
			setDelete(0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void inflateFromCursor(ICursor c) {
		try {
			setCustomerID(c.getLong(col_CustomerID.idx));
			setExtra1(c.getString(col_Extra1.idx));
			setExtra2(c.getString(col_Extra2.idx));
			setExtra3(c.getString(col_Extra3.idx));
			setExtra4(c.getString(col_Extra4.idx));
			setExtra5(c.getString(col_Extra5.idx));
			setExtra6(c.getString(col_Extra6.idx));
			setExtra7(c.getString(col_Extra7.idx));
			setExtra8(c.getString(col_Extra8.idx));
			setExtra9(c.getString(col_Extra9.idx));
			setExtra10(c.getString(col_Extra10.idx));
			setExtra11(c.getString(col_Extra11.idx));
			setExtra12(c.getString(col_Extra12.idx));
			setExtra13(c.getString(col_Extra13.idx));
			setExtra14(c.getString(col_Extra14.idx));
			setExtra15(c.getString(col_Extra15.idx));
			setExtra16(c.getString(col_Extra16.idx));
			setExtra17(c.getString(col_Extra17.idx));
			setExtra18(c.getString(col_Extra18.idx));
			setExtra19(c.getString(col_Extra19.idx));
			setExtra20(c.getString(col_Extra20.idx));
			setExtra21(c.getString(col_Extra21.idx));
			setExtra22(c.getString(col_Extra22.idx));
			setExtra23(c.getString(col_Extra23.idx));
			setExtra24(c.getString(col_Extra24.idx));
			setExtra25(c.getString(col_Extra25.idx));
			setDirty(c.getInteger(col_dirty.idx));
			setDelete(c.getInteger(col_delete.idx));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void inflateFromReader(JsonReader reader)
			throws Exception {
		setCustomerID(-1L);
		
		String name = "";
		reader.beginObject();
		while (reader.hasNext()) {
			name = reader.nextName();
			if (reader.peek() == JsonToken.NULL)
				reader.skipValue();
			else
			{
				// Both spellings of the ID key are accepted. Every other name must match exactly,
				// including case, or its value is skipped.
				if (name.equals("CustomerID") || name.equals("CustomerId")) setCustomerID(reader.nextLong());
				else if (name.equals("Extra1")) setExtra1(reader.nextString());
				else if (name.equals("Extra2")) setExtra2(reader.nextString());
				else if (name.equals("Extra3")) setExtra3(reader.nextString());
				else if (name.equals("Extra4")) setExtra4(reader.nextString());
				else if (name.equals("Extra5")) setExtra5(reader.nextString());
				else if (name.equals("Extra6")) setExtra6(reader.nextString());
				else if (name.equals("Extra7")) setExtra7(reader.nextString());
				else if (name.equals("Extra8")) setExtra8(reader.nextString());
				else if (name.equals("Extra9")) setExtra9(reader.nextString());
				else if (name.equals("Extra10")) setExtra10(reader.nextString());
				else if (name.equals("Extra11")) setExtra11(reader.nextString());
				else if (name.equals("Extra12")) setExtra12(reader.nextString());
				else if (name.equals("Extra13")) setExtra13(reader.nextString());
				else if (name.equals("Extra14")) setExtra14(reader.nextString());
				else if (name.equals("Extra15")) setExtra15(reader.nextString());
				else if (name.equals("Extra16")) setExtra16(reader.nextString());
				else if (name.equals("Extra17")) setExtra17(reader.nextString());
				else if (name.equals("Extra18")) setExtra18(reader.nextString());
				else if (name.equals("Extra19")) setExtra19(reader.nextString());
				else if (name.equals("Extra20")) setExtra20(reader.nextString());
				else if (name.equals("Extra21")) setExtra21(reader.nextString());
				else if (name.equals("Extra22")) setExtra22(reader.nextString());
				else if (name.equals("Extra23")) setExtra23(reader.nextString());
				else if (name.equals("Extra24")) setExtra24(reader.nextString());
				else if (name.equals("Extra25")) setExtra25(reader.nextString());
				else
					reader.skipValue();
			}
		}
		// Consumes the closing brace so the reader is left just after this object for the caller.
		reader.endObject();
	}
	
	

	@Override
	public void inflateJSON(JSONObject jsonObject) {
		setCustomerID(JSONHelper.getOptionalLongValue(jsonObject, new String[] { "CustomerID", "CustomerId" }, -1L));
		setExtra1(JSONHelper.getOptionalStringValue(jsonObject, "Extra1"));
		setExtra2(JSONHelper.getOptionalStringValue(jsonObject, "Extra2"));
		setExtra3(JSONHelper.getOptionalStringValue(jsonObject, "Extra3"));
		setExtra4(JSONHelper.getOptionalStringValue(jsonObject, "Extra4"));
		setExtra5(JSONHelper.getOptionalStringValue(jsonObject, "Extra5"));
		setExtra6(JSONHelper.getOptionalStringValue(jsonObject, "Extra6"));
		setExtra7(JSONHelper.getOptionalStringValue(jsonObject, "Extra7"));
		setExtra8(JSONHelper.getOptionalStringValue(jsonObject, "Extra8"));
		setExtra9(JSONHelper.getOptionalStringValue(jsonObject, "Extra9"));
		setExtra10(JSONHelper.getOptionalStringValue(jsonObject, "Extra10"));
		setExtra11(JSONHelper.getOptionalStringValue(jsonObject, "Extra11"));
		setExtra12(JSONHelper.getOptionalStringValue(jsonObject, "Extra12"));
		setExtra13(JSONHelper.getOptionalStringValue(jsonObject, "Extra13"));
		setExtra14(JSONHelper.getOptionalStringValue(jsonObject, "Extra14"));
		setExtra15(JSONHelper.getOptionalStringValue(jsonObject, "Extra15"));
		setExtra16(JSONHelper.getOptionalStringValue(jsonObject, "Extra16"));
		setExtra17(JSONHelper.getOptionalStringValue(jsonObject, "Extra17"));
		setExtra18(JSONHelper.getOptionalStringValue(jsonObject, "Extra18"));
		setExtra19(JSONHelper.getOptionalStringValue(jsonObject, "Extra19"));
		setExtra20(JSONHelper.getOptionalStringValue(jsonObject, "Extra20"));
		setExtra21(JSONHelper.getOptionalStringValue(jsonObject, "Extra21"));
		setExtra22(JSONHelper.getOptionalStringValue(jsonObject, "Extra22"));
		setExtra23(JSONHelper.getOptionalStringValue(jsonObject, "Extra23"));
		setExtra24(JSONHelper.getOptionalStringValue(jsonObject, "Extra24"));
		setExtra25(JSONHelper.getOptionalStringValue(jsonObject, "Extra25"));
	}
	
	/**
	 * Fills the object from a parsed JSON object through inflateJSON, using the same key names and
	 * ID fallback.
	 */
	public CeoCustomerCustomFields(JSONObject jsonObject) {
		inflateJSON(jsonObject);
	}
	
	/**
	 * The size of by is ignored; only its sign matters. Any positive value adds exactly 1, and
	 * zero or a negative value subtracts 1 but floors at 0. For example, dirty 2 with by 3 gives
	 * 3, and dirty 0 with by -5 stays 0. setDirty is private, so within this class dirty changes
	 * only here and in inflateFromCursor.
	 */
	public void SetDirtyUpdate(int by) {
		if (by > 0) 
		{
			setDirty(getDirty()+1);
			SysLog.print("CeoCustomerCustomFields #"+getCustomerID()+" dirty incremented to: "+getDirty());
		}
		else
		{
			setDirty(getDirty()-1<0?0:getDirty()-1);
			SysLog.print("CeoCustomerCustomFields #"+getCustomerID()+" dirty decremented to: "+getDirty());
		}
	}
	
	/**
	 * Database counterpart of SetDirtyUpdate with the same sign rule. The CASE keeps the stored
	 * count at 0 or above. customerId is a long, so it is concatenated into the text as a plain
	 * number.
	 */
	public static String getDirtyUpdateSQL(int by, long customerId) {
		String qry = "";
		if (by > 0) 
		{
			qry= "UPDATE "+DB_TABLE_NAME+"  SET " + col_dirty.name + " = " + col_dirty.name + "+1"
					+ " WHERE "+col_CustomerID.name+" = "+customerId;
		}
		else
		{
			qry = "UPDATE "+DB_TABLE_NAME+"  SET " + col_dirty.name + "="
					+ "CASE WHEN (" + col_dirty.name + "-1)<0 THEN 0 ELSE " + "(" + col_dirty.name + "-1) END"
					+ " WHERE "+col_CustomerID.name+" = "+customerId;
		}
		return qry;
	}
	
	public static String getMarkForDeletionSQL() {
		// Has no WHERE clause, so it rewrites the marker of every row: 1 where dirty is 0, and 0
		// everywhere else. A dirty row that was marked before is unmarked again.
		return "UPDATE "+DB_TABLE_NAME+" SET " + col_delete.name + " = CASE WHEN "+col_dirty.name+"=0 THEN 1 ELSE 0 END";
	}
	
	public static String getMarkedForDeletionDeleteSQL() {
		// Meant to follow getMarkForDeletionSQL. Rows inserted or updated in between are bound
		// with marker 0 and are not removed.
		return "DELETE FROM "+DB_TABLE_NAME+" WHERE " + col_delete.name + "=1";
	}
	
	/**
	 * In-memory version of getMarkForDeletionSQL for this single object.
	 */
	public void markForDeletion() {
		if (getDirty() == 0) setDelete(1); else setDelete(0);
	}
	
	public static String getClearSQL() {
		// Removes every row, whatever its dirty or marker values.
		return "DELETE FROM "+DB_TABLE_NAME;
	}
	
	/**
	 * Uses this object's current ID, so it must be set first. An object filled from JSON without
	 * an ID would target ID -1.
	 */
	public String getDeleteSQL() {
		return "DELETE FROM "+DB_TABLE_NAME
			+" WHERE "+col_CustomerID.name+" = "+getCustomerID();
	}
	
	/**
	 * Moves every row keyed by oldId to newId. Rows already holding newId are left alone, so both
	 * sets then share that ID.
	 */
	public static String getUpdateCustomerId(long oldId, long newId) {
		return "UPDATE "+DB_TABLE_NAME+" SET "+col_CustomerID.name+"="+newId
				+ " WHERE "+col_CustomerID.name+"="+oldId;
	}
	
	/**
	 * Counts rows, not distinct customers. Duplicate IDs are each counted.
	 */
	public static String getCountSQL() {
		return "SELECT Count(*) FROM "+DB_TABLE_NAME;
	}
	
	public static String getSelectAllSQL() {
		return "SELECT * FROM "+DB_TABLE_NAME;
	}
	
	/**
	 * Selects full rows in schema order, suitable for inflateFromCursor. The ID is concatenated as
	 * a number.
	 */
	public static String getSelectByCustomerIdSQL(long customerId) {
		return "SELECT * FROM "+DB_TABLE_NAME+" WHERE "+col_CustomerID.name+"="+customerId;
	}
	
	/**
	 * Returns only the ID column, so each row holds one value and does not fit inflateFromCursor.
	 */
	public static String getSelectDistinctCustomerIdsSQL() {
		return "SELECT DISTINCT "+col_CustomerID.name+" FROM "+DB_TABLE_NAME;
	}
	
	/**
	 * fieldIdx is 1-based, 1..25, in line with the Extra numbering. Any other value is ignored
	 * without error.
	 */
	public void setExtraFieldValue(int fieldIdx, String value) {
		switch(fieldIdx) {
			case 1: setExtra1(value); break;
			case 2: setExtra2(value); break;
			case 3: setExtra3(value); break;
			case 4: setExtra4(value); break;
			case 5: setExtra5(value); break;
			case 6: setExtra6(value); break;
			case 7: setExtra7(value); break;
			case 8: setExtra8(value); break;
			case 9: setExtra9(value); break;
			case 10: setExtra10(value); break;
			case 11: setExtra11(value); break;
			case 12: setExtra12(value); break;
			case 13: setExtra13(value); break;
			case 14: setExtra14(value); break;
			case 15: setExtra15(value); break;
			case 16: setExtra16(value); break;
			case 17: setExtra17(value); break;
			case 18: setExtra18(value); break;
			case 19: setExtra19(value); break;
			case 20: setExtra20(value); break;
			case 21: setExtra21(value); break;
			case 22: setExtra22(value); break;
			case 23: setExtra23(value); break;
			case 24: setExtra24(value); break;
			case 25: setExtra25(value); break;
		}
	}
	
	@Override
	public String getExtraFieldValue(int fieldIdx) {
		String result = null;
		switch(fieldIdx) {
			case 1: result = getExtra1(); break;
			case 2: result = getExtra2(); break;
			case 3: result = getExtra3(); break;
			case 4: result = getExtra4(); break;
			case 5: result = getExtra5(); break;
			case 6: result = getExtra6(); break;
			case 7: result = getExtra7(); break;
			case 8: result = getExtra8(); break;
			case 9: result = getExtra9(); break;
			case 10: result = getExtra10(); break;
			case 11: result = getExtra11(); break;
			case 12: result = getExtra12(); break;
			case 13: result = getExtra13(); break;
			case 14: result = getExtra14(); break;
			case 15: result = getExtra15(); break;
			case 16: result = getExtra16(); break;
			case 17: result = getExtra17(); break;
			case 18: result = getExtra18(); break;
			case 19: result = getExtra19(); break;
			case 20: result = getExtra20(); break;
			case 21: result = getExtra21(); break;
			case 22: result = getExtra22(); break;
			case 23: result = getExtra23(); break;
			case 24: result = getExtra24(); break;
			case 25: result = getExtra25(); break;
		}
		return result;
	}
	
	/**
	 * Compares each extra with its snapshot and stops checking after the first difference. The
	 * result is true if any of the 25 differ.
	 */
	public boolean isExtraFieldsChanged() {
		boolean changed = false;
		if (!changed && !StringUtilis.strEqual(getExtra1(), tExtra1)) changed = true;
		if (!changed && !StringUtilis.strEqual(getExtra2(), tExtra2)) changed = true;
		if (!changed && !StringUtilis.strEqual(getExtra3(), tExtra3)) changed = true;
		if (!changed && !StringUtilis.strEqual(getExtra4(), tExtra4)) changed = true;
		if (!changed && !StringUtilis.strEqual(getExtra5(), tExtra5)) changed = true;
		if (!changed && !StringUtilis.strEqual(getExtra6(), tExtra6)) changed = true;
		if (!changed && !StringUtilis.strEqual(getExtra7(), tExtra7)) changed = true;
		if (!changed && !StringUtilis.strEqual(getExtra8(), tExtra8)) changed = true;
		if (!changed && !StringUtilis.strEqual(getExtra9(), tExtra9)) changed = true;
		if (!changed && !StringUtilis.strEqual(getExtra10(), tExtra10)) changed = true;
		if (!changed && !StringUtilis.strEqual(getExtra11(), tExtra11)) changed = true;
		if (!changed && !StringUtilis.strEqual(getExtra12(), tExtra12)) changed = true;
		if (!changed && !StringUtilis.strEqual(getExtra13(), tExtra13)) changed = true;
		if (!changed && !StringUtilis.strEqual(getExtra14(), tExtra14)) changed = true;
		if (!changed && !StringUtilis.strEqual(getExtra15(), tExtra15)) changed = true;
		if (!changed && !StringUtilis.strEqual(getExtra16(), tExtra16)) changed = true;
		if (!changed && !StringUtilis.strEqual(getExtra17(), tExtra17)) changed = true;
		if (!changed && !StringUtilis.strEqual(getExtra18(), tExtra18)) changed = true;
		if (!changed && !StringUtilis.strEqual(getExtra19(), tExtra19)) changed = true;
		if (!changed && !StringUtilis.strEqual(getExtra20(), tExtra20)) changed = true;
		if (!changed && !StringUtilis.strEqual(getExtra21(), tExtra21)) changed = true;
		if (!changed && !StringUtilis.strEqual(getExtra22(), tExtra22)) changed = true;
		if (!changed && !StringUtilis.strEqual(getExtra23(), tExtra23)) changed = true;
		if (!changed && !StringUtilis.strEqual(getExtra24(), tExtra24)) changed = true;
		if (!changed && !StringUtilis.strEqual(getExtra25(), tExtra25)) changed = true;
		return changed;
	}
	
	/**
	 * Takes the snapshot that isExtraFieldsChanged compares against. Strings are immutable, so
	 * later setExtra calls replace the field reference without altering the snapshot.
	 */
	public void initTempExtraFieldsValues() {
		tExtra1 = getExtra1();
		tExtra2 = getExtra2();
		tExtra3 = getExtra3();
		tExtra4 = getExtra4();
		tExtra5 = getExtra5();
		tExtra6 = getExtra6();
		tExtra7 = getExtra7();
		tExtra8 = getExtra8();
		tExtra9 = getExtra9();
		tExtra10 = getExtra10();
		tExtra11 = getExtra11();
		tExtra12 = getExtra12();
		tExtra13 = getExtra13();
		tExtra14 = getExtra14();
		tExtra15 = getExtra15();
		tExtra16 = getExtra16();
		tExtra17 = getExtra17();
		tExtra18 = getExtra18();
		tExtra19 = getExtra19();
		tExtra20 = getExtra20();
		tExtra21 = getExtra21();
		tExtra22 = getExtra22();
		tExtra23 = getExtra23();
		tExtra24 = getExtra24();
		tExtra25 = getExtra25();
	}

	public long getCustomerID() {
		return CustomerID;
	}

	public void setCustomerID(long customerID) {
		CustomerID = customerID;
	}

	public int getDirty() {
		return dirty;
	}

	/**
	 * Private, so outside code cannot set dirty directly and must use SetDirtyUpdate or reload
	 * from a cursor.
	 */
	private void setDirty(int dirty) {
		this.dirty = dirty;
	}

	public int getDelete() {
		return delete;
	}

	/**
	 * Accepts any int, but getMarkedForDeletionDeleteSQL removes only rows whose stored marker is
	 * exactly 1.
	 */
	public void setDelete(int delete) {
		this.delete = delete;
	}

	public String getExtra1() {
		return Extra1;
	}

	public void setExtra1(String extra1) {
		Extra1 = extra1;
	}

	public String getExtra2() {
		return Extra2;
	}

	public void setExtra2(String extra2) {
		Extra2 = extra2;
	}

	public String getExtra3() {
		return Extra3;
	}

	public void setExtra3(String extra3) {
		Extra3 = extra3;
	}

	public String getExtra4() {
		return Extra4;
	}

	public void setExtra4(String extra4) {
		Extra4 = extra4;
	}

	public String getExtra5() {
		return Extra5;
	}

	public void setExtra5(String extra5) {
		Extra5 = extra5;
	}

	public String getExtra6() {
		return Extra6;
	}

	public void setExtra6(String extra6) {
		Extra6 = extra6;
	}

	public String getExtra7() {
		return Extra7;
	}

	public void setExtra7(String extra7) {
		Extra7 = extra7;
	}

	public String getExtra8() {
		return Extra8;
	}

	public void setExtra8(String extra8) {
		Extra8 = extra8;
	}

	public String getExtra9() {
		return Extra9;
	}

	public void setExtra9(String extra9) {
		Extra9 = extra9;
	}

	public String getExtra10() {
		return Extra10;
	}

	public void setExtra10(String extra10) {
		Extra10 = extra10;
	}

	public String getExtra11() {
		return Extra11;
	}

	public void setExtra11(String extra11) {
		Extra11 = extra11;
	}

	public String getExtra12() {
		return Extra12;
	}

	public void setExtra12(String extra12) {
		Extra12 = extra12;
	}

	public String getExtra13() {
		return Extra13;
	}

	public void setExtra13(String extra13) {
		Extra13 = extra13;
	}

	public String getExtra14() {
		return Extra14;
	}

	public void setExtra14(String extra14) {
		Extra14 = extra14;
	}

	public String getExtra15() {
		return Extra15;
	}

	public void setExtra15(String extra15) {
		Extra15 = extra15;
	}

	public String getExtra16() {
		return Extra16;
	}

	public void setExtra16(String extra16) {
		Extra16 = extra16;
	}

	public String getExtra17() {
		return Extra17;
	}

	public void setExtra17(String extra17) {
		Extra17 = extra17;
	}

	public String getExtra18() {
		return Extra18;
	}

	public void setExtra18(String extra18) {
		Extra18 = extra18;
	}

	public String getExtra19() {
		return Extra19;
	}

	public void setExtra19(String extra19) {
		Extra19 = extra19;
	}

	public String getExtra20() {
		return Extra20;
	}

	public void setExtra20(String extra20) {
		Extra20 = extra20;
	}

	public String getExtra21() {
		return Extra21;
	}

	public void setExtra21(String extra21) {
		Extra21 = extra21;
	}

	public String getExtra22() {
		return Extra22;
	}

	public void setExtra22(String extra22) {
		Extra22 = extra22;
	}

	public String getExtra23() {
		return Extra23;
	}

	public void setExtra23(String extra23) {
		Extra23 = extra23;
	}

	public String getExtra24() {
		return Extra24;
	}

	public void setExtra24(String extra24) {
		Extra24 = extra24;
	}

	public String getExtra25() {
		return Extra25;
	}

	public void setExtra25(String extra25) {
		Extra25 = extra25;
	}

	
	
}
