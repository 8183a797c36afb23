package com.bradetia.IServiceBridge;

import com.bradetia.DebugVars;
import com.bradetia.IServiceBridge.data.entity.CustomField;
import com.bradetia.IServiceBridge.data.entity.CustomerSubType;
import com.bradetia.IServiceBridge.data.entity.EquipmentStatus;
import com.bradetia.IServiceBridge.data.entity.FormJson;
import com.bradetia.IServiceBridge.data.entity.JobCategory;
import com.bradetia.IServiceBridge.data.entity.MarketingCode;
import com.bradetia.IServiceBridge.data.entity.NotesTemplate;
import com.bradetia.IServiceBridge.data.entity.PriceLevel;
import com.bradetia.IServiceBridge.data.entity.TaxCode;
import com.bradetia.IServiceBridge.data.entity.Team;
import com.bradetia.IServiceBridge.utils.OtherUtils;
import com.bradetia.IServiceBridge.utils.StringUtilis;
import com.bradetia.SysLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

public class GlobalController {


	private List<CustomField> _customFields=null; // custom jobs fields cash

	private Vector _CForms = new Vector();; // cash for custom forms list
	private Vector _EQSS = new Vector();; // equipment status cash values
	private Vector _CFEQs = new Vector();; // equipment custom fields cache
	private Vector _CFCus = new Vector();; // customer custom fields cache
	private Vector _CFProd = new Vector();; // product custom fields cache
	private Vector _CFServ = new Vector();; // service custom fields cache
	private Vector _SRTeams = new Vector();; // teams cache
	private Vector _PriceLevels = new Vector();; // price levels cache
	private Vector _MC = new Vector();; // marketing codes cache
	private Vector _CuST = new Vector();; // customer sub types cache
	private Vector _NTempl = new Vector();; // notes templates cache
	private Vector _TXC = new Vector();; // tax codes cache
	private Vector _TSSs = new Vector();; // task sub statuses cash values
	List<JobCategory> _jobCategories = Collections.emptyList();
	private Vector _OTs = new Vector();;
	private Vector _EqFNs = new Vector();;
	private Vector _EqCons = new Vector();;
	private Vector _TMs = new Vector();; // team members cash
	private Vector _EMPLs = new Vector();; // employees list
	private Vector _TCRs = new Vector();; // all time card roles
	private Vector _TCCs = new Vector();; // all time card codes

	// jobs and estimates list caches
	private Vector _jobsListCash = null; // jobs list cache
	private Vector _jobsDueCash = new Vector();; // jobs due list cache
	private Vector _jobsCreatedCash = new Vector();; // created jobs list cache
	private Vector _jobsCreatedEstCash = new Vector();; // created estimates list cache
	private Vector _estsDueCash = new Vector();; // estimates due list cash
	private Vector _dashboardJobsCash = new Vector();; // dashboard jobs cash

	private Vector _CustomerCFCache = null; // customer custom fields cache

	private Vector _FormsListCash = null; // job forms cash

	public Vector jobListCache = new Vector();
	public Vector taskListCache = new Vector();
	public Vector tcListWork = new Vector();
	public Vector tcDListWork = new Vector();
	public Vector formsCacheDashboard = new Vector();
	public Vector formsCacheJob = new Vector();
	public Vector EquipmentItemsCurrentCache = new Vector();

