/*
 * Drives a uniMagReader card swiper through the CardReader API. init builds the reader, loads an
 * XML config copied from a raw resource, registers for callbacks and, if SharedPreferences holds a
 * saved profile, connects with it. initAutoConfiguration asks the reader to derive a profile; on
 * completion the profile is stored as JSON and used to connect, so later init calls reuse it. The
 * uniMagReaderMsg callbacks turn reader events into CardReader notify calls. _swipeInProgress is
 * set by initCardSwipe and cleared by cancel, release, disconnect and card data, and it decides
 * whether a timeout also deletes the saved profile.
 */
package com.bradetia.sb.cardreader.idTech;

import IDTech.MSR.XMLManager.StructConfigParameters;
import IDTech.MSR.uniMag.uniMagReader;
import IDTech.MSR.uniMag.uniMagReaderMsg;

import android.content.Context;
import android.content.SharedPreferences;

import com.bradetia.ServiceBridge.R;
import com.bradetia.ServiceBridge.client.AppGlobal;
import com.bradetia.SysLog;

import org.json.JSONException;
import org.json.JSONObject;

public class ShuttleUniMag2CardReader extends IdTechCardReader implements uniMagReaderMsg {

    /**
     * Preference file and key for the profile, kept as a JSON string: init reads it,
     * onReceiveMsgAutoConfigCompleted writes it, and onReceiveMsgTimeout removes it when no swipe
     * is active.
     */
    private static final String PREF_NAME = "ShuttleUniMag2CardReader";
    private static final String PREF_KEY_CARD_READER_CONFIGURATION = "com.bradetia.sb.cardreader.idTech.ShuttleUniMag2CardReader.PREF_KEY_CARD_READER_CONFIGURATION";

    private static final String CONFIG_FILE_NAME = "shuttle_unimag2_config";
    private uniMagReader _uniMagReader = null;

    /**
     * Read only by onReceiveMsgTimeout.
     */
    private boolean _swipeInProgress = false;

    public ShuttleUniMag2CardReader(Context context) {
        super(context);
    }

    /**
     * Must run before initCardSwipe or initAutoConfiguration, since both use _uniMagReader without
     * a null check. Returns true if the XML loads or a saved profile exists.
     */
    @Override
    public boolean init() {
        SysLog.print(getClass().getSimpleName() + " init");
        _uniMagReader = new uniMagReader(this, getContext(), uniMagReader.ReaderType.SHUTTLE);
        _uniMagReader.setTimeoutOfSwipeCard(CARD_SWIPER_TIMEOUT_SECONDS);

        // The config file is rewritten from the raw resource on every init; a failed copy gives a
        // null path.
        String FilePath = getConfigPath(R.raw.shuttle_unimag2_config, CONFIG_FILE_NAME);
        _uniMagReader.setXMLFileNameWithPath(FilePath);

        boolean loaded = _uniMagReader.loadingConfigurationXMLFile(false);
        SysLog.print(getClass().getSimpleName() + " loaded " + loaded);
        SysLog.print(getClass().getSimpleName() + " support " + _uniMagReader.getSupportStatus());
        _uniMagReader.registerListen();

        SharedPreferences pref = getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String configProfileString = pref.getString(PREF_KEY_CARD_READER_CONFIGURATION, null);

        // -- use configuration profile
        if (configProfileString != null) {
            SysLog.print(getClass().getSimpleName() + " init profile");
            // A stored string that is not valid JSON, or that lacks a key, gives a null profile
            // from getProfileFromString, and that null is still passed to connectWithProfile.
            StructConfigParameters configProfile = getProfileFromString(pref.getString(PREF_KEY_CARD_READER_CONFIGURATION, ""));
            boolean initedProfile = _uniMagReader.connectWithProfile(configProfile);
            SysLog.print(getClass().getSimpleName() + " init profile " + initedProfile);
            // A stored profile counts as loaded even when connectWithProfile returned false.
            loaded = true;
        }

        if (!loaded) {
            return false;
        }

        return true;
    }

    @Override
    public void release() {
        SysLog.print(getClass().getSimpleName() + " release");

        _swipeInProgress = false;

        // The null check and reset let release run more than once; later calls only clear the
        // flag.
        if (_uniMagReader != null) {
            _uniMagReader.release();
            _uniMagReader = null;
        }
    }

    @Override
    public void initCardSwipe() {
        SysLog.print(getClass().getSimpleName() + " initCardSwipe");
        // Set before startSwipeCard so a timeout raised during the swipe keeps the saved profile.
        _swipeInProgress = true;
        _uniMagReader.startSwipeCard();
    }

