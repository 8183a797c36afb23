package com.bradetia.ServiceBridge.client.screens;
import IDTech.MSR.uniMag.uniMagReaderMsg;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bradetia.IServiceBridge.GlobalController;
import com.bradetia.IServiceBridge.iview.IJobPaymentView;
import com.bradetia.SysLog;
import com.bradetia.sb.cardreader.CombinedCardReader;
import com.bradetia.sb.helpers.StringHelper;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Calendar;
import net.authorize.data.cim.PaymentProfile;

import org.joda.time.LocalDate;

/**
 * Job payment screen driven by a uniMag card swiper. Reader callbacks update the dialogs and
 * buttons below.
 */
public class FragmentJobPayment extends BaseFragment implements IJobPaymentView, IAView {
    /// <summary>
    /// Text view to present the swiper status.
    /// </summary>
    TextView _swiperStatusText;

    /// <summary>
    /// Button to start swipe.
    /// </summary>
    Button _swipeAndCollectButton;

    /**
     * Hidden when the swiper disconnects.
     */
    View _permissionLayout;

    /// <summary>
    /// Wait dialog while swipe.
    /// </summary>
    ProgressDialog _cardSwipeDialog = null;

    /// <summary>
    /// In process of connecting dialog.
    /// </summary>
    ProgressDialog _autoConfigDialog = null;

    /// <summary>
    /// Indicates that card data was read.
    /// </summary>
    private boolean _cardDataRead = false;

    /// <summary>
    /// Indicates that the card swipe is being retried.
    /// </summary>
    private boolean _swipeRetry = false;

    /// <summary>
    /// Indicates that connection is in progress.
    /// </summary>
    private boolean _connectInProgress = false;

    /**
     * Every field except subTitle starts as null; subTitle starts as an empty string.
     */
    private class PaymentProfileItem
    {
        public PaymentProfileItem() { paymentProfile = null; customerProfileId = null; paymentProfileId = null; title = null; subTitle = ""; cardNumber = null; }
        public PaymentProfile paymentProfile;
        public String customerProfileId, paymentProfileId;
        public String title, subTitle;
        public String cardNumber;
    }

    private View _paymentProfileSwipeCreateButton = null;
    /**
     * When true, a recognized swipe creates a payment profile instead of making a payment.
     */
    private boolean _paymentProfileCreationMode = false;

    /// <summary>
    /// Global controller.
    /// </summary>
    GlobalController GC;

    /// <summary>
    /// Hardware card reader controller.
    /// </summary>
    private CombinedCardReader _cardReader = null;

    /**
     * Starts as a failure with an empty message until set.
     */
    private static class RequestResult
    {
        boolean IsSuccess = false;
        String Message = "";
    };

