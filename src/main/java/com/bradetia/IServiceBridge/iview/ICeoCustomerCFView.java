package com.bradetia.IServiceBridge.iview;

import com.bradetia.IServiceBridge.data.entity.CeoCustomerCustomFields;
import com.bradetia.IServiceBridge.data.entity.Job;

import java.util.Vector;

/**
 * View contract whose setCustomerCFItem displays a CeoCustomerCustomFields item with its Job.
 * setCFList takes a raw Vector, so its element type is not checked at compile time.
 */
public interface ICeoCustomerCFView {
    /**
     * Call the presenter initialize the Presenter.
     */
    public void initializePresenter();

    /**
     * Hide progress indicator.
      */
    public void hideProgress();

    /**
     * Set the descriptive information of the target entity.
     * @param Item the data descriptor of an entity.
     * @param jobTitle the descriptive job title.
     */
    public void setCustomerCFItem(CeoCustomerCustomFields Item, Job jobTitle, boolean isEditable);

    /**
     * Name the view close itself.
     */
    public void closeSelf();

    /**
     * Set the list of data to the view
     * @param cFList the list of custom fields.
     */
    void setCFList(Vector cFList);

    /**
     * Show progress indicator.
     */
    public void showProgress();

    /**
     * onSaveState and onRestoreState form a pair; whatever one saves, the other must restore.
     */
    public interface ICeoCustomerCFPresenter {
        /**
         * Name to implement the logic for refreshing a list.
         */
        public void onRefresh();

        /**
         * Name to implement the logic for restoring a view.
         */
        public void onRestoreState();

        /**
         * Name to implement the logic for saving the instance state of a view.
         */
        public void onSaveState();
    }
}
