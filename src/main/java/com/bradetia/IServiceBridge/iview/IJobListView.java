package com.bradetia.IServiceBridge.iview;

import java.util.Calendar;
import java.util.Vector;

public interface IJobListView {
    public void initializePresenter();

    /**
     * AllowToAddNewJob and OnNewJob start with a capital letter; implementations must match the
     * case exactly.
     */
    public void AllowToAddNewJob(boolean flag);

    /**
     * Set information descriptor of a label.
     * @param currentDate the current date.
     */
    public void setCurrentDate(Calendar currentDate);

    /**
     * Set and update the filter row.
     * @param filter a title to be display as a filter.
     */
    public void setFilterTitle(int filter);

    /**
     * Refresh the list of items with a new disposition of rows.
     * @param items the list of jobs information.
     * @param allowToAddNewJob true to add a new job row.
     */
    public void setJobList(Vector items, boolean allowToAddNewJob);

    /**
     * Show/hide not necessary bars.
     * @param showForm true to show the form bar.
     * @param showRefresh true to show the refresh bar.
     * @param showAdd true to show the add bar.
     * @param showFilter true to show the filter bar.
     */
    public void showBars(boolean showForm, boolean showRefresh, boolean showAdd, boolean showFilter);

    /**
     * make jobs button visible
     */
    public void showJobsFilter();

    public void callControlJobViews();

    public void showProgress();

    public void hideProgress();

    public void OnNewJob();

    /**
     * The view's onJobSelected takes only jobId, while the presenter's version also takes
     * isHistoryPage.
     */
    public void onJobSelected(long jobId);

    public void onShowEstimatesListFilter();

    public interface IJobListPresenter {
        public void onRefresh(boolean isManualRefresh);

        public void onRestoreState();

        public void onSaveState();

        public void onNewJob();

        public void onShowSupervisorSettings();

        public void refreshList();

        public void onGotoPrev();

        public void onGotoNext();

        public void onShowJobListFilter();

        /**
         * rbFirstPage chooses between starting paging over and fetching the following page.
         */
        public void getNextJobHistoryPage(boolean rbFirstPage);

        public void onJobSelected(long jobId, boolean isHistoryPage);

        public void deleteJob(long jobId);
    }
}
