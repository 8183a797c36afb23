/*
 * Supplies an empty FrameLayout as a container for another fragment.
 */
package com.bradetia.apt.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bradetia.ServiceBridge.R;

public class SingleChildFragment extends Fragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout frameLayout = new FrameLayout(getActivity());
		// A fragment transaction targets this fixed id to add the child into this container.
		frameLayout.setId(R.id.single_child_fragment_child_spot);
		return frameLayout;
	}
}
