package com.bradetia.ServiceBridge.client.screens;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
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
import com.bradetia.ServiceBridge.client.service.AndroidWebService;
import com.bradetia.SysLog;
import com.bradetia.sb.cardreader.CardReader;
import com.bradetia.sb.cardreader.CombinedCardReader;
import com.bradetia.sb.cardreader.idTech.ShuttleUniMag2CardReader;
import com.bradetia.sb.cardreader.idTech.UniPayCardReader;
import com.bradetia.sb.helpers.StringHelper;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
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

public class FragmentJobPayment extends BaseFragment  implements IJobPaymentView, IAView 
{
	/**
	 * This is one entry of the payment profile spinner. All fields start null except subTitle,
	 * which starts empty.
	 */
	private class PaymentProfileItem
	{
		public PaymentProfile paymentProfile = null;
		public String customerProfileId = null;
		public String paymentProfileId = null;
		public String title = null;
		public String subTitle = "";
		public String cardNumber = null;
	}

	/**
	 * The result of a request, which defaults to failure with an empty message.
	 */
	private static class RequestResult
	{
		boolean IsSuccess = false;
		String Message = "";
	}

	/**
	 * 1800 seconds is 30 minutes.
	 */
	private static final int AUTHORIZE_NET_DUBLICATION_WINDOW_SECONDS = 1800;

	/**
	 * These select which URL getElementPSURL returns; payment account creation uses SERVICES.
	 */
	public final static int TRANSACTION = 0;
	public final static int SERVICES = 1;
	
	int pType;
	
	JobPaymentPresenter presenter;
	    
    EditText etCCV;
    private EditText _paymentProfileCreationZIPCodeEdit;
    private EditText _paymentCreationCardNumberEdit;
    private EditText _paymentCreationFirstNameEdit;
    private EditText _paymentCreationLastNameEdit;
    private EditText _paymentProfileCreationAddressEdit;
    private EditText _paymentProfileCreationCVVEdit;
    private EditText _paymentProfileCreationCompanyEdit;
    
	EditText etAmount;
	EditText etCheckNumber;
	EditText etCouponDescription;
	EditText etCcNumber;

	Button _grantPemissionButton;
	Button _openAppSettingsButton;
	View _permissionLayout;
	Button _swipeAndCollectButton;

	Button btSubmit;
	LinearLayout llOffline;
	
	TextView  tvPType1;
    Button bt_cancel;
    Button bt_cancel1;

    TextView tvPType;


	Spinner spCType;
    int cTypeSelected=-1;

	ArrayAdapter<CharSequence> adapter;

	AlertDialog alertDialog;

	GlobalController GC;

	ScrollView sv_job_payment;
	View thisFragmentView;
	WebView wv_job_payment;

	private Spinner _paymentProfileSpinner = null;
	private Spinner _paymentProfileCardTypeSpinner = null;
	private long _customerType = 1L;
	String _intuitPaymentTransId = null;
	private String _firstName = "";
	private String _lastName = "";
	private String _companyName = "";
	ProgressDialog _cardSwipeDialog = null;
	ProgressDialog _autoConfigDialog = null;
	private boolean _cardDataRead = false;
	private boolean _swipeRetry = false;
	private boolean _connectInProgress = false;
	private List<String> _authNetCustomerProfileIds = new ArrayList<>();
	private String _selectedCustomerProfileId = null;
	private String _selectedPaymentProfileId = null;
	private String _selectedProfileCardNumber = null;
	private View _paymentProfileLayout = null;
	private View _addPaymentProfileButton = null;
	private View _paymentProfileCreationLayout = null;
	private View _paymentProfileCreationCancelButton = null;
	private View _paymentProfileCreationButtonsLayout = null;
	private View _swiperStatusLayout = null;
	private View _paymentButtonsLayout = null;
	private View _paymentProfileSwipeCreateButton = null;
	private boolean _paymentProfileCreationMode = false;
	private View _createPaymentProfileButton = null;
	private TextView _paymentProfileCreationExpirationDateSpinner = null;
	private ProgressDialog _paymentProfileCreationDialog = null;
	private View _paymentProfileCreationCompanyLayout = null;
	private BaseAdapter _profileSpinnerAdapter = null;
	private List<PaymentProfileItem> _paymentProfiles = new ArrayList<>();
	private boolean _paymentSpinnerLoading = true;
	private boolean _destroyed = true;
	private CombinedCardReader _cardReader = null;
	ProgressDialog _authorizeProgress = null;
	AsyncTask<Void, Void, RequestResult> _authorizeTask = null;
	private ProgressDialog _paymentProgress = null;
	boolean loadingFinished = true;
	boolean isRedirecting = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		List<CardReader> _cardReaders = new ArrayList<CardReader>();
		_cardReaders.add(new ShuttleUniMag2CardReader(getActivity()));
		_cardReaders.add(new UniPayCardReader(getActivity()));
		
