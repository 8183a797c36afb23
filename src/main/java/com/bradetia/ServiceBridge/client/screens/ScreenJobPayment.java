/*
 * Shows the job payment layout after handing this activity to AppGlobal, and requests no window
 * feature, so the title bar follows the theme.
 */
package com.bradetia.ServiceBridge.client.screens;

import android.os.Bundle;

import com.bradetia.ServiceBridge.R;
import com.bradetia.ServiceBridge.client.AppGlobal;

public class ScreenJobPayment extends BaseScreen {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppGlobal.getInstance().setContextNotNull(this);

        setContentView(R.layout.screen_job_payment);
    }
}
