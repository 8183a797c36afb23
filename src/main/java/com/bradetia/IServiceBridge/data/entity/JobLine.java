/*
 * Models one priced line of a job and moves it between three forms: JSON arriving as an org.json
 * object or a Gson token stream, table rows read through an ICursor, and parameterised SQL written
 * through an IStatement or Binder lists. The static Endesc descriptors are the shared contract
 * between these forms. A descriptor's index is the cursor column position and, plus one, the
 * insert placeholder, so the schema, SQL text, binders and cursor reads must change together.
 * Totals come from price times an adjusted quantity, optionally reduced by service contract
 * coverage rules. Change checks need a snapshot first: storeIniPriceAndQty before the
 * has...Changed methods, and initTempExtraFieldsValues before isExtraFieldsChanged.
 */
package com.bradetia.IServiceBridge.data.entity;

import com.bradetia.IServiceBridge.data.Binder;
import com.bradetia.IServiceBridge.data.Endesc;
import com.bradetia.IServiceBridge.data.IEntity;
import com.bradetia.IServiceBridge.iservice.ICursor;
import com.bradetia.IServiceBridge.iservice.IStatement;
import com.bradetia.IServiceBridge.iview.ICustomFieldsOwner;
import com.bradetia.IServiceBridge.utils.OtherUtils;
import com.bradetia.IServiceBridge.utils.StringUtilis;
import com.bradetia.SysLog;
import com.bradetia.core.entity.Entity2;
import com.bradetia.sb.helpers.JSONHelper;
import com.bradetia.sb.helpers.StringHelper;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Entity state lives in plain fields plus two public child vectors, ThirdPartyBillers and
 * CustomFields. The JSON inflaters fill those vectors and tie each child to this line's lineID.
 */
public class JobLine extends IEntity implements ICustomFieldsOwner.ICustomFieldsEntity, Entity2 {

	/**
	 * Used as the table name in every statement this class builds. It appears unquoted in the DML
	 * and in single quotes in the CREATE statement.
	 */
	public static String DB_TABLE_NAME = "JobLine";

	/**
	 * jobID and lineID together pick the row in the delete and the main update statements. The
	 * extra-field update matches on lineID alone.
	 */
	private long jobID;
	/**
	 * Zero until set. Both JSON parsers default it to -1 when the input has no LineId, which marks
	 * a line that is not yet saved. getMinusIDCount and getTempIDUpdateSQL work with these
	 * negative values.
	 */
	private long lineID;
	private String description = "";
	private String explanation = "";
	/**
	 * Price and quantity are boxed Doubles that the calculation methods unbox. A null value set
	 * through setPrice or setQuantity therefore throws NullPointerException; only the two
	 * display-total methods catch it and return zero.
	 */
	private Double price = 0D;
	private Double quantity = 0D;
	private Double lineTax = 0D;
	private Double lineTotal = 0D;
	private long scheduleId;
	private String serialNumber = "";
	/**
	 * 0 marks a service line: the JSON parsers map the text "service" in any letter case to 0 and
	 * every other text to 1. Together with useQty 0 it makes the line a flat fee; see isFlatFee.
	 */
	private int lineType;
	/**
	 * Kept as 0 or 1. The JSON parsers write 1 for true and 0 for false or a missing key.
	 */
	private int useQty;
	private Double TaxRate1 = 0D;
	private Double TaxRate2 = 0D;
	private Double TaxRate3 = 0D;
	private long KitInstId = 0;
	private long PartId = 0;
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
	private Double ServConCovChrg = 0D;
	private Double ServConCovQty = 0D;
	/**
	 * Persisted in an INTEGER column as 1 or 0. inflateFromCursor reads only the stored value 1 as
	 * true.
	 */
	private boolean ServConCovMatch;
	private long ServConLineId = 0;
	/**
	 * Read by CalcLineTotalForJobTotal. Mode 1 deducts up to ServConCovQty units, mode 2 deducts
	 * up to ServConCovChrg from the amount, and 0 disables any deduction even when ServConLineId
	 * is set.
	 */
	private int CoverageMode = 0;
	private long ChargeTypeId = 0;
	private long UnitId = 0;
	private long OSEquipmentId = 0;
	private String OSEquipmentManufacturer = "";
	private String OSEquipmentModelNumber = "";
	private String OSEquipmentSerialNumber = "";
	private int IsTaxable1;
	private int IsTaxable2;
	private int IsTaxable3;
	/**
	 * Written to the database as 1 or 0. inflateFromCursor treats any nonzero stored value as
	 * true.
	 */
	private boolean _isInvoiced = false;
	/**
	 * These underscore fields are bound directly by the insert and update code rather than through
	 * getters. recalculateLineGlobalTaxes clears _taxCodeId and _taxRate for some calculation
	 * types.
	 */
	private boolean _isTaxIncludedInPrice;
	private long _taxCodeId;
	private double _taxRate;
	private long _kitLinkId;
	/**
	 * Filled from the JSON key LockItems (default false) and from the cursor, where only the value
	 * 1 counts as true.
	 */
	private boolean LockItems;

	/**
	 * Snapshot taken by storeIniPriceAndQty. Both stay null until that call, so hasPriceChanged
	 * and hasQtyChanged need it to run first or they throw NullPointerException.
	 */
	private Double iniPrice;
	private Double iniQty;

	/**
	 * The Double constructor unboxes the current values, so a null price or quantity throws here.
	 * Later setPrice or setQuantity calls replace the field references and leave this snapshot as
	 * it was.
	 */
	public void storeIniPriceAndQty() {

		iniPrice = new Double(getPrice());
		iniQty = new Double(getQuantity());
	}

	/**
	 * Compares at float precision, so prices that differ only beyond about seven significant
	 * digits count as unchanged. For example, 10.000000001 and 10.0 both become 10.0f, and the
	 * method returns false.
	 */
	public boolean hasPriceChanged() {

		return iniPrice.floatValue() != getPrice().floatValue();
	}

	/**
	 * Uses the same float comparison as hasPriceChanged, checked against the quantity snapshot.
	 */
	public boolean hasQtyChanged() {

		return iniQty.floatValue() != getQuantity().floatValue();
	}

	/**
	 * Each descriptor holds a column position, a name and an SQL type. The position is the index
	 * inflateFromCursor reads and, plus one, the placeholder that bindInsertStatement and
	 * getPrepareInsertStatementBinders fill. For example, col_price has index 4 and is bound at
	 * position 5.
	 */
	public static Endesc col_jobID = new Endesc(0, "jobID", "INTEGER");
	public static Endesc col_lineID = new Endesc(1, "lineID", "INTEGER");
	public static Endesc col_description = new Endesc(2, "description", "TEXT");
	public static Endesc col_explanation = new Endesc(3, "explanation", "TEXT");
	public static Endesc col_price = new Endesc(4, "price", "FLOAT");
	public static Endesc col_quantity = new Endesc(5, "quantity", "FLOAT");
	public static Endesc col_lineTax = new Endesc(6, "lineTax", "FLOAT");
	public static Endesc col_lineTotal = new Endesc(7, "lineTotal", "FLOAT");
	public static Endesc col_lineType = new Endesc(8, "lineType", "INTEGER");
	public static Endesc col_scheduleId = new Endesc(9, "scheduleId", "INTEGER");
	public static Endesc col_useQty = new Endesc(10, "useQty", "INTEGER");
	public static Endesc col_serialNumber = new Endesc(11, "serialNumber", "TEXT");
	public static Endesc col_IsTaxable1 = new Endesc(12, "IsTaxable1", "INTEGER");
	public static Endesc col_IsTaxable2 = new Endesc(13, "IsTaxable2", "INTEGER");
	public static Endesc col_IsTaxable3 = new Endesc(14, "IsTaxable3", "INTEGER");
	public static Endesc col_TaxRate1 = new Endesc(15, "TaxRate1", "FLOAT");
	public static Endesc col_TaxRate2 = new Endesc(16, "TaxRate2", "FLOAT");
	public static Endesc col_TaxRate3 = new Endesc(17, "TaxRate3", "FLOAT");
	public static Endesc col_KitInstId = new Endesc(18, "KitInstId", "INTEGER");
	public static Endesc col_partId = new Endesc(19, "PartId", "INTEGER");
	public static Endesc col_Extra1 = new Endesc(20, "Extra1", "TEXT");
	public static Endesc col_Extra2 = new Endesc(21, "Extra2", "TEXT");
	public static Endesc col_Extra3 = new Endesc(22, "Extra3", "TEXT");
	public static Endesc col_Extra4 = new Endesc(23, "Extra4", "TEXT");
	public static Endesc col_Extra5 = new Endesc(24, "Extra5", "TEXT");
	public static Endesc col_Extra6 = new Endesc(25, "Extra6", "TEXT");
	public static Endesc col_Extra7 = new Endesc(26, "Extra7", "TEXT");
	public static Endesc col_Extra8 = new Endesc(27, "Extra8", "TEXT");
	public static Endesc col_Extra9 = new Endesc(28, "Extra9", "TEXT");
	public static Endesc col_Extra10 = new Endesc(29, "Extra10", "TEXT");
	public static Endesc col_Extra11 = new Endesc(30, "Extra11", "TEXT");
	public static Endesc col_Extra12 = new Endesc(31, "Extra12", "TEXT");
	public static Endesc col_Extra13 = new Endesc(32, "Extra13", "TEXT");
	public static Endesc col_Extra14 = new Endesc(33, "Extra14", "TEXT");
	public static Endesc col_Extra15 = new Endesc(34, "Extra15", "TEXT");
	public static Endesc col_Extra16 = new Endesc(35, "Extra16", "TEXT");
	public static Endesc col_Extra17 = new Endesc(36, "Extra17", "TEXT");
	public static Endesc col_Extra18 = new Endesc(37, "Extra18", "TEXT");
	public static Endesc col_Extra19 = new Endesc(38, "Extra19", "TEXT");
	public static Endesc col_Extra20 = new Endesc(39, "Extra20", "TEXT");
	public static Endesc col_Extra21 = new Endesc(40, "Extra21", "TEXT");
	public static Endesc col_Extra22 = new Endesc(41, "Extra22", "TEXT");
	public static Endesc col_Extra23 = new Endesc(42, "Extra23", "TEXT");
	public static Endesc col_Extra24 = new Endesc(43, "Extra24", "TEXT");
	public static Endesc col_Extra25 = new Endesc(44, "Extra25", "TEXT");
	public static Endesc col_ServConCovChrg = new Endesc(45, "ServConCovChrg", "FLOAT");
	public static Endesc col_ServConCovQty = new Endesc(46, "ServConCovQty", "FLOAT");
	public static Endesc col_ServConCovMatch = new Endesc(47, "ServConCovMatch", "INTEGER");
	public static Endesc col_ServConLineId = new Endesc(48, "ServConLineId", "INTEGER");
	public static Endesc col_CoverageMode = new Endesc(49, "CoverageMode", "INTEGER");
	public static Endesc col_ChargeTypeId = new Endesc(50, "ChargeTypeId", "INTEGER");
	public static Endesc col_UnitId = new Endesc(51, "UnitId", "INTEGER");
	public static Endesc col_OSEquipmentId = new Endesc(52, "OSEquipmentId", "INTEGER");
	public static Endesc col_OSEquipmentManufacturer = new Endesc(53, "OSEquipmentManufacturer", "TEXT");
	public static Endesc col_OSEquipmentModelNumber = new Endesc(54, "OSEquipmentModelNumber", "TEXT");
	public static Endesc col_OSEquipmentSerialNumber = new Endesc(55, "OSEquipmentSerialNumber", "TEXT");
	public static Endesc col_IsInvoiced = new Endesc(56, "IsInvoiced", "INTEGER");
	public static Endesc col_isTaxIncludedInPrice = new Endesc(57, "isTaxIncludedInPrice", "INTEGER");
	public static Endesc col_taxCodeId = new Endesc(58, "taxCodeId", "INTEGER");
	public static Endesc col_taxRate = new Endesc(59, "taxRate", "FLOAT");
	public static Endesc col_kitLinkId = new Endesc(60, "kitLinkId", "INTEGER");
	public static Endesc col_LockItems = new Endesc(61, "LockItems", "INTEGER");

