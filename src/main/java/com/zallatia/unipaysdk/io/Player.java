package com.zallatia.unipaysdk.io;

import android.media.AudioTrack;

import com.zallatia.unipay.StructConfigParameters;

/**
 * 负责对音频进行播放。
 */
class Player {
    private AudioTrack commandAudioTrack;    
    /**
     * Read only by the constructor; 1 selects the UART track. Changing it afterwards has no
     * effect.
     */
    int communicationType  = 1;

    PlayerAudioTrack playerAudioTrack  = null;

    public Player() {    
        switch(communicationType){            
            case 0:
            	playerAudioTrack = new FreqCommPlayerAudioTrack();
                break;
            case 1:
            	playerAudioTrack = new UARTPlayerAudioTrack();
                break;
            default:
            	playerAudioTrack = new FreqCommPlayerAudioTrack();
        	    break;
        }
    }

    public void release() {
        stopCommand();
        if(commandAudioTrack != null) {
            commandAudioTrack.release();
            commandAudioTrack = null;
        }
    }

    /**
     * make a tone buffer as a square wave with one period
     * <p>
     * the first sample and the sample at the half period are 128
     * 
     * @param cfg
     * @param freq_tone
     *            frequency in Hz
     * @param sample_rate
     * @return one period of a tone of the given frequency
     */
    static byte[] synthesizeSquareWavePeriod(final StructConfigParameters cfg,
            final int freq_tone, final int sample_rate) {
        if (freq_tone <= 0 || sample_rate <= 0)
            throw new IllegalArgumentException();
        // Example: 44100 Hz and a 4000 Hz tone give 11 samples: one 128, 5 high, one 128, 4 low.
        int one_period_num_samples = (int) Math.round(sample_rate * 1d
                / (double) freq_tone);
        // samples of the second half, not counting its 128 value
        int half_period_num_samples = one_period_num_samples / 2 - 1;

        // Each sample is written as two bytes, so the buffer holds twice the sample count.
        byte[] beginValue = new byte[] { (byte) 128, (byte) 128 };
        byte[] highValue = new byte[] { (byte) -1, (byte) 1 };
        byte[] lowValue = new byte[] { (byte) 1, (byte) -1 };

        // invert the wave direction if configured
        if (cfg.getDirectionOutputWave() != 0) {
            byte[] t = lowValue;
            lowValue = highValue;
            highValue = t;
        }

        byte[] audioBuffer = new byte[one_period_num_samples * 2];

        // square wave buffer
        // beginning value
        System.arraycopy(beginValue, 0, audioBuffer, 0, 2);
        int windex = 2;
        // first half, one longer if odd
        for (int i = 0; i < half_period_num_samples + (one_period_num_samples & 1); ++i) {
            System.arraycopy(highValue, 0, audioBuffer, windex, 2);
            windex += 2;
        }
        // repeat beginning value
        System.arraycopy(beginValue, 0, audioBuffer, windex, 2);
        windex += 2;
        // second half
        for (int i = 0; i < half_period_num_samples; ++i) {
            System.arraycopy(lowValue, 0, audioBuffer, windex, 2);
            windex += 2;
        }

        return audioBuffer;
    }

    /**
     * configure for given device, before call to startPlaying*
     */
    public void setConfig(StructConfigParameters cfg) {
        // cannot reconfigure while active;
        if(commandAudioTrack != null && commandAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING)
            throw new IllegalStateException();
        // Checked after the play-state test; release() then drops any held command track before
        // the new config applies.
        if (cfg == null)
            throw new NullPointerException();
        this.release();
        playerAudioTrack.setConfig(cfg);
    }
    

     public void startPlayingCommand2(byte[] commandBuffer){
         if(commandBuffer == null) {
             throw new NullPointerException();
                }
         checkInitializationState();
         // Only one command track is held at a time; any previous one is stopped and released
         // first.
         stopCommand();
         commandAudioTrack = playerAudioTrack.getCommandAudioTrack(commandBuffer);
         // Starts playback and returns without waiting for it to finish.
         commandAudioTrack.play();
     }

    /**
     * stops and releases the command track if not already released
     */
    public void stopCommand() {
        if(commandAudioTrack != null) {
        	commandAudioTrack.stop();
        	commandAudioTrack.release();
            // Nulled after release, so repeated calls do nothing.
            commandAudioTrack = null;
        }
    }

    private void checkInitializationState() {
    	playerAudioTrack.checkInitializationState();
    }
}
