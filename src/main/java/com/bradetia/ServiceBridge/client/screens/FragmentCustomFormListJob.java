/*
 * Subclass of FragmentCustomFormListX that only sets myType to 1.
 */
package com.bradetia.ServiceBridge.client.screens;

public class FragmentCustomFormListJob extends FragmentCustomFormListX {

	public FragmentCustomFormListJob() {
		super();
		myType = 1;
	}

}