    @Override
    public void cancelCardSwipe() {
        SysLog.print(getClass().getSimpleName() + " cancelCardSwipe");
        _swipeInProgress = false;

        // Lets cancel run before init or after release, when it only clears the flag.
        if (_uniMagReader != null) {
            _uniMagReader.stopSwipeCard();
        }
    }

    @Override
    public boolean initAutoConfiguration() {
        // The auto-config call is posted through the app controller to run later, so this method
        // returns true before the reader starts, and the started result is only logged. Progress
        // and completion arrive through onReceiveMsgAutoConfigProgress and
        // onReceiveMsgAutoConfigCompleted.
        AppGlobal.getInstance().GC.getAppController().postMainRunnable(new Runnable() {
            @Override
            public void run() {
                boolean started = _uniMagReader.startAutoConfig(getConfigPath(R.raw.shuttle_unimag2_config, CONFIG_FILE_NAME), true);
                SysLog.print(getClass().getSimpleName() + " initAutoConfiguration " + started);
            }
        });

        return true;
    }

    // ----------------------------------------------------------
    // -- INTERNAL METHODS / HELPERS
    // ----------------------------------------------------------

    private String getProfileString(StructConfigParameters configProfile) {
        // Writes the profile's sixteen settings under fixed keys that getProfileFromString reads
        // back, with short and byte values widened to JSON integers. If a put fails, the error is
        // printed and the keys added so far are still returned.
        JSONObject json = new JSONObject();

        try {
            json.put("DirectionOutputWave", configProfile.getDirectionOutputWave());
            json.put("FrequenceInput", configProfile.getFrequenceInput());
            json.put("FrequenceOutput", configProfile.getFrequenceOutput());
            json.put("RecordBufferSize", configProfile.getRecordBufferSize());
            json.put("RecordReadBufferSize", configProfile.getRecordReadBufferSize());
            json.put("WaveDirection", configProfile.getWaveDirection());

            json.put("highThreshold", configProfile.gethighThreshold());
            json.put("lowThreshold", configProfile.getlowThreshold());

            json.put("Min", configProfile.getMin());
            json.put("Max", configProfile.getMax());

            json.put("BaudRate", configProfile.getBaudRate());
            json.put("PreAmbleFactor", configProfile.getPreAmbleFactor());

            json.put("ShuttleChannel", configProfile.getShuttleChannel());
            json.put("ForceHeadsetPlug", configProfile.getForceHeadsetPlug());
            json.put("UseVoiceRecognition", configProfile.getUseVoiceRecognition());
            json.put("VolumeLevelAdjust", configProfile.getVolumeLevelAdjust());

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json.toString();
    }

    /**
     * Parses the JSON and copies each key into a new StructConfigParameters, narrowing each getInt
     * result to the setter's type. Values written by getProfileString round-trip exactly, but a
     * ShuttleChannel of 300 would wrap to byte 44. Any parse error or missing key returns null
     * rather than a half-filled profile.
     */
    private StructConfigParameters getProfileFromString(String profileString) {

        StructConfigParameters configProfile = null;
        try {
            JSONObject json = new JSONObject(profileString);
            configProfile = new StructConfigParameters();

            configProfile.setDirectionOutputWave((short) json.getInt("DirectionOutputWave"));
            configProfile.setFrequenceInput(json.getInt("FrequenceInput"));
            configProfile.setFrequenceOutput(json.getInt("FrequenceOutput"));
            configProfile.setRecordBufferSize(json.getInt("RecordBufferSize"));
            configProfile.setRecordReadBufferSize(json.getInt("RecordReadBufferSize"));
            configProfile.setWaveDirection(json.getInt("WaveDirection"));

            configProfile.sethighThreshold((short) json.getInt("highThreshold"));
            configProfile.setlowThreshold((short) json.getInt("lowThreshold"));

            configProfile.setMin((short) json.getInt("Min"));
            configProfile.setMax((short) json.getInt("Max"));

            configProfile.setBaudRate(json.getInt("BaudRate"));
            configProfile.setPreAmbleFactor((short) json.getInt("PreAmbleFactor"));

            configProfile.setShuttleChannel((byte) json.getInt("ShuttleChannel"));
            configProfile.setForceHeadsetPlug((short) json.getInt("ForceHeadsetPlug"));
            configProfile.setUseVoiceRecognition((short) json.getInt("UseVoiceRecognition"));
            configProfile.setVolumeLevelAdjust((short) json.getInt("VolumeLevelAdjust"));

        } catch (Exception ex) {
            configProfile = null;
        }

        return configProfile;
    }

    // ----------------------------------------------------------
    // -- uniMagReaderMsg implementation
    // ----------------------------------------------------------
    @Override
    public void onReceiveMsgToConnect() {
        // Each callback logs its name. Where CardReader has a matching notify method, the callback
        // forwards the event; callbacks with only a log line pass nothing on.
        SysLog.print(getClass().getSimpleName() + " onReceiveMsgToConnect");
        notifyCardReaderConnecting();
    }

    @Override
    public void onReceiveMsgConnected() {
        SysLog.print(getClass().getSimpleName() + " onReceiveMsgConnected");
        notifyCardReaderConnected();
    }

    @Override
    public void onReceiveMsgDisconnected() {
        // A disconnect ends any swipe, so a later timeout clears the saved profile.
        _swipeInProgress = false;
        SysLog.print(getClass().getSimpleName() + " onReceiveMsgDisconnected");
    }

    @Override
    public void onReceiveMsgTimeout(String arg0) {
        SysLog.print(getClass().getSimpleName() + " onReceiveMsgTimeout");

        // With no swipe active, the saved profile is removed, so the next init connects from the
        // XML config alone until auto-configuration stores a new one; a timeout during a swipe
        // keeps it. Listeners are notified in both cases.
        if (!_swipeInProgress) {
            SharedPreferences pref = getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            pref.edit().remove(PREF_KEY_CARD_READER_CONFIGURATION).commit();
        }

        notifyCardReaderConnectTimeout();
    }

    @Override
    public void onReceiveMsgToSwipeCard() {
        SysLog.print(getClass().getSimpleName() + " onReceiveMsgToSwipeCard");
        notifyCardReaderSwipeReady();
    }

    @Override
    public void onReceiveMsgCommandResult(int cmdId, byte[] respData) {
        SysLog.print(getClass().getSimpleName() + " onReceiveMsgCommandResult");
    }

    @Override
    public void onReceiveMsgCardData(byte swipeStatus, byte[] cardData) {
        // Cleared before notifying, so a listener that starts a new swipe from this callback
        // leaves the flag set.
        _swipeInProgress = false;

        SysLog.print(getClass().getSimpleName() + " onReceiveMsgCardData");
        notifyCardReaderSwipeCompleted(swipeStatus, cardData);
    }

    @Override
    public void onReceiveMsgProcessingCardData() {
        SysLog.print(getClass().getSimpleName() + " onReceiveMsgProcessingCardData");
        notifyCardReaderProccesingSwipe();
    }

    @Override
    public void onReceiveMsgToCalibrateReader() {
        SysLog.print(getClass().getSimpleName() + " onReceiveMsgToCalibrateReader");
    }

    public void onReceiveMsgSDCardDFailed(String filePath) {
        SysLog.print(getClass().getSimpleName() + " onReceiveMsgSDCardDFailed");
    }

    @Override
    public void onReceiveMsgFailureInfo(int bayTrailState, String error) {
        SysLog.print(getClass().getSimpleName() + " onReceiveMsgFailureInfo " + bayTrailState + " " + error);
    }

    @Override
    public void onReceiveMsgAutoConfigProgress(int progressValue) {
        SysLog.print(getClass().getSimpleName() + " onReceiveMsgAutoConfigProgress " + progressValue);
        notifyAutoConfigurationUpdate(progressValue);
    }

    /**
     * This three-argument overload only logs; the one-argument version forwards progress to
     * listeners.
     */
    public void onReceiveMsgAutoConfigProgress(int progressValue, double dBmV, String strBay) {
        SysLog.print(getClass().getSimpleName() + " onReceiveMsgAutoConfigProgress " + progressValue + " " + strBay);
    }

    @Override
    public void onReceiveMsgAutoConfigCompleted(StructConfigParameters profile) {
        SysLog.print(getClass().getSimpleName() + " onReceiveMsgAutoConfigCompleted " + profile.toString());
        SharedPreferences pref = getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // commit writes synchronously, so the profile is saved for the next init before
        // connectWithProfile runs.
        pref.edit().putString(PREF_KEY_CARD_READER_CONFIGURATION, getProfileString(profile)).commit();

        _uniMagReader.connectWithProfile(profile);
    }

    @Override
    public boolean getUserGrant(int nType, String strMessage) {
        SysLog.print(getClass().getSimpleName() + " getUserGrant " + nType + " " + strMessage);
        // Grants only requests of type 0 and refuses every other type.
        return (nType == 0);
    }
}