	/**
	 * Empties every list cache; each one refills lazily on its next getter call.
	 */
	public void clearCash()
	{
		clearCollection(this._customFields);
		// Clearing alone is not enough here: get_CustomFieldsCash only reloads when the field is
		// null, so an emptied list would be served as if loaded.
		this._customFields=null;

		this.clearCollection(this._TSSs);

		clearCollection(_OTs);
		clearCollection(_EqFNs);
		clearCollection(_EqCons);
		clearCollection(_TMs);
		clearCollection(_EMPLs);
		clearCollection(_TCCs);
		clearCollection(_TCRs);


		this.clearCollection(_CForms); ; // cash for custom forms list
		this.clearCollection(_EQSS); ; // equipment status cash values
		this.clearCollection(_CFEQs); ; // equipment custom fields cache
		this.clearCollection(_CFCus); ; // customer custom fields cache
		this.clearCollection(_SRTeams); ; // teams cache
		this.clearCollection(_PriceLevels); ; // price levels cache
		this.clearCollection(_MC); ; // marketing codes cache
		this.clearCollection(_CuST); ; // customer sub types cache
		this.clearCollection(_NTempl); ; // notes templates cache
		this.clearCollection(_TXC); ; // tax codes cache
		this.clearCollection(_CFProd); ; // product custom fields cache
		this.clearCollection(_CFServ); ; // service custom fields cache

		this.clearCollection(_dashboardJobsCash); ; // dashboard jobs cash

		this.clearCollection(this._jobsListCash);
		this.clearCollection(_jobsDueCash);
		this.clearCollection(_jobsCreatedCash);
		this.clearCollection(_jobsCreatedEstCash);
		this.clearCollection(_estsDueCash);
		this.clearCollection(this.jobListCache);
		this.clearCollection(taskListCache);
		clearCollection(this.EquipmentItemsCurrentCache);

		this.clearCollection(this._CustomerCFCache);

		this.clearCollection(_tcDaysCash());
		this.clearCollection(_tcBlockCash());

		this.clearCollection(this.tcListWork);
		this.clearCollection(this.tcDListWork);

		this.clearCollection(this._FormsListCash);

		this.clearCollection(this.formsCacheDashboard);
		this.clearCollection(this.formsCacheJob);
		// Replaced rather than cleared, so the list held before is left as it was.
		this._jobCategories = Collections.emptyList();
	}
	/**
	 * Clears in place, so any caller still holding a vector returned by a getter sees it become
	 * empty. Null collections are skipped, which covers the caches that start as null.
	 */
	public void clearCollection(Collection<?> _vc)  {

		 if (_vc != null) {
		    _vc.clear();
		 }
	}

	/**
	 * Clears only the time card caches and leaves the other lists loaded.
	 */
	public void cleanTCCash(){
		SysLog.print("GC. cleanTCCash executed ==");
		this.clearCollection(_tcDaysCash());
		this.clearCollection(_tcBlockCash());
		this.clearCollection(this.tcListWork);
		this.clearCollection(this.tcDListWork);
	}

	/**
	 * Reloads only the lists called here; teams, price levels and notes templates are not reloaded
	 * and refill on their next getter call after being cleared.
	 */
	public void recacheLists()
	{
		SysLog.print("Reading cache list end");

		this.recash_CustomFieldsCash();
		this.recash_TaskSubStatuses();
		this.recash_TeamMembersCash();
		this.recash_TimeCardCodesCash();
		this.recash_TimeCardRolesCash();
		this.recash_CustomFormsCash();
		this.recash_EQSSCash();
		this.recash_CustomFieldsEQCash();
		this.recash_CustomFieldsCuCash();
		this.recash_CustomFieldsCuCash();
		this.recash_CustomFieldsProdCash();
		this.recash_CustomFieldsServCash();
		this.recash_MarketingCodeCash();
		this.recash_CustomerSubTypesCash();
		this.recash_TaxCodeCash();

		SysLog.print("Read cache list start");
	}

	public void recash_CustomFormsCash()
	{
		// The clear must come first: the getter only queries when the vector is empty, so without
		// it the old contents would be returned unchanged.
		this.clearCollection(_CForms);
		get_CustomFormsCash();
	}

	/**
	 * Returns the cache vector itself, not a copy, so changes made by a caller change the cache.
	 */
	public Vector get_CustomFormsCash()
	{
		// An empty vector counts as "not loaded", so a table that is really empty is queried again
		// on every call.
		if (OtherUtils.vempty(_CForms))
		{
			try{

				_CForms = this.getDBHelper().dbService().getEnitiesDB(FormJson.getSelectSQL(),FormJson.class,null);

			}
			catch(Exception ex)
			{
				SysLog.print("LIST CASH ERROR get_CustomFormsCash " + ex.getMessage());
				// On failure the cache is left empty, so the next call retries the query instead
				// of keeping the error.
				_CForms = new Vector();
			}
		}
		return _CForms;
	}

	public void recash_EQSSCash()
	{
		this.clearCollection(_EQSS);
		get_EQSSCash();
	}

	public Vector get_EQSSCash()
	{
		if (OtherUtils.vempty(_EQSS))
		{
			try{
				_EQSS = this.getDBHelper().dbService().getEnitiesDB(EquipmentStatus.getSelectSQL(),EquipmentStatus.class,null);
			}
			catch(Exception ex)
			{
				SysLog.print("LIST CASH ERROR get_EQSSCash " + ex.getMessage());
				_EQSS = new Vector();
			}
		}
		return _EQSS;
	}

