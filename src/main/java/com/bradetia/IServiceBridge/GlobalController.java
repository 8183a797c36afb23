/*
 * Acts as a process-wide hub for the client app. It wraps the app controller's preference store in
 * typed getters and setters. It keeps lazily filled in-memory caches of lookup lists, jobs, tasks,
 * time cards, forms and notes, read through DataBaseHelper, and it routes screen-state codes to
 * IAppController after rebuilding the back stack. Most getters load from the local database when
 * their cache is empty and then return the live cached collection, while recash_ methods clear
 * that collection in place and reload it. Presenters register through setters so background work
 * can push refreshes, usually posted to the main thread. Session validity comes from the SID
 * preference plus the LOGIN_LAST_DATE stamp, which showState renews on every navigation.
 */
package com.bradetia.IServiceBridge;

import com.bradetia.IServiceBridge.data.entity.CustomField;
import com.bradetia.IServiceBridge.data.entity.Employee;
import com.bradetia.IServiceBridge.data.entity.IEntityNotes;
import com.bradetia.IServiceBridge.data.entity.Job;
import com.bradetia.IServiceBridge.data.entity.JobCategory;
import com.bradetia.IServiceBridge.data.entity.Kit;
import com.bradetia.IServiceBridge.data.entity.Product;
import com.bradetia.IServiceBridge.data.entity.Service;
import com.bradetia.IServiceBridge.data.entity.Task;
import com.bradetia.IServiceBridge.data.entity.TaskStatus;
import com.bradetia.IServiceBridge.iservice.IDatabase;
import com.bradetia.IServiceBridge.iservice.IWebService;
import com.bradetia.IServiceBridge.presenter.CeoCustomerCFPresenter;
import com.bradetia.IServiceBridge.presenter.CustomFormListPresenter;
import com.bradetia.IServiceBridge.presenter.CustomFormPresenter;
import com.bradetia.IServiceBridge.presenter.DashBoardPresenter;
import com.bradetia.IServiceBridge.presenter.EntityNotesPresenter;
import com.bradetia.IServiceBridge.presenter.EquipmentItemPresenter;
import com.bradetia.IServiceBridge.presenter.EquipmentItemsListPresenter;
import com.bradetia.IServiceBridge.presenter.JobListPresenter;
import com.bradetia.IServiceBridge.presenter.JobPaymentListPresenter;
import com.bradetia.IServiceBridge.presenter.JobPaymentPresenter;
import com.bradetia.IServiceBridge.presenter.JobPresenter;
import com.bradetia.IServiceBridge.presenter.TCBlocksPresenter;
import com.bradetia.IServiceBridge.presenter.TCPresenter;
import com.bradetia.IServiceBridge.presenter.WebServicePresenter;
import com.bradetia.ServiceBridge.equipment.entity.EquipmentItemCategory;
import com.bradetia.ServiceBridge.equipment.entity.EquipmentItemModel;
import com.bradetia.SysLog;
import com.bradetia.sb.ui.fragment.StateFragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import com.bradetia.DebugVars;
import com.bradetia.IServiceBridge.data.entity.CustomerSubType;
import com.bradetia.IServiceBridge.data.entity.EquipmentStatus;
import com.bradetia.IServiceBridge.data.entity.FormJson;
import com.bradetia.IServiceBridge.data.entity.MarketingCode;
import com.bradetia.IServiceBridge.data.entity.NotesTemplate;
import com.bradetia.IServiceBridge.data.entity.PriceLevel;
import com.bradetia.IServiceBridge.data.entity.TaxCode;
import com.bradetia.IServiceBridge.data.entity.Team;
import com.bradetia.IServiceBridge.utils.OtherUtils;
import com.bradetia.IServiceBridge.utils.StringUtilis;
import java.util.Collection;
import com.bradetia.IServiceBridge.data.IEntity;
import com.bradetia.IServiceBridge.data.entity.EmployeeMyTeam;
import com.bradetia.IServiceBridge.data.entity.EquipmentCondition;
import com.bradetia.IServiceBridge.data.entity.EquipmentFieldName;
import com.bradetia.IServiceBridge.data.entity.JobSubStatus;
import com.bradetia.IServiceBridge.data.entity.OrderType;
import com.bradetia.IServiceBridge.data.entity.TaskAssignee;
import com.bradetia.IServiceBridge.data.entity.TaskTaskAssignee;
import com.bradetia.IServiceBridge.data.entity.TaskToCustomerLink;
import com.bradetia.IServiceBridge.data.entity.TaskToJobLink;
import com.bradetia.IServiceBridge.data.entity.TimeCardBlock;
import com.bradetia.IServiceBridge.data.entity.TimeCardCode;
import com.bradetia.IServiceBridge.data.entity.TimeCardRole;
import java.util.Comparator;
import org.joda.time.LocalDate;
import com.bradetia.IServiceBridge.data.entity.CeoCustomerCustomFields;
import com.bradetia.IServiceBridge.data.entity.EquipmentItem;
import com.bradetia.sb.ui.fragment.job.OnlineJobFragment;
import com.bradetia.IServiceBridge.data.entity.CeoCustomerNotes;
import com.bradetia.IServiceBridge.data.entity.CeoLocationNotes;
import com.bradetia.IServiceBridge.data.entity.FormsDataH;
import com.bradetia.IServiceBridge.data.entity.TimeCardDay;
import com.bradetia.IServiceBridge.utils.DateUtils;
import com.bradetia.IServiceBridge.data.object.EnumSB;
import com.bradetia.IServiceBridge.data.object.SystemWSParam;
import com.bradetia.IServiceBridge.iview.ILoginView;
import com.bradetia.ServiceBridge.cloudmessaging.CloudMessagingService;
import com.bradetia.core.applciation.CoreApplication;
import com.bradetia.ServiceBridge.entity.PagedEntityHelper;
import com.bradetia.IServiceBridge.data.entity.CompanyBranch;
import com.bradetia.IServiceBridge.data.entity.CompanyProfile;
import com.bradetia.ServiceBridge.R;
import com.bradetia.ServiceBridge.client.AppGlobal;

/**
 * The type Global controller.
 * This class is central location for accessing system preferences of user.
 */
public class GlobalController {
    /**
     * Same value that getSBAPIURL and setSBAPIURL use as a literal key for the stored API base
     * URL.
     */
    private static final String PRF_WS_URL = "WS_URL";
    private static final String ROLE_SORT_BY = "_ROLE_SORT_BY";

    /**
     * Posted to the main thread by onStart when the database cannot be created or opened;
     * showState handles STATE_APP_STOP before any session check, so this screen opens even without
     * a session.
     */
    Runnable rappStop=new Runnable() {
        public void run() {showState(STATE_APP_STOP); }
    };

    /**
     * Posted by checkActive when the device is reported inactive or the check throws;
     * STATE_INACTIVE equals 77, the value showState tests to open the device-not-active view
     * without a session check.
     */
    Runnable rappinactive=new Runnable() {

        @Override
        public void run() {
            showState(STATE_INACTIVE);
        }
    };

    public Job lastJobNotesJob =null;
    public IEntityNotes lastEntityNote =null;

    /**
     * Both stay null until first read; getCompanyBranches and getCompanyProfiles load them, and
     * the matching clear methods set them back to null so the next read queries again.
     */
    private Vector _companyBranches = null;
    private Vector _companyProfiles = null;

    private Vector _CustomerCFCache = null; // customer custom fields cache
    /**
     * Customer and location notes caches, filled by getCustomerNotesCash and getLocationNotesCash
     * and searched by customer or location id; each supports the mark-then-delete pair of methods
     * further down.
     */
    private Vector _CustomerNotesCache=null;
    private Vector _LocationNotesCache=null;

    // jobs and estimates list caches
    private Vector _jobsListCash = null; // jobs list cache
    /**
     * These lists and _dashboardJobsCash are replaced with fresh Vectors by recountJobs each time
     * _jobsListCash is loaded; the add_ methods append to them and skip jobs that are already
     * present.
     */
    private Vector _jobsDueCash = new Vector();; // jobs due list cache
    private Vector _jobsCreatedCash = new Vector();; // created jobs list cache
    private Vector _jobsCreatedEstCash = new Vector();; // created estimates list cache
    private Vector _estsDueCash = new Vector();; // estimates due list cash
    private Vector _dashboardJobsCash = new Vector();; // dashboard jobs cash

    public boolean firstDashboardRefresh = true; // global variable in GlobalController.java
    /**
     * Equipment model and category lists stay null until first use; their getters load them once
     * and then hand out copies.
     */
    private List<EquipmentItemCategory> _equipmentItemCategoriesCash;
    private List<EquipmentItemModel> _equipmentItemModelsCash;
    //Time Cards cache NEW/////////////////////////////////
    private Vector __tcBlockCash = null;
    /**
     * Time card day cache; like __tcBlockCash it is only read and written through the synchronized
     * accessor methods of the same name without the extra underscore.
     */
    private Vector __tcDaysCash = null;
    private Vector _FormsListCash = null; // job forms cash

    /**
     * Record which query last filled EquipmentItemsCurrentCache: the customer and location ids for
     * the location query, or the job id for the job query, with the other set zeroed.
     * recashEquipmentItems replays that query, and the findEquipmentItemInCache overloads compare
     * against these ids.
     */
    private long LocationEquipmentItemsCacheCustomerId;
    private long LocationEquipmentItemsCacheLocationId;
    private long PBTJobEquipmentItemsCacheJobId;

    /**
     * Current filtered job list for the visible job screen. filterCashJobs replaces this reference
     * on every call, and refreshJobInMemory swaps single entries in it.
     */
    public Vector jobListCache = new Vector();
    /**
     * Starts null; getJobsHistoryCache and addJobsToHistoryCache swap in a new Vector whenever it
     * is null or empty.
     */
    protected Vector jobsHistoryCache = null;
    //job location generated documents
    protected Vector jobLocationGenDocsCache = null;
    public Vector taskListCache = new Vector();

    /**
     * Working lists for the time card screens: filterTCBlocksCarsh rebuilds tcListWork for one
     * employee and day, filterTCDaysCash rebuilds tcDListWork for one employee, and
     * refreshTCInMemory swaps single entries in both.
     */
    public Vector tcListWork = new Vector();
    public Vector tcDListWork = new Vector();
    /**
     * Per-type filtered form lists, each rebuilt by filterCashForms from the _FormsListCash cache.
     */
    public Vector formsCacheDashboard = new Vector();
    public Vector formsCacheJob = new Vector();
    public Vector EquipmentItemsCurrentCache = new Vector(); // used where ei list is shown to keep list of latest requested items (without not approved)

    public boolean closePSList = false;
    public boolean closePaymentList = false;
    public boolean closePayment = false;

    /**
     * LoginShowON stops invokeRelogin from posting a second relogin until setWasRelogin clears it.
     * OnLine and APICallError together give isOnlineNoErrors. BGRunning is only set through
     * setBGRunning. Each relevant change posts a call to the internet status handler.
     */
    private boolean LoginShowON = false;
    private boolean OnLine = false;
    private boolean APICallError = false;
    private boolean BGRunning = false;

    /**
     * Values stored under the BACKEND preference. When that key is missing, every IsBackend check
     * uses Backend_ServiceCEO as its default, so a device with no stored backend counts as
     * Backend_ServiceCEO.
     */
    public static int Backend_ServiceCEO = 0;
    public static int Backend_PBT = 1;
    public static int Backend_SB360 = 3;

    /**
     * Each call reads the BACKEND preference again; nothing is cached, so a stored change takes
     * effect on the next call.
     */
    public boolean IsBackendServiceCEO(){
        return getPrfLong("BACKEND", Backend_ServiceCEO)==Backend_ServiceCEO;
    }
    public boolean IsBackendPBT(){
        return getPrfLong("BACKEND", Backend_ServiceCEO)==Backend_PBT;
    }
    public boolean IsBackendSB360(){
        return getPrfLong("BACKEND", Backend_ServiceCEO)==Backend_SB360;
    }

    /**
     * Only the Backend_SB360 value maps to StateFragment.Backend.SB360; both Backend_PBT and
     * Backend_ServiceCEO map to CEO.
     */
    public StateFragment.Backend getBeckend() {
        return IsBackendSB360() ? StateFragment.Backend.SB360 : StateFragment.Backend.CEO;
    }

    /**
     * Selected-job state lives in preferences rather than in fields; a stored 0, which is also the
     * default, means no job is selected.
     */
    public long getSelectedJobId(){
        return getPrfLong("VS_JOB_SELECTED_JOBID",0);
    }
    public void putSelectedJobId(long JID){
        putPrfLong("VS_JOB_SELECTED_JOBID",JID);
    }
    public void setSelectedJobIdFirstFormToday(boolean val){
        putPrfBoolean("VS_JOB_SELECTED_JOBID_IS_FIRST_FROM_TODAY", val);
    }
    public boolean isSelectedJobIdFirstFormToday(){
        return  getPrfBoolean("VS_JOB_SELECTED_JOBID_IS_FIRST_FROM_TODAY", false);
    }

    public long getLastNormalSelectedJobId(){
        return getPrfLong("VS_JOB_LAST_SELECTED_NORMAL_JOBID",0);
    }
    public void putLastNormalSelectedJobId(long JID){
        putPrfLong("VS_JOB_LAST_SELECTED_NORMAL_JOBID",JID);
    }

    public boolean isCurrentJobHistory(){
        return getPrfBoolean("VS_CurrentJobHistory",false);
    }
    public void setCurrentJobHistory(boolean val){
        putPrfBoolean("VS_CurrentJobHistory",val);
    }

    //region VERY SLOW ACTIONS Show/Hide Progress bar
    public boolean JTREADING__ = false;
    /**
     * Progress texts for the jobs and tasks refresh, changed through the synchronized
     * JTREADING_CASE and JTREADING_STEP methods, which also notify the refresh handler.
     */
    public String JTREADING_CASE__ = "";
    public String JTREADING_STEP__ = "";
    // Tablet mode flag kept in preferences
    public boolean TM() {return getPrfBoolean("THIS_RUNS_ON_TABLET", false); }
    
    /**
     * Setter overload of TM(): logs the new value, then stores it under THIS_RUNS_ON_TABLET.
     * showState and wasLastScreenOnPause branch on this flag.
     */
    public void TM(boolean v) { SysLog.print("set TM: THIS_RUNS_ON_TABLET = " + v);  putPrfBoolean("THIS_RUNS_ON_TABLET", v);}

    public boolean TM_POPUP_OPENED_4L = false; //Tablet popup for Location
    public boolean TM_POPUP_OPENED_4D = false; //Tablet popup for Job Details

    //endregion

    //region VERY SLOW ACTIONS Show/Hide Progress bar
    public String PSKCLCREADING_CASE__ = "";
    /**
     * Progress texts for the products, services and kits refresh. They are changed through the
     * synchronized PSKCLCREADING_CASE and PSKCLCREADING_STEP setters, and each setter notifies the
     * PSKCLC handler.
     */
    public String PSKCLCREADING_STEP__ = "";
    //endregion

    //region VERY SLOW ACTIONS Show/Hide Progress bar
    public boolean TCREADING__ = false;// heavy Time Cards
    /**
     * Screens set these as they pause; wasLastScreenOnPause compares them with simple class names,
     * using the fragment name in tablet mode.
     */
    public String LastScreenOnPause="";// Brief string description of this screen
    public String LastFragmentOnPause="";
    //endregion

    //region HANDLERs
    IHandlers.InternetStatusHandler isH;
    /**
     * All handlers are optional. Each notify method checks for null before posting and again
     * inside the posted runnable, because a handler can be replaced or cleared before the main
     * thread runs it.
     */
    IHandlers.JobNotesIndicatorHandler jobNotesIndicatorHandler;
    IHandlers.JobNotesTabsIndicatorHandler jobNotesTabsIndicatorHandler;
    IHandlers.JTRefreshStatusHandler jtrH;
    IHandlers.PSKCLCRefreshStatusHandler pskclcrH;
    //endregion

    //region USER information
    public boolean JobSignatureVisibleNow = true;
    public boolean JobCustomFieldsVisibleNow = false;
    public boolean JobEquipmentVisibleNow = false;
    public boolean JobDrawingVisibleNow = false;
    public boolean JobGenDocVisibleNow = false;
    public boolean JobCustomerCustomFieldsVisibleNow = true;
    public boolean JobCustomerNotesVisibleNow = true;
    public boolean JobLocationCFVisibleNow = true;
    public boolean JobLocationNotesVisibleNow = true;
    public boolean JobKBVisibleNow = true;

    //endregion

    Vector registeredViews = new Vector();

    /**
     * Unlike the Vector caches, null here marks not loaded, so an empty result from the database
     * stays cached until recash_CustomFieldsCash sets the field back to null.
     */
    private List<CustomField> _customFields=null; // custom jobs fields cash
    /**
     * In-memory selections and a job created but not yet cached; findJob(long) falls back to
     * tempCreatedJob when no cache holds the id.
     */
    public Product selectedPS_Product = null;
    public Service selectedPS_Service = null;
    public Kit selectedPS_Kit = null;
    public Job tempCreatedJob = null;

    /**
     * The lookup caches below share one pattern: get_X loads from the database when the Vector is
     * empty, recash_X clears it in place and reloads, and clearCash empties them all.
     */
    private Vector _CForms = new Vector();; // cash for custom forms list
    private Vector _EQSS = new Vector();; // equipment status cash values
    private Vector _CFEQs = new Vector();; // equipment custom fields cache
    private Vector _CFCus = new Vector();; // customer custom fields cache
    private Vector _CFProd = new Vector();; // product custom fields cache
    private Vector _CFServ = new Vector();; // service custom fields cache
    private Vector _SRTeams = new Vector();; // teams cache
    private Vector _PriceLevels = new Vector();; // price levels cache
    private Vector _MC = new Vector();; // marketing codes cache
    private Vector _CuST = new Vector();; // customer sub types cache
    private Vector _NTempl = new Vector();; // notes templates cache
    private Vector _TXC = new Vector();; // tax codes cache
    /**
     * JobType SubStatuses
     * Entity: JobSubStatus
     */
    private Vector _TSSs = new Vector();; // task sub statuses cash values
    /**
     * TaskStatuses
     * Entity: TaskStatus
     */
    Map<Long, TaskStatus> _taskStatusIdToTaskStatusMap = new HashMap<Long, TaskStatus>();
    /**
     * Collections.emptyList() is immutable, so adding to it throws UnsupportedOperationException.
     * Replace this list with a new one instead of appending to it.
     * Job Categories
     * Entity: JobCategory
     */
    List<JobCategory> _jobCategories = Collections.emptyList();
    /**
     * Tasks
     * Entity: Task
     */
    private List<Task> _tasks = new ArrayList<Task>();
    /**
     * Derived task lists that refreshTasks rebuilds as fresh ArrayLists; their getters hand out
     * copies.
     */
    private List<Task> _totalTasks = new ArrayList<Task>();
    private List<Task> _activeTasks = new ArrayList<Task>();
    private List<Task> _completedTasks = new ArrayList<Task>();
    private List<Task> _newTasks = new ArrayList<Task>();
    /**
     * OrderTypes
     * Entity: OrderType
     */
    private Vector _OTs = new Vector();
    /**
     * Equipment Field Names
     * Entity: EquipmentFieldName
     */
    private Vector _EqFNs = new Vector();
    /**
     * Equipment Conditions
     * Entity: EquipmentCondition
     */
    private Vector _EqCons = new Vector();
    /**
     * My Employee Team
     * Entity: EmployeeMyTeam
     */
    private Vector _TMs = new Vector();; // team members cash
    /**
     * Sales Reps
     * Entity: Employee
     */
    private List<Employee> _salesReps = new ArrayList<Employee>();
    /**
     * Employees
     * Entity: Employee
     */
    private Vector _EMPLs = new Vector();; // employees list
    /**
     * Time Card Roles
     * Entity: TimeCardRole
     */
    private Vector _TCRs = new Vector();; // all time card roles
    /**
     * Time Card Codes
     * Entity: TimeCardCode
     */
    private Vector _TCCs = new Vector();; // all time card codes

    /**
     * Shared instance returned by GCPublic. It is created bare on first request and receives its
     * device and app controller from initGCPublic.
     */
    public static GlobalController _psgc;
    /**
     * Set only by the four-argument constructor. The no-argument constructor that GCPublic uses
     * leaves dbService, dbHelper and wsPresenter null, and the class has no setters for them.
     */
    private DBService dbService;
    private DataBaseHelper dbHelper;
    private WebServicePresenter wsPresenter;
    /**
     * Presenters of the visible screens, registered through the set methods below; every refresh
     * method skips any presenter that is null.
     */
    private DashBoardPresenter dashbPresenter;
    private JobListPresenter jobLisPresenter;
    private JobPresenter jobPresenter;
    private EquipmentItemsListPresenter eiListPresenter;
    private EquipmentItemPresenter eiPresenter;
    private TCPresenter tcPresenter;
    private TCBlocksPresenter tcBlocksPresenter;
    private CustomFormListPresenter CFListTPresenter;
    private CustomFormPresenter CFPresenter;
    private JobPaymentListPresenter PaymentListPresenter;
    private JobPaymentPresenter PaymentPresenter;
    EntityNotesPresenter cuNotesPresenter;
    CeoCustomerCFPresenter cuCFPresenter;

    private IDevice device;
    private IAppController appController;
    /**
     * When true, showState does not rebuild the dashboard and job list entries before opening a
     * job view.
     */
    public static boolean dontUpdateHistory = false;
    public static String intuitKey = "";

    /**
     * The two flags start out of step: AllowAnytimeJobs is false while AllowAnytimeJobsChanged
     * starts true.
     * Starts true so the first allowAnyTimeJobs call reads the preference. Set it to true again
     * after the preference changes.
     */
    public static boolean AllowAnytimeJobsChanged = true;
    private static boolean AllowAnytimeJobs = false;

    /**
     * Static cache of the API base URL, shared by all instances. getSBAPIURL fills it from
     * preferences or the string resource, and setSBAPIURL overwrites it.
     */
    private static String sbAPIURL = null;

    /**
     * This map is static, so it is shared by every GlobalController instance and outlives any
     * single one.
     * Static, so it is shared by all controllers; findJob consults it after the history cache.
     */
    public static Map<Long, Job> JobIdToTaskJobMap = new HashMap<Long, Job>();
    public static Long jobIdToOpen = null;
    public static boolean openNewJob = false;

    /**
     * Screen codes passed to showState and stored by saveLastState. A code with no case in
     * showState's switch, such as STATE_JOB_TO_DO or STATE_JOB_FILTER, reaches the default branch
     * and logs out.
     */
    public static final int STATE_NONE = 0;
    public static final int STATE_APP_STOP = 66;
    /**
     * This value is negative, so showState treats it like any code at or below zero and opens
     * STATE_LOGIN. relogin writes it into LSBR after backing up the previous value.
     */
    public static final int STATE_AFTER_RELOGIN_BACKWARDS = -66;
    public static final int STATE_LOGIN = 100;
    public static final int STATE_INACTIVE = 77;
    public static final int STATE_DASHBOARD = 200;
    public static final int STATE_JOB_LIST = 300;
    public static final int STATE_JOB_LIST_HISTORY = 301;

    public static final int STATE_JOB_P = 530;
    public static final int STATE_JOB_N = 520;
    public static final int STATE_JOB_J = 500;
    public static final int STATE_JOB_GD = 541;
    public static final int STATE_JOB_D = 510;
    public static final int STATE_JOB_S = 540;
    public static final int STATE_JOB_SK = 535;// Job Signature Kit ID
    public static final int STATE_JOB_INSERT_PSK = 580;
    public static final int STATE_JOB_SELECT_PS = 570;
    public static final int STATE_JOB_PAYMENT_LIST = 550;
    public static final int STATE_JOB_PAYMENT = 555;
    public static final int STATE_JOB_CF = 545;
    public static final int STATE_JOB_Attachments = 551;
    public static final int STATE_JOB_CuCF = 546;
    public static final int STATE_JOB_Cu_Notes = 547;
    public static final int STATE_JOB_Cu_Attachments = 1400;
    public static final int STATE_JOB_Loc_Notes = 548;
    public static final int STATE_JOB_KB_List = 549;
    public static final int STATE_JOB_LocCF = 1401;
    public static final int STATE_JOB_Loc_Attachments = 1402;
    public static final int STATE_JOB_SELECT_CUSTOMER = 800;
    public static final int STATE_WON_ESTIMATE_WORK_ORDER_SCHEDULE = 1403;

    public static final int STATE_JOB_FILTER = 1404;

    public static final int STATE_TC = 700;
    public static final int STATE_TC_BLOCKS = 710;
    public static final int STATE_TC_BLOCK = 720;

    public static final int STATE_JOB_TO_DO = 1300;
    public static final int STATE_JOB_FREQUENCY = 1100;
    public static final int STATE_SUPERVISOR_SETTINGS = 1200;
    public static final int STATE_SALESREP_SETTINGS = 1201;

    public static final int STATE_CUSTOM_FORMS_LIST = 900;
    public static final int STATE_CUSTOM_FORM = 910;
    public static final int STATE_CUSTOM_FORM_CHILD = 911;
    public static final int STATE_CUSTOM_FORM_SUMMARY = 920;

    public static final int STATE_EQ_LIST = 999;
    public static final int STATE_EQ_ITEM = 1000;
    public static final int STATE_EQ_SEARCH = 1001;

    public boolean showTCHistory = false;
    public Calendar tcPeriodFrom = null;
    public Calendar tcPeriodTo = null;

    public String transactionIdToVoid;

    /**
     * Bare instance used by GCPublic; device and appController arrive later through initGCPublic,
     * while dbHelper, dbService and wsPresenter stay null.
     */
    public GlobalController() {
    }

    /**
     * Builds the web service presenter and the database service and helper around the supplied
     * interfaces. initGCPublic then writes device and app into the object held in _psgc, creating
     * a bare one if none exists; this constructor never stores itself there.
     */
    public GlobalController(final IDevice device, final IAppController app, final IWebService webService, final IDatabase db) {
        this.device = device;
        this.appController = app;
        this.wsPresenter = new WebServicePresenter(webService);
        this.dbService = new DBService(db);
        this.dbHelper = new DataBaseHelper(dbService, this);

        initGCPublic(device, app);
    }

    //region SETTINGS
    public boolean TimeCardsEnabled(){
        // Several settings below return false outright when IsBackendPBT() is true, whatever the
        // stored preference says; the rest just read their preference with a false default.
        if (IsBackendPBT()) return false;
        return getPrfBoolean("TC_ENABLED", false);
    }
    public boolean ShowInvoiceNotes(){
        if (IsBackendPBT()) return false;
        return getPrfBoolean("SHOW_INVOICE_NOTE", false);
    }
    public boolean KitsEnabled(){
        if (IsBackendPBT()) return false;
        return getPrfBoolean("KITS_ENABLED", false);
    }
    public boolean CeoInventoryEnabled(){
        return getPrfBoolean("INVENTORY_ENABLED", false);
    }
    public boolean EquipmentEnabled(){
        return getPrfBoolean("EQUIPMENT_ENABLED", false);
    }
    public boolean CeoTakeWonNotes(){
        return getPrfBoolean("CEO_TAKE_WON_NOTES", false);
    }
    public boolean CeoTakeLossNotes(){
        return getPrfBoolean("CEO_TAKE_LOST_NOTES", false);
    }
    public boolean AllowNewJob(){
        return getPrfBoolean("ALLOW_NEWJOB", false);
    }
    public boolean allowNewEstimate(){
        return getPrfBoolean("ALLOW_NEWESTIMATES", false);
    }
    public boolean AllowCreateEstimateFromJob(){
        // Needs both the new-estimate permission and its own flag, so turning off new estimates
        // also hides creating an estimate from a job.
        return allowNewEstimate() && getPrfBoolean("AllowCreateEstimateFromJob_3_0", false);
    }
    public boolean CustomFormsEnabled(){
        return getPrfBoolean("_CUSTOM_FORMS_ENABLED", false);
    }
    public int JobCFArrivalAlert(){
        return getPrfInteger("JOB_CF_ARRIVAL_ALERT_2_1", 0);
    }
    public boolean DeviceTeamAssigned(){
        return getPrfBoolean("DEVICE_TEAM_ASSIGNED", false);
    }
    public String DeviceTeamName(){
        return getPrfString("DEVICE_TEAM_NAME", "");
    }
    public boolean DeviceEmployeeAssigned(){
        return getPrfBoolean("DEVICE_EMPL_ASSIGNED", false);
    }
    public String DeviceEmployeeName(){
        return getPrfString("DEVICE_EMPL_NAME", "");
    }
    public boolean DeviceSalesRepAssigned(){
        return getPrfBoolean("DEVICE_SALESREP_ASSIGNED", false);
    }
    public long DeviceSalesRepId(){
        return getPrfLong("DEVICE_SALESREP_ID", 0);
    }
    public boolean CustomerCFEnabled(){
        return getPrfBoolean("ALLOW_CUSTOMER_CF_2_2_1", false);
    }
    public boolean LocationCFEnabled(){
        // Location custom fields are offered only when IsBackendSB360() is true and the preference
        // is set.
        return IsBackendSB360() && getPrfBoolean("AllowLocationCustomFields", false);
    }
    public boolean WonLostEditEstimates(){
        return getPrfBoolean("WON_LOST_EDIT_ESTIMATE_2_4", false);
    }
    public boolean DisplayJobDurationAndPrice(){
        return getPrfBoolean("DISPLAY_JOB_DURATION_AND_PRICE_2_5", false);
    }
    public boolean JobSuspendedNotificationEnabled(){
        return getPrfBoolean("JOB_SUSPENDED_NOTIFICATION_ENABLED_2_5", false);
    }
    public boolean SupervisorRoleEnabled(){
        return getPrfBoolean("SUPERVISOR_ROLE_ENABLED_2_5", false);
    }
    public boolean CustomerNotesEnabled(){
        if (IsBackendPBT()) return false;
        return getPrfBoolean("CUSTOMER_NOTES_ENABLED_2_5", false);
    }
    public boolean LocationNotesEnabled(){
        if (IsBackendPBT()) return false;
        return getPrfBoolean("LOCATION_NOTES_ENABLED_2_5", false);
    }
    public boolean DocsPrintPreviewEnabled(){
        return getPrfBoolean("DOCS_PRINT_PREVIEW_2_5", false);
    }
    public boolean DisplayJobLineTotal(){
        return getPrfBoolean("DisplayJobLineTotal_2_6", false);
    }
    public boolean DisallowJobTimeBlocksEdit(){
        return getPrfBoolean("DisallowJobTimeBlocksEdit_2_6", false);
    }
    public boolean KnowledgeBaseEnabled(){
        // Forced on when IsBackendSB360() is true, regardless of the stored preference.
        return getPrfBoolean("KnowledgeBaseEnabled_2_6", false) || IsBackendSB360();
    }
    public boolean AllowWOMultipleCustomerEmails(){
        return getPrfBoolean("AllowWOMultipleCustomerEmails_2_6", false);
    }
    public boolean DisallowArriveAtTwoJobs(){
        return getPrfBoolean("DisallowArriveAtTwoJobs_2_7", false);
    }
    public boolean AllowJobHistory(){
        return getPrfBoolean("AllowJobHistory_2_7", false);
    }
    public boolean AllowNewProjectVisits_2_7(){
        return getPrfBoolean("AllowNewProjectVisits_2_7", false);
    }
    public boolean AllowViewCoworkers(){
        if (IsBackendPBT()) return false;
        return getPrfBoolean("AllowViewCoworkers_2_7", false);
    }
    public boolean AllowPaymentHistory(){
        return getPrfBoolean("AllowPaymentHistory_2_7", false);
    }
    public boolean AllowJobLinesCustomFields(){
        if (IsBackendPBT()) return false;
        return getPrfBoolean("AllowJobLinesCustomFields_2_7", false);
    }
    public boolean AgreementOnSignatureEnabled(){
        return getPrfBoolean("AgreementOnSignatureEnabled_2_7", false);
    }
    public boolean DisplayJobEditor(){
        return getPrfBoolean("DisplayJobEditor_2_7", false);
    }
    public String DeviceTeamMembers(){
        return getPrfString("DeviceTeamMembers_2_7", "");
    }
    public boolean DisplayInFieldPayment(){
        if (IsBackendPBT()) return false;
        return getPrfBoolean("DisplayInFieldPayment_2_7", false);
    }
    public int MaxOperationsRetries(){
        // Defaults to 30, the same value that resetPrivilegies writes and that
        // PrefNames.PRF_OPQ_RETRIES_MAX_def holds.
        return getPrfInteger("MaxOperationsRetries", 30);
    }
    public boolean AllowJobDrawings(){
        return getPrfBoolean("AllowJobDrawings_2_7", false);
    }
    public boolean HidePricesAndPaymentForTPBCustomer(){
        return getPrfBoolean("HidePricesAndPaymentForTPBCustomer_2_7", false);
    }
    public boolean DisplayNoProductsServicesReminder(){
        return getPrfBoolean("DisplayNoProductsServicesReminder_2_8", false);
    }
    public int JobCustomFieldEmptyOnFinishedReminderIndex(){
        return getPrfInteger("JobCustomFieldEmptyOnFinishedReminder_2_8", 0);
    }
    //endregion

