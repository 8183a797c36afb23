package com.bradetia.ServiceBridge.client.screens;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.bradetia.ServiceBridge.R;
import com.bradetia.ServiceBridge.client.AppGlobal;
import com.bradetia.SysLog;

/**
 * Shown (state 66) when the local database cannot be opened at start, so the app cannot run. The
 * only way on is to close the app.
 */
public class AppStopView extends AppCompatActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppGlobal.getInstance().setContextNotNull(this);
		// Must come before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.app_stop_view);
		SysLog.print("=AppStopView shown: the database could not be opened=");

		((TextView) findViewById(R.id.tv_app_stop_message)).setText(R.string.app_stop_view_message);
		findViewById(R.id.bt_app_stop_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeApp();
			}
		});
	}

	@Override
	public void onBackPressed() {
		closeApp();
	}

	/**
	 * Closes this screen and every screen below it in the task.
	 */
	private void closeApp() {
		finishAffinity();
	}
}