	/**
	 * Builds a CREATE TABLE IF NOT EXISTS statement in descriptor index order, from jobID at 0
	 * through kitLinkId at 60. Each column name sits in single quotes and is followed by its
	 * Endesc type.
	 */
	public static String DB_TABLE_SCHEMA() {
		return "CREATE TABLE IF NOT EXISTS '" + DB_TABLE_NAME + "' ("
				+ "  '" + col_jobID.name + "' " + col_jobID.attr
				+ "," + "'" + col_lineID.name + "' " + col_lineID.attr
				+ "," + "'" + col_description.name + "' " + col_description.attr
				+ "," + "'" + col_explanation.name + "' " + col_explanation.attr
				+ "," + "'" + col_price.name + "' " + col_price.attr
				+ "," + "'" + col_quantity.name + "' " + col_quantity.attr
				+ "," + "'" + col_lineTax.name + "' " + col_lineTax.attr
				+ "," + "'" + col_lineTotal.name + "' " + col_lineTotal.attr
				+ "," + "'" + col_lineType.name + "' " + col_lineType.attr
				+ "," + "'" + col_scheduleId.name + "' " + col_scheduleId.attr
				+ "," + "'" + col_useQty.name + "' " + col_useQty.attr
				+ "," + "'" + col_serialNumber.name + "' " + col_serialNumber.attr
				+ "," + "'" + col_IsTaxable1.name + "' " + col_IsTaxable1.attr
				+ "," + "'" + col_IsTaxable2.name + "' " + col_IsTaxable2.attr
				+ "," + "'" + col_IsTaxable3.name + "' " + col_IsTaxable3.attr
				+ "," + "'" + col_TaxRate1.name + "' " + col_TaxRate1.attr
				+ "," + "'" + col_TaxRate2.name + "' " + col_TaxRate2.attr
				+ "," + "'" + col_TaxRate3.name + "' " + col_TaxRate3.attr
				+ "," + "'" + col_KitInstId.name + "' " + col_KitInstId.attr
				+ "," + "'" + col_partId.name + "' " + col_partId.attr
				+ "," + "'" + col_Extra1.name + "' " + col_Extra1.attr
				+ "," + "'" + col_Extra2.name + "' " + col_Extra2.attr
				+ "," + "'" + col_Extra3.name + "' " + col_Extra3.attr
				+ "," + "'" + col_Extra4.name + "' " + col_Extra4.attr
				+ "," + "'" + col_Extra5.name + "' " + col_Extra5.attr
				+ "," + "'" + col_Extra6.name + "' " + col_Extra6.attr
				+ "," + "'" + col_Extra7.name + "' " + col_Extra7.attr
				+ "," + "'" + col_Extra8.name + "' " + col_Extra8.attr
				+ "," + "'" + col_Extra9.name + "' " + col_Extra9.attr
				+ "," + "'" + col_Extra10.name + "' " + col_Extra10.attr
				+ "," + "'" + col_Extra11.name + "' " + col_Extra11.attr
				+ "," + "'" + col_Extra12.name + "' " + col_Extra12.attr
				+ "," + "'" + col_Extra13.name + "' " + col_Extra13.attr
				+ "," + "'" + col_Extra14.name + "' " + col_Extra14.attr
				+ "," + "'" + col_Extra15.name + "' " + col_Extra15.attr
				+ "," + "'" + col_Extra16.name + "' " + col_Extra16.attr
				+ "," + "'" + col_Extra17.name + "' " + col_Extra17.attr
				+ "," + "'" + col_Extra18.name + "' " + col_Extra18.attr
				+ "," + "'" + col_Extra19.name + "' " + col_Extra19.attr
				+ "," + "'" + col_Extra20.name + "' " + col_Extra20.attr
				+ "," + "'" + col_Extra21.name + "' " + col_Extra21.attr
				+ "," + "'" + col_Extra22.name + "' " + col_Extra22.attr
				+ "," + "'" + col_Extra23.name + "' " + col_Extra23.attr
				+ "," + "'" + col_Extra24.name + "' " + col_Extra24.attr
				+ "," + "'" + col_Extra25.name + "' " + col_Extra25.attr
				+ "," + "'" + col_ServConCovChrg.name + "' " + col_ServConCovChrg.attr
				+ "," + "'" + col_ServConCovQty.name + "' " + col_ServConCovQty.attr
				+ "," + "'" + col_ServConCovMatch.name + "' " + col_ServConCovMatch.attr
				+ "," + "'" + col_ServConLineId.name + "' " + col_ServConLineId.attr
				+ "," + "'" + col_CoverageMode.name + "' " + col_CoverageMode.attr
				+ "," + "'" + col_ChargeTypeId.name + "' " + col_ChargeTypeId.attr
				+ "," + "'" + col_UnitId.name + "' " + col_UnitId.attr
				+ "," + "'" + col_OSEquipmentId.name + "' " + col_OSEquipmentId.attr
				+ "," + "'" + col_OSEquipmentManufacturer.name + "' " + col_OSEquipmentManufacturer.attr
				+ "," + "'" + col_OSEquipmentModelNumber.name + "' " + col_OSEquipmentModelNumber.attr
				+ "," + "'" + col_OSEquipmentSerialNumber.name + "' " + col_OSEquipmentSerialNumber.attr
				+ "," + "'" + col_IsInvoiced.name + "' " + col_IsInvoiced.attr
				+ "," + "'" + col_isTaxIncludedInPrice.name + "' " + col_isTaxIncludedInPrice.attr
				+ "," + "'" + col_taxCodeId.name + "' " + col_taxCodeId.attr
				+ "," + "'" + col_taxRate.name + "' " + col_taxRate.attr
				+ "," + "'" + col_kitLinkId.name + "' " + col_kitLinkId.attr
				+ " )";
	}

	/**
	 * Lists 61 unquoted column names, jobID through kitLinkId, then 61 placeholders: six groups of
	 * ten plus one. A new column needs its name here, one more placeholder, and a bind at the
	 * matching position in both bindInsertStatement and getPrepareInsertStatementBinders.
	 */
	public static String getPrepareInsertSQL() {
		StringBuilder buf = new StringBuilder();

		buf.append("INSERT INTO ")
				.append(DB_TABLE_NAME)
				.append("(")
				.append(col_jobID.name)
				.append(",")
				.append(col_lineID.name)
				.append(",")
				.append(col_description.name)
				.append(",")
				.append(col_explanation.name)
				.append(",")
				.append(col_price.name)
				.append(",")
				.append(col_quantity.name)
				.append(",")
				.append(col_lineTax.name)
				.append(",")
				.append(col_lineTotal.name)
				.append(",")
				.append(col_lineType.name)
				.append(",")
				.append(col_scheduleId.name)
				.append(",")
				.append(col_useQty.name)
				.append(",")
				.append(col_serialNumber.name)
				.append(",")
				.append(col_IsTaxable1.name)
				.append(",")
				.append(col_IsTaxable2.name)
				.append(",")
				.append(col_IsTaxable3.name)
				.append(",")
				.append(col_TaxRate1.name)
				.append(",")
				.append(col_TaxRate2.name)
				.append(",")
				.append(col_TaxRate3.name)
				.append(",")
				.append(col_KitInstId.name)
				.append(",")
				.append(col_partId.name)
				.append(",")
				.append(col_Extra1.name)
				.append(",")
				.append(col_Extra2.name)
				.append(",")
				.append(col_Extra3.name)
				.append(",")
				.append(col_Extra4.name)
				.append(",")
				.append(col_Extra5.name)
				.append(",")
				.append(col_Extra6.name)
				.append(",")
				.append(col_Extra7.name)
				.append(",")
				.append(col_Extra8.name)
				.append(",")
				.append(col_Extra9.name)
				.append(",")
				.append(col_Extra10.name)
				.append(",")
				.append(col_Extra11.name)
				.append(",")
				.append(col_Extra12.name)
				.append(",")
				.append(col_Extra13.name)
				.append(",")
				.append(col_Extra14.name)
				.append(",")
				.append(col_Extra15.name)
				.append(",")
				.append(col_Extra16.name)
				.append(",")
				.append(col_Extra17.name)
				.append(",")
				.append(col_Extra18.name)
				.append(",")
				.append(col_Extra19.name)
				.append(",")
				.append(col_Extra20.name)
				.append(",")
				.append(col_Extra21.name)
				.append(",")
				.append(col_Extra22.name)
				.append(",")
				.append(col_Extra23.name)
				.append(",")
				.append(col_Extra24.name)
				.append(",")
				.append(col_Extra25.name)
				.append(",")
				.append(col_ServConCovChrg.name)
				.append(",")
				.append(col_ServConCovQty.name)
				.append(",")
				.append(col_ServConCovMatch.name)
				.append(",")
				.append(col_ServConLineId.name)
				.append(",")
				.append(col_CoverageMode.name)
				.append(",")
				.append(col_ChargeTypeId.name)
				.append(",")
				.append(col_UnitId.name)
				.append(",")
				.append(col_OSEquipmentId.name)
				.append(",")
				.append(col_OSEquipmentManufacturer.name)
				.append(",")
				.append(col_OSEquipmentModelNumber.name)
				.append(",")
				.append(col_OSEquipmentSerialNumber.name)
				.append(",")
				.append(col_IsInvoiced.name)
				.append(",")
				.append(col_isTaxIncludedInPrice.name)
				.append(",")
				.append(col_taxCodeId.name)
				.append(",")
				.append(col_taxRate.name)
				.append(",")
				.append(col_kitLinkId.name)
				.append(") VALUES")
				.append(" (?,?,?,?,?,?,?,?,?,?")
				.append(",?,?,?,?,?,?,?,?,?,?")
				.append(",?,?,?,?,?,?,?,?,?,?")
				.append(",?,?,?,?,?,?,?,?,?,?")
				.append(",?,?,?,?,?,?,?,?,?,?")
				.append(",?,?,?,?,?,?,?,?,?,?")
				.append(",?)");

		return buf.toString();
	}

