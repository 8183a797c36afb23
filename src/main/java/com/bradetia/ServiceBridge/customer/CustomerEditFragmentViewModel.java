/*
 * Loads one customer record by id for the edit screen through the global controller's database
 * service.
 */
package com.bradetia.ServiceBridge.customer;

import android.arch.lifecycle.ViewModel;

import com.bradetia.IServiceBridge.GlobalController;
import com.bradetia.IServiceBridge.data.entity.CeoCustomer;

public class CustomerEditFragmentViewModel extends ViewModel {
    public CustomerEditFragmentViewModel() {

    }

    /**
     * Any exception during the lookup gives null instead of propagating, so callers must handle a
     * null customer.
     */
    public CeoCustomer getCustomer(GlobalController globalController, long customerId){
        CeoCustomer customer = null;
        try {
            customer = globalController.getDBHelper().dbService()
                    .getEntityDB(CeoCustomer.getSelectSqlByEntityId(customerId), CeoCustomer.class);
        } catch (Exception e) {
            // ignore
        }
        return customer;
    }
}
