/*
 * Declares the platform services that the shared controller code calls: log file writes, typed
 * key/value preferences, screen navigation, sorting of job-related vectors, and posting work to
 * separate threads. Most navigation methods receive the GlobalController so the platform screen
 * can read state from it. The posting methods split work into web service, database, main, login
 * and heavy kinds.
 */
package com.bradetia.IServiceBridge;

import com.bradetia.sb.ui.fragment.StateFragment;

import java.util.Calendar;
import java.util.Vector;

/**
 * Each platform supplies one implementation; SysLog reaches it through
 * GlobalController.GCPublic().getAppController() and skips file logging while that returns null.
 */
public interface IAppController {

    /**
     * Need to implements those functions on each platform
     */
    public void deleteLog(String aLogFileNTName);

    /**
     * SysLog passes each line already prefixed with a timestamp and getAppVersion(), and calls
     * this once more for each crash or error tag; SysLog swallows any exception thrown here.
     */
    public void appendLog(String aLogString);

    public boolean deleteJobFile(String aUUID);

    public void deleteOldSBFiles();

    /**
     * Lets callers tell a stored value apart from the default that the typed getters return for a
     * missing key.
     */
    public boolean PreferencesHasValue(String key);

    public void PreferencesPutString(String key, String value);

    public String PreferencesGetString(String key, String defaultValue);

    public void PreferencesPutBoolean(String key, boolean value);

    public boolean PreferencesGetBoolean(String key, boolean defaultValue);

    public void PreferencesPutInteger(String key, int value);

    public int PreferencesGetInteger(String key, int defaultValue);

    public void PreferencesPutLong(String key, long value);

    public long PreferencesGetLong(String key, long defaultValue);

    public void PreferencesPutDate(String key, Calendar cal);

    public Calendar PreferencesGetDate(String key, Calendar defaultValue);

    public void CommitPreferencesNow();

    public void DoNotCommitPreferences();

    /**
     * Navigation to screens
     */
    public void showLoginView(GlobalController globalController, boolean isAutoLogoff);

    public void showDashboardView(GlobalController globalController);

    public void showJobListView(GlobalController globalController, boolean isEstimates);

    public void showJobView(GlobalController globalController, int screenMode);

    public void showJobPayment(GlobalController globalController);

    public void showJobPaymentList(GlobalController globalController);

    public void showTCView(GlobalController globalController, int inLT);

    public void showEquipmentItem(GlobalController globalController);

    public void showEquipmentList(GlobalController globalController);

    public void showEquipmentSearch(GlobalController globalController);

    /**
     * The only navigation method that takes no GlobalController; it receives the address fields
     * directly.
     */
    public void showMap(String streetAddress, String city, String state, String zip, String country);

    public void showCustomFormsList(GlobalController globalController, int inLT);

    public void showCustomForm(GlobalController globalController, int i);

    public void showCustomFormChild(GlobalController globalController);

    public void showCustomFormSummary(GlobalController globalController);


    public void showDeviceNotActiveView(GlobalController globalController);

    public void showAppStopView(GlobalController globalController);

    public void showSalesRepSettings(GlobalController globalController);

    public void showSupervisorSettings(GlobalController globalController);

    public void showJobSelectCustomer(GlobalController globalController);

    public void showJobSelectPS(GlobalController globalController);

    public void showJobInsertPS(GlobalController globalController);

    public void showWonEstimateWorkOrderSchedule(GlobalController globalController);

    public void showAPIURLView(GlobalController globalController);

    public void showSettingsView(GlobalController globalController);

    public void showJobFrequency(GlobalController globalController);

    /**
     * Sorting helpers
     */
    public void SortGenDocsByDate(Vector docs);

    /**
     * Like every sort here it returns void, so any ordering is applied to the passed Vector
     * itself.
     */
    public void SortCustomFormsByDate(Vector forms);

    public void SortTimeCardDaysByDate(Vector tcds);

    public void SortTimeCardsByDate(Vector tcs);

    public void SortEquipmentItems(Vector ei);

    public void SortCustomFields(Vector fv);

    public void SortZoneList(Vector jzl);

    /**
     * isDesc chooses the direction; SortJobsByDateDesc takes no flag.
     */
    public void SortJobsByDate(Vector jobs, boolean isDesc);

    public void SortJobsByDateDesc(Vector jobs);

    public void SortJobsSuperVisor(Vector jobs, long espID);

    public void SortCustomFormsJsonByName(Vector forms);

    /**
     * SysLog writes this string into every file log line.
     */
    public String getAppVersion();

    public void openKnownFile(String name, int type);

    public void startBgService();

    public void wakeUpBgService(String fromWhere);

    /**
     * The five post methods take only a Runnable and return nothing, so callers get no completion
     * signal and must post any follow-up work themselves, for example to the main thread.
     */
    public void postWSRunnable(Runnable runnable);

    public void postDBRunnable(Runnable runnable);   // DB Thread

    public void postMainRunnable(Runnable runnable); // Main Thread

    public void postLoginRunnable(Runnable runnable);// Login Thread

    public void postHeavyRunnable(Runnable runnable);// Heavy Thread

    public void recreatenotifications();

    /**
     * Unlike the other sorts, it also takes a StateFragment.Backend from the UI layer.
     */
    public void SortTenders(Vector tenders, StateFragment.Backend backend);
}
