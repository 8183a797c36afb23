/*
 * Walks the job lists reached from the jobs dashboard: each category's list for today, the work
 * order list with its day headers, the status filter, the tablet layout, the supervisor and sales
 * rep lists with their settings screens, and a location's job history. Jobs1Run.dashboard() opens
 * the default device, while the three-argument form opens the device described in each test's
 * comment. Settings and filter screens are saved and finished, and then the list is brought back
 * with Jobs1Run.resume before its new contents are awaited. representedJob() opens a job from
 * company 1's sales rep list.
 */
package com.bradetia.ServiceBridge.client.screens;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.Button;

import com.bradetia.ServiceBridge.AppRun;
import com.bradetia.ServiceBridge.R;
import com.bradetia.ServiceBridge.client.CFUtils;
import com.bradetia.ServiceBridge.job.filter.JobFilterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Jobs 10-13: the job lists by category and day, their filter, the supervisor view and a location's job history. */
@RunWith(RobolectricTestRunner.class)
public class JobListTest {

	@Test
	public void dashboardRowsOpenTheirCategoryForToday() throws Exception {
		Activity dashboard = Jobs1Run.dashboard();
		Activity due = Jobs1Run.openList(dashboard, "Jobs due today");
		AppRun.waitForText(due, "#WO-1001");
		assertTrue(due instanceof ScreenJobList);
		List<String> texts = AppRun.texts(due);
		assertTrue(texts.contains("Jobs due today"));
		// The list's title row carries today's date in the format that CFUtils uses for day
		// headers.
		assertTrue(texts.contains(CFUtils.formatForJobDayTitle(Calendar.getInstance())));
		assertTrue(texts.contains("#WO-1002"));
		assertFalse("tomorrow's job is not due today", texts.contains("#WO-1004"));
		assertTrue("the any-time job is due today", Jobs1Run.rows(due).toString().contains("#WO-1009"));

		due.finish();
		// Finishing the due list and settling the dashboard brings the dashboard back, so the
		// Estimates list can be opened; it must hold no work order.
		Activity estimates = Jobs1Run.openList(AppRun.settle(dashboard), "Estimates");
		AppRun.waitForText(estimates, "#EST-1003");
		assertFalse(AppRun.texts(estimates).contains("#WO-1001"));
	}

	@Test
	public void workOrderListGroupsItsJobsByDay() throws Exception {
		Activity list = Jobs1Run.openList(Jobs1Run.dashboard(), "Work orders");
		AppRun.waitForText(list, "#WO-1004");
		List<String> rows = Jobs1Run.rows(list);
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		// The day headers are found by their formatted dates; tomorrow's header must come after
		// today's, and the row right after each header is a job of that day, with WO-1004 under
		// tomorrow.
		int today = rows.indexOf(CFUtils.formatForJobDayTitle(Calendar.getInstance()));
		int next = rows.indexOf(CFUtils.formatForJobDayTitle(tomorrow));
		assertTrue(rows.toString(), today >= 0 && next > today);
		assertTrue(rows.get(today + 1).contains("#WO-"));
		assertTrue(rows.get(next + 1).contains("#WO-1004"));
	}

	@Test
	public void filterHidesTheUncheckedStatus() throws Exception {
		Activity list = Jobs1Run.openList(Jobs1Run.dashboard(), "Work orders");
		AppRun.waitForText(list, "#WO-1001");
		list.findViewById(R.id.bt_job_top_action).performClick();
		Activity filter = AppRun.settle(list);
		assertTrue(filter instanceof JobFilterActivity);
		// Tapping the Finished status row unchecks it, and saving closes the filter screen.
		filter.findViewById(R.id.job_filter_fragment_status_finished_layout).performClick();
		filter.findViewById(R.id.job_filter_fragment_action_save_button).performClick();
		AppRun.settle(filter);
		assertTrue(filter.isFinishing());

		Jobs1Run.resume(list);
		// After the list resumes, its filter button reads "Filter(1)", and it keeps WO-1001 while
		// the finished WO-1005 drops out.
		AppRun.waitForText(list, "Filter(1)");
		AppRun.waitForText(list, "#WO-1001");
		assertFalse("the finished job is filtered out", AppRun.texts(list).contains("#WO-1005"));
	}

