package com.bradetia.ServiceBridge.client.screens;

import IDTech.MSR.XMLManager.StructConfigParameters;
import IDTech.MSR.uniMag.uniMagReaderMsg;
import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.bradetia.IServiceBridge.GlobalController;
import com.bradetia.IServiceBridge.iview.IJobPaymentView;
import com.bradetia.IServiceBridge.presenter.JobPaymentPresenter;
import com.bradetia.ServiceBridge.R;
import com.bradetia.ServiceBridge.client.service.AndroidWebService;
import com.bradetia.SysLog;
import com.bradetia.sb.cardreader.CombinedCardReader;
import com.bradetia.sb.helpers.StringHelper;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import net.authorize.Environment;
import net.authorize.Merchant;
import net.authorize.aim.cardpresent.DeviceType;
import net.authorize.auth.TransactionKeyAuthentication;
import net.authorize.cim.Transaction;
import net.authorize.cim.TransactionType;
import net.authorize.data.Payment;
import net.authorize.data.cim.PaymentProfile;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.BufferedSink;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class FragmentJobPayment extends BaseFragment implements IJobPaymentView, IAView{

	JobPaymentPresenter presenter;
	LinearLayout ll_job_payment_fields;
	GlobalController GC;
	TextView tvPType;
	
	TextView _swiperStatusText;
	ProgressDialog _autoConfigDialog = null;
	Button _grantPemissionButton;
	Button _openAppSettingsButton;
	View _permissionLayout;
	
	private Spinner _paymentProfileSpinner = null;
	private List<String> _authNetCustomerProfileIds = new ArrayList<String>();
	private String _selectedCustomerProfileId = null;
	private String _selectedPaymentProfileId = null;
	private String _selectedProfileCardNumber = null;
	
	private View _paymentProfileLayout = null;
	private View _paymentProfileCreationLayout = null;
	private View _paymentProfileCreationButtonsLayout = null;
	private View _swiperStatusLayout = null;
	private View _paymentButtonsLayout = null;
	private View _paymentProfileSwipeCreateButton = null;
	
	private boolean _paymentProfileCreationMode = false;
	
	/**
	 * One spinner row. Authorize.Net rows use paymentProfile and customerProfileId; Element
	 * Express rows use paymentProfileId, title and subTitle.
	 */
	private class PaymentProfileItem {
		public PaymentProfile paymentProfile = null;
		public String customerProfileId = null;
		
		public String paymentProfileId = null;
		public String title = null;
		public String subTitle = "";
		public String cardNumber = null;
	}
	
	private BaseAdapter _profileSpinnerAdapter = null;
	private List<PaymentProfileItem> _paymentProfiles = new ArrayList<PaymentProfileItem>();
	private boolean _paymentSpinnerLoading = true;
	private boolean _destroyed = true;
	private CombinedCardReader _cardReader = null;
		
	/**
	 * Builds a PaymentAccountQuery with credentials, application and account parameters, and posts
	 * it as text/xml to the services host. Returns null if building the XML fails.
	 */
	private Request getElementPSPaymentProfileRequest() {
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder documentBuilder = dbf.newDocumentBuilder();
			Document document = documentBuilder.newDocument();
			
			Element elementCredentials = getElementPSCredentialsElement(document);
			Element elementApplication = getElementPSApplicationElement(document);
			
			Element paymentAccountReferenceElement = document.createElement("PaymentAccountReferenceNumber");
			// The account reference is "SB-" plus the job's customer id, e.g. customer 42 gives
			// "SB-42".
			paymentAccountReferenceElement.setTextContent("SB-" + presenter.job.getCustomerID());
			
			Element PASSUpdaterStatus = document.createElement("PASSUpdaterStatus");
			PASSUpdaterStatus.setTextContent("0");

			Element element = document.createElement("PaymentAccountParameters");
			element.appendChild(paymentAccountReferenceElement);
			element.appendChild(PASSUpdaterStatus);

			Element requestDocument = document.createElementNS("https://services.elementexpress.com", "PaymentAccountQuery");
			requestDocument.appendChild(elementCredentials);
			requestDocument.appendChild(elementApplication);
			requestDocument.appendChild(element);
			document.appendChild(requestDocument);
			
			DOMSource domSource = new DOMSource(document);
			StringWriter requestWriter = new StringWriter();
			StreamResult requestResult = new StreamResult(requestWriter);
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer = transformerFactory.newTransformer();
			
			transformer.transform(domSource, requestResult);
			
			final String requestBody = requestWriter.toString();
			
			return new Request.Builder()
					.url(getElementPSURL(1))
					.post(new RequestBody() {
						
						@Override public MediaType contentType() {
							return MediaType.parse("text/xml");
						}
						
						@Override public void writeTo(BufferedSink sink) throws IOException {
							sink.writeUtf8(requestBody);
						}
					})
					.build();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}

	private void initAuthNetPaymentProfileSpinner(final String paymentProfileIdToSelect, final String customerProfileIdToSelect) {
		tvPType.setVisibility(View.GONE);
		
		_paymentProfileLayout.setVisibility(View.VISIBLE);
		_paymentProfileSpinner.setVisibility(View.VISIBLE);
		
		_paymentProfileSpinner.setEnabled(false);
		_paymentProfiles.clear();
		
		_paymentSpinnerLoading = true;
		
		// Payment type 4 is Authorize.Net, 5 is Element Express
		_profileSpinnerAdapter = new BaseAdapter() {
			
			@Override
			public View getView(final int position, View convertView, final ViewGroup parent) {
				// Same condition as getCount(), so when getCount() reports its single row, this
				// row is the "no payment profile" item rather than a profile or the progress row.
				if (((GC.getCCPaymentType() == 4) && (_authNetCustomerProfileIds.size() == 0 || (!_paymentSpinnerLoading && _paymentProfiles.isEmpty()))) ||
					((GC.getCCPaymentType() == 5) && (!_paymentSpinnerLoading && _paymentProfiles.isEmpty()))) {
					View view = getActivity().getLayoutInflater().inflate(R.layout.list_item_no_payment_profile, parent, false);					
					return view;
				} else if (_paymentSpinnerLoading && position == getCount() - 1) {
					ProgressBar pb = new ProgressBar(getActivity());
					return pb;
				} else {
					View view = getActivity().getLayoutInflater().inflate(R.layout.list_item_payment_profile, parent, false);
					
					if(GC.getCCPaymentType() == 4) {
						// The title joins first name, last name and company with spaces, skipping
						// blank parts, e.g. "Ann Lee Acme". A blank first name leaves a leading
						// space.
						String firstName = _paymentProfiles.get(position).paymentProfile.getBillTo().getFirstName();
						String lastName = _paymentProfiles.get(position).paymentProfile.getBillTo().getLastName();
						String company = _paymentProfiles.get(position).paymentProfile.getBillTo().getCompany();
	
						if (StringHelper.isEmptyOrWhiteSpace(firstName)) {
							firstName = "";
						}
						if (StringHelper.isEmptyOrWhiteSpace(lastName) == false) {
							firstName+=" " + lastName;
						}
			
						if (StringHelper.isEmptyOrWhiteSpace(company) == false) {
							firstName+= " "+company;
						}
	
						((TextView) view.findViewById(R.id.payment_profile_list_item_title_text)).setText(firstName);
						((TextView) view.findViewById(R.id.payment_profile_list_item_subtitle_text)).setText(_paymentProfiles.get(position).paymentProfile.getPaymentList().get(0).getCreditCard().getCreditCardNumber());
					}
					else {
						String title = _paymentProfiles.get(position).title;
						String subTitle = _paymentProfiles.get(position).subTitle;
						
						((TextView) view.findViewById(R.id.payment_profile_list_item_title_text)).setText(title);
						((TextView) view.findViewById(R.id.payment_profile_list_item_subtitle_text)).setText(subTitle);
					}
					
					return view;
				}
			}
			
			@Override
			public long getItemId(int position) {
				return 0;
			}
			
			@Override
			public int getCount() {
				// A single placeholder row is shown when Authorize.Net (4) has no customer profile
				// ids, or when loading has finished with no profiles. Otherwise the progress row
				// is appended while loading, so 3 profiles still loading give a count of 4.
				if ((GC.getCCPaymentType() == 4) && (_authNetCustomerProfileIds.size() == 0 || (!_paymentSpinnerLoading && _paymentProfiles.isEmpty())) ||
					((GC.getCCPaymentType() == 5) && (!_paymentSpinnerLoading && _paymentProfiles.isEmpty()))) {
					return 1;
				} else {
					return _paymentProfiles.size() + (_paymentSpinnerLoading ? 1 : 0);
				}
			}
			
			@Override
			public Object getItem(int position) {
				// The progress row and an empty list both yield null, and the selection listener
				// turns null into cleared selected ids.
				if ((_paymentSpinnerLoading && position == getCount() - 1) || _paymentProfiles.size() == 0) {
					return null;
				} else {
					return _paymentProfiles.get(position);
				}				
			}
			
			@Override
			public boolean isEnabled(int position) {
				// Only the trailing progress row is disabled, and only while loading is still in
				// progress.
				if ((!_paymentSpinnerLoading || position != getCount() - 1)) {
					return true;
				} else {
					return false;
				}
			}
		};
		
		_paymentProfileSpinner.setAdapter(_profileSpinnerAdapter);
		_paymentProfileSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				Log.v("a", "" + position);
				
				// The item is cast without checking its type, so getItem() must return either a
				// PaymentProfileItem or null.
				PaymentProfileItem i = (PaymentProfileItem) _profileSpinnerAdapter.getItem(position);
				
				if (i == null) {
					_selectedPaymentProfileId = null;
					_selectedCustomerProfileId = null;
					_selectedProfileCardNumber = null;
				}
				else {
					if(GC.getCCPaymentType() == 4) {
						_selectedPaymentProfileId = i.paymentProfile.getCustomerPaymentProfileId();
						_selectedCustomerProfileId = i.customerProfileId;
					}
					else {
						_selectedPaymentProfileId = i.paymentProfileId;
					}
					_selectedProfileCardNumber = i.cardNumber;
				}
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
		
		// Profiles are fetched only when there is something to query. For Authorize.Net that means
		// at least one customer profile id; Element Express (5) always queries. Otherwise the
		// spinner stays disabled and shows its placeholder row.
		if (_authNetCustomerProfileIds.size() > 0 || GC.getCCPaymentType() == 5) {
			_paymentProfileSpinner.setEnabled(true);
			new AsyncTask<Void, Void, Void>() {
				
				@Override
				protected Void doInBackground(Void... params) {
					if(GC.getCCPaymentType() == 4) {
						Merchant merchant = getMerchant(false);
						Transaction getPaymentProfilesTransaction = merchant.createCIMTransaction(TransactionType.GET_CUSTOMER_PROFILE);
						
						// Results go into a separate list and replace _paymentProfiles on the UI
						// thread in one assignment, so the adapter never sees a half-filled list
						// from this branch.
						final List<PaymentProfileItem> _tempPaymentProfiles = new ArrayList<PaymentProfileItem>();
						
						// The same transaction object is reused, and only the customer profile id
						// changes between posts. Profiles from results that are not ok are left
						// out.
						for (int i = 0; i < _authNetCustomerProfileIds.size(); i++) {
							final String customerProfileId = _authNetCustomerProfileIds.get(i);
							getPaymentProfilesTransaction.setCustomerProfileId(customerProfileId);
								
							net.authorize.cim.Result getCustomerProfileResult = (net.authorize.cim.Result) merchant.postTransaction(getPaymentProfilesTransaction);
							
							if (getCustomerProfileResult.isOk()) {
								for (PaymentProfile paymentProfile : (List<PaymentProfile>) getCustomerProfileResult.getCustomerPaymentProfileList()) {
									PaymentProfileItem item = new PaymentProfileItem();
									item.paymentProfile = paymentProfile;
									item.customerProfileId = customerProfileId;
									String _cardNumberTemp = paymentProfile.getPaymentList().get(0).getCreditCard().getCreditCardNumber();
									// Only the last four characters are kept, so "XXXX1111"
									// becomes "xxxx1111".
									item.cardNumber = "xxxx"+_cardNumberTemp.substring(_cardNumberTemp.length() - 4);
									_tempPaymentProfiles.add(item);
								}
							}
						}
						
						Activity activity = getActivity();
						if (activity != null) {
							activity.runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									// The loaded list is dropped when _destroyed is set, so a
									// finished fetch does not update views that are gone.
									if (_destroyed == false) {
										_paymentSpinnerLoading = false;
										_paymentProfiles = _tempPaymentProfiles;
										
										_profileSpinnerAdapter.notifyDataSetChanged();
										
										if (_paymentProfiles.size() > 0) {
											int selectedItem = 0;
											
											// A match needs both the payment profile id and the
											// customer profile id. If neither id is given, or
											// nothing matches, the first profile is used.
											if (paymentProfileIdToSelect != null && customerProfileIdToSelect != null) {
												for (int i = 0; i < _paymentProfiles.size(); i++) {
													if (paymentProfileIdToSelect.equals(_paymentProfiles.get(i).paymentProfile.getCustomerPaymentProfileId()) && customerProfileIdToSelect.equals(_paymentProfiles.get(i).customerProfileId)) {
														selectedItem = i;
														_paymentProfileSpinner.setSelection(selectedItem);
														break;
													}
												}
											}
											
											_selectedPaymentProfileId = _paymentProfiles.get(selectedItem).paymentProfile.getCustomerPaymentProfileId();
											_selectedCustomerProfileId = _paymentProfiles.get(selectedItem).customerProfileId;
											String _cardNumberTemp = _paymentProfiles.get(selectedItem).paymentProfile.getPaymentList().get(0).getCreditCard().getCreditCardNumber();
											_selectedProfileCardNumber = "xxxx"+_cardNumberTemp.substring(_cardNumberTemp.length() - 4);
										}
									}
								}
							});
						}
					}
					else {
						Request r = getElementPSPaymentProfileRequest();
						
						String responseText = "";
						
						// Any network failure leaves responseText empty. The parse below then
						// throws, the exception is caught, and no profiles are added.
						try (Response response = AndroidWebService.HttpClient.newCall(r).execute()){
							responseText = response.body().string();
						} catch (Exception e) {
							
						}
						
						try {
							XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
							XmlPullParser parser = pullParserFactory.newPullParser();
							
							parser.setInput(new StringReader(responseText));
							
							int eventType = parser.getEventType();						
							
							while (eventType != XmlPullParser.END_DOCUMENT) {
								// Only Item elements inside QueryData become profiles. Each wanted
								// child is read by stepping to the next event and taking its text.
								if (eventType == XmlPullParser.START_TAG && parser.getName().equals("QueryData")) {
									eventType = parser.next();
									
									while (!(eventType == XmlPullParser.END_TAG && "QueryData".equals(parser.getName()))) {
										if (eventType == XmlPullParser.START_TAG && parser.getName().equals("Item")) {
											PaymentProfileItem item = new PaymentProfileItem();
											String billingName = "";
											String cardNumber = "";
											String cardBrand = "";
											String cardExpirationYear = "";
											String cardExpirationMonth = "";
											
											
											while (!(eventType == XmlPullParser.END_TAG && parser.getName().equals("Item"))) {
												if (eventType == XmlPullParser.START_TAG && "PaymentAccountID".equals(parser.getName())) {
													eventType = parser.next();
													item.paymentProfileId = parser.getText();
												}
												if (eventType == XmlPullParser.START_TAG && "TruncatedCardNumber".equals(parser.getName())) {
													eventType = parser.next();
													// The truncated number is reduced to its last four
													// characters with an "xxxx" prefix, e.g. "1111"
													// becomes "xxxx1111".
													cardNumber = "xxxx"+parser.getText().substring(parser.getText().length() - 4);
												}
												if (eventType == XmlPullParser.START_TAG && "PaymentBrand".equals(parser.getName())) {
													eventType = parser.next();
													cardBrand = parser.getText();
												}												
												if (eventType == XmlPullParser.START_TAG && "ExpirationMonth".equals(parser.getName())) {
													eventType = parser.next();
													cardExpirationMonth = parser.getText();
												}
												if (eventType == XmlPullParser.START_TAG && "ExpirationYear".equals(parser.getName())) {
													eventType = parser.next();
													cardExpirationYear = parser.getText();
												}
												
												if (eventType == XmlPullParser.START_TAG && "BillingName".equals(parser.getName())) {
													eventType = parser.next();
													billingName = parser.getText();
												}
												
												eventType = parser.next();
											}
											
											// Fields missing from the response stay "", so the
											// title and subtitle still build, e.g. "Ann Lee
											// xxxx1111" and "Visa 04/27".
											item.title = billingName + " " +cardNumber;
											item.subTitle = cardBrand + " " + cardExpirationMonth+"/"+cardExpirationYear;
											item.cardNumber = cardNumber;
											
											_paymentProfiles.add(item);
										}
										
										eventType = parser.next();
									}
								}
								
								eventType = parser.next();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					return null;
				}
				
				@Override
				protected void onPostExecute(Void result) {
					if(GC.getCCPaymentType() == 5) {
						int selectedItem = 0;

						if (paymentProfileIdToSelect != null) {
							for (int i = 0; i < _paymentProfiles.size(); i++) {
								// The stored id is compared with the lowercased id to select, so
								// that id may arrive in any case.
								if (_paymentProfiles.get(i).paymentProfileId.equals(paymentProfileIdToSelect.toLowerCase())) {
									selectedItem = i;
									_paymentProfileSpinner.setSelection(selectedItem);
									break;
								}
							}
						}
						
						if (_paymentProfiles.isEmpty() == false) {
							_selectedPaymentProfileId = _paymentProfiles.get(selectedItem).paymentProfileId;
							_selectedProfileCardNumber = _paymentProfiles.get(selectedItem).cardNumber;
						}
						
						// Loading is switched off only after the selection is set, and then the
						// adapter is refreshed so the progress row disappears.
						_paymentSpinnerLoading = false;
						_profileSpinnerAdapter.notifyDataSetChanged();
						
					}
				}
			}.execute();
		}
		else {
			_paymentProfileSpinner.setEnabled(false);
			_profileSpinnerAdapter.notifyDataSetChanged();
		}
	}
		
	private void quitCreationMode() {
		// Leaving creation mode disables swipe-to-create and restores the normal payment fields
		// and buttons.
		_paymentProfileSwipeCreateButton.setEnabled(false);
		
		_paymentProfileCreationLayout.setVisibility(View.GONE);
		ll_job_payment_fields.setVisibility(LinearLayout.VISIBLE);
		_paymentButtonsLayout.setVisibility(View.VISIBLE);
		_paymentProfileCreationButtonsLayout.setVisibility(View.GONE);
		_swiperStatusLayout.setVisibility(View.GONE);
		
		_paymentProfileCreationMode = false;
	}
	
	private Merchant getMerchant(boolean disableDuplicateTransactionWindow) {
		TransactionKeyAuthentication transactionAuthentication = TransactionKeyAuthentication
				.createMerchantAuthentication(GC.getCCXWebID(), GC.getCCAuthKey());
		// Starts in the sandbox and switches to production below unless test mode is on.
		Merchant merchant = Merchant.createMerchant(Environment.SANDBOX, transactionAuthentication);
		
		merchant.setDeviceType(DeviceType.WIRELESS_POS);
		// The duplicate window is 30 * 60 = 1800 seconds. It is set to zero when the caller asks
		// to disable it.
		merchant.setDuplicateTxnWindowSeconds(30 * 60);
		if (disableDuplicateTransactionWindow) {
			merchant.setDuplicateTxnWindowSeconds(0);
		}
		if (GC.isCCTestMode() == false) {
			merchant.setEnvironment(Environment.PRODUCTION);
		}
		
		return merchant;
	}	
	
	/**
	 * Type 0 selects the transaction host and any other value the services host. The cert hosts
	 * are used in test mode.
	 */
	public static String getElementPSURL(int type) {
		if (GlobalController.GCPublic().isCCTestMode()) {
			if (type == 0) {
				return "https://certtransaction.elementexpress.com";
			}
			else {
				return "https://certservices.elementexpress.com";
			}
		}
		else {
			if (type == 0) {
				return "https://transaction.elementexpress.com";
			}
			else {
				return "https://services.elementexpress.com";
			}
		}
		
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request code 3 is the code handled here, and only the first permission's result is
		// checked.
		if (requestCode == 3) {
			if (permissions.length > 0) {
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					if (_cardReader != null) {
						// The reader is released and initialised again so it starts with the
						// permission now granted.
						_cardReader.release();
						_cardReader.init();
					}
					
					_permissionLayout.setVisibility(View.GONE);
				} else {
					_permissionLayout.setVisibility(View.VISIBLE);

					// A rationale can be shown only while the system still allows asking.
					// Otherwise the user is pointed to the app settings instead.
					if (shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) {
						_swiperStatusText.setText("Permission to record audio is required to use the card reader connected through audio jack");
						_grantPemissionButton.setVisibility(View.VISIBLE);
						_openAppSettingsButton.setVisibility(View.GONE);					
					} else {
						String modText = "Please enable <font color='#00AEEF'>Microphone</font> permission in <font color='#00AEEF'>Permissions</font> section of the app settings to use a card reader connected through audio jack";
						
						_swiperStatusText.setText(Html.fromHtml(modText));
						_grantPemissionButton.setVisibility(View.GONE);
						_openAppSettingsButton.setVisibility(View.VISIBLE);	
					}
				}
			}
		}
	}
	
	private static String getElementPSApplicationVersion() {
		return "1.0.8";
	}

	
	/**
	 * Handle audio jack unimag card reader events
	 */
	private class CardSwiperReaderListener implements uniMagReaderMsg {

		
		@Override
		public boolean getUserGrant(int id, String message) {	
			SysLog.print("getUserGrant");
			Log.v("", "getUserGrant " + id + " " + message);
		    // Id 0 is granted. Id 1 shows the unsupported-phone message, and every other id is
		    // refused.
		    if (id == 0) {
		    	return true;
		    }
		    else if(id == 1){
		        _swiperStatusText.setText("Phone model not supported");
		    }
		    return false;
		}

		@Override
		public void onReceiveMsgAutoConfigCompleted(final StructConfigParameters para) {
			SysLog.print("onReceiveMsgAutoConfigCompleted");
			// The dialog is dismissed through runOnUI so the view is touched on the UI thread.
			runOnUI(new Runnable() {
				
				@Override
				public void run() {
					Log.v("", "onReceiveMsgAutoConfigCompleted " + String.valueOf(para));
					_autoConfigDialog.dismiss();
					
				}
			});			
		}		
	}


	@Override
	public String getNote() {
		return null;
	}
}
