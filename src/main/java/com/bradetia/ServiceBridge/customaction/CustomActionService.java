/*
 * Keeps the custom actions in memory, backed by the CustomAction table. saveCustomActions replaces
 * every stored row with the given list and makes that list the cache. getCustomActions loads from
 * the database on first use and returns the actions whose target matches.
 */
package com.bradetia.ServiceBridge.customaction;

import android.support.annotation.NonNull;

import com.bradetia.ServiceBridge.client.AppGlobal;
import com.bradetia.core.applciation.Service;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class CustomActionService implements Service{

    private List<CustomAction> _customActions;

    @Override
    public void setup(){
    }

    public void saveCustomActions(@NonNull final List<CustomAction> customActions){
        try {
            // Deletes all rows before saving, so the table holds exactly the new list unless a
            // step fails.
            AppGlobal.getInstance().GC.getDBHelper().dbService()
                    .executePlainSQL( CustomAction.getDeleteSql() );
            AppGlobal.getInstance().GC.getDBHelper().dbService()
                    .saveEntitiesToDB( new Vector( customActions ), CustomAction.class );
        }
        catch(Exception e){
           e.printStackTrace();
        }
        // Set even if the database write failed, so reads keep returning the new list until the
        // process restarts. The caller's list itself is kept, so later changes to it show up here.
        _customActions = customActions;
    }

    @NonNull
    public List<CustomAction> getCustomActions(@CustomAction.Target final int t){
        final List<CustomAction> visible = new ArrayList<>();

        if(_customActions == null){
            try {
                _customActions = AppGlobal
                        .getInstance()
                        .GC
                        .getDBHelper()
                        .dbService()
                        .getEnityList( CustomAction.class, CustomAction.getSelectSql() );
            }
            catch(Exception e){
                // The cache stays null on failure, so the next call retries the database read.
                return visible;
            }
        }

        for(CustomAction c : _customActions){
            if(c.getTarget() == t) visible.add(c);
        }

        return visible;
    }
}
