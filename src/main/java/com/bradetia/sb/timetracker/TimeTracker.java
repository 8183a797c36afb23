/*
 * Keeps at most one running time-tracking session in a private shared-preferences file; the
 * presence of the "start" key means a session is running. setTracking records the start time,
 * action name and action code only when time cards are enabled and no session is running, so the
 * first start wins. stopStracking turns the stored values into a time card block that ends now and
 * saves it for each cached team member. It then clears the file and refreshes the dashboard on the
 * main thread.
 */
package com.bradetia.sb.timetracker;

import android.content.Context;
import android.content.SharedPreferences;

import com.bradetia.IServiceBridge.data.entity.EmployeeMyTeam;
import com.bradetia.IServiceBridge.data.entity.TimeCardBlock;
import com.bradetia.IServiceBridge.utils.DateUtils;
import com.bradetia.ServiceBridge.client.AppGlobal;

import java.util.Calendar;
import java.util.Vector;

/**
 * Lazily created singleton that keeps the running time tracking in shared preferences.
 */
public class TimeTracker {

    public static TimeTracker _instance = null;

    private SharedPreferences _store;

    public static TimeTracker get() {
        if (_instance == null) {
            _instance = new TimeTracker();
        }
        return _instance;
    }

    private TimeTracker() {
        // AppGlobal must already hold a context, because the instance is created on the first call
        // to get.
        _store = AppGlobal.getInstance().getContext("").getSharedPreferences("SBTimeTracker", Context.MODE_PRIVATE);
    }

    public boolean isTracking() {
        return _store.contains("start");
    }

    public void setTracking(long actionCodeId, String actionName) {
        if (AppGlobal.getInstance().GC.TimeCardsEnabled()) {
            if (!_store.contains("start")) {
                _store.edit()
                        .putLong("start", Calendar.getInstance().getTimeInMillis())
                        .putString("action", actionName)
                        .putLong("actionCodeId", actionCodeId)
                        .commit();
            }
            // The dashboard is refreshed even when a session was already running and nothing was
            // written.
            AppGlobal.getInstance().GC.refreshDashboardList();
        }
    }

    public void stopStracking() {
        if (AppGlobal.getInstance().GC.TimeCardsEnabled() && _store.contains("start")) {
            TimeCardBlock timeCardBlock = new TimeCardBlock(false);
            timeCardBlock.setTimeBlockId(DateUtils.getTimeAsInt() * -1); //make ids always negative
            timeCardBlock.setTimeCodeId(_store.getLong("actionCodeId", -1));
            timeCardBlock.setTimeCodeName(_store.getString("action", ""));
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(_store.getLong("start", -1));
            timeCardBlock.setDateTimeIn(cal);
            timeCardBlock.setDateTimeOut(Calendar.getInstance());
            timeCardBlock.setNotes(_store.getString("notes", ""));

            // The same block object is reused for each member with only the employee ID changed,
            // so every saved copy shares the block ID, times, action and notes.
            for (EmployeeMyTeam em : (Vector<EmployeeMyTeam>) AppGlobal.getInstance().GC.get_TeamMembersCash()) {
                timeCardBlock.setEmployeeId(em.getEmployeeID());
                AppGlobal.getInstance().GC.getDBHelper().saveTimeBlock360(timeCardBlock);
            }

            // Clearing also removes the notes, so the next session starts with none.
            _store.edit().clear().commit();
            AppGlobal.getInstance().GC.getAppController().postMainRunnable(new Runnable() {
                @Override
                public void run() {
                    AppGlobal.getInstance().GC.refreshDashboardList();
                }
            });
        }
    }

    private final static String ACTION_CODE_ID_KEY = "actionCodeId";

    public String getActionName() {
        return _store.getString("action", "");
    }

    public String getActionNotes() {
        return _store.getString("notes", "");
    }

    public void setActionNotes(String notes) {
        _store.edit().putString("notes", notes).commit();
    }

    public Calendar getActionStart() {
        Calendar cal = Calendar.getInstance();
        // With no session running, the start falls back to 0, so the calendar holds the epoch
        // instant.
        cal.setTimeInMillis(_store.getLong("start", 0));
        return cal;
    }
}
