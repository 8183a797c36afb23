package com.bradetia.ServiceBridge.client.screens;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.Button;
import android.widget.Spinner;
import com.bradetia.IServiceBridge.data.entity.Employee;
import com.bradetia.IServiceBridge.data.entity.Job;
import com.bradetia.IServiceBridge.data.entity.JobSubStatus;
import com.bradetia.IServiceBridge.data.entity.MarketingCode;
import com.bradetia.IServiceBridge.data.entity.OrderType;
import com.bradetia.IServiceBridge.data.entity.ServiceLocation;
import com.bradetia.IServiceBridge.data.object.EnumSB;
import com.bradetia.IServiceBridge.iview.IJobClientView;
import com.bradetia.IServiceBridge.presenter.JobClientPresenter;
import com.bradetia.ServiceBridge.R;
import com.bradetia.ServiceBridge.client.screens.SpinnerSelector.SpinnerDataSource;
import com.bradetia.sb.ui.fragment.StateFragment;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class FragmentJobClient extends FragmentJob implements IJobClientView, SpinnerSelector.ISpinnerUser {

    SpinnerSelector campaignSelectorNew;
    SpinnerSelector orderTypeSelectorNew;
    SpinnerSelector districtSelectorNew;
    SpinnerSelector salesRegionSelectorNew;
    SpinnerSelector storeSelectorNew;

    Button bt_estimate_salesrep_edit_substatus;
    Button bt_job_status_salesrep;
    Spinner sp_select_job_sales_rep;
    Spinner sp_supervisor_job_sale_rep;
    Button bt_job_substatus_salesrep;
    SpinnerSelector statusSelectorSalesRep;
    SpinnerSelector substatusSelectorSalesRep;
    SpinnerSelector salesRepSelector;
    SpinnerSelector supervisorSalesRepSelector;

    Button bt_crjob_status_salesrep;
    Button bt_crjob_substatus_salesrep;
    SpinnerSelector statusSelectorSalesRepNewJob;
    SpinnerSelector substatusSelectorSalesRepNewJob;
    SpinnerSelector estimateSalesRepSubstatusSelector;

    Button bt_select_job_sales_region;
    Button bt_select_job_district;
    Button bt_select_job_store;

    Button bt_select_job_marketingcode;
    Button bt_select_job_order_type;

    /**
     * Written on the DB thread and read later in the main-thread runnable that the DB runnable
     * posts.
     */
    private Vector<MarketingCode> locaMarketingCodeCache = null;
    private Vector<OrderType> localOrderTypesCache = null;
    private Vector<ServiceLocation> localServiceLocationCache = null;

    Job job;

    JobClientPresenter presenter;


    /**
     * Only "Yes" reopens the estimate; "No" just closes the dialog.
     */
    private void showReopenDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.str_confirm_estimate_reopen_title)
                .setMessage(R.string.str_confirm_estimate_reopen_message)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        presenter.reopenEstimate();
                    }
                })
                .setNegativeButton("No", null)
                .show();
    }


    private void compileJobStatusSelector(boolean onlyActiveOption, long selId) {
        Vector<SpinnerDataSource> itemProviders = new Vector<>();
        // "<None>" is offered only while no status is set; once a status is chosen it cannot be
        // cleared here.
        if(selId <= 0) {
            itemProviders.add(new SpinnerDataSource(0L, "<None>"));
        }


        // Status ids: 2 active, 4 pending, 1 canceled, 3 completed. List order is display order
        // and does not follow the ids.
        itemProviders.add(new SpinnerDataSource(2, "Active Job"));
        itemProviders.add(new SpinnerDataSource(4, "Pending Job"));

        // onlyActiveOption limits the choice to active and pending.
        if(!onlyActiveOption) {
            itemProviders.add(new SpinnerDataSource(1, "Canceled Job"));
            itemProviders.add(new SpinnerDataSource(3, "Completed Job"));
        }

        // The selector is built once and reinitialized with fresh items on later calls, keeping
        // its title.
        if (statusSelectorSalesRep == null) {
            statusSelectorSalesRep = new SpinnerSelector(bt_job_status_salesrep, itemProviders, thiss(), 21, "Status");
        } else {
            statusSelectorSalesRep.reinit(bt_job_status_salesrep, itemProviders, thiss(), 21);
        }
        statusSelectorSalesRep.compile(selId);
    }

    private void compileJobSubstatusSelector(boolean showSubstatuses, long subid, String status) {
        Vector<SpinnerDataSource> itemProviders = new Vector<>();
        itemProviders.add(new SpinnerDataSource(0L, "<None>"));
        // Without substatuses only "<None>" (id 0) can be chosen.
        if(showSubstatuses) {
            itemProviders.add(new SpinnerDataSource(1, "Assigned"));
            // The label for in-progress (id 4) depends on the backend: SB360, or otherwise CEO.
            itemProviders.add(new SpinnerDataSource(4, EnumSB.JobTaskStatuses.getInProgressStatusName(GC.IsBackendSB360() ? StateFragment.Backend.SB360 : StateFragment.Backend.CEO)));
            itemProviders.add(new SpinnerDataSource(2, "Suspended"));
            itemProviders.add(new SpinnerDataSource(3, "Finished"));
        }
        if (substatusSelectorSalesRep == null) {
            substatusSelectorSalesRep = new SpinnerSelector(this.bt_job_substatus_salesrep, itemProviders, thiss(), 22, "Substatus");
        } else {
            substatusSelectorSalesRep.reinit(this.bt_job_substatus_salesrep, itemProviders, thiss(), 22);
        }
        substatusSelectorSalesRep.compile(subid, null, status);
    }

    private void compileJobStatusSelectorNewJob(long statusId) {
        Vector<SpinnerDataSource> itemProviders = new Vector<>();
        // A new estimate opened from the new-job flow may only be an Open Estimate (5).
        if (fromNewJobCame && isNewEstimate) {
            itemProviders.add(new SpinnerDataSource(5, "Open Estimate"));
        } else {
            // A job already at status 5 keeps only that option; any other status offers active or
            // pending.
            if(statusId == 5)
                itemProviders.add(new SpinnerDataSource(5, "Open Estimate"));
            else {
                itemProviders.add(new SpinnerDataSource(2, "Active Job"));
                itemProviders.add(new SpinnerDataSource(4, "Pending Job"));
            }
        }
        if (statusSelectorSalesRepNewJob == null) {
            statusSelectorSalesRepNewJob = new SpinnerSelector(this.bt_crjob_status_salesrep, itemProviders, thiss(), 24, "Status");
        } else {
            statusSelectorSalesRepNewJob.reinit(this.bt_crjob_status_salesrep, itemProviders, thiss(), 24);
        }
        statusSelectorSalesRepNewJob.compile(statusId);
    }

    /**
     * Unlike the edit-screen substatus selector, all substatuses are always offered here.
     */
    private void compileJobSubstatusSelectorNewJob(long subid) {
        Vector<SpinnerDataSource> itemProviders = new Vector<>();
        itemProviders.add(new SpinnerDataSource(0L, "<None>"));
        itemProviders.add(new SpinnerDataSource(1, "Assigned"));
        itemProviders.add(new SpinnerDataSource(4, EnumSB.JobTaskStatuses.getInProgressStatusName(GC.IsBackendSB360() ? StateFragment.Backend.SB360 : StateFragment.Backend.CEO)));
        itemProviders.add(new SpinnerDataSource(2, "Suspended"));
        itemProviders.add(new SpinnerDataSource(3, "Finished"));
        if (substatusSelectorSalesRepNewJob == null) {
            substatusSelectorSalesRepNewJob = new SpinnerSelector(this.bt_crjob_substatus_salesrep, itemProviders, thiss(), 25, "Substatus");
        } else {
            substatusSelectorSalesRepNewJob.reinit(this.bt_crjob_substatus_salesrep, itemProviders, thiss(), 25);
        }
        substatusSelectorSalesRepNewJob.compile(subid);
    }


    /**
     * Long-press menu for customer (1), address (2) or contact (3); any other case_ leaves options
     * empty and no dialog opens.
     */
    private void CLCLongPress(final int case_) {
        ArrayList<String> options = new ArrayList<String>();
        // When an id is set, "Edit" is item 0 and "Search" item 1; with no id only "Search" exists
        // at index 0, so hasSelect is cleared to keep index 0 from meaning edit.
        boolean hasSelect = true;
        if (case_ == 1) {
            if (job.getCustomerID() != 0) {
                options.add("Edit Customer");
            } else {
                hasSelect = false;
            }
            options.add("Search Customers");
        }
        if (case_ == 2) {
            if (job.getLocationId() != 0) {
                options.add("Edit Address");
            } else {
                hasSelect = false;
            }
            options.add("Search Addresses");
        }
        if (case_ == 3) {
            if (job.getContactId() != 0) {
                options.add("Edit Contact");
            } else {
                hasSelect = false;
            }
            options.add("Search Contacts");
        }
        final String[] items = options.toArray(new String[0]);
        if (options.size() < 1) return;

        // The fragment may be detached by now, and the dialog needs an activity context.
        if (getActivity() == null) return;
        final boolean hasSelect_ = hasSelect;
        new android.app.AlertDialog.Builder(getActivity())
                .setTitle("Choose action")
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Passes true only when the tapped item is "Edit"; e.g. with no customer,
                        // tapping index 0 passes false and starts a search.
                        if (case_ == 1) presenter.onSelectCustomer(which == 0 && hasSelect_);
                        if (case_ == 2) presenter.onSelectLocation(which == 0 && hasSelect_);
                        if (case_ == 3)
                            presenter.onSelectContact(which == 0 && hasSelect_);
                        if(GC.TM()) {
                            onCLCSelect();
                        }
                    }
                })
                .create()
                .show();
    }

    private void initSupervisorSalesRepSelector(final Long id) {
        List<Employee> emps = GC.get_SalesRepsCash();
        Vector<SpinnerDataSource> list = new Vector<>();

        for (Employee emp : emps) {
            // Inactive employees are hidden unless they are the one already assigned, so an
            // existing assignment still shows.
            if (!emp.isActive() && (id == null || emp.getEmployeeID() != id)) continue;
            list.add(new SpinnerDataSource(emp.getEmployeeID(), emp.getEmployeeName()));
        }

        // "<None>" heads the list when no one is selectable, for any non-estimate job, or for
        // estimates when a sales rep is not required.
        if (list.size() == 0 ||
                ((job != null)
                        && job.isEstimate()
                        && !GC.isSalesRepRequiredForEstimates())
                        || (job != null && !job.isEstimate())) {
            list.add(0, new SpinnerDataSource(0, "<None>"));
        }

        supervisorSalesRepSelector = new SpinnerSelector(this.sp_supervisor_job_sale_rep, list, thiss(), 29, "Sales Representative");
        if (id == null) {
            supervisorSalesRepSelector.compile((long) 0);
        } else supervisorSalesRepSelector.compile(id.longValue());
    }


    private void initSalesRepSelector(final Long id) {

        Vector<SpinnerDataSource> data = new Vector<>();
        data.add(new SpinnerDataSource(0L, "<None>"));
        List<Employee> emps = GC.get_SalesRepsCash();
        for (Employee emp : emps) {
            if (!emp.isActive() && (id == null || emp.getEmployeeID() != id)) continue;

            data.add(new SpinnerDataSource(emp.getEmployeeID(), emp.getFirstName() + " " + emp.getLastName()));
        }

        if (salesRepSelector == null) {
            salesRepSelector = new SpinnerSelector(this.sp_select_job_sales_rep, data, thiss(), 28, "Sales Representative");
        } else {
            salesRepSelector.reinit(this.sp_select_job_sales_rep, data, thiss(), 28);
        }
        // With no assigned rep the selector starts on "<None>" and then moves to the device's own
        // rep if one is assigned.
        if (id == null) {
            salesRepSelector.compile((long) 0);
            if(data.size() > 1) salesRepSelector.compile((long) 0);
            if (GC.DeviceSalesRepAssigned()) {
                salesRepSelector.compile(GC.DeviceSalesRepId());
            }
        } else salesRepSelector.compile(id.longValue());
    }


    private void initMarketingCodeSelector(final int selectCase, final long additId, final long sel) {
        // The cache is read on the DB thread; the list and selector are built on the main thread,
        // since they touch views.
        GC.getAppController().postDBRunnable(new Runnable() {
            @Override
            public void run() {
                locaMarketingCodeCache = GC.get_MarketingCodeCash();

                GC.getAppController().postMainRunnable(new Runnable() {
                    @Override
                    public void run() {
                        Vector<SpinnerDataSource> datasource = new Vector<>();
                        if(!GC.isMarketingCampaignRequired()) {
                            datasource.add(new SpinnerDataSource(0, "<None>"));
                        }

                        for (MarketingCode mc : locaMarketingCodeCache) {
                            //skipping if not available
                            if (mc.isAvailable() == false && mc.getMarketingCodeId() != additId) continue;
                            datasource.add(new SpinnerDataSource(mc.getMarketingCodeId(), mc.getDescription()));
                        }

                        // Keeps the list non-empty so get(0) below always has an entry.
                        if(datasource.isEmpty()) {
                            datasource.add(new SpinnerDataSource(0, "<None>"));
                        }

                        long selectedId = sel;
                        // A required campaign cannot stay at 0, so the first listed code is chosen
                        // and reported through onSelected with 4, the same code the campaign
                        // selector uses. If no code is available, the fallback "<None>" (id 0) is
                        // what gets reported.
                        if(GC.isMarketingCampaignRequired() && selectedId == 0) {
                            selectedId = datasource.get(0).id;
                            onSelected(selectedId, datasource.get(0).title, 4);
                        }

                        // Only case 1 builds the selector; other cases still load the cache and
                        // may fire the required-campaign selection above.
                        if (selectCase == 1)  {
                            if(campaignSelectorNew == null) {
                                campaignSelectorNew = new SpinnerSelector(bt_select_job_marketingcode, datasource, thiss(), 4, "Campaign");
                            } else {
                                campaignSelectorNew.reinit(bt_select_job_marketingcode, datasource, thiss(), 4);
                            }
                            campaignSelectorNew.compile(selectedId);
                        }
                    }
                });
            }
        });
    }

    private void initOrderTypeSelector(final String sel) {
        GC.getAppController().postDBRunnable(new Runnable() {
            @Override
            public void run() {
                // Order types exist only on the PBT backend; elsewhere the list holds just
                // "<None>".
                if(GC.IsBackendPBT()) {
                    localOrderTypesCache = GC.get_OrderTypes();
                } else {
                    localOrderTypesCache = new Vector<OrderType>();
                }

                GC.getAppController().postMainRunnable(new Runnable() {
                    @Override
                    public void run() {

                        Vector<SpinnerDataSource> datasource = new Vector<>();
                        datasource.add(new SpinnerDataSource(0, "<None>"));
                        for (OrderType mc : localOrderTypesCache) {
                            datasource.add(new SpinnerDataSource(mc.getOrderTypeId(), mc.getOrderTypeName()));
                        }

                        if(orderTypeSelectorNew == null) {
                            orderTypeSelectorNew = new SpinnerSelector(bt_select_job_order_type, datasource, thiss(), 8, "Order Type");
                        } else {
                            orderTypeSelectorNew.reinit(bt_select_job_order_type, datasource, thiss(), 8);
                        }
                        orderTypeSelectorNew.compile(sel);
                    }
                });
            }
        });
    }

    /**
     * Selection here is by name, not id: every custom substatus shares id -1, and so does "<None>"
     * on the CEO backend.
     */
    private void initSalesRepEstimateSubstatusSelector(String sel) {
        Vector<SpinnerDataSource> itemProviders = new Vector<>();
        if(GC.IsBackendServiceCEO())
            itemProviders.add(new SpinnerDataSource(-1L, "<None>"));
        itemProviders.add(new SpinnerDataSource(1, "Assigned"));
        itemProviders.add(new SpinnerDataSource(4, EnumSB.JobTaskStatuses.getInProgressStatusName(GC.IsBackendSB360() ? StateFragment.Backend.SB360 : StateFragment.Backend.CEO)));
        itemProviders.add(new SpinnerDataSource(2, "Suspended"));
        itemProviders.add(new SpinnerDataSource(3, "Finished"));
        Vector<JobSubStatus> jobSubstatus = GC.get_TaskSubStatuses();
        for (int i = 0; i < jobSubstatus.size(); i++) {
            JobSubStatus jss = jobSubstatus.get(i);
            // Only substatus type 3 is listed; names matching a built-in entry, ignoring case, are
            // skipped so no label appears twice.
            if (jss.getSubstatusType() != 3) continue;
            if (jss.getSubStatusName().toLowerCase().equals("Assigned".toLowerCase()) ||
                    jss.getSubStatusName().toLowerCase().equals(EnumSB.JobTaskStatuses.getInProgressStatusName(GC.IsBackendSB360() ? StateFragment.Backend.SB360 : StateFragment.Backend.CEO).toLowerCase()) ||
                    jss.getSubStatusName().toLowerCase().equals("Suspended".toLowerCase()) ||
                    jss.getSubStatusName().toLowerCase().equals("Finished".toLowerCase()) ||
                    jss.getSubStatusName().toLowerCase().equals("<None>".toLowerCase())) continue;

            itemProviders.add(new SpinnerDataSource(-1, jss.getSubStatusName()));
        }

        if(estimateSalesRepSubstatusSelector == null) {
            estimateSalesRepSubstatusSelector = new SpinnerSelector(this.bt_estimate_salesrep_edit_substatus, itemProviders, thiss(), 27, "Status");
        } else {
            estimateSalesRepSubstatusSelector.reinit(this.bt_estimate_salesrep_edit_substatus, itemProviders, thiss(), 27);
        }

        // With no current substatus the selector falls back to "Assigned".
        estimateSalesRepSubstatusSelector.compile(sel == null ? "Assigned" : sel);
    }

    private void initServiceLocationSelectors(final String dis, final String reg, final String store) {
        GC.getAppController().postDBRunnable(new Runnable() {
            @Override
            public void run() {
                // Service locations load only on the PBT backend; elsewhere each selector holds
                // just "<None>".
                if(GC.IsBackendPBT())
                    localServiceLocationCache = GC.getDBHelper().getServiceLocationsFromDB();
                else
                    localServiceLocationCache = new Vector<>();

                GC.getAppController().postMainRunnable(new Runnable() {
                    @Override
                    public void run() {
                        Vector<SpinnerDataSource> districts = new Vector<>();
                        Vector<SpinnerDataSource> sales_regions = new Vector<>();
                        Vector<SpinnerDataSource> stores = new Vector<>();
                        districts.add(new SpinnerDataSource(0, "<None>"));
                        sales_regions.add(new SpinnerDataSource(0, "<None>"));
                        stores.add(new SpinnerDataSource(0, "<None>"));
                        // One location adds an entry to all three lists with the same id, so
                        // district, region and store entries for a location share that id.
                        for (ServiceLocation sl : localServiceLocationCache) {
                            districts.add(new SpinnerDataSource(sl.getLocationID(), sl.getDistrict()));
                            sales_regions.add(new SpinnerDataSource(sl.getLocationID(), sl.getRegion()));
                            stores.add(new SpinnerDataSource(sl.getLocationID(), sl.getStore()));
                        }
                        if(districtSelectorNew == null) {
                            districtSelectorNew = new SpinnerSelector(bt_select_job_district, districts, thiss(), 9, "District");
                        }
                        else districtSelectorNew.reinit(bt_select_job_district, districts, thiss(), 9);
                        // Districts, regions and stores are matched by their text, not by id.
                        districtSelectorNew.compile(dis, true);
                        if(salesRegionSelectorNew == null) {
                            salesRegionSelectorNew = new SpinnerSelector(bt_select_job_sales_region, sales_regions, thiss(), 10, "Sales Region");
                        }
                        else salesRegionSelectorNew.reinit(bt_select_job_sales_region, sales_regions, thiss(), 10);
                        salesRegionSelectorNew.compile(reg, true);
                        if(storeSelectorNew == null) {
                            storeSelectorNew = new SpinnerSelector(bt_select_job_store, stores, thiss(), 11, "Store");
                        }
                        else storeSelectorNew.reinit(bt_select_job_store, stores, thiss(), 11);
                        storeSelectorNew.compile(store, true);
                    }
                });
            }
        });
    }
}
