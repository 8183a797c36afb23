/*
 * Runs the screen where the user picks, creates or edits the customer, location and contact for
 * the job held in GC.tempCreatedJob, one step after another. Database reads and writes are posted
 * with postDBRunnable, and each result comes back through postMainRunnable before the view is
 * touched. The fields list and the selected customer, location and contact are shared between
 * those threads and the handlers. The constructor runs onRestoreState first, and a failed session
 * check sets reloginOn, which stops the two list loaders. Picking a location then recomputes the
 * job's price group and line taxes before the contact step opens.
 */
package com.bradetia.IServiceBridge.presenter;

import android.os.AsyncTask;

import com.bradetia.IServiceBridge.GlobalController;
import com.bradetia.IServiceBridge.data.entity.CeoContact;
import com.bradetia.IServiceBridge.data.entity.CeoCustomer;
import com.bradetia.IServiceBridge.data.entity.CeoLocation;
import com.bradetia.IServiceBridge.data.entity.Job;
import com.bradetia.IServiceBridge.data.entity.JobLine;
import com.bradetia.IServiceBridge.data.entity.KitItem;
import com.bradetia.IServiceBridge.data.entity.Product;
import com.bradetia.IServiceBridge.data.entity.Service;
import com.bradetia.IServiceBridge.data.entity.ZipCodeZone;
import com.bradetia.IServiceBridge.data.entity.Zone;
import com.bradetia.IServiceBridge.data.object.CeoContactDBParam;
import com.bradetia.IServiceBridge.data.object.CeoCustomerDBParam;
import com.bradetia.IServiceBridge.data.object.CeoLocationDBParam;
import com.bradetia.IServiceBridge.data.object.EnumSB;
import com.bradetia.IServiceBridge.iview.IJobCustomerListView;
import com.bradetia.IServiceBridge.utils.DateUtils;
import com.bradetia.IServiceBridge.utils.OtherUtils;
import com.bradetia.IServiceBridge.utils.StringUtilis;
import com.bradetia.ServiceBridge.devicesetting.DeviceSettingService;
import com.bradetia.ServiceBridge.jobpartpricinggroup.JobPartPricingGroupService;
import com.bradetia.SysLog;
import com.bradetia.core.applciation.CoreApplication;
import com.bradetia.sb.helpers.StringHelper;
import com.bradetia.sb.ui.fragment.StateFragment;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Vector;

public class JobCustomerListPresenter implements IJobCustomerListView.IJobCustomerListPresenter {
    /**
     * Filters shorter than this skip the query and leave the list empty; for example "ab" shows
     * nothing and "abc" runs the customer search.
     */
    static final int MIN_QUERY_LENGTH = 3;
    private IJobCustomerListView view;
    GlobalController GC;
    /**
     * Last vector loaded or shown, holding customers, locations or contacts depending on the step.
     * It is written on the DB thread, read on the main thread, and used by onNewLocation,
     * onNewContact and the cancel handlers.
     */
    Vector                      list;
    /**
     * Set only by onCustomerSelected, and cleared each time a new list is loaded.
     */
    CeoCustomer                 selectedCustomer;
    /**
     * Assigned on the DB thread inside onLocationSelected's work; onNewContact counts its
     * contacts.
     */
    CeoLocation                 selectedLocation;
    CeoContact                  selectedContact;
    /**
     * True after a failed session check. While it is set, onFilter and showLocationsOrContacts
     * return without doing anything, until onRestoreState runs again with a valid session.
     */
    boolean reloginOn   = false;

    public JobCustomerListPresenter(IJobCustomerListView view, GlobalController gc)
    {
        this.view = view;
        GC = gc;
        // Runs before anything else, so a dead session starts relogin before any list is
        // requested.
        onRestoreState();
    }

