/*
 * Activity that hosts a custom form fragment in ll_custom_form_place, picks the job or dashboard
 * variant from the VS_CUSTOM_FORMS_DISPLAY_TYPE preference, and then registers a keyboard
 * visibility handler on that container.
 */
package com.bradetia.ServiceBridge.client.screens;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.Window;

import com.bradetia.ServiceBridge.R;
import com.bradetia.ServiceBridge.client.AppGlobal;

public class ScreenCustomForm extends BaseScreen
{

	/**
	 * Intent extra key; nothing in this class reads it.
	 */
	public static final String EXTRA_IS_CHILD_FORM = "com.bradetia.ServiceBridge.client.screens.ScreenCustomForm.EXTRA_IS_CHILD_FORM";
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		AppGlobal.getInstance().setContextNotNull(this);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.screen_custom_form);

		FragmentManager fragmentManager=getSupportFragmentManager();
		// After a configuration change the FragmentManager restores the earlier fragment, so it is
		// found here and a second one is not added.
		Fragment fragment=fragmentManager.findFragmentById(R.id.ll_custom_form_place);

		/*
		 * NOTE: The fragment is chosen at runtime from the display type preference
		 */
		if (fragment==null)
		{
			// The preference defaults to 0; 1 gives the job form and 2 the dashboard form.
			int displayType = AppGlobal.getInstance().GC.getPrfInteger("VS_CUSTOM_FORMS_DISPLAY_TYPE",0);
			if (displayType==1)
				fragment = new FragmentCustomFormJob();
			else if (displayType==2)
				fragment = new FragmentCustomFormDashboard();

			fragmentManager.beginTransaction().add(R.id.ll_custom_form_place,
					fragment).commit();

		}
		registerKeyboardVisibilityHandler(R.id.ll_custom_form_place);
	}
}
