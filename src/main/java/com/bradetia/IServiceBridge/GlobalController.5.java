package com.bradetia.IServiceBridge;

import com.bradetia.DebugVars;
import com.bradetia.IServiceBridge.data.entity.CeoCustomerCustomFields;
import com.bradetia.IServiceBridge.data.entity.CeoCustomerNotes;
import com.bradetia.IServiceBridge.data.entity.CeoLocationNotes;
import com.bradetia.IServiceBridge.data.entity.FormJson;
import com.bradetia.IServiceBridge.data.entity.FormsDataH;
import com.bradetia.IServiceBridge.data.entity.TimeCardBlock;
import com.bradetia.IServiceBridge.data.entity.TimeCardDay;
import com.bradetia.IServiceBridge.presenter.CeoCustomerCFPresenter;
import com.bradetia.IServiceBridge.presenter.CustomFormListPresenter;
import com.bradetia.IServiceBridge.presenter.CustomFormPresenter;
import com.bradetia.IServiceBridge.presenter.DashBoardPresenter;
import com.bradetia.IServiceBridge.presenter.EntityNotesPresenter;
import com.bradetia.IServiceBridge.presenter.EquipmentItemPresenter;
import com.bradetia.IServiceBridge.presenter.EquipmentItemsListPresenter;
import com.bradetia.IServiceBridge.presenter.JobListPresenter;
import com.bradetia.IServiceBridge.presenter.JobPaymentListPresenter;
import com.bradetia.IServiceBridge.presenter.JobPaymentPresenter;
import com.bradetia.IServiceBridge.presenter.JobPresenter;
import com.bradetia.IServiceBridge.presenter.TCBlocksPresenter;
import com.bradetia.IServiceBridge.presenter.TCPresenter;
import com.bradetia.IServiceBridge.utils.DateUtils;
import com.bradetia.IServiceBridge.utils.OtherUtils;
import com.bradetia.IServiceBridge.utils.StringUtilis;
import com.bradetia.SysLog;
import java.util.Calendar;
import java.util.Vector;

public class GlobalController {

	private JobPresenter jobPresenter;
	private TCPresenter tcPresenter;
	private TCBlocksPresenter tcBlocksPresenter;
	private EquipmentItemsListPresenter eiListPresenter;
	private EquipmentItemPresenter eiPresenter;
	private DataBaseHelper dbHelper;
	private CustomFormListPresenter CFListTPresenter;
	private CustomFormPresenter CFPresenter;
	private DashBoardPresenter dashbPresenter;
	private JobListPresenter jobLisPresenter;

	private JobPaymentListPresenter PaymentListPresenter;
	private JobPaymentPresenter PaymentPresenter;

	CeoCustomerCFPresenter cuCFPresenter;

	EntityNotesPresenter cuNotesPresenter;

	public CeoCustomerCustomFields findCustomerCF (long _CustomerID) {
		// Returns the first cached entry for the customer, or null when none matches.
		Vector ccf = getCustomerCFCash();
		for (int i = 0;i < ccf.size();i++) {
			CeoCustomerCustomFields o = (CeoCustomerCustomFields) ccf.elementAt(i);
			if (o.getCustomerID() == _CustomerID)
				return o;
		}
		return null;
	}
	
	private Vector _CustomerNotesCache = null;
	
