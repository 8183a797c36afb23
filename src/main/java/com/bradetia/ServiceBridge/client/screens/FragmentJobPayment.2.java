package com.bradetia.ServiceBridge.client.screens;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.bradetia.IServiceBridge.GlobalController;
import com.bradetia.IServiceBridge.iview.IJobPaymentView;
import com.bradetia.IServiceBridge.presenter.JobPaymentPresenter;
import com.bradetia.IServiceBridge.utils.DateUtils;
import com.bradetia.ServiceBridge.client.CFUtils;
import com.bradetia.SysLog;
import com.bradetia.sb.cardreader.CombinedCardReader;
import com.bradetia.sb.helpers.StringHelper;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import net.authorize.Merchant;
import net.authorize.cim.TransactionType;
import net.authorize.cim.ValidationModeType;
import net.authorize.data.Address;
import net.authorize.data.CustomerType;
import net.authorize.data.Payment;
import net.authorize.data.cim.CustomerProfile;
import net.authorize.data.cim.PaymentProfile;
import net.authorize.data.creditcard.CreditCard;

public class FragmentJobPayment extends BaseFragment implements IJobPaymentView, IAView{
	
	GlobalController GC;
	JobPaymentPresenter presenter;
	AlertDialog alertDialog;
	private EditText _paymentCreationCardNumberEdit;
	private Spinner _paymentProfileCardTypeSpinner = null;
	private List<String> _authNetCustomerProfileIds = new ArrayList<String>();
	private EditText _paymentCreationFirstNameEdit;
	private EditText _paymentCreationLastNameEdit;
	private TextView _paymentProfileCreationExpirationDateSpinner = null;
	private EditText _paymentProfileCreationCVVEdit;
	private EditText _paymentProfileCreationCompanyEdit;
	private EditText _paymentProfileCreationAddressEdit;
	private EditText _paymentProfileCreationZIPCodeEdit;
	private ProgressDialog _paymentProfileCreationDialog = null;
	private CombinedCardReader _cardReader = null;
	