	/**
	 * Runs on a large landscape tablet with native graphics, where the dashboard holds the list,
	 * its filter and the job in side-by-side panes instead of starting new screens.
	 */
	@Test
	@Config(qualifiers = "sw600dp-w1024dp-h768dp-land")
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void tabletShowsListFilterAndJobSideBySide() throws Exception {
		Activity screen = Jobs1Run.dashboard();
		assertTrue(screen instanceof ScreenDashboardJobs);
		AppRun.waitForText(screen, "Work orders");
		assertFalse(screen.findViewById(R.id.ibtn_bar_job_client).isShown());
		AppRun.clickRow(screen, "Work orders");
		AppRun.waitForText(screen, "#WO-1005");
		AppRun.withText(screen.getWindow().getDecorView(), " Filter ").performClick();
		AppRun.waitForText(screen, "Finished");
		screen.findViewById(R.id.job_filter_fragment_status_finished_layout).performClick();
		screen.findViewById(R.id.job_filter_fragment_action_save_button).performClick();
		AppRun.waitForText(screen, " Filter(1) ");
		AppRun.waitForText(screen, "#WO-1001");
		assertFalse(AppRun.texts(screen).contains("#WO-1005"));

		AppRun.clickRow(screen, "#WO-1001");
		AppRun.waitForText(screen, "Seasonal AC maintenance");
		FragmentManager panes = ((ScreenDashboardJobs) screen).getSupportFragmentManager();
		assertTrue("the list stays beside the job", panes.findFragmentById(R.id.ll_list_fragment_place) instanceof FragmentJobList);
		assertTrue(panes.findFragmentById(R.id.ll_detail_fragment_place) instanceof FragmentJobClient);
		// settle() returning the same screen shows that opening the job started no new activity.
		assertTrue(AppRun.settle(screen) == screen);
		View list = screen.findViewById(R.id.ll_list_fragment_place);
		View detail = screen.findViewById(R.id.ll_detail_fragment_place);
		int[] l = new int[2];
		int[] d = new int[2];
		list.getLocationOnScreen(l);
		detail.getLocationOnScreen(d);
		// The list pane must end at or before the detail pane's left edge, and both panes must be
		// taller than 500 pixels.
		assertTrue(l[0] + list.getWidth() <= d[0] && list.getHeight() > 500 && detail.getHeight() > 500);
		assertTrue(AppRun.texts(screen).contains("Details") && !AppRun.texts(screen).contains("New visit"));
		// A screenshot of the tablet layout is written under target.
		AppRun.png(screen, "target/screens_tablet_job.png");
	}

	@Test
	public void supervisorSeesTheJobsOfTheTeamsPickedInItsSettings() throws Exception {
		// the company's supervisor device: employee 104 of the Supervisors team, which supervises Team Bravo
		Activity list = Jobs1Run.openList(Jobs1Run.dashboard(1, 104, 3), "Supervisor");
		assertTrue(list instanceof ScreenJobList);
		AppRun.waitForText(list, "#WO-1007");
		assertFalse("Team Alpha is not supervised", Jobs1Run.rows(list).toString().contains("#WO-1001"));

		list.findViewById(R.id.bt_job_top_action).performClick();
		Activity settings = AppRun.settle(list);
		assertTrue(settings instanceof ScreenSupervisorSettings);
		// The teams button has text only once the saved settings are loaded, and the test waits
		// for that before changing them.
		AppRun.waitFor("the saved settings", () -> ((Button) settings.findViewById(R.id.bt_sr_teams)).getText().length() > 0);
		settings.findViewById(R.id.bt_sr_teams).performClick();
		AlertDialog teams = ShadowAlertDialog.getLatestAlertDialog();
		// Choosing Team Bravo in the dialog turns it off, which is why WO-1007 later leaves the
		// list.
		Jobs2Run.chooseInDialog("Team Bravo");
		teams.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Jobs1Run.idle();
		settings.findViewById(R.id.bt_sr_save).performClick();
		AppRun.settle(settings);
		assertTrue(settings.isFinishing());

		Jobs1Run.resume(list);
		AppRun.waitFor("the list without Team Bravo", () -> !Jobs1Run.rows(list).toString().contains("#WO-1007"));
	}