	public void clearCash()
	{
		// Drops every list cache so the next getter reloads from the database. Vectors are emptied
		// in place, so a caller still holding one sees it empty. _customFields is set to null
		// because its getter tests for null, and _jobCategories is replaced because an emptyList
		// cannot be cleared. Left untouched: _salesReps, the task lists and status map, customer
		// and location notes, job history, company profiles and branches, and equipment models and
		// categories.
		clearCollection(this._customFields);
		this._customFields=null;

		this.clearCollection(this._TSSs);

		clearCollection(_OTs);
		clearCollection(_EqFNs);
		clearCollection(_EqCons);
		clearCollection(_TMs);
		clearCollection(_EMPLs);
		clearCollection(_TCCs);
		clearCollection(_TCRs);

		this.clearCollection(_CForms); ; // cash for custom forms list
		this.clearCollection(_EQSS); ; // equipment status cash values
		this.clearCollection(_CFEQs); ; // equipment custom fields cache
		this.clearCollection(_CFCus); ; // customer custom fields cache
		this.clearCollection(_SRTeams); ; // teams cache
		this.clearCollection(_PriceLevels); ; // price levels cache
		this.clearCollection(_MC); ; // marketing codes cache
		this.clearCollection(_CuST); ; // customer sub types cache
		this.clearCollection(_NTempl); ; // notes templates cache
		this.clearCollection(_TXC); ; // tax codes cache
		this.clearCollection(_CFProd); ; // product custom fields cache
		this.clearCollection(_CFServ); ; // service custom fields cache

		this.clearCollection(_dashboardJobsCash); ; // dashboard jobs cash

		// Emptying _jobsListCash makes the next getJobsCash reload jobs and rerun recountJobs,
		// which rebuilds the derived lists cleared just below.
		this.clearCollection(this._jobsListCash);
		this.clearCollection(_jobsDueCash);
		this.clearCollection(_jobsCreatedCash);
		this.clearCollection(_jobsCreatedEstCash);
		this.clearCollection(_estsDueCash);
		this.clearCollection(this.jobListCache);
		this.clearCollection(taskListCache);
		clearCollection(this.EquipmentItemsCurrentCache);

		this.clearCollection(this._CustomerCFCache);

		// The time card caches go through their synchronized accessors; either may still be null,
		// which clearCollection ignores.
		this.clearCollection(_tcDaysCash());
		this.clearCollection(_tcBlockCash());

		this.clearCollection(this.tcListWork);
		this.clearCollection(this.tcDListWork);

		this.clearCollection(this._FormsListCash);

		this.clearCollection(this.formsCacheDashboard);
		this.clearCollection(this.formsCacheJob);
		this._jobCategories = Collections.emptyList();
	}
	/**
	 * Null-safe clear. It empties the collection object itself, so every holder of that reference
	 * is affected, not only this controller's field.
	 */
	public void clearCollection(Collection<?> _vc)  {

		 if (_vc != null) {
		    _vc.clear();
		 }
	}

	/**
	 * Time-card-only subset of clearCash; the caches reload on the next getTCBlocksCash or
	 * getTCDaysCash call.
	 */
	public void cleanTCCash(){
		SysLog.print("GC. cleanTCCash executed ==");
		this.clearCollection(_tcDaysCash());
		this.clearCollection(_tcBlockCash());
		this.clearCollection(this.tcListWork);
		this.clearCollection(this.tcDListWork);
	}

	/**
	 * Eagerly reloads a subset of lookup caches. Teams, price levels, notes templates, order
	 * types, equipment field names and conditions, employees and sales reps are not reloaded here;
	 * they refill lazily on their next get call. onStart calls this before goToLastState.
	 */
	public void recacheLists()
	{
		SysLog.print("Reading cache list end");

		this.recash_CustomFieldsCash();
		this.recash_TaskSubStatuses();
		this.recash_TeamMembersCash();
		this.recash_TimeCardCodesCash();
		this.recash_TimeCardRolesCash();
		this.recash_CustomFormsCash();
		this.recash_EQSSCash();
		this.recash_CustomFieldsEQCash();
		this.recash_CustomFieldsCuCash();
		this.recash_CustomFieldsCuCash();
		this.recash_CustomFieldsProdCash();
		this.recash_CustomFieldsServCash();
		this.recash_MarketingCodeCash();
		this.recash_CustomerSubTypesCash();
		this.recash_TaxCodeCash();

		SysLog.print("Read cache list start");
	}

	/**
	 * Clear-then-get is the refresh step for every Vector cache: clearing first makes the empty
	 * check in the getter true, so the getter queries again.
	 */
	public void recash_CustomFormsCash()
	{
		this.clearCollection(_CForms);
		get_CustomFormsCash();
	}

	/**
	 * Returns the live cached Vector of FormJson rows and loads it when empty. A database error
	 * logs and stores a fresh empty Vector, so the next call tries again. A query that returns no
	 * rows also leaves the cache empty, so every call re-queries until rows exist.
	 */
	public Vector get_CustomFormsCash()
	{
		if (OtherUtils.vempty(_CForms))
		{
			try{

				_CForms = this.getDBHelper().dbService().getEnitiesDB(FormJson.getSelectSQL(),FormJson.class,null);

			}
			catch(Exception ex)
			{
				SysLog.print("LIST CASH ERROR get_CustomFormsCash " + ex.getMessage());
				_CForms = new Vector();
			}
		}
		return _CForms;
	}

	public void recash_EQSSCash()
	{
		this.clearCollection(_EQSS);
		get_EQSSCash();
	}

	public Vector get_EQSSCash()
	{
		if (OtherUtils.vempty(_EQSS))
		{
			try{
				_EQSS = this.getDBHelper().dbService().getEnitiesDB(EquipmentStatus.getSelectSQL(),EquipmentStatus.class,null);
			}
			catch(Exception ex)
			{
				SysLog.print("LIST CASH ERROR get_EQSSCash " + ex.getMessage());
				_EQSS = new Vector();
			}
		}
		return _EQSS;
	}

	public void recash_CustomFieldsCash(){

		this.clearCollection(this._customFields);
		this._customFields=null;

		get_CustomFieldsCash();
	}

	/**
	 * Job custom fields use a null test instead of the empty test used elsewhere. On error, an
	 * uncached empty list is returned and _customFields stays null, so the next call retries.
	 */
	public List<CustomField> get_CustomFieldsCash()
	{
		if (_customFields==null)
		{
			try{

				_customFields = this.getDBHelper().dbService().getEnityList(CustomField.class,CustomField.getSelectByTypeSQL(EnumSB.CustomFieldsTypes.Job));

			}
			catch(Exception ex)
			{
				SysLog.print("LIST CASH ERROR get_CustomFieldsCash " + ex.getMessage());
				return new ArrayList<>();
			}
		}
		return _customFields;
	}

	/**
	 * Maps a job custom field slot index to its display name by scanning the cached definitions;
	 * an index with no definition gives an empty string rather than null.
	 */
	public String getCustomFieldTitle(int i){
		for(CustomField cf : get_CustomFieldsCash()){
			if (cf.getFieldIndex() == i){
				return cf.getFieldName();
			}
		}
		return "";
	}

	public void recash_CustomFieldsEQCash()
	{
		this.clearCollection(_CFEQs);
		get_CustomFieldsEQCash();
	}

	public Vector get_CustomFieldsEQCash()
	{
		if (OtherUtils.vempty(_CFEQs))
		{
			try{
				_CFEQs = this.getDBHelper().dbService().getEnitiesDB(CustomField.getSelectByTypeSQL(EnumSB.CustomFieldsTypes.Equipment),CustomField.class,null);
			}
			catch(Exception ex)
			{
				SysLog.print("LIST CASH ERROR get_CustomFieldsEQCash " + ex.getMessage());
				_CFEQs = new Vector();
			}
		}
		return _CFEQs;
	}

	public void recash_CustomFieldsCuCash()
	{
		this.clearCollection(_CFCus);
		get_CustomFieldsCuCash();
	}

	public Vector get_CustomFieldsCuCash()
	{
		if (OtherUtils.vempty(_CFCus))
		{
			try{
				_CFCus = this.getDBHelper().dbService().getEnitiesDB(CustomField.getSelectByTypeSQL(EnumSB.CustomFieldsTypes.Customer),CustomField.class,null);
			}
			catch(Exception ex)
			{
				SysLog.print("LIST CASH ERROR get_CustomFieldsCuCash " + ex.getMessage());
				_CFCus = new Vector();
			}
		}
		return _CFCus;
	}

	/**-------------------------Customer Custom Fields Start-------------------------------*/

	public Vector getCustomerCustomFields(long customerId){
		// Builds a fresh list instead of using _CFCus. It queries the customer field definitions
		// and this customer's saved values, then copies the values onto the definitions. When
		// either query throws it returns null, not an empty Vector, so callers must test for null.
		Vector customerCustomFields = null;
		try{
			Vector customFieldsDefinitions = this.getDBHelper().dbService().getEnitiesDB(CustomField.getSelectByTypeSQL(EnumSB.CustomFieldsTypes.Customer),CustomField.class,null);
			Vector customerFieldsValues = this.getDBHelper().dbService().getEnitiesDB(CustomField.getSelectByTypeAndJobIdSQL(-2, customerId),CustomField.class,null);
			fillSavedCustomFieldsValues(customFieldsDefinitions,customerFieldsValues,customerId);
			customerCustomFields = customFieldsDefinitions;
		}
		catch(Exception ex)
		{
			SysLog.print("LIST CASH ERROR get_CustomFieldsCuCash " + ex.getMessage());
			_CFCus = new Vector();
		}
		return customerCustomFields;
	}

	/**-------------------------Customer Custom Fields End-------------------------------*/

	public void recash_CustomFieldsProdCash()
	{
		this.clearCollection(_CFProd);
		get_CustomFieldsProdCash();
	}

	public Vector get_CustomFieldsProdCash()
	{
		if (OtherUtils.vempty(_CFProd))
		{
			try{
				_CFProd = this.getDBHelper().dbService().getEnitiesDB(CustomField.getSelectByTypeSQL(EnumSB.CustomFieldsTypes.Products),CustomField.class,null);
			}
			catch(Exception ex)
			{
				SysLog.print("LIST CASH ERROR get_CustomFieldsProdCash " + ex.getMessage());
				_CFProd = new Vector();
			}
		}
		return _CFProd;
	}

	public void recash_CustomFieldsServCash()
	{
		this.clearCollection(_CFServ);
		get_CustomFieldsServCash();
	}

	public Vector get_CustomFieldsServCash()
	{
		if (OtherUtils.vempty(_CFServ))
		{
			try{
				_CFServ = this.getDBHelper().dbService().getEnitiesDB(CustomField.getSelectByTypeSQL(EnumSB.CustomFieldsTypes.Services),CustomField.class,null);
			}
			catch(Exception ex)
			{
				SysLog.print("LIST CASH ERROR get_CustomFieldsServCash " + ex.getMessage());
				_CFServ = new Vector();
			}
		}
		return _CFServ;
	}

	/**
	 * Stamps every definition with the parent id and copies the value of each saved row whose
	 * getID matches by string equality; when several saved rows share an id, the last one wins.
	 * Definitions with no saved row keep their current value, and values must not be null when
	 * allFields has entries. Example: definitions A and B with a saved row for B only leave A
	 * unchanged and give B its saved value, both stamped with jobId.
	 */
	public void fillSavedCustomFieldsValues(Vector allFields, Vector values, long jobId)
	{
		if (OtherUtils.vempty(allFields)) return;
		for(int i=0; i < allFields.size(); i++)
		{
			CustomField cf = (CustomField)allFields.elementAt(i);
			cf.setParentId(jobId);
			for(int l = 0; l < values.size(); l++)
			{
				CustomField sf = (CustomField)values.elementAt(l);
				if (StringUtilis.strEqual(cf.getID(), sf.getID()))
				{
					cf.setValue(sf.getValue());
				}
			}
		}
	}

	public void recash_TeamsCash()
	{
		this.clearCollection(_SRTeams);
		get_TeamsCash();
	}

	public Vector get_TeamsCash()
	{
		if (OtherUtils.vempty(_SRTeams))
		{
			try{
				_SRTeams = this.getDBHelper().dbService().getEnitiesDB(Team.getSelectSQL(),Team.class,null);
			}
			catch(Exception ex)
			{
				SysLog.print("LIST CASH ERROR get_TeamsCash " + ex.getMessage());
				_SRTeams = new Vector();
			}
		}
		return _SRTeams;
	}

	/**
	 * Returns a new Vector holding only the teams flagged isSupervisorTeam, in cache order; the
	 * cache itself is not changed.
	 */
	public Vector get_TeamsCashSupervisor(){
		Vector teams = get_TeamsCash();
		Vector result = new Vector();
		for(int i = 0; i < teams.size() ; i++) {
			Team team  = (Team) teams.elementAt(i);
			if (team.isSupervisorTeam()) {
				result.add(team);
			}
		}
		return result;
	}

	/**
	 * Linear search of the teams cache; an unknown id gives an empty string rather than null.
	 */
	public String findTeamName(long teamID) {
		Vector teams = get_TeamsCash();
		for(int i = 0; i < teams.size(); i++)
		{
			Team t = (Team)teams.elementAt(i);
			if (t.getTeamID() == teamID)
				return t.getTeamName();
		}
		return "";
	}

	public void recash_PriceLevelsCache()
	{
		this.clearCollection(_PriceLevels);
		get_PriceLevelsCache();
	}

	public Vector get_PriceLevelsCache()
	{
		if (OtherUtils.vempty(_PriceLevels))
		{
			try{
				_PriceLevels = this.getDBHelper().dbService().getEnitiesDB(PriceLevel.getSelectSQL(),PriceLevel.class,null);
			}
			catch(Exception ex)
			{
				SysLog.print("LIST CASH ERROR get_PriceLevelsCache " + ex.getMessage());
				_PriceLevels = new Vector();
			}
		}
		return _PriceLevels;
	}

	/**
	 * Linear search of the price level cache; returns null when no level has the id.
	 */
	public PriceLevel findPriceLevel(long priceLevelID) {
		Vector priceLevels =  get_PriceLevelsCache();
		for(int i = 0; i < priceLevels.size(); i++)
		{
			PriceLevel priceLevel = (PriceLevel)priceLevels.elementAt(i);
			if (priceLevel.getPriceLevelID() == priceLevelID)
				return priceLevel;
		}
		return null;
	}

	public void recash_MarketingCodeCash()
	{
		this.clearCollection(_MC);
		get_MarketingCodeCash();
	}

	public Vector get_MarketingCodeCash()
	{
		if (OtherUtils.vempty(_MC))
		{
			try{
				_MC = this.getDBHelper().dbService().getEnitiesDB(MarketingCode.getSelectSQL(),MarketingCode.class,null);
			}
			catch(Exception ex)
			{
				SysLog.print("LIST CASH ERROR get_MarketingCodeCash " + ex.getMessage());
				_MC = new Vector();
			}
		}
		return _MC;
	}

	public void recash_CustomerSubTypesCash()
	{
		this.clearCollection(_CuST);
		get_CustomerSubTypesCash();
	}

	public Vector get_CustomerSubTypesCash()
	{
		if (OtherUtils.vempty(_CuST))
		{
			try{
				_CuST = this.getDBHelper().dbService().getEnitiesDB(CustomerSubType.getSelectSQL(),CustomerSubType.class,null);
			}
			catch(Exception ex)
			{
				SysLog.print("LIST CASH ERROR get_CustomerSubTypesCash " + ex.getMessage());
				_CuST = new Vector();
			}
		}
		return _CuST;
	}

	public void recash_NotesTemplatesCash()
	{
		this.clearCollection(_NTempl);
		get_NotesTemplatesCash();
	}

	public Vector get_NotesTemplatesCash()
	{
		if (OtherUtils.vempty(_NTempl))
		{
			try{
				_NTempl = this.getDBHelper().dbService().getEnitiesDB(NotesTemplate.getSelectSQL(),NotesTemplate.class,null);
			}
			catch(Exception ex)
			{
				SysLog.print("LIST CASH ERROR get_NotesTemplatesCash " + ex.getMessage());
				_NTempl = new Vector();
			}
		}
		return _NTempl;
	}

	/**
	 * Filters the notes templates cache by type into a new Vector. When the cache is empty it
	 * returns the cache object itself instead of a new Vector.
	 */
	public Vector get_notesTemplatesCashByType(int type)
	{
		Vector _rt = get_NotesTemplatesCash();
		if (OtherUtils.vempty(_rt)) return _rt;
		Vector _RNT = new Vector();
		for(int i=0; i < _rt.size(); i++)
		{
			NotesTemplate _t = (NotesTemplate)_rt.elementAt(i);
			if (_t.getType() == type) _RNT.add(_t);
		}
		return _RNT;
	}

	public void recash_TaxCodeCash()
	{
		this.clearCollection(_TXC);
		get_TaxCodeCash();
	}

	public Vector get_TaxCodeCash()
	{
		if (OtherUtils.vempty(_TXC))
		{
			try{
				_TXC = this.getDBHelper().dbService().getEnitiesDB(TaxCode.getSelectSQL(),TaxCode.class,null);
			}
			catch(Exception ex)
			{
				SysLog.print("LIST CASH ERROR get_TaxCodeCash " + ex.getMessage());
				_TXC = new Vector();
			}
		}
		return _TXC;
	}

	/**
	 * Linear search of the tax code cache. An unknown id gives 0.0 rather than null, so callers
	 * cannot tell it apart from a code whose rate is zero.
	 */
	public Double getTaxRate(long taxCodeID) {
		Vector taxCodes =  get_TaxCodeCash();
		for(int i = 0; i < taxCodes.size(); i++)
		{
			TaxCode taxCode = (TaxCode)taxCodes.elementAt(i);
			if (taxCode.getTaxCodeId() == taxCodeID)
				return taxCode.getTaxRate();
		}
		return 0.0;
	}

	public String JobCustomFieldEmptyOnFinishedPrompt()
	{
		return this.getPrfString("JobCustomFieldEmptyOnFinishedPrompt_2_8", "");
	}

	public int JobCustomFieldEmptyOnFinishedReminder2Index()
	{
		return this.getPrfInteger("JobCustomFieldEmptyOnFinishedReminder2", 0);
	}

	public String JobCustomFieldEmptyOnFinished2Prompt()
	{
		return this.getPrfString("JobCustomFieldEmptyOnFinishedPrompt2", "");
	}

	public boolean AllowChangeJobDuration()
	{
		return this.getPrfBoolean("AllowChangeJobDuration_2_8", false);
	}

	public boolean HideJobPhonesAndEmail()
	{
		return this.getPrfBoolean("HideJobPhonesAndEmail_2_8", false);
	}

	public boolean ShowDocumentsHistory(){
		return this.getPrfBoolean("ShowDocumentsHistory_2_8", false);
	}

	public boolean AllowOnlyOneNewEstimate(){
		return this.getPrfBoolean("AllowOnlyOneNewEstimate_2_9", false);
	}

	public boolean AllowAssignTeamsSalesRep(){
		return this.getPrfBoolean("AllowAssignTeamsSalesRep_2_9", false);
	}

	public boolean AllowJobPriceLevelSelection(){
		return this.getPrfBoolean("AllowJobPriceLevelSelection_3_0", false);
	}

	public boolean JobConfirmationEmailsEnabled(){
		return this.getPrfBoolean("JobConfirmationEmailsEnabled_3_0", false);
	}

	/**
	 * Three tax slots, each with an enable flag and a display name; all default to off and empty,
	 * and lastPreferences does not restore them.
	 */
	public boolean TaxType1Enabled(){return this.getPrfBoolean("TaxType1Enabled_2_7", false);}
	public boolean TaxType2Enabled(){return this.getPrfBoolean("TaxType2Enabled_2_7", false);}
	public boolean TaxType3Enabled(){return this.getPrfBoolean("TaxType3Enabled_2_7", false);}
	public String TaxType1Name(){return this.getPrfString("TaxType1Name_2_7", "");}
	public String TaxType2Name(){return this.getPrfString("TaxType2Name_2_7", "");}
	public String TaxType3Name(){return this.getPrfString("TaxType3Name_2_7", "");}

	/**
	 * Card payment settings that lastPreferences restores from their LAST_ copies;
	 * getCCPaymentType also decides isCreditCardSwiperSupported.
	 */
	public int getCCPaymentType() {
		return getPrfInteger("CCPaymentType_2_8",0);
	}
	public String getCCIndustryType() {
		return getPrfString("CCIndustryType_2_8","");}
	public String getCCXWebID() {
		return getPrfString("CCPXWebID_2_8","");}
	public String getCCTerminalID() {
		return getPrfString("CCTerminalID_2_8","");}
	public String getCCAuthKey() {return getPrfString("CCAuthKey_2_8","");}
	public boolean isCCTestMode() {return getPrfBoolean("CCTestMode",false);}

	public String getWebPaymentOTK() {return getPrfString("WebPaymentOTK","");}
	public long getWebPayment4JobId() {return getPrfLong("WebPayment4JobId",0);}

	/**
	 * setWebPaymentAmmount stores the amount as text. Double.valueOf throws NumberFormatException
	 * when the stored text is not a number, and a missing key parses the default to 0.0.
	 */
	public Double getWebPaymentAmount() {return Double.valueOf(getPrfString("WebPaymentAmount","0"));}

	/**
	 * Stores the one-time key and its job id together; isWebPaymentOTK_OK and getXWebFormURL read
	 * the key back.
	 */
	public void setWebPaymentParams(String otk, long jobId){
		putPrfString("WebPaymentOTK", otk);
		putPrfLong("WebPayment4JobId", jobId);
	}

	public void setWebPaymentAmmount(Double amount){
		putPrfString("WebPaymentAmount", amount.toString());
	}

	/**
	 * True when a one-time key is stored and is not blank.
	 */
	public boolean isWebPaymentOTK_OK() {
		return !StringUtilis.strIsEmptyOrWhiteSpace(getWebPaymentOTK());
	}

	/**
	 * Picks the gateway endpoint by DebugVars.isStaging() alone; no preference is read.
	 */
	public String getXWebGatewayURL(){
		if (DebugVars.isStaging()){
			return "https://test.t3secure.net/x-chargeweb.dll";
		}
		return "https://gw.t3secure.net/x-chargeweb.dll";
	}

	/**
	 * Puts the stored one-time key in place of the {OTK} placeholder of the hosted form address
	 * chosen by DebugVars.isStaging().
	 */
	public String getXWebFormURL(){
		if (DebugVars.isStaging()){
			return "https://integrator.t3secure.net/hpf/hpfmobile.aspx?otk={OTK}&Background-Color=F2F2F2&StyleButtons=ON&Devider=ON&VisualIndicator=ON&XWebSecureLogo=ON&Font-Size=20px".replace("{OTK}", getWebPaymentOTK());
		}
		return "https://online.t3secure.net/hpf/hpfmobile.aspx?otk={OTK}&Background-Color=F2F2F2&StyleButtons=ON&Devider=ON&VisualIndicator=ON&XWebSecureLogo=ON&Font-Size=20px".replace("{OTK}", getWebPaymentOTK());
	}

	//Work day hours duration
	public boolean isWorkDayHoursEnabled() {
		return getPrfBoolean("WORK_DAY_HOURS_ENABLED", false);
	}

	/**
	 * Offset and duration are in seconds, because the work-window methods add them with
	 * Calendar.SECOND; the offset counts from midnight.
	 */
	public int getWorkDayHoursStartOffset() {
		return getPrfInteger("WORK_DAY_HOURS_START_OFFSET", 0);
	}

	public int getWorkDayHoursDuration() {
		return getPrfInteger("WORK_DAY_HOURS_DURATION", 0);
	}

    public void setJTRefreshStatusHandler(IHandlers.JTRefreshStatusHandler jtrH) {
        this.jtrH = jtrH;
    }

    /**
     * Called from the synchronized JTREADING setters on any thread. Posting runs onChange on the
     * main thread instead of inside the controller's lock.
     */
    private void notifyJTRHandler() {
        if (jtrH != null) {
            getAppController().postMainRunnable(new Runnable() {
                @Override
                public void run() {
                    if (jtrH != null) {
                        jtrH.onChange();
                    }
                }
            });
        }
    }

    public void setPSKCLCRefreshStatusHandler(IHandlers.PSKCLCRefreshStatusHandler pskclcrH) {
        this.pskclcrH = pskclcrH;
    }

    /**
     * Same posting pattern as notifyJTRHandler, used by the PSKCLC progress setters.
     */
    private void notifyPSKCLCHandler() {
        if (pskclcrH != null) {
            getAppController().postMainRunnable(new Runnable() {
                @Override
                public void run() {
                    if (pskclcrH != null) {
                        pskclcrH.onChange();
                    }
                }
            });
        }
    }
	
	public void recash_TaskSubStatuses(){
		clearCollection(_TSSs);
		
		get_TaskSubStatuses();
	}
	/**
	 * Loads JobSubStatus rows and follows the same empty-means-reload rule as the other Vector
	 * caches.
	 */
	public Vector get_TaskSubStatuses(){
		if (OtherUtils.vempty(_TSSs)){
			try {				
				_TSSs = getDBHelper().dbService().getEnitiesDB(JobSubStatus.getSelectSQL(), JobSubStatus.class, null);
			} catch (Exception ex){
				SysLog.print("LIST CASH ERROR get_TaskSubStatuses " + ex.getMessage());
				_TSSs = new Vector();
			}    			
		}
		return _TSSs;
	}

