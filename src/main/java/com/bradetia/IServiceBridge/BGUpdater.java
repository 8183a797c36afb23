/*
 * Sends the queued uploads stored in the database one at a time and applies each server reply
 * locally. sendPendingRequests runs on the DB thread: it selects a batch, marks all of it in
 * progress, and hands the first upload to the WS thread. There sendOnePendingRequest sends it and
 * posts the reply back to the DB thread, which then starts the next round. A successful reply goes
 * to handleSuccess, which swaps temporary ids of objects created offline for server ids in tables,
 * queued requests and in-memory caches, and then to lowerDirty. Uploads that fail but can be
 * retried are parked for a minute in a delayed list, and their ids are kept out of the next
 * select. When the queue is empty, stored location points are sent. When there is no session, one
 * is created from the last PIN.
 */
package com.bradetia.IServiceBridge;

import android.content.ContentValues;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.util.Pair;
import com.bradetia.IServiceBridge.data.Binder;
import com.bradetia.IServiceBridge.data.Endesc;
import com.bradetia.IServiceBridge.data.entity.CLCTemp;
import com.bradetia.IServiceBridge.data.entity.CeoContact;
import com.bradetia.IServiceBridge.data.entity.CeoCustomer;
import com.bradetia.IServiceBridge.data.entity.CeoCustomerCustomFields;
import com.bradetia.IServiceBridge.data.entity.CeoCustomerNotes;
import com.bradetia.IServiceBridge.data.entity.CeoLocation;
import com.bradetia.IServiceBridge.data.entity.CeoLocationNotes;
import com.bradetia.IServiceBridge.data.entity.CustomField;
import com.bradetia.IServiceBridge.data.entity.CustomFieldValue;
import com.bradetia.IServiceBridge.data.entity.CustomerCustomField;
import com.bradetia.IServiceBridge.data.entity.EquipmentItem;
import com.bradetia.IServiceBridge.data.entity.EquipmentItemTemp;
import com.bradetia.IServiceBridge.data.entity.Job;
import com.bradetia.IServiceBridge.data.entity.JobEquipment;
import com.bradetia.IServiceBridge.data.entity.JobLine;
import com.bradetia.IServiceBridge.data.entity.JobLineTemp;
import com.bradetia.IServiceBridge.data.entity.JobPayed;
import com.bradetia.IServiceBridge.data.entity.JobTenderTemp;
import com.bradetia.IServiceBridge.data.entity.KitInstance;
import com.bradetia.IServiceBridge.data.entity.KitInstanceTemp;
import com.bradetia.IServiceBridge.data.entity.LocationContact;
import com.bradetia.IServiceBridge.data.entity.LocationInfo;
import com.bradetia.IServiceBridge.data.entity.Log;
import com.bradetia.IServiceBridge.data.entity.Photo;
import com.bradetia.IServiceBridge.data.entity.Task;
import com.bradetia.IServiceBridge.data.entity.TaskTaskAssignee;
import com.bradetia.IServiceBridge.data.entity.TaskToCustomerLink;
import com.bradetia.IServiceBridge.data.entity.TaskToJobLink;
import com.bradetia.IServiceBridge.data.entity.Tender;
import com.bradetia.IServiceBridge.data.entity.TimeCardBlock;
import com.bradetia.IServiceBridge.data.entity.TimeCardBlockTemp;
import com.bradetia.IServiceBridge.data.entity.TimeCardDay;
import com.bradetia.IServiceBridge.data.entity.Upload;
import com.bradetia.IServiceBridge.data.object.JobsWSParam;
import com.bradetia.IServiceBridge.data.object.LocationWSParam;
import com.bradetia.IServiceBridge.data.object.LoginWSParam;
import com.bradetia.IServiceBridge.utils.DateUtils;
import com.bradetia.IServiceBridge.utils.OtherUtils;
import com.bradetia.IServiceBridge.utils.StringUtilis;
import com.bradetia.ServiceBridge.timesheets.DeleteTimeSheetEntryRequest;
import com.bradetia.ServiceBridge.timesheets.SaveTimeSheetEntryRequest;
import com.bradetia.ServiceBridge.timesheets.TimeSheet;
import com.bradetia.ServiceBridge.timesheets.TimeSheetEntry;
import com.bradetia.ServiceBridge.timesheets.TimeSheetEntrySQLiteEntityPropertyMap;
import com.bradetia.ServiceBridge.timesheets.TimeSheetSQLiteEntityPropertyMap;
import com.bradetia.ServiceBridge.timesheets.TimeSheetService;
import com.bradetia.SysLog;
import com.bradetia.core.applciation.CoreApplication;
import com.bradetia.sb.helpers.JSONHelper;
import com.google.gson.Gson;

import io.reactivex.subjects.PublishSubject;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Singleton reached through getInstance. Its public flags and the delayed list are shared by every
 * caller and by the runnables posted from here.
 */
public class BGUpdater {
  /**
   * Created lazily by getInstance and never replaced afterwards.
   */
  private static BGUpdater instance = null;

  /**
   * Set to true after sendPendingRequests logs in by itself with the stored PIN. Set back to false
   * on the first round whose select returns no uploads; the session key itself is left untouched.
   */
  public boolean auto_session_initiated = false;
  /**
   * While true, sendPendingRequests and refreshJobsAndTasksAndSettings return without doing any
   * work. This class only reads the flag.
   */
  public boolean login_in_progress = false;

  /**
   * Raw Vector of DelayedUpload entries, each kept for 60 seconds. The getDelayed* methods turn
   * their ids into the exclusion lists passed to the queue select. addDelayed and the getDelayed*
   * methods are synchronized on this instance.
   */
  private Vector delayedUploads = new Vector();
  /**
   * Holds the job, schedule, operation and form ids of an upload that is being held back, plus the
   * time it was parked.
   */
  class DelayedUpload {
    public long jobid;
    public long scheduleid;
    public long opid;
    public long cfid;
    /**
     * Set when the entry is built. cleanDelayed drops the entry once 60000 ms have passed since
     * then.
     */
    public Calendar dateAdded;

    public DelayedUpload(long jobid, long scheduleid, long opid, long cfid) {
      this.jobid = jobid;
      this.scheduleid = scheduleid;
      this.opid = opid;
      this.cfid = cfid;
      this.dateAdded = Calendar.getInstance();
    }
  }

  /**
   * Called from the reply handler for failures that can be retried. Duplicates are allowed, and
   * each one expires on its own timer.
   */
  private synchronized void addDelayed(long jobid, long scheduleid, long opid, long cfid) {
    DelayedUpload added = new DelayedUpload(jobid, scheduleid, opid, cfid);
    delayedUploads.addElement(added);
  }

  /**
   * Emits the server header id of a saved form, or the local item id when the reply carried no id.
   */
  public static final PublishSubject<Long> CustomFormSyncCompleted = PublishSubject.create();
  public static final PublishSubject<Pair<Long, Long>> CustomFormIdChange = PublishSubject.create();
  /**
   * Emits the old and new location id after remapCustomerLocationContact has moved a temporary
   * location to its server id.
   */
  public static final PublishSubject<EntityIdChangeMessage> LocationIdChangeStream = PublishSubject.create();

  /**
   * Immutable id pair. Its private constructor means only BGUpdater can create one.
   */
  public static class EntityIdChangeMessage {
    public final long oldId;
    public final long newId;

    private EntityIdChangeMessage(final long oldId, final long newId) {
      this.oldId = oldId;
      this.newId = newId;
    }
  }

  /**
   * Drops expired entries first, then builds a comma list of the parked job ids. The list starts
   * with -999, so it is never empty, and any negative id is written as -888. Example: parked jobs
   * 12 and -5 give "-999,12,-888".
   */
  private synchronized String getDelayedJobs() {
    cleanDelayed();
    String jobs = "-999";
    for (int i = 0; i < delayedUploads.size(); i++) {
      DelayedUpload upl = (DelayedUpload) delayedUploads.elementAt(i);

      jobs += "," + (upl.jobid < 0 ? -888 : upl.jobid);
    }
    return jobs;
  }

  /**
   * Same construction as getDelayedJobs, applied to the schedule ids.
   */
  private synchronized String getDelayedSchedules() {
    cleanDelayed();
    String schedules = "-999";
    for (int i = 0; i < delayedUploads.size(); i++) {
      DelayedUpload upl = (DelayedUpload) delayedUploads.elementAt(i);

      schedules += "," + (upl.scheduleid < 0 ? -888 : upl.scheduleid);
    }
    return schedules;
  }

  /**
   * Same construction as getDelayedJobs, applied to the operation ids.
   */
  private synchronized String getDelayedOps() {
    cleanDelayed();
    String opss = "-999";
    for (int i = 0; i < delayedUploads.size(); i++) {
      DelayedUpload upl = (DelayedUpload) delayedUploads.elementAt(i);

      opss += "," + (upl.opid < 0 ? -888 : upl.opid);
    }
    return opss;
  }