	private void createAuthNetPaymentProfile(){
		SysLog.print("FragmentJobPayment::createAuthNetPaymentProfile");
		
		// Views are read here on the UI thread, and only these final copies are used inside the
		// background task.
		final String firstName = _paymentCreationFirstNameEdit.getText().toString();
		final String lastName = _paymentCreationLastNameEdit.getText().toString();
		final String cardNumber = _paymentCreationCardNumberEdit.getText().toString();
		final String cvv = _paymentProfileCreationCVVEdit.getText().toString();
		final Date date = CFUtils.pExpDate(_paymentProfileCreationExpirationDateSpinner.getText().toString());
		final String customerAddress = _paymentProfileCreationAddressEdit.getText().toString();
		
		final long paymentProfileCardTypeId = _paymentProfileCardTypeSpinner.getSelectedItemId();
		final String paymentProfileCompanyName = _paymentProfileCreationCompanyEdit.getText().toString();
		final String zip = _paymentProfileCreationZIPCodeEdit.getText().toString();

		// Checks run in order and the first failure shows its alert and returns, before the
		// progress dialog or any gateway call.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				SysLog.print("FragmentJobPayment::createAuthNetPaymentProfile::doInBackground");
				
				//First name validation
				if (StringHelper.isEmptyOrWhiteSpace(firstName)){
					runOnUI(new Runnable(){
						@Override
						public void run() {
							alertDialog.setMessage("First name is empty");
							alertDialog.show();
						}					
					});

					return null;
				}
				
				//Last name validation
				if (StringHelper.isEmptyOrWhiteSpace(lastName)){
					runOnUI(new Runnable(){
						@Override
						public void run() {
							alertDialog.setMessage("Last name is empty");
							alertDialog.show();
						}					
					});

					return null;
				}
				
				//Card number validation
				if (StringHelper.isEmptyOrWhiteSpace(cardNumber)){
					runOnUI(new Runnable(){
						@Override
						public void run() {
							alertDialog.setMessage("Card number is empty");
							alertDialog.show();
						}					
					});

					return null;
				}
				
				//Card number length validation
				if (cardNumber.length() < 13 || cardNumber.length() > 16){
					runOnUI(new Runnable(){
						@Override
						public void run() {
							showNoCcNumberLengthMessage();
						}					
					});

					return null;
				}
				
				//CVV number length validation
				if (!StringHelper.isEmptyOrWhiteSpace(cvv) && (cvv.length() < 3 || cvv.length() > 4)){
					runOnUI(new Runnable(){
						@Override
						public void run() {
							showCCVNumberLengthMessage();
						}					
					});

					return null;
				}
				
				//Expiration date validation
				if (date == null){
					runOnUI(new Runnable(){
						@Override
						public void run() {
							alertDialog.setMessage("Card expiration date is empty");
							alertDialog.show();
						}					
					});

					return null;
				}
				
				//Address validation
				if (StringHelper.isEmptyOrWhiteSpace(customerAddress)){
					runOnUI(new Runnable(){
						@Override
						public void run() {
							alertDialog.setMessage("Address is empty");
							alertDialog.show();
						}					
					});

					return null;
				}
					
				// Shown only after every check has passed, so the early returns above never need
				// to dismiss it.
				runOnUI(new Runnable(){
					@Override
					public void run() {						
						_paymentProfileCreationDialog.show();
					}					
				});

				Merchant merchant = getMerchant(false);
				
				// Only the first stored profile id is used; an empty list means a new customer
				// profile is created.
				String existingCustomerProfileId = null;
				if (_authNetCustomerProfileIds.size() > 0){
					existingCustomerProfileId = _authNetCustomerProfileIds.get(0);
				}

				final net.authorize.cim.Transaction createPaymentProfileTransaction;
				// Without a stored id the customer profile and the payment profile are created
				// together in one transaction; with one, the payment profile is added to that
				// customer.
				if (StringHelper.isEmptyOrWhiteSpace(existingCustomerProfileId)){
					createPaymentProfileTransaction = merchant.createCIMTransaction(TransactionType.CREATE_CUSTOMER_PROFILE);
				} else{
					createPaymentProfileTransaction = merchant.createCIMTransaction(TransactionType.CREATE_CUSTOMER_PAYMENT_PROFILE);
				}

				createPaymentProfileTransaction.setValidationMode(ValidationModeType.LIVE_MODE);

				CustomerProfile customerProfile = CustomerProfile.createCustomerProfile();

				// A new profile is keyed by the job's customer ID, while an existing one is
				// addressed by its stored id.
				if (StringHelper.isEmptyOrWhiteSpace(existingCustomerProfileId)){
					customerProfile.setMerchantCustomerId(String.valueOf(presenter.job.getCustomerID()));
					customerProfile.setDescription("SB-Android, " + DateUtils.getTimeStamp(Calendar.getInstance()));
				} else{
					customerProfile.setCustomerProfileId(existingCustomerProfileId);
				}
				
				createPaymentProfileTransaction.setCustomerProfile(customerProfile);

				PaymentProfile paymentProfile = PaymentProfile.createPaymentProfile();

				// Spinner item id 0 means an individual; any other id means a business, and only
				// then is the company name sent.
				paymentProfile.setCustomerType( paymentProfileCardTypeId == 0 ? CustomerType.INDIVIDUAL : CustomerType.BUSINESS);

				Address billTo = Address.createAddress();
				billTo.setFirstName(firstName);
				billTo.setLastName(lastName);
				billTo.setAddress(customerAddress);

				if (paymentProfileCardTypeId != 0){
					billTo.setCompany(paymentProfileCompanyName);															
				}

				// ZIP is optional and is left unset when blank.
				if (!StringHelper.isEmptyOrWhiteSpace(zip)){
					billTo.setZipPostalCode(zip);
				}

				paymentProfile.setBillTo(billTo);

				CreditCard creditCard = CreditCard.createCreditCard();

				creditCard.setCreditCardNumber(cardNumber);									
				creditCard.setCardCode(cvv);
				creditCard.setExpirationDate(date);

				Payment payment = Payment.createPayment(creditCard);

				paymentProfile.addPayment(payment);

				createPaymentProfileTransaction.addPaymentProfile(paymentProfile);

				SysLog.print("FragmentJobPayment::createAuthNetPaymentProfile::doInBackground::postTransaction(createPaymentProfileTransaction)");
				final net.authorize.cim.Result result = (net.authorize.cim.Result)merchant.postTransaction(createPaymentProfileTransaction);
				SysLog.print("FragmentJobPayment::createAuthNetPaymentProfile::doInBackground::result.isOk()|" + result.isOk());

				if (result.isOk()){
					
					// The id is stored in memory and saved only when this call created the
					// customer profile; a profile that already existed is already in the list.
					if (StringHelper.isEmptyOrWhiteSpace(existingCustomerProfileId)){
						String newCustomerProfileId = result.getCustomerProfileIdList().get(0);

						_authNetCustomerProfileIds.add(newCustomerProfileId);
						
						GC.getDBHelper().saveAuthorizeNetCustomerProfileId(presenter.job.getCustomerID(), newCustomerProfileId, _authNetCustomerProfileIds);
					}
					
					// Both ids come from the first list entry, since this transaction sends
					// exactly one payment profile.
					final String paymentProfileId = result.getCustomerPaymentProfileIdList().get(0);
					final String customerProfileId = result.getCustomerProfileIdList().get(0);
					
					// On success the card number, expiry and CVV are cleared, while the name and
					// address fields keep their values.
					runOnUI(new Runnable(){
						@Override
						public void run() {								
							_paymentCreationCardNumberEdit.setText("");
							_paymentProfileCreationExpirationDateSpinner.setText("" );
							_paymentProfileCreationCVVEdit.setText("");

							initAuthNetPaymentProfileSpinner(paymentProfileId, customerProfileId);
							quitCreationMode();
							
							_cardReader.release();
						}					
					});						
				} else{
					runOnUI(new Runnable(){
						@Override
						public void run() {
							// This generic text is used unless the first gateway message has
							// non-blank text.
							String message = "Unknown error has occured";

							if (result != null){
								if (result.getMessages() != null && result.getMessages().size() > 0){
									if (!StringHelper.isEmptyOrWhiteSpace(result.getMessages().get(0).getText())){
										message = result.getMessages().get(0).getText();										
									}
								}
							}
							
							SysLog.print("FragmentJobPayment::createAuthNetPaymentProfile::doInBackground::message|" + message);
							
							new AlertDialog.Builder(getActivity())
				            .setTitle("Error")
				            .setMessage(message)
				            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
				                public void onClick(DialogInterface dialog, int which) { 
				                	dialog.dismiss();
								}
							})
					        .show();							
						}					
					});
				}

				// Runs after both the success and the error branch, so the dialog shown above is
				// always closed.
				runOnUI(new Runnable(){
					@Override
					public void run() {
						_paymentProfileCreationDialog.dismiss();
					}					
				});
			
				return null;
			}
		}.execute((Void) null);
	}

}
