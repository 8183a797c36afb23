/*
 * Declares a list screen of upl entries: the view shows a Vector of entries and progress, and the
 * presenter gets refresh and clear actions.
 */
package com.bradetia.IServiceBridge.iview;

import java.util.Vector;

public interface IUplListView {

	
	void initializePresenter();
	void setUplList(Vector uplList);
	void showProgress();
	void hideProgress();

	interface IUplListPresenter {
		void onRefresh();
		void onClear();
	}
}
