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

public class GlobalController {
    private static final String PRF_WS_URL = "WS_URL";
    private static final String ROLE_SORT_BY = "_ROLE_SORT_BY";

    /**
     * This runnable defers a switch to STATE_APP_STOP until whoever holds it runs it. rappinactive
     * does the same for STATE_INACTIVE.
     */
    Runnable rappStop=new Runnable() {
        public void run() {showState(STATE_APP_STOP); }
    };

    Runnable rappinactive=new Runnable() {

        @Override
        public void run() {
            showState(STATE_INACTIVE);
        }
    };

    /**
     * Starts null. It stays null until a job's notes are opened and the field is assigned.
     */
    public Job lastJobNotesJob =null;
    public IEntityNotes lastEntityNote =null;

    private Vector _companyBranches = null;
    private Vector _companyProfiles = null;

    private Vector _CustomerCFCache=null;
    private Vector _CustomerNotesCache=null;
    private Vector _LocationNotesCache=null;

    private Vector _jobsListCash = null;
    /**
     * These caches start as empty Vectors and are never null from construction, unlike
     * _jobsListCash above, which starts null.
     */
    private Vector _jobsDueCash = new Vector();
    private Vector _jobsCreatedCash = new Vector();
    private Vector _jobsCreatedEstCash = new Vector();
    private Vector _estsDueCash = new Vector();
    private Vector _dashboardJobsCash = new Vector();

    public boolean firstDashboardRefresh = true; // global variable in GlobalController.java
    private List<EquipmentItemCategory> _equipmentItemCategoriesCash;
    private List<EquipmentItemModel> _equipmentItemModelsCash;
    private Vector __tcBlockCash = null;
    private Vector __tcDaysCash = null;
    private Vector _FormsListCash=null;

    private long LocationEquipmentItemsCacheCustomerId;
    private long LocationEquipmentItemsCacheLocationId;
    private long PBTJobEquipmentItemsCacheJobId;

    public Vector jobListCache = new Vector();
    protected Vector jobsHistoryCache = null;
    protected Vector jobLocationGenDocsCache = null;
    public Vector taskListCache = new Vector();

    public Vector tcListWork = new Vector();
    public Vector tcDListWork = new Vector();
    public Vector formsCacheDashboard = new Vector();
    public Vector formsCacheJob = new Vector();
    public Vector EquipmentItemsCurrentCache = new Vector(); // used where ei list is shown to keep list of latest requested items (without not approved)

    public boolean closePSList = false;
    public boolean closePaymentList = false;
    public boolean closePayment = false;

    private boolean LoginShowON = false;
    private boolean OnLine = false;
    private boolean APICallError = false;
    private boolean BGRunning = false;

    /**
     * Backend codes are compared by exact value against the "BACKEND" preference. There is no
     * constant for 2, so a new backend needs its own code and its own IsBackend check.
     */
    public static int Backend_ServiceCEO = 0;
    public static int Backend_PBT = 1;
    public static int Backend_SB360 = 3;

    /**
     * The stored backend code defaults to Backend_ServiceCEO, so a device with no "BACKEND"
     * preference counts as ServiceCEO. A stored value that matches none of the three constants
     * (for example 2) makes all three IsBackend checks return false.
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
     * Anything that is not SB360 maps to CEO, including PBT and unknown codes, so callers of this
     * method cannot tell PBT apart from ServiceCEO.
     */
    public StateFragment.Backend getBeckend() {
        return IsBackendSB360() ? StateFragment.Backend.SB360 : StateFragment.Backend.CEO;
    }

    /**
     * Returns 0 when no job has been selected yet. A real job id of 0 cannot be told apart from
     * "none".
     */
    public long getSelectedJobId(){
        return getPrfLong("VS_JOB_SELECTED_JOBID",0);
    }
    /**
     * This is persisted through preferences, so the selection survives restarts until it is
     * overwritten.
     */
    public void putSelectedJobId(long JID){
        putPrfLong("VS_JOB_SELECTED_JOBID",JID);
    }
    public void setSelectedJobIdFirstFormToday(boolean val){
        putPrfBoolean("VS_JOB_SELECTED_JOBID_IS_FIRST_FROM_TODAY", val);
    }
    public boolean isSelectedJobIdFirstFormToday(){
        return  getPrfBoolean("VS_JOB_SELECTED_JOBID_IS_FIRST_FROM_TODAY", false);
    }

    /**
     * Stored under a separate key from the current selection, so updating one never changes the
     * other. Also 0 when never set.
     */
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
    public String JTREADING_CASE__ = "";
    public String JTREADING_STEP__ = "";
    // Tablet mode flag kept in preferences
    public boolean TM() {return getPrfBoolean("THIS_RUNS_ON_TABLET", false); }
    
    
    /**
     * Every change of the tablet flag is logged before it is stored.
     */
    public void TM(boolean v) { SysLog.print("set TM: THIS_RUNS_ON_TABLET = " + v);  putPrfBoolean("THIS_RUNS_ON_TABLET", v);}

    public boolean TM_POPUP_OPENED_4L = false; //Tablet popup for Location
    public boolean TM_POPUP_OPENED_4D = false; //Tablet popup for Job Details

    //endregion

    //region VERY SLOW ACTIONS Show/Hide Progress bar
    public String PSKCLCREADING_CASE__ = "";
    public String PSKCLCREADING_STEP__ = "";
    //endregion

    //region VERY SLOW ACTIONS Show/Hide Progress bar
    public boolean TCREADING__ = false;// heavy Time Cards
    public String LastScreenOnPause="";// Brief string description of this screen
    public String LastFragmentOnPause="";
    //endregion

