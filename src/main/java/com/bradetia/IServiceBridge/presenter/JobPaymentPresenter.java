/*
 * Drives a job payment screen: it loads the selected job and its customer, fills the view,
 * validates the entered payment and records it. The constructor runs onRestoreState, which reads
 * the job ID and payment type from GlobalController and its preferences, so onRefresh and onSubmit
 * both work from that state. Database and web-service work runs in runnables posted through the
 * app controller, and results go back to the view through postMainRunnable. The outcome of a
 * recorded payment is passed to other screens through flags on GlobalController, namely
 * closePayment, closePaymentList and transactionIdToVoid.
 */
package com.bradetia.IServiceBridge.presenter;

import com.bradetia.IServiceBridge.GlobalController;
import com.bradetia.IServiceBridge.WSResult;
import com.bradetia.IServiceBridge.data.entity.CeoCustomer;
import com.bradetia.IServiceBridge.data.entity.Job;
import com.bradetia.IServiceBridge.data.entity.Payment;
import com.bradetia.IServiceBridge.data.entity.Upload;
import com.bradetia.IServiceBridge.data.object.EnumSB;
import com.bradetia.IServiceBridge.data.object.XWebHelper;
import com.bradetia.IServiceBridge.iview.IJobPaymentView;
import com.bradetia.IServiceBridge.utils.StringUtilis;
import com.bradetia.SysLog;
import com.bradetia.sb.ui.dialog.EditTextDialog;

import java.util.Calendar;
import java.util.Vector;

public class JobPaymentPresenter implements IJobPaymentView.IJobPaymentPresenter {
    /**
     * Loaded by onRefresh and null until that lookup succeeds; onSubmit ignores clicks while it is
     * null.
     */
    public Job job;
    /**
     * Stays -1 until onRestoreState reads GC.getSelectedJobId().
     */
    long jobID = -1;
    /**
     * Payment method code restored from the VS_JOB_PAYMENT_TYPE preference; -1 fails
     * EnumSB.isPaymentMethodValid, so onRefresh closes the screen.
     */
    int pType = -1;
    /**
     * Set when the session check in onRestoreState fails; while it is true, onRefresh does
     * nothing.
     */
    boolean reloginOn = false;
    private IJobPaymentView view;
    /**
     * Built by onSubmit and read later by the posted DB runnable, so it holds the most recently
     * submitted values.
     */
    Payment paymentInfo;
    Vector list;
    GlobalController GC;

    /**
     * Restores state at once, which either registers this presenter with GC or starts a relogin.
     */
    public JobPaymentPresenter(IJobPaymentView view, GlobalController GC) {
        this.view = view;
        this.GC = GC;
        onRestoreState();
    }

    /**
     * Stores the amount in GC before the alias poll is shown, so the next step reads it from
     * there. A null amount, or one of 0 or less, shows the no-amount message and stops.
     */
    @Override
    public void onWebNext() {
        final Double readAmount = view.getAmount();
        if (readAmount == null || readAmount <= 0) {
            view.showNoAmountMessage();
            return;
        }
        GC.setWebPaymentAmmount(readAmount);
        view.showAliasPoll();
    }