  /**
   * Same construction as getDelayedJobs, applied to the form ids.
   */
  private synchronized String getDelayedCFs() {
    cleanDelayed();
    String cfs = "-999";
    for (int i = 0; i < delayedUploads.size(); i++) {
      DelayedUpload upl = (DelayedUpload) delayedUploads.elementAt(i);

      cfs += "," + (upl.cfid < 0 ? -888 : upl.cfid);
    }
    return cfs;
  }

  /**
   * Not synchronized itself; every caller in this class is a synchronized method. After each
   * removal the scan restarts from index 0, so that shifted elements are not skipped. It returns
   * after a full pass that removes nothing.
   */
  private void cleanDelayed() {
    Calendar now = Calendar.getInstance();

    cleaner:
    while (true) {
      for (int i = 0; i < delayedUploads.size(); i++) {
        DelayedUpload upl = (DelayedUpload) delayedUploads.elementAt(i);

        // Example: an entry added at 10:00:00.000 is removed by any check at 10:01:00.000 or
        // later.
        if (upl.dateAdded.getTime().getTime() + 60000 <= now.getTime().getTime()) {
          delayedUploads.removeElement(upl);
          // Jumps back to the labelled while loop, which rescans the shortened vector from the
          // start.
          continue cleaner;
        }
      }
      return;
    }
  }

  /**
   * Empties the list at once, so all held-back uploads can be selected on the next round. It
   * relies only on the Vector's own locking.
   */
  public void clearDelayed() {
    delayedUploads.removeAllElements();
  }

  public static final int NEW_JOB_QUEUED_OPERATIONS_CODE = 456;
  public static final int TC_QUEUED_OPERATIONS_CODE = 123;
  public static final int PARENT_FORM_QUEUED_OPERATIONS_CODE = 457;
  public static final int NEW_JOB_QUEUED_OPERATIONS_CODE_ACTIVE = -1;
  /**
   * 3,600,000 ms, the minimum gap between two full dumps of the pending list.
   */
  private static final long ONE_HOUR_IN_MILIS = 60 * 60 * 1000;
  /**
   * Starts at Long.MIN_VALUE. Adding one hour still gives a large negative number with no
   * overflow, so the first check always passes.
   */
  private static long LastLongLogTime = Long.MIN_VALUE;

  /**
   * Private, so instances come only from getInstance.
   */
  private BGUpdater() {}

  /**
   * Builds the instance on the first call and returns that same object on every later call.
   */
  public static BGUpdater getInstance() {
    if (instance == null) {
      instance = new BGUpdater();
    }
    return instance;
  }

  /**
   * On the DB thread, logs how many uploads are pending and whether the device is online. When the
   * throttle allows, it also logs each pending upload's retries, dates, ids and request.
   */
  public void getPendingStatus(final GlobalController GC) {
    GC.getAppController().postDBRunnable(new Runnable() {
      public void run() {
        int pendingCount = GC.getDBHelper().dbService().getTableRecordCount(Upload.getPendingCountSQL());

        if (pendingCount > 0) {
          SysLog.print("PENDING OPERATIONS STATUS: " + pendingCount + ". " + (GC.isOnline() ? "Online" : "Offline"));

          // log the full pending list at most once an hour
          SysLog.print("PENDING OPERATIONS STATUS: " + BGUpdater.LastLongLogTime + " " + System.currentTimeMillis());

          // The window is measured from the last full dump. Example: after a dump at time T, the
          // next one comes on the first status call later than T plus 3,600,000 ms.
          if (BGUpdater.LastLongLogTime + BGUpdater.ONE_HOUR_IN_MILIS < System.currentTimeMillis()) {
            BGUpdater.LastLongLogTime = System.currentTimeMillis();

            // Any error while reading or printing the full list is dropped. The count line has
            // already been written by then.
            try {
              @SuppressWarnings("unchecked")
              Vector uploads = GC.getDBHelper().dbService().getEnitiesDB(Upload.getPendingFullSQL(), Upload.class, null);

              for (int i = 0; i < uploads.size(); i++) {
                Upload upl = (Upload) uploads.elementAt(i);
                SysLog.print("#" + upl.getRID() + " "
                     + "Retries=" + upl.getRetries() + " "
                     + "LastDate=" + DateUtils.Cal2Str(upl.getLastDate()) + " "
                     + "InProgres=" + upl.getInProgress() + " "
                     + "OperationType=" + upl.getOpType() + " "
                     + "JobID=" + upl.getJobID() + " "
                     + "ScheduleID=" + upl.getScheduleID() + " "
                     + "OpID=" + upl.getOpID() + " "
                     + "CFID=" + upl.getCFID() + " "
                     + upl.plainRequest());
              }
            } catch (Exception e2_) {
            }
          }
        }
      }
    });
  }

  /**
   * Asks the system ConnectivityManager for the active network. When there is none,
   * getActiveNetworkInfo gives null, which counts as offline. The log line records the calling
   * thread for tracing.
   */
  private boolean isOnline() {
    ConnectivityManager cm = (ConnectivityManager) CoreApplication.get().getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo ni = cm.getActiveNetworkInfo();
    SysLog.print(this + " " + Thread.currentThread().getId() + " |" + Thread.currentThread().getName()
                 + "| BGUpdater=>isOnline." + (ni == null ? "null" : (ni.isConnected() ? true : false)));
    return (ni != null && ni.isConnected());
  }

  /**
   * Public entry point, which always allows a session to be created automatically.
   */
  public void sendPendingRequests(final GlobalController GC) {
    sendPendingRequests(GC, true);
  }

