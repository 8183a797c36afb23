/*
 * Static helpers that turn service schedule objects into request strings: save and delete calls
 * for kit instances, add, remove and update calls for schedule lines, a tax calculation update for
 * a schedule, and a JSON array of line updates. Each URL string starts with the literal {{THEURL}}
 * token instead of a base address. It ends with the API version, the platform name and app version
 * from GlobalController.GCPublic(), and SessionKey=XXX followed by WSParam.newUUID(), not a key
 * from a controller. Text is URL-encoded in the query strings but written raw into the JSON.
 */
package com.bradetia.IServiceBridge.data.object;

import com.bradetia.IServiceBridge.GlobalController;
import com.bradetia.IServiceBridge.WSParam;
import com.bradetia.IServiceBridge.utils.URLUTF8Encoder;
import com.bradetia.ServiceBridge.equipment.serviceschedule.entity.ServiceSchedule;
import com.bradetia.ServiceBridge.equipment.serviceschedule.entity.ServiceScheduleItem;
import com.bradetia.ServiceBridge.equipment.serviceschedule.entity.ServiceScheduleKitInstance;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServiceScheduleLineItemWSParam {

	/**
	 * Shared query fragments that already include their leading ampersand and trailing equals
	 * sign, so each is followed directly by a value.
	 */
	public static String strEquipmentItemId = "&ScheduledServiceEquipmentId=";
	public static String strKitInstanceId = "&KitInstId=";
	public static String strLineId = "&LineId=";
	public static String strUpdateLineId = "&ScheduleLineId=";
	/**
	 * Used as a JSON key rather than a query fragment, hence no ampersand or equals sign.
	 */
	public static String strTaxUpdateLineId = "ScheduleLineId";

	public static String postSaveServiceScheduleKitInstance(ServiceScheduleKitInstance serviceScheduleKitInstance) {
		// Quantity goes through toPlainString, so a value such as 1E+1 is sent as 10 rather than
		// in exponent notation. The description is URL-encoded because it is free text.
		String strWSPostParam = "{{THEURL}}?Method=SaveEquipmentKitInstance"
				+ strEquipmentItemId
				+ serviceScheduleKitInstance.getEquipmentItemId() + strKitInstanceId
				+ serviceScheduleKitInstance.getId() 
				+ "&KitId=" + serviceScheduleKitInstance.getKitId()
				+ "&Qty=" + serviceScheduleKitInstance.getQuantity().toPlainString()
				+ "&Explanation=" + URLUTF8Encoder.encode(serviceScheduleKitInstance.getDescription())
				+ "&Version=" + WSParam.version() + "&_cn=" + GlobalController.GCPublic().getDevice().getPlatformName() +
				"&_cv="+GlobalController.GCPublic().getAppController().getAppVersion()
				+"&SessionKey=XXX"+ WSParam.newUUID();
		
		return strWSPostParam;
	}

	public static String postDeleteServiceScheduleKitInstance(ServiceScheduleKitInstance serviceScheduleKitInstance) {
		// Identifies the kit instance only by equipment item id and kit instance id; no kit,
		// quantity or description is sent.
		String strWSPostParam = "{{THEURL}}?Method=DeleteEquipmentKitInstance"
				+ strEquipmentItemId
				+ serviceScheduleKitInstance.getEquipmentItemId() + strKitInstanceId
				+ serviceScheduleKitInstance.getId() 
				+ "&Version=" + WSParam.version() + "&_cn=" + GlobalController.GCPublic().getDevice().getPlatformName() +
				"&_cv="+GlobalController.GCPublic().getAppController().getAppVersion()
				+"&SessionKey=XXX"+WSParam.newUUID();
		return strWSPostParam;
	}

	public static String postAddServiceScheduleLine(ServiceScheduleItem schLine) {
		// type 1 is a service line, anything else a product line
		String strWSPostParam = schLine.getType() == 1 ? "AddEquipmentService" : "AddEquipmentProduct";
		// The id and quantity parameter names are chosen separately, by type == 0: type 0 gives
		// ProductId and ProductQty, and any other value gives ServiceId and ServiceQty. Kit
		// instance and kit link ids are always sent, whatever the line type.
		String ret =  "{{THEURL}}?Method=" + strWSPostParam + strEquipmentItemId
				+ schLine.getEquipmentItemId() 
				+ (schLine.getType() == 0 ? "&ProductId=" : "&ServiceId=")
				+ schLine.getPartId()
				+ (schLine.getType() == 0 ? "&ProductQty=" : "&ServiceQty=")
				+ schLine.getQuantity().toPlainString()
				+ "&Price=" + schLine.getPrice().toPlainString() + "&Description="
				+ URLUTF8Encoder.encode(schLine.getDescription())
				+ "&TaxCodeId="
				+ schLine.getTaxCodeId()
				+ "&TaxRate="
				+ schLine.getTaxRate().toPlainString() 
				+ strKitInstanceId
				+ schLine.getKitInstanceId() + "&KitLinkId="
			    + schLine.getKitLinkId() + "&Version="+ WSParam.version() + "&_cn=" + GlobalController.GCPublic().getDevice().getPlatformName() + 
			    		"&_cv="+GlobalController.GCPublic().getAppController().getAppVersion()
			    	+"&SessionKey=XXX"+WSParam.newUUID();
		return ret;
	}

	public static String postRemoveServiceScheduleLine(ServiceScheduleItem schLine) {
		String strWSPostParam = "{{THEURL}}?Method=";
		// Same type rule as the add call: 1 removes a service, and any other value removes a
		// product.
		strWSPostParam += schLine.getType() == 1 ? "RemoveEquipmentService" : "RemoveEquipmentProduct";

		// The line is identified by LineId together with the equipment item id.
		return strWSPostParam + strLineId + schLine.getLineId()
				+ strEquipmentItemId + schLine.getEquipmentItemId() + "&Version=" + WSParam.version()
				+ "&_cn=" + GlobalController.GCPublic().getDevice().getPlatformName() + "&_cv="+GlobalController.GCPublic().getAppController().getAppVersion()
				+"&SessionKey=XXX"+WSParam.newUUID();
	}

	public static String postUpdateServiceScheduleLine(ServiceScheduleItem schLine) {
		String strWSPostParam = "ChangeEquipmentLine";
		// Unlike the add call, the line id goes under ScheduleLineId and the values under
		// NewPrice, Quantity and NewDescription. LineType collapses the type to 0 or 1: 0 stays 0,
		// and any other value, for example 2, becomes 1.
		String ret =  "{{THEURL}}?Method=" + strWSPostParam + strUpdateLineId
				+ schLine.getLineId() + strEquipmentItemId
				+ schLine.getEquipmentItemId() 
				+ "&NewPrice=" + schLine.getPrice().toPlainString()
				+ "&Quantity="+ schLine.getQuantity().toPlainString()
				+ "&NewDescription="+ URLUTF8Encoder.encode(schLine.getDescription())
				+ "&LineType="+ (schLine.getType()==0?0:1)
				+ "&TaxCodeId="+ schLine.getTaxCodeId()
				+ "&TaxRate="+ schLine.getTaxRate().toPlainString() 
			     + "&Version="+ WSParam.version() + "&_cn=" + GlobalController.GCPublic().getDevice().getPlatformName() + 
			    		 "&_cv="+GlobalController.GCPublic().getAppController().getAppVersion()+"&SessionKey=XXX"+WSParam.newUUID();
		
		return ret;
	}
	public static String postUpdateEquipmentTaxCalculationAndLines(ServiceSchedule serviceSchedule) {
		String strWSPostParam = "UpdateEquipmentTaxCalculationAndLines";
		
		// Sends only the equipment item id and the schedule's tax calculation type; no line data
		// is included.
		String ret =  "{{THEURL}}?Method=" + strWSPostParam + strEquipmentItemId
				+ serviceSchedule.getEquipmentItemId() 
				+ "&TaxCalculation=" + serviceSchedule.getTaxCalculationType()
			     + "&Version="+ WSParam.version() + "&_cn=" + GlobalController.GCPublic().getDevice().getPlatformName() + 
			    		 "&_cv="+GlobalController.GCPublic().getAppController().getAppVersion()+"&SessionKey=XXX"+WSParam.newUUID();
		
		return ret;
	}

	public static String getUpdateEquipmentTaxCalculationLineUpdateJsonString(List<ServiceScheduleItem> scheduleLines) {
		// Stays empty if building the array throws, because the catch below swallows the
		// exception; callers then get "" rather than an error.
		String jsonStr = "";
		
		try {
			JSONArray jsonArray = new JSONArray();
			ServiceScheduleItem line;
			// An empty list yields "[]", not "".
			for(int i=0; i<scheduleLines.size();i++){
				JSONObject obj = new JSONObject();
				line = scheduleLines.get(i);
					// The key comes from strTaxUpdateLineId, so it matches the ScheduleLineId
					// query name used by the single-line update.
					obj.put(strTaxUpdateLineId, line.getLineId());
					obj.put("NewPrice",line.getPrice().toPlainString());
					obj.put("Quantity", line.getQuantity().toPlainString());
					// The description is written unencoded because JSONArray.toString does its own
					// escaping. org.json's put removes the key when the value is null.
					obj.put("NewDescription", line.getDescription());
					obj.put("TaxCodeId", line.getTaxCodeId());
					// TaxRate is put as the object itself, not through toPlainString like price
					// and quantity, so its JSON form is whatever org.json produces for that type.
					obj.put("TaxRate", line.getTaxRate());
					jsonArray.put(obj);
				}
	    	jsonStr = jsonArray.toString();
		} catch(Exception e) {
			
		}
		
		return jsonStr;
	}
}
