/*
 * Shows the task list layout as a title-less screen, after giving this activity to AppGlobal's
 * setContextNotNull.
 */
package com.bradetia.ServiceBridge.client.screens;

import android.os.Bundle;
import android.view.Window;

import com.bradetia.ServiceBridge.R;
import com.bradetia.ServiceBridge.client.AppGlobal;

public class ScreenTaskList extends BaseScreen {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppGlobal.getInstance().setContextNotNull(this);
        // This must come before setContentView, or the window throws at runtime.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.screen_task_list);
    }
}