    /**
     * Source-only retention, so the annotation is dropped at compile time and cannot be seen by
     * reflection.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ElementPSURLType {}

    /// <summary>
    /// uniMag reader listener.
    /// </summary>
    private class CardSwiperReaderListener implements uniMagReaderMsg
    {
        /**
         * Card data arrives off the UI thread. All parsing and view updates run inside runOnUI.
         */
        public void onReceiveMsgCardData(final byte flagdet, final byte[] cardData) {
            SysLog.print("onReceiveMsgCardData");
            runOnUI(new Runnable() {
                public void run() {
                    _cardDataRead = true;

                    // Hex dump of the whole payload, two characters per byte. Only the type-4
                    // branch sends it.
                    StringBuilder sb = new StringBuilder(cardData.length * 2);
                    for(byte b: cardData) {
                        sb.append(String.format("%02x", b & 0xff));
                    }
                    String track1 = null, track2 = null;
                    String ksn = null;
                    String cardNumber = null;
                    String cardHolder = "";
                    Calendar date = null;
                    boolean isDataRecognizedCorrect = false;

                    // Decodes with the platform default charset.
                    String cardDataStringFormat = new String(cardData);
                    // Authorize.Net payment type
                    if (GC.getCCPaymentType() == 4)
                    {
                        int open = cardDataStringFormat.indexOf("^");
                        if (open != -1)
                        {
                            // The last four characters before the first '^' become the masked
                            // number, e.g. "xxxx1234".
                            cardNumber = "xxxx" + cardDataStringFormat.substring(open - 4, open);
                            int close = cardDataStringFormat.indexOf("^", open + 1);
                            if (close != -1)
                            {
                                // Limit 3 keeps any further '/' in the last part. "DOE/JOHN" gives
                                // "JOHN DOE", and "DOE/JOHN/Q" gives "JOHN DOE Q".
                                String[] names = cardDataStringFormat.substring(open + 1, close).split("/",  3);
                                if (names.length == 1) // last
                                    cardHolder = names[0].trim();
                                if (names.length > 1) // first + last
                                    cardHolder = names[1].trim() + " " + names[0].trim();
                                if (names.length == 3) // first + middle + last
                                    cardHolder = cardHolder + " " + names[2].trim();
                                // Needs at least five characters after the closing '^'; the first
                                // four are read as YYMM. "^25121" gives year 2025, month 12.
                                if (cardDataStringFormat.length() > close + 5) {
                                    try {
                                        // A non-numeric expiry is swallowed, and date stays null.
                                        // The swipe still counts as recognized.
                                        int year = Integer.valueOf("20" + cardDataStringFormat.substring(close + 1, close + 3));
                                        int month = Integer.valueOf(cardDataStringFormat.substring(close + 3, close + 5));
                                        date = Calendar.getInstance();
                                        date.set(Calendar.YEAR, year);
                                        // Calendar months are zero-based, so 12 is stored as 11.
                                        // The time of day keeps the current time.
                                        date.set(Calendar.MONTH, month - 1);
                                        date.set(Calendar.DAY_OF_MONTH, 1);
                                    } catch (Exception e) {

                                    }
                                }
                                // Recognition here depends only on finding both '^' separators,
                                // not on the expiry.
                                isDataRecognizedCorrect = true;
                            }
                        }
                    }
                    else {
                        try {
                        // Skips the first byte; position starts at 1 and the limit stays at
                        // cardData.length. An empty array makes wrap throw, and the catch below
                        // turns that into a swipe retry.
                        ByteBuffer bb = ByteBuffer.wrap(cardData, 1, cardData.length - 1);
                        byte[] headerData = new byte[9];
                        bb.get(headerData);
                        ByteBuffer header = ByteBuffer.wrap(headerData);
                        // Little-endian only affects the getShort below; single-byte reads do not
                        // depend on byte order.
                        header.order(ByteOrder.LITTLE_ENDIAN);
                        header.getShort(); // track length
                        header.get(); // format id
                        header.get(); // IIN
                        // Track lengths come from signed bytes, while ps1 and ps2 are masked to
                        // 0..255. A negative length makes the array allocation throw, which ends
                        // in a retry.
                        int trk1L = header.get(), trk2L = header.get(), trk3L = header.get();
                        int ps1 = ((int) header.get() & 0xff), ps2 = (int) header.get() & 0xff;
                        boolean b_trk1 = (ps1 & 0x01) != 0;
                        boolean b_trk2 = (ps1 & 0x02) != 0;
                        boolean b_trk3 = (ps1 & 0x04) != 0;
                        boolean b_ps1Flag80 = (ps1 & 0x80) != 0;
                        boolean b_encrTrk1L = (ps2 & 0x01) != 0;
                        boolean b_encrTrk2L = (ps2 & 0x02) != 0;
                        boolean b_encrTrk3L = (ps2 & 0x04) != 0;
                        boolean b_prefix = (ps2 & 0x08) != 0;
                        boolean b_postfix = (ps2 & 0x10) != 0;
                        boolean b_isoTrack = (ps2 & 0x20) != 0;
                        boolean b_track1hash = (ps2 & 0x40) != 0;
                        boolean b_ksn = (ps2 & 0x80) != 0;

                        // The blocks below are read in a fixed sequence, and each set flag
                        // consumes its bytes from bb. Reordering or dropping any read shifts every
                        // later field, the KSN included.
                        if (b_trk1) {
                            byte[] bStrTrack = new byte[trk1L];
                            bb.get(bStrTrack);

                            String strTrack = new String(bStrTrack);
                            int open = strTrack.indexOf('^');
                            int close = strTrack.indexOf('^', open + 1);
                            String[] names = strTrack.substring(open + 1, close).split("/",  3);
                            if (names.length == 1) // last
                                cardHolder = names[0].trim();
                            if (names.length > 1) // first + last
                                cardHolder = names[1].trim() + " " + names[0].trim();
                            if (names.length == 3) // first + middle + last
                                cardHolder = cardHolder + " " + names[2].trim();
                            cardNumber = "xxxx" +strTrack.substring(open - 4, open);
                            String year = strTrack.substring(close + 1, close + 3);
                            String month = strTrack.substring(close  + 3, close + 5);
                            LocalDate dq = LocalDate.now();
                            // The day is set to 1 before the month changes, so a month shorter
                            // than today's day never makes withMonthOfYear throw (on the 31st,
                            // moving to month 2 would). "2512" gives 1 Dec 2025.
                            date =  dq.withDayOfMonth(1).withYear(Integer.valueOf("20" + year)).withMonthOfYear(Integer.valueOf(month)).toDateTimeAtStartOfDay().toCalendar(null);
                        }
                        if (b_trk2) {
                            byte[] bStrTrack2 = new byte[trk2L];
                            bb.get(bStrTrack2);
                            String strTrack = new String(bStrTrack2);
                            // Track 2 fills the number and expiry only where track 1 did not.
                            if (cardNumber == null) {
                                int pos = strTrack.indexOf('=');
                                if (pos != -1) {
                                    cardNumber = "xxxx" +strTrack.substring(pos - 4, pos);
                                }
                            }
                            if (date == null) {
                                int pos = strTrack.indexOf('=');
                                String year = strTrack.substring(pos + 1, pos + 3);
                                String month = strTrack.substring(pos + 3, pos + 5);
                                LocalDate dq = LocalDate.now();
                                date =  dq.withDayOfMonth(1).withYear(Integer.valueOf("20" + year)).withMonthOfYear(Integer.valueOf(month)).toDateTimeAtStartOfDay().toCalendar(null);
                            }
                        }
                        if (b_trk3) {
                            byte[] bStrTrack3 = new byte[trk3L];
                            bb.get(bStrTrack3);
                        }
                        if (b_encrTrk1L) {
                            // The encrypted length is rounded up to a multiple of 8. For example,
                            // trk1L = 37 reads 40 bytes, and trk1L = 40 reads 40.
                            byte[] encTrack1bytes = new byte[trk1L%8==0 ? trk1L : trk1L + (8-trk1L%8)];
                            bb.get(encTrack1bytes);
                            StringBuilder sb1 = new StringBuilder();
                            for(byte b: encTrack1bytes) {
                                sb1.append(String.format("%02x", b & 0xff));
                            }
                            track1 = sb1.toString();
                        }
                        if (b_encrTrk2L) {
                            byte[] encTrack2bytes = new byte[trk2L%8==0 ? trk2L : trk2L + (8-trk2L%8)];
                            bb.get(encTrack2bytes);

                            StringBuilder sb2 = new StringBuilder();
                            for(byte b: encTrack2bytes) {
                                sb2.append(String.format("%02x", b & 0xff));
                            }
                            track2 = sb2.toString();
                        }
                        if (b_encrTrk3L) {
                            byte[] encTrack3bytes = new byte[trk3L%8==0 ? trk3L : trk3L + (8-trk3L%8)];
                            bb.get(encTrack3bytes);

                        }
                        // The blocks below are skipped by fixed sizes so the KSN is read from the
                        // right offset.
                        if (b_track1hash) {
                            ((Buffer) bb).position(bb.position() + 8);
                        }
                        if (b_prefix) {
                            ((Buffer) bb).position(bb.position() + 20);
                        }
                        if (b_postfix) {
                            ((Buffer) bb).position(bb.position() + 20);
                        }
                        if(b_isoTrack){
                            ((Buffer) bb).position(bb.position() + 20);
                        }
                        if (b_ps1Flag80) {
                            ((Buffer) bb).position(bb.position() + 10);
                        }
                        if(b_ksn){
                            // The KSN is 10 bytes, giving 20 hex characters.
                            byte[] bKSN = new byte[10];
                            bb.get(bKSN);

                            StringBuilder sb3 = new StringBuilder();
                            for (byte aBKSN : bKSN)
                                sb3.append(String.format("%02x", aBKSN & 0xff));
                            ksn = sb3.toString();
                        }

                            // A swipe counts only if a KSN was read and at least one encrypted
                            // track is present. Clear tracks alone are not enough.
                            isDataRecognizedCorrect = StringHelper.isNotEmpty(ksn) && (StringHelper.isNotEmpty(track2) || StringHelper.isNotEmpty(track1));
                        }
                        catch (Exception e)
                        {
                            // Any parse error leaves isDataRecognizedCorrect false, which restarts
                            // the swipe below.
                            e.printStackTrace();
                        }
                    }

                    if (isDataRecognizedCorrect)
                    {
                        // The type-4 path passes the raw hex dump and leaves _cardSwipeDialog
                        // open. The other path dismisses it before sending the parsed fields.
                        if (GC.getCCPaymentType() == 4)
                            makeAuthorizeNetPayment(sb.toString(), cardHolder, date, false, _paymentProfileCreationMode, cardNumber);
                        else {
                            _cardSwipeDialog.dismiss();
                            // Creation mode builds a payment profile from the swipe instead of
                            // charging.
                            if (!_paymentProfileCreationMode)
                                makeElementPSPayment(false, true, cardHolder, date, track1, track2, ksn, cardNumber);
                            else
                                createElementPSPaymentProfile(true, cardHolder, date, track1, track2, ksn);

                        }

                    }
                    else
                    {
                        // The retry flag makes onReceiveMsgToSwipeCard vibrate and show the retry
                        // message.
                        _swipeRetry = true;
                        SysLog.print("JobPayment: retry swipe start");
                        _cardReader.initCardSwipe();
                    }
                }
            });
        }

