/*
 * Robolectric tests that run the app against a fake backend and check both sides afterwards: rows
 * and the call log held by AppRun.backend, and row counts in the local SQLite database. Most tests
 * begin with loginAndSync, then change backend rows, connectivity or preferences, trigger the app
 * by a click or by running a service by hand, and poll with AppRun.waitFor until the expected
 * state appears. The dashboard and GC fields are shared by the helpers, so each test sets them
 * before it calls count, columns, addWorkOrderNote or dashboardNum. network() changes the shadow
 * connectivity and calls every registered network callback, which is how the app learns that it
 * went offline or came back.
 */
package com.bradetia.IServiceBridge;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ListView;

import com.bradetia.IServiceBridge.data.entity.CeoContact;
import com.bradetia.IServiceBridge.data.entity.CeoCustomer;
import com.bradetia.IServiceBridge.data.entity.CeoLocation;
import com.bradetia.IServiceBridge.data.entity.Job;
import com.bradetia.IServiceBridge.data.entity.JobLine;
import com.bradetia.IServiceBridge.data.entity.Upload;
import com.bradetia.ServiceBridge.AppRun;
import com.bradetia.ServiceBridge.R;
import com.bradetia.ServiceBridge.client.AppGlobal;
import com.bradetia.ServiceBridge.client.DashboardRefreshService;
import com.bradetia.ServiceBridge.client.OperationQueueService;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Data and sync: the refresh, the paged sync, the upload queue and the two background services. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
	/**
	 * The activity returned by AppRun.loggedIn; it is used for the refresh button, for settling
	 * and for reading the dashboard list. schemaHasEveryTableAfterFirstStart leaves it unset.
	 */
	private Activity dashboard;
	/**
	 * Taken from AppGlobal after the app is up; every database and preference access in these
	 * tests goes through it.
	 */
	private GlobalController GC;

	@Test
	public void refreshAfterLoginFillsDatabaseAndDashboardCountsIt() throws Exception {
		loginAndSync();

		// the device's team sees every seeded job but the other team's one
		int teamJobs = 0;
		// Jobs are filtered here by TeamId 1, while the other tables are compared with the
		// backend's two-argument rows(name, 1).
		for (JsonObject j : AppRun.backend.rows("Jobs"))
			if (j.get("TeamId").getAsLong() == 1)
				teamJobs++;
		assertEquals(teamJobs, count(Job.DB_TABLE_NAME));
		assertEquals(AppRun.backend.rows("Tasks", 1).size(), count("Task"));
		assertEquals(AppRun.backend.rows("Customers", 1).size(), count("CeoCustomer"));
		assertEquals(AppRun.backend.rows("Locations", 1).size(), count("CeoLocation"));
		assertEquals(AppRun.backend.rows("Contacts", 1).size(), count("CeoContact"));
		assertEquals(AppRun.backend.rows("Products", 1).size(), count("Product"));
		assertEquals(AppRun.backend.rows("Services", 1).size(), count("Service"));
		assertEquals(AppRun.backend.rows("SubStatuses", 1).size(), count("JobSubStatus"));
		assertEquals(AppRun.backend.rows("NoteCodes", 1).size(), count("CeoNoteCodes"));
		// The company name must reach the preferences from the first Companies row.
		assertEquals(AppRun.backend.rows("Companies").get(0).get("CompanyName").getAsString(), GC.getPrfString("CompanyName", ""));
		// For the link and note tables only their presence is checked, not an exact count.
		assertTrue(count("LocationContact") > 0);
		assertTrue(count("CeoCustomerNotes") > 0);
		assertTrue(count("CeoLocationNotes") > 0);

		// today's team jobs (1001, 1002, the estimate 1003 and the any-time 1009) and its open estimates (1003, 1008)
		AppRun.settle(dashboard);
		// The dashboard shows its numbers as text, so they are compared as strings after the list
		// has settled.
		assertEquals("4", dashboardNum("Jobs due today"));
		assertEquals("2", dashboardNum("Estimates"));
	}

	@Test
	public void schemaHasEveryTableAfterFirstStart() throws Exception {
		// The app is started without logging in, so this checks only the schema created at first
		// start.
		AppRun.startBackend();
		AppRun.launch();
		GC = AppGlobal.getInstance().GC;
		assertTrue(AppRun.waitFor(() -> GC.getDBHelper().isConnected()));
		// Each name in tableList must occur exactly once in sqlite_master; the table name doubles
		// as the assertion message, so a failure names the missing table.
		for (String t : GC.getDBHelper().tableList)
			assertEquals(t, 1, count("sqlite_master WHERE type='table' AND name='" + t + "'"));
	}

	@Test
	public void pagedSyncFillsCatalogueCustomersEquipmentZonesAndLaterOnlyChanges() throws Exception {
		dashboard = AppRun.loggedIn();
		GC = AppGlobal.getInstance().GC;
		waitForSync();
		// Each pair is a backend table name followed by the local table that must hold the same
		// number of rows.
		String[][] synced = {{"Products", "Product"}, {"Services", "Service"}, {"Kits", "Kit"}, {"JobCategories", "JobCategory"},
				{"KBItems", "KBItem"}, {"EquipmentItems", "EquipmentItem"}, {"Customers", "CeoCustomer"}, {"Locations", "CeoLocation"},
				{"Contacts", "CeoContact"}, {"Zones", "Zone"}, {"ZipCodeZones", "ZipCodeZone"}, {"PricingGroups", "JobPartPriceGroup"},
				{"ServConLines", "ServConLine"}};
		for (String[] t : synced)
			assertEquals(t[1], AppRun.backend.rows(t[0], 1).size(), count(t[1]));

		// the office renames a customer; the next refresh asks only for what changed since
		JsonObject c = AppRun.backend.row("Customers", 202);
		c.addProperty("CompanyName", "Brightside Bistro");
		AppRun.backend.put("Customers", c);
		// The number of calls logged so far; a later call carries a Seq above it.
		int calls = AppRun.backend.rows("Calls").size();
		// Clearing the success date makes waitForSync wait for this new refresh, because it polls
		// for that date to be set again.
		GC.putPrfDate("JT_LAST_REFRESH_SUCCESS_DATE", null);
		dashboard.findViewById(R.id.bt_dash_refresh).performClick();
		waitForSync();
		assertEquals(1, count("CeoCustomer WHERE " + CeoCustomer.col_CompanyName.name + "='Brightside Bistro'"));
		assertEquals(AppRun.backend.rows("Customers", 1).size(), count("CeoCustomer"));
		List<JsonObject> again = AppRun.backendRows("Calls", "Method", "RetrieveCustomersPaged");
		JsonObject params = again.get(again.size() - 1).getAsJsonObject("Params");
		assertTrue(again.get(again.size() - 1).get("Seq").getAsInt() > calls);
		// The test reads an ms value above 1 as a request for changes since an earlier sync rather
		// than for everything.
		assertTrue(params.get("ms").getAsLong() > 1);
	}

	@Test
	public void customerDeletedAtTheOfficeLeavesTheDeviceByItsOwnId() throws Exception {
		loginAndSync();
		// the server's change record carries an entity id of its own
		JsonObject c = AppRun.backend.row("Customers", 203);
		// The change record gets an EntityId of 9203, unlike the customer's own id of 203; the
		// local row must still go, and it is checked by CustomerID.
		c.addProperty("EntityId", 9203);
		c.addProperty("LastChangeType", "D");
		AppRun.backend.put("Customers", c);
		GC.putPrfDate("JT_LAST_REFRESH_SUCCESS_DATE", null);
		dashboard.findViewById(R.id.bt_dash_refresh).performClick();
		waitForSync();
		assertEquals(0, count("CeoCustomer WHERE " + CeoCustomer.col_CustomerID.name + "=203"));
	}

	@Test
	public void changesMadeOfflineAreSentInTheOrderMade() throws Exception {
		loginAndSync();
		// While offline, each note is waited for until it is queued before the next one is added,
		// so the queue order is known.
		network(false);
		addWorkOrderNote(1002, "First: breaker reset");
		AppRun.waitFor(() -> count(Upload.DB_TABLE_NAME) == 1);
		addWorkOrderNote(1001, "Second: coils cleaned");
		AppRun.waitFor(() -> count(Upload.DB_TABLE_NAME) == 2);
		addWorkOrderNote(1002, "Third: unit restarted");
		AppRun.waitFor(() -> count(Upload.DB_TABLE_NAME) == 3);
		// Only calls with a higher Seq were made after reconnecting.
		int before = AppRun.backend.rows("Calls").size();

		network(true);
		assertTrue(AppRun.waitFor(() -> count(Upload.DB_TABLE_NAME) == 0));
		List<String> sent = new ArrayList<>();
		for (JsonObject c : AppRun.backend.rows("Calls"))
			if (c.get("Seq").getAsInt() > before && c.get("Method").getAsString().equals("UpdateJobNotes"))
				sent.add(c.getAsJsonObject("Params").get("JobId").getAsString() + " " + c.getAsJsonObject("Params").get("PublicNotes").getAsString());
		// Job 1002 is interleaved with 1001, so this shows that the queue keeps the order in which
		// changes were made across jobs.
		assertEquals("[1002 First: breaker reset, 1001 Second: coils cleaned, 1002 Third: unit restarted]", sent.toString());
		// Both blocks sent for job 1002 end up in the backend's notes, joined by a newline.
		assertTrue(backendJob(1002).get("WorkOrderNotes").getAsString().endsWith("First: breaker reset\nThird: unit restarted"));
	}

	@Test
	public void staleSessionKeepsTheChangeAndTheNextRoundLogsInAgainAndSendsIt() throws Exception {
		loginAndSync();
		// After the sessions are invalidated, the next send is refused; the app clears its session
		// key and keeps the upload with no retry counted.
		AppRun.backend.invalidateSessions();
		addWorkOrderNote(1001, "Sent after a new session");
		assertTrue(AppRun.waitFor(() -> GC.getSessionKey().isEmpty()));
		assertEquals(1, count(Upload.DB_TABLE_NAME + " WHERE " + Upload.col_retries.name + "=0"));

		// the queue's next round (its alarm), a while later
		Thread.sleep(1500);
		// The queue service is run directly rather than waiting for its alarm.
		Robolectric.buildIntentService(OperationQueueService.class).create().handleIntent();
		assertTrue(AppRun.waitFor(() -> backendJob(1001).get("WorkOrderNotes").getAsString().contains("Sent after a new session")));
		assertTrue(AppRun.waitFor(() -> count(Upload.DB_TABLE_NAME) == 0));
		List<JsonObject> auths = AppRun.backendRows("Calls", "Method", "Auth");
		// The last Auth call carried the seeded PIN, which shows that the app logged in again by
		// itself.
		assertEquals(AppRun.PIN, auths.get(auths.size() - 1).getAsJsonObject("Params").get("Pin").getAsString());
	}

	@Test
	public void changeToAJobTheServerNoLongerHasIsDroppedAndTheQueueGoesOn() throws Exception {
		loginAndSync();
		JsonObject gone = AppRun.backend.row("Jobs", 1002);
		// The job is marked deleted on the backend while the device still has it locally.
		gone.addProperty("LastChangeType", "D");
		AppRun.backend.put("Jobs", gone);
		network(false);
		addWorkOrderNote(1002, "Nobody will read this");
		AppRun.waitFor(() -> count(Upload.DB_TABLE_NAME) == 1);
		addWorkOrderNote(1001, "This one arrives");
		AppRun.waitFor(() -> count(Upload.DB_TABLE_NAME) == 2);

		network(true);
		assertTrue(AppRun.waitFor(() -> count(Upload.DB_TABLE_NAME) == 0));
		assertTrue(backendJob(1001).get("WorkOrderNotes").getAsString().contains("This one arrives"));
		// Job 1002 has no local row with dirty notes left; the count is 0 whether the row was
		// removed or its flag was cleared.
		assertEquals(0, count(Job.DB_TABLE_NAME + " WHERE " + Job.col_jobID.name + "=1002 AND " + Job.col_dirty_notes.name + ">0"));
	}

	@Test
	public void failedSendIsKeptAndRetriedWhenTheNetworkReturns() throws Exception {
		loginAndSync();
		String url = GC.getSBAPIURL();
		// The API now points at an address the send cannot reach, so the attempt fails as a
		// network failure.
		GC.setSBAPIURL("http://127.0.0.1:9/sapi/");
		// The wait below turns crOrder (milliseconds) into UTC text with strftime(crOrder/1000,
		// 'unixepoch') and compares it as text with lastDate; for example, a crOrder of 5500
		// becomes second 5.
		addWorkOrderNote(1001, "Sent on the second try");
		// the failed send releases the row with a later lastDate; a network failure counts no retry
		assertTrue(AppRun.waitFor(() -> count(Upload.DB_TABLE_NAME + " WHERE " + Upload.col_retries.name + "=0 AND " + Upload.col_lastDate.name
				+ ">=strftime('%Y-%m-%dT%H:%M:%SZ'," + Upload.col_crOrder.name + "/1000,'unixepoch')") == 1));
		// A second later the row is still queued and the note has not reached the backend, so
		// nothing was sent in the meantime.
		Thread.sleep(1000);
		assertEquals(1, count(Upload.DB_TABLE_NAME));
		assertTrue(!backendJob(1001).get("WorkOrderNotes").getAsString().contains("Sent on the second try"));

		GC.setSBAPIURL(url);
		// Going off and then on calls onLost and then onAvailable on each callback, and the app
		// reacts to the latter.
		network(false);
		network(true);
		assertTrue(AppRun.waitFor(() -> backendJob(1001).get("WorkOrderNotes").getAsString().contains("Sent on the second try")));
		assertTrue(AppRun.waitFor(() -> count(Upload.DB_TABLE_NAME) == 0));
	}

	@Test
	public void jobCreatedOfflineTakesTheServerIdEverywhere() throws Exception {
		loginAndSync();
		network(false);

		final Job job = new Job(true);
		job.initiateBlank(5);
		// The id the job has before the server assigns one; every local reference to it must
		// change later.
		final long tempId = job.getJobID();
		final DBService ds = GC.getDBHelper().dbService();
		job.setCustomerInfo(ds.getEntityDB(CeoCustomer.getSelectSql(201), CeoCustomer.class));
		job.setLocation(ds.getEntityDB(CeoLocation.getSelectById(301), CeoLocation.class), true);
		job.setContactInfo(ds.getEntityDB(CeoContact.getSelectSQLById(401), CeoContact.class));
		job.setSummary("Thermostat swap");
		final JobLine line = new JobLine(false);
		line.setJobID(tempId);
		line.setPartId(501);
		line.setLineType(0);
		line.setDescription("AC Maintenance");
		line.setPrice(89.0);
		line.setQuantity(1.0);
		// as the new-job screens do on the DB worker: save, add a line and notes, later submit
		GC.getAppController().postDBRunnable(() -> {
			GC.getDBHelper().saveNewJob(job);
			job.JobLineItems.addElement(line);
			GC.getDBHelper().addJobLine(line, job, null);
			job.setWorkOrderNotes("Customer asked for a quote too", false);
			GC.getDBHelper().saveJobNotes(job);
		});
		assertTrue(AppRun.waitFor(() -> count(Upload.DB_TABLE_NAME) == 3));
		// Submitting queues one REFRESH_JOB upload, while the local job and its line still use the
		// temporary id.
		GC.getAppController().postDBRunnable(() -> GC.getDBHelper().submitNewJob(job));
		assertTrue(AppRun.waitFor(() -> count(Upload.DB_TABLE_NAME + " WHERE " + Upload.col_opType.name + "=" + Upload.OperType.REFRESH_JOB) == 1));
		assertEquals(1, count(Job.DB_TABLE_NAME + " WHERE " + Job.col_jobID.name + "=" + tempId));
		assertEquals(1, count(JobLine.DB_TABLE_NAME + " WHERE " + JobLine.col_jobID.name + "=" + tempId));

		network(true);
		assertTrue(AppRun.waitFor(() -> count(Upload.DB_TABLE_NAME) == 0));
		JsonObject created = null;
		// The created job is found by the TempId the device sent; if none matches, created stays
		// null and the next line throws.
		for (JsonObject j : AppRun.backend.rows("Jobs"))
			if (j.has("TempId") && j.get("TempId").getAsLong() == tempId)
				created = j;
		final long newId = created.get("JobId").getAsLong();
		assertEquals("Thermostat swap", created.get("Subject").getAsString());
		assertTrue(created.get("WorkOrderNotes").getAsString().contains("Customer asked for a quote too"));
		assertEquals(1, AppRun.backendRows("JobLines", "JobId", String.valueOf(newId)).size());

		assertEquals(1, count(Job.DB_TABLE_NAME + " WHERE " + Job.col_jobID.name + "=" + newId + " AND " + Job.col_scheduleID.name + "="
				+ created.get("ScheduleId").getAsLong()));
		// A line id above 0 means that the line was given its server id.
		assertEquals(1, count(JobLine.DB_TABLE_NAME + " WHERE " + JobLine.col_jobID.name + "=" + newId + " AND " + JobLine.col_lineID.name + ">0"));
		// no column naming a job or schedule keeps the temporary id
		for (String t : GC.getDBHelper().tableList)
			for (String col : columns(t))
				if (col.toLowerCase().endsWith("jobid") || col.toLowerCase().endsWith("scheduleid"))
					assertEquals(t + "." + col, 0, count(t + " WHERE " + col + "=" + tempId));
		// Once every column ending in jobid or scheduleid has been scanned for the temporary id,
		// the job must also be found in memory under its new id.
		assertEquals(newId, GC.findJob(newId).getJobID());
	}

	@Test
	public void dashboardRefreshServiceRunsEveryQuarterHourAndBringsNewJobs() throws Exception {
		loginAndSync();
		ShadowAlarmManager.ScheduledAlarm alarm = alarmFor(DashboardRefreshService.class);
		// 15 minutes, in milliseconds.
		assertEquals(15 * 60 * 1000L, alarm.getIntervalMs());

		// Job 1001 is copied as job 1010 with its own job, schedule and number fields, so it
		// belongs to the same team and day.
		JsonObject added = AppRun.backend.row("Jobs", 1001);
		added.addProperty("JobId", 1010);
		added.addProperty("ScheduleId", 5010);
		added.addProperty("JobNumText", "WO-1010");
		added.addProperty("WorkOrderNumber", "1010");
		added.addProperty("Subject", "Emergency call");
		AppRun.backend.put("Jobs", added);
		// the last refresh is more than ten minutes old when the alarm fires
		Calendar old = Calendar.getInstance();
		old.add(Calendar.MINUTE, -11);
		// The last refresh is set eleven minutes back, more than the ten the test comment names.
		GC.putPrfDate("JT_LAST_REFRESH_DATE", old);

		// The service runs with the intent the alarm would deliver.
		Robolectric.buildIntentService(DashboardRefreshService.class, Shadows.shadowOf(alarm.operation).getSavedIntent()).create().handleIntent();
		assertTrue(AppRun.waitFor(() -> count(Job.DB_TABLE_NAME + " WHERE " + Job.col_jobID.name + "=1010") == 1));
		// The four jobs due today become five.
		assertTrue(AppRun.waitFor(() -> "5".equals(dashboardNum("Jobs due today"))));
	}

	@Test
	public void operationQueueServiceRunsEveryFourMinutesAndSendsWhatWaits() throws Exception {
		loginAndSync();
		ShadowAlarmManager.ScheduledAlarm alarm = alarmFor(OperationQueueService.class);
		// 4 minutes, in milliseconds.
		assertEquals(4 * 60 * 1000L, alarm.getIntervalMs());
		network(false);
		addWorkOrderNote(1001, "Sent by the queue service");
		AppRun.waitFor(() -> count(Upload.DB_TABLE_NAME) == 1);
		// a round while offline leaves the change queued
		Robolectric.buildIntentService(OperationQueueService.class, Shadows.shadowOf(alarm.operation).getSavedIntent()).create().handleIntent();
		Thread.sleep(1000);
		// The offline round left the upload in place.
		assertEquals(1, count(Upload.DB_TABLE_NAME));

		// the network is back but nobody told the app: the next round sends it
		Shadows.shadowOf(connectivity()).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// Only the active network info was set just before, with no callback called, so this round
		// alone must notice that the network is back.
		Robolectric.buildIntentService(OperationQueueService.class, Shadows.shadowOf(alarm.operation).getSavedIntent()).create().handleIntent();
		assertTrue(AppRun.waitFor(() -> backendJob(1001).get("WorkOrderNotes").getAsString().contains("Sent by the queue service")));
		assertTrue(AppRun.waitFor(() -> count(Upload.DB_TABLE_NAME) == 0));
	}

	/** Logs in with the seeded PIN and waits until the refresh and the paged sync have ended. */
	private void loginAndSync() throws Exception {
		dashboard = AppRun.loggedIn();
		GC = AppGlobal.getInstance().GC;
		waitForSync();
	}

	private void waitForSync() throws Exception {
		// Sync counts as ended when the success date is set and JTREADING is false; the message
		// names the timeout.
		assertTrue("sync never ended", AppRun.waitFor(() -> GC.getPrfDate("JT_LAST_REFRESH_SUCCESS_DATE", null) != null && !GC.JTREADING()));
		// Lets the dashboard catch up so its list shows the synced data.
		AppRun.settle(dashboard);
	}

	/** The repeating alarm that starts the service. */
	private static ShadowAlarmManager.ScheduledAlarm alarmFor(Class<?> service) {
		AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		// An alarm is matched to a service by the class name in its saved intent's component.
		for (ShadowAlarmManager.ScheduledAlarm a : Shadows.shadowOf(am).getScheduledAlarms())
			if (a.operation != null && service.getName().equals(Shadows.shadowOf(a.operation).getSavedIntent().getComponent().getClassName()))
				return a;
		throw new AssertionError("no alarm for " + service.getSimpleName());
	}

	private static ConnectivityManager connectivity() {
		return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	/** Adds a note block to a job's work-order notes as the notes screen's presenter does. */
	private void addWorkOrderNote(long jobId, String text) {
		Job job = GC.findJob(jobId);
		job.setWorkOrderNotes(job.getWorkOrderNotes() + "\n" + text, false);
		job.SetDirtyNotes(1);
		job._newNotesBlockAdded = true;
		job._newWorkOrderNotesBlock = text;
		job._newPrivateNotesBlock = "";
		job._newInvoiceNotesBlock = "";
		GC.onSaveJobNotes(job, null);
	}

	/** Takes the device off the network or puts it back, as the system tells the app. */
	private static void network(boolean on) {
		// The active network info is set first, so the app sees the new state when a callback asks
		// for it.
		ShadowConnectivityManager s = Shadows.shadowOf(connectivity());
		s.setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
				NetworkInfo.State.CONNECTED) : null);
		// A copy of the callbacks is iterated, so a callback that registers or unregisters during
		// the loop does not disturb it.
		for (ConnectivityManager.NetworkCallback cb : new ArrayList<>(s.getNetworkCallbacks())) {
			if (on)
				cb.onAvailable(ShadowNetwork.newInstance(1));
			else
				cb.onLost(ShadowNetwork.newInstance(1));
		}
	}

	private int count(String tableAndWhere) {
		// The argument is appended after FROM, so callers pass a table name with an optional WHERE
		// clause.
		return GC.getDBHelper().dbService().getTableRecordCount("SELECT COUNT(*) FROM " + tableAndWhere);
	}

	private List<String> columns(String table) {
		List<String> out = new ArrayList<>();
		android.database.Cursor c = GC.getDBHelper().dbService().executeSelectQuery("PRAGMA table_info(" + table + ")");
		while (c.moveToNext())
			out.add(c.getString(1));
		// Closed once every row has been read.
		c.close();
		return out;
	}

	private static JsonObject backendJob(long id) {
		return AppRun.backend.row("Jobs", id);
	}

	/** The number the dashboard shows next to a row title. */
	private String dashboardNum(String title) {
		ListView lv = (ListView) dashboard.findViewById(R.id.lv_dashboard);
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			// A null convertView makes the adapter build a new row view, whose texts are then
			// searched for the title.
			View row = lv.getAdapter().getView(i, null, lv);
			if (AppRun.texts(row).contains(title))
				return ((android.widget.TextView) row.findViewById(R.id.list_item_num)).getText().toString();
		}
		// A title that no row shows fails the test rather than returning a value.
		throw new AssertionError("no dashboard row " + title);
	}
}