  /**
   * Runs as a posted DB runnable. The flag is false only on the retry made right after an
   * automatic login. In that retry a missing session leads to the "session over" return instead of
   * a second login attempt.
   */
  private void sendPendingRequests(final GlobalController GC, final boolean autoCreateSession) {
    GC.getAppController().postDBRunnable(new Runnable() {
      public void run() {
        DBService ds = GC.getDBHelper().dbService();

        // An upload still marked in progress means a round is running. Its reply handler clears
        // the marks and starts the next round, so this call simply returns.
        int inProg = ds.getTableRecordCount(Upload.getInProgressCountSQL());

        if (inProg > 0) {
          SysLog.print("BGUpdater=> inProgress > 0");
          return;
        }
        SysLog.print("_");

        // check for internet connection
        if (!isOnline()) {
          SysLog.print("BGUpdater=> offline. Return");
          return;
        }

        // do not start requests while login is in progress
        if (BGUpdater.getInstance().login_in_progress) {
          SysLog.print("BGUpdater=> login in progress (Login screen should be visible). Return");
          return;
        }

        @SuppressWarnings("unchecked")
        Vector uploads = null;

        // The select is tried first with its last argument true, and only when that returns
        // nothing, again with false. Both queries leave out the ids parked in the delayed list and
        // respect the retry limit from MaxOperationsRetries.
        try {
          uploads = ds.getEnitiesDB(Upload.getSelectSQL(GC.MaxOperationsRetries(), getDelayedJobs(),
                   getDelayedSchedules(), getDelayedOps(), getDelayedCFs(), true),
                                    Upload.class, null);
          if (uploads == null || uploads.size() == 0) {
            uploads = ds.getEnitiesDB(Upload.getSelectSQL(GC.MaxOperationsRetries(), getDelayedJobs(),
                                      getDelayedSchedules(), getDelayedOps(), getDelayedCFs(), false), Upload.class, null);
          }
        } catch (Exception e_) {
          logToDB(GC, ds, "BGUpdater=> sendPendingRequests.getUploads", e_.getMessage(), 1);
        }

        //Destroy fake session if there are no more pending task
        if (getInstance().auto_session_initiated == true) {
          if (OtherUtils.vempty(uploads)) {
            getInstance().auto_session_initiated = false;
            SysLog.print("BGUpdater=> auto-session destroyed.");
          } else {
            SysLog.print("BGUpdater=> auto-session NOT destroyed. There still are pending");
          }
        }

        // With nothing to send, location points go out only when the location pending count, using
        // the same exclusion lists, is zero. The method returns in every case after this block,
        // without marking or sending any upload.
        if (OtherUtils.vempty(uploads)) {
          SysLog.print("_ 0 ops");
          try {
            if(ds.getTableRecordCount(Upload.getPendingCountForLocationsSQL(GC.MaxOperationsRetries(), getDelayedJobs(), getDelayedSchedules(), getDelayedOps(), getDelayedCFs())) == 0){
              @SuppressWarnings("unchecked")
              Vector locations = ds.getEnitiesDB(LocationInfo.getSelectForUploadingSQL(), LocationInfo.class, null);

              if (!OtherUtils.vempty(locations)) {
                SysLog.print("BGUpdater=> No pending others. Got location to upload: " + locations.size());

                // The XML becomes the body of one upload. The id list is used to delete exactly
                // the rows that went into it.
                String locationsxml = LocationInfo.formatLocationsDataXml(locations);
                String locationidsin = LocationInfo.getLocationsIdsList(locations);

                LocationWSParam lwp = new LocationWSParam(GC.getSBAPIURL());
                // The location rows are deleted right after the upload is queued, so from then on
                // the points exist only in the queued upload.
                Upload up = new Upload(lwp.postRecordLocations(), Upload.UploadType.GET, "", -1L, Upload.OperType.LOCATIONS, 0L, -1L, -1L, -1L);
                up.postType = Upload.UploadPostType.Locations;
                up.setExtraString(locationsxml);

                GC.getDBHelper().executeUpload(up);
                ds.executePlainSQL(LocationInfo.getDeleteByRIDsSQL(locationidsin));
              }
            }
          } catch (Exception e_) {
            logToDB(GC, ds, "BGUpdater=> sendPendingRequests.getLocations", e_.getMessage(), 1);
          }
          return;
        }

        //Create fake session in case there is none
        if (!OtherUtils.vempty(uploads) && autoCreateSession && !GC.checkSession()) {
          String NO_SESSION = "";
          SysLog.print("BGUpdater=> NO session. Initiate auto, there are pending. > " + ((Upload) uploads.elementAt(0)).plainRequest());

          try {
            LoginWSParam lwsp = new LoginWSParam(GC.getSBAPIURL(), GC.getDevice().getDeviceID(GC), GC.getPrfString("LAST_PIN", "-123"));
            WSResult wres = GC.getWSP().sendAPIRequest(lwsp.getRequestParams(), GC);
            // A failed reply, or an exception that is swallowed below, leaves NO_SESSION empty,
            // and the attempt is logged as failed.
            if (wres == null || !wres.isSuccess()) {
              NO_SESSION = "";
            } else {
              NO_SESSION = (String) wres.getData();
            }
          } catch (Exception e) {
          }
          if (!StringUtilis.strIsEmpty(NO_SESSION)) {
            SysLog.print("BGUpdater=> auto-session created.");
            // The session key and the flag are set before the retry. The retry posts a new DB
            // runnable, so it starts only after this one has returned.
            GC.setSessionKey(NO_SESSION);
            getInstance().auto_session_initiated = true;
            // After creating fake session re-try sending pending requests.
            getInstance().sendPendingRequests(GC, false);
          } else {
            SysLog.print("BGUpdater=> auto-session failed.");
          }
          // Returns in both branches: after a successful login the nested call does the sending,
          // and after a failure nothing is sent this round.
          return;
        }

        // no session, no work!
        if (!GC.checkSession()) {
          SysLog.print("BGUpdater=> session over. Return");
          return;
        }

        // mark all pending as in progress
        try {
          // The "-1" seed keeps the IN list from being empty. Example: uploads 14 and 15 give
          // "-1,14,15".
          String uploadsin = "-1";

          for (int i = 0; i < uploads.size(); i++) {
            uploadsin += "," + ((Upload) uploads.elementAt(i)).getRID();
          }
          // Every selected upload is marked, not only the one sent. The in-progress check above
          // therefore blocks new rounds until the reply handler clears the marks.
          ds.executePlainSQL(Upload.getInProgressSQL(uploadsin));
        } catch (Exception e_) {
          logToDB(GC, ds, "BGUpdater=> sendPendingRequests.getUploads2", e_.getMessage(), 1);
        }

        // get the first and send
        if (uploads.size() > 0) {
          final Upload upload = (Upload) uploads.elementAt(0);
          SysLog.print("BGUpdater=> running. GOT Upload: #" + upload.getRID());

          // Set to true before the handoff, and set back to false by the reply handler in every
          // branch.
          GC.setBGRunning(true);
          // The network call runs on the WS runnable queue, not on the DB thread.
          GC.getAppController().postWSRunnable(new Runnable() {
            public void run() {
              sendOnePendingRequest(GC, upload);
            }});
        }
      }
    });
  }

  /**
   * The periodic pull of settings, jobs and tasks: forced skips the ten-minute throttle of the
   * reader. Nothing starts while a login is showing.
   */
  public void refreshJobsAndTasksAndSettings(final GlobalController GC, final boolean forced) {
    // A missing controller or database helper makes the call do nothing.
    if (GC == null || GC.getDBHelper() == null) {
      return;
    }
    if (login_in_progress) {
      SysLog.print("BGUpdater=> refresh: login in progress. Return");
      return;
    }
    GC.getDBHelper().readJobsTasksSettingsFromWeb(forced);
  }

  /**
   * Writes the message to the system log and stores it in the Log table. level 1 marks an error.
   */
  private static void logToDB(GlobalController GC, DBService ds, String where, String message, int level) {
    String text = "[" + where + "] " + message;
    SysLog.print("BGUpdater=> " + text, false, level == Log.LogLevels.Error);
    // Without a DBService the message reaches only the system log.
    if (ds == null) {
      return;
    }
    // A failed insert is only printed and never thrown, so this method can be used inside catch
    // blocks without interrupting the caller.
    try {
      Log log = new Log(text, level);
      ds.executePreparedSQL(Log.getPrepareInsertSQL(), log.getPrepareInsertStatementBinders());
    } catch (Exception e) {
      SysLog.print("BGUpdater=> logToDB failed: " + e.getMessage());
    }
  }

  /**
   * Sends one queued upload on the WS thread and handles the reply on the DB thread. A network
   * failure keeps the upload for a later round; a server error counts a retry and holds the
   * upload's job, schedule, operation and form back for a minute; code 300 drops it; code 100
   * ends the session. On success the server ids of objects created offline replace the temporary
   * ones, the dirty counter of the edit is lowered and the upload is deleted. Then the in-progress
   * marks are cleared and, unless the network failed, the next upload is sent.
   */
  private void sendOnePendingRequest(final GlobalController GC, final Upload upload) {
    // Runs on the WS thread. Database work on the reply happens later, in the runnable posted to
    // the DB thread.
    final DBService ds = GC.getDBHelper().dbService();
    WSResult result = null;
    boolean notReady = false;
    try {
      // A null URL means a time sheet id is still unknown. No request is sent, and the reply
      // handler parks the upload.
      String url = prepareRequest(GC, upload);
      if (url == null) {
        notReady = true;
      } else {
        SysLog.print("BGUpdater=> sending #" + upload.getRID() + " op=" + upload.getOpType());
        // The upload type picks how the request goes out: as a file post, an empty post, form
        // fields built by postParameters, or the upload object itself.
        switch (upload.getType()) {
          case Upload.UploadType.FILE_POST:
            result = GC.getWSP().sendAPIPost(url, upload.getFileName());
            break;
          case Upload.UploadType.EMPTY_POST:
            result = GC.getWSP().sendAPIEmptyPost(url);
            break;
          case Upload.UploadType.POST:
            result = GC.getWSP().sendAPIPost(url, postParameters(upload));
            break;
          default:
            // GET, or a form POST when the post type has fields
            result = GC.getWSP().sendAPIPost(url, upload);
            break;
        }
      }
    } catch (Exception e) {
      // An exception while sending leaves result null. The reply handler treats that like a
      // network failure: no retry is counted, the upload is parked and the chain stops.
      logToDB(GC, ds, "BGUpdater=> sendOnePendingRequest.send #" + upload.getRID(), e.getMessage(), 1);
    }

    // Final copies, so the DB runnable can read the outcome.
    final WSResult reply = result;
    final boolean waitForIds = notReady;
    // Handling the reply on the DB thread keeps its writes in order with the selects and marks
    // made by sendPendingRequests.
    GC.getAppController().postDBRunnable(new Runnable() {
      public void run() {
        boolean goOn = true;
        try {
          if (waitForIds) {
            // ids it needs are not known yet: try again later without counting a retry
            ds.executePlainSQL(upload.getUpdateSQL(false));
            addDelayed(upload.getJobID(), upload.getScheduleID(), upload.getOpID(), upload.getCFID());
          } else if (reply == null || reply.isNetworkError || WSResult.isHostOrRouteError(reply.getErrorCode())) {
            SysLog.print("BGUpdater=> #" + upload.getRID() + " not delivered: " + (reply == null ? "no reply" : reply.getErrorMessage()));
            ds.executePlainSQL(upload.getUpdateSQL(false));
            addDelayed(upload.getJobID(), upload.getScheduleID(), upload.getOpID(), upload.getCFID());
            goOn = false;
          } else if (!reply.isSuccess()) {
            int code = reply.getErrorCode();
            logToDB(GC, ds, "BGUpdater=> #" + upload.getRID() + " op=" + upload.getOpType(), code + " - " + reply.getErrorMessage(), 1);
            // An invalid session is neither counted nor parked. The session is reset and the chain
            // stops until a new session exists.
            if (code == WSResult.RetCodes.SessionInvalid_100) {
              ds.executePlainSQL(upload.getUpdateSQL(false));
              GC.resetSession("BGUpdater.sendOnePendingRequest");
              goOn = false;
            } else if (code == WSResult.RetCodes.RemoveRequestFromQueue_300) {
              ds.executePlainSQL(upload.getDeleteSQL());
              lowerDirty(GC, ds, upload);
            } else {
              // Any other server error counts a retry and parks the upload for a minute, and the
              // chain goes on with other uploads. Once the retry limit is reached, the select no
              // longer returns the upload.
              ds.executePlainSQL(upload.getUpdateSQL(true));
              addDelayed(upload.getJobID(), upload.getScheduleID(), upload.getOpID(), upload.getCFID());
            }
          } else {
            try {
              // Errors while applying the reply are logged, but the upload is still deleted below.
              // A reply that cannot be applied is not sent again.
              handleSuccess(GC, ds, upload, reply);
            } catch (Exception e) {
              logToDB(GC, ds, "BGUpdater=> handle reply #" + upload.getRID() + " op=" + upload.getOpType(), e.getMessage(), 1);
            }
            ds.executePlainSQL(upload.getDeleteSQL());
            lowerDirty(GC, ds, upload);
          }
        } catch (Exception e) {
          logToDB(GC, ds, "BGUpdater=> sendOnePendingRequest.reply #" + upload.getRID(), e.getMessage(), 1);
        }
        try {
          // Runs after every branch, including a failed one, so the in-progress marks left by the
          // round do not block later rounds.
          ds.executePlainSQL(Upload.getClearProgressSQL());
        } catch (Exception e) {
          logToDB(GC, ds, "BGUpdater=> sendOnePendingRequest.clearProgress", e.getMessage(), 1);
        }
        GC.setBGRunning(false);
        if (goOn) {
          // Goes through the public overload, so a missing session may trigger an automatic login
          // again.
          sendPendingRequests(GC);
        }
      }
    });
  }

