/*
 * Runs the product, service and kit picker for the selected job. The constructor calls
 * onRestoreState, which checks the session, loads the job id and both type settings from
 * preferences and clears GC's previous selections. onRefresh restores the saved filter and calls
 * onFilter, which checks the input and queues a database search. That search, on the DB thread,
 * finds items priced by the job's zone pricing and price level, copies the job's three tax rates
 * onto them and posts the list back to the view on the main thread. The selection handlers store
 * the chosen item on GC and switch to the insert state, and onSaveState writes the filter and
 * types back to preferences.
 */
package com.bradetia.IServiceBridge.presenter;

import com.bradetia.IServiceBridge.GlobalController;
import com.bradetia.IServiceBridge.data.entity.Job;
import com.bradetia.IServiceBridge.data.entity.Kit;
import com.bradetia.IServiceBridge.data.entity.Product;
import com.bradetia.IServiceBridge.data.entity.Service;
import com.bradetia.IServiceBridge.data.object.EnumSB;
import com.bradetia.IServiceBridge.data.object.KitsDBParam;
import com.bradetia.IServiceBridge.data.object.ProductsDBParam;
import com.bradetia.IServiceBridge.data.object.ServicesDBParam;
import com.bradetia.IServiceBridge.iview.IJobPSListView;
import com.bradetia.IServiceBridge.utils.StringUtilis;
import com.bradetia.SysLog;

import java.util.Vector;

public class JobPSListPresenter implements IJobPSListView.IJobPSListPresenter {

    /**
     * Replaced by each search on the DB thread and read by the runnable posted to the main thread;
     * it may still hold the previous results when no branch below assigns it.
     */
    Vector list;
    /**
     * Stays -1 until onRestoreState reads the selected job; onFilter treats only 0 as a missing
     * job, so -1 does not close the view.
     */
    long  jobID = -1;
    /**
     * 1 means exact-code mode, which tries products, services and kits in turn; 0 filters by text;
     * any other value matches product serials with setSerial but still filters services and kits
     * by text.
     */
    int itemSelectType;
    /**
     * In modes other than 1 this chooses which single kind is queried; in mode 1 it is overwritten
     * by the kind of item found.
     */
    int itemType;
    /**
     * Last query text sent to the database, used to skip repeated searches; the starting value
     * only has to differ from typed text, and clearing it to "" after a selection or save lets the
     * same text search again.
     */
    private String filterBefore = "_!@#$!@!@$!";
    /**
     * Checked after a leading zero is dropped, so "0012" becomes "012" (length 3) and is searched,
     * while "001" becomes "01" and is not.
     */
    static final int MIN_QUERY_LENGTH = 3;
    /**
     * Set when onRestoreState finds no valid session and starts a relogin; while true, onFilter
     * does nothing.
     */
    boolean reloginOn = false;

    private IJobPSListView view;
    GlobalController GC;

    public JobPSListPresenter(IJobPSListView view, GlobalController GC) {
        this.view = view;
        this.GC = GC;
		this.onRestoreState();
    }

    public void onRefresh() {
        // closePSList is cleared, and the view closed, only in onRestoreState; until then
        // refreshes do nothing.
        if (GC.closePSList) {
            SysLog.print("JobPSListPresenter.onRefresh GC.closePSList=true. Just return.");
            return;
        }

        String strFilter = GC.getPrfString("VS_JOB_PS_LIST_FILTER", "");
        view.setFilter(strFilter);
        view.setItemType(itemType, itemSelectType);
        // In mode 1 the saved filter is passed in as the code; in other modes onFilter ignores its
        // argument and reads the filter just put into the view.
        if (itemSelectType != 1) {
            onFilter();
        } else {
            onFilter(GC.getPrfString("VS_JOB_PS_LIST_FILTER", ""));
        }
    }


    public void onFilter() {
        onFilter("");
    }

