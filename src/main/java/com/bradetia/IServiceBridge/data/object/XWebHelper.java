/*
 * Builds XML requests for an XWeb gateway OTK flow and reads the XML responses. getOTKXML asks for
 * an alias-create transaction, and checkOTKResponse pulls out the OTK when the response code is
 * 100. getOTKPollXML wraps that OTK in a poll request, and repeatPollResponse tells the caller
 * whether to poll again. Once a poll returns code 5, getAliasResponse turns the response into a
 * Payment. Each request reads the XWeb ID, terminal ID, auth key and industry from the
 * GlobalController it receives.
 */
package com.bradetia.IServiceBridge.data.object;

import com.bradetia.IServiceBridge.GlobalController;
import com.bradetia.IServiceBridge.WSParam;
import com.bradetia.IServiceBridge.WSResult;
import com.bradetia.IServiceBridge.data.entity.Payment;
import com.bradetia.IServiceBridge.utils.DateUtils;
import com.bradetia.SysLog;

import java.util.Calendar;

import org.w3c.dom.Element;

public class XWebHelper extends WSParam {

	/**
	 * Gives WSParam an empty method name. Every helper here is static and takes what it needs as
	 * arguments.
	 */
	public XWebHelper(String urlGET) {
		super(urlGET, "");
	}
	
	/**
	 * Controller values are concatenated straight into the element text. The spec version is fixed
	 * at XWebSecure3.3.
	 */
	public static String getOTKXML(GlobalController gc) {
		String xml = "";
		xml += "<?xml version=\"1.0\"?>";
		xml += "<GatewayRequest>";
		xml += "<XWebID>" + gc.getCCXWebID() + "</XWebID>"; //XWeb ID
		xml += "<TerminalID>" + gc.getCCTerminalID() + "</TerminalID>";
		xml += "<AuthKey>" + gc.getCCAuthKey() + "</AuthKey>"; //XWeb Authentication Key
		xml += "<Industry>" + gc.getCCIndustryType() + "</Industry>"; //User's industry
		xml += "<SpecVersion>XWebSecure3.3</SpecVersion>";
		xml += "<TransactionType>";
		xml += "AliasCreateTransaction";
		xml += "</TransactionType>";
		xml += "</GatewayRequest>";
		return xml;
	}
	
	/**
	 * Adds the OTK and ResponseMode POLL to the same credential fields; the element order differs
	 * from getOTKXML.
	 */
	public static String getOTKPollXML(GlobalController gc, String otk) {
		String xml = "";
		xml += "<?xml version=\"1.0\"?>";
		xml += "<GatewayRequest>";
		xml += "<OTK>" + otk + "</OTK>"; //OTK
		xml += "<ResponseMode>POLL</ResponseMode>";
		xml += "<SpecVersion>XWebSecure3.3</SpecVersion>";
		xml += "<XWebID>" + gc.getCCXWebID() + "</XWebID>"; //XWeb ID
		xml += "<TerminalID>" + gc.getCCTerminalID() + "</TerminalID>";
		xml += "<AuthKey>" + gc.getCCAuthKey() + "</AuthKey>"; //XWeb Authentication Key
		xml += "<Industry>" + gc.getCCIndustryType() + "</Industry>"; //User's industry
		xml += "</GatewayRequest>";
		return xml;
	}

	/**
	 * Returns "" for a failed result, for a missing document, for any code other than 100, and for
	 * any parse error. For example, code "100" with <OTK>abc</OTK> gives "abc", while code "102"
	 * gives "".
	 */
	public static String checkOTKResponse(WSResult result) {
		if (!result.isSuccess() || result.getXmlDocument() == null)
			return "";
		String respOTK = "";
		int responseCode = -1;
		try {
			Element gatewayResponse = (Element)result.getXmlDocument().getElementsByTagName("GatewayResponse").item(0);
			
			//check response code
			Element responseCodeElem = (Element)gatewayResponse.getElementsByTagName("ResponseCode").item(0);
			// An empty element has no child node, so item(0) is null and the call throws. The
			// catch below then logs the error and "" is returned.
			String responseCodeStr = responseCodeElem.getChildNodes().item(0).getNodeValue();
			responseCode = Integer.parseInt(responseCodeStr);

			if (responseCode == 100) {
		    	//grab OTK
		    	Element otkElem = (Element)gatewayResponse.getElementsByTagName("OTK").item(0);
		    	respOTK = otkElem.getChildNodes().item(0).getNodeValue();			
			}
		} catch (Exception ex) {
			SysLog.print("Error in parsing OTK response: " + ex.getMessage()); 
		}
		return respOTK;
	}
	
