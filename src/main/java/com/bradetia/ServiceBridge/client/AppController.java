/*
 * Implements IAppController as the client's central dispatcher. It queues Runnables onto five
 * named Worker queues or the main-thread Handler, opens screens, wraps one SharedPreferences file,
 * schedules two repeating service alarms, sorts entity Vectors and writes a rotating log. Nearly
 * every method reaches the running app through the AppGlobal singleton, using its Context to start
 * activities and its GC field for settings and database access. Screen methods branch on GC.TM():
 * when it is true most screens appear as list or detail fragments, otherwise as activities.
 * Preference writes share one cached Editor and a commit switch, so DoNotCommitPreferences must be
 * paired with a later CommitPreferencesNow.
 */
package com.bradetia.ServiceBridge.client;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.bradetia.DebugVars;
import com.bradetia.IServiceBridge.BGUpdater;
import com.bradetia.IServiceBridge.GlobalController;
import com.bradetia.IServiceBridge.IAppController;
import com.bradetia.IServiceBridge.Worker;
import com.bradetia.IServiceBridge.data.entity.CeoLocation;
import com.bradetia.IServiceBridge.data.entity.CustomField;
import com.bradetia.IServiceBridge.data.entity.EquipmentItem;
import com.bradetia.IServiceBridge.data.entity.FormJson;
import com.bradetia.IServiceBridge.data.entity.FormsDataH;
import com.bradetia.IServiceBridge.data.entity.GenDoc;
import com.bradetia.IServiceBridge.data.entity.Job;
import com.bradetia.IServiceBridge.data.entity.Tender;
import com.bradetia.IServiceBridge.data.entity.TimeCardBlock;
import com.bradetia.IServiceBridge.data.entity.TimeCardDay;
import com.bradetia.IServiceBridge.data.entity.Zone;
import com.bradetia.IServiceBridge.presenter.LoginPresenter;
import com.bradetia.IServiceBridge.utils.DateUtils;
import com.bradetia.IServiceBridge.utils.OtherUtils;
import com.bradetia.IServiceBridge.utils.StringUtilis;
import com.bradetia.IServiceBridge.utils.URLUTF8Encoder;
import com.bradetia.ServiceBridge.client.screens.APIURLView;
import com.bradetia.ServiceBridge.client.screens.AppStopView;
import com.bradetia.ServiceBridge.client.screens.FragmentCustomFormDashboard;
import com.bradetia.ServiceBridge.client.screens.FragmentCustomFormJob;
import com.bradetia.ServiceBridge.client.screens.FragmentCustomFormListDashboard;
import com.bradetia.ServiceBridge.client.screens.FragmentCustomFormListJob;
import com.bradetia.ServiceBridge.client.screens.FragmentCustomFormSummary;
import com.bradetia.ServiceBridge.client.screens.FragmentEquipmentItemsList;
import com.bradetia.ServiceBridge.client.screens.FragmentJobAttachments;
import com.bradetia.ServiceBridge.client.screens.FragmentJobCustomerCustomFields;
import com.bradetia.ServiceBridge.client.screens.FragmentJobCustomerNotes;
import com.bradetia.ServiceBridge.client.screens.FragmentJobKBList;
import com.bradetia.ServiceBridge.client.screens.FragmentJobList;
import com.bradetia.ServiceBridge.client.screens.FragmentJobListHistory;
import com.bradetia.ServiceBridge.client.screens.FragmentJobLocationNotes;
import com.bradetia.ServiceBridge.client.screens.FragmentJobPS;
import com.bradetia.ServiceBridge.client.screens.FragmentJobPSList;
import com.bradetia.ServiceBridge.client.screens.FragmentJobPaymentList;
import com.bradetia.ServiceBridge.client.screens.FragmentSalesRepSettings;
import com.bradetia.ServiceBridge.client.screens.FragmentScreenJobView;
import com.bradetia.ServiceBridge.client.screens.FragmentSupervisorSettings;
import com.bradetia.ServiceBridge.client.screens.FragmentTC;
import com.bradetia.ServiceBridge.client.screens.InActiveView;
import com.bradetia.ServiceBridge.client.screens.LoginView;
import com.bradetia.ServiceBridge.client.screens.ScreenCustomForm;
import com.bradetia.ServiceBridge.client.screens.ScreenCustomFormList;
import com.bradetia.ServiceBridge.client.screens.ScreenCustomFormSummary;
import com.bradetia.ServiceBridge.client.screens.ScreenDashboard;
import com.bradetia.ServiceBridge.client.screens.ScreenDashboardJobs;
import com.bradetia.ServiceBridge.client.screens.ScreenEquipmentItem;
import com.bradetia.ServiceBridge.client.screens.ScreenJobAttachments;
import com.bradetia.ServiceBridge.client.screens.ScreenJobCustomerCustomFields;
import com.bradetia.ServiceBridge.client.screens.ScreenJobCustomerList;
import com.bradetia.ServiceBridge.client.screens.ScreenJobCustomerNotes;
import com.bradetia.ServiceBridge.client.screens.ScreenJobFrequency;
import com.bradetia.ServiceBridge.client.screens.ScreenJobKBList;
import com.bradetia.ServiceBridge.client.screens.ScreenJobList;
import com.bradetia.ServiceBridge.client.screens.ScreenJobListHistory;
import com.bradetia.ServiceBridge.client.screens.ScreenJobLocationNotes;
import com.bradetia.ServiceBridge.client.screens.ScreenJobPS;
import com.bradetia.ServiceBridge.client.screens.ScreenJobPSList;
import com.bradetia.ServiceBridge.client.screens.ScreenJobPayment;
import com.bradetia.ServiceBridge.client.screens.ScreenJobPaymentList;
import com.bradetia.ServiceBridge.client.screens.ScreenJobPaymentTM;
import com.bradetia.ServiceBridge.client.screens.ScreenSalesRepSettings;
import com.bradetia.ServiceBridge.client.screens.ScreenSupervisorSettings;
import com.bradetia.ServiceBridge.client.screens.ScreenTC;
import com.bradetia.ServiceBridge.client.screens.ScreenTCBlock;
import com.bradetia.ServiceBridge.client.screens.ScreenTCBlockTM;
import com.bradetia.ServiceBridge.client.screens.ScreenTCBlocks;
import com.bradetia.ServiceBridge.client.screens.SettingsView;
import com.bradetia.ServiceBridge.client.screens.SettingsViewTM;
import com.bradetia.ServiceBridge.customform.ui.CustomFormActivity;
import com.bradetia.ServiceBridge.customform.ui.DashboardCustomFormFragment;
import com.bradetia.ServiceBridge.customform.ui.JobCustomFormFragment;
import com.bradetia.ServiceBridge.equipment.JobEquipmentSearchFragment;
import com.bradetia.ServiceBridge.equipment.ScreenEquipmentItemSearch;
import com.bradetia.ServiceBridge.estimate.JobScheduleEstimateWorkOrderFragment;
import com.bradetia.ServiceBridge.location.LocationAttachmentsActivity;
import com.bradetia.ServiceBridge.location.LocationCustomFieldsActivity;
import com.bradetia.ServiceBridge.location.LocationCustomFieldsFragment;
import com.bradetia.ServiceBridge.location.LocationKnowledgeBaseItemsFragment;
import com.bradetia.ServiceBridge.service.notification.JobNotificationCreator;
import com.bradetia.SysLog;
import com.bradetia.core.applciation.CoreApplication;
import com.bradetia.sb.helpers.IntegerHelper;
import com.bradetia.sb.ui.activity.CustomerAttachmentsActivity;
import com.bradetia.sb.ui.fragment.FragmentFactory;
import com.bradetia.sb.ui.fragment.StateFragment;
import com.bradetia.sb.ui.fragment.customer.CustomerKnowledgeBaseItemsFragment;
import com.bradetia.sb.ui.fragment.equipment.JobEquipmentItemTabFragment;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.GzipSink;
import okio.Okio;

public class AppController implements IAppController {
    /**
     * Request code for the dashboard refresh PendingIntent. The existence check with
     * FLAG_NO_CREATE and the scheduling call must use the same code, or an alarm that is already
     * set would not be found.
     */
    public static int dashboardRefreshRequestCode = 445566;
    /**
     * Request code for the operation queue PendingIntent. Like the dashboard code, it must be
     * identical in the existence check and in the scheduling call.
     */
    public static int operationQueueRequestCode = 778899;

    /**
     * Bound to the main Looper, so Runnables posted through postMainRunnable run on the UI thread
     * whichever thread calls it.
     */
    private Handler           mainHandler    = new Handler(Looper.getMainLooper());
    /**
     * When true, every post method runs its Runnable at once on the caller's thread and appendLog
     * writes nothing. Only setTestMode sets it, and nothing here sets it back to false.
     */
    private boolean           TestMode = false;

    /**
     * Name of the single SharedPreferences file that every Preferences method here reads and
     * writes, opened in MODE_PRIVATE.
     */
    private final String       MYPREFS = "ServiceCeoPrefs";