	/**
	 * Binds position n to the column whose Endesc index is n - 1. Boolean fields go in as 1L or
	 * 0L, except _isTaxIncludedInPrice, which uses bindBoolean.
	 */
	public void bindInsertStatement(IStatement statement) {

		// An exception at any bind prints its trace and ends the sequence, so the later positions
		// stay unbound when the statement runs.
		try {
			statement.bindLong(1, getJobID());
			statement.bindLong(2, getLineID());
			statement.bind(3, getDescription());
			statement.bind(4, getExplanation());
			statement.bind(5, getPrice());
			statement.bind(6, getQuantity());
			statement.bind(7, getLineTax());
			statement.bind(8, getLineTotal());
			statement.bind(9, getLineType());
			statement.bindLong(10, getScheduleId());
			statement.bind(11, getUseQty());
			statement.bind(12, getSerialNumber());
			statement.bind(13, getIsTaxable1());
			statement.bind(14, getIsTaxable2());
			statement.bind(15, getIsTaxable3());
			statement.bind(16, getTaxRate1());
			statement.bind(17, getTaxRate2());
			statement.bind(18, getTaxRate3());
			statement.bindLong(19, getKitInstId());
			statement.bindLong(20, getPartId());
			statement.bind(21, getExtra1());
			statement.bind(22, getExtra2());
			statement.bind(23, getExtra3());
			statement.bind(24, getExtra4());
			statement.bind(25, getExtra5());
			statement.bind(26, getExtra6());
			statement.bind(27, getExtra7());
			statement.bind(28, getExtra8());
			statement.bind(29, getExtra9());
			statement.bind(30, getExtra10());
			statement.bind(31, getExtra11());
			statement.bind(32, getExtra12());
			statement.bind(33, getExtra13());
			statement.bind(34, getExtra14());
			statement.bind(35, getExtra15());
			statement.bind(36, getExtra16());
			statement.bind(37, getExtra17());
			statement.bind(38, getExtra18());
			statement.bind(39, getExtra19());
			statement.bind(40, getExtra20());
			statement.bind(41, getExtra21());
			statement.bind(42, getExtra22());
			statement.bind(43, getExtra23());
			statement.bind(44, getExtra24());
			statement.bind(45, getExtra25());
			statement.bind(46, getServConCovChrg());
			statement.bind(47, getServConCovQty());
			// ServConCovMatch is turned into 1L or 0L to fit its INTEGER column.
			statement.bind(48, isServConCovMatch() ? 1L : 0L);
			statement.bindLong(49, getServConLineId());
			statement.bind(50, getCoverageMode());
			statement.bindLong(51, getChargeTypeId());
			statement.bindLong(52, getUnitId());
			statement.bindLong(53, getOSEquipmentId());
			statement.bind(54, getOSEquipmentManufacturer());
			statement.bind(55, getOSEquipmentModelNumber());
			statement.bind(56, getOSEquipmentSerialNumber());
			statement.bind(57, _isInvoiced ? 1L : 0L);
			statement.bindBoolean(58, _isTaxIncludedInPrice);
			statement.bindLong(59, _taxCodeId);
			statement.bindDouble(60, _taxRate);
			statement.bindLong(61, _kitLinkId);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Returns the same 61 values in the same order as bindInsertStatement, for callers that apply
	 * Binder objects instead of an IStatement. In this class the third constructor argument
	 * matches the value's kind: 0 with ints, 1 with strings, 2 with Doubles. Longs, doubles and
	 * booleans use the static factories instead.
	 */
	public Vector<Binder> getPrepareInsertStatementBinders() {

		Vector<Binder> ret = new Vector<Binder>();

		ret.addElement(Binder.fromLong(1, getJobID()));
		ret.addElement(Binder.fromLong(2, getLineID()));
		ret.addElement(new Binder(3, getDescription(), 1));
		ret.addElement(new Binder(4, getExplanation(), 1));
		ret.addElement(new Binder(5, getPrice(), 2));
		ret.addElement(new Binder(6, getQuantity(), 2));
		ret.addElement(new Binder(7, getLineTax(), 2));
		ret.addElement(new Binder(8, getLineTotal(), 2));
		ret.addElement(new Binder(9, getLineType(), 0));
		ret.addElement(Binder.fromLong(10, getScheduleId()));
		ret.addElement(new Binder(11, getUseQty(), 0));
		ret.addElement(new Binder(12, getSerialNumber(), 1));
		ret.addElement(new Binder(13, getIsTaxable1(), 0));
		ret.addElement(new Binder(14, getIsTaxable2(), 0));
		ret.addElement(new Binder(15, getIsTaxable3(), 0));
		ret.addElement(new Binder(16, getTaxRate1(), 2));
		ret.addElement(new Binder(17, getTaxRate2(), 2));
		ret.addElement(new Binder(18, getTaxRate3(), 2));
		ret.addElement(Binder.fromLong(19, getKitInstId()));
		ret.addElement(Binder.fromLong(20, getPartId()));
		ret.addElement(new Binder(21, getExtra1(), 1));
		ret.addElement(new Binder(22, getExtra2(), 1));
		ret.addElement(new Binder(23, getExtra3(), 1));
		ret.addElement(new Binder(24, getExtra4(), 1));
		ret.addElement(new Binder(25, getExtra5(), 1));
		ret.addElement(new Binder(26, getExtra6(), 1));
		ret.addElement(new Binder(27, getExtra7(), 1));
		ret.addElement(new Binder(28, getExtra8(), 1));
		ret.addElement(new Binder(29, getExtra9(), 1));
		ret.addElement(new Binder(30, getExtra10(), 1));
		ret.addElement(new Binder(31, getExtra11(), 1));
		ret.addElement(new Binder(32, getExtra12(), 1));
		ret.addElement(new Binder(33, getExtra13(), 1));
		ret.addElement(new Binder(34, getExtra14(), 1));
		ret.addElement(new Binder(35, getExtra15(), 1));
		ret.addElement(new Binder(36, getExtra16(), 1));
		ret.addElement(new Binder(37, getExtra17(), 1));
		ret.addElement(new Binder(38, getExtra18(), 1));
		ret.addElement(new Binder(39, getExtra19(), 1));
		ret.addElement(new Binder(40, getExtra20(), 1));
		ret.addElement(new Binder(41, getExtra21(), 1));
		ret.addElement(new Binder(42, getExtra22(), 1));
		ret.addElement(new Binder(43, getExtra23(), 1));
		ret.addElement(new Binder(44, getExtra24(), 1));
		ret.addElement(new Binder(45, getExtra25(), 1));
		ret.addElement(new Binder(46, getServConCovChrg(), 2));
		ret.addElement(new Binder(47, getServConCovQty(), 2));
		// The boolean becomes int 1 or 0 so it pairs with the int-kind binder code 0.
		ret.addElement(new Binder(48, isServConCovMatch() ? 1 : 0, 0));
		ret.addElement(Binder.fromLong(49, getServConLineId()));
		ret.addElement(new Binder(50, getCoverageMode(), 0));
		ret.addElement(Binder.fromLong(51, getChargeTypeId()));
		ret.addElement(Binder.fromLong(52, getUnitId()));
		ret.addElement(Binder.fromLong(53, getOSEquipmentId()));
		ret.addElement(new Binder(54, getOSEquipmentManufacturer(), 1));
		ret.addElement(new Binder(55, getOSEquipmentModelNumber(), 1));
		ret.addElement(new Binder(56, getOSEquipmentSerialNumber(), 1));
		ret.addElement(new Binder(57, _isInvoiced ? 1 : 0, 0));
		ret.addElement(Binder.fromBoolean(58, _isTaxIncludedInPrice));
		ret.addElement(Binder.fromLong(59, _taxCodeId));
		ret.addElement(Binder.fromDouble(60, _taxRate));
		ret.addElement(Binder.fromLong(61, _kitLinkId));

		return ret;
	}

	/**
	 * The default constructor (creates new job-line).
	 */
	public JobLine() {
		// Leaves every field at its declared default: empty strings, zero numbers, lineID 0 and
		// empty child vectors.
		;
	}

	/**
	 * Initializes the job-line from the given JSON-object.
	 * 
	 * @param JSONObj
	 */
	public JobLine(JSONObject JSONObj) {

		// inflateJSON never touches jobID, so it stays 0 on this path.
		inflateJSON(JSONObj);
	}

	/**
	 * Initializes the job-line from the given cursor object.
	 * 
	 * @param cursor
	 */
	public JobLine(ICursor cursor) {
		// A failing cursor read is printed inside inflateFromCursor, and the object keeps whatever
		// fields were set before the failure.
		inflateFromCursor(cursor);
	}

	/**
	 * Initializes the job-line from the given JSON-object and sets its job ID.
	 * 
	 * @param JSONObj
	 * @param jobID
	 */
	public JobLine(JSONObject JSONObj, long jobID) {
		// jobID is set first, and inflateJSON does not overwrite it.
		this.setJobID(jobID);
		inflateJSON(JSONObj);
	}

	/**
	 * The subLine flag is not read; the object gets the same defaults as JobLine().
	 */
	public JobLine(boolean subLine) {
		;
	}

	/**
	 * Instance-level access to the static getPrepareInsertSQL, returning the same text.
	 */
	public String GetPrepareInsertSQL() {

		return getPrepareInsertSQL();
	}

	/**
	 * Reads every column by its Endesc index. The query behind the cursor must therefore return
	 * the columns in descriptor order, from index 0 through 61.
	 */
	public void inflateFromCursor(ICursor cursor) {
		// A failing read prints the stack trace and skips the remaining columns. Fields already
		// assigned keep their new values, and later ones keep their old ones.
		try {
			setJobID(cursor.getLong(col_jobID.idx));
			setDescription(cursor.getString(col_description.idx));
			setExplanation(cursor.getString(col_explanation.idx));
			setLineID(cursor.getLong(col_lineID.idx));
			setLineType(cursor.getInteger(col_lineType.idx));
			setLineTax(cursor.getDoubleClass(col_lineTax.idx));
			setLineTotal(cursor.getDoubleClass(col_lineTotal.idx));
			setPrice(cursor.getDoubleClass(col_price.idx));
			setQuantity(cursor.getDoubleClass(col_quantity.idx));
			setScheduleId(cursor.getLong(col_scheduleId.idx));
			setUseQty(cursor.getInteger(col_useQty.idx));
			setSerialNumber(cursor.getString(col_serialNumber.idx));
			setIsTaxable1(cursor.getInteger(col_IsTaxable1.idx));
			setIsTaxable2(cursor.getInteger(col_IsTaxable2.idx));
			setIsTaxable3(cursor.getInteger(col_IsTaxable3.idx));
			setTaxRate1(cursor.getDoubleClass(col_TaxRate1.idx));
			setTaxRate2(cursor.getDoubleClass(col_TaxRate2.idx));
			setTaxRate3(cursor.getDoubleClass(col_TaxRate3.idx));
			setKitInstId(cursor.getLong(col_KitInstId.idx));
			setPartId(cursor.getLong(col_partId.idx));
			setExtra1(cursor.getString(col_Extra1.idx));
			setExtra2(cursor.getString(col_Extra2.idx));
			setExtra3(cursor.getString(col_Extra3.idx));
			setExtra4(cursor.getString(col_Extra4.idx));
			setExtra5(cursor.getString(col_Extra5.idx));
			setExtra6(cursor.getString(col_Extra6.idx));
			setExtra7(cursor.getString(col_Extra7.idx));
			setExtra8(cursor.getString(col_Extra8.idx));
			setExtra9(cursor.getString(col_Extra9.idx));
			setExtra10(cursor.getString(col_Extra10.idx));
			setExtra11(cursor.getString(col_Extra11.idx));
			setExtra12(cursor.getString(col_Extra12.idx));
			setExtra13(cursor.getString(col_Extra13.idx));
			setExtra14(cursor.getString(col_Extra14.idx));
			setExtra15(cursor.getString(col_Extra15.idx));
			setExtra16(cursor.getString(col_Extra16.idx));
			setExtra17(cursor.getString(col_Extra17.idx));
			setExtra18(cursor.getString(col_Extra18.idx));
			setExtra19(cursor.getString(col_Extra19.idx));
			setExtra20(cursor.getString(col_Extra20.idx));
			setExtra21(cursor.getString(col_Extra21.idx));
			setExtra22(cursor.getString(col_Extra22.idx));
			setExtra23(cursor.getString(col_Extra23.idx));
			setExtra24(cursor.getString(col_Extra24.idx));
			setExtra25(cursor.getString(col_Extra25.idx));
			setServConCovChrg(cursor.getDoubleClass(col_ServConCovChrg.idx));
			setServConCovQty(cursor.getDoubleClass(col_ServConCovQty.idx));
			// Only the stored value 1 counts as a match; any other number reads as false.
			setServConCovMatch(cursor.getInteger(col_ServConCovMatch.idx) == 1 ? true : false);
			setServConLineId(cursor.getLong(col_ServConLineId.idx));
			setCoverageMode(cursor.getInteger(col_CoverageMode.idx));
			setChargeTypeId(cursor.getLong(col_ChargeTypeId.idx));
			setUnitId(cursor.getLong(col_UnitId.idx));
			setOSEquipmentId(cursor.getLong(col_OSEquipmentId.idx));
			setOSEquipmentManufacturer(cursor.getString(col_OSEquipmentManufacturer.idx));
			setOSEquipmentModelNumber(cursor.getString(col_OSEquipmentModelNumber.idx));
			setOSEquipmentSerialNumber(cursor.getString(col_OSEquipmentSerialNumber.idx));
			// Here any nonzero value reads as invoiced, whereas the ServConCovMatch and LockItems
			// reads accept only 1.
			setInvoiced(cursor.getInteger(col_IsInvoiced.idx) == 0 ? false : true);
			_isTaxIncludedInPrice = cursor.getBoolean2(col_isTaxIncludedInPrice.idx);
			_taxCodeId = cursor.getLong(col_taxCodeId.idx);
			_taxRate = cursor.getDouble(col_taxRate.idx);
			_kitLinkId = cursor.getLong(col_kitLinkId.idx);
			setLockItems(cursor.getInteger(col_LockItems.idx) == 1 ? true : false);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * This method is used to get the newly added lines. For the purpose of distinguishing them from the ones
	 * already existing in the database, the "lineID" field is set to -1.
	 */
	public void inflateFromReader(JsonReader reader) throws Exception {
		// Children are gathered in local vectors and bound to this line only after the whole
		// object is read. This is needed because LineId may arrive after ThirdPartyBillers or
		// CustomFields in the stream.
		Vector<ThirdPartyBiller> thirdPartyBillers = new Vector<ThirdPartyBiller>();
		Vector<CustomField> customFields = new Vector<CustomField>();

		// Defaults apply when the stream lacks these keys. lineID -1 marks a new line, lineType 1
		// makes it non-service, and scheduleId and tempLineID start at -1.
		setLineID(-1L);
		setLineType(1);
		setScheduleId(-1L);
		tempLineID = -1L;

		// The reader must sit at the start of one line object. The final endObject leaves it just
		// past that object, ready for the caller's next element.
		reader.beginObject();

		while (reader.hasNext()) {
			String name = reader.nextName();

			// A JSON null is consumed and ignored, so the field keeps its default rather than
			// being cleared.
			if (reader.peek() == JsonToken.NULL) {
				reader.skipValue();
				continue;
			}

			if (name.equals("Description15")) {
				setDescription(reader.nextString());
			} else if (name.equals("Explanation")) {
				setExplanation(reader.nextString());
			} else if (name.equals("LineId")) {
				setLineID(reader.nextLong());
			} else if (name.equals("LineType")) {
				// Only "service" in any letter case gives 0; every other string gives 1.
				setLineType(reader.nextString().toLowerCase().equals("service") ? 0 : 1);
			} else if (name.equals("LineTax")) {
				setLineTax(reader.nextDouble());
			} else if (name.equals("LineTotal")) {
				setLineTotal(reader.nextDouble());
			} else if (name.equals("Price")) {
				setPrice(reader.nextDouble());
			} else if (name.equals("Qty")) {
				setQuantity(reader.nextDouble());
			} else if (name.equals("ScheduleId")) {
				setScheduleId(reader.nextLong());
			} else if (name.equals("UseQty")) {
				// JSON booleans become the 1/0 integers the entity stores. A token of the wrong
				// type makes the Gson reader throw, and the exception leaves this method, which
				// declares throws Exception.
				setUseQty(reader.nextBoolean() ? 1 : 0);
			} else if (name.equals("SerialNumber")) {
				setSerialNumber(reader.nextString());
			} else if (name.equals("IsTaxable1")) {
				setIsTaxable1(reader.nextBoolean() ? 1 : 0);
			} else if (name.equals("IsTaxable2")) {
				setIsTaxable2(reader.nextBoolean() ? 1 : 0);
			} else if (name.equals("IsTaxable3")) {
				setIsTaxable3(reader.nextBoolean() ? 1 : 0);
			} else if (name.equals("TaxRate1")) {
				setTaxRate1(reader.nextDouble());
			} else if (name.equals("TaxRate2")) {
				setTaxRate2(reader.nextDouble());
			} else if (name.equals("TaxRate3")) {
				setTaxRate3(reader.nextDouble());
			} else if (name.equals("KitInstId")) {
				setKitInstId(reader.nextLong());
			} else if (name.equals("PartId")) {
				setPartId(reader.nextLong());
			} else if (name.equals("Extra1")) {
				setExtra1(reader.nextString());
			} else if (name.equals("Extra2")) {
				setExtra2(reader.nextString());
			} else if (name.equals("Extra3")) {
				setExtra3(reader.nextString());
			} else if (name.equals("Extra4")) {
				setExtra4(reader.nextString());
			} else if (name.equals("Extra5")) {
				setExtra5(reader.nextString());
			} else if (name.equals("Extra6")) {
				setExtra6(reader.nextString());
			} else if (name.equals("Extra7")) {
				setExtra7(reader.nextString());
			} else if (name.equals("Extra8")) {
				setExtra8(reader.nextString());
			} else if (name.equals("Extra9")) {
				setExtra9(reader.nextString());
			} else if (name.equals("Extra10")) {
				setExtra10(reader.nextString());
			} else if (name.equals("Extra11")) {
				setExtra11(reader.nextString());
			} else if (name.equals("Extra12")) {
				setExtra12(reader.nextString());
			} else if (name.equals("Extra13")) {
				setExtra13(reader.nextString());
			} else if (name.equals("Extra14")) {
				setExtra14(reader.nextString());
			} else if (name.equals("Extra15")) {
				setExtra15(reader.nextString());
			} else if (name.equals("Extra16")) {
				setExtra16(reader.nextString());
			} else if (name.equals("Extra17")) {
				setExtra17(reader.nextString());
			} else if (name.equals("Extra18")) {
				setExtra18(reader.nextString());
			} else if (name.equals("Extra19")) {
				setExtra19(reader.nextString());
			} else if (name.equals("Extra20")) {
				setExtra20(reader.nextString());
			} else if (name.equals("Extra21")) {
				setExtra21(reader.nextString());
			} else if (name.equals("Extra22")) {
				setExtra22(reader.nextString());
			} else if (name.equals("Extra23")) {
				setExtra23(reader.nextString());
			} else if (name.equals("Extra24")) {
				setExtra24(reader.nextString());
			} else if (name.equals("Extra25")) {
				setExtra25(reader.nextString());
			} else if (name.equals("ServConCovChrg")) {
				setServConCovChrg(reader.nextDouble());
			} else if (name.equals("ServConCovQty")) {
				setServConCovQty(reader.nextDouble());
			} else if (name.equals("ServConCovMatch")) {
				setServConCovMatch(reader.nextBoolean());
			} else if (name.equals("ServConLineId")) {
				setServConLineId(reader.nextLong());
			} else if (name.equals("CoverageMode")) {
				setCoverageMode(reader.nextInt());
			} else if (name.equals("ChargeTypeId")) {
				setChargeTypeId(reader.nextLong());
			} else if (name.equals("UnitId")) {
				setUnitId(reader.nextLong());
			} else if (name.equals("ThirdPartyBillers")) {
				reader.beginArray();

				while (reader.hasNext()) {
					// Each array element goes to ThirdPartyBiller.inflateFromReader, which must
					// consume exactly one value so that hasNext sees the next element.
					ThirdPartyBiller biller = new ThirdPartyBiller(true);
					biller.inflateFromReader(reader);
					thirdPartyBillers.addElement(biller);
				}

				reader.endArray();
			} else if (name.equals("TempLineId")) {
				// TempLineId goes to the public tempLineID field, separate from lineID; if the key
				// is missing it stays -1.
				tempLineID = reader.nextLong();
			} else if (name.equals("OSEquipId")) {
				setOSEquipmentId(reader.nextLong());
			} else if (name.equals("OSEquipManufac")) {
				setOSEquipmentManufacturer(reader.nextString());
			} else if (name.equals("OSEquipModelNo")) {
				setOSEquipmentModelNumber(reader.nextString());
			} else if (name.equals("OSEquipSerialNumber")) {
				setOSEquipmentSerialNumber(reader.nextString());
			} else if (name.equals("IsInvoiced")) {
				setInvoiced(reader.nextBoolean());
			} else if (name.equals("LockItems")) {
				setLockItems(reader.nextBoolean());
			} else if (name.equals("IsTaxIncludedInPrice")) {
				// The key TaxRate fills _taxRate, apart from TaxRate1 to TaxRate3 despite the
				// shared prefix. KitPartId fills _kitLinkId.
				_isTaxIncludedInPrice = reader.nextBoolean();
			} else if (name.equals("TaxCodeId")) {
				_taxCodeId = reader.nextLong();
			} else if (name.equals("TaxRate")) {
				_taxRate = reader.nextDouble();
			} else if (name.equals("KitPartId")) {
				_kitLinkId = reader.nextLong();
			} else if (name.equals("CustomFields")) {
				reader.beginArray();

				while (reader.hasNext()) {
					// Each custom field object is read key by key, and unknown keys are skipped.
					// Id arrives as a JSON number and is stored as its decimal text, so 42 becomes
					// "42".
					reader.beginObject();

					CustomField customField = new CustomField(true);

					while (reader.hasNext()) {
						String cfName = reader.nextName();

						if (reader.peek() == JsonToken.NULL) {
							reader.skipValue();
							continue;
						}

						if (cfName.equals("Id")) {
							customField.setID(String.valueOf(reader.nextLong()));
						} else if (cfName.equals("Value")) {
							customField.setValue(reader.nextString());
						} else {
							reader.skipValue();
						}
					}
					// An entry whose Value fails StringHelper.isNotEmpty is dropped rather than
					// attached to the line.
					if (StringHelper.isNotEmpty(customField.getValue())) {
						customFields.add(customField);
					}
					reader.endObject();
				}

				reader.endArray();
			} else {
				// Unknown keys are skipped together with their whole value, nested arrays
				// included, so added server fields do not break parsing.
				reader.skipValue();
			}
		}

		reader.endObject();

		// Applied after all keys are read, so LineType, UseQty and Qty may come in any order. A
		// flat fee line always ends up with quantity 1.
		if (isFlatFee()) {
			setQuantity(1.0);
		}

		// Billers are linked to the final lineID, which is -1 for a new line, and their job ID is
		// forced to -1.
		for (int i = 0; i < thirdPartyBillers.size(); i++) {
			ThirdPartyBiller thirdPartyBiller = thirdPartyBillers.get(i);
			thirdPartyBiller.setJobLineID(getLineID());
			thirdPartyBiller.setJobID(-1L);
		}

		// Both assignments replace any billers and custom fields the object held before.
		// inflateJSON, by contrast, appends to the existing vectors.
		ThirdPartyBillers = thirdPartyBillers;

		for (CustomField customField : customFields) {
			// Parent type 8 is paired with this line's ID as parent, the same as in inflateJSON.
			customField.setParentType(8);
			customField.setParentId(getLineID());
		}
		CustomFields = customFields;
	}

	/**
	 * This method is used to get the newly added lines. For the purpose of distinguishing them from the ones
	 * already existing in the database, the "lineID" field defaults to -1.
	 */
	public void inflateJSON(JSONObject JSONObj) {

		// Every key is optional. Strings fall back to JSONHelper's default, numbers parsed from
		// text default to "0.0", LineId and ScheduleId default to -1, other IDs to 0, and booleans
		// to false.
		setDescription(JSONHelper.getOptionalStringValue(JSONObj, "Description15"));
		setExplanation(JSONHelper.getOptionalStringValue(JSONObj, "Explanation"));
		// LineId must be set before the billers and custom fields below, because both copy
		// getLineID() when they are created.
		setLineID(JSONObj.optLong("LineId", -1L));
		setLineType(JSONHelper.getOptionalStringValue(JSONObj, "LineType").toLowerCase().equals("service") ? 0 : 1);
		// Numbers are read as text and parsed with Double.valueOf, so text "12.5" gives 12.5. If
		// the text returned is not a number, Double.valueOf throws NumberFormatException out of
		// this method.
		setLineTax(Double.valueOf(JSONHelper.getOptionalStringValue(JSONObj, "LineTax", "0.0")));
		setLineTotal(Double.valueOf(JSONHelper.getOptionalStringValue(JSONObj, "LineTotal", "0.0")));
		setPrice(Double.valueOf(JSONHelper.getOptionalStringValue(JSONObj, "Price", "0.0")));
		setQuantity(Double.valueOf(JSONHelper.getOptionalStringValue(JSONObj, "Qty", "0.0")));
		setScheduleId(JSONObj.optLong("ScheduleId", -1L));
		// optBoolean defaults to false, so true gives 1, and false or a missing key gives 0.
		setUseQty(!JSONObj.optBoolean("UseQty", false) ? 0 : 1);
		setSerialNumber(JSONHelper.getOptionalStringValue(JSONObj, "SerialNumber"));
		setIsTaxable1(!JSONObj.optBoolean("IsTaxable1", false) ? 0 : 1);
		setIsTaxable2(!JSONObj.optBoolean("IsTaxable2", false) ? 0 : 1);
		setIsTaxable3(!JSONObj.optBoolean("IsTaxable3", false) ? 0 : 1);
		setTaxRate1(Double.valueOf(JSONHelper.getOptionalStringValue(JSONObj, "TaxRate1", "0.0")));
		setTaxRate2(Double.valueOf(JSONHelper.getOptionalStringValue(JSONObj, "TaxRate2", "0.0")));
		setTaxRate3(Double.valueOf(JSONHelper.getOptionalStringValue(JSONObj, "TaxRate3", "0.0")));
		setKitInstId(JSONObj.optLong("KitInstId", 0));
		setPartId(JSONObj.optLong("PartId", 0));
		setExtra1(JSONHelper.getOptionalStringValue(JSONObj, "Extra1"));
		setExtra2(JSONHelper.getOptionalStringValue(JSONObj, "Extra2"));
		setExtra3(JSONHelper.getOptionalStringValue(JSONObj, "Extra3"));
		setExtra4(JSONHelper.getOptionalStringValue(JSONObj, "Extra4"));
		setExtra5(JSONHelper.getOptionalStringValue(JSONObj, "Extra5"));
		setExtra6(JSONHelper.getOptionalStringValue(JSONObj, "Extra6"));
		setExtra7(JSONHelper.getOptionalStringValue(JSONObj, "Extra7"));
		setExtra8(JSONHelper.getOptionalStringValue(JSONObj, "Extra8"));
		setExtra9(JSONHelper.getOptionalStringValue(JSONObj, "Extra9"));
		setExtra10(JSONHelper.getOptionalStringValue(JSONObj, "Extra10"));
		setExtra11(JSONHelper.getOptionalStringValue(JSONObj, "Extra11"));
		setExtra12(JSONHelper.getOptionalStringValue(JSONObj, "Extra12"));
		setExtra13(JSONHelper.getOptionalStringValue(JSONObj, "Extra13"));
		setExtra14(JSONHelper.getOptionalStringValue(JSONObj, "Extra14"));
		setExtra15(JSONHelper.getOptionalStringValue(JSONObj, "Extra15"));
		setExtra16(JSONHelper.getOptionalStringValue(JSONObj, "Extra16"));
		setExtra17(JSONHelper.getOptionalStringValue(JSONObj, "Extra17"));
		setExtra18(JSONHelper.getOptionalStringValue(JSONObj, "Extra18"));
		setExtra19(JSONHelper.getOptionalStringValue(JSONObj, "Extra19"));
		setExtra20(JSONHelper.getOptionalStringValue(JSONObj, "Extra20"));
		setExtra21(JSONHelper.getOptionalStringValue(JSONObj, "Extra21"));
		setExtra22(JSONHelper.getOptionalStringValue(JSONObj, "Extra22"));
		setExtra23(JSONHelper.getOptionalStringValue(JSONObj, "Extra23"));
		setExtra24(JSONHelper.getOptionalStringValue(JSONObj, "Extra24"));
		setExtra25(JSONHelper.getOptionalStringValue(JSONObj, "Extra25"));

		setServConCovChrg(Double.valueOf(JSONHelper.getOptionalStringValue(JSONObj, "ServConCovChrg", "0.0")));
		setServConCovQty(Double.valueOf(JSONHelper.getOptionalStringValue(JSONObj, "ServConCovQty", "0.0")));
		// Missing keys give false, 0, 0, 0 and 0 through the org.json opt defaults.
		setServConCovMatch(JSONObj.optBoolean("ServConCovMatch"));
		setServConLineId(JSONObj.optLong("ServConLineId"));
		setCoverageMode(JSONObj.optInt("CoverageMode"));
		setChargeTypeId(JSONObj.optLong("ChargeTypeId"));
		setUnitId(JSONObj.optLong("UnitId"));

		// Runs after Qty is parsed and overrides it: a service line with useQty 0 always gets
		// quantity 1.
		if (isFlatFee()) {
			setQuantity(new Double(1));
		}

		// Third Party Billers
		JSONArray JSONThirdParties = JSONObj.optJSONArray("ThirdPartyBillers");

		// Billers are appended to the existing vector. Each one is constructed with -1L and this
		// line's ID, which is why LineId is parsed earlier.
		if (JSONThirdParties != null) {

			for (int i = 0; i < JSONThirdParties.length(); i++) {

				JSONObject JSONObjTPB = JSONThirdParties.optJSONObject(i);

				if (JSONObjTPB == null) {
					return;
				}

				ThirdPartyBillers.addElement(new ThirdPartyBiller(JSONObjTPB, -1L, getLineID()));
			}
		}
		// A missing TempLineId leaves -1, the same default the stream parser uses.
		tempLineID = JSONObj.optLong("TempLineId", -1L);

		setOSEquipmentId(JSONObj.optLong("OSEquipId", 0));
		setOSEquipmentManufacturer(JSONHelper.getOptionalStringValue(JSONObj, "OSEquipManufac"));
		setOSEquipmentModelNumber(JSONHelper.getOptionalStringValue(JSONObj, "OSEquipModelNo"));
		setOSEquipmentSerialNumber(JSONHelper.getOptionalStringValue(JSONObj, "OSEquipSerialNumber"));
		setInvoiced(JSONObj.optBoolean("IsInvoiced"));
		setLockItems(JSONObj.optBoolean("LockItems", false));
		_isTaxIncludedInPrice = JSONObj.optBoolean("IsTaxIncludedInPrice");
		_taxCodeId = JSONObj.optLong("TaxCodeId");
		// A missing or non-numeric "TaxRate" gives 0.
		_taxRate = JSONObj.optDouble("TaxRate", 0D);
		_kitLinkId = JSONObj.optLong("KitPartId");

		// Custom Fields
		JSONArray customFieldsArray = JSONObj.optJSONArray("CustomFields");
		// Entries are handled one at a time. getJSONObject throws for a non-object element, the
		// trace is printed, and the loop moves on to the next element.
		if (customFieldsArray != null) {
			CustomField customField;
			JSONObject jsonCf;
			for (int i = 0; i < customFieldsArray.length(); i++) {
				try {
					jsonCf = customFieldsArray.getJSONObject(i);
					customField = new CustomField(true);

					customField.setParentType(8);
					// optString returns an empty string for a missing Id or Value. The entry is
					// then kept only if its Value passes StringHelper.isNotEmpty.
					customField.setID(jsonCf.optString("Id"));
					customField.setValue(jsonCf.optString("Value"));
					customField.setParentId(getLineID());
					if (StringHelper.isNotEmpty(customField.getValue())) {
						CustomFields.add(customField);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Returns the SQL-statement for records deletion.
	 * 
	 * @return String
	 */
	public String getDeleteSQL() {

		// IDs are appended as long literals, so the statement removes only the row matching both
		// this jobID and this lineID. Biller rows are removed separately through
		// getJobLineTPBDeleteSQL.
		StringBuilder buf = new StringBuilder();

		buf.append("DELETE FROM ")
				.append(DB_TABLE_NAME)
				.append(" WHERE ")
				.append(col_jobID.name)
				.append(" = ")
				.append(getJobID())
				.append(" AND ")
				.append(col_lineID.name)
				.append(" = ")
				.append(getLineID());

		return buf.toString();
	}

	/**
	 * Returns the SQL-statement for records update (for explanation, price and quantity fields).
	 * 
	 * @return String
	 */
	public String getPrepareUpdateSQL() {
		// Sets 19 columns and then matches jobID and lineID, giving 21 placeholders whose order
		// getPrepareUpdateBinders must follow. Description, line type and the Extra columns are
		// not written here; the Extra columns have getPrepareExtraUpdateSQL.
		StringBuilder buf = new StringBuilder();

		buf.append("UPDATE ")
				.append(DB_TABLE_NAME)
				.append(" SET ")
				.append(" ")
				.append(col_explanation.name)
				.append(" = ?,")
				.append(col_price.name)
				.append(" = ?,")
				.append(col_quantity.name)
				.append(" = ?,")
				.append(col_ServConLineId.name)
				.append(" = ?,")
				.append(col_ServConCovChrg.name)
				.append(" = ?,")
				.append(col_ServConCovQty.name)
				.append(" = ?,")
				.append(col_ServConCovMatch.name)
				.append(" = ?,")
				.append(col_OSEquipmentId.name)
				.append(" = ?,")
				.append(col_OSEquipmentManufacturer.name)
				.append(" = ?,")
				.append(col_OSEquipmentModelNumber.name)
				.append(" = ?,")
				.append(col_OSEquipmentSerialNumber.name)
				.append(" = ?,")
				.append(col_TaxRate1.name)
				.append(" = ?,")
				.append(col_TaxRate2.name)
				.append(" = ?,")
				.append(col_TaxRate3.name)
				.append(" = ?,")
				.append(col_IsInvoiced.name)
				.append(" = ?,")
				.append(col_isTaxIncludedInPrice.name)
				.append(" = ?,")
				.append(col_taxCodeId.name)
				.append(" = ?,")
				.append(col_taxRate.name)
				.append(" = ?,")
				.append(col_kitLinkId.name)
				.append(" = ?")
				.append(" WHERE ")
				.append(col_jobID.name)
				.append(" = ?")
				.append(" AND ")
				.append(col_lineID.name)
				.append(" = ?");

		return buf.toString();
	}

	public Vector<Binder> getPrepareUpdateBinders() {

		// Positions 1 to 19 follow the SET list in getPrepareUpdateSQL. Positions 20 and 21 are
		// the WHERE keys, jobID and lineID.
		Vector<Binder> ret = new Vector<Binder>();

		ret.addElement(new Binder(1, getExplanation(), 1));
		ret.addElement(new Binder(2, getPrice(), 2));
		ret.addElement(new Binder(3, getQuantity(), 2));
		ret.addElement(Binder.fromLong(4, getServConLineId()));
		ret.addElement(new Binder(5, getServConCovChrg(), 2));
		ret.addElement(new Binder(6, getServConCovQty(), 2));
		ret.addElement(new Binder(7, isServConCovMatch() ? 1 : 0, 0));
		ret.addElement(Binder.fromLong(8, getOSEquipmentId()));
		ret.addElement(new Binder(9, getOSEquipmentManufacturer(), 1));
		ret.addElement(new Binder(10, getOSEquipmentModelNumber(), 1));
		ret.addElement(new Binder(11, getOSEquipmentSerialNumber(), 1));
		ret.addElement(new Binder(12, getTaxRate1(), 2));
		ret.addElement(new Binder(13, getTaxRate2(), 2));
		ret.addElement(new Binder(14, getTaxRate3(), 2));
		ret.addElement(new Binder(15, _isInvoiced ? 1 : 0, 0));
		ret.addElement(Binder.fromBoolean(16, _isTaxIncludedInPrice));
		ret.addElement(Binder.fromLong(17, _taxCodeId));
		ret.addElement(Binder.fromDouble(18, _taxRate));
		ret.addElement(Binder.fromLong(19, _kitLinkId));
		ret.addElement(Binder.fromLong(20, getJobID()));
		ret.addElement(Binder.fromLong(21, getLineID()));

		return ret;
	}

	/**
	 * Returns the SQL-statement for minus lines IDs counting.
	 * 
	 * @param jobID
	 * @return String
	 */
	public static String getMinusIDCount(long jobID) {

		// Counts this job's lines with a negative lineID, the marker the JSON parsers give new
		// lines. For example, two unsaved lines give CNT 2.
		StringBuilder buf = new StringBuilder();

		buf.append("SELECT COUNT(*) AS CNT ")
				.append(" FROM ")
				.append(DB_TABLE_NAME)
				.append(" WHERE ")
				.append(col_jobID.name)
				.append(" = ")
				.append(jobID)
				.append(" AND ")
				.append(col_lineID.name)
				.append("<0");

		return buf.toString();
	}

	/**
	 * Returns the SQL-statement for replacing minus generated IDs with new positive ones.
	 * 
	 * @param jobID
	 * @param CurID
	 * @param NewID
	 * @return String
	 */
	public static String getTempIDUpdateSQL(long jobID, long CurID, long NewID) {

		// Renumbers one line of one job from CurID to NewID. Both jobID and the old lineID must
		// match, so the same negative ID in another job is left alone.
		StringBuilder buf = new StringBuilder();

		buf.append("UPDATE ")
				.append(DB_TABLE_NAME)
				.append(" SET ")
				.append(col_lineID.name)
				.append(" = ")
				.append(NewID)
				.append(" WHERE ")
				.append(col_jobID.name)
				.append(" = ")
				.append(jobID)
				.append(" AND ")
				.append(col_lineID.name)
				.append(" = ")
				.append(CurID);

		return buf.toString();
	}

	/**
	 * Returns the SQL-statement for line IDs update in the jobs of the given schedule.
	 * 
	 * @param schedID
	 * @param newLineID
	 * @param curLineID
	 * @return String
	 */
	public static String getScheduleUpdateSQL(long schedID, long newLineID, long curLineID) {
		// Renames curLineID to newLineID in every job whose scheduleID equals schedID, found
		// through a subquery on the Job table. Lines of jobs outside that schedule keep their old
		// ID.
		StringBuilder buf = new StringBuilder();

		buf.append("UPDATE ")
				.append(DB_TABLE_NAME)
				.append(" SET ")
				.append(col_lineID.name)
				.append(" = ")
				.append(newLineID)
				.append(" WHERE ")
				.append(col_lineID.name)
				.append(" = ")
				.append(curLineID)

				.append(" AND ")
				.append(col_jobID.name)
				.append(" IN (")
				.append(" select ")
				.append(Job.col_jobID.name)
				.append(" from ")
				.append(Job.DB_TABLE_NAME)
				.append(" where ")
				.append(Job.col_scheduleID.name)
				.append("=")
				.append(schedID)
				.append(")");

		return buf.toString();
	}

	public static String getKitInstIdUpdateSQL(long newLinkId, long oldLinkId) {

		// Rewrites KitInstId from oldLinkId to newLinkId across the whole table, with no job
		// condition.
		StringBuilder buf = new StringBuilder();

		buf.append("UPDATE ")
				.append(DB_TABLE_NAME)
				.append(" SET ")
				.append(col_KitInstId.name)
				.append(" = ")
				.append(newLinkId)
				.append(" WHERE ")
				.append(col_KitInstId.name)
				.append(" = ")
				.append(oldLinkId);

		return buf.toString();
	}

	public static String getJobIdUpdateSQL(long tJobId, long CurID) {
		// Moves every line of job CurID to job tJobId; the lineID values are not changed.
		StringBuilder buf = new StringBuilder();

		buf.append("UPDATE ")
				.append(DB_TABLE_NAME)
				.append(" SET ")
				.append(col_jobID.name)
				.append(" = ")
				.append(tJobId)

				.append(" WHERE ")
				.append(col_jobID.name)
				.append(" = ")
				.append(CurID);

		return buf.toString();
	}

	/**
	 * Returns the SQL-statement for selecting the most common labour description. This is done by calculating the sum
	 * of quantity and price, then descending ordering according to them. The first description record will be the most
	 * common.
	 * 
	 * @param jobID
	 * @return String
	 */
	public static String getMaxServicesName(long jobID) {

		// Groups only the job's lineType 0 rows by description and ranks the groups. For example,
		// Repair with quantities 2 and 1 (sum 3) ranks above Install with 2, and equal quantity
		// sums fall back to the larger price sum.
		StringBuilder buf = new StringBuilder();

		buf.append("SELECT ")
				.append("SUM(")
				.append(col_quantity.name)
				.append(") as q, ")
				.append(col_description.name)
				.append(" as name, ")
				.append("SUM(")
				.append(col_price.name)
				.append(") as p ")
				.append(" FROM ")
				.append(DB_TABLE_NAME)
				.append(" WHERE ")
				.append(col_jobID.name)
				.append(" = ")
				.append(jobID)
				.append(" AND ")
				.append(col_lineType.name)
				.append(" = ")
				.append("0")
				.append(" GROUP BY ")
				.append(col_description.name)
				.append(" ORDER BY SUM(")
				.append(col_quantity.name)
				.append(") DESC, SUM(")
				.append(col_price.name)
				.append(") DESC");

		return buf.toString();
	}

	/**
	 * Returns the SQL-statement for removing all records from ThirdPartyBillers table, connected to the current job
	 * line.
	 * 
	 * @return String
	 */
	public String getJobLineTPBDeleteSQL() {

		// Matches biller rows by jobLineID alone, with the ID inlined as a long literal.
		StringBuilder buf = new StringBuilder();

		buf.append("DELETE FROM ")
				.append(ThirdPartyBiller.DB_TABLE_NAME)
				.append(" WHERE ")
				.append(ThirdPartyBiller.col_jobLineID.name)
				.append(" = ")
				.append(getLineID());

		return buf.toString();
	}

	public static String getPreparedJobLineTPBDeleteSQL() {
		// The same statement with a placeholder for the line ID, which
		// bindJobLineTPBDeleteSQLStatement fills.
		StringBuilder buf = new StringBuilder();

		buf.append("DELETE FROM ")
				.append(ThirdPartyBiller.DB_TABLE_NAME)
				.append(" WHERE ")
				.append(ThirdPartyBiller.col_jobLineID.name)
				.append(" = ")
				.append("?");

		return buf.toString();
	}

	public static void bindJobLineTPBDeleteSQLStatement(IStatement statement, JobLine line) {
		try {
			// A bind failure is swallowed without any logging, leaving placeholder 1 unbound.
			statement.bindLong(1, line.getLineID());
		} catch (Exception e) {
			;
		}
	}

	/**
	 * Returns the line quantity for total price calculation.
	 * 
	 * @return double
	 */
	public double getQtyAdjusted() {
		// Tests for zero and returns the result at float precision. A flat fee line stored with
		// quantity 0 counts as 1, while a parts line with quantity 0 gives 0. Because of the float
		// step, a quantity of 2.1 comes back as about 2.0999999.
		return getQuantity().floatValue() == 0.0F && isFlatFee() ? 1 : getQuantity().floatValue();
	}

	public BigDecimal getQtyAdjustedDecimal() {
		// Decimal counterpart of getQtyAdjusted. It returns exactly 1 at scale 0 in the zero flat
		// fee case, and otherwise the quantity at scale 7, so 2.5 becomes 2.5000000.
		return getQuantity().floatValue() == 0.0F && isFlatFee() ? BigDecimal.ONE : BigDecimal.valueOf(getQuantity())
				.setScale(7, RoundingMode.HALF_UP);
	}

	/**
	 * Returns the line total price (quantity * price).
	 * 
	 * @return double
	 */
	public double calcLineTotal() {
		// Multiplies the adjusted quantity by a float-narrowed price, with no rounding and no
		// coverage deduction. For example, quantity 3 and price 19.99 give about 59.97.
		return getQtyAdjusted() * getPrice().floatValue();
	}

	/**
	 * A null value means getPrice() is used. setPrice overwrites this field with the stored price,
	 * so a different display price must be assigned after each setPrice call.
	 */
	public Double displayPrice;

	public double getLineTotalToDisplay() {

		try {
			// The price is narrowed to float before multiplying, and the product goes through
			// OtherUtils.round2. Any exception, such as one caused by a null price, yields 0.
			double price = (displayPrice == null ? getPrice() : displayPrice).floatValue();

			return OtherUtils.round2(price * getQtyAdjusted());
		} catch (Exception e) {
			return 0D;
		}
	}

	public BigDecimal getLineTotalToDisplayDecimal() {
		try {
			// The product keeps scale 14 (7 + 7) with no final rounding, or scale 7 when the
			// quantity is BigDecimal.ONE. For example, 12.5 × 2 gives 25.00000000000000. Any
			// exception yields zero.
			BigDecimal quantity = getQtyAdjustedDecimal();
			BigDecimal price = BigDecimal.valueOf(displayPrice == null ? getPrice() : displayPrice).setScale(7,
					RoundingMode.HALF_UP);
			return price.multiply(quantity);
		} catch (Exception e) {
			return BigDecimal.ZERO;
		}
	}

	/**
	 * Returns true if ServCon is applied to the line and coverage mode is not equal to 0.
	 * 
	 * @return boolean
	 */
	public boolean IsServConAdjusted() {
		// Both conditions are needed: a linked contract line with mode 0 leaves the total
		// unadjusted.
		return (getServConLineId() > 0 && getCoverageMode() != 0);
	}

	/**
	 * Returns the line total to be used by getJobTotalStructure.
	 * 
	 * @return double
	 */
	public double CalcLineTotalForJobTotal() {

		// Starts from price times the adjusted quantity. taxAdj holds only the amount deducted in
		// mode 2.
		double taxAdj = 0, q = getQtyAdjusted(), price = getPrice() * q;

		if (IsServConAdjusted()) {
			// 1st step: check for Job + ServCon match
			if (ServConCovMatch) {
				price = 0;
			} else {
				// calculation methods according to cover-mode
				if (getCoverageMode() == 2) {
					// Mode 2 deducts the coverage charge, capped at the line amount. Price 50 and
					// quantity 2 with charge 30 give 100 - 30 = 70; with charge 150 they give 100
					// - 100 = 0.
					taxAdj = getServConCovChrg() > getPrice() * q ? getPrice() * q : getServConCovChrg();
					price = getPrice() * q - taxAdj;
				}

				if (getCoverageMode() == 1) {
					// Mode 1 deducts covered units, capped at the adjusted quantity. Price 50 and
					// quantity 3 with 2 covered give 50 × (3 - 2) = 50; with 5 covered they give
					// 50 × (3 - 3) = 0.
					q = getServConCovQty() > q ? getQtyAdjusted() : getServConCovQty();
					price = getPrice() * (getQtyAdjusted() - q);
				}
			}
		}

		return price;
	}

	public BigDecimal CalcLineTotalForJobTotalDecimal() {
		BigDecimal q = getQtyAdjustedDecimal();
		// Multiplies the scale-7 price by the decimal quantity and rounds half-up to 2 places, so
		// 19.995 × 1 gives 20.00. The coverage fields are not consulted.
		return BigDecimal.valueOf(getPrice()).setScale(7, RoundingMode.HALF_UP).multiply(q)
				.setScale(2, RoundingMode.HALF_UP);
	}

	/**
	 * Returns job line's Third Party programs summarized percents.
	 * 
	 * @return double
	 */
	public double GetLineTPBShare() {
		// Adds up getPercent of every biller on this line. An empty vector gives 0, and billers of
		// 30 and 20 give 50.
		double tpShare = 0;

		for (int i = 0; i < ThirdPartyBillers.size(); i++) {
			tpShare += ThirdPartyBillers.elementAt(i).getPercent();
		}

		return tpShare;
	}

	/**
	 * Returns the jobID field value.
	 * 
	 * @return long
	 */
	public long getJobID() {
		return jobID;
	}

	/**
	 * Sets the jobID field's value.
	 * 
	 * @param value
	 *            The value to set.
	 */
	public void setJobID(long value) {
		jobID = value;
	}

	/**
	 * Returns the lineID field value.
	 * 
	 * @return long
	 */
	public long getLineID() {
		return lineID;
	}

	/**
	 * Sets the lineID field's value.
	 * 
	 * @param value
	 *            The value to set.
	 */
	public void setLineID(long value) {
		lineID = value;
	}

	/**
	 * The tempLineID field keeps the temporary line ID for new line.
	 */
	public long tempLineID = 0L;

	/**
	 * Returns the description field value.
	 * 
	 * @return String
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * These public fields play no part in this class's SQL, cursor or JSON mapping. Their values
	 * are therefore not carried through a save and reload.
	 */
	public String _sepTitle;
	public boolean _asSeparator = false;
	public boolean _isKit = false;
	public boolean _isKitItem = false;
	public String _kitDesc = "";
	public Double _kitQty = 0D;
	public boolean _addedToViewDebug = false;

	public String getDescriptionWithSerial() {
		// Prefixes the serial number and " - " when a serial is present. Serial "SN7" with
		// description "Pump" gives "SN7 - Pump"; a serial that StringUtilis treats as empty gives
		// just "Pump".
		return (StringUtilis.strIsEmpty(getSerialNumber()) ? "" : getSerialNumber() + " - ")
				+ getDescription();
	}

	/**
	 * Sets the description field's value.
	 * 
	 * @param value
	 *            The value to set.
	 */
	public void setDescription(String value) {
		description = value;
	}

	/**
	 * Returns the explanation field value.
	 * 
	 * @return String
	 */
	public String getExplanation() {
		return explanation;
	}

	/**
	 * Sets the explanation field's value.
	 * 
	 * @param value
	 *            The value to set.
	 */
	public void setExplanation(String value) {
		explanation = value;
	}

	/**
	 * Returns the price field value.
	 * 
	 * @return Double
	 */
	public Double getPrice() {
		return price;
	}

	/**
	 * Sets the price field's value.
	 * 
	 * @param value
	 *            The value to set.
	 */
	public void setPrice(Double value) {
		price = value;
		// displayPrice follows every price change, so any display override set earlier is lost
		// here.
		displayPrice = price;
	}

	/**
	 * Returns the quantity field value.
	 * 
	 * @return Double
	 */
	public Double getQuantity() {
		return quantity;
	}

	/**
	 * Sets the quantity field's value.
	 * 
	 * @param value
	 *            The value to set.
	 */
	public void setQuantity(Double value) {
		quantity = value;
	}

	/**
	 * Returns the lineTax field value.
	 * 
	 * @return Double
	 */
	public Double getLineTax() {
		return lineTax;
	}

	/**
	 * Sets the lineTax field's value.
	 * 
	 * @param value
	 *            The value to set.
	 */
	public void setLineTax(Double value) {
		lineTax = value;
	}

	/**
	 * Returns the lineTotal field value.
	 * 
	 * @return Double
	 */
	public Double getLineTotal() {
		return lineTotal;
	}

	/**
	 * Sets the lineTotal field's value.
	 * 
	 * @param value
	 *            The value to set.
	 */
	public void setLineTotal(Double value) {
		lineTotal = value;
	}

	/**
	 * Returns the lineType field value.
	 * 
	 * @return int
	 */
	public int getLineType() {
		return lineType;
	}

	/**
	 * Sets the lineType field's value.
	 * 
	 * @param value
	 *            The value to set.
	 */
	public void setLineType(int value) {
		lineType = value;
	}

	/**
	 * Sets the scheduleId field's value.
	 * 
	 * @param value
	 */
	public void setScheduleId(long value) {
		scheduleId = value;
	}

	/**
	 * Returns the scheduleId field value.
	 * 
	 * @return long
	 */
	public long getScheduleId() {
		return scheduleId;
	}

	/**
	 * Sets the useQty field's value.
	 * 
	 * @param value
	 */
	public void setUseQty(int value) {
		useQty = value;
	}

	/**
	 * Returns the useQty field value.
	 * 
	 * @return int
	 */
	public int getUseQty() {
		return useQty;
	}

	/**
	 * Returns true if the job line is flat fee.
	 * 
	 * @return boolean
	 */
	public boolean isFlatFee() {
		// A flat fee is a service line (lineType 0) that does not use quantity (useQty 0). Both
		// JSON parsers give such lines quantity 1, and getQtyAdjusted counts a stored 0 as 1.
		return getLineType() == 0 && getUseQty() == 0;
	}

	/**
	 * The tExtra flags keep the temporary "Extra" fields values.
	 */
	public String tExtra1 = "";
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

	/**
	 * Sets the serialNumber field value.
	 * 
	 * @param value
	 */
	public void setSerialNumber(String value) {
		serialNumber = value;
	}

	/**
	 * Returns the serialNumber field value.
	 * 
	 * @return String
	 */
	public String getSerialNumber() {
		return serialNumber;
	}

	/**
	 * Sets the IsTaxable1 field's value.
	 * 
	 * @param value
	 */
	public void setIsTaxable1(int value) {
		IsTaxable1 = value;
	}

	/**
	 * Returns the IsTaxable1 field value.
	 * 
	 * @return int
	 */
	public int getIsTaxable1() {
		return IsTaxable1;
	}

	/**
	 * Sets the IsTaxable2 field's value.
	 * 
	 * @param value
	 */
	public void setIsTaxable2(int value) {
		IsTaxable2 = value;
	}

	/**
	 * Returns the IsTaxable2 field value.
	 * 
	 * @return int
	 */
	public int getIsTaxable2() {
		return IsTaxable2;
	}

	/**
	 * Sets the IsTaxable3 field's value.
	 * 
	 * @param value
	 */
	public void setIsTaxable3(int value) {
		IsTaxable3 = value;
	}

	/**
	 * Returns the IsTaxable3 field value.
	 * 
	 * @return int
	 */
	public int getIsTaxable3() {
		return IsTaxable3;
	}

	/**
	 * Sets the TaxRate1 field's value.
	 * 
	 * @param value
	 */
	public void setTaxRate1(Double value) {
		TaxRate1 = value;
	}

	/**
	 * Returns the TaxRate1 field value.
	 * 
	 * @return Double
	 */
	public Double getTaxRate1() {
		return TaxRate1;
	}

	/**
	 * Sets the TaxRate2 field's value.
	 * 
	 * @param value
	 */
	public void setTaxRate2(Double value) {
		TaxRate2 = value;
	}

	/**
	 * Returns the TaxRate2 field value.
	 * 
	 * @return Double
	 */
	public Double getTaxRate2() {
		return TaxRate2;
	}

	/**
	 * Sets the TaxRate3 field's value.
	 * 
	 * @param value
	 */
	public void setTaxRate3(Double value) {
		TaxRate3 = value;
	}

	/**
	 * Returns the TaxRate3 field value.
	 * 
	 * @return Double
	 */
	public Double getTaxRate3() {
		return TaxRate3;
	}

	/**
	 * Sets the KitInstId field's value.
	 * 
	 * @param value
	 */
	public void setKitInstId(long value) {
		// getKitInstIdUpdateSQL can rewrite this value table-wide when a kit link ID is
		// renumbered.
		KitInstId = value;
	}

	/**
	 * Returns the KitInstId field value.
	 * 
	 * @return long
	 */
	public long getKitInstId() {
		return KitInstId;
	}

	public void setLockItems(boolean lockItems) {
		LockItems = lockItems;
	}

	public boolean isLockItems() {
		return LockItems;
	}

	/**
	 * Returns the PartId field value.
	 * 
	 * @return long
	 */
	public long getPartId() {
		return PartId;
	}

	/**
	 * Sets the PartId field's value.
	 * 
	 * @param value
	 *            The value to set.
	 */
	public void setPartId(long value) {
		PartId = value;
	}

	/**
	 * Sets the Extra1 field's value.
	 * 
	 * @param value
	 */
	public void setExtra1(String value) {
		Extra1 = value;
	}

	/**
	 * Returns the Extra1 field value.
	 * 
	 * @return String
	 */
	public String getExtra1() {
		return Extra1;
	}

	/**
	 * Sets the Extra2 field's value.
	 * 
	 * @param value
	 */
	public void setExtra2(String value) {
		Extra2 = value;
	}

	/**
	 * Returns the Extra2 field value.
	 * 
	 * @return String
	 */
	public String getExtra2() {
		return Extra2;
	}

	/**
	 * Sets the Extra3 field's value.
	 * 
	 * @param value
	 */
	public void setExtra3(String value) {
		Extra3 = value;
	}

	/**
	 * Returns the Extra3 field value.
	 * 
	 * @return String
	 */
	public String getExtra3() {
		return Extra3;
	}

	/**
	 * Sets the Extra4 field's value.
	 * 
	 * @param value
	 */
	public void setExtra4(String value) {
		Extra4 = value;
	}

	/**
	 * Returns the Extra4 field value.
	 * 
	 * @return String
	 */
	public String getExtra4() {
		return Extra4;
	}

	/**
	 * Sets the Extra5 field's value.
	 * 
	 * @param value
	 */
	public void setExtra5(String value) {
		Extra5 = value;
	}

	/**
	 * Returns the Extra5 field value.
	 * 
	 * @return String
	 */
	public String getExtra5() {
		return Extra5;
	}

	/**
	 * Sets the Extra6 field's value.
	 * 
	 * @param value
	 */
	public void setExtra6(String value) {
		Extra6 = value;
	}

	/**
	 * Returns the Extra6 field value.
	 * 
	 * @return String
	 */
	public String getExtra6() {
		return Extra6;
	}

	/**
	 * Sets the Extra7 field's value.
	 * 
	 * @param value
	 */
	public void setExtra7(String value) {
		Extra7 = value;
	}

	/**
	 * Returns the Extra7 field value.
	 * 
	 * @return String
	 */
	public String getExtra7() {
		return Extra7;
	}

	/**
	 * Sets the Extra8 field's value.
	 * 
	 * @param value
	 */
	public void setExtra8(String value) {
		Extra8 = value;
	}

	/**
	 * Returns the Extra8 field value.
	 * 
	 * @return String
	 */
	public String getExtra8() {
		return Extra8;
	}

	/**
	 * Sets the Extra9 field's value.
	 * 
	 * @param value
	 */
	public void setExtra9(String value) {
		Extra9 = value;
	}

	/**
	 * Returns the Extra9 field value.
	 * 
	 * @return String
	 */
	public String getExtra9() {
		return Extra9;
	}

	/**
	 * Sets the Extra10 field's value.
	 * 
	 * @param value
	 */
	public void setExtra10(String value) {
		Extra10 = value;
	}

	/**
	 * Returns the Extra10 field value.
	 * 
	 * @return String
	 */
	public String getExtra10() {
		return Extra10;
	}

	/**
	 * Sets the Extra11 field's value.
	 * 
	 * @param value
	 */
	public void setExtra11(String value) {
		Extra11 = value;
	}

	/**
	 * Returns the Extra11 field value.
	 * 
	 * @return String
	 */
	public String getExtra11() {
		return Extra11;
	}

	/**
	 * Sets the Extra12 field's value.
	 * 
	 * @param value
	 */
	public void setExtra12(String value) {
		Extra12 = value;
	}

	/**
	 * Returns the Extra12 field value.
	 * 
	 * @return String
	 */
	public String getExtra12() {
		return Extra12;
	}

	/**
	 * Sets the Extra13 field's value.
	 * 
	 * @param value
	 */
	public void setExtra13(String value) {
		Extra13 = value;
	}

	/**
	 * Returns the Extra13 field value.
	 * 
	 * @return String
	 */
	public String getExtra13() {
		return Extra13;
	}

	/**
	 * Sets the Extra14 field's value.
	 * 
	 * @param value
	 */
	public void setExtra14(String value) {
		Extra14 = value;
	}

	/**
	 * Returns the Extra14 field value.
	 * 
	 * @return String
	 */
	public String getExtra14() {
		return Extra14;
	}

	/**
	 * Sets the Extra15 field's value.
	 * 
	 * @param value
	 */
	public void setExtra15(String value) {
		Extra15 = value;
	}

	/**
	 * Returns the Extra15 field value.
	 * 
	 * @return String
	 */
	public String getExtra15() {
		return Extra15;
	}

	/**
	 * Sets the Extra16 field's value.
	 * 
	 * @param value
	 */
	public void setExtra16(String value) {
		Extra16 = value;
	}

	/**
	 * Returns the Extra16 field value.
	 * 
	 * @return String
	 */
	public String getExtra16() {
		return Extra16;
	}

	/**
	 * Sets the Extra17 field's value.
	 * 
	 * @param value
	 */
	public void setExtra17(String value) {
		Extra17 = value;
	}

	/**
	 * Returns the Extra17 field value.
	 * 
	 * @return String
	 */
	public String getExtra17() {
		return Extra17;
	}

	/**
	 * Sets the Extra18 field's value.
	 * 
	 * @param value
	 */
	public void setExtra18(String value) {
		Extra18 = value;
	}

	/**
	 * Returns the Extra18 field value.
	 * 
	 * @return String
	 */
	public String getExtra18() {
		return Extra18;
	}

	/**
	 * Sets the Extra19 field's value.
	 * 
	 * @param value
	 */
	public void setExtra19(String value) {
		Extra19 = value;
	}

	/**
	 * Returns the Extra19 field value.
	 * 
	 * @return String
	 */
	public String getExtra19() {
		return Extra19;
	}

	/**
	 * Sets the Extra20 field's value.
	 * 
	 * @param value
	 */
	public void setExtra20(String value) {
		Extra20 = value;
	}

	/**
	 * Returns the Extra20 field value.
	 * 
	 * @return String
	 */
	public String getExtra20() {
		return Extra20;
	}

	/**
	 * Sets the Extra21 field's value.
	 * 
	 * @param value
	 */
	public void setExtra21(String value) {
		Extra21 = value;
	}

	/**
	 * Returns the Extra21 field value.
	 * 
	 * @return String
	 */
	public String getExtra21() {
		return Extra21;
	}

	/**
	 * Sets the Extra22 field's value.
	 * 
	 * @param value
	 */
	public void setExtra22(String value) {
		Extra22 = value;
	}

	/**
	 * Returns the Extra22 field value.
	 * 
	 * @return String
	 */
	public String getExtra22() {
		return Extra22;
	}

	/**
	 * Sets the Extra23 field's value.
	 * 
	 * @param value
	 */
	public void setExtra23(String value) {
		Extra23 = value;
	}

	/**
	 * Returns the Extra23 field value.
	 * 
	 * @return String
	 */
	public String getExtra23() {
		return Extra23;
	}

	/**
	 * Sets the Extra24 field's value.
	 * 
	 * @param value
	 */
	public void setExtra24(String value) {
		Extra24 = value;
	}

	/**
	 * Returns the Extra24 field value.
	 * 
	 * @return String
	 */
	public String getExtra24() {
		return Extra24;
	}

	/**
	 * Sets the Extra25 field's value.
	 * 
	 * @param value
	 */
	public void setExtra25(String value) {
		Extra25 = value;
	}

	/**
	 * Returns the Extra25 field value.
	 * 
	 * @return String
	 */
	public String getExtra25() {
		return Extra25;
	}

	/**
	 * Method that accepts Extra fields' ordinal number and sets the correct value.
	 * 
	 * @param number
	 * @param value
	 */
	public void setExtraFieldValue(int number, String value) {
		// Numbers 1 to 25 map to Extra1 through Extra25; any other number is ignored without
		// error.
		switch (number) {
			case 1:
				setExtra1(value);
				break;
			case 2:
				setExtra2(value);
				break;
			case 3:
				setExtra3(value);
				break;
			case 4:
				setExtra4(value);
				break;
			case 5:
				setExtra5(value);
				break;
			case 6:
				setExtra6(value);
				break;
			case 7:
				setExtra7(value);
				break;
			case 8:
				setExtra8(value);
				break;
			case 9:
				setExtra9(value);
				break;
			case 10:
				setExtra10(value);
				break;
			case 11:
				setExtra11(value);
				break;
			case 12:
				setExtra12(value);
				break;
			case 13:
				setExtra13(value);
				break;
			case 14:
				setExtra14(value);
				break;
			case 15:
				setExtra15(value);
				break;
			case 16:
				setExtra16(value);
				break;
			case 17:
				setExtra17(value);
				break;
			case 18:
				setExtra18(value);
				break;
			case 19:
				setExtra19(value);
				break;
			case 20:
				setExtra20(value);
				break;
			case 21:
				setExtra21(value);
				break;
			case 22:
				setExtra22(value);
				break;
			case 23:
				setExtra23(value);
				break;
			case 24:
				setExtra24(value);
				break;
			case 25:
				setExtra25(value);
				break;
		}
	}

	/**
	 * Method that accepts Extra field's ordinal number and gives the correct value back.
	 * 
	 * @param number
	 * @return String
	 */
	@Override
	public String getExtraFieldValue(int number) {
		// Returns null for numbers outside 1 to 25, so callers scanning a wider range must handle
		// null.
		switch (number) {
			case 1:
				return getExtra1();
			case 2:
				return getExtra2();
			case 3:
				return getExtra3();
			case 4:
				return getExtra4();
			case 5:
				return getExtra5();
			case 6:
				return getExtra6();
			case 7:
				return getExtra7();
			case 8:
				return getExtra8();
			case 9:
				return getExtra9();
			case 10:
				return getExtra10();
			case 11:
				return getExtra11();
			case 12:
				return getExtra12();
			case 13:
				return getExtra13();
			case 14:
				return getExtra14();
			case 15:
				return getExtra15();
			case 16:
				return getExtra16();
			case 17:
				return getExtra17();
			case 18:
				return getExtra18();
			case 19:
				return getExtra19();
			case 20:
				return getExtra20();
			case 21:
				return getExtra21();
			case 22:
				return getExtra22();
			case 23:
				return getExtra23();
			case 24:
				return getExtra24();
			case 25:
				return getExtra25();
		}
		return null;
	}

	/**
	 * Checks the "Extra" fields for changes and returns true if any changes have been found.
	 * 
	 * @return boolean
	 */
	public boolean isExtraFieldsChanged() {
		// Compares all 25 fields against the snapshot from initTempExtraFieldsValues without
		// stopping early, and returns true if any pair fails StringUtilis.strEqual. Without a
		// snapshot, the tExtra fields keep their declared initial values.
		boolean retVal = false;
		retVal = !StringUtilis.strEqual(Extra1, tExtra1) ? true : retVal;
		retVal = !StringUtilis.strEqual(Extra2, tExtra2) ? true : retVal;
		retVal = !StringUtilis.strEqual(Extra3, tExtra3) ? true : retVal;
		retVal = !StringUtilis.strEqual(Extra4, tExtra4) ? true : retVal;
		retVal = !StringUtilis.strEqual(Extra5, tExtra5) ? true : retVal;
		retVal = !StringUtilis.strEqual(Extra6, tExtra6) ? true : retVal;
		retVal = !StringUtilis.strEqual(Extra7, tExtra7) ? true : retVal;
		retVal = !StringUtilis.strEqual(Extra8, tExtra8) ? true : retVal;
		retVal = !StringUtilis.strEqual(Extra9, tExtra9) ? true : retVal;
		retVal = !StringUtilis.strEqual(Extra10, tExtra10) ? true : retVal;
		retVal = !StringUtilis.strEqual(Extra11, tExtra11) ? true : retVal;
		retVal = !StringUtilis.strEqual(Extra12, tExtra12) ? true : retVal;
		retVal = !StringUtilis.strEqual(Extra13, tExtra13) ? true : retVal;
		retVal = !StringUtilis.strEqual(Extra14, tExtra14) ? true : retVal;
		retVal = !StringUtilis.strEqual(Extra15, tExtra15) ? true : retVal;
		retVal = !StringUtilis.strEqual(Extra16, tExtra16) ? true : retVal;
		retVal = !StringUtilis.strEqual(Extra17, tExtra17) ? true : retVal;
		retVal = !StringUtilis.strEqual(Extra18, tExtra18) ? true : retVal;
		retVal = !StringUtilis.strEqual(Extra19, tExtra19) ? true : retVal;
		retVal = !StringUtilis.strEqual(Extra20, tExtra20) ? true : retVal;
		retVal = !StringUtilis.strEqual(Extra21, tExtra21) ? true : retVal;
		retVal = !StringUtilis.strEqual(Extra22, tExtra22) ? true : retVal;
		retVal = !StringUtilis.strEqual(Extra23, tExtra23) ? true : retVal;
		retVal = !StringUtilis.strEqual(Extra24, tExtra24) ? true : retVal;
		retVal = !StringUtilis.strEqual(Extra25, tExtra25) ? true : retVal;
		return retVal;
	}

	/**
	 * Initializes the "tExtra" fields with real values of custom fields.
	 */
	public void initTempExtraFieldsValues() {
		// Copies the current Extra references. Call it after loading and before edits, so
		// isExtraFieldsChanged reports only changes made after this point.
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

	public static String getPrepareExtraUpdateSQL() {

		StringBuilder buf = new StringBuilder();
		// Updates the 25 Extra columns of the row with the given lineID, with no jobID condition.
		// Placeholders 1 to 25 follow field order, and 26 is the key.
		buf.append("UPDATE ")
				.append(DB_TABLE_NAME)
				.append(" SET ")
				.append(col_Extra1.name)
				.append("=?,")
				.append(col_Extra2.name)
				.append("=?,")
				.append(col_Extra3.name)
				.append("=?,")
				.append(col_Extra4.name)
				.append("=?,")
				.append(col_Extra5.name)
				.append("=?,")
				.append(col_Extra6.name)
				.append("=?,")
				.append(col_Extra7.name)
				.append("=?,")
				.append(col_Extra8.name)
				.append("=?,")
				.append(col_Extra9.name)
				.append("=?,")
				.append(col_Extra10.name)
				.append("=?,")

				.append(col_Extra11.name)
				.append("=?,")
				.append(col_Extra12.name)
				.append("=?,")
				.append(col_Extra13.name)
				.append("=?,")
				.append(col_Extra14.name)
				.append("=?,")
				.append(col_Extra15.name)
				.append("=?,")
				.append(col_Extra16.name)
				.append("=?,")
				.append(col_Extra17.name)
				.append("=?,")
				.append(col_Extra18.name)
				.append("=?,")
				.append(col_Extra19.name)
				.append("=?,")

				.append(col_Extra20.name)
				.append("=?,")
				.append(col_Extra21.name)
				.append("=?,")
				.append(col_Extra22.name)
				.append("=?,")
				.append(col_Extra23.name)
				.append("=?,")
				.append(col_Extra24.name)
				.append("=?,")
				.append(col_Extra25.name)
				.append("=?")
				.append(" WHERE ")
				.append(col_lineID.name)
				.append("=?");

		return buf.toString();
	}

	public Vector<Binder> getPrepareExtraUpdateBinders() {

		Vector<Binder> ret = new Vector<Binder>();

		ret.addElement(new Binder(1, getExtra1(), 1));
		ret.addElement(new Binder(2, getExtra2(), 1));
		ret.addElement(new Binder(3, getExtra3(), 1));
		ret.addElement(new Binder(4, getExtra4(), 1));
		ret.addElement(new Binder(5, getExtra5(), 1));
		ret.addElement(new Binder(6, getExtra6(), 1));
		ret.addElement(new Binder(7, getExtra7(), 1));
		ret.addElement(new Binder(8, getExtra8(), 1));
		ret.addElement(new Binder(9, getExtra9(), 1));
		ret.addElement(new Binder(10, getExtra10(), 1));

		ret.addElement(new Binder(11, getExtra11(), 1));
		ret.addElement(new Binder(12, getExtra12(), 1));
		ret.addElement(new Binder(13, getExtra13(), 1));
		ret.addElement(new Binder(14, getExtra14(), 1));
		ret.addElement(new Binder(15, getExtra15(), 1));
		ret.addElement(new Binder(16, getExtra16(), 1));
		ret.addElement(new Binder(17, getExtra17(), 1));
		ret.addElement(new Binder(18, getExtra18(), 1));
		ret.addElement(new Binder(19, getExtra19(), 1));

		ret.addElement(new Binder(20, getExtra20(), 1));
		ret.addElement(new Binder(21, getExtra21(), 1));
		ret.addElement(new Binder(22, getExtra22(), 1));
		ret.addElement(new Binder(23, getExtra23(), 1));
		ret.addElement(new Binder(24, getExtra24(), 1));
		ret.addElement(new Binder(25, getExtra25(), 1));

		// The lineID key must stay the last position, right after Extra25, to match the WHERE
		// clause.
		ret.addElement(Binder.fromLong(26, getLineID()));

		return ret;
	}

	/**
	 * Synchronizes the current JobLine entity with another one by copying custom fields data.
	 * 
	 * @param tmpJobLine
	 */
	public void updateCustomFields(JobLine tmpJobLine) {
		// Copies only Extra1 through Extra25 from tmpJobLine; price, quantity and the CustomFields
		// vector stay as they are. A null tmpJobLine throws on the first read, and the error is
		// logged through SysLog with no field changed.
		try {
			setExtra1(tmpJobLine.getExtra1());
			setExtra2(tmpJobLine.getExtra2());
			setExtra3(tmpJobLine.getExtra3());
			setExtra4(tmpJobLine.getExtra4());
			setExtra5(tmpJobLine.getExtra5());
			setExtra6(tmpJobLine.getExtra6());
			setExtra7(tmpJobLine.getExtra7());
			setExtra8(tmpJobLine.getExtra8());
			setExtra9(tmpJobLine.getExtra9());
			setExtra10(tmpJobLine.getExtra10());
			setExtra11(tmpJobLine.getExtra11());
			setExtra12(tmpJobLine.getExtra12());
			setExtra13(tmpJobLine.getExtra13());
			setExtra14(tmpJobLine.getExtra14());
			setExtra15(tmpJobLine.getExtra15());
			setExtra16(tmpJobLine.getExtra16());
			setExtra17(tmpJobLine.getExtra17());
			setExtra18(tmpJobLine.getExtra18());
			setExtra19(tmpJobLine.getExtra19());
			setExtra20(tmpJobLine.getExtra20());
			setExtra21(tmpJobLine.getExtra21());
			setExtra22(tmpJobLine.getExtra22());
			setExtra23(tmpJobLine.getExtra23());
			setExtra24(tmpJobLine.getExtra24());
			setExtra25(tmpJobLine.getExtra25());
		} catch (Exception e) {
			SysLog.print("Error in JobLine.update: " + e.getMessage());
		}
	}

	/**
	 * Returns the Service Contract Coverage Charge field value.
	 * 
	 * @return Double
	 */
	public Double getServConCovChrg() {
		return ServConCovChrg;
	}

	/**
	 * Sets the Service Contract Coverage Charge field's value.
	 * 
	 * @param value
	 *            The value to set.
	 */
	public void setServConCovChrg(Double value) {
		ServConCovChrg = value;
	}

	/**
	 * Returns the Service Contract Coverage Quantity field value.
	 * 
	 * @return Double
	 */
	public Double getServConCovQty() {
		return ServConCovQty;
	}

	/**
	 * Sets the Service Contract Coverage Quantity field's value.
	 * 
	 * @param value
	 *            The value to set.
	 */
	public void setServConCovQty(Double value) {
		ServConCovQty = value;
	}

	/**
	 * Returns the Service Contract-Job-Match field value.
	 * 
	 * @return boolean
	 */
	public boolean isServConCovMatch() {
		return ServConCovMatch;
	}

	/**
	 * Sets the Service Contract-Job-Match field's value.
	 * 
	 * @param value
	 *            The value to set.
	 */
	public void setServConCovMatch(boolean value) {
		ServConCovMatch = value;
	}

	/**
	 * Returns the Service Contract Line ID field value.
	 * 
	 * @return long
	 */
	public long getServConLineId() {
		return ServConLineId;
	}

	/**
	 * Sets the Service Contract Line ID field's value.
	 * 
	 * @param value
	 *            The value to set.
	 */
	public void setServConLineId(long value) {
		ServConLineId = value;
	}

	/**
	 * Returns the Coverage Mode field value.
	 * 
	 * @return int
	 */
	public int getCoverageMode() {
		return CoverageMode;
	}

	/**
	 * Sets the Coverage Mode field's value.
	 * 
	 * @param value
	 *            The value to set.
	 */
	public void setCoverageMode(int value) {
		CoverageMode = value;
	}

	/**
	 * Returns the Charge Type ID field value.
	 * 
	 * @return long
	 */
	public long getChargeTypeId() {
		return ChargeTypeId;
	}

	/**
	 * Sets the Charge Type ID field's value.
	 * 
	 * @param value
	 *            The value to set.
	 */
	public void setChargeTypeId(long value) {
		ChargeTypeId = value;
	}

	/**
	 * Returns the Unit ID field value.
	 * 
	 * @return long
	 */
	public long getUnitId() {
		return UnitId;
	}

	/**
	 * Sets the Unit ID field's value.
	 * 
	 * @param value
	 *            The value to set.
	 */
	public void setUnitId(long value) {
		UnitId = value;
	}

	/**
	 * Filled by both JSON parsers with billers linked to this line's ID. GetLineTPBShare sums
	 * their percentages.
	 */
	public Vector<ThirdPartyBiller> ThirdPartyBillers = new Vector<ThirdPartyBiller>();

	public void setOSEquipmentId(long equipmentId) {
		OSEquipmentId = equipmentId;
	}

	public long getOSEquipmentId() {
		return OSEquipmentId;
	}

	public void setOSEquipmentManufacturer(String manufacturer) {
		OSEquipmentManufacturer = manufacturer;
	}

	public String getOSEquipmentManufacturer() {
		return OSEquipmentManufacturer;
	}

	public void setOSEquipmentModelNumber(String modelNumber) {
		OSEquipmentModelNumber = modelNumber;
	}

	public String getOSEquipmentModelNumber() {
		return OSEquipmentModelNumber;
	}

	public void setOSEquipmentSerialNumber(String serialNumber) {
		OSEquipmentSerialNumber = serialNumber;
	}

	public String getOSEquipmentSerialNumber() {
		return OSEquipmentSerialNumber;
	}

	/**
	 * Holds custom fields that passed StringHelper.isNotEmpty, each with parent type 8 and this
	 * line's ID as parent, as built by the JSON parsers.
	 */
	public Vector<CustomField> CustomFields = new Vector<CustomField>();

	public void setInvoiced(boolean value) {
		_isInvoiced = value;
	}

	public boolean isInvoiced() {
		return _isInvoiced;
	}

	public void setTaxCodeId(long taxCodeId) {
		_taxCodeId = taxCodeId;
	}

	public long getTaxCodeId() {
		return _taxCodeId;
	}

	public boolean isTaxIncludedInPrice() {
		return _isTaxIncludedInPrice;
	}

	public void setTaxRate(double value) {
		_taxRate = value;
	}

	public double getTaxRate() {
		return _taxRate;
	}

	public void setTaxIncludedInPrice(boolean _isTaxIncludedInPrice) {
		this._isTaxIncludedInPrice = _isTaxIncludedInPrice;
	}

	public void setKitLinkId(long value) {
		_kitLinkId = value;
	}

	public long getKitLinkId() {
		return _kitLinkId;
	}

	public static void recalculateLineGlobalTaxes(JobLine line, Job job) {

		// The price is held at scale 7 and the rate at scale 4, both rounded half-up. Dividing the
		// rate by 100 always gives an exact result, so the divide without a scale cannot throw.
		BigDecimal price = BigDecimal.valueOf(line.getPrice()).setScale(7, RoundingMode.HALF_UP);
		BigDecimal rate = BigDecimal.valueOf(line.getTaxRate()).setScale(4, RoundingMode.HALF_UP);

		if (line.isTaxIncludedInPrice()) {
			// Type 0 removes the included tax at 2 decimals: price 110 with rate 10 gives 110 /
			// 1.1 = 100.00.
			if (job.getTaxCalculationType() == 0) {
				price = price.divide(rate.divide(new BigDecimal(100)).add(BigDecimal.ONE), 2, RoundingMode.HALF_UP);
			} else if (job.getTaxCalculationType() == 1) {
				// Type 1 keeps the price as given, with tax still included.
				;
			} else {
				// Other types remove the tax at 7 decimals, so 100 at rate 8 gives 92.5925926.
				// They then set the line's tax code and rate to zero.
				price = price.divide(rate.divide(new BigDecimal(100)).add(BigDecimal.ONE), 7, RoundingMode.HALF_UP);
				line.setTaxCodeId(0);
				line.setTaxRate(0);
			}
		} else {
			// When tax is not included in the price, only type 2 changes the line, zeroing its tax
			// code and rate; the price stays the same.
			if (job.getTaxCalculationType() == 2) {
				line.setTaxCodeId(0);
				line.setTaxRate(0);
			}
		}

		// setPrice also resets displayPrice to the new value. A null price would already have
		// thrown at the first BigDecimal.valueOf.
		line.setPrice(price.doubleValue());
	}

}
