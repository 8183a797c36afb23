/*
 * Stand-in for com.google.android.gms.maps.SupportMapFragment (play-services-maps for the support
 * library, not served here; 17+ is AndroidX): a support-library Fragment that shows a plain
 * placeholder view (MapPlaceholderView) and hands its GoogleMap to getMapAsync callbacks on the
 * main thread once the view exists.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {

    private final Handler _handler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> _waiting = new ArrayList<>();
    private GoogleMap _map;

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MapPlaceholderView view = new MapPlaceholderView(inflater.getContext());
        _map = new GoogleMap(view);
        view.setMap(_map);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        List<OnMapReadyCallback> waiting = new ArrayList<>(_waiting);
        _waiting.clear();
        for (OnMapReadyCallback callback : waiting) {
            deliver(callback);
        }
    }

    @Override
    public void onDestroyView() {
        // a new view gets a new map
        _map = null;
        super.onDestroyView();
    }

    /**
     * The callback always runs later on the main thread, also when the map already exists; a call
     * made before the view exists waits for it.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (_map != null) {
            deliver(callback);
        } else {
            _waiting.add(callback);
        }
    }

    private void deliver(final OnMapReadyCallback callback) {
        _handler.post(new Runnable() {
            @Override
            public void run() {
                if (_map != null) {
                    callback.onMapReady(_map);
                } else {
                    _waiting.add(callback);
                }
            }
        });
    }
}
