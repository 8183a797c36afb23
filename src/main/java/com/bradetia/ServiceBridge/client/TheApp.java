package com.bradetia.ServiceBridge.client;

import android.content.Context;

import com.bradetia.core.applciation.CoreApplication;

/**
 * Gives the application context to code that runs without an activity. The context is the one
 * application object, the same as CoreApplication.get().
 */
public class TheApp {

    private static final TheApp _instance = new TheApp();

    private TheApp() {
    }

    public static TheApp getInstance() {
        return _instance;
    }

    /**
     * Null only before the application's onCreate has run.
     */
    public Context getContext() {
        return CoreApplication.get();
    }
}