	public void recashCustomerNotes () {
		SysLog.print("GC> recashCustomerNotes");
		// Clearing has to come first: the get below reloads only when the cache is vempty, and
		// otherwise it would return the old entries.
		clearCollection(_CustomerNotesCache);	// then get proper cash, from local DB
		getCustomerNotesCash();
	}
	public void recash_CustomerNotesCash () {
		clearCollection(_CustomerNotesCache);
		getCustomerNotesCash();
	}	
	public Vector getCustomerNotesCash() {
		// The cache is reread from the local DB whenever OtherUtils.vempty holds for it, so an
		// empty result is fetched again on every call.
		if (OtherUtils.vempty(_CustomerNotesCache)) 
			_CustomerNotesCache = dbHelper.getCustomerNotesFromDB();
		return _CustomerNotesCache;
	}
	public void markCashCustomerNotesForDeletion() {
		if (_CustomerNotesCache == null)
			return;
		for (int i = 0;i < _CustomerNotesCache.size();i++) {
			CeoCustomerNotes e = (CeoCustomerNotes) _CustomerNotesCache.elementAt(i);
			e.markForDeletion();
		}
	}
	public void deleteCashCustomerNotesMarkedForDeletion() {
		if (_CustomerNotesCache == null)
			return;
		// Restarts the scan after each removal because remove shifts later elements down, and a
		// continuing index would skip the next one. Entries count as marked when getDelete() is
		// above 0.
		boolean b = true;
		while (b) {
			b = false;
			for (int i = 0;i < _CustomerNotesCache.size();i++) {
				CeoCustomerNotes e = (CeoCustomerNotes) _CustomerNotesCache.elementAt(i);
				if (e.getDelete() > 0) {
					_CustomerNotesCache.remove(e);
					b = true;	// again...
					break;
				}
			}
		}
	}
	public CeoCustomerNotes findCustomerNotes(long _CustomerID) {
		Vector strVect = getCustomerNotesCash();
		for (int i = 0;i < strVect.size();i++) {
			CeoCustomerNotes note = (CeoCustomerNotes) strVect.elementAt(i);
			if (note.getCustomerID() == _CustomerID)
				return note;
		}
		return null;
	}

	private Vector _LocationNotesCache = null;
	
	public void recashLocationNotes () {
		SysLog.print("GC> recashLocationNotes");
		clearCollection(_LocationNotesCache);	// then get proper cash, from local DB
		getLocationNotesCash();
	}
	public void recash_LocationNotesCash () {
		clearCollection(_LocationNotesCache);
		getLocationNotesCash();
	}	
	public Vector getLocationNotesCash() {
		if (OtherUtils.vempty(_LocationNotesCache)) 
			_LocationNotesCache = dbHelper.getLocationNotesFromDB();
		return _LocationNotesCache;
	}
	public void markCashLocationNotesForDeletion() {
		if (_LocationNotesCache == null)
			return;
		for (int i = 0;i < _LocationNotesCache.size();i++) {
			CeoLocationNotes e = (CeoLocationNotes) _LocationNotesCache.elementAt(i);
			e.markForDeletion();
		}
	}
	public void deleteCashLocationNotesMarkedForDeletion() {
		if (_LocationNotesCache == null)
			return;
		// Same restart-after-removal scan as for customer notes, so each pass removes one marked
		// entry.
		boolean b = true;
		while (b) {
			b = false;
			for (int i = 0;i < _LocationNotesCache.size();i++) {
				CeoLocationNotes e = (CeoLocationNotes) _LocationNotesCache.elementAt(i);
				if (e.getDelete() > 0) {
					_LocationNotesCache.remove(e);
					b = true;	// again...
					break;
				}
			}
		}
	}
	public CeoLocationNotes findLocationNotes(long _LocationID) {
		Vector strVect = getLocationNotesCash();
		for (int i = 0;i < strVect.size();i++) {
			CeoLocationNotes note = (CeoLocationNotes) strVect.elementAt(i);
			if (note.getLocationID() == _LocationID)
				return note;
		}
		return null;
	}
	

//Time Cards cache NEW/////////////////////////////////	
	private Vector __tcBlockCash = null;
	private Vector __tcDaysCash = null;

//Time Cards cache NEW/////////>	
	private synchronized Vector _tcBlockCash() {
		return __tcBlockCash;
	}
	private synchronized void _tcBlockCash(Vector _tc) {
		this.__tcBlockCash = _tc;
	}
	private synchronized Vector _tcDaysCash() {
		return __tcDaysCash;
	}
	private synchronized void _tcDaysCash(Vector _td) {
		this.__tcDaysCash = _td;
	}

