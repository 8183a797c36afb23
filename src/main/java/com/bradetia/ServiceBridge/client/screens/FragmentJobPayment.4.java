package com.bradetia.ServiceBridge.client.screens;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Spinner;

import com.bradetia.IServiceBridge.GlobalController;
import com.bradetia.IServiceBridge.data.entity.Payment;
import com.bradetia.IServiceBridge.iview.IJobPaymentView;
import com.bradetia.IServiceBridge.presenter.JobPaymentPresenter;
import com.bradetia.IServiceBridge.utils.DateUtils;
import com.bradetia.IServiceBridge.utils.StringUtilis;
import com.bradetia.ServiceBridge.R;
import com.bradetia.SysLog;
import com.bradetia.core.service.NetworkRequestService;
import com.bradetia.core.service.ServiceLocator;
import com.bradetia.sb.cardreader.CombinedCardReader;
import com.bradetia.sb.helpers.StringHelper;
import com.bradetia.sb.request.payment.BeginPaymentRequest;
import com.bradetia.sb.ui.dialog.EditTextDialog;
import com.bradetia.sb.ui.fragment.StateFragment;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import net.authorize.Merchant;
import net.authorize.ResponseCode;
import net.authorize.ResponseReasonCode;
import net.authorize.cim.Transaction;
import net.authorize.cim.TransactionType;
import net.authorize.data.Customer;
import net.authorize.data.CustomerType;
import net.authorize.data.Order;
import net.authorize.data.creditcard.CreditCard;
import net.authorize.data.creditcard.CreditCardPresenceType;
import net.authorize.data.swiperdata.SwiperData;
import net.authorize.data.swiperdata.SwiperEncodingType;
import net.authorize.data.swiperdata.SwiperEncryptionAlgorithmType;
import net.authorize.util.HttpClient;
import net.authorize.xml.MessageType;

import org.joda.time.LocalDate;

public class FragmentJobPayment extends BaseFragment implements IJobPaymentView, IAView
{
	GlobalController GC;

	ProgressDialog _cardSwipeDialog = null;
	EditText etNameFirst;
	EditText etNameLast;
	EditText etNameCompany;
	Spinner spCardholderType;
	AlertDialog alertDialog;

	/**
	 * These are the customer profile ids known for this job's customer; the list is saved in full
	 * whenever a profile is added.
	 */
	private List<String> _authNetCustomerProfileIds = new ArrayList<String>();
	private String _selectedCustomerProfileId = null;
	private String _selectedPaymentProfileId = null;
	private String _selectedProfileCardNumber = null;
	private boolean _paymentProfileCreationMode = false;

	private CombinedCardReader _cardReader = null;

	JobPaymentPresenter presenter;

	/**
	 * This defaults to failure with an empty message until the gateway result fills it in.
	 */
	private static class RequestResult
	{
		boolean IsSuccess = false;
		String Message = "";
	}

	ProgressDialog _authorizeProgress = null;
	AsyncTask<Void, Void, RequestResult> _authorizeTask = null;

	private static abstract class PaymentRunnable
	{
		abstract void run(String paymentReceiptEMail);
	}

