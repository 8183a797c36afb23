/*
 * Contract for editing one product, service or kit line on a job. The view shows the item, its
 * custom fields and knowledge-base items. It also exposes getters that the presenter reads back
 * for quantity, price, description, tax code and equipment details, with a message call for a
 * missing quantity, price or tax code.
 */
package com.bradetia.IServiceBridge.iview;

import com.bradetia.IServiceBridge.data.entity.JobLine;
import com.bradetia.IServiceBridge.data.entity.Kit;
import com.bradetia.IServiceBridge.data.entity.Product;
import com.bradetia.IServiceBridge.data.entity.Service;

import java.util.Vector;

public interface IJobPSView {
    public interface IJobPSPresenter {
        public void onAddEquipment();

        public void onRefresh();

        public void onRestoreState();

        public void onSaveState();

        public void onSubmit();
    }

    public void initializePresenter();

    public void closeSelf();

    void setItemType(int type, boolean prices);

    public void setKBItems(Vector kbItems);

    public void setJobLineCF(JobLine lineItem);

    public void setCFList(Vector cFList);

    public long getOSEquipmentId();

    public String getOSEquipmentManufacturer();

    public String getOSEquipmentModelNumber();

    public String getOSEquipmentSerialNumber();

    public void setKit(Kit kit);

    public void setProduct(Product product);

    public void setService(Service service);

    public void showNoQuantityMessage();

    /**
     * Quantity and price come back as boxed Double, so a caller must handle null before unboxing.
     */
    public Double getQuantity();

    public void showNoPriceMessage();

    public Double getPrice();

    public String getDescription();

    public long getTaxCodeId();

    public void showTaxMustBeSelected();

    public void showProgress();

    public void hideProgress();

    public void notifySaved();

    /**
     * Four independent flags set quantity and tax editability and price visibility in a single
     * call.
     */
    void setPriceQuantityEditable(boolean kitEmpty, boolean taxEditable, boolean quantityEditable, boolean priceVisible);

    /**
     * Save progress has its own pair, apart from showProgress and hideProgress.
     */
    void showPSSaveProgress();

    void hidePSSaveProgress();

    void showKitCannotBeAdded();
}
