/*
 * Shows notes for a job location by reusing the entity-notes screen with a presenter built with
 * the value 2, while the action-button list and detail are both hidden and onCancel returns false;
 * the selected toggle tab is restored from preferences on resume and written back on pause under
 * the same key.
 */
package com.bradetia.ServiceBridge.client.screens;

import com.bradetia.IServiceBridge.GlobalController;
import com.bradetia.IServiceBridge.presenter.EntityNotesPresenter;
import com.bradetia.ServiceBridge.client.AppGlobal;

public class FragmentJobLocationNotes extends FragmentEntityNotes implements IAView.IActionButtonOwner {

	@Override
	public void initializePresenter() {
		presenter = new EntityNotesPresenter(this, 2,
				AppGlobal.getInstance().GC);
	}

	@Override
	public boolean onCancel() {
		return false;
	}
	
	@Override
	public boolean canShowActionButtonList() {
		return false;
	}

	@Override
	public boolean canShowActionButtonDetail() {
		return false;
	}
	
	@Override
	public void onResume() {
		AppGlobal.getInstance().setDetailBarState(GlobalController.STATE_JOB_Loc_Notes);
		// The remembered toggle (2 when nothing was saved) is read before super.onResume() runs,
		// so the value is already in place for the base resume logic.
		currentToggle = GC.getPrfInteger(
				"TOGGLE_TAB_REMEMBER_LOCATION_NOTES", 2);
		super.onResume();
	}

	@Override
	public void onPause() {
		// Saved before super.onPause(), mirroring onResume, so the next visit restores the same
		// tab.
		GC.putPrfInteger("TOGGLE_TAB_REMEMBER_LOCATION_NOTES",
				currentToggle);
		super.onPause();
	}
}
