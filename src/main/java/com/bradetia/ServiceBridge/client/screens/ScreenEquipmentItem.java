/*
 * Hosts the equipment item layout and sends the back key to its JobEquipmentItemTabFragment first,
 * so that fragment can consume the press before the activity handles it.
 */
package com.bradetia.ServiceBridge.client.screens;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.Window;

import com.bradetia.ServiceBridge.R;
import com.bradetia.ServiceBridge.client.AppGlobal;
import com.bradetia.sb.ui.fragment.equipment.JobEquipmentItemTabFragment;

public class ScreenEquipmentItem extends BaseScreen {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppGlobal.getInstance().setContextNotNull(this);
        // This must run before setContentView, because the window throws if a feature is requested
        // after content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.screen_equipment_item);
    }
    
    public void onBackPressed() {

    	FragmentManager fm = getSupportFragmentManager();
    	Fragment f = fm.findFragmentById(R.id.equipment_item_fragment);
    	
    	// A missing or differently typed fragment fails instanceof and gets the default back
    	// action; a true result from the fragment stops the press here.
    	if (f instanceof JobEquipmentItemTabFragment) {
    		if (((JobEquipmentItemTabFragment)f).onBackPressed()){
    			return;
    		}
    	}
	
        super.onBackPressed();
    }
}
