/*
 * Wraps another fragment in a vertical ScrollView. onCreateView builds the scroll view around an
 * empty frame, and onViewCreated adds the fragment passed to setFragment into that frame as a
 * child. setFragment therefore has to be called before the view is created. getChildSavedState
 * returns the saved state of whichever fragment currently fills the frame.
 */
package com.bradetia.sb.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import com.bradetia.ServiceBridge.R;

public class ScrollFragment extends Fragment {
    private Fragment _fragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ScrollView scrollView = new ScrollView(getActivity());
        // Stretches the frame to at least the scroll view's height, so short content still fills
        // the screen.
        scrollView.setFillViewport(true);

        FrameLayout fragmentSpot = new FrameLayout(getActivity());
        fragmentSpot.setId(R.id.scroll_fragment_fragment_spot);

        scrollView.addView(fragmentSpot);

        return scrollView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Runs each time the view is created, adding the held fragment into the frame.
        getChildFragmentManager().beginTransaction().add(R.id.scroll_fragment_fragment_spot, _fragment).commit();
    }

    public SavedState getChildSavedState() {
        Fragment currentFragment = getChildFragmentManager().findFragmentById(R.id.scroll_fragment_fragment_spot);

        return getChildFragmentManager().saveFragmentInstanceState(currentFragment);
    }

    public void setFragment(Fragment fragment) {
        _fragment = fragment;
    }
    public Fragment getChildFragment() {
        return _fragment;
    }
}
