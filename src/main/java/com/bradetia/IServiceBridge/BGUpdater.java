package com.bradetia.IServiceBridge;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.util.Pair;
import com.bradetia.IServiceBridge.data.entity.LocationInfo;
import com.bradetia.IServiceBridge.data.entity.Upload;
import com.bradetia.IServiceBridge.data.object.LocationWSParam;
import com.bradetia.IServiceBridge.data.object.LoginWSParam;
import com.bradetia.IServiceBridge.utils.DateUtils;
import com.bradetia.IServiceBridge.utils.OtherUtils;
import com.bradetia.IServiceBridge.utils.StringUtilis;
import com.bradetia.SysLog;
import com.bradetia.core.applciation.CoreApplication;

import io.reactivex.subjects.PublishSubject;
import java.util.Calendar;
import java.util.Vector;

/**
 * A single shared instance that holds the delayed-upload list and the session flags used by the
 * background sender.
 */
public class BGUpdater {
  private static BGUpdater instance = null;

  public boolean auto_session_initiated = false;
  public boolean login_in_progress = false;

  private Vector delayedUploads = new Vector();
  /**
   * A recently delayed upload. Its ids go into the exclusion lists until the entry is one minute
   * old.
   */
  class DelayedUpload {
    public long jobid;
    public long scheduleid;
    public long opid;
    public long cfid;
    public Calendar dateAdded;

    public DelayedUpload(long jobid, long scheduleid, long opid, long cfid) {
      this.jobid = jobid;
      this.scheduleid = scheduleid;
      this.opid = opid;
      this.cfid = cfid;
      this.dateAdded = Calendar.getInstance();
    }
  }

  private synchronized void addDelayed(long jobid, long scheduleid, long opid, long cfid) {
    DelayedUpload added = new DelayedUpload(jobid, scheduleid, opid, cfid);
    delayedUploads.addElement(added);
  }

  public static final PublishSubject<Long> CustomFormSyncCompleted = PublishSubject.create();
  public static final PublishSubject<Pair<Long, Long>> CustomFormIdChange = PublishSubject.create();
  public static final PublishSubject<EntityIdChangeMessage> LocationIdChangeStream = PublishSubject.create();

  public static class EntityIdChangeMessage {
    public final long oldId;
    public final long newId;

    /**
     * The constructor is private, so messages can only be built inside BGUpdater.
     */
    private EntityIdChangeMessage(final long oldId, final long newId) {
      this.oldId = oldId;
      this.newId = newId;
    }
  }

  private synchronized String getDelayedJobs() {
    cleanDelayed();
    // The list starts with -999 so it is never empty, even with no delayed uploads. Negative ids
    // are written as -888. For example, job ids 12 and -5 give "-999,12,-888".
    String jobs = "-999";
    for (int i = 0; i < delayedUploads.size(); i++) {
      DelayedUpload upl = (DelayedUpload) delayedUploads.elementAt(i);

      jobs += "," + (upl.jobid < 0 ? -888 : upl.jobid);
    }
    return jobs;
  }

  private synchronized String getDelayedSchedules() {
    cleanDelayed();
    String schedules = "-999";
    for (int i = 0; i < delayedUploads.size(); i++) {
      DelayedUpload upl = (DelayedUpload) delayedUploads.elementAt(i);

      schedules += "," + (upl.scheduleid < 0 ? -888 : upl.scheduleid);
    }
    return schedules;
  }

  private synchronized String getDelayedOps() {
    cleanDelayed();
    String opss = "-999";
    for (int i = 0; i < delayedUploads.size(); i++) {
      DelayedUpload upl = (DelayedUpload) delayedUploads.elementAt(i);

      opss += "," + (upl.opid < 0 ? -888 : upl.opid);
    }
    return opss;
  }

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
   * This is not synchronized itself. It is called from the synchronized getDelayed* methods, which
   * hold the lock while it runs.
   */
  private void cleanDelayed() {
    Calendar now = Calendar.getInstance();

    cleaner:
    while (true) {
      // The scan restarts from index 0 after each removal, because removing shifts the later
      // elements down and a plain loop would skip the one that moved into place.
      for (int i = 0; i < delayedUploads.size(); i++) {
        DelayedUpload upl = (DelayedUpload) delayedUploads.elementAt(i);

        // An entry expires 60000 ms (one minute) after it was created. For example, one added at
        // 10:00:00.000 is dropped by any scan at or after 10:01:00.000.
        if (upl.dateAdded.getTime().getTime() + 60000 <= now.getTime().getTime()) {
          delayedUploads.removeElement(upl);
          continue cleaner;
        }
      }
      return;
    }
  }

  public void clearDelayed() {
    delayedUploads.removeAllElements();
  }

  public static final int NEW_JOB_QUEUED_OPERATIONS_CODE = 456;
  public static final int TC_QUEUED_OPERATIONS_CODE = 123;
  public static final int PARENT_FORM_QUEUED_OPERATIONS_CODE = 457;
  public static final int NEW_JOB_QUEUED_OPERATIONS_CODE_ACTIVE = -1;
  private static final long ONE_HOUR_IN_MILIS = 60 * 60 * 1000;
  private static long LastLongLogTime = Long.MIN_VALUE;

  private BGUpdater() {}

  public static BGUpdater getInstance() {
    if (instance == null) {
      instance = new BGUpdater();
    }
    return instance;
  }

