/*
 * Maps one line of an equipment service schedule, a product or service with quantity, price and
 * tax data, to and from the EquipmentServiceScheduleItem table, a cursor row and a JSON object.
 * The static column descriptors fix each column's cursor index and schema type, and the schema,
 * insert and update SQL are built from them, so the bind methods must follow that same column
 * order. The factory methods build a new line from a catalog Product or Service, may replace its
 * price from a price group found through the equipment's location, customer or postal-code zone,
 * and may then convert the price through LineItemHelper according to the device tax model. Kit
 * variants reuse the plain factories with isKit true and then apply kit price, quantity, link id
 * and tax code.
 */
package com.bradetia.ServiceBridge.equipment.serviceschedule.entity;

import com.bradetia.IServiceBridge.data.Endesc;
import com.bradetia.IServiceBridge.data.IEntity;
import com.bradetia.IServiceBridge.data.entity.CeoCustomer;
import com.bradetia.IServiceBridge.data.entity.CeoLocation;
import com.bradetia.IServiceBridge.data.entity.EquipmentItem;
import com.bradetia.IServiceBridge.data.entity.Product;
import com.bradetia.IServiceBridge.data.entity.Service;
import com.bradetia.IServiceBridge.data.entity.TaxCode;
import com.bradetia.IServiceBridge.data.entity.ZipCodeZone;
import com.bradetia.IServiceBridge.data.entity.Zone;
import com.bradetia.IServiceBridge.iservice.ICursor;
import com.bradetia.IServiceBridge.iservice.IStatement;
import com.bradetia.IServiceBridge.utils.DateUtils;
import com.bradetia.ServiceBridge.client.AppGlobal;
import com.bradetia.ServiceBridge.devicesetting.DeviceSettingService;
import com.bradetia.ServiceBridge.helper.LineItemHelper;
import com.bradetia.ServiceBridge.jobpartpricinggroup.JobPartPricingGroupService;
import com.bradetia.core.applciation.CoreApplication;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.math.BigDecimal;
import java.math.RoundingMode;

import org.json.JSONObject;

/**
 * Fields are filled by position from a cursor, by server key names from JSON, or directly by the
 * factories; name, sku, part id, type, the tax-included flag and the lock flag have no setter, so
 * they are fixed once the item is built.
 */
public class ServiceScheduleItem extends IEntity {

    public static String DB_TABLE_NAME = "EquipmentServiceScheduleItem";

    /**
     * Each Endesc carries the zero-based cursor position, the column name and its SQLite type;
     * positions 0 to 15 must stay in the same order as the CREATE TABLE list, because
     * inflateFromCursor reads SELECT * rows by position.
     */
    public static Endesc col_EquipmentItemId = new Endesc(0, "EquipmentItemId", "INTEGER");
    public static Endesc col_KitInstanceId = new Endesc(1, "KitInstanceId", "INTEGER");
    public static Endesc col_ItemType = new Endesc(2, "ItemType", "INTEGER");
    public static Endesc col_sku = new Endesc(3, "sku", "TEXT");
    public static Endesc col_Name = new Endesc(4, "Name", "TEXT");
    public static Endesc col_Description = new Endesc(5, "Description", "TEXT");
    /**
     * Quantity, Price and TaxRate are declared TEXT and pass through bindBigDecimal and
     * getBigDecimal rather than a numeric column type.
     */
    public static Endesc col_Quantity = new Endesc(6, "Quantity", "TEXT");
    public static Endesc col_Price = new Endesc(7, "Price", "TEXT");
    public static Endesc col_LineId = new Endesc(8, "LineId", "INTEGER");
    public static Endesc col_PartId = new Endesc(9, "PartId", "INTEGER");
    public static Endesc col_KitLinkId = new Endesc(10, "KitLinkId", "INTEGER");
    public static Endesc col_IsTaxable = new Endesc(11, "IsTaxable", "INTEGER");
    public static Endesc col_TaxCodeId = new Endesc(12, "TaxCodeId", "INTEGER");
    public static Endesc col_TaxRate = new Endesc(13, "TaxRate", "TEXT");
    public static Endesc col_IsTaxIncludedInPrice = new Endesc(14, "IsTaxIncludedInPrice", "INTEGER");
    public static Endesc col_IsPriceAndQuantityLocked = new Endesc(15, "IsPriceAndQuantityLocked", "INTEGER");

