package com.bradetia.IServiceBridge;

import com.bradetia.IServiceBridge.data.entity.CeoCustomerNotes;
import com.bradetia.IServiceBridge.data.entity.CeoLocationNotes;
import com.bradetia.IServiceBridge.data.entity.CompanyBranch;
import com.bradetia.IServiceBridge.data.entity.CompanyProfile;
import com.bradetia.IServiceBridge.data.entity.IEntityNotes;
import com.bradetia.IServiceBridge.data.entity.Job;
import com.bradetia.IServiceBridge.utils.StringUtilis;
import com.bradetia.ServiceBridge.R;
import com.bradetia.ServiceBridge.client.AppGlobal;
import com.bradetia.ServiceBridge.equipment.entity.EquipmentItemCategory;
import com.bradetia.ServiceBridge.equipment.entity.EquipmentItemModel;
import com.bradetia.SysLog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Vector;

/**
 * Reads app preferences through appController and keeps some lookups cached in memory: company
 * profiles and branches, equipment models and categories, the API URL and the anytime-jobs flag.
 */
public class GlobalController {
    /**
     * Starts true so the first allowAnyTimeJobs call reads the preference. Set it to true again
     * after the preference changes.
     */
    public static boolean AllowAnytimeJobsChanged = true;
    private static boolean AllowAnytimeJobs = false;
    private static String sbAPIURL = null;
    private IAppController appController;
    private Vector _companyBranches = null;
    private Vector _companyProfiles = null;
    private List<EquipmentItemCategory> _equipmentItemCategoriesCash;
    private List<EquipmentItemModel> _equipmentItemModelsCash;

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
     * Stored as a string of epoch milliseconds. Missing or unparseable values give 0.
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
     * True once an hour (3,600,000 ms) has passed since the last check. A missing or unreadable
     * stamp reads as 0, so the first call is always true.
     */
    public boolean needCheckVersion() {
        long time = Calendar.getInstance().getTime().getTime();
        return getLastVTime() + 60 * 60 * 1000 < time;
    }

    public boolean checkVersion() {
        // Recorded before comparing, so needCheckVersion stays false for the next hour whatever
        // the outcome.
        setLastVTime(Calendar.getInstance().getTime().getTime());

        String storedVersion = getPrfString("NEWEST_VERSION", "");
        String localVersion = getAppController().getAppVersion();

        SysLog.print("CheckVersion: current=" + localVersion + " newest=" + storedVersion);

        // Empty or identical strings never count as newer.
        if (!StringUtilis.strIsEmpty(storedVersion) && !StringUtilis.strIsEmpty(localVersion) && !StringUtilis.strEqual(storedVersion, localVersion)) {
            Double tMajorMinor = Double.valueOf(0), tPatch = Double.valueOf(0), tBuild = Double.valueOf(0);
            Double localMajorMinor = Double.valueOf(0), localPatch = Double.valueOf(0), localBuild = Double.valueOf(0);

            try {
                String[] A = StringUtilis.split(storedVersion, ".");
                // Fewer than two dot-separated parts throws here and ends in the catch below.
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
                // Resetting to 0 makes needCheckVersion true again at once, so a bad version
                // string is retried on the next check.
                setLastVTime(0);
                return false;
            }
        }
        return false;
    }