    /**
     * Builds a Payment from the view fields and validates it, optionally asks for a receipt email,
     * then records it on the DB thread and finishes through afterPaymentRecorded.
     */
    @Override
    public void onSubmit() {
        // A null job means onRefresh has not loaded it or has failed, so the click is dropped
        // without any message.
        if (job == null) {
            return;
        }
        paymentInfo = new Payment(false);
        paymentInfo.setJobID(jobID);
        paymentInfo.setType(pType);
        paymentInfo.setDate(Calendar.getInstance());
        paymentInfo.setAmount(view.getAmount());
        paymentInfo.setCardExpiration(view.getCardExpiration());
        paymentInfo.setCardType(view.getCartType());
        paymentInfo.setCcNumber(view.getCcNumber());
        paymentInfo.setCheckNumber(view.getCheckNumber());
        paymentInfo.setNote(view.getNote());
        paymentInfo.setCoupon(view.getCouponDescription());
        // The amount is checked only after every field has been copied; null, 0 or a negative
        // value stops here, before any type-specific check.
        if (paymentInfo.getAmount() == null || paymentInfo.getAmount() <= 0) {
            view.showNoAmountMessage();
            return;
        }

        // Payment type specific validation: 2 = check, 3 = credit card, 7 = coupon
        switch (pType) {
            case EnumSB.PaymentMethod.Check:
                if (StringUtilis.strIsEmpty(paymentInfo.getCheckNumber())) {
                    view.showNoCheckNumberMessage();
                    return;
                }
                break;
            // The card checks run in order (number, expiration, then a type accepted by
            // EnumSB.isCardTypeValid), so only the first missing field is reported.
            case EnumSB.PaymentMethod.CreditCard:
                if (StringUtilis.strIsEmpty(paymentInfo.getCcNumber())) {
                    view.showNoCcNumberMessage();
                    return;
                }
                if (paymentInfo.getCardExpiration() == null) {
                    view.showNoCrExpirationMessage();
                    return;
                }
                if (!EnumSB.isCardTypeValid(paymentInfo.getCardType())) {
                    view.showNoCrTypeMessage();
                    return;
                }
                break;
            // Any method code not listed in this switch passes with only the amount check.
            case EnumSB.PaymentMethod.Coupon:
                if (StringUtilis.strIsEmpty(paymentInfo.getCoupon())) {
                    view.showNoCouponDescription();
                    return;
                }
                break;
        }

        // Both dialog outcomes record the payment: the listener passes the typed email, while the
        // Runnable records it with an empty email.
        if (GC.isPaymentReceiptEnabled()) {
            view.showPaymentReceiptEmailDialog(new EditTextDialog.OnPositiveButtonClickListener() {
                @Override
                public void onClicked(final String email) {
                    view.showSaveProgress();
                    GC.getAppController().postDBRunnable(new Runnable() {
                        @Override
                        public void run() {
                            GC.getDBHelper().recordJobPayment(job, paymentInfo, null, email, false);
                            afterPaymentRecorded(true, null, false, true);
                        }
                    });
                }
            }, new Runnable() {
                @Override
                public void run() {
                    view.showSaveProgress();
                    GC.getAppController().postDBRunnable(new Runnable() {
                        @Override
                        public void run() {
                            GC.getDBHelper().recordJobPayment(job, paymentInfo, null, "", false);
                            afterPaymentRecorded(true, null, false, true);
                        }
                    });
                }
            });
        } else {
            // With receipts disabled, the payment is recorded directly, also with an empty email.
            view.showSaveProgress();
            GC.getAppController().postDBRunnable(new Runnable() {
                @Override
                public void run() {
                    GC.getDBHelper().recordJobPayment(job, paymentInfo, null, "", false);
                    afterPaymentRecorded(true, null, false, true);
                }
            });
        }
    }

    /**
     * Called from a DB runnable after a payment is recorded; it moves to the main thread before
     * touching GC flags or the view. onSubmit passes (true, null, false, true): close the payment
     * list, nothing to void, check the online state, then show the success dialog.
     */
    public void afterPaymentRecorded(final boolean closePaymentList, final String transactionIdToVoid, final boolean ignoreOffiline, final boolean showRecordSuccess) {
        GC.getAppController().postMainRunnable(new Runnable() {
            @Override
            public void run() {
                GC.closePaymentList = closePaymentList;
                // Read by onRestoreState, which clears it and closes the screen the next time a
                // payment presenter restores.
                GC.closePayment = true;

                //Save the transaction ID to void.
                GC.transactionIdToVoid = transactionIdToVoid;

                if (view != null) {
                    view.notifySaved();

                    // When offline and not told to ignore it, only the offline notice is shown;
                    // this branch does not hide the save progress.
                    if (!ignoreOffiline && !GC.isOnlineNoErrors()) {
                        view.showWasOffline();
                    } else {
                        view.hideSaveProgress();

                        // When showRecordSuccess is false, the screen closes without a dialog.
                        if (showRecordSuccess) {
                            view.showRecordSuccessDialog();
                        } else {
                            view.closeSelf();
                        }
                    }
                }
            }
        });
    }

