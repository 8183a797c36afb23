package com.bradetia.IServiceBridge;

import com.bradetia.IServiceBridge.data.entity.Job;
import com.bradetia.IServiceBridge.data.entity.Task;
import java.util.Calendar;
import java.util.Comparator;

import org.joda.time.LocalDate;

/**
 * The type Global controller.
 * This class is central location for accessing system preferences of user.
 */
public class GlobalController {

  public static class PrefNames {

    /**
     * Matches by substring on code + ";", so every entry in PRF_TC_NOT_EDITABLE_CODES must end
     * with ';'. For example, 4 becomes "4;", which is found, so it is not editable, while 5
     * becomes "5;", which is not found, so it is editable.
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
     * Uses the same substring rule as TCCEditable. Each entry in PRF_TC_TOP_PARENT_TYPES must end
     * with ';'.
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


    interface IFilter {
      boolean jobFitsInFilter(Job job);
    }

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

      /**
       * Every key is filtersKey plus a fixed suffix, so each list keeps its own filter state. If
       * nothing is stored, all status and anytime filters are on, the date range is off, and
       * missing range ends fall back to today.
       */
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
        // Joda LocalDate.parse reads ISO dates such as "2020-01-31", and a stored value in another
        // form throws here.
        _dateRangeStart = dateFrom != null ? LocalDate.parse(dateFrom) : LocalDate.now();
        _dateRangeEnd = dateTo != null ? LocalDate.parse(dateTo) : LocalDate.now();

      }

      @Override
      public boolean jobFitsInFilter(Job j) {
        // Only sub-status ids 1 to 4 can pass. Any other id makes allowedStatus false, so the job
        // is always filtered out.
        long statusID = j.getSubStatusID();
        //sub-status ids: 1 assigned, 4 in progress, 3 finished, 2 suspended
        boolean allowedStatus =
                (statusID == 1L && isAssignedFilter) |
                        (statusID == 4L && isInProgressFilter) |
                        (statusID == 3L && isFinishedFilter) |
                        (statusID == 2L && isSuspendedFilter);
        // A job with no start date is an anytime job. It is hidden only when anytime jobs are
        // allowed and the anytime filter is off.
        boolean allowedAnyTime = false;
        if (allowedStatus) {
          allowedAnyTime = !GC.allowAnyTimeJobs() || isAnytimeFilter || j.getStartDateTime() != null;
        }

        // Jobs with no start date always pass this check. Otherwise both ends are inclusive:
        // compareTo < 1 means start <= date, and > -1 means end >= date.
        boolean allowedDateRange = (
                  (
                      j.getStartDateTime() == null ||
                      !_dateRangeEnabled ||
                      _dateRangeStart.compareTo(LocalDate.fromCalendarFields(j.getStartDateTime())) < 1 && _dateRangeEnd.compareTo(LocalDate.fromCalendarFields(j.getStartDateTime())) > -1 //compareTo less equal
                     )
                );
        // All three checks must hold, and allowedAnyTime can only be true when allowedStatus is.
        return allowedStatus
                &&
                allowedAnyTime
                &&
                allowedDateRange;
      }

      /**
       * Counts filter groups, not single flags. Any number of unchecked statuses adds just 1, so
       * the result is 0 to 3.
       */
      public int getEnabledFilterCount() {
        int result = 0;
        if (!isAssignedFilter || !isInProgressFilter || !isFinishedFilter || !isSuspendedFilter) {
          result++;
        }
        // The anytime filter counts only when anytime jobs are allowed, which matches the check in
        // jobFitsInFilter.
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

    public static class EstimatesFilterSettings implements IFilter {


      GlobalController GC;

      public EstimatesFilterSettings(GlobalController gc) {
        GC = gc;
      }

      /**
       * The key is the sub-status name with its edges trimmed and every space removed, so "In
       * Progress" is stored as "EstimatesFilterSettings.InProgress". Names that have never been
       * saved default to checked.
       */
      public boolean checked(String sub) {
        return GC.getPrfBoolean("EstimatesFilterSettings." + sub.trim().replace(" ", ""), true);
      }

      public void save(String sub, boolean isChecked) {
        GC.putPrfBoolean("EstimatesFilterSettings." + sub.trim().replace(" ", ""), isChecked);
      }

      @Override
      public boolean jobFitsInFilter(Job job) {
        // Builds the same key as checked and save, so a saved checkbox directly decides whether
        // estimates with that sub-status are shown.
        return GC.getPrfBoolean("EstimatesFilterSettings." + job.getSubStatusName().trim().replace(" ", ""), true);
      }

      public void onSave() {
      }
    }

    public static class SpecialJobFilterRoleSettings  {
      /**
       * Subclasses set Prefix in their constructors, and all role keys are built from it, so each
       * role keeps separate settings. The base class alone uses the empty prefix.
       */
      protected String Prefix = "";

      GlobalController GC;

      public SpecialJobFilterRoleSettings(GlobalController gc) {
        GC = gc;
      }

      /**
       * When nothing is stored, the default is today minus getJobDaysBackNotFinished days.
       */
      public Calendar getRangeFrom() {
        Calendar def = Calendar.getInstance();
        def.add(Calendar.DAY_OF_YEAR,-GC.getJobDaysBackNotFinished());
        return GC.getPrfDate(Prefix + "_ROLE_RANGE_FROM", def);
      }

      /**
       * When nothing is stored, the default is today plus getJobDaysForward days.
       */
      public Calendar getRangeTo() {
        Calendar def = Calendar.getInstance();
        def.add(Calendar.DAY_OF_YEAR,GC.getJobDaysForward());
        return GC.getPrfDate(Prefix + "_ROLE_RANGE_TO", def);
      }

      public String getTeams() {
        return GC.getPrfString(Prefix + "_ROLE_TEAMS_v2", "");
      }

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
       * Writes the same keys the getters read. Changing a key here without changing its getter
       * would lose the saved value.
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


    public static class SupervisorRoleSettings extends SpecialJobFilterRoleSettings {

      public SupervisorRoleSettings(GlobalController gc) {
        super(gc);
        Prefix = "SUPERVISOR";
      }
    }

    public static class SalesRepRoleSettings extends SpecialJobFilterRoleSettings {

      public SalesRepRoleSettings(GlobalController gc) {
        super(gc);
        Prefix = "SALESREP";
      }
    }
  }

  /**
   * Sorts tasks by due date, earliest first, and tasks with no due date come before all dated
   * ones.
   */
  private class TaskComparator implements Comparator<Task> {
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