	public void recash_TCBlocksCash() {
		clearCollection(_tcBlockCash());
		getTCBlocksCash();
	}
	public Vector getTCBlocksCash() {
		if (OtherUtils.vempty(_tcBlockCash()))
			_tcBlockCash(dbHelper.getTimeCardsFromDB());

		return _tcBlockCash();
	}
	// cash daily
	public void recash_TCDaysCash() {
		clearCollection(_tcDaysCash());
		getTCDaysCash();
	}
	public Vector getTCDaysCash() {
		if (OtherUtils.vempty(_tcDaysCash()))
			try {
				Calendar cWeekRangeFrom = Calendar.getInstance();
				Calendar cWeekRangeTo = Calendar.getInstance();
				// The day cache covers only the period that adjustTCPeriod sets on these two
				// calendars, not every stored day.
				getDBHelper().adjustTCPeriod(cWeekRangeFrom, cWeekRangeTo);

				_tcDaysCash(dbHelper.dbService().getEnitiesDB(
						TimeCardDay.getSelectSQL(cWeekRangeFrom, 	cWeekRangeTo),
							TimeCardDay.class, null));
			} catch (Exception e) {
				// On any failure an empty vector is cached, so the next call tries the DB query
				// again.
				_tcDaysCash(new Vector());
			}
		return _tcDaysCash();
	}

//Time Cards cache NEW/////////<			

	public Vector tcListWork = new Vector();

	// variable "tcListWork" alwas exists since it was declared above
	public void filterTCBlocksCarsh(Calendar cTimeCardDate, long EmployeeId) {
		// Reset before the early returns, so a missing cache or a null date leaves an empty list
		// rather than the previous day's blocks.
		tcListWork = new Vector();
		if (OtherUtils.vempty(_tcBlockCash()))
			getTCBlocksCash();
		
		if (OtherUtils.vempty(_tcBlockCash()))
			return;
		if (cTimeCardDate == null)
			return;

		for (int i = 0; i < _tcBlockCash().size(); i++) {
			TimeCardBlock item = (TimeCardBlock) _tcBlockCash().elementAt(i);
			// Calendar.compareTo compares instants, so the block date must equal cTimeCardDate to
			// the millisecond.
			if ((item.getTimeBlockDate().compareTo(cTimeCardDate) == 0)
					&& (item.getEmployeeId() == EmployeeId))
				tcListWork.addElement(item);
		}
		getAppController().SortTimeCardsByDate(tcListWork);
		
		// This refreshes the flags on tcDListWork, the day list, not on the block list built
		// above.
		recalcTCDaySubmited();
	}
	
	public Vector tcDListWork = new Vector();
	
	public void recalcTCDaySubmited() {
		try {
			for (int i = 0; i < tcDListWork.size(); i++) {
				TimeCardDay item = (TimeCardDay) tcDListWork.elementAt(i);
				// A day stays allSaved unless one of its blocks for the same employee has dirty 0
				// and a non-positive id. New blocks made in this class get negative ids.
				item.allSaved = true;
				for (int j = 0; j < getTCBlocksCash().size(); j++) {
					TimeCardBlock tcb = (TimeCardBlock) getTCBlocksCash().elementAt(j);
					if ((item.getEmployeeId() == tcb.getEmployeeId()) 
							&& (item.getTimeCardDate().compareTo(tcb.getTimeBlockDate()) == 0) 
							&& tcb.getDirty() == 0
							&& (tcb.getTimeBlockId() <= 0)) {
						item.allSaved = false;
						// Pushing j to the size ends the inner scan at the first such block.
						j = getTCBlocksCash().size();
					}
				}
			}
		} catch (Exception e) {
			SysLog.print("Error on recalcTCDaySubmited(): " + e.getMessage());
		}
	}
	
