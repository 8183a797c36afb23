/*
 * Builds two lists from a settings JSON object: TimeCardCode entries from "TimeCardCodes" and
 * TimeCardRole entries from "TimeCardRoles". A missing array is logged through SysLog and skipped,
 * so the other can still load. Array items that are not JSON objects are dropped silently.
 */
package com.bradetia.IServiceBridge.data.entity;

import com.bradetia.SysLog;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class TimeCardSettings {
    /**
     * Raw Vectors, so callers must cast their elements to TimeCardRole or TimeCardCode.
     */
    public Vector TimeCardRoles = new Vector();
    public Vector   TimeCardCodes = new Vector();
    
    public TimeCardSettings(){
        
    }

    public TimeCardSettings(JSONObject thing){
        inflateJSON(thing);
    }

    public TimeCardSettings(boolean b){
        
    }

    /**
     * Appends without clearing, so inflating the same instance twice duplicates every entry.
     */
    public void inflateJSON(JSONObject json) {
        TimeCardCode tcc; JSONArray sTimeCardCodes;
        JSONObject track;
        if((sTimeCardCodes = json.optJSONArray("TimeCardCodes")) == null){
            SysLog.print("JSON array TimeCardCodes not found");
        } else {
            for(int i = 0; i < sTimeCardCodes.length(); i++){
                if((track = sTimeCardCodes.optJSONObject(i)) != null){
                    tcc = new TimeCardCode(track);
                    TimeCardCodes.addElement(tcc);
                }
            }
        }
        JSONArray sTimeCardTypes;
        TimeCardRole tct;
        if((sTimeCardTypes = json.optJSONArray("TimeCardRoles")) == null){
            SysLog.print("JSON array TimeCardRoles not found");
        } else {
            for(int i = 0; i < sTimeCardTypes.length(); i++){
                if((track = sTimeCardTypes.optJSONObject(i)) != null){
                    tct = new TimeCardRole(track);
                    TimeCardRoles.addElement(tct);
                }
            }
        }
    }
}