    public void onFilter(String serial) {

        if (reloginOn) {
            return;
        }

        // jobID is 0 only when GC reported no selected job; the picker then closes itself instead
        // of searching.
        if (jobID == 0) {
            view.closeSelf();
            SysLog.print("JobPSListPresenter: jobID==0. Job not specified!");
            return;
        }

        // Text modes clear the old list and hide progress before validating the new input; mode 1
        // keeps the current list on screen.
        if (itemSelectType != 1) {
            view.setList(null, "");
            view.hideProgress();
        } else {
            // Drop one leading zero when the code begins with "00"
            if (itemSelectType == 1)
                if (serial.startsWith("00"))
                    serial = serial.substring(1);
        }

        // Non-serial searches take the filter text from the view
        if (itemSelectType != 1) {
            serial = view.getFilter();
        }

        // Empty or too-short input returns before progress is shown, so no DB work is queued.
        if (StringUtilis.strIsEmpty(serial)) {
            return;
        }
        if (serial.length() < MIN_QUERY_LENGTH) {
            return;
        }
        if (GC.closePSList) {
            SysLog.print("JobPSListPresenter.onFilter GC.closePSList=true. Just return.");
            return;
        }
        // Repeat suppression applies only to text modes, so scanning the same code twice in mode 1
        // queries again; filterBefore is still updated in every mode.
        if (itemSelectType != 1) {
            if (StringUtilis.strEqual(serial, filterBefore)) {
                SysLog.print("JobPSListPresenter.onFilter the same filter. ignore");
                return;
            }
        }
        filterBefore = serial;

        view.showProgress();
        // Final copy so the anonymous runnables can use the value checked above.
        final String filterFragment = serial;
        GC.getAppController().postDBRunnable(new Runnable() {
            @Override
            public void run() {
                // The job is looked up on the DB thread; if it is not found, -1 is passed as both
                // price IDs and tax rates are not copied.
                Job curJob = GC.findJob(jobID);
                long curZonePricingID = -1;
                long curPriceLevelID = -1;
                
                if (curJob!=null) {
                	curZonePricingID = curJob.getZonePricingID();
                	curPriceLevelID = curJob.getPriceLevelID();
                }

                // Exact-code search: products first, then services, then kits; the first non-empty
                // result wins and sets itemType.
                if (itemSelectType == 1) {

                    /*
                     * try exact search to products.
                     */
                    ProductsDBParam loader = new ProductsDBParam();
                    loader.setExactSerial(filterFragment);
                    list = GC.getDBHelper().getProductsFromDB(loader, false, curZonePricingID, curPriceLevelID);
                    if (list.isEmpty()) {
                        SysLog.print("Exact product serial not found");

    					/*
                         * try exact search to service.
						 */
                        ServicesDBParam loaderS = new ServicesDBParam();
                        loaderS.setExactSerial(filterFragment);
                        list = GC.getDBHelper().getServicesFromDB(loaderS, false, curZonePricingID, curPriceLevelID);
                        if (list.isEmpty()) {
                            SysLog.print("Exact service serial not found");

    					/*
                             * try exact search to kits.
						 */
                            KitsDBParam loaderK = new KitsDBParam();
                            loaderK.setExactSerial(filterFragment);
                            list = GC.getDBHelper().getKitsFromDB(loaderK, false, curZonePricingID, curPriceLevelID, " OnFilter:" + filterFragment);
                            if (list.size() > 0) {
                                itemType = EnumSB.JobItemType.ItemKit;
                            }
                        } else {
                            itemType = EnumSB.JobItemType.ItemServ;
                        }

                        if (list.isEmpty()) {
                            SysLog.print("Exact service serial not found");
                        }
                    } else {
                        itemType = EnumSB.JobItemType.ItemProd;
                    }

                    // Only if no exact match was found, one combined list is built from products,
                    // then services, then kits, each matched by the filter text.
                    if (list.isEmpty()) {
                        /*
                         *  no item found with the exact input. use the common filter to find products, services and kits
                         */
                        ProductsDBParam loaderP = new ProductsDBParam();
                        loaderP.setOrderBy(Product.col_itemName.name);
                        loaderP.setFilter(filterFragment);
                        loaderP.setOrderBy(Product.col_serialNumber.name);
                        list = GC.getDBHelper().getProductsFromDB(loaderP, true, curZonePricingID, curPriceLevelID);

                        ServicesDBParam loaderSV = new ServicesDBParam();
                        loaderSV.setOrderBy(Service.col_itemName.name);
                        loaderSV.setFilter(filterFragment);
                        loaderSV.setOrderBy(Service.col_serialNumber.name);
                        list.addAll(GC.getDBHelper().getServicesFromDB(loaderSV, true, curZonePricingID, curPriceLevelID));

                        KitsDBParam loaderKT = new KitsDBParam();
                        loaderKT.setOrderBy(Kit.col_KitName.name);
                        loaderKT.setFilter(filterFragment);
                        loaderKT.setOrderBy(Kit.col_KitNumber.name);
                        list.addAll(GC.getDBHelper().getKitsFromDB(loaderKT, true, curZonePricingID, curPriceLevelID, " OnFilter:" + filterFragment));
                    }

                    // itemType ends as the kind of the last element, so a list of [Product, Kit]
                    // leaves ItemKit; products and services in the list get the job's three tax
                    // rates, and kits are left as they are.
                    for (Object obj : list) {
                        if (obj instanceof Product) {
                            itemType = EnumSB.JobItemType.ItemProd;
                            Product product = ((Product) obj);
                            if (curJob != null) {
                                product._taxRate1 = curJob.getTaxRate1();
                                product._taxRate2 = curJob.getTaxRate2();
                                product._taxRate3 = curJob.getTaxRate3();
                            }
                        }
                        if (obj instanceof Service) {
                            itemType = EnumSB.JobItemType.ItemServ;
                            Service service = ((Service) obj);
                            if (curJob != null) {
                                service._taxRate1 = curJob.getTaxRate1();
                                service._taxRate2 = curJob.getTaxRate2();
                                service._taxRate3 = curJob.getTaxRate3();
                            }
                        }
                        if (obj instanceof Kit) {
                            itemType = EnumSB.JobItemType.ItemKit;
                        }
                    }
                } else {
                    // Only the branch equal to the stored itemType runs; if itemType matches none
                    // of the three kinds, list keeps its previous contents.
                    if (itemType == EnumSB.JobItemType.ItemProd) {
                        ProductsDBParam loader = new ProductsDBParam();
                        loader.setOrderBy(Product.col_itemName.name);
                        if (itemSelectType == 0) {
                            loader.setFilter(filterFragment);
                        } else {
                            loader.setSerial(filterFragment);
                        }
                        list = GC.getDBHelper().getProductsFromDB(loader, true, curZonePricingID, curPriceLevelID);
                        if ( curJob != null) {
                            // A failure while casting or copying is logged and stops the loop, so
                            // items from that point on keep the rates the database loaded.
                            try {
                                for (int j = 0; j < list.size(); j++){
                                    Product product =
                                            (Product) list.elementAt(j);
                                    product._taxRate1 =
                                            curJob.getTaxRate1();
                                    product._taxRate2 =
                                            curJob.getTaxRate2();
                                    product._taxRate3 =
                                            curJob.getTaxRate3();
                                }
                            } catch (Exception err){
                                SysLog.print("JobPSListPresenter."+
                                        " fill taxRates. products." +
                                        " Error: "+err.getMessage());
                            }
                        }
                    }

                    // Services are always matched by filter text here, whatever the select mode.
                    if (itemType == EnumSB.JobItemType.ItemServ) {
                        ServicesDBParam loader = new ServicesDBParam();
                        loader.setOrderBy(Service.col_itemName.name);
                        loader.setFilter(filterFragment);
                        list = GC.getDBHelper().getServicesFromDB(loader, true, curZonePricingID, curPriceLevelID);
                        if ( curJob != null) {
                            try {
                                for (int j = 0; j < list.size(); j++){
                                    Service service =
                                            (Service) list.elementAt(j);
                                    service._taxRate1 =
                                            curJob.getTaxRate1();
                                    service._taxRate2 =
                                            curJob.getTaxRate2();
                                    service._taxRate3 =
                                            curJob.getTaxRate3();
                                }
                            } catch (Exception err){
                                SysLog.print("JobPSListPresenter."+
                                        " fill taxRates. services." +
                                        " Error: "+err.getMessage());
                            }
                        }
                    }

                    // Kits are not priced items here; the job's rates are copied onto each kit's
                    // own products and services instead.
                    if (itemType == EnumSB.JobItemType.ItemKit) {
                        KitsDBParam loader = new KitsDBParam();
                        loader.setOrderBy(Kit.col_KitName.name);
                        loader.setFilter(filterFragment);
                        list = GC.getDBHelper().getKitsFromDB(loader, true, curZonePricingID, curPriceLevelID, " OnFilter:" + filterFragment);
                        if ( curJob != null) {
                            try {
                                for (int i = 0; i < list.size(); i++){
                                    Kit kit = (Kit) list.elementAt(
                                            i);
                                    // Separate try blocks, so a failure in a kit's product list is
                                    // logged and its services are still updated.
                                    try {
                                        for (int j = 0; j < kit
                                                .KitProducts.size(); j++){
                                            Product product =
                                                    kit.KitProducts
                                                            .elementAt(j);
                                            product._taxRate1 = curJob
                                                    .getTaxRate1();
                                            product._taxRate2 = curJob
                                                    .getTaxRate2();
                                            product._taxRate3 = curJob
                                                    .getTaxRate3();
                                        }
                                    } catch (Exception err){
                                        SysLog.print("JobPSListPresenter."+
                                                " fill taxRates. kit "
                                                +"products. "+"Error: "
                                                +err.getMessage());
                                    }
                                    try {
                                        for (int j = 0; j < kit
                                                .KitServices.size(); j++){
                                            Service service =
                                                    kit.KitServices
                                                            .elementAt(j);
                                            service._taxRate1 = curJob
                                                    .getTaxRate1();
                                            service._taxRate2 = curJob
                                                    .getTaxRate2();
                                            service._taxRate3 = curJob
                                                    .getTaxRate3();
                                        }
                                    } catch (Exception err){
                                        SysLog.print("JobPSListPresenter."+
                                                " fill taxRates. kit "
                                                +"services. "+"Error: "
                                                +err.getMessage());
                                    }
                                }
                            } catch (Exception err){
                                SysLog.print("JobPSListPresenter."+
                                        " fill taxRates. kits. Error: "
                                        +err.getMessage());
                            }
                        }
                    }
                }

                // View updates are posted back to the main thread; a null list is shown as
                // offline, while an empty one is shown as an ordinary empty result.
                GC.getAppController().postMainRunnable(new Runnable() {
                    @Override
                    public void run() {
                        view.hideProgress();
                        view.setList(list, filterFragment);
                        view.showOffline(list==null);
                    }
                });

            }
        });
    }

