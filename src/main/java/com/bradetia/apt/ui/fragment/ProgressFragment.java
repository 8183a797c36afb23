/*
 * Shows the progress layout as the fragment's whole view.
 */
package com.bradetia.apt.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bradetia.ServiceBridge.R;

public class ProgressFragment extends Fragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with no parent, so layout attributes on the layout's root are not applied.
		return inflater.inflate(R.layout.fragment_progress, null);
	}
}
