package com.bradetia.IServiceBridge.iview;

import java.util.Vector;

/**
 * setCustomFormSummary takes a raw Vector of CustomFormSummaryItem, which is not checked at
 * compile time.
 */
public interface ICustomFormSummaryView {
    public void initializePresenter();

    public void closeSelf();

    public void hideProgress();

    /**
     * Show progress indicator.
     */
    public void showProgress();

    /**
     * Set custom form summary
     * @param summary Vector of CustomFormSummaryItem.
     */
    public void setCustomFormSummary(Vector summary);

    public interface ICustomFormSummaryPresenter {
        public void onRefresh();

        public void onRestoreState();

        public void onSaveState();
    }
}
