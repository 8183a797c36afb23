/*
 * Job list variant that sets isJobHistoyKind before the base onCreate runs, so FragmentJobList's
 * setup already sees the flag.
 */
package com.bradetia.ServiceBridge.client.screens;

import android.os.Bundle;

public class FragmentJobListHistory extends FragmentJobList {	

		public FragmentJobListHistory()
		{	
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
            isJobHistoyKind = true;
			super.onCreate(savedInstanceState);
		}
	}
