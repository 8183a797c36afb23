package com.bradetia.IServiceBridge.iview;

import com.bradetia.IServiceBridge.data.entity.Job;

/**
 * Job frequency editor. The whole job arrives through setJobData, and changes leave through the
 * presenter's onSubmit or onSaveNot.
 */
public interface IJobFrequencyView {
    public void initializePresenter();

    /**
     * Display job data
     * @param job descriptor of an entity.
     */
    public void setJobData(Job job);

    public void showProgress();

    public void hideProgress();

    public void closeSelf();

    public void showSaveProgress();

    public void notifySaved();

    public interface IJobFrequencyPresenter {
        /**
         * Name to implement the logic for refreshing a list.
         */
        public void onRefresh();

        public void onSubmit();

        /**
         * Name to implement the logic for restoring a view.
         */
        public void onRestoreState();

        /**
         * Name to implement the logic for saving the instance state of a view.
         */
        public void onSaveState();

        /**
         * Name to implement the logic for entity
         */
        public void onSaveNot();
    }
}