  /**
   * The request with session key and base URL filled in and the temporary ids of objects that
   * the server has created since replaced by the real ones (from the computed columns of the
   * queue select). null when a time sheet id the request needs is not known yet.
   */
  private String prepareRequest(GlobalController GC, Upload upload) {
    String request = upload.plainRequest();
    // Each pair is the server id computed for a temporary id by the queue select, and the
    // temporary id as the upload stores it. A pair is used only when the first value is positive
    // and the second is negative. Example: {310, -52} turns "=-52" into "=310" wherever it stands
    // as a whole value.
    long[][] maps = new long[][] {
        {upload.jobLineID, upload.getItemID2()},
        {upload.jobTenderID, upload.getItemID2()},
        {upload.jobKitInstanceID, upload.getItemID2()},
        {upload.timeBlockID, upload.getItemID2()},
        {upload.OSEquipID, upload.getItemID2()},
        {upload.customer4customerID, upload.getItemID2()},
        {upload.location4locationID, upload.getItemID2()},
        {upload.contact4contactID, upload.getItemID2()},
        {upload.customer4locationID, upload.getItemID()},
        {upload.location4contactID, upload.getItemID()},
        {upload.customer4CuCfID, upload.getItemID()},
        {upload.customer4equipmentID, upload.getItemID()},
        {upload.contact4loccontID, upload.getItemID()},
        {upload.customer4NotesID, upload.getItemID()},
        {upload.location4NotesID, upload.getItemID()},
        {upload.customer4equipPBTID, upload.getExtraInt()},
        {upload.location4equipmentID, upload.getExtraInt()},
    };
    for (long[] map : maps) {
      if (map[0] > 0 && map[1] < 0) {
        request = replaceIdValue(request, map[1], map[0]);
      }
    }

    // "{{" marks the time sheet placeholders. Only such requests need the lookup, and it may still
    // fail.
    if (request.contains("{{")) {
      request = fillTimeSheetIds(request, upload);
      if (request == null) {
        return null;
      }
    }
    // The rewritten text is set only on this object, which then goes through getRequest to add the
    // session and base URL. The stored row keeps the original text, so the replacement is repeated
    // on every attempt.
    upload.setRequest(request);
    return upload.getRequest(GC);
  }

  /**
   * Replaces every query value equal to oldId, e.g. "&LineId=-103015123" becomes "&LineId=7781".
   */
  private static String replaceIdValue(String request, long oldId, long newId) {
    // The id must be followed by "&" or by the end of the string, so "=-12" does not match inside
    // "=-123". Pattern.quote keeps the minus sign literal. The value of any parameter is replaced,
    // whatever its name.
    return request.replaceAll("=" + Pattern.quote(String.valueOf(oldId)) + "(?=&|$)", "=" + newId);
  }

  /**
   * Returns the raw value of the first parameter with that exact name after "?" or "&", or null
   * when it is absent. Example: for "?Id=5&Generate=true", asking for "Generate" gives "true".
   */
  private static String param(String request, String name) {
    Matcher m = Pattern.compile("[?&]" + Pattern.quote(name) + "=([^&]*)").matcher(request);
    return m.find() ? m.group(1) : null;
  }

  /**
   * Returns the default when the value is absent, empty or not a number.
   */
  private static long longParam(String request, String name, long defaultValue) {
    String value = param(request, name);
    try {
      return StringUtilis.strIsEmpty(value) ? defaultValue : Long.parseLong(value);
    } catch (NumberFormatException e) {
      return defaultValue;
    }
  }

  /**
   * Time sheet requests keep {{TimeSheetId}}, {{Id}} and {{TimeSheetEntryId}} until the server ids
   * are known: Extra3/Extra4 when they were known at queue time, otherwise the ids stored since
   * for the local rows in Extra2 (sheet) and Extra1 (entry).
   */
  private static String fillTimeSheetIds(String request, Upload upload) {
    // Extra3 holds the server sheet id known when the upload was queued. Without it, the local
    // sheet in Extra2 is looked up for an id stored since then.
    TimeSheetService service = CoreApplication.get().requestService(TimeSheetService.class);
    if (request.contains(SaveTimeSheetEntryRequest.TIME_SHEET_ID_PLACEHOLDER)) {
      long sheetId = parseLong(upload.Extra3, 0);
      if (sheetId <= 0) {
        TimeSheet sheet = service.getTimeSheet(parseLong(upload.Extra2, 0));
        sheetId = sheet != null && sheet.Id.isSet() ? sheet.Id.get() : 0;
      }
      // Returning null makes the caller park the upload without counting a retry, until the sheet
      // has a server id.
      if (sheetId <= 0) {
        return null;
      }
      request = StringUtilis.replaceAll(request, SaveTimeSheetEntryRequest.TIME_SHEET_ID_PLACEHOLDER, String.valueOf(sheetId));
    }
    // Either placeholder constant counts, so both save and delete requests for an entry pass
    // through here.
    if (request.contains(SaveTimeSheetEntryRequest.TIME_SHEET_ENTRY_ID_PLACEHOLDER)
        || request.contains(DeleteTimeSheetEntryRequest.TIME_SHEET_ENTRY_ID_PLACEHOLDER)) {
      long entryId = parseLong(upload.Extra4, 0);
      if (entryId <= 0) {
        TimeSheetEntry entry = service.getEntry(parseLong(upload.Extra1, 0));
        entryId = entry != null && entry.Id.isSet() ? entry.Id.get() : 0;
      }
      if (entryId > 0) {
        request = StringUtilis.replaceAll(request, SaveTimeSheetEntryRequest.TIME_SHEET_ENTRY_ID_PLACEHOLDER, String.valueOf(entryId));
        request = StringUtilis.replaceAll(request, DeleteTimeSheetEntryRequest.TIME_SHEET_ENTRY_ID_PLACEHOLDER, String.valueOf(entryId));
      } else {
        // a new entry is created without an id; a delete of one the server never had is sent with 0
        request = StringUtilis.replaceAll(request, SaveTimeSheetEntryRequest.TIME_SHEET_ENTRY_ID_PARAMETER, "");
        request = StringUtilis.replaceAll(request, DeleteTimeSheetEntryRequest.TIME_SHEET_ENTRY_ID_PLACEHOLDER, "0");
      }
    }
    return request;
  }

  /** Binders for the ? of a statement, in order. */
  private static Vector<Binder> longs(long... values) {
    Vector<Binder> binders = new Vector<Binder>();
    for (int i = 0; i < values.length; i++) {
      // Indices start at 1 to match JDBC-style binding. Example: longs(7, -3) binds 7 to the first
      // ? and -3 to the second.
      binders.add(Binder.fromLong(i + 1, values[i]));
    }
    return binders;
  }

  /**
   * Trims before parsing, and returns the default for null, blank or non-numeric text.
   */
  private static long parseLong(String value, long defaultValue) {
    try {
      return StringUtilis.strIsEmptyOrWhiteSpace(value) ? defaultValue : Long.parseLong(value.trim());
    } catch (NumberFormatException e) {
      return defaultValue;
    }
  }

