/*
 * Activity that hosts a custom form list fragment, picking the job or dashboard list from the same
 * VS_CUSTOM_FORMS_DISPLAY_TYPE preference that ScreenCustomForm reads.
 */
package com.bradetia.ServiceBridge.client.screens;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.Window;

import com.bradetia.ServiceBridge.R;
import com.bradetia.ServiceBridge.client.AppGlobal;

public class ScreenCustomFormList extends BaseScreen
{

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		AppGlobal.getInstance().setContextNotNull(this);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.screen_custom_form_list);

		FragmentManager fragmentManager=getSupportFragmentManager();
		// Non-null when the activity is recreated and the earlier fragment was restored, which
		// keeps a duplicate from being added.
		Fragment fragment=fragmentManager.findFragmentById(R.id.ll_custom_form_list_place);

		/*
		 * NOTE: The fragment is chosen at runtime from the display type preference
		 */
		if (fragment==null)
		{
			// Defaults to 0; 1 selects the job list and 2 the dashboard list.
			int displayType = AppGlobal.getInstance().GC.getPrfInteger("VS_CUSTOM_FORMS_DISPLAY_TYPE",0);
			if (displayType==1)
				fragment = new FragmentCustomFormListJob();
			else if (displayType==2)
				fragment = new FragmentCustomFormListDashboard();

			fragmentManager.beginTransaction().add(R.id.ll_custom_form_list_place,
					fragment).commit();

		}
	}
	
}
