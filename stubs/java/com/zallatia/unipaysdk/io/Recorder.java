/*
 * Stand-in for com.zallatia.unipaysdk.io.Recorder, part of the UniPay reader SDK copy whose core is
 * not in the source (not served here): the microphone recorder whose sample blocks IOManager's
 * record thread reads from getDataQueue(). No reader is on the jack, so no block ever arrives.
 */
package com.zallatia.unipaysdk.io;

import android.content.Context;

import com.zallatia.unipay.StructConfigParameters;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class Recorder {

    private final Context _context;
    private final BlockingQueue<short[]> _dataQueue = new LinkedBlockingQueue<short[]>();
    private StructConfigParameters _config;
    private boolean _recording;

    public Recorder(Context context) {
        _context = context;
    }

    public void setConfig(StructConfigParameters config) {
        _config = config;
    }

    public void start() {
        _recording = true;
    }

    public void stop() {
        _recording = false;
    }

    public void release() {
        stop();
        _dataQueue.clear();
    }

    public BlockingQueue<short[]> getDataQueue() {
        return _dataQueue;
    }
}
