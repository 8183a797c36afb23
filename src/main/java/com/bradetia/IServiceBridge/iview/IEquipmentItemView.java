/*
 * Contract between an equipment item screen and its presenter. The view shows the item, the job
 * title, a custom field list, loading and saving progress, and messages for missing warranty,
 * removal or equipment data. The presenter handles save, discard, refresh and saving or restoring
 * state.
 */
package com.bradetia.IServiceBridge.iview;

import com.bradetia.IServiceBridge.data.entity.EquipmentItem;
import com.bradetia.IServiceBridge.data.entity.Job;

import java.util.Vector;

public interface IEquipmentItemView {
    public void initializePresenter();

    /**
     * Close self
     */
    public void closeSelf();
    /**
     * Show the message over the mobile component.
     */
    public void showMessage(String message);

    /**
     * Each missing-data case has its own call with no arguments, so the message text is chosen by
     * the view.
     */
    public void showNoWarrantyDates();

    public void showWarrantyEndLess();

    public void showNoRemovalDate();

    public void showNoEquipment();

    /**
     * Display the equipment item.
     * @param item the equipment
     */
    public void setEquipmentItem(EquipmentItem item, boolean visible);

    public void setJobTitle(Job job);

    public void showProgress();

    public void hideProgress();

    /**
     * Save progress has its own show and hide pair, apart from the load progress calls.
     */
    public void showSSaveProgress();

    public void hideSSaveProgress();

    public void notifySaved();

    public void setCFList(Vector value);

    public interface IEquipmentItemPresenter {
        public void onSave();

        public void onSaveNot();

        public void onRestoreState();

        public void onRefresh();

        public void onSaveState();
    }
}