        public void onReceiveMsgAutoConfigProgress(final int progress) {
            SysLog.print("onReceiveMsgAutoConfigProgress");
            runOnUI(new Runnable() {
                public void run() {
                    Log.v("", "onReceiveMsgAutoConfigProgress " + progress);
                    // Assumes _autoConfigDialog was created before the reader starts
                    // auto-configuring.
                    _autoConfigDialog.setMessage("Swiper auto configuration in progress... " + progress + "% Completed");
                }
            });

        }
        public void onReceiveMsgAutoConfigProgress(final int configProgressValue, final double extraValue, final String extraInfo) {
            SysLog.print("onReceiveMsgAutoConfigProgress");
            runOnUI(new Runnable() {
                public void run() {
                    Log.v("", "onReceiveMsgAutoConfigProgress " + configProgressValue + " " + extraValue + " " + extraInfo);
                    _autoConfigDialog.setMessage("Swiper auto configuration in progress..." + configProgressValue + " !!!! " + extraValue);
                }
            });
        }
        public void onReceiveMsgCommandResult(final int commandID, final byte[] commandData) {
            SysLog.print("onReceiveMsgCommandResult");
            runOnUI(new Runnable() {
                public void run() {
                    StringBuilder sb = new StringBuilder(commandData.length * 2);
                    for(byte b: commandData){
                        sb.append(String.format("%02x", b & 0xff));
                    }
                    Log.v("", "onReceiveMsgCommandResult " + commandID + " " + sb.toString());
                }
            });
        }
        public void onReceiveMsgConnected() {
            SysLog.print("onReceiveMsgConnected");
            runOnUI(new Runnable() {
                public void run() {
                    // Clearing the flag stops a later timeout from showing the connection-timeout
                    // text.
                    _connectInProgress = false;
                    _swiperStatusText.setText("Connected");
                    _swipeAndCollectButton.setEnabled(true);
                    // Both swipe buttons stay disabled until the reader reports a connection.
                    _paymentProfileSwipeCreateButton.setEnabled(true);
                    _autoConfigDialog.dismiss();
                    Log.v("", "onReceiveMsgConnected");
                }
            });
        }
        public void onReceiveMsgDisconnected() {
            SysLog.print("onReceiveMsgDisconnected");
            runOnUI(new Runnable() {
                public void run() {
                    _connectInProgress = false;

                    Log.v("", "onReceiveMsgDisconnected");
                    _swiperStatusText.setText("Not Connected");
                    _swipeAndCollectButton.setEnabled(false);
                    _paymentProfileSwipeCreateButton.setEnabled(false);
                    _autoConfigDialog.dismiss();
                    _cardSwipeDialog.dismiss();
                    // The pending swipe is cancelled only if no card data arrived in this session.
                    if (!_cardDataRead) {
                        _cardSwipeDialog.dismiss();
                        _cardReader.cancelCardSwipe();
                    }
                    _permissionLayout.setVisibility(View.GONE);
                }
            });
        }
        public void onReceiveMsgFailureInfo(final int failureID, final String message) {
            SysLog.print("onReceiveMsgFailureInfo");
            runOnUI(new Runnable() {
                public void run() {
                    Log.v("", "onReceiveMsgFailureInfo " + failureID + " " + message);
                    _cardSwipeDialog.dismiss();
                    _autoConfigDialog.dismiss();
                    _swiperStatusText.setText("Failure.\n" + failureID + " " + message);
                }
            });
        }
        public void onReceiveMsgProcessingCardData() {
            SysLog.print("onReceiveMsgProcessingCardData");
            runOnUI(new Runnable() {
                public void run() {
                    // The neutral button is blocked while data is processed. It is re-enabled when
                    // the reader next asks for a swipe.
                    _cardSwipeDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setEnabled(false);
                    _cardSwipeDialog.setMessage("Processing card data");
                    Log.v("", "onReceiveMsgProcessingCardData");
                }
            });
        }
        public void onReceiveMsgSDCardDFailed(final String message) {
            SysLog.print("onReceiveMsgSDCardDFailed");
            Log.v("", "onReceiveMsgSDCardDFailed " + message);
        }
        public void onReceiveMsgTimeout(final String message) {
            SysLog.print("onReceiveMsgTimeout");
            runOnUI(new Runnable() {
                public void run() {
                    // The connection-timeout hint shows only for a timeout during connecting.
                    // Other timeouts just close the swipe dialog.
                    if (_connectInProgress) {
                        _connectInProgress = false;
                        _swiperStatusText.setText("Connection Timeout.\nPlease make sure media volume is set to max and reconnect the card swiper.");
                    }
                    Log.v("", "onReceiveMsgTimeout " + message);
                    _cardSwipeDialog.dismiss();
                }
            });
        }
        public void onReceiveMsgToCalibrateReader() {
            SysLog.print("onReceiveMsgToCalibrateReader");
            Log.v("", "onReceiveMsgToCalibrateReader");
        }
        public void onReceiveMsgToConnect() {
            SysLog.print("onReceiveMsgToConnect");
            runOnUI(new Runnable() {
                public void run() {
                    _connectInProgress = true;
                    _swiperStatusText.setText("Connecting...");

                    Log.v("", "onReceiveMsgToConnect");
                }
            });
        }
        public void onReceiveMsgToSwipeCard() {
            SysLog.print("onReceiveMsgToSwipeCard");
            runOnUI(new Runnable() {
                public void run() {
                    Log.v("", "onReceiveMsgToSwipeCard");
                    if (!_swipeRetry)
                        _cardSwipeDialog.setMessage("Swipe the card");
                    else {
                        Vibrator v = (Vibrator)getActivity().getSystemService(Context.VIBRATOR_SERVICE);
                        // Pattern of no delay, 150 ms on, 150 ms off, 150 ms on. A repeat index of
                        // -1 plays it once.
                        v.vibrate(new long[]{0, 150, 150, 150}, -1);
                        _cardSwipeDialog.setMessage("Card swipe failed.\nRetry card swipe");
                    }
                    _cardSwipeDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setEnabled(true);
                }
            });
        }
    }

    /**
     * Callback that receives a single string result.
     */
    private static abstract class PaymentRunnable {
        abstract void run(String text);
    };



}
