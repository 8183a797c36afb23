/*
 * Shows regular job pictures: it sets IsRegularPics before the base onCreate runs, then creates a
 * JobPicsPresenter and hands it to the base class.
 */
package com.bradetia.ServiceBridge.client.screens;

import android.os.Bundle;

import com.bradetia.IServiceBridge.presenter.JobPicsPresenter;
import com.bradetia.ServiceBridge.client.AppGlobal;

public class FragmentJobPics extends FragmentJobPicsBase{

	@Override
	public void onCreate(Bundle savedInstanceState) {
		IsRegularPics =  true;		
		super.onCreate(savedInstanceState);	    	    
	    initializePresenter();
	}

	public void initializePresenter() {
		presenter = new JobPicsPresenter(this, AppGlobal.getInstance().GC);		
		super.setPresenter(presenter);
	}
	
}