		_cardReader = new CombinedCardReader(getActivity(), _cardReaders);
		final CardSwiperReaderListener listener = new CardSwiperReaderListener();
		// Forward card reader events to the swiper listener
		_cardReader.setListener(new CardReader.CardReaderListener() {
			
			@Override
			public void onCardReaderSwipeTimeout() {
				// This runs on a swipe timeout and relies on _cardSwipeDialog, which is only
				// created further down in onCreate.
				_cardSwipeDialog.dismiss();
			}
			
			@Override
			public void onCardReaderSwipeReady() {
				listener.onReceiveMsgToSwipeCard();
			}
			
			@Override
			public void onCardReaderSwipeCompleted(byte arg0, byte[] arg1) {
				listener.onReceiveMsgCardData(arg0, arg1);
			}
			
			@Override
			public void onCardReaderProcecesingSwipe() {
				listener.onReceiveMsgProcessingCardData();
			}
			
			@Override
			public void onCardReaderDisconnected() {
				listener.onReceiveMsgDisconnected();
			}
			
			@Override
			public void onCardReaderConnecting() {
				listener.onReceiveMsgToConnect();
			}
			
			@Override
			public void onCardReaderConnectTimeout() {
				// The connect timeout callback has no message of its own, so the listener receives
				// a fixed string.
				listener.onReceiveMsgTimeout("fake");
			}
			
			@Override
			public void onCardReaderConnected() {
				listener.onReceiveMsgConnected();
			}
			
			@Override
			public void onAutoConfigurationUpdate(int arg0) {
				_swiperStatusText.setText("Connection progress: " + arg0 + "%\nPlease do not remove the card reader or leave this screen");
			}

			@Override
			public void onPermissionNeeded() {
				SysLog.print("FragmentJobPayment::onPermissionNeeded");
				// Request code 3 identifies this request in the permission result callback.
				requestPermissions(new String[] { "android.permission.RECORD_AUDIO" }, 3);
			}
		});
		// While this screen is shown, the hardware volume keys adjust the music stream.
		getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
		_autoConfigDialog = new ProgressDialog(getActivity());
		
		GC = AppGlobal.getInstance().GC;

        // The options menu is offered only when GC.TM() is false.
        setHasOptionsMenu(!GC.TM());

