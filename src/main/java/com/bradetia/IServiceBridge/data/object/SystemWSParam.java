package com.bradetia.IServiceBridge.data.object;

import com.bradetia.IServiceBridge.GlobalController;
import com.bradetia.IServiceBridge.WSParam;
import com.bradetia.IServiceBridge.utils.URLUTF8Encoder;

/**
 * Builds GET query strings for system-level lookups. Each one repeats the same prefix of Method,
 * Version, _cn (platform name) and _cv (app version), always read through
 * GlobalController.GCPublic(), then adds its own arguments.
 */
public class SystemWSParam extends WSParam {

	/**
	 * Each builder here writes its own Method value and does not use the method name passed to the
	 * base class.
	 */
	public SystemWSParam(String url, String identifier){
		super(url, "XXX");
		this.identifier = identifier;
	}
	
	/**
	 * Sent only by the device-active, trial and demo-account requests, not by the session-based
	 * ones.
	 */
	private String identifier;

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}
	
	/**
	 * This is the only request that carries Platform=3, and it sends neither Identifier nor
	 * SessionKey, so it works before any identifier is set or session exists.
	 */
	public String getRequestParamsAppVersion() {
		return getUrlGET()+"?Method=RetrieveAppVersion&Version="+ version() +"&_cn="+GlobalController.GCPublic().getDevice().getPlatformName() +"&_cv="+ GlobalController.GCPublic().getAppController().getAppVersion() + "&Platform=3" ;
	}
	
	/**
	 * The identifier is appended as stored, without encoding. A null identifier shows up as the
	 * text "null".
	 */
	public String getRequestParamsDeviceActive() {
		return getUrlGET()+"?Method=IsDeviceActive&Version="+ version() +"&_cn="+GlobalController.GCPublic().getDevice().getPlatformName() +"&_cv="+ GlobalController.GCPublic().getAppController().getAppVersion() + "&Identifier="+ getIdentifier();
	}
	
	public String getRequestParamsTrial() {
		return getUrlGET()+"?Method=RequestTrial&Version="+ version() +"&_cn="+GlobalController.GCPublic().getDevice().getPlatformName() +"&_cv="+ GlobalController.GCPublic().getAppController().getAppVersion() + "&Identifier="+ getIdentifier();
	}
	
	/**
	 * The email is URL-encoded so characters such as '+', '&' or spaces stay inside the EMail
	 * value and are not read as query syntax.
	 */
	public String getRequestParamsRegisterDemoAccount(String email) {
		return getUrlGET()+"?Method=RegisterDemoAccount&Version="+ version() +"&_cn="+GlobalController.GCPublic().getDevice().getPlatformName() +"&_cv="+ GlobalController.GCPublic().getAppController().getAppVersion() + "&Identifier="+ getIdentifier() + "&EMail="+ URLUTF8Encoder.encode(email);
	}
	
	/**
	 * getDeviceParams() is appended right after the app version with no separator. Its text has to
	 * begin with '&', or it runs into the _cv value.
	 */
	public String getRequestParamsDeviceSettings(GlobalController g) {
		//This call will query for and retrieve information regarding Mobile Device Settings.
		return getUrlGET()+"?Method=RetrieveDeviceSettings&Version="+ version() +"&_cn="+GlobalController.GCPublic().getDevice().getPlatformName() +"&_cv="+ GlobalController.GCPublic().getAppController().getAppVersion() + GlobalController.GCPublic().getDevice().getDeviceParams() + "&SessionKey="+g.getSessionKey();
	}
	
	/**
	 * The session key comes from the given controller, not from GCPublic(). parentType is written
	 * as a plain decimal, e.g. 2 becomes "&ParentType=2".
	 */
	public String getRequestParamsCustomFields(GlobalController g, int parentType) {
		//This call will query for and retrieve information regarding Custom Fields.
		return getUrlGET()+"?Method=RetrieveCustomFields&Version="+ version() +"&_cn="+GlobalController.GCPublic().getDevice().getPlatformName() +"&_cv="+ GlobalController.GCPublic().getAppController().getAppVersion() + "&SessionKey="+g.getSessionKey()+"&ParentType="+parentType;
	}
	
	/**
	 * The rest of the builders in this class share one pattern: the common prefix plus the session
	 * key of the controller passed in, and no other arguments except where shown.
	 */
	public String getRequestParamsActiveSubStatuses(GlobalController g) {
		//This call will query for and retrieve all active substatuses.
		return getUrlGET()+"?Method=RetrieveActiveSubStatuses&Version="+ version() +"&_cn="+GlobalController.GCPublic().getDevice().getPlatformName() +"&_cv="+ GlobalController.GCPublic().getAppController().getAppVersion() + "&SessionKey="+g.getSessionKey();
	}
	
	public String getRequestParamsRetrieveTaskStatusesAndSubStatuses(GlobalController g) {
		//This call will query for and retrieve Calendar Related Task Statuses and Task Substatuses.
		return getUrlGET()+"?Method=RetrieveTaskStatusesAndSubStatuses&Version="+ version() +"&_cn="+GlobalController.GCPublic().getDevice().getPlatformName() +"&_cv="+ GlobalController.GCPublic().getAppController().getAppVersion() + "&SessionKey="+g.getSessionKey();
	}
	
	public String getRequestParamsRetrieveAssigneeTree(GlobalController g) {
		//This call will query for and retrieve information regarding Assignee's.
		return getUrlGET()+"?Method=RetrieveAssigneeTree&Version="+ version() +"&_cn="+GlobalController.GCPublic().getDevice().getPlatformName() +"&_cv="+ GlobalController.GCPublic().getAppController().getAppVersion() + "&SessionKey="+g.getSessionKey();
	}
	
	public String getRequestTeamMembers(GlobalController g) {
		//This call will query for and retrieve information regarding Team Members.
		return getUrlGET()+"?Method=RetrieveTeamMembers&Version="+ version() +"&_cn="+GlobalController.GCPublic().getDevice().getPlatformName() +"&_cv="+ GlobalController.GCPublic().getAppController().getAppVersion() + "&SessionKey="+g.getSessionKey();
	}
	
	public String getRequestEmployees(GlobalController g) {
		//This call will query for and retrieve information regarding Employees.
		return getUrlGET()+"?Method=RetrieveEmployees&Version="+ version() +"&_cn="+GlobalController.GCPublic().getDevice().getPlatformName() +"&_cv="+ GlobalController.GCPublic().getAppController().getAppVersion() + "&SessionKey="+g.getSessionKey();
	}

	public String getRequestTimeCardSettings(GlobalController g) {
		//This call will query for and retrieve information regarding Time Card Settings.
		return getUrlGET()+"?Method=RetrieveTimeCardSettings&Version="+ version() +"&_cn="+GlobalController.GCPublic().getDevice().getPlatformName() +"&_cv="+ GlobalController.GCPublic().getAppController().getAppVersion() + "&SessionKey="+g.getSessionKey();
	}
	
	public String getRequestParamsCustomForms(GlobalController g) {
		//This call will query for and retrieve listing of Custom forms available.
		return getUrlGET()+"?Method=RetrieveForms&Version="+ version() +"&_cn="+GlobalController.GCPublic().getDevice().getPlatformName() +"&_cv="+ GlobalController.GCPublic().getAppController().getAppVersion() + "&SessionKey="+g.getSessionKey();
	}
	
	public String getRequestParamsEquipmentStatuses(GlobalController g) {
		//This call will query for and retrieve listing of status's configured for Equipment.
		//With 'tree' set to true, a tree structure is returned.
		return getUrlGET()+"?Method=RetrieveEquipmentStatuses&Version="+ version() +"&_cn="+GlobalController.GCPublic().getDevice().getPlatformName() +"&_cv="+ GlobalController.GCPublic().getAppController().getAppVersion() + "&SessionKey="+g.getSessionKey() + "&tree=true";
	}
	
	public String getRequestParamsCeoNoteCodes(GlobalController g) {
		//This call will query for and retrieve Note Codes.
		return getUrlGET()+"?Method=RetrieveNoteCodes&Version="+ version() +"&_cn="+GlobalController.GCPublic().getDevice().getPlatformName() +"&_cv="+ GlobalController.GCPublic().getAppController().getAppVersion() + "&SessionKey="+g.getSessionKey();
	}
	
	public String getRequestParamsPriceLevels(GlobalController g) {
		//This call will query for and retrieve listing and information regarding Price Levels.
		return getUrlGET()+"?Method=RetrievePriceLevels&Version="+ version() +"&_cn="+GlobalController.GCPublic().getDevice().getPlatformName() +"&_cv="+ GlobalController.GCPublic().getAppController().getAppVersion() + "&SessionKey="+g.getSessionKey();
	}
	
	public String getRequestParamsTeams(GlobalController g) {
		//This call will query for and retrieve listing information regarding system Teams.
		return getUrlGET()+"?Method=RetrieveTeams&Version="+ version() +"&_cn="+GlobalController.GCPublic().getDevice().getPlatformName() +"&_cv="+ GlobalController.GCPublic().getAppController().getAppVersion() + "&SessionKey="+g.getSessionKey();
	}
	
	public String getRequestParamsMarketingCodes(GlobalController g) {
		//This call will query for and retrieve listing and information regarding Marketing Codes.
		return getUrlGET()+"?Method=RetrieveMarketingCodes&Version="+ version() +"&_cn="+GlobalController.GCPublic().getDevice().getPlatformName() +"&_cv="+ GlobalController.GCPublic().getAppController().getAppVersion() + "&SessionKey="+g.getSessionKey();
	}
	
	public String getRequestParamsTaxCodes(GlobalController g) {
		//This call will query for and retrieve listing and information regarding Tax Codes.
		return getUrlGET()+"?Method=RetrieveTaxCodes&Version="+ version() +"&_cn="+GlobalController.GCPublic().getDevice().getPlatformName() +"&_cv="+ GlobalController.GCPublic().getAppController().getAppVersion() + "&SessionKey="+g.getSessionKey();
	}
	
	/**
	 * Unlike its neighbours, this call's Method value starts with "Get" and not "Retrieve".
	 */
	public String getRequestParamsGetAgreementTexts(GlobalController g) {
		//This call will query for and retrieve listing and information regarding Agreement Texts.
		return getUrlGET()+"?Method=GetAgreementTexts&Version="+ version() +"&_cn="+GlobalController.GCPublic().getDevice().getPlatformName() +"&_cv="+ GlobalController.GCPublic().getAppController().getAppVersion() + "&SessionKey="+g.getSessionKey();
	}
	
	public String getRequestParamsCustomerSubTypes(GlobalController g) {
		//This call will query for and retrieve listing and information regarding Customer Sub Types.
		return getUrlGET()+"?Method=RetrieveCustomerSubTypes&Version="+ version() +"&_cn="+GlobalController.GCPublic().getDevice().getPlatformName() +"&_cv="+ GlobalController.GCPublic().getAppController().getAppVersion() + "&SessionKey="+g.getSessionKey();
	}
	
	public String getRequestParamsNotesTemplates(GlobalController g) {
		//This call will query for and retrieve information regarding Notes Templates.
		return getUrlGET()+"?Method=RetrieveNotesTemplates&Version="+ version() +"&_cn="+GlobalController.GCPublic().getDevice().getPlatformName() +"&_cv="+ GlobalController.GCPublic().getAppController().getAppVersion() + "&SessionKey="+g.getSessionKey();
	}
	
	public String getRequestParamsCompanyProfiles(GlobalController g) {
		//This call will query for and retrieve listing and information regarding companies.
		return getUrlGET()+"?Method=RetrieveCompanyProfiles&Version="+ version() +"&_cn="+GlobalController.GCPublic().getDevice().getPlatformName() +"&_cv="+ GlobalController.GCPublic().getAppController().getAppVersion() + "&SessionKey="+g.getSessionKey();
	}
	
	public String getRequestParamsBranches(GlobalController g) {
		//This call will query for and retrieve listing and information regarding company Branches.
		return getUrlGET()+"?Method=RetrieveBranches&Version="+ version() +"&_cn="+GlobalController.GCPublic().getDevice().getPlatformName() +"&_cv="+ GlobalController.GCPublic().getAppController().getAppVersion() + "&SessionKey="+g.getSessionKey();
	}
	
}
