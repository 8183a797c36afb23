package com.bradetia.ServiceBridge.client.screens;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;

import com.bradetia.ServiceBridge.AppRun;
import com.bradetia.ServiceBridge.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class Jobs1Explore {
	static String dlg() {
		Dialog d = ShadowDialog.getLatestDialog();
		if (d == null) return "null";
		String s = d.getClass().getSimpleName() + " showing=" + d.isShowing() + " " + Jobs1Run.texts(d.getWindow().getDecorView());
		return s.replace('\n', ' ');
	}
	@Test
	public void explore() throws Exception {
		Activity j = Jobs1Run.openJob(Jobs1Run.openList(Jobs1Run.dashboard(), "Work orders"), "WO-1001");
		System.out.println("EXPL job " + String.join("|", Jobs1Run.texts(j)).replace('\n', ' '));
		com.bradetia.IServiceBridge.GlobalController gc = com.bradetia.ServiceBridge.client.AppGlobal.getInstance().GC;
		com.bradetia.IServiceBridge.data.entity.Job jj = gc.findJob(1001);
		System.out.println("EXPL empl " + gc.get_EmployeesCash().size() + " ids=" + jj.getTeamMembersIdsSafe() + " team=" + jj.getTeamId() + " members=" + jj.TeamMembers + " empl=" + jj.TeamMembersEmpl + " enabled=" + j.findViewById(R.id.bt_job_team_info).isEnabled());
		j.findViewById(R.id.bt_job_team_info).performClick();
		Jobs1Run.idle();
		System.out.println("EXPL team " + dlg());
		Dialog d = ShadowDialog.getLatestDialog();
		ListView lv = d instanceof android.support.v7.app.AlertDialog ? ((android.support.v7.app.AlertDialog) d).getListView() : null;
		if (lv != null) for (int i = 0; i < lv.getAdapter().getCount(); i++) System.out.println("EXPL teamrow " + Jobs1Run.texts(lv.getAdapter().getView(i, null, lv)));
		d.dismiss();
		FragmentJobClient f = (FragmentJobClient) ((AppCompatActivity) j).getSupportFragmentManager().findFragmentById(R.id.fragment_screen_job_view_main_fragment_spot);
		f.onContextItemSelected(new RoboMenuItem(3));
		Jobs1Run.idle();
		System.out.println("EXPL susp1 " + dlg());
		((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Jobs1Run.idle();
		System.out.println("EXPL susp2 " + dlg());
		Dialog d2 = ShadowDialog.getLatestDialog();
		android.widget.EditText et = d2.findViewById(R.id.et_suspension_reason);
		System.out.println("EXPL et " + et);
		if (et != null) { et.setText("Waiting for part"); ((android.app.AlertDialog) d2).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); }
		for (int i = 0; i < 60; i++) Jobs1Run.idle();
		System.out.println("EXPL susp3 " + dlg());
		System.out.println("EXPL job after " + String.join("|", Jobs1Run.texts(j)).replace('\n', ' '));
		System.out.println("EXPL calls " + Jobs1Run.calls("ChangeJobStatus") + AppRun.backend.row("Jobs", 1001).get("SubstatusId") + " " + AppRun.backend.row("Jobs", 1001).get("SuspensionReason"));
		f.onContextItemSelected(new RoboMenuItem(2));
		for (int i = 0; i < 20; i++) Jobs1Run.idle();
		System.out.println("EXPL fin1 " + dlg());
	}
}