    /**
     * The three selection handlers do the same preference writes and state change and differ only
     * in the GC field and itemType they set; null input does nothing, and filterBefore is cleared
     * so that returning to the list searches again.
     */
    public void onProductSelected(final Product selectedPS_Product) {
        if (selectedPS_Product == null) {
            return;
        }

        itemType = EnumSB.JobItemType.ItemProd;
        GC.selectedPS_Product = selectedPS_Product;
        GC.putPrfLong("VS_JOB_SELECTED_JOBLINEID", -1);
        GC.putPrfBoolean("VS_JOB_PS_NEW_RECORD", true);
        GC.showState(GlobalController.STATE_JOB_INSERT_PSK);
        filterBefore = "";
    }

    public void onServiceSelected(final Service selectedPS_Service) {
        if (selectedPS_Service == null) {
            return;
        }

        itemType = EnumSB.JobItemType.ItemServ;
        GC.selectedPS_Service = selectedPS_Service;
        GC.putPrfLong("VS_JOB_SELECTED_JOBLINEID", -1);
        GC.putPrfBoolean("VS_JOB_PS_NEW_RECORD", true);
        GC.showState(GlobalController.STATE_JOB_INSERT_PSK);
        filterBefore = "";
    }

    public void onKitSelected(final Kit selectedPS_Kit) {
        if (selectedPS_Kit == null) {
            return;
        }

        itemType = EnumSB.JobItemType.ItemKit;
        GC.selectedPS_Kit = selectedPS_Kit;
        GC.putPrfLong("VS_JOB_SELECTED_JOBLINEID", -1);
        GC.putPrfBoolean("VS_JOB_PS_NEW_RECORD", true);
        GC.showState(GlobalController.STATE_JOB_INSERT_PSK);
        filterBefore = "";
    }

