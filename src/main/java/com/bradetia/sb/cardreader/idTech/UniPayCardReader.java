/*
 * Adapts a UniPayReader to the CardReader API. init copies an XML config out of resources, loads
 * it, registers for callbacks and, when SharedPreferences holds a JSON profile, reconnects with
 * it; auto-configuration produces and stores that profile. A swipe starts by sending an
 * enable-swiping command and calling startSwipeCard. A command result with id 201, a well-formed
 * frame and status byte 0x06 calls startSwipeCard once more. _swipeInProgress tracks the swipe and
 * decides whether a timeout discards the stored profile, and the other callbacks are forwarded to
 * the base class notify methods.
 */
package com.bradetia.sb.cardreader.idTech;

import android.content.Context;
import android.content.SharedPreferences;

import com.bradetia.ServiceBridge.R;
import com.bradetia.ServiceBridge.client.AppGlobal;
import com.bradetia.SysLog;
import com.zallatia.unipay.StructConfigParameters;
import com.zallatia.unipay.UniPayReader;
import com.zallatia.unipay.UniPayReaderMsg;

import org.json.JSONException;
import org.json.JSONObject;

public class UniPayCardReader extends IdTechCardReader implements UniPayReaderMsg {

    /**
     * A preference file and key separate from ShuttleUniMag2CardReader's, so each reader keeps its
     * own profile: written on auto-config completion, read in init, and removed by a timeout
     * outside a swipe.
     */
    private static final String PREF_NAME = "UniPayCardReader";
    private static final String PREF_KEY_CARD_READER_CONFIGURATION = "com.bradetia.sb.cardreader.idTech.UniPayCardReader.PREF_KEY_CARD_READER_CONFIGURATION";

    private static final String CONFIG_FILE_NAME = "unipay_config";
    private UniPayReader _uniPayReader = null;
    /**
     * Set by initCardSwipe; onReceiveMsgTimeout reads it to decide whether to drop the profile.
     */
    private boolean _swipeInProgress = false;


    public UniPayCardReader(Context context) {
        super(context);
    }

    /**
     * Must run before initCardSwipe or initAutoConfiguration, which use _uniPayReader without a
     * check. Returns true when the XML loads or a saved profile exists, whatever
     * connectWithProfile then reports.
     */
    @Override
    public boolean init() {
        SysLog.print(getClass().getSimpleName() + " init");
        _uniPayReader = new UniPayReader(this, getContext());
        _uniPayReader.setTimeoutOfSwipeCard(CARD_SWIPER_TIMEOUT_SECONDS);

        // Copies R.raw.unipay_config to private storage on each call; the path is null if the copy
        // fails.
        String FilePath = getConfigPath(R.raw.unipay_config, CONFIG_FILE_NAME);
        _uniPayReader.setXMLFileNameWithPath(FilePath);

        boolean loaded = _uniPayReader.loadingConfigurationXMLFile(false);
        SysLog.print(getClass().getSimpleName() + " loaded " + loaded);
        _uniPayReader.registerListen();

        SharedPreferences pref = getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String configProfileString = pref.getString(PREF_KEY_CARD_READER_CONFIGURATION, null);

        // -- use configuration profile
        if (configProfileString != null) {
            SysLog.print(getClass().getSimpleName() + " init profile");
            // Invalid JSON or a missing key makes getProfileFromString return null, and the null
            // is still passed to connectWithProfile.
            StructConfigParameters configProfile = getProfileFromString(pref.getString(PREF_KEY_CARD_READER_CONFIGURATION, ""));
            boolean initedProfile = _uniPayReader.connectWithProfile(configProfile);
            SysLog.print(getClass().getSimpleName() + " init profile " + initedProfile);
            loaded = true;
        }

        if (!loaded) {
            return false;
        }

        return true;
    }

    @Override
    public void initCardSwipe() {
        SysLog.print(getClass().getSimpleName() + " initCardSwipe");
        // The flag is set first so a timeout during the swipe keeps the saved profile.
        // onReceiveMsgCommandResult may call startSwipeCard again when a command 201 result with
        // status 0x06 arrives.
        _swipeInProgress = true;

        _uniPayReader.sendCommandEnableSwipingMSRCard();
        _uniPayReader.startSwipeCard();
    }

    @Override
    public void cancelCardSwipe() {
        SysLog.print(getClass().getSimpleName() + " cancelCardSwipe");
        _swipeInProgress = false;

        // Stops the swipe, then sends the cancel-swiping command and logs its return value; the
        // null check lets cancel run before init or after release.
        if (_uniPayReader != null) {
            _uniPayReader.stopSwipeCard();
            SysLog.print(getClass().getSimpleName() + " cancelCardSwipe " + _uniPayReader.sendCommandCancelSwipingMSRCard());
        }
    }

    @Override
    public boolean initAutoConfiguration() {
        // Posted through the app controller to run later, so true is returned before auto-config
        // starts, and its started result is only logged; results come back through the progress
        // and completed callbacks.
        AppGlobal.getInstance().GC.getAppController().postMainRunnable(new Runnable() {
            @Override
            public void run() {
                boolean started = _uniPayReader.startAutoConfig(getConfigPath(R.raw.unipay_config, CONFIG_FILE_NAME), true);
                SysLog.print(getClass().getSimpleName() + " initAutoConfiguration " + started);
            }
        });

        return true;
    }

