/*
 * Builds StateFragment instances through one shared factory. It swaps in a backend-specific
 * subclass for customer and contact editing, merges the fragment's backend defaults with the
 * caller's arguments, and gives each fragment a state id. The id is taken from the saved state
 * when there is one, so a restored fragment keeps it. A pending activity result recorded by
 * setActivityResult is handed, once, to the fragment whose id matches.
 */
package com.bradetia.sb.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.Hax;

import com.bradetia.ServiceBridge.client.AppGlobal;
import com.bradetia.sb.ui.fragment.contact.ContactEditFragment;
import com.bradetia.sb.ui.fragment.contact.ContactEditFragment360;
import com.bradetia.sb.ui.fragment.contact.ContactEditFragmentCEO;

import java.util.concurrent.atomic.AtomicLong;

public class FragmentFactory {
    /**
     * Source of new state ids, counting up from 0 within the process.
     */
    private static AtomicLong NextId = new AtomicLong();

    private static FragmentFactory Instance;

    /**
     * Holds one pending activity result; a later setActivityResult call replaces an undelivered
     * one.
     */
    private Long _activityResultFragmentId = null;
    private Integer _activityResultRequestCode = null;
    private Integer _activityResultCode = null;
    private Intent _activityResultData = null;

    private FragmentFactory() {
    }

    public <T extends StateFragment> T create(Class<T> fragmentClass, Fragment.SavedState initialSavedState, Bundle backendOptions) {
        StateFragment fragment = null;

        try {
            // getBackendOptions gets CEO only when the service backend check reports CEO; every
            // other case uses SB360.
            StateFragment.Backend backend = AppGlobal.getInstance().GC.IsBackendServiceCEO() ? StateFragment.Backend.CEO : StateFragment.Backend.SB360;
            Class<? extends StateFragment> type = getBackendFragmentClass(fragmentClass);
            // newInstance needs an accessible no-argument constructor; any failure lands in the
            // catch below.
            fragment = type.newInstance();
            fragment.GC = AppGlobal.getInstance().GC;
            fragment.setInitialSavedState(Hax.HaxSavedState(initialSavedState));
            // Caller options are merged last, so on duplicate keys they override the backend
            // defaults.
            fragment.setArguments(mergeBundles(fragment.getBackendOptions(backend), backendOptions));
            fragment.setFragmentFactory(this);

            Bundle savedStateBundle = Hax.HaxGetSavedStateBundle(initialSavedState);
            // The key matches the one StateFragment saves, which lets a re-created fragment keep
            // its id.
            if (savedStateBundle != null && savedStateBundle.containsKey("com.bradetia.sb.ui.fragment.StateFragment.KEY_STATE_FRAGMENT_ID")) {
                fragment.setStateFragmentId(savedStateBundle.getLong("com.bradetia.sb.ui.fragment.StateFragment.KEY_STATE_FRAGMENT_ID"));
            } else {
                fragment.setStateFragmentId(NextId.getAndAdd(1));
            }

            // The fields are cleared after delivery so the result reaches the fragment only once.
            if (_activityResultFragmentId != null && fragment.getStateFragmentId() == _activityResultFragmentId) {
                fragment.setActivityResult(_activityResultRequestCode, _activityResultCode, _activityResultData);
                _activityResultFragmentId = null;
                _activityResultRequestCode = null;
                _activityResultCode = null;
                _activityResultData = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return (T) fragment;
    }

    /**
     * Only CustomerEditFragment and ContactEditFragment are swapped: to the 360 variant when the
     * SB360 check holds, and to the CEO variant otherwise. Other classes pass through unchanged.
     */
    private <T extends StateFragment> Class<T> getBackendFragmentClass(Class<T> fragmentClass) {
        if (fragmentClass.equals(CustomerEditFragment.class)) {
            if (AppGlobal.getInstance().GC.IsBackendSB360()) {
                fragmentClass = (Class<T>) CustomerEditFragment360.class;
            } else {
                fragmentClass = (Class<T>) CustomerEditFragmentCEO.class;
            }
        }

        if (fragmentClass.equals(ContactEditFragment.class)) {
            if (AppGlobal.getInstance().GC.IsBackendSB360()) {
                fragmentClass = (Class<T>) ContactEditFragment360.class;
            } else {
                fragmentClass = (Class<T>) ContactEditFragmentCEO.class;
            }
        }

        return fragmentClass;
    }

    private Bundle mergeBundles(Bundle bundle1, Bundle bundle2) {
        Bundle mergedBundle = new Bundle();
        if (bundle1 != null) {
            mergedBundle.putAll(bundle1);
        }
        if (bundle2 != null) {
            mergedBundle.putAll(bundle2);
        }
        return mergedBundle;
    }

    public void setActivityResult(Long targetFragmentId, int requestCode, int resultCode, Intent data) {
        _activityResultFragmentId = targetFragmentId;
        _activityResultRequestCode = requestCode;
        _activityResultCode = resultCode;
        _activityResultData = data;
    }

    /**
     * Created lazily on the first call and reused afterwards.
     */
    public static FragmentFactory get() {
        if (Instance == null) {
            Instance = new FragmentFactory();
        }

        return Instance;
    }
}