    @Override
    public void onRefresh() {
        // The saved step type defaults to 1 and the customer id to 0 when the preferences are
        // missing.
        final int iniType = GC.getPrfInteger("VS_JOB_CUSTOMER_LIST_TYPE", 1);
        final long iniCustId = GC.getPrfLong("VS_JOB_CUSTOMER_LIST_CUSTOMER_ID", 0);
        boolean edit = GC.getPrfBoolean("VS_JOB_CUSTOMER_LIST_MODE", false);
        // In edit mode the record the job already points at is loaded and its edit form opened.
        // Otherwise the saved step is redisplayed.
        if ( edit )
        {
            // One DB runnable checks all three types, and only the branch equal to iniType does
            // anything.
            GC.getAppController().postDBRunnable(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (iniType == EnumSB.NewJobClientType.ItemCustomer) {
                            CeoCustomerDBParam dbparam = new CeoCustomerDBParam();
                            dbparam.setId(GC.tempCreatedJob.getCustomerID());
                            Vector dat = GC.getDBHelper().dbService().getEnitiesDB(dbparam.getSelectSQL(), CeoCustomer.class, null);
                            // An empty result opens no form. The form is opened on the main thread
                            // with closeActivity false.
                            if (!OtherUtils.vempty(dat)) {
                                final CeoCustomer item = (CeoCustomer) dat.elementAt(0);
                                GC.getAppController().postMainRunnable(new Runnable() {
                                    @Override
                                    public void run() {
                                        onEditCustomer(item, false);
                                    }
                                });
                            }
                        }
                        if (iniType == EnumSB.NewJobClientType.ItemLocation) {
                            CeoLocationDBParam dbparam = new CeoLocationDBParam();
                            dbparam.setId(GC.tempCreatedJob.getLocationId());
                            Vector dat = GC.getDBHelper().dbService().getEnitiesDB(dbparam.getSelectSQL(), CeoLocation.class, null);
                            if (!OtherUtils.vempty(dat)) {
                                final CeoLocation item = (CeoLocation) dat.elementAt(0);
                                GC.getAppController().postMainRunnable(new Runnable() {
                                    @Override
                                    public void run() {
                                        onEditLocation(item, false);
                                    }
                                });
                            }
                        }
                        if (iniType == EnumSB.NewJobClientType.ItemContact) {
                            CeoContactDBParam dbparam = new CeoContactDBParam();
                            dbparam.setId(GC.tempCreatedJob.getContactId());
                            Vector dat = GC.getDBHelper().dbService().getEnitiesDB(dbparam.getSelectSQL(), CeoContact.class, null);
                            if (!OtherUtils.vempty(dat)) {
                                final CeoContact item = (CeoContact) dat.elementAt(0);
                                GC.getAppController().postMainRunnable(new Runnable() {
                                    @Override
                                    public void run() {
                                        onEditContact(item, false);
                                    }
                                });
                            }
                        }
                    }
                    catch (Exception ex)
                    {
                        // Any exception in these lookups is only logged, and no edit form opens.
                        SysLog.print("JobCustomerListPresenter. error in edit item!!!!!! " + ex.getMessage());
                    }
                }
            });
        }
        else {
            if (iniType == EnumSB.NewJobClientType.ItemCustomer) {
                // Restores the filter saved by onSaveState and reruns the search, so returning to
                // the screen shows the same customer results.
                view.setFilter(GC.getPrfString("VS_JOB_CUSTOMER_LIST_FILTER", ""));
                onFilter();
            }
            if (iniType == EnumSB.NewJobClientType.ItemLocation) {
                // iniCustId is 0 when no customer id was saved.
                showLocationsOrContacts(iniCustId, EnumSB.NewJobClientType.ItemLocation);
            }
            if (iniType == EnumSB.NewJobClientType.ItemContact) {
                showLocationsOrContacts(iniCustId, EnumSB.NewJobClientType.ItemContact);
            }
        }
    }

    @Override
    public void onFilter()
    {
        if (reloginOn) return;
        // Clears the list and the selection first, so stale rows or picks don't stay visible while
        // the new query runs.
        view.setList(null, EnumSB.NewJobClientType.ItemCustomer);

        view.hideProgress();

        selectedCustomer = null;
        selectedLocation = null;
        selectedContact = null;

        final String querySearch = view.getFilter();
        // An empty filter, or one shorter than MIN_QUERY_LENGTH, returns here with the list
        // cleared and progress hidden.
        if (StringUtilis.strIsEmpty(querySearch))
            return;

        if (querySearch.length() < MIN_QUERY_LENGTH)
            return;

        view.showProgress();
        GC.getAppController().postDBRunnable(new Runnable() {
            @Override
            public void run() {
                CeoCustomerDBParam dbparam = new CeoCustomerDBParam();
                dbparam.setFilter(querySearch);

                // The DB helper applies the filter. The loop below only chooses which location to
                // show beside each customer.
                list = GC.getDBHelper().getCustomersFromDB(dbparam);
                if (!OtherUtils.vempty(list)) {
                    for (int i = 0; i < list.size(); i++) {
                        CeoCustomer cust = (CeoCustomer) list.elementAt(i);
                        // Reset so that a location picked by an earlier search doesn't carry over.
                        cust.firstSeachLocation = null;
                        if (!OtherUtils.vempty(cust.Locations)) {
                            // Picks the last location whose name or address fields contain the
                            // query, ignoring case. If none match, it picks the first primary
                            // location, and if there is none, index 0. Example: [A primary, B, C
                            // with a matching city] gives 2; no match gives 0; [A, B primary] with
                            // no match gives 1.
                            int locMarkerIndex = -1;
                            for (int j = 0; j < cust.Locations.size(); j++) {
                                CeoLocation cl = (CeoLocation) cust.Locations.elementAt(j);
                                // The primary check only fills an unset index, so a text match
                                // anywhere always wins over a primary.
                                if (cl.isPrimary())
                                    if (locMarkerIndex == -1)
                                        locMarkerIndex = j;
                                if (cl.getLocationName().toLowerCase().indexOf(querySearch.toLowerCase()) != -1
                                        || cl.getAddress1().toLowerCase().indexOf(querySearch.toLowerCase()) != -1
                                        || cl.getAddress2().toLowerCase().indexOf(querySearch.toLowerCase()) != -1
                                        || cl.getAddress3().toLowerCase().indexOf(querySearch.toLowerCase()) != -1
                                        || cl.getCity().toLowerCase().indexOf(querySearch.toLowerCase()) != -1
                                        || cl.getStateOrProvince().toLowerCase().indexOf(querySearch.toLowerCase()) != -1
                                        || cl.getPostalCode().toLowerCase().indexOf(querySearch.toLowerCase()) != -1)
                                    locMarkerIndex = j;
                            }
                            if (locMarkerIndex == -1) locMarkerIndex = 0;
                            cust.firstSeachLocation = (CeoLocation) cust.Locations.elementAt(locMarkerIndex);
                        }
                    }
                }
                GC.getAppController().postMainRunnable(new Runnable() {
                    @Override
                    public void run() {
                        view.hideProgress();

                        view.setList(list, EnumSB.NewJobClientType.ItemCustomer);

                        // Only a null result counts as offline; an empty vector just shows an
                        // empty list.
                        view.showOffline(list == null);
                    }
                });
            }
        });
    }

    @Override
    public void showLocationsOrContacts(final long customerId, final int type)
    {
        if (reloginOn) return;
        // Clears the list and the selection the same way onFilter does, before loading all
        // locations of customerId.
        view.setList(null, type);

        selectedCustomer = null;
        selectedLocation = null;
        selectedContact = null;

        view.showProgress();
        GC.getAppController().postDBRunnable(new Runnable() {
            @Override
            public void run() {
                CeoLocationDBParam dbparam = new CeoLocationDBParam();
                dbparam.setCid(customerId);
                list = GC.getDBHelper().getLocationsFromDB(dbparam);
                // For the contact step, the location list is turned into the contacts of one
                // location.
                if (type == EnumSB.NewJobClientType.ItemContact && !OtherUtils.vempty(list))
                {
                    // Falls back to the first location's contacts.
                    Vector initLocContacts = ((CeoLocation) list.elementAt(0)).AllContacts;
                    try {
                        for (int i = 0; i < list.size(); i++) {
                            CeoLocation l = (CeoLocation) list.elementAt(i);
                            // The last location whose id equals the job's location id provides the
                            // contacts. If this comparison throws, the first location's contacts
                            // stay.
                            if (l.getLocationID() == GC.tempCreatedJob.getLocationId())
                                initLocContacts = l.AllContacts;
                        }
                    }
                    catch(Exception e)
                    {

                    }
                    // From here list holds contacts, not locations. A null contact vector makes
                    // showOffline true.
                    list = initLocContacts;

                }
                GC.getAppController().postMainRunnable(new Runnable() {
                    @Override
                    public void run() {
                        view.hideProgress();

                        view.setList(list, type);

                        view.showOffline(list == null);
                    }
                });
            }
        });
    }


    /**
     * Fills the location picker of the contact form. currentlocation is passed to the view as the
     * entry to preselect.
     */
    public void getAndSetLocationsToSelect(final long customerId, final long currentlocation)
    {
        GC.getAppController().postDBRunnable(new Runnable() {
            @Override
            public void run() {
                CeoLocationDBParam dbparam = new CeoLocationDBParam();
                dbparam.setCid(customerId);
                // Runs apart from the form opening, so the picker is filled whenever the query
                // finishes.
                final Vector locList = GC.getDBHelper().getLocationsFromDB(dbparam);
                GC.getAppController().postMainRunnable(new Runnable() {
                    @Override
                    public void run() {
                        view.setLocationsToSelect(locList, currentlocation);
                    }
                });
            }
        });
    }

    @Override
    public void onCustomerSelected(CeoCustomer c)
    {
        // Does nothing without a customer or without a job in progress.
        if (c == null ) return;

        if (GC.tempCreatedJob != null) {
            // Comparing the id before and after setCustomerInfo detects a real change. Picking the
            // same customer again keeps the job's location and contact.
            long oldcustomer = GC.tempCreatedJob.getCustomerID();
            GC.tempCreatedJob.setCustomerInfo(c);
            if (oldcustomer != GC.tempCreatedJob.getCustomerID()) {
                // A new customer invalidates the old location and contact. The tax flag passed is
                // true on every backend except PBT.
                GC.tempCreatedJob.setLocation(null, !GC.IsBackendPBT());
                GC.tempCreatedJob.setContactInfo(null);

                if (GC.IsBackendPBT()) {
                    // PBT custom fields are pulled and saved on the DB thread. Nothing waits for
                    // this before the location list is shown.
                    GC.getAppController().postDBRunnable(new Runnable() {
                        @Override
                        public void run() {
                            //custom fields
                            JobPresenter.pullAndSavePBTCustomFields(GC.tempCreatedJob, GC);
                        }
                    });
                }

                // Reprices only when the groups differ. For example, a job group of 0 and a
                // customer group of 5 sets 5 and reprices every line on the current thread.
                if (CoreApplication.get().requestService(JobPartPricingGroupService.class).isPriceGroupsEnabled()) {
                    long oldGroup = GC.tempCreatedJob.getPriceGroupId();
                    long newGroup = c.getPriceGroupId();
                    if (oldGroup != newGroup) {
                        GC.tempCreatedJob.setPriceGroupId(newGroup);
                        repriceJobLines();
                    }
                }

            }
            selectedCustomer = c;

            // Keeps list on the customer's locations so that onNewLocation and onCancelLocation
            // see them.
            list = selectedCustomer.Locations;

            view.setList( c.Locations, EnumSB.NewJobClientType.ItemLocation);
        }
    }

    @Override
    public void onEditCustomer(CeoCustomer c, boolean closeActivity)
    {
        if (c == null) return;
        // The flag is set on the passed object itself before the form opens.
        c.isInEditMode = true;
        view.showEditForm(EnumSB.NewJobClientType.ItemCustomer, c, null, null, false, closeActivity);
    }

    @Override
    public void onLocationSelected(final CeoLocation loc)
    {
        // Without a job in progress nothing happens. All the work below starts on the DB thread.
        if (loc == null) return;
        if (GC.tempCreatedJob != null)
            GC.getAppController().postDBRunnable(new Runnable() {
                @Override
                public void run() {
                    // True for any backend other than PBT. It is also the default for
                    // customerTaxable when the customer record isn't found.
                    final boolean disableInternalTaxes =  !GC.IsBackendPBT();
                    GC.tempCreatedJob.setLocation(loc, disableInternalTaxes);

                    // Holds the price group, tax and navigation steps, so they can run either
                    // right away or after the summary template is fetched.
                    final Runnable work = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // price group: location, then customer, then zone of the postal code
                                if (CoreApplication.get().requestService(JobPartPricingGroupService.class).isPriceGroupsEnabled()) {
                                    long oldGroup = GC.tempCreatedJob.getPriceGroupId();
                                    long newGroup = 0;
                                    CeoLocation l = GC.getDBHelper().dbService().getEntityDB(CeoLocation.getSelectById(loc.getLocationID()), CeoLocation.class);
                                    // A group id of 0 or less counts as unset, so the next source
                                    // is tried. Example: location 0, customer 0, postal-code zone
                                    // 7 gives 7. If no source gives a group, newGroup stays 0, and
                                    // a job with a nonzero group has its group cleared and is
                                    // repriced.
                                    if (l.getPriceGroupId() > 0) {
                                        newGroup = l.getPriceGroupId();
                                    } else {
                                        CeoCustomer cc = GC.getDBHelper().dbService().getEntityDB(CeoCustomer.getSelectSql(GC.tempCreatedJob.getCustomerID()), CeoCustomer.class);
                                        if (cc.getPriceGroupId() > 0) {
                                            newGroup = cc.getPriceGroupId();
                                        } else {
                                            final String zipCodeFragment = loc.getPostalCode();

                                            ZipCodeZone zoneEntry = GC.getDBHelper().dbService().getEntityDB(ZipCodeZone.getByZipCodeSQL(zipCodeFragment), ZipCodeZone.class);
                                            if (zoneEntry != null) {
                                                long zoneId = zoneEntry.getZoneID();
                                                Zone z = GC.getDBHelper().dbService().getEntityDB(Zone.getZoneByIdSQL(zoneId), Zone.class);
                                                if (z != null) newGroup = z.getPriceGroupId();
                                            }
                                        }
                                    }
                                    if (oldGroup != newGroup) {
                                        GC.tempCreatedJob.setPriceGroupId(newGroup);
                                        repriceJobLines();
                                    }
                                }
                            }
                            catch (Exception e)
                            {
                                // Any failure while resolving the price group is printed. The
                                // group then stays unchanged and the tax step still runs.
                                e.printStackTrace();
                            }

                            if (GC.IsBackendSB360()) {
                                // Tax model type 1 is handled by calculateGlobalTaxes on the job;
                                // any other value uses the per-line rates set below.
                                boolean globalTaxesEnabled = CoreApplication.get().requestService(DeviceSettingService.class).getTaxModelType() == 1;
                                if (!globalTaxesEnabled) {
                                    CeoCustomer c = GC.getDBHelper().dbService().getEntityDB(CeoCustomer.getSelectSql(loc.getCustomerID()), CeoCustomer.class);
                                    boolean customerTaxable = disableInternalTaxes;

                                    boolean noTaxProduct = false;
                                    boolean noTaxLabor = false;

                                    // Zone tax flags apply only when zip suggestion is on and the
                                    // location has a postal code with a matching zone.
                                    if (GC.IsBackendSB360() && GC.isZipCodeSuggestEnabled()) {
                                        String zip = loc.getPostalCode();
                                        if (StringHelper.isNotEmpty(zip)) {
                                            ZipCodeZone zoneEntry = GC.getDBHelper().dbService().getEntityDB(ZipCodeZone.getByZipCodeSQL(zip), ZipCodeZone.class);
                                            if (zoneEntry != null) {
                                                Zone z = GC.getDBHelper().dbService().getEntityDB(Zone.getZoneByIdSQL(zoneEntry.getZoneID()), Zone.class);
                                                if (z != null) {
                                                    noTaxProduct = !z.areProductsTaxable();
                                                    noTaxLabor = !z.areServicesTaxable();
                                                }
                                            }
                                        }
                                    }

                                    // The customer record, when found, decides taxability.
                                    customerTaxable = c != null ? c.isTaxable() : customerTaxable;

                                    // A taxable customer gives each line the location's first
                                    // rate, otherwise 0. The zone flags then zero product or
                                    // service lines regardless. Example: taxable, location rate 8,
                                    // services not taxable in the zone gives products 8 and
                                    // services 0.
                                    for (JobLine jl : GC.tempCreatedJob.JobLineItems) {
                                        if (customerTaxable)
                                            jl.setTaxRate1(loc.getTaxRate1());
                                        else
                                            jl.setTaxRate1(0d);
                                        if (jl.getLineType() == EnumSB.JobLineType.Product && noTaxProduct) jl.setTaxRate1(0d);
                                        if (jl.getLineType() == EnumSB.JobLineType.Service && noTaxLabor) jl.setTaxRate1(0d);
                                    }

                                    GC.tempCreatedJob.calculateSB360Taxes(false);
                                } else
                                {
                                    GC.tempCreatedJob.calculateGlobalTaxes();
                                }
                            } else {
                                // Backends other than SB360 copy the job's three rates onto every
                                // line, then recompute the job taxes.
                                for (JobLine jl : GC.tempCreatedJob.JobLineItems) {
                                    jl.setTaxRate1(GC.tempCreatedJob.getTaxRate1());
                                    jl.setTaxRate2(GC.tempCreatedJob.getTaxRate2());
                                    jl.setTaxRate3(GC.tempCreatedJob.getTaxRate3());
                                }
                                GC.tempCreatedJob.calculateTaxes();
                            }

                            // Set on the worker thread before the UI step is posted.
                            selectedLocation = loc;
                            GC.getAppController().postMainRunnable(new Runnable() {
                                @Override
                                public void run() {
                                    boolean doClose = GC.getPrfBoolean("VS_JOB_CUSTOMER_LIST_MODE", false);//at add/edit mode, not selected
                                    // In add or edit mode the screen closes once the location is
                                    // set. Otherwise it moves on to this location's contacts.
                                    if (doClose)
                                        view.closeSelf();
                                    else {
                                        view.hideProgress();
                                        // list now holds contacts, so onNewContact and
                                        // onCancelContact work on them.
                                        list = loc.AllContacts;
                                        view.setList(loc.AllContacts, EnumSB.NewJobClientType.ItemContact);
                                    }
                                }
                            });
                        }
                    };

                    // The summary template is fetched only when the user hasn't edited the
                    // summary, or when it is blank. A summary the user typed is never overwritten.
                    if (!GC.tempCreatedJob.isSummaryEditedByUser() || StringHelper.isEmptyOrWhiteSpace(GC.tempCreatedJob.getSummary())) {

                        GC.getAppController().postMainRunnable(() -> view.showLocationInfoRetrieval());
                        // The callable runs on the AsyncTask thread pool. A Play services Task
                        // runs a listener added without an executor on the main thread, so work
                        // runs there in this branch.
                        Tasks
                                .call(AsyncTask.THREAD_POOL_EXECUTOR, new Job.SummaryTemplateCallable(GC.tempCreatedJob.getLocationId()))
                                .addOnCompleteListener(new OnCompleteListener<String>() {
                                    @Override
                                    public void onComplete(Task<String> task) {
                                        String summary = task.getResult();
                                        // An empty template leaves the current summary as it is.
                                        // work runs in either case, and the retrieval indicator is
                                        // hidden after it.
                                        if (StringHelper.isNotEmpty(summary)) {
                                            GC.tempCreatedJob.setSummary(summary);
                                            GC.tempCreatedJob.setSummaryEditedByUser(false);
                                        }
                                        work.run();
                                        view.hideLocationInfoRetrieval();
                                    }
                                });
                    } else {
                        // Shows progress and clears the list on the main thread, while work runs
                        // right away on the DB thread.
                        GC.getAppController().postMainRunnable(new Runnable() {
                            @Override
                            public void run() {
                                view.showProgress();
                                view.setList(null, EnumSB.NewJobClientType.ItemContact);
                            }
                        });
                        work.run();
                    }

                }
            });
    }

    /**
     * Needs the job's price group already updated. Kit-linked lines take the group's kit price, or
     * else the KitItem's kit price. Other lines take the group's part price, or else the product
     * or service base price. A line that matches none of these keeps its price. Every line is then
     * saved through changeJobLine.
     */
    private void repriceJobLines()
    {
        if (GC.tempCreatedJob.JobLineItems.size() > 0)
        {
            JobPartPricingGroupService service = CoreApplication.get().requestService(JobPartPricingGroupService.class);

            for (int n = 0; n < GC.tempCreatedJob.JobLineItems.size(); n++)
            {
                boolean disableInternalTaxes;
                JobLine l = GC.tempCreatedJob.JobLineItems.get(n);
                // A nonzero kit link id marks the line as part of a kit, so the kit price tables
                // are used instead of part prices.
                if(l.getKitLinkId() != 0)
                {
                    if(service.hasKitLinkPriceForGroup(l.getKitLinkId(), GC.tempCreatedJob.getPriceGroupId()))
                    {
                        double price = service.getKitLinkPriceForZone(l.getKitLinkId(), GC.tempCreatedJob.getPriceGroupId());
                        l.setPrice(price);
                    }
                    else {
                        KitItem kitItem = GC.getDBHelper().dbService().getEntityDB(KitItem.getSelectByKitLinkId(l.getKitLinkId()), KitItem.class);
                        if (kitItem != null)
                            l.setPrice(kitItem.getKitPrice());
                    }
                }
                else {
                    if(service.hasPartPriceForGroup(l.getPartId(), GC.tempCreatedJob.getPriceGroupId()))
                    {
                        double price = service.getPartPriceForZone(l.getPartId(), GC.tempCreatedJob.getPriceGroupId());
                        l.setPrice(price);
                    }
                    else {
                        if (l.getLineType() == EnumSB.JobLineType.Product) {
                            Product prod = GC.getDBHelper().dbService().getEntityDB(Product.getSelectSQL(l.getPartId()), Product.class);
                            if (prod != null)
                                l.setPrice(prod.getPrice());
                        } else if (l.getLineType() == EnumSB.JobLineType.Service) {
                            Service serv = GC.getDBHelper().dbService().getEntityDB(Service.getSelectSQL(l.getPartId()), Service.class);
                            if (serv != null)
                                l.setPrice(serv.getPrice());
                        }
                    }
                }

                // Read again for each line. Tax model type 1 recalculates the line's global taxes
                // before it is saved.
                disableInternalTaxes = CoreApplication.get().requestService(DeviceSettingService.class).getTaxModelType() == 1;

                if (disableInternalTaxes)
                    JobLine.recalculateLineGlobalTaxes(l, GC.tempCreatedJob);
                GC.getDBHelper().changeJobLine(l, GC.tempCreatedJob, null);
            }
        }
    }

    @Override
    public void onEditLocation(CeoLocation l, boolean closeActivity)
    {
        if (l == null) return;

        // Marks the passed location for editing. No copy is made before the form opens.
        l.isInEditMode = true;

        view.showEditForm(EnumSB.NewJobClientType.ItemLocation, null, l, null, false, closeActivity);
    }

    @Override
    public void onContactSelected(CeoContact c)
    {
        if (c == null ) return;

        // The final step: the contact is written into the job and the screen closes. Without a job
        // nothing changes.
        if (GC.tempCreatedJob != null) {
            GC.tempCreatedJob.setContactInfo(c);
            selectedContact = c;
            view.closeSelf();
        }
    }

    @Override
    public void onEditContact(CeoContact c, boolean closeActivity)
    {
        if (c == null) return;
        c.isInEditMode = true;
        // Starts loading the location picker for the contact's customer while the edit form opens.
        getAndSetLocationsToSelect(c.getCustomerID(), c.getLocationID());
        view.showEditForm(EnumSB.NewJobClientType.ItemContact, null, null, c, false, closeActivity);
    }

    @Override
    public void onRestoreState()
    {
        // Reset first, so a later call with a valid session unblocks the list loaders.
        reloginOn = false;
        if( GC.checkSession() == false)
        {
            // On a failed session check, starts relogin with -1 and false, then blocks the list
            // loaders.
            GC.relogin(-1, false);
            reloginOn = true;
            return;
        }
    }

    @Override
    public  void onSaveState() {

        // onRefresh reads this saved filter back to restore the search.
        GC.putPrfString("VS_JOB_CUSTOMER_LIST_FILTER", view.getFilter());

        GC.saveLastState(GlobalController.STATE_JOB_SELECT_CUSTOMER);
    }

    private int getTempId()
    {
        // The negated time value gives a negative id, which the comment below treats as the mark
        // of a new record.
        int id = DateUtils.getTimeAsInt();
        return id*-1; // negative ids mark new records
    }

    @Override
    public void onNewCustomer()
    {
        // Builds a new customer, a primary location and a first contact, linked through their
        // temporary ids. They are opened together in the form as new records, without closing the
        // activity.
        CeoCustomer c = new CeoCustomer(true);
        c.setCustomerID(getTempId());

        CeoLocation l = new CeoLocation(true);
        l.setLocationID(getTempId());
        l.setCustomerID(c.getCustomerID());
        l.setPrimary(true);
        l.setLocationName("Primary");
        // PBT names the first location "Service Address" instead of "Primary".
        if (GC.IsBackendPBT()) l.setLocationName("Service Address");

        CeoContact con = new CeoContact(true);
        con.setContactID(getTempId());
        con.setLocationID(l.getLocationID());
        con.setCustomerID(c.getCustomerID());
        con.setDisplayOrder(1);

        view.showEditForm(EnumSB.NewJobClientType.ItemCustomer, c, l, con, true, false);
    }

    @Override
    public void onNewLocation()
    {
        CeoLocation l = new CeoLocation(true);
        l.setLocationID(getTempId());
        l.setCustomerID(GC.tempCreatedJob.getCustomerID());

        // Checks the selected customer's locations when a customer is selected, and otherwise
        // list. Example: no customer selected and an empty list make the new location primary.
        boolean firstAdd = selectedCustomer != null ? selectedCustomer.Locations == null || selectedCustomer.Locations.size() == 0 : list == null || list.size() == 0;
        if (firstAdd)
        {
            //set location as primary if no existed yet
            l.setPrimary(true);
            l.setLocationName("Primary");
            if (GC.IsBackendPBT()) l.setLocationName("Service Address");
        }

        view.showEditForm(EnumSB.NewJobClientType.ItemLocation, null, l, null);
    }

    @Override
    public void onZipCodeFilter(String zipCodeFragment) {
        fillZoneList(zipCodeFragment);
    }

    private void fillZoneList(final String zipCodeFragment) {
        GC.getAppController().postDBRunnable(new Runnable() {
            @Override
            public void run() {
                Vector zoneListLocal = new Vector();
                // On SB360 no zones are queried, so only the blank entry is offered.
                if (!GC.IsBackendSB360()) {
                    zoneListLocal = GC.getDBHelper().getZonesSelectorFromDB(zipCodeFragment);
                }
                Zone blank = new Zone(true);
                // The blank zone at index 0 lets the user pick no zone.
                zoneListLocal.add(0, blank);
                long recommended = 0;
                // Stops at the first zone marked recommended by moving i past the end. With none
                // marked, 0 is passed as the recommendation.
                for (int i = 0; i < zoneListLocal.size(); i++) {
                    Zone z = (Zone) zoneListLocal.elementAt(i);
                    if (z.isRecommended)
                    {
                        recommended = z.getZoneID();
                        i = zoneListLocal.size();
                    }
                }
                final long recommendedFin = recommended;
                final Vector zoneListFinal = zoneListLocal;
                GC.getAppController().postMainRunnable(new Runnable() {
                    @Override
                    public void run() {
                        view.setZoneList(zoneListFinal, recommendedFin);
                    }
                });
            }
        });
    }

    public void getAndSetZoneList(final long zoneId)
    {
        GC.getAppController().postDBRunnable(new Runnable() {
            @Override
            public void run() {
                // An empty fragment loads every zone. The blank entry is then put first, and
                // zoneId is preselected.
                final Vector zoneList = GC.getDBHelper().getZonesSelectorFromDB("");
                Zone blank = new Zone(true);
                zoneList.add(0, blank);
                GC.getAppController().postMainRunnable(new Runnable() {
                    @Override
                    public void run() {
                        view.setZoneList(zoneList, zoneId);
                    }
                });
            }
        });
    }

    @Override
    public void onNewContact()
    {
        // Fills the location picker while the new contact form opens.
        getAndSetLocationsToSelect(GC.tempCreatedJob.getCustomerID(), GC.tempCreatedJob.getLocationId());

        CeoContact c = new CeoContact(true);
        c.setContactID(getTempId());
        c.setLocationID(GC.tempCreatedJob.getLocationId());
        c.setCustomerID(GC.tempCreatedJob.getCustomerID());
        // The new contact goes after the existing ones. Example: a selected location with 2
        // contacts gives display order 3. With no selected location, the size of list is used
        // instead.
        int count = 1;
        if (selectedLocation != null) {
            if (selectedLocation.AllContacts != null) count += selectedLocation.AllContacts.size();
        }
        else
        {
            if (list != null) count += list.size();
        }
        c.setDisplayOrder(count);

        view.showEditForm(EnumSB.NewJobClientType.ItemContact, null, null, c);
    }

    /**
     * Returns the first failing message, or an empty string when the customer is valid. Checks run
     * in order: type, company name, names, then SB360 display name and uniqueness.
     */
    private String validateCustomer(CeoCustomer customer)
    {
        // Type ids 1 and 2 are the only ones accepted, except on PBT where the type isn't checked.
        if(  (customer.getCustTypeID() != 2L) &&
                (customer.getCustTypeID() != 1L) && !GC.IsBackendPBT() )
            return    "Customer type not specified";

        if( GC.IsBackendServiceCEO() )
        {
            if(  customer.getCustTypeID() == 2L )
                if( StringUtilis.strIsEmptyOrWhiteSpace(customer.getCompanyName()) )
                    return    "Company name not specified";
        }

        // Type 1, or any PBT customer, needs a first or last name. SB360 reports the missing field
        // as the display name.
        if ( (customer.getCustTypeID() == 1L || GC.IsBackendPBT()) &&
                StringUtilis.strIsEmptyOrWhiteSpace(customer.getFirstName()) &&
                StringUtilis.strIsEmptyOrWhiteSpace(customer.getLastName()) )
            if (GC.IsBackendSB360())
                return    "Display name not specified";
            else
                return    "First and last name not specified";

        if (GC.IsBackendSB360() && StringHelper.isEmptyOrWhiteSpace(customer.getFirstName()))
            return "Display name not specified";

        if (GC.IsBackendSB360())
        {
            String displayName = customer.getFirstName().trim();
            // The trimmed first name is counted among customers other than this id, so saving an
            // existing customer unchanged isn't a duplicate.
            int count = GC.getDBHelper().dbService().getTableRecordCount(CeoCustomer.getCountByDisplayNameSQL(displayName, customer.getCustomerID()));
            if (count > 0)
                return "Duplicate display name";
        }

        return "";
    }

    @Override
    public void onSaveCustomer(final CeoCustomer c, final CeoLocation l, final CeoContact con)
    {
        // Validates the customer, then the location and the contact when they are given. The first
        // message is shown and nothing is saved.
        String valid = validateCustomer(c);
        if (!StringUtilis.strIsEmpty(valid)) {view.showNotValidMessage(valid); return;}

        if (l != null)
        {
            valid = validateLocation(l);
            if (!StringUtilis.strIsEmpty(valid)) {view.showNotValidMessage(valid); return;}
        }
        if (con != null)
        {
            valid = validateContact(con);
            if (!StringUtilis.strIsEmpty(valid)) {view.showNotValidMessage(valid); return;}
        }

        // Fields stay disabled until the save finishes and the main-thread step re-enables them.
        view.enableDisableFields(false);

        GC.getAppController().postDBRunnable(new Runnable() {
            @Override
            public void run() {
                // Zone pricing and tax rates are set on the location before it is written.
                if (l != null) FillLocationFieldsBeforeSave(l);

                // A customer with no location or contact is saved alone. Otherwise all of them go
                // through the combined save.
                if(c != null && l == null && con == null)
                    GC.getDBHelper().saveCustomer(c);
                else
                    GC.getDBHelper().saveCustomerAndLocation(c, l, con);

                GC.getAppController().postMainRunnable(new Runnable() {
                    @Override
                    public void run() {
                        // After saving, the job takes the customer, then the location and contact
                        // when present, and the screen closes.
                        if(GC.tempCreatedJob != null)
                        {
                            GC.tempCreatedJob.setCustomerInfo(c);
                            if (l != null)
                                GC.tempCreatedJob.setLocation(l, !GC.IsBackendPBT());
                            if (con != null)
                                GC.tempCreatedJob.setContactInfo(con);
                        }
                        view.enableDisableFields(true);
                        view.closeSelf();
                    }
                });
            }
        });
    }

    private String validateLocation(CeoLocation l)
    {
        // Checks run in order: customer id, location name, then at least one of the six address
        // fields being non-blank.
        if ( l.getCustomerID() == 0 )
            return "Customer not specified for this address";
        else if (StringUtilis.strIsEmptyOrWhiteSpace(l.getLocationName()))
            return "Address name not specified";
        else if (StringUtilis.strIsEmptyOrWhiteSpace(l.getAddress1()) &&
                StringUtilis.strIsEmptyOrWhiteSpace(l.getAddress2()) &&
                StringUtilis.strIsEmptyOrWhiteSpace(l.getAddress3()) &&
                StringUtilis.strIsEmptyOrWhiteSpace(l.getCity()) &&
                StringUtilis.strIsEmptyOrWhiteSpace(l.getStateOrProvince()) &&
                StringUtilis.strIsEmptyOrWhiteSpace(l.getPostalCode()))
            return "Please enter at least one of the address fields";

        return "";
    }

    @Override
    public void onSaveLocation(final CeoLocation  l)
    {
        String valid = validateLocation(l);
        if (!StringUtilis.strIsEmpty(valid)) {view.showNotValidMessage(valid); return;}

        view.enableDisableFields(false);

        GC.getAppController().postDBRunnable(new Runnable() {
            @Override
            public void run() {
                // Zone pricing and tax rates are set on the location before it is written.
                FillLocationFieldsBeforeSave(l);

                GC.getDBHelper().saveLocation(l);

                GC.getAppController().postMainRunnable(new Runnable() {
                    @Override
                    public void run() {

                        // Gives the saved location the contacts of the first location of the
                        // selected customer, or of list. Null is used when there are no locations.
                        if (selectedCustomer != null) {
                            l.AllContacts = (Vector) (OtherUtils.vempty(selectedCustomer.Locations) ? null : ((CeoLocation) selectedCustomer.Locations.elementAt(0)).AllContacts);
                        }
                        else {
                            l.AllContacts = (Vector) (OtherUtils.vempty(list) ? null : ((CeoLocation) list.elementAt(0)).AllContacts);

                        }
                        // Runs the whole location selection path: price group, taxes, summary and
                        // the next step.
                        onLocationSelected(l);
                        view.enableDisableFields(true);
                    }
                });
            }
        });
    }

    private void FillLocationFieldsBeforeSave(CeoLocation location)
    {
        // Any zone id above 0 sets the zone active, and the matching zone's pricing id is copied
        // over. The loop ends early by moving k past the end.
        if (location.getZoneId() > 0) {
            location.setZoneActive(true);
            Vector zones = GC.getDBHelper().getZonesFromDB();
            if (!OtherUtils.vempty(zones)) {
                for (int k = 0; k < zones.size(); k++) {
                    Zone z = (Zone) zones.elementAt(k);
                    if (z.getZoneID() == location.getZoneId()) {
                        location.setZoneActive(true);
                        location.setZonePricingID(z.getZonePricingID());
                        k = zones.size();
                    }
                }
            }
        }
        // Each enabled tax type gets its rate from the location's tax code. A disabled type has
        // its code set to 0, and its rate is left as it was.
        if (GC.TaxType1Enabled())
            location.setTaxRate1(GC.getTaxRate(location.getTaxCodeId1()));
        else location.setTaxCodeId1(0L);

        if (GC.TaxType2Enabled())
            location.setTaxRate2(GC.getTaxRate(location.getTaxCodeId2()));
        else location.setTaxCodeId2(0L);

        if (GC.TaxType3Enabled())
            location.setTaxRate3(GC.getTaxRate(location.getTaxCodeId3()));
        else location.setTaxCodeId3(0L);


    }

    private String validateContact(CeoContact c)
    {
        // A location is required first. The name rules then depend on the backend: ServiceCEO
        // needs a contact name and SB360 a first name.
        if ( c.getLocationID() == 0 )
            return "Please enter customer address";
        else if (GC.IsBackendServiceCEO() && StringUtilis.strIsEmptyOrWhiteSpace(c.getContactName()))
            return "Please enter contact name ";
        else if (GC.IsBackendSB360() && StringHelper.isEmptyOrWhiteSpace(c.getFirstName()))
            return "Please enter contact first name ";

        else if ( StringUtilis.strIsEmptyOrWhiteSpace(c.getEmail()) && StringUtilis.strIsEmptyOrWhiteSpace(c.getFullPhone1()) && StringUtilis.strIsEmptyOrWhiteSpace(c.getFullPhone2()) && !GC.IsBackendSB360())
            return "Please enter a valid email address or one of the phone numbers!";
        else if ( !StringUtilis.strIsEmptyOrWhiteSpace(c.getEmail()) && !StringHelper.isEmailAddress(c.getEmail(),  GC.IsBackendSB360() ? StateFragment.Backend.SB360 : StateFragment.Backend.CEO))
            return  "Please enter a valid email address";
        return "";
    }

    @Override
    public void onSaveContact(final CeoContact  c)
    {
        String valid = validateContact(c);
        if (!StringUtilis.strIsEmpty(valid)) {view.showNotValidMessage(valid); return;}

        view.enableDisableFields(false);

        GC.getAppController().postDBRunnable(new Runnable() {
            @Override
            public void run() {
                // After saving, onContactSelected writes the contact to the job and closes the
                // screen.
                GC.getDBHelper().saveContact(c);
                GC.getAppController().postMainRunnable(new Runnable() {
                    @Override
                    public void run() {
                        onContactSelected(c);
                        view.enableDisableFields(true);
                    }
                });
            }
        });
    }

    @Override
    public void onCancelCustomer() {
        // Shows the current list again under the given type, without querying the database.
        view.setList(list, EnumSB.NewJobClientType.ItemCustomer);
    }

    @Override
    public void onCancelLocation() {
        view.setList(list, EnumSB.NewJobClientType.ItemLocation);
    }

    @Override
    public void onCancelContact() {
        view.setList(list, EnumSB.NewJobClientType.ItemContact);
    }
}
