/*
 * Subclass of FragmentCustomFormX that only sets myType during construction.
 */
package com.bradetia.ServiceBridge.client.screens;

public class FragmentCustomFormDashboard extends FragmentCustomFormX {

	public FragmentCustomFormDashboard() {
		super();
		myType = 2; // 1-Job, 2-Dashboard
	}

}