	public TimeCardBlock produceNewBlock(long TimeBlockId, long EmployeeId,
			Calendar cTimeCardDate, Calendar cTimeIn, long duration) {

		TimeCardBlock newTC = new TimeCardBlock(true, true);

		newTC.setTimeBlockId(TimeBlockId);

		newTC.setEmployeeId(EmployeeId);
		newTC.setTimeBlockDate(DateUtils.produceNewCal(cTimeCardDate));


		newTC.setDateTimeIn(DateUtils.produceNewCal(cTimeIn));
		Calendar cal = DateUtils.produceNewCal(cTimeIn);
		// duration is in milliseconds and is cast to int. Callers here pass at most 1800000 (30
		// minutes).
		cal.add(Calendar.MILLISECOND, (int) duration);
		newTC.setDateTimeOut(cal);

		// Default time code. produceNewBlockAfter overwrites it with 1.
		newTC.setTimeCodeId(5);
		newTC.setSubTypeId(getDefaultRoleCodeCash(newTC.getEmployeeId()));
		
		setRoleParamsOnTCBlock(newTC);

		newTC.setNotes("");

		newTC.setTimeCodeName(getTimeCodeNameCash(newTC.getTimeCodeId(), newTC.getEmployeeId()));
		newTC.setRoleName(getRoleNameCash(newTC.getSubTypeId(), newTC.getEmployeeId()));
	
		newTC.setParentDesc("");
		
		return newTC;
	}
	
	
	public TimeCardBlock produceNewBlockAfter (Calendar cTimeCardDate, long EmployeeId, long clickId) {
		// The list is sorted first so that "last of the list" is the latest block.
		getAppController().SortTimeCardsByDate(tcListWork);
		Calendar cStart;
		long duration = 1800000L; // half an hour
		// Last of the day or Last of the list
		for (int i = 0;i < tcListWork.size();i++) {
			TimeCardBlock item = (TimeCardBlock) tcListWork.elementAt(i);
			// Uses the first block that is either the clicked one or the last in the list.
			if (item.getTimeBlockId() == clickId || i == (tcListWork.size() - 1)) {
				
				// 1-st check, that the day is not "over"
				cStart = DateUtils.produceNewCal(item.getDateTimeOut());
				cStart.set(Calendar.SECOND, 0);
				cStart.set(Calendar.MILLISECOND, 0);
				// Reading a field makes Calendar recompute after the set calls.
				cStart.get(Calendar.MINUTE);
				//
				Calendar cEnd = DateUtils.produceNewCal(cTimeCardDate);
				cEnd.set(Calendar.HOUR_OF_DAY, 23);
				cEnd.set(Calendar.MINUTE, 59);
				cEnd.set(Calendar.SECOND, 0);
				cEnd.set(Calendar.MILLISECOND, 0);
				cEnd.get(Calendar.MINUTE);
				//

				long gap = cEnd.getTimeInMillis() - cStart.getTimeInMillis();
				// When fewer than 30 minutes remain before 23:59, the block is cut to the
				// remaining gap. For example, an out time of 23:45 gives a gap of 14 minutes and a
				// block ending at 23:59. A start at or after 23:59 gives 0 or a negative duration.
				if (gap < 1800000L)
					duration = 1800000L - (1800000L - gap);	// can be 0 minutes long
				else
					duration = 1800000L;
				//

				TimeCardBlock newTC = produceNewBlock(DateUtils.getTimeAsInt() * (-1),  
						EmployeeId, 
						cTimeCardDate, 
						cStart,
						duration);
				
				newTC.setTimeCodeId(1);
				newTC.setSubTypeId(getDefaultRoleCodeCash(newTC.getEmployeeId()));
				setRoleParamsOnTCBlock(newTC);
				newTC.setNotes("");

				newTC.setTimeCodeName(getTimeCodeNameCash(newTC.getTimeCodeId(), newTC.getEmployeeId()));
				newTC.setRoleName(getRoleNameCash(newTC.getSubTypeId(), newTC.getEmployeeId()));

				return newTC;
				
			}
		}
		// if the employee has no blocks for the day
		cStart = Calendar.getInstance();
		// No blocks for the day: the new block starts at 08:00 on that date and lasts the default
		// 30 minutes.
		cStart.setTimeInMillis(cTimeCardDate.getTimeInMillis());
		//
		cStart.set(Calendar.HOUR_OF_DAY, 8);
		cStart.set(Calendar.MINUTE, 0);
		cStart.set(Calendar.SECOND, 0);
		cStart.set(Calendar.MILLISECOND, 0);
		
		// The +1 and -1 seconds cancel out. Together they only force Calendar to recompute its
		// fields.
		cStart.add(Calendar.SECOND, 1);
		cStart.add(Calendar.SECOND, -1);
		
		TimeCardBlock newTC = produceNewBlock(DateUtils.getTimeAsInt() * (-1),  
				EmployeeId, 
				cTimeCardDate, 
				cStart,
				duration
				);

		newTC.setTimeCodeId(1);
		newTC.setSubTypeId(getDefaultRoleCodeCash(newTC.getEmployeeId()));
		newTC.setNotes("");
		
		newTC.setTimeCodeName(getTimeCodeNameCash(newTC.getTimeCodeId(), newTC.getEmployeeId()));
		newTC.setRoleName(getRoleNameCash(newTC.getSubTypeId(), newTC.getEmployeeId()));

		return newTC;
		
	}
	
