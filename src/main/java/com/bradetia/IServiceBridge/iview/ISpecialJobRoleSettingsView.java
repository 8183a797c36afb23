/*
 * Declares a settings screen for a special job role. initializePresenter takes an int type, the
 * view is filled with settings from GlobalController.PrefNames and a team list, and the presenter
 * saves the edited values.
 */
package com.bradetia.IServiceBridge.iview;

import com.bradetia.IServiceBridge.GlobalController;

import java.util.Calendar;
import java.util.Vector;

public interface ISpecialJobRoleSettingsView {

	void initializePresenter(int type);
	void showProgress();
	void hideProgress();
	void setSettings(GlobalController.PrefNames.SpecialJobFilterRoleSettings settings);
	void setTeamList(Vector teams);
	
	void closeSelf();
	
	interface ISpecialJobRolePresenter {
		void onRestoreState();
		
		void onRefresh();
		/**
		 * Dates arrive as Calendar, while the start time and the send-notification choice arrive
		 * as Strings, and the team is given by its long id.
		 */
		void onSave(Calendar dateFrom, Calendar dateTo, String startTime, long teamId, String sendNotification, String description);
		void onSaveState();
	}
}