    /**
     * True while the stored date plus minutes is not before now. Example: a stored 10:00 with 30
     * minutes stays true until 10:30. A missing preference defaults to ten years ago, so it reads
     * as too old for any shorter span.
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
     * Saves changed notes on the DB thread, then posts afterSave to the main thread. If _job is
     * null or nothing changed, afterSave never runs.
     */
    public void onSaveJobNotes(final Job _job, final Runnable afterSave) {
        if (_job == null)
            return;

        if (!_job.isPrivateNotesChanged() && !_job.isWorkOrderNotesChanged() && !_job.isInvoiceNotesChanged())
            return;

        // Cleared on the calling thread, so the job reads as unmodified before the queued save
        // runs.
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
     * Discards edits by restoring the _old values. afterSave runs synchronously on the calling
     * thread, even when nothing was modified.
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
     * Same flow as onSaveJobNotes for customer or location notes. When nothing changed, afterSave
     * is not run.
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
                if (_entityNotes.getType() == 1) {
                    // A type 1 object must be a CeoCustomerNotes and a type 2 object a
                    // CeoLocationNotes, or the cast fails on the DB thread.
                    getDBHelper().saveJobCustomerNotes((CeoCustomerNotes) _entityNotes);
                }
                if (_entityNotes.getType() == 2) {
                    getDBHelper().saveJobLocationNotes((CeoLocationNotes) _entityNotes);
                }

                // Types other than 1 and 2 skip the database write but still reach these setters
                // and afterSave.
                _entityNotes.setPrivateNotes(_entityNotes.getPrivateNotes(), true);
                _entityNotes.setMainNotes(_entityNotes.getMainNotes(), true);

                if (afterSave == null)
                    return;

                getAppController().postMainRunnable(afterSave);
            }
        });
    }

    /**
     * Restores the _old values. afterSave runs synchronously whether or not anything changed.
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
     * Start of the working window for date. Offsets and durations are seconds from midnight. When
     * work-day hours are off, the start is 00:00:00.000 of date's day. getWorkEndCalendar and
     * getIsWorkingNow repeat this computation and must stay in step with it.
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

            // Both bounds are pinned back to date's own day, which undoes any day rollover from
            // the second offsets. A window past midnight therefore ends up with its end before its
            // start on the same day.
            cls.set(Calendar.YEAR, year);
            cls.set(Calendar.MONTH, month);
            cls.set(Calendar.DAY_OF_MONTH, day);
            cle.set(Calendar.YEAR, year);
            cle.set(Calendar.MONTH, month);
            cle.set(Calendar.DAY_OF_MONTH, day);

            // Seconds since midnight for the pinned start, the pinned end and date. Example:
            // offset 79200 (22:00) with duration 28800 gives an end of 21600 (06:00), so ss > se
            // marks a window that crosses midnight.
            int ss = cls.get(Calendar.SECOND) + cls.get(Calendar.MINUTE) * 60 + cls.get(Calendar.HOUR_OF_DAY) * 60 * 60;
            int se = cle.get(Calendar.SECOND) + cle.get(Calendar.MINUTE) * 60 + cle.get(Calendar.HOUR_OF_DAY) * 60 * 60;
            int sn = second + minute * 60 + houre * 60 * 60;

            // work day crosses midnight
            if (ss > se) {
                // Before the end time, date belongs to the shift that began the previous evening,
                // so the start moves back a day. Example: 03:00 in a 22:00–06:00 window.
                if (sn < se) {
                    cls.add(Calendar.DATE, -1);
                } else {
                    // At or after the start time the shift runs into the next day, so the end
                    // moves forward. Between end and start neither bound moves, and the start
                    // stays after the end.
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
     * End of the same window as getWorkStartCalendar. It is 23:59:59.999 of date's day when
     * work-day hours are off.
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
     * True when date falls inside the working window. Always true when work-day hours are off.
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
                        // Between the end and the start of a window that crosses midnight, date is
                        // outside working hours.
                        result = false;
                    }
                }
            } else {
                // Without crossing, working means ss <= sn < se. The end second itself already
                // counts as off.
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
     * Loaded once and cached. A failed load leaves null, which is returned and retried on the next
     * call. clearCompanyProfiles forces a reload.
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

    /**
     * Same caching as getCompanyProfiles, reset by clearCompanyBranches.
     */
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

    /**
     * Defaults are 2 days back, and 7 days forward in getJobDaysForward.
     */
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
     * Swiper support needs payment type 4 or 5 and the preference together.
     */
    public boolean isCreditCardSwiperSupported() {
        return (getCCPaymentType() == 4 || getCCPaymentType() == 5) && getPrfBoolean("CreditCardSwiperSupportEnabled", false);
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
     * Cached in a static field shared by all instances. The WS_URL preference is tried first, then
     * the built-in resource string. Once set, only setSBAPIURL changes it.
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


    /**
     * Persists the value and updates the cache together, so getSBAPIURL returns the new URL
     * without a reread.
     */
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

    /**
     * Defaults to true, unlike most flags here.
     */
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

    /**
     * Defaults to true, unlike most flags here.
     */
    public boolean allowTimeLoggingForAllCustomers() {
        return getPrfBoolean("AllowTimeLoggingForAllCustomers", true);
    }

    public long getComapnyId() {
        return getPrfLong("CompanyId", 0);
    }


    /**
     * Only 1 and 2 pass through. Any other stored value maps to 0.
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
     * On failure the previous list, or null, stays in place.
     */
    public void recashEquipmentItemModels() {
        try {
            _equipmentItemModelsCash = getDBHelper().dbService().getEnityList(EquipmentItemModel.class, EquipmentItemModel.getSelectSQL());
        } catch (Exception ex) {

        }
    }

    public List<EquipmentItemModel> getEquipmentItemModels() {
        if (_equipmentItemModelsCash == null)
            recashEquipmentItemModels();

        // Returns a copy, so callers may change the list without touching the cache.
        return new ArrayList<EquipmentItemModel>(_equipmentItemModelsCash);
    }

    /**
     * Linear search over a fresh copy. The first match wins, and null is returned when no id
     * matches.
     */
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
        try {
            _equipmentItemCategoriesCash = getDBHelper().dbService().getEnityList(EquipmentItemCategory.class, EquipmentItemCategory.getSelectSQL());
        } catch (Exception ex) {

        }
    }

    public List<EquipmentItemCategory> getEquipmentItemCategories() {
        if (_equipmentItemCategoriesCash == null)
            recashEquipmentItemCategories();

        return new ArrayList<EquipmentItemCategory>(_equipmentItemCategoriesCash);
    }

    /**
     * Same lookup as getEquipmentItemModel, over categories.
     */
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

}