	/**
	 * Authorize payment switches:
	 *
	 * @param cardData                     Encrypted swipe data; if null, the card is read from the form or a payment profile is used
	 * @param holderName                   Required only for swiped card
	 * @param cr_expiration                Required only for swiped card
	 * @param usePaymentProfile            Charges the selected payment profile
	 * @param createPaymentProfile         Registers user, but does not make payment
	 * @param transaction_resultCardNumber Credit card number if returned from swipe
	 */
	private void makeAuthorizeNetPayment(
			final String cardData,
			final String holderName,
			final Calendar cr_expiration,
			final boolean usePaymentProfile,
			final boolean createPaymentProfile,
			final String transaction_resultCardNumber)
	{
		SysLog.print("FragmentJobPayment::makeAuthorizeNetPayment");

		final Payment paymentInfo = new Payment(false);

		paymentInfo.setJobID(presenter.job.getJobID());
		paymentInfo.setType(3);
		paymentInfo.setDate(Calendar.getInstance());
		paymentInfo.setAmount(getAmount());

		if (usePaymentProfile && StringHelper.isEmptyOrWhiteSpace(_selectedPaymentProfileId))
		{
			showNoCustomerProfileSelected();
			return;
		}

		// Profile creation skips the amount check because it authorizes a fixed amount.
		if (!createPaymentProfile && (paymentInfo.getAmount() == null || paymentInfo.getAmount() <= 0.0))
		{
			showNoAmountMessage();
			return;
		}

		if (usePaymentProfile)
		{
			// Type 8 marks a stored-profile payment, and the card number shown comes from the
			// selected profile.
			paymentInfo.setType(8);
			paymentInfo.setCcNumber(_selectedProfileCardNumber);
		}

		if (cardData == null && !usePaymentProfile)
		{
			paymentInfo.setCardExpiration(getCardExpiration());
			// The payment record keeps only the masked number; the raw number goes to the gateway
			// at creditCard.setCreditCardNumber. The 13 to 16 length check runs on this masked
			// value.
			paymentInfo.setCcNumber(StringHelper.maskCreditCardNumber(getCcNumber()));
			paymentInfo.zip = getZIP();

			if (StringUtilis.strIsEmpty(paymentInfo.getCcNumber()))
			{
				showNoCcNumberMessage();
				return;
			}

			if (paymentInfo.getCcNumber().length() < 13 || paymentInfo.getCcNumber().length() > 16)
			{
				showNoCcNumberLengthMessage();
				return;
			}

			if (getCardExpiration() == null)
			{
				showNoCrExpirationMessage();
				return;
			}

			// The CCV is optional; when it is given it must be 3 or 4 characters.
			if (!StringHelper.isEmptyOrWhiteSpace(getCCV()) && (getCCV().length() < 3 || getCCV().length() > 4))
			{
				showCCVNumberLengthMessage();
				return;
			}
		}

		if (createPaymentProfile && !GC.isOnline())
		{
			// _cardSwipeDialog is dismissed without a null check here and at the end of run, so it
			// must be set before this method is called.
			_cardSwipeDialog.dismiss();
			alertDialog.setMessage("You must be online to create payment profile");
			alertDialog.show();
			return;
		}

		if (cardData != null)
		{
			if (!GC.isOnline())
			{
				_cardSwipeDialog.dismiss();
				showMustBeOnline();
				return;
			}

			paymentInfo.holderName = holderName;
			paymentInfo.setCardExpiration(cr_expiration);
			paymentInfo.setCcNumber(transaction_resultCardNumber);
		}

		if (usePaymentProfile && !GC.isOnline())
		{
			_cardSwipeDialog.dismiss();
			showMustBeOnline();
			return;
		}

		// Charging is deferred into this runnable so that it can start only after the receipt
		// e-mail choice is known.
		final PaymentRunnable paymentRunnable = new PaymentRunnable()
		{
			@SuppressLint("StaticFieldLeak")
            @Override
			public void run(final String paymentReceiptEMail)
			{
				SysLog.print("FragmentJobPayment::makeAuthorizeNetPayment::run");

				final Merchant merchant = getMerchant(createPaymentProfile);

				// This shadows the cr_expiration parameter and is read from the form; it is used
				// only for a keyed card. A swiped card's expiration is already in paymentInfo.
				Calendar cr_expiration = getCardExpiration();

				CreditCard creditCard = CreditCard.createCreditCard();

				if (cardData != null)
				{
					//Swiper Data
					SwiperData swiperData = new SwiperData();
					// Swiped data is passed on still encrypted, as hex with TDES, and is never
					// decrypted here.
					swiperData.setEncoding(SwiperEncodingType.HEX);
					swiperData.setEncryptedData(cardData);
					swiperData.setEncryptionAlgorithm(SwiperEncryptionAlgorithmType.TDES);
					swiperData.setDeviceInfo("4649443d4944544543482e556e694d61672e416e64726f69642e53646b7631");

					//Credit Card Object
					creditCard.setCardPresenseType(CreditCardPresenceType.CARD_PRESENT_ENCRYPTED);
					creditCard.setSwipperData(swiperData);
				}
				else if (!usePaymentProfile)
				{
					creditCard.setExpirationDate(cr_expiration.getTime());
					creditCard.setCreditCardNumber(getCcNumber());
					creditCard.setCardCode(getCCV());
				}

				final Customer customer = Customer.createCustomer();


				if (cardData == null && !usePaymentProfile)
				{
					// The holder name joins first, last and (business only) company names with
					// single spaces, for example "A" + "B" + "C" gives "A B C".
					if (!StringHelper.isEmptyOrWhiteSpace(etNameFirst.getText().toString()))
					{
						customer.setFirstName(etNameFirst.getText().toString());
						paymentInfo.holderName = etNameFirst.getText().toString();
					}

					if (!StringHelper.isEmptyOrWhiteSpace(etNameLast.getText().toString()))
					{
						customer.setLastName(etNameLast.getText().toString());
						if (!StringHelper.isEmptyOrWhiteSpace(paymentInfo.holderName))
						{
							paymentInfo.holderName = paymentInfo.holderName + " ";
						}
						paymentInfo.holderName = paymentInfo.holderName + etNameLast.getText().toString();
					}

					// Item id 0 means an individual. Any other item is a business, and only then
					// is the company name sent.
					if (spCardholderType.getSelectedItemId() == 0)
					{
						customer.setCustomerType(CustomerType.INDIVIDUAL);
					}
					else
					{
						customer.setCustomerType(CustomerType.BUSINESS);
						if (!StringHelper.isEmptyOrWhiteSpace(etNameCompany.getText().toString()))
						{
							customer.setCompany(etNameCompany.getText().toString());
							if (!StringHelper.isEmptyOrWhiteSpace(paymentInfo.holderName))
							{
								paymentInfo.holderName = paymentInfo.holderName + " ";
							}
							paymentInfo.holderName = paymentInfo.holderName + etNameCompany.getText().toString();
						}
					}

					if (!StringHelper.isEmptyOrWhiteSpace(getZIP()))
					{
						customer.setZipPostalCode(getZIP());
					}

				}


				if (createPaymentProfile)
				{
					// The job's customer id is sent only when creating a profile.
					customer.setCustomerId(String.valueOf(presenter.job.getCustomerID()));
				}

				SysLog.print("FragmentJobPayment::makeAuthorizeNetPayment::run::createCustomerProfile|"+ createPaymentProfile);
				SysLog.print("FragmentJobPayment::makeAuthorizeNetPayment::run::usePaymentProfile|" + usePaymentProfile);

				// Profile creation authorizes only 0.01, because the profile is built from an
				// approved transaction's id; the normal path captures the full amount at once.
				net.authorize.aim.Transaction transaction =
						createPaymentProfile
								? merchant.createAIMTransaction(net.authorize.TransactionType.AUTH_ONLY,
								BigDecimal.valueOf(0.01))
								: merchant.createAIMTransaction(net.authorize.TransactionType.AUTH_CAPTURE,
								BigDecimal.valueOf(getAmount().doubleValue()));

				// A profile charge carries no card; the gateway takes the card from the customer
				// and payment profile ids.
				if (!usePaymentProfile)
				{
					transaction.setCreditCard(creditCard);
				}


				if (usePaymentProfile)
				{
					transaction.setCustomerProfileId(_selectedCustomerProfileId);
					transaction.setPaymentPRofileId(_selectedPaymentProfileId);
				}

				String transactionReferenceToken = null;

				if (!createPaymentProfile)
				{
					String pref = "";

					// A prefix is added only on the CEO backend: "V: " for a batch job, "WO: " for
					// another regular job, and "EST: " for an estimate, which wins if both apply.
					if (GC.IsBackendServiceCEO())
					{
						if (presenter.job.isRegular())
						{
							pref = (presenter.job.getBatchJobID() > 0 ? "V: " : "WO: ");
						}
						if (presenter.job.isEstimate())
						{
							pref = "EST: ";
						}
					}

					// The reference token has the form "SB-Android, " + prefix + job or estimate
					// number + ", " + job id + ", " + current millis, for example "SB-Android, WO:
					// 123, 45, <millis>". It stays null for profile creation.
					transactionReferenceToken = "SB-Android, " + pref +
							(presenter.job.isEstimate() ? presenter.job.getEstimateNr() : presenter.job.getJobNumText()) +
							", " + presenter.job.getJobID() + ", " + String.valueOf(System.currentTimeMillis());

					Order order = Order.createOrder();

					order.setDescription(transactionReferenceToken);

					transaction.setOrder(order);
				}

				if (createPaymentProfile)
				{
					Order order = Order.createOrder();
					order.setDescription("SB-Android, " + DateUtils.getTimeStamp(Calendar.getInstance()));
					transaction.setOrder(order);
				}

				// The customer is attached only for a keyed card or for profile creation, never
				// for a swiped card or a profile charge.
				if (cardData == null && !usePaymentProfile)
				{
					transaction.setCustomer(customer);
				}

				if (createPaymentProfile)
				{
					transaction.setCustomer(customer);
				}

				final String finalTransactionReferenceToken = transactionReferenceToken;


				_authorizeTask = new AsyncTask<Void, Void, RequestResult>()
				{
					String _customerProfileId;
					String _paymentProfileId;

					@Override
					protected RequestResult doInBackground(Void... voids)
					{
						SysLog.print("FragmentJobPayment::makeAuthorizeNetPayment::run::_authorizeTask::doInBackground");

						final RequestResult requestResult = new RequestResult();

						final BeginPaymentRequest beginPaymentRequest = new BeginPaymentRequest()
								.setPaymentMethod(paymentInfo.getType() == 8 ? (short) 100 : (short) 3)
								.setCustomerId(presenter.job.getCustomerID())
								.setJobId(presenter.job.getJobID())
								.setAmount(getAmount())
								.setTransactionReferenceToken(finalTransactionReferenceToken);

						if (paymentInfo.getCardExpiration() != null)
						{
							// Calendar.MONTH counts from zero, so month index 11 becomes month 12,
							// and the day is pinned to 1. Setting the year and month first lets
							// the final withDayOfMonth(1) discard any clamped day from now().
							beginPaymentRequest.setCreditCardExpirationDate(LocalDate.now()
									.withYear(paymentInfo.getCardExpiration().get(Calendar.YEAR))
									.withMonthOfYear(paymentInfo.getCardExpiration().get(Calendar.MONTH) + 1)
									.withDayOfMonth(1));
						}

						if (StringHelper.isNotEmpty(paymentInfo.getCcNumber()) && !usePaymentProfile && cardData == null)
						{
							beginPaymentRequest.setMaskedCreditCardNumber(paymentInfo.getCcNumber());
						}

						if (usePaymentProfile)
						{
							beginPaymentRequest.setMaskedCreditCardNumber(paymentInfo.getCcNumber());
						}

						if (cardData != null)
						{
							beginPaymentRequest.setMaskedCreditCardNumber(paymentInfo.getCcNumber());
						}

						SysLog.print("FragmentJobPayment::makeAuthorizeNetPayment::run::_authorizeTask::doInBackground::.make(beginPaymentRequest)");
						ServiceLocator.get().getNetworkRequestService().make(beginPaymentRequest, createPaymentProfile, new NetworkRequestService.NetworkRequestListener()
						{
							@Override
							public void onSuccess(NetworkRequestService.BeginPaymentResponse response)
							{
								// The gateway is charged only inside onSuccess, after the backend
								// accepted BeginPaymentRequest; when the backend call fails, no
								// card is charged.
								net.authorize.aim.Result result = (net.authorize.aim.Result) merchant.postTransaction(transaction);

								SysLog.print("FragmentJobPayment::makeAuthorizeNetPayment::run::_authorizeTask::doInBackground::.make(beginPaymentRequest)::onSuccess::result.isOk()|" + result.isOk());
								SysLog.print("FragmentJobPayment::makeAuthorizeNetPayment::run::_authorizeTask::doInBackground::.make(beginPaymentRequest)::onSuccess::result.getResponseCode()|" + result.getResponseCode());

								if (result.isOk() && result.getResponseCode() == ResponseCode.APPROVED)
								{
									requestResult.IsSuccess = true;

									// After approval the stored card number becomes the gateway's
									// account number, before the payment is recorded.
									paymentInfo.setCcNumber(result.getAccountNumber());

									if (createPaymentProfile)
									{
										Transaction createProfileTransaction =
												merchant.createCIMTransaction(TransactionType.CREATE_CUSTOMER_PROFILE_FROM_TRANSACTION);

										createProfileTransaction.setTransactionId(result.getTransId());

										SysLog.print("FragmentJobPayment::makeAuthorizeNetPayment::run::_authorizeTask::doInBackground::.make(beginPaymentRequest)::onSuccess::postTransaction(createProfileTransaction)");
										net.authorize.cim.Result createResult = (net.authorize.cim.Result) merchant.postTransaction(createProfileTransaction);

										SysLog.print("FragmentJobPayment::makeAuthorizeNetPayment::run::_authorizeTask::doInBackground::.make(beginPaymentRequest)::onSuccess::createResult.isOk()|" + createResult.isOk());

										if (createResult.isOk())
										{
											// Only the first profile ids are used. The new
											// customer profile id is appended to the list, and the
											// whole list is saved for this customer.
											_customerProfileId = (String) createResult.getCustomerProfileIdList().get(0);
											_paymentProfileId = (String) createResult.getCustomerPaymentProfileIdList().get(0);

											_authNetCustomerProfileIds.add(_customerProfileId);

											GC.getDBHelper().saveAuthorizeNetCustomerProfileId(presenter.job.getCustomerID(), _customerProfileId, _authNetCustomerProfileIds);
										}
										else
										{
											requestResult.IsSuccess = false;

											if (createResult != null && createResult.getMessages() != null && createResult.getMessages().size() > 0)
											{
												requestResult.Message = ((MessageType) createResult.getMessages().get(0)).getText();
												// E00039 gets its own message; any other blank
												// message falls back to the generic text.
												if (((MessageType) createResult.getMessages().get(0)).getValue().equals("E00039"))
													requestResult.Message = "Customer already has a customer profile";
												if (StringHelper.isEmptyOrWhiteSpace(requestResult.Message))
												{
													requestResult.Message = "Unknown error has occured";
												}
											}
											else
												requestResult.Message = "Unknown error has occured";
										}

										// The authorization only served to create the profile, so it is voided
										net.authorize.aim.Transaction voidTransaction =
												merchant.createAIMTransaction(net.authorize.TransactionType.VOID, BigDecimal.ZERO);

										// The void is posted whether or not profile creation
										// succeeded, so the 0.01 authorization never stays open on
										// the card.
										voidTransaction.setRefTransId(result.getTransId());
										merchant.postTransaction(voidTransaction);
									} else
									{
										if (GC.IsBackendSB360())
										{
											GC.getDBHelper().finishSuccessfulJobPayment(
													response.paymentId,
													result.getTransId(),
													paymentInfo.getAmount(),
													paymentReceiptEMail,
													presenter.job,
													paymentInfo,
													false);
										} else
										{
											GC.getDBHelper().recordJobPayment(presenter.job, paymentInfo, result.getTransId(), paymentReceiptEMail, false);
										}
									}
								} else
								{
									requestResult.IsSuccess = false;

									if (result != null && result.getTransactionResponseErrors() != null && result.getTransactionResponseErrors().size() > 0)
									{
										requestResult.Message = ((ResponseReasonCode) result.getTransactionResponseErrors().get(0)).getReasonText();

										if (StringHelper.isEmptyOrWhiteSpace(requestResult.Message))
										{
											requestResult.Message = "Unknown error has occurred";
										}
									} else if (result != null && result.getMessages() != null && result.getMessages().size() > 0)
									{
										requestResult.Message = ((MessageType) result.getMessages().get(0)).getText();

										if (StringHelper.isEmptyOrWhiteSpace(requestResult.Message))
										{
											requestResult.Message = "Unknown error has occurred";
										}
									} else
									{
										requestResult.Message = "Unknown error has occurred";
									}

									if (cardData != null)
									{
										// On a swiped card, a decline mentioning "ksn" (in any
										// case) gets a note about an unsupported reader added to
										// it.
										if (requestResult.Message.toLowerCase().contains("ksn"))
										{
											requestResult.Message += "\n\n" + "Unsupported Card Reader detected!";
										}
									}

									if (!createPaymentProfile)
									{
										if (GC.IsBackendSB360())
										{
											// On the SB360 backend a network error replaces the
											// gateway message and skips finishFailedJobPayment, so
											// only real declines are recorded as failed.
											if (HttpClient.NetworkError)
											{
												requestResult.Message = "A network error has occurred";
											} else
											{
												GC.getDBHelper().finishFailedJobPayment(
														response.paymentId,
														paymentInfo.getAmount()
												);
											}
										}
									}
								}
							}

							@Override
							public void onFailure()
							{
								SysLog.print("FragmentJobPayment::makeAuthorizeNetPayment::run::_authorizeTask::doInBackground::.make(beginPaymentRequest)::onFailure");

								requestResult.IsSuccess = false;
								requestResult.Message = "Payment failure";
							}
						});

						return requestResult;
					}

					@Override
					protected void onPostExecute(RequestResult result)
					{
						super.onPostExecute(result);

						SysLog.print("FragmentJobPayment::makeAuthorizeNetPayment::run::_authorizeTask::onPostExecute");

						if (_authorizeProgress != null)
						{
							_authorizeProgress.dismiss();
						}

						String resultTitle = "Success";
						String resultMessage = "Payment successful";

						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								dialog.dismiss();
								if (_cardReader != null)
								{
									SysLog.print("JobPayment: reader release");
									_cardReader.release();
								}
								if (!_paymentProfileCreationMode)
								{
									presenter.afterPaymentRecorded(true, null, true, false);
								}
							}
						};

						// On failure the OK button has no listener, so the reader is not released
						// and afterPaymentRecorded is not called, which leaves the user free to
						// retry.
						if (!result.IsSuccess)
						{
							resultTitle = "Error";
							resultMessage = result.Message;
							listener = null;
						}

						SysLog.print("FragmentJobPayment::makeAuthorizeNetPayment::run::_authorizeTask::onPostExecute::result.title|" + resultTitle);
						SysLog.print("FragmentJobPayment::makeAuthorizeNetPayment::run::_authorizeTask::onPostExecute::result.message|" + resultMessage);

						if (!_paymentProfileCreationMode)
						{
							new android.support.v7.app.AlertDialog.Builder(getActivity())
									.setTitle(resultTitle)
									.setMessage(resultMessage)
									.setPositiveButton("OK", listener).show();
						}

						if (_paymentProfileCreationMode && !result.IsSuccess)
						{
							new android.support.v7.app.AlertDialog.Builder(getActivity())
									.setTitle(resultTitle)
									.setMessage(resultMessage)
									.setPositiveButton("OK", listener).show();
						}

						// In creation mode a success shows no dialog. Instead the spinner is
						// refreshed with the new ids, the reader is released and creation mode
						// ends.
						if (_paymentProfileCreationMode && result.IsSuccess)
						{
							initAuthNetPaymentProfileSpinner(_paymentProfileId, _customerProfileId);
							_cardReader.release();
							quitCreationMode();
						}
					}
				};

				_authorizeTask.execute((Void) null);

				_authorizeProgress = new ProgressDialog(getActivity());

				if (!createPaymentProfile)
				{
					_authorizeProgress.setMessage("Processing payment...");
				} else
				{
					_authorizeProgress.setMessage("Creating payment profile...");
				}

				_authorizeProgress.setCancelable(false);

				_authorizeProgress.show();

				_cardSwipeDialog.dismiss();
			}
		};

		// A receipt is offered only for real payments. Yes passes the entered text, No passes an
		// empty string, and Cancel dismisses the swipe dialog without charging.
		if (!createPaymentProfile && GC.isPaymentReceiptEnabled())
		{
			EditTextDialog.Builder builder = new EditTextDialog.Builder(getActivity());

			builder.setTheme(R.style.SBMaterialAlertDialogTheme);
			builder.setTitle(R.string.payment_receipt_dialog_title);
			builder.setInputHint(R.string.payment_receipt_dialog_input_hint);
			builder.setMessage(R.string.payment_receipt_dialog_message);
			builder.setInputType(InputType.TYPE_CLASS_NUMBER);
			builder.setSaveEmptyText(false);
			builder.setCancellable(false);
			builder.setInitialText(presenter.job.getEmail());
			builder.setPositiveButton(R.string.dlg_yes, new EditTextDialog.OnPositiveButtonClickListener()
			{
				@Override
				public void onClicked(String text)
				{
					paymentRunnable.run(text);
				}
			});
			builder.setNegativeButton(R.string.dlg_no, new Runnable()
			{
				@Override
				public void run()
				{
					paymentRunnable.run("");
				}
			});
			builder.setNeutralButton(R.string.Cancel, new Runnable()
			{
				@Override
				public void run()
				{
					_cardSwipeDialog.dismiss();
				}
			});
			builder.setTextValidator(new EditTextDialog.TextValidator()
			{
				@Override
				public boolean isValid(String text)
				{
					// The address is validated by the rules of the active backend.
					return StringHelper.isEmailAddress(text, GC.IsBackendSB360() ? StateFragment.Backend.SB360 : StateFragment.Backend.CEO);
				}
			}, R.string.payment_receipt_dialog_email_validation_label);
			builder.build().show();
		}
		else
		{
			paymentRunnable.run("");
		}
	}

}
