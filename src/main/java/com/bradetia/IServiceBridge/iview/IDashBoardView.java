package com.bradetia.IServiceBridge.iview;

import java.util.Calendar;
import java.util.Vector;

/**
 * Dashboard contract. setJobTaskList takes six warning flags in three pairs (credit, supply spend,
 * custom fields), each a warning followed by its stop variant, with bAllowOffline last. All of
 * them are boolean, so swapping two arguments compiles silently.
 */
public interface IDashBoardView {
    void initializePresenter();

    /**
     * Close self.
     */
    void closeSelf();

    /**
     * Set information descriptor of a label.
     * @param lastRefresh the last refresh information.
     */
    void setLastRefreshDate(Calendar lastRefresh);

    /**
     * Set recent Job task list
     * @param jobTaskList a list
     * @param customerCreditLimitWarning receive if equal 1
     * @param stopCreditLimitWarning receive if equal 2
     * @param supplySpendLimitWarning receive if equal 1
     * @param stopSupplySpendLimitWarning receive if equal 2
     * @param customFieldsLimitWarning receive if equal 1
     * @param stopCustomFieldsLimitWarning receive if equal 2
     */
    void setJobTaskList(Vector jobTaskList, boolean customerCreditLimitWarning, boolean stopCreditLimitWarning,
                        boolean supplySpendLimitWarning, boolean stopSupplySpendLimitWarning,
                        boolean customFieldsLimitWarning, boolean stopCustomFieldsLimitWarning,
                        boolean bAllowOffline);

    /**
     * Refresh a list.
     */
    void refreshList();

    /**
     * Set and update the current screen date in the GUI
     * @param current the current system date
     */
    void setCurrentDate(Calendar current);

    /**
     * Hide progress indicator.
     */
    void hideProgress();

    void showProgress();
    void showNewerVersionAvailable();
    /**
     * Takes a flag rather than separate show and hide calls, so the same call both shows and hides
     * the message.
     */
    void showNoItemsMessage(boolean show);

    /**
     * Presenter logic interface.
     */
    interface IDashboardPresenter {
        /**
         * Name to implement the logic for refreshing a list.
         */
        void onRefresh(boolean bForceRefresh);

        /**
         * Name to implement the logic for when user click on a row
         * @param pos the position of the clicked row.
         */
        void onGotoJob(int pos);

        /**
         * Name to implement the logic for restoring a view.
         */
        void onRestoreState();

        /**
         * Name to implement the logic for saving the instance state of a view.
         */
        void onSaveState();

        void onLogout();

        /// This event will happen when user click the time card button
        void onGotoTC();

        /// This event will happen when user click the custom field button
        void onGotoCF();

        void onShowSettings();
    }
}