		adapter = ArrayAdapter.createFromResource(this.getActivity(), R.array.card_types,
		        android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		alertDialog = new AlertDialog.Builder(getActivity()).setTitle("Required payment fields are missing")
				.setPositiveButton(R.string.dlg_ok, new DialogInterface.OnClickListener() 
		{
            // Submit buttons are re-enabled when the missing-fields alert is acknowledged. The
            // same dialog is reused, so its message must be set before each show().
            public void onClick(DialogInterface dialog, int which) 
            {
            	btSubmit.setEnabled(true);
            	bt_web_next.setEnabled(true);
            }
        }).create();
		
		dlg = new ProgressDialog(getActivity());
		 
		dlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dlg.setMessage(getString(R.string.str_wait_saving));
		dlg.setIndeterminate(true);
		// The saving and loading dialogs cannot be dismissed by the user; code must dismiss them.
		dlg.setCancelable(false);
		
		dlgLoading = new ProgressDialog(getActivity());
		 
		dlgLoading.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dlgLoading.setMessage("Preparing...");
		dlgLoading.setIndeterminate(true);
		dlgLoading.setCancelable(false);
		 
		
		_cardSwipeDialog = new ProgressDialog(getActivity());
		_cardSwipeDialog.setTitle("Swipe & Collect");
		// Back cannot dismiss the swipe dialog. Only the Cancel button closes it, and that button
		// stops the pending swipe first.
		_cardSwipeDialog.setCancelable(false);
		_cardSwipeDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Cancel", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int arg1) {
				SysLog.print("JobPayment: swipedialog stop swipe");
				_cardReader.cancelCardSwipe();
				dialog.dismiss();
			}
		});
		_cardSwipeDialog.setMessage("Getting ready");

		initializePresenter();
		
		_paymentProfileCreationDialog = new ProgressDialog(getActivity());
		_paymentProfileCreationDialog.setTitle("Payment Profile");
		_paymentProfileCreationDialog.setMessage("Creating payment profile...");
	}
	
	LayoutInflater theInflater;	
	ViewGroup theContainer;
	
	/**
	 * This is valid only after onCreateView has assigned thisFragmentView; before that,
	 * thisFragmentView is null.
	 */
	protected View findViewById(int id)
    {
    	return thisFragmentView.findViewById(id);	
    }
	
	EditText etName;
	EditText etNameFirst;
	EditText etNameLast;
	EditText etNameCompany;
	EditText etAmount1;
	EditText etZIP;
	TextView tvExp;
	
	LinearLayout ll_job_payment_fields;

    ProgressDialog dlg;
    ProgressDialog dlgLoading;
    
    Button bt_exp_sel;
    Button bt_exp_cancel;
    Button bt_web_next;
    Spinner sp_month;
    Spinner sp_year;
    
    LinearLayout ll_web_payment_header;
    LinearLayout ll_web_payment_amount;
    
    View vName;
	View vNameFirst;
	View vNameLast;
	View vNameFirstLast;
	View vNameCompany;
	View vChNubmer;
	View vCCV;
	View vZIP;
	View vAmount;

	View vCoupon;
	View vCcNumber;
	View vCType;
	View vCExp;

	Spinner spCardholderType;

	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) 
	{		
		theInflater = inflater;
		theContainer = container;
		
		thisFragmentView = theInflater.inflate(R.layout.job_payment, theContainer, false);
	    
		// If inflation yields no view, the hosting activity is closed instead of showing an empty
		// screen.
		if(thisFragmentView==null)
	    {
			 if (getActivity()!=null)
				 getActivity().finish();
			return null;
	    }
		
		initAndSetUI();
		
		return thisFragmentView;
	}
	
    /**
     * The anonymous AsyncTask keeps a reference to this fragment until it finishes, and
     * onPostExecute uses its views and dialogs; the lint warning about this is suppressed.
     */
    @SuppressLint("StaticFieldLeak")
	private void createElementPSPaymentProfile(final boolean fromSwipe, final String cardHolderFirstAndLastName, final Calendar cardExpirationDate,
    		final String encryptedTrack1, final String encryptedTrack2, final String ksn)
    {
    	SysLog.print("FragmentJobPayment::createElementPSPaymentProfile");
    	
    	final String cardHolderFullName = 
    			((EditText)findViewById(R.id.job_payment_fragment_payment_profile_elementps_colder_name)).getText().toString();
    	
    	final String cardNumber = _paymentCreationCardNumberEdit.getText().toString();
    	
    	final String strDate = ((TextView) findViewById(R.id.job_payment_fragment_payment_profile_creation_expiration_spinner)).
				getText().toString();
		// pExpDate may return null. Only the manual-entry path rejects a null expiration; the
		// swipe path never reads cardExpiration.
		final Date dt = CFUtils.pExpDate(strDate);
		final Calendar cardExpiration;
		if(dt != null)
		{
			cardExpiration = Calendar.getInstance();
			cardExpiration.setTime(dt);
		}
		else
		{
			cardExpiration = null;
		}
    	
    	// Manually entered card data must be complete; swiped data is taken as is
    	if(!fromSwipe)
		{
    		if(StringHelper.isEmptyOrWhiteSpace(cardHolderFullName))
    		{
    			alertDialog.setMessage("Card holder name is empty");
    			alertDialog.show();
    			return;
    		}
    		else if(StringHelper.isEmptyOrWhiteSpace(cardNumber))
    		{
    			alertDialog.setMessage("Card number is empty");
    			alertDialog.show();
    			return;
    		}
    		else if(cardExpiration == null)
    		{
    			alertDialog.setMessage("Please select card expiration date");
    			alertDialog.show();
    			return;
    		}
		}
    	
    	// The address is read here on the UI thread because doInBackground must not touch views.
    	// It is only sent for manually entered cards.
    	final String ps_address=((EditText)findViewById(R.id.job_payment_fragment_elementsps_payment_profile_address_edit)).getText().toString();
    	
    	_paymentProfileCreationDialog.show();

    	new AsyncTask<Object, Object, Object>()
		{
    		private String _createdPaymentProfileId;
    		private boolean _success = false;
    		private String _errorMessage = "";
			@Override
			protected Object doInBackground(Object... arg0)
			{
				try
				{
					SysLog.print("FragmentJobPayment::createElementPSPaymentProfile::doInBackground");
					Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
					final Element rootElement = doc.createElementNS("https://services.elementexpress.com", "PaymentAccountCreate");
					rootElement.appendChild(getElementPSCredentialsElement(doc));
					rootElement.appendChild(getElementPSApplicationElement(doc));
					
					Element paymentAccountElement = doc.createElement("PaymentAccount");
					
					Element temp = doc.createElement("PaymentAccountType");
					temp.setTextContent("0");
					paymentAccountElement.appendChild(temp);

					temp = doc.createElement("PaymentAccountReferenceNumber");
					// The account is tagged with the job's customer, e.g. customer 42 gives
					// "SB-42".
					temp.setTextContent("SB-" + String.valueOf(presenter.job.getCustomerID()));
					paymentAccountElement.appendChild(temp);
					
					rootElement.appendChild(paymentAccountElement);
					
					Element cardElement = doc.createElement("Card");
					
					if(!fromSwipe)
					{
						temp = doc.createElement("CardNumber");
						temp.setTextContent(cardNumber);
						cardElement.appendChild(temp);
						
						temp = doc.createElement("ExpirationMonth");
						// Calendar.MONTH counts from 0, so 1 is added before the month is
						// zero-padded to two digits. March gives "0"+"3" = "03"; November gives
						// "0"+"11" = "011", which is 3 long and is cut to "11".
						String defMonth="0"+ String.valueOf(cardExpiration.get(Calendar.MONTH) + 1);
						if(defMonth.length()==3)
							defMonth=defMonth.substring(1,3);						
						temp.setTextContent(defMonth);
						cardElement.appendChild(temp);
						
						temp = doc.createElement("ExpirationYear");
						// Only the last two digits of a four-digit year are sent; this assumes the
						// year has at least three digits.
						temp.setTextContent(String.valueOf(cardExpiration.get(Calendar.YEAR)).substring(2));
						cardElement.appendChild(temp);
					}
					else
					{
						// Track 2 is preferred when both are present. If both are null, no track
						// element is written, but the format and key serial number are still sent.
						if(encryptedTrack2 != null)
						{
							temp = doc.createElement("EncryptedTrack2Data");
							temp.setTextContent(encryptedTrack2);
							cardElement.appendChild(temp);
						}
						else if(encryptedTrack1 != null)
						{
							temp = doc.createElement("EncryptedTrack1Data");
							temp.setTextContent(encryptedTrack1);
							cardElement.appendChild(temp);
						}
						
						temp = doc.createElement("EncryptedFormat");
						temp.setTextContent("4");
						cardElement.appendChild(temp);
						
						temp = doc.createElement("CardDataKeySerialNumber");
						temp.setTextContent(ksn);
						cardElement.appendChild(temp);
					}
					
					rootElement.appendChild(cardElement);
					
					Element addressElement = doc.createElement("Address");
					
					temp = doc.createElement("BillingName");

					// A swiped card uses the name passed in by the caller, while a manual entry
					// uses the name typed into the form.
					if(fromSwipe)
					{
						temp.setTextContent(cardHolderFirstAndLastName);
					}
					else
					{
						temp.setTextContent(cardHolderFullName);
					}
					
					addressElement.appendChild(temp);
					
					if(!fromSwipe)
					{
						temp = doc.createElement("BillingAddress1");
						temp.setTextContent(ps_address);
						addressElement.appendChild(temp);
					}
					
					rootElement.appendChild(addressElement);
					
					doc.appendChild(rootElement);
					
					// The DOM is serialized to a string with a default identity Transformer, so
					// that it can be posted as the request body.
					DOMSource domSource = new DOMSource(doc);
					StreamResult result = new StreamResult(new StringWriter());
					TransformerFactory tf = TransformerFactory.newInstance();
					Transformer transformer = tf.newTransformer();
					transformer.transform(domSource, result);
					
					final String requestBody = result.getWriter().toString();
					
					Request request = new Request.Builder().
				    		url(getElementPSURL(SERVICES)).
				    		post(new RequestBody(){
				    			@Override
				    			public MediaType contentType() 
				    			{
				    				return MediaType.parse("text/xml");
				    			}
				    			@Override
				    			public void writeTo(BufferedSink sink) throws IOException {
				    				sink.writeUtf8(requestBody);
				    			}
				            	
				            }).
							build();
					
					Response response;
					
					
					SysLog.print("FragmentJobPayment::createElementPSPaymentProfile::doInBackground::(request).execute()");
					
					// A failed request leaves the response empty
					String responseStr = "";
					// Any exception from the call or from reading the body is swallowed here and
					// leaves responseStr as "". The parser then either throws, which gives the
					// network error message, or matches no tags, so _success stays false.
					try 
				    {
						response = AndroidWebService.HttpClient.newCall(request).execute();
						responseStr = "";
						try{
							responseStr = response.body().string();
						}
						finally
						{
							 if (response!=null)
								 try {response.close();} catch (Exception e) {}
						}		        
				    } catch (Exception e) {}

					
					
					XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
					XmlPullParser xpp = factory.newPullParser();
					xpp.setInput(new StringReader(responseStr));
					int eventType = xpp.getEventType();
					while (eventType != XmlPullParser.END_DOCUMENT) 
					{
						// The three tag checks run in one loop pass. After a match, next() moves
						// onto the text event, so the later checks are skipped and the closing
						// next() steps past that text.
						if(eventType == XmlPullParser.START_TAG)
						{
							if(xpp.getName().equals("ExpressResponseCode"))
							{
								eventType = xpp.next();
								// Only an ExpressResponseCode of "0" counts as success; any other
								// code, or no code at all, is treated as failure.
								if(xpp.getText().equals("0"))
									_success = true;
							}
						}
						
						if(eventType == XmlPullParser.START_TAG)
						{
							if(xpp.getName().equals("ExpressResponseMessage"))
							{
								eventType = xpp.next();
								_errorMessage = xpp.getText();
							}
						}
						
						if(eventType == XmlPullParser.START_TAG)
						{
							if(xpp.getName().equals("PaymentAccountID"))
							{
								eventType = xpp.next();
								_createdPaymentProfileId = xpp.getText();
							}
						}
						eventType = xpp.next();
					}
				}
				catch(Exception e)
				{
					SysLog.print("FragmentJobPayment::createElementPSPaymentProfile::doInBackground::\n" + e.getMessage());
					e.printStackTrace();
					// Every failure in this block gets the same message, including building or
					// parsing the XML, not only network errors.
					_errorMessage = "A network error has occurred";
				}
				
				return null;
			}
			
			@Override
			protected void onPostExecute(Object result) 
			{
				SysLog.print("FragmentJobPayment::createElementPSPaymentProfile::onPostExecute::_success|" + _success + "_errorMessage|" + _errorMessage);
				_paymentProfileCreationDialog.dismiss();
				if(_success)
				{
					
					_paymentCreationCardNumberEdit.setText("");
					_paymentProfileCreationExpirationDateSpinner.setText("");
					_paymentProfileCreationCVVEdit.setText("");
					// The spinner is reloaded so that it includes the newly created account id.
					initAuthNetPaymentProfileSpinner(_createdPaymentProfileId, null);
					
					// The card reader is released before leaving creation mode.
					_cardReader.release();
					
					quitCreationMode();
				}
				else
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle("Error");
					builder.setMessage(_errorMessage);
					builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							arg0.dismiss();
						}
					});
					// The error dialog can only be closed with its Ok button.
					builder.setCancelable(false);
					builder.show();
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Object[]{null});
    }

    TextView _swiperStatusText;
}