    @Override
    public void release() {
        SysLog.print(getClass().getSimpleName() + " release");

        _swipeInProgress = false;

        if (_uniPayReader != null) {
            _uniPayReader.release();
            _uniPayReader = null;
        }
    }

    // ----------------------------------------------------------
    // -- INTERNAL METHODS / HELPERS
    // ----------------------------------------------------------

    private String getProfileString(StructConfigParameters configProfile) {
        // Stores the sixteen profile settings as JSON integers under the keys getProfileFromString
        // expects; a failing put is printed and the partial object is returned.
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
     * Rebuilds a profile by narrowing each getInt to its setter's type. For example, a
     * PreAmbleFactor of 70000 would wrap to short 4464, though values written by getProfileString
     * fit exactly. Bad JSON or a missing key returns null.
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


    @Override
    public void onReceiveMsgToConnect() {
        // Callbacks log and, where CardReader has a matching notify method, pass the event on; the
        // rest only log.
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
        // Ends any swipe, so a later timeout removes the saved profile.
        _swipeInProgress = false;
        SysLog.print(getClass().getSimpleName() + " onReceiveMsgDisconnected");
    }

    @Override
    public void onReceiveMsgTimeout(String arg0) {
        SysLog.print(getClass().getSimpleName() + " onReceiveMsgTimeout " + arg0);

        // Outside a swipe, the stored profile is deleted, so the next init relies on the XML
        // config alone until auto-configuration saves another; inside a swipe it is kept.
        // Listeners hear of the timeout either way.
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
        SysLog.print(getClass().getSimpleName() + " onReceiveMsgCommandResult " + cmdId);

        // Only results for command id 201 are examined; any other id is just logged.
        if (cmdId == 201) {

            // 0:STX, 1:LengthL, 2:LengthH, 3:Status, last byte: ETX
            if ((respData[0] == 0x02) && (respData[respData.length - 1] == 0x03)) {
                // The length is little-endian in bytes 1 and 2. Each byte is masked with 0xff
                // because Java bytes are signed, so a LengthL of 0x90 reads as -112 and becomes
                // 144. With LengthL 0x01 and LengthH 0x00, hVal shifts to 0 and respLen is 1.
                short hVal = respData[2];
                short lVal = respData[1];
                lVal &= 0x00ff;
                hVal &= 0x00ff;
                hVal <<= 8;
                short respLen = (short) (hVal & 0xff00 | lVal & 0x00ff);

                // The frame is accepted only if its total size equals the length field plus 6, so
                // respLen 1 needs a 7-byte array. After that, only status byte 0x06 calls
                // startSwipeCard, and any other status does nothing.
                if (respData.length == (respLen + 6)) {
                    if (respData[3] == 0x06) {
                        _uniPayReader.startSwipeCard();
                    }
                }

            }
        }
    }

    @Override
    public void onReceiveMsgCardData(byte swipeStatus, byte[] cardData) {
        SysLog.print(getClass().getSimpleName() + " onReceiveMsgCardData");
        // Cleared before notifying, so a listener that starts another swipe from this callback
        // ends with the flag set.
        _swipeInProgress = false;
        notifyCardReaderSwipeCompleted(swipeStatus, cardData);
    }


    @Override
    public void onReceiveMsgProcessingCardData() {
        SysLog.print(getClass().getSimpleName() + " onReceiveMsgProcessingCardData");
        notifyCardReaderProccesingSwipe();
    }


    public void onReceiveMsgSDCardDFailed(String filePath) {
        SysLog.print(getClass().getSimpleName() + " onReceiveMsgSDCardDFailed");
    }

    @Override
    public void onReceiveMsgFailureInfo(int bayTrailState, String error) {
        SysLog.print(getClass().getSimpleName() + " onReceiveMsgFailureInfo");
    }

    @Override
    public void onReceiveMsgICCNotifyInfo(byte[] cmdID, String status) {
        SysLog.print(getClass().getSimpleName() + " onReceiveMsgICCNotifyInfo");
    }

    @Override
    public void onReceiveMsgAutoConfigProgress(int progressValue) {
        SysLog.print(getClass().getSimpleName() + " onReceiveMsgAutoConfigProgress " + progressValue);
        notifyAutoConfigurationUpdate(progressValue);
    }

    /**
     * Only logs; listeners get progress from the one-argument overload.
     */
    public void onReceiveMsgAutoConfigProgress(int progressValue, double dBmV, String strBay) {
        SysLog.print(getClass().getSimpleName() + " onReceiveMsgAutoConfigProgress " + progressValue + " " + strBay);
    }

    @Override
    public void onReceiveMsgAutoConfigCompleted(StructConfigParameters profile) {
        SysLog.print(getClass().getSimpleName() + " onReceiveMsgAutoConfigCompleted");
        SharedPreferences pref = getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // commit saves synchronously, so the profile is stored for the next init before
        // connectWithProfile is called.
        pref.edit().putString(PREF_KEY_CARD_READER_CONFIGURATION, getProfileString(profile)).commit();

        _uniPayReader.connectWithProfile(profile);
    }

    @Override
    public boolean getUserGrant(int nType, String strMessage) {
        SysLog.print(getClass().getSimpleName() + " getUserGrant " + nType + " " + strMessage);
        // Grants only type 0 requests; all others are refused.
        return (nType == 0);
    }
}