	/**
	 * Rebuilds the id-to-status map from the database into a new HashMap, so a copy already handed
	 * out by getTaskStatusMap is unaffected. Exceptions are swallowed. A query failure keeps the
	 * previous map; a failure after the new map is assigned leaves it partly filled.
	 */
	public void recashTaskStatuses() {
		try {
			List<TaskStatus> taskStatuses = getDBHelper().dbService().getEnitiesDB(TaskStatus.getSelectSQL(), TaskStatus.class, null);
			_taskStatusIdToTaskStatusMap = new HashMap<>();
			for (TaskStatus taskStatus : taskStatuses) {
				_taskStatusIdToTaskStatusMap.put(taskStatus.getId(), taskStatus);
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Loads statuses on first use, and again whenever the map is empty. Callers get a copy, so
	 * changes they make never reach the cache.
	 */
	public Map<Long, TaskStatus> getTaskStatusMap() {
		if (_taskStatusIdToTaskStatusMap.isEmpty()){
			recashTaskStatuses();
		}
		return new HashMap<>(_taskStatusIdToTaskStatusMap);
	}

	/**
	 * Loads job categories when the list is empty. An exception is printed and the empty list
	 * stays, so the next call retries. Returns the live list, not a copy.
	 */
	public List<JobCategory> getJobCategoriesCashe() {
		if (_jobCategories.isEmpty()) {
			try {
				_jobCategories = getDBHelper().dbService().getEnitiesDB(JobCategory.getSelectSQL(), JobCategory.class, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return _jobCategories;
	}

	public void clearJobCategoriesCashe() {
		_jobCategories = Collections.emptyList();
	}

	/**
	 * Rebuilds the task lists from the local database in one pass. Statuses load first because the
	 * IsBackendSB360 branch below looks names up in _taskStatusIdToTaskStatusMap. Assignees,
	 * task-assignee links, job links and customer links are each read once and matched to tasks in
	 * memory. Any exception ends the rebuild silently and can leave the derived lists partly
	 * filled.
	 */
	public void refreshTasks() {
		try {
			recashTaskStatuses();

			List<TaskAssignee> assignees = getDBHelper().dbService().getEnitiesDB(TaskAssignee.getSelectSQL(), TaskAssignee.class, null);
			List<TaskTaskAssignee> taskAssignees = getDBHelper().dbService().getEnitiesDB(TaskTaskAssignee.getSelectSQL(), TaskTaskAssignee.class, null);
			List<TaskToJobLink> taskToJobLinks = getDBHelper().dbService().getEnitiesDB(TaskToJobLink.getSelectSQL(), TaskToJobLink.class, null);
			List<TaskToCustomerLink> taskToCustomerLinks = getDBHelper().dbService().getEnitiesDB(TaskToCustomerLink.getSelectSQL(), TaskToCustomerLink.class, null);

			_tasks = getDBHelper().dbService().getEnitiesDB(Task.getSelectSQL(), Task.class, null);
			// The derived lists are replaced with new ArrayLists, so copies handed out earlier
			// keep their old contents.
			_totalTasks = new ArrayList<>();
			_activeTasks = new ArrayList<>();
			_completedTasks = new ArrayList<>();
			_newTasks = new ArrayList<>();

			// Sorting before the loop puts every derived list in due-date order, with undated
			// tasks first.
			Collections.sort(_tasks, new TaskComparator());

			// Joda LocalDate in the default time zone; only tasks due on this date can reach the
			// active and completed lists.
			LocalDate today = LocalDate.now();

			for (Task task : _tasks) {
                // Active and completed lists take only synced tasks due today.
                // IsBackendServiceCEO() decides by status id, 9 for active and 10 for completed.
                // IsBackendSB360() decides by the status name looked up in the map. Any other
                // backend adds nothing to either list.
                if (today.equals(task.getDueDate()) && task.getSyncStatus() == IEntity.SyncStatus.Synced) {
                    if (IsBackendServiceCEO() && task.getStatusId() == 9L) {
                        _activeTasks.add(task);
                    }
                    if (IsBackendServiceCEO() && task.getStatusId() == 10L) {
                        _completedTasks.add(task);
                    }
                    if (IsBackendSB360()) {
                        TaskStatus taskStatus = _taskStatusIdToTaskStatusMap.get(task.getStatusId());
                        String statusName = taskStatus != null ? taskStatus.getName() : null;
                        if ("Assigned".equals(statusName)
                                || "In Progress".equals(statusName)
                                || "Suspended".equals(statusName)) {
                            _activeTasks.add(task);
                        }
                        if ("Finished".equals(statusName)) {
                            _completedTasks.add(task);
                        }
                    }
                }
				// New tasks have a negative id and are still in the Created state, whatever their
				// due date. The total list counts every synced task, also regardless of date.
				if (task.getId() < 0 && task.getSyncStatus() == IEntity.SyncStatus.Created) {
					_newTasks.add(task);
				}
				if (task.getSyncStatus() == IEntity.SyncStatus.Synced) {
					_totalTasks.add(task);
				}

				// Collects this task's assignee links, then attaches each assignee whose id and
				// type both match a link, passing that link's owner flag. The work grows with
				// tasks times links times assignees.
				List<TaskTaskAssignee> taskToAssignees = new ArrayList<>();
				for (TaskTaskAssignee taskAssignee : taskAssignees) {
					if (taskAssignee.getTaskId() == task.getId()) {
						taskToAssignees.add(taskAssignee);
					}
				}

				for (TaskTaskAssignee ta : taskToAssignees) {
					for (TaskAssignee assignee : assignees) {
						if (assignee.getId() == ta.getTaskAssigneeId() && assignee.getType() == ta.getTaskAssigneeType()) {
							task.addAssignee(assignee, ta.isOwner());
						}
					}
				}
				// Job and customer links attach by task id alone.
				for (TaskToJobLink link : taskToJobLinks) {
					if (link.getTaskId() == task.getId()) {
						task.addJobLink(link);
					}
				}
				for (TaskToCustomerLink link : taskToCustomerLinks) {
					if (link.getTaskId() == task.getId()) {
						task.addCustomerLink(link);
					}
				}
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Linear search of the last refreshTasks result; returns null before the first refresh or for
	 * an unknown id.
	 */
	public Task getTask(long taskId) {
		for (int i = 0; i < _tasks.size(); i++) {
			Task entity = _tasks.get(i);
			if (entity.getId() == taskId) {
				return entity;
			}
		}
		return null;
	}

	/**
	 * All task getters return copies, so callers may sort or edit the result without touching the
	 * cache.
	 */
	public List<Task> getTasks() {
        return new ArrayList<>(_tasks);
    }

	public List<Task> getTasksTotal() {
		return new ArrayList<>(_totalTasks);
	}

	public List<Task> getTasksActive() {
		return new ArrayList<>(_activeTasks);
	}

	public List<Task> getTasksCompleted() {
		return new ArrayList<>(_completedTasks);
	}

	public List<Task> getTasksNew() {
		return new ArrayList<>(_newTasks);
	}

	public void recash_OrderTypes(){
		clearCollection(_OTs);
		
		get_OrderTypes();
	}
	public Vector get_OrderTypes(){
		if (OtherUtils.vempty(_OTs)){
			try {				
				_OTs = getDBHelper().dbService().getEnitiesDB(OrderType.getSelectSQL(), OrderType.class, null);
			} catch (Exception ex){
				SysLog.print("LIST CASH ERROR get_OrderTypes " + ex.getMessage());
				_OTs = new Vector();
			}    			
		}
		return _OTs;
	}
	
	public void recash_EquipmentFieldNames() {
		clearCollection(_EqFNs);
		
		get_EquipmentFieldNames();
	}
	public Vector get_EquipmentFieldNames(){
		if (OtherUtils.vempty(_EqFNs)){
			try {				
				_EqFNs = getDBHelper().dbService().getEnitiesDB(EquipmentFieldName.getSelectSQL(), EquipmentFieldName.class, null);
			} catch (Exception ex){
				SysLog.print("LIST CASH ERROR get_EquipmentFieldNames " + ex.getMessage());
				_EqFNs = new Vector();
			}    			
		}
		return _EqFNs;
	}

	/**
	 * Maps an equipment field name to its alias through the cached EquipmentFieldName rows,
	 * matching with StringUtilis.strEqual; returns an empty string when the cache is empty or no
	 * row matches.
	 */
	public String searchEquipmentFieldAlias(String fname){
		Vector cash = get_EquipmentFieldNames();
		if (OtherUtils.vempty(cash)){
			return "";
		}else{
			for (int i=0; i<cash.size(); i++){
				EquipmentFieldName item = (EquipmentFieldName)cash.elementAt(i);				
				if (StringUtilis.strEqual(fname, item.getFieldName())){
					return item.getFieldAlias();
				}		
			}
			return "";
		}					
	}
		
	public void recash_EquipmentConditions() {
		clearCollection(_EqCons);
		
		get_EquipmentConditions();
	}
	public Vector get_EquipmentConditions(){
		if (OtherUtils.vempty(_EqCons)){
			try {				
				_EqCons = getDBHelper().dbService().getEnitiesDB(EquipmentCondition.getSelectSQL(), EquipmentCondition.class, null);
			} catch (Exception ex){
				SysLog.print("LIST CASH ERROR get_EquipmentConditions " + ex.getMessage());
				_EqCons = new Vector();
			}    			
		}
		return _EqCons;
	}	
	
	public void recash_TeamMembersCash(){
		clearCollection(_TMs);
		
		get_TeamMembersCash();
	}
	public Vector get_TeamMembersCash(){
		if (OtherUtils.vempty(_TMs)){
			try {				
				_TMs = getDBHelper().dbService().getEnitiesDB(EmployeeMyTeam.getSelectSQL(), EmployeeMyTeam.class, null);
			} catch (Exception ex){
				SysLog.print("LIST CASH ERROR get_TeamMembersCash " + ex.getMessage());
				_TMs = new Vector();
			}    			
		}
		return _TMs;
	}
	/**
	 * Name of a cached team member, or an empty string for an id not in the team cache.
	 */
	public String getTeamMemeberNameCash(long employeeID){
		Vector cash = get_TeamMembersCash();
		for (int i=0; i<cash.size(); i++){
			EmployeeMyTeam item = (EmployeeMyTeam)cash.elementAt(i);
			
			if (item.getEmployeeID()==employeeID){
				return item.getEmployeeName();
			}				
		}
		return "";
	}
	public EmployeeMyTeam getTeamMemeberCash(long employeeID){
		Vector cash = get_TeamMembersCash();
		for (int i=0; i<cash.size(); i++){
			EmployeeMyTeam item = (EmployeeMyTeam)cash.elementAt(i);
			
			if (item.getEmployeeID()==employeeID){
				return item;
			}				
		}
		return null;
	}
	
	/**
	 * Unlike the other recash_ methods this only empties the list; the reload happens on the next
	 * get_SalesRepsCash call.
	 */
	public void recash_EmployeesSalesRepsCash(){
		_salesReps.clear();
	}
	/**
	 * Loads sales reps when the list is empty. On error the list stays empty, so the next call
	 * retries. Returns the live list, not a copy.
	 */
	public List<Employee> get_SalesRepsCash(){
		if (_salesReps.isEmpty()){
			try {
				_salesReps = getDBHelper().dbService().getEnitiesDB(Employee.getSelectSalesRepSQL(), Employee.class, null);
			} catch (Exception ex){
				SysLog.print("LIST CASH ERROR _salesReps " + ex.getMessage());
			}
		}
		return _salesReps;
	}
	
	public void recash_EmployeesCash(){
		clearCollection(_EMPLs);
		
		get_EmployeesCash();
	}
	public Vector get_EmployeesCash(){
		if (OtherUtils.vempty(_EMPLs)){
			try {				
				_EMPLs = getDBHelper().dbService().getEnitiesDB(Employee.getSelectSQL(), Employee.class, null);
			} catch (Exception ex){
				SysLog.print("LIST CASH ERROR get_EmployeesCash " + ex.getMessage());
				_EMPLs = new Vector();
			}    			
		}
		return _EMPLs;
	}

	public Employee getEmployeeCash(long employeeID) {
		Vector cash = get_EmployeesCash();
		for (int i=0; i<cash.size(); i++){
			Employee item = (Employee)cash.elementAt(i);
			if (item.getEmployeeID()==employeeID){
				return item;
			}
		}
		return null;
	}
	
	public void recash_TimeCardRolesCash(){
		clearCollection(_TCRs);
		get_TimeCardRolesCash();
	}
	public Vector get_TimeCardRolesCash(){
		if (OtherUtils.vempty(_TCRs)){
			try {				
				_TCRs = getDBHelper().dbService().getEnitiesDB(TimeCardRole.getSelectSQL(), TimeCardRole.class,null);
			} catch (Exception ex){
				SysLog.print("LIST CASH ERROR get_TimeCardRolesCash " + ex.getMessage());
				_TCRs = new Vector();
			}    			
		}
		return _TCRs;
	}  
	/**
	 * Returns the sub type id of the first role flagged default for the employee, in cache order,
	 * or -1 when the employee has no default role.
	 */
	public long getDefaultRoleCodeCash(long employeeID){
		Vector cash = get_TimeCardRolesCash();
		for (int i=0; i<cash.size(); i++){
			TimeCardRole item = (TimeCardRole)cash.elementAt(i);
			if (item.getEmployeeId()==employeeID && item.isDefault()){ // - take first default role
				return item.getSubTypeId();
			}
		}
		return -1L;
	}
	/**
	 * Role name for an employee and sub type id pair; an empty string when the pair is not cached.
	 */
	public String getRoleNameCash(long roleCode, long employeeId){
		Vector cash = get_TimeCardRolesCash();
		for (int i=0; i<cash.size(); i++){
			TimeCardRole item = (TimeCardRole)cash.elementAt(i);
			if (item.getEmployeeId()==employeeId && item.getSubTypeId()==roleCode){
				return item.getSubType();
			}
		}
		return "";
	}
	/**
	 * Copies billing rate and payment type from the role matching the block's employee and sub
	 * type, stopping at the first match. A block with no matching role keeps its current values.
	 */
	public void setRoleParamsOnTCBlock(TimeCardBlock block){
		Vector cash = get_TimeCardRolesCash();
		for (int i=0; i<cash.size(); i++){
			TimeCardRole item = (TimeCardRole)cash.elementAt(i);
			if (item.getEmployeeId()==block.getEmployeeId() && item.getSubTypeId()==block.getSubTypeId()){
				block.setBaseRate(item.getBillingRate());
				block.setPaymentTypeID(item.getPaymentTypeId());
				if (DebugVars.isStaging()){
					SysLog.print("TC-> setRoleParamsOnTCBlock: #"+block.getTimeBlockId()+" "+	block.getParentDesc()+" BaseRate="+block.getBaseRate()+
							  " PaymentTypeId="+block.getPaymentTypeID());
				}
				break;
			}
		}
	}
    
	public void recash_TimeCardCodesCash(){
		clearCollection(_TCCs);		
		get_TimeCardCodesCash();
	}
	public Vector get_TimeCardCodesCash(){
		if (OtherUtils.vempty(_TCCs)){
			try {				
				_TCCs = getDBHelper().dbService().getEnitiesDB(TimeCardCode.getSelectSQL(), TimeCardCode.class,null);
			} catch (Exception ex){
				SysLog.print("LIST CASH ERROR get_TimeCardCodesCash " + ex.getMessage());
				_TCCs = new Vector();
			}    			
		}
		return _TCCs;
	}  
	/**
	 * When IsBackendSB360() is true the employee id is ignored and the first code with the id
	 * wins; otherwise both employee id and code id must match.
	 */
	public String getTimeCodeNameCash(long codeId, long employeeId) {
		Vector cash = get_TimeCardCodesCash();
		for (int i=0; i<cash.size(); i++){
			TimeCardCode item = (TimeCardCode)cash.elementAt(i);
			if ((item.getEmployeeId()==employeeId || IsBackendSB360()) && item.getTimeCodeId()==codeId){ // for SB360 check only TimeCodeID
				return item.getCodeName();
			}
		}
		return "";
	}

	/**
	 * Synchronized accessors for the refresh-in-progress flag and its texts; they share this
	 * controller's lock with every other synchronized member.
	 */
	public synchronized boolean JTREADING(){
		return JTREADING__;
	}	
	/**
	 * Clearing the flag also blanks the case and step texts. Each of those setters notifies too,
	 * so turning the flag off posts three handler notifications: case, step, then this one.
	 */
	public synchronized void JTREADING(boolean val){
		JTREADING__ = val;
		if (val==false){
			JTREADING_CASE("");
			JTREADING_STEP("");

            notifyJTRHandler();
		}
	}
	
	public synchronized String JTREADING_CASE(){
		return JTREADING_CASE__;
	}
	public synchronized String JTREADING_STEP(){
		return JTREADING_STEP__;
	}
	public synchronized void JTREADING_CASE(String val){
		JTREADING_CASE__ = val;

        notifyJTRHandler();
	}
	public synchronized void JTREADING_STEP(String val){
		JTREADING_STEP__ = val;

        notifyJTRHandler();
	}

    public synchronized String PSKCLCREADING_CASE(){
        return PSKCLCREADING_CASE__;
    }
    public synchronized String PSKCLCREADING_STEP(){
        return PSKCLCREADING_STEP__;
    }
    public synchronized void PSKCLCREADING_CASE(String val){
        PSKCLCREADING_CASE__ = val;

        notifyPSKCLCHandler();
    }
    public synchronized void PSKCLCREADING_STEP(String val){
        PSKCLCREADING_STEP__ = val;

        notifyPSKCLCHandler();
    }

    public void setJobNotesIndicatorHandler(IHandlers.JobNotesIndicatorHandler jobNotesIndicatorHandler) {
        this.jobNotesIndicatorHandler = jobNotesIndicatorHandler;
    }

    /**
     * Public notifier: posts onChange(withIndicator) to the main thread when a handler is set, and
     * does nothing otherwise.
     */
    public void notifyJobNotesIndicatorHandler(final boolean withIndicator) {
        if (jobNotesIndicatorHandler != null) {
            getAppController().postMainRunnable(new Runnable() {
                @Override
                public void run() {
                    if (jobNotesIndicatorHandler != null) {
                        jobNotesIndicatorHandler.onChange(withIndicator);
                    }
                }
            });
        }
    }

    public void setJobNotesTabsIndicatorHandler(IHandlers.JobNotesTabsIndicatorHandler jobNotesTabsIndicatorHandler) {
        this.jobNotesTabsIndicatorHandler = jobNotesTabsIndicatorHandler;
    }

    /**
     * Posts all three tab indicators in one runnable, so the handler gets the work order, private
     * and invoice updates together and in that order.
     */
    public void notifyJobNotesTabsIndicatorHandler(final boolean withIndicatorWO, final boolean withIndicatorPr, final boolean withIndicatorInv) {
        if (jobNotesTabsIndicatorHandler != null) {
            getAppController().postMainRunnable(new Runnable() {
                @Override
                public void run() {
                    if (jobNotesTabsIndicatorHandler != null) {
                        jobNotesTabsIndicatorHandler.onChangeWorkOrder(withIndicatorWO);
                        jobNotesTabsIndicatorHandler.onChangePrivate(withIndicatorPr);
                        jobNotesTabsIndicatorHandler.onChangeInvoice(withIndicatorInv);
                    }
                }
            });
        }
    }
	
	synchronized public boolean TCREADING() {		
		return TCREADING__;
	}
		
	synchronized public void TCREADING(boolean value) {
		TCREADING__ = value;
	}
	
	synchronized public String getLastScreenOnPause() {		
		return LastScreenOnPause;
	}		
	synchronized public void setLastScreenOnPause(String screen) {
		LastScreenOnPause = screen;
	}

	synchronized public String getLastFragmentOnPause() {		
		return LastFragmentOnPause;
	}			
	synchronized public void setLastFragmentOnPause(String value) {
		LastFragmentOnPause = value;
	}
	
	/**
	 * In tablet mode, unless tmNav is set, compares the last paused fragment's simple name;
	 * otherwise compares the last paused screen's. Example: on a tablet with tmNav false only
	 * fragmentClass matters.
	 */
	public boolean wasLastScreenOnPause(Class screenClass, Class fragmentClass, boolean tmNav) {
		if (TM() && !tmNav) {
			return getLastFragmentOnPause().equals(fragmentClass.getSimpleName());	
		} else { 
			return getLastScreenOnPause().equals(screenClass.getSimpleName());
		} 
	}
	
	/**
	 * Appends unless an equal job is already present; contains uses Job.equals, so Job's equality
	 * decides what counts as a duplicate.
	 */
	public void add_jobsDueCash(Job job) {
		if (!_jobsDueCash.contains(job)) {
			_jobsDueCash.addElement(job);
		}
	}
	
	public void add_jobsCreatedCash(Job job) {
		if (!_jobsCreatedCash.contains(job)) {
			_jobsCreatedCash.addElement(job);
		}
	}

	public void add_jobsCreatedEstCash(Job job) {
		if (!_jobsCreatedEstCash.contains(job)) {
			_jobsCreatedEstCash.addElement(job);
		}
	}

	public void add_estsDueCash(Job job) {
		if (!_estsDueCash.contains(job)) {
			_estsDueCash.addElement(job);
		}
	}

	/**
	 * Loads all jobs from the database when the cache is empty, then derives the dashboard, due
	 * and draft lists through recountJobs. Each Get accessor below calls this first, so the
	 * derived lists exist before they are returned.
	 */
	public Vector getJobsCash() {
		if (OtherUtils.vempty(_jobsListCash)) {
			_jobsListCash = dbHelper.getJobsFromDB();
			recountJobs();
		} 
		return _jobsListCash;
	}
	
	/**
	 * Replaces the four derived lists with new empty Vectors, sorts _jobsListCash by date, and
	 * stores JTHelper.countJobs as the dashboard list; older references to the replaced lists keep
	 * stale data. It then seeds the sales rep role status and sub-status preferences only when
	 * missing, which the x default detects.
	 */
	public void recountJobs() 
	{
		_jobsCreatedCash = new Vector();
		_jobsCreatedEstCash = new Vector(); 
		_estsDueCash = new Vector();
		_jobsDueCash = new Vector();
		getAppController().SortJobsByDate(_jobsListCash, false);
		_dashboardJobsCash = JTHelper.countJobs(_jobsListCash, this);
		
		// default sales rep status and substatus filters when none are stored yet
		if (StringUtilis.strEqual("x", getPrfString("SALESREP_ROLE_STATUSES", "x"))) {
			// Each id is wrapped by dressIdTag and concatenated, the format that
			// StringUtilis.hasIdTagIn reads in filterCashJobs. The keys match what
			// SalesRepRoleSettings reads with its SALESREP prefix.
			String result = StringUtilis.dressIdTag(2L);
			result += StringUtilis.dressIdTag(4L);
			result += StringUtilis.dressIdTag(3L);
			result += StringUtilis.dressIdTag(1L);
			putPrfString("SALESREP_ROLE_STATUSES", result);
		}
		
		if (StringUtilis.strEqual("x", getPrfString("SALESREP_ROLE_SUBSTATUSES", "x"))) {
			String result = StringUtilis.dressIdTag(1L);
			result += StringUtilis.dressIdTag(4L);
			result += StringUtilis.dressIdTag(2L);
			result += StringUtilis.dressIdTag(3L);
			result += StringUtilis.dressIdTag(-1L);
			putPrfString("SALESREP_ROLE_SUBSTATUSES", result);
		}	
	}

	/**
	 * First half of a two-step purge: every cached job is marked, and
	 * deleteCashJobsMarkedForDeletion later removes each job whose getDelete() is above zero.
	 */
	public void markCashJobsForDeletion() {
		if (_jobsListCash == null) {
			return;
		}
		for (int i = 0; i < _jobsListCash.size(); i++) {
			((Job) _jobsListCash.elementAt(i)).markForDeletion();
		}
	}

	public void deleteCashJobsMarkedForDeletion() 
	{
		if (_jobsListCash == null) {
			return;
		}
		
		// After each removal the scan restarts from index 0 (i is set to -1 and the loop
		// increments it), so indexes stay valid at the cost of a quadratic scan. remove(job) drops
		// the first element equal to job.
		recheckRestart:
		for (int i = 0; i < _jobsListCash.size(); i++) 
		{
			Job job = ((Job) _jobsListCash.elementAt(i));	
			if (job.getDelete() > 0) 
			{
				SysLog.print("Del job " + job.print());
				_jobsListCash.remove(job);				
				i = -1;
				continue recheckRestart;
			}
		}
	}

	/**
	 * findJob may return a job from history or from other sources; then remove finds nothing in
	 * _jobsListCash and the cache is unchanged.
	 */
	public void deleteCacheJob(long jobID) {
		if (_jobsListCash == null) {
			return;
		}
		Job job = findJob(jobID);
		if (job != null) {
			_jobsListCash.remove(job);
		}
	}
	
	public Vector GetJobsCreatedCash() {			
		getJobsCash();
		return _jobsCreatedCash;
	}

	public Vector GetJobsCreatedEstCash() {			
		getJobsCash();
		return _jobsCreatedEstCash;
	}

	public Vector GetEstsDueCash() {			
		getJobsCash();
		return _estsDueCash;
	}

	public Vector GetDashboardJobsCash() {
		getJobsCash();
		return _dashboardJobsCash;
	}

	public Vector getJobsDueCash() {			
		getJobsCash();
		return _jobsDueCash;
	}
	
	/**
	 * Rebuilds jobListCache for one job list screen. The working window is cal's day, narrowed to
	 * work hours when configured. DueToday and EstDueToday use the precomputed due lists only
	 * while working; drafts return their cached lists directly; every other screen filters all
	 * cached jobs. Role screens take range, teams, statuses and sub-statuses from role settings;
	 * work order and estimate screens apply saved filters. Role screens sort by role sort key,
	 * others by date.
	 */
	public void filterCashJobs(Calendar cal, int screenID) 
	{					
		Calendar dayStart = getWorkStartCalendar(cal);
		Calendar dayEnd = getWorkEndCalendar(cal);
		boolean workingNow = getIsWorkingNow(cal);
		Vector jobs;
		// A new Vector on each call, so earlier holders of jobListCache keep the previous result.
		jobListCache = new Vector();
		
		boolean useSupervisorRole = SupervisorRoleEnabled();
		boolean accessSalesRepJobs = DeviceSalesRepAssigned();
		
 		PrefNames.JobsFilterSettings filterSettings = new PrefNames.JobsFilterSettings(this, "WO_");
		// Outside work hours the due-today screens fall through to the full job cache, which is
		// then filtered by the working window.
		if (workingNow && screenID == EnumSB.JobsFilter.DueToday) {
			jobs = getJobsDueCash();
		} else if (workingNow && screenID == EnumSB.JobsFilter.EstDueToday){
			jobs = GetEstsDueCash();
		} else {
			if (screenID == EnumSB.JobsFilter.WorkOrderDrafts) {
				// For drafts jobListCache becomes the same Vector as the draft cache, not a copy,
				// so the sort below also reorders that cache.
				jobListCache = GetJobsCreatedCash();
				clearJobNeedDeleteFlag();
				getAppController().SortJobsByDate(jobListCache, false);
				return;
			} else if (screenID == EnumSB.JobsFilter.EstimateDrafts) {
				jobListCache = GetJobsCreatedEstCash();
				clearJobNeedDeleteFlag();
				getAppController().SortJobsByDate(jobListCache, false);
				return;
			} 
			
			jobs = getJobsCash();
		}
		
		PrefNames.IFilter filterSettingsEST;
		
		// With IsBackendServiceCEO() and a sales rep assigned, estimates are filtered by
		// sub-status name through EstimatesFilterSettings; otherwise the EST_ keys of
		// JobsFilterSettings are used.
		if (IsBackendServiceCEO() && DeviceSalesRepAssigned()) {
			filterSettingsEST = new PrefNames.EstimatesFilterSettings(this);
		} else {
			filterSettingsEST = new PrefNames.JobsFilterSettings(this, "EST_");
		}
		
		PrefNames.SpecialJobFilterRoleSettings roleSettings = null;
		
		// 9: supervisor screen
		if (screenID == EnumSB.JobsFilter.Supervisor) {
			roleSettings = new PrefNames.SupervisorRoleSettings(this);
		}
		
		// 13: sales rep screen
		if (screenID == EnumSB.JobsFilter.SalesRepresentedJob) {
			roleSettings = new PrefNames.SalesRepRoleSettings(this);
		}			
		
		String teams = roleSettings == null ? "" : roleSettings.getTeams();
		String statuses = roleSettings == null ? "" : roleSettings.getStatuses();
		String substatuses = roleSettings == null ? "" : roleSettings.getSubstatuses();
				
		if (screenID == EnumSB.JobsFilter.Supervisor || 
				screenID == EnumSB.JobsFilter.SalesRepresentedJob) {
			// Role screens replace the working window with the saved range widened to whole days,
			// from 00:00:00 of the start date to 23:59:59 of the end date. Each get call makes the
			// Calendar recompute after its set calls. Example: a saved range of the 3rd to the 5th
			// keeps jobs starting from midnight on the 3rd through late evening on the 5th.
			dayStart.setTime(roleSettings.getRangeFrom().getTime());
			
			dayStart.set(Calendar.HOUR_OF_DAY, 0);			
			dayStart.set(Calendar.MINUTE, 0);
			dayStart.set(Calendar.SECOND, 0);
			dayStart.set(Calendar.MILLISECOND, 0);
			dayStart.get(Calendar.SECOND);
			
			dayEnd.setTime(roleSettings.getRangeTo().getTime());
			dayEnd.set(Calendar.HOUR_OF_DAY, 23);		
			dayEnd.set(Calendar.MINUTE, 59);
			dayEnd.set(Calendar.SECOND, 59);
			dayEnd.set(Calendar.MILLISECOND, 59);
			dayEnd.get(Calendar.SECOND);
		}
		
		for (int i = 0; i < jobs.size(); i++) {
			Job j = (Job) jobs.elementAt(i);			
			
			// Sales rep screen: a job needs a start date and time inside the range and must be
			// synced with a positive id if created locally. It must match the role's teams,
			// statuses and sub-statuses, be isRegular(), and pass isMyJob() unless the supervisor
			// role is off.
			if (screenID == EnumSB.JobsFilter.SalesRepresentedJob) {
				if ((j.getStartDateTime() != null) && (j.getStartTimeSeconds() != null)) {					
					if ((j.getStartDateTime().getTime().getTime() >= dayStart.getTime().getTime()) && 
							(j.getStartDateTime().getTime().getTime() <= dayEnd.getTime().getTime()) &&
							(!j.isCreated() || (j.isSynced() && (j.getJobID() > 0))) &&
							StringUtilis.hasIdTagIn(teams, j.getTeamId()) &&
							StringUtilis.hasIdTagIn(statuses, j.getStatusID()) && StringUtilis.hasIdTagIn(substatuses, j.getSubStatusIDStrict()) &&
							j.isRegular() && (j.isMyJob() || !useSupervisorRole)) {
						jobListCache.addElement(j);		        			
					}
				}
			} else {
				// 4 and 8 are the filtered work order and estimate lists
				if ((screenID != EnumSB.JobsFilter.WorkOrders && screenID != EnumSB.JobsFilter.Estimates) || (screenID == EnumSB.JobsFilter.Supervisor)) {
					// Screens other than work orders and estimates: a job needs a positive
					// sub-status unless the device has a sales rep or this is the supervisor
					// screen. Undated jobs pass the window test; dated ones must start inside it.
					// The supervisor screen also checks teams and sub-statuses, accepts supervisor
					// jobs besides the device's own, and drops estimates that are not open.
					if (j.getSubStatusID() > 0 || accessSalesRepJobs || screenID == EnumSB.JobsFilter.Supervisor) {	        					        			        			        			       	    				
				        if ( 
				        		(j.getStartDateTime() == null || 
				        		 (j.getStartDateTime().getTime().getTime() >= dayStart.getTime().getTime() && 
				        		  j.getStartDateTime().getTime().getTime() <= dayEnd.getTime().getTime())
				        		) 
				        			&& 
				           (!j.isCreated() || (j.isSynced() && (j.getJobID() > 0)))
				           
				           && (screenID != EnumSB.JobsFilter.Supervisor || StringUtilis.hasIdTagIn(substatuses, j.getSubStatusIDStrict()))
				           && (screenID != EnumSB.JobsFilter.Supervisor || StringUtilis.hasIdTagIn(teams, j.getTeamId()))
				           
				           && (
				        		   (screenID == EnumSB.JobsFilter.Supervisor && j.isSupervisorJob()) || j.isMyJob()
				           )
				           && (screenID != EnumSB.JobsFilter.Supervisor || (!j.isEstimate() || j.isOpenEstimate()))) {
				        	jobListCache.addElement(j);        			        	
				        }
					}
				} else {
					// Work orders screen: isRegular() jobs with a positive sub-status that pass
					// isMyJob() unless the supervisor role is off, synced with a positive id if
					// created locally, and accepted by the WO_ filter settings.
					if ((screenID == EnumSB.JobsFilter.WorkOrders) && (j.getSubStatusID() > 0) && (j.isRegular()) && (j.isMyJob() || !useSupervisorRole)) {
						if ((!j.isCreated() || (j.isSynced()) && (j.getJobID() > 0))) {
							if (filterSettings.jobFitsInFilter(j)) {
								jobListCache.addElement(j);	
							}	
						}
										
					} else {			      
						// Estimates screen: the same ownership and sync rules, a positive
						// sub-status unless a sales rep is assigned, and the estimate filter
						// chosen above.
						if ((screenID == EnumSB.JobsFilter.Estimates) && (j.getSubStatusID() > 0 || accessSalesRepJobs) && j.isEstimate() && (j.isMyJob() || !useSupervisorRole)) {						
							if ((!j.isCreated() || (j.isSynced()) && (j.getJobID() > 0))) {
								if (filterSettingsEST.jobFitsInFilter(j)) {
									jobListCache.addElement(j);	
								}        				
							}
						} 	
					}        						
				}
			}
		}				

		// Clears needDelete on every kept job; the draft branches do the same before returning.
		clearJobNeedDeleteFlag();					
		if (screenID == EnumSB.JobsFilter.Supervisor || screenID == EnumSB.JobsFilter.SalesRepresentedJob) {
			// With IsBackendPBT() true, supervisor jobs may lack a team name, which is filled from
			// the teams cache when the job has a positive team id.
			if (IsBackendPBT() && (screenID == EnumSB.JobsFilter.Supervisor) && !OtherUtils.vempty(jobListCache)) {
				for (int k = 0; k < jobListCache.size(); k++) {
        			Job job = (Job) jobListCache.elementAt(k);
        			if (StringUtilis.strIsEmptyOrWhiteSpace(job.getTeamName()) && job.getTeamId() > 0) {
        				job.setTeamName(findTeamName(job.getTeamId()));
        			}
        		}				
			}
			
			getAppController().SortJobsSuperVisor(jobListCache, roleSettings.getSortBy());
		} else {
			getAppController().SortJobsByDate(jobListCache, false);	
		}			 		
	}

	private void clearJobNeedDeleteFlag() {
		for (int k = 0; k < jobListCache.size(); k++) {
			((Job) jobListCache.elementAt(k)).set_needDelete(false);
		}
	}

	/**
	 * Searches the caches through findJob(id, true) and, failing that, returns tempCreatedJob when
	 * its id matches.
	 */
	public Job findJob(long jobID) {
		Job j = findJob(jobID, true);
		if (j == null) {
			if ((tempCreatedJob != null) &&
					(tempCreatedJob.getJobID() == jobID)) {
				j = tempCreatedJob;
			}
		}
		return j;
	}

	/**
	 * Search order: the main job cache, loaded if empty; then, when lookInHistory is set, the
	 * history cache, the static JobIdToTaskJobMap and OnlineJobFragment.HistoryJobs. An id of 0
	 * returns null without searching. Example: a job present only in the history cache is found on
	 * the second step, while lookInHistory false returns null for it.
	 */
	public Job findJob(long jobID, boolean lookInHistory) {
		if (jobID == 0) {
			return null;
		}
		Vector jobs = getJobsCash();
		int i = 0;
		for (; i < jobs.size(); i++) {
			Job j = (Job) jobs.elementAt(i);
			if (j.getJobID() == jobID) {
				return j;
			}
		}
				
		if (lookInHistory) {
			Vector historyJobs = getJobsHistoryCache();
			if (!OtherUtils.vempty(historyJobs)) {
				i = 0;
				for (; i < historyJobs.size(); i++) {
					Job j = (Job) historyJobs.elementAt(i);
					if (j.getJobID() == jobID) {
						return j;
					}
				}				
			}
			
			Job j = JobIdToTaskJobMap.get(jobID);
			if (j != null) {
				return j;
			}
			
			for (i = 0; i < OnlineJobFragment.HistoryJobs.size(); i++) {
				j = (Job) OnlineJobFragment.HistoryJobs.get(i);
				if (j.getJobID() == jobID) {
					return j;
				}
			}
		}
		
		return null;
	}
		
	/**
	 * Replaces cached copies of the job by id. When the history cache is empty the job is added to
	 * it, even if it is not a history job; a non-empty history without the id gets nothing added.
	 * In the main cache only an existing entry is replaced.
	 */
	public void updateJobCache(Job job) {
		if (job == null) {
			return;
		}
		
		Vector historyJobs = getJobsHistoryCache();
		int i;
		
		if (historyJobs.size() > 0) {
			for (i = 0; i < historyJobs.size(); i++) {
				Job j = (Job) historyJobs.elementAt(i);
				if (job.getJobID() == j.getJobID()) {
					historyJobs.set(i, job);
					break;
				}
			}
		} else {
			historyJobs.add(job);
		}
		
		Vector jobs = getJobsCash();
		for (i = 0; i < jobs.size(); i++) {
			Job j = (Job) jobs.elementAt(i);
			if (job.getJobID() == j.getJobID()) {
				jobs.set(i, job);
				break;
			}
		}				
	}
		
	/**
	 * Never returns null: a null or empty cache is swapped for a new Vector, which also detaches
	 * any caller still holding the old empty one.
	 */
	public Vector getJobsHistoryCache() {
		if (OtherUtils.vempty(jobsHistoryCache)) {
			jobsHistoryCache = new Vector();
		}
		return jobsHistoryCache;
	}		

	/**
	 * Appends a batch of jobs without checking for duplicates; a null argument is ignored.
	 */
	public void addJobsToHistoryCache(Vector jobs) {
		if (jobs != null) {
			if (OtherUtils.vempty(jobsHistoryCache)) {
				jobsHistoryCache = new Vector();
			}
			jobsHistoryCache.addAll(jobs);
		}
	}

	public void clearJobsHistoryCache() {
		jobsHistoryCache = new Vector();
	}		

	/**
	 * Same never-null rule as getJobsHistoryCache, using clearJobLocationGenDocsCache to create
	 * the Vector.
	 */
	public Vector getJobLocationGenDocsCache() {
		if (OtherUtils.vempty(jobLocationGenDocsCache)) {
			clearJobLocationGenDocsCache();
		}
		return jobLocationGenDocsCache;
	}		

	public void addToJobLocationGenDocsCache(Vector items) {
		if (items != null) {
			if (OtherUtils.vempty(jobLocationGenDocsCache)) {
				clearJobLocationGenDocsCache();
			}
			jobLocationGenDocsCache.addAll(items);
		}
	}

	public void clearJobLocationGenDocsCache() {
		jobLocationGenDocsCache = new Vector();
	}		
	
	/**
	 * Replays whichever equipment query last filled the cache, chosen by backend: IsBackendPBT()
	 * uses the saved job id, any other backend the saved customer and location ids.
	 */
	public void recashEquipmentItems() {
		SysLog.print("GC> recashEquipmentItems");
		
		clearCollection(EquipmentItemsCurrentCache);			
		
		if (IsBackendPBT()) {
			filterEquipmentItems(PBTJobEquipmentItemsCacheJobId);
		} else {
			filterEquipmentItems(LocationEquipmentItemsCacheCustomerId, LocationEquipmentItemsCacheLocationId);
		} 		
	}

	/**
	 * Job-scoped load: rebuilds EquipmentItemsCurrentCache as a new Vector, records the job id,
	 * zeroes the location ids, then sorts. Unlike the location variant the list is not regrouped
	 * into a tree. An empty result leaves an empty cache.
	 */
	public void filterEquipmentItems(long jobId) {
		Vector eqItems = dbHelper.getEquipmentItemsFromDB(jobId);

		EquipmentItemsCurrentCache = new Vector();
		LocationEquipmentItemsCacheCustomerId = 0;
		LocationEquipmentItemsCacheLocationId = 0;
		PBTJobEquipmentItemsCacheJobId = jobId;
		if (OtherUtils.vempty(eqItems)) {
			return;
		}

		for (int i = 0; i < eqItems.size(); i++) {
			EquipmentItem ei = (EquipmentItem) eqItems.elementAt(i);
			EquipmentItemsCurrentCache.addElement(ei);
		}		
		
		getAppController().SortEquipmentItems(EquipmentItemsCurrentCache);
	}	
	
	/**
	 * Location-scoped load: records the ids first so findEquipmentItemInCache can tell which query
	 * built the cache, then sorts and regroups the items with compileGroups.
	 */
	public void filterEquipmentItems(long customerId, long customerLocationId) {
		Vector eqItems = dbHelper.getEquipmentItemsFromDB(customerId, customerLocationId);

		EquipmentItemsCurrentCache = new Vector();
		LocationEquipmentItemsCacheCustomerId = customerId;
		LocationEquipmentItemsCacheLocationId = customerLocationId;
		PBTJobEquipmentItemsCacheJobId = 0;
		if (OtherUtils.vempty(eqItems)) {
			return;
		}

		for (int i = 0; i < eqItems.size(); i++) {
			EquipmentItem ei = (EquipmentItem) eqItems.elementAt(i);
			EquipmentItemsCurrentCache.addElement(ei);
		}		
		
		getAppController().SortEquipmentItems(EquipmentItemsCurrentCache);
		// compileGroups reads the sorted cache while building its new list, so the assignment has
		// to come after the call.
		EquipmentItemsCurrentCache = compileGroups();
	}

	/**
	 * Orders items as a depth-first tree: each item with parent id 0, in sorted order, is followed
	 * by its children, then their children. Items whose parent is not in the list are left out.
	 * Example: A (id 10, parent 0), C (id 12, parent 0) and B (id 11, parent 10) come out as A, B,
	 * C.
	 */
	private Vector compileGroups() {
		Vector parents = new Vector();
		addChildren(parents, 0);
		return parents;
	}

	/**
	 * Appends every item whose parent id equals parentID, each followed at once by its own
	 * descendants found through its getOSEquipID.
	 */
	public void addChildren(Vector result, long parentID) {
		for (int i = 0; i < EquipmentItemsCurrentCache.size(); i++) {
			EquipmentItem ei = (EquipmentItem) EquipmentItemsCurrentCache.get(i);
			if (ei.getParentID() == parentID) {
				result.add(ei);
				addChildren(result, ei.getOSEquipID());
			}
		}
	}

	/**
	 * Searches the current list whichever query built it.
	 */
	public EquipmentItem findEquipmentItemInCache(long equipmentItemID) {
		if (OtherUtils.vempty(EquipmentItemsCurrentCache)) {
			return null;
		}
		Vector v = EquipmentItemsCurrentCache;
		for (int i = 0; i < v.size(); i++) {
			EquipmentItem item = (EquipmentItem) v.elementAt(i);				
			if (item.getOSEquipID() == equipmentItemID) {
				return item;
			}
		}				
		return null;
	}
	
	/**
	 * A zero customer or location id skips that check. A non-zero id that differs from the ids
	 * recorded by the last location load returns null, as does an empty cache.
	 */
	public EquipmentItem findEquipmentItemInCache(long equipmentItemID, long customerId, long customerLocationId) {
		if (OtherUtils.vempty(EquipmentItemsCurrentCache) || 
				(customerId != 0 && LocationEquipmentItemsCacheCustomerId != customerId ||  
				(customerLocationId != 0 && LocationEquipmentItemsCacheLocationId != customerLocationId))) {    			
			return null;
		}
		Vector v = EquipmentItemsCurrentCache;
		for (int i = 0; i < v.size(); i++) {
			EquipmentItem item = (EquipmentItem) v.elementAt(i);				
			if (item.getOSEquipID() == equipmentItemID) {
				return item;
			}
		}				
		return null;
	}
	
	/**
	 * Same rule with the job id recorded by the job-scoped load; a jobId of 0 skips the check.
	 */
	public EquipmentItem findEquipmentItemInCache(long equipmentItemID, long jobId) {
		if (OtherUtils.vempty(EquipmentItemsCurrentCache) 
			||	(jobId != 0 && PBTJobEquipmentItemsCacheJobId != jobId)) {    			
			return null;
		}
		Vector v = EquipmentItemsCurrentCache;
		for (int i = 0; i < v.size(); i++) {
			EquipmentItem item = (EquipmentItem) v.elementAt(i);				
			if (item.getOSEquipID() == equipmentItemID) {
				return item;
			}
		}				
		return null;
	}

	/**
	 * Same work as recash_CustomerCFCash apart from the log line.
	 */
	public void recashCustomerCF() {
		SysLog.print("GC> recashCustomerCF");
		clearCollection(_CustomerCFCache);
		getCustomerCFCash();
	}

	public void recash_CustomerCFCash() {
		clearCollection(_CustomerCFCache);
		getCustomerCFCash();
	}
	
	/**
	 * Loaded through dbHelper; an empty result makes every call query again.
	 */
	public Vector getCustomerCFCash() {
		if (OtherUtils.vempty(_CustomerCFCache)) {
			_CustomerCFCache = dbHelper.getCustomerCFFromDB();
		}
		
		return _CustomerCFCache;
	}

	public void markCashCustomerCFForDeletion() {
		if (_CustomerCFCache == null) {
			return;
		}
		for (int i = 0; i < _CustomerCFCache.size(); i++) {
			((CeoCustomerCustomFields) _CustomerCFCache.elementAt(i)).markForDeletion();
		}
	}

	public void deleteCashCustomerCFMarkedForDeletion() {
		if (_CustomerCFCache == null) {
			return;
		}
		
		// Restarts the scan after each removal, as deleteCashJobsMarkedForDeletion does.
		recheckRestart:
			for (int i = 0; i < _CustomerCFCache.size(); i++) {
				CeoCustomerCustomFields tc = ((CeoCustomerCustomFields) _CustomerCFCache.elementAt(i));	
				if (tc.getDelete() > 0) {
						_CustomerCFCache.remove(tc);
						i = -1;
						continue recheckRestart;
				}
			}
	}
		
	public CeoCustomerCustomFields findCustomerCF (long _CustomerID) {
		Vector ccf = getCustomerCFCash();
		for (int i = 0;i < ccf.size();i++) {
			CeoCustomerCustomFields o = (CeoCustomerCustomFields) ccf.elementAt(i);
			if (o.getCustomerID() == _CustomerID)
				return o;
		}
		return null;
	}
	
	public void recashCustomerNotes () {
		SysLog.print("GC> recashCustomerNotes");
		clearCollection(_CustomerNotesCache);	// then get proper cash, from local DB
		getCustomerNotesCash();
	}
	public void recash_CustomerNotesCash () {
		clearCollection(_CustomerNotesCache);
		getCustomerNotesCash();
	}	
	public Vector getCustomerNotesCash() {
		if (OtherUtils.vempty(_CustomerNotesCache)) 
			_CustomerNotesCache = dbHelper.getCustomerNotesFromDB();
		return _CustomerNotesCache;
	}
	public void markCashCustomerNotesForDeletion() {
		if (_CustomerNotesCache == null)
			return;
		for (int i = 0;i < _CustomerNotesCache.size();i++) {
			CeoCustomerNotes e = (CeoCustomerNotes) _CustomerNotesCache.elementAt(i);
			e.markForDeletion();
		}
	}
	/**
	 * Removes marked notes one per pass, restarting the for loop after each removal until a full
	 * pass removes nothing.
	 */
	public void deleteCashCustomerNotesMarkedForDeletion() {
		if (_CustomerNotesCache == null)
			return;
		boolean b = true;
		while (b) {
			b = false;
			for (int i = 0;i < _CustomerNotesCache.size();i++) {
				CeoCustomerNotes e = (CeoCustomerNotes) _CustomerNotesCache.elementAt(i);
				if (e.getDelete() > 0) {
					_CustomerNotesCache.remove(e);
					b = true;	// again...
					break;
				}
			}
		}
	}
	/**
	 * First cached notes entry for the customer, or null when none is cached.
	 */
	public CeoCustomerNotes findCustomerNotes(long _CustomerID) {
		Vector strVect = getCustomerNotesCash();
		for (int i = 0;i < strVect.size();i++) {
			CeoCustomerNotes note = (CeoCustomerNotes) strVect.elementAt(i);
			if (note.getCustomerID() == _CustomerID)
				return note;
		}
		return null;
	}

	public void recashLocationNotes () {
		SysLog.print("GC> recashLocationNotes");
		clearCollection(_LocationNotesCache);	// then get proper cash, from local DB
		getLocationNotesCash();
	}
	public void recash_LocationNotesCash () {
		clearCollection(_LocationNotesCache);
		getLocationNotesCash();
	}	
	public Vector getLocationNotesCash() {
		if (OtherUtils.vempty(_LocationNotesCache)) 
			_LocationNotesCache = dbHelper.getLocationNotesFromDB();
		return _LocationNotesCache;
	}
	public void markCashLocationNotesForDeletion() {
		if (_LocationNotesCache == null)
			return;
		for (int i = 0;i < _LocationNotesCache.size();i++) {
			CeoLocationNotes e = (CeoLocationNotes) _LocationNotesCache.elementAt(i);
			e.markForDeletion();
		}
	}
	public void deleteCashLocationNotesMarkedForDeletion() {
		if (_LocationNotesCache == null)
			return;
		boolean b = true;
		while (b) {
			b = false;
			for (int i = 0;i < _LocationNotesCache.size();i++) {
				CeoLocationNotes e = (CeoLocationNotes) _LocationNotesCache.elementAt(i);
				if (e.getDelete() > 0) {
					_LocationNotesCache.remove(e);
					b = true;	// again...
					break;
				}
			}
		}
	}
	/**
	 * First cached notes entry for the location, or null when none is cached.
	 */
	public CeoLocationNotes findLocationNotes(long _LocationID) {
		Vector strVect = getLocationNotesCash();
		for (int i = 0;i < strVect.size();i++) {
			CeoLocationNotes note = (CeoLocationNotes) strVect.elementAt(i);
			if (note.getLocationID() == _LocationID)
				return note;
		}
		return null;
	}
	
//Time Cards cache NEW/////////>	
	private synchronized Vector _tcBlockCash() {
		// These four accessors synchronize only single reads and writes of the time card fields;
		// the empty check and load in getTCBlocksCash span several separate calls.
		return __tcBlockCash;
	}
	private synchronized void _tcBlockCash(Vector _tc) {
		this.__tcBlockCash = _tc;
	}
	private synchronized Vector _tcDaysCash() {
		return __tcDaysCash;
	}
	private synchronized void _tcDaysCash(Vector _td) {
		this.__tcDaysCash = _td;
	}

	public void recash_TCBlocksCash() {
		clearCollection(_tcBlockCash());
		getTCBlocksCash();
	}
	/**
	 * Loads all time card blocks through dbHelper when the cache is empty and returns the live
	 * Vector.
	 */
	public Vector getTCBlocksCash() {
		if (OtherUtils.vempty(_tcBlockCash()))
			_tcBlockCash(dbHelper.getTimeCardsFromDB());

		return _tcBlockCash();
	}
	// cash daily
	public void recash_TCDaysCash() {
		clearCollection(_tcDaysCash());
		getTCDaysCash();
	}
	/**
	 * Loads the days of the current time card period: adjustTCPeriod sets the from and to
	 * calendars, which then bound the select. Any error caches an empty Vector, so the next call
	 * retries.
	 */
	public Vector getTCDaysCash() {
		if (OtherUtils.vempty(_tcDaysCash()))
			try {
				Calendar cWeekRangeFrom = Calendar.getInstance();
				Calendar cWeekRangeTo = Calendar.getInstance();
				getDBHelper().adjustTCPeriod(cWeekRangeFrom, cWeekRangeTo);

				_tcDaysCash(dbHelper.dbService().getEnitiesDB(
						TimeCardDay.getSelectSQL(cWeekRangeFrom, 	cWeekRangeTo),
							TimeCardDay.class, null));
			} catch (Exception e) {
				_tcDaysCash(new Vector());
			}
		return _tcDaysCash();
	}

//Time Cards cache NEW/////////<			

	// variable "tcListWork" alwas exists since it was declared above
	public void filterTCBlocksCarsh(Calendar cTimeCardDate, long EmployeeId) {
		// Replaces tcListWork first, so it ends up empty when the block cache stays empty or the
		// date is null. Dates match by Calendar.compareTo, meaning the exact instant, so a block
		// counts only when its date carries the same time fields as cTimeCardDate.
		tcListWork = new Vector();
		if (OtherUtils.vempty(_tcBlockCash()))
			getTCBlocksCash();
		
		if (OtherUtils.vempty(_tcBlockCash()))
			return;
		if (cTimeCardDate == null)
			return;

		for (int i = 0; i < _tcBlockCash().size(); i++) {
			TimeCardBlock item = (TimeCardBlock) _tcBlockCash().elementAt(i);
			if ((item.getTimeBlockDate().compareTo(cTimeCardDate) == 0)
					&& (item.getEmployeeId() == EmployeeId))
				tcListWork.addElement(item);
		}
		getAppController().SortTimeCardsByDate(tcListWork);
		
		// Block contents may have changed, so the allSaved flags on the day list are recomputed.
		recalcTCDaySubmited();
	}
	
	/**
	 * Sets allSaved on each day in tcDListWork. It becomes false when any cached block of the same
	 * employee and date has getDirty() of 0 and an id of 0 or below, and true otherwise. Setting j
	 * to the size ends the inner loop at the first such block. Errors are logged and leave the
	 * flags as far as they got.
	 */
	public void recalcTCDaySubmited() {
		try {
			for (int i = 0; i < tcDListWork.size(); i++) {
				TimeCardDay item = (TimeCardDay) tcDListWork.elementAt(i);
				item.allSaved = true;
				for (int j = 0; j < getTCBlocksCash().size(); j++) {
					TimeCardBlock tcb = (TimeCardBlock) getTCBlocksCash().elementAt(j);
					if ((item.getEmployeeId() == tcb.getEmployeeId()) 
							&& (item.getTimeCardDate().compareTo(tcb.getTimeBlockDate()) == 0) 
							&& tcb.getDirty() == 0
							&& (tcb.getTimeBlockId() <= 0)) {
						item.allSaved = false;
						j = getTCBlocksCash().size();
					}
				}
			}
		} catch (Exception e) {
			SysLog.print("Error on recalcTCDaySubmited(): " + e.getMessage());
		}
	}
	
	/**
	 * Creates an in-memory block with the given id, date and start, ending duration milliseconds
	 * later; the duration is cast to int before adding. It sets time code 5, the value of
	 * PrefNames.PRF_TC_TRAVEL_CODE, and the employee's default role, copies the role's rate and
	 * payment type, and looks up code and role names from the caches. Nothing is saved.
	 */
	public TimeCardBlock produceNewBlock(long TimeBlockId, long EmployeeId,
			Calendar cTimeCardDate, Calendar cTimeIn, long duration) {

		TimeCardBlock newTC = new TimeCardBlock(true, true);

		newTC.setTimeBlockId(TimeBlockId);

		newTC.setEmployeeId(EmployeeId);
		newTC.setTimeBlockDate(DateUtils.produceNewCal(cTimeCardDate));

		newTC.setDateTimeIn(DateUtils.produceNewCal(cTimeIn));
		Calendar cal = DateUtils.produceNewCal(cTimeIn);
		cal.add(Calendar.MILLISECOND, (int) duration);
		newTC.setDateTimeOut(cal);

		newTC.setTimeCodeId(5);
		newTC.setSubTypeId(getDefaultRoleCodeCash(newTC.getEmployeeId()));
		
		setRoleParamsOnTCBlock(newTC);

		newTC.setNotes("");

		newTC.setTimeCodeName(getTimeCodeNameCash(newTC.getTimeCodeId(), newTC.getEmployeeId()));
		newTC.setRoleName(getRoleNameCash(newTC.getSubTypeId(), newTC.getEmployeeId()));
	
		newTC.setParentDesc("");
		
		return newTC;
	}
	
	/**
	 * Proposes the next block for a day. With blocks present it starts where the clicked block
	 * ends, or where the last block ends if none has clickId, with seconds dropped. The duration
	 * is half an hour, cut to the time left before 23:59. Example: a last block ending at 23:40:30
	 * gives a start of 23:40 and a 19-minute block. With no blocks it runs 08:00 to 08:30.
	 */
	public TimeCardBlock produceNewBlockAfter (Calendar cTimeCardDate, long EmployeeId, long clickId) {
		getAppController().SortTimeCardsByDate(tcListWork);
		Calendar cStart;
		long duration = 1800000L; // half an hour
		// Last of the day or Last of the list
		for (int i = 0;i < tcListWork.size();i++) {
			TimeCardBlock item = (TimeCardBlock) tcListWork.elementAt(i);
			// The list is sorted first so the last element is the latest block; the i == size - 1
			// test makes any non-empty list return from inside the loop.
			if (item.getTimeBlockId() == clickId || i == (tcListWork.size() - 1)) {
				
				// 1-st check, that the day is not "over"
				cStart = DateUtils.produceNewCal(item.getDateTimeOut());
				cStart.set(Calendar.SECOND, 0);
				cStart.set(Calendar.MILLISECOND, 0);
				// The get forces the Calendar to recompute its fields after the set calls.
				cStart.get(Calendar.MINUTE);
				//
				Calendar cEnd = DateUtils.produceNewCal(cTimeCardDate);
				cEnd.set(Calendar.HOUR_OF_DAY, 23);
				cEnd.set(Calendar.MINUTE, 59);
				cEnd.set(Calendar.SECOND, 0);
				cEnd.set(Calendar.MILLISECOND, 0);
				cEnd.get(Calendar.MINUTE);
				//

				long gap = cEnd.getTimeInMillis() - cStart.getTimeInMillis();
				if (gap < 1800000L)
					duration = 1800000L - (1800000L - gap);	// can be 0 minutes long
				else
					duration = 1800000L;
				//

				TimeCardBlock newTC = produceNewBlock(DateUtils.getTimeAsInt() * (-1),  
						EmployeeId, 
						cTimeCardDate, 
						cStart,
						duration);
				
				// Replaces produceNewBlock's code 5 with code 1, the value of
				// PrefNames.PRF_TC_AVAILABLE_CODE, then reapplies role, rates and names for that
				// code.
				newTC.setTimeCodeId(1);
				newTC.setSubTypeId(getDefaultRoleCodeCash(newTC.getEmployeeId()));
				setRoleParamsOnTCBlock(newTC);
				newTC.setNotes("");

				newTC.setTimeCodeName(getTimeCodeNameCash(newTC.getTimeCodeId(), newTC.getEmployeeId()));
				newTC.setRoleName(getRoleNameCash(newTC.getSubTypeId(), newTC.getEmployeeId()));

				return newTC;
				
			}
		}
		// if the employee has no blocks for the day
		cStart = Calendar.getInstance();
		cStart.setTimeInMillis(cTimeCardDate.getTimeInMillis());
		//
		cStart.set(Calendar.HOUR_OF_DAY, 8);
		cStart.set(Calendar.MINUTE, 0);
		cStart.set(Calendar.SECOND, 0);
		cStart.set(Calendar.MILLISECOND, 0);
		
		// The add pair leaves the time at 08:00:00 but forces the Calendar to recompute its fields
		// after the set calls.
		cStart.add(Calendar.SECOND, 1);
		cStart.add(Calendar.SECOND, -1);
		
		TimeCardBlock newTC = produceNewBlock(DateUtils.getTimeAsInt() * (-1),  
				EmployeeId, 
				cTimeCardDate, 
				cStart,
				duration
				);

		// produceNewBlock already applied rates for this same default role, so only the code and
		// the names are redone here.
		newTC.setTimeCodeId(1);
		newTC.setSubTypeId(getDefaultRoleCodeCash(newTC.getEmployeeId()));
		newTC.setNotes("");
		
		newTC.setTimeCodeName(getTimeCodeNameCash(newTC.getTimeCodeId(), newTC.getEmployeeId()));
		newTC.setRoleName(getRoleNameCash(newTC.getSubTypeId(), newTC.getEmployeeId()));

		return newTC;
		
	}
	
	// variable "tcDListWork" alwas exists since it was declared above
	public void filterTCDaysCash(long EmployeeId) {
		// Rebuilds tcDListWork for one employee from the period's day cache, sorts it by date,
		// then refreshes the allSaved flags from the blocks.
		tcDListWork = new Vector();
		if (OtherUtils.vempty(_tcDaysCash()))
			getTCDaysCash();
		
		if (OtherUtils.vempty(_tcDaysCash()))
			return;

		for (int i = 0; i < _tcDaysCash().size(); i++) {
			TimeCardDay item = (TimeCardDay) _tcDaysCash().elementAt(i);
			if (item.getEmployeeId() == EmployeeId)
				tcDListWork.addElement(item);
		}
		getAppController().SortTimeCardDaysByDate(tcDListWork);

		recalcTCDaySubmited();
	}
	
	/**
	 * Looks only at the day cache already loaded, which holds the current period; a null day or an
	 * unloaded cache gives false. Matching is by exact Calendar instant.
	 */
	public boolean dayBelongsToThisWeek(Calendar cThisDay) {
		if (cThisDay == null)
			return false;
		if (OtherUtils.vempty(_tcDaysCash()))
			return false;
		
		for (int i = 0; i < _tcDaysCash().size(); i++) {
			TimeCardDay item = (TimeCardDay) _tcDaysCash().elementAt(i);
			if (cThisDay.compareTo(item.getTimeCardDate()) == 0)
				return true;
		}
		return false;
	}

	// returns the TimeCardBlock object for timeBlockId from the TimeCardBlocks
	// cache - if any
	public TimeCardBlock findTimeCardBlock(long timeBlockId) {
		Vector vTimeCardBlocks = getTCBlocksCash();
		for (int i = 0; i < vTimeCardBlocks.size(); i++) {
			TimeCardBlock tcb = (TimeCardBlock) vTimeCardBlocks.elementAt(i);
			if (tcb.getTimeBlockId() == timeBlockId)
				return tcb;
		}
		return null;
	}

	// returns the TimeCardDay object for cTimeCardDate and employeeId from the
	// TimeCardDays cache - if any
	public TimeCardDay findTimeCardDay(Calendar cTimeCardDate, long employeeId) {
		if (cTimeCardDate == null)
			return null;
		TimeCardDay tcd = null;
		// Unlike dayBelongsToThisWeek, this loads the day cache when it is empty.
		Vector vTimeCardDays = getTCDaysCash();
		for (int i = 0; i < vTimeCardDays.size(); i++) {
			tcd = (TimeCardDay) vTimeCardDays.elementAt(i);
			if ((tcd.getTimeCardDate().compareTo(cTimeCardDate) == 0)
					&& (tcd.getEmployeeId() == employeeId)) {
				return tcd;
			}
		}
		return null;
	}
	
// ####### FORMS
	// -- 1. FILTER CASH
	// -- 2. CASH PROVIDERS -- >>>> IN DATABASE HELPER TOO 

	// -------#######----- Forms - Dashboard 
	// "formsCacheDashboard" 		- vector with "FormsDataH" elements 

	// -------#######------ Forms - Job
	// "formsCacheJob" 				- vector with FormDataH elements 

	public boolean ShowFormsOnDashboard () {
		if (!CustomFormsEnabled()) // pointless to obtain forms when they are disabled
			return false;
		
		boolean bFormsFound = false;
		// Checks form definitions, not filled forms: true when any cached FormJson has the
		// dashboard form type.
		Vector v = get_CustomFormsCash();
		for (int i = 0;i < v.size();i++) {
			FormJson item = (FormJson) v.elementAt(i);
			if (item.getFormType() == EnumSB.FormTypes.Dashboard) {
				bFormsFound = true;
				break;
			}
		}
		return bFormsFound;
	}
	public boolean ShowFormsOnJobs () {
		if (!CustomFormsEnabled()) // pointless to obtain forms when they are disabled
			return false;

		boolean bFormsFound = false;
		Vector v = get_CustomFormsCash();
		for (int i = 0;i < v.size();i++) {
			FormJson item = (FormJson) v.elementAt(i);
			if (item.getFormType() == EnumSB.FormTypes.Job) {
				bFormsFound = true;
				break;
			}
		}
		return bFormsFound;
	}
	
	public FormJson GetFormJson (String FormId) {
		Vector forms = get_CustomFormsCash();
		for (int i = 0;i < forms.size();i++) {
			FormJson fj = (FormJson) forms.elementAt(i);
			if (StringUtilis.strEqual(fj.getFormId(), FormId))
				return fj;
		}
		return null;
	}

	/**
	 * Form definitions of one type that are not hidden, collected into a new Vector sorted by
	 * name.
	 */
	public Vector GetAvailableForms ( int FormType ) {
		Vector vRes = new Vector ();
		Vector forms = get_CustomFormsCash();
		for (int i = 0;i < forms.size();i++) {
			FormJson fj = (FormJson) forms.elementAt(i);
			if ((fj.Type() == FormType) && !fj.isHidden())
				vRes.add(fj);
		}

		getAppController().SortCustomFormsJsonByName(vRes);
		return vRes;
	}
	
	// #######
	
	// -------#######------ All FormsDataH for current employee
	// "_FormsListCash" 		- vector with "FormsDataH" elements 
	
	public Vector getFormsCash() {
		// All filled forms, loaded through dbHelper when the cache is empty.
		if (OtherUtils.vempty(_FormsListCash))
			_FormsListCash = dbHelper.getFormDataFromDB();
		return _FormsListCash;
	}
	
	public FormsDataH findForm(long formId) {
		Vector vForms = getFormsCash();
		for (int i = 0; i < vForms.size(); i++) {
			FormsDataH item = (FormsDataH) vForms.elementAt(i);
			if (item.getHID() == formId)
				return item;
		}
		return null;
	}
	
	/**
	 * Replaces the cached form with the same HID or appends it. When the cache is empty it becomes
	 * a one-element Vector, and because it is then no longer empty, getFormsCash will not load the
	 * rest from the database until it is cleared.
	 */
	public void updateCachedForm (FormsDataH form) {
		if ((_FormsListCash == null) || (_FormsListCash.size() == 0)) {
			_FormsListCash = new Vector ();
			_FormsListCash.add(form);
			return;
		}
		
		boolean bItemFound = false;
		for (int i = 0; i < _FormsListCash.size(); i++)
			if (((FormsDataH) _FormsListCash.get(i)).getHID() == form.getHID()) {
				bItemFound = true;
				_FormsListCash.set(i, form);
				break;
			}
		if (!bItemFound)
			_FormsListCash.add(form);
	}

	// -------#######------ FILTER CASH
	// jobId works only for jobs

	// "formsCacheDashboard" must exist since it was declared above
	// formType: 1 - job forms, 2 - dashboard forms
	public void filterCashForms (int formType, long jobId) {
		// Only the list for formType is rebuilt and the other keeps its contents; job forms are
		// also limited to the given jobId.
		if (formType == EnumSB.FormTypes.Job)
			formsCacheJob = new Vector();
		if (formType == EnumSB.FormTypes.Dashboard)
			formsCacheDashboard = new Vector();
		
		Vector vForms = new Vector();
		Vector vCashForms = getFormsCash();
		for (int i = 0; i < vCashForms.size(); i++) {
			FormsDataH item = (FormsDataH) vCashForms.elementAt(i);
			if (item.getType() != formType)
				continue;
			
			if (item.getType() == EnumSB.FormTypes.Job) {
				// additional filtering for jobs
				if (item.getJobID() == jobId) {
					formsCacheJob.addElement(item);
					if (vForms.indexOf(item.getFID()) < 0) {
						vForms.add(item.getFID());
					}
				}
			} else
				formsCacheDashboard.addElement(item);
		}
		
		if (formType == EnumSB.FormTypes.Job)
			getAppController().SortCustomFormsByDate(formsCacheJob);
		if (formType == EnumSB.FormTypes.Dashboard)
			getAppController().SortCustomFormsByDate(formsCacheDashboard);
	}
	// --

	public void setDashBoardPresenter(DashBoardPresenter dashbPresenter) {
		this.dashbPresenter = dashbPresenter;
	}

	public void setJobListPresenter(JobListPresenter jobLisPresenter
			, String keywords
			) {
		this.jobLisPresenter = jobLisPresenter;
	}

	public void setEquipmentItemsListPresenter(
			EquipmentItemsListPresenter eiListPresenter) {
		this.eiListPresenter = eiListPresenter;
	}

	public void setEquipmentItemPresenter(EquipmentItemPresenter eiPresenter) {
		this.eiPresenter = eiPresenter;
	}

	public void setCeoCustomerCFPresenter(CeoCustomerCFPresenter cuCFPresenter) {
		this.cuCFPresenter = cuCFPresenter;
	}
	
	public void setCeoCustomerNotesPresenter(EntityNotesPresenter cuNotesPresenter) {
		this.cuNotesPresenter = cuNotesPresenter;
	}
	
	public void setJobPresenter(JobPresenter jobPresenter) {
		this.jobPresenter = jobPresenter;
	}

	/**
	 * True while a job presenter is registered.
	 */
	public boolean SomeJobViewIsDisplayed () {
    	return jobPresenter != null;		
	}	
	
	public void setTCPresenter(TCPresenter tcPresenter) {
		this.tcPresenter = tcPresenter;
	}

	public void setTCBlocksPresenter(TCBlocksPresenter tcBlocksPresenter) {
		this.tcBlocksPresenter = tcBlocksPresenter;
	}

	/**
	 * True while either time card presenter is registered.
	 */
	public boolean isTCScreenActive() {
		return ((tcPresenter != null) || (tcBlocksPresenter != null));
	}
	
	public void setCustomFormListPresenter (CustomFormListPresenter CustomFormListTPresenter) {
		this.CFListTPresenter = CustomFormListTPresenter;
	}

	public void setCustomFormPresenter (CustomFormPresenter CFPresenter) {
		this.CFPresenter = CFPresenter;
	}
	
	public void setJobPaymentListPresenter(JobPaymentListPresenter PaymentTPresenter) {
		this.PaymentListPresenter = PaymentTPresenter;
	}

	public void refreshPaymentList() {
		if (PaymentListPresenter != null)
			PaymentListPresenter.onRefresh();		
		else if (DebugVars.isStaging())
			SysLog.print("GC=> refreshPaymentList PaymentListPresenter=null");
	}

	public void setJobPaymentPresenter(JobPaymentPresenter CFPresenter) {
		this.PaymentPresenter = CFPresenter;
	}
	
	/**
	 * Swaps jobListCache's entry for jobID with the current object from findJob, then asks the job
	 * presenter to reload. A job in estimate, supervisor, sales rep or notes edit mode is left
	 * alone and the presenter is not asked. A non-positive id or a null list does nothing.
	 */
	public void refreshJobInMemory(long jobID){
	if (jobListCache!=null&&jobID>0){
		for (int i=0;i<jobListCache.size();i++){
			Job ji=(Job) jobListCache.elementAt(i);
		if (ji.getJobID()==jobID){
			//ok it's here
			if (ji.inEstimateEditMode||ji.inSupervisorEditMode||ji.inSalesRepNormalEditMode){
				SysLog.print("GC=> refreshJobInMemory job.inEstimateEditMode=true or job.inSupervisorEditMode=true return");
				return;//in edit mode can't refresh now  
			}
			//check also if in Notes edit
			if (ji.inNotesEditMode){
				SysLog.print("GC=> refreshJobInMemory job.inNotesEditMode=true return");
				return;
			}
			Job newJI=findJob(jobID);
			if (newJI!=null){
				jobListCache.setElementAt(newJI, i);
			}
			// Setting i past the end stops the loop after the first match.
			i=jobListCache.size()+1;//quit
			}
		}
		
	//check if need to refresh anything
	if (jobPresenter==null){
		SysLog.print("GC=> refreshJobInMemory jobPresenter==null return");
		return;
	}
	try{
		SysLog.print("GC=> refreshJobInMemory");
	// Exceptions from the presenter are swallowed, so a refresh failure never reaches the caller.
	jobPresenter.initiateScreenDataRefresh();
	}catch (Exception e) {
	
	}
	}//jobListCache
	}
	
	public void refreshJobView(){
		if (jobPresenter!=null){
			jobPresenter.forceJobRefresh();
		}
		if (eiListPresenter!=null){
			eiListPresenter.forceJobRefresh();
		}
		
	}
	
	public void refreshDashboardData(){
		if (dashbPresenter!=null){
			dashbPresenter.onRefreshInUIThread(true);
		}
		
	}
	public void refreshDashboardList(){
		if (dashbPresenter!=null){
			dashbPresenter.refreshList();
		}
		
	}
	
	/**
	 * Posts to the main thread and refreshes the dashboard, job and job list presenters that are
	 * set; fromCache goes to the dashboard only. An exception stops the remaining refreshes and is
	 * dropped.
	 */
	public void refreshJTScreenAfterUpdates(final boolean fromCache){
		getAppController().postMainRunnable(new Runnable() {		
			public void run() {
				try{
				if (dashbPresenter!=null){
					dashbPresenter.onRefresh(false,fromCache);
				}
				if (jobPresenter!=null){
					jobPresenter.initiateScreenDataRefresh();
				}
				if (jobLisPresenter!=null){
					jobLisPresenter.onRefresh(false);
				}
				}catch (Exception e) {
				}
			}
		});
		
	}
	
	public void refreshJobListView(){
		SysLog.print(":: GC.refreshJobListView jobLisPresenter="+jobLisPresenter); 
		if (jobLisPresenter!=null){
			jobLisPresenter.refreshList();
		}
		//force Dashb refresh
		if (dashbPresenter!=null){
			dashbPresenter.onRefreshInUIThread(false);
		}
		
	}
	
	public void refreshTCScreenAfterUpdates(){
		getAppController().postMainRunnable(new Runnable() {
			public void run() {
				try{
				if (tcPresenter!=null){
					tcPresenter.onRefresh(false,false);
				}
				if (tcBlocksPresenter!=null){
					tcBlocksPresenter.onRefresh();
				}
				}catch (Exception e) {
				}
			}
		});
		
	}
	
	/**
	 * Mirrors refreshJobInMemory for time cards. The block list entry matching either the old or
	 * the new block id is replaced with the cached block for tbId, and the blocks presenter is
	 * refreshed. Then, if a date is given, the day entry for that date and employee is replaced
	 * and the day presenter is refreshed.
	 */
	public void refreshTCInMemory(long tbId,long oldTimeBlockID, Calendar timeCardDate,long employeeId){
	if (tcListWork!=null){
		for (int i=0;i<tcListWork.size();i++){
			TimeCardBlock tcb=(TimeCardBlock) tcListWork.elementAt(i);
		if (tcb.getTimeBlockId()==oldTimeBlockID||tcb.getTimeBlockId()==tbId){
			//ok it's here
			TimeCardBlock newTCB=findTimeCardBlock(tbId);
			if (newTCB!=null){
				tcListWork.setElementAt(newTCB, i);
				SysLog.print("GC=> refreshTCInMemory TimeCardBlock found. replaced in tcListWork");
			}
			
			i=tcListWork.size()+1;//quit
			}
		}
		
	//check if need to refresh anything
	if (tcBlocksPresenter==null){
		SysLog.print("GC=> refreshTCInMemory tcBlocksPresenter==null return");
	}else{
	try{
		SysLog.print("GC=> refreshTCInMemory tcBlocksPresenter");
		tcBlocksPresenter.initiateScreenDataRefresh();
	}catch (Exception e) {
		
	}
	}
	}
	
	if (tcDListWork!=null){
		//check also if Time Card Day Updated
		if (timeCardDate!=null){
		for (int i=0;i<tcDListWork.size();i++){
			TimeCardDay tcd=(TimeCardDay) tcDListWork.elementAt(i);
		if (tcd.getTimeCardDate().compareTo(timeCardDate)==0&&tcd.getEmployeeId()==employeeId){
			//ok it's here
			TimeCardDay newTCD=findTimeCardDay(timeCardDate, employeeId);
			if (newTCD!=null){
				tcDListWork.setElementAt(newTCD, i);
				SysLog.print("GC=> refreshTCInMemory TimeCardDay found. replaced in tcDListWork");
			}
			
			i=tcDListWork.size()+1;//quit
			}
		}
		
	//check if need to refresh anything
	if (tcPresenter==null){
		SysLog.print("GC=> refreshTCInMemory tcPresenter==null return");
		return;
	}
	try{
		SysLog.print("GC=> refreshTCInMemory tcPresenter");
	tcPresenter.initiateScreenDataRefresh();
	}catch (Exception e) {
		
	}
	
		}
	}//time card day updated
		
	}
	
	public void refreshCFListView(){
		SysLog.print(":: GC.refreshCFListView CFListTPresenter="+CFListTPresenter); 
		if (CFListTPresenter!=null){
			CFListTPresenter.refreshList();
		}
	}

	public void refreshCFView(){
		SysLog.print(":: GC.refreshCFView CFPresenter="+CFPresenter); 
		if (CFPresenter!=null){
			CFPresenter.initiateScreenDataRefresh();
			}
	}
	
	public void refreshEquipmentInMemory(){
		SysLog.print(":: GC.refreshEquipmentInMemory eiListPresenter="+eiListPresenter); 
		if (eiListPresenter!=null){
			eiListPresenter.refreshList();
		}
		SysLog.print(":: GC.refreshEquipmentInMemory eiPresenter="+eiPresenter); 
		if (eiPresenter!=null){
			eiPresenter.onRefreshCurrent();
		}
	}
	
	public void setInternetStatusHandler(IHandlers.InternetStatusHandler h) {
		isH=h;
	}
	
	public void setWasRelogin(){
		LoginShowON=false;
	}
	/**
	 * Posts relogin(-1, false) once; further calls do nothing until setWasRelogin clears the flag.
	 * relogin with false backs up LSBR and stores STATE_AFTER_RELOGIN_BACKWARDS in it.
	 */
	public void invokeRelogin(){
		if (!LoginShowON){
			LoginShowON=true;
			appController.postMainRunnable(new Runnable() {
				public void run() {
					relogin(-1, false);
				}
			});
		}
	}
	
	public void setOnline(boolean on){
			setOnline(on, true);
	}
	
	/**
	 * Acts only when the device is online and either just came online or an API error was flagged.
	 * Then, if wakeup is set, delayed background work is cleared and the background service is
	 * woken, and the status handler is notified. Going offline only updates the field. Example:
	 * online to online with no error does nothing.
	 */
	public void setOnline(boolean on, boolean wakeup){
		boolean wasON=OnLine;
		OnLine=on;
		if (OnLine&&(wasON!=OnLine||APICallError)){
			if (wakeup){
			BGUpdater.getInstance().clearDelayed();
			getAppController().wakeUpBgService("From GlobalController.setOnline");
			}
			//notify isH if set
			isHOnChange();
		}
		
	}
	
	/**
	 * Notifies only when the error flag actually changes.
	 */
	public void setAPICallError(boolean val){
		boolean wasERR=APICallError;
		APICallError=val;
		if (wasERR!=APICallError){
			isHOnChange();
		}
	}
	
	public void setBGRunning(boolean val){
		BGRunning=val;
		isHOnChange();
	}
	
	/**
	 * Posts even when no handler is set; the null check runs later on the main thread.
	 */
	private void isHOnChange(){
		//notify isH if set
		appController.postMainRunnable(new Runnable() {
			public void run() {
				if (isH!=null){
					isH.onChange();
				}
			}
		});
	}
	
	public boolean isOnline(){
		return OnLine;
	}
	
	public boolean isOnlineNoErrors(){
		return (OnLine&&!APICallError);
	}
	
	public boolean isBGRunning(){
		return BGRunning;
	}
	
	/**
	 * Lazy singleton without locking. The instance it creates has null dbHelper and wsPresenter,
	 * since only the four-argument constructor creates them.
	 */
	public static GlobalController GCPublic(){
		if (_psgc==null)
		  _psgc=new GlobalController();
		
		return _psgc;
	}
	
	/**
	 * Writes device and controller into the shared instance, creating it first if needed.
	 */
	public static void initGCPublic(IDevice device,IAppController controller){
		GlobalController gc=GCPublic();
		gc.device=device;
		gc.appController=controller;
	}
	
	public IDevice getDevice(){
		return device;
	}
	
	public IAppController getAppController(){
		return appController;
	}

	public WebServicePresenter getWSP(){
		return wsPresenter;
	}
	
	public DataBaseHelper getDBHelper(){
		return dbHelper;
	}
	
	/**
	 * Marks auto-login, then opens the database on the database thread. If the device was never
	 * activated or its id differs from LAST_DEVICE_ID, activation is checked. Otherwise lookup
	 * caches reload, the last state is shown, and messaging registration is sent on the web
	 * service thread. A database that cannot be opened leads to the app-stop screen.
	 */
	public void onStart(){
		SysLog.print("GC.onStart()");
		
		//put in prf AUTO_LOGIN true
		putPrfBoolean("AUTO_LOGIN", true);
		
		appController.postDBRunnable(new Runnable() {
			public void run() {
				//we need to open DB first
				if (dbHelper.createOrOpenDatabase()){
				
				boolean DEVICE_NOT_ACTIVATED=getPrfBoolean("DEVICE_NOT_ACTIVATED", true);
				String LASTDevID=getPrfString("LAST_DEVICE_ID", "~!@");
				if (DEVICE_NOT_ACTIVATED||!(StringUtilis.strEqual(LASTDevID, getDevice().getDeviceID(thiss())))){
					checkActive();
				}else{ //go last
					// The caches reload synchronously before goToLastState posts the screen, so
					// the first view finds them filled.
					recacheLists();
					goToLastState((ILoginView)null, false);
					//send RegID as application starts
					appController.postWSRunnable(new Runnable() {		
						public void run() {
							CoreApplication.get().requestService(CloudMessagingService.class).registerWithBackend();
							
						}
					});
				}
				}else{
					//problem here with app Storage
					appController.postMainRunnable(rappStop);
				}
			}
		});
		
	}

	/**
	 * Writes PURGE_DB before closing the database and PURGE_UPLOADS_DB after, then reopens it with
	 * createOrOpenDatabase. If closing throws, only the first flag is written and false is
	 * returned.
	 */
	public boolean purgeDatabaseNow(){
		putPrfBoolean("PURGE_DB", true);
		try{
		getDBHelper().dbService().closeDB();
		putPrfBoolean("PURGE_UPLOADS_DB", true);
		getDBHelper().createOrOpenDatabase();
		return true;
		}catch (Exception e) {
			SysLog.print("GC=>  purgeDatabaseNow error:"+e.getMessage());
			return false;
		}
	}
	
	/**
	 * Asks the web service whether the device is active, synchronously on the calling thread,
	 * which from onStart is the database runnable. A result of 1 records the device as activated
	 * with its id and goes to the last state. Any other result goes into
	 * DEVICE_ACTIVE_CHECK_STATUS before the inactive screen is posted. An exception is logged to
	 * the database and also shows the inactive screen.
	 */
	private void checkActive(){
		SystemWSParam systemWSParam=new SystemWSParam(getSBAPIURL(), getDevice().getDeviceID(this));
		try {
			int ia=wsPresenter.isDeviceActive(systemWSParam);
			if (ia!=1){
				SysLog.print("LOGIN-> checkActive. result="+ia+". Will open InActive screen.");
				putPrfInteger("DEVICE_ACTIVE_CHECK_STATUS", ia);//put the check result
				appController.postMainRunnable(rappinactive);
			}else{
				//activ
				putPrfBoolean("DEVICE_NOT_ACTIVATED", false);
				putPrfString("LAST_DEVICE_ID", getDevice().getDeviceID(this));
				goToLastState((ILoginView)null, false);
			}
			} catch (Exception e) {
				dbHelper.logToDB("LoginPresenter.checkActive", e.getMessage(), 1);
				//open Inactive screen
				appController.postMainRunnable(rappinactive);
				
			}
	}
	
	/**
	 * On the heavy worker, and only with a valid session, runs the products, services and kits
	 * refresh with the progress flag set. It records JT_LAST_REFRESH_SUCCESS_DATE only when the
	 * read reports success, clears the flag, and refreshes the job screens.
	 */
	public void PSK_ZP_CLC_Refresh(final boolean askForMaxDate){
		appController.postHeavyRunnable(new Runnable() {
			public void run() {
				if (checkSession()){
					SysLog.print("GC=> calling dbHelper.readProdsAndServsFromWeb in Heavy Worker!");
					JTREADING(true);
					if (dbHelper.readProdsServsKitsZPCLCFromWeb(askForMaxDate, false, false, false)){
						putPrfDate("JT_LAST_REFRESH_SUCCESS_DATE", Calendar.getInstance());
					}
					JTREADING(false);
					//refresh Job and Dashboard in UI thread
					refreshJTScreenAfterUpdates(false);
				}
			}
		});
		
	}
	
	/**
	 * On the main thread: closes the given login view, shows the last state unless LB is set,
	 * starts a jobs, tasks and settings refresh when the session is valid, and starts the
	 * background service unless LB is set.
	 */
	public void goToLastState(final ILoginView view, final boolean LB){
		appController.postMainRunnable(new Runnable() {				
			public void run() {
				if (view!=null){
					view.closeSelf();
				}
				if (!LB){
					showState(getLastState());				
				}
				if (checkSession()){
					BGUpdater.getInstance().refreshJobsAndTasksAndSettings(thiss(),true);
				}
				if (!LB)
					appController.startBgService();
			}
		});//post

	}
	
	/////////////// BackStack functions  ////////////////////
	
	public void showState(int view){
		showState(view, 0);
	}
	
	/**
	 * Routes a screen code. App-stop and inactive (77, which is STATE_INACTIVE) skip session
	 * checks. Codes at or below zero become STATE_LOGIN, which becomes the dashboard when the
	 * session is valid. Any other code without a session goes to relogin with that code and stops.
	 * A shown state is saved, registered, and renews LOGIN_LAST_DATE, which keeps the 12-hour
	 * session window open.
	 */
	public void showState(int view,int param){    
		if (view==STATE_APP_STOP){
			appController.showAppStopView(this);
			return;
		}
		if (view==77){
			appController.showDeviceNotActiveView(this);
			return;
		}
		if (view<=0){
			view=STATE_LOGIN;
		}
		if ((view==STATE_LOGIN)){
			if (checkSession()){
				view=STATE_DASHBOARD;
			}
		}else{
		if (!checkSession()){
			relogin(view, true);
			return;
		}
		}
		
		// The target is registered before the switch, so the ancestor checks below do not push it
		// a second time.
		saveLastState(view);
		registerState(view);
		//put in Prf also which is last Login Date
		this.putPrfDate("LOGIN_LAST_DATE",Calendar.getInstance());
		switch (view){
		case STATE_LOGIN:
			logout();
			break;
		case STATE_DASHBOARD:
			appController.showDashboardView(this);
			break;
		// On phones, where TM() is false, ancestors missing from registeredViews are shown first
		// so back navigation can reach them; tablets show only the target.
		case STATE_JOB_LIST:
			//see if if were in dash
			if (!TM()){
				if (!isStateRegistered(STATE_DASHBOARD)){
					registerState(STATE_DASHBOARD);
					appController.showDashboardView(this);
				}
			}
			appController.showJobListView(this,false);
			break;
		case STATE_JOB_LIST_HISTORY:
			//see if if were in dash & Job Search and show them also
			if (!TM()){
				if (!isStateRegistered(STATE_DASHBOARD)){
					registerState(STATE_DASHBOARD);
					appController.showDashboardView(this);
				}
				if (!isStateRegistered(STATE_JOB_LIST)){
					registerState(STATE_JOB_LIST);
					appController.showJobListView(this,false);
				}
				if (!isStateRegistered(STATE_JOB_J)){
					registerState(STATE_JOB_J);
					appController.showJobView(this,STATE_JOB_J);
				}
			}
			appController.showJobListView(this,true);
			break;
		case STATE_JOB_J:
		case STATE_JOB_D:
		case STATE_JOB_N:
		case STATE_JOB_P:
		case STATE_JOB_SK:
		case STATE_JOB_S:
		case STATE_JOB_GD:
		case STATE_JOB_CF:
		case STATE_JOB_CuCF:
		case STATE_JOB_Cu_Notes:
		case STATE_JOB_Loc_Notes:
		case STATE_JOB_KB_List:
		case STATE_JOB_Attachments:
		case STATE_JOB_Cu_Attachments:
		case STATE_JOB_LocCF:
		case STATE_JOB_Loc_Attachments:
			//see if we were in dash & JOB
			if (!TM()){
				// With dontUpdateHistory set, the dashboard and job list are not rebuilt, but the
				// job view STATE_JOB_J still is.
				if (!isStateRegistered(STATE_DASHBOARD)&&!dontUpdateHistory){
					registerState(STATE_DASHBOARD);
					appController.showDashboardView(this);
				}
				if (!isStateRegistered(STATE_JOB_LIST)&&!dontUpdateHistory){
					registerState(STATE_JOB_LIST);
					appController.showJobListView(this,false);
				}
				// For STATE_JOB_J itself, the shown view is the job view, so it is not pushed twice.
				if (view!=STATE_JOB_J)
				if (!isStateRegistered(STATE_JOB_J)){
					registerState(STATE_JOB_J);
					appController.showJobView(this,STATE_JOB_J);
				}
			}
			appController.showJobView(this,view);
			break;
		case STATE_JOB_PAYMENT_LIST:
			//see if we were in dash & JOB & Payments
			if (!TM()){
				if (!isStateRegistered(STATE_DASHBOARD)){
					registerState(STATE_DASHBOARD);
					appController.showDashboardView(this);
				}
				if (!isStateRegistered(STATE_JOB_LIST)){
					registerState(STATE_JOB_LIST);
					appController.showJobListView(this,false);
				}
				if (!isStateRegistered(STATE_JOB_J)){
					registerState(STATE_JOB_J);
					appController.showJobView(this,STATE_JOB_J);
				}
			}
			appController.showJobPaymentList(this);
			break;
		// Example on a phone with nothing registered: the payment code registers itself, then the
		// dashboard, job list, job view and payment list are shown in that order before the
		// payment screen.
		case STATE_JOB_PAYMENT:
			//see if we were in dash & JOB & Payments & Payment List
			if (!TM()){
				if (!isStateRegistered(STATE_DASHBOARD)){
					registerState(STATE_DASHBOARD);
					appController.showDashboardView(this);
				}
				if (!isStateRegistered(STATE_JOB_LIST)){
					registerState(STATE_JOB_LIST);
					appController.showJobListView(this,false);
				}
				if (!isStateRegistered(STATE_JOB_J)){
					registerState(STATE_JOB_J);
					appController.showJobView(this,STATE_JOB_J);
				}
				if (!isStateRegistered(STATE_JOB_PAYMENT_LIST)){
					registerState(STATE_JOB_PAYMENT_LIST);
					appController.showJobPaymentList(this);
				}
			}
			appController.showJobPayment(this);
			break;
		case STATE_JOB_SELECT_PS:
			//see if we were in dash & JOB
			if (!TM()){
				if (!isStateRegistered(STATE_DASHBOARD)){
					registerState(STATE_DASHBOARD);
					appController.showDashboardView(this);
				}
				if (!isStateRegistered(STATE_JOB_LIST)){
					registerState(STATE_JOB_LIST);
					appController.showJobListView(this,false);
				}
				if (!isStateRegistered(STATE_JOB_J)){
					registerState(STATE_JOB_J);
					appController.showJobView(this,STATE_JOB_J);
				}
			}
			appController.showJobSelectPS(this);
			break;
		case STATE_JOB_INSERT_PSK:
			//see if we were in dash & JOB & JOB PS
			if (!TM()){
				if (!isStateRegistered(STATE_DASHBOARD)){
					registerState(STATE_DASHBOARD);
					appController.showDashboardView(this);
				}
				if (!isStateRegistered(STATE_JOB_LIST)){
					registerState(STATE_JOB_LIST);
					appController.showJobListView(this,false);
				}
				if (!isStateRegistered(STATE_JOB_J)){
					registerState(STATE_JOB_J);
					appController.showJobView(this,STATE_JOB_J);
				}
				// The product selection screen is pushed only when VS_JOB_PS_NEW_RECORD is set.
				if (getPrfBoolean("VS_JOB_PS_NEW_RECORD",false))
					if (!isStateRegistered(STATE_JOB_SELECT_PS)){
						registerState(STATE_JOB_SELECT_PS);
						appController.showJobSelectPS(this);
					}
				}
			appController.showJobInsertPS(this);
			break;
		// The time card screens do not depend on the job stack, so no job ancestors are pushed for
		// them.
		case STATE_TC:
			appController.showTCView(this,STATE_TC);
			break;
		case STATE_TC_BLOCKS:
			//check if TC
			if (!TM()){
				if (!isStateRegistered(STATE_TC)){
					registerState(STATE_TC);
					appController.showTCView(this,STATE_TC);
				}
			}
			appController.showTCView(this,STATE_TC_BLOCKS);
			break;
		case STATE_TC_BLOCK:
			//check if TC & TC Detail list
			if (!TM()){
				if (!isStateRegistered(STATE_TC)){
					registerState(STATE_TC);
					appController.showTCView(this,STATE_TC);
				}
				if (!isStateRegistered(STATE_TC_BLOCKS)){
					registerState(STATE_TC_BLOCKS);
					appController.showTCView(this,STATE_TC_BLOCKS);
				}
			}
			appController.showTCView(this,STATE_TC_BLOCK);
			break;
		case STATE_JOB_SELECT_CUSTOMER:
			appController.showJobSelectCustomer(this);
			break;
		case STATE_CUSTOM_FORMS_LIST:
			appController.showCustomFormsList(this,param);
			break;
		case STATE_CUSTOM_FORM:
			appController.showCustomForm(this,param);
			break;
		case STATE_CUSTOM_FORM_CHILD:
			appController.showCustomFormChild(this);
			break;
		case STATE_CUSTOM_FORM_SUMMARY:
			appController.showCustomFormSummary(this);
			break;
		case STATE_EQ_LIST:
			appController.showEquipmentList(this);
			break;
		case STATE_EQ_ITEM:
			appController.showEquipmentItem(this);
			break;
		case STATE_EQ_SEARCH:
			appController.showEquipmentSearch(this);
			break;
		case STATE_JOB_FREQUENCY:
			appController.showJobFrequency(this);
			break;
		case STATE_SUPERVISOR_SETTINGS:
			appController.showSupervisorSettings(this);
			break;
		case STATE_SALESREP_SETTINGS:
			appController.showSalesRepSettings(this);
			break;
			
		case STATE_WON_ESTIMATE_WORK_ORDER_SCHEDULE:
			appController.showWonEstimateWorkOrderSchedule(this);
			break;	
		
		// Any code without a case above logs out.
		default:
			logout();
		}//switch
	}
	
	/**
	 * indexOf compares Integer values, so a fresh Integer matches an earlier one. Duplicates are
	 * possible, and only logout clears the list.
	 */
	private void registerState(int view){
		registeredViews.addElement(new Integer(view));
	}
	
	private boolean isStateRegistered(int view){
			return (registeredViews.indexOf(new Integer(view))>-1);
	}
	
	private void clearRegistered(){
		registeredViews.removeAllElements();
	}
	
	/////////////////////////////////////////////////////////
	
	public void afterPaymentRecorder(){
		if (PaymentPresenter!=null)
			(PaymentPresenter).afterPaymentRecorded(true,null, false, false);
		else{
			if (DebugVars.isStaging()){
				SysLog.print("GC=> AfterPaymentRecorder PaymentPresenter=null");
			}
		}
	}
	

	/**
	 * Clears the session, saves STATE_LOGIN, zeroes LSBR, empties the navigation registry and ages
	 * every list refresh date before showing the login view.
	 */
	public void logout() {
		resetSession("GC.logout");
		saveLastState(STATE_LOGIN);
		putPrfInteger("LSBR", 0);
		clearRegistered();
		resetListRetrievals();
		appController.showLoginView(this, true);
	}

	/**
	 * With showLoginScreen true, LSBR stores the screen to return to. With false, the current LSBR
	 * is backed up into PRF_LSBR_BACKUP (read with a default of -1) and LSBR gets
	 * STATE_AFTER_RELOGIN_BACKWARDS. Both paths clear the session first.
	 */
	public void relogin(int lastMenuAction, boolean showLoginScreen) {
		resetSession("GC.relogin");
		if (showLoginScreen) {
			putPrfInteger("LSBR", lastMenuAction);
		} else {
			putPrfInteger("PRF_LSBR_BACKUP", getPrfInteger("LSBR", -1));
			putPrfInteger("LSBR", STATE_AFTER_RELOGIN_BACKWARDS);
		}
		appController.showLoginView(this, true);
	}
	
	/**
	 * Only SID is cleared. LOGIN_LAST_DATE stays, but checkSession fails at once because the key
	 * is empty.
	 */
	public void resetSession(String initiatorTag) {
		SysLog.print("-- resetSession");
		putPrfString("SID", "");
	}
	
	/**
	 * Moves every lookup list's last-refresh date a century back so age checks such as
	 * isDateYoungEnough treat them as stale. It also clears both agreement texts and writes null
	 * for JT_LAST_REFRESH_DATE. The EqFN, EqCon and Slots keys end in a space, matching their
	 * PrefNames constants, so keep them identical.
	 */
	public void resetListRetrievals(){
		SysLog.print("-- resetListRetrievals");
		DoNotCommitPreferences();
		Calendar now = Calendar.getInstance();
		now.add(Calendar.YEAR, -100);
		
		putPrfDate("TSS_LAST_REFRESH", 			now);		
		putPrfDate("CF_LAST_REFRESH", 			now);
		putPrfDate("TM_LAST_REFRESH",			now);
		putPrfDate("TCS_LAST_REFRESH", 			now);
		putPrfDate("CFORMS_LAST_REFRESH", 		now);
		putPrfDate("EQS_LAST_REFRESH", 			now);
		putPrfDate("NOTE_CODES_LAST_REFRESH", 	now);
		
		putPrfDate("PRICE_LEVELS_LAST_REFRESH",        now);
		putPrfDate("MARKETING_CODES_LAST_REFRESH", 	   now);
		putPrfDate("CUSTOMER_SUBTYPES_LAST_REFRESH",   now);
		putPrfDate("TAX_CODES_LAST_REFRESH",      	   now);
		putPrfDate("AGREEMENT_TEXTS_LAST_REFRESH",     now);
		putPrfString("AGREEMENT_TEXT_WO",     "");
		putPrfString("AGREEMENT_TEXT_EST",     "");
		
		putPrfDate("OT_LAST_REFRESH",	now);
		putPrfDate("NT_LAST_REFRESH",	now);
		
		putPrfDate("EqFN_LAST_REFRESH ", 	now);
		putPrfDate("EqCon_LAST_REFRESH ",	now);
		putPrfDate("Slots_LAST_REFRESH ",	now);
		putPrfDate("EMPL_LAST_REFRESH",		now);
	
		putPrfDate("TC_LAST_REFRESH", 			now);
		putPrfDate("JT_LAST_REFRESH_DATE",		null);

		CommitPreferencesNow();
	}
	
	public void resetLargeListsRetrievals() {
		SysLog.print("-- resetLargeListsRetrievals");
		PagedEntityHelper.clear();
	}

	/**
	 * Writes the default for each permission setting: false for the flags, 0 for the arrival
	 * alert, 30 for MaxOperationsRetries, and empty team name, employee name and team members
	 * strings. The writes are bracketed by DoNotCommitPreferences and CommitPreferencesNow on the
	 * app controller, so new keys belong inside that bracket.
	 */
	public void resetPrivilegies() {
		SysLog.print("-- resetPrivilegies");
		DoNotCommitPreferences();
		putPrfBoolean("CAN_CHANGE_PS_PRICE", false);
		putPrfBoolean("CAN_DELETE_PS", false);
		putPrfBoolean("TIME_LOGGING_ENABLED", false);
		putPrfBoolean("SENDING_RECIEPT_ENABLED", false);
		putPrfBoolean("SHOW_INVOICE_NOTE", false);
		putPrfBoolean("CAN_CHANGE_INVOICE_NOTE", false);
		putPrfBoolean("HIDE_TPB", false);
		putPrfBoolean("SplitBillingEnabled", false);

		putPrfBoolean("ALLOW_SIGNATURE_NAME", false);

		putPrfBoolean("ALLOW_CUSTOM_FIELDS", false);
		putPrfBoolean("ALLOW_TASK_CREATION", false);
		
		putPrfBoolean("DEVICE_TEAM_ASSIGNED", false);
		putPrfString("DEVICE_TEAM_NAME", "");
		putPrfBoolean("DEVICE_EMPL_ASSIGNED", false);
		putPrfString("DEVICE_EMPL_NAME", "");
		putPrfBoolean("DEVICE_SALESREP_ASSIGNED", false);

		putPrfBoolean("SHOW_JOB_CAMPAIGN", false);
		putPrfBoolean("TC_ENABLED", false);
		putPrfBoolean("KITS_ASSIGNED_NOT_EDITABLE", false);
		putPrfBoolean("HIDE_PRICES", false);
		putPrfBoolean("HIDE_CAPTURE_PAYMENT", false);
		
		putPrfBoolean("KITS_ENABLED", false);
		putPrfBoolean("INVENTORY_ENABLED", false);
		putPrfBoolean("EQUIPMENT_ENABLED", false);
		
		putPrfBoolean("CEO_TAKE_WON_NOTES", false);
		putPrfBoolean("CEO_TAKE_LOST_NOTES", false);
		
		putPrfBoolean("ALLOW_NEWJOB", false);
		putPrfBoolean("_CUSTOM_FORMS_ENABLED", false);
		putPrfInteger("JOB_CF_ARRIVAL_ALERT_2_1", 0);
		
		// 2_2
		putPrfBoolean("ALLOW_NEWESTIMATES", false);
		putPrfBoolean("SENDING_ESTIMATES_ENABLED", false);
		putPrfBoolean("ALLOW_CUSTOMER_CF_2_2_1", false);
		putPrfBoolean("HELP_GUIDE_2_2_1", false);
		putPrfBoolean("WON_LOST_EDIT_ESTIMATE_2_4", false);
		
		//2_5:
		putPrfBoolean("DISPLAY_JOB_DURATION_AND_PRICE_2_5", false);
		putPrfBoolean("JOB_SUSPENDED_NOTIFICATION_ENABLED_2_5", false);
		putPrfBoolean("SUPERVISOR_ROLE_ENABLED_2_5", false);
		
		putPrfBoolean("CUSTOMER_NOTES_ENABLED_2_5", false);
		putPrfBoolean("LOCATION_NOTES_ENABLED_2_5", false);
		putPrfBoolean("DOCS_PRINT_PREVIEW_2_5", false);
		//2.6:
		putPrfBoolean("DisplayJobLineTotal_2_6", false);
		putPrfBoolean("DisallowJobTimeBlocksEdit_2_6", false);
		putPrfBoolean("KnowledgeBaseEnabled_2_6", false);
		putPrfBoolean("AllowWOMultipleCustomerEmails_2_6", false);
		//2.7:
		putPrfBoolean("DisallowArriveAtTwoJobs_2_7", false);
		putPrfBoolean("AllowJobHistory_2_7", false);
		putPrfBoolean("AllowNewProjectVisits_2_7", false);
		putPrfBoolean("AllowViewCoworkers_2_7", false);
		putPrfBoolean("AllowPaymentHistory_2_7", false);
		putPrfBoolean("AllowJobLinesCustomFields_2_7", false);
		putPrfBoolean("AgreementOnSignatureEnabled_2_7", false);
		putPrfBoolean("DisplayJobEditor_2_7", false);
		putPrfString("DeviceTeamMembers_2_7", "");
		putPrfBoolean("DisplayInFieldPayment_2_7", false);
		putPrfInteger("MaxOperationsRetries", 30);
		putPrfBoolean("AllowJobDrawings_2_7", false);
		putPrfBoolean("HidePricesAndPaymentForTPBCustomer_2_7", false);
		
		CommitPreferencesNow();
	}
	
	/**
	 * Copies each LAST_-prefixed preference into its live key with the same defaults that
	 * resetPrivilegies uses. It also restores the 2.8 to 3.0 settings and work day hours, which
	 * resetPrivilegies does not reset.
	 */
	public void lastPreferences() {
		DoNotCommitPreferences();
		putPrfBoolean("CAN_CHANGE_PS_PRICE", getPrfBoolean("LAST_CAN_CHANGE_PS_PRICE", false));
		putPrfBoolean("CAN_DELETE_PS", getPrfBoolean("LAST_CAN_DELETE_PS", false));
		putPrfBoolean("TIME_LOGGING_ENABLED", getPrfBoolean("LAST_TIME_LOGGING_ENABLED", false));
		putPrfBoolean("SENDING_RECIEPT_ENABLED", getPrfBoolean("LAST_SENDING_RECIEPT_ENABLED", false));
		putPrfBoolean("SHOW_INVOICE_NOTE", getPrfBoolean("LAST_SHOW_INVOICE_NOTE", false));
		putPrfBoolean("CAN_CHANGE_INVOICE_NOTE", getPrfBoolean("LAST_CAN_CHANGE_INVOICE_NOTE", false));
		putPrfBoolean("HIDE_TPB", getPrfBoolean("LAST_HIDE_TPB", false));
		putPrfBoolean("SplitBillingEnabled", getPrfBoolean("LAST_SplitBillingEnabled", false));
		putPrfBoolean("ALLOW_SIGNATURE_NAME", getPrfBoolean("LAST_ALLOW_SIGNATURE_NAME", false));
		putPrfBoolean("ALLOW_CUSTOM_FIELDS", getPrfBoolean("LAST_ALLOW_CUSTOM_FIELDS", false));
		putPrfBoolean("ALLOW_TASK_CREATION", getPrfBoolean("LAST_ALLOW_TASK_CREATION", false));
		
		putPrfBoolean("DEVICE_TEAM_ASSIGNED", getPrfBoolean("LAST_DEVICE_TEAM_ASSIGNED", false));
		putPrfString("DEVICE_TEAM_NAME", getPrfString("LAST_DEVICE_TEAM_NAME", ""));
		putPrfBoolean("DEVICE_EMPL_ASSIGNED", getPrfBoolean("LAST_DEVICE_EMPL_ASSIGNED", false));
		putPrfString("DEVICE_EMPL_NAME", getPrfString("LAST_DEVICE_EMPL_NAME", ""));
		putPrfBoolean("DEVICE_SALESREP_ASSIGNED", getPrfBoolean("LAST_DEVICE_SALESREP_ASSIGNED", false));
		
		putPrfBoolean("SHOW_JOB_CAMPAIGN", getPrfBoolean("LAST_SHOW_JOB_CAMPAIGN", false));
		putPrfBoolean("TC_ENABLED", getPrfBoolean("LAST_TC_ENABLED", false));
		putPrfBoolean("KITS_ASSIGNED_NOT_EDITABLE", getPrfBoolean("LAST_KITS_ASSIGNED_NOT_EDITABLE", false));
		putPrfBoolean("HIDE_PRICES", getPrfBoolean("LAST_HIDE_PRICES", false));
		putPrfBoolean("HIDE_CAPTURE_PAYMENT", getPrfBoolean("LAST_HIDE_CAPTURE_PAYMENT", false));
		
		putPrfBoolean("KITS_ENABLED", getPrfBoolean("LAST_KITS_ENABLED", false));
		putPrfBoolean("INVENTORY_ENABLED", getPrfBoolean("LAST_INVENTORY_ENABLED", false));
		putPrfBoolean("EQUIPMENT_ENABLED", getPrfBoolean("LAST_EQUIPMENT_ENABLED", false));
		
		putPrfBoolean("CEO_TAKE_WON_NOTES", getPrfBoolean("LAST_CEO_TAKE_WON_NOTES", false));
		putPrfBoolean("CEO_TAKE_LOST_NOTES", getPrfBoolean("LAST_CEO_TAKE_LOST_NOTES", false));
		
		putPrfBoolean("ALLOW_NEWJOB", getPrfBoolean("LAST_ALLOW_NEWJOB", false));
		putPrfBoolean("_CUSTOM_FORMS_ENABLED", getPrfBoolean("LAST__CUSTOM_FORMS_ENABLED", false));
		putPrfInteger("JOB_CF_ARRIVAL_ALERT_2_1", getPrfInteger("LAST_JOB_CF_ARRIVAL_ALERT_2_1", 0));

		// 2_2
		putPrfBoolean("ALLOW_NEWESTIMATES", getPrfBoolean("LAST_ALLOW_NEWESTIMATES", false));
		putPrfBoolean("SENDING_ESTIMATES_ENABLED", getPrfBoolean("LAST_SENDING_ESTIMATES_ENABLED", false));
		putPrfBoolean("ALLOW_CUSTOMER_CF_2_2_1", getPrfBoolean("LAST_ALLOW_CUSTOMER_CF_2_2_1", false));
		putPrfBoolean("HELP_GUIDE_2_2_1", getPrfBoolean("LAST_HELP_GUIDE_2_2_1", false));
		putPrfBoolean("WON_LOST_EDIT_ESTIMATE_2_4", getPrfBoolean("LAST_WON_LOST_EDIT_ESTIMATE_2_4", false));
		
		//2_5:
		putPrfBoolean("DISPLAY_JOB_DURATION_AND_PRICE_2_5", getPrfBoolean("LAST_DISPLAY_JOB_DURATION_AND_PRICE_2_5", false));
		putPrfBoolean("JOB_SUSPENDED_NOTIFICATION_ENABLED_2_5", getPrfBoolean("LAST_JOB_SUSPENDED_NOTIFICATION_ENABLED_2_5", false));
		putPrfBoolean("SUPERVISOR_ROLE_ENABLED_2_5", getPrfBoolean("LAST_SUPERVISOR_ROLE_ENABLED_2_5", false));
		
		putPrfBoolean("CUSTOMER_NOTES_ENABLED_2_5", getPrfBoolean("LAST_CUSTOMER_NOTES_ENABLED_2_5", false));
		putPrfBoolean("LOCATION_NOTES_ENABLED_2_5", getPrfBoolean("LAST_LOCATION_NOTES_ENABLED_2_5", false));
		putPrfBoolean("DOCS_PRINT_PREVIEW_2_5", getPrfBoolean("LAST_DOCS_PRINT_PREVIEW_2_5", false));
		
		//2.6:
		putPrfBoolean("DisplayJobLineTotal_2_6", getPrfBoolean("LAST_DisplayJobLineTotal_2_6", false));
		putPrfBoolean("DisallowJobTimeBlocksEdit_2_6", getPrfBoolean("LAST_DisallowJobTimeBlocksEdit_2_6", false));
		putPrfBoolean("KnowledgeBaseEnabled_2_6", getPrfBoolean("LAST_KnowledgeBaseEnabled_2_6", false));
		putPrfBoolean("AllowWOMultipleCustomerEmails_2_6", getPrfBoolean("LAST_AllowWOMultipleCustomerEmails_2_6", false));
		//2.7:
		putPrfBoolean("DisallowArriveAtTwoJobs_2_7", getPrfBoolean("LAST_DisallowArriveAtTwoJobs_2_7", false));
		putPrfBoolean("AllowJobHistory_2_7", getPrfBoolean("LAST_AllowJobHistory_2_7", false));
		putPrfBoolean("AllowNewProjectVisits_2_7", getPrfBoolean("LAST_AllowNewProjectVisits_2_7", false));
		putPrfBoolean("AllowViewCoworkers_2_7", getPrfBoolean("LAST_AllowViewCoworkers_2_7", false));
		putPrfBoolean("AllowPaymentHistory_2_7", getPrfBoolean("LAST_AllowPaymentHistory_2_7", false));
		putPrfBoolean("AllowJobLinesCustomFields_2_7", getPrfBoolean("LAST_AllowJobLinesCustomFields_2_7", false));
		putPrfBoolean("AgreementOnSignatureEnabled_2_7", getPrfBoolean("LAST_AgreementOnSignatureEnabled_2_7", false));
		putPrfBoolean("DisplayJobEditor_2_7", getPrfBoolean("LAST_DisplayJobEditor_2_7", false));
		putPrfString("DeviceTeamMembers_2_7", getPrfString("LAST_DeviceTeamMembers_2_7", ""));
		putPrfBoolean("DisplayInFieldPayment_2_7", getPrfBoolean("LAST_DisplayInFieldPayment_2_7", false));
		putPrfInteger("MaxOperationsRetries", getPrfInteger("LAST_MaxOperationsRetries", 30));
		putPrfBoolean("AllowJobDrawings_2_7", getPrfBoolean("LAST_AllowJobDrawings_2_7", false));
		putPrfBoolean("HidePricesAndPaymentForTPBCustomer_2_7", getPrfBoolean("LAST_HidePricesAndPaymentForTPBCustomer_2_7", false));
		
		//2.8:
		putPrfInteger("CCPaymentType_2_8", getPrfInteger("LAST_CCPaymentType_2_8", 0));
		putPrfString("CCIndustryType_2_8", getPrfString("LAST_CCIndustryType_2_8", ""));
		putPrfString("CCPXWebID_2_8", getPrfString("LAST_CCPXWebID_2_8", ""));
		putPrfString("CCTerminalID_2_8", getPrfString("LAST_CCTerminalID_2_8", ""));
		putPrfString("CCAuthKey_2_8", getPrfString("LAST_CCAuthKey_2_8", ""));
		putPrfBoolean("DisplayNoProductsServicesReminder_2_8", getPrfBoolean("LAST_DisplayNoProductsServicesReminder_2_8", false));
		putPrfInteger("JobCustomFieldEmptyOnFinishedReminder_2_8", getPrfInteger("LAST_JobCustomFieldEmptyOnFinishedReminder_2_8", 0));
		putPrfString("JobCustomFieldEmptyOnFinishedPrompt_2_8", getPrfString("LAST_JobCustomFieldEmptyOnFinishedPrompt_2_8", ""));

		putPrfInteger("JobCustomFieldEmptyOnFinishedReminder2", getPrfInteger("LAST_JobCustomFieldEmptyOnFinishedReminder2", 0));
		putPrfString("JobCustomFieldEmptyOnFinishedPrompt2", getPrfString("LAST_JobCustomFieldEmptyOnFinishedPrompt2", ""));
		putPrfBoolean("AllowChangeJobDuration_2_8", getPrfBoolean("LAST_AllowChangeJobDuration_2_8", false));
		putPrfBoolean("HideJobPhonesAndEmail_2_8", getPrfBoolean("LAST_HideJobPhonesAndEmail_2_8", false));
		putPrfBoolean("ShowDocumentsHistory_2_8", getPrfBoolean("LAST_ShowDocumentsHistory_2_8", false));
		
		//2.9
		putPrfBoolean("AllowOnlyOneNewEstimate_2_9", getPrfBoolean("LAST_AllowOnlyOneNewEstimate_2_9", false));
		putPrfBoolean("AllowAssignTeamsSalesRep_2_9", getPrfBoolean("LAST_AllowAssignTeamsSalesRep_2_9", false));
		
		//3.0
		putPrfBoolean("AllowJobPriceLevelSelection_3_0", getPrfBoolean("LAST_AllowJobPriceLevelSelection_3_0", false));
		putPrfBoolean("AllowCreateEstimateFromJob_3_0", getPrfBoolean("LAST_AllowCreateEstimateFromJob_3_0", false));
		putPrfBoolean("JobConfirmationEmailsEnabled_3_0", getPrfBoolean("LAST_JobConfirmationEmailsEnabled_3_0", false));
		
		putPrfBoolean("WORK_DAY_HOURS_ENABLED", getPrfBoolean("LAST_WORK_DAY_HOURS_ENABLED", false));
		putPrfInteger("WORK_DAY_HOURS_START_OFFSET", getPrfInteger("LAST_WORK_DAY_HOURS_START_OFFSET", 0));
		putPrfInteger("WORK_DAY_HOURS_DURATION", getPrfInteger("LAST_WORK_DAY_HOURS_DURATION", 0));
		
		CommitPreferencesNow();
	}

	/**
	 * A session counts only when SID is non-empty and LOGIN_LAST_DATE is less than 12 hours old.
	 */
	public boolean checkSession() {
		return !StringUtilis.strIsEmpty(getSessionKey());
	}

	public String getSessionKey() {
		String sid = getPrfString("SID","");
		return isReLoginNeeded() ? "" : sid;
	}

	public void setSessionKey(String sessionKey) {
		putPrfString("SID", sessionKey);
		putPrfDate("LOGIN_LAST_DATE", Calendar.getInstance());
	}

	/**
	 * A missing LOGIN_LAST_DATE defaults to 24 hours ago, so relogin is needed. Example: a stamp
	 * at 08:00 keeps the session until 20:00, and one millisecond later the key reads as empty.
	 * The int products, 86,400,000 and 43,200,000, fit in int range.
	 */
	private boolean isReLoginNeeded() {
		Calendar yesterday = Calendar.getInstance();
		DateUtils.CalendarAdd(yesterday, -1000 * 3600 * 24);

		Calendar lastDate = getPrfDate("LOGIN_LAST_DATE",	yesterday);
		Calendar nowDate = Calendar.getInstance();
		return (lastDate.getTime().getTime() + 1000 * 3600 * 12 < nowDate.getTime().getTime());
	}
	
	/**
	 * Stored under LAST_STATE; getLastState in this class returns STATE_DASHBOARD without reading
	 * it back.
	 */
	public void saveLastState(int state) {
		putPrfInteger("LAST_STATE",state);
	}
	
    public void DoNotCommitPreferences()
    {
        appController.DoNotCommitPreferences();
    }
    
    public void CommitPreferencesNow()
    {
    	appController.CommitPreferencesNow();
    }

    /**
     * All preference access goes through the app controller; this class keeps no preference values
     * of its own apart from the static API URL and anytime-jobs flag.
     */
    public void putPrfString(String key, String value)
    {
    	appController.PreferencesPutString(key,value);
    }

    public void putPrfBoolean(String key, boolean value)
    {
    	appController.PreferencesPutBoolean(key,value);
    }

    public void putPrfInteger(String key, int value)
    {
    	appController.PreferencesPutInteger(key,value);
    }

    public void putPrfDate(String key, Calendar value)
    {
    	appController.PreferencesPutDate(key,value);
    }

    public void putPrfLong(String key, long value)
    {
    	appController.PreferencesPutLong(key,value);
    }
    
    public String getPrfString(String key, String defValue)
    {
    	return appController.PreferencesGetString(key,defValue);
    }
    
    public boolean getPrfBoolean(String key, boolean defValue)
    {
    	return appController.PreferencesGetBoolean(key,defValue);
    }

    public int getPrfInteger(String key, int defValue)
    {
    	return appController.PreferencesGetInteger(key,defValue);
    }


    public Calendar getPrfDate(String vn, Calendar vdefault) {
        return appController.PreferencesGetDate(vn, vdefault);
    }

    public long getPrfLong(String vn, long vdefault) {
        return appController.PreferencesGetLong(vn, vdefault);
    }

    public boolean hasPrfValue(String vn) {
        return appController.PreferencesHasValue(vn);
    }

    /**
     * Time of the last version check in milliseconds, stored as text. Missing or unparsable text
     * reads as 0, which makes needCheckVersion true.
     */
    private long getLastVTime() {
        try {
            return Long.parseLong(getPrfString("VERSION_LAST_CHECK", ""));
        } catch (Exception ex) {
            return 0;
        }
    }

    private void setLastVTime(long time) {
        try {
            putPrfString("VERSION_LAST_CHECK", "" + time);
        } catch (Exception ex) {
        }
    }

    /**
     * True once an hour has passed since checkVersion last stamped the time.
     */
    public boolean needCheckVersion() {
        long time = Calendar.getInstance().getTime().getTime();
        return getLastVTime() + 60 * 60 * 1000 < time;
    }

    public boolean checkVersion() {
        setLastVTime(Calendar.getInstance().getTime().getTime());

        String storedVersion = getPrfString("NEWEST_VERSION", "");
        String localVersion = getAppController().getAppVersion();

        SysLog.print("CheckVersion: current=" + localVersion + " newest=" + storedVersion);

        if (!StringUtilis.strIsEmpty(storedVersion) && !StringUtilis.strIsEmpty(localVersion) && !StringUtilis.strEqual(storedVersion, localVersion)) {
            Double tMajorMinor = Double.valueOf(0), tPatch = Double.valueOf(0), tBuild = Double.valueOf(0);
            Double localMajorMinor = Double.valueOf(0), localPatch = Double.valueOf(0), localBuild = Double.valueOf(0);

            try {
                String[] A = StringUtilis.split(storedVersion, ".");
                String tMajorMinorText = A[0] + "." + A[1];
                String[] L = StringUtilis.split(localVersion, ".");
                localMajorMinor = Double.valueOf(L[0] + "." + L[1]);

                if (L.length > 2)
                    localPatch = Double.valueOf(L[2]);
                tMajorMinor = Double.valueOf(tMajorMinorText);
                if (A.length > 2)
                    tPatch = Double.valueOf(A[2]);
                if (L.length > 3)
                    localBuild = Double.valueOf(L[3]);
                if (A.length > 3)
                    tBuild = Double.valueOf(A[3]);

                if (tMajorMinor > localMajorMinor)
                    return true;
                if (tMajorMinor.doubleValue() == localMajorMinor.doubleValue() && tPatch > localPatch)
                    return true;
                if (tMajorMinor.doubleValue() == localMajorMinor.doubleValue() && tPatch.doubleValue() == localPatch.doubleValue() && tBuild > localBuild)
                    return true;
            } catch (Exception vaEE) {
                SysLog.print("GC=> checkVersion ERROR: " + vaEE.getMessage());
                setLastVTime(0);
                return false;
            }
        }
        return false;
    }

    /**
     * True when the stored date plus minutes is not before now. A missing date defaults to ten
     * years ago and so reads as old. Example: a stored 10:00 with minutes 15 stays young through
     * 10:15.
     */
    public boolean isDateYoungEnough(String vn, int minutes) {
        Calendar now = Calendar.getInstance();
        Calendar def = Calendar.getInstance();
        def.add(Calendar.YEAR, -10);
        Calendar c = getPrfDate(vn, def);
        long mills = c.getTime().getTime();
        mills = mills + minutes * 60 * 1000;
        return mills >= now.getTime().getTime();
    }

    /**
     * Skips notes that did not change and clears notesModified at once. On the database thread it
     * saves the notes and re-applies each current value with the true flag, then posts afterSave
     * to the main thread.
     */
    public void onSaveJobNotes(final Job _job, final Runnable afterSave) {
        if (_job == null)
            return;

        if (!_job.isPrivateNotesChanged() && !_job.isWorkOrderNotesChanged() && !_job.isInvoiceNotesChanged())
            return;

        _job.notesModified = false;

        SysLog.print("GC.onSaveJobNotes=> JobNotes modifications saved");

        getAppController().postDBRunnable(new Runnable() {
            @Override
            public void run() {
                getDBHelper().saveJobNotes(_job);
                _job.setPrivateNotes(_job.getPrivateNotes(), true);
                _job.setWorkOrderNotes(_job.getWorkOrderNotes(), true);
                _job.setInvoiceNotes(_job.getInvoiceNotes(), true);

                if (afterSave == null)
                    return;

                getAppController().postMainRunnable(afterSave);
            }
        });
    }

    /**
     * Discard path: a modified job gets SetDirtyNotes(-1), and each note is set back to its old
     * value. Unlike the save path, afterSave runs right away on the calling thread.
     */
    public void onSaveNotJobNotes(Job _job, Runnable afterSave) {
        if (_job == null)
            return;

        if (_job.notesModified) {
            _job.SetDirtyNotes(-1);
            SysLog.print("JobNotesPresenter=> JobNotes modifications canceled");
        }
        _job.notesModified = false;

        _job.setPrivateNotes(_job.get_privateNotes_old(), true);
        _job.setWorkOrderNotes(_job.get_workOrderNotes_old(), true);
        _job.setInvoiceNotes(_job.get_invoiceNotes_old(), true);

        if (afterSave != null)
            afterSave.run();
    }

    /**
     * Entity version of onSaveJobNotes. The save call depends on the notes type, customer or
     * location; any other type is not saved but still has its values re-applied and afterSave
     * posted.
     */
    public void onSaveEntityNotes(final IEntityNotes _entityNotes, final Runnable afterSave) {
        if (_entityNotes == null)
            return;

        if (!_entityNotes.isPrivateNotesChanged() && !_entityNotes.isMainNotesChanged())
            return;

        _entityNotes.notesModified(false);

        SysLog.print("GC.onSaveEntityNotes=> EntityNotes modifications saved");

        getAppController().postDBRunnable(new Runnable() {
            @Override
            public void run() {
                // type 1: customer notes, type 2: location notes
                if (_entityNotes.getType() == EnumSB.EntityNotesType.Customer) {
                    getDBHelper().saveJobCustomerNotes((CeoCustomerNotes) _entityNotes);
                }
                if (_entityNotes.getType() == EnumSB.EntityNotesType.Location) {
                    getDBHelper().saveJobLocationNotes((CeoLocationNotes) _entityNotes);
                }

                _entityNotes.setPrivateNotes(_entityNotes.getPrivateNotes(), true);
                _entityNotes.setMainNotes(_entityNotes.getMainNotes(), true);

                if (afterSave == null)
                    return;

                getAppController().postMainRunnable(afterSave);
            }
        });
    }

    /**
     * Entity version of onSaveNotJobNotes: marks with SetDirtyUpdate(-1) when modified, restores
     * old values, and runs afterSave on the calling thread.
     */
    public void onSaveNotEntityNotes(IEntityNotes _entityNotes, Runnable afterSave) {
        if (_entityNotes == null)
            return;

        if (_entityNotes.notesModified()) {
            _entityNotes.SetDirtyUpdate(-1);
            SysLog.print("GC.onSaveNotEntityNotes=> CustomerNotes modifications canceled");
        }
        _entityNotes.notesModified(false);

        _entityNotes.setPrivateNotes(_entityNotes.get_privateNotes_old(), true);
        _entityNotes.setMainNotes(_entityNotes.get_mainNotes_old(), true);

        if (afterSave != null)
            afterSave.run();
    }

    /**
     * Start of date's working window. Without work day hours it is midnight of that day. With
     * them, start is midnight plus the offset in seconds and end is midnight plus offset plus
     * duration, both moved onto date's day; a start later than the end means the window crosses
     * midnight. Example: offset 79200 and duration 36000 give 22:00 to 08:00. At 03:00 the start
     * moves to the previous day's 22:00; at 23:00 the end moves to the next day's 08:00.
     */
    public Calendar getWorkStartCalendar(Calendar date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date.getTime());

        Calendar cle = Calendar.getInstance();

        Calendar cls = Calendar.getInstance();
        cls.setTime(date.getTime());
        cls.set(Calendar.HOUR_OF_DAY, 00);
        cls.set(Calendar.MINUTE, 00);
        cls.set(Calendar.SECOND, 00);
        cls.set(Calendar.MILLISECOND, 00);

        cle.setTime(date.getTime());
        cle.set(Calendar.HOUR_OF_DAY, 23);
        cle.set(Calendar.MINUTE, 59);
        cle.set(Calendar.SECOND, 59);
        cle.set(Calendar.MILLISECOND, 999);

        if (isWorkDayHoursEnabled()) {
            cls.add(Calendar.SECOND, getWorkDayHoursStartOffset());

            cle.set(Calendar.HOUR_OF_DAY, 00);
            cle.set(Calendar.MINUTE, 00);
            cle.set(Calendar.SECOND, 00);
            cle.set(Calendar.MILLISECOND, 00);
            cle.add(Calendar.SECOND, getWorkDayHoursStartOffset() + getWorkDayHoursDuration());

            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);
            int houre = c.get(Calendar.HOUR_OF_DAY);
            int minute = c.get(Calendar.MINUTE);
            int second = c.get(Calendar.SECOND);

            cls.set(Calendar.YEAR, year);
            cls.set(Calendar.MONTH, month);
            cls.set(Calendar.DAY_OF_MONTH, day);
            cle.set(Calendar.YEAR, year);
            cle.set(Calendar.MONTH, month);
            cle.set(Calendar.DAY_OF_MONTH, day);

            // Seconds since midnight of the start, the end and the given time; these decide which
            // side of midnight the time falls on.
            int ss = cls.get(Calendar.SECOND) + cls.get(Calendar.MINUTE) * 60 + cls.get(Calendar.HOUR_OF_DAY) * 60 * 60;
            int se = cle.get(Calendar.SECOND) + cle.get(Calendar.MINUTE) * 60 + cle.get(Calendar.HOUR_OF_DAY) * 60 * 60;
            int sn = second + minute * 60 + houre * 60 * 60;

            // work day crosses midnight
            if (ss > se) {
                // For a midnight-crossing window and a time after the end but before the start,
                // such as 12:00 in the example above, neither boundary moves.
                if (sn < se) {
                    cls.add(Calendar.DATE, -1);
                } else {
                    if (sn >= ss) {
                        cle.add(Calendar.DATE, 1);
                    }
                }
            }

        }

        int ssl = cls.get(Calendar.SECOND);
        int eel = cle.get(Calendar.SECOND);

        return cls;
    }

    /**
     * Same computation as getWorkStartCalendar, returning the end instead. Without work day hours
     * the end is 23:59:59.999 of the day. Example: offset 28800 and duration 36000 give 18:00 of
     * date's day.
     */
    public Calendar getWorkEndCalendar(Calendar date) {

        Calendar c = Calendar.getInstance();
        c.setTime(date.getTime());

        Calendar cle = Calendar.getInstance();

        Calendar cls = Calendar.getInstance();
        cls.setTime(date.getTime());
        cls.set(Calendar.HOUR_OF_DAY, 00);
        cls.set(Calendar.MINUTE, 00);
        cls.set(Calendar.SECOND, 00);
        cls.set(Calendar.MILLISECOND, 00);

        cle.setTime(date.getTime());
        cle.set(Calendar.HOUR_OF_DAY, 23);
        cle.set(Calendar.MINUTE, 59);
        cle.set(Calendar.SECOND, 59);
        cle.set(Calendar.MILLISECOND, 999);

        if (isWorkDayHoursEnabled()) {
            cls.add(Calendar.SECOND, getWorkDayHoursStartOffset());

            cle.set(Calendar.HOUR_OF_DAY, 00);
            cle.set(Calendar.MINUTE, 00);
            cle.set(Calendar.SECOND, 00);
            cle.set(Calendar.MILLISECOND, 00);
            cle.add(Calendar.SECOND, getWorkDayHoursStartOffset() + getWorkDayHoursDuration());

            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);
            int houre = c.get(Calendar.HOUR_OF_DAY);
            int minute = c.get(Calendar.MINUTE);
            int second = c.get(Calendar.SECOND);

            cls.set(Calendar.YEAR, year);
            cls.set(Calendar.MONTH, month);
            cls.set(Calendar.DAY_OF_MONTH, day);
            cle.set(Calendar.YEAR, year);
            cle.set(Calendar.MONTH, month);
            cle.set(Calendar.DAY_OF_MONTH, day);

            int ss = cls.get(Calendar.SECOND) + cls.get(Calendar.MINUTE) * 60 + cls.get(Calendar.HOUR_OF_DAY) * 60 * 60;
            int se = cle.get(Calendar.SECOND) + cle.get(Calendar.MINUTE) * 60 + cle.get(Calendar.HOUR_OF_DAY) * 60 * 60;
            int sn = second + minute * 60 + houre * 60 * 60;

            // work day crosses midnight
            if (ss > se) {
                if (sn < se) {
                    cls.add(Calendar.DATE, -1);
                } else {
                    if (sn >= ss) {
                        cle.add(Calendar.DATE, 1);
                    }
                }
            }

        }

        int ssl = cls.get(Calendar.SECOND);
        int eel = cle.get(Calendar.SECOND);

        return cle;

    }

    /**
     * Whether date falls inside its working window; always true without work day hours. A same-day
     * window is true for start at or before the time and the time before the end, so 08:00 to
     * 18:00 excludes 18:00 itself. A crossing window is true before the end or at or after the
     * start. Example with 22:00 to 08:00: 03:00 and 23:00 are working, 12:00 is not.
     */
    public boolean getIsWorkingNow(Calendar date) {

        Calendar c = Calendar.getInstance();
        c.setTime(date.getTime());

        Calendar cls = Calendar.getInstance();
        Calendar cle = Calendar.getInstance();

        cls.setTime(date.getTime());
        cls.set(Calendar.HOUR_OF_DAY, 00);
        cls.set(Calendar.MINUTE, 00);
        cls.set(Calendar.SECOND, 00);
        cls.set(Calendar.MILLISECOND, 00);

        cle.setTime(date.getTime());
        cle.set(Calendar.HOUR_OF_DAY, 23);
        cle.set(Calendar.MINUTE, 59);
        cle.set(Calendar.SECOND, 59);
        cle.set(Calendar.MILLISECOND, 999);

        boolean result = true;
        if (isWorkDayHoursEnabled()) {
            cls.add(Calendar.SECOND, getWorkDayHoursStartOffset());

            cle.set(Calendar.HOUR_OF_DAY, 00);
            cle.set(Calendar.MINUTE, 00);
            cle.set(Calendar.SECOND, 00);
            cle.set(Calendar.MILLISECOND, 00);
            cle.add(Calendar.SECOND, getWorkDayHoursStartOffset() + getWorkDayHoursDuration());

            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);
            int houre = c.get(Calendar.HOUR_OF_DAY);
            int minute = c.get(Calendar.MINUTE);
            int second = c.get(Calendar.SECOND);

            cls.set(Calendar.YEAR, year);
            cls.set(Calendar.MONTH, month);
            cls.set(Calendar.DAY_OF_MONTH, day);
            cle.set(Calendar.YEAR, year);
            cle.set(Calendar.MONTH, month);
            cle.set(Calendar.DAY_OF_MONTH, day);

            int ss = cls.get(Calendar.SECOND) + cls.get(Calendar.MINUTE) * 60 + cls.get(Calendar.HOUR_OF_DAY) * 60 * 60;
            int se = cle.get(Calendar.SECOND) + cle.get(Calendar.MINUTE) * 60 + cle.get(Calendar.HOUR_OF_DAY) * 60 * 60;
            int sn = second + minute * 60 + houre * 60 * 60;

            // work day crosses midnight
            if (ss > se) {
                if (sn < se) {
                    cls.add(Calendar.DATE, -1);
                } else {
                    if (sn >= ss) {
                        cle.add(Calendar.DATE, 1);
                    } else {
                        result = false;
                    }
                }
            } else {
                if (sn >= se || sn < ss) {
                    result = false;
                }
            }

        }

        int ssl = cls.get(Calendar.SECOND);
        int eel = cle.get(Calendar.SECOND);

        return result;

    }

    /**
     * Loads once while null. An exception leaves the field null, so callers can receive null and
     * the next call retries.
     */
    public Vector getCompanyProfiles() {
        if (_companyProfiles == null) {
            try {
                _companyProfiles = getDBHelper().dbService().getEnitiesDB(CompanyProfile.getSelectSQL(), CompanyProfile.class, null);
            } catch (Exception ex) {
            }
        }
        return _companyProfiles;
    }

    public void clearCompanyProfiles() {
        _companyProfiles = null;
    }

    public Vector getCompanyBranches() {
        if (_companyBranches == null) {
            try {
                _companyBranches = getDBHelper().dbService().getEnitiesDB(CompanyBranch.getSelectSQL(), CompanyBranch.class, null);
            } catch (Exception ex) {
            }
        }
        return _companyBranches;
    }

    public void clearCompanyBranches() {
        _companyBranches = null;
    }

    public boolean isAssignJobTeamOnlineEnabled() {
        return getPrfBoolean("ASSIGN_JOB_TEAM_ONLINE", false);
    }

    public int getJobDaysBack() {
        return getPrfInteger("JobDaysBack_2_7", 2);
    }

    public int getJobDaysBackNotFinished() {
        return getPrfInteger("DAYS_BACK_NOT_FINISHED", 2);
    }

    public int getJobDaysForward() {
        return getPrfInteger("JobDaysFoward_2_7", 7);
    }

    public boolean allowHourlyServicQuantitiessUpdateOnJobFinish() {
        return getPrfBoolean("PRF_ALLOW_HOURLY_SERVICE_QUANTITIES_UPDATE_ON_JOB_FINISH", false);
    }

    public boolean allowJobDurationSplit() {
        return getPrfBoolean("ALLOW_SPLIT_JOB_DURATION_IN_TIME_CARDS", false);
    }

    public boolean allowCustomTimeCardsPeriod() {
        return getPrfBoolean("PRF_ALLOW_CUSTOM_TIME_CARDS_PERIOD", false);
    }

    public boolean allowCustomersGroup() {
        return getPrfBoolean("PRF_ALLOW_CUSTOMERS_GROUP", false);
    }

    // cached value, reread only after AllowAnytimeJobsChanged is set
    public boolean allowAnyTimeJobs() {
        if (AllowAnytimeJobsChanged) {
            AllowAnytimeJobs = getPrfBoolean("PRF_ALLOW_ANYTIME_JOB", false);
            AllowAnytimeJobsChanged = false;
        }
        return AllowAnytimeJobs;
    }

    private boolean isCustomerPortalEnabled() {
        return getPrfBoolean("PRF_SHOW_CUSTOMER_PORTAL", false);
    }

    public boolean showPromtForFinalVisit() {
        return isCustomerPortalEnabled() && getPrfBoolean("PRF_SHOW_PROMT_FOR_FINAL_VISIT", false);
    }

    public boolean allowTaskCreation() {
        return getPrfBoolean("ALLOW_TASK_CREATION", false);
    }

    /**
     * Requires one of the two listed payment types plus the swiper preference.
     */
    public boolean isCreditCardSwiperSupported() {
        return (getCCPaymentType() == EnumSB.CCPaymentType.AuthorizeNet || getCCPaymentType() == EnumSB.CCPaymentType.ElementPS) && getPrfBoolean("CreditCardSwiperSupportEnabled", false);
    }

    public boolean showJobToDos() {
        return getPrfBoolean("ShowJobToDos", false);
    }

    public boolean disallowQuantityChanges() {
        return getPrfBoolean("DisallowQuantityChanges", false);
    }

    public boolean isMarketingCampaignRequired() {
        return getPrfBoolean("isMarketingCampaignRequired", false);
    }

    public boolean assignedJobEditingDisabled() {
        return getPrfBoolean("KITS_ASSIGNED_NOT_EDITABLE", false);
    }

    public boolean advancedCommissionsModuleEnabled() {
        return IsBackendSB360() && getPrfBoolean("AdvancedCommissionsModuleEnabled", false);
    }

    /**
     * The value is static, so the first instance to read it fixes it for all until setSBAPIURL. A
     * null WS_URL preference falls back to the string resource read from the application context.
     */
    public String getSBAPIURL() {
        if (sbAPIURL == null) {
            sbAPIURL = getPrfString("WS_URL", null);
        }
        if (sbAPIURL == null) {
            sbAPIURL = AppGlobal.getInstance().getContext("GC.getSBAPIURL").getString(R.string.setting_sb_api_url);
        }
        return sbAPIURL;
    }

    public void setSBAPIURL(String url) {
        putPrfString("WS_URL", url);
        sbAPIURL = url;
    }

    public boolean isPhotoLibraryDisabled() {
        return getPrfBoolean("PhotoLibraryDisabled", false);
    }

    public boolean isSalesRepRequiredForEstimates() {
        return getPrfBoolean("SalesRepRequiredForEstimates", false);
    }

    public long getDeviceEmployeeId() {
        return getPrfLong("DEVICE_EMPL_ID", 0L);
    }

    public boolean isLostCancelReasonRequired() {
        return getPrfBoolean("LostCancelReasonRequired", false);
    }

    public boolean isPaymentReceiptEnabled() {
        return getPrfBoolean("PaymentReceiptEnabled", false);
    }

    public boolean isCompanyBranchesEnabled() {
        return getPrfBoolean("ShowCompanyDivisions", false);
    }

    public boolean isZipCodeSuggestEnabled() {
        return getPrfBoolean("EnableZipCodeSuggest", false) && IsBackendSB360();
    }

    public boolean isAppLoggingEnabled() {
        return getPrfBoolean("LogUploadEnabled", true);
    }

    public boolean isTimeSheetsEnabled() {
        return getPrfBoolean("TimeSheetsEnabled", false);
    }

    public long getDeviceTeamId() {
        return getPrfLong("DEVICE_TEAM_ID", 0L);
    }

    public String getCompanyName() {
        return getPrfString("CompanyName", "");
    }

    public boolean timeSheetCustomerRequired() {
        return getPrfBoolean("TimesheetCustomerRequired", false);
    }

    public boolean allowTimeLoggingForAllCustomers() {
        return getPrfBoolean("AllowTimeLoggingForAllCustomers", true);
    }

    public long getComapnyId() {
        return getPrfLong("CompanyId", 0);
    }

    /**
     * Any stored value other than 1 or 2 is reported as 0.
     */
    public int getPastDuePolicy() {
        int result = getPrfInteger("PastDuePolicy", 0);
        if (result == 1) {
            return 1;
        } else if (result == 2) {
            return 2;
        }

        return 0;
    }

    /**
     * On error the field keeps its previous value, which before the first successful load is null.
     */
    public void recashEquipmentItemModels() {
        try {
            _equipmentItemModelsCash = getDBHelper().dbService().getEnityList(EquipmentItemModel.class, EquipmentItemModel.getSelectSQL());
        } catch (Exception ex) {

        }
    }

    /**
     * Loads the models on first use and returns a copy of the cached list.
     */
    public List<EquipmentItemModel> getEquipmentItemModels() {
        if (_equipmentItemModelsCash == null)
            recashEquipmentItemModels();

        return new ArrayList<EquipmentItemModel>(_equipmentItemModelsCash);
    }

    public EquipmentItemModel getEquipmentItemModel(long model_id) {
        for (EquipmentItemModel model : getEquipmentItemModels()) {
            if (model.getId() == model_id) {
                return model;
            }
        }

        return null;
    }

    public boolean isEquipmentItemModelRequired() {
        return getPrfBoolean("IsEquipmentModelRequired", false);
    }

    //-------------------------------------------------------------
    public void recashEquipmentItemCategories() {
        // On error the field keeps its previous value, which before the first successful load is
        // null.
        try {
            _equipmentItemCategoriesCash = getDBHelper().dbService().getEnityList(EquipmentItemCategory.class, EquipmentItemCategory.getSelectSQL());
        } catch (Exception ex) {

        }
    }

    /**
     * Loads the categories on first use and returns a copy of the cached list.
     */
    public List<EquipmentItemCategory> getEquipmentItemCategories() {
        if (_equipmentItemCategoriesCash == null)
            recashEquipmentItemCategories();

        return new ArrayList<EquipmentItemCategory>(_equipmentItemCategoriesCash);
    }

    public EquipmentItemCategory getEquipmentItemCategory(long category_id) {
        for (EquipmentItemCategory category : getEquipmentItemCategories()) {
            if (category.getId() == category_id) {
                return category;
            }
        }

        return null;
    }

    public boolean isEquipmentItemCategoryRequired() {
        return getPrfBoolean("IsEquipmentCategoryRequired", false);
    }

    /**
     * Returns this controller; used inside anonymous Runnables, where this would mean the
     * Runnable.
     */
    public GlobalController thiss() {
        return this;
    }

	public boolean useEquipmentModelList() {
		return getPrfBoolean("UseEquipmentModelList", false);
	}
	
	/**
	 * Inverse of the HIDE_PRICES preference.
	 */
	public boolean showJobPrices() {
		return !getPrfBoolean(PrefNames.PRF_HideJobPrices, false);
	}
	
	public boolean allowEquipmentFrequencyManagement() {
		return getPrfBoolean(PrefNames.AllowEquipmentFrequencyManagement, false);
	}
	
	public boolean HelpGuideEnabled() {
		return false;
	}
	
	public int getCustomFormEngineVersion() {
		return getPrfInteger(PrefNames.CustomFormsEngineVersion, 1);
	}

    /**
     * Always the dashboard; the LAST_STATE preference is not consulted, so goToLastState opens the
     * dashboard.
     */
    public int getLastState() {
        return STATE_DASHBOARD;
    }

    /**
     * Preference key names and a few numeric settings, plus the job filter and role settings
     * classes. Several keys carry a version suffix and must match the literals used in the getters
     * of the enclosing class.
     */
    public static class PrefNames {

        public static final String PRF_JobCustomFieldEmptyOnFinishedPrompt2 = "JobCustomFieldEmptyOnFinishedPrompt2";

        public static final String PRF_JobCustomFieldEmptyOnFinishedPrompt_2_8 = "JobCustomFieldEmptyOnFinishedPrompt_2_8";

        public static final String PRF_JobCustomFieldEmptyOnFinishedReminder2 = "JobCustomFieldEmptyOnFinishedReminder2";

        public static final String PRF_JobCustomFieldEmptyOnFinishedReminder_2_8 = "JobCustomFieldEmptyOnFinishedReminder_2_8";

        /**
         * Time code 3 is also listed in PRF_TC_NOT_EDITABLE_CODES; codes 1 and 5 below match the
         * values produceNewBlockAfter and produceNewBlock assign.
         */
        public static final int PRF_TC_JOB_CODE = 3;

        public static final int PRF_TC_AVAILABLE_CODE = 1;

        public static final String PRF_NEWEST_VERSION = "NEWEST_VERSION";

        public static final String PRF_LAST_OLD_FILES_CLEAR = "LAST_OLD_FILES_CLEAR";

        public static final int PRF_OPQ_RETRIES_WITOUT_DELAY = 3;

        public static final int PRF_OPQ_STUCK_OPS_RATE_MIN = 20;

        public static final int PRF_OPQ_RETRIES_MAX_def = 30;

        public static final int PRF_OPQ_RETRIES_EXPONENT = 9;

        public static final String PRF_TCS_LAST_REFRESH = "TCS_LAST_REFRESH";

        public static final String PRF_TC_LAST_REFRESH = "TC_LAST_REFRESH";

        public static final String PRF_LAST_PIN = "LAST_PIN";

        public static final String PRF_LAST_STATE = "LAST_STATE";

        public static final String CompanyId = "CompanyId";

        public static final String ExternalCompanyId = "ExternalCompanyId";

        public static final String CompanyName = "CompanyName";

        public static final String LogUploadEnabled = "LogUploadEnabled";
        public static final String IsMarketingCampaignRequired = "isMarketingCampaignRequired";
        public static final String CustomFormsEngineVersion = "CustomFormsEngineVersion";

        public static final String EnableZipCodeSuggest = "EnableZipCodeSuggest";
        public static final String CreditCardSwiperSupportEnabled = "CreditCardSwiperSupportEnabled";

        public static final String AdvancedCommissionsModuleEnabled = "AdvancedCommissionsModuleEnabled";

        public static final String PRF_JT_LAST_REFRESH_DATE = "JT_LAST_REFRESH_DATE";

        public static final String PRF_JT_LAST_REFRESH_SUCCESS_DATE = "JT_LAST_REFRESH_SUCCESS_DATE";

        public static final int PRF_JT_REFRESH_RATE_MIN = 15;

        public static final String PRF_SHOW_PROMT_FOR_FINAL_VISIT = "PRF_SHOW_PROMT_FOR_FINAL_VISIT";

        public static final String PRF_ALLOW_CUSTOM_TIME_CARDS_PERIOD = "PRF_ALLOW_CUSTOM_TIME_CARDS_PERIOD";

        public static final String PRF_ALLOW_SPLIT_JOB_DURATION_IN_TIME_CARDS = "ALLOW_SPLIT_JOB_DURATION_IN_TIME_CARDS";

        public static final String PRF_TC_ACTIVE_EMPLOYEE_ID = "TC_ACTIVE_EMPLOYEE_ID";

        public static final String PRF_ALLOW_HOURLY_SERVICE_QUANTITIES_UPDATE_ON_JOB_FINISH = "PRF_ALLOW_HOURLY_SERVICE_QUANTITIES_UPDATE_ON_JOB_FINISH";

        public static final String PRF_SHOW_CUSTOMER_PORTAL = "PRF_SHOW_CUSTOMER_PORTAL";

        public static final String PRF_ALLOW_CUSTOMERS_GROUP = "PRF_ALLOW_CUSTOMERS_GROUP";

        public static final String PRF_PBT_PHONE_TYPE1 = "Home";

        public static final String PRF_PBT_PHONE_TYPE2 = "Work";

        public static final String PRF_TC_NEW_BLOCK = "TC_NEW_BLOCK";

        public static final String PRF_TC_LIST_DATE = "TC_LIST_DATE";

        public static final String PRF_TC_LAST_REFRESH_SHOW = "TC_LAST_REFRESH_SHOW";

        public static final String PRF_DATA_OUT = "DATA_OUT";

        public static final String PRF_DATA_IN = "DATA_IN";

        public static final String PRF_SID = "SID";

        public static final String PRF_LAST_SID = "LAST_SID";

        public static final String PRF_BACKEND = "BACKEND";

        public static final String PRF_DEVICE_ID = "DEVICE_ID";

        public static final String PRF_LAST_DEVICE_ID = "LAST_DEVICE_ID";

        public static final String PRF_DAYS_BACK_NOT_FINISHED = "DAYS_BACK_NOT_FINISHED";

        public static final String PRF_DAILY_ROUTE = "DAILY_ROUTE";

        public static final String PRF_PURGED_DB = "PURGED_DB";

        public static final String PRF_DB_VERSION = "DB_VERSION";

        public static final String PRF_PURGE_DB = "PURGE_DB";

        public static final String PRF_PURGE_UPLOADS_DB = "PURGE_UPLOADS_DB";

        public static final String PRF_AutoLogin = "AUTO_LOGIN";

        public static final String PRF_AutoLoginShow = "AUTO_LOGIN_SHOW";

        public static final String PRF_DeviceEmployeeId = "DEVICE_EMPL_ID";

        public static final String PRF_DeviceEmployeeName = "DEVICE_EMPL_NAME";

        public static final String PRF_DeviceEmployeeAssigned = "DEVICE_EMPL_ASSIGNED";

        public static final String PRF_DeviceTeamId = "DEVICE_TEAM_ID";

        public static final String PRF_DeviceTeamName = "DEVICE_TEAM_NAME";

        public static final String PRF_DeviceTeamAssigned = "DEVICE_TEAM_ASSIGNED";

        public static final String PRF_DeviceSalesRepId = "DEVICE_SALESREP_ID";

        public static final String PRF_DeviceSalesRepAssigned_2_9 = "DEVICE_SALESREP_ASSIGNED";

        public static final String PRF_DEVICE_NOT_ACTIVATED = "DEVICE_NOT_ACTIVATED";

        public static final String PRF_DEVICE_ACTIVE_CHECK_STATUS = "DEVICE_ACTIVE_CHECK_STATUS";

        public static final String PRF_EMPL_LAST_REFRESH = "EMPL_LAST_REFRESH";

        public static final String PRF_TAX_CODES_LAST_REFRESH = "TAX_CODES_LAST_REFRESH";

        public static final String PRF_MARKETING_CODES_LAST_REFRESH = "MARKETING_CODES_LAST_REFRESH";

        public static final String PRF_NOTE_CODES_LAST_REFRESH = "NOTE_CODES_LAST_REFRESH";

        public static final String PRF_CUSTOMER_SUBTYPES_LAST_REFRESH = "CUSTOMER_SUBTYPES_LAST_REFRESH";

        public static final String PRF_JOB_PICS_GRIDVIEW_ON = "JOB_PICS_GRIDVIEW_ON";

        public static final String PRF_AgreementOnSignatureEnabled_2_7 = "AgreementOnSignatureEnabled_2_7";

        public static final String PRF_LSBR_BACKUP = "PRF_LSBR_BACKUP";

        public static final String PRF_LSBR = "LSBR";

        public static final String PRF_EQS_LAST_REFRESH = "EQS_LAST_REFRESH";

        public static final String PRF_NT_LAST_REFRESH = "NT_LAST_REFRESH";

        public static final String PRF_ALLOW_ANYTIME_JOB = "PRF_ALLOW_ANYTIME_JOB";

        public static final String PRF_JobSuspendedNotificationEnabled_2_5 = "JOB_SUSPENDED_NOTIFICATION_ENABLED_2_5";

        public static final String PRF_SendingRecieptEnabled = "SENDING_RECIEPT_ENABLED";

        public static final String PRF_ShowInvoiceNote = "SHOW_INVOICE_NOTE";

        public static final String PRF_AllowInvoiceNoteChanges = "CAN_CHANGE_INVOICE_NOTE";

        public static final String PRF_EQ_NEW = "PRF_EQ_NEW";

        public static final String PRF_EQ_MANUF = "PRF_EQ_MANUF";

        public static final String PRF_EQ_SEARCH = "PRF_EQ_SEARCH";

        public static final String PRF_EQ_PARTNO = "PRF_EQ_PARTNO";

        public static final String PRF_AllowCustomForms_2_1 = "_CUSTOM_FORMS_ENABLED";

        public static final String PRF_AllowPricingChanges = "CAN_CHANGE_PS_PRICE";

        public static final String PRF_AllowProductRemoval = "CAN_DELETE_PS";

        public static final String PRF_IsTimeLoggingEnabled = "TIME_LOGGING_ENABLED";

        public static final String PRF_AllowWOMultipleCustomerEmails_2_6 = "AllowWOMultipleCustomerEmails_2_6";

        public static final String IsEquipmentCategoryRequired = "IsEquipmentCategoryRequired";

        public static final String IsEquipmentModelRequired = "IsEquipmentModelRequired";

        /**
         * In minutes: 720 is 12 hours, the same span that isReLoginNeeded uses in milliseconds.
         */
        public static final int PRF_LOGIN_RATE_MIN_Value = 720;

        //TASKS
        public static final int PRF_TASKS_DAYS_BACK_Value = -2;

        public static final int PRF_TASKS_DAYS_FOWARD_Value = 7;

        public static final String PRF_LOGIN_LAST_DATE = "LOGIN_LAST_DATE";

        /**
         * This key and the next two end with a space, matching the keys written by
         * resetListRetrievals.
         */
        public static final String PRF_Slots_LAST_REFRESH = "Slots_LAST_REFRESH ";

        public static final String PRF_EqCon_LAST_REFRESH = "EqCon_LAST_REFRESH ";

        public static final String PRF_EqFN_LAST_REFRESH = "EqFN_LAST_REFRESH ";

        public static final String PRF_CF_LAST_REFRESH = "CF_LAST_REFRESH";

        public static final String PRF_CFORMS_LAST_REFRESH = "CFORMS_LAST_REFRESH";

        public static final String PRF_OT_LAST_REFRESH = "OT_LAST_REFRESH";

        public static final String PRF_AllowCustomerCustomFields_2_2_1 = "ALLOW_CUSTOMER_CF_2_2_1";

        public static final String PRF_AllowLocationCustomFields = "AllowLocationCustomFields";
        public static final String PRF_AllowJobCustomFields = "ALLOW_CUSTOM_FIELDS";

        public static final String PRF_JobCustomFieldArrivalReminder_2_1 = "JOB_CF_ARRIVAL_ALERT_2_1";

        public static final String PRF_AllowSignatureName = "ALLOW_SIGNATURE_NAME";

        public static final String PRF_BulletProofEnabled_LAST_WAS_JOB_LIST = "HELP_GUIDE_LAST_WAS_JOB_LIST";

        public static final String PRF_BulletProofEnabled_2_2_1 = "HELP_GUIDE_2_2_1";

        public static final String PRF_DeviceTeamMembers_2_7 = "DeviceTeamMembers_2_7";

        public static final String PRF_HideThirdPartyResponsibility = "HIDE_TPB";

        public static final String PRF_HideJobPrices = "HIDE_PRICES";

        public static final String PRF_AllowTimeCards = "TC_ENABLED";

        public static final String PRF_AllowNewJob_2_0 = "ALLOW_NEWJOB";

        public static final String PRF_AllowDocsPrintPreview_2_5 = "DOCS_PRINT_PREVIEW_2_5";

        public static final String PRF_AllowCustomerNotes_2_5 = "CUSTOMER_NOTES_ENABLED_2_5";

        public static final String PRF_AllowLocationNotes_2_5 = "LOCATION_NOTES_ENABLED_2_5";

        public static final String PRF_AllowNewEstimate_2_2 = "ALLOW_NEWESTIMATES";

        public static final String PRF_SendingEstimatesEnabled_2_2 = "SENDING_ESTIMATES_ENABLED";

        public static final String PRF_AllowTaskCreation = "ALLOW_TASK_CREATION";

        public static final String PRF_SupervisorRoleEnabled_2_5 = "SUPERVISOR_ROLE_ENABLED_2_5";

        public static final String PRF_KnowledgeBaseEnabled_2_6 = "KnowledgeBaseEnabled_2_6";

        public static final String PRF_HidePaymentCapture = "HIDE_CAPTURE_PAYMENT";

        public static final String PRF_PICTURE_JPEG_COMPRESSION = "PICTURE_JPEG_COMPRESSION";

        public static final String PRF_SIGNATURE_JPEG_COMPRESSION = "SIGNATURE_JPEG_COMPRESSION";

        public static final String PRF_PICTURE_LARGE_MAX = "PICTURE_LARGE_MAX";

        public static final String PRF_PICTURE_THUMB_MAX = "PICTURE_THUMB_MAX";

        public static final String PRF_JobConfirmationEmailsEnabled_3_0 = "JobConfirmationEmailsEnabled_3_0";

        public static final String PRF_AllowCreateEstimateFromJob_3_0 = "AllowCreateEstimateFromJob_3_0";

        public static final String PRF_AllowOnlyOneNewEstimate_2_9 = "AllowOnlyOneNewEstimate_2_9";

        public static final String PRF_AllowAssignTeamsSalesRep_2_9 = "AllowAssignTeamsSalesRep_2_9";

        public static final String PRF_JobDaysBack_2_7 = "JobDaysBack_2_7";

        public static final String PRF_JobDaysFoward_2_7 = "JobDaysFoward_2_7";

        public static final String PRF_DisplayJobEditor_2_7 = "DisplayJobEditor_2_7";

        public static final String PRF_AllowNewProjectVisits_2_7 = "AllowNewProjectVisits_2_7";

        public static final String PRF_AllowViewCoworkers_2_7 = "AllowViewCoworkers_2_7";

        public static final String PRF_AllowJobHistory_2_7 = "AllowJobHistory_2_7";

        public static final String PRF_DisplayInFieldPayment_2_7 = "DisplayInFieldPayment_2_7";

        public static final String PRF_AllowJobDrawings_2_7 = "AllowJobDrawings_2_7";

        public static final String PRF_DisallowJobTimeBlocksEdit_2_6 = "DisallowJobTimeBlocksEdit_2_6";

        public static final String PRF_DisallowArriveAtTwoJobs_2_7 = "DisallowArriveAtTwoJobs_2_7";

        public static final String PRF_AllowPaymentHistory_2_7 = "AllowPaymentHistory_2_7";

        public static final String PRF_AllowJobLinesCustomFields_2_7 = "AllowJobLinesCustomFields_2_7";

        public static final String PRF_CCTestMode = "CCTestMode";

        public static final String PRF_CCIndustryType_2_8 = "CCIndustryType_2_8";

        public static final String PRF_CCTerminalID_2_8 = "CCTerminalID_2_8";

        public static final String PRF_CCXWebID_2_8 = "CCPXWebID_2_8";

        public static final String PRF_CCAuthKey_2_8 = "CCAuthKey_2_8";

        public static final String PRF_CCPaymentType_2_8 = "CCPaymentType_2_8";

        public static final String PRF_EstimatesPrintJobPictures = "EstimatesPrintJobPictures";

        public static final String PRF_SplitBillingEnabled = "SplitBillingEnabled";

        public static final String PRF_PrintJobPictures = "PrintJobPictures";

        public static final String PRF_EstimatesCustomEstimates = "EstimatesCustomEstimates";

        public static final String PRF_MaxOperationsRetries = "MaxOperationsRetries";

        public static final String PRF_AllowJobPriceLevelSelection_3_0 = "AllowJobPriceLevelSelection_3_0";

        public static final String PRF_PRICE_LEVELS_LAST_REFRESH = "PRICE_LEVELS_LAST_REFRESH";

        public static final String PRF_DisplayNoProductsServicesReminder_2_8 = "DisplayNoProductsServicesReminder_2_8";

        public static final int PRF_JOB_LIST_PAGE_SIZE = 100;

        public static final String PRF_JOBS_FILTER_ASSIGNED = "PRF_JOBS_FILTER_ASSIGNED";

        public static final String PRF_JOBS_FILTER_INPROGRESS = "PRF_JOBS_FILTER_INPROGRESS";

        public static final String PRF_JOBS_FILTER_SUSPENDED = "PRF_JOBS_FILTER_SUSPENDED";

        public static final String PRF_JOBS_FILTER_FINISHED = "PRF_JOBS_FILTER_FINISHED";

        public static final String PRF_JOBS_FILTER_ANYTIME = "PRF_JOBS_FILTER_ANYTIME";

        public static final String PRF_JOBS_FILTER_DATE_RANGE_ENABLED = "PRF_JOBS_FILTER_DATE_RANGE_ENABLED";

        public static final String PRF_JOBS_FILTER_DATE_RANGE_FROM = "PRF_JOBS_FILTER_DATE_RANGE_FROM";

        public static final String PRF_JOBS_FILTER_DATE_RANGE_TO = "PRF_JOBS_FILTER_DATE_RANGE_TO";

        public static final String DisallowQuantityChanges = "DisallowQuantityChanges";

        public static final String PRF_DisallowAssignedJobEdit = "KITS_ASSIGNED_NOT_EDITABLE";

        public static final String PRF_HideJobPhonesAndEmail_2_8 = "HideJobPhonesAndEmail_2_8";

        public static final String PRF_ShowDocumentsHistory_2_8 = "ShowDocumentsHistory_2_8";

        public static final String PRF_HidePricesAndPaymentForTPBCustomer_2_7 = "HidePricesAndPaymentForTPBCustomer_2_7";

        public static final String PRF_AllowChangeJobDuration_2_8 = "AllowChangeJobDuration_2_8";

        public static final String AllowEquipmentFrequencyManagement = "AllowEquipmentFrequencyManagement";

        public static final String AllowTimeLoggingForAllCustomers = "AllowTimeLoggingForAllCustomers";

        public static final String PRF_CeoTakeLossNotes = "CEO_TAKE_LOST_NOTES";

        public static final String PRF_CeoTakeWonNotes = "CEO_TAKE_WON_NOTES";

        public static final String LostCancelReasonRequired = "LostCancelReasonRequired";

        public static final String PRF_CeoInventoryEnabled = "INVENTORY_ENABLED";

        public static final String PRF_CeoEquipmentEnabled = "EQUIPMENT_ENABLED";

        public static final String PRF_CeoKitsEnabled = "KITS_ENABLED";

        public static final String PRF_DisplayJobDurationAndPriceE_2_5 = "DISPLAY_JOB_DURATION_AND_PRICE_2_5";

        public static final String PRF_DisplayJobLineTotal_2_6 = "DisplayJobLineTotal_2_6";

        public static final String PRF_ShowJobCampaign = "SHOW_JOB_CAMPAIGN";

        public static final String PRF_CustomWorkOrder = "CustomWorkOrder";

        public static final String PRF_SALESREP_ROLE_TEAMS = "SALESREP_ROLE_TEAMS_v2";

        /**
         * These match the keys SupervisorRoleSettings and SalesRepRoleSettings build from their
         * prefix plus _ROLE_TEAMS_v2.
         */
        public static final String PRF_SUPERVISOR_ROLE_TEAMS = "SUPERVISOR_ROLE_TEAMS_v2";

        public static final String PRF_SALESREP_ROLE_STATUSES = "SALESREP_ROLE_STATUSES";

        public static final String PRF_SALESREP_ROLE_SUBSTATUSES = "SALESREP_ROLE_SUBSTATUSES";

        public static final String PRF_SUPERVISOR_ROLE_SUBSTATUSES = "SUPERVISOR_ROLE_SUBSTATUSES";

        public static final String PRF_ASSIGN_JOB_TEAM_ONLINE = "ASSIGN_JOB_TEAM_ONLINE";

        public static final int PRF_PICTURE_LARGE_MAX_defValue = 600;

        public static final int PRF_PICTURE_THUMB_MAX_defValue = 200;

        public static final int PRF_PICTURE_JPEG_COMPRESSION_defValue = 80;

        public static final int PRF_SIGNATURE_JPEG_COMPRESSION_defValue = 70;

        public static final String PRF_AGREEMENT_TEXT_EST = "AGREEMENT_TEXT_EST";

        public static final String PRF_AGREEMENT_TEXT_WO = "AGREEMENT_TEXT_WO";

        public static final String PRF_AGREEMENT_TEXTS_LAST_REFRESH = "AGREEMENT_TEXTS_LAST_REFRESH";

    /**
     * Looks for the code followed by a semicolon, which keeps codes apart. Example: 3 is found as
     * 3; and is not editable, while 13 looks for 13;, which is absent, so it is editable.
     */
    public static boolean TCCEditable(long TCCode) {
      return !PRF_TC_NOT_EDITABLE_CODES.contains(TCCode + ";");
    }

    public static final String PRF_TC_SELECTED_ID = "TC_SELECTED_ID";
    //codes that are not editable, each followed by ';'
    public static final String PRF_TC_NOT_EDITABLE_CODES = "3;4;";
    public static final int PRF_TC_TRAVEL_CODE = 5;
    public static final String PRF_TC_TOP_PARENT_TYPES = "15;16;";

    /**
     * Same lookup against PRF_TC_TOP_PARENT_TYPES, so 15 and 16 are the top parent types.
     */
    public static boolean TCIsTopParentType(int TCType) {
      return PRF_TC_TOP_PARENT_TYPES.contains(TCType + ";");
    }

    public static final String PRF_VS_JT_LIST_DATE = "VS_JT_LIST_DATE";
    public static final String PRF_VS_JT_LIST_FILTER = "VS_JT_LIST_FILTER";
    public static final String PRF_VS_JT_LIST_FILTER_LOC_ID = "PRF_VS_JT_LIST_FILTER_LOC_ID";
    public static final String PRF_VS_JT_LIST_FILTER_PAGE = "PRF_VS_JT_LIST_FILTER_PAGE";

    //***************   Jobs list
    public static final String PRF_VS_JOB_CUSTOMER_LIST_TYPE = "VS_JOB_CUSTOMER_LIST_TYPE";
    public static final String PRF_VS_JOB_CUSTOMER_LIST_MODE = "VS_JOB_CUSTOMER_LIST_MODE";

    public static final String PRF_VS_JOB_CUSTOMER_LIST_CUSTOMER_ID = "VS_JOB_CUSTOMER_LIST_CUSTOMER_ID";
    public static final String PRF_VS_JOB_CUSTOMER_LIST_FILTER = "VS_JOB_CUSTOMER_LIST_FILTER";

    public static final String PRF_VS_JOB_PSK_TYPE = "VS_JOB_PS_TYPE_INT";
    public static final String PRF_VS_JOB_PS_LIST_FILTER = "VS_JOB_PS_LIST_FILTER";

    public static final String PRF_VS_JOB_SHOW_SUPERVISOR = "VS_JOB_SHOW_SUPERVISOR";
    public static final String PRF_VS_JOB_SHOW_SALES_REPRESENTED = "VS_JOB_SHOW_REPRESENTED";
    public static final String PRF_VS_JOB_SELECTED_JOBID = "VS_JOB_SELECTED_JOBID";
    public static final String PRF_VS_JOB_SELECTED_JOBITEMID = "VS_JOB_SELECTED_JOBLINEID";
    public static final String PRF_VS_JOB_SELECTED_EQID = "VS_JOB_SELECTED_EQID";
    public static final String PRF_VS_JOB_SELECTED_PHOTO = "VS_JOB_SELECTED_PHOTO";
    public static final String PRF_VS_JOB_SHOW_NEW = "VS_JOB_SHOW_NEW";
    public static final String PRF_VS_JOB_SHOW_NEW_ESTIMATE = "VS_JOB_SHOW_NEW_ESTIMATE";
    public static final String PRF_VS_JOB_PAYMENT_TYPE = "VS_JOB_PAYMENT_TYPE";
    public static final String PRF_VS_JOB_PHOTO_FILTER = "VS_JOB_PHOTO_FILTER_TYPE";
    public static final String PRF_VS_JOB_LAST_SELECTED_JOBID_BEFORE_NEW = "VS_JOB_LAST_SELECTED_JOBID_BEFORE_NEW";
    public static final String PRF_VS_JOB_SELECTED_JOBID_IS_FIRST_FROM_TODAY = "VS_JOB_SELECTED_JOBID_IS_FIRST_FROM_TODAY";
    public static final String PRF_VS_JOB_LAST_SELECTED_NORMAL_JOBID = "VS_JOB_LAST_SELECTED_NORMAL_JOBID";

    public static final String PRF_VS_JOB_PSK_SELECT_TYPE = "VS_JOB_PS_SELECT_TYPE_INT";
    public static final String PRF_VS_JOB_PSK_NEW_RECORD = "VS_JOB_PS_NEW_RECORD";
    //**************** Equipment list
    public static final String PRF_VS_EQ_SELECTED_ID = "VS_EQ_SELECTED_ID";
    //**************** Global Documents list
    public static final String PRF_VS_GD_LIST_FILTER_PAGE = "PRF_VS_GD_LIST_FILTER_PAGE";

    public static final String PRF_VS_CUSTOM_FORMS_HID = "VS_CUSTOM_FORMS_HID";
    public static final String PRF_VS_CUSTOM_FORMS_FID = "VS_CUSTOM_FORMS_FID";
    public static final String PRF_VS_CUSTOM_FORMS_CHILD_HID = "VS_CUSTOM_FORMS_CHILD_HID";
    public static final String PRF_VS_CUSTOM_FORMS_DISPLAY_TYPE = "VS_CUSTOM_FORMS_DISPLAY_TYPE";

    public static final String PRF_VS_CUSTOM_FORM_CHILD_SHOWN = "VS_CUSTOM_FORM_CHILD_SHOWN";
    public static final String PRF_VS_CUSTOM_FORM_SUMMAR_SID = "VS_CUSTOM_FORM_SUMMAR_SID";
    public static final String PRF_VS_JT_FROM_LIST_TO_ADD_NEW = "VS_JT_FROM_LIST_TO_ADD_NEW";

    public static final String PRF_UPLOADS_VERSION = "UPLOADS_VERSION";
    public static final String PRF_TSS_LAST_REFRESH = "TSS_LAST_REFRESH";
    public static final String PRF_TM_LAST_REFRESH = "TM_LAST_REFRESH";

    public static final String PRF_UPDATE_JOB_START_ON_RESUME = "UPDATE_JOB_START_ON_RESUME";
    public static final String PRF_VERSION_LAST_CHECK = "VERSION_LAST_CHECK";

    //Payments
    public static final String PRF_WebPaymentOTK = "WebPaymentOTK";
    public static final String PRF_WebPayment4JobId = "WebPayment4JobId";
    public static final String PRF_WebPaymentAmount = "WebPaymentAmount";
    public static final String PRF_WonLostEditEstimatesEnabled_2_4 = "WON_LOST_EDIT_ESTIMATE_2_4";

    public static final String PRF_TaxType1Enabled_2_7 = "TaxType1Enabled_2_7";
    public static final String PRF_TaxType2Enabled_2_7 = "TaxType2Enabled_2_7";
    public static final String PRF_TaxType3Enabled_2_7 = "TaxType3Enabled_2_7";
    public static final String PRF_TaxType1Name_2_7 = "TaxType1Name_2_7";
    public static final String PRF_TaxType2Name_2_7 = "TaxType2Name_2_7";
    public static final String PRF_TaxType3Name_2_7 = "TaxType3Name_2_7";

    public static final String PRF_WORK_DAY_HOURS_ENABLED = "WORK_DAY_HOURS_ENABLED";
    public static final String PRF_WORK_DAY_HOURS_START_OFFSET = "WORK_DAY_HOURS_START_OFFSET";
    public static final String PRF_WORK_DAY_HOURS_DURATION = "WORK_DAY_HOURS_DURATION";

    public static final String ShowCompanyDivisions = "ShowCompanyDivisions";
    public static final String PhotoLibraryDisabled = "PhotoLibraryDisabled";
    public static final String TimeSheetsEnabled = "TimeSheetsEnabled";
    public static final String TimesheetCustomerRequired = "TimesheetCustomerRequired";
    public static final String PaymentReceiptEnabled = "PaymentReceiptEnabled";
    public static final String ShowJobToDos = "ShowJobToDos";
    public static final String UseEquipmentModelList = "UseEquipmentModelList";
    public static final String SalesRepRequiredForEstimates = "SalesRepRequiredForEstimates";

    public static final String PastDuePolicy = "PastDuePolicy";

    public static final int jobHistoryPageSize = 10;
    public static final int jobLocationGenDocsPageSize = 10;

    /**
     * Common test that filterCashJobs applies on the work order and estimate screens.
     */
    interface IFilter {
      boolean jobFitsInFilter(Job job);
    }

    /**
     * Snapshot of the saved job list filters under a key prefix, WO_ or EST_ in filterCashJobs.
     * Values are read once in the constructor, so later preference changes need a new instance.
     */
    public static class JobsFilterSettings implements IFilter {

      private boolean isAnytimeFilter;
      private boolean isAssignedFilter;
      private boolean isInProgressFilter;
      private boolean isFinishedFilter;
      private boolean isSuspendedFilter;
      private boolean _dateRangeEnabled;
      private LocalDate _dateRangeStart;
      private LocalDate _dateRangeEnd;
      GlobalController GC;

      public JobsFilterSettings(GlobalController gc, String filtersKey) {
        GC = gc;
        isAnytimeFilter = gc.getPrfBoolean(filtersKey + "PRF_JOBS_FILTER_ANYTIME", true);
        isAssignedFilter = gc.getPrfBoolean(filtersKey + "PRF_JOBS_FILTER_ASSIGNED", true);
        isInProgressFilter = gc.getPrfBoolean(filtersKey + "PRF_JOBS_FILTER_INPROGRESS", true);
        isFinishedFilter = gc.getPrfBoolean(filtersKey + "PRF_JOBS_FILTER_FINISHED", true);
        isSuspendedFilter = gc.getPrfBoolean(filtersKey + "PRF_JOBS_FILTER_SUSPENDED", true);
        _dateRangeEnabled = gc.getPrfBoolean(filtersKey + "PRF_JOBS_FILTER_DATE_RANGE_ENABLED", false);
        String dateFrom = gc.getPrfString(filtersKey + "PRF_JOBS_FILTER_DATE_RANGE_FROM", null);
        String dateTo = gc.getPrfString(filtersKey + "PRF_JOBS_FILTER_DATE_RANGE_TO", null);
        // Dates are stored as ISO text and parsed with Joda; a missing date means today.
        _dateRangeStart = dateFrom != null ? LocalDate.parse(dateFrom) : LocalDate.now();
        _dateRangeEnd = dateTo != null ? LocalDate.parse(dateTo) : LocalDate.now();

      }

      @Override
      public boolean jobFitsInFilter(Job j) {
        long statusID = j.getSubStatusID();
        //sub-status ids: 1 assigned, 4 in progress, 3 finished, 2 suspended
        boolean allowedStatus =
                (statusID == 1L && isAssignedFilter) |
                        (statusID == 4L && isInProgressFilter) |
                        (statusID == 3L && isFinishedFilter) |
                        (statusID == 2L && isSuspendedFilter);
        // The anytime rule is checked only when the status passes. With anytime jobs turned off
        // globally every job passes it; otherwise an undated job needs the anytime filter on.
        boolean allowedAnyTime = false;
        if (allowedStatus) {
          allowedAnyTime = !GC.allowAnyTimeJobs() || isAnytimeFilter || j.getStartDateTime() != null;
        }

        // Inclusive range on the start date, start on or before the date and end on or after it;
        // undated jobs or a disabled range always pass. Example: a range from the 1st to the 5th
        // keeps a job starting on the 5th and drops one on the 6th.
        boolean allowedDateRange = (
                  (
                      j.getStartDateTime() == null ||
                      !_dateRangeEnabled ||
                      _dateRangeStart.compareTo(LocalDate.fromCalendarFields(j.getStartDateTime())) < 1 && _dateRangeEnd.compareTo(LocalDate.fromCalendarFields(j.getStartDateTime())) > -1 //compareTo less equal
                     )
                );
        return allowedStatus
                &&
                allowedAnyTime
                &&
                allowedDateRange;
      }

      /**
       * Counts filter groups that narrow the list: one for any unchecked status, one for an
       * unchecked anytime box when anytime jobs are allowed, and one for an active date range, so
       * at most 3.
       */
      public int getEnabledFilterCount() {
        int result = 0;
        if (!isAssignedFilter || !isInProgressFilter || !isFinishedFilter || !isSuspendedFilter) {
          result++;
        }
        if (GC.allowAnyTimeJobs()) {
          if (!isAnytimeFilter) {
            result++;
          }
        }

        if (_dateRangeEnabled) {
          result++;
        }
        return result;
      }
    }

    /**
     * Keeps one boolean per sub-status name under a key built from the name with spaces removed;
     * names never saved default to shown. Example: In Progress uses
     * EstimatesFilterSettings.InProgress.
     */
    public static class EstimatesFilterSettings implements IFilter {

      GlobalController GC;

      public EstimatesFilterSettings(GlobalController gc) {
        GC = gc;
      }

      public boolean checked(String sub) {
        return GC.getPrfBoolean("EstimatesFilterSettings." + sub.trim().replace(" ", ""), true);
      }

      public void save(String sub, boolean isChecked) {
        GC.putPrfBoolean("EstimatesFilterSettings." + sub.trim().replace(" ", ""), isChecked);
      }

      @Override
      public boolean jobFitsInFilter(Job job) {
        return GC.getPrfBoolean("EstimatesFilterSettings." + job.getSubStatusName().trim().replace(" ", ""), true);
      }

      public void onSave() {
      }
    }

    /**
     * Base for role screen settings. Every key starts with Prefix, which subclasses set after
     * super returns, so the base constructor alone gives keys starting with _ROLE.
     */
    public static class SpecialJobFilterRoleSettings  {
      protected String Prefix = "";

      GlobalController GC;

      public SpecialJobFilterRoleSettings(GlobalController gc) {
        GC = gc;
      }

      /**
       * Defaults to today minus the days-back-not-finished setting, 2 when unset. The time of day
       * comes from now, and filterCashJobs widens it to midnight.
       */
      public Calendar getRangeFrom() {
        Calendar def = Calendar.getInstance();
        def.add(Calendar.DAY_OF_YEAR,-GC.getJobDaysBackNotFinished());
        return GC.getPrfDate(Prefix + "_ROLE_RANGE_FROM", def);
      }

      /**
       * Defaults to today plus the days-forward setting, 7 when unset.
       */
      public Calendar getRangeTo() {
        Calendar def = Calendar.getInstance();
        def.add(Calendar.DAY_OF_YEAR,GC.getJobDaysForward());
        return GC.getPrfDate(Prefix + "_ROLE_RANGE_TO", def);
      }

      public String getTeams() {
        return GC.getPrfString(Prefix + "_ROLE_TEAMS_v2", "");
      }

      /**
       * Sort key that filterCashJobs passes to SortJobsSuperVisor; 1 when unset.
       */
      public long getSortBy() {
        return GC.getPrfLong(Prefix + "_ROLE_SORT_BY" , 1);
      }

      public String getStatuses() {
        return GC.getPrfString(Prefix + "_ROLE_STATUSES", "");
      }

      public String getSubstatuses() {
        return GC.getPrfString(Prefix + "_ROLE_SUBSTATUSES", "");
      }

      /**
       * Writes all six values under the prefix, one preference call each, with no commit
       * bracketing.
       */
      public void onSave(Calendar rangeFrom, Calendar rangeTo,
                         String teams, long sortBy, String statuses, String substatuses) {
        GC.putPrfDate(Prefix + "_ROLE_RANGE_FROM", rangeFrom);
        GC.putPrfDate(Prefix + "_ROLE_RANGE_TO", rangeTo);

        GC.putPrfString(Prefix + "_ROLE_TEAMS_v2", teams);
        GC.putPrfLong(Prefix + "_ROLE_SORT_BY", sortBy);

        GC.putPrfString(Prefix + "_ROLE_STATUSES", statuses);
        GC.putPrfString(Prefix + "_ROLE_SUBSTATUSES", substatuses);

      }
    }

    /**
     * Keys start with SUPERVISOR, for example SUPERVISOR_ROLE_TEAMS_v2.
     */
    public static class SupervisorRoleSettings extends SpecialJobFilterRoleSettings {

      public SupervisorRoleSettings(GlobalController gc) {
        super(gc);
        Prefix = "SUPERVISOR";
      }
    }

    /**
     * Keys start with SALESREP, matching the status and sub-status defaults that recountJobs
     * seeds.
     */
    public static class SalesRepRoleSettings extends SpecialJobFilterRoleSettings {

      public SalesRepRoleSettings(GlobalController gc) {
        super(gc);
        Prefix = "SALESREP";
      }
    }
    }

  // Orders tasks by due date, tasks without a due date first
  /**
   * Sorts tasks by due date, earliest first, and tasks with no due date come before all dated
   * ones.
   * Tasks without a due date compare as equal to each other and sort before dated tasks.
   */
  private class TaskComparator implements Comparator<Task> {
    /**
     * Collections.sort in refreshTasks is stable, so tasks with equal due dates, or none, keep the
     * order the database returned.
     */
    @Override
    public int compare(Task lhs, Task rhs) {
      LocalDate lObj = lhs.getDueDate();
      LocalDate rObj = rhs.getDueDate();
      if (lObj == null && rObj == null) {
        return 0;
      } else if (lObj == null && rObj != null) {
        return -1;
      } else if (lObj != null && rObj == null) {
        return 1;
      } else {
        return lObj.compareTo(rObj);
      }
    }
  }

}