  /**
   * Runs on the DB runnable. It logs the pending count and, at most once an hour, every pending
   * upload.
   */
  public void getPendingStatus(final GlobalController GC) {
    GC.getAppController().postDBRunnable(new Runnable() {
      public void run() {
        int uploads0 = GC.getDBHelper().dbService().getTableRecordCount(Upload.getPendingCountSQL());

        if (uploads0 > 0) {
          SysLog.print("PENDING OPERATIONS STATUS: " + uploads0 + ". " + (GC.isOnline() ? "Online" : "Offline"));

          // log the full pending list at most once an hour
          SysLog.print("PENDING OPERATIONS STATUS: " + BGUpdater.LastLongLogTime + " " + System.currentTimeMillis());

          // LastLongLogTime starts at Long.MIN_VALUE. Adding one hour (3,600,000 ms) to it stays
          // negative, so the first call always logs the full list.
          if (BGUpdater.LastLongLogTime + BGUpdater.ONE_HOUR_IN_MILIS < System.currentTimeMillis()) {
            BGUpdater.LastLongLogTime = System.currentTimeMillis();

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

  private boolean isOnline() {
    ConnectivityManager cm = (ConnectivityManager) CoreApplication.get().getSystemService(Context.CONNECTIVITY_SERVICE);
    // No active network is treated as offline.
    NetworkInfo ni = cm.getActiveNetworkInfo();
    SysLog.print(this + " " + Thread.currentThread().getId() + " |" + Thread.currentThread().getName()
                 + "| BGUpdater=>isOnline." + (ni == null ? "null" : (ni.isConnected() ? true : false)));
    return (ni != null && ni.isConnected());
  }

  /**
   * Public entry point. It may create an auto-session when pending uploads exist but no session
   * does.
   */
  public void sendPendingRequests(final GlobalController GC) {
    sendPendingRequests(GC, true);
  }

  private void sendPendingRequests(final GlobalController GC, final boolean autoCreateSession) {
    GC.getAppController().postDBRunnable(new Runnable() {
      public void run() {
        DBService ds = GC.getDBHelper().dbService();

        int inProg = ds.getTableRecordCount(Upload.getInProgressCountSQL());

        // Any upload already marked in progress stops this round. Because every selected upload is
        // marked in progress below, later rounds keep returning here until those marks are
        // cleared.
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

        try {
          // The query with the last argument true runs first. The false variant is used only when
          // the first returns null or nothing.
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

        if (OtherUtils.vempty(uploads)) {
          SysLog.print("_ 0 ops");
          try {
            // Locations are uploaded only when the count of other pending operations is zero.
            // After the upload is queued, the sent location rows are deleted.
            if(ds.getTableRecordCount(Upload.getPendingCountForLocationsSQL(GC.MaxOperationsRetries(), getDelayedJobs(), getDelayedSchedules(), getDelayedOps(), getDelayedCFs())) == 0){
              @SuppressWarnings("unchecked")
              Vector locations = ds.getEnitiesDB(LocationInfo.getSelectForUploadingSQL(), LocationInfo.class, null);

              if (!OtherUtils.vempty(locations)) {
                SysLog.print("BGUpdater=> No pending others. Got location to upload: " + locations.size());

                String locationsxml = LocationInfo.formatLocationsDataXml(locations);
                String locationidsin = LocationInfo.getLocationsIdsList(locations);

                LocationWSParam lwp = new LocationWSParam(GC.getSBAPIURL());
                Upload up = new Upload(lwp.postRecordLocations(), 1, "", -1L, 999, 0L, -1L, -1L, -1L);
                up.postType = 999;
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
            // If no PIN has been stored, "-123" is sent in its place.
            LoginWSParam lwsp = new LoginWSParam(GC.getSBAPIURL(), GC.getDevice().getDeviceID(GC), GC.getPrfString("LAST_PIN", "-123"));
            WSResult wres = GC.getWSP().sendAPIRequest(lwsp.getRequestParams(), GC);
            // A null or unsuccessful result leaves NO_SESSION empty, and so does an exception. In
            // every such case the auto-session counts as failed.
            if (wres == null || !wres.isSuccess()) {
              NO_SESSION = "";
            } else {
              NO_SESSION = (String) wres.getData();
            }
          } catch (Exception e) {
          }
          if (!StringUtilis.strIsEmpty(NO_SESSION)) {
            SysLog.print("BGUpdater=> auto-session created.");
            GC.setSessionKey(NO_SESSION);
            getInstance().auto_session_initiated = true;
            // After creating fake session re-try sending pending requests.
            getInstance().sendPendingRequests(GC, false);
          } else {
            SysLog.print("BGUpdater=> auto-session failed.");
          }
          return;
        }

        // no session, no work!
        if (!GC.checkSession()) {
          SysLog.print("BGUpdater=> session over. Return");
          return;
        }

        // mark all pending as in progress
        try {
          // Starting with -1 keeps the RID list non-empty even if the vector were empty.
          String uploadsin = "-1";

          for (int i = 0; i < uploads.size(); i++) {
            uploadsin += "," + ((Upload) uploads.elementAt(i)).getRID();
          }
          ds.executePlainSQL(Upload.getInProgressSQL(uploadsin));
        } catch (Exception e_) {
          logToDB(GC, ds, "BGUpdater=> sendPendingRequests.getUploads2", e_.getMessage(), 1);
        }

        // get the first and send
        if (uploads.size() > 0) {
          final Upload upload = (Upload) uploads.elementAt(0);
          SysLog.print("BGUpdater=> running. GOT Upload: #" + upload.getRID());

          GC.setBGRunning(true);
          GC.getAppController().postWSRunnable(new Runnable() {
            public void run() {
              sendOnePendingRequest(GC, upload);
            }});
        }
      }
    });
  }

}
