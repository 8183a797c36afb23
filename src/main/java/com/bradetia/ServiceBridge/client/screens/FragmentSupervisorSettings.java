/*
 * Supervisor variant of the settings screen, selecting type 1 before onCreate builds the
 * presenter.
 */
package com.bradetia.ServiceBridge.client.screens;

import android.os.Bundle;

public class FragmentSupervisorSettings extends FragmentSpecialJobRoleSettings {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Supervisor settings type
		SettingsType = 1;
		super.onCreate(savedInstanceState);
		
	}

}
