/*
 * Contract for a list of equipment items for a job. The presenter loads and refreshes the list,
 * handles selection by id and requests for a new item. The view shows the list, the job title and
 * progress.
 */
package com.bradetia.IServiceBridge.iview;

import com.bradetia.IServiceBridge.data.entity.Job;

import java.util.Vector;

public interface IEquipmentItemsListView {
    public void initializePresenter();

    /**
     * The flag tells the view which kind of list it has been given.
     */
    public void setItemsList(Vector list, boolean isCurrentListEquipment);

    public void setJobTitle(Job title);

    public void showProgress();

    public void hideProgress();

    public interface IEquipmentItemsListPresenter {
        public void onItemSelected(long selectedId);

        public void onRefresh();

        public void onRestoreState();

        public void onSaveState();

        public void onNewItem();

        public void onRefreshData();

        public void refreshList();
    }
}
