/*
 * Declares the time card screen for one period. The view shows the days, the period name, sync
 * percentage and the last refresh date, and gives the date range through getDateFrom and
 * getDateTo. The presenter refreshes, submits, resubmits, handles the signature file and opens a
 * day, an employee or the print preview.
 */
package com.bradetia.IServiceBridge.iview;

import java.util.Calendar;
import java.util.Vector;

public interface ITCView {

	void initializePresenter();
	
	void showProgress();
	void hideProgress();
	
	void showDownloadProgress();
	void hideDownloadProgress();
	
	void setTimeCardDaysList(Vector days, String periodName);
	void setSyncPercentage(int percentage);
	void setLastRefreshDate(Calendar refreshDate);
	void showSubmitProgress();
	void hideSubmitProgress();
	
	Calendar getDateFrom();
	Calendar getDateTo();
	void showReSubmit();
	void showSignatureNotSaved();
	void pleaseTakeSignature();
	void showTCSubmited();
	void onSignatureSavedToDB(String path);
	void closeSelf();

	interface ITCPresenter {
		void onRestoreState();
		void onSaveState();
		
		/**
		 * Takes two separate flags: one to pull from the server and one to force a sync, so a
		 * refresh can use local data only.
		 */
		void onRefresh(boolean pullFromServer, boolean forceSync);
		void onSubmitTC();
		void onResubmitConfirmed();
		void onSaveSignatureToDB();
		/**
		 * Takes the same savePhoto flag that onPhotoFileComplete takes in the photo contract.
		 */
		void onSignatureFileSaved(boolean savePhoto);
		void onOpenDay(Calendar day);
		void onEmployeeSelected(long employeeId);
		void onOpenPrintPreview();
	}
}
