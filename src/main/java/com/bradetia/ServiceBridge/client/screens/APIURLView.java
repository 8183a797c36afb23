package com.bradetia.ServiceBridge.client.screens;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.bradetia.IServiceBridge.GlobalController;
import com.bradetia.IServiceBridge.utils.StringUtilis;
import com.bradetia.ServiceBridge.R;
import com.bradetia.ServiceBridge.client.AppGlobal;

/**
 * Shows the backend API URL and lets the user change it. A changed URL is stored (preference
 * WS_URL) and the background service is woken so it picks the new URL up, as SettingsView does.
 */
public class APIURLView extends AppCompatActivity {

	private GlobalController GC;
	private EditText et_api_url;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppGlobal.getInstance().setContextNotNull(this);
		GC = AppGlobal.getInstance().GC;
		// Must come before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.api_url_view);

		et_api_url = (EditText) findViewById(R.id.et_api_url);
		// After recreation the EditText restores the text being edited itself.
		if (savedInstanceState == null) {
			et_api_url.setText(GC.getSBAPIURL());
		}

		findViewById(R.id.bt_api_url_save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
		findViewById(R.id.bt_api_url_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * An empty URL is refused with an error on the field. An unchanged one just closes the screen.
	 */
	private void save() {
		String url = et_api_url.getText().toString().trim();
		if (StringUtilis.strIsEmpty(url)) {
			et_api_url.setError(getString(R.string.api_url_view_empty_error));
			return;
		}
		if (!StringUtilis.strEqual(GC.getSBAPIURL(), url)) {
			GC.setSBAPIURL(url);
			GC.getAppController().wakeUpBgService("urlchanged");
		}
		finish();
	}
}
