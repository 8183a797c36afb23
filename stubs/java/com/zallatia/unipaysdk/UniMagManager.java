/*
 * Stand-in for com.zallatia.unipaysdk.UniMagManager, part of the UniPay reader SDK copy whose core is
 * not in the source (not served here): runs the reader tasks (connect, swipe, command,
 * auto-configuration) over its IOManager. No reader ever answers on the jack, so the app's own "no
 * reader" paths run: a connect reports onReceiveMsgToConnect and then, after CONNECT_TIMEOUT_MS,
 * onReceiveMsgTimeout; auto-configuration reports its progress through the profiles and then times
 * out the same way; a swipe or a command cannot start because no reader ever connected. Events
 * arrive on the main thread.
 */
package com.zallatia.unipaysdk;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.zallatia.unipay.StructConfigParameters;
import com.zallatia.unipay.UniPayReaderMsg;
import com.zallatia.unipaysdk.io.IOManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class UniMagManager {

    public enum TaskStartRet {
        SUCCESS, TASK_RUNNING, NOT_CONFIGURED, NOT_CONNECTED, RELEASED,
    }

    public enum TaskType {
        None, Connect, Swipe, Command, AutoConfig,
    }

    static final long CONNECT_TIMEOUT_MS = 10000;
    static final long AUTO_CONFIG_STEP_MS = 1000;
    static final int AUTO_CONFIG_STEPS = 4;

    private final UniPayReaderMsg _msg;
    private final IOManager _ioManager;
    private final Handler _handler = new Handler(Looper.getMainLooper());
    private boolean _connectWithCommand;
    private boolean _listening;
    private String _configPath;
    private boolean _configLoaded;
    private StructConfigParameters _config;
    private int _swipeTimeoutSeconds;
    private TaskType _runningTask = TaskType.None;
    private boolean _released;

    public UniMagManager(UniPayReaderMsg msg, Context context) {
        _msg = msg;
        _ioManager = new IOManager(msg, context);
    }

    public void setCfg_connectReaderWithCommand(boolean withCommand) {
        _connectWithCommand = withCommand;
    }

    /**
     * Starts listening for a reader on the jack; none is ever seen.
     */
    public void listener_register() {
        _listening = true;
    }

    public void release() {
        task_stop();
        _listening = false;
        _released = true;
        _ioManager.release();
    }

    public void config_setPath(String path) {
        _configPath = path;
    }

    /**
     * Nothing is downloaded (there is no network); the configuration file counts as loaded when it
     * can be read and names this phone's model.
     */
    public boolean config_load(boolean useXmlConfigFile) {
        _configLoaded = fileNamesModel(_configPath);
        return _configLoaded;
    }

    public boolean setCfg_config(StructConfigParameters config) {
        if (config == null) {
            return false;
        }
        _config = config.clone();
        _ioManager.setConfig(_config);
        return true;
    }

    public StructConfigParameters getCfg_config() {
        return _config;
    }

    public boolean setCfg_swipeTimeout(int seconds) {
        if (seconds < 0) {
            return false;
        }
        _swipeTimeoutSeconds = seconds;
        return true;
    }

    public TaskStartRet task_start_connect() {
        TaskStartRet ret = checkCanStart();
        if (ret != TaskStartRet.SUCCESS) {
            return ret;
        }
        if (_config == null) {
            return TaskStartRet.NOT_CONFIGURED;
        }
        _runningTask = TaskType.Connect;
        _handler.post(new Runnable() {
            @Override
            public void run() {
                _msg.onReceiveMsgToConnect();
            }
        });
        _handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                _runningTask = TaskType.None;
                _msg.onReceiveMsgTimeout("Connection timeout: no reader answered.");
            }
        }, CONNECT_TIMEOUT_MS);
        return TaskStartRet.SUCCESS;
    }

    /**
     * A swipe needs a connected reader, and none ever connects.
     */
    public TaskStartRet task_start_swipe() {
        TaskStartRet ret = checkCanStart();
        return ret != TaskStartRet.SUCCESS ? ret : TaskStartRet.NOT_CONNECTED;
    }

    /**
     * A command needs a connected reader, and none ever connects.
     */
    public TaskStartRet task_start_command(String command, int commandCode) {
        TaskStartRet ret = checkCanStart();
        return ret != TaskStartRet.SUCCESS ? ret : TaskStartRet.NOT_CONNECTED;
    }

    public TaskStartRet task_start_autoConfig(String xmlFileName) {
        TaskStartRet ret = checkCanStart();
        if (ret != TaskStartRet.SUCCESS) {
            return ret;
        }
        _runningTask = TaskType.AutoConfig;
        for (int step = 1; step <= AUTO_CONFIG_STEPS; step++) {
            final int progress = step * 100 / AUTO_CONFIG_STEPS;
            _handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    _msg.onReceiveMsgAutoConfigProgress(progress);
                }
            }, step * AUTO_CONFIG_STEP_MS);
        }
        _handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                _runningTask = TaskType.None;
                _msg.onReceiveMsgTimeout("Auto configuration failed: no reader answered.");
            }
        }, (AUTO_CONFIG_STEPS + 1) * AUTO_CONFIG_STEP_MS);
        return TaskStartRet.SUCCESS;
    }

    /**
     * Stops the running task; its pending events are dropped.
     */
    public void task_stop() {
        _handler.removeCallbacksAndMessages(null);
        _runningTask = TaskType.None;
    }

    public TaskType getState_getRunningTask() {
        return _runningTask;
    }

    public IOManager getIntern_IOManager() {
        return _ioManager;
    }

    private TaskStartRet checkCanStart() {
        if (_released) {
            return TaskStartRet.RELEASED;
        }
        if (_runningTask != TaskType.None) {
            return TaskStartRet.TASK_RUNNING;
        }
        return TaskStartRet.SUCCESS;
    }

    private static boolean fileNamesModel(String fileName) {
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
