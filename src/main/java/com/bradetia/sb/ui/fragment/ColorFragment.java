/*
 * Fills its view with one solid random color that survives recreation: onCreate restores the color
 * from saved state or picks a new one, and onSaveInstanceState writes it back under BUNDLE_COLOR.
 */
package com.bradetia.sb.ui.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Random;

public class ColorFragment extends StateFragment{

    private static String BUNDLE_COLOR = "color";

    private int _color = Color.TRANSPARENT;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null && savedInstanceState.containsKey(BUNDLE_COLOR)){
            _color = savedInstanceState.getInt(BUNDLE_COLOR);
        } else {
            Random random = new Random();
            // nextInt(255) yields 0 to 254, so each channel is at most 254, and Color.rgb makes
            // the color fully opaque.
            _color = Color.rgb(random.nextInt(255), random.nextInt(255), random.nextInt(255));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = new View(getActivity());
        view.setBackgroundColor(_color);
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(BUNDLE_COLOR, _color);
    }

    @Override
    public boolean isScrollable() {
        // The content is a single plain view with nothing to scroll.
        return false;
    }
}
