package com.bradetia.ServiceBridge.client.screens;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.bradetia.IServiceBridge.GlobalController;
import com.bradetia.IServiceBridge.data.object.JobsWSParam;
import com.bradetia.IServiceBridge.iview.IJobPaymentView;
import com.bradetia.IServiceBridge.presenter.JobPaymentPresenter;
import com.bradetia.IServiceBridge.utils.StringUtilis;
import com.bradetia.ServiceBridge.R;
import com.bradetia.ServiceBridge.client.AppGlobal;
import com.bradetia.ServiceBridge.client.CFUtils;
import com.bradetia.ServiceBridge.client.service.AndroidWebService;
import com.bradetia.SysLog;
import com.bradetia.sb.cardreader.CombinedCardReader;
import com.bradetia.sb.helpers.StringHelper;
import com.bradetia.sb.ui.dialog.EditTextDialog;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import org.json.JSONObject;

/**
 * Payment screen for one job. The presenter holds the job, and the view reads the entered card and
 * amount fields back through the getters used below.
 */
public class FragmentJobPayment extends BaseFragment implements IJobPaymentView, IAView {
    EditText etAmount;
    EditText etAmount1;
    EditText etCheckNumber;
    EditText etCcNumber;
    TextView tvExp;
    Spinner sp_month;
    Spinner sp_year;
    EditText etCouponDescription;
    EditText etCCV;
    EditText etZIP;
    EditText etName;
    EditText etNameFirst;
    EditText etNameLast;
    Button bt_exp_sel;
    Button bt_exp_cancel;

    JobPaymentPresenter presenter;
    int pType;

    LinearLayout llOffline;

    GlobalController GC;

    private ProgressDialog _paymentProgress = null;

    /**
     * Payment body that runs once the receipt address is known. It gets an empty string when no
     * address was given or the prompt was skipped.
     */
    private abstract static class PaymentRunnable {
        abstract void run(String receiptEmail);
    }