  /**
   * Form fields of a type-4 POST: the tag ids and notes of a time sheet entry, or the line list of
   * an equipment tax change.
   */
  private static Map<String, String> postParameters(Upload upload) {
    // LinkedHashMap keeps the fields in the order they were put.
    Map<String, String> params = new LinkedHashMap<String, String>();
    if (upload.getOpType() == Upload.OperType.SAVE_TIME_SHEET_ENTRY) {
      // Tag ids are sent only when the text is non-empty.
      if (!StringUtilis.strIsEmpty(upload.Extra5)) {
        params.put("TimeSheetEntryTagIds", upload.Extra5);
      }
      // Notes are checked only for null, so an empty string is still sent.
      if (upload.Extra6 != null) {
        params.put("Notes", upload.Extra6);
      }
    } else if (upload.getOpType() == Upload.OperType.EQ_TAX_CHANGE) {
      // Every other operation type gets an empty map.
      params.put("Lines", upload.Extra1);
    }
    return params;
  }

  /**
   * Dispatches on the operation type. Anything thrown here is logged by the caller, and the upload
   * is still deleted.
   */
  private void handleSuccess(GlobalController GC, DBService ds, Upload upload, WSResult reply) throws Exception {
    Object data = reply.getData();
    switch (upload.getOpType()) {
      case Upload.OperType.NEW_JOB:
        onJobCreated(GC, ds, upload, data);
        break;
      case Upload.OperType.REFRESH_JOB:
        // Only a JSON object reply is saved. It goes in as a one-job vector, then the cached copy
        // is refreshed from it.
        if (data instanceof JSONObject) {
          Job job = new Job((JSONObject) data);
          Vector jobs = new Vector();
          jobs.add(job);
          ds.saveJobs(jobs, GC, false, true);
          GC.refreshJobInMemory(job.getJobID());
        }
        break;
      case Upload.OperType.JOB_DETS_A:
        onJobLinesCreated(GC, ds, upload, data);
        break;
      case Upload.OperType.KITS_A:
        onKitInstanceCreated(GC, ds, upload, data);
        break;
      case Upload.OperType.PAYM_ADD: {
        long newId = newId(data);
        long tempId = upload.getItemID2();
        // The payment and its temporary tender rows move to the server id and are marked as
        // created on the server. No move happens when the reply has no id or the same id.
        if (newId > 0 && newId != tempId) {
          ds.executePlainSQL(JobTenderTemp.getTempIDUpdateSQL(upload.getItemID(), tempId, newId));
          ds.executePlainSQL(Tender.getTempIDUpdateSQL(upload.getItemID(), tempId, newId));
          ds.executePlainSQL(Tender.getSetCreateSyncedSQL(newId));
        }
        // The receipt names the server id when one came back, otherwise the id already stored.
        sendReceipt(GC, newId > 0 ? newId : tempId, upload.Extra1);
        refreshPayments(GC);
        break;
      }
      case Upload.OperType.PAYM_SUCCESS_FINISH:
        sendReceipt(GC, upload.getItemID(), upload.Extra1);
        refreshPayments(GC);
        break;
      case Upload.OperType.PAYM_DEL:
      case Upload.OperType.PAYM_FAILED_FINISH:
        refreshPayments(GC);
        break;
      case Upload.OperType.TCB_A: {
        // Block ids move in both the temporary table and the main table before the cache is
        // touched.
        long newId = newId(data);
        long tempId = upload.getItemID2();
        if (newId > 0 && newId != tempId) {
          ds.executePlainSQL(TimeCardBlockTemp.getTempIDUpdateSQL(tempId, newId));
          ds.executePlainSQL(TimeCardBlock.getTempIDUpdateSQL(tempId, newId));
          // a block added on the time card screen lives only in the cache (its save is an UPDATE),
          // so the cached block takes the new id; reloading the cache would drop it
          TimeCardBlock cached = GC.findTimeCardBlock(tempId);
          if (cached != null) cached.setTimeBlockId(newId); else GC.recash_TCBlocksCash();
          // The block is looked up again under its new id, and both ids are passed when the time
          // card is refreshed in memory.
          TimeCardBlock block = GC.findTimeCardBlock(newId);
          if (block != null) {
            GC.refreshTCInMemory(newId, tempId, block.getDateTimeIn(), block.getEmployeeId());
          }
        }
        break;
      }
      case Upload.OperType.TCB_U:
      case Upload.OperType.TCB_D:
        // the cached blocks are the ones the user edited (blocks added on the device are only
        // there), so only the days are reloaded
        GC.recash_TCDaysCash();
        break;
      case Upload.OperType.TASK_CREATE: {
        // The task and its assignee and link rows move from the temporary id to the server id.
        // Then the queued status, summary and notes uploads are moved too.
        long newId = newId(data);
        long tempId = upload.getItemID();
        if (newId > 0 && newId != tempId) {
          ds.executePlainSQL(Task.getUpdateIdSQL(newId, tempId));
          ds.executePlainSQL(TaskTaskAssignee.getUpdateIdSQL(newId, tempId));
          ds.executePlainSQL(TaskToCustomerLink.getUpdateIdSQL(newId, tempId));
          ds.executePlainSQL(TaskToJobLink.getUpdateIdSQL(newId, tempId));
          // Binds newId first and tempId second, which updates the item id column of the three
          // task operation types only.
          ds.executePreparedSQL("UPDATE " + Upload.DB_TABLE_NAME + " SET " + Upload.col_itemID.name + "=?"
              + " WHERE " + Upload.col_itemID.name + "=? AND " + Upload.col_opType.name + " IN (" + Upload.OperType.TASK_STATUS + ","
              + Upload.OperType.TASK_SUMMARY + "," + Upload.OperType.TASK_NOTES + ")", longs(newId, tempId));
          // The stored request text is rewritten as well; replaceIdValue changes any parameter
          // whose value equals tempId.
          for (int op : new int[] {Upload.OperType.TASK_STATUS, Upload.OperType.TASK_SUMMARY, Upload.OperType.TASK_NOTES}) {
            rewritePendingRequests(ds, Upload.getSelectByOperationTypeSQL(op), tempId, newId);
          }
        }
        break;
      }
      case Upload.OperType.NEW_CLC:
      case Upload.OperType.NEW_LOCATION:
      case Upload.OperType.NEW_CONTACT:
      case Upload.OperType.EDIT_CUSTOMER:
        onCustomerLocationContactCreated(GC, ds, upload, data);
        break;
      case Upload.OperType.EQU_A:
      case Upload.OperType.EQU_A_PBT: {
        long newId = newId(data);
        long tempId = upload.getItemID2();
        // The server id replaces the temporary equipment id in the temporary table, in equipment
        // items and in job equipment rows.
        if (newId > 0 && newId != tempId) {
          ds.executePlainSQL(EquipmentItemTemp.getTempIDUpdateSQL(tempId, newId));
          ds.executePlainSQL(EquipmentItem.getUpdateOSEquipID(tempId, newId));
          ds.executePlainSQL(JobEquipment.getUpdateOSEquipID(tempId, newId));
        }
        break;
      }
      case Upload.OperType.FORM_SAVE: {
        long newHID = newId(data);
        // The GUID is read from "Guid" or "GuidString" when the reply is an object, and is empty
        // otherwise.
        String guid = data instanceof JSONObject ? JSONHelper.getOptionalStringValue((JSONObject) data, new String[] {"Guid", "GuidString"}, "") : "";
        if (newHID > 0) {
          // Whether the original request carried Generate=true is passed on to the post-submit
          // step.
          GC.getDBHelper().afterFormSubmited(upload.getItemID(), newHID, guid, StringUtilis.strEqual(param(upload.plainRequest(), "Generate"), "true"), GC);
        }
        // Emitted even without a header id, in which case subscribers receive the local item id.
        CustomFormSyncCompleted.onNext(newHID > 0 ? newHID : upload.getItemID());
        break;
      }
      case Upload.OperType.UPL_FORM_PIC:
        // Runs only when the request asked for generation. The form id comes from the request's Id
        // parameter, defaulting to 0.
        if (StringUtilis.strEqual(param(upload.plainRequest(), "Generate"), "true")) {
          GC.getDBHelper().afterFormLastPicture(longParam(upload.plainRequest(), "Id", 0), GC);
        }
        break;
      case Upload.OperType.TC_SUBMIT: {
        // The GUID is taken from a string reply or from the Guid member of an object reply. The
        // period end is parsed from the PeriodEnd parameter of the original request.
        String guid = data instanceof String ? (String) data : (data instanceof JSONObject ? ((JSONObject) data).optString("Guid", "") : "");
        Calendar periodEnd = DateUtils.parseISO8601Date(param(upload.plainRequest(), "PeriodEnd"));
        GC.getDBHelper().afterTimeCardSubmited(upload.getExtraInt(), upload.getExtraDate(), periodEnd, guid, GC);
        break;
      }
      case Upload.OperType.UPL_JOB_PIC:
        ds.executePlainSQL(Photo.getSetSyncedSQL(upload.getFileName()));
        break;
      case Upload.OperType.SAVE_TIME_SHEET:
        setTimeSheetServerId(ds, new TimeSheetSQLiteEntityPropertyMap().getTableName(), new TimeSheetSQLiteEntityPropertyMap().getPrimaryIdProperty().Name,
            parseLong(upload.Extra1, upload.getOpID()), newId(data));
        break;
      case Upload.OperType.SAVE_TIME_SHEET_ENTRY:
        setTimeSheetServerId(ds, new TimeSheetEntrySQLiteEntityPropertyMap().getTableName(), new TimeSheetEntrySQLiteEntityPropertyMap().getPrimaryIdProperty().Name,
            parseLong(upload.Extra1, 0), newId(data));
        break;
      default:
        break;
    }
  }

