/*
 * Runs the job detail screen on top of JobPresenter's job loading. It opens the product, service,
 * kit, scan and payment screens by writing preferences and then switching GlobalController state.
 * Deletes, price-level changes and the product/service refresh run on the DB or web-service queue,
 * then post back to the main thread to hide progress and reload. gotoJob works out which totals,
 * payment controls and prices are visible and fills each line's displayPrice before handing the
 * job to the view. A change of tax calculation type rewrites the prices or tax codes of product
 * and service lines.
 */
package com.bradetia.IServiceBridge.presenter;

import com.bradetia.DebugVars;
import com.bradetia.IServiceBridge.GlobalController;
import com.bradetia.IServiceBridge.data.entity.JobLine;
import com.bradetia.IServiceBridge.data.entity.Kit;
import com.bradetia.IServiceBridge.data.entity.KitInstance;
import com.bradetia.IServiceBridge.data.entity.Product;
import com.bradetia.IServiceBridge.data.entity.Service;
import com.bradetia.IServiceBridge.data.object.EnumSB;
import com.bradetia.IServiceBridge.iview.IJobDetailView;
import com.bradetia.IServiceBridge.utils.OtherUtils;
import com.bradetia.SysLog;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class JobDetailPresenter extends JobPresenter implements IJobDetailView.IJobDetailPresenter {

    IJobDetailView view;

    public JobDetailPresenter(IJobDetailView view, GlobalController GC) {
        super(GC, view, JOB_DETAIL);
        this.view = view;
    }

    @Override
    public void onWantsRefreshProductsServices() {
        // Only asks for confirmation; the refresh itself starts when the view calls
        // onConfirmedRefreshProductsServices.
        view.confirmPSRefresh();
    }

    @Override
    public void onConfirmedRefreshProductsServices() {
        view.showPSProgress();
        GC.getAppController().postWSRunnable(new Runnable() {
            @Override
            public void run() {
                // Runs on the web-service queue. The main-thread post below is queued only after
                // this read returns, so the progress indicator stays up for the whole read.
                GC.getDBHelper().readProdsServsKitsZPCLCFromWeb(true, true, false, false);
                GC.getAppController().postMainRunnable(new Runnable() {
                    @Override
                    public void run() {
                        view.hidePSProgress();
                        // After the read, the offline notice is shown whenever isOnlineNoErrors is
                        // not true.
                        if (GC.isOnlineNoErrors() != true) {
                            view.showOffline();
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onGotoProducts() {
        // psType 1, 2 and 3 select products, services and kits. Scan reuses psType 1 with
        // selectType 1.
        onGotoPS(1, 0);
    }

    @Override
    public void onGotoServices() {
        onGotoPS(2, 0);
    }

    @Override
    public void onGotoKits() {
        onGotoPS(3, 0);
    }

    @Override
    public void onGotoScan() {
        onGotoPS(1, 1);
    }

    /**
     * The selection screen gets its settings only through these preferences, so they must be
     * written before showState switches state. Each call resets the list filter to an empty string
     * and clears both close flags.
     */
    private void onGotoPS(int psType, int selectType) {
        GC.closePSList = false;
        GC.closePaymentList = false;
        GC.putPrfInteger("VS_JOB_PS_TYPE_INT", psType);
        GC.putPrfInteger("VS_JOB_PS_SELECT_TYPE_INT", selectType);
        GC.putPrfString("VS_JOB_PS_LIST_FILTER", "");
        GC.showState(GlobalController.STATE_JOB_SELECT_PS);
    }

    @Override
    public void onPSSelected(long lineID) {
        // Stores the chosen line id and marks it as not a new record before the insert state is
        // shown.
        GC.putPrfLong("VS_JOB_SELECTED_JOBLINEID", lineID);
        GC.putPrfBoolean("VS_JOB_PS_NEW_RECORD", false);
        GC.showState(GlobalController.STATE_JOB_INSERT_PSK);
    }

    @Override
    public void onCollectPayment() {
        // The payment type preference is set to -1 before the payment list state is shown.
        GC.putPrfInteger("VS_JOB_PAYMENT_TYPE", -1);
        GC.showState(GlobalController.STATE_JOB_PAYMENT_LIST);
    }

    // Deleting product/service/kit from job
    @Override
    public void onWantsDeletePS(long lineid) {
        // CAN_DELETE_PS is checked here and again in onConfirmedPSDelete; it defaults to false
        // when absent.
        if (GC.getPrfBoolean("CAN_DELETE_PS", false) == false) return;
        view.confirmPSDelete(lineid);
    }

    /**
     * These fields hold the latest lookup; the queued runnable works on local copies taken before
     * it is posted, so a second delete does not affect an earlier one.
     */
    JobLine line;
    KitInstance kitInstance;

    @Override
    public void onConfirmedPSDelete(long lineid) {

        if(theJob==null) return;
        if(theJob.JobLineItems==null) return;
        if (GC.getPrfBoolean("CAN_DELETE_PS", false) == false) return;
        line = null;
        // The id is matched against job lines first. Setting i past the size ends the loop, so the
        // first line with that id wins.
        for(int i=0; i < theJob.JobLineItems.size(); i++) {
            JobLine jl = theJob.JobLineItems.elementAt(i);
            if (jl.getLineID() == lineid) {
                line = jl;  //need this as const for worker thread below.
                i = theJob.JobLineItems.size() + 1;
            }
        }
        kitInstance = null;
        // Only when no job line matches is the id looked up as a kit instance id. If neither
        // matches, the method returns before any progress is shown or work is queued.
        if (line == null) {
            for (int i = 0; i < theJob.KitInstances.size(); i++) {
                KitInstance ki = theJob.KitInstances.elementAt(i);
                if (ki.getKitInstID() == lineid) {
                    kitInstance = ki;
                    i = theJob.KitInstances.size() + 1;
                }
            }
            if (kitInstance == null) {
                return;
            }
        }
        final JobLine line = this.line;
        final KitInstance kitInstance = this.kitInstance;
        // Progress is shown only once a target is found; it is hidden in the main-thread post that
        // follows the DB work.
        view.showPSDeleteProgress();
        // removing from local DB
        GC.getAppController().postDBRunnable(new Runnable() {
            @Override
            public void run() {
                if (line != null) {
                    //remove the kit instance once no jobline points to it any more
                    theJob.JobLineItems.removeElement(line);
                    // A kit instance id of 0 skips the kit check entirely.
                    if (line.getKitInstId() != 0) {
                        boolean hasAnyKitItem = false;
                        // The line was already removed above, so this scan finds only other lines
                        // of the same kit instance. If one exists, the kit instance is kept.
                        for (int i = 0; i < theJob.JobLineItems.size(); i++) {
                            JobLine jl = theJob.JobLineItems.get(i);
                            if (jl.getKitInstId() == line.getKitInstId()) {
                                hasAnyKitItem = true;
                                break;
                            }
                        }
                        if (hasAnyKitItem != true) {
                            KitInstance ki = null;
                            for (int i = 0; i < theJob.KitInstances.size(); i++) {
                                ki = theJob.KitInstances.get(i);
                                if (ki.getKitInstID() == line.getKitInstId()) {
                                    theJob.KitInstances.removeElement(ki);
                                    GC.getDBHelper().removeKitInstance(ki, theJob);
                                }
                            }
                        }
                    }

                    // The job line is removed from the database after any kit instance cleanup.
                    GC.getDBHelper().removeJobLine(line, theJob);
                }
                // Reached only when the id matched a kit instance and no line. This block removes
                // the instance from the job's list and passes it to removeKitInstance.
                if (kitInstance != null) {
                    theJob.KitInstances.removeElement(kitInstance);
                    GC.getDBHelper().removeKitInstance(kitInstance, theJob);
                }
                // Showing progress of delete and refreshing list upon progress completed
                GC.getAppController().postMainRunnable(new Runnable() {
                    @Override
                    public void run() {
                        view.hidePSDeleteProgress();
                        // onRefresh runs on the main thread after the DB work, so the list reloads
                        // from the updated job.
                        onRefresh();
                    }
                });
            }
        });
    }

    @Override
    protected boolean gotoJob() {
        if (super.gotoJob(false) != true) {
            SysLog.print(">>>>>>>>>>>>>>>>>>> JobDetailPresenter. gotoJob returned false!");
            return false;
        }
        // The third-party total is hidden when the job's TPR is 0, when it is 100 and HIDE_TPB is
        // set, or when all lines have a 100 share and split billing is on. Example: TPR 100 with
        // HIDE_TPB false and split billing off leaves it shown.
        boolean hideTPRVal = false;
        float jobTPR = theJob.getTPR();
        boolean allJoblineTPR100 = theJob.IsAllLinesTTBShare100();
        if (jobTPR == 0f
                || ((jobTPR == 100f && GC.getPrfBoolean("HIDE_TPB", false)))
                || (allJoblineTPR100 && GC.getPrfBoolean("SplitBillingEnabled", false))) {
            hideTPRVal = true;
        }
        SysLog.print("HideTPB=" + hideTPRVal + " [Reason: (jobTPR==0:" + (jobTPR == 0f) + ") || (jobTPR==100 && HideThirdPartyResponsibility:" + (jobTPR == 100f && GC.getPrfBoolean("HIDE_TPB", false))
                + ") || (allJoblineTPR100 && SplitBillingEnabled:" + (allJoblineTPR100 && GC.getPrfBoolean("SplitBillingEnabled", false))
                + ") / jobTPR=" + jobTPR + " allJoblineTPR100=" + allJoblineTPR100 + " HideThirdPartyResponsibility=" + GC.getPrfBoolean("HIDE_TPB", false) + " SplitBillingEnabled=" + GC.getPrfBoolean("SplitBillingEnabled", false) + "]");
        view.showThirdPartyTotal(!hideTPRVal);
        if (DebugVars.isStaging()) {
            SysLog.print("HidePaymentCapture=" + GC.getPrfBoolean("HIDE_CAPTURE_PAYMENT", false));
            SysLog.print("HideJobPrices=" + GC.getPrfBoolean("HIDE_PRICES", false));
            SysLog.print("theJob.isTPBPayer()=" + theJob.isTPBPayer());
            SysLog.print("GC.HidePricesAndPaymentForTPBCustomer()=" + GC.HidePricesAndPaymentForTPBCustomer());
        }
        // Both arguments are true only when HIDE_PRICES is false and either the job is not a TPB
        // payer or GC does not hide prices and payment for TPB customers. The first argument also
        // requires HIDE_CAPTURE_PAYMENT to be false.
        view.showCapturePaymentAndPricesVisibility(
                GC.getPrfBoolean("HIDE_CAPTURE_PAYMENT", false) == false ?
                        GC.getPrfBoolean("HIDE_PRICES", false) == false ?
                                (theJob.isTPBPayer() == false || GC.HidePricesAndPaymentForTPBCustomer() == false) ? true : false
                                : false
                        : false
                , GC.getPrfBoolean("HIDE_PRICES", false) == false ?
                        (theJob.isTPBPayer() == false || GC.HidePricesAndPaymentForTPBCustomer() == false) ? true : false
                        : false);
        // hideTPRVal is reused with a narrower test. For line prices only TPR 100 with HIDE_TPB
        // counts, so a TPR of 0 alone leaves prices shown.
        hideTPRVal = (jobTPR == 100f && GC.getPrfBoolean("HIDE_TPB", false));
        for (int i = 0; i < theJob.JobLineItems.size(); i++) { // Where price is replaced with 0 if TTB==100;
            JobLine jl = theJob.JobLineItems.elementAt(i);
            // With split billing on, a line whose TPB share is 100 or more shows 0. For example, a
            // share of 100 shows 0, while a share of 99.5 shows the line's price.
            boolean jlineTPR100 = (GC.getPrfBoolean("SplitBillingEnabled", false) && jl.GetLineTPBShare() >= 100);
            if (hideTPRVal == false && jlineTPR100 != true) {
                jl.displayPrice = jl.getPrice();
            } else {
                jl.displayPrice = 0D;
            }
        }
        // displayPrice is set on every line before the view receives the job.
        view.setJobData(theJob);
        return true;
    }

    @Override
    public void applyNewPriceLevel(final long priceLevelId) {
        if (theJob==null) {
            SysLog.print("applyNewPriceLevel job is null. return");
            return;
        }

        // The new level is set on the in-memory job before the work is queued, so the theJob
        // passed to calculateItemPrice already carries it.
        theJob.setPriceLevelID(priceLevelId);

        view.showProcessProgress();
        GC.getAppController().postDBRunnable(new Runnable() {
            @Override
            public void run() {
                try {
                    //update job PriceLevelId
                    GC.getDBHelper().saveJobPriceLevel(theJob);
                    //recalculate prices for Products, Services and Kits and save to database
                    if (OtherUtils.vempty(theJob.JobLineItems) == false) {
                        for (int j = 0; j < theJob.JobLineItems.size(); j++) {
                            JobLine jl = theJob.JobLineItems.elementAt(j);
                            // Lines with a positive kit instance id are skipped here and repriced
                            // from their kit definition in the second loop.
                            if (jl.getKitInstId() > 0) continue;
                            if (jl.getLineType() == EnumSB.JobLineType.Product) {
                                Product p = GC.getDBHelper().dbService().getEntityDB(Product.getSelectSQL(jl.getPartId()), Product.class);
                                if (p == null) continue;
                                // After calculateItemPrice, the price is read back from the
                                // Product. An item missing from the database hits continue, so its
                                // line keeps its old price and is not saved.
                                JobPSPresenter.calculateItemPrice(EnumSB.JobItemType.ItemProd, p, null, theJob, GC);
                                jl.setPrice(p.getPrice());
                            }
                            if (jl.getLineType() == EnumSB.JobLineType.Service) {
                                Service s = GC.getDBHelper().dbService().getEntityDB(Service.getSelectSQL(jl.getPartId()), Service.class);
                                if (s == null) continue;
                                JobPSPresenter.calculateItemPrice(EnumSB.JobItemType.ItemServ, null, s, theJob, GC);
                                jl.setPrice(s.getPrice());
                            }
                            // Lines that are neither product nor service also reach this save with
                            // their price unchanged.
                            GC.getDBHelper().changeJobLine(jl, theJob, null);
                        }
                    }
                    if (OtherUtils.vempty(theJob.KitInstances) == false) {
                        for (int j = 0; j < theJob.KitInstances.size(); j++) {
                            KitInstance ki = theJob.KitInstances.elementAt(j);
                            Kit k = GC.getDBHelper().dbService().getEntityDB(Kit.getSelectSQL(ki.getKitID()), Kit.class);
                            if (k.KitProducts != null) {
                                for (int jp = 0; jp < k.KitProducts.size(); jp++) {
                                    Product p = k.KitProducts.elementAt(jp);
                                    // A new job line is built from each kit item only to get its
                                    // price at the new level. It is matched to the existing line
                                    // by part id, kit instance id and line type, and items with no
                                    // matching line are skipped.
                                    JobLine jlp = p.produceNewJoblineFromKitItem(theJob, ki, GC);
                                    JobLine ljlp = theJob.searchJobLine(jlp.getPartId(), jlp.getKitInstId(), jlp.getLineType());
                                    if (ljlp != null) {
                                        ljlp.setPrice(jlp.getPrice());
                                        GC.getDBHelper().changeJobLine(ljlp, theJob, null);
                                    }
                                }
                            }
                            if (k.KitServices != null) {
                                for (int js = 0; js < k.KitServices.size(); js++) {
                                    Service s = k.KitServices.elementAt(js);
                                    JobLine jls = s.produceNewJoblineFromKitItem(theJob, ki, GC);
                                    JobLine ljls = theJob.searchJobLine(jls.getPartId(), jls.getKitInstId(), jls.getLineType());
                                    if (ljls != null) {
                                        ljls.setPrice(jls.getPrice());
                                        GC.getDBHelper().changeJobLine(ljls, theJob, null);
                                    }
                                }
                            }
                        }
                    }

                } catch (Exception e) {
                    SysLog.print("JobDetailPresenter.applyNewPriceLevel error: " + e.getMessage());
                    e.printStackTrace();
                }
                // Posted outside the try, so progress is hidden even after an exception. gotoJob
                // then recomputes visibility and display prices from whatever was saved.
                GC.getAppController().postMainRunnable(new Runnable() {
                    @Override
                    public void run() {
                        gotoJob();
                        view.hideProcessProgress();
                    }
                });
            }
        });
    }

    /**
     * A repeated type returns at once. Otherwise the job and each product or service line are
     * updated as the method runs, and only onRefresh is posted to the main thread.
     */
    public void onTaxCalculationTypeChange(int taxCalculationType) {
        if (theJob == null || theJob.getTaxCalculationType() == taxCalculationType) {
            return;
        } else {
            // The previous type is read before it is overwritten, because each conversion depends
            // on the pair of old and new types.
            final int prevTaxCalculationType = theJob.getTaxCalculationType();
            theJob.setTaxCalculationType(taxCalculationType);
            GC.getDBHelper().updateJobTaxCalculationType(theJob);
            for (final JobLine jl : theJob.JobLineItems) {
                // bdTax is 1 + rate/100, with the rate scaled to 4 decimals; for example, a rate
                // of 15 gives 1.15.
                BigDecimal bdTax = BigDecimal.valueOf(jl.getTaxRate()).setScale(4, RoundingMode.HALF_UP).divide(new BigDecimal(100)).add(BigDecimal.ONE);
                if (jl.getLineType() == EnumSB.JobLineType.Product || jl.getLineType() == EnumSB.JobLineType.Service) {
                    if (theJob.getTaxCalculationType() == 0) {
                        if (prevTaxCalculationType == 1) {
                            // From type 1 to 0, the line total is divided by bdTax and rounded to
                            // cents, then divided by the adjusted quantity to 7 places. For
                            // example, total 115.00, rate 15 and quantity 2 give 100.00, then a
                            // price of 50.0000000.
                            BigDecimal newPrice = jl.CalcLineTotalForJobTotalDecimal().divide(bdTax, 2, RoundingMode.HALF_UP).divide(jl.getQtyAdjustedDecimal(), 7, RoundingMode.HALF_UP);
                            jl.setPrice(newPrice.doubleValue());
                        }
                        if (prevTaxCalculationType == 2) {
                            if (jl.getLineType() == EnumSB.JobLineType.Product) {
                                // From type 2, the tax code and rate are reloaded from the product
                                // or service record and the price is left as is. A missing record
                                // leaves the line's values unchanged.
                                Product p = GC.getDBHelper().dbService().getEntityDB(
                                        Product.getSelectSQL(jl.getPartId()), Product.class);
                                if (p != null) {
                                    jl.setTaxCodeId(p.getTaxCodeId());
                                    jl.setTaxRate(p.getTaxRate());
                                }
                            } else {
                                Service s = GC.getDBHelper().dbService().getEntityDB(
                                        Service.getSelectSQL(jl.getPartId()), Service.class);
                                if (s != null) {
                                    jl.setTaxCodeId(s.getTaxCodeId());
                                    jl.setTaxRate(s.getTaxRate());
                                }
                            }
                        }
                    } else  if (theJob.getTaxCalculationType() == 1) {
                        if (prevTaxCalculationType == 0) {
                            // From type 0 to 1, the line total is multiplied by bdTax and rounded
                            // to cents before the per-unit division. For example, total 100, rate
                            // 15 and quantity 4 give 115.00, then 28.75.
                            BigDecimal newPrice = jl.CalcLineTotalForJobTotalDecimal().multiply(bdTax).setScale(2, RoundingMode.HALF_UP).divide(jl.getQtyAdjustedDecimal(), 7, RoundingMode.HALF_UP);
                            jl.setPrice(newPrice.doubleValue());
                        }
                        if (prevTaxCalculationType == 2) {
                            if (jl.getLineType() == EnumSB.JobLineType.Product) {
                                Product p = GC.getDBHelper().dbService().getEntityDB(
                                        Product.getSelectSQL(jl.getPartId()), Product.class);
                                if (p != null) {
                                    jl.setTaxCodeId(p.getTaxCodeId());
                                    jl.setTaxRate(p.getTaxRate());
                                }
                            } else {
                                Service s = GC.getDBHelper().dbService().getEntityDB(
                                        Service.getSelectSQL(jl.getPartId()), Service.class);
                                if (s != null) {
                                    jl.setTaxCodeId(s.getTaxCodeId());
                                    jl.setTaxRate(s.getTaxRate());
                                }
                            }
                        }
                    } else {
                        // For any other new type, a price coming from type 1 is converted as
                        // above. The tax code and rate are then zeroed whatever the previous type
                        // was.
                        if (prevTaxCalculationType == 1) {
                            BigDecimal newPrice = jl.CalcLineTotalForJobTotalDecimal().divide(bdTax, 2, RoundingMode.HALF_UP).divide(jl.getQtyAdjustedDecimal(), 7, RoundingMode.HALF_UP);
                            jl.setPrice(newPrice.doubleValue());
                        }
                        jl.setTaxCodeId(0);
                        jl.setTaxRate(0);
                    }
                } else {
                    // only product and service lines are updated
                    continue;
                }
                GC.getDBHelper().changeJobLine(jl, theJob, null);
            }
            GC.getAppController().postMainRunnable(new Runnable() {
                @Override
                public void run() {
                    onRefresh();
                }
            });

        }
    }
}
