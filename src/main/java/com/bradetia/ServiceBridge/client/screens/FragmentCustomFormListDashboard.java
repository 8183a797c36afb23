/*
 * Subclass of FragmentCustomFormListX that only sets myType to 2.
 */
package com.bradetia.ServiceBridge.client.screens;

public class FragmentCustomFormListDashboard extends FragmentCustomFormListX {

	public FragmentCustomFormListDashboard() {
		super();
		myType = 2;
	}

}