	public void recash_CustomFieldsCash(){

		this.clearCollection(this._customFields);
		this._customFields=null;

		get_CustomFieldsCash();
	}

	public List<CustomField> get_CustomFieldsCash()
	{
		// This cache uses null, not emptiness, as "not loaded", so an empty result from the
		// database stays cached until recash_CustomFieldsCash or clearCash resets it to null.
		if (_customFields==null)
		{
			try{

				_customFields = this.getDBHelper().dbService().getEnityList(CustomField.class,CustomField.getSelectByTypeSQL(2));

			}
			catch(Exception ex)
			{
				SysLog.print("LIST CASH ERROR get_CustomFieldsCash " + ex.getMessage());
				// A failed load returns a fresh empty list and leaves _customFields null, so the
				// next call queries again.
				return new ArrayList<>();
			}
		}
		return _customFields;
	}

	/**
	 * Returns "" both when no job custom field has index i and when the list failed to load.
	 */
	public String getCustomFieldTitle(int i){
		for(CustomField cf : get_CustomFieldsCash()){
			if (cf.getFieldIndex() == i){
				return cf.getFieldName();
			}
		}
		return "";
	}

	public void recash_CustomFieldsEQCash()
	{
		this.clearCollection(_CFEQs);
		get_CustomFieldsEQCash();
	}

	public Vector get_CustomFieldsEQCash()
	{
		if (OtherUtils.vempty(_CFEQs))
		{
			try{
				_CFEQs = this.getDBHelper().dbService().getEnitiesDB(CustomField.getSelectByTypeSQL(3),CustomField.class,null);
			}
			catch(Exception ex)
			{
				SysLog.print("LIST CASH ERROR get_CustomFieldsEQCash " + ex.getMessage());
				_CFEQs = new Vector();
			}
		}
		return _CFEQs;
	}

	public void recash_CustomFieldsCuCash()
	{
		this.clearCollection(_CFCus);
		get_CustomFieldsCuCash();
	}

	public Vector get_CustomFieldsCuCash()
	{
		if (OtherUtils.vempty(_CFCus))
		{
			try{
				_CFCus = this.getDBHelper().dbService().getEnitiesDB(CustomField.getSelectByTypeSQL(0),CustomField.class,null);
			}
			catch(Exception ex)
			{
				SysLog.print("LIST CASH ERROR get_CustomFieldsCuCash " + ex.getMessage());
				_CFCus = new Vector();
			}
		}
		return _CFCus;
	}

	/**-------------------------Customer Custom Fields Start-------------------------------*/

	public Vector getCustomerCustomFields(long customerId){
		// Returns null, not an empty vector, when either query fails.
		Vector customerCustomFields = null;
		try{
			// Definitions are queried fresh rather than taken from _CFCus, because
			// fillSavedCustomFieldsValues writes the parent id and values into these objects and
			// would otherwise alter the shared cache.
			Vector customFieldsDefinitions = this.getDBHelper().dbService().getEnitiesDB(CustomField.getSelectByTypeSQL(0),CustomField.class,null);
			Vector customerFieldsValues = this.getDBHelper().dbService().getEnitiesDB(CustomField.getSelectByTypeAndJobIdSQL(-2, customerId),CustomField.class,null);
			fillSavedCustomFieldsValues(customFieldsDefinitions,customerFieldsValues,customerId);
			customerCustomFields = customFieldsDefinitions;
		}
		catch(Exception ex)
		{
			SysLog.print("LIST CASH ERROR get_CustomFieldsCuCash " + ex.getMessage());
			_CFCus = new Vector();
		}
		return customerCustomFields;
	}

	/**-------------------------Customer Custom Fields End-------------------------------*/

	public void recash_CustomFieldsProdCash()
	{
		this.clearCollection(_CFProd);
		get_CustomFieldsProdCash();
	}

	public Vector get_CustomFieldsProdCash()
	{
		if (OtherUtils.vempty(_CFProd))
		{
			try{
				_CFProd = this.getDBHelper().dbService().getEnitiesDB(CustomField.getSelectByTypeSQL(5),CustomField.class,null);
			}
			catch(Exception ex)
			{
				SysLog.print("LIST CASH ERROR get_CustomFieldsProdCash " + ex.getMessage());
				_CFProd = new Vector();
			}
		}
		return _CFProd;
	}

