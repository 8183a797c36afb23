/*
 * Stand-in for com.zallatia.unipaysdk.io.TonePlayer, part of the UniPay reader SDK copy whose core is
 * not in the source (not served here): the player of the tone that powers the reader. It keeps the
 * profile it is given; no tone is played, since no reader ever connects (see UniMagManager).
 */
package com.zallatia.unipaysdk.io;

import com.zallatia.unipay.StructConfigParameters;

public class TonePlayer {

    private StructConfigParameters _config;

    public TonePlayer() {
    }

    public void setConfig(StructConfigParameters config) {
        _config = config;
    }

    public void release() {
        _config = null;
    }
}
