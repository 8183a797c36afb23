package com.bradetia.ServiceBridge;

/**
 * Build constants, written by hand in the form the Android Gradle plugin generates them.
 * VERSION_NAME and VERSION_CODE must match the manifest.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.bradetia.ServiceBridgeSCEO";
    public static final int VERSION_CODE = 108;
    public static final String VERSION_NAME = "1.0.8";
    /**
     * Folder under external storage that holds the databases; null keeps them in the app's
     * private database folder.
     */
    public static final String setting_database_external_folder = null;
}
