/*
 * Activity that shows who the device is assigned to: either a team name with its members listed
 * one per line, or a single employee name. It has a close button that finishes the activity. All
 * values come from the GlobalController held by AppGlobal.
 */
package com.bradetia.ServiceBridge.client.screens;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bradetia.IServiceBridge.GlobalController;
import com.bradetia.ServiceBridge.R;
import com.bradetia.ServiceBridge.client.AppGlobal;

public class TeamInfoView extends Activity implements IAView {

	/**
	 * Taken from the AppGlobal singleton when the activity is constructed, so AppGlobal must be
	 * set up first.
	 */
	GlobalController GC = AppGlobal.getInstance().GC;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppGlobal.getInstance().setContextNotNull(this);
		// requestWindowFeature has to run before setContentView, which happens in initAndSetUI
		// below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// shrink the window to half the screen
		if (GC.TM()) {
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			int width = metrics.widthPixels;
			int height = metrics.heightPixels;
			getWindow().setLayout((width / 2), (height / 2));
		}

		// Sets the content view, so the findViewById calls after this point find the team_info
		// views.
		initAndSetUI();

		LinearLayout ll_employee = (LinearLayout) findViewById(R.id.ll_employee);
		LinearLayout ll_team_name = (LinearLayout) findViewById(R.id.ll_team_name);
		if (GC.DeviceTeamAssigned()) {
			ll_employee.setVisibility(View.GONE);
			ll_team_name.setVisibility(View.VISIBLE);
			ll_team_name.setVisibility(View.VISIBLE);
			TextView tv_team_name = (TextView) findViewById(R.id.tv_team_name);
			tv_team_name.setText(GC.DeviceTeamName());
			TextView tv_members = (TextView) findViewById(R.id.tv_team_members);
			// The member list is split onto separate lines at each ", ", so "A, B" shows as two
			// lines.
			tv_members.setText(GC.DeviceTeamMembers().replace(", ","\n"));
		} else {
			ll_employee.setVisibility(View.VISIBLE);
			ll_team_name.setVisibility(View.GONE);
			ll_team_name.setVisibility(View.GONE);
			TextView tv = (TextView) findViewById(R.id.tv_empl_name);
			tv.setText(GC.DeviceEmployeeName());
		}
		((Button) findViewById(R.id.bt_close_team_info)).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						finish();
					}
				});
	}

	@Override
	public void onPause() {
	    super.onPause();
	}

	@Override
	public void initAndSetUI() {
		setContentView(R.layout.team_info);
		resetUI();
	}

	@Override
	public void resetUI() {
	}

}