  /** The receipt e-mail saved with a payment (Extra1) is sent once the server holds the payment. */
  private static void sendReceipt(GlobalController GC, long paymentId, String email) {
    // Nothing is queued without an address. Otherwise a new GET upload is queued with the payment
    // id as its item id.
    if (!StringUtilis.strIsEmpty(email)) {
      GC.getDBHelper().executeUpload(new Upload(JobsWSParam.postPaymentReceipt(paymentId, email), Upload.UploadType.GET, "", paymentId, 0, 0, 0, 0, 0));
    }
  }

  private static void refreshPayments(final GlobalController GC) {
    // Posted to the main runnable queue instead of running on the DB thread that handles the
    // reply.
    GC.getAppController().postMainRunnable(new Runnable() {
      public void run() {
        GC.refreshPaymentList();
      }
    });
  }

  /**
   * The id of the created object: Data itself, or its NewId (or Id) member.
   */
  private static long newId(Object data) {
    // Examples: 42 gives 42, "42" gives 42, {"NewId":42} gives 42, and [{"Id":42}] gives 42
    // through its first element. Any other shape, or an empty array, gives 0.
    if (data instanceof Number) {
      return ((Number) data).longValue();
    }
    if (data instanceof String) {
      return parseLong((String) data, 0);
    }
    if (data instanceof JSONObject) {
      JSONObject o = (JSONObject) data;
      return JSONHelper.getOptionalLongValue(o, new String[] {"NewId", "Id", "ID"}, 0);
    }
    if (data instanceof JSONArray && ((JSONArray) data).length() > 0) {
      return newId(((JSONArray) data).opt(0));
    }
    return 0;
  }

  private static void setTimeSheetServerId(DBService ds, String table, String idColumn, long localId, long serverId) {
    // The row is touched only when both ids are positive.
    if (localId <= 0 || serverId <= 0) {
      return;
    }
    ContentValues cv = new ContentValues();
    cv.put(idColumn, serverId);
    // The row is matched by SQLite rowid. The change notification then tells time sheet observers
    // to reload.
    ds.executeUpdate(table, cv, "rowid=?", new String[] {String.valueOf(localId)});
    CoreApplication.get().requestService(TimeSheetService.class).pushChangeNotification();
  }

  /**
   * Rewrites the stored request of every upload the select returns, replacing query values equal
   * to oldId.
   */
  private static void rewritePendingRequests(DBService ds, String select, long oldId, long newId) throws Exception {
    // Writes back only the uploads whose text actually changed.
    Vector pending = ds.getEnitiesDB(select, Upload.class, null);
    for (int i = 0; pending != null && i < pending.size(); i++) {
      Upload u = (Upload) pending.elementAt(i);
      String rewritten = replaceIdValue(u.plainRequest(), oldId, newId);
      if (!rewritten.equals(u.plainRequest())) {
        u.setRequest(rewritten);
        ds.executePreparedSQL(Upload.getPrepareUpdateRequest(), u.getPrepareUpdateRequestStatementBinders());
      }
    }
  }

  /**
   * CreateJob answers with the new job id and schedule id (Data: {JobId|NewId, ScheduleId}, or
   * the id alone). Every row and parked upload of the temporary job moves to them, and the
   * uploads parked behind the new job (opID 456) are released.
   */
  private void onJobCreated(GlobalController GC, DBService ds, Upload upload, Object data) throws Exception {
    long oldJobId = upload.getItemID();
    long oldScheduleId = upload.getScheduleID();
    long newJobId;
    long newScheduleId;
    if (data instanceof JSONObject) {
      JSONObject o = (JSONObject) data;
      newJobId = JSONHelper.getOptionalLongValue(o, new String[] {"JobId", "NewId", "Id"}, 0);
      // The schedule id defaults to the job id when the object has no schedule member. Replies
      // that are not objects use one id for both.
      newScheduleId = JSONHelper.getOptionalLongValue(o, new String[] {"ScheduleId", "NewScheduleId"}, newJobId);
    } else {
      newJobId = newId(data);
      newScheduleId = newJobId;
    }
    if (newJobId <= 0) {
      // The upload is still deleted by the caller, so local rows stay under the temporary ids.
      logToDB(GC, ds, "BGUpdater=> onJobCreated", "no job id in the reply of job #" + oldJobId, 1);
      return;
    }

    // Selects the other queued uploads of the temporary job, excluding this upload.
    Vector pending = ds.getEnitiesDB(Upload.getNewJobPendingOtherUploads(upload.getRID(), oldJobId), Upload.class, null);
    for (int i = 0; pending != null && i < pending.size(); i++) {
      Upload u = (Upload) pending.elementAt(i);
      // a new job's temporary schedule id may equal its temporary job id: ScheduleId takes the
      // new schedule id first, then the other values of the old ids are replaced
      String request = u.plainRequest().replaceAll("(?i)([?&]ScheduleId=)" + oldScheduleId + "(?=&|$)", "$1" + newScheduleId);
      if (oldScheduleId != oldJobId) {
        request = replaceIdValue(request, oldScheduleId, newScheduleId);
      }
      request = replaceIdValue(request, oldJobId, newJobId);
      u.setRequest(request);
      ds.executePreparedSQL(Upload.getPrepareUpdateRequest(), u.getPrepareUpdateRequestStatementBinders());
    }
    // Item id first, then the job and schedule columns, so that every queued row points at the
    // server ids.
    ds.executePlainSQL(Upload.updateItemsIdColumn(oldJobId, newJobId, newScheduleId));
    ds.executePreparedSQL("UPDATE " + Upload.DB_TABLE_NAME + " SET " + Upload.col_jobID.name + "=?, " + Upload.col_scheduleID.name + "=?"
        + " WHERE " + Upload.col_jobID.name + "=?", longs(newJobId, newScheduleId, oldJobId));
    // Parked uploads are released only after their ids and requests have been rewritten, so none
    // is sent with a temporary id.
    ds.executePlainSQL(Upload.proceedNewJobPendingOtherUploads(newJobId));

    // The binders are, in order, the new job id, the new schedule id and the old job id.
    ds.executePreparedSQL(Job.getJobIdUpdateSQL(), longs(newJobId, newScheduleId, oldJobId));
    ds.executePlainSQL(JobLine.getJobIdUpdateSQL(newJobId, oldJobId));
    ds.executePlainSQL(JobLineTemp.getJobIdUpdateSQL(newJobId, oldJobId));
    ds.executePlainSQL(KitInstance.getJobIdUpdateSQL(newJobId, oldJobId));
    ds.executePlainSQL(KitInstanceTemp.getJobIdUpdateSQL(newJobId, oldJobId));
    ds.executePlainSQL(CustomField.getJobIdUpdateSQL(newJobId, oldJobId));
    ds.executePlainSQL(CustomField.getRealJobIdUpdateForTypeSQL(oldJobId, newJobId, 8));
    ds.executePlainSQL(CustomFieldValue.getJobIdUpdateSQL(newJobId, oldJobId));
    ds.executePlainSQL(JobEquipment.getJobIdUpdateSQL(newJobId, oldJobId));
    ds.executePlainSQL(JobPayed.getJobIdUpdateSQL(newJobId, oldJobId));
    ds.executePlainSQL(Photo.getJobIdUpdateSQL(newJobId, oldJobId));
    ds.executePlainSQL(Tender.getJobIdUpdateSQL(newJobId, oldJobId));
    ds.executePreparedSQL("UPDATE " + JobTenderTemp.DB_TABLE_NAME + " SET " + JobTenderTemp.col_jobID.name + "=? WHERE " + JobTenderTemp.col_jobID.name + "=?", longs(newJobId, oldJobId));

    // The cached job and its child lists are renamed in place, so screens holding that object see
    // the server ids. The job is also marked synced.
    Job job = GC.findJob(oldJobId);
    if (job != null) {
      job.setJobID(newJobId);
      job.setScheduleID(newScheduleId);
      job.setSynced(true);
      for (JobLine line : job.JobLineItems) {
        line.setJobID(newJobId);
      }
      for (KitInstance ki : job.KitInstances) {
        ki.setJobID(newJobId);
      }
      for (Photo photo : job.Photos) {
        photo.setJobID(newJobId);
      }
      for (JobEquipment equipment : job.JobEquipments) {
        equipment.setJobId(newJobId);
      }
      for (CustomField cf : job.CustomFields) {
        cf.setJobIdIncludingChildren(newJobId);
      }
    }
    // Keeps the selection on the same job under its new id.
    if (GC.getSelectedJobId() == oldJobId) {
      GC.putSelectedJobId(newJobId);
    }
    // Recounts the jobs, then refreshes the cached job under its new id.
    GC.recountJobs();
    GC.refreshJobInMemory(newJobId);
  }

