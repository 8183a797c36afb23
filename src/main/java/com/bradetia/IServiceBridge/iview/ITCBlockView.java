/*
 * Declares the contract for editing one time card block. The presenter reads the in and out times,
 * description, subtype and time code through the getters, reports bad input with showInOutBad,
 * showBadRole or showBadTimeCode, and on success calls notifySaved.
 */
package com.bradetia.IServiceBridge.iview;

import com.bradetia.IServiceBridge.data.entity.TimeCardBlock;

import java.util.Calendar;

public interface ITCBlockView {

	void initializePresenter();
	
	void showProgress();
	void hideProgress();
	
	void showSSaveProgress();
	void hideSSaveProgress();

	Calendar getDateTimeIn();
	Calendar getDateTimeOut();
	String getDescription();
	long getSubTypeId();
	long getTimeCodeId();
	void showInOutBad();

	void showBadRole();

	void showBadTimeCode();

	void notifySaved();

	void closeSelf();

	/**
	 * Two flags let the in/out times and the subtype be locked separately.
	 */
	void setPropsEditable(boolean enabledInOut, boolean enabledSunType);

	void setTimeCardBlock(TimeCardBlock block);
	
	interface ITCBlockPresenter {
		void onRestoreState();
		void onSaveState();
		
		void onRefresh();

		void onSubmit();
	}
}
