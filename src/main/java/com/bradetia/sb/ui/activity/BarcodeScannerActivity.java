/*
 * Hosts a BarcodeScannerFragment as the one fragment of a SingleFragmentActivity; onCreate only
 * forwards to the superclass, and createFragment returns a new fragment on each call.
 */
package com.bradetia.sb.ui.activity;

import android.os.Bundle;

import com.bradetia.apt.ui.activity.SingleFragmentActivity;
import com.bradetia.sb.ui.fragment.BarcodeScannerFragment;

/**
 * Barcode scanner activity.
 */
public class BarcodeScannerActivity extends SingleFragmentActivity<BarcodeScannerFragment> {

    /**
     * The constant BARCODE_EXTRA.
     */
    public static final String BARCODE_EXTRA = "com.bradetia.sb.ui.activity.BarcodeScannerActivity.BARCODE_EXTRA";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public BarcodeScannerFragment createFragment() {
        return new BarcodeScannerFragment();
    }
}
