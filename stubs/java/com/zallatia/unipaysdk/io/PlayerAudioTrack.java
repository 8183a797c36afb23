/*
 * Stand-in for com.zallatia.unipaysdk.io.PlayerAudioTrack, part of the UniPay reader SDK copy whose
 * core is not in the source (not served here): base of the encoders that turn a command into an
 * AudioTrack for the reader, with the profile they encode for.
 */
package com.zallatia.unipaysdk.io;

import android.media.AudioTrack;

import com.zallatia.unipay.StructConfigParameters;

public abstract class PlayerAudioTrack {

    protected StructConfigParameters config;

    public void setConfig(StructConfigParameters config) {
        this.config = config;
    }

    /**
     * @throws IllegalStateException before setConfig
     */
    public void checkInitializationState() {
        if (config == null) {
            throw new IllegalStateException("not configured");
        }
    }

    public abstract AudioTrack getCommandAudioTrack(byte[] command);
}