    //region HANDLERs
    IHandlers.InternetStatusHandler isH;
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

    private List<CustomField> _customFields = null;
    public Product selectedPS_Product = null;
    public Service selectedPS_Service = null;
    public Kit selectedPS_Kit = null;
    public Job tempCreatedJob = null;

    private Vector _CForms = new Vector();
    private Vector _EQSS = new Vector();
    private Vector _CFEQs = new Vector();
    private Vector _CFCus = new Vector();
    private Vector _CFProd = new Vector();
    private Vector _CFServ = new Vector();
    private Vector _SRTeams = new Vector();
    private Vector _PriceLevels = new Vector();
    private Vector _MC = new Vector();
    private Vector _CuST = new Vector();
    private Vector _NTempl = new Vector();
    private Vector _TXC = new Vector();
    private Vector _TSSs = new Vector();
    Map<Long, TaskStatus> _taskStatusIdToTaskStatusMap = new HashMap<Long, TaskStatus>();
    /**
     * Collections.emptyList() is immutable, so adding to it throws UnsupportedOperationException.
     * Replace this list with a new one instead of appending to it.
     */
    List<JobCategory> _jobCategories = Collections.emptyList();
    private List<Task> _tasks = new ArrayList<Task>();
    private List<Task> _totalTasks = new ArrayList<Task>();
    private List<Task> _activeTasks = new ArrayList<Task>();
    private List<Task> _completedTasks = new ArrayList<Task>();
    private List<Task> _newTasks = new ArrayList<Task>();
    private Vector _OTs = new Vector();
    private Vector _EqFNs = new Vector();
    private Vector _EqCons = new Vector();
    private Vector _TMs = new Vector();
    private List<Employee> _salesReps = new ArrayList<Employee>();
    private Vector _EMPLs = new Vector();
    private Vector _TCRs = new Vector();
    private Vector _TCCs = new Vector();

    /**
     * This static reference is independent of the constructors. Neither constructor shown assigns
     * it.
     */
    public static GlobalController _psgc;
    private DBService dbService;
    private DataBaseHelper dbHelper;
    private WebServicePresenter wsPresenter;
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
    public static boolean dontUpdateHistory = false;
    public static String intuitKey = "";

    /**
     * The two flags start out of step: AllowAnytimeJobs is false while AllowAnytimeJobsChanged
     * starts true.
     */
    public static boolean AllowAnytimeJobsChanged = true;
    private static boolean AllowAnytimeJobs = false;


    /**
     * Static and initially null, so its value is shared across instances.
     */
    private static String sbAPIURL = null;


    /**
     * This map is static, so it is shared by every GlobalController instance and outlives any
     * single one.
     */
    public static Map<Long, Job> JobIdToTaskJobMap = new HashMap<Long, Job>();
    public static Long magicJobId = null;
    public static boolean magicNewJob = false;


    /**
     * Screen states are plain int codes and must stay unique. STATE_AFTER_RELOGIN_BACKWARDS is the
     * negative of STATE_APP_STOP, so a sign flip of one gives the other.
     */
    public static final int STATE_NONE = 0;
    public static final int STATE_APP_STOP = 66;
    public static final int STATE_AFTER_RELOGIN_BACKWARDS = -66;
    public static final int STATE_LOGIN = 100;
    public static final int STATE_INACTIVE = 77;
    public static final int STATE_DASHBOARD = 200;
    public static final int STATE_JOB_LIST = 300;
    public static final int STATE_JOB_LIST_HISTORY = 301;

    /**
     * Most job sub-screens use codes in the 500–580 range. The customer and location attachment
     * and location CF screens use 1400–1402 instead, so range checks on 5xx would miss them.
     */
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
    /**
     * Both bounds start null until assigned. Anything reading them must handle the unset case.
     */
    public Calendar bullshitTCFrom = null;
    public Calendar bullshitTCTo = null;

    public String transactionIdToVoid;

    /**
     * This constructor leaves device, appController and every service and presenter null.
     */
    public GlobalController() {
    }

    /**
     * dbService must exist before DataBaseHelper is built, because the helper receives it.
     * initGCPublic runs last, after device, app and all services are assigned.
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
        // On the PBT backend, time cards are always off, whatever "TC_ENABLED" holds. The same
        // early return guards the other PBT-excluded settings below.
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
        // Both flags must be set. Turning off new estimates also hides creating an estimate from a
        // job, even when "AllowCreateEstimateFromJob_3_0" is true.
        return allowNewEstimate() && getPrfBoolean("AllowCreateEstimateFromJob_3_0", false);
    }
    public boolean CustomFormsEnabled(){
        return getPrfBoolean("_CUSTOM_FORMS_ENABLED", false);
    }
    /**
     * Returns an int rather than a boolean and defaults to 0 when unset.
     */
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
        // Location custom fields need both the SB360 backend and the preference. On any other
        // backend the stored flag is ignored.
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
        // This is the reverse of LocationCFEnabled. SB360 always enables the knowledge base, and
        // the preference only matters on other backends.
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
        // The default of 30 applies only when the preference was never stored. A stored 0 is
        // returned as is.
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
    /**
     * This is an index, not a flag. It defaults to 0 when the preference is absent.
     */
    public int JobCustomFieldEmptyOnFinishedReminderIndex(){
        return getPrfInteger("JobCustomFieldEmptyOnFinishedReminder_2_8", 0);
    }
    //endregion
}