	// variable "tcDListWork" alwas exists since it was declared above
	public void filterTCDaysCash(long EmployeeId) {
		// Reset first for the same reason as tcListWork: an early return leaves an empty list.
		tcDListWork = new Vector();
		if (OtherUtils.vempty(_tcDaysCash()))
			getTCDaysCash();
		
		if (OtherUtils.vempty(_tcDaysCash()))
			return;

		for (int i = 0; i < _tcDaysCash().size(); i++) {
			TimeCardDay item = (TimeCardDay) _tcDaysCash().elementAt(i);
			if (item.getEmployeeId() == EmployeeId)
				tcDListWork.addElement(item);
		}
		getAppController().SortTimeCardDaysByDate(tcDListWork);

		recalcTCDaySubmited();
	}
	
	public boolean dayBelongsToThisWeek(Calendar cThisDay) {
		if (cThisDay == null)
			return false;
		// Checks only the day cache as it is already loaded, without reloading it. The result is
		// false while the cache is empty, and dates must match to the millisecond.
		if (OtherUtils.vempty(_tcDaysCash()))
			return false;
		
		for (int i = 0; i < _tcDaysCash().size(); i++) {
			TimeCardDay item = (TimeCardDay) _tcDaysCash().elementAt(i);
			if (cThisDay.compareTo(item.getTimeCardDate()) == 0)
				return true;
		}
		return false;
	}

	// returns the TimeCardBlock object for timeBlockId from the TimeCardBlocks
	// cache - if any
	public TimeCardBlock findTimeCardBlock(long timeBlockId) {
		Vector vTimeCardBlocks = getTCBlocksCash();
		for (int i = 0; i < vTimeCardBlocks.size(); i++) {
			TimeCardBlock tcb = (TimeCardBlock) vTimeCardBlocks.elementAt(i);
			if (tcb.getTimeBlockId() == timeBlockId)
				return tcb;
		}
		return null;
	}

	// returns the TimeCardDay object for cTimeCardDate and employeeId from the
	// TimeCardDays cache - if any
	public TimeCardDay findTimeCardDay(Calendar cTimeCardDate, long employeeId) {
		if (cTimeCardDate == null)
			return null;
		TimeCardDay tcd = null;
		Vector vTimeCardDays = getTCDaysCash();
		for (int i = 0; i < vTimeCardDays.size(); i++) {
			tcd = (TimeCardDay) vTimeCardDays.elementAt(i);
			if ((tcd.getTimeCardDate().compareTo(cTimeCardDate) == 0)
					&& (tcd.getEmployeeId() == employeeId)) {
				return tcd;
			}
		}
		return null;
	}
	
// ####### FORMS
	// -- 1. FILTER CASH
	// -- 2. CASH PROVIDERS -- >>>> IN DATABASE HELPER TOO 

