package com.bradetia.ServiceBridge.client.screens;
import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.bradetia.IServiceBridge.GlobalController;
import com.bradetia.IServiceBridge.IHandlers;
import com.bradetia.IServiceBridge.iview.IJobPaymentView;
import com.bradetia.IServiceBridge.presenter.JobPaymentPresenter;
import com.bradetia.ServiceBridge.R;
import com.bradetia.SysLog;
import com.bradetia.core.applciation.CoreApplication;
import com.bradetia.sb.cardreader.CombinedCardReader;

/**
 * Job payment screen: manual payment entry, payment profile creation, card swiper collection and
 * web payment, switching between them by showing and hiding layouts.
 */
public class FragmentJobPayment extends BaseFragment implements IJobPaymentView, IAView {
    EditText etAmount, etCheckNumber, etCcNumber, etCouponDescription, etAmount1, etCCV, etZIP, etName,
        etNameFirst, etNameLast, etNameCompany;
    TextView tvExp, tvPType, tvPType1;
    Spinner spCType, spCardholderType;
    ArrayAdapter<CharSequence> adapter;
    int cTypeSelected = -1, pType;
    View vAmount, vChNubmer, vCcNumber, vZIP, vCType, vCoupon, vName, vNameFirstLast, vNameFirst,
        vNameLast, vNameCompany, vCExp, vCCV;
    LinearLayout llOffline, ll_web_payment_header, ll_web_payment_amount;
    Button btSubmit, bt_web_next, bt_cancel, bt_cancel1;
    JobPaymentPresenter presenter;
    ScrollView sv_job_payment;
    LinearLayout ll_job_payment_fields;
    WebView wv_job_payment;
    AlertDialog alertDialog;
    GlobalController GC;

    // new credit card payment
    private Spinner _paymentProfileSpinner = null;
    private Spinner _paymentProfileCardTypeSpinner = null;
    ProgressDialog _cardSwipeDialog = null;
    Button _grantPemissionButton;
    Button _openAppSettingsButton;
    TextView _swiperStatusText;
    Button _swipeAndCollectButton;
    View _permissionLayout;
    private boolean _cardDataRead = false;
    private boolean _swipeRetry = false;

    private View _paymentProfileLayout = null;
    private View _addPaymentProfileButton = null;
    private View _paymentProfileCreationLayout = null;
    private View _paymentProfileCreationCancelButton = null;
    private View _paymentProfileCreationButtonsLayout = null;
    private View _swiperStatusLayout = null;
    private View _paymentButtonsLayout = null;
    private View _paymentProfileSwipeCreateButton = null;
    private EditText _paymentCreationFirstNameEdit;
    private EditText _paymentCreationLastNameEdit;
    private EditText _paymentCreationCardNumberEdit;
    private EditText _paymentProfileCreationAddressEdit;
    private EditText _paymentProfileCreationCVVEdit;
    private EditText _paymentProfileCreationZIPCodeEdit;
    private EditText _paymentProfileCreationCompanyEdit;

    private View _paymentProfileCreationCompanyLayout = null;

    private boolean _paymentProfileCreationMode = false;
    private View _createPaymentProfileButton = null;
    private TextView _paymentProfileCreationExpirationDateSpinner = null;

    private CombinedCardReader _cardReader = null;