  /**
   * AddService/AddProduct answer with one OldNewJobLines entry per schedule of the job (or the new
   * line id alone). The line takes the server id in every visit of the schedule.
   */
  private void onJobLinesCreated(GlobalController GC, DBService ds, Upload upload, Object data) throws Exception {
    long jobId = upload.getItemID();
    long tempLineId = upload.getItemID2();
    for (WSResult.OldNewJobLines entry : oldNewJobLines(data, tempLineId)) {
      // An entry whose OldLineID is 0 falls back to the temporary id of the upload.
      long oldLineId = entry.OldLineID != 0 ? entry.OldLineID : tempLineId;
      // Entries without a new id, or with an unchanged id, are skipped.
      if (entry.NewLineID <= 0 || entry.NewLineID == oldLineId) {
        continue;
      }
      ds.executePlainSQL(JobLineTemp.getTempIDUpdateSQL(jobId, tempLineId, entry.NewLineID));
      // A schedule id in the entry limits the update to that schedule's line. Without one, the
      // update is keyed by the job.
      if (entry.ScheduleID > 0) {
        ds.executePlainSQL(JobLine.getScheduleUpdateSQL(entry.ScheduleID, entry.NewLineID, oldLineId));
      } else {
        ds.executePlainSQL(JobLine.getTempIDUpdateSQL(jobId, oldLineId, entry.NewLineID));
      }
      // Custom fields whose parent is the line move along with it.
      ds.executePlainSQL(CustomField.getParentIdUpdateSQL(entry.NewLineID, oldLineId));
      // All cached jobs are searched, not only the job of this upload.
      for (Object o : GC.getJobsCash()) {
        for (JobLine line : ((Job) o).JobLineItems) {
          if (line.getLineID() == oldLineId) {
            line.setLineID(entry.NewLineID);
          }
        }
      }
    }
  }

  /**
   * SaveKitInstance answers like AddService, with the kit instance ids. The kit's lines and the
   * queued line adds that still name the temporary instance move to the server id.
   */
  private void onKitInstanceCreated(GlobalController GC, DBService ds, Upload upload, Object data) throws Exception {
    long jobId = upload.getItemID();
    long tempKitId = upload.getItemID2();
    for (WSResult.OldNewJobLines entry : oldNewJobLines(data, tempKitId)) {
      // Falls back to the temporary id when OldKitInstID is 0, and uses NewLineID when
      // NewKitInstID is 0, as happens with a single-id reply.
      long oldKitId = entry.OldKitInstID != 0 ? entry.OldKitInstID : tempKitId;
      long newKitId = entry.NewKitInstID != 0 ? entry.NewKitInstID : entry.NewLineID;
      if (newKitId <= 0 || newKitId == oldKitId) {
        continue;
      }
      ds.executePlainSQL(KitInstanceTemp.getTempIDUpdateSQL(jobId, tempKitId, newKitId));
      if (entry.ScheduleID > 0) {
        ds.executePlainSQL(KitInstance.getScheduleUpdateSQL(entry.ScheduleID, newKitId, oldKitId));
      } else {
        ds.executePlainSQL(KitInstance.getTempIDUpdateSQL(jobId, oldKitId, newKitId));
      }
      ds.executePlainSQL(JobLine.getKitInstIdUpdateSQL(newKitId, oldKitId));
      // Queued kit uploads that still carry the old instance id in their request are rewritten.
      rewritePendingRequests(ds, Upload.getKitInstanceUploads(), oldKitId, newKitId);
      for (Object o : GC.getJobsCash()) {
        Job job = (Job) o;
        for (KitInstance ki : job.KitInstances) {
          if (ki.getKitInstID() == oldKitId) {
            ki.setKitInstID(newKitId);
          }
        }
        for (JobLine line : job.JobLineItems) {
          if (line.getKitInstId() == oldKitId) {
            line.setKitInstId(newKitId);
          }
        }
      }
    }
  }

  /**
   * Accepts an array of objects, a single object, or a bare id. Example: a reply of 55 with
   * temporary id -8 gives one entry mapping -8 to 55 for both the line and the kit. Array elements
   * that are not objects are skipped.
   */
  private static List<WSResult.OldNewJobLines> oldNewJobLines(Object data, long tempId) {
    List<WSResult.OldNewJobLines> list = new ArrayList<WSResult.OldNewJobLines>();
    if (data instanceof JSONArray) {
      JSONArray array = (JSONArray) data;
      for (int i = 0; i < array.length(); i++) {
        JSONObject o = array.optJSONObject(i);
        if (o != null) {
          list.add(new Gson().fromJson(o.toString(), WSResult.OldNewJobLines.class));
        }
      }
    } else if (data instanceof JSONObject) {
      list.add(new Gson().fromJson(data.toString(), WSResult.OldNewJobLines.class));
    } else {
      WSResult.OldNewJobLines entry = new WSResult.OldNewJobLines();
      entry.OldLineID = tempId;
      entry.NewLineID = newId(data);
      entry.OldKitInstID = tempId;
      entry.NewKitInstID = entry.NewLineID;
      list.add(entry);
    }
    return list;
  }

  /**
   * Create replies for customers, locations and contacts: Data is an OldNewIds pair, a list of
   * them, {CustomerId, LocationId, ContactId}, or the new id alone. The temporary ids are the
   * request's TempCustomerId / TempLocationId / TempContactId (CreateCustomerAndLocation) or TempId.
   */
  private void onCustomerLocationContactCreated(GlobalController GC, DBService ds, Upload upload, Object data) throws Exception {
    String request = upload.plainRequest();
    long tempCustomer = longParam(request, "TempCustomerId", 0);
    long tempLocation = longParam(request, "TempLocationId", 0);
    long tempContact = longParam(request, "TempContactId", 0);
    long tempId = longParam(request, "TempId", 0);
    // A location operation is type 2 and a contact operation type 3. NEW_CLC and EDIT_CUSTOMER are
    // type 1.
    int tempIdType = upload.getOpType() == Upload.OperType.NEW_LOCATION ? 2 : (upload.getOpType() == Upload.OperType.NEW_CONTACT ? 3 : 1);
    // A generic TempId overrides the specific parameter that matches the operation's type.
    if (tempId != 0) {
      if (tempIdType == 1) {
        tempCustomer = tempId;
      } else if (tempIdType == 2) {
        tempLocation = tempId;
      } else {
        tempContact = tempId;
      }
    }
    // With no temporary id at all, the reply has nothing to map.
    if (tempCustomer == 0 && tempLocation == 0 && tempContact == 0) {
      return; // an update: nothing was created
    }

    // Each id in the keyed form is mapped with its own type. remapCustomerLocationContact skips
    // any pair whose old id is 0.
    if (data instanceof JSONObject && (((JSONObject) data).has("CustomerId") || ((JSONObject) data).has("LocationId") || ((JSONObject) data).has("ContactId"))) {
      JSONObject o = (JSONObject) data;
      remapCustomerLocationContact(GC, ds, 1, tempCustomer, o.optLong("CustomerId", 0));
      remapCustomerLocationContact(GC, ds, 2, tempLocation, o.optLong("LocationId", 0));
      remapCustomerLocationContact(GC, ds, 3, tempContact, o.optLong("ContactId", 0));
      return;
    }
    JSONArray pairs = data instanceof JSONArray ? (JSONArray) data : null;
    // A single OldId pair is wrapped into a one-element array.
    if (pairs == null && data instanceof JSONObject && ((JSONObject) data).has("OldId")) {
      pairs = new JSONArray();
      pairs.put(data);
    }
    if (pairs == null) {
      // A bare id is applied to the type of the operation itself.
      long newId = newId(data);
      long oldId = tempIdType == 1 ? tempCustomer : (tempIdType == 2 ? tempLocation : tempContact);
      remapCustomerLocationContact(GC, ds, tempIdType, oldId, newId);
      return;
    }
    for (int i = 0; i < pairs.length(); i++) {
      JSONObject o = pairs.optJSONObject(i);
      if (o == null) {
        continue;
      }
      WSResult.OldNewIds ids = new Gson().fromJson(o.toString(), WSResult.OldNewIds.class);
      long oldId = ids.getOldIdInt();
      long newId = parseLong(ids.NewId, 0);
      // The type comes from matching the old id against the temporary location and contact ids,
      // and falls back to customer. Example: with customer -4 and location -5, a pair with OldId
      // -5 is handled as a location.
      int type = oldId == tempLocation ? 2 : (oldId == tempContact ? 3 : 1);
      remapCustomerLocationContact(GC, ds, type, oldId, newId);
    }
  }

