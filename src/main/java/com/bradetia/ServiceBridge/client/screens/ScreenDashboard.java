/*
 * Activity that registers itself with AppGlobal and shows the screen_dashboard layout without a
 * title bar.
 */
package com.bradetia.ServiceBridge.client.screens;

import android.os.Bundle;
import android.view.Window;

import com.bradetia.ServiceBridge.R;
import com.bradetia.ServiceBridge.client.AppGlobal;

public class ScreenDashboard extends BaseScreen
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		AppGlobal.getInstance().setContextNotNull(this);
		
		// Must be requested before setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.screen_dashboard);
	}

	
}