    /**
     * Reloads the job and its customer on the DB thread and fills the view. For the card alias
     * method, it also fetches a one-time key before the amount is shown.
     */
    @Override
    public void onRefresh() {
        if (reloginOn) return;
        if (!EnumSB.isPaymentMethodValid(pType)) {
            view.closeSelf();
            SysLog.print("JobPaymentPresenter: pType not valid. Payment not specified!");
            return;
        }
        // Cleared first so that a failed lookup leaves it null, and the final main-thread step
        // then closes the screen.
        job = null;
        view.showProgress();
        GC.getAppController().postDBRunnable(new Runnable() {
            @Override
            public void run() {
                try {
                    job = GC.findJob(jobID);
                    try {
                        // Any failure here, including a null job returned by findJob, falls to the
                        // catch below, which fills in defaults instead of aborting the refresh.
                        CeoCustomer cust = GC.getDBHelper().dbService().getEntityDB(CeoCustomer.getSelectSql(job.getCustomerID()), CeoCustomer.class);
                        view.setCustomerType(cust.getCustTypeID());
                        view.setAuthNetCustomerProfileIds(cust.getAuthNetCustomerProfileIds());
                        view.setCompanyName(cust.getCompanyName());
                        if (GC.IsBackendServiceCEO()) {
                            view.setFirstName(cust.getFirstName());
                            view.setLastname(cust.getLastName());
                        } else {
                            // For other backends, the whole name sits in the first-name field and
                            // is split at the first space: "Ann Marie Lee" gives first name "Ann"
                            // and last name "Marie Lee".
                            String[] nameParts = cust.getFirstName().split(" ", 2);
                            if (nameParts.length > 0) view.setFirstName(nameParts[0]);
                            else view.setFirstName("");
                            if (nameParts.length > 1) view.setLastname(nameParts[1]);
                            else view.setLastname("");
                        }
                    } catch (Exception e) {
                        // Defaults are customer type 1 and empty name fields.
                        view.setCustomerType(1L);
                        view.setFirstName("");
                        view.setLastname("");
                        view.setCompanyName("");
                        e.printStackTrace();
                    }
                    GC.getAppController().postMainRunnable(new Runnable() {
                        @Override
                        public void run() {
                            view.setPaymentType(pType);
                        }
                    });
                } catch (Exception e) {
                    SysLog.print("JobPaymentPresenter.onRefresh cought error! " + e.getMessage());
                }

                // Runs even when the job lookup threw, because the outer catch only logs the
                // error.
                if (pType == EnumSB.PaymentMethod.CreditCardAlias) {
                    // Clears any earlier key and amount so that a failed request cannot reuse
                    // them.
                    GC.setWebPaymentParams("", jobID);
                    GC.setWebPaymentAmmount(0.0);
                    // Request a one-time key from the web payment gateway.
                    GC.getAppController().postWSRunnable(new Runnable() {
                        @Override
                        public void run() {
                            // Stays empty if the request throws; the empty key is still stored,
                            // and GC.isWebPaymentOTK_OK is checked afterwards on the main thread.
                            String otk = "";
                            Upload up = new Upload("", 1, "", 0L, 0, 0L, 0L, 0L, 0L, 0L);
                            up.postType = -1;
                            up.setExtraString(XWebHelper.getOTKXML(GC));
                            try {
                                SysLog.print("JobPayment: OTK request started");
                                WSResult xml = GC.getWSP().sendAPIPostXML(GC.getXWebGatewayURL(), up);
                                otk = XWebHelper.checkOTKResponse(xml);
                            } catch (Exception e) {
                                SysLog.print("OTK request error: " + e.getMessage());
                            }
                            GC.setWebPaymentParams(otk, jobID);
                            SysLog.print("JobPayment: OTK=" + GC.getWebPaymentOTK());
                            GC.getAppController().postMainRunnable(new Runnable() {
                                @Override
                                public void run() {
                                    if (job == null) {
                                        view.hideProgress();
                                        view.closeSelf();
                                        return;
                                    }
                                    // The amount starts at the job's balance due; a failed key
                                    // shows the OTK failure notice but leaves the screen open.
                                    view.setAmount(job.BalanceDue);
                                    view.hideProgress();
                                    if (!GC.isWebPaymentOTK_OK()) {
                                        SysLog.print("JobPayment: view.showOTKFailure()");
                                        view.showOTKFailure();
                                    }
                                }
                            });
                        }
                    });
                } else {
                    // Other payment methods skip the key request and finish here, closing the
                    // screen when no job was found.
                    GC.getAppController().postMainRunnable(new Runnable() {
                        @Override
                        public void run() {
                            view.hideProgress();
                            if (job == null) view.closeSelf();
                            else view.setAmount(job.BalanceDue);
                        }
                    });
                }
            }
        });
    }

    /**
     * Delegates to JobPresenter with the loaded job, which is null until onRefresh completes.
     */
    @Override
    public boolean isJobLineEditable() {
        return JobPresenter.isJobEditable(job, JobPresenter.FromNewJobCame(GC), GC);
    }

    /**
     * Runs from the constructor and on restore. A failed session check starts a relogin and
     * returns before the job ID, the payment type or the registration with GC are read.
     */
    @Override
    public void onRestoreState() {
        reloginOn = false;
        if (!GC.checkSession()) {
            GC.relogin(-1, false);
            reloginOn = true;
            return;
        }
        jobID = GC.getSelectedJobId();
        pType = GC.getPrfInteger("VS_JOB_PAYMENT_TYPE", -1);
        // afterPaymentRecorded sets closePayment, so a screen restored after a recorded payment
        // closes itself once and the flag is reset.
        if (GC.closePayment) {
            GC.closePayment = false;
            view.closeSelf();
        }
        // Attach presenter to global controller
        GC.setJobPaymentPresenter(this);
    }

    /**
     * Writes pType under the same key that onRestoreState reads, then records this screen as the
     * last state.
     */
    @Override
    public void onSaveState() {
        GC.putPrfInteger("VS_JOB_PAYMENT_TYPE", pType);
        GC.saveLastState(GlobalController.STATE_JOB_PAYMENT);
    }
}
