package com.bradetia;

public class BuildVars {

    /**
     * WSParam.version() reads DebugVars.APIVersion, not this constant; keep both equal.
     */
    public static final String APIVersion = "4.0";// WSParam.version()
    public static final String releaseNumber = "1.0.8";

    // build flavour: 'P', 'S' or 'L'
    public static final String SPX = "P";

}