  /**
   * type: 1 customer, 2 location, 3 contact (as in CLCTemp).
   */
  private void remapCustomerLocationContact(GlobalController GC, DBService ds, int type, long oldId, long newId) throws Exception {
    // Only a negative old id moving to a positive new id goes ahead. Example: -5 to 310 proceeds,
    // while 310 to 311 or 0 to 310 returns.
    if (oldId >= 0 || newId <= 0 || oldId == newId) {
      return;
    }
    ds.executePlainSQL(CLCTemp.getTempIDUpdateSQL(type, oldId, newId));
    // A customer id change is carried into its locations, contacts, custom fields, notes,
    // equipment and jobs.
    if (type == 1) {
      ds.executePlainSQL(CeoCustomer.getUpdateCustomerId(oldId, newId));
      ds.executePreparedSQL(CeoLocation.getUpdateCustomerId(), longs(newId, oldId));
      ds.executePlainSQL(CeoContact.getUpdateCustomerId(oldId, newId));
      ds.executePlainSQL(CeoCustomerCustomFields.getUpdateCustomerId(oldId, newId));
      ds.executePlainSQL(CeoCustomerNotes.getUpdateCustomerId(oldId, newId));
      ds.executePlainSQL(CustomerCustomField.getCustomerIdUpdateSQL(newId, oldId));
      ds.executePlainSQL(CustomField.getCustomerParentUpdateSQL(String.valueOf(newId), String.valueOf(oldId)));
      ds.executePlainSQL(EquipmentItem.getUpdateCustomerId(oldId, newId));
      ds.executePreparedSQL(Job.getUpdateCustomerId(), longs(newId, oldId));
    } else if (type == 2) {
      ds.executePreparedSQL(CeoLocation.getUpdateLocationId(), longs(newId, oldId));
      ds.executePlainSQL(CeoContact.getUpdateLocationId(oldId, newId));
      ds.executePlainSQL(CeoLocationNotes.getUpdateLocationId(oldId, newId));
      ds.executePlainSQL(LocationContact.getUpdateLocationId(oldId, newId));
      ds.executePlainSQL(EquipmentItem.getUpdateLocationId(oldId, newId));
      ds.executePreparedSQL(Job.getUpdateLocationId(), longs(newId, oldId));
    } else {
      ds.executePlainSQL(CeoContact.getUpdateContactId(oldId, newId));
      ds.executePlainSQL(LocationContact.getUpdateContactId(oldId, newId));
      ds.executePreparedSQL(Job.getUpdateContactId(), longs(newId, oldId));
    }
    // Cached jobs get the same change, so open screens stay consistent with the tables.
    for (Object o : GC.getJobsCash()) {
      Job job = (Job) o;
      if (type == 1 && job.getCustomerID() == oldId) {
        job.setCustomerID(newId);
      } else if (type == 2 && job.getLocationId() == oldId) {
        job.setLocationId(newId);
      } else if (type == 3 && job.getContactId() == oldId) {
        job.setContactId(newId);
      }
    }
    // Of the three types, only location changes are published.
    if (type == 2) {
      LocationIdChangeStream.onNext(new EntityIdChangeMessage(oldId, newId));
    }
  }

  /**
   * The edits that raised a dirty counter lower it again once the server has them, so the next
   * download may overwrite those fields.
   */
  private void lowerDirty(GlobalController GC, DBService ds, Upload upload) {
    try {
      // Uses the upload's job id when it is positive, otherwise its item id.
      long jobId = upload.getJobID() > 0 ? upload.getJobID() : upload.getItemID();
      Job job = GC.findJob(jobId);
      String sql = null;
      Endesc dirty = null;
      // Each case either picks a job dirty column, which is decremented below, or builds a
      // standalone SQL statement for a customer, location, equipment or time card.
      switch (upload.getOpType()) {
        case Upload.OperType.JOB_STATUS:
        case Upload.OperType.ESTIMATE_REOPEN:
          dirty = Job.col_dirty_status;
          // The cached job's counter drops by one, matching the decrement made in the database.
          if (job != null) job.SetDirtyStatus(-1);
          break;
        case Upload.OperType.JOB_NOTES:
          dirty = Job.col_dirty_notes;
          if (job != null) job.SetDirtyNotes(-1);
          break;
        case Upload.OperType.JOB_DETS_A:
        case Upload.OperType.JOB_DETS_U:
        case Upload.OperType.JOB_DETS_D:
        case Upload.OperType.JOB_DETS_CF:
        case Upload.OperType.KITS_A:
        case Upload.OperType.KITS_U:
        case Upload.OperType.KITS_D:
          dirty = Job.col_dirty_dets;
          if (job != null) job.SetDirtyDets(-1);
          break;
        case Upload.OperType.JOB_CUSTOM_FIELDS:
        case Upload.OperType.JOB_CUSTOM_FIELDS_PBT_GO:
        case Upload.OperType.JOB_CUSTOM_FIELDS_PBT_STOP:
          dirty = Job.col_dirty_extra;
          if (job != null) job.SetDirtyExtra(-1);
          break;
        case Upload.OperType.JOB_CUSTOM_FIELDS_SB360:
          // Applies only to uploads posted as the SB360 custom-field type.
          if (upload.postType == Upload.UploadPostType.JobCustomFieldsSB360) {
            dirty = Job.col_dirty_extra;
            if (job != null) job.SetDirtyExtra(-1);
          }
          break;
        case Upload.OperType.CHANGE_CE:
        case Upload.OperType.EDIT_JOB_ESTIMATE:
        case Upload.OperType.WON_LOST_ESTIMATE:
        case Upload.OperType.JOB_TIME_ON_LOCATION:
        case Upload.OperType.JOB_EDIT_DURATION:
        case Upload.OperType.JOB_EDIT_PRICE_LEVEL:
        case Upload.OperType.JOB_EDIT_START_TIME:
        case Upload.OperType.JOB_EDIT_SUMMARY:
          dirty = Job.col_dirty_job;
          if (job != null) job.SetDirtyJob(-1);
          break;
        case Upload.OperType.EDIT_JOB_SUPERVISOR:
          dirty = Job.col_dirty_supervisor;
          if (job != null) job.SetDirtySupervisor(-1);
          break;
        case Upload.OperType.EDIT_JOB_SALESREP:
          dirty = Job.col_dirty_salesRep;
          if (job != null) job.SetDirtySalesRep(-1);
          break;
        case Upload.OperType.EDIT_JOB_EQUIPMENT:
          dirty = Job.col_dirty_OSEquip;
          if (job != null) job.SetDirtyEquipment(-1);
          break;
        case Upload.OperType.JOB_CUSTOMER_CUSTOM_FIELDS:
          // Uses the customer id computed by the queue select when it is positive, otherwise the
          // item id.
          sql = CeoCustomerCustomFields.getDirtyUpdateSQL(-1, upload.customer4CuCfID > 0 ? upload.customer4CuCfID : upload.getItemID());
          break;
        case Upload.OperType.CUSTOMER_NOTES:
          sql = new CeoCustomerNotes(true).getDirtyUpdateSQL(-1, upload.customer4NotesID > 0 ? upload.customer4NotesID : upload.getItemID());
          break;
        case Upload.OperType.LOCATION_NOTES:
          sql = new CeoLocationNotes(true).getDirtyUpdateSQL(-1, upload.location4NotesID > 0 ? upload.location4NotesID : upload.getItemID());
          break;
        case Upload.OperType.EQU_A:
        case Upload.OperType.EQU_U:
        case Upload.OperType.EQU_A_PBT:
        case Upload.OperType.EQU_U_PBT:
        case Upload.OperType.EQ_CUSTOM_FIELDS: {
          // Uses ItemID2 when it is non-zero, otherwise ItemID. A positive equipment id computed
          // by the queue select overrides both.
          long equipmentId = upload.getItemID2() != 0 ? upload.getItemID2() : upload.getItemID();
          if (upload.OSEquipID > 0) {
            equipmentId = upload.OSEquipID;
          }
          sql = EquipmentItem.getDirtyUpdateSQL(-1, equipmentId);
          break;
        }
        case Upload.OperType.TCB_A:
        case Upload.OperType.TCB_U:
        case Upload.OperType.TCB_D: {
          // The block's counter is lowered in the database and, when cached, in memory. The day
          // counter for the block's date and employee is lowered only when the block is found in
          // the cache.
          long blockId = upload.timeBlockID > 0 ? upload.timeBlockID : upload.getItemID2();
          TimeCardBlock block = GC.findTimeCardBlock(blockId);
          ds.executePlainSQL(TimeCardBlock.getDirtyIncUpdateSQL(-1, blockId));
          if (block != null) {
            block.SetDirtyInc(-1);
            sql = TimeCardDay.getDirtyIncUpdateSQL(-1, block.getDateTimeIn(), block.getEmployeeId());
          }
          break;
        }
        default:
          break;
      }
      // The job column decrement is bound to the chosen job id.
      if (dirty != null) {
        ds.executePreparedSQL(Job.getDirtyDecreaseSQL(dirty), longs(jobId));
      }
      if (sql != null) {
        ds.executePlainSQL(sql);
      }
    } catch (Exception e) {
      // Failures are logged and not thrown, so the reply handler still clears the progress marks
      // and goes on.
      logToDB(GC, ds, "BGUpdater=> lowerDirty op=" + upload.getOpType(), e.getMessage(), 1);
    }
  }

}
