package com.bradetia.ServiceBridge.client.screens;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.support.v7.app.AlertDialog;
import android.text.InputFilter;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.bradetia.IServiceBridge.GlobalController;
import com.bradetia.IServiceBridge.iview.IJobPaymentView;
import com.bradetia.IServiceBridge.presenter.JobPaymentPresenter;
import com.bradetia.ServiceBridge.R;
import com.bradetia.ServiceBridge.client.AppGlobal;
import com.bradetia.ServiceBridge.client.CFUtils;
import com.bradetia.SysLog;
import com.bradetia.sb.cardreader.CombinedCardReader;
import com.bradetia.sb.helpers.StringHelper;
import com.bradetia.sb.helpers.WidgetHelper;
import com.bradetia.sb.ui.dialog.EditTextDialog;
import com.bradetia.sb.ui.fragment.StateFragment;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This screen collects a job payment. One layout is switched between cash, check, credit card
 * variants, coupon, the web payment form and payment profile creation.
 */
public class FragmentJobPayment extends BaseFragment implements IJobPaymentView, IAView {
    GlobalController GC;

    TextView tvPType;
    TextView tvPType1;
    EditText etAmount;
    EditText etAmount1;
    TextView tvExp;
    Spinner spCardholderType;
    EditText etCheckNumber;
    EditText etCcNumber;
    EditText etCCV;
    EditText etZIP;
    EditText etCouponDescription;
    EditText etName;
    EditText etNameFirst;
    EditText etNameLast;
    EditText etNameCompany;
    Button btSubmit;

    /**
     * A value of -1 means no card type has been chosen, and getCartType returns it as-is.
     */
    int cTypeSelected = -1;
    int pType;
    JobPaymentPresenter presenter;

    private Spinner _paymentProfileCardTypeSpinner = null;
    /**
     * Customer type starts at 1, matching the first cardholder type spinner entry at id 0.
     */
    private long _customerType = 1;
    private String _firstName = "";
    private String _lastName = "";
    private String _companyName = "";
    private List<String> _authNetCustomerProfileIds = new ArrayList<>();

    Button bt_web_next;
    View vAmount;
    View vCcNumber;
    View vCType;
    View vCCV;
    View vZIP;
    View vChNubmer;
    View vCoupon;
    View vCExp;
    View vName;
    View vNameFirstLast;
    WebView wv_job_payment;
    LinearLayout ll_web_payment_amount;
    LinearLayout ll_web_payment_header;
    ScrollView sv_job_payment;
    AlertDialog alertDialog;
    ProgressDialog dlg;
    ProgressDialog dlgLoading;

    private boolean _paymentProfileCreationMode = false;
    private CombinedCardReader _cardReader = null;

    /**
     * These two flags track page loads in the web payment view so that redirects do not hide the
     * progress dialog too early.
     */
    boolean loadingFinished = true;
    boolean isRedirecting = false;
    Button _swipeAndCollectButton;
    TextView _swiperStatusText;

    private EditText _paymentCreationFirstNameEdit;
    private EditText _paymentCreationLastNameEdit;
    private EditText _paymentProfileCreationCompanyEdit;
    private EditText _paymentProfileCreationZIPCodeEdit;
    private EditText _paymentProfileCreationAddressEdit;

