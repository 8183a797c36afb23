/*
 * Declares the UI setup and reset calls a screen implements, plus an action-button owner contract.
 */
package com.bradetia.ServiceBridge.client.screens;

public interface IAView {
	public interface IActionButtonOwner {
    	public boolean onCancel();
		public boolean canShowActionButtonList();
		public boolean canShowActionButtonDetail();
	}
	public void initAndSetUI();
	public void resetUI();
}
