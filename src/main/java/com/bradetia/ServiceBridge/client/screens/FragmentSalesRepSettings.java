/*
 * Opens the special-job-role settings screen with SettingsType set to 2 before the base onCreate.
 */
package com.bradetia.ServiceBridge.client.screens;

import android.os.Bundle;

public class FragmentSalesRepSettings extends FragmentSpecialJobRoleSettings
{

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		SettingsType = 2;
		super.onCreate(savedInstanceState);
	}
}