    /**
     * Concatenates name and type of every descriptor in index order, e.g. the first entry yields
     * EquipmentItemId INTEGER; IF NOT EXISTS makes repeated calls harmless but leaves an existing
     * table's columns as they are.
     */
    public static String DB_TABLE_SCHEMA() {
        return "CREATE TABLE IF NOT EXISTS "
                + DB_TABLE_NAME
                + " ("
                + col_EquipmentItemId.name + " " + col_EquipmentItemId.attr
                + "," + col_KitInstanceId.name + " " + col_KitInstanceId.attr
                + "," + col_ItemType.name + " " + col_ItemType.attr
                + "," + col_sku.name + " " + col_sku.attr
                + "," + col_Name.name + " " + col_Name.attr
                + "," + col_Description.name + " " + col_Description.attr
                + "," + col_Quantity.name + " " + col_Quantity.attr
                + "," + col_Price.name + " " + col_Price.attr
                + "," + col_LineId.name + " " + col_LineId.attr
                + "," + col_PartId.name + " " + col_PartId.attr
                + "," + col_KitLinkId.name + " " + col_KitLinkId.attr
                + "," + col_IsTaxable.name + " " + col_IsTaxable.attr
                + "," + col_TaxCodeId.name + " " + col_TaxCodeId.attr
                + "," + col_TaxRate.name + " " + col_TaxRate.attr
                + "," + col_IsTaxIncludedInPrice.name + " " + col_IsTaxIncludedInPrice.attr
                + "," + col_IsPriceAndQuantityLocked.name + " " + col_IsPriceAndQuantityLocked.attr
                + " )"
                ;
    }