	/**
	 * A true result means poll again. A failed result or missing document gives true, code 102
	 * gives true, and codes 0, 5, 7, 101 and 103 give false. Any other code logs an unknown state
	 * and gives false.
	 */
	public static boolean repeatPollResponse(WSResult result) {
		if (!result.isSuccess() || result.getXmlDocument() == null)
			return true;
		try {
			//check return code
			int responseCode = -1;
			Element gatewayResponse = (Element)result.getXmlDocument().getElementsByTagName("GatewayResponse").item(0);
			Element responseCodeElem = (Element)gatewayResponse.getElementsByTagName("ResponseCode").item(0);
			String responseCodeStr = responseCodeElem.getChildNodes().item(0).getNodeValue();
			responseCode = Integer.parseInt(responseCodeStr);
	    	
	    	switch(responseCode)
	    	{
	    	case 0:
	    	case 5: //successfully processed
	    	case 7:
	    	case 101:
	    	case 103:
	    		SysLog.print("Polling: Response code " + responseCode + " returned");
	    		return false;
	    	case 102: //pending
	    		SysLog.print("Polling: Result pending returned.");
	    		return true;
	    	default:
	    		SysLog.print("Polling: unknown state!");
	    		return false;
	    	}
		} catch (Exception ex) {
			SysLog.print("Error in parsing Poll response: " + ex.getMessage()); 
		}
		// This line is reached only when parsing threw, so a response that cannot be read causes
		// another poll.
		return true;
	}
	
	/**
	 * Returns true only when ResponseCode parses to exactly 5. Failure, a missing document, any
	 * other code or a parse error all give false.
	 */
	public static boolean checkPollResponse(WSResult result) {
		if (!result.isSuccess() || result.getXmlDocument() == null)
			return false;
		try {
			//check return code
			int responseCode = -1;
			Element gatewayResponse = (Element)result.getXmlDocument().getElementsByTagName("GatewayResponse").item(0);
			Element responseCodeElem = (Element)gatewayResponse.getElementsByTagName("ResponseCode").item(0);
			String responseCodeStr = responseCodeElem.getChildNodes().item(0).getNodeValue();
			responseCode = Integer.parseInt(responseCodeStr);

			if (responseCode == 5) 
				return true;
		} catch (Exception ex) {
			SysLog.print("Error in parsing Poll response: " + ex.getMessage()); 
		}
		return false;
	}
	
	/**
	 * Returns null unless checkPollResponse accepts the result, or when any of Alias,
	 * MaskedAcctNum, ExpDate or CardType is missing or empty. The document is searched again here
	 * after checkPollResponse has already parsed it.
	 */
	public static Payment getAliasResponse(WSResult result) {
		if (!checkPollResponse(result))
			return null;
		try {
			// The new payment gets type 3, the current time, a zero amount, and the alias stored
			// in the public Alias field. The expiry text goes through DateUtils.parseWebExpDate,
			// and the card type name goes through EnumSB.CardNameToType.
			Payment p = new Payment(true);
			p.setType(3);
			p.setDate(Calendar.getInstance());
			Element gatewayResponse = (Element)result.getXmlDocument().getElementsByTagName("GatewayResponse").item(0);
			p.Alias = ((Element)gatewayResponse.getElementsByTagName("Alias").item(0)).getChildNodes().item(0).getNodeValue();
			p.setCcNumber(((Element)gatewayResponse.getElementsByTagName("MaskedAcctNum").item(0)).getChildNodes().item(0).getNodeValue());
			p.setCardExpiration(DateUtils.parseWebExpDate(((Element)gatewayResponse.getElementsByTagName("ExpDate").item(0)).getChildNodes().item(0).getNodeValue()));
			p.setCardType(EnumSB.CardNameToType(((Element)gatewayResponse.getElementsByTagName("CardType").item(0)).getChildNodes().item(0).getNodeValue()));
			p.setAmount(0.0);
			return p;
		} catch (Exception ex) {
			SysLog.print("Error in parsing Alias response: " + ex.getMessage()); 
		}
		return null;
	}
}