	// -------#######----- Forms - Dashboard 
	// "formsCacheDashboard" 		- vector with "FormsDataH" elements 

	// -------#######------ Forms - Job
	// "formsCacheJob" 				- vector with FormDataH elements 

	public boolean ShowFormsOnDashboard () {
		// Form type 2 is dashboard forms. ShowFormsOnJobs checks type 1.
		if (!CustomFormsEnabled()) // pointless to obtain forms when they are disabled
			return false;
		
		boolean bFormsFound = false;
		Vector v = get_CustomFormsCash();
		for (int i = 0;i < v.size();i++) {
			FormJson item = (FormJson) v.elementAt(i);
			if (item.getFormType() == 2) {
				bFormsFound = true;
				break;
			}
		}
		return bFormsFound;
	}
	public boolean ShowFormsOnJobs () {
		if (!CustomFormsEnabled()) // pointless to obtain forms when they are disabled
			return false;

		boolean bFormsFound = false;
		Vector v = get_CustomFormsCash();
		for (int i = 0;i < v.size();i++) {
			FormJson item = (FormJson) v.elementAt(i);
			if (item.getFormType() == 1) {
				bFormsFound = true;
				break;
			}
		}
		return bFormsFound;
	}
	
	public FormJson GetFormJson (String FormId) {
		Vector forms = get_CustomFormsCash();
		for (int i = 0;i < forms.size();i++) {
			FormJson fj = (FormJson) forms.elementAt(i);
			if (StringUtilis.strEqual(fj.getFormId(), FormId))
				return fj;
		}
		return null;
	}

	/**
	 * Hidden forms are left out, and the result is sorted by name.
	 */
	public Vector GetAvailableForms ( int FormType ) {
		Vector vRes = new Vector ();
		Vector forms = get_CustomFormsCash();
		for (int i = 0;i < forms.size();i++) {
			FormJson fj = (FormJson) forms.elementAt(i);
			if ((fj.Type() == FormType) && !fj.isHidden())
				vRes.add(fj);
		}

		getAppController().SortCustomFormsJsonByName(vRes);
		return vRes;
	}
	
	// #######
	
	
	// -------#######------ All FormsDataH for current employee
	// "_FormsListCash" 		- vector with "FormsDataH" elements 
	
	private Vector _FormsListCash = null;

	public Vector getFormsCash() {
		if (OtherUtils.vempty(_FormsListCash))
			_FormsListCash = dbHelper.getFormDataFromDB();
		return _FormsListCash;
	}
	
	public FormsDataH findForm(long formId) {
		Vector vForms = getFormsCash();
		for (int i = 0; i < vForms.size(); i++) {
			FormsDataH item = (FormsDataH) vForms.elementAt(i);
			if (item.getHID() == formId)
				return item;
		}
		return null;
	}
	
	public void updateCachedForm (FormsDataH form) {
		// When the cache is null or empty, it becomes just this one form without reading the DB.
		// After that getFormsCash sees it as non-empty and returns it as is.
		if ((_FormsListCash == null) || (_FormsListCash.size() == 0)) {
			_FormsListCash = new Vector ();
			_FormsListCash.add(form);
			return;
		}
		
		boolean bItemFound = false;
		// The form replaces the cached entry with the same HID, or is appended when there is none.
		for (int i = 0; i < _FormsListCash.size(); i++)
			if (((FormsDataH) _FormsListCash.get(i)).getHID() == form.getHID()) {
				bItemFound = true;
				_FormsListCash.set(i, form);
				break;
			}
		if (!bItemFound)
			_FormsListCash.add(form);
	}

	
	// -------#######------ FILTER CASH
	// jobId works only for jobs