    /**
     * Sixteen placeholders, one per column in descriptor order, so placeholder n binds the column
     * whose index is n-1; bindInsertStatement relies on that mapping.
     */
    public static String getPrepareInsertSQL() {
        StringBuilder insertSQL = new StringBuilder("INSERT INTO " + DB_TABLE_NAME
                + "("
                + col_EquipmentItemId.name + ","
                + col_KitInstanceId.name + ","
                + col_ItemType.name + ","
                + col_sku.name + ","
                + col_Name.name + ","
                + col_Description.name + ","
                + col_Quantity.name + ","
                + col_Price.name + ","
                + col_LineId.name + ","
                + col_PartId.name + ","
                + col_KitLinkId.name + ","
                + col_IsTaxable.name + ","
                + col_TaxCodeId.name + ","
                + col_TaxRate.name + ","
                + col_IsTaxIncludedInPrice.name + ","
                + col_IsPriceAndQuantityLocked.name
                + ") VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
        return insertSQL.toString();
    }

    /**
     * Instance form of getPrepareInsertSQL, returning the same text.
     */
    @Override
    public String GetPrepareInsertSQL() {
        return getPrepareInsertSQL();
    }

    /**
     * Binds positions 1 to 16 in the insert column order, with LineId at 9. Any exception thrown
     * by a bind is caught and printed, so the method returns normally and the caller sees no
     * failure.
     */
    @Override
    public void bindInsertStatement(IStatement Statement) {
        try {
            Statement.bindLong(1, _equipmentItemId);
            Statement.bindLong(2, _kitInstanceId);
            Statement.bindInteger(3, _itemType);
            Statement.bindString(4, _sku);
            Statement.bindString(5, _name);
            Statement.bindString(6, _description);
            Statement.bindBigDecimal(7, _quantity);
            Statement.bindBigDecimal(8, _price);
            Statement.bindLong(9, _lineId);
            Statement.bindLong(10, _partId);
            Statement.bindLong(11, _kitLinkId);
            Statement.bindBoolean(12, _isTaxable);
            Statement.bindLong(13, _taxCodeId);
            Statement.bindBigDecimal(14, _taxRate);
            Statement.bindBoolean(15, _isTaxIncludedInPrice);
            Statement.bindBoolean(16, _isPriceAndQuantityLocked);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Sets every column except LineId, which moves into the WHERE clause; because the SET list
     * skips LineId, PartId is placeholder 9 here rather than 10 as in the insert, and the key is
     * placeholder 16.
     */
    public static String getPreparedUpdateSql() {
        return "UPDATE " + DB_TABLE_NAME + " SET "
                + col_EquipmentItemId.name + "=?,"
                + col_KitInstanceId.name + "=?,"
                + col_ItemType.name + "=?,"
                + col_sku.name + "=?,"
                + col_Name.name + "=?,"
                + col_Description.name + "=?,"
                + col_Quantity.name + "=?,"
                + col_Price.name + "=?,"
                + col_PartId.name + "=?,"
                + col_KitLinkId.name + "=?,"
                + col_IsTaxable.name + "=?,"
                + col_TaxCodeId.name + "=?,"
                + col_TaxRate.name + "=?,"
                + col_IsTaxIncludedInPrice.name + "=?,"
                + col_IsPriceAndQuantityLocked.name + "=?"
                + " WHERE " + col_LineId.name + "=?";
    }


    /**
     * Positions differ from bindInsertStatement: after Price at 8, each later column sits one
     * place lower and _lineId fills the final WHERE placeholder, so a line with id 42 updates only
     * rows whose LineId is 42.
     */
    public void bindUpdateStatement(IStatement lenderStatement) {
        try {
            lenderStatement.bindLong(1, _equipmentItemId);
            lenderStatement.bindLong(2, _kitInstanceId);
            lenderStatement.bindInteger(3, _itemType);
            lenderStatement.bindString(4, _sku);
            lenderStatement.bindString(5, _name);
            lenderStatement.bindString(6, _description);
            lenderStatement.bindBigDecimal(7, _quantity);
            lenderStatement.bindBigDecimal(8, _price);
            lenderStatement.bindLong(9, _partId);
            lenderStatement.bindLong(10, _kitLinkId);
            lenderStatement.bindBoolean(11, _isTaxable);
            lenderStatement.bindLong(12, _taxCodeId);
            lenderStatement.bindBigDecimal(13, _taxRate);
            lenderStatement.bindBoolean(14, _isTaxIncludedInPrice);
            lenderStatement.bindBoolean(15, _isPriceAndQuantityLocked);
            // Must stay the last bind, matching the WHERE placeholder at the end of
            // getPreparedUpdateSql.
            lenderStatement.bindLong(16, _lineId);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds an empty item whose fields keep their declared defaults: quantity and price
     * BigDecimal.ZERO, ids 0, type 0 (Product), strings and tax rate null.
     */
    public ServiceScheduleItem(boolean internal) {
    }

    /**
     * Fills the item from the cursor's current row; an error while reading is printed, not thrown,
     * and leaves the remaining fields at their defaults.
     */
    public ServiceScheduleItem(ICursor cursor) {
        inflateFromCursor(cursor);
    }

    /**
     * Fills the item from a server-style JSON object; see inflateJSON for the key mapping.
     */
    public ServiceScheduleItem(JSONObject object) {
        inflateJSON(object);
    }


    /**
     * The id is concatenated into literal SQL, e.g. 42 gives WHERE LineId=42; the extra rowid
     * comes after the sixteen columns, at index 16, so it does not disturb the descriptor indexes.
     */
    public static String getSelectByLineId(long LineId) {
        return "SELECT *,rowid FROM " + DB_TABLE_NAME + " WHERE " + col_LineId.name + "=" + LineId;
    }

    /**
     * Returns every line of one equipment item, e.g. id 7 gives WHERE EquipmentItemId=7.
     */
    public static String getSelectByEquipmentItemId(long equipmentItemId) {
        return "SELECT * FROM " + DB_TABLE_NAME + " WHERE " + col_EquipmentItemId.name + "=" + equipmentItemId;
    }


    /**
     * Same shape keyed by KitInstanceId, returning all lines that share that kit instance id.
     */
    public static String getSelectByKitInstanceId(long kitInstanceId) {
        return "SELECT * FROM " + DB_TABLE_NAME + " WHERE " + col_KitInstanceId.name + "=" + kitInstanceId;
    }

    /**
     * The builder is appended right after IN with nothing added, so the caller must pass the full
     * parenthesised list, e.g. (3,7) gives WHERE EquipmentItemId IN (3,7).
     */
    public static String getDeleteByEquipmentItemIdSQL(StringBuilder ids) {
        return "DELETE FROM " + DB_TABLE_NAME + " WHERE " + col_EquipmentItemId.name + " IN " + ids;
    }

    /**
     * Deletes the rows whose LineId equals the given id.
     */
    public static String getDeleteByIdSql(long lineId) {
        return "DELETE FROM " + DB_TABLE_NAME + " WHERE " + col_LineId.name + "=" + lineId;
    }

    /**
     * Rekeys a line, e.g. (-5, 42) gives UPDATE EquipmentServiceScheduleItem SET LineId=42 WHERE
     * LineId=-5; the factories give new lines a negated time value as id, which this can replace.
     */
    public static String getUpdateLineIdSql(long oldLineId, long newLineId) {
        return "UPDATE " + DB_TABLE_NAME + " SET " + col_LineId.name + "=" + newLineId + " WHERE " + col_LineId.name + "=" + oldLineId;
    }

    /**
     * Moves every line from one kit instance id to another in a single statement.
     */
    public static String getUpdateKitInstanceIdSql(long oldKitInstanceId, long newKitInstanceId) {
        return "UPDATE " + DB_TABLE_NAME + " SET " + col_KitInstanceId.name + "=" + newKitInstanceId + " WHERE " + col_KitInstanceId.name + "=" + oldKitInstanceId;
    }


    /**
     * Same pattern for EquipmentItemId, repointing all lines of one equipment item to a new id.
     */
    public static String getUpdateOSEquipID(long oldEquipID, long newEquipID) {
        return "UPDATE " + DB_TABLE_NAME + " SET " + col_EquipmentItemId.name + "=" + newEquipID + " WHERE " + col_EquipmentItemId.name + "=" + oldEquipID;
    }

    @Override
    public void inflateFromCursor(ICursor cursor) {

        try {
            // Base fields are read first; if this call throws, the catch below is reached before
            // any field of this class is set.
            super.inflateFromCursor(cursor);
            _equipmentItemId = cursor.getLong(col_EquipmentItemId.idx);
            _kitInstanceId = cursor.getLong(col_KitInstanceId.idx);
            // Only 0 and 1 are mapped; any other stored value leaves _itemType unchanged, which on
            // a newly constructed item is 0, so it reads back as Product.
            int iType = cursor.getInteger(col_ItemType.idx);
            switch (iType) {
                case Product:
                    _itemType = Product;
                    break;
                case Service:
                    _itemType = Service;
                    break;
            }
            _sku = cursor.getString(col_sku.idx);
            _name = cursor.getString(col_Name.idx);
            _description = cursor.getString(col_Description.idx);
            _quantity = cursor.getBigDecimal(col_Quantity.idx);
            _price = cursor.getBigDecimal(col_Price.idx);
            _lineId = cursor.getLong(col_LineId.idx);
            _partId = cursor.getLong(col_PartId.idx);
            _kitLinkId = cursor.getLong(col_KitLinkId.idx);

            _isTaxable = cursor.getBoolean2(col_IsTaxable.idx);
            _taxCodeId = cursor.getLong(col_TaxCodeId.idx);
            _taxRate = cursor.getBigDecimal(col_TaxRate.idx);
            _isTaxIncludedInPrice = cursor.getBoolean2(col_IsTaxIncludedInPrice.idx);
            _isPriceAndQuantityLocked = cursor.getBoolean2(col_IsPriceAndQuantityLocked.idx);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Values stored in ItemType and returned by getType; inflateFromCursor recognises only these
     * two.
     */
    public static final int Product = 0;
    public static final int Service = 1;

    /**
     * Source-retention marker placed on getType; it is dropped at compile time and adds no runtime
     * check.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ServiceScheduleItemType {
    }

    /**
     * Server keys differ from column names: SerialNumber goes to sku, Description to name,
     * Explanation to description, KitInstId to kit instance, KitPartId to kit link id, IsTaxable1
     * to taxable and LockItems to the lock flag. Equipment item id and the tax-included flag are
     * not read here and keep their current values.
     */
    @Override
    public void inflateJSON(JSONObject object) {
        _kitInstanceId = object.optLong("KitInstId");
        // Only the exact text Product gives Product; a missing key or any other text, even product
        // in lower case, gives Service.
        switch (object.optString("LineType")) {
            case "Product":
                _itemType = Product;
                break;
            default:
                _itemType = Service;
        }
        _sku = object.optString("SerialNumber", "");
        _name = object.optString("Description", "");
        _description = object.optString("Explanation", "");
        // A missing number defaults to the text 0, giving BigDecimal zero; a present but
        // non-numeric value makes the BigDecimal constructor throw NumberFormatException, which is
        // not caught here, so it reaches the caller and the fields after it stay unset.
        _quantity = new BigDecimal(object.optString("Qty", "0"));
        _price = new BigDecimal(object.optString("Price", "0"));
        // optLong gives 0 when the key is absent, as for the other id keys below.
        _lineId = object.optLong("LineId");
        _partId = object.optLong("PartId");
        _kitLinkId = object.optLong("KitPartId");
        _isTaxable = object.optBoolean("IsTaxable1");
        _taxCodeId = object.optLong("TaxCodeId");
        _taxRate = new BigDecimal(object.optString("TaxRate", "0"));
        _isPriceAndQuantityLocked = object.optBoolean("LockItems");
    }

    public void setEquipmentItemId(long equipmentItemId) {
        _equipmentItemId = equipmentItemId;
    }

    public long getEquipmentItemId() {
        return _equipmentItemId;
    }

    public void setKitInstanceId(long kitInstanceId) {
        _kitInstanceId = kitInstanceId;
    }

    public long getKitInstanceId() {
        return _kitInstanceId;
    }

    @ServiceScheduleItemType
    public int getType() {
        return _itemType;
    }

    public String getSku() {
        return _sku;
    }

    public String getName() {
        return _name;
    }

    public void setDescription(String description) {
        _description = description;
    }

    public String getDescription() {
        return _description;
    }

    public void setQuantity(BigDecimal quantity) {
        _quantity = quantity;
    }

    public BigDecimal getQuantity() {
        return _quantity;
    }

    public void setPrice(BigDecimal price) {
        _price = price;
    }

    public BigDecimal getPrice() {
        return _price;
    }

    public void setLineId(long lineId) {
        _lineId = lineId;
    }

    public long getLineId() {
        return _lineId;
    }

    public void setTaxRate(BigDecimal taxRate) {
        _taxRate = taxRate;
    }

    public BigDecimal getTaxRate() {
        return _taxRate;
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

    public void setTaxable(boolean isTaxable) {
        _isTaxable = isTaxable;
    }

    public boolean isTaxable() {
        return _isTaxable;
    }

    public void setKitLinkId(long kitLinkId) {
        _kitLinkId = kitLinkId;
    }

    public long getKitLinkId() {
        return _kitLinkId;
    }

    public long getPartId() {
        return _partId;
    }

    public boolean isPriceAndQuantityLocked() {
        return _isPriceAndQuantityLocked;
    }

    /**
     * Backing state for the accessors; _itemType holds Product or Service, and _lineId is the key
     * used by the update, delete and rekey SQL.
     */
    private long _equipmentItemId;
    private long _kitInstanceId;
    private int _itemType;
    private String _sku;
    private String _name;
    private String _description;
    /**
     * Quantity and price start at ZERO so an empty item binds zero, while _taxRate starts null
     * until a factory, inflate method or setter fills it.
     */
    private BigDecimal _quantity = BigDecimal.ZERO;
    private BigDecimal _price = BigDecimal.ZERO;
    private long _lineId;
    private long _partId;
    private long _kitLinkId;
    private BigDecimal _taxRate;
    private long _taxCodeId;
    private boolean _isTaxIncludedInPrice;
    private boolean _isTaxable;
    private boolean _isPriceAndQuantityLocked;


    /**
     * Builds a product line with quantity 1 and the product's data, resolves a price group, and
     * may convert the price for the schedule's tax calculation type. With isKit true that final
     * conversion is skipped, so the kit factory can change price and tax code before converting.
     */
    public static ServiceScheduleItem fromProduct(Product product, long equipmentItemId,boolean isKit) {
        ServiceScheduleItem serviceScheduleItem = new ServiceScheduleItem(true);
        serviceScheduleItem._equipmentItemId = equipmentItemId;
        serviceScheduleItem._itemType = ServiceScheduleItem.Product;
        serviceScheduleItem._sku = product.getSerialNumber();
        serviceScheduleItem._name = product.getItemName();
        serviceScheduleItem._description = product.getItemDescription();
        serviceScheduleItem._quantity = BigDecimal.ONE;
        // The price goes through double and is rounded half-up to seven places, e.g. 12.345678951
        // becomes 12.3456790; a value like 0.1 first enters as its binary expansion and then
        // rounds to 0.1000000.
        serviceScheduleItem._price = new BigDecimal(product.getPrice().doubleValue()).setScale(7, RoundingMode.HALF_UP);
        // New lines take the negated DateUtils time value as their id; getUpdateLineIdSql can
        // rekey it later.
        serviceScheduleItem._lineId = -DateUtils.getTimeAsInt();
        serviceScheduleItem._partId = product.getID();
        // Any nonzero taxable flag on the product counts as taxable, e.g. 1 or 2 both give true.
        serviceScheduleItem._isTaxable = (product.getIsTaxable1() != 0);
        serviceScheduleItem._taxCodeId = product.getTaxCodeId();
        // Rounded half-up to four places, e.g. 8.25 becomes 8.2500.
        serviceScheduleItem._taxRate = new BigDecimal(product.getTaxRate()).setScale(4, RoundingMode.HALF_UP);
        serviceScheduleItem._isTaxIncludedInPrice = product.isTaxIncludedInPrice();

        // The whole price-group lookup sits in a try whose catch does nothing, so a missing row or
        // a service error at any step leaves the list price set above.
        try{
            if (CoreApplication.get()
                    .requestService(JobPartPricingGroupService.class)
                    .isPriceGroupsEnabled()) {
                long priceGroupId = 0;

                // The equipment item supplies the location and customer ids; each row is fetched
                // with literal SQL built by its entity class.
                EquipmentItem equipmentItem = AppGlobal.getInstance().GC.getDBHelper().dbService().getEntityDB(EquipmentItem.getSelectByIdSQL(equipmentItemId), EquipmentItem.class);
                CeoLocation ceoLocation = AppGlobal.getInstance().GC.getDBHelper().dbService().getEntityDB(CeoLocation.getSelectById(equipmentItem.getLocationID()), CeoLocation.class);

                // Resolution order is location group, then customer group, then the group of the
                // zone matched to the location's postal code; 0 means no group at that level, so
                // each later step runs only while the id is still 0.
                priceGroupId = ceoLocation.getPriceGroupId();
                if (priceGroupId == 0) {
                    //locationpricegroupid is 0 ; we will check for customer pricegroupid
                    CeoCustomer ceoCustomer = AppGlobal.getInstance().GC.getDBHelper().dbService().getEntityDB(CeoCustomer.getSelectSql(equipmentItem.getCustomerID()), CeoCustomer.class);
                    priceGroupId = ceoCustomer.getPriceGroupId();
                }

                // If the zip-code or zone row is not found, the id stays 0 and no group price is
                // applied.
                if (priceGroupId == 0) {
                    final String zipCode = ceoLocation.getPostalCode();
                    ZipCodeZone zipCodeZone = AppGlobal.getInstance().GC.getDBHelper().dbService().getEntityDB(ZipCodeZone.getByZipCodeSQL(zipCode), ZipCodeZone.class);
                    if (zipCodeZone != null) {
                        final long zoneId = zipCodeZone.getZoneID();
                        Zone zone = AppGlobal.getInstance().GC.getDBHelper().dbService().getEntityDB(Zone.getZoneByIdSQL(zoneId), Zone.class);
                        if (zone != null) {
                            priceGroupId = zone.getPriceGroupId();
                        }
                    }
                }

                if (priceGroupId != 0) {

                    JobPartPricingGroupService jobPartPricingGroupService = CoreApplication.get().requestService(JobPartPricingGroupService.class);
                    // The group price replaces the list price only when the pricing service
                    // reports one for this part and group, e.g. location group 0 and customer
                    // group 5 with a price of 9.5 for part 12 sets the price to 9.5.
                    if (jobPartPricingGroupService.hasPartPriceForGroup(product.getID(), priceGroupId)) {
                        double partPrice = jobPartPricingGroupService.getPartPriceForZone(product.getID(), priceGroupId);
                        // This price is not rescaled to seven places, so it keeps the double's
                        // full expansion, e.g. 0.1 becomes
                        // 0.1000000000000000055511151231257827021181583404541015625.
                        serviceScheduleItem.setPrice(new BigDecimal(partPrice));
                    }
                }

            }
        }
        catch (Exception e)
        {

        }

        // Skipped for kit lines and when the device tax model is not GLOBAL; otherwise the
        // equipment item is fetched again outside the try, so it must exist, and LineItemHelper
        // adjusts the line using its schedule's tax calculation type.
        if ((!isKit) && CoreApplication.get()
                .requestService(DeviceSettingService.class)
                .getTaxModelType() == DeviceSettingService.GLOBAL) {
            EquipmentItem equipmentItem = AppGlobal.getInstance().GC.getDBHelper().dbService().getEntityDB(EquipmentItem.getSelectByIdSQL(equipmentItemId), EquipmentItem.class);
            LineItemHelper.convertPriceForTaxCalculationType(serviceScheduleItem,equipmentItem.ServiceSchedule.getTaxCalculationType());
        }


        return serviceScheduleItem;



    }

    /**
     * Builds a kit component line: fromProduct with isKit true sets the base fields, then kit
     * price, quantity per kit, kit link id and the lock flag are applied. Any group price
     * fromProduct chose for the part is overwritten by the kit price on the next line, so only a
     * kit-link group price can replace it.
     */
    public static ServiceScheduleItem fromKitProduct(Product product, long equipmentItemId, TaxCode taxCode,boolean isPriceAndQuantityLocked) {
        ServiceScheduleItem serviceScheduleItem = fromProduct(product, equipmentItemId,true);
        serviceScheduleItem.setPrice(new BigDecimal(product.getKitPrice().doubleValue()).setScale(7, RoundingMode.HALF_UP));
        // Quantity per kit replaces the default of 1, rounded to seven places, e.g. 2 becomes
        // 2.0000000.
        serviceScheduleItem.setQuantity(new BigDecimal(product.getQtyPerKit().doubleValue()).setScale(7, RoundingMode.HALF_UP));
        serviceScheduleItem.setKitLinkId(product.getKitLinkID());
        serviceScheduleItem._isPriceAndQuantityLocked = isPriceAndQuantityLocked;

        try{
            // Same location, customer and zone resolution as fromProduct, but the group price is
            // looked up by kit link id instead of part id.
            if (CoreApplication.get()
                    .requestService(JobPartPricingGroupService.class)
                    .isPriceGroupsEnabled()) {
                long priceGroupId = 0;

                EquipmentItem equipmentItem = AppGlobal.getInstance().GC.getDBHelper().dbService().getEntityDB(EquipmentItem.getSelectByIdSQL(equipmentItemId), EquipmentItem.class);
                CeoLocation ceoLocation = AppGlobal.getInstance().GC.getDBHelper().dbService().getEntityDB(CeoLocation.getSelectById(equipmentItem.getLocationID()), CeoLocation.class);

                priceGroupId = ceoLocation.getPriceGroupId();
                if (priceGroupId == 0) {
                    //locationpricegroupid is 0 ; we will check for customer pricegroupid
                    CeoCustomer ceoCustomer = AppGlobal.getInstance().GC.getDBHelper().dbService().getEntityDB(CeoCustomer.getSelectSql(equipmentItem.getCustomerID()), CeoCustomer.class);
                    priceGroupId = ceoCustomer.getPriceGroupId();
                }

                if (priceGroupId == 0) {
                    final String zipCode = ceoLocation.getPostalCode();
                    ZipCodeZone zipCodeZone = AppGlobal.getInstance().GC.getDBHelper().dbService().getEntityDB(ZipCodeZone.getByZipCodeSQL(zipCode), ZipCodeZone.class);
                    if (zipCodeZone != null) {
                        final long zoneId = zipCodeZone.getZoneID();
                        Zone zone = AppGlobal.getInstance().GC.getDBHelper().dbService().getEntityDB(Zone.getZoneByIdSQL(zoneId), Zone.class);
                        if (zone != null) {
                            priceGroupId = zone.getPriceGroupId();
                        }
                    }
                }

                if (priceGroupId != 0) {

                    JobPartPricingGroupService jobPartPricingGroupService = CoreApplication.get().requestService(JobPartPricingGroupService.class);
                    if (jobPartPricingGroupService.hasKitLinkPriceForGroup(product.getKitLinkID(), priceGroupId)) {
                        double kitlinkPriceForZone = jobPartPricingGroupService.getKitLinkPriceForZone(product.getKitLinkID(), priceGroupId);
                        serviceScheduleItem.setPrice(new BigDecimal(kitlinkPriceForZone));
                    }
                }

            }
        }
        catch (Exception e)
        {

        }

        // Under tax model 1 the passed taxCode is applied first, so the conversion of the kit or
        // group price set above uses the rate the line keeps.
        if (CoreApplication.get()
                .requestService(DeviceSettingService.class)
                .getTaxModelType() == DeviceSettingService.GLOBAL) {


            // A null taxCode keeps the product's own tax code and rate from fromProduct; otherwise
            // both are replaced, e.g. a code with rate 7.5 sets BigDecimal 7.5, without the
            // four-place scale used in fromProduct.
            if (taxCode != null) {
                serviceScheduleItem.setTaxCodeId(taxCode.getTaxCodeId());
                serviceScheduleItem.setTaxRate(BigDecimal.valueOf(taxCode.getTaxRate().doubleValue()));
            }

            // Unlike fromProduct, this conversion runs for every kit line under the GLOBAL model,
            // and it needs the equipment item to exist because it sits outside the try.
            EquipmentItem equipmentItem = AppGlobal.getInstance().GC.getDBHelper().dbService().getEntityDB(EquipmentItem.getSelectByIdSQL(equipmentItemId), EquipmentItem.class);
            LineItemHelper.convertPriceForTaxCalculationType(serviceScheduleItem,equipmentItem.ServiceSchedule.getTaxCalculationType());
        }



        return serviceScheduleItem;
    }




    /**
     * Same steps as fromProduct for a catalog Service: type Service, quantity 1, rounded list
     * price, negated time value as line id, optional group price by service id, then tax
     * conversion unless isKit is true.
     */
    public static ServiceScheduleItem fromService(Service service, long equipmentItemId,boolean isKit) {
        ServiceScheduleItem serviceScheduleItem = new ServiceScheduleItem(true);
        serviceScheduleItem._equipmentItemId = equipmentItemId;
        serviceScheduleItem._itemType = ServiceScheduleItem.Service;
        serviceScheduleItem._sku = service.getSerialNumber();
        serviceScheduleItem._name = service.getItemName();
        serviceScheduleItem._description = service.getItemDescription();
        serviceScheduleItem._quantity = BigDecimal.ONE;
        serviceScheduleItem._price = new BigDecimal(service.getPrice().doubleValue()).setScale(7, RoundingMode.HALF_UP);
        serviceScheduleItem._lineId = -DateUtils.getTimeAsInt();
        serviceScheduleItem._partId = service.getID();
        serviceScheduleItem._isTaxable = (service.getIsTaxable1() != 0);
        serviceScheduleItem._taxCodeId = service.getTaxCodeId();
        serviceScheduleItem._taxRate = new BigDecimal(service.getTaxRate()).setScale(4, RoundingMode.HALF_UP);
        serviceScheduleItem._isTaxIncludedInPrice = service.isTaxIncludedInPrice();

        try{
            if (CoreApplication.get()
                    .requestService(JobPartPricingGroupService.class)
                    .isPriceGroupsEnabled()) {
                long priceGroupId = 0;

                EquipmentItem equipmentItem = AppGlobal.getInstance().GC.getDBHelper().dbService().getEntityDB(EquipmentItem.getSelectByIdSQL(equipmentItemId), EquipmentItem.class);
                CeoLocation ceoLocation = AppGlobal.getInstance().GC.getDBHelper().dbService().getEntityDB(CeoLocation.getSelectById(equipmentItem.getLocationID()), CeoLocation.class);

                priceGroupId = ceoLocation.getPriceGroupId();
                if (priceGroupId == 0) {
                    //locationpricegroupid is 0 ; we will check for customer pricegroupid
                    CeoCustomer ceoCustomer = AppGlobal.getInstance().GC.getDBHelper().dbService().getEntityDB(CeoCustomer.getSelectSql(equipmentItem.getCustomerID()), CeoCustomer.class);
                    priceGroupId = ceoCustomer.getPriceGroupId();
                }

                if (priceGroupId == 0) {
                    final String zipCode = ceoLocation.getPostalCode();
                    ZipCodeZone zipCodeZone = AppGlobal.getInstance().GC.getDBHelper().dbService().getEntityDB(ZipCodeZone.getByZipCodeSQL(zipCode), ZipCodeZone.class);
                    if (zipCodeZone != null) {
                        final long zoneId = zipCodeZone.getZoneID();
                        Zone zone = AppGlobal.getInstance().GC.getDBHelper().dbService().getEntityDB(Zone.getZoneByIdSQL(zoneId), Zone.class);
                        if (zone != null) {
                            priceGroupId = zone.getPriceGroupId();
                        }
                    }
                }

                if (priceGroupId != 0) {

                    JobPartPricingGroupService jobPartPricingGroupService = CoreApplication.get().requestService(JobPartPricingGroupService.class);
                    // Services use the part price lookup keyed by the service id, just as products
                    // use the product id.
                    if (jobPartPricingGroupService.hasPartPriceForGroup(service.getID(), priceGroupId)) {
                        double partPrice = jobPartPricingGroupService.getPartPriceForZone(service.getID(), priceGroupId);
                        serviceScheduleItem.setPrice(new BigDecimal(partPrice));
                    }
                }

            }
        }
        catch (Exception e)
        {

        }

        // Same condition as in fromProduct: not a kit line and the device tax model is GLOBAL.
        if ((!isKit) && CoreApplication.get()
                .requestService(DeviceSettingService.class)
                .getTaxModelType() == DeviceSettingService.GLOBAL) {


            EquipmentItem equipmentItem = AppGlobal.getInstance().GC.getDBHelper().dbService().getEntityDB(EquipmentItem.getSelectByIdSQL(equipmentItemId), EquipmentItem.class);
            LineItemHelper.convertPriceForTaxCalculationType(serviceScheduleItem,equipmentItem.ServiceSchedule.getTaxCalculationType());
        }

        return serviceScheduleItem;
    }




    /**
     * Service counterpart of fromKitProduct: base line from fromService with isKit true, then kit
     * price, quantity per kit, kit link id, lock flag, an optional kit-link group price, and under
     * GLOBAL the tax code swap before conversion.
     */
    public static ServiceScheduleItem fromKitService(Service service, long equipmentItemId, TaxCode taxCode, boolean isPriceAndQuantityLocked) {
        ServiceScheduleItem serviceScheduleItem = fromService(service, equipmentItemId, true);
        serviceScheduleItem.setPrice(new BigDecimal(service.getKitPrice().doubleValue()).setScale(7, RoundingMode.HALF_UP));
        serviceScheduleItem.setQuantity(new BigDecimal(service.getQtyPerKit().doubleValue()).setScale(7, RoundingMode.HALF_UP));
        serviceScheduleItem.setKitLinkId(service.getKitLinkID());
        serviceScheduleItem._isPriceAndQuantityLocked = isPriceAndQuantityLocked;

        try{
            if (CoreApplication.get()
                    .requestService(JobPartPricingGroupService.class)
                    .isPriceGroupsEnabled()) {
                long priceGroupId = 0;

                EquipmentItem equipmentItem = AppGlobal.getInstance().GC.getDBHelper().dbService().getEntityDB(EquipmentItem.getSelectByIdSQL(equipmentItemId), EquipmentItem.class);
                CeoLocation ceoLocation = AppGlobal.getInstance().GC.getDBHelper().dbService().getEntityDB(CeoLocation.getSelectById(equipmentItem.getLocationID()), CeoLocation.class);

                priceGroupId = ceoLocation.getPriceGroupId();
                if (priceGroupId == 0) {
                    //locationpricegroupid is 0 ; we will check for customer pricegroupid
                    CeoCustomer ceoCustomer = AppGlobal.getInstance().GC.getDBHelper().dbService().getEntityDB(CeoCustomer.getSelectSql(equipmentItem.getCustomerID()), CeoCustomer.class);
                    priceGroupId = ceoCustomer.getPriceGroupId();
                }

                if (priceGroupId == 0) {
                    final String zipCode = ceoLocation.getPostalCode();
                    ZipCodeZone zipCodeZone = AppGlobal.getInstance().GC.getDBHelper().dbService().getEntityDB(ZipCodeZone.getByZipCodeSQL(zipCode), ZipCodeZone.class);
                    if (zipCodeZone != null) {
                        final long zoneId = zipCodeZone.getZoneID();
                        Zone zone = AppGlobal.getInstance().GC.getDBHelper().dbService().getEntityDB(Zone.getZoneByIdSQL(zoneId), Zone.class);
                        if (zone != null) {
                            priceGroupId = zone.getPriceGroupId();
                        }
                    }
                }

                if (priceGroupId != 0) {

                    JobPartPricingGroupService jobPartPricingGroupService = CoreApplication.get().requestService(JobPartPricingGroupService.class);
                    // Looks up by the service's kit link id; any group price fromService set for
                    // the service itself was already overwritten by the kit price above.
                    if (jobPartPricingGroupService.hasKitLinkPriceForGroup(service.getKitLinkID(), priceGroupId)) {
                        double kitlinkPriceForZone = jobPartPricingGroupService.getKitLinkPriceForZone(service.getKitLinkID(), priceGroupId);
                        serviceScheduleItem.setPrice(new BigDecimal(kitlinkPriceForZone));
                    }
                }

            }
        }
        catch (Exception e)
        {

        }

        // Mirrors the GLOBAL branch of fromKitProduct, running for every kit service line
        // regardless of isKit.
        if (CoreApplication.get()
                .requestService(DeviceSettingService.class)
                .getTaxModelType() == DeviceSettingService.GLOBAL) {


            // A null taxCode keeps the service's own code and rate; otherwise the rate comes from
            // BigDecimal.valueOf and is not rescaled.
            if (taxCode != null) {
                serviceScheduleItem.setTaxCodeId(taxCode.getTaxCodeId());
                serviceScheduleItem.setTaxRate(BigDecimal.valueOf(taxCode.getTaxRate().doubleValue()));
            }

            EquipmentItem equipmentItem = AppGlobal.getInstance().GC.getDBHelper().dbService().getEntityDB(EquipmentItem.getSelectByIdSQL(equipmentItemId), EquipmentItem.class);
            LineItemHelper.convertPriceForTaxCalculationType(serviceScheduleItem,equipmentItem.ServiceSchedule.getTaxCalculationType());
        }



        return serviceScheduleItem;

    }
}
