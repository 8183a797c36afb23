/*
 * Contract for browsing and editing customers, their locations and their contacts. A single list
 * view switches between the three through a selectedMode value. The presenter has selected, edit,
 * new, cancel and save handlers for each of the three levels. Edit forms receive the customer,
 * location and contact together, whichever item type is being edited.
 */
package com.bradetia.IServiceBridge.iview;

import com.bradetia.IServiceBridge.data.entity.CeoContact;
import com.bradetia.IServiceBridge.data.entity.CeoCustomer;
import com.bradetia.IServiceBridge.data.entity.CeoLocation;

import java.util.Vector;

public interface IJobCustomerListView {
    public interface IJobCustomerListPresenter {
        public void onRestoreState();

        public void onSaveState();

        public void onRefresh();

        public void onFilter();

        public void onZipCodeFilter(String strFilter);

        public void onCustomerSelected(CeoCustomer ci);

        public void onEditCustomer(CeoCustomer ci, boolean isNew);

        public void onNewCustomer();

        public void onCancelCustomer();

        /**
         * Saving a customer also passes a location and a contact, while the location and contact
         * saves take only their own entity.
         */
        public void onSaveCustomer(CeoCustomer ci, CeoLocation location, CeoContact cc);

        public void onLocationSelected(CeoLocation lc);

        public void onEditLocation(CeoLocation lc, boolean isNew);

        public void onNewLocation();

        public void onCancelLocation();

        public void onSaveLocation(CeoLocation lc);

        public void onContactSelected(CeoContact cc);

        public void onEditContact(CeoContact cc, boolean isNew);

        public void onNewContact();

        public void onCancelContact();

        public void onSaveContact(CeoContact cc);

        /**
         * The selectedMode parameter shares its name with the one on setList, whose documentation
         * lists the mode values.
         */
        public void showLocationsOrContacts(long customerID, int selectedMode);
    }

    public void initializePresenter();

    public void closeSelf();

    /**
     * Display customer list information.
     * @param list the list.
     * @param selectedMode 0 = customer browser, 1 = location browser, 2 = contact browser.
     */
    public void setList(Vector list, int selectedMode);

    /**
     * Together with getFilter, this lets the presenter set the filter text and read it back.
     */
    public void setFilter(String filter);

    public String getFilter();

    public void showOffline(boolean check);

    public void showProgress();

    public void hideProgress();

    /**
     * Each selection list comes with the id of the entry to preselect.
     */
    public void setZoneList(Vector zoneList, long customerZoneID);

    public void setLocationsToSelect(Vector locationList, long customerLocID);

    /**
     * The second overload adds permission and add-mode flags to the same entity arguments.
     */
    public void showEditForm(int itemType, CeoCustomer ci, CeoLocation location, CeoContact cc);

    public void showEditForm(int itemType, CeoCustomer ci, CeoLocation location, CeoContact cc, boolean isPermitted, boolean isAdd);

    public void hideLocationInfoRetrieval();

    public void showLocationInfoRetrieval();

    public void showNotValidMessage(String message);

    public void enableDisableFields(boolean enable);
}
