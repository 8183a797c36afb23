/*
 * Customer-notes variant of the entity notes screen: it sets its own presenter and detail-bar
 * state, and remembers the selected toggle tab in a preference across pauses.
 */
package com.bradetia.ServiceBridge.client.screens;

import com.bradetia.IServiceBridge.GlobalController;
import com.bradetia.IServiceBridge.presenter.EntityNotesPresenter;
import com.bradetia.ServiceBridge.client.AppGlobal;

	public class FragmentJobCustomerNotes extends FragmentEntityNotes implements IAView.IActionButtonOwner {
        public void initializePresenter() {
            presenter=new EntityNotesPresenter(this, 1, AppGlobal.getInstance().GC);
        }

        public void onResume() {
            AppGlobal.getInstance().setDetailBarState(GlobalController.STATE_JOB_Cu_Notes);
            // Read before super.onResume so the base resume sees the remembered tab; 2 is used
            // when nothing is stored.
            this.currentToggle=GC.getPrfInteger("TOGGLE_TAB_REMEMBER_CUSTOMER_NOTES", 2);
            super.onResume();
        }

        public void onPause() {
            // Saved before super.onPause, while currentToggle still holds the tab the user left.
            GC.putPrfInteger("TOGGLE_TAB_REMEMBER_CUSTOMER_NOTES", this.currentToggle);
            super.onPause();
        }
        @Override
        public boolean canShowActionButtonDetail()
        {   return false;
        }
        @Override
        public boolean canShowActionButtonList()
        {   return false;
        }
        @Override
        public boolean onCancel()
        {   return false;
        }
    }