	public void recash_CustomFieldsServCash()
	{
		this.clearCollection(_CFServ);
		get_CustomFieldsServCash();
	}

	public Vector get_CustomFieldsServCash()
	{
		if (OtherUtils.vempty(_CFServ))
		{
			try{
				_CFServ = this.getDBHelper().dbService().getEnitiesDB(CustomField.getSelectByTypeSQL(6),CustomField.class,null);
			}
			catch(Exception ex)
			{
				SysLog.print("LIST CASH ERROR get_CustomFieldsServCash " + ex.getMessage());
				_CFServ = new Vector();
			}
		}
		return _CFServ;
	}

	/**
	 * Copies saved values onto the matching field definitions, matched by ID. Every definition
	 * gets the parent id, even with no saved value; fields with no match keep the value they
	 * already had.
	 */
	public void fillSavedCustomFieldsValues(Vector allFields, Vector values, long jobId)
	{
		// Empty or null definitions return at once; values must not be null when there are
		// definitions.
		if (OtherUtils.vempty(allFields)) return;
		for(int i=0; i < allFields.size(); i++)
		{
			CustomField cf = (CustomField)allFields.elementAt(i);
			cf.setParentId(jobId);
			for(int l = 0; l < values.size(); l++)
			{
				CustomField sf = (CustomField)values.elementAt(l);
				// No break after a match, so when several saved values share an ID the last one in
				// values wins.
				if (StringUtilis.strEqual(cf.getID(), sf.getID()))
				{
					cf.setValue(sf.getValue());
				}
			}
		}
	}

	public void recash_TeamsCash()
	{
		this.clearCollection(_SRTeams);
		get_TeamsCash();
	}

	public Vector get_TeamsCash()
	{
		if (OtherUtils.vempty(_SRTeams))
		{
			try{
				_SRTeams = this.getDBHelper().dbService().getEnitiesDB(Team.getSelectSQL(),Team.class,null);
			}
			catch(Exception ex)
			{
				SysLog.print("LIST CASH ERROR get_TeamsCash " + ex.getMessage());
				_SRTeams = new Vector();
			}
		}
		return _SRTeams;
	}

	/**
	 * Builds a new vector on each call; the teams cache itself is not filtered.
	 */
	public Vector get_TeamsCashSupervisor(){
		Vector teams = get_TeamsCash();
		Vector result = new Vector();
		for(int i = 0; i < teams.size() ; i++) {
			Team team  = (Team) teams.elementAt(i);
			if (team.isSupervisorTeam()) {
				result.add(team);
			}
		}
		return result;
	}

	/**
	 * Returns "" when no team has this id.
	 */
	public String findTeamName(long teamID) {
		Vector teams = get_TeamsCash();
		for(int i = 0; i < teams.size(); i++)
		{
			Team t = (Team)teams.elementAt(i);
			if (t.getTeamID() == teamID)
				return t.getTeamName();
		}
		return "";
	}

	public void recash_PriceLevelsCache()
	{
		this.clearCollection(_PriceLevels);
		get_PriceLevelsCache();
	}

	public Vector get_PriceLevelsCache()
	{
		if (OtherUtils.vempty(_PriceLevels))
		{
			try{
				_PriceLevels = this.getDBHelper().dbService().getEnitiesDB(PriceLevel.getSelectSQL(),PriceLevel.class,null);
			}
			catch(Exception ex)
			{
				SysLog.print("LIST CASH ERROR get_PriceLevelsCache " + ex.getMessage());
				_PriceLevels = new Vector();
			}
		}
		return _PriceLevels;
	}

	/**
	 * Returns null when no price level has this id.
	 */
	public PriceLevel findPriceLevel(long priceLevelID) {
		Vector priceLevels =  get_PriceLevelsCache();
		for(int i = 0; i < priceLevels.size(); i++)
		{
			PriceLevel priceLevel = (PriceLevel)priceLevels.elementAt(i);
			if (priceLevel.getPriceLevelID() == priceLevelID)
				return priceLevel;
		}
		return null;
	}

	public void recash_MarketingCodeCash()
	{
		this.clearCollection(_MC);
		get_MarketingCodeCash();
	}

	public Vector get_MarketingCodeCash()
	{
		if (OtherUtils.vempty(_MC))
		{
			try{
				_MC = this.getDBHelper().dbService().getEnitiesDB(MarketingCode.getSelectSQL(),MarketingCode.class,null);
			}
			catch(Exception ex)
			{
				SysLog.print("LIST CASH ERROR get_MarketingCodeCash " + ex.getMessage());
				_MC = new Vector();
			}
		}
		return _MC;
	}