    /**
     * Editor cached by getPrefEditor on first successful use and reused by every put; staged
     * values stay in it until a commit.
     */
    SharedPreferences.Editor theEditor = null;
    /**
     * Static, so appends and log rotations from every AppController instance and every worker
     * thread are serialized on one lock.
     */
    private final static Object logLock      = new Object();
    /**
     * When false, put methods only stage values in the cached editor; CommitPreferencesNow sets it
     * back to true and commits everything staged.
     */
    Boolean                   commitPreferences = true;
    /**
     * Preference key for the next upload sequence number of rotated logs. The stored key is this
     * exact spelling, so changing it would restart the count at 0.
     */
    static final String       LOG_SQEUENCE_NUMBER = "LOG_SQEUENCE_NUMBER";

    /**
     * Counts appendLog calls from 0 to 24 and then wraps, so the rotation size check runs on the
     * first call and on every 25th call after it.
     */
    private int reportCnt = 0;

    /**
     * All five workers are created up front; the post methods still recreate any that has become
     * null.
     */
    public AppController() {
        wsWorker      = new Worker("WS-Worker");
        dbWorker      = new Worker("DB-Worker");
        hWorker       = new Worker("Heavy-Worker");
        pnWorker      = new Worker("PushNotification-Worker");
        loginWorker   = new Worker("login-Worker");
    }

    /**
     * Test mode turns on only when DebugVars.isStaging() is true; in any other build the call has
     * no effect.
     */
    public void setTestMode() {
        if (DebugVars.isStaging()) {
            TestMode = true;
        }
    }

    private Worker wsWorker;
    /**
     * Queues r on the WS worker. In test mode r runs synchronously on the caller's thread, so
     * callers must not rely on it running later. A null worker is recreated and logged; otherwise
     * checkThreadStatus is called on it before the task is added to its queue.
     */
    @Override
    public void postWSRunnable(Runnable r) {
        if (TestMode) {
            r.run();
            return;
        }
        if (wsWorker == null) {
            wsWorker = new Worker("WS-Worker");
            SysLog.print("Worker: WS-Worker was null. Created new instance");
        } else wsWorker.checkThreadStatus();
        if(wsWorker != null) wsWorker.addToQueue(r);
    }


    private Worker dbWorker;
    /**
     * Same dispatch pattern as postWSRunnable, but database work goes to its own DB worker, kept
     * apart from the WS queue.
     */
    @Override
    public void postDBRunnable(Runnable r) {
        if (TestMode) {
            r.run();
            return;
        }
        if (dbWorker == null) {
            dbWorker = new Worker("DB-Worker");
            SysLog.print("Worker: DB-Worker was null. Created new instance");
        } else dbWorker.checkThreadStatus();
        if(dbWorker != null) dbWorker.addToQueue(r);
    }

    /**
     * Posts r to the main-thread Handler, or runs it inline in test mode. The handler field is set
     * at construction.
     */
    @Override
    public void postMainRunnable(Runnable r) {
        if (TestMode) {
            r.run();
            return;
        }
        if (mainHandler != null) {
            mainHandler.post(r);
        }
    }

    private Worker hWorker;
    /**
     * Same test-mode shortcut and lazy recreation, for long-running tasks on the Heavy worker,
     * separate from the WS and DB queues.
     */
    @Override
    public void postHeavyRunnable(Runnable r) {
        if (TestMode) {
            r.run();
            return;
        }
        if (hWorker == null) {
            hWorker = new Worker("Heavy-Worker");
            SysLog.print("Worker: Heavy-Worker was null. Created new instance");
        } else hWorker.checkThreadStatus();
        if(hWorker != null) hWorker.addToQueue(r);
    }

    private Worker pnWorker;
    /**
     * Same test-mode shortcut and lazy recreation as the other post methods, for push notification
     * work on its own queue.
     */
    public void postPNRunnable(Runnable r) {
        if (TestMode) {
            r.run();
            return;
        }
        if (pnWorker == null) {
            pnWorker = new Worker("PushNotification-Worker");
            SysLog.print("Worker: PushNotification-Worker was null. Created new instance");
        } else pnWorker.checkThreadStatus();
        if(pnWorker != null) pnWorker.addToQueue(r);
    }

    private Worker loginWorker;
    /**
     * Login tasks get their own worker under the same rules, so they are not queued behind WS, DB
     * or heavy work.
     */
    @Override
    public void postLoginRunnable(Runnable r) {
        if (TestMode) {
            r.run();
            return;
        }
        if (loginWorker == null) {
            loginWorker = new Worker("login-Worker");
            SysLog.print("Worker: login-Worker was null. Created new instance");
        } else loginWorker.checkThreadStatus();
        if(loginWorker != null) loginWorker.addToQueue(r);
    }

    // *****************************************************************************************
    // **************************************  Show View  **************************************
    // *****************************************************************************************

    @Override
    public void showAppStopView(GlobalController gc) {
        // The Intent is built with the application Context from CoreApplication.get() but launched
        // from the Context that AppGlobal returns; most show methods below follow this pattern.
        Intent intent = new Intent(CoreApplication.get(), AppStopView.class);
        AppGlobal.getInstance().getContext("AppController.show...View").startActivity(intent);
    }

    @Override
    public void showDeviceNotActiveView(GlobalController gc) {
        Intent intent = new Intent(CoreApplication.get(), InActiveView.class);
        AppGlobal.getInstance().getContext("AppController.show...View").startActivity(intent);
    }

    @Override
    public void showLoginView(GlobalController gc, boolean silentReconnect) {

        // A silent reconnect happens only if the caller asks for one and the AUTO_LOGIN preference
        // is true. With AUTO_LOGIN false or missing, the login screen is shown instead.
        if (silentReconnect) {
            silentReconnect = PreferencesGetBoolean("AUTO_LOGIN", false);
        }

        // The presenter is given the GC from AppGlobal, not the gc parameter.
        GlobalController igc = AppGlobal.getInstance().GC;
        if (silentReconnect) {
            LoginPresenter loginPresenter = new LoginPresenter(igc);
            loginPresenter.sendSilentLogin();
        }
        else {
            Intent intent = new Intent(CoreApplication.get(), LoginView.class);
            // FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing LoginView instance to the top of
            // its task instead of stacking a second one.
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            try {
                AppGlobal.getInstance().getContext("AppController.show...View").startActivity(intent);
            } catch (Exception e) {
                // If the login screen cannot be started, the LSBR preference is restored from
                // PRF_LSBR_BACKUP, falling back to -1 when no backup is stored.
                igc.putPrfInteger("LSBR", igc.getPrfInteger("PRF_LSBR_BACKUP", -1));
                e.printStackTrace();
            }
        }

    }

    @Override
    public void showSettingsView(GlobalController gc) {
        Intent intent = new Intent();
        // Both choices are activities: SettingsViewTM when TM() is true, SettingsView otherwise.
        if (AppGlobal.getInstance().GC.TM()) {
            intent.setClass(CoreApplication.get(), SettingsViewTM.class);
        } else {
            intent.setClass(CoreApplication.get(), SettingsView.class);
        }
        AppGlobal.getInstance().getContext("AppController.show...View").startActivity(intent);
    }

    @Override
    public void showAPIURLView(GlobalController gc) {
        Intent intent = new Intent(CoreApplication.get(), APIURLView.class);
        AppGlobal.getInstance().getContext("AppController.show...View").startActivity(intent);
    }

    @Override
    public void showDashboardView(GlobalController gc) {
        Intent intent = new Intent();
        // The dashboard activity also depends on TM(): ScreenDashboardJobs when true,
        // ScreenDashboard otherwise.
        if (AppGlobal.getInstance().GC.TM()) {
            intent.setClass(CoreApplication.get(), ScreenDashboardJobs.class);
        } else {
            intent.setClass(CoreApplication.get(), ScreenDashboard.class);
        }
        AppGlobal.getInstance().getContext("AppController.show...View").startActivity(intent);
    }

    @Override
    public void showJobListView(GlobalController gc, boolean history) {
        // With TM() true the list goes into the list pane as a fragment, using the history
        // fragment when history is set; otherwise the matching activity is started.
        if (AppGlobal.getInstance().GC.TM()) {
            if (history) {
                FragmentJobListHistory jl = new FragmentJobListHistory();
                AppGlobal.getInstance().showListFragment( jl );
            } else {
                FragmentJobList jl = new FragmentJobList();
                AppGlobal.getInstance().showListFragment( jl );
            }
        } else {
            Intent intent = history ? new Intent(CoreApplication.get(), ScreenJobListHistory.class)
                    : new Intent(CoreApplication.get(), ScreenJobList.class);
            // The ternary picks the history or current list activity; both use the same launch
            // Context.
            AppGlobal.getInstance().getContext("AppController.show...View").startActivity(intent);
        }
    }