    /**
     * This returns early when the fragment has no activity, because the input method service
     * cannot be reached without one.
     */
    private void hideKeyboard() {
        if (getActivity() == null)
            return;
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        imm.hideSoftInputFromWindow(etAmount.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        imm.hideSoftInputFromWindow(etAmount1.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        imm.hideSoftInputFromWindow(etCcNumber.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        imm.hideSoftInputFromWindow(etCheckNumber.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        imm.hideSoftInputFromWindow(etCouponDescription.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    @Override
    public void showProgress() {
        // Both progress calls do nothing when the loading dialog was never created. Hiding also
        // skips a dialog that is not showing.
        if (dlgLoading != null) dlgLoading.show();
    }

    @Override
    public void hideProgress() {
        if (dlgLoading != null && dlgLoading.isShowing()) dlgLoading.dismiss();
    }

    @Override
    public Double getAmount() {
        try {
            // The web-payment amount row and the regular form each have their own amount field.
            // The row that is visible decides which field is read.
            if (ll_web_payment_amount.getVisibility() == View.VISIBLE) {
                return Double.parseDouble(etAmount1.getText().toString());
            } else {
                return Double.parseDouble(etAmount.getText().toString());
            }
        } catch (NumberFormatException e) {
            // Empty or non-numeric text gives null, not 0, so callers can tell a missing amount
            // from a zero amount.
            return null;
        }
    }

    @Override
    public Calendar getCardExpiration() {
        // This returns null when the expiration text cannot be turned into a date.
        Date date = CFUtils.pExpDate(tvExp.getText().toString());
        if (date == null) return null;
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        return cal;
    }

    @Override
    public int getCartType() {
        return cTypeSelected;
    }

    @Override
    public String getCcNumber() {
        return etCcNumber.getText().toString();
    }

    @Override
    public String getCheckNumber() {
        return etCheckNumber.getText().toString();
    }

    @Override
    public String getCouponDescription() {
        return etCouponDescription.getText().toString();
    }

    @Override
    public String getCCV() { return etCCV.getText().toString(); }

    @Override
    public String getZIP() { return etZIP.getText().toString(); }

    @Override
    public void setAmount(Double value) {
        if (ll_web_payment_amount.getVisibility() == View.VISIBLE) {
            // Any amount of zero or less is shown as "0.00". A positive value is formatted by
            // CFUtils.DblRound.
            String val = (value > 0) ? CFUtils.DblRound(value) : "0.00";
            etAmount1.setText(val);
            // Selecting the text lets the first keystroke replace the prefilled amount.
            etAmount1.selectAll();
        } else {
            String val = (value > 0) ? CFUtils.DblRound(value) : "0.00";
            etAmount.setText(val);
            etAmount.selectAll();
        }
        // Submit stays disabled unless the presenter reports the job line as editable.
        btSubmit.setEnabled(presenter.isJobLineEditable());

        checkOffline();
    }

    /**
     * These two validation messages re-enable the submit and web-next buttons so the user can
     * correct the input and submit again.
     */
    public void showNoCardHolder() {
        SysLog.print("DIALOG: JobPayment: showNoCardHolder");
        btSubmit.setEnabled(true);
        bt_web_next.setEnabled(true);
        alertDialog.setMessage("Please enter card holder name");
        alertDialog.show();
    }

    @Override
    public void showNoAmountMessage() {
        SysLog.print("DIALOG: JobPayment: showNoAmountMessage");
        btSubmit.setEnabled(true);
        bt_web_next.setEnabled(true);
        alertDialog.setMessage(getString(R.string.str_no_amount));
        alertDialog.show();
    }

    @Override
    public void showNoCheckNumberMessage() {
        alertDialog.setMessage(getString(R.string.str_no_check_number));
        alertDialog.show();
    }

    @Override
    public void showNoCcNumberMessage() {
        alertDialog.setMessage(getString(R.string.str_no_cc_number));
        alertDialog.show();
    }

    public void showNoCustomerProfileSelected() {
        alertDialog.setMessage("No payment profile selected");
        alertDialog.show();
    }

    public void showNoCcNumberLengthMessage() {
        alertDialog.setMessage(getString(R.string.str_cc_number_length));
        alertDialog.show();
    }

    public void showCCVNumberLengthMessage() {
        alertDialog.setMessage("CVV should contain 3 to 4 digits");
        alertDialog.show();
    }

    @Override
    public void showNoCrExpirationMessage() {
        alertDialog.setMessage(getString(R.string.str_no_cexp));
        alertDialog.show();
    }

    @Override
    public void showNoCrTypeMessage() {
        alertDialog.setMessage(getString(R.string.str_no_ctype));
        alertDialog.show();
    }

    @Override
    public void showNoCouponDescription() {
        alertDialog.setMessage(getString(R.string.str_no_coupon));
        alertDialog.show();
    }

    public void showMustBeOnline() {
        alertDialog.setMessage("You must be online to capture payment");
        alertDialog.show();
    }

    /**
     * The dialog cannot be cancelled, and OK closes this screen. After a failed connection the
     * payment cannot continue here.
     */
    @Override
    public void showOTKFailure() {
        SysLog.print("DIALOG: JobPayment: showOTKFailure.");
        new AlertDialog.Builder(getActivity())
                .setTitle("Failure")
                .setCancelable(false)
                .setMessage("Failed to connect to server. Try again later.")
                .setNeutralButton(R.string.dlg_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        closeSelf();
                    }
                })
                .show();
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void showAliasPoll() {
        SysLog.print("JobPayment: showAliasPoll");
        // The keyboard is hidden and the native amount row and next button are removed before the
        // web form takes over the screen.
        hideKeyboard();
        wv_job_payment.setBackgroundColor(getResources().getColor(R.color.the_bg));
        wv_job_payment.reload();
        bt_web_next.setVisibility(View.GONE);
        ll_web_payment_amount.setVisibility(View.GONE);
        wv_job_payment.setVisibility(View.VISIBLE);
        wv_job_payment.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A navigation that starts before the previous page has finished is treated as a
                // redirect. The next onPageFinished must then leave the progress dialog up.
                if (!loadingFinished) {
                    isRedirecting = true;
                }

                loadingFinished = false;
                view.loadUrl(url);
                // Returning true means the WebView does not load the URL a second time, because
                // loadUrl above already handles it.
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                loadingFinished = false;
                showProgress();
                SysLog.print("JobPayment: WebView onPageStarted");
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // A redirect's own finish event does not mark loading as done. Only the finish of
                // the final page in a redirect chain hides the progress dialog.
                if (!isRedirecting) {
                    loadingFinished = true;
                }

                if (loadingFinished && !isRedirecting) {
                    hideProgress();
                    SysLog.print("JobPayment: WebView onPageFinished");
                } else {
                    // This clears the redirect flag so that the next onPageFinished, for the
                    // target page, can hide the progress dialog.
                    isRedirecting = false;
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                SysLog.print("JobPayment: WebView error: " + errorCode + " " + description + " " + failingUrl);
            }
        });
        wv_job_payment.getSettings().setJavaScriptEnabled(true);
        showProgress();
        // Progress is shown before the form URL loads. The web payment check task then starts
        // alongside the page.
        wv_job_payment.loadUrl(GC.getXWebFormURL());

        AppGlobal.getInstance().startWebPaymentCheckTask();
    }

    @Override
    public void setPaymentType(int type) {
        pType = type;
        // Every optional section is hidden first, so each payment type only has to turn on the
        // sections it needs. Nothing from the previous type stays visible.
        vChNubmer.setVisibility(View.GONE);
        vCcNumber.setVisibility(View.GONE);
        vCType.setVisibility(View.GONE);
        vCExp.setVisibility(View.GONE);
        vCoupon.setVisibility(View.GONE);
        vCCV.setVisibility(View.GONE);
        vZIP.setVisibility(View.GONE);
        vName.setVisibility(View.GONE);

        wv_job_payment.setVisibility(View.GONE);
        bt_web_next.setVisibility(View.VISIBLE);
        ll_web_payment_header.setVisibility(View.GONE);
        ll_web_payment_amount.setVisibility(View.GONE);
        sv_job_payment.setVisibility(View.VISIBLE);

        switch (pType) {
            case 1:
                tvPType.setText("Cash");
                break;
            case 2:
                tvPType.setText("Check");
                vChNubmer.setVisibility(View.VISIBLE);
                break;
            case 3:
                tvPType.setText("Credit Card");
                vCcNumber.setVisibility(View.VISIBLE);
                vCType.setVisibility(View.VISIBLE);
                // In CC payment type 2, the card type picker is replaced by the CVV, ZIP and name
                // fields. The name is prefilled with the customer name, or with the company name
                // when the customer name is empty.
                if (GC.getCCPaymentType() == 2) {
                    vCType.setVisibility(View.GONE);
                    vCCV.setVisibility(View.VISIBLE);
                    vZIP.setVisibility(View.VISIBLE);
                    vName.setVisibility(View.VISIBLE);
                    if ((presenter.job.getCustomerName() != null) && (presenter.job.getCustomerName().length() > 0)) {
                        etName.setText(presenter.job.getCustomerName());
                    } else if ((presenter.job.getCompanyName() != null) && (presenter.job.getCompanyName().length() > 0)) {
                        etName.setText(presenter.job.getCompanyName());
                    }

                }
                // Expiration is shown for every credit-card variant. This includes type 2, whose
                // block runs before this line.
                vCExp.setVisibility(View.VISIBLE);
                // CC payment type 3 asks for ZIP and name but not CVV.
                if (GC.getCCPaymentType() == 3) {
                    vCCV.setVisibility(View.GONE);
                    vZIP.setVisibility(View.VISIBLE);
                    vName.setVisibility(View.VISIBLE);

                    if ((presenter.job.getCustomerName() != null) && (presenter.job.getCustomerName().length() > 0)) {
                        etName.setText(presenter.job.getCustomerName());
                    } else if ((presenter.job.getCompanyName() != null) && (presenter.job.getCompanyName().length() > 0)) {
                        etName.setText(presenter.job.getCompanyName());
                    }
                }

                // CC payment type 4 uses separate first, last and company name fields instead of
                // the single name field. It also shows the swiper layout only when a card swiper
                // is supported.
                if (GC.getCCPaymentType() == 4) {
                    vAmount.setVisibility(View.VISIBLE);
                    vCoupon.setVisibility(View.GONE);
                    vChNubmer.setVisibility(View.GONE);
                    vName.setVisibility(View.GONE);
                    vCcNumber.setVisibility(View.VISIBLE);
                    vCExp.setVisibility(View.VISIBLE);
                    vCCV.setVisibility(View.VISIBLE);
                    vCType.setVisibility(View.GONE);
                    vZIP.setVisibility(View.VISIBLE);
                    vName.setVisibility(View.GONE);
                    vNameFirstLast.setVisibility(View.VISIBLE);

                    View swipeAndCollectLayout = findViewById(R.id.job_payment_fragment_swiper_layout);
                    swipeAndCollectLayout.setVisibility(GC.isCreditCardSwiperSupported() ? View.VISIBLE : View.GONE);
                    _swipeAndCollectButton.setVisibility(GC.isCreditCardSwiperSupported() ? View.VISIBLE : View.GONE);

                    // The ZIP length limit is raised to 20 characters by replacing the first
                    // LengthFilter found. If the field has no LengthFilter, its filters are set
                    // back unchanged.
                    InputFilter[] filters = etZIP.getFilters();
                    for (int i = 0; i < filters.length; i++) {
                        if (filters[i] instanceof InputFilter.LengthFilter) {
                            filters[i] = new InputFilter.LengthFilter(20);
                            break;
                        }
                    }
                    etZIP.setFilters(filters);

                    etNameFirst.setText(_firstName);
                    etNameLast.setText(_lastName);
                    etNameCompany.setText(_companyName);

                    // The stored customer type starts at 1 while spinner ids start at 0. The
                    // default type 1 therefore selects item 0.
                    WidgetHelper.selectSpinnerItemById(spCardholderType, _customerType - 1);

                    if ((presenter.job != null) &&
                            (!StringHelper.isEmptyOrWhiteSpace(presenter.job.getPostalCode()))) {
                        etZIP.setText(presenter.job.getPostalCode());
                    }
                }

                // CC payment type 5 uses the single name field, prefilled from the job's customer
                // name, together with CVV and ZIP.
                if (GC.getCCPaymentType() == 5) {
                    vAmount.setVisibility(View.VISIBLE);
                    vCoupon.setVisibility(View.GONE);
                    vChNubmer.setVisibility(View.GONE);
                    vName.setVisibility(View.GONE);
                    vCcNumber.setVisibility(View.VISIBLE);
                    vCExp.setVisibility(View.VISIBLE);
                    vCCV.setVisibility(View.VISIBLE);
                    vCType.setVisibility(View.GONE);
                    vZIP.setVisibility(View.VISIBLE);
                    vName.setVisibility(View.VISIBLE);
                    vNameFirstLast.setVisibility(View.GONE);

                    View swipeAndCollectLayout = findViewById(R.id.job_payment_fragment_swiper_layout);
                    swipeAndCollectLayout.setVisibility(GC.isCreditCardSwiperSupported() ? View.VISIBLE : View.GONE);
                    _swipeAndCollectButton.setVisibility(
                            GC.isCreditCardSwiperSupported() ? View.VISIBLE : View.GONE
                    );

                    etName.setText(presenter.job.getCustomerName());
                    if ((presenter.job != null) &&
                            (!StringHelper.isEmptyOrWhiteSpace(presenter.job.getPostalCode()))) {
                        etZIP.setText(presenter.job.getPostalCode());
                    }
                }

                break;
            case 7:
                tvPType.setText("Coupon");
                vCoupon.setVisibility(View.VISIBLE);
                break;
            // Type 300 is the web payment form. The native form scroll view is hidden, and only
            // the web header and amount row are shown.
            case 300:
                tvPType.setText("Credit Card");
                ll_web_payment_amount.setVisibility(View.VISIBLE);
                ll_web_payment_header.setVisibility(View.VISIBLE);
                sv_job_payment.setVisibility(View.GONE);
                break;
        }
        // The second payment-type label mirrors the first, so both layouts show the same caption.
        tvPType1.setText(tvPType.getText());
        // The card reader is started only for credit card payments or payment profile creation,
        // and only when a swiper is supported. In every other case an existing reader is released
        // and its status is reset.
        if (GC.isCreditCardSwiperSupported() && (pType == 3 || _paymentProfileCreationMode))
            _cardReader.init();
        else if (_cardReader != null) {
            SysLog.print("JobPayment: reader release other method");
            _swiperStatusText.setText("Not Connected");
            _cardReader.release();
        }

        // Type 8 prefills the payment profile creation form from the stored names, the customer
        // type and the job's postal code and address.
        if (pType == 8) {
            if (GC.getCCPaymentType() == 4) {
                _paymentCreationFirstNameEdit.setText(_firstName);
                _paymentCreationLastNameEdit.setText(_lastName);
                _paymentProfileCreationCompanyEdit.setText(_companyName);

                WidgetHelper.selectSpinnerItemById(_paymentProfileCardTypeSpinner, _customerType - 1);

                if (presenter.job != null) {
                    if (!StringHelper.isEmptyOrWhiteSpace(presenter.job.getPostalCode())) {
                        _paymentProfileCreationZIPCodeEdit.setText(presenter.job.getPostalCode());
                    }

                    // Non-blank address lines are joined with single spaces, for example "12 Main
                    // St" and "Apt 4" give "12 Main St Apt 4". Blank lines are skipped.
                    String address = "";
                    if (!StringHelper.isEmptyOrWhiteSpace(presenter.job.getAddress1())) {
                        address = address + presenter.job.getAddress1();
                    }
                    if (!StringHelper.isEmptyOrWhiteSpace(presenter.job.getAddress2())) {
                        address = address + " " + presenter.job.getAddress2();
                    }
                    if (!StringHelper.isEmptyOrWhiteSpace(presenter.job.getAddress3())) {
                        address = address + " " + presenter.job.getAddress3();
                    }

                    _paymentProfileCreationAddressEdit.setText(address);
                }
            } else {
                EditText payment_profile_card_holder_name = (EditText) findViewById(
                        R.id.job_payment_fragment_payment_profile_elementps_colder_name
                );
                payment_profile_card_holder_name.setText(presenter.job.getCustomerName());

                EditText payment_profile_zip = (EditText) findViewById(
                        R.id.job_payment_fragment_payment_profile_elementps_zip
                );
                payment_profile_zip.setText(presenter.job.getPostalCode());

                String address = "";
                if (!StringHelper.isEmptyOrWhiteSpace(presenter.job.getAddress1())) {
                    address = address + presenter.job.getAddress1();
                }
                if (!StringHelper.isEmptyOrWhiteSpace(presenter.job.getAddress2())) {
                    address = address + " " + presenter.job.getAddress2();
                }
                if (!StringHelper.isEmptyOrWhiteSpace(presenter.job.getAddress3())) {
                    address = address + " " + presenter.job.getAddress3();
                }

                TextView payment_profile_address = (TextView) findViewById(
                        R.id.job_payment_fragment_elementsps_payment_profile_address_edit
                );

                payment_profile_address.setText(address);
            }
            // The profile spinner is always rebuilt after the type 8 form is filled, whichever
            // branch ran.
            initAuthNetPaymentProfileSpinner(null, null);
        }
    }

    @Override
    public void showSaveProgress() {
        if (dlg != null) dlg.show();
    }

    @Override
    public void hideSaveProgress() {
        if (dlg != null) dlg.dismiss();
    }

    @Override
    public void showWasOffline() {
        // The save progress is dismissed even when the fragment has lost its activity. Only the
        // success dialog needs the activity.
        hideSaveProgress();

        if (getActivity() == null)
            return;
        new AlertDialog.Builder(getActivity())
                .setTitle("Success!")
                .setMessage(getString(R.string.str_payment_offline))
                .setCancelable(false)
                .setNeutralButton(R.string.dlg_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        closeSelf();
                    }
                })
                .show();
    }

    @Override
    public void setCustomerType(long customerType) {
        _customerType = customerType;
    }

    @Override
    public void setFirstName(String firstName) {
        _firstName = firstName;
    }

    @Override
    public void setLastname(String lastname) {
        _lastName = lastname;
    }

    @Override
    public void setCompanyName(String companyName) {
        _companyName = companyName;
    }

    /**
     * This posts the runnable to the main thread through the app controller.
     */
    private void runOnUI(Runnable runnable) {
        GC.getAppController().postMainRunnable(runnable);
    }

    @Override
    public void setAuthNetCustomerProfileIds(List<String> authNetCustomerProfileIds) {
        _authNetCustomerProfileIds = authNetCustomerProfileIds;
    }

    @Override
    public void showPaymentReceiptEmailDialog(final EditTextDialog.OnPositiveButtonClickListener onYes, final Runnable onNo) {
        EditTextDialog.Builder builder = new EditTextDialog.Builder(getActivity());
        builder.setTheme(R.style.SBMaterialAlertDialogTheme);
        builder.setTitle(R.string.payment_receipt_dialog_title);
        builder.setInputHint(R.string.payment_receipt_dialog_input_hint);
        builder.setMessage(R.string.payment_receipt_dialog_message);
        builder.setInputType(2);
        builder.setSaveEmptyText(false);
        builder.setCancellable(false);
        builder.setInitialText(presenter.job.getEmail());
        // Every dialog button re-enables submit, including the neutral cancel. This stops the
        // screen from being left with submit disabled.
        builder.setPositiveButton(R.string.dlg_yes, new EditTextDialog.OnPositiveButtonClickListener() {
            @Override
            public void onClicked(String text) {
                btSubmit.setEnabled(true);
                onYes.onClicked(text);
            }
        });
        builder.setNegativeButton(R.string.dlg_no, new Runnable() {
            @Override
            public void run() {
                btSubmit.setEnabled(true);
                onNo.run();
            }
        });
        builder.setNeutralButton(R.string.Cancel, new Runnable() {
            @Override
            public void run() {
                btSubmit.setEnabled(true);
            }
        });
        // Which e-mail rules apply depends on whether the backend is SB360 or CEO.
        builder.setTextValidator(new EditTextDialog.TextValidator() {
            @Override
            public boolean isValid(String text) {
                return StringHelper.isEmailAddress(text,
                        GC.IsBackendSB360() ? StateFragment.Backend.SB360 : StateFragment.Backend.CEO);
            }
        }, R.string.payment_receipt_dialog_email_validation_label);
        builder.build().show();
    }

    /**
     * This builds a Credentials element with AccountID, AccountToken and AcceptorID, in that
     * order. All three nodes come from the given document, so they can be appended to it.
     */
    public static Element getElementPSCredentialsElement(Document document) {
        final Element account_id = document.createElement("AccountID");
        account_id.setTextContent(GlobalController.GCPublic().getCCXWebID());

        final Element account_token = document.createElement("AccountToken");
        account_token.setTextContent(GlobalController.GCPublic().getCCAuthKey());

        final Element acceptor_id = document.createElement("AcceptorID");
        acceptor_id.setTextContent(GlobalController.GCPublic().getCCIndustryType());

        final Element credentials = document.createElement("Credentials");
        credentials.appendChild(account_id);
        credentials.appendChild(account_token);
        credentials.appendChild(acceptor_id);

        return credentials;
    }

    /**
     * This builds an Application element with ApplicationID, ApplicationVersion and
     * ApplicationName, in that order, from the given document.
     */
    public static Element getElementPSApplicationElement(Document document) {
        final Element application_id = document.createElement("ApplicationID");
        application_id.setTextContent("APPLICATION_ID_PLACEHOLDER");

        final Element application_version = document.createElement("ApplicationVersion");
        application_version.setTextContent(getElementPSApplicationVersion());

        final Element application_name = document.createElement("ApplicationName");
        application_name.setTextContent("ServiceBridge Android");

        final Element application = document.createElement("Application");
        application.appendChild(application_id);
        application.appendChild(application_version);
        application.appendChild(application_name);

        return application;
    }
}
