/*
 * Lets an item supply the text label that is shown for it.
 */
package com.bradetia.IServiceBridge.data;

public interface ISelectItem {
	public String getDisplayLabel();
}
