/*
 * Activity that shows the equipment item search layout; it registers itself with AppGlobal as the
 * context and drops the window title, which must happen before setContentView.
 */
package com.bradetia.ServiceBridge.equipment;

import android.os.Bundle;
import android.view.Window;

import com.bradetia.ServiceBridge.R;
import com.bradetia.ServiceBridge.client.AppGlobal;
import com.bradetia.ServiceBridge.client.screens.BaseScreen;

public class ScreenEquipmentItemSearch extends BaseScreen
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        AppGlobal.getInstance().setContextNotNull(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.screen_equipment_item_search);
    }
}
