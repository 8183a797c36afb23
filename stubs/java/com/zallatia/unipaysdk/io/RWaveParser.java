/*
 * Stand-in for com.zallatia.unipaysdk.io.RWaveParser, part of the UniPay reader SDK copy whose core
 * is not in the source (not served here): the demodulator that turns recorded samples into the
 * reader's response packets for its Client. The stand-in has no demodulator: no reader is on the
 * jack (Recorder delivers no samples), so it never finds a packet and keeps no wave log.
 */
package com.zallatia.unipaysdk.io;

public class RWaveParser {

    public interface Client {
        /**
         * @return true when the packet was taken
         */
        boolean processParsedData(byte[] data);

        void soundDetected();
    }

    private final Client _client;
    private boolean _logWave;
    private boolean _logData;
    private int _samplingRate;
    private int _baud;
    private String _logFilePrefix;

    public RWaveParser(Client client) {
        _client = client;
    }

    public void setLog(boolean logWave, boolean logData) {
        _logWave = logWave;
        _logData = logData;
    }

    public void setSamplingRate(int samplingRate) {
        _samplingRate = samplingRate;
    }

    public void setBaud(int baud) {
        _baud = baud;
    }

    /**
     * Threshold tuning of the demodulator, which the stand-in does not have.
     */
    public void setSdThresholdResolve(boolean resolve, boolean strict) {
    }

    /**
     * Forgets partly parsed data; the stand-in holds none.
     */
    public void purge() {
    }

    /**
     * Finds no packet in the samples.
     */
    public void parseWaveData(short[] data, int length) {
    }

    public boolean isPacketDetected() {
        return false;
    }

    public void logBegin() {
    }

    public void logClear() {
    }

    public void setLogFilePrefix(String prefix) {
        _logFilePrefix = prefix;
    }

    /**
     * Nothing is logged, so nothing is saved.
     */
    public void saveLoggedData() {
    }
}