	public Vector formsCacheDashboard = new Vector();
	public Vector formsCacheJob = new Vector();
	
	// "formsCacheDashboard" must exist since it was declared above
	// formType: 1 - job forms, 2 - dashboard forms
	public void filterCashForms (int formType, long jobId) {
		// Only the list for the requested type is reset. A formType other than 1 or 2 resets
		// nothing, and its matching items are appended to formsCacheDashboard.
		if (formType == 1)
			formsCacheJob = new Vector();
		if (formType == 2)
			formsCacheDashboard = new Vector();
		
		Vector vForms = new Vector();
		Vector vCashForms = getFormsCash();
		for (int i = 0; i < vCashForms.size(); i++) {
			FormsDataH item = (FormsDataH) vCashForms.elementAt(i);
			if (item.getType() != formType)
				continue;
			
			if (item.getType() == 1) {
				// additional filtering for jobs
				if (item.getJobID() == jobId) {
					formsCacheJob.addElement(item);
					if (vForms.indexOf(item.getFID()) < 0) {
						vForms.add(item.getFID());
					}
				}
			} else
				formsCacheDashboard.addElement(item);
		}
		
		if (formType == 1)
			getAppController().SortCustomFormsByDate(formsCacheJob);
		if (formType == 2)
			getAppController().SortCustomFormsByDate(formsCacheDashboard);
	}
	// --

	
	public void setDashBoardPresenter(DashBoardPresenter dashbPresenter) {
		this.dashbPresenter = dashbPresenter;
	}

	public void setJobListPresenter(JobListPresenter jobLisPresenter
			, String keywords
			) {
		this.jobLisPresenter = jobLisPresenter;
	}

	public void setEquipmentItemsListPresenter(
			EquipmentItemsListPresenter eiListPresenter) {
		this.eiListPresenter = eiListPresenter;
	}

	public void setEquipmentItemPresenter(EquipmentItemPresenter eiPresenter) {
		this.eiPresenter = eiPresenter;
	}

	public void setCeoCustomerCFPresenter(CeoCustomerCFPresenter cuCFPresenter) {
		this.cuCFPresenter = cuCFPresenter;
	}
	
	public void setCeoCustomerNotesPresenter(EntityNotesPresenter cuNotesPresenter) {
		this.cuNotesPresenter = cuNotesPresenter;
	}
	
	public void setJobPresenter(JobPresenter jobPresenter) {
		this.jobPresenter = jobPresenter;
	}

	public boolean SomeJobViewIsDisplayed () {
    	return jobPresenter != null;		
	}	
	
	public void setTCPresenter(TCPresenter tcPresenter) {
		this.tcPresenter = tcPresenter;
	}

	public void setTCBlocksPresenter(TCBlocksPresenter tcBlocksPresenter) {
		this.tcBlocksPresenter = tcBlocksPresenter;
	}

	/**
	 * True while either time card presenter is set.
	 */
	public boolean isTCScreenActive() {
		return ((tcPresenter != null) || (tcBlocksPresenter != null));
	}
	
	public void setCustomFormListPresenter (CustomFormListPresenter CustomFormListTPresenter) {
		this.CFListTPresenter = CustomFormListTPresenter;
	}

	public void setCustomFormPresenter (CustomFormPresenter CFPresenter) {
		this.CFPresenter = CFPresenter;
	}
	
	public void setJobPaymentListPresenter(JobPaymentListPresenter PaymentTPresenter) {
		this.PaymentListPresenter = PaymentTPresenter;
	}

	public void refreshPaymentList() {
		// With no list presenter the refresh is dropped, and it is logged only on staging.
		if (PaymentListPresenter != null)
			PaymentListPresenter.onRefresh();		
		else if (DebugVars.isStaging())
			SysLog.print("GC=> refreshPaymentList PaymentListPresenter=null");
	}

	public void setJobPaymentPresenter(JobPaymentPresenter CFPresenter) {
		this.PaymentPresenter = CFPresenter;
	}
	

}
