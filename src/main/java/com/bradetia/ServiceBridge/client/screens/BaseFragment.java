package com.bradetia.ServiceBridge.client.screens;

import android.support.v4.app.Fragment;

import com.bradetia.IServiceBridge.utils.StringUtilis;
import com.bradetia.ServiceBridge.client.AppGlobal;

/**
 * Base of the app's screen fragments. On pause it records its class name, which
 * GC.wasLastScreenOnPause compares in tablet mode to tell a return from a dialog or picker apart
 * from a fresh visit.
 */
public class BaseFragment extends Fragment {

	@Override
	public void onPause() {
		super.onPause();
		AppGlobal.getInstance().GC.setLastFragmentOnPause(StringUtilis.getClassName(this.getClass()));
	}
}