    @Override
    public void initAndSetUI() {
        _grantPemissionButton = (Button) findViewById(R.id.job_payment_fragment_grant_permission_button);
        _grantPemissionButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Request code 3 is the value the permission result callback receives for this
                // request.
                requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 3);
            }
        });
        _openAppSettingsButton = (Button) findViewById(R.id.job_payment_fragment_app_settings_button);
        _openAppSettingsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // The activity is started from the application object rather than an Activity, and
                // Android requires FLAG_ACTIVITY_NEW_TASK when starting an activity from a
                // non-Activity context.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The "package" URI with this app's package name opens this app's own details page
                // in system settings.
                Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                intent.setData(uri);
                CoreApplication.get().startActivity(intent);
            }
        });

        _permissionLayout = findViewById(R.id.job_payment_fragment_permission_layout);

        _paymentProfileCreationAddressEdit = (EditText) findViewById(R.id.job_payment_fragment_payment_profile_address_edit);
        _paymentProfileCreationCVVEdit = (EditText) findViewById(R.id.job_payment_fragment_payment_profile_CVV_edit);
        _paymentProfileCreationZIPCodeEdit = (EditText) findViewById(R.id.job_payment_fragment_payment_profile_zip_edit);
        _paymentProfileCreationCompanyLayout = findViewById(R.id.job_payment_fragment_payment_profile_company_layout);
        _paymentProfileCreationCompanyEdit = (EditText) findViewById(R.id.job_payment_fragment_payment_profile_company_edit);
        _paymentProfileCardTypeSpinner = (Spinner) findViewById(R.id.job_payment_fragment_payment_profile_type_spinner);
        _paymentProfileCardTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The first entry (id 0) hides the company field; any other entry shows it.
                if (id == 0) {
                    _paymentProfileCreationCompanyLayout.setVisibility(View.GONE);
                } else {
                    _paymentProfileCreationCompanyLayout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        _paymentProfileCreationExpirationDateSpinner = (TextView) findViewById(R.id.job_payment_fragment_payment_profile_creation_expiration_spinner);
        _paymentProfileCreationExpirationDateSpinner.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Dialog dialog = createExpDialog();
                if (dialog != null)
                    dialog.show();
            }
        });

        _paymentCreationFirstNameEdit = (EditText) findViewById(R.id.job_payment_fragment_payment_profile_first_name_edit);
        _paymentCreationLastNameEdit = (EditText) findViewById(R.id.job_payment_fragment_payment_profile_last_name_edit);
        _paymentCreationCardNumberEdit = (EditText) findViewById(R.id.job_payment_fragment_payment_profile_card_number_edit);

        _createPaymentProfileButton = findViewById(R.id.job_payemnt_fragment_payment_creation_create_button);
        _createPaymentProfileButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Profile creation needs a network connection; offline, it stops here with a
                // message.
                if (!GC.isOnline()) {
                    alertDialog.setMessage("You must be online to create payment profile");
                    alertDialog.show();

                    return;
                }
                // CC payment type 4 creates the profile through the Authorize.Net path. Every
                // other type goes to ElementPS.
                if (GC.getCCPaymentType() == 4) {
                    createAuthNetPaymentProfile();
                } else {
                    // ElementPS
                    createElementPSPaymentProfile(false, null, null, null, null, null);
                }
            }
        });

        _paymentProfileSwipeCreateButton = findViewById(R.id.job_payemnt_fragment_payment_creation_swipe_create_button);
        _paymentProfileSwipeCreateButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Both flags are cleared so state from an earlier swipe does not carry into this
                // one.
                _cardDataRead = false;
                _swipeRetry = false;
                SysLog.print("JobPayment: profile swipe create");
                _cardSwipeDialog.setTitle("Swipe & Create");
                _cardSwipeDialog.show();
                _cardReader.initCardSwipe();
            }
        });

        _swiperStatusLayout = findViewById(R.id.job_payment_fragment_swiper_layout);
        _paymentButtonsLayout = findViewById(R.id.job_payment_fragment_payment_payment_buttons);
        _paymentProfileCreationButtonsLayout = findViewById(R.id.job_payment_fragment_payment_profile_creation_buttons);
        ll_job_payment_fields = (LinearLayout) findViewById(R.id.ll_job_payment_fields);
        _paymentProfileCreationLayout = findViewById(R.id.job_payment_fragment_payment_profile_creation_layout);
        _paymentProfileCreationCancelButton = findViewById(R.id.job_payemnt_fragment_payment_creation_cancel_button);
        _paymentProfileCreationCancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Releases the reader before leaving creation mode. The reader is initialised when
                // Add is pressed on a device with a supported swiper.
                _cardReader.release();
                quitCreationMode();
            }
        });

        _addPaymentProfileButton = findViewById(R.id.job_payment_fragment_add_payment_profile_button);
        _addPaymentProfileButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The reader is initialised, and the swiper status and swipe-create button shown,
                // only when a swiper is supported.
                if (GC.isCreditCardSwiperSupported()) {
                    _cardReader.init();
                    _swiperStatusLayout.setVisibility(View.VISIBLE);
                    _paymentProfileSwipeCreateButton.setVisibility(View.VISIBLE);
                } else {
                    _swiperStatusLayout.setVisibility(View.GONE);
                    _paymentProfileSwipeCreateButton.setVisibility(View.GONE);
                }
                // Creation mode swaps the screens: the creation form and its buttons replace the
                // payment fields and payment buttons.
                _paymentProfileCreationMode = true;
                _paymentProfileCreationLayout.setVisibility(View.VISIBLE);
                _paymentProfileCreationButtonsLayout.setVisibility(View.VISIBLE);
                ll_job_payment_fields.setVisibility(View.GONE);
                _paymentButtonsLayout.setVisibility(View.GONE);
                // Only CC payment type 5 switches the form to the ElementPS holder, address and
                // ZIP fields and hides the Authorize.Net holder. Other types keep the layout as it
                // was.
                if (GC.getCCPaymentType() == 5) {
                    findViewById(R.id.job_payment_fragment_payment_profile_elementps_card_holder).setVisibility(
                            View.VISIBLE);
                    findViewById(R.id.job_payment_fragment_payment_profile_address_layout).setVisibility(View.VISIBLE);
                    findViewById(R.id.job_payment_fragment_payment_profile_elementps_zip_layout)
                            .setVisibility(View.VISIBLE);
                    findViewById(R.id.job_payment_fragment_payment_profile_auth_net_card_holder).setVisibility(
                            View.GONE);
                }
            }
        });

        _paymentProfileLayout = findViewById(R.id.job_payment_fragment_payment_profile_layout);
        _paymentProfileSpinner = (Spinner) findViewById(R.id.job_payment_fragment_payment_profile_spinner);

        _swiperStatusText = (TextView) findViewById(R.id.job_payment_fragment_swiper_status_text);

        _swipeAndCollectButton = (Button) findViewById(R.id.job_payment_fragment_swipe_and_collect_button);
        _swipeAndCollectButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A null or non-positive amount never starts a swipe; the user gets the no-amount
                // message instead.
                if (getAmount() != null && !(getAmount() <= 0.0)) {
                    // Both flags are cleared so state from an earlier swipe does not carry into
                    // this one.
                    _cardDataRead = false;
                    _swipeRetry = false;
                    // A fresh dialog is built on every press. It is not cancelable, so Back cannot
                    // dismiss it; the user must press Cancel, which also stops the reader.
                    _cardSwipeDialog = new ProgressDialog(getActivity());
                    _cardSwipeDialog.setTitle("Swipe & Collect");
                    _cardSwipeDialog.setCancelable(false);
                    _cardSwipeDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Cancel",
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                SysLog.print("JobPayment: swipe dialog stop swipe");
                                _cardReader.cancelCardSwipe();
                                dialog.dismiss();
                            }
                        });
                    _cardSwipeDialog.setMessage("Getting ready");
                    _cardSwipeDialog.show();
                    SysLog.print("JobPayment: start swipe");
                    _cardReader.initCardSwipe();
                } else {
                    showNoAmountMessage();
                }
            }
        });
        // end new credit card payment

        sv_job_payment = (ScrollView) findViewById(R.id.sv_job_payment);
        ll_web_payment_header = (LinearLayout) findViewById(R.id.ll_web_payment_header);
        ll_web_payment_amount = (LinearLayout) findViewById(R.id.ll_web_payment_amount);
        wv_job_payment = (WebView) findViewById(R.id.wv_job_payment);

        // The web payment header, amount and WebView start hidden.
        ll_web_payment_header.setVisibility(View.GONE);
        ll_web_payment_amount.setVisibility(View.GONE);
        wv_job_payment.setVisibility(View.GONE);

        vAmount = findViewById(R.id.ll_job_paym_amount);
        vChNubmer = findViewById(R.id.ll_job_paym_check_number);
        vCcNumber = findViewById(R.id.ll_job_paym_ccnumber);
        vCType = findViewById(R.id.ll_job_paym_ctype);
        vCExp = findViewById(R.id.ll_job_paym_cexp);
        vCoupon = findViewById(R.id.ll_job_paym_coupon);
        vCCV = findViewById(R.id.ll_job_paym_ccv);
        vZIP = findViewById(R.id.ll_job_paym_zip);
        vName = findViewById(R.id.ll_job_paym_cc_holder);
        vNameFirstLast = findViewById(R.id.ll_job_paym_cc_holder_first_last);
        vNameFirst = findViewById(R.id.job_paym_cc_holder_name_first_layout);
        vNameLast = findViewById(R.id.job_paym_cc_holder_name_last_layout);
        vNameCompany = findViewById(R.id.job_paym_cc_holder_name_company_layout);

        spCardholderType = (Spinner) findViewById(R.id.sp_job_paym_cc_holder_type);
        spCardholderType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The first entry (id 0) hides the company field; any other entry shows it.
                if (id == 0) {
                    vNameCompany.setVisibility(View.GONE);
                } else {
                    vNameCompany.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        etAmount = (EditText) findViewById(R.id.et_job_paym_amount);
        etAmount.setFilters(new InputFilter[]{new InputFilter() {

            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // Builds the text as it would read after the edit: the kept prefix, the typed
                // text, then the kept suffix. For example, with "12.3" and the cursor at the end,
                // typing "4" gives "12.34", which passes; typing "5" then gives "12.345", which is
                // refused.
                String string = dest.toString().substring(0, dstart) + source
                        + dest.toString().substring(dend, dest.toString().length());

                // allow at most two decimal places
                if (string.contains(".")) {
                    String[] pts = string.split("\\.");
                    // Only a string with exactly one dot and more than two digits after it is
                    // refused. "12." splits to just ["12"] because String.split drops trailing
                    // empty strings, so a trailing dot is allowed while typing. Returning "" drops
                    // the insertion; null keeps the input as typed.
                    if (pts.length == 2 && pts[1].length() > 2) {
                        return "";
                    }
                }

                return null;
            }
        }});

        etAmount1 = (EditText) findViewById(R.id.et_job_paym_amount1);
        etCheckNumber = (EditText) findViewById(R.id.et_job_paym_check_number);
        etCcNumber = (EditText) findViewById(R.id.et_job_paym_ccnumber);
        etCouponDescription = (EditText) findViewById(R.id.et_job_paym_coupon_description);
        etCCV = (EditText) findViewById(R.id.et_job_paym_ccv);
        etZIP = (EditText) findViewById(R.id.et_job_paym_zip);
        etName = (EditText) findViewById(R.id.et_job_paym_cc_holder_name);
        etNameFirst = (EditText) findViewById(R.id.et_job_paym_cc_holder_name_first);
        etNameLast = (EditText) findViewById(R.id.et_job_paym_cc_holder_name_last);
        etNameCompany = (EditText) findViewById(R.id.et_job_paym_cc_holder_name_company);

        spCType = (Spinner) findViewById(R.id.sp_job_paym_ctype);
        spCType.setAdapter(adapter);
        spCType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Spinner positions 0..3 map to card type codes 1..4. Any other position, or no
                // selection, leaves cTypeSelected at -1.
                switch (pos) {
                    case 0:
                        cTypeSelected = 1;
                        break;
                    case 1:
                        cTypeSelected = 2;
                        break;
                    case 2:
                        cTypeSelected = 3;
                        break;
                    case 3:
                        cTypeSelected = 4;
                        break;
                    default:
                        cTypeSelected = -1;
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                cTypeSelected = -1;
            }
        });
        tvExp = (TextView) findViewById(R.id.tv_job_paym_cexp);

        // The focus listener opens the picker when the field gains focus. The click listener
        // covers taps on a field that already has focus, because those fire no focus change.
        tvExp.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    Dialog dialog = createExpDialog();
                    if (dialog != null)
                        dialog.show();
                }
            }
        });
        tvExp.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Dialog dialog = createExpDialog();
                if (dialog != null)
                    dialog.show();
            }
        });

        tvPType = (TextView) findViewById(R.id.tv_payment_type);
        tvPType1 = (TextView) findViewById(R.id.tv_payment_type1);
        btSubmit = (Button) findViewById(R.id.bt_job_paym_submit);
        btSubmit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Routes the submit by payment type and CC payment type. The only pairings handled
                // here are pType 3 with CC types 2..5 and pType 8 with CC type 4 or anything else.
                // Every other case goes to the presenter.
                if (pType == 3 && GC.getCCPaymentType() == 2) {
                    // An empty key blocks the payment, and the user is told to refresh the
                    // dashboard first.
                    if (GlobalController.intuitKey.length() == 0) {
                        new AlertDialog.Builder(getActivity()).setTitle("Payment information")
                                .setMessage("Before making credit card payment you first must refresh the dashboard")
                                .setNeutralButton("OK", null).show();
                        return;
                    }

                    makeIntuitPayment();
                } else {
                    if (pType == 3 && GC.getCCPaymentType() == 3) {
                        recordOnlineCreditCardPayment();
                    } else if (pType == 3 && GC.getCCPaymentType() == 4) {
                        makeAuthorizeNetPayment(null, null, null, false, false, null);
                    } else if (pType == 3 && GC.getCCPaymentType() == 5) {
                        makeElementPSPayment(false, false, null, null, null, null, null, null);
                    } else if (pType == 8) {
                        if (GC.getCCPaymentType() == 4) {
                            makeAuthorizeNetPayment(null, null, null, true, false, null);
                        } else {
                            // ElementPS
                            makeElementPSPayment(true, false, null, null, null, null, null, null);
                        }
                    } else {
                        presenter.onSubmit();
                        // Disabled right after submitting so a second tap cannot submit twice.
                        // Only this branch disables the button here.
                        btSubmit.setEnabled(false);
                    }
                }
            }
        });

        bt_web_next = (Button) findViewById(R.id.bt_web_payment_next);
        bt_web_next.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SysLog.print("JobPayment: web next button pressed");
                presenter.onWebNext();
                // Disabled so a repeated tap cannot advance the web payment twice.
                bt_web_next.setEnabled(false);
            }
        });

        bt_cancel = (Button) findViewById(R.id.bt_job_paym_submit_not);
        bt_cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SysLog.print("JobPayment: Cancel pressed. Close view.");
                closeSelf();
            }
        });

        bt_cancel1 = (Button) findViewById(R.id.bt_job_paym_submit_not1);
        bt_cancel1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SysLog.print("JobPayment: Cancel pressed. Close view.");
                closeSelf();
            }
        });

        llOffline = (LinearLayout) findViewById(R.id.ll_offline);

        // The handler is installed only while attached to an activity. That activity must be a
        // BaseScreen, or the cast throws. Each change in internet status re-runs checkOffline.
        if (getActivity() != null) {
            ((BaseScreen) getActivity()).myISHandler = new IHandlers.InternetStatusHandler() {

                @Override
                public void onChange() {
                    checkOffline();
                }
            };
        }

        // Runs last, after every view above is looked up and wired.
        resetUI();
    }

}