    @Override
    public void showJobView(GlobalController gc, int state) {
        // 546..549, 551: job customer/location sub views; 1400..1402: customer and location views
        if (state == GlobalController.STATE_JOB_CuCF ||
                state == GlobalController.STATE_JOB_Cu_Notes ||
                state == GlobalController.STATE_JOB_Loc_Notes ||
                state == GlobalController.STATE_JOB_KB_List ||
                state == GlobalController.STATE_JOB_Attachments ||

                state == GlobalController.STATE_JOB_Cu_Attachments ||
                state == GlobalController.STATE_JOB_LocCF ||
                state == GlobalController.STATE_JOB_Loc_Attachments) {

            // Eight sub-states reach this point. With TM() true each becomes a detail fragment.
            // The customer and location attachment states are built through FragmentFactory with
            // no arguments.
            if (AppGlobal.getInstance().GC.TM()) {
                switch (state) {
                    case GlobalController.STATE_JOB_CuCF:
                        FragmentJobCustomerCustomFields jcf = new FragmentJobCustomerCustomFields();
                        AppGlobal.getInstance().showDetailFragment( jcf );
                        break;
                    case GlobalController.STATE_JOB_KB_List:
                        FragmentJobKBList kbl = new FragmentJobKBList();
                        AppGlobal.getInstance().showDetailFragment( kbl );
                        break;
                    case GlobalController.STATE_JOB_Cu_Notes:
                        FragmentJobCustomerNotes fjcn = new FragmentJobCustomerNotes();
                        AppGlobal.getInstance().showDetailFragment( fjcn );
                        break;
                    case GlobalController.STATE_JOB_Loc_Notes:
                        FragmentJobLocationNotes fjln = new FragmentJobLocationNotes();
                        AppGlobal.getInstance().showDetailFragment( fjln );
                        break;
                    case GlobalController.STATE_JOB_Attachments:
                        FragmentJobAttachments fja = new FragmentJobAttachments();
                        AppGlobal.getInstance().showDetailFragment( fja );
                        break;

                    case GlobalController.STATE_JOB_Cu_Attachments:
                        Fragment fragment = FragmentFactory.get().create(CustomerKnowledgeBaseItemsFragment.class, null, null);
                        AppGlobal.getInstance().showDetailFragment(fragment);
                        break;

                    case GlobalController.STATE_JOB_LocCF: {
                        // Loads the selected job and then its location from the local database.
                        // Both must exist, because their getters are called without null checks.
                        // Example: a selected job whose location id is 42 loads that CeoLocation
                        // and passes its DB entity id to the fragment.
                        Job job = gc.findJob(gc.getSelectedJobId());
                        CeoLocation location = gc.getDBHelper().dbService().getEntityDB(CeoLocation.getSelectById(job.getLocationId()), CeoLocation.class);

                        Bundle args = new Bundle();
                        // The fragment receives the location only through this Bundle entry, so
                        // the literal key must stay identical to the one the fragment reads.
                        args.putLong("com.bradetia.ServiceBridge.location.LocationCustomFieldsFragment.LocationCustomFieldsFragment.ARG_LOCATION_ENTITY_ID", location.getDBEntityId());

                        fragment = FragmentFactory.get().create(LocationCustomFieldsFragment.class, null, args);
                        AppGlobal.getInstance().showDetailFragment( fragment );
                        break;
                    }
                    case GlobalController.STATE_JOB_Loc_Attachments:
                        fragment = FragmentFactory.get().create(LocationKnowledgeBaseItemsFragment.class, null, null);
                        AppGlobal.getInstance().showDetailFragment(fragment);
                        break;

                }
            } else {
                // Without TM(), three states open activities created from the current Context; the
                // other five map to Screen activities below.
                if (state == GlobalController.STATE_JOB_Cu_Attachments) {
                    Context context = AppGlobal.getInstance().getContext("AppController.show...View");
                    Intent intent = new Intent(context, CustomerAttachmentsActivity.class);
                    context.startActivity(intent);
                } else if (state == GlobalController.STATE_JOB_LocCF) {
                    Context context = AppGlobal.getInstance().getContext("AppController.show...View");
                    Intent intent = new Intent(context, LocationCustomFieldsActivity.class);
                    context.startActivity(intent);
                } else if (state == GlobalController.STATE_JOB_Loc_Attachments) {
                    Context context = AppGlobal.getInstance().getContext("AppController.show...View");
                    Intent intent = new Intent(context, LocationAttachmentsActivity.class);
                    context.startActivity(intent);
                } else {
                    // Each remaining sub-state maps to exactly one Screen activity; a state
                    // outside them throws before anything is started.
                    Intent intent = new Intent();
                    if (state == GlobalController.STATE_JOB_CuCF) {
                        intent.setClass(CoreApplication.get(), ScreenJobCustomerCustomFields.class);
                    } else if (state == GlobalController.STATE_JOB_Cu_Notes) {
                        intent.setClass(CoreApplication.get(), ScreenJobCustomerNotes.class);
                    } else if (state == GlobalController.STATE_JOB_Loc_Notes) {
                        intent.setClass(CoreApplication.get(), ScreenJobLocationNotes.class);
                    } else if (state == GlobalController.STATE_JOB_KB_List) {
                        intent.setClass(CoreApplication.get(), ScreenJobKBList.class);
                    } else if (state == GlobalController.STATE_JOB_Attachments) {
                        intent.setClass(CoreApplication.get(), ScreenJobAttachments.class);
                    } else {
                        throw new RuntimeException("Going to unknown state " + state);
                    }
                    AppGlobal.getInstance().getContext("AppController.show...View").startActivity(intent);
                }
            }
        }else {
            // Any state outside the eight sub-states opens the main job screen, whatever its
            // value.
            Intent intent = new Intent(CoreApplication.get(), FragmentScreenJobView.class);
            AppGlobal.getInstance().getContext("AppController.show...View").startActivity(intent);
        }
    }

    @Override
    public void showJobPaymentList(GlobalController gc) {
        if (AppGlobal.getInstance().GC.TM()) {
            FragmentJobPaymentList fjpl = new FragmentJobPaymentList();
            AppGlobal.getInstance().showDetailFragment( fjpl );
        } else {
            Intent intent = new Intent(CoreApplication.get(), ScreenJobPaymentList.class);
            AppGlobal.getInstance().getContext("AppController.show...View").startActivity(intent);
        }
    }

    @Override
    public void showJobPayment(GlobalController gc) {
        if (AppGlobal.getInstance().GC.TM()) {
            // Both TM popup flags on GC are set to true before the payment activity starts;
            // showTCView does the same before its block popup.
            AppGlobal.getInstance().GC.TM_POPUP_OPENED_4L = true;
            AppGlobal.getInstance().GC.TM_POPUP_OPENED_4D = true;
            Intent intent = new Intent(CoreApplication.get(), ScreenJobPaymentTM.class);
            AppGlobal.getInstance().getContext("AppController.show...View").startActivity(intent);
        } else {
            Intent intent = new Intent(CoreApplication.get(), ScreenJobPayment.class);
            AppGlobal.getInstance().getContext("AppController.show...View").startActivity(intent);
        }
    }

    @Override
    public void showJobSelectPS(GlobalController gc) {
        if (AppGlobal.getInstance().GC.TM()) {
            FragmentJobPSList fpsl = new FragmentJobPSList();
            AppGlobal.getInstance().showDetailFragment( fpsl );
        } else {
            Intent intent = new Intent(CoreApplication.get(), ScreenJobPSList.class);
            AppGlobal.getInstance().getContext("AppController.show...View").startActivity(intent);
        }
    }

    @Override
    public void showJobInsertPS(GlobalController gc) {
        if (AppGlobal.getInstance().GC.TM()) {
            FragmentJobPS fps = new FragmentJobPS();
            AppGlobal.getInstance().showDetailFragment(fps);
        } else {
            Intent intent = new Intent(CoreApplication.get(), ScreenJobPS.class);
            AppGlobal.getInstance().getContext("AppController.show...View").startActivity(intent);
        }
    }

    @Override
    public void showJobSelectCustomer(GlobalController gc) {
        Intent intent = new Intent(CoreApplication.get(), ScreenJobCustomerList.class);
        AppGlobal.getInstance().getContext("AppController.show...View").startActivity(intent);
    }

    @Override
    public void showTCView(GlobalController gc, int state) {
        // 700: time card list, 710: time card blocks, 720: time card block
        if (AppGlobal.getInstance().GC.TM()) {
            // With TM() true only STATE_TC and STATE_TC_BLOCK are handled. STATE_TC_BLOCKS or any
            // other value shows nothing and does not throw, unlike the branch below.
            switch (state) {
                case GlobalController.STATE_TC:
                    FragmentTC tcf = new FragmentTC();
                    // The time card list goes into the list pane, not the detail pane.
                    AppGlobal.getInstance().showListFragment(tcf);
                    break;
                case GlobalController.STATE_TC_BLOCK:
                    AppGlobal.getInstance().GC.TM_POPUP_OPENED_4L = true;
                    AppGlobal.getInstance().GC.TM_POPUP_OPENED_4D = true;
                    Intent intent = new Intent(CoreApplication.get(), ScreenTCBlockTM.class);
                    AppGlobal.getInstance().getContext("AppController.show...View").startActivity(intent);
                    break;
            }

        } else {
            Intent intent = new Intent();
            // Without TM(), each of the three time card states maps to its own activity, and any
            // other state throws a RuntimeException.
            if (state == GlobalController.STATE_TC) {
                intent.setClass(CoreApplication.get(), ScreenTC.class);
            } else if (state == GlobalController.STATE_TC_BLOCKS) {
                intent.setClass(CoreApplication.get(), ScreenTCBlocks.class);
            } else if (state == GlobalController.STATE_TC_BLOCK) {
                intent.setClass(CoreApplication.get(), ScreenTCBlock.class);
            } else {
                throw new RuntimeException("Going to unknown state " + state);
            }
            AppGlobal.getInstance().getContext("AppController.show...View").startActivity(intent);
        }
    }

