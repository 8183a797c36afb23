/*
 * Holds build constants and a lazily created singleton of runtime switches. The constructor picks
 * release and logging flags from the SPX flavour, and a final date check can override them. Other
 * code reads the flags through i(). WSParam.version() returns APIVersion, so changing it changes
 * the Version parameter in every request query.
 */
package com.bradetia;

import com.bradetia.IServiceBridge.utils.DateUtils;
import com.bradetia.IServiceBridge.utils.StringUtilis;

public class DebugVars {

    public static final String APIVersion = "4.0";// WSParam.version()
    public static final String releaseNumber = "1.0.8";
    public static final String SPX = "P";
    public static final String MAGIC_WORD_DEBUG = "dbgmode -s";

    /**
     * Query suffix concatenated at class load onto both form URLs, after their {OTK} placeholder.
     */
    public static final String XWeb_Form_Style = "&Background-Color=F2F2F2&StyleButtons=ON&Devider=ON&VisualIndicator=ON&XWebSecureLogo=ON&Font-Size=20px";
    public static final String PRF_WS_URL_XWeb_Form_Test = "https://integrator.t3secure.net/hpf/hpfmobile.aspx?otk={OTK}"+XWeb_Form_Style;
    public static final String PRF_WS_URL_XWeb_Form_Prod = "https://online.t3secure.net/hpf/hpfmobile.aspx?otk={OTK}"+XWeb_Form_Style;
    public static final String PRF_WS_URL_XWeb_Gateway_Test = "https://test.t3secure.net/x-chargeweb.dll";
    public static final String PRF_WS_URL_XWeb_Gateway_Prod = "https://gw.t3secure.net/x-chargeweb.dll";

    /**
     * True only for flavour "L"; with SPX set to "P" it returns false.
     */
    public static boolean isStaging() {
        return StringUtilis.strEqual(SPX, "L");
    }

    /**
     * Singleton
     */
    public static DebugVars i() {
        // Created on the first call and reused afterwards, so flag changes made on the instance
        // are seen by later callers.
        if (debugVars == null) {
            debugVars = new DebugVars();
        }
        return debugVars;
    }

    static boolean FLAG_ON = true;
    /**
     * Left uninitialised, so it is false; FLAG_ON is its true counterpart.
     */
    static boolean FLAG_OFF;

    // debug mode is forced on when today's date string equals this value
    static final String debug_diena = "2012.10.02xxxxx";

    private static DebugVars debugVars;

    /**
     * These initial values already match the "P" profile, and they stay in force when SPX is none
     * of "P", "S" or "L".
     */
    public boolean RELEASE = FLAG_ON;
    public boolean LOG_OUTPUT = FLAG_OFF;
    public boolean LOG_REQUESTS = FLAG_OFF;
    public boolean DEBUG = FLAG_OFF;
    public boolean DEBUG_SP = FLAG_OFF;
    public boolean SIM_DB_ERR = FLAG_OFF;

    public DebugVars() {
        if (StringUtilis.strEqual(SPX, "P")) {
            RELEASE = FLAG_ON;
            LOG_OUTPUT = FLAG_OFF;
            LOG_REQUESTS = FLAG_OFF;
            DEBUG = FLAG_OFF;
            DEBUG_SP = FLAG_OFF;
            SIM_DB_ERR = FLAG_OFF;
        }
        if (StringUtilis.strEqual(SPX, "S")) {
            RELEASE = FLAG_OFF;
            LOG_OUTPUT = FLAG_ON;
            LOG_REQUESTS = FLAG_OFF;
            DEBUG = FLAG_OFF;
            DEBUG_SP = FLAG_OFF;
            SIM_DB_ERR = FLAG_OFF;
        }
        // Same settings as "S": release off, console output on, all other switches off.
        if (StringUtilis.strEqual(SPX, "L")) {
            RELEASE = FLAG_OFF;
            LOG_OUTPUT = FLAG_ON;
            LOG_REQUESTS = FLAG_OFF;
            DEBUG = FLAG_OFF;
            DEBUG_SP = FLAG_OFF;
            SIM_DB_ERR = FLAG_OFF;
        }
        // Runs last, so on a matching day it overrides whichever flavour block ran and also turns
        // DEBUG on.
        if (StringUtilis.strEqual(DateUtils.getNowDateStr(), debug_diena)) {
            RELEASE = FLAG_OFF;
            LOG_OUTPUT = FLAG_ON;
            LOG_REQUESTS = FLAG_OFF;
            DEBUG = FLAG_ON;
            DEBUG_SP = FLAG_OFF;
            SIM_DB_ERR = FLAG_OFF;
        }
    }

}
