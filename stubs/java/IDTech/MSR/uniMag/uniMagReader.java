/*
 * Stand-in for IDTech.MSR.uniMag.uniMagReader (IDTech uniMag SDK, not served here): an audio-jack card
 * reader that never answers. Whatever is on the jack, no reader replies, so the app's own "no
 * reader" paths run: a connect (connectWithProfile) reports onReceiveMsgToConnect and then, after
 * CONNECT_TIMEOUT_MS, onReceiveMsgTimeout; auto-configuration reports its progress through the
 * profiles and then times out the same way; a swipe cannot start because no reader ever connected.
 * Events arrive on the main thread.
 */
package IDTech.MSR.uniMag;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import IDTech.MSR.XMLManager.StructConfigParameters;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class uniMagReader {

    public enum ReaderType {
        UNKNOWN, UM_OR_PRO, UM, UM_PRO, UM_II, SHUTTLE, UNIPAY,
    }

    public enum SupportStatus {
        UNSUPPORTED, SUPPORTED, MAYBE_SUPPORTED,
    }

    static final long CONNECT_TIMEOUT_MS = 10000;
    static final long AUTO_CONFIG_STEP_MS = 1000;
    static final int AUTO_CONFIG_STEPS = 4;

    private final uniMagReaderMsg _callback;
    private final Context _context;
    private final ReaderType _readerType;
    private final Handler _handler = new Handler(Looper.getMainLooper());
    private String _xmlFileName;
    private boolean _configLoaded;
    private boolean _listening;
    private StructConfigParameters _profile;
    private int _swipeTimeoutSeconds;
    // true while a connect or auto-configuration waits for the reader
    private boolean _taskRunning;
    private boolean _released;

    public uniMagReader(uniMagReaderMsg callback, Context context, ReaderType readerType) {
        _callback = callback;
        _context = context;
        _readerType = readerType;
    }

    public boolean setTimeoutOfSwipeCard(int seconds) {
        if (seconds < 0) {
            return false;
        }
        _swipeTimeoutSeconds = seconds;
        return true;
    }

    public void setXMLFileNameWithPath(String fileName) {
        _xmlFileName = fileName;
    }

    /**
     * Nothing is downloaded (there is no network); the configuration file counts as loaded when it
     * can be read and names this phone's model.
     */
    public boolean loadingConfigurationXMLFile(boolean downloadFromInternet) {
        _configLoaded = fileNamesModel(_xmlFileName);
        return _configLoaded;
    }

    public SupportStatus getSupportStatus() {
        return _configLoaded ? SupportStatus.SUPPORTED : SupportStatus.MAYBE_SUPPORTED;
    }

    /**
     * Starts listening for a reader on the jack; none is ever seen.
     */
    public void registerListen() {
        _listening = true;
    }

    public boolean connectWithProfile(StructConfigParameters profile) {
        if (profile == null || _released || _taskRunning) {
            return false;
        }
        _profile = profile;
        _taskRunning = true;
        _handler.post(new Runnable() {
            @Override
            public void run() {
                _callback.onReceiveMsgToConnect();
            }
        });
        _handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                _taskRunning = false;
                _callback.onReceiveMsgTimeout("Connection timeout: no reader answered.");
            }
        }, CONNECT_TIMEOUT_MS);
        return true;
    }

    /**
     * A swipe needs a connected reader, and none ever connects.
     */
    public boolean startSwipeCard() {
        return false;
    }

    /**
     * No swipe ever starts, so there is none to stop.
     */
    public void stopSwipeCard() {
    }

    public boolean startAutoConfig(String xmlFileName, boolean autoDetect) {
        if (_released || _taskRunning) {
            return false;
        }
        _taskRunning = true;
        for (int step = 1; step <= AUTO_CONFIG_STEPS; step++) {
            final int progress = step * 100 / AUTO_CONFIG_STEPS;
            _handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    _callback.onReceiveMsgAutoConfigProgress(progress);
                }
            }, step * AUTO_CONFIG_STEP_MS);
        }
        _handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                _taskRunning = false;
                _callback.onReceiveMsgTimeout("Auto configuration failed: no reader answered.");
            }
        }, (AUTO_CONFIG_STEPS + 1) * AUTO_CONFIG_STEP_MS);
        return true;
    }

    /**
     * Drops pending events; the reader cannot be used afterwards.
     */
    public void release() {
        _handler.removeCallbacksAndMessages(null);
        _taskRunning = false;
        _listening = false;
        _released = true;
    }

    static boolean fileNamesModel(String fileName) {
        if (fileName == null || Build.MODEL == null || Build.MODEL.isEmpty() || !new File(fileName).canRead()) {
            return false;
        }
        try {
            InputStream in = new FileInputStream(fileName);
            try {
                byte[] buffer = new byte[(int) new File(fileName).length()];
                int read = 0;
                while (read < buffer.length) {
                    int n = in.read(buffer, read, buffer.length - read);
                    if (n < 0) {
                        break;
                    }
                    read += n;
                }
                return new String(buffer, 0, read, "UTF-8").toLowerCase().contains(Build.MODEL.toLowerCase());
            } finally {
                in.close();
            }
        } catch (Exception e) {
            return false;
        }
    }
}
