/*
 * Holds one tax type read from JSON, together with the tax codes nested inside it. It has no table
 * of its own: its insert SQL is null, and its bind and cursor methods do nothing. inflateJSON
 * reads the id, name and enabled flag, then builds a TaxCode for each object in the TaxCodes
 * array, tagging each with this type's id.
 */
package com.bradetia.IServiceBridge.data.entity;

import com.bradetia.IServiceBridge.data.IEntity;
import com.bradetia.IServiceBridge.iservice.ICursor;
import com.bradetia.IServiceBridge.iservice.IStatement;
import com.bradetia.SysLog;
import com.bradetia.sb.helpers.JSONHelper;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class TaxType extends IEntity {

    private long TaxTypeId;
    private String TaxTypeName;
    private boolean Enabled;
    /**
     * Holds TaxCode objects in JSON order. inflateJSON only appends to it, so a second call adds
     * the codes again.
     */
    public Vector TaxCodes = new Vector<>();

    public TaxType(boolean isNew) {
    }

    public TaxType(JSONObject json) {
        inflateJSON(json);
    }

    @Override
    public String GetPrepareInsertSQL() {
        return null;
    }

    @Override
    public void bindInsertStatement(IStatement ss) {
    }

    @Override
    public void inflateFromCursor(ICursor cur) {
    }

    @Override
    public void inflateJSON(JSONObject json) {
        // The id is set before the loop, so every child TaxCode gets it. A missing id gives 0.
        setTaxTypeId(json.optLong("TaxTypeId", 0));
        setTaxTypeName(JSONHelper.getOptionalStringValue(json, "TaxTypeName"));
        setEnabled(json.optBoolean("Enabled"));
        JSONArray lst = json.optJSONArray("TaxCodes");
        if (lst == null) {
            // With no TaxCodes array, the message is logged and the list stays empty.
            SysLog.print("JSON array TaxCodes not found");
        } else {
            for (int l = 0; l < lst.length(); l++) {
                JSONObject o = lst.optJSONObject(l);
                // Entries that are not JSON objects are skipped.
                if (o != null) {
                    // A non-numeric TaxRate throws out of this loop, so no later codes are added
                    // and the constructor fails.
                    TaxCodes.addElement(new TaxCode(o, this.getTaxTypeId()));
                }
            }
        }
    }

    public long getTaxTypeId() {
        return TaxTypeId;
    }

    public void setTaxTypeId(long TaxTypeId) {
        this.TaxTypeId = TaxTypeId;
    }

    public String getTaxTypeName() {
        return TaxTypeName;
    }

    public void setTaxTypeName(String TaxTypeName) {
        this.TaxTypeName = TaxTypeName;
    }

    public boolean isEnabled() {
        return Enabled;
    }

    public void setEnabled(boolean Enabled) {
        this.Enabled = Enabled;
    }
}
