/*
 * Declares a log list screen: the view shows a Vector of logs and progress, and the presenter gets
 * refresh and clear actions.
 */
package com.bradetia.IServiceBridge.iview;

import java.util.Vector;

public interface ILogListView {

	void initializePresenter();
	void setLogList(Vector logs);
	void showProgress();
	void hideProgress();
	
	interface ILogListPresenter {
		void onRefresh();
		void onClear();
	}
}