	@Test
	public void salesRepSettingsFilterTheRepresentedJobsByStatus() throws Exception {
		// the company's sales rep device: employee 103, on no team
		Activity list = Jobs1Run.openList(Jobs1Run.dashboard(1, 103, 0), "Represented");
		assertTrue(list instanceof ScreenJobList);
		AppRun.waitForText(list, "#WO-1007");
		list.findViewById(R.id.bt_job_top_action).performClick();
		Activity settings = AppRun.settle(list);
		assertTrue(settings instanceof ScreenSalesRepSettings);
		AppRun.waitFor("the saved settings", () -> ((Button) settings.findViewById(R.id.bt_sr_teams)).getText().length() > 0);
		settings.findViewById(R.id.bt_sr_status).performClick();
		AlertDialog statuses = ShadowAlertDialog.getLatestAlertDialog();
		// Active Job is turned off, so the status button no longer names it, and WO-1007 must
		// leave the list once it resumes.
		Jobs2Run.chooseInDialog("Active Job");
		statuses.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Jobs1Run.idle();
		assertFalse(((Button) settings.findViewById(R.id.bt_sr_status)).getText().toString().contains("Active Job"));
		settings.findViewById(R.id.bt_sr_save).performClick();
		AppRun.settle(settings);
		assertTrue(settings.isFinishing());

		Jobs1Run.resume(list);
		AppRun.waitFor("the list without active jobs", () -> !AppRun.texts(list).contains("#WO-1007"));
	}

	@Test
	public void salesRepAssignsATeamToItsPendingJobWithoutOne() throws Exception {
		Activity job = representedJob("#WO-1011");
		View team = job.findViewById(R.id.bt_job_team_salesrep);
		assertTrue("the rep may pick a team", team.isShown() && team.isEnabled());
		team.performClick();
		Jobs2Run.chooseInDialog("Team Alpha");
		Jobs1Run.idle();
		job.findViewById(R.id.bt_submit_edit).performClick();
		Jobs1Run.confirm("Assign a supervisor and sales rep?");
		// The confirmed edit sends UpdateJobForSalesRep with TeamId "1" for Team Alpha.
		assertEquals("1", Jobs1Run.awaitCall("UpdateJobForSalesRep").get("TeamId").getAsString());
	}

	@Test
	public void substatusOfAJobTheSalesRepMayNotChangeOpensItsChoice() throws Exception {
		Activity job = representedJob("#WO-1007");
		// The substatus button of WO-1007 opens a choice dialog that lists "Assigned".
		job.findViewById(R.id.bt_job_substatus_salesrep).performClick();
		Jobs1Run.idle();
		assertTrue(AppRun.dialogTexts().toString(), AppRun.dialogTexts().contains("Assigned"));
	}

	@Test
	public void secondCompanysSalesRepSeesTheWorkOrderItRepresents() throws Exception {
		// SB360 loads no teams, so the rep's list shows only the jobs without a team, once picked in its settings
		Activity list = Jobs1Run.openList(Jobs1Run.dashboard(2, 2103, 2002), "Represented");
		list.findViewById(R.id.bt_job_top_action).performClick();
		Activity settings = AppRun.settle(list);
		AppRun.waitFor("the saved settings", () -> ((Button) settings.findViewById(R.id.bt_sr_status)).getText().length() > 0);
		settings.findViewById(R.id.bt_sr_teams).performClick();
		// Choosing "<Not Specified>" takes in the jobs without a team, the only way WO-2014
		// reaches this rep's list.
		Jobs2Run.chooseInDialog("<Not Specified>");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Jobs1Run.idle();
		settings.findViewById(R.id.bt_sr_save).performClick();
		AppRun.settle(settings);
		Jobs1Run.resume(list);
		AppRun.waitForText(list, "#WO-2014");
	}

	@Test
	public void historyListsTheJobsOfTheLocation() throws Exception {
		Activity job = AppRun.openJob(Jobs1Run.dashboard(), "WO-1001");
		job.findViewById(R.id.bt_job_history).performClick();
		Activity history = AppRun.settle(job);
		assertTrue(history instanceof ScreenJobListHistory);
		AppRun.waitForText(history, "#WO-1006");
		List<String> texts = AppRun.texts(history);
		assertTrue(texts.contains("Job History"));
		assertTrue(texts.contains("#EST-1008"));
		assertFalse("another location's job", texts.contains("#WO-1002"));
		// The history screen must load with exactly one RetrieveJobsByLocation call.
		assertEquals(1, Jobs1Run.calls("RetrieveJobsByLocation").size());
	}

	/** Company 1's sales rep opens the job with this number from its "Represented" list. */
	private static Activity representedJob(String number) throws Exception {
		Activity list = Jobs1Run.openList(Jobs1Run.dashboard(1, 103, 0), "Represented");
		AppRun.waitForText(list, number);
		AppRun.clickRow(list, number);
		return AppRun.settle(list);
	}
}