    /**
     * Records a card payment through the web service. The amount must be above zero, the card
     * number non-empty and the expiry set, or a message is shown and nothing is sent.
     */
    private void recordOnlineCreditCardPayment() {
        final com.bradetia.IServiceBridge.data.entity.Payment paymentInfo = new com.bradetia.IServiceBridge.data.entity.Payment(false);
        paymentInfo.setJobID(presenter.job.getJobID());
        paymentInfo.setType(pType);
        paymentInfo.setAmount(getAmount());
        paymentInfo.setCardExpiration(getCardExpiration());
        paymentInfo.zip = getZIP();
        paymentInfo.holderName = getNameOnCard();
        paymentInfo.setCardType(getCartType());
        paymentInfo.setCcNumber(getCcNumber());

        // These checks run before the progress dialog is created, so rejected input never leaves a
        // spinner on screen.
        if (paymentInfo.getAmount() == null || paymentInfo.getAmount() <= 0)
        {
            showNoAmountMessage();
            return;
        }
        if (StringUtilis.strIsEmpty(paymentInfo.getCcNumber()))
        {
            showNoCcNumberMessage();
            return;
        }
        if (getCardExpiration() == null)
        {
            showNoCrExpirationMessage();
            return;
        }

        // The dialog cannot be cancelled, so the user stays blocked until the finally block below
        // posts the result.
        _paymentProgress = new ProgressDialog(getActivity());
        _paymentProgress.setMessage("Processing payment...");
        _paymentProgress.setCancelable(false);
        _paymentProgress.show();

        new AsyncTask<Object, Object, Object>() {
            boolean networkError = false;
            boolean serviceError = false;

            @Override
            protected Void doInBackground(Object... args) {
                try {
                    // All payment data travels in the URL of a plain GET request built from the
                    // job, the payment and the controller.
                    final String url = new JobsWSParam(GC.getSBAPIURL()).postRecordOnlinePaypemt(
                            presenter.job, paymentInfo, GC);

                    // Derived from the shared client, so it keeps that client's connection pool
                    // and other settings but uses its own 30-second limits. A failed connection is
                    // reported as a network error instead of being retried quietly by OkHttp.
                    OkHttpClient httpClient = AndroidWebService.HttpClient.newBuilder()
                            .connectTimeout(30, TimeUnit.SECONDS)
                            .readTimeout(30, TimeUnit.SECONDS)
                            .writeTimeout(30, TimeUnit.SECONDS)
                            .retryOnConnectionFailure(false)
                            .build();

                    // try-with-resources closes the response even when JSON parsing throws.
                    try (Response response = httpClient.newCall(new Request.Builder().url(url).build()).execute()) {
                        JSONObject object = new JSONObject(response.body().string());
                        // A reply without a "Success" key counts as failure.
                        boolean raSuccess = object.optBoolean("Success", false);
                        if (!raSuccess) {
                            serviceError = true;
                        }
                    }
                } catch (IOException e) {
                    networkError = true;
                    e.printStackTrace();
                } catch (Exception e) {
                    serviceError = true;
                    e.printStackTrace();
                } finally {
                    // The result is posted to the UI thread whether the call succeeded or not. If
                    // the fragment has already left its activity, nothing is shown.
                    final Activity a = getActivity();
                    if (a != null) {
                        a.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                _paymentProgress.dismiss();

                                AlertDialog.Builder dialog = new AlertDialog.Builder(a);
                                if (networkError || serviceError)
                                {
                                    dialog.setTitle("Error");
                                    if (networkError)
                                        dialog.setMessage("Network error");
                                    else
                                        dialog.setMessage("Payment could not be recorded. Please try again later.");
                                    dialog.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                }
                                else
                                {
                                    // Only the success path closes the screen. After an error the
                                    // entered data stays in place so the user can try again.
                                    dialog.setTitle("Success");
                                    dialog.setMessage("Payment recorded successfully");
                                    dialog.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            closeSelf();
                                        }
                                    });
                                }
                                dialog.setCancelable(false);
                                dialog.show();
                            }
                        });
                    }
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Object)null);
    }

    /**
     * Carries a user-facing message and two flags. A warning stops the retry loop at once, and a
     * network failure, set through markNetwork, allows another attempt.
     */
    private class PaymentException extends Exception {
        private String _message;
        private boolean _warning = false;
        private boolean _network = false;

        public PaymentException(String message) {
            _message = message;
        }

        public PaymentException(String message, boolean warning) {
            _message = message;
            _warning = warning;
        }

        public void markNetwork() {
            _network = true;
        }

        /**
         * Returns only the message given to the constructor, never a cause.
         */
        public String getMessage() {
            return _message;
        }

        public boolean isWarning() {
            return _warning;
        }

        public boolean isNetwork() {
            return _network;
        }
    }

    /**
     * One payment attempt tied to a transaction id. In the code shown it only logs the id.
     */
    private class PaymentRunnable1 {
        private String _transactionId;

        public PaymentRunnable1(String transactionId) {
            _transactionId = transactionId;
        }

        public void run() throws PaymentException {
            SysLog.print("FragmentJobPayment::makeIntuitPayment -> try " + _transactionId);
        }
    }

    /**
     * Card payment that is stored locally after the charge attempt. The card number is masked
     * before it goes into the payment record, so the empty check below tests the masked value.
     */
    protected void makeIntuitPayment() {
        SysLog.print("FragmentJobPayment::makeIntuitPayment");

        final com.bradetia.IServiceBridge.data.entity.Payment paymentInfo = new com.bradetia.IServiceBridge.data.entity.Payment(false);
        paymentInfo.setJobID(presenter.job.getJobID());
        paymentInfo.setType(pType);
        paymentInfo.setDate(Calendar.getInstance());
        paymentInfo.setAmount(getAmount());
        paymentInfo.setCardExpiration(getCardExpiration());
        paymentInfo.setCcNumber(StringHelper.maskCreditCardNumber(getCcNumber()));

        if (paymentInfo.getAmount() == null || paymentInfo.getAmount() <= 0)
        {
            showNoAmountMessage();
            return;
        }
        if (StringUtilis.strIsEmpty(paymentInfo.getCcNumber()))
        {
            showNoCcNumberMessage();
            return;
        }
        if (getCardExpiration() == null)
        {
            showNoCrExpirationMessage();
            return;
        }

        final PaymentRunnable paymentRunnable = new PaymentRunnable() {
            @Override
            @SuppressLint("StaticFieldLeak")
            void run(final String paymentReceiptEmail) {
                _paymentProgress = new ProgressDialog(getActivity());
                _paymentProgress.setMessage("Processing payment...");
                _paymentProgress.setCancelable(false);
                _paymentProgress.show();

                new AsyncTask<Object, Object, Object>() {
                    @Override
                    protected Void doInBackground(Object... args) {
                        // One id is created per payment, and every retry reuses it.
                        final String transId = UUID.randomUUID().toString();
                        boolean success = true;
                        int tryCount = 1;
                        String message = "";
                        boolean warning = false;
                        // up to three attempts; only network failures are retried
                        while (true) {
                            // tryCount starts at 1 and the loop stops when it reaches 4. That
                            // allows attempts 1, 2 and 3. Any other outcome falls through to
                            // success = false.
                            if (tryCount < 4) {
                                try {
                                    new PaymentRunnable1(transId).run();
                                    break;
                                } catch (PaymentException ex) {
                                    message = ex.getMessage();
                                    warning = ex.isWarning();
                                    // A warning leaves the loop with success still true. The title
                                    // becomes "Warning", but the message is then replaced by the
                                    // success text.
                                    if (warning) {
                                        break;
                                    } else if (ex.isNetwork()) {
                                        ++tryCount;
                                        final int finalTryCount = tryCount;
                                        // Only the visible label changes. The progress dialog
                                        // stays open between attempts.
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                _paymentProgress.setMessage("Processing payment...attempt " + finalTryCount);
                                            }
                                        });
                                        continue;
                                    }
                                } catch (Exception ex) {
                                    // Any exception other than PaymentException ends the loop as a
                                    // failure with no retry.
                                    message = "Unexpected payment error.";
                                }
                            }
                            success = false;
                            break;
                        }

                        _paymentProgress.dismiss();
                        String title = warning?"Warning":(success?"Success":"Payment failure");
                        if (success) {
                            message = "Payment successful";
                        }

                        // Only a successful payment is written to the database. The stored
                        // transaction id is cleared afterwards in every case.
                        if (success) {
                            GC.getDBHelper().recordJobPayment(presenter.job, paymentInfo, _intuitPaymentTransId, paymentReceiptEmail, false);
                        }
                        _intuitPaymentTransId = null;

                        final boolean finalSuccess = success;
                        final String finalMessage = message;
                        final String finalTitle = title;
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                                dialog.setTitle(finalTitle);
                                dialog.setMessage(finalMessage);
                                dialog.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        // Only a success hands control back to the presenter. A
                                        // failure just closes the alert.
                                        if (finalSuccess)
                                            presenter.afterPaymentRecorded(true, null, true, false);
                                    }
                                });
                                dialog.setCancelable(false);
                                dialog.show();
                            }
                        });

                        return null;
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Object)null);
            }
        };

        // If receipt emails are enabled, the payment waits for the email prompt. Entering an
        // address passes it on, and the other button still pays, with an empty address.
        if (GC.isPaymentReceiptEnabled()) {
            showPaymentReceiptEmailDialog(new EditTextDialog.OnPositiveButtonClickListener() {
                @Override
                public void onClicked(String text) {
                    paymentRunnable.run(text);
                }
            }, new Runnable() {
                @Override
                public void run() {
                    paymentRunnable.run("");
                }
            });
        }
        else {
            paymentRunnable.run("");
        }
    }

    String _intuitPaymentTransId = null;

    public String getNameOnCard()
    {
        return etName.getText().toString();
    }

    @Override
    public void resetUI() {
        // "0.00" is rejected by the amount check, so a payment needs a new amount after a reset.
        etAmount.setText("0.00");
        etAmount1.setText("0.00");
        etCheckNumber.setText("");
        etCcNumber.setText("");
        tvExp.setText("");
        etCouponDescription.setText("");
        etCCV.setText("");
        etZIP.setText("");
        etName.setText("");
        etNameFirst.setText("");
        etNameLast.setText("");

        checkOffline();
    }

    private void checkOffline() {
        // The offline panel is shown whenever the controller does not report online with no
        // errors.
        llOffline.setVisibility( AppGlobal.getInstance().GC.isOnlineNoErrors() ? View.GONE : View.VISIBLE );
    }

    private boolean _destroyed = true;

    private CombinedCardReader _cardReader = null;

    @Override
    public void onResume() {
        // The fragment is marked live before the presenter restores its state.
        _destroyed = false;
        super.onResume();
        presenter.onRestoreState();
        // When this check returns true, the refresh is skipped, so the state restored just above
        // stays on screen.
        if (AppGlobal.getInstance().GC.wasLastScreenOnPause(ScreenJobPayment.class, FragmentJobPayment.class, true))
            return;
        presenter.onRefresh();
    }

    @Override
    public void onPause() {
        hideKeyboard();
        super.onPause();
        presenter.onSaveState();
    }

    @Override
    public void onDestroyView() {
        // The card reader is released before the view is marked destroyed.
        _cardReader.release();
        _destroyed = true;
        super.onDestroyView();
    }

    private boolean _paymentProfileCreationMode = false;

    private TextView _paymentProfileCreationExpirationDateSpinner = null;

    /**
     * Builds the month/year picker. It returns null when the fragment is not attached to an
     * activity.
     */
    protected Dialog createExpDialog()
    {
        if ( getActivity() == null ) return null;

        InputMethodManager inputManager = ( InputMethodManager )getActivity().getSystemService( Context.INPUT_METHOD_SERVICE );
        inputManager.hideSoftInputFromWindow( etAmount.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS );
        inputManager.hideSoftInputFromWindow( etAmount1.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS );
        inputManager.hideSoftInputFromWindow( etCcNumber.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS );

        final Dialog d = new Dialog( getActivity() );

        // If the current text does not parse, today's date is used.
        Date dt = CFUtils.pExpDate( tvExp.getText().toString() );
        if ( dt == null ) dt = new Date();
        Calendar c = Calendar.getInstance();
        c.setTime( dt );

        d.setContentView( R.layout.exp_date );
        d.setTitle( "Set Expiration" );
        d.setCancelable(true);

        sp_month = ( Spinner )d.findViewById( R.id.sp_exp_month );
        String[] mn = new String[ 12 ];
        // Labels run "01" to "12". Calendar.MONTH is zero-based, so it maps straight to a list
        // position.
        for ( int i = 0; i < mn.length; i++ ) mn[ i ] = "" + ( i + 1 < 10 ? ("0") : "" ) + ( i + 1 );
        ArrayAdapter<String> a = new ArrayAdapter<String>( sp_month.getContext(), android.R.layout.simple_spinner_item, mn );
        a.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp_month.setAdapter(a);

        try{sp_month.setSelection( c.get( Calendar.MONTH ) );} catch(Exception e) {}

        sp_year = ( Spinner )d.findViewById( R.id.sp_exp_year);
        // The years run from the current year through the 20 years after it.
        String[] yr = new String[ 21 ];
        Calendar ct = Calendar.getInstance();
        for ( int i = 0; i < yr.length; i++ ) yr[ i ] = "" + ( ct.get( Calendar.YEAR ) + i );
        ArrayAdapter<String> b = new ArrayAdapter<String>( sp_year.getContext(), android.R.layout.simple_spinner_item, yr );
        b.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp_year.setAdapter(b);

        // The position is the expiry year minus the current year. The try covers years that fall
        // outside the 21 entries.
        try{sp_year.setSelection( c.get( Calendar.YEAR ) - ct.get( Calendar.YEAR ) );} catch(Exception e) {}

        Button bt = ( Button )d.findViewById( R.id.bt_exp_y_min );
        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The +/- buttons stop at the ends of the list instead of wrapping around.
                try { if ( sp_year.getSelectedItemPosition() - 1 >= 0 ) sp_year.setSelection( sp_year.getSelectedItemPosition() - 1 ); }
                catch ( Exception e ) {}
            }
        });
        bt = ( Button )d.findViewById( R.id.bt_exp_y_plus );
        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try { if ( sp_year.getSelectedItemPosition() + 1 < sp_year.getCount() ) sp_year.setSelection( sp_year.getSelectedItemPosition() + 1 ); }
                catch ( Exception e ) {}
            }
        });
        bt = ( Button )d.findViewById( R.id.bt_exp_m_min );
        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try { if ( sp_month.getSelectedItemPosition() - 1 >= 0 ) sp_month.setSelection( sp_month.getSelectedItemPosition() - 1 ); }
                catch ( Exception e ) {}
            }
        });
        bt = ( Button )d.findViewById( R.id.bt_exp_m_plus );
        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try { if ( sp_month.getSelectedItemPosition() + 1 < sp_month.getCount() ) sp_month.setSelection( sp_month.getSelectedItemPosition() + 1 ); }
                catch ( Exception e ) {}
            }
        });

        bt_exp_sel = ( Button )d.findViewById( R.id.bt_exp_select );
        bt_exp_sel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String res = "";
                try
                {
                    Calendar y = Calendar.getInstance();
                    // The result has the form MM/YYYY. Position 2 gives "03/", and year position 3
                    // adds three to the current year.
                    int m = sp_month.getSelectedItemPosition() + 1;
                    res = res + "" + ( m < 10 ? ( "0" ) : "" ) + m + "/";
                    res = res + "" + ( y.get( Calendar.YEAR) + sp_year.getSelectedItemPosition() );

                } catch ( Exception e )
                {
                    SysLog.print( "EXP DATE: " + e.getMessage() );
                }

                // In profile-creation mode the date goes to that form's field, and tvExp is left
                // unchanged.
                if (_paymentProfileCreationMode)
                    _paymentProfileCreationExpirationDateSpinner.setText( res );
                else
                    tvExp.setText( res );

                d.dismiss();
            }
        });
        bt_exp_cancel = ( Button )d.findViewById( R.id.bt_exp_cancel );
        bt_exp_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                d.dismiss();
            }
        });
        return d;
    }

    @Override
    public void initializePresenter() {
        presenter = new JobPaymentPresenter(this, AppGlobal.getInstance().GC);
    }

    @Override
    public void closeSelf() {
        // If the fragment is detached, there is no activity to finish, so nothing happens.
        if ( getActivity() == null ) return;
        hideKeyboard();
        getActivity().finish();
    }

    @Override
    public void showRecordSuccessDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle("Success");
        dialog.setMessage("Payment recorded successfully");
        // The dialog cannot be cancelled, so the screen closes only through the OK button.
        dialog.setCancelable(false);
        dialog.setPositiveButton("OK",new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog,int which) {
                closeSelf();
            }
        });
        dialog.show();
    }

    @Override
    public void notifySaved() {
        hideKeyboard();
    }
}
