/*
 * Declares the list of time card blocks for one date: the view shows the blocks with an editable
 * flag, paging arrows and sync progress, and the presenter moves to the previous or next day,
 * opens a block, creates one, deletes one and submits.
 */
package com.bradetia.IServiceBridge.iview;

import java.util.Calendar;
import java.util.Vector;

public interface ITCBlocksView {

	void initializePresenter();
	/**
	 * Passes editable with the list, so the list and its editable state are set together in one
	 * call.
	 */
	void setTimeBlocksList(Vector src, boolean editable);
	void showArrows(boolean leftEnabled, boolean rightEnabled);
	void setSyncPercentage(int percentage);
	void showProgress();
	void hideProgress();
	void showSubmitProgress();
	void hideSubmitProgress();
	void setCurrentDate(Calendar date, String dateFormatted);
	/**
	 * Takes the same block id tbid that onWantsDeleteBlock and onConfirmedBlockDelete take, which
	 * carries the delete through the confirmation.
	 */
	void confirmBlockDelete(long tbid);
	void showTCSubmited();

	interface ITCBlocksPresenter {
		void onRestoreState();
		void onSaveState();
		
		void onRefresh();
		void onSubmit();
		void onBlockSelected(long blockid);
		void onWantsDeleteBlock(long tbid);
		void onConfirmedBlockDelete(long tbid);
		void onNewBlock(long blockId);
		void onGotoNext();
		void onGotoPrev();
	}
}