	public void recash_CustomerSubTypesCash()
	{
		this.clearCollection(_CuST);
		get_CustomerSubTypesCash();
	}

	public Vector get_CustomerSubTypesCash()
	{
		if (OtherUtils.vempty(_CuST))
		{
			try{
				_CuST = this.getDBHelper().dbService().getEnitiesDB(CustomerSubType.getSelectSQL(),CustomerSubType.class,null);
			}
			catch(Exception ex)
			{
				SysLog.print("LIST CASH ERROR get_CustomerSubTypesCash " + ex.getMessage());
				_CuST = new Vector();
			}
		}
		return _CuST;
	}

	public void recash_NotesTemplatesCash()
	{
		this.clearCollection(_NTempl);
		get_NotesTemplatesCash();
	}

	public Vector get_NotesTemplatesCash()
	{
		if (OtherUtils.vempty(_NTempl))
		{
			try{
				_NTempl = this.getDBHelper().dbService().getEnitiesDB(NotesTemplate.getSelectSQL(),NotesTemplate.class,null);
			}
			catch(Exception ex)
			{
				SysLog.print("LIST CASH ERROR get_NotesTemplatesCash " + ex.getMessage());
				_NTempl = new Vector();
			}
		}
		return _NTempl;
	}

	public Vector get_notesTemplatesCashByType(int type)
	{
		Vector _rt = get_NotesTemplatesCash();
		// When the cache is empty the cache vector itself is returned, not a new one; otherwise a
		// new filtered vector is returned.
		if (OtherUtils.vempty(_rt)) return _rt;
		Vector _RNT = new Vector();
		for(int i=0; i < _rt.size(); i++)
		{
			NotesTemplate _t = (NotesTemplate)_rt.elementAt(i);
			if (_t.getType() == type) _RNT.add(_t);
		}
		return _RNT;
	}

	public void recash_TaxCodeCash()
	{
		this.clearCollection(_TXC);
		get_TaxCodeCash();
	}

	public Vector get_TaxCodeCash()
	{
		if (OtherUtils.vempty(_TXC))
		{
			try{
				_TXC = this.getDBHelper().dbService().getEnitiesDB(TaxCode.getSelectSQL(),TaxCode.class,null);
			}
			catch(Exception ex)
			{
				SysLog.print("LIST CASH ERROR get_TaxCodeCash " + ex.getMessage());
				_TXC = new Vector();
			}
		}
		return _TXC;
	}

	/**
	 * A missing tax code gives 0.0, which callers cannot tell apart from a code whose rate is
	 * zero.
	 */
	public Double getTaxRate(long taxCodeID) {
		Vector taxCodes =  get_TaxCodeCash();
		for(int i = 0; i < taxCodes.size(); i++)
		{
			TaxCode taxCode = (TaxCode)taxCodes.elementAt(i);
			if (taxCode.getTaxCodeId() == taxCodeID)
				return taxCode.getTaxRate();
		}
		return 0.0;
	}

	public String JobCustomFieldEmptyOnFinishedPrompt()
	{
		return this.getPrfString("JobCustomFieldEmptyOnFinishedPrompt_2_8", "");
	}

	public int JobCustomFieldEmptyOnFinishedReminder2Index()
	{
		return this.getPrfInteger("JobCustomFieldEmptyOnFinishedReminder2", 0);
	}

	public String JobCustomFieldEmptyOnFinished2Prompt()
	{
		return this.getPrfString("JobCustomFieldEmptyOnFinishedPrompt2", "");
	}

	public boolean AllowChangeJobDuration()
	{
		return this.getPrfBoolean("AllowChangeJobDuration_2_8", false);
	}

	public boolean HideJobPhonesAndEmail()
	{
		return this.getPrfBoolean("HideJobPhonesAndEmail_2_8", false);
	}

	public boolean ShowDocumentsHistory(){
		return this.getPrfBoolean("ShowDocumentsHistory_2_8", false);
	}

	public boolean AllowOnlyOneNewEstimate(){
		return this.getPrfBoolean("AllowOnlyOneNewEstimate_2_9", false);
	}

	public boolean AllowAssignTeamsSalesRep(){
		return this.getPrfBoolean("AllowAssignTeamsSalesRep_2_9", false);
	}