    @Override
    public void showWonEstimateWorkOrderSchedule(GlobalController gc) {
        // Always shown as a detail fragment, with no TM() check.
        AppGlobal.getInstance().showDetailFragment( new JobScheduleEstimateWorkOrderFragment() );
    }

    @Override
    public void showCustomFormsList(GlobalController gc, int type) {

        // type 1: job forms, type 2: dashboard forms
        if (AppGlobal.getInstance().GC.TM()) {
            // Types other than 1 and 2 show nothing in this branch.
            if (type == 1) {
                FragmentCustomFormListJob fcflj = new FragmentCustomFormListJob();
                AppGlobal.getInstance().showDetailFragment(fcflj);
            }
            if (type == 2) {
                FragmentCustomFormListDashboard fcfld = new FragmentCustomFormListDashboard();
                AppGlobal.getInstance().showDetailFragment(fcfld);
            }
        } else {
            // The type is stored in the VS_CUSTOM_FORMS_DISPLAY_TYPE preference, not sent as an
            // Intent extra, before ScreenCustomFormList starts. Any type value starts the
            // activity.
            AppGlobal.getInstance().GC.putPrfInteger("VS_CUSTOM_FORMS_DISPLAY_TYPE", type);
            Intent intent = new Intent(CoreApplication.get(), ScreenCustomFormList.class);
            AppGlobal.getInstance().getContext("AppController.show...View").startActivity(intent);
        }
    }

    @Override
    public void showCustomForm(GlobalController gc, int type) {
        // The type is stored before branching, so it is saved on both paths.
        AppGlobal.getInstance().GC.putPrfInteger("VS_CUSTOM_FORMS_DISPLAY_TYPE", type);
        boolean isFormJsonFlow = false;
        try {
            // The form is found through the VS_CUSTOM_FORMS_HID preference. When its header
            // reports engine version 2, the JSON-based form screens are used. A missing form, any
            // other version, or an exception during the lookup keeps the older screens.
            long formHId = gc.getPrfLong("VS_CUSTOM_FORMS_HID", 0);
            FormsDataH fDataH = gc.findForm(formHId);
            if (fDataH != null && fDataH.getEngineVersion() == 2) {
                isFormJsonFlow = true;
            }
        } catch (Exception e) {}

        if (AppGlobal.getInstance().GC.TM()) {
            // Example: type 1 with an engine 2 form shows JobCustomFormFragment, while type 1 with
            // an engine 1 form shows FragmentCustomFormJob. Other types show nothing when TM() is
            // true.
            if (type == 1) {
                if (isFormJsonFlow) {
                    JobCustomFormFragment customForm = new JobCustomFormFragment();
                    AppGlobal.getInstance().showDetailFragment(customForm);
                } else {
                    FragmentCustomFormJob fcfj = new FragmentCustomFormJob();
                    AppGlobal.getInstance().showDetailFragment(fcfj);
                }
            }
            if (type == 2) {
                if (isFormJsonFlow) {
                    DashboardCustomFormFragment customForm = new DashboardCustomFormFragment();
                    AppGlobal.getInstance().showDetailFragment(customForm);
                } else {
                    FragmentCustomFormDashboard fcfd = new FragmentCustomFormDashboard();
                    AppGlobal.getInstance().showDetailFragment(fcfd);
                }
            }
        } else {
            Intent intent;

            // Without TM() the type does not choose the class; only the form engine version does.
            if (isFormJsonFlow) {
                intent = new Intent(CoreApplication.get(), CustomFormActivity.class);
            } else {
                intent = new Intent(CoreApplication.get(), ScreenCustomForm.class);
            }

            AppGlobal.getInstance().getContext("AppController.show...View").startActivity(intent);
        }
    }

    @Override
    public void showCustomFormChild(GlobalController gc) {
        // VS_CUSTOM_FORM_CHILD_SHOWN is set to true before either path. The child flag is also
        // passed as a fragment argument or an Intent extra, always with the value true.
        AppGlobal.getInstance().GC.putPrfBoolean("VS_CUSTOM_FORM_CHILD_SHOWN", true);
        if (AppGlobal.getInstance().GC.TM()) {
            FragmentCustomFormJob fcfjc = new FragmentCustomFormJob();
            Bundle args = new Bundle();
            args.putBoolean("com.bradetia.ServiceBridge.client.screens.FragmentCustomFormX.isChildArg", true);
            fcfjc.setArguments(args);
            AppGlobal.getInstance().showDetailFragment( fcfjc );
        } else {
            // The extra key is a literal string; the screen finds the child flag only under this
            // exact name.
            Intent intent = new Intent(CoreApplication.get(), ScreenCustomForm.class);
            intent.putExtra("com.bradetia.ServiceBridge.client.screens.ScreenCustomForm.EXTRA_IS_CHILD_FORM", true);
            AppGlobal.getInstance().getContext("AppController.show...View").startActivity(intent);
        }
    }

    @Override
    public void showCustomFormSummary(GlobalController gc) {
        if (AppGlobal.getInstance().GC.TM()) {
            FragmentCustomFormSummary fcfs = new FragmentCustomFormSummary();
            AppGlobal.getInstance().showDetailFragment( fcfs );
        } else {
            Intent intent = new Intent(CoreApplication.get(), ScreenCustomFormSummary.class);
            AppGlobal.getInstance().getContext("AppController.show...View").startActivity(intent);
        }
    }

    @Override
    public void showEquipmentList(GlobalController gc) {
        // The equipment list exists only as a fragment; calling this when TM() is false throws
        // instead of starting a screen.
        if (!AppGlobal.getInstance().GC.TM()) {
            throw new RuntimeException("AppController::showEquipmentList() non tablet");
        } else {
            FragmentEquipmentItemsList feil = new FragmentEquipmentItemsList();
            AppGlobal.getInstance().showDetailFragment( feil );
        }
    }

    @Override
    public void showEquipmentItem(GlobalController gc) {
        if (AppGlobal.getInstance().GC.TM()) {
            JobEquipmentItemTabFragment feif = new JobEquipmentItemTabFragment();
            AppGlobal.getInstance().showDetailFragment( feif );
        } else {
            Intent intent = new Intent(CoreApplication.get(), ScreenEquipmentItem.class);
            AppGlobal.getInstance().getContext("AppController.show...View").startActivity(intent);
        }
    }

    @Override
    public void showEquipmentSearch(GlobalController gc) {
        if (AppGlobal.getInstance().GC.TM()) {
            JobEquipmentSearchFragment fseif = new JobEquipmentSearchFragment();
            // The fragment's GC field is assigned before it is shown; nothing else in this call
            // sets it.
            fseif.GC = AppGlobal.getInstance().GC;
            AppGlobal.getInstance().showDetailFragment( fseif );
        } else {
            Intent intent = new Intent(CoreApplication.get(), ScreenEquipmentItemSearch.class);
            AppGlobal.getInstance().getContext("AppController.show...View").startActivity(intent);
        }
    }

    @Override
    public void showSupervisorSettings(GlobalController gc) {
        // Supervisor and sales rep settings go into the list pane, not the detail pane, when TM()
        // is true.
        if (AppGlobal.getInstance().GC.TM()) {
            FragmentSupervisorSettings ssf = new FragmentSupervisorSettings();
            AppGlobal.getInstance().showListFragment( ssf );
        } else {
            Intent intent = new Intent(CoreApplication.get(), ScreenSupervisorSettings.class);
            AppGlobal.getInstance().getContext("AppController.show...View").startActivity(intent);
        }
    }

    @Override
    public void showSalesRepSettings(GlobalController gc) {
        if (AppGlobal.getInstance().GC.TM()) {
            FragmentSalesRepSettings srsf = new FragmentSalesRepSettings();
            AppGlobal.getInstance().showListFragment( srsf );
        } else {
            Intent intent = new Intent(CoreApplication.get(), ScreenSalesRepSettings.class);
            AppGlobal.getInstance().getContext("AppController.show...View").startActivity(intent);
        }
    }

    @Override
    public void showJobFrequency(GlobalController gc) {
        Intent intent = new Intent(CoreApplication.get(), ScreenJobFrequency.class);
        AppGlobal.getInstance().getContext("AppController.show...View").startActivity(intent);
    }