    /**
     * Also runs from the constructor, before jobID and the types are known; a failed session check
     * starts a relogin and leaves reloginOn set, which keeps onFilter idle until a later call
     * succeeds.
     */
    public void onRestoreState() {
        reloginOn = false;
        if (!GC.checkSession()) {
            GC.relogin(-1, false);
            reloginOn = true;
            return;
        }

        jobID = GC.getSelectedJobId();
        itemType = GC.getPrfInteger("VS_JOB_PS_TYPE_INT", EnumSB.JobItemType.ItemProd);
        itemSelectType = GC.getPrfInteger("VS_JOB_PS_SELECT_TYPE_INT", 0);

        // Earlier picks are cleared so the insert screen sees only what is chosen from this list.
        GC.selectedPS_Product = null;
        GC.selectedPS_Service = null;
        GC.selectedPS_Kit = null;

        // A pending close request is used once here: the flag is cleared and the view closes
        // itself.
        if (GC.closePSList) {
            GC.closePSList = false;
            view.closeSelf();
        }
    }

    /**
     * Writes the same preference keys that onRestoreState and onRefresh read back, and records
     * this picker as the last state.
     */
    public void onSaveState() {
        GC.putPrfString("VS_JOB_PS_LIST_FILTER", view.getFilter());
        GC.putPrfInteger("VS_JOB_PS_TYPE_INT", itemType);
        GC.putPrfInteger("VS_JOB_PS_SELECT_TYPE_INT", itemSelectType);

        GC.saveLastState(GlobalController.STATE_JOB_SELECT_PS);
        filterBefore = "";
    }

}
