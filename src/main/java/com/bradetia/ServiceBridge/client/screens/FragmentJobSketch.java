/*
 * Uses the FragmentJobPicsBase picture screen for sketches, with IsRegularPics cleared and a
 * JobSketchPresenter attached.
 */
package com.bradetia.ServiceBridge.client.screens;

import android.os.Bundle;

import com.bradetia.IServiceBridge.presenter.JobSketchPresenter;
import com.bradetia.ServiceBridge.client.AppGlobal;

public class FragmentJobSketch extends FragmentJobPicsBase
{

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Set before super.onCreate, so the flag already holds while the base class's onCreate
		// runs.
		IsRegularPics = false;
		super.onCreate(savedInstanceState);
		initializePresenter();
	}
	
	public void initializePresenter()
	{
		presenter = new JobSketchPresenter(this, AppGlobal.getInstance().GC);
		super.setPresenter(presenter);		
	}	
	
}
