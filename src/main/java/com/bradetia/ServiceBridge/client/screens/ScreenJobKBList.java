/*
 * Inflates the screen_job_kb_list layout as a title-less screen, after this activity is given to
 * AppGlobal.
 */
package com.bradetia.ServiceBridge.client.screens;

import android.os.Bundle;
import android.view.Window;

import com.bradetia.ServiceBridge.R;
import com.bradetia.ServiceBridge.client.AppGlobal;

public class ScreenJobKBList extends BaseScreen {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppGlobal.getInstance().setContextNotNull(this);
        // This is kept ahead of setContentView, because a later feature request throws at runtime.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.screen_job_kb_list);
    }
}
