/*
 * Records a job payment as cash, check, coupon, web form or credit card, and charges cards through
 * Authorize.Net, Element Express, the CCPaymentType.Intuit flow or an online capture request.
 * JobPaymentPresenter calls setPaymentType, which picks the visible fields; the submit button then
 * routes by pType and the configured card gateway to one payment method. Card data comes from the
 * form, from a saved payment profile picked in a spinner, or from an audio-jack swiper whose
 * events pass through CombinedCardReader into CardSwiperReaderListener and end in the same payment
 * or profile-creation methods. Gateway calls run on AsyncTask threads, report back through dialogs
 * on the UI thread, and on success hand the result to the database helper and the presenter.
 * Shared fields such as the selected profile ids, _paymentProfileCreationMode and the swipe flags
 * link these paths.
 */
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
import com.bradetia.IServiceBridge.utils.DateUtils;
import net.authorize.Merchant;
import net.authorize.cim.TransactionType;
import net.authorize.cim.ValidationModeType;
import net.authorize.data.Address;
import net.authorize.data.CustomerType;
import net.authorize.data.Payment;
import net.authorize.data.cim.CustomerProfile;
import net.authorize.data.creditcard.CreditCard;
import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.Spanned;
import android.widget.AdapterView;
import com.bradetia.IServiceBridge.IHandlers;
import com.bradetia.core.applciation.CoreApplication;
import com.bradetia.IServiceBridge.utils.StringUtilis;
import com.bradetia.core.service.NetworkRequestService;
import com.bradetia.core.service.ServiceLocator;
import com.bradetia.sb.request.payment.BeginPaymentRequest;
import com.bradetia.sb.ui.dialog.EditTextDialog;
import com.bradetia.sb.ui.fragment.StateFragment;
import java.math.BigDecimal;
import net.authorize.ResponseCode;
import net.authorize.cim.Transaction;
import net.authorize.data.Customer;
import net.authorize.data.Order;
import net.authorize.data.creditcard.CreditCardPresenceType;
import net.authorize.data.swiperdata.SwiperData;
import net.authorize.data.swiperdata.SwiperEncodingType;
import net.authorize.data.swiperdata.SwiperEncryptionAlgorithmType;
import net.authorize.util.HttpClient;
import org.joda.time.LocalDate;
import android.content.Context;
import android.os.Vibrator;
import android.text.Html;
import android.text.SpannedString;
import javax.xml.parsers.DocumentBuilder;
import android.app.Activity;
import android.view.inputmethod.InputMethodManager;
import com.bradetia.IServiceBridge.data.object.EnumSB;
import com.bradetia.IServiceBridge.data.object.JobsWSParam;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import okhttp3.OkHttpClient;
import org.json.JSONObject;
import android.graphics.Bitmap;
import android.webkit.WebViewClient;
import com.bradetia.sb.helpers.WidgetHelper;
import IDTech.MSR.XMLManager.StructConfigParameters;
import IDTech.MSR.uniMag.uniMagReaderMsg;
import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.ProgressBar;
import net.authorize.Environment;
import net.authorize.aim.cardpresent.DeviceType;
import net.authorize.auth.TransactionKeyAuthentication;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class FragmentJobPayment extends BaseFragment  implements IJobPaymentView, IAView 
{
	/**
	 * This is one entry of the payment profile spinner. All fields start null except subTitle,
	 * which starts empty.
	 * One spinner row. Authorize.Net rows use paymentProfile and customerProfileId; Element
	 * Express rows use paymentProfileId, title and subTitle.
	 * Every field except subTitle starts as null; subTitle starts as an empty string.
	 */
	private class PaymentProfileItem
	{
		/**
		 * Set only for Authorize.Net rows; getView reads the bill-to names and the first payment's
		 * card number from it, and the selection listener reads its customer payment profile id.
		 */
		public PaymentProfile paymentProfile = null;
		/**
		 * Id of the Authorize.Net customer profile this payment profile was fetched under;
		 * together with the payment profile id it lets a newly created profile be re-selected
		 * after the spinner reloads.
		 */
		public String customerProfileId = null;
		/**
		 * Element Express PaymentAccountID parsed from the query response; the Element loader
		 * compares it with the id to select after lower-casing that id.
		 */
		public String paymentProfileId = null;
		/**
		 * Built by the Element loader as billing name, a space and the masked number, for example
		 * a billing name followed by " xxxx1111".
		 */
		public String title = null;
		/**
		 * Built by the Element loader as brand, a space, then month "/" year from the response, so
		 * a missing brand still leaves the expiry text after a leading space.
		 */
		public String subTitle = "";
		/**
		 * Masked as "xxxx" plus the last four digits by both loaders; it is copied into
		 * _selectedProfileCardNumber and sent as the masked number of a profile payment.
		 */
		public String cardNumber = null;
	}

	/**
	 * The result of a request, which defaults to failure with an empty message.
	 * This defaults to failure with an empty message until the gateway result fills it in.
	 * Starts as a failure with an empty message until set.
	 */
	private static class RequestResult
	{
		/**
		 * Set to true only after the gateway approves; a later failure while creating a customer
		 * profile from the transaction sets it back to false.
		 */
		boolean IsSuccess = false;
		String Message = "";
	}

	/**
	 * 1800 seconds is 30 minutes, the same duplicate-transaction window that getMerchant sets as
	 * 30 * 60 seconds.
	 */
	private static final int AUTHORIZE_NET_DUBLICATION_WINDOW_SECONDS = 1800;

	/**
	 * getElementPSURL treats 0 as the transaction host and any other value as the services host;
	 * TRANSACTION is 0 and SERVICES is 1.
	 */
	public final static int TRANSACTION = 0;
	public final static int SERVICES = 1;
	
	/**
	 * Payment method code stored by setPaymentType; the submit handler and setPaymentType compare
	 * it with EnumSB.PaymentMethod values, and the switch labels show 1 cash, 2 check, 3 credit
	 * card, 7 coupon and 300 the web form.
	 */
	int pType;
	
	/**
	 * Created in onCreate by initializePresenter; its job supplies the job id, customer id, names
	 * and address that every payment request is built from.
	 */
	JobPaymentPresenter presenter;
	    
    EditText etCCV;
    private EditText _paymentProfileCreationZIPCodeEdit;
    private EditText _paymentCreationCardNumberEdit;
    private EditText _paymentCreationFirstNameEdit;
    private EditText _paymentCreationLastNameEdit;
    private EditText _paymentProfileCreationAddressEdit;
    private EditText _paymentProfileCreationCVVEdit;
    private EditText _paymentProfileCreationCompanyEdit;
    
	/**
	 * Main amount field, limited to two decimal places by the filter set in initAndSetUI;
	 * getAmount reads it unless the web payment amount layout is visible.
	 */
	EditText etAmount;
	EditText etCheckNumber;
	EditText etCouponDescription;
	/**
	 * Holds the raw card number; payment records get a masked copy, while the Element Express sale
	 * request sends this text unmasked as CardNumber.
	 */
	EditText etCcNumber;

	/**
	 * The grant and settings buttons and the permission layout are shown or hidden by
	 * onRequestPermissionsResult depending on whether the audio permission was denied with or
	 * without a rationale.
	 */
	Button _grantPemissionButton;
	Button _openAppSettingsButton;
	View _permissionLayout;
	/// <summary>
	/// Button to start swipe.
	/// </summary>
	Button _swipeAndCollectButton;

	Button btSubmit;
	LinearLayout llOffline;
	
	TextView  tvPType1;
    Button bt_cancel;
    Button bt_cancel1;

    TextView tvPType;

	Spinner spCType;
    /**
     * Card type code derived from the spCType position: positions 0 to 3 give 1 to 4, anything
     * else or no selection gives -1; getCartType returns it.
     */
    int cTypeSelected=-1;

	ArrayAdapter<CharSequence> adapter;

	/**
	 * One shared dialog for validation messages; its OK handler re-enables btSubmit and
	 * bt_web_next, which are assigned later in initAndSetUI, so it must only be shown once the
	 * view exists.
	 */
	AlertDialog alertDialog;

	/// <summary>
	/// Global controller.
	/// </summary>
	GlobalController GC;

	ScrollView sv_job_payment;
	View thisFragmentView;
	/**
	 * Web view for the hosted card form; showAliasPoll loads it and the loadingFinished and
	 * isRedirecting flags below track its redirects.
	 */
	WebView wv_job_payment;

	// new credit card payment
	private Spinner _paymentProfileSpinner = null;
	private Spinner _paymentProfileCardTypeSpinner = null;
	/**
	 * One-based customer type from the presenter; setPaymentType selects spinner item
	 * _customerType - 1, so 1 selects id 0 (individual) and 2 selects id 1 (business).
	 */
	private long _customerType = 1L;
	/**
	 * Passed as the transaction id when a successful CCPaymentType.Intuit payment is recorded, and
	 * set back to null after every attempt.
	 */
	String _intuitPaymentTransId = null;
	/**
	 * The three name fields are filled by the presenter's setters and copied into the card holder
	 * and profile creation fields by setPaymentType.
	 */
	private String _firstName = "";
	private String _lastName = "";
	private String _companyName = "";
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
	 * Authorize.Net customer profile ids known for the job's customer. Profile creation reuses the
	 * first one; a newly created customer profile id is appended and saved with the whole list.
	 * setAuthNetCustomerProfileIds replaces the list object itself.
	 */
	private List<String> _authNetCustomerProfileIds = new ArrayList<>();
	/**
	 * The three selection fields are set by the spinner listener and by the loaders; the profile
	 * payment paths read them, and an empty payment profile id makes those paths show "No payment
	 * profile selected".
	 */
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
	/**
	 * True while the add-profile form is shown. It sends swipe results to profile creation, sends
	 * the expiration dialog's result to the creation field, and changes which result dialogs the
	 * Authorize.Net task shows.
	 */
	private boolean _paymentProfileCreationMode = false;
	private View _createPaymentProfileButton = null;
	private TextView _paymentProfileCreationExpirationDateSpinner = null;
	private ProgressDialog _paymentProfileCreationDialog = null;
	private View _paymentProfileCreationCompanyLayout = null;
	/**
	 * The adapter reads _paymentProfiles and _paymentSpinnerLoading on every call; while loading
	 * is true it adds one extra progress row at the end.
	 */
	private BaseAdapter _profileSpinnerAdapter = null;
	private List<PaymentProfileItem> _paymentProfiles = new ArrayList<>();
	private boolean _paymentSpinnerLoading = true;
	/**
	 * Starts true, becomes false in onResume and true again in onDestroyView; the Authorize.Net
	 * loader skips updating the spinner while it is true.
	 */
	private boolean _destroyed = true;
	/// <summary>
	/// Hardware card reader controller.
	/// </summary>
	private CombinedCardReader _cardReader = null;
	ProgressDialog _authorizeProgress = null;
	AsyncTask<Void, Void, RequestResult> _authorizeTask = null;
	private ProgressDialog _paymentProgress = null;
	/**
	 * The web view client uses these two flags so that only the last page of a redirect chain
	 * hides the progress dialog.
	 */
	boolean loadingFinished = true;
	boolean isRedirecting = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// Both reader types are wrapped in one CombinedCardReader, so the rest of the screen
		// handles a single reader and a single set of events.
		List<CardReader> _cardReaders = new ArrayList<CardReader>();
		_cardReaders.add(new ShuttleUniMag2CardReader(getActivity()));
		_cardReaders.add(new UniPayCardReader(getActivity()));
		
		_cardReader = new CombinedCardReader(getActivity(), _cardReaders);
		// Reader events are forwarded to the uniMag-style listener methods so both reader types
		// share the same status text, dialogs and payment dispatch.
		final CardSwiperReaderListener listener = new CardSwiperReaderListener();
		// Forward card reader events to the swiper listener
		_cardReader.setListener(new CardReader.CardReaderListener() {
			
			@Override
			public void onCardReaderSwipeTimeout() {
				// A swipe timeout only closes the swipe dialog; it does not go through the
				// listener, so the status text and _connectInProgress stay as they were.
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
				// The string passed here is only logged by onReceiveMsgTimeout; what the user sees
				// depends on _connectInProgress.
				listener.onReceiveMsgTimeout("fake");
			}
			
			@Override
			public void onCardReaderConnected() {
				listener.onReceiveMsgConnected();
			}
			
			@Override
			public void onAutoConfigurationUpdate(int arg0) {
				// Shows the auto-configuration percentage, for example 40 gives "Connection
				// progress: 40%" followed by the warning not to remove the reader.
				_swiperStatusText.setText("Connection progress: " + arg0 + "%\nPlease do not remove the card reader or leave this screen");
			}

			@Override
			public void onPermissionNeeded() {
				SysLog.print("FragmentJobPayment::onPermissionNeeded");
				// Request code 3 must match the code checked in onRequestPermissionsResult, which
				// restarts the reader when the permission is granted.
				requestPermissions(new String[] { "android.permission.RECORD_AUDIO" }, 3);
			}
		});
		// The hardware volume keys then adjust the media stream, the volume the connection timeout
		// message asks the user to set to max.
		getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
		_autoConfigDialog = new ProgressDialog(getActivity());
		
		GC = AppGlobal.getInstance().GC;

        // The options menu is offered only when GC.TM() returns false, so GC must be assigned
        // first.
        setHasOptionsMenu(!GC.TM());

		// The card_types array fills spCType; its positions are what the selection listener maps
		// to cTypeSelected.
		adapter = ArrayAdapter.createFromResource(this.getActivity(), R.array.card_types,
		        android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		alertDialog = new AlertDialog.Builder(getActivity()).setTitle("Required payment fields are missing")
				.setPositiveButton(R.string.dlg_ok, new DialogInterface.OnClickListener() 
		{
            public void onClick(DialogInterface dialog, int which) 
            {
            	btSubmit.setEnabled(true);
            	bt_web_next.setEnabled(true);
            }
        }).create();
		
		// Saving dialog shown by showSaveProgress and closed by hideSaveProgress and
		// showWasOffline.
		dlg = new ProgressDialog(getActivity());
		 
		dlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dlg.setMessage(getString(R.string.str_wait_saving));
		dlg.setIndeterminate(true);
		dlg.setCancelable(false);
		
		// Loading dialog shown by showProgress, which the presenter and the web view's page-start
		// callback both use.
		dlgLoading = new ProgressDialog(getActivity());
		 
		dlgLoading.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dlgLoading.setMessage("Preparing...");
		dlgLoading.setIndeterminate(true);
		dlgLoading.setCancelable(false);
		 
		// This dialog serves Swipe & Create; Swipe & Collect replaces it with a fresh dialog built
		// the same way on every tap.
		_cardSwipeDialog = new ProgressDialog(getActivity());
		_cardSwipeDialog.setTitle("Swipe & Collect");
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

		// The presenter must exist before onResume calls onRestoreState and onRefresh, and before
		// setAmount asks it whether the job line is editable.
		initializePresenter();
		
		_paymentProfileCreationDialog = new ProgressDialog(getActivity());
		_paymentProfileCreationDialog.setTitle("Payment Profile");
		_paymentProfileCreationDialog.setMessage("Creating payment profile...");
	}
	
	LayoutInflater theInflater;	
	ViewGroup theContainer;
	
	/**
	 * Only valid after onCreateView has assigned thisFragmentView; the inherited lookup is
	 * replaced by one on this fragment's own view.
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
	    
		// If inflation produced no view the hosting activity is finished and no view is returned,
		// so initAndSetUI never runs against a missing layout.
		if(thisFragmentView==null)
	    {
			 if (getActivity()!=null)
				 getActivity().finish();
			return null;
	    }
		
		// All widgets and listeners are wired before the view is returned, and initAndSetUI ends
		// with resetUI, so fields start cleared.
		initAndSetUI();
		
		return thisFragmentView;
	}
	
    @SuppressLint("StaticFieldLeak")
	private void createElementPSPaymentProfile(final boolean fromSwipe, final String cardHolderFirstAndLastName, final Calendar cardExpirationDate,
    		final String encryptedTrack1, final String encryptedTrack2, final String ksn)
    {
    	SysLog.print("FragmentJobPayment::createElementPSPaymentProfile");
    	
    	// Name and number are read from the Element Express creation form; for a swipe the name
    	// passed in as cardHolderFirstAndLastName is used instead and the number field is ignored.
    	final String cardHolderFullName = 
    			((EditText)findViewById(R.id.job_payment_fragment_payment_profile_elementps_colder_name)).getText().toString();
    	
    	final String cardNumber = _paymentCreationCardNumberEdit.getText().toString();
    	
    	// The expiration text is what the expiration dialog writes, "MM/yyyy"; when
    	// CFUtils.pExpDate returns null, cardExpiration stays null and a manual entry is rejected
    	// below.
    	final String strDate = ((TextView) findViewById(R.id.job_payment_fragment_payment_profile_creation_expiration_spinner)).
				getText().toString();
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
    	
    	// The address is read here on the UI thread, before the background task starts, because
    	// the task only uses captured final values.
    	final String ps_address=((EditText)findViewById(R.id.job_payment_fragment_elementsps_payment_profile_address_edit)).getText().toString();
    	
    	// The dialog is dismissed in onPostExecute whether the request succeeded or failed.
    	_paymentProfileCreationDialog.show();

    	new AsyncTask<Object, Object, Object>()
		{
    		// These three fields are written in doInBackground and read in onPostExecute;
    		// _errorMessage starts empty and _success starts false.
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
					// PaymentAccountCreate in the services namespace, with credentials and
					// application first, then the account, card and address parts.
					final Element rootElement = doc.createElementNS("https://services.elementexpress.com", "PaymentAccountCreate");
					rootElement.appendChild(getElementPSCredentialsElement(doc));
					rootElement.appendChild(getElementPSApplicationElement(doc));
					
					Element paymentAccountElement = doc.createElement("PaymentAccount");
					
					Element temp = doc.createElement("PaymentAccountType");
					temp.setTextContent("0");
					paymentAccountElement.appendChild(temp);

					temp = doc.createElement("PaymentAccountReferenceNumber");
					// The reference is "SB-" followed by the customer id, for example customer 42
					// gives "SB-42"; getElementPSPaymentProfileRequest queries by the same
					// reference, so the new profile appears in that customer's list.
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
						// Zero-pads the month: March gives "0" + "3" = "03", kept as is; October
						// gives "010", three characters, so substring(1,3) leaves "10".
						String defMonth="0"+ String.valueOf(cardExpiration.get(Calendar.MONTH) + 1);
						if(defMonth.length()==3)
							defMonth=defMonth.substring(1,3);						
						temp.setTextContent(defMonth);
						cardElement.appendChild(temp);
						
						temp = doc.createElement("ExpirationYear");
						// Two-digit year: the four-digit year text minus its first two characters.
						temp.setTextContent(String.valueOf(cardExpiration.get(Calendar.YEAR)).substring(2));
						cardElement.appendChild(temp);
					}
					else
					{
						// Track 2 data is preferred; track 1 is sent only when track 2 is null,
						// and if both are null only the format and key serial number are sent.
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

					// BillingName comes from the swiped name for a swipe and from the form
					// otherwise; the address line is sent only for manual entry.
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
					
					// An identity transformer serializes the DOM into the XML string that becomes
					// the request body.
					DOMSource domSource = new DOMSource(doc);
					StreamResult result = new StreamResult(new StringWriter());
					TransformerFactory tf = TransformerFactory.newInstance();
					Transformer transformer = tf.newTransformer();
					transformer.transform(domSource, result);
					
					final String requestBody = result.getWriter().toString();
					
					// POSTed as text/xml to the services host, the one getElementPSURL returns for
					// SERVICES.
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
					// Any exception from the call or from reading the body ends the task here
					// with the network error message, and the parser is not run.
					try 
				    {
						response = AndroidWebService.HttpClient.newCall(request).execute();
						responseStr = "";
						try{
							responseStr = response.body().string();
						}
						finally
						{
							 // The response is closed in finally so the connection is released
							 // even if reading the body throws.
							 if (response!=null)
								 try {response.close();} catch (Exception e) {}
						}		        
				    } catch (Exception e) {
						_errorMessage = "A network error has occurred";
						return null;
					}

					XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
					XmlPullParser xpp = factory.newPullParser();
					xpp.setInput(new StringReader(responseStr));
					int eventType = xpp.getEventType();
					// For each start tag the three name checks run in turn; after one consumes its
					// text with next(), the later checks see a TEXT event and skip, and the final
					// next() moves on. ExpressResponseCode "0" marks success;
					// ExpressResponseMessage and PaymentAccountID are captured.
					while (eventType != XmlPullParser.END_DOCUMENT) 
					{
						if(eventType == XmlPullParser.START_TAG)
						{
							if(xpp.getName().equals("ExpressResponseCode"))
							{
								eventType = xpp.next();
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
					// Any failure while building the request or parsing the reply is reported with
					// the same network error message.
					SysLog.print("FragmentJobPayment::createElementPSPaymentProfile::doInBackground::\n" + e.getMessage());
					e.printStackTrace();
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
					
					// On success the card fields are cleared and the spinner reloads with the new
					// id to select; the Element branch of the loader compares only the payment
					// profile id, so the null customer id is not used.
					_paymentCreationCardNumberEdit.setText("");
					_paymentProfileCreationExpirationDateSpinner.setText("");
					_paymentProfileCreationCVVEdit.setText("");
					initAuthNetPaymentProfileSpinner(_createdPaymentProfileId, null);
					
					// The reader is released before leaving creation mode, since the swipe it
					// served is finished.
					_cardReader.release();
					
					quitCreationMode();
				}
				else
				{
					// Errors are shown in a non-cancellable dialog with the gateway's message, or
					// the network message, so the creation form stays open for another try.
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle("Error");
					builder.setMessage(_errorMessage);
					builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							arg0.dismiss();
						}
					});
					builder.setCancelable(false);
					builder.show();
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Object[]{null});
    }

    /// <summary>
    /// Text view to present the swiper status.
    /// </summary>
    TextView _swiperStatusText;
	
	private void createAuthNetPaymentProfile(){
		SysLog.print("FragmentJobPayment::createAuthNetPaymentProfile");
		
		// Field values are read on the UI thread and captured as finals; validation then runs in
		// the background and posts any message back through runOnUI.
		final String firstName = _paymentCreationFirstNameEdit.getText().toString();
		final String lastName = _paymentCreationLastNameEdit.getText().toString();
		final String cardNumber = _paymentCreationCardNumberEdit.getText().toString();
		final String cvv = _paymentProfileCreationCVVEdit.getText().toString();
		final Date date = CFUtils.pExpDate(_paymentProfileCreationExpirationDateSpinner.getText().toString());
		final String customerAddress = _paymentProfileCreationAddressEdit.getText().toString();
		
		final long paymentProfileCardTypeId = _paymentProfileCardTypeSpinner.getSelectedItemId();
		final String paymentProfileCompanyName = _paymentProfileCreationCompanyEdit.getText().toString();
		final String zip = _paymentProfileCreationZIPCodeEdit.getText().toString();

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
					
				// The progress dialog appears only after every check has passed, and the final
				// runOnUI below dismisses it after either outcome.
				runOnUI(new Runnable(){
					@Override
					public void run() {						
						_paymentProfileCreationDialog.show();
					}					
				});

				// false keeps the 30-minute duplicate-transaction window set by getMerchant.
				Merchant merchant = getMerchant(false);
				
				String existingCustomerProfileId = null;
				// The first known customer profile id, if any, decides whether a new customer
				// profile is created or a payment profile is added to the existing one.
				if (_authNetCustomerProfileIds.size() > 0){
					existingCustomerProfileId = _authNetCustomerProfileIds.get(0);
				}

				final net.authorize.cim.Transaction createPaymentProfileTransaction;
				if (StringHelper.isEmptyOrWhiteSpace(existingCustomerProfileId)){
					createPaymentProfileTransaction = merchant.createCIMTransaction(TransactionType.CREATE_CUSTOMER_PROFILE);
				} else{
					createPaymentProfileTransaction = merchant.createCIMTransaction(TransactionType.CREATE_CUSTOMER_PAYMENT_PROFILE);
				}

				// Live validation mode is used for the profile request.
				createPaymentProfileTransaction.setValidationMode(ValidationModeType.LIVE_MODE);

				CustomerProfile customerProfile = CustomerProfile.createCustomerProfile();

				// A new customer profile is keyed by the job's customer id and gets a timestamped
				// description; an existing one is addressed only by its id.
				if (StringHelper.isEmptyOrWhiteSpace(existingCustomerProfileId)){
					customerProfile.setMerchantCustomerId(String.valueOf(presenter.job.getCustomerID()));
					customerProfile.setDescription("SB-Android, " + DateUtils.getTimeStamp(Calendar.getInstance()));
				} else{
					customerProfile.setCustomerProfileId(existingCustomerProfileId);
				}
				
				createPaymentProfileTransaction.setCustomerProfile(customerProfile);

				PaymentProfile paymentProfile = PaymentProfile.createPaymentProfile();

				// Card type spinner id 0 means individual and any other id business; the company
				// name goes into the bill-to address only for business.
				paymentProfile.setCustomerType( paymentProfileCardTypeId == 0 ? CustomerType.INDIVIDUAL : CustomerType.BUSINESS);

				Address billTo = Address.createAddress();
				billTo.setFirstName(firstName);
				billTo.setLastName(lastName);
				billTo.setAddress(customerAddress);

				if (paymentProfileCardTypeId != 0){
					billTo.setCompany(paymentProfileCompanyName);															
				}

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
				final net.authorize.cim.Result result = merchant.postTransaction(createPaymentProfileTransaction);
				SysLog.print("FragmentJobPayment::createAuthNetPaymentProfile::doInBackground::result.isOk()|" + result.isOk());

				if (result.isOk()){
					
					// Only a newly created customer profile id is appended to the list and saved
					// with it through the database helper.
					if (StringHelper.isEmptyOrWhiteSpace(existingCustomerProfileId)){
						String newCustomerProfileId = result.getCustomerProfileIdList().get(0);

						_authNetCustomerProfileIds.add(newCustomerProfileId);
						
						GC.getDBHelper().saveAuthorizeNetCustomerProfileId(presenter.job.getCustomerID(), newCustomerProfileId, _authNetCustomerProfileIds);
					}
					
					// The ids of the created profile are taken from the first entries of the
					// result lists and used to select it after the spinner reloads.
					final String paymentProfileId = result.getCustomerPaymentProfileIdList().get(0);
					final String customerProfileId = result.getCustomerProfileIdList().get(0);
					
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
							// The first gateway message is shown when it has text; otherwise the
							// generic message is kept.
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

				// Posted after either branch, so the creation dialog closes after success or
				// error.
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

    @Override
    public void initAndSetUI() {
        // Both permission buttons are hidden or shown by onRequestPermissionsResult; the grant
        // button asks again with request code 3.
        _grantPemissionButton = (Button) findViewById(R.id.job_payment_fragment_grant_permission_button);
        _grantPemissionButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 3);
            }
        });
        _openAppSettingsButton = (Button) findViewById(R.id.job_payment_fragment_app_settings_button);
        _openAppSettingsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Opens this app's details page in system settings; it is started from the
                // application context, which is why FLAG_ACTIVITY_NEW_TASK is added.
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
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
        // Selecting id 0 hides the company field and any other id shows it, matching how
        // createAuthNetPaymentProfile sends the company only for business.
        _paymentProfileCardTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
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
        // Tapping the creation expiration field opens the same dialog as the payment form; in
        // creation mode its result is written here.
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
                // Profile creation needs a connection; any gateway other than AuthorizeNet is sent
                // to the Element Express path with no swipe data.
                if (!GC.isOnline()) {
                    alertDialog.setMessage("You must be online to create payment profile");
                    alertDialog.show();

                    return;
                }
                if (GC.getCCPaymentType() == EnumSB.CCPaymentType.AuthorizeNet) {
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
                // Swipe & Create resets the swipe flags, retitles the shared swipe dialog and
                // starts a swipe; because creation mode is on, the swiped card goes to profile
                // creation instead of payment.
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
                _cardReader.release();
                quitCreationMode();
            }
        });

        _addPaymentProfileButton = findViewById(R.id.job_payment_fragment_add_payment_profile_button);
        _addPaymentProfileButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The reader is started only when the swiper is supported; creation mode then
                // hides the payment fields and buttons, and Element Express shows its own holder,
                // address and ZIP fields in place of the Authorize.Net holder fields.
                if (GC.isCreditCardSwiperSupported()) {
                    _cardReader.init();
                    _swiperStatusLayout.setVisibility(View.VISIBLE);
                    _paymentProfileSwipeCreateButton.setVisibility(View.VISIBLE);
                } else {
                    _swiperStatusLayout.setVisibility(View.GONE);
                    _paymentProfileSwipeCreateButton.setVisibility(View.GONE);
                }
                _paymentProfileCreationMode = true;
                _paymentProfileCreationLayout.setVisibility(View.VISIBLE);
                _paymentProfileCreationButtonsLayout.setVisibility(View.VISIBLE);
                ll_job_payment_fields.setVisibility(View.GONE);
                _paymentButtonsLayout.setVisibility(View.GONE);
                if (GC.getCCPaymentType() == EnumSB.CCPaymentType.ElementPS) {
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
                // Requires a positive amount: "0.00" parses to 0.0 and text that does not parse
                // gives null, and both show the no-amount message; "12.50" passes.
                if (getAmount() != null && !(getAmount() <= 0.0)) {
                    _cardDataRead = false;
                    _swipeRetry = false;
                    // A new swipe dialog is built on every tap, replacing the current one; its
                    // Cancel stops the reader's swipe and closes the dialog.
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

        // The web payment header, amount and web view stay hidden until setPaymentType shows them
        // for type 300 or showAliasPoll loads the form.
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
                // Company name is visible only for a business cardholder, that is when the
                // selected id is not 0.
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
                // Builds the text as it would look after the edit: with "12.3" in the field and
                // "45" typed at the end, the result "12.345" splits into "12" and "345", three
                // decimals, so "" is returned and the edit is dropped; returning null accepts it.
                String string = dest.toString().substring(0, dstart) + source
                        + dest.toString().substring(dend, dest.toString().length());

                // allow at most two decimal places
                if (string.contains(".")) {
                    String[] pts = string.split("\\.");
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
                // Spinner positions 0 to 3 become card type codes 1 to 4; any other position or no
                // selection leaves -1.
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

        // Focus also opens the picker, so reaching the field without a tap still shows the
        // expiration dialog.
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
                // CCPaymentType.Intuit card payments need GlobalController.intuitKey to be
                // non-empty; otherwise the user is told to refresh the dashboard first.
                if (pType == EnumSB.PaymentMethod.CreditCard && GC.getCCPaymentType() == EnumSB.CCPaymentType.Intuit) {
                    if (GlobalController.intuitKey.length() == 0) {
                        new AlertDialog.Builder(getActivity()).setTitle("Payment information")
                                .setMessage("Before making credit card payment you first must refresh the dashboard")
                                .setNeutralButton("OK", null).show();
                        return;
                    }

                    makeIntuitPayment();
                } else {
                    // Card payments go to the method for the configured gateway; payment profiles
                    // use the Authorize.Net or Element Express profile path.
                    if (pType == EnumSB.PaymentMethod.CreditCard && GC.getCCPaymentType() == EnumSB.CCPaymentType.CaptureOnline) {
                        recordOnlineCreditCardPayment();
                    } else if (pType == EnumSB.PaymentMethod.CreditCard && GC.getCCPaymentType() == EnumSB.CCPaymentType.AuthorizeNet) {
                        makeAuthorizeNetPayment(null, null, null, false, false, null);
                    } else if (pType == EnumSB.PaymentMethod.CreditCard && GC.getCCPaymentType() == EnumSB.CCPaymentType.ElementPS) {
                        makeElementPSPayment(false, false, null, null, null, null, null, null);
                    } else if (pType == EnumSB.PaymentMethod.PaymentProfile) {
                        if (GC.getCCPaymentType() == EnumSB.CCPaymentType.AuthorizeNet) {
                            makeAuthorizeNetPayment(null, null, null, true, false, null);
                        } else {
                            // ElementPS
                            makeElementPSPayment(true, false, null, null, null, null, null, null);
                        }
                    } else {
                        // All other methods go to the presenter and the button is disabled; the
                        // validation dialogs and the receipt dialog enable it again.
                        presenter.onSubmit();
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
                // Disabled to block a second tap; the shared alert dialog's OK and the no-amount
                // and no-holder messages enable it again.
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

        // The activity is cast to BaseScreen so internet status changes refresh the offline banner
        // while this screen is shown.
        if (getActivity() != null) {
            ((BaseScreen) getActivity()).myISHandler = new IHandlers.InternetStatusHandler() {

                @Override
                public void onChange() {
                    checkOffline();
                }
            };
        }

        resetUI();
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

		// The payment record starts as a credit card payment with the amount read now; later
		// branches overwrite the type, number, holder and expiration.
		final com.bradetia.IServiceBridge.data.entity.Payment paymentInfo = new com.bradetia.IServiceBridge.data.entity.Payment(false);

		paymentInfo.setJobID(presenter.job.getJobID());
		paymentInfo.setType(EnumSB.PaymentMethod.CreditCard);
		paymentInfo.setDate(Calendar.getInstance());
		paymentInfo.setAmount(getAmount());

		// Checks run in order: a profile payment needs a selected profile, and any charge except
		// profile creation needs an amount above zero.
		if (usePaymentProfile && StringHelper.isEmptyOrWhiteSpace(_selectedPaymentProfileId))
		{
			showNoCustomerProfileSelected();
			return;
		}

		if (!createPaymentProfile && (paymentInfo.getAmount() == null || paymentInfo.getAmount() <= 0.0))
		{
			showNoAmountMessage();
			return;
		}

		if (usePaymentProfile)
		{
			paymentInfo.setType(EnumSB.PaymentMethod.PaymentProfile);
			paymentInfo.setCcNumber(_selectedProfileCardNumber);
		}

		// With no swipe data and no profile, the card comes from the form: a masked number of 13
		// to 16 characters, an expiration, and an optional CVV of 3 or 4 characters.
		if (cardData == null && !usePaymentProfile)
		{
			paymentInfo.setCardExpiration(getCardExpiration());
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

			if (!StringHelper.isEmptyOrWhiteSpace(getCCV()) && (getCCV().length() < 3 || getCCV().length() > 4))
			{
				showCCVNumberLengthMessage();
				return;
			}
		}

		// These offline exits can be reached from a swipe, so each one also closes the swipe
		// dialog.
		if (createPaymentProfile && !GC.isOnline())
		{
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

			// Swiped payments take holder, expiration and masked number from the swipe parser, not
			// from the form.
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

		final PaymentRunnable paymentRunnable = new PaymentRunnable()
		{
			@SuppressLint("StaticFieldLeak")
            @Override
			public void run(final String paymentReceiptEMail)
			{
				SysLog.print("FragmentJobPayment::makeAuthorizeNetPayment::run");

				// Creating a profile turns off the duplicate-transaction window, so a repeated
				// 0.01 authorization is not blocked.
				final Merchant merchant = getMerchant(createPaymentProfile);

				// Reads the form's expiration for the manual card; the swiped expiration is
				// already stored in paymentInfo.
				Calendar cr_expiration = getCardExpiration();

				CreditCard creditCard = CreditCard.createCreditCard();

				// Swiped bytes are sent as hex-encoded encrypted swiper data marked card-present;
				// the device info string is sent as given.
				if (cardData != null)
				{
					//Swiper Data
					SwiperData swiperData = new SwiperData();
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

				// For a manual card the holder name is joined from first name, last name and, for
				// business, company: "Ann", "Lee" and "Acme" give "Ann Lee Acme".
				if (cardData == null && !usePaymentProfile)
				{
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

				// The job's customer id is attached only when a profile is being created.
				if (createPaymentProfile)
				{
					customer.setCustomerId(String.valueOf(presenter.job.getCustomerID()));
				}

				SysLog.print("FragmentJobPayment::makeAuthorizeNetPayment::run::createCustomerProfile|"+ createPaymentProfile);
				SysLog.print("FragmentJobPayment::makeAuthorizeNetPayment::run::usePaymentProfile|" + usePaymentProfile);

				// Profile creation authorizes 0.01 only; a payment authorizes and captures the
				// form amount, for example 125.5 becomes BigDecimal 125.5.
				net.authorize.aim.Transaction transaction =
						createPaymentProfile
								? merchant.createAIMTransaction(net.authorize.TransactionType.AUTH_ONLY,
								BigDecimal.valueOf(0.01))
								: merchant.createAIMTransaction(net.authorize.TransactionType.AUTH_CAPTURE,
								BigDecimal.valueOf(getAmount().doubleValue()));

				// The card object is attached for manual and swiped cards; a profile payment sends
				// the customer and payment profile ids instead.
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

				// The reference token marks the job: on the CEO backend a regular job in a batch
				// gives "SB-Android, V: " then job number, job id and current milliseconds; an
				// estimate uses "EST: " and its estimate number.
				if (!createPaymentProfile)
				{
					String pref = "";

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

					transactionReferenceToken = "SB-Android, " + pref +
							(presenter.job.isEstimate() ? presenter.job.getEstimateNr() : presenter.job.getJobNumText()) +
							", " + presenter.job.getJobID() + ", " + String.valueOf(System.currentTimeMillis());

					Order order = Order.createOrder();

					order.setDescription(transactionReferenceToken);

					transaction.setOrder(order);
				}

				// Profile creation uses a timestamped order description and no reference token.
				if (createPaymentProfile)
				{
					Order order = Order.createOrder();
					order.setDescription("SB-Android, " + DateUtils.getTimeStamp(Calendar.getInstance()));
					transaction.setOrder(order);
				}

				// The customer with names, type and ZIP is attached for manual cards; for profile
				// creation it is attached with the customer id.
				if (cardData == null && !usePaymentProfile)
				{
					transaction.setCustomer(customer);
				}

				if (createPaymentProfile)
				{
					transaction.setCustomer(customer);
				}

				final String finalTransactionReferenceToken = transactionReferenceToken;

				// The two profile id fields are filled when a customer profile is created from the
				// transaction and read by onPostExecute to select it.
				_authorizeTask = new AsyncTask<Void, Void, RequestResult>()
				{
					String _customerProfileId;
					String _paymentProfileId;

					@Override
					protected RequestResult doInBackground(Void... voids)
					{
						SysLog.print("FragmentJobPayment::makeAuthorizeNetPayment::run::_authorizeTask::doInBackground");

						final RequestResult requestResult = new RequestResult();

						// The begin request registers the payment with the backend, as the profile
						// API method for profile payments and as credit card otherwise, using the
						// same reference token as the order.
						final BeginPaymentRequest beginPaymentRequest = new BeginPaymentRequest()
								.setPaymentMethod(paymentInfo.getType() == EnumSB.PaymentMethod.PaymentProfile ? (short) EnumSB.PaymentMethod.PaymentProfileAPI : (short) EnumSB.PaymentMethod.CreditCard)
								.setCustomerId(presenter.job.getCustomerID())
								.setJobId(presenter.job.getJobID())
								.setAmount(getAmount())
								.setTransactionReferenceToken(finalTransactionReferenceToken);

						// The expiration is sent as the first day of its month: Calendar month 2
						// (March) becomes month 3, day 1.
						if (paymentInfo.getCardExpiration() != null)
						{
							beginPaymentRequest.setCreditCardExpirationDate(LocalDate.now()
									.withYear(paymentInfo.getCardExpiration().get(Calendar.YEAR))
									.withMonthOfYear(paymentInfo.getCardExpiration().get(Calendar.MONTH) + 1)
									.withDayOfMonth(1));
						}

						// A masked number is sent for every source: the form's only when
						// non-empty, the profile's card, or the swiped card.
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
						// The listener fills requestResult, which is returned after make returns
						// and then read by onPostExecute; on failure the gateway is never called.
						ServiceLocator.get().getNetworkRequestService().make(beginPaymentRequest, createPaymentProfile, new NetworkRequestService.NetworkRequestListener()
						{
							@Override
							public void onSuccess(NetworkRequestService.BeginPaymentResponse response)
							{
								// The card is charged only after the backend has accepted the
								// begin request.
								net.authorize.aim.Result result = merchant.postTransaction(transaction);

								SysLog.print("FragmentJobPayment::makeAuthorizeNetPayment::run::_authorizeTask::doInBackground::.make(beginPaymentRequest)::onSuccess::result.isOk()|" + result.isOk());
								SysLog.print("FragmentJobPayment::makeAuthorizeNetPayment::run::_authorizeTask::doInBackground::.make(beginPaymentRequest)::onSuccess::result.getResponseCode()|" + result.getResponseCode());

								// Success needs both an OK result and the APPROVED response code;
								// the gateway's account number then replaces the stored number.
								if (result.isOk() && result.getResponseCode() == ResponseCode.APPROVED)
								{
									requestResult.IsSuccess = true;

									paymentInfo.setCcNumber(result.getAccountNumber());

									if (createPaymentProfile)
									{
										// For profile creation, the approved authorization is
										// turned into a customer profile, and its ids are kept and
										// saved with the profile id list.
										Transaction createProfileTransaction =
												merchant.createCIMTransaction(TransactionType.CREATE_CUSTOMER_PROFILE_FROM_TRANSACTION);

										createProfileTransaction.setTransactionId(result.getTransId());

										SysLog.print("FragmentJobPayment::makeAuthorizeNetPayment::run::_authorizeTask::doInBackground::.make(beginPaymentRequest)::onSuccess::postTransaction(createProfileTransaction)");
										net.authorize.cim.Result createResult = merchant.postTransaction(createProfileTransaction);

										SysLog.print("FragmentJobPayment::makeAuthorizeNetPayment::run::_authorizeTask::doInBackground::.make(beginPaymentRequest)::onSuccess::createResult.isOk()|" + createResult.isOk());

										if (createResult.isOk())
										{
											_customerProfileId = createResult.getCustomerProfileIdList().get(0);
											_paymentProfileId = createResult.getCustomerPaymentProfileIdList().get(0);

											_authNetCustomerProfileIds.add(_customerProfileId);

											GC.getDBHelper().saveAuthorizeNetCustomerProfileId(presenter.job.getCustomerID(), _customerProfileId, _authNetCustomerProfileIds);
										}
										else
										{
											requestResult.IsSuccess = false;

											if (createResult != null && createResult.getMessages() != null && createResult.getMessages().size() > 0)
											{
												requestResult.Message = createResult.getMessages().get(0).getText();
												// Gateway code "E00039" is replaced with a message
												// saying the customer already has a profile; empty
												// text falls back to the generic message.
												if (createResult.getMessages().get(0).getValue().equals("E00039"))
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

										voidTransaction.setRefTransId(result.getTransId());
										merchant.postTransaction(voidTransaction);
									} else
									{
										// On the SB360 backend the payment opened by the begin
										// request is finished with its payment id; other backends
										// record the job payment directly.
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

									// The failure message comes first from transaction errors,
									// then from result messages, and is the generic message when
									// both are missing or blank.
									if (result != null && result.getTransactionResponseErrors() != null && result.getTransactionResponseErrors().size() > 0)
									{
										requestResult.Message = result.getTransactionResponseErrors().get(0).getReasonText();

										if (StringHelper.isEmptyOrWhiteSpace(requestResult.Message))
										{
											requestResult.Message = "Unknown error has occurred";
										}
									} else if (result != null && result.getMessages() != null && result.getMessages().size() > 0)
									{
										requestResult.Message = result.getMessages().get(0).getText();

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
										// For swiped cards, a message mentioning "ksn" in any case
										// gets a note about an unsupported card reader.
										if (requestResult.Message.toLowerCase().contains("ksn"))
										{
											requestResult.Message += "\n\n" + "Unsupported Card Reader detected!";
										}
									}

									if (!createPaymentProfile)
									{
										// A failed charge on SB360 shows the network message if
										// the client flagged a network error; otherwise the open
										// payment is finished as failed.
										if (GC.IsBackendSB360())
										{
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

						// The processing dialog is closed first; on failure the listener is null,
						// so OK only closes the result dialog.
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
								// Outside creation mode, a successful payment releases the reader
								// and lets the presenter continue after the recorded payment.
								if (!_paymentProfileCreationMode)
								{
									presenter.afterPaymentRecorded(true, null, true, false);
								}
							}
						};

						if (!result.IsSuccess)
						{
							resultTitle = "Error";
							resultMessage = result.Message;
							listener = null;
						}

						SysLog.print("FragmentJobPayment::makeAuthorizeNetPayment::run::_authorizeTask::onPostExecute::result.title|" + resultTitle);
						SysLog.print("FragmentJobPayment::makeAuthorizeNetPayment::run::_authorizeTask::onPostExecute::result.message|" + resultMessage);

						// Normal mode always shows the result; creation mode shows only errors,
						// and on success reloads the spinner selecting the new profile and leaves
						// creation mode.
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

						if (_paymentProfileCreationMode && result.IsSuccess)
						{
							initAuthNetPaymentProfileSpinner(_paymentProfileId, _customerProfileId);
							_cardReader.release();
							quitCreationMode();
						}
					}
				};

				// The task starts before the progress dialog exists; this run is on the main
				// thread, so onPostExecute cannot run until it returns, by which time
				// _authorizeProgress is assigned.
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

				// The swipe dialog is closed once the request is under way.
				_cardSwipeDialog.dismiss();
			}
		};

		// The receipt prompt is used only for real payments when receipts are enabled: Yes passes
		// the typed address, No passes "", Cancel only closes the swipe dialog.
		if (!createPaymentProfile && GC.isPaymentReceiptEnabled())
		{
			EditTextDialog.Builder builder = new EditTextDialog.Builder(getActivity());

			builder.setTheme(R.style.SBMaterialAlertDialogTheme);
			builder.setTitle(R.string.payment_receipt_dialog_title);
			builder.setInputHint(R.string.payment_receipt_dialog_input_hint);
			builder.setMessage(R.string.payment_receipt_dialog_message);
			builder.setInputType(EditTextDialog.INPUT_TYPE_EMAIL);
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
					// The address is validated with the rules of the active backend, SB360 or CEO.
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


    /**
     * Builds an Element Express CreditCardSale request and sends it after the payment has been
     * registered; when the sale fails on the network or with code 1001/1002 a CreditCardReversal is sent.
     */
    private void makeElementPSPayment(final boolean usePaymentProfile, final boolean useSwiperData, final String holder, final Calendar expirationDate, final String track1, final String track2, final String ksnSerial, final String cardNumber) {
        SysLog.print("FragmentJobPayment::makeElementPSPayment");
        final FragmentJobPayment.PaymentRunnable paymentRunnable = new FragmentJobPayment.PaymentRunnable() {
            @SuppressLint("StaticFieldLeak")
            @Override
            void run(String receiptEmail) {
                try {
                    SysLog.print("FragmentJobPayment::makeElementPSPayment::paymentRunnable_run::useSwiperData|" + useSwiperData);
                    SysLog.print("FragmentJobPayment::makeElementPSPayment::paymentRunnable_run::usePaymentProfile|" + usePaymentProfile);

                    // The payment record is built inside the runnable, after the checks at the end
                    // of this method have passed.
                    final com.bradetia.IServiceBridge.data.entity.Payment paymentInfo = new com.bradetia.IServiceBridge.data.entity.Payment(false);
                    paymentInfo.setJobID(presenter.job.getJobID());
                    paymentInfo.setType(EnumSB.PaymentMethod.CreditCard);
                    paymentInfo.setAmount(getAmount());
                    paymentInfo.setDate(Calendar.getInstance());
                    paymentInfo.zip = getZIP();

                    if (!useSwiperData && !usePaymentProfile) {
                        paymentInfo.holderName = getNameOnCard();
                        paymentInfo.setCardExpiration(getCardExpiration());
                        paymentInfo.setCcNumber(StringHelper.maskCreditCardNumber(getCcNumber()));
                    }

                    if (useSwiperData) {
                        paymentInfo.holderName = holder;
                        paymentInfo.setCardExpiration(expirationDate);
                        paymentInfo.setCcNumber(cardNumber);
                    }

                    if (usePaymentProfile) {
                        paymentInfo.setType(EnumSB.PaymentMethod.PaymentProfile);
                        paymentInfo.setCcNumber(_selectedProfileCardNumber);
                    }

                    final DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                    final Document document = builder.newDocument();
                    // CreditCardSale in the transaction namespace; the credentials, application
                    // and terminal elements are also reused for the reversal below.
                    Element el = document.createElementNS("https://transaction.elementexpress.com", "CreditCardSale");
                    final Element credentialsElement = getElementPSCredentialsElement(document);
                    final Element applicationElement = getElementPSApplicationElement(document);

                    final Element terminalIdElement = document.createElement("TerminalID");
                    terminalIdElement.setTextContent(GC.getCCTerminalID());

                    final Element cardholderPresentElement = document.createElement("CardholderPresentCode");
                    cardholderPresentElement.setTextContent("2");

                    final Element cardInputElement = document.createElement("CardInputCode");
                    // CardInputCode is "0" for a profile, "2" for swiped data, and for manual
                    // entry "5" when a swiper is supported or "4" otherwise.
                    cardInputElement.setTextContent(usePaymentProfile ? "0" : (useSwiperData ? "2" : (GC.isCreditCardSwiperSupported() ? "5" : "4")));

                    final Element terminalCapabilityElement = document.createElement("TerminalCapabilityCode");
                    terminalCapabilityElement.setTextContent(GC.isCreditCardSwiperSupported() ? "3" : "5");

                    final Element terminalEnvironmentElement = document.createElement("TerminalEnvironmentCode");
                    terminalEnvironmentElement.setTextContent("2");

                    final Element cardPresentElement = document.createElement("CardPresentCode");
                    cardPresentElement.setTextContent(usePaymentProfile ? "1" : "2");

                    final Element motoEciElement = document.createElement("MotoECICode");
                    motoEciElement.setTextContent("1");

                    final Element cvvPresenceElement = document.createElement("CVVPresenceCode");
                    // CVVPresenceCode is "0" for profile or swipe, and for manual entry "1" when
                    // the CVV field is empty or "2" when filled.
                    cvvPresenceElement.setTextContent(usePaymentProfile || useSwiperData ? "0" : (getCCV().isEmpty() ? "1" : "2"));

                    final Element terminalElement = document.createElement("Terminal");
                    terminalElement.appendChild(terminalIdElement);
                    terminalElement.appendChild(cardholderPresentElement);
                    terminalElement.appendChild(cardInputElement);
                    terminalElement.appendChild(terminalCapabilityElement);
                    terminalElement.appendChild(terminalEnvironmentElement);

                    terminalElement.appendChild(cardPresentElement);
                    terminalElement.appendChild(motoEciElement);
                    terminalElement.appendChild(cvvPresenceElement);

                    final Element transactionAmountElement = document.createElement("TransactionAmount");
                    // The amount is formatted by StringHelper.formatReal; the reversal imports
                    // this same element, so both requests carry the same amount.
                    transactionAmountElement.setTextContent(StringHelper.formatReal(getAmount()));

                    final Element marketCodeElement = document.createElement("MarketCode");
                    marketCodeElement.setTextContent("7");

                    final Element partialApprovedElement = document.createElement("PartialApprovedFlag");
                    partialApprovedElement.setTextContent("1"); //1 - partial approval allowed

                    // One current-milliseconds value is both ReferenceNumber and TicketNumber, and
                    // is also the begin request's reference token.
                    final String transactionReferenceToken = String.valueOf(System.currentTimeMillis());
                    final Element referenceNumberElement = document.createElement("ReferenceNumber");
                    referenceNumberElement.setTextContent(transactionReferenceToken);

                    final Element ticketNumberElement = document.createElement("TicketNumber");
                    ticketNumberElement.setTextContent(transactionReferenceToken);

                    final Element transactionElement = document.createElement("Transaction");
                    transactionElement.appendChild(transactionAmountElement);
                    transactionElement.appendChild(marketCodeElement);
                    transactionElement.appendChild(partialApprovedElement);
                    transactionElement.appendChild(referenceNumberElement);
                    transactionElement.appendChild(ticketNumberElement);

                    // Children go in order: credentials, application, terminal, transaction, then
                    // card or payment account, then the optional address.
                    el.appendChild(credentialsElement);
                    el.appendChild(applicationElement);
                    el.appendChild(terminalElement);
                    el.appendChild(transactionElement);

                    Element cardElement = null;
                    Element paymentAccountElement = null;

                    if (!usePaymentProfile) {
                        cardElement = document.createElement("Card");

                        if (!useSwiperData) {
                            final Element cardNumberElement = document.createElement("CardNumber");
                            // Month is zero-padded: 3 becomes "03" and 11 stays "11"; the year
                            // keeps its last two digits. CVV is added only when entered.
                            cardNumberElement.setTextContent(etCcNumber.getText().toString());

                            final Calendar cardExpiration = getCardExpiration();
                            final Element cardMonthElement = document.createElement("ExpirationMonth");
                            final String cardMonth = String.valueOf(cardExpiration.get(Calendar.MONTH) + 1);
                            cardMonthElement.setTextContent(cardMonth.length() < 2 ? "0" + cardMonth : cardMonth);

                            final Element cardYearElement = document.createElement("ExpirationYear");
                            cardYearElement.setTextContent(String.valueOf(cardExpiration.get(Calendar.YEAR)).substring(2));

                            cardElement.appendChild(cardNumberElement);
                            cardElement.appendChild(cardMonthElement);
                            cardElement.appendChild(cardYearElement);

                            if (!getCCV().isEmpty()) {
                                final Element cardCvvElement = document.createElement("CVV");
                                cardCvvElement.setTextContent(etCCV.getText().toString());
                                cardElement.appendChild(cardCvvElement);
                            }
                        } else {
                            if (track2 != null) {
                                final Element cardTrack2Element = document.createElement("EncryptedTrack2Data");
                                cardTrack2Element.setTextContent(track2);
                                cardElement.appendChild(cardTrack2Element);
                            } else if (track1 != null) {
                                final Element cardTrack1Element = document.createElement("EncryptedTrack1Data");
                                cardTrack1Element.setTextContent(track1);
                                cardElement.appendChild(cardTrack1Element);
                            }

                            final Element cardEncryptionElement = document.createElement("EncryptedFormat");
                            cardEncryptionElement.setTextContent("4");
                            cardElement.appendChild(cardEncryptionElement);

                            final Element ksnElement = document.createElement("CardDataKeySerialNumber");
                            ksnElement.setTextContent(ksnSerial);
                            cardElement.appendChild(ksnElement);
                        }

                        el.appendChild(cardElement);

                        // An Address element is added only if a name or ZIP is present; swiped
                        // payments send the swiped name and never a ZIP.
                        final String tmpName = useSwiperData ? holder : etName.getText().toString();
                        final String tmpZIP = useSwiperData ? "" : getZIP();

                        if (StringHelper.isNotEmpty(tmpName) || StringHelper.isNotEmpty(tmpZIP)) {
                            Element addressElement = document.createElement("Address");
                            if (StringHelper.isNotEmpty(tmpName)) {
                                Element billingNameElement = document.createElement("BillingName");
                                billingNameElement.setTextContent(tmpName);
                                addressElement.appendChild(billingNameElement);
                            }
                            if (StringHelper.isNotEmpty(tmpZIP)) {
                                Element billingZipElement = document.createElement("BillingZipcode");
                                billingZipElement.setTextContent(tmpZIP);
                                addressElement.appendChild(billingZipElement);
                            }

                            el.appendChild(addressElement);
                        }
                    } else {
                        // A profile payment refers to the selected PaymentAccountID instead of
                        // card data.
                        paymentAccountElement = document.createElement("PaymentAccount");
                        final Element paymentAccountId = document.createElement("PaymentAccountID");
                        paymentAccountId.setTextContent(_selectedPaymentProfileId);
                        paymentAccountElement.appendChild(paymentAccountId);
                        el.appendChild(paymentAccountElement);
                    }

                    document.appendChild(el);
                    final DOMSource domSource = new DOMSource(document);
                    final StringWriter writer = new StringWriter();
                    final StreamResult result = new StreamResult(writer);
                    final TransformerFactory tf = TransformerFactory.newInstance();
                    final Transformer transformer = tf.newTransformer();
                    transformer.transform(domSource, result);
                    final String xmlData = writer.toString();

                    final Request.Builder requestBuilder = new Request.Builder();
                    requestBuilder.url(getElementPSURL(0));
                    SysLog.print("FragmentJobPayment::makeElementPSPayment::paymentRunnable_run::requestBuilder.post()");
                    requestBuilder.post(new RequestBody() {
                        @Override
                        public MediaType contentType() {
                            return MediaType.parse("text/xml");
                        }

                        @Override
                        public void writeTo(BufferedSink sink) throws IOException {
                            sink.writeUtf8(xmlData);
                        }
                    });

                    // Progress is shown on the UI thread before the task starts and closed in
                    // onPostExecute.
                    _paymentProgress = new ProgressDialog(getActivity());
                    _paymentProgress.setMessage("Processing payment...");
                    _paymentProgress.setCancelable(false);
                    _paymentProgress.show();

                    // The card or account element is kept so the reversal can import it if the
                    // sale must be reversed.
                    final Element transactionCardElement = cardElement;
                    final Element transactionPaymentAccountElement = paymentAccountElement;

                    //noinspection unchecked
                    new AsyncTask<Object, Object, Object>() {
                        // Result fields filled in the background and read in onPostExecute;
                        // _errorMessage starts empty and _responseCode starts as "".
                        private boolean _success = false, _partialApproved = false;
                        private long _paymentId;
                        private String _transactionId;
                        private String _approvedAmmount = null, _errorMessage = "";
                        private String _responseCode = "";

                        @Override
                        protected Object doInBackground(Object... objects) {
                            SysLog.print("FragmentJobPayment::makeElementPSPayment::paymentRunnable_run::doInBackground");
                            try {
                                // start payment process
                                final BeginPaymentRequest beginPaymentRequest = new BeginPaymentRequest()
                                        .setPaymentMethod((short) (paymentInfo.getType() == EnumSB.PaymentMethod.PaymentProfile ? EnumSB.PaymentMethod.PaymentProfileAPI : EnumSB.PaymentMethod.CreditCard))
                                        .setCustomerId(presenter.job.getCustomerID())
                                        .setJobId(presenter.job.getJobID())
                                        .setAmount(getAmount())
                                        .setTransactionReferenceToken(transactionReferenceToken);
                                if(paymentInfo.getCardExpiration() != null)
                                    beginPaymentRequest.setCreditCardExpirationDate(
                                    LocalDate.now()
                                        .withYear(paymentInfo.getCardExpiration().get(Calendar.YEAR))
                                        .withMonthOfYear(paymentInfo.getCardExpiration().get(Calendar.MONTH) + 1)
                                        .withDayOfMonth(1));

                                if (StringHelper.isNotEmpty(paymentInfo.getCcNumber()) && !usePaymentProfile && !useSwiperData) {
                                    beginPaymentRequest.setMaskedCreditCardNumber(paymentInfo.getCcNumber());
                                }
                                if (usePaymentProfile) {
                                    beginPaymentRequest.setMaskedCreditCardNumber(paymentInfo.getCcNumber());
                                }
                                if (useSwiperData) {
                                    beginPaymentRequest.setMaskedCreditCardNumber(paymentInfo.getCcNumber());
                                }
                                SysLog.print("FragmentJobPayment::makeElementPSPayment::paymentRunnable_run::doInBackground::make(beginPaymentRequest");
                                ServiceLocator.get().getNetworkRequestService().make(beginPaymentRequest, false, new NetworkRequestService.NetworkRequestListener() {
                                    @Override
                                    public void onSuccess(NetworkRequestService.BeginPaymentResponse type) {
                                        SysLog.print("FragmentJobPayment::makeElementPSPayment::paymentRunnable_run::doInBackground::make(beginPaymentRequest::onSuccess");
                                        // A missing begin response leaves the payment id 0.
                                        _paymentId = type != null ? type.paymentId : 0;
                                        boolean networkSuccess = true;
                                        String response = "";

                                        try {
                                            SysLog.print("FragmentJobPayment::makeElementPSPayment::paymentRunnable_run::doInBackground::make(beginPaymentRequest::onSuccess::requestBuilder.build()).execute()");
                                            // try-with-resources closes the response; any
                                            // exception while sending or reading marks the call as
                                            // a network failure.
                                            try (Response httpResponse = AndroidWebService.HttpClient.newCall(requestBuilder.build()).execute()) {
                                                response = httpResponse.body().string();
                                            } catch (Exception e) {
                                                networkSuccess = false;
                                                SysLog.print("FragmentJobPayment::makeElementPSPayment::paymentRunnable_run::doInBackground::make(beginPaymentRequest::onSuccess::requestBuilder.build()).execute()::exception|\n" + e.getMessage());
                                                _errorMessage = "A network error has occurred";
                                            }
                                            SysLog.print("FragmentJobPayment::makeElementPSPayment::paymentRunnable_run::doInBackground::make(beginPaymentRequest::onSuccess::networkSuccess|" + networkSuccess);

                                            if (networkSuccess) {
                                                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                                                XmlPullParser parser = factory.newPullParser();
                                                parser.setInput(new StringReader(response));
                                                int event = parser.getEventType();

                                                while (event != XmlPullParser.END_DOCUMENT) {
                                                    // Code "0" is approved, "5" approved for part of the
                                                    // amount, and "1001" or "1002" ends parsing as if
                                                    // the network had failed, which triggers the
                                                    // reversal below.
                                                    if (event == XmlPullParser.START_TAG && parser.getName().equals("ExpressResponseCode")) {
                                                        event = parser.next();
                                                        _responseCode = parser.getText();
                                                        if (_responseCode.equals("0")) //Transaction was approved by the processor
                                                            _success = true;
                                                        if (_responseCode.equals("5")) //Transaction was approved by the processor but a partial amount was approved
                                                        {
                                                            _success = true;
                                                            _partialApproved = true;
                                                        }
                                                        if (_responseCode.equals("1001") || _responseCode.equals("1002")) {
                                                            networkSuccess = false;
                                                            _errorMessage = "Payment failed";
                                                            break;
                                                        }
                                                    }
                                                    // The message is taken only while not yet
                                                    // successful, so an approved sale keeps "" and later
                                                    // shows "Payment successful".
                                                    if (!_success && event == XmlPullParser.START_TAG && "ExpressResponseMessage".equals(parser.getName())) {
                                                        parser.next();
                                                        _errorMessage = parser.getText();
                                                    }
                                                    if (event == XmlPullParser.START_TAG && "TransactionID".equals(parser.getName())) {
                                                        parser.next();
                                                        _transactionId = parser.getText();
                                                    }
                                                    if (event == XmlPullParser.START_TAG && "CardNumberMasked".equals(parser.getName())) {
                                                        parser.next();
                                                        String cc = parser.getText();
                                                        // Keeps only the last four digits: a masked value
                                                        // ending in "1111" becomes "xxxx1111".
                                                        paymentInfo.setCcNumber("xxxx" + cc.substring(cc.length() - 4));
                                                    }
                                                    if (event == XmlPullParser.START_TAG && "ApprovedAmount".equals(parser.getName())) {
                                                        parser.next();
                                                        _approvedAmmount = parser.getText();
                                                    }
                                                    event = parser.next();
                                                }
                                            }

                                            SysLog.print("FragmentJobPayment::makeElementPSPayment::paymentRunnable_run::doInBackground::make(beginPaymentRequest::onSuccess::_responseCode|" + _responseCode);
                                            SysLog.print("FragmentJobPayment::makeElementPSPayment::paymentRunnable_run::doInBackground::make(beginPaymentRequest::onSuccess::_errorMessage|" + _errorMessage);

                                            // After a network failure or code 1001/1002, a
                                            // CreditCardReversal is sent with a new reference
                                            // token, the same amount, market code, terminal and
                                            // card or account; nodes are imported because they
                                            // belong to the sale's document, and the reply is
                                            // ignored.
                                            if (!networkSuccess) {
                                                DocumentBuilder docBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                                                Document paymentReversalDocument = docBuilder.newDocument();
                                                Element reversalElement = paymentReversalDocument.createElementNS("https://transaction.elementexpress.com", "CreditCardReversal");

                                                reversalElement.appendChild(paymentReversalDocument.importNode(applicationElement, true));
                                                reversalElement.appendChild(paymentReversalDocument.importNode(credentialsElement, true));

                                                final Element transactionReversalElement = paymentReversalDocument.createElement("Transaction");

                                                final Element reversalTypeElement = paymentReversalDocument.createElement("ReversalType");
                                                reversalTypeElement.setTextContent("0");
                                                transactionReversalElement.appendChild(reversalTypeElement);

                                                transactionReversalElement.appendChild(paymentReversalDocument.importNode(transactionAmountElement, true));

                                                final String reversalReferenceToken = String.valueOf(System.currentTimeMillis());

                                                final Element reversalReferenceNumberElement = paymentReversalDocument.createElement("ReferenceNumber");
                                                reversalReferenceNumberElement.setTextContent(reversalReferenceToken);
                                                transactionReversalElement.appendChild(reversalReferenceNumberElement);

                                                final Element reversalTicketNumberElement = paymentReversalDocument.createElement("TicketNumber");
                                                reversalTicketNumberElement.setTextContent(reversalReferenceToken);
                                                transactionReversalElement.appendChild(reversalTicketNumberElement);

                                                transactionReversalElement.appendChild(paymentReversalDocument.importNode(marketCodeElement, true));
                                                reversalElement.appendChild(transactionReversalElement);

                                                reversalElement.appendChild(paymentReversalDocument.importNode(terminalElement, true));
                                                if (!usePaymentProfile) {
                                                    reversalElement.appendChild(paymentReversalDocument.importNode(transactionCardElement, true));
                                                } else {
                                                    reversalElement.appendChild(paymentReversalDocument.importNode(transactionPaymentAccountElement, true));
                                                }

                                                paymentReversalDocument.appendChild(reversalElement);
                                                final DOMSource reversalDomSource = new DOMSource(paymentReversalDocument);
                                                final StringWriter reversalWriter = new StringWriter();
                                                final StreamResult reversalResult = new StreamResult(reversalWriter);
                                                final TransformerFactory reversalTf = TransformerFactory.newInstance();
                                                final Transformer reversalTransformer = reversalTf.newTransformer();
                                                reversalTransformer.transform(reversalDomSource, reversalResult);
                                                final String reversalXmlData = reversalWriter.toString();

                                                final Request.Builder reversalRequestBuilder = new Request.Builder();
                                                reversalRequestBuilder.url(getElementPSURL(0));
                                                reversalRequestBuilder.post(new RequestBody() {
                                                    @Override
                                                    public MediaType contentType() {
                                                        return MediaType.parse("text/xml");
                                                    }

                                                    @Override
                                                    public void writeTo(BufferedSink sink) throws IOException {
                                                        sink.writeUtf8(reversalXmlData);
                                                    }
                                                });

                                                SysLog.print("FragmentJobPayment::makeElementPSPayment::paymentRunnable_run::doInBackground::make(beginPaymentRequest::onSuccess::(reversalRequestBuilder.build()).execute()");
                                                try (Response reversalResponse = AndroidWebService.HttpClient.newCall(reversalRequestBuilder.build()).execute()) {
                                                    //Ignored
                                                } catch (Exception ignored) {
                                                }
                                            }
                                            // A partial approval replaces the amount with
                                            // ApprovedAmount, for example 100.00 requested and
                                            // "60.00" approved records 60.0.
                                            if (_success) {
                                                if (_partialApproved) {
                                                    paymentInfo.setAmount(Double.valueOf(_approvedAmmount));
                                                }
                                                if (GC.IsBackendSB360()) {
                                                    GC.getDBHelper().finishSuccessfulJobPayment(_paymentId, _transactionId, paymentInfo.getAmount(), receiptEmail, presenter.job, paymentInfo, _partialApproved);
                                                } else {
                                                    GC.getDBHelper().recordJobPayment(presenter.job, paymentInfo, _transactionId, receiptEmail, _partialApproved);
                                                }
                                            } else {
                                                // A decline is recorded as failed on SB360 only when
                                                // the gateway was actually reached; network failures
                                                // are not recorded.
                                                if (GC.IsBackendSB360() && networkSuccess) {
                                                    GC.getDBHelper().finishFailedJobPayment(_paymentId, paymentInfo.getAmount());
                                                }
                                            }
                                        } catch (Exception e) {
                                            SysLog.print("FragmentJobPayment::makeElementPSPayment::paymentRunnable_run::doInBackground::make(beginPaymentRequest::onSuccess+\n" + e.getMessage());
                                            e.printStackTrace();
                                        }
                                    }

                                    @Override
                                    public void onFailure() {
                                        _errorMessage = "Payment failed";
                                    }
                                });
                            } catch (Exception e) {
                                SysLog.print("FragmentJobPayment::makeElementPSPayment::paymentRunnable_run::doInBackground::exception" + e.getMessage());
                                e.printStackTrace();
                            }

                            // Swiped payments with response code "101" get a hint about the card
                            // reader.
                            if (useSwiperData && _responseCode.equals("101")) {
                                _errorMessage += "\n\nPlease make sure you are using the correct Credit Card reader";
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Object o) {
                            SysLog.print("FragmentJobPayment::makeElementPSPayment::paymentRunnable_run::onPostExecute");
                            _paymentProgress.dismiss();
                            // Title is "Partial Approval" or "Success" on success and "Payment
                            // Failure" otherwise.
                            String title = _success ? (_partialApproved ? "Partial Approval" : "Success") : "Payment Failure";
                            Spanned finalFailureMessage = SpannedString.valueOf(_success ? "Payment successful" : _errorMessage);
                            if (_partialApproved) {
                                Vibrator v = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
                                // Vibrates 150 ms, pauses 150 ms, vibrates 150 ms again, with no
                                // repeat.
                                v.vibrate(new long[]{0, 150, 150, 150}, -1);
                                // A partial approval replaces the message with the approved amount
                                // in bold red, formatted as currency.
                                finalFailureMessage = Html.fromHtml("Only <b><font color=\"red\">" + StringHelper.formatCurrency(Double.valueOf(_approvedAmmount)) + "</font></b> has been approved for this transaction");
                            }
                            SysLog.print("FragmentJobPayment::makeElementPSPayment::paymentRunnable_run::onPostExecute::title|" + title);
                            SysLog.print("FragmentJobPayment::makeElementPSPayment::paymentRunnable_run::onPostExecute::finalFailureMessage|" + finalFailureMessage);
                            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle(title);
                            builder.setMessage(finalFailureMessage);

                            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    if (_success) {
                                        // On success the first argument is false for a partial
                                        // approval; "Delete Payment" passes the transaction id
                                        // instead.
                                        presenter.afterPaymentRecorded(!_partialApproved, null, true, false);
                                    }
                                }
                            });

                            if (_partialApproved) {
                                builder.setNeutralButton("Delete Payment", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        presenter.afterPaymentRecorded(false, _transactionId, true, false);
                                    }
                                });
                            }

                            builder.setCancelable(false);
                            builder.show();
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Object[]{null});
                } catch (Exception e) {
                    SysLog.print("FragmentJobPayment::makeElementPSPayment::paymentRunnable_run::exception|" + e.getMessage());
                    e.printStackTrace();
                }
            }
        };

        // Checks before any prompt: a selected profile for profile payments, an amount above zero,
        // and for manual cards a holder name, number and expiration.
        if (usePaymentProfile && (_selectedPaymentProfileId == null || _selectedPaymentProfileId.isEmpty())) {
            showNoCustomerProfileSelected();
            return;
        }
        if (getAmount() == null || getAmount() <= 0) {
            showNoAmountMessage();
            return;
        }

        if (!useSwiperData && !usePaymentProfile) {
            if (getNameOnCard().isEmpty()) {
                showNoCardHolder();
                return;
            }
            if (getCcNumber().isEmpty()) {
                showNoCcNumberMessage();
                return;
            }
            if (getCardExpiration() == null) {
                showNoCrExpirationMessage();
                return;
            }
        }

        // With receipts enabled the address from the prompt is passed on, or "" when the user says
        // No; Cancel runs nothing.
        if (GC.isPaymentReceiptEnabled()) {
            showPaymentReceiptEmailDialog(new EditTextDialog.OnPositiveButtonClickListener() {
                @Override
                public void onClicked(String email) {
                    paymentRunnable.run(email);
                }
            }, new Runnable() {
                @Override
                public void run() {
                    paymentRunnable.run("");
                }
            });
        } else {
            paymentRunnable.run("");
        }
    }


    /**
     * Payment body that runs once the receipt address is known. It gets an empty string when no
     * address was given or the prompt was skipped.
     * Runs a payment with the receipt email, which is empty when no receipt is wanted.
     * Callback that receives a single string result.
     */
    private abstract static class PaymentRunnable {
        abstract void run(String receiptEmail);
    }

    private void recordOnlineCreditCardPayment() {
        // Online capture sends the raw number, holder, ZIP and card type to the backend instead of
        // a gateway.
        final com.bradetia.IServiceBridge.data.entity.Payment paymentInfo = new com.bradetia.IServiceBridge.data.entity.Payment(false);
        paymentInfo.setJobID(presenter.job.getJobID());
        paymentInfo.setType(pType);
        paymentInfo.setAmount(getAmount());
        paymentInfo.setCardExpiration(getCardExpiration());
        paymentInfo.zip = getZIP();
        paymentInfo.holderName = getNameOnCard();
        paymentInfo.setCardType(getCartType());
        paymentInfo.setCcNumber(getCcNumber());

        // Needs an amount above zero, a card number and an expiration.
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
                    // JobsWSParam builds the request URL from the job, the payment and GC.
                    final String url = new JobsWSParam(GC.getSBAPIURL()).postRecordOnlinePaypemt(
                            presenter.job, paymentInfo, GC);

                    // A derived client with 30-second timeouts and no retry on connection failure.
                    OkHttpClient httpClient = AndroidWebService.HttpClient.newBuilder()
                            .connectTimeout(30, TimeUnit.SECONDS)
                            .readTimeout(30, TimeUnit.SECONDS)
                            .writeTimeout(30, TimeUnit.SECONDS)
                            .retryOnConnectionFailure(false)
                            .build();

                    try (Response response = httpClient.newCall(new Request.Builder().url(url).build()).execute()) {
                        JSONObject object = new JSONObject(response.body().string());
                        // The JSON reply counts as success only when its "Success" field is true;
                        // a missing field counts as failure.
                        boolean raSuccess = object.optBoolean("Success", false);
                        if (!raSuccess) {
                            serviceError = true;
                        }
                    }
                } catch (IOException e) {
                    // IOException is reported as a network error; any other exception, including
                    // bad JSON, as a service error.
                    networkError = true;
                    e.printStackTrace();
                } catch (Exception e) {
                    serviceError = true;
                    e.printStackTrace();
                } finally {
                    // The result is posted to the UI thread only while the fragment still has an
                    // activity; success closes the screen after OK.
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

    private class PaymentException extends Exception {
        /**
         * Carries a message, a warning flag set by the two-argument constructor and a network flag
         * set by markNetwork; getMessage returns the stored message.
         */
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

    private class PaymentRunnable1 {
        /**
         * Holds a transaction id; run only logs it.
         */
        private String _transactionId;

        public PaymentRunnable1(String transactionId) {
            _transactionId = transactionId;
        }

        public void run() throws PaymentException {
            SysLog.print("FragmentJobPayment::makeIntuitPayment -> try " + _transactionId);
        }
    }

    protected void makeIntuitPayment() {
        SysLog.print("FragmentJobPayment::makeIntuitPayment");

        // Amount above zero, a card number and an expiration are required before the payment runs.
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
                        // One random id is used for every attempt of this payment.
                        final String transId = UUID.randomUUID().toString();
                        boolean success = true;
                        int tryCount = 1;
                        String message = "";
                        boolean warning = false;
                        // up to three attempts; only network failures are retried
                        while (true) {
                            // tryCount starts at 1 and each network failure adds one, so attempts
                            // 1, 2 and 3 run and the fourth pass ends in failure; a non-network
                            // error or unexpected exception also ends in failure.
                            if (tryCount < 4) {
                                try {
                                    new com.bradetia.ServiceBridge.client.screens.PaymentRunnable(FragmentJobPayment.this, transId).run();
                                    break;
                                } catch (com.bradetia.ServiceBridge.client.screens.PaymentException ex) {
                                    message = ex.getMessage();
                                    warning = ex.isWarning();
                                    if (warning) {
                                        break;
                                    } else if (ex.isNetwork()) {
                                        ++tryCount;
                                        final int finalTryCount = tryCount;
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                _paymentProgress.setMessage("Processing payment...attempt " + finalTryCount);
                                            }
                                        });
                                        continue;
                                    }
                                } catch (Exception ex) {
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

                        // Only a successful payment is recorded, with _intuitPaymentTransId, which
                        // is then cleared.
                        if (success) {
                            GC.getDBHelper().recordJobPayment(presenter.job, paymentInfo, _intuitPaymentTransId, paymentReceiptEmail, false);
                        }
                        _intuitPaymentTransId = null;

                        final boolean finalSuccess = success;
                        final String finalMessage = message;
                        final String finalTitle = title;
                        // The result dialog is built on the UI thread; OK after success tells the
                        // presenter the payment was recorded.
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

    public String getNameOnCard()
    {
        return etName.getText().toString();
    }

    @Override
    public void resetUI() {
        // Both amount fields restart at "0.00", the other inputs are cleared, and the offline
        // banner is refreshed.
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
        // The offline banner is visible unless GC reports online with no errors.
        llOffline.setVisibility( AppGlobal.getInstance().GC.isOnlineNoErrors() ? View.GONE : View.VISIBLE );
    }

    @Override
    public void onResume() {
        // _destroyed is cleared first so background loaders may update the spinner; refresh is
        // skipped when this screen was the last one paused.
        _destroyed = false;
        super.onResume();
        presenter.onRestoreState();
        if (AppGlobal.getInstance().GC.wasLastScreenOnPause(ScreenJobPayment.class, FragmentJobPayment.class, true))
            return;
        presenter.onRefresh();
    }

    @Override
    public void onPause() {
        hideKeyboard();
        super.onPause();
        // The presenter saves its state on pause and restores it in onResume.
        presenter.onSaveState();
    }

    @Override
    public void onDestroyView() {
        // The reader is released whenever the view goes away, and the loaders stop touching the
        // spinner.
        _cardReader.release();
        _destroyed = true;
        super.onDestroyView();
    }

    protected Dialog createExpDialog()
    {
        // Keyboards are hidden first so they do not cover the dialog.
        if ( getActivity() == null ) return null;

        InputMethodManager inputManager = ( InputMethodManager )getActivity().getSystemService( Context.INPUT_METHOD_SERVICE );
        inputManager.hideSoftInputFromWindow( etAmount.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS );
        inputManager.hideSoftInputFromWindow( etAmount1.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS );
        inputManager.hideSoftInputFromWindow( etCcNumber.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS );

        final Dialog d = new Dialog( getActivity() );

        // Pre-selection comes from the payment form's expiration text, or today's month and year
        // when it does not parse.
        Date dt = CFUtils.pExpDate( tvExp.getText().toString() );
        if ( dt == null ) dt = new Date();
        Calendar c = Calendar.getInstance();
        c.setTime( dt );

        d.setContentView( R.layout.exp_date );
        d.setTitle( "Set Expiration" );
        d.setCancelable(true);

        sp_month = ( Spinner )d.findViewById( R.id.sp_exp_month );
        String[] mn = new String[ 12 ];
        // Months "01" to "12"; positions 0 to 11 match Calendar months.
        for ( int i = 0; i < mn.length; i++ ) mn[ i ] = "" + ( i + 1 < 10 ? ("0") : "" ) + ( i + 1 );
        ArrayAdapter<String> a = new ArrayAdapter<String>( sp_month.getContext(), android.R.layout.simple_spinner_item, mn );
        a.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp_month.setAdapter(a);

        try{sp_month.setSelection( c.get( Calendar.MONTH ) );} catch(Exception e) {}

        sp_year = ( Spinner )d.findViewById( R.id.sp_exp_year);
        // 21 years, from the current year to 20 years after it; an earlier stored year gives a
        // negative position, whose failure is ignored.
        String[] yr = new String[ 21 ];
        Calendar ct = Calendar.getInstance();
        for ( int i = 0; i < yr.length; i++ ) yr[ i ] = "" + ( ct.get( Calendar.YEAR ) + i );
        ArrayAdapter<String> b = new ArrayAdapter<String>( sp_year.getContext(), android.R.layout.simple_spinner_item, yr );
        b.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp_year.setAdapter(b);

        try{sp_year.setSelection( c.get( Calendar.YEAR ) - ct.get( Calendar.YEAR ) );} catch(Exception e) {}

        Button bt = ( Button )d.findViewById( R.id.bt_exp_y_min );
        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The four arrow buttons move the spinners one step without going past either end.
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
                    int m = sp_month.getSelectedItemPosition() + 1;
                    // Writes "MM/yyyy": month position 2 gives "03/" followed by current year plus
                    // the year position.
                    res = res + "" + ( m < 10 ? ( "0" ) : "" ) + m + "/";
                    res = res + "" + ( y.get( Calendar.YEAR) + sp_year.getSelectedItemPosition() );

                } catch ( Exception e )
                {
                    SysLog.print( "EXP DATE: " + e.getMessage() );
                }

                // The result goes to the creation form in creation mode and to the payment form
                // otherwise.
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
        // Does nothing once detached; otherwise hides the keyboard and finishes the activity.
        if ( getActivity() == null ) return;
        hideKeyboard();
        getActivity().finish();
    }

    @Override
    public void showRecordSuccessDialog() {
        // Non-cancellable; OK closes the screen.
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle("Success");
        dialog.setMessage("Payment recorded successfully");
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


    /**
     * Hides the keyboard from each input that may hold focus.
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
        if (dlgLoading != null) dlgLoading.show();
    }

    @Override
    public void hideProgress() {
        if (dlgLoading != null && dlgLoading.isShowing()) dlgLoading.dismiss();
    }

    @Override
    public Double getAmount() {
        try {
            // Reads the web amount field while its layout is visible and the main field otherwise;
            // "" or "abc" gives null.
            if (ll_web_payment_amount.getVisibility() == View.VISIBLE) {
                return Double.parseDouble(etAmount1.getText().toString());
            } else {
                return Double.parseDouble(etAmount.getText().toString());
            }
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public Calendar getCardExpiration() {
        // Returns null when the expiration text does not parse.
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
        // Zero or negative values show "0.00", positive ones CFUtils.DblRound; the chosen field
        // follows the same visibility rule as getAmount, and submit is enabled only if the job
        // line is editable.
        if (ll_web_payment_amount.getVisibility() == View.VISIBLE) {
            String val = (value > 0) ? CFUtils.DblRound(value) : "0.00";
            etAmount1.setText(val);
            etAmount1.selectAll();
        } else {
            String val = (value > 0) ? CFUtils.DblRound(value) : "0.00";
            etAmount.setText(val);
            etAmount.selectAll();
        }
        btSubmit.setEnabled(presenter.isJobLineEditable());

        checkOffline();
    }

    public void showNoCardHolder() {
        SysLog.print("DIALOG: JobPayment: showNoCardHolder");
        // Re-enables both buttons before showing, so the user can submit again after correcting
        // the field.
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

    @Override
    public void showOTKFailure() {
        SysLog.print("DIALOG: JobPayment: showOTKFailure.");
        // Non-cancellable; OK closes the screen.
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
        hideKeyboard();
        // Shows the web form and hides the amount and next button; page loads drive the progress
        // dialog, and a background check task is started for the web payment.
        wv_job_payment.setBackgroundColor(getResources().getColor(R.color.the_bg));
        wv_job_payment.reload();
        bt_web_next.setVisibility(View.GONE);
        ll_web_payment_amount.setVisibility(View.GONE);
        wv_job_payment.setVisibility(View.VISIBLE);
        wv_job_payment.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A navigation during a load marks a redirect; the finish of a redirected page
                // only clears the flag, so the progress dialog stays until the final page
                // finishes.
                if (!loadingFinished) {
                    isRedirecting = true;
                }

                loadingFinished = false;
                view.loadUrl(url);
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
                if (!isRedirecting) {
                    loadingFinished = true;
                }

                if (loadingFinished && !isRedirecting) {
                    hideProgress();
                    SysLog.print("JobPayment: WebView onPageFinished");
                } else {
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
        wv_job_payment.loadUrl(GC.getXWebFormURL());

        AppGlobal.getInstance().startWebPaymentCheckTask();
    }

    @Override
    public void setPaymentType(int type) {
        // Every optional field and the web parts are hidden first, then the switch shows those
        // needed by the chosen type.
        pType = type;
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
                // CCPaymentType.Intuit shows CVV, ZIP and holder name, prefilled with the customer
                // name or else the company name.
                if (GC.getCCPaymentType() == EnumSB.CCPaymentType.Intuit) {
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
                vCExp.setVisibility(View.VISIBLE);
                // Online capture hides CVV and shows ZIP and holder name, prefilled the same way.
                if (GC.getCCPaymentType() == EnumSB.CCPaymentType.CaptureOnline) {
                    vCCV.setVisibility(View.GONE);
                    vZIP.setVisibility(View.VISIBLE);
                    vName.setVisibility(View.VISIBLE);

                    if ((presenter.job.getCustomerName() != null) && (presenter.job.getCustomerName().length() > 0)) {
                        etName.setText(presenter.job.getCustomerName());
                    } else if ((presenter.job.getCompanyName() != null) && (presenter.job.getCompanyName().length() > 0)) {
                        etName.setText(presenter.job.getCompanyName());
                    }
                }

                // Authorize.Net uses first and last name fields, shows the swiper only when
                // supported, and prefills names, type and ZIP from the presenter and job.
                if (GC.getCCPaymentType() == EnumSB.CCPaymentType.AuthorizeNet) {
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

                    // Replaces the first length filter on the ZIP field with a 20-character limit;
                    // if there is no length filter, the filters stay as they are.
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

                    WidgetHelper.selectSpinnerItemById(spCardholderType, _customerType - 1);

                    if ((presenter.job != null) &&
                            (!StringHelper.isEmptyOrWhiteSpace(presenter.job.getPostalCode()))) {
                        etZIP.setText(presenter.job.getPostalCode());
                    }
                }

                // Element Express uses the single holder name field, prefilled from the job with
                // its postal code.
                if (GC.getCCPaymentType() == EnumSB.CCPaymentType.ElementPS) {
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
            // Type 300 shows the web amount and header and hides the scrolling form, so getAmount
            // reads the web amount field.
            case 300:
                tvPType.setText("Credit Card");
                ll_web_payment_amount.setVisibility(View.VISIBLE);
                ll_web_payment_header.setVisibility(View.VISIBLE);
                sv_job_payment.setVisibility(View.GONE);
                break;
        }
        tvPType1.setText(tvPType.getText());
        // The reader runs only if a swiper is supported and the screen is on credit card or
        // creating a profile; otherwise it is released and marked not connected.
        if (GC.isCreditCardSwiperSupported() && (pType == EnumSB.PaymentMethod.CreditCard || _paymentProfileCreationMode))
            _cardReader.init();
        else if (_cardReader != null) {
            SysLog.print("JobPayment: reader release other method");
            _swiperStatusText.setText("Not Connected");
            _cardReader.release();
        }

        if (pType == EnumSB.PaymentMethod.PaymentProfile) {
            if (GC.getCCPaymentType() == EnumSB.CCPaymentType.AuthorizeNet) {
                _paymentCreationFirstNameEdit.setText(_firstName);
                _paymentCreationLastNameEdit.setText(_lastName);
                _paymentProfileCreationCompanyEdit.setText(_companyName);

                WidgetHelper.selectSpinnerItemById(_paymentProfileCardTypeSpinner, _customerType - 1);

                if (presenter.job != null) {
                    if (!StringHelper.isEmptyOrWhiteSpace(presenter.job.getPostalCode())) {
                        _paymentProfileCreationZIPCodeEdit.setText(presenter.job.getPostalCode());
                    }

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
            // The spinner loads for both gateways, not just Authorize.Net.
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

    private void runOnUI(Runnable runnable) {
        // Posts the runnable to the main thread through the app controller, so background tasks
        // can touch views.
        GC.getAppController().postMainRunnable(runnable);
    }

    @Override
    public void setAuthNetCustomerProfileIds(List<String> authNetCustomerProfileIds) {
        // The list object itself is kept, so later additions in this class go into the list passed
        // in.
        _authNetCustomerProfileIds = authNetCustomerProfileIds;
    }

    @Override
    public void showPaymentReceiptEmailDialog(final EditTextDialog.OnPositiveButtonClickListener onYes, final Runnable onNo) {
        EditTextDialog.Builder builder = new EditTextDialog.Builder(getActivity());
        builder.setTheme(R.style.SBMaterialAlertDialogTheme);
        builder.setTitle(R.string.payment_receipt_dialog_title);
        builder.setInputHint(R.string.payment_receipt_dialog_input_hint);
        builder.setMessage(R.string.payment_receipt_dialog_message);
        builder.setInputType(EditTextDialog.INPUT_TYPE_EMAIL);
        builder.setSaveEmptyText(false);
        builder.setCancellable(false);
        builder.setInitialText(presenter.job.getEmail());
        // Every button re-enables submit; Yes then passes the address, No runs onNo, Cancel runs
        // nothing else.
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
     * AccountID, AccountToken and AcceptorID come from the same GC values getMerchant uses for the
     * Authorize.Net login and key.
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
     * Application block with an ID, the version from getElementPSApplicationVersion and a fixed
     * name.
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

	/**
	 * Builds a PaymentAccountQuery for reference "SB-" plus the customer id, the reference profile
	 * creation uses, posted to the services host; returns null if building fails.
	 */
	private Request getElementPSPaymentProfileRequest() {
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder documentBuilder = dbf.newDocumentBuilder();
			Document document = documentBuilder.newDocument();
			
			Element elementCredentials = getElementPSCredentialsElement(document);
			Element elementApplication = getElementPSApplicationElement(document);
			
			Element paymentAccountReferenceElement = document.createElement("PaymentAccountReferenceNumber");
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
		// Hides the type label, shows the spinner disabled and empty, and marks it loading before
		// a new adapter is attached.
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
				// The single row is the "no profile" view when Authorize.Net has no customer ids,
				// or when loading is done with an empty list; the last row while loading is a
				// progress bar.
				if (((GC.getCCPaymentType() == EnumSB.CCPaymentType.AuthorizeNet) && (_authNetCustomerProfileIds.size() == 0 || (!_paymentSpinnerLoading && _paymentProfiles.isEmpty()))) ||
					((GC.getCCPaymentType() == EnumSB.CCPaymentType.ElementPS) && (!_paymentSpinnerLoading && _paymentProfiles.isEmpty()))) {
					return getActivity().getLayoutInflater().inflate(R.layout.list_item_no_payment_profile, parent, false);
				} else if (_paymentSpinnerLoading && position == getCount() - 1) {
					return new ProgressBar(getActivity());
				} else {
					View view = getActivity().getLayoutInflater().inflate(R.layout.list_item_payment_profile, parent, false);
					
					if(GC.getCCPaymentType() == EnumSB.CCPaymentType.AuthorizeNet) {
						// Authorize.Net rows show first, last and company names joined by spaces,
						// with the card number from the first payment.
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
				// Every row reports id 0; selection is handled through getItem.
				return 0;
			}
			
			@Override
			public int getCount() {
				// Three profiles still loading give 4 rows, three loaded give 3, and the "no
				// profile" case gives 1.
				if ((GC.getCCPaymentType() == EnumSB.CCPaymentType.AuthorizeNet) && (_authNetCustomerProfileIds.size() == 0 || (!_paymentSpinnerLoading && _paymentProfiles.isEmpty())) ||
					((GC.getCCPaymentType() == EnumSB.CCPaymentType.ElementPS) && (!_paymentSpinnerLoading && _paymentProfiles.isEmpty()))) {
					return 1;
				} else {
					return _paymentProfiles.size() + (_paymentSpinnerLoading ? 1 : 0);
				}
			}
			
			@Override
			public Object getItem(int position) {
				// The loading row and an empty list give null, which clears the selection in the
				// listener.
				if ((_paymentSpinnerLoading && position == getCount() - 1) || _paymentProfiles.size() == 0) {
					return null;
				} else {
					return _paymentProfiles.get(position);
				}				
			}
			
			@Override
			public boolean isEnabled(int position) {
				// Only the trailing loading row is disabled.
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
				
				PaymentProfileItem i = (PaymentProfileItem) _profileSpinnerAdapter.getItem(position);
				
				if (i == null) {
					_selectedPaymentProfileId = null;
					_selectedCustomerProfileId = null;
					_selectedProfileCardNumber = null;
				}
				else {
					// Authorize.Net needs both the payment and customer profile ids; Element
					// Express needs only its account id.
					if(GC.getCCPaymentType() == EnumSB.CCPaymentType.AuthorizeNet) {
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
		
		// Loads when Authorize.Net customer ids exist or the gateway is Element Express; otherwise
		// the spinner stays disabled with the "no profile" row.
		if (_authNetCustomerProfileIds.size() > 0 || GC.getCCPaymentType() == EnumSB.CCPaymentType.ElementPS) {
			_paymentProfileSpinner.setEnabled(true);
			new AsyncTask<Void, Void, Void>() {
				private final List<PaymentProfileItem> _loadedPaymentProfiles = new ArrayList<PaymentProfileItem>();
				
				@Override
				protected Void doInBackground(Void... params) {
					if(GC.getCCPaymentType() == EnumSB.CCPaymentType.AuthorizeNet) {
						Merchant merchant = getMerchant(false);
						Transaction getPaymentProfilesTransaction = merchant.createCIMTransaction(TransactionType.GET_CUSTOMER_PROFILE);
						
						final List<PaymentProfileItem> _tempPaymentProfiles = new ArrayList<PaymentProfileItem>();
						
						// One transaction object is reused, changing the customer profile id
						// before each request; failed lookups are skipped.
						for (int i = 0; i < _authNetCustomerProfileIds.size(); i++) {
							final String customerProfileId = _authNetCustomerProfileIds.get(i);
							getPaymentProfilesTransaction.setCustomerProfileId(customerProfileId);
								
							net.authorize.cim.Result getCustomerProfileResult = merchant.postTransaction(getPaymentProfilesTransaction);
							
							if (getCustomerProfileResult.isOk()) {
								for (PaymentProfile paymentProfile : getCustomerProfileResult.getCustomerPaymentProfileList()) {
									PaymentProfileItem item = new PaymentProfileItem();
									item.paymentProfile = paymentProfile;
									item.customerProfileId = customerProfileId;
									String _cardNumberTemp = paymentProfile.getPaymentList().get(0).getCreditCard().getCreditCardNumber();
									// Masks the stored number to its last four digits: a number
									// ending in "1111" becomes "xxxx1111".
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
									// Results are applied on the UI thread only while the view
									// exists; the matching profile is selected if both ids match,
									// otherwise the first one.
									if (_destroyed == false) {
										_paymentSpinnerLoading = false;
										_paymentProfiles = _tempPaymentProfiles;
										
										_profileSpinnerAdapter.notifyDataSetChanged();
										
										if (_paymentProfiles.size() > 0) {
											int selectedItem = 0;
											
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
						// A failed Element request leaves the text "", so parsing finds no items.
						Request r = getElementPSPaymentProfileRequest();
						
						String responseText = "";
						
						try (Response response = AndroidWebService.HttpClient.newCall(r).execute()){
							responseText = response.body().string();
						} catch (Exception e) {
							
						}
						
						try {
							XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
							XmlPullParser parser = pullParserFactory.newPullParser();
							
							parser.setInput(new StringReader(responseText));
							
							int eventType = parser.getEventType();						
							
							// Walks QueryData, then each Item, then the fields of that item until
							// the matching end tags.
							while (eventType != XmlPullParser.END_DOCUMENT) {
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
											
											item.title = billingName + " " +cardNumber;
											item.subTitle = cardBrand + " " + cardExpirationMonth+"/"+cardExpirationYear;
											item.cardNumber = cardNumber;
											
											_loadedPaymentProfiles.add(item);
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
					// Element results are applied here on the UI thread; the id to select is
					// lower-cased before comparing, and the first profile is the default.
					if(GC.getCCPaymentType() == EnumSB.CCPaymentType.ElementPS) {
						_paymentProfiles = _loadedPaymentProfiles;
						int selectedItem = 0;

						if (paymentProfileIdToSelect != null) {
							for (int i = 0; i < _paymentProfiles.size(); i++) {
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
						
						_paymentSpinnerLoading = false;
						_profileSpinnerAdapter.notifyDataSetChanged();
						
					}
				}
			}.execute();
		}
		else {
			// Authorize.Net without customer ids: the spinner stays disabled and the adapter shows
			// one "no profile" row.
			_paymentProfileSpinner.setEnabled(false);
			_profileSpinnerAdapter.notifyDataSetChanged();
		}
	}
		
	private void quitCreationMode() {
		// Turns off Swipe & Create, restores the payment fields and buttons, hides the creation
		// form and swiper status, and clears creation mode.
		_paymentProfileSwipeCreateButton.setEnabled(false);
		
		_paymentProfileCreationLayout.setVisibility(View.GONE);
		ll_job_payment_fields.setVisibility(LinearLayout.VISIBLE);
		_paymentButtonsLayout.setVisibility(View.VISIBLE);
		_paymentProfileCreationButtonsLayout.setVisibility(View.GONE);
		_swiperStatusLayout.setVisibility(View.GONE);
		
		_paymentProfileCreationMode = false;
	}
	
	private Merchant getMerchant(boolean disableDuplicateTransactionWindow) {
		// Starts in the sandbox and switches to production unless GC is in test mode; the
		// duplicate window is 1800 seconds, or 0 when requested.
		TransactionKeyAuthentication transactionAuthentication = TransactionKeyAuthentication
				.createMerchantAuthentication(GC.getCCXWebID(), GC.getCCAuthKey());
		Merchant merchant = Merchant.createMerchant(Environment.SANDBOX, transactionAuthentication);
		
		merchant.setDeviceType(DeviceType.WIRELESS_POS);
		merchant.setDuplicateTxnWindowSeconds(30 * 60);
		if (disableDuplicateTransactionWindow) {
			merchant.setDuplicateTxnWindowSeconds(0);
		}
		if (GC.isCCTestMode() == false) {
			merchant.setEnvironment(Environment.PRODUCTION);
		}
		
		return merchant;
	}	
	
	public static String getElementPSURL(int type) {
		// Test mode uses the certification hosts; type 0 picks the transaction host and anything
		// else the services host.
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
		// Request code 3 is the audio permission; a grant restarts the reader and hides the
		// permission layout.
		if (requestCode == 3) {
			if (permissions.length > 0) {
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					if (_cardReader != null) {
						_cardReader.release();
						_cardReader.init();
					}
					
					_permissionLayout.setVisibility(View.GONE);
				} else {
					_permissionLayout.setVisibility(View.VISIBLE);

					// With a rationale the grant button is offered; without one only app settings
					// can enable it.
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
		// Fixed version sent in every Application element.
		return "1.0.8";
	}

	@Override
	public String getNote() {
		return null;
	}


    @Retention(RetentionPolicy.SOURCE)
    public @interface ElementPSURLType {}

    /**
     * Handle audio jack unimag card reader events
     */
    /// <summary>
    /// uniMag reader listener.
    /// </summary>
    private class CardSwiperReaderListener implements uniMagReaderMsg
    {
        public void onReceiveMsgCardData(final byte flagdet, final byte[] cardData) {
            SysLog.print("onReceiveMsgCardData");
            runOnUI(new Runnable() {
                public void run() {
                    _cardDataRead = true;

                    // The whole payload is hex-encoded; Authorize.Net receives this string as its
                    // encrypted swiper data.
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

                    String cardDataStringFormat = new String(cardData);
                    // Authorize.Net payment type
                    if (GC.getCCPaymentType() == EnumSB.CCPaymentType.AuthorizeNet)
                    {
                        // For Authorize.Net the bytes are read as text: the four characters before
                        // the first "^" give the masked number, and the name between the two
                        // carets is "LAST/FIRST/MIDDLE", giving "FIRST LAST MIDDLE".
                        int open = cardDataStringFormat.indexOf("^");
                        if (open != -1)
                        {
                            cardNumber = "xxxx" + cardDataStringFormat.substring(open - 4, open);
                            int close = cardDataStringFormat.indexOf("^", open + 1);
                            if (close != -1)
                            {
                                String[] names = cardDataStringFormat.substring(open + 1, close).split("/",  3);
                                if (names.length == 1) // last
                                    cardHolder = names[0].trim();
                                if (names.length > 1) // first + last
                                    cardHolder = names[1].trim() + " " + names[0].trim();
                                if (names.length == 3) // first + middle + last
                                    cardHolder = cardHolder + " " + names[2].trim();
                                // The four characters after the second caret are yy then mm,
                                // giving year 20yy and Calendar month mm - 1, day 1; a parse
                                // failure leaves no date.
                                if (cardDataStringFormat.length() > close + 5) {
                                    try {
                                        int year = Integer.valueOf("20" + cardDataStringFormat.substring(close + 1, close + 3));
                                        int month = Integer.valueOf(cardDataStringFormat.substring(close + 3, close + 5));
                                        date = Calendar.getInstance();
                                        date.set(Calendar.YEAR, year);
                                        date.set(Calendar.MONTH, month - 1);
                                        date.set(Calendar.DAY_OF_MONTH, 1);
                                    } catch (Exception e) {

                                    }
                                }
                                // The data counts as read once both carets were found, even
                                // without a date.
                                isDataRecognizedCorrect = true;
                            }
                        }
                    }
                    else {
                        try {
                        // Element Express skips the first byte, reads a 9-byte little-endian
                        // header with three track lengths and two flag bytes, then reads each
                        // section its flag marks, in order.
                        ByteBuffer bb = ByteBuffer.wrap(cardData, 1, cardData.length - 1);
                        byte[] headerData = new byte[9];
                        bb.get(headerData);
                        ByteBuffer header = ByteBuffer.wrap(headerData);
                        header.order(ByteOrder.LITTLE_ENDIAN);
                        header.getShort(); // track length
                        header.get(); // format id
                        header.get(); // IIN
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

                        // Clear track 1 gives the holder name, masked number and expiry the same
                        // way as the Authorize.Net text.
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
                            date =  dq.withDayOfMonth(1).withYear(Integer.valueOf("20" + year)).withMonthOfYear(Integer.valueOf(month)).toDateTimeAtStartOfDay().toCalendar(null);
                        }
                        // Clear track 2 fills the number and expiry only if track 1 did not, using
                        // the four characters before "=" and yymm after it.
                        if (b_trk2) {
                            byte[] bStrTrack2 = new byte[trk2L];
                            bb.get(bStrTrack2);
                            String strTrack = new String(bStrTrack2);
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
                            // Encrypted lengths are rounded up to a multiple of 8: a 37-byte track
                            // reads 40 bytes, a 40-byte track reads 40.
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
                        // Sections not used here are skipped by their fixed sizes of 8, 20, 20, 20
                        // and 10 bytes.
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
                            // The 10-byte key serial number becomes 20 hex characters.
                            byte[] bKSN = new byte[10];
                            bb.get(bKSN);

                            StringBuilder sb3 = new StringBuilder();
                            for (byte aBKSN : bKSN)
                                sb3.append(String.format("%02x", aBKSN & 0xff));
                            ksn = sb3.toString();
                        }

                            // Recognized only with a key serial number and at least one encrypted
                            // track; any parsing exception leaves it unrecognized.
                            isDataRecognizedCorrect = StringHelper.isNotEmpty(ksn) && (StringHelper.isNotEmpty(track2) || StringHelper.isNotEmpty(track1));
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }

                    if (isDataRecognizedCorrect)
                    {
                        // Authorize.Net gets the hex payload and, in creation mode, creates a
                        // profile; Element Express gets the tracks and key serial number, for
                        // payment or profile creation.
                        if (GC.getCCPaymentType() == EnumSB.CCPaymentType.AuthorizeNet)
                            makeAuthorizeNetPayment(sb.toString(), cardHolder, date, false, _paymentProfileCreationMode, cardNumber);
                        else {
                            _cardSwipeDialog.dismiss();
                            if (!_paymentProfileCreationMode)
                                makeElementPSPayment(false, true, cardHolder, date, track1, track2, ksn, cardNumber);
                            else
                                createElementPSPaymentProfile(true, cardHolder, date, track1, track2, ksn);

                        }

                    }
                    else
                    {
                        // Unreadable data starts another swipe; _swipeRetry changes the next
                        // prompt to the retry message.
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
                    // Reader callbacks post their view updates through runOnUI before touching the
                    // dialogs.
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
                    // Connected clears the connecting state and enables both swipe buttons.
                    _connectInProgress = false;
                    _swiperStatusText.setText("Connected");
                    _swipeAndCollectButton.setEnabled(true);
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
                    // Without card data the swipe is also cancelled; the permission layout is
                    // hidden on any disconnect.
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
                    // Cancel is disabled while data is processed and enabled again when the reader
                    // next asks for a swipe.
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
                    // The volume hint appears only when the timeout comes during a connection; the
                    // swipe dialog closes in every case.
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
                        v.vibrate(new long[]{0, 150, 150, 150}, -1);
                        _cardSwipeDialog.setMessage("Card swipe failed.\nRetry card swipe");
                    }
                    _cardSwipeDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setEnabled(true);
                }
            });
        }

		@Override
		public boolean getUserGrant(int id, String message) {	
			SysLog.print("getUserGrant");
			Log.v("", "getUserGrant " + id + " " + message);
		    // Id 0 is always granted; id 1 shows that the phone model is not supported, and every
		    // other id is refused.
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
			runOnUI(new Runnable() {
				
				@Override
				public void run() {
					Log.v("", "onReceiveMsgAutoConfigCompleted " + String.valueOf(para));
					// Completion of auto-configuration only closes the configuration dialog.
					_autoConfigDialog.dismiss();
					
				}
			});			
		}		
    }

}
