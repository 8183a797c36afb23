/*
 * Stand-in for IDTech.MSR.uniMag.uniMagReaderMsg (IDTech uniMag SDK, not served here): the events a
 * uniMagReader reports to the app.
 */
package IDTech.MSR.uniMag;

import IDTech.MSR.XMLManager.StructConfigParameters;

public interface uniMagReaderMsg {

    boolean getUserGrant(int type, String message);

    void onReceiveMsgToConnect();

    void onReceiveMsgConnected();

    void onReceiveMsgDisconnected();

    void onReceiveMsgTimeout(String message);

    void onReceiveMsgToSwipeCard();

    void onReceiveMsgCommandResult(int commandId, byte[] result);

    void onReceiveMsgCardData(byte status, byte[] cardData);

    void onReceiveMsgProcessingCardData();

    void onReceiveMsgToCalibrateReader();

    void onReceiveMsgFailureInfo(int index, String message);

    void onReceiveMsgAutoConfigProgress(int progress);

    void onReceiveMsgAutoConfigCompleted(StructConfigParameters profile);
}
