/*
 * Contract for picking a product, service or kit from a filtered list. The view receives the item
 * and configuration type, the list with its current filter, and the offline state. The presenter
 * receives the selected entity and filter requests.
 */
package com.bradetia.IServiceBridge.iview;

import com.bradetia.IServiceBridge.data.entity.Kit;
import com.bradetia.IServiceBridge.data.entity.Product;
import com.bradetia.IServiceBridge.data.entity.Service;

import java.util.Vector;

public interface IJobPSListView {
    public interface IJobPSListPresenter {
        public void onProductSelected(Product selectedProduct);

        public void onServiceSelected(Service selectedService);

        public void onKitSelected(Kit selectedKit);

        public void onRefresh();

        public void onFilter();

        public void onRestoreState();

        public void onSaveState();

        /**
         * Takes the filter text directly, unlike the overload with no arguments.
         */
        public void onFilter(String stringToSet);
    }

    public void initializePresenter();

    void setItemType(int itemType, int configType);

    public void showProgress();

    public void hideProgress();

    public void closeSelf();

    public void setList(Vector listOfPS, String filter);

    public void setFilter(String filter);

    public String getFilter();

    public void showOffline(boolean offlineStatus);
}