    /**
     * Builds an ACTION_VIEW geo URI. When latJobE is non-null, the job coordinates replace Lat and
     * Lng; a null Lat then falls back to 0,0. Example: Lat 40.1, Lng -3.2, no job coordinates and
     * the name Depot give geo:40.1,-3.2?q=40.1,-3.2(Depot), with the name URL-encoded.
     */
    public static Intent getMapIntent(String filterName, String Lat, String Lng, String latJobE, String lngJobE) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);

        if (latJobE != null) {
            Lat = latJobE;
            Lng = lngJobE;
        }

        // Only Lat is tested here; Lng is set to 0 along with it.
        if (Lat == null) {
            Lat = "0";
            Lng = "0";
        }
        String geo = "geo:" + Lat + "," + Lng;

        // The query uses the geo form lat,lng(label), which Android map apps accept for a labelled
        // point.
        Uri uri = Uri.parse(geo + "?q=" + Lat + "," + Lng + "(" + URLUTF8Encoder.encode(filterName) + ")");
        intent.setData(uri);
        return intent;
    }

    @Override
    public void showMap(String filterName, String Lat, String Lng, String latJobE, String lngJobE) {
        // Any failure, including having no map app to handle the Intent, is only logged.
        try {
            Intent intent = getMapIntent(filterName, Lat, Lng, latJobE, lngJobE);
            AppGlobal.getInstance().getContext("AppController.showMap").startActivity(intent);
        } catch (Exception ex) {
            SysLog.print("Unable to open map: " + CFUtils.printStackTrace(ex));
        }
    }

    @Override
    public void openKnownFile(String fp, int fType) {
        // An empty or blank path shows a toast: the offline message when GC.isOnline() is false,
        // otherwise the no-file message.
        if (StringUtilis.strIsEmptyOrWhiteSpace(fp)) {
            if (!AppGlobal.getInstance().GC.isOnline()) {
                Toast.makeText(AppGlobal.getInstance().getContext("AppController.openKnownFile00"), "Unable to download file. Working offline.", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(AppGlobal.getInstance().getContext("AppController.openKnownFile0"), "No file to open...", Toast.LENGTH_SHORT).show();
            }
            return;
        }
        SysLog.print("openKnownFile: " + fp);
        File f = new File(fp);
        // A path to a file that does not exist returns silently, with no toast.
        if (f.exists()) {
            // The file is exposed through a shared content Uri from AppGlobal, and
            // FLAG_GRANT_READ_URI_PERMISSION lets the receiving viewer read it.
            Uri target = AppGlobal.getInstance().getSharedFileUri(f);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(target);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            try {
                AppGlobal.getInstance().getContext("AppController.openKnownFile").startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(AppGlobal.getInstance().getContext("AppController.openKnownFile2"), "No Application Available to View PDF", Toast.LENGTH_SHORT).show();
            } catch (Exception ex) {
                SysLog.print(">> openKnownFile error: " + ex.getMessage());
                Toast.makeText(AppGlobal.getInstance().getContext("AppController.openKnownFile3"), "Unable to open PDF", Toast.LENGTH_SHORT).show();
            }

        }
    }

    @Override
    public void deleteOldSBFiles() {
        try {
            SysLog.print(":-: Started deleteOldSBFiles");
            // Any Exception from the cleanup is logged and swallowed, so callers continue
            // normally.
            AppGlobal.getInstance().deleteOldSBFiles();
            SysLog.print(":-: Finished deleteOldSBFiles");
        } catch (Exception e) {
            SysLog.print(":-: deleteOldSBFiles error:" + e.getMessage());
        }
    }

    @Override
    public boolean deleteJobFile(String fp) {
        // Returns exactly the result that AppGlobal.deleteFile reports.
        boolean isD = AppGlobal.getInstance().deleteFile(fp);
        if (isD) return true;
        return false;
    }

    // *****************************************************************************************
    // ******************************************  Preferences *********************************
    // *****************************************************************************************
    // Editor
    private SharedPreferences.Editor getPrefEditor() {
        // Returns the cached editor whenever one exists, so every put goes into the same Editor
        // and staged values build up there.
        if (null != theEditor) return theEditor;

        // Without a Context no editor can be created; callers then return without writing.
        if (AppGlobal.getInstance().getContext("AppController.getPrefEditor") == null) {
            return null;
        }
        SharedPreferences settings;
        try {
            // theEditor is assigned only on success, so a failed attempt is retried on the next
            // call.
            settings = AppGlobal.getInstance().getContext("AppController.getPrefEditor2").getSharedPreferences(MYPREFS, Context.MODE_PRIVATE);
            theEditor = settings.edit();
            return theEditor;
        } catch (Exception e) {
            SysLog.print("getPrefEditor: " + e.getMessage());
            return null;
        }
    }

    private SharedPreferences getSharedPref() {
        // Reads open the preferences fresh each time. A null Context or an exception makes getters
        // return their default and PreferencesHasValue return false.
        if (AppGlobal.getInstance().getContext("AppController.getSharedPref")  == null) {
            return null;
        }
        try {
            return AppGlobal.getInstance().getContext("AppController.getSharedPref2").getSharedPreferences(MYPREFS, Context.MODE_PRIVATE);
        } catch (Exception e) {
            SysLog.print("ggggggg-->>> getSharedPref: " + e.getMessage());
            return null;
        }
    }

    @Override
    public void DoNotCommitPreferences() {
        // Later puts stay in the cached editor until CommitPreferencesNow runs. The getters read
        // from SharedPreferences, so staged values are not visible to them until then.
        commitPreferences = false;
    }

    @Override
    public void CommitPreferencesNow() {
        // Turns immediate commits back on and writes everything staged in the shared editor with
        // one commit.
        commitPreferences = true;
        SharedPreferences.Editor pe = getPrefEditor();
        if (pe == null) return;
        pe.commit();
    }

    @Override
    public void PreferencesPutString(String id, String value) {
        SharedPreferences.Editor pe = getPrefEditor();
        if (pe == null) return;
        pe.putString(id,value);
        // commit writes synchronously on the calling thread. With commitPreferences false the
        // value stays staged.
        if (commitPreferences) pe.commit();
    }

    @Override
    public void PreferencesPutBoolean(String id, boolean value) {
        SharedPreferences.Editor pe = getPrefEditor();
        if (pe == null) return;
        pe.putBoolean(id,value);
        if (commitPreferences) pe.commit();
    }

    @Override
    public void PreferencesPutLong(String id, long value) {
        SharedPreferences.Editor pe = getPrefEditor();
        if (pe == null) return;
        pe.putLong(id, value);
        if (commitPreferences) pe.commit();
    }

    @Override
    public boolean PreferencesHasValue(String key) {
        SharedPreferences sp = getSharedPref();
        if (sp == null) return false;
        // True for a stored key of any type, including one stored under another type than the
        // caller expects.
        return sp.contains(key);
    }

    @Override
    public void PreferencesPutInteger(String id, int value) {
        SharedPreferences.Editor pe = getPrefEditor();
        if (pe == null) return;
        pe.putInt(id, value);
        if (commitPreferences) pe.commit();
    }

    @Override
    public void PreferencesPutDate(String id, Calendar value) {
        SharedPreferences.Editor pe = getPrefEditor();
        if (pe == null) return;
        // Dates are stored as ISO 8601 strings, which PreferencesGetDate parses back.
        String dts = DateUtils.formatISO8601Date(value);
        pe.putString(id,dts);
        if (commitPreferences) pe.commit();
    }

    @Override
    public String PreferencesGetString(String id, String defValue) {
        SharedPreferences sp = getSharedPref();
        if (sp == null) return defValue;
        return sp.getString(id, defValue);
    }

    @Override
    public boolean PreferencesGetBoolean(String id, boolean defValue) {
        SharedPreferences sp = getSharedPref();
        if (sp == null) return defValue;
        return sp.getBoolean(id, defValue);
    }

    @Override
    public long PreferencesGetLong(String id, long defValue) {
        SharedPreferences sp = getSharedPref();
        if (sp == null) return defValue;
        // getLong throws ClassCastException when the key holds an int. Example: a value stored as
        // 7 by PreferencesPutInteger fails getLong, and the retry with getInt returns 7. Any other
        // failure in the retry returns defValue.
        try {
            return sp.getLong(id, defValue);
        } catch (ClassCastException e) {
            // the value may be stored as an int
            try {
                return sp.getInt(id, (int)defValue);
            } catch (Exception ex) {
                return defValue;
            }
        }
    }

    @Override
    public int PreferencesGetInteger(String id, int defValue) {
        SharedPreferences sp = getSharedPref();
        if (sp == null) return defValue;
        // Unlike PreferencesGetLong there is no type fallback, so a key stored as a long or any
        // other type makes getInt throw ClassCastException.
        return sp.getInt(id, defValue);
    }

    @Override
    public Calendar PreferencesGetDate(String id, Calendar defValue) {
        SharedPreferences sp = getSharedPref();
        if (sp == null) return defValue;
        String defdts = "";
        // A missing key falls back to defValue formatted as a string. Whenever parsing yields
        // null, defValue itself is returned.
        if (defValue != null) defdts =  DateUtils.formatISO8601Date(defValue);
        String dts = sp.getString(id, defdts);
        Calendar cal = DateUtils.parseISO8601Date(dts);
        return cal != null ? cal : defValue;
    }

    // *****************************************************************************************
    // ******************************************  Alarm Manager  ******************************
    // *****************************************************************************************

    @Override
    public void startBgService() {
        // Both schedulers check for an existing PendingIntent first, so repeated calls leave
        // alarms that are already running untouched.
        scheduleDashboardRefreshService();
        scheduleOperationQueueService();
    }

    @Override
    public void wakeUpBgService(String from) {
        // Delegates straight to the BGUpdater singleton, passing AppGlobal's GC.
        BGUpdater bgUpdater = BGUpdater.getInstance();
        bgUpdater.sendPendingRequests(AppGlobal.getInstance().GC);
    }

    public static void scheduleDashboardRefreshAlarmManager(Context context, GlobalController gc) {
        Intent intent   = new Intent(context, DashboardRefreshService.class);
        // FLAG_NO_CREATE returns null when no matching PendingIntent exists. Here that null means
        // the alarm has not been scheduled yet.
        PendingIntent p = PendingIntent.getService(context, dashboardRefreshRequestCode, intent, PendingIntent.FLAG_NO_CREATE);

        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if(p==null){
            // Repeats every 1000*60*15 = 900000 ms, or 15 minutes. FLAG_UPDATE_CURRENT creates the
            // service PendingIntent under this request code. The start time 0 is in the past, so
            // the first alarm is due at once.
            alarm.setRepeating(1, 0,  1000*60*15 , PendingIntent.getService(context, dashboardRefreshRequestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT));
            SysLog.print("T:Dash: scheduleDashboardRefreshAlarmManager: Cron is NOT running. Scheduling cron.");
        } else {
            SysLog.print("T:Dash: scheduleDashboardRefreshAlarmManager: Cron is running.");
        }
    }

    /**
     * Wraps the static scheduler with AppGlobal's Context; a null Context is only logged and
     * nothing is scheduled.
     */
    public void scheduleDashboardRefreshService() {
        Context context = AppGlobal.getInstance().getContext("AppController.scheduleDashboardRefreshService");
        if(context != null) {
            scheduleDashboardRefreshAlarmManager(context, AppGlobal.getInstance().GC);
        } else {
            SysLog.print("T:Dash: could not init service from AppController, context is null");
        }
    }

    public static void scheduleOperationQueueAlarmManager(Context context, GlobalController gc) {
        Intent intent   = new Intent(context, OperationQueueService.class);
        PendingIntent p = PendingIntent.getService(context, operationQueueRequestCode, intent, PendingIntent.FLAG_NO_CREATE);

        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if(p==null){
            // Repeats every 1000*60*4 = 240000 ms, or 4 minutes, under its own request code, with
            // the same immediate first run.
            alarm.setRepeating(1, 0,  1000*60*4 , PendingIntent.getService(context, operationQueueRequestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT));
            SysLog.print("T:Ops: scheduleOperationQueueAlarmManager: Cron is NOT running. Scheduling cron.");
        } else {
            SysLog.print("T:Ops: scheduleOperationQueueAlarmManager: Cron is running.");
        }
    }

    /**
     * Same null-Context guard as scheduleDashboardRefreshService, for the operation queue alarm.
     */
    public void scheduleOperationQueueService() {
        Context context = AppGlobal.getInstance().getContext("AppController.scheduleDashboardRefreshService");
        if(context != null) {
            scheduleOperationQueueAlarmManager(context, AppGlobal.getInstance().GC);
        } else {
            SysLog.print("T:Ops: could not init service from AppController, context is null");
        }
    }

    // *****************************************************************************************
    // ******************************************  Sorting  ************************************
    // *****************************************************************************************

    @Override
    public void SortJobsByDate(Vector jobs, boolean invertDate) {
        // Returns early when OtherUtils.vempty is true. Collections.sort is stable and sorts the
        // Vector in place, so jobs that compare equal keep their earlier order. Every element must
        // be a Job.
        if(OtherUtils.vempty(jobs)) return;
        Collections.sort(jobs, new JobDateComparator(invertDate));
    }

    /**
     * Orders two jobs by calendar day only, ignoring the time of day. Example: a job on day 5 and
     * one on day 7 of the same month give -1, or 1 when invertDate is set.
     */
    static public int compareJobDate(Job job1, Job job2, boolean invertDate) {
        // Date
        Calendar jobDate1 = job1.getStartDateTime();
        Calendar jobDate2 = job2.getStartDateTime();

        // A job with no start date but a positive display order is treated as scheduled today, so
        // it sorts among today's jobs. A job with no date and a display order of 0 or below stays
        // null.
        if (jobDate1 == null && job1.getDisplayOrder() > 0) {
            jobDate1 = Calendar.getInstance();
            jobDate1.set(Calendar.HOUR, 0);
            jobDate1.set(Calendar.MINUTE, 0);
            jobDate1.set(Calendar.SECOND, 0);
            jobDate1.set(Calendar.MILLISECOND, 0);
            // The result is discarded; the get call makes the Calendar recompute its fields after
            // the set calls.
            jobDate1.get(Calendar.YEAR);
        }

        if (jobDate2 == null && job2.getDisplayOrder() > 0) {
            jobDate2 = Calendar.getInstance();
            jobDate2.set(Calendar.HOUR, 0);
            jobDate2.set(Calendar.MINUTE, 0);
            jobDate2.set(Calendar.SECOND, 0);
            jobDate2.set(Calendar.MILLISECOND, 0);
            jobDate2.get(Calendar.YEAR);
        }

        // Null dates sort first. These returns come before the inversion, so invertDate does not
        // move undated jobs to the end.
        if ( jobDate1 == null && jobDate2 == null ) return 0;
        if ( jobDate1 == null && jobDate2 != null ) return -1;
        if ( jobDate1 != null && jobDate2 == null ) return 1;
        // Year, then month, then day of month decide; diff stays 0 when all three match.
        int diff = 0;
        if ( jobDate1.get(Calendar.YEAR) > jobDate2.get(Calendar.YEAR) ) diff = 1;
        if ( jobDate1.get(Calendar.YEAR) < jobDate2.get(Calendar.YEAR) ) diff = -1;
        if ( jobDate1.get(Calendar.YEAR) == jobDate2.get(Calendar.YEAR) ) {
            if ( jobDate1.get(Calendar.MONTH) > jobDate2.get(Calendar.MONTH) ) diff = 1;
            if ( jobDate1.get(Calendar.MONTH) < jobDate2.get(Calendar.MONTH) ) diff = -1;
            if ( jobDate1.get(Calendar.MONTH) == jobDate2.get(Calendar.MONTH) ) {
                if ( jobDate1.get(Calendar.DATE) > jobDate2.get(Calendar.DATE) ) diff = 1;
                if ( jobDate1.get(Calendar.DATE) < jobDate2.get(Calendar.DATE) ) diff = -1;
                if ( jobDate1.get(Calendar.DATE) == jobDate2.get(Calendar.DATE) ) diff = 0;
            }
        }
        if ( invertDate ) return -diff;
        else              return diff;
    }

    static public int compareDisplayOrder(Job job1, Job job2) {
        if ( job1.getDisplayOrder() < job2.getDisplayOrder() ) return -1;
        if ( job1.getDisplayOrder() > job2.getDisplayOrder() ) return 1;
        return 0;
    }

    static public int jobIdCompare(Job job1, Job job2) {
        if (job1.getJobID() < job2.getJobID()) return -1;
        if (job1.getJobID() > job2.getJobID()) return 1;
        return 0;
    }

    /**
     * Compares start times in seconds, with a null time ordered before any set time.
     */
    static public int jobTimeCompare(Job job1, Job job2) {
        Integer time1 = job1.getStartTimeSeconds();
        Integer time2 = job2.getStartTimeSeconds();
        if ( time1 == null && time2 == null) return 0;
        if ( time1 == null && time2 != null) return -1;
        if ( time1 != null && time2 == null) return 1;
        return time1.compareTo(time2);
    }

    @Override
    public void SortJobsByDateDesc(Vector jobs) {
        if(OtherUtils.vempty(jobs)) return;
        // Stable in-place sort with JobDateDescComparator, whose rules are documented on that
        // class.
        Collections.sort(jobs, new JobDateDescComparator());
    }

    @Override
    public void SortJobsSuperVisor(Vector jobs, long flags) {
        // This function sorts jobs by team and then job start date,
        // or by start date and then team depending on the value of flags
        if(OtherUtils.vempty(jobs)) return;
        // Any flags value other than 1 or 2 leaves the vector unsorted.
        if ( flags == 1L )
            Collections.sort(jobs, new JobsTeamDateComparator());
        if ( flags == 2L )
            Collections.sort(jobs, new JobsDateTeamComparator());
    }

    @Override
    public void SortTenders(Vector tenders, StateFragment.Backend backend) {
        if (OtherUtils.vempty(tenders)) return;
        // SB360 tenders use day-level ordering with ID tie-breaks; every other backend sorts by
        // full date, newest first.
        if (backend == StateFragment.Backend.SB360) {
            Collections.sort(tenders, new SB360TenderComparator());
        } else {
            Collections.sort(tenders, new CEODateComparator());
        }
    }

    @Override
    public void SortTimeCardsByDate(Vector tc) {
        if(OtherUtils.vempty(tc)) return;
        // Elements must be TimeCardBlock; the comparator casts without checking.
        Collections.sort(tc, new TimeCardsDateComparator());
    }

    @Override
    public void SortTimeCardDaysByDate(Vector tc) {
        if(OtherUtils.vempty(tc)) return;
        Collections.sort(tc, new TimeCardDaysDateComparator());
    }

    @Override
    public void SortEquipmentItems(Vector eq) {
        if(OtherUtils.vempty(eq)) return;
        Collections.sort(eq, new EquimentComparator());
    }

    @Override
    public void SortCustomFormsByDate(Vector jobs) {
        if(OtherUtils.vempty(jobs)) return;
        Collections.sort(jobs, new CustomFormsComparator());
    }

    @Override
    public void SortCustomFormsJsonByName(Vector forms) {
        if(OtherUtils.vempty(forms)) return;
        Collections.sort(forms, new CustomFormsJsonNameComparator());
    }

    @Override
    public void SortZoneList(Vector zones) {
        if(OtherUtils.vempty(zones)) return;
        Collections.sort(zones, new ZoneListComparator());
    }

    @Override
    public void SortGenDocsByDate(Vector dl) {
        if(OtherUtils.vempty(dl)) return;
        Collections.sort(dl, new GenDocDateComparator());
    }

    @Override
    public void SortCustomFields( Vector cfl ) {
        if(OtherUtils.vempty(cfl)) return;
        // Elements must be CustomField; both headers are compared as strings.
        Collections.sort(cfl, new CustomFieldsComparator());
    }

    @Override
    public void deleteLog(String fp) {
        boolean isD = AppGlobal.getInstance().deleteFile(fp);
        // The outcome goes to standard output, not to SysLog.
        System.out.println(":LOG: Log file " + fp + " was " + (isD ? "Deleted" : "NOT deleted"));
    }

    @Override
    public void appendLog(String s) {
        // Holding logLock across the write and the rotation stops another thread from appending to
        // a file that is being compressed and deleted.
        synchronized (logLock) {
            if (TestMode) return;
            // The log sits at the path getPictureFile gives for SBlog_current.log; with no such
            // path, nothing is written.
            File f = AppGlobal.getInstance().getPictureFile("SBlog_current.log");
            if (f==null) return;

            if (!f.exists()) try {f.createNewFile();} catch (Exception e) {}
            BufferedWriter out = null;
            try {
                // FileWriter opens in append mode and adds s plus a newline. The close in finally
                // runs again after a successful close, and closing an already closed stream has no
                // effect.
                out = new BufferedWriter(new FileWriter(f, true));
                out.append(s);
                out.newLine();
                out.close();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (out != null) try { out.close(); } catch (IOException ignored) {}
            }

            try {
                if (reportCnt == 0) {
                    // 98304 bytes is 96 KiB. Example: on the 26th call, if the file has grown past
                    // 96 KiB it is archived; a smaller file waits for the check 25 calls later.
                    if (f.length() > 98304L) {
                        String archLogName = "SBlog_" + DateUtils.Cal2Str2(Calendar.getInstance()) + ".log";
                        File fArch = AppGlobal.getInstance().getPictureFile(archLogName);

                        // The whole log is read into memory only to detect the error and crash
                        // tags, which are sent with the upload.
                        String fs = readFileAsString(f);
                        boolean bError = fs.contains(SysLog.ERROR_TAG);
                        boolean bCrash = fs.contains(SysLog.CRASH_TAG);

                        // compress
                        BufferedSource source = Okio.buffer(Okio.source(f));
                        // Streams the current log through a GzipSink into the archive. Both ends
                        // are closed in finally blocks. A failure skips deletion and upload
                        // through the outer catch.
                        try {
                            BufferedSink sink = Okio.buffer(new GzipSink(Okio.sink(fArch)));
                            try {
                                //noinspection ResultOfMethodCallIgnored
                                sink.writeAll(source);
                            } finally {
                                sink.close();
                            }
                        } finally {
                            source.close();
                        }

                        // The current log is deleted after archiving, so the next append starts a
                        // new file.
                        try { f.delete(); } catch (Exception e) {}
                        // upload log
                        int sqNum = PreferencesGetInteger(LOG_SQEUENCE_NUMBER, 0);
                        // The sequence number starts at 0 and is incremented after each upload
                        // call, so archives are numbered 0, 1, 2 and so on.
                        AppGlobal.getInstance().GC.getDBHelper().uploadLog(archLogName, bError, bCrash, sqNum);
                        PreferencesPutInteger(LOG_SQEUENCE_NUMBER, sqNum + 1);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // reportCnt advances on every call, including calls whose write failed, and wraps at
            // 25.
            reportCnt+= 1;
            if (reportCnt >= 25) reportCnt = 0;
        }
    }

    /**
     * Reads the whole file into a buffer sized by its length and decodes it with the platform
     * default charset. Any exception is logged and yields an empty string, so the declared
     * IOException does not reach callers.
     */
    public static String readFileAsString(File fl) throws java.io.IOException {
        try {
            byte[] buffer = new byte[(int) fl.length()];
            BufferedInputStream f = null;
            String s = "";
            try {
                f = new BufferedInputStream(new FileInputStream(fl));
                //noinspection ResultOfMethodCallIgnored
                f.read(buffer);
                s = new String(buffer);
            } finally {
                if (f != null) try {
                    f.close();
                } catch (IOException ignored) {
                }
            }
            return s;
        } catch (Exception e) {
            SysLog.print("readFileAsString: " + e.getMessage(), false, true);
            return "";
        }
    }

    @Override
    public void recreatenotifications() {
        // Calls the receiver's onReceive directly with a null Intent, using TheApp's Context
        // rather than AppGlobal's.
        new JobNotificationCreator().onReceive( TheApp.getInstance().getContext(), null);
    }

    @Override
    public String getAppVersion() {
        return "1.0.8";
    }

    /**
     * Orders jobs by day through compareJobDate, optionally inverted. Ties go to display order
     * when allowAnyTimeJobs() is true, then to start time, then to job ID, so only jobs with equal
     * IDs compare equal.
     */
    class JobDateComparator implements Comparator {
        private boolean _invertDate = false;
        /**
         * The no-argument constructor keeps ascending order; JobsTeamDateComparator uses it.
         */
        public JobDateComparator() {};
        public JobDateComparator(boolean invertDate) {
            _invertDate = invertDate ;
        }
        @Override
        public int compare(Object p1, Object p2){
            Job job1 = (Job)p1;
            Job job2 = (Job)p2;
            int res = compareJobDate(job1, job2, _invertDate);
            if ( res == 0 ) {
                if ( AppGlobal.getInstance().GC.allowAnyTimeJobs()) res = compareDisplayOrder(job1, job2);
                if ( res == 0 ){
                    res = jobTimeCompare(job1, job2);
                    if ( res == 0 ) res = jobIdCompare(job1, job2);
                }
            }
            return res;
        }
    }

    /**
     * Newest start first, comparing full timestamps. A job without a start date (any time) is
     * placed by compareJobDate, and first within its day.
     */
    class JobDateDescComparator implements Comparator {
        @Override
        public int compare(Object p1, Object p2){
            Job job1 = (Job)p1;
            Job job2 = (Job)p2;
            Calendar jobDate1=job1.getStartDateTime();
            Calendar jobDate2=job2.getStartDateTime();
            // Day-level order comes from compareJobDate inverted: newest days first, with undated
            // jobs still first. Within one day, the raw start timestamps decide.
            int res = compareJobDate(job1, job2, true);
            if ( res != 0 ) return res;
            // Two null start dates tie; otherwise the job with the null date goes first.
            if ( jobDate1 == null || jobDate2 == null ) return jobDate1 == jobDate2 ? 0 : jobDate1 == null ? -1 : 1;
            // The swapped arguments make the later timestamp sort first.
            return jobDate2.compareTo(jobDate1);
        }
    }

    class JobsTeamDateComparator implements Comparator {
        @Override
        public int compare(Object p1, Object p2){
            Job job1 = (Job)p1;
            Job job2 = (Job)p2;
            // Team name decides first and must be non-null; then the ascending JobDateComparator
            // applies with all its tie-breaks.
            int res = job1.getTeamName().compareTo(job2.getTeamName());
            if ( res != 0) return res;
            JobDateComparator com = new JobDateComparator();
            return com.compare(p1, p2);
        }
    }

    class JobsDateTeamComparator implements Comparator {
        @Override
        public int compare(Object p1, Object p2){
            Job job1 = (Job)p1;
            Job job2 = (Job)p2;
            int res;
            String team1 = job1.getTeamName();
            String team2 = job2.getTeamName();
            // Date
            Calendar jobDate1 = job1.getStartDateTime();
            Calendar jobDate2 = job2.getStartDateTime();
            // Two undated jobs are ordered by team, then by start time, with a null time first.
            if ( jobDate1 == null && jobDate2 == null ) {
                // Team
                if (!team1.equals(team2)) {
                    res = team1.compareTo(team2);
                } else {
                    // Time
                    Integer time1 = job1.getStartTimeSeconds();
                    Integer time2 = job2.getStartTimeSeconds();
                    if ( time1 == null && time2 == null) return 0;
                    if ( time1 == null && time2 != null) return -1;
                    if ( time1 != null && time2 == null) return 1;
                    return time1.compareTo(time2);
                }
            }
            else {
                // An undated job sorts before a dated one.
                if ( jobDate1 == null && jobDate2 != null ) return -1;
                if ( jobDate1 != null && jobDate2 == null ) return 1;

                int jd1Year = jobDate1.get(Calendar.YEAR);
                int jd1Month = jobDate1.get(Calendar.MONTH);
                int jd1Day = jobDate1.get(Calendar.DATE);
                int jd2Year = jobDate2.get(Calendar.YEAR);
                int jd2Month = jobDate2.get(Calendar.MONTH);
                int jd2Day = jobDate2.get(Calendar.DATE);
                // Full timestamps decide by default, but on the same calendar day with different
                // teams the team name overrides. Example: team East at 14:00 and team North at
                // 09:00 on one day; the timestamp would put North first, but East sorts first by
                // name.
                res = jobDate1.compareTo(jobDate2);
                if ( jd1Year == jd2Year && jd1Month == jd2Month && jd1Day == jd2Day ) {
                    if (!team1.equals(team2)) {
                        res = team1.compareTo(team2);
                    }
                }
            }
            return res;
        }
    }

    class CEODateComparator implements Comparator {
        @Override
        public int compare(Object p1, Object p2){
            Tender tender1 = (Tender)p1;
            Tender tender2 = (Tender)p2;
            Calendar cal1 = tender1.getDate();
            Calendar cal2 = tender2.getDate();
            // The swapped arguments sort the newest tender first; both dates must be non-null.
            return cal2.compareTo(cal1);
        }
    }

    class SB360TenderComparator implements Comparator {
        @Override
        public int compare(Object p1, Object p2){
            Tender tender1 = (Tender)p1;
            Tender tender2 = (Tender)p2;

            // The dates are copied, so truncating them to midnight leaves each tender's own
            // Calendar unchanged.
            Calendar cal1 = Calendar.getInstance();
            cal1.setTimeInMillis(tender1.getDate().getTimeInMillis());
            Calendar cal2 = Calendar.getInstance();
            cal2.setTimeInMillis(tender2.getDate().getTimeInMillis());

            cal1.set(Calendar.HOUR_OF_DAY, 0);
            cal1.set(Calendar.MINUTE, 0);
            cal1.set(Calendar.SECOND, 0);
            cal1.set(Calendar.MILLISECOND, 0);

            cal2.set(Calendar.HOUR_OF_DAY, 0);
            cal2.set(Calendar.MINUTE, 0);
            cal2.set(Calendar.SECOND, 0);
            cal2.set(Calendar.MILLISECOND, 0);

            // The results are discarded; these get calls make each Calendar recompute after the
            // set calls.
            cal1.get(Calendar.DAY_OF_MONTH);
            cal2.get(Calendar.DAY_OF_MONTH);

            // Later day first; tenders on the same day fall through to the ID rules.
            int ret = cal2.compareTo(cal1);
            if(ret != 0) {
                return ret;
            }

            // On same-day ties, a positive RID comes before a negative one, and two positive RIDs
            // are compared with swapped arguments. When neither case applies, such as an RID of 0,
            // the TenderID decides: negative before positive, two negatives in the order
            // IntegerHelper.compare gives for them, and any other pair with swapped arguments.
            if (tender1.getRID() > 0 && tender2.getRID() < 0) {
                return -1;
            } else if (tender1.getRID() < 0 && tender2.getRID() > 0) {
                return +1;
            } else if (tender1.getRID() > 0 && tender2.getRID() > 0) {
                return IntegerHelper.compare(tender2.getRID(), tender1.getRID());
            } else if (tender1.getTenderID() < 0 && tender2.getTenderID() > 0) {
                return -1;
            } else if (tender1.getTenderID() > 0 && tender2.getTenderID() < 0) {
                return +1;
            } else if (tender1.getTenderID() < 0 && tender2.getTenderID() < 0) {
                return IntegerHelper.compare(tender1.getTenderID(), tender2.getTenderID());
            } else {
                return IntegerHelper.compare(tender2.getTenderID(), tender1.getTenderID());
            }
        }
    }

    class TimeCardsDateComparator implements Comparator {
        @Override
        public int compare(Object p1, Object p2){
            TimeCardBlock tc1 = (TimeCardBlock)p1;
            Calendar cal1      = tc1.getDateTimeIn();
            TimeCardBlock tc2 = (TimeCardBlock)p2;
            Calendar cal2      = tc2.getDateTimeIn();

            Calendar calEnd1  = tc1.getDateTimeOut();
            Calendar calEnd2  = tc2.getDateTimeOut();

            // Clock-in time decides first. On equal times, a block whose parent type
            // TCIsTopParentType accepts comes first, and then clock-out time decides. All four
            // times must be non-null.
            int ret = cal1.compareTo(cal2);
            if(ret != 0) return ret;

            boolean itp0 = GlobalController.PrefNames.TCIsTopParentType(tc1.getParentType());
            boolean itp1 = GlobalController.PrefNames.TCIsTopParentType(tc2.getParentType());
            int diff = 0;
            if (itp0 && !itp1) diff = -1;
            if (!itp0 && itp1) diff = 1;
            if(diff != 0) return diff;

            ret = calEnd1.compareTo(calEnd2);
            return ret;
        }
    }

    class TimeCardDaysDateComparator implements Comparator {
        @Override
        public int compare(Object p1, Object p2){
            TimeCardDay tc1 = (TimeCardDay)p1;
            Calendar cal1      = tc1.getTimeCardDate();
            TimeCardDay tc2 = (TimeCardDay)p2;
            Calendar cal2      = tc2.getTimeCardDate();
            // Ascending by time card date; both dates must be non-null.
            return cal1.compareTo(cal2);
        }
    }

    class EquimentComparator implements Comparator {
        @Override
        public int compare(Object p1, Object p2){
            EquipmentItem eq1 = (EquipmentItem)p1;
            EquipmentItem eq2 = (EquipmentItem)p2;
            String s1 = eq1.toCompareString();
            String s2 = eq2.toCompareString();
            // The order rests entirely on toCompareString, compared lexicographically.
            return s1.compareTo(s2);
        }
    }

    /**
     * The form date is used when both forms have one, and a form without a date comes before one
     * with a date. Two forms without a date are ordered by name, which must be non-null.
     */
    class CustomFormsComparator implements Comparator {
        @Override
        public int compare(Object p1, Object p2){
            FormsDataH cf1 = (FormsDataH)p1;
            if(cf1.getFdate1() != null) {
                FormsDataH cf2 = (FormsDataH)p2;
                if(cf2.getFdate1() != null) {
                    Calendar fDate1 = cf1.getFdate1();
                    Calendar fDate2 = cf2.getFdate1();
                    return fDate1.compareTo(fDate2);
                }
                return 1;
            }
            if(((FormsDataH)p2).getFdate1() != null) return -1;
            return cf1.getName().compareTo( ((FormsDataH)p2).getName() );
        }
    }

    class CustomFormsJsonNameComparator implements Comparator {
        @Override
        public int compare(Object p1, Object p2){
            FormJson f1 = (FormJson)p1;
            FormJson f2 = (FormJson)p2;
            // Plain case-sensitive String order on form name, so "Zeta" sorts before "alpha".
            return f1.getFormName().compareTo(f2.getFormName());
        }
    }

    class ZoneListComparator implements Comparator {
        @Override
        public int compare(Object o1, Object o2) {
            Zone z1 = (Zone) o1;
            boolean rec1 = z1.isRecommended;
            Zone z2 = (Zone) o2;
            boolean rec2 = z2.isRecommended;
            // Recommended zones come first, then zones sort by name in case-sensitive String
            // order.
            if (rec1 && !rec2) return -1;
            if (!rec1 && rec2) return 1;
            String zname1 = z1.getZoneName();
            String zname2 = z2.getZoneName();
            return zname1.compareTo(zname2);
        }
    }

    class GenDocDateComparator implements Comparator {
        @Override
        public int compare(Object p1, Object p2){
            GenDoc dl1 = (GenDoc)p1;
            Calendar cal1 = dl1.getDate();
            GenDoc dl2 = (GenDoc)p2;
            Calendar cal2 = dl2.getDate();
            // Newest document first; both dates must be non-null.
            return cal2.compareTo(cal1);
        }
    }

    class CustomFieldsComparator implements Comparator {
        @Override
        public int compare(Object p1, Object p2){
            CustomField cf1 = (CustomField)p1;
            String L1H1= cf1.getHeader1();
            CustomField cf2 = (CustomField)p2;
            String L1H2= cf2.getHeader1();
            String L2H1= cf1.getHeader2();
            String L2H2= cf2.getHeader2();
            // The first header decides and the second only breaks ties; all four header values
            // must be non-null.
            int cres = L1H1.compareTo(L1H2);
            if (cres != 0) return cres;
            return L2H1.compareTo(L2H2);
        }
    }

}
