/*
 * Stand-in for net.authorize.data.swiperdata.SwiperData (Authorize.Net Android SDK, not served
 * here): the encrypted track data of a swiped card with its encoding, algorithm and reader id.
 */
package net.authorize.data.swiperdata;

public class SwiperData {

    private String _encryptedData;
    private SwiperEncodingType _encoding;
    private SwiperEncryptionAlgorithmType _encryptionAlgorithm;
    private String _deviceInfo;

    public SwiperData() {
    }

    public String getEncryptedData() {
        return _encryptedData;
    }

    public void setEncryptedData(String encryptedData) {
        _encryptedData = encryptedData;
    }

    public SwiperEncodingType getEncoding() {
        return _encoding;
    }

    public void setEncoding(SwiperEncodingType encoding) {
        _encoding = encoding;
    }

    public SwiperEncryptionAlgorithmType getEncryptionAlgorithm() {
        return _encryptionAlgorithm;
    }

    public void setEncryptionAlgorithm(SwiperEncryptionAlgorithmType encryptionAlgorithm) {
        _encryptionAlgorithm = encryptionAlgorithm;
    }

    public String getDeviceInfo() {
        return _deviceInfo;
    }

    public void setDeviceInfo(String deviceInfo) {
        _deviceInfo = deviceInfo;
    }
}
