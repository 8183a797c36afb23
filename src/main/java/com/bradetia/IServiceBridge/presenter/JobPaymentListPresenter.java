/*
 * Loads, merges and shows the payment (tender) list and balance due for the selected job, and
 * deletes tenders from it. onRefresh chains work across the app controller's queues: a DB runnable
 * loads the job, a WS runnable fetches tenders, a second DB runnable merges them with local rows
 * and computes BalanceDue, and a main-thread runnable updates the view. All of these share the
 * fields job, jobID and tenderListWS. onRestoreState must first pass its session check, because it
 * sets jobID and clears reloginOn, and onRefresh does nothing while reloginOn is set. Deleting a
 * partial tender first sends a reversal, or on rejection a void, to the payment processor over
 * HTTP, then removes it locally and recomputes the balance.
 */
package com.bradetia.IServiceBridge.presenter;

import android.annotation.SuppressLint;
import android.os.AsyncTask;

import com.bradetia.IServiceBridge.GlobalController;
import com.bradetia.IServiceBridge.data.entity.Job;
import com.bradetia.IServiceBridge.data.entity.Tender;
import com.bradetia.IServiceBridge.data.object.EnumSB;
import com.bradetia.IServiceBridge.data.object.TenderWSParam;
import com.bradetia.IServiceBridge.iview.IJobPaymentListView;
import com.bradetia.ServiceBridge.client.screens.FragmentJobPayment;
import com.bradetia.ServiceBridge.client.service.AndroidWebService;
import com.bradetia.SysLog;
import com.bradetia.sb.helpers.StringHelper;
import com.bradetia.sb.ui.fragment.StateFragment;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.BufferedSink;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class JobPaymentListPresenter implements IJobPaymentListView.IJobPaymentListPresenter {

	private IJobPaymentListView view;
	/**
	 * Shared controller reached for the DB helper, web service, preferences, backend flags and
	 * screen navigation.
	 */
	GlobalController GC;
	/**
	 * Null until the first refresh loads it, which amountSetRun treats as a zero balance; later
	 * read by the merge step and by the delete path.
	 */
	Job job;
	/**
	 * Stays -1 until onRestoreState copies the selected job id from the controller.
	 */
	long jobID = -1;
	
	/**
	 * List handed to the view; replaced by the WS or DB result during a refresh, then changed in
	 * place by the merge, sorting and deletions, from the DB, WS and main runnables in turn.
	 */
	Vector tenderListWS = new Vector(0);
	

	/**
	 * Run only from main-thread runnables; it also ends the progress indicator started by
	 * onRefresh.
	 */
	Runnable tenderListSetRun = new Runnable() {
		@Override
		public void run() {
			view.setPaymentList(tenderListWS);
			view.hideProgress();
		}
	};
	
	Runnable amountSetRun = new Runnable() {
		@Override
		public void run() {
			// Shows the BalanceDue computed on the DB runnable, or 0 if no job has been loaded
			// yet.
			view.setTotalAmountAndInfieldPayment(job == null ? 0 : job.BalanceDue);
		}
	};
	
    /**
     * Set when onRestoreState starts a relogin for an expired session, so no load runs without a
     * session.
     */
    boolean reloginOn = false;

    /**
     * Calling onRestoreState here means the session check, registration and jobID lookup happen
     * before any refresh.
     */
    public JobPaymentListPresenter(IJobPaymentListView View, GlobalController g) {
        view = View;
        GC = g;
        onRestoreState();
    }

    @Override
    public void onRefresh() {
    	if(reloginOn) return;
    	// Clears the view on the caller's thread; the DB runnable posts the same reset back to the
    	// main thread.
    	view.showProgress();
    	view.setPaymentList( null );
		view.setTotalAmountAndInfieldPayment(0.0);
    	GC.getAppController().postDBRunnable(new Runnable(){
			@Override
			public void run() {
				GC.getAppController().postMainRunnable(new Runnable(){
					@Override
					public void run() {
				    	view.showProgress();
				    	view.setPaymentList( null );
						view.setTotalAmountAndInfieldPayment(0.0);
					}
				});

				

				// Placeholder kept if findJob throws; if findJob returns null, the WS runnable
				// below does nothing further.
				job = new Job(  false );
				try {
					job = GC.findJob( jobID );
				} catch (Exception e1) {
					SysLog.print("Retrieve tender, get job: " + e1.getMessage());
				}
				tenderListWS.clear();
				GC.getAppController().postWSRunnable(new Runnable(){
					@Override
					public void run() {
						if(job!=null){
							boolean networkPaymentSuccess = false;
							// Without payment history the request is narrowed to this job; with
							// it, it covers all of the customer's tenders.
							TenderWSParam  tParam = new TenderWSParam(GC.getSBAPIURL());
							tParam.setCustomerID( job.getCustomerID() );
							if( !GC.AllowPaymentHistory() ){
								tParam.setJobId(job.getJobID());
							}
							// The web service is queried only for payment history or the SB360
							// backend; otherwise the flag stays false and the DB rows become the
							// list.
							if( GC.AllowPaymentHistory() || GC.IsBackendSB360() ){
								try{
		            				// On an exception tenderListWS stays the cleared list and the
		            				// flag stays false.
		            				tenderListWS = GC.getWSP().getEntities(tParam.getRequestParams(GC), GC, Tender.class);
		            				networkPaymentSuccess = true;
								} catch ( Exception e1 ) {
									SysLog.print("Retrieve tender from WS: " + e1.getMessage());
		            			} 
							}
							// Copied into a final local so the nested DB runnable can read it.
							final boolean finalNetworkPaymentSuccess = networkPaymentSuccess;
							GC.getAppController().postDBRunnable(new Runnable(){
								@Override
								public void run() {
									Vector tenderListDB = null;
									try {
					   					// The offline query takes the flag, so the DB rows fetched
					   					// differ with network success; when the network load
					   					// failed they replace the displayed list.
					   					tenderListDB = GC.getDBHelper().dbService().getEnitiesDB(Tender.getJobTendersOffline( job.getJobID(), finalNetworkPaymentSuccess ), Tender.class, null);
					   					if( !finalNetworkPaymentSuccess ){
					   						tenderListWS = tenderListDB;
					   					}
									} catch (Exception e) {
				   						SysLog.print("Retrieve tender from DB: " + e.getMessage());
				   					}
									
									if(GC.IsBackendSB360()){
										if( finalNetworkPaymentSuccess ){
											// Sums tenders tied to this job or its estimate and
											// skips job id 0; e.g. job 10, estimate 12, tenders
											// (10, 50), (12, 30), (0, 20), (99, 5) give 80.
											double allPayments = 0;
											for (Iterator iterator = tenderListWS.iterator(); iterator
													.hasNext();) {
												Tender tender = (Tender) iterator.next();
												if( tender.getJobID() != 0 ){
													if(tender.getJobID() == job.getJobID() || tender.getJobID() ==job.getEstimateId() ){
														allPayments += tender.getAmount();
													}
												}
											}
											// The total is written to the DB and the job once
											// after the loop, so an empty list stores zero.
											try {
												GC.getDBHelper().dbService().executePlainSQL( Job.getUpdateToPaymentsTotalSQL(job.getJobID(), allPayments));
											} catch (Exception e) {
												e.printStackTrace();
											}
											job.setPaymentsTotal(allPayments);
										}
										// Balance due is grand total minus stored total plus
										// unsynced local amount; e.g. 200 - (80 + 20) = 100, and a
										// null grand total counts as 0. If the network load
										// failed, the stored total from earlier is used unchanged.
										double allPayments = job.getPaymentsTotal();
										allPayments += GC.getDBHelper().dbService().getScalarDoubleValue( Tender.getJobNotSyncedAmount( job.getJobID() ));
										job.BalanceDue = (job.getGrandTotal() != null ? job.getGrandTotal() : 0) - allPayments;
									}
									
									if( finalNetworkPaymentSuccess && tenderListDB != null && !tenderListDB.isEmpty()){
			           					//Compare WS and DB Tenders
			           					for (Iterator iterator = tenderListDB.iterator(); iterator.hasNext();) {
											Tender tenderDB = (Tender) iterator.next();
											
											// Deleted local rows drop out of the list; remove
											// finds the WS entry through Tender.equals.
											if( tenderDB.isDeleted() ){
												tenderListWS.remove(tenderDB);
											}
											else {
		           								boolean foundInDB = false;
		           								for (Iterator iterator2 = tenderListWS.iterator(); iterator2.hasNext();) {
		           									Tender tenderWS = (Tender) iterator2.next();
													// A matching WS entry is kept but takes the local
													// job id, RID, partial flag and transaction id,
													// which deleteTender later reads through isPartial
													// and getTransactionId.
													if( tenderWS.equals(tenderDB) ){
													
														// WS has local Tenders
		           										tenderWS.isOwnRecord = true;
		           										tenderWS.setJobID( tenderDB.getJobID() );
		           										tenderWS.setRID( tenderDB.getRID() );
		           										tenderWS.setPartial(tenderDB.isPartial());
		           										tenderWS.setTransactionId(tenderDB.getTransactionId());
		           										foundInDB = true;
		           									}
		           								}
		           								//If DB Tender not found in WS, add to vector
		           								if( !foundInDB ){
		           									tenderListWS.add(tenderDB);
		           								}
											}
										}
		           					}
									// The CEO balance uses the merged list with the same job or
									// estimate filter and no stored or unsynced totals; e.g.
									// tenders of 50 and 30 on a 200 job leave 120.
									if(GC.IsBackendServiceCEO()){
										double allPayments = 0;
										for (Iterator iterator = tenderListWS.iterator(); iterator
												.hasNext();) {
											Tender tender = (Tender) iterator.next();
											if( tender.getJobID() != 0 ){
												if(job.getJobID() == tender.getJobID() || job.getEstimateId() ==tender.getJobID() ){
													allPayments += tender.getAmount();
												}
											}
										}
										job.BalanceDue = (job.getGrandTotal() != null ? job.getGrandTotal() : 0) - allPayments;
									}
									// Sorted in place once merging is done, with the ordering
									// chosen by backend.
									GC.getAppController().SortTenders(tenderListWS, GC.IsBackendSB360() ? StateFragment.Backend.SB360 : StateFragment.Backend.CEO);
									GC.getAppController().postMainRunnable(new Runnable(){
										@Override
										public void run() {
											// SB360 also refreshes the job view, since its
											// payments total and balance may have changed.
											if(GC.IsBackendSB360()){
												GC.refreshJobView();
											}
											amountSetRun.run();
											tenderListSetRun.run();
										}
										
									});
								}
							});
						}
					}
				});
			}
    	});
    }
    
    /**
     * Linear scan by tender id that returns the first match or null, so an id missing from the
     * current list makes the confirmed delete do nothing.
     */
    private Tender searchTenderWS( long TenderID ){
		for(int i = 0; i < tenderListWS.size(); i++){
			Tender lTender = (Tender)tenderListWS.elementAt(i);
			if( lTender.getTenderID() == TenderID ){
				return lTender;
			}
		}
		return null;
    }

    @Override
    public void onRestoreState() {
    	reloginOn = false;
    	// With an invalid session a relogin starts and the method returns, leaving jobID and
    	// registration as they were.
    	if (!GC.checkSession()) {
    		GC.relogin(-1, false);
    		reloginOn = true;
    		return;
    	}
        // Registers with the controller; onSaveState clears the registration.
        GC.setJobPaymentListPresenter(this);
        jobID = GC.getSelectedJobId();

        // A pending close request is consumed once, but while TM() holds the flag is left set and
        // the list stays open.
        if (GC.closePaymentList&&!GC.TM()) { 
            GC.closePaymentList = false;
            view.closeSelf();
        }
        // A transaction id left in the controller is voided, then cleared so the same request is
        // not processed again.
        if(GC.transactionIdToVoid != null){
        	this.deleteByTransactionId(GC.transactionIdToVoid);
        	GC.transactionIdToVoid = null;
        }
    }

    @Override
    public void onSaveState() {
		// Records this screen as the last state and undoes the registration made in
		// onRestoreState.
		GC.saveLastState(GlobalController.STATE_JOB_PAYMENT_LIST);
        GC.setJobPaymentListPresenter(null);
    }

    @Override
    public boolean isJobLineEditable() {
        // Editability is decided by JobPresenter from the loaded job and how the job screen was
        // entered.
        return JobPresenter.isJobEditable(job, JobPresenter.FromNewJobCame(GC), GC);
    }

    @Override
    public void onCollectCheck() {
        // Each collect handler clears closePayment and stores the chosen method under
        // VS_JOB_PAYMENT_TYPE before switching to the payment state.
        GC.closePayment = false;
        GC.putPrfInteger("VS_JOB_PAYMENT_TYPE", EnumSB.PaymentMethod.Check);
        GC.showState(GlobalController.STATE_JOB_PAYMENT);
    }

    @Override
    public void onCollectCash() {
        GC.closePayment = false;
        GC.putPrfInteger("VS_JOB_PAYMENT_TYPE", EnumSB.PaymentMethod.Cash);
        GC.showState(GlobalController.STATE_JOB_PAYMENT);
    }
    
    @Override
    public void onCollectCreditCard() {
        GC.closePayment = false;
        // The card method stored depends on the controller's credit-card payment type, alias or
        // plain.
        if ( GC.getCCPaymentType() == EnumSB.CCPaymentType.Alias ) {
            GC.putPrfInteger("VS_JOB_PAYMENT_TYPE", EnumSB.PaymentMethod.CreditCardAlias);
        } else {
            GC.putPrfInteger("VS_JOB_PAYMENT_TYPE", EnumSB.PaymentMethod.CreditCard);
        }
        GC.showState(GlobalController.STATE_JOB_PAYMENT);
    }
    
    @Override
    public void onCollectCoupon() {
        GC.closePayment = false;
        GC.putPrfInteger("VS_JOB_PAYMENT_TYPE", EnumSB.PaymentMethod.Coupon);
        GC.showState(GlobalController.STATE_JOB_PAYMENT);
    }
    
    /**
     * Same pattern as the collect handlers, storing the payment-profile method.
     */
    public void onPaymentProfile() {
    	GC.closePayment = false;
        GC.putPrfInteger("VS_JOB_PAYMENT_TYPE", EnumSB.PaymentMethod.PaymentProfile);
        GC.showState(GlobalController.STATE_JOB_PAYMENT);
    }

	@Override
	public void onWantsDeleteTender(long tenderID) {
		// Only asks the view to confirm; deletion starts in onConfirmedTenderDelete.
		view.confirmTenderDelete( tenderID );
	}

	@Override
	public void onConfirmedTenderDelete(final long tenderID) {
		// The lookup and delete run on the DB queue, so the list is searched off the main thread.
		GC.getAppController().postDBRunnable(new Runnable(){
			@Override
			public void run() {
				Tender lTender = searchTenderWS(tenderID);
				if (lTender != null) {
					deleteTender(lTender);
				}
			}
		});
	}

	/**
	 * Loads the tender by transaction id on the DB queue; if the query or deleteTender throws, the
	 * progress is hidden and a failure message shown on the main thread.
	 */
	private void deleteByTransactionId(final String transactionIdToVoid){
		view.showDeleteingProgress();
		GC.getAppController().postDBRunnable(new Runnable(){
			@Override
			public void run() {
				try{
					Tender entityDB = GC.getDBHelper().dbService().getEntityDB( Tender.getByTransactionIdSQL(transactionIdToVoid), Tender.class);
					deleteTender(entityDB);
				} catch (Exception e){
					GC.getAppController().postMainRunnable(new Runnable(){
						@Override
						public void run() {
							view.hideDeleteingProgress();
		                	view.showMessage("Failure", "Payment was not deleted");
						}
					});
				}
			}
		});
	}

	
	@SuppressLint("StaticFieldLeak")
	private void deleteTender( final Tender tender ){
		// Partial tenders are cancelled with the processor before local removal; all others are
		// removed locally at once.
		if(tender.isPartial()) {
			GC.getAppController().postMainRunnable(new Runnable(){
				@Override
				public void run() {
					view.showDeleteingProgress();
				}
			});
			// The HTTP calls block, so they run on the AsyncTask thread pool. StaticFieldLeak is
			// suppressed because the anonymous task holds this presenter.
			new AsyncTask<Object, Object, Object>() {
				
				private boolean _reversalSuccess = false;
				// Shown if the reversal fails and no void response replaces it with the
				// processor's message.
				private String  _errorMessage = "Payment deletion failed";
				@Override
				protected Object doInBackground( Object... objects) {
					try {
						// Try a full reversal first; fall back to a void if the reversal is rejected
						String reversalRequestBody = getCreditCardReversalBody(tender.getTransactionId(), tender.getAmount());
						Request.Builder reversalRequetBuilder = new Request.Builder();
						// Both requests go to the same URL (index 0) as text/xml written in UTF-8.
						reversalRequetBuilder.url(FragmentJobPayment.getElementPSURL(0));
						reversalRequetBuilder.post(new RequestBody() {
							@Override
							public MediaType contentType() {
								return MediaType.parse("text/xml");
							}

							@Override
							public void writeTo(BufferedSink sink) throws IOException {
								sink.writeUtf8(reversalRequestBody);
							}
						});
						
						String reversalResponseBody = "";
						// try-with-resources closes the response once its body has been read as a
						// string.
						try(Response response = AndroidWebService.HttpClient.newCall(reversalRequetBuilder.build()).execute()) {
							reversalResponseBody = response.body().string();
						}
						// Success means the text between the ExpressResponseCode tags equals "0",
						// as in <ExpressResponseCode>0</ExpressResponseCode>; a missing tag makes
						// substring throw, the catch prints it and the flag stays false.
						int reversalStartPos = reversalResponseBody.indexOf("<ExpressResponseCode>");
						int reversalEndPos = reversalResponseBody.indexOf("</ExpressResponseCode>");
						_reversalSuccess = reversalResponseBody.substring(reversalStartPos + "<ExpressResponseCode>".length(), reversalEndPos).equals("0");
						if( !_reversalSuccess ) {
							String voidRequestBody = getCreditCardVoidBody(tender.getTransactionId());
							Request.Builder voidRequestBuilder = new Request.Builder();
							voidRequestBuilder.url(FragmentJobPayment.getElementPSURL(0));
							voidRequestBuilder.post(new RequestBody() {
								@Override
								public MediaType contentType() {
									return MediaType.parse("text/xml");
								}

								@Override
								public void writeTo(BufferedSink sink) throws IOException {
									sink.writeUtf8(voidRequestBody);
								}
							});
							
							String voidResponseBody = "";
							try(Response response = AndroidWebService.HttpClient.newCall(voidRequestBuilder.build()).execute()) {
								voidResponseBody = response.body().string();
							}
							int voidStartPos = voidResponseBody.indexOf("<ExpressResponseCode>");
							int voidEndPos = voidResponseBody.indexOf("</ExpressResponseCode>");
							_reversalSuccess = voidResponseBody.substring(voidStartPos + "<ExpressResponseCode>".length(), voidEndPos).equals("0");
							// Only the void response supplies the message shown to the user on
							// failure.
							int messagePosStart = voidResponseBody.indexOf("<ExpressResponseMessage>");
							int messagePosEnd = voidResponseBody.indexOf("</ExpressResponseMessage>");
							_errorMessage = voidResponseBody.substring(messagePosStart + "<ExpressResponseMessage>".length(), messagePosEnd);
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						// This runs whether or not an exception was thrown. Local removal happens
						// only after the processor confirms, and it is posted to the DB
						// thread.
						if (_reversalSuccess) {
							GC.getAppController().postDBRunnable(new Runnable(){
								@Override
								public void run() {
									onTenderDeleteSuccess(tender);
								}
							});
						}
						// Runs after success, rejection or exception alike, so the deleting
						// progress is always hidden.
						GC.getAppController().postMainRunnable(new Runnable(){
							@Override
							public void run() {
								view.hideDeleteingProgress();
								if( !_reversalSuccess ) {
									view.showMessage("Failure", _errorMessage);
								} else {
									view.showMessage("Success", "Payment deleted");
								}
							}
						});
					}
					return null;
				}
			}.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR, new Object[]{null});
		} else {
			// Runs on the caller's thread, which is the DB queue for both callers in this class.
			onTenderDeleteSuccess(tender);	
		}
	}
	
	/**
	 * Called on the DB thread, so the view is touched only through postMainRunnable.
	 * The balance uses the same formula as in onRefresh.
	 */
	private void onTenderDeleteSuccess(Tender tender) {
		// removeElement matches by equals; the DB helper then removes the stored tender for this
		// job.
		tenderListWS.removeElement(tender);
		GC.getDBHelper().removeTender(tender, job);
		
		double allPayments = 0;
		// CEO recomputes from the remaining list as in onRefresh; other backends use stored total
		// plus the unsynced local amount.
		if(GC.IsBackendServiceCEO()){
			for (Iterator iterator = tenderListWS.iterator(); iterator.hasNext();) {
				Tender t = (Tender) iterator.next();
				if( t.getJobID() != 0 && (job.getJobID() == t.getJobID() || job.getEstimateId() == t.getJobID()) ){
					allPayments += t.getAmount();
				}
			}
		} else {
			allPayments = job.getPaymentsTotal();
			allPayments += GC.getDBHelper().dbService().getScalarDoubleValue( Tender.getJobNotSyncedAmount( job.getJobID() ));
		}
		job.BalanceDue = (job.getGrandTotal() != null ? job.getGrandTotal() : 0) - allPayments;
		GC.getAppController().postMainRunnable(new Runnable(){
			@Override
			public void run() {
				// Also ends any progress shown, since tenderListSetRun hides it.
				tenderListSetRun.run();
				amountSetRun.run();
				if(GC.IsBackendSB360()){
					GC.refreshJobView();
				}
			}
		});
	}
	
	/**
	 * Builds the reversal request XML in the processor's namespace: credentials and application
	 * elements from FragmentJobPayment, a Transaction block with the amount passed as taxesTotal,
	 * and the shared Terminal block. A default Transformer then serializes the DOM to a string.
	 */
	private String getCreditCardReversalBody(String TransactionId, double taxesTotal) throws Exception {
		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
		Document doc = docBuilder.newDocument();
		final String northAmerica = "https://transaction.elementexpress.com";
		final Element rootElement = doc.createElementNS( northAmerica, "CreditCardReversal");

		Element payTypeElement = FragmentJobPayment.getElementPSCredentialsElement(doc);	
		rootElement.appendChild(payTypeElement);
		
		Element ps_application = FragmentJobPayment.getElementPSApplicationElement(doc);		
		rootElement.appendChild(ps_application);

		Element transaction = doc.createElement("Transaction");
		rootElement.appendChild(transaction);

		Element reversalType = doc.createElement("ReversalType");
		reversalType.setTextContent("1");
		transaction.appendChild(reversalType);
		
		Element transactionAmount = doc.createElement("TransactionAmount");
		transactionAmount.setTextContent(StringHelper.formatReal(taxesTotal));
		transaction.appendChild(transactionAmount);
		
		// One timestamp in milliseconds serves as both reference and ticket number.
		String refAndTicketNumber = String.valueOf(System.currentTimeMillis()); 
		
		Element referenceNumber = doc.createElement("ReferenceNumber");
		referenceNumber.setTextContent(refAndTicketNumber);
		transaction.appendChild(referenceNumber);
		
		Element ticketNumber = doc.createElement("TicketNumber");
		ticketNumber.setTextContent(refAndTicketNumber);
		transaction.appendChild(ticketNumber);
		
		Element transactionID = doc.createElement("TransactionID");
		transactionID.setTextContent(TransactionId);
		transaction.appendChild(transactionID);
		
		Element marketCode = doc.createElement("MarketCode");
		marketCode.setTextContent("7");
		transaction.appendChild(marketCode);

		final Element terminal = getTerminalElement(doc);
		rootElement.appendChild(terminal);
		

		// The root is attached last, once all its children are in place, then the whole document
		// is serialized.
		doc.appendChild(rootElement);
		final DOMSource domSource = new DOMSource(doc);
		final StringWriter writer = new StringWriter();
		final StreamResult result = new StreamResult(writer);
		final TransformerFactory tf = TransformerFactory.newInstance();
		final Transformer transformer = tf.newTransformer();
		transformer.transform(domSource, result);
		return writer.toString();
	}
	
	/**
	 * Same shape as the reversal body, except the Transaction block holds only the transaction id.
	 */
	private String getCreditCardVoidBody(String TransactionId) throws Exception {
		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
		Document doc = docBuilder.newDocument();
		final String northAmerica = "https://transaction.elementexpress.com";
		final Element rootElement = doc.createElementNS( northAmerica, "CreditCardVoid");


		Element payTypeElement = FragmentJobPayment.getElementPSCredentialsElement(doc);
		rootElement.appendChild(payTypeElement);

		Element ps_application = FragmentJobPayment.getElementPSApplicationElement(doc);
		rootElement.appendChild(ps_application);
		
		Element transaction = doc.createElement("Transaction");
		rootElement.appendChild(transaction);
		
		Element transactionID = doc.createElement("TransactionID");
		transactionID.setTextContent(TransactionId);
		transaction.appendChild(transactionID);

		final Element terminal = getTerminalElement(doc);
		rootElement.appendChild(terminal);

		doc.appendChild(rootElement);
		final DOMSource domSource = new DOMSource(doc);
		final StringWriter writer = new StringWriter();
		final StreamResult result = new StreamResult(writer);
		final TransformerFactory tf = TransformerFactory.newInstance();
		final Transformer transformer = tf.newTransformer();
		transformer.transform(domSource, result);
		return writer.toString();	
	}
	
	/**
	 * Builds the Terminal block used by both requests: the terminal id comes from the controller,
	 * the capability code depends on swiper support, and the other codes are fixed.
	 */
	private Element getTerminalElement(Document Doc){
		final Element terminal = Doc.createElement("Terminal");
		 
		final Element terminalID =  Doc.createElement("TerminalID");
		 terminalID.setTextContent(GC.getCCTerminalID());
		 terminal.appendChild(terminalID);
		 
		final Element cardPresentCode =  Doc.createElement("CardPresentCode");
		 cardPresentCode.setTextContent("1");
		 terminal.appendChild(cardPresentCode);
		 
		final Element cardholderPresentCode =  Doc.createElement("CardholderPresentCode");
		 cardholderPresentCode.setTextContent("1");
		 terminal.appendChild(cardholderPresentCode);
		 
		final Element cardInputCode =  Doc.createElement("CardInputCode");
		 cardInputCode.setTextContent("1");
		 terminal.appendChild(cardInputCode);
		 
		final Element CVVPresenceCode =  Doc.createElement("CVVPresenceCode");
		 CVVPresenceCode.setTextContent("0");
		 terminal.appendChild(CVVPresenceCode);

		final Element terminalCapabilityCode =  Doc.createElement("TerminalCapabilityCode");
		 terminalCapabilityCode.setTextContent(GC.isCreditCardSwiperSupported() ? "3" : "5");
		 terminal.appendChild(terminalCapabilityCode);
		 
		final Element terminalEnvironmentCode =  Doc.createElement("TerminalEnvironmentCode");
		 terminalEnvironmentCode.setTextContent("2");
		 terminal.appendChild(terminalEnvironmentCode);
		 
		final Element motoECICode =  Doc.createElement("MotoECICode");
		 motoECICode.setTextContent("1");
		 terminal.appendChild(motoECICode);
		
		return terminal;
	}

}
