/*
 * Stand-in for com.zallatia.unipaysdk.io.FreqCommPlayerAudioTrack, part of the UniPay reader SDK
 * copy whose core is not in the source (not served here): the frequency-keyed command encoder.
 * Player always picks the UART encoder (UARTPlayerAudioTrack), so this one is only made, never
 * asked to encode; the stand-in has no frequency-keyed encoding.
 */
package com.zallatia.unipaysdk.io;

import android.media.AudioTrack;

class FreqCommPlayerAudioTrack extends PlayerAudioTrack {

    @Override
    public AudioTrack getCommandAudioTrack(byte[] command) {
        throw new UnsupportedOperationException("frequency-keyed command encoding is not part of the stand-in reader SDK");
    }
}
