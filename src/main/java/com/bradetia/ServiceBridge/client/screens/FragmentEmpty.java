/*
 * Blank fragment that inflates the launcher layout and, on each resume, logs the event and resets
 * the shared detail bar state to zero, so no screen-specific detail bar setup from an earlier
 * screen remains. It has no presenter and no list.
 */
package com.bradetia.ServiceBridge.client.screens;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bradetia.ServiceBridge.R;
import com.bradetia.ServiceBridge.client.AppGlobal;
import com.bradetia.SysLog;

public class FragmentEmpty extends BaseFragment{

	View thisFragmentView;	
	
	LayoutInflater theInflater;
	ViewGroup theContainer;
	
	@Override
	public void onCreate(Bundle savedInstanceState ) {
		super.onCreate(savedInstanceState);  
	}
	
	protected View findViewById(int id) {
		return thisFragmentView.findViewById(id);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		
		this.theInflater=inflater;
		this.theContainer=container;
		
		thisFragmentView = theInflater.inflate( 
		R.layout.launcher,this.theContainer, false);
		return thisFragmentView;
	}

	@Override
	public void onResume() {		
		super.onResume();
		SysLog.print("FragmentEmpty >> onResume >> !!" );	
		
		AppGlobal.getInstance().setDetailBarState(0x0);
	}
}