	public boolean AllowJobPriceLevelSelection(){
		return this.getPrfBoolean("AllowJobPriceLevelSelection_3_0", false);
	}

	public boolean JobConfirmationEmailsEnabled(){
		return this.getPrfBoolean("JobConfirmationEmailsEnabled_3_0", false);
	}

	public boolean TaxType1Enabled(){return this.getPrfBoolean("TaxType1Enabled_2_7", false);}
	public boolean TaxType2Enabled(){return this.getPrfBoolean("TaxType2Enabled_2_7", false);}
	public boolean TaxType3Enabled(){return this.getPrfBoolean("TaxType3Enabled_2_7", false);}
	public String TaxType1Name(){return this.getPrfString("TaxType1Name_2_7", "");}
	public String TaxType2Name(){return this.getPrfString("TaxType2Name_2_7", "");}
	public String TaxType3Name(){return this.getPrfString("TaxType3Name_2_7", "");}

	public int getCCPaymentType() {
		return getPrfInteger("CCPaymentType_2_8",0);
	}
	public String getCCIndustryType() {
		return getPrfString("CCIndustryType_2_8","");}
	public String getCCXWebID() {
		return getPrfString("CCPXWebID_2_8","");}
	public String getCCTerminalID() {
		return getPrfString("CCTerminalID_2_8","");}
	public String getCCAuthKey() {return getPrfString("CCAuthKey_2_8","");}
	public boolean isCCTestMode() {return getPrfBoolean("CCTestMode",false);}

	public String getWebPaymentOTK() {return getPrfString("WebPaymentOTK","");}
	public long getWebPayment4JobId() {return getPrfLong("WebPayment4JobId",0);}

	/**
	 * The amount is stored as text by setWebPaymentAmmount, e.g. 12.5 is kept as "12.5" and parsed
	 * back to 12.5; with nothing stored the default "0" gives 0.0. Stored text that is not a
	 * number throws NumberFormatException.
	 */
	public Double getWebPaymentAmount() {return Double.valueOf(getPrfString("WebPaymentAmount","0"));}

	/**
	 * The token and job id are stored together so a later payment form and its job stay paired.
	 */
	public void setWebPaymentParams(String otk, long jobId){
		putPrfString("WebPaymentOTK", otk);
		putPrfLong("WebPayment4JobId", jobId);
	}

	/**
	 * A null amount throws NullPointerException in toString.
	 */
	public void setWebPaymentAmmount(Double amount){
		putPrfString("WebPaymentAmount", amount.toString());
	}

	/**
	 * A blank or whitespace-only token counts as missing.
	 */
	public boolean isWebPaymentOTK_OK() {
		return !StringUtilis.strIsEmptyOrWhiteSpace(getWebPaymentOTK());
	}

	public String getXWebGatewayURL(){
		if (DebugVars.isStaging()){
			return "https://test.t3secure.net/x-chargeweb.dll";
		}
		return "https://gw.t3secure.net/x-chargeweb.dll";
	}

	/**
	 * The token is put into the query string exactly as stored, replacing {OTK}; the host is
	 * chosen on each call from DebugVars.isStaging.
	 */
	public String getXWebFormURL(){
		if (DebugVars.isStaging()){
			return "https://integrator.t3secure.net/hpf/hpfmobile.aspx?otk={OTK}&Background-Color=F2F2F2&StyleButtons=ON&Devider=ON&VisualIndicator=ON&XWebSecureLogo=ON&Font-Size=20px".replace("{OTK}", getWebPaymentOTK());
		}
		return "https://online.t3secure.net/hpf/hpfmobile.aspx?otk={OTK}&Background-Color=F2F2F2&StyleButtons=ON&Devider=ON&VisualIndicator=ON&XWebSecureLogo=ON&Font-Size=20px".replace("{OTK}", getWebPaymentOTK());
	}

	//Work day hours duration
	public boolean isWorkDayHoursEnabled() {
		// Off when the preference is unset; offset and duration then read as 0.
		return getPrfBoolean("WORK_DAY_HOURS_ENABLED", false);
	}

	public int getWorkDayHoursStartOffset() {
		return getPrfInteger("WORK_DAY_HOURS_START_OFFSET", 0);
	}

	public int getWorkDayHoursDuration() {
		return getPrfInteger("WORK_DAY_HOURS_DURATION", 0);
	}
}
