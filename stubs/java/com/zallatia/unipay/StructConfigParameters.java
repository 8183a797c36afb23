/*
 * Stand-in for com.zallatia.unipay.StructConfigParameters, part of the UniPay reader SDK copy whose
 * core is not in the source (not served here): the audio settings profile of a reader, as
 * auto-configuration finds it and connectWithProfile takes it; IOManager keeps clones of it.
 */
package com.zallatia.unipay;

public class StructConfigParameters implements Cloneable {

    private short _directionOutputWave;
    private int _frequenceInput;
    private int _frequenceOutput;
    private int _recordBufferSize;
    private int _recordReadBufferSize;
    private int _waveDirection;
    private short _highThreshold;
    private short _lowThreshold;
    private short _min;
    private short _max;
    private int _baudRate;
    private short _preAmbleFactor;
    private byte _shuttleChannel;
    private short _forceHeadsetPlug;
    private short _useVoiceRecognition;
    private short _volumeLevelAdjust;
    // how long the reader is powered before a command is played, in milliseconds
    private short _powerupLastBeforeCMD = 200;

    public short getDirectionOutputWave() {
        return _directionOutputWave;
    }

    public void setDirectionOutputWave(short value) {
        _directionOutputWave = value;
    }

    public int getFrequenceInput() {
        return _frequenceInput;
    }

    public void setFrequenceInput(int value) {
        _frequenceInput = value;
    }

    public int getFrequenceOutput() {
        return _frequenceOutput;
    }

    public void setFrequenceOutput(int value) {
        _frequenceOutput = value;
    }

    public int getRecordBufferSize() {
        return _recordBufferSize;
    }

    public void setRecordBufferSize(int value) {
        _recordBufferSize = value;
    }

    public int getRecordReadBufferSize() {
        return _recordReadBufferSize;
    }

    public void setRecordReadBufferSize(int value) {
        _recordReadBufferSize = value;
    }

    public int getWaveDirection() {
        return _waveDirection;
    }

    public void setWaveDirection(int value) {
        _waveDirection = value;
    }

    public short gethighThreshold() {
        return _highThreshold;
    }

    public void sethighThreshold(short value) {
        _highThreshold = value;
    }

    public short getlowThreshold() {
        return _lowThreshold;
    }

    public void setlowThreshold(short value) {
        _lowThreshold = value;
    }

    public short getMin() {
        return _min;
    }

    public void setMin(short value) {
        _min = value;
    }

    public short getMax() {
        return _max;
    }

    public void setMax(short value) {
        _max = value;
    }

    public int getBaudRate() {
        return _baudRate;
    }

    public void setBaudRate(int value) {
        _baudRate = value;
    }

    public short getPreAmbleFactor() {
        return _preAmbleFactor;
    }

    public void setPreAmbleFactor(short value) {
        _preAmbleFactor = value;
    }

    public byte getShuttleChannel() {
        return _shuttleChannel;
    }

    public void setShuttleChannel(byte value) {
        _shuttleChannel = value;
    }

    public short getForceHeadsetPlug() {
        return _forceHeadsetPlug;
    }

    public void setForceHeadsetPlug(short value) {
        _forceHeadsetPlug = value;
    }

    public short getUseVoiceRecognition() {
        return _useVoiceRecognition;
    }

    public void setUseVoiceRecognition(short value) {
        _useVoiceRecognition = value;
    }

    public short getVolumeLevelAdjust() {
        return _volumeLevelAdjust;
    }

    public void setVolumeLevelAdjust(short value) {
        _volumeLevelAdjust = value;
    }

    public short getPowerupLastBeforeCMD() {
        return _powerupLastBeforeCMD;
    }

    public void setPowerupLastBeforeCMD(short value) {
        _powerupLastBeforeCMD = value;
    }

    @Override
    public StructConfigParameters clone() {
        try {
            return (StructConfigParameters) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public String toString() {
        return "StructConfigParameters{directionOutputWave=" + _directionOutputWave
                + ", frequenceInput=" + _frequenceInput + ", frequenceOutput=" + _frequenceOutput
                + ", recordBufferSize=" + _recordBufferSize + ", recordReadBufferSize=" + _recordReadBufferSize
                + ", waveDirection=" + _waveDirection + ", highThreshold=" + _highThreshold
                + ", lowThreshold=" + _lowThreshold + ", min=" + _min + ", max=" + _max
                + ", baudRate=" + _baudRate + ", preAmbleFactor=" + _preAmbleFactor
                + ", shuttleChannel=" + _shuttleChannel + ", forceHeadsetPlug=" + _forceHeadsetPlug
                + ", useVoiceRecognition=" + _useVoiceRecognition + ", volumeLevelAdjust=" + _volumeLevelAdjust
                + ", powerupLastBeforeCMD=" + _powerupLastBeforeCMD + "}";
    }
}
