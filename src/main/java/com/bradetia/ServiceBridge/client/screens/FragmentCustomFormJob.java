/*
 * Subclass of FragmentCustomFormX that only sets myType during construction.
 */
package com.bradetia.ServiceBridge.client.screens;

public class FragmentCustomFormJob extends FragmentCustomFormX {

	public FragmentCustomFormJob() {
		super();
		myType = 1; // 1-Job, 2-Dashboard
	}

}
