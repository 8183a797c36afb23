/*
 * Holds one job or estimate as a single wide row of the Job table, with its child lists and
 * in-memory edit state. Data enters through inflateFromCursor by column position, inflateJSON from
 * a JSONObject and inflateFromReader from a stream; the last two end in afterServerInflate, which
 * marks the job synced, commits the notes and fills a missing BalanceDue. Data leaves through the
 * full insert, the main update and many narrow UPDATE statements, each writing one group of
 * columns. Device-only columns (sync status, dirty counters, deletion marker) stay out of the main
 * update, and update() copies only server fields from a fresh download.
 */
package com.bradetia.IServiceBridge.data.entity;

import com.bradetia.IServiceBridge.GlobalController;
import com.bradetia.IServiceBridge.data.Binder;
import com.bradetia.IServiceBridge.data.Endesc;
import com.bradetia.IServiceBridge.data.IEntity;
import com.bradetia.IServiceBridge.data.IntStringObj;
import com.bradetia.IServiceBridge.iservice.ICursor;
import com.bradetia.IServiceBridge.iservice.IStatement;
import com.bradetia.IServiceBridge.iview.ICustomFieldsOwner;
import com.bradetia.IServiceBridge.utils.DateUtils;
import com.bradetia.IServiceBridge.utils.OtherUtils;
import com.bradetia.IServiceBridge.utils.StringUtilis;
import com.bradetia.ServiceBridge.client.AppGlobal;
import com.bradetia.ServiceBridge.helper.LineItemHelper;
import com.bradetia.SysLog;
import com.bradetia.core.entity.Entity2;
import com.bradetia.sb.helpers.JSONHelper;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One job or estimate (one visit of a possibly recurring service schedule) as stored in the Job
 * table. It is read from a cursor (JobsDBParam.getSelectSQL: the table columns followed by jpID and
 * hasSignature), from a JSON object (RetrieveJob, RetrieveJobsByLocation, UpdateJobTeam) or from a
 * streaming reader (RetrieveAllJobs, RetrievePastNotFinishedJobs), and written through prepared
 * statements whose column positions come from the Endesc constants.
 * <p>
 * JSON keys read (the first spelling listed is the one the client expects): JobId, ScheduleId,
 * BatchJobId, WorkOrderNumber, JobNumText, EstimateNr, EstimateId, JobType (0 job, 1 estimate),
 * JobCategoryId, CreatedOn, Subject, StatusId, StatusName, SubstatusId, SubstatusName,
 * StartDateTime (ISO or /Date(ms+hhmm)/; null for any-time jobs), StartTime (seconds after
 * midnight, null for no time), Duration (seconds), ArriveWindow (minutes), DisplayOrder, TeamId,
 * TeamName, TeamMembers and SalesReps (arrays of employee ids), SalesRepId, IsMyJob,
 * IsSupervisorJob, customer (CustomerId, CustomerName, CompanyName, CustomerSubType, TPBPayer,
 * ProfileId, MarketingCodeId, Campaign, CustomerPaymentMethod), location (LocationId, LocationName,
 * Address1..3, City, StateOrProvince, PostalCode, MapCode, Access, Latitude, Longitude, BranchId,
 * ZoneId, ZonePricingID, ZoneActive), contact (ContactId, ContactName, Email, Phone1..4,
 * Phone1Type..Phone4Type), notes (PrivateNotes, WorkOrderNotes, InvoiceNotes and their ..NA flags,
 * SpecialInstructions, AdditionalInstructions, SignatureName), money (SubTotal, ThirdPartyTotal,
 * Taxes, GrandTotal, PaymentsTotal, BalanceDue, TaxRate1..3, TaxCalculation, PriceLevelId,
 * PricingGroupId, ProdNoCharge, ServNoCharge), ServConId, ServConOrgId, ServConSubject, OSEquipId,
 * OSManufac, OSModelNo, OSSerialNumber, WODocGuid, ParentEstimateDocGuid, Editor, OrderType,
 * District, SalesRegion, Store, JobType1Id/SKU/Description/Lines, JobType2Id/SKU/Description/Lines,
 * ReminderOffset, ReminderMessage, Extra1..Extra25, recurrence (RecOption, Daily, Weekly, Monthly,
 * MonthlyNth, Custom, Occur, RecurEndDate), ArriveTime, TimeOnLocation and the arrays JobLines,
 * KitInstances, ThirdPartyBillers, CustomFields, Attachments, Equipment, ToDos, Photos.
 */
public class Job extends IEntity implements Entity2, ICustomFieldsOwner.ICustomFieldsEntity {

	public static String DB_TABLE_NAME = "Job";

	/**
	 * Each idx is the position inflateFromCursor reads the column from; insert placeholders are
	 * numbered idx + 1. A new column takes the next idx and goes at the same place in the schema,
	 * the insert SQL and bindInsertStatement, and the two computed columns move up.
	 */
	public static Endesc col_jobID = new Endesc(0, "jobID", "INTEGER");
	/**
	 * getJobIdUpdateSQL replaces scheduleID together with jobID when a device-made job gets its
	 * server ids.
	 */
	public static Endesc col_scheduleID = new Endesc(1, "scheduleID", "INTEGER");
	/**
	 * batchJobID groups the visits that share invoice notes in
	 * getPrepareInvoiceNotesVisitUpdateSQL; its field is an int, not a long.
	 */
	public static Endesc col_batchJobID = new Endesc(2, "batchJobID", "INTEGER");
	public static Endesc col_workOrderNumber = new Endesc(3, "workOrderNumber", "TEXT");
	public static Endesc col_jobNumText = new Endesc(4, "jobNumText", "TEXT");
	public static Endesc col_estimateNr = new Endesc(5, "estimateNr", "TEXT");
	public static Endesc col_estimateId = new Endesc(6, "estimateId", "INTEGER");
	/**
	 * isEstimate reads jobType.
	 */
	public static Endesc col_jobType = new Endesc(7, "jobType", "INTEGER");
	public static Endesc col_categoryId = new Endesc(8, "categoryId", "INTEGER");
	/**
	 * creationDate and every other date column are TEXT holding the ISO 8601 form that calToDB
	 * writes, or NULL for a null Calendar.
	 */
	public static Endesc col_creationDate = new Endesc(9, "creationDate", "TEXT");
	public static Endesc col_summary = new Endesc(10, "summary", "TEXT");
	public static Endesc col_statusID = new Endesc(11, "statusID", "INTEGER");
	public static Endesc col_statusName = new Endesc(12, "statusName", "TEXT");
	public static Endesc col_subStatusID = new Endesc(13, "subStatusID", "INTEGER");
	public static Endesc col_subStatusName = new Endesc(14, "subStatusName", "TEXT");
	/**
	 * startDate holds the date and, after setNewStartTime, the same time of day; a job with no
	 * date stores NULL.
	 */
	public static Endesc col_startDate = new Endesc(15, "startDate", "TEXT");
	/**
	 * startTime is seconds after midnight, NULL when the job has no time of day.
	 */
	public static Endesc col_startTime = new Endesc(16, "startTime", "INTEGER");
	/**
	 * duration is in seconds; a new job and JSON without Duration both get 3600.
	 */
	public static Endesc col_duration = new Endesc(17, "duration", "INTEGER");
	/**
	 * arriveWindow is TEXT holding a number of minutes, which getArriveWindowMinutes reads.
	 */
	public static Endesc col_arriveWindow = new Endesc(18, "arriveWindow", "TEXT");
	public static Endesc col_displayOrder = new Endesc(19, "displayOrder", "INTEGER");
	public static Endesc col_teamId = new Endesc(20, "teamId", "INTEGER");
	public static Endesc col_teamName = new Endesc(21, "teamName", "TEXT");
	/**
	 * teamMembers and salesReps store comma-separated employee ids, taken from teamMembersIds and
	 * salesRepIds.
	 */
	public static Endesc col_teamMembers = new Endesc(22, "teamMembers", "TEXT");
	public static Endesc col_salesRepId = new Endesc(23, "salesRepId", "INTEGER");
	public static Endesc col_salesReps = new Endesc(24, "salesReps", "TEXT");
	/**
	 * isMyJob and isSupervisorJob are not in the main update; each has its own statement.
	 */
	public static Endesc col_isMyJob = new Endesc(25, "isMyJob", "INTEGER");
	public static Endesc col_isSupervisorJob = new Endesc(26, "isSupervisorJob", "INTEGER");
	public static Endesc col_customerID = new Endesc(27, "customerID", "INTEGER");
	public static Endesc col_customerName = new Endesc(28, "customerName", "TEXT");
	public static Endesc col_companyName = new Endesc(29, "companyName", "TEXT");
	public static Endesc col_customerSubType = new Endesc(30, "customerSubType", "TEXT");
	public static Endesc col_TPBPayer = new Endesc(31, "TPBPayer", "INTEGER");
	public static Endesc col_profileId = new Endesc(32, "profileId", "INTEGER");
	public static Endesc col_marketingCodeId = new Endesc(33, "marketingCodeId", "INTEGER");
	public static Endesc col_campaign = new Endesc(34, "campaign", "TEXT");
	public static Endesc col_customerPaymentMethod = new Endesc(35, "customerPaymentMethod", "TEXT");
	/**
	 * The location block, from locationId to zoneActive, is master data copied from CeoLocation
	 * and refreshed by the location info statements.
	 */
	public static Endesc col_locationId = new Endesc(36, "locationId", "INTEGER");
	public static Endesc col_locationName = new Endesc(37, "locationName", "TEXT");
	public static Endesc col_address1 = new Endesc(38, "address1", "TEXT");
	public static Endesc col_address2 = new Endesc(39, "address2", "TEXT");
	public static Endesc col_address3 = new Endesc(40, "address3", "TEXT");
	public static Endesc col_city = new Endesc(41, "city", "TEXT");
	public static Endesc col_stateOrProvince = new Endesc(42, "stateOrProvince", "TEXT");
	public static Endesc col_postalCode = new Endesc(43, "postalCode", "TEXT");
	public static Endesc col_mapCode = new Endesc(44, "mapCode", "TEXT");
	public static Endesc col_access = new Endesc(45, "access", "TEXT");
	public static Endesc col_latitude = new Endesc(46, "latitude", "TEXT");
	public static Endesc col_longitude = new Endesc(47, "longitude", "TEXT");
	/**
	 * The captured coordinates are per-job device values, separate from the location coordinates
	 * that master-data updates overwrite; the main update leaves them out.
	 */
	public static Endesc col_capturedLatitude = new Endesc(48, "capturedLatitude", "TEXT");
	public static Endesc col_capturedLongitude = new Endesc(49, "capturedLongitude", "TEXT");
	public static Endesc col_companyBranchId = new Endesc(50, "companyBranchId", "INTEGER");
	public static Endesc col_zoneId = new Endesc(51, "zoneId", "INTEGER");
	public static Endesc col_zonePricingID = new Endesc(52, "zonePricingID", "INTEGER");
	public static Endesc col_zoneActive = new Endesc(53, "zoneActive", "INTEGER");
	/**
	 * getPrepareContactInfoUpdateSQL refreshes the contact block through contactId.
	 */
	public static Endesc col_contactId = new Endesc(54, "contactId", "INTEGER");
	public static Endesc col_contactName = new Endesc(55, "contactName", "TEXT");
	public static Endesc col_email = new Endesc(56, "email", "TEXT");
	public static Endesc col_phone1 = new Endesc(57, "phone1", "TEXT");
	public static Endesc col_phone2 = new Endesc(58, "phone2", "TEXT");
	public static Endesc col_phone3 = new Endesc(59, "phone3", "TEXT");
	public static Endesc col_phone4 = new Endesc(60, "phone4", "TEXT");
	public static Endesc col_phoneType1 = new Endesc(61, "phoneType1", "TEXT");
	public static Endesc col_phoneType2 = new Endesc(62, "phoneType2", "TEXT");
	public static Endesc col_phoneType3 = new Endesc(63, "phoneType3", "TEXT");
	public static Endesc col_phoneType4 = new Endesc(64, "phoneType4", "TEXT");
	public static Endesc col_privateNotes = new Endesc(65, "privateNotes", "TEXT");
	public static Endesc col_workOrderNotes = new Endesc(66, "workOrderNotes", "TEXT");
	public static Endesc col_invoiceNotes = new Endesc(67, "invoiceNotes", "TEXT");
	/**
	 * The three Old columns hold the committed notes that isPrivateNotesChanged and its siblings
	 * compare with.
	 */
	public static Endesc col_privateNotesOld = new Endesc(68, "privateNotesOld", "TEXT");
	public static Endesc col_workOrderNotesOld = new Endesc(69, "workOrderNotesOld", "TEXT");
	public static Endesc col_invoiceNotesOld = new Endesc(70, "invoiceNotesOld", "TEXT");
	/**
	 * The NA flags are INTEGER columns that getBoolean2 reads back as booleans.
	 */
	public static Endesc col_privateNotesNA = new Endesc(71, "privateNotesNA", "INTEGER");
	public static Endesc col_workOrderNotesNA = new Endesc(72, "workOrderNotesNA", "INTEGER");
	public static Endesc col_invoiceNotesNA = new Endesc(73, "invoiceNotesNA", "INTEGER");
	public static Endesc col_specialInstructions = new Endesc(74, "specialInstructions", "TEXT");
	public static Endesc col_additionalInstructions = new Endesc(75, "additionalInstructions", "TEXT");
	public static Endesc col_signatureName = new Endesc(76, "signatureName", "TEXT");
	/**
	 * Totals and rates are FLOAT and may hold NULL, which inflateFromCursor keeps as null.
	 */
	public static Endesc col_subTotal = new Endesc(77, "subTotal", "FLOAT");
	public static Endesc col_thirdPartyTotal = new Endesc(78, "thirdPartyTotal", "FLOAT");
	public static Endesc col_taxes = new Endesc(79, "taxes", "FLOAT");
	public static Endesc col_grandTotal = new Endesc(80, "grandTotal", "FLOAT");
	public static Endesc col_paymentsTotal = new Endesc(81, "paymentsTotal", "FLOAT");
	public static Endesc col_balanceDue = new Endesc(82, "balanceDue", "FLOAT");
	public static Endesc col_taxRate1 = new Endesc(83, "taxRate1", "FLOAT");
	public static Endesc col_taxRate2 = new Endesc(84, "taxRate2", "FLOAT");
	public static Endesc col_taxRate3 = new Endesc(85, "taxRate3", "FLOAT");
	public static Endesc col_taxCalculationType = new Endesc(86, "taxCalculationType", "INTEGER");
	public static Endesc col_priceLevelID = new Endesc(87, "priceLevelID", "INTEGER");
	public static Endesc col_priceGroupId = new Endesc(88, "priceGroupId", "INTEGER");
	public static Endesc col_prodNoCharge = new Endesc(89, "prodNoCharge", "INTEGER");
	public static Endesc col_servNoCharge = new Endesc(90, "servNoCharge", "INTEGER");
	public static Endesc col_servConId = new Endesc(91, "servConId", "INTEGER");
	public static Endesc col_servConOrgID = new Endesc(92, "servConOrgID", "INTEGER");
	public static Endesc col_servConSubject = new Endesc(93, "servConSubject", "TEXT");
	public static Endesc col_OSEquipID = new Endesc(94, "OSEquipID", "INTEGER");
	public static Endesc col_OSManufac = new Endesc(95, "OSManufac", "TEXT");
	public static Endesc col_OSModelNo = new Endesc(96, "OSModelNo", "TEXT");
	public static Endesc col_OSSerialNumber = new Endesc(97, "OSSerialNumber", "TEXT");
	public static Endesc col_WODocGuid = new Endesc(98, "WODocGuid", "TEXT");
	public static Endesc col_parentEstimateDocGuid = new Endesc(99, "parentEstimateDocGuid", "TEXT");
	public static Endesc col_editor = new Endesc(100, "editor", "TEXT");
	public static Endesc col_orderType = new Endesc(101, "orderType", "TEXT");
	public static Endesc col_district = new Endesc(102, "district", "TEXT");
	public static Endesc col_salesRegion = new Endesc(103, "salesRegion", "TEXT");
	public static Endesc col_store = new Endesc(104, "store", "TEXT");
	public static Endesc col_jobType1Id = new Endesc(105, "jobType1Id", "INTEGER");
	public static Endesc col_jobType1SKU = new Endesc(106, "jobType1SKU", "TEXT");
	public static Endesc col_jobType1Description = new Endesc(107, "jobType1Description", "TEXT");
	public static Endesc col_jobType1Lines = new Endesc(108, "jobType1Lines", "TEXT");
	public static Endesc col_jobType2Id = new Endesc(109, "jobType2Id", "INTEGER");
	public static Endesc col_jobType2SKU = new Endesc(110, "jobType2SKU", "TEXT");
	public static Endesc col_jobType2Description = new Endesc(111, "jobType2Description", "TEXT");
	public static Endesc col_jobType2Lines = new Endesc(112, "jobType2Lines", "TEXT");
	public static Endesc col_reminderOffset = new Endesc(113, "reminderOffset", "INTEGER");
	public static Endesc col_reminderMessage = new Endesc(114, "reminderMessage", "TEXT");
	/**
	 * Extra1 to Extra25 are free-text slots addressed by number through getExtraFieldValue and
	 * setExtraFieldValue.
	 */
	public static Endesc col_Extra1 = new Endesc(115, "Extra1", "TEXT");
	public static Endesc col_Extra2 = new Endesc(116, "Extra2", "TEXT");
	public static Endesc col_Extra3 = new Endesc(117, "Extra3", "TEXT");
	public static Endesc col_Extra4 = new Endesc(118, "Extra4", "TEXT");
	public static Endesc col_Extra5 = new Endesc(119, "Extra5", "TEXT");
	public static Endesc col_Extra6 = new Endesc(120, "Extra6", "TEXT");
	public static Endesc col_Extra7 = new Endesc(121, "Extra7", "TEXT");
	public static Endesc col_Extra8 = new Endesc(122, "Extra8", "TEXT");
	public static Endesc col_Extra9 = new Endesc(123, "Extra9", "TEXT");
	public static Endesc col_Extra10 = new Endesc(124, "Extra10", "TEXT");
	public static Endesc col_Extra11 = new Endesc(125, "Extra11", "TEXT");
	public static Endesc col_Extra12 = new Endesc(126, "Extra12", "TEXT");
	public static Endesc col_Extra13 = new Endesc(127, "Extra13", "TEXT");
	public static Endesc col_Extra14 = new Endesc(128, "Extra14", "TEXT");
	public static Endesc col_Extra15 = new Endesc(129, "Extra15", "TEXT");
	public static Endesc col_Extra16 = new Endesc(130, "Extra16", "TEXT");
	public static Endesc col_Extra17 = new Endesc(131, "Extra17", "TEXT");
	public static Endesc col_Extra18 = new Endesc(132, "Extra18", "TEXT");
	public static Endesc col_Extra19 = new Endesc(133, "Extra19", "TEXT");
	public static Endesc col_Extra20 = new Endesc(134, "Extra20", "TEXT");
	public static Endesc col_Extra21 = new Endesc(135, "Extra21", "TEXT");
	public static Endesc col_Extra22 = new Endesc(136, "Extra22", "TEXT");
	public static Endesc col_Extra23 = new Endesc(137, "Extra23", "TEXT");
	public static Endesc col_Extra24 = new Endesc(138, "Extra24", "TEXT");
	public static Endesc col_Extra25 = new Endesc(139, "Extra25", "TEXT");
	/**
	 * recOption defaults to -1, the value initiateBlank and resetRecFieldsValues also give; the
	 * recurrence columns have their own update.
	 */
	public static Endesc col_recOption = new Endesc(140, "recOption", "INTEGER");
	public static Endesc col_recDaily = new Endesc(141, "recDaily", "TEXT");
	public static Endesc col_recWeekly = new Endesc(142, "recWeekly", "TEXT");
	public static Endesc col_recMonthly = new Endesc(143, "recMonthly", "INTEGER");
	public static Endesc col_recMonthlyNth = new Endesc(144, "recMonthlyNth", "INTEGER");
	public static Endesc col_recCustom = new Endesc(145, "recCustom", "TEXT");
	public static Endesc col_recOccur = new Endesc(146, "recOccur", "INTEGER");
	public static Endesc col_recEndDate = new Endesc(147, "recEndDate", "TEXT");
	/**
	 * The columns from timeArrive to the end are device state: the insert writes them, the main
	 * update does not, and narrower statements maintain them.
	 */
	public static Endesc col_timeArrive = new Endesc(148, "timeArrive", "TEXT");
	public static Endesc col_timeLastStart = new Endesc(149, "timeLastStart", "TEXT");
	public static Endesc col_timeDurationElapse = new Endesc(150, "timeDurationElapse", "INTEGER");
	public static Endesc col_durationBeforeToday = new Endesc(151, "durationBeforeToday", "INTEGER");
	public static Endesc col_lastHelpGuideStep = new Endesc(152, "lastHelpGuideStep", "INTEGER");
	public static Endesc col_reminderShown = new Endesc(153, "reminderShown", "INTEGER");
	/**
	 * isCreated is 1 for a job made on the device. Together with syncStatus it decides the
	 * deletion exemption and which jobs get the pricing updates for unsubmitted jobs.
	 */
	public static Endesc col_isCreated = new Endesc(154, "isCreated", "INTEGER");
	public static Endesc col_syncStatus = new Endesc(155, "syncStatus", "INTEGER");
	/**
	 * deleteMarker 1 puts the row in the set that getMarkedForDeletionDeleteSQL removes.
	 */
	public static Endesc col_deleteMarker = new Endesc(156, "deleteMarker", "INTEGER");
	/**
	 * SetDirty* changes the dirty counters in memory and the dirty builders change them in SQL;
	 * several Binder lists also write them.
	 */
	public static Endesc col_dirty_job = new Endesc(157, "dirty_job", "INTEGER");
	public static Endesc col_dirty_status = new Endesc(158, "dirty_status", "INTEGER");
	public static Endesc col_dirty_notes = new Endesc(159, "dirty_notes", "INTEGER");
	public static Endesc col_dirty_dets = new Endesc(160, "dirty_dets", "INTEGER");
	public static Endesc col_dirty_extra = new Endesc(161, "dirty_extra", "INTEGER");
	public static Endesc col_dirty_OSEquip = new Endesc(162, "dirty_OSEquip", "INTEGER");
	public static Endesc col_dirty_supervisor = new Endesc(163, "dirty_supervisor", "INTEGER");
	public static Endesc col_dirty_MarketingCode = new Endesc(164, "dirty_MarketingCode", "INTEGER");
	public static Endesc col_dirty_salesRep = new Endesc(165, "dirty_salesRep", "INTEGER");
	/**
	 * Computed by JobsDBParam.getSelectSQL after the table columns: -1 when the job has no JobPayed
	 * row, and 1 when a signature photo (type 3) exists.
	 */
	public static Endesc col_jpID = new Endesc(166, "jpID", "INTEGER");
	public static Endesc col_hasSignature = new Endesc(167, "hasSignature", "INTEGER");

	/**
	 * Column order here must equal the Endesc idx order, because inflateFromCursor reads by
	 * position. jpID and hasSignature are not declared: they exist only as computed columns of the
	 * JobsDBParam select.
	 */
	public static String DB_TABLE_SCHEMA() {
		return "CREATE TABLE IF NOT EXISTS '" + DB_TABLE_NAME + "' ("
				+ "  '" + col_jobID.name + "' " + col_jobID.attr
				+ ",'" + col_scheduleID.name + "' " + col_scheduleID.attr
				+ ",'" + col_batchJobID.name + "' " + col_batchJobID.attr
				+ ",'" + col_workOrderNumber.name + "' " + col_workOrderNumber.attr
				+ ",'" + col_jobNumText.name + "' " + col_jobNumText.attr
				+ ",'" + col_estimateNr.name + "' " + col_estimateNr.attr
				+ ",'" + col_estimateId.name + "' " + col_estimateId.attr
				+ ",'" + col_jobType.name + "' " + col_jobType.attr
				+ ",'" + col_categoryId.name + "' " + col_categoryId.attr
				+ ",'" + col_creationDate.name + "' " + col_creationDate.attr
				+ ",'" + col_summary.name + "' " + col_summary.attr
				+ ",'" + col_statusID.name + "' " + col_statusID.attr
				+ ",'" + col_statusName.name + "' " + col_statusName.attr
				+ ",'" + col_subStatusID.name + "' " + col_subStatusID.attr
				+ ",'" + col_subStatusName.name + "' " + col_subStatusName.attr
				+ ",'" + col_startDate.name + "' " + col_startDate.attr
				+ ",'" + col_startTime.name + "' " + col_startTime.attr
				+ ",'" + col_duration.name + "' " + col_duration.attr
				+ ",'" + col_arriveWindow.name + "' " + col_arriveWindow.attr
				+ ",'" + col_displayOrder.name + "' " + col_displayOrder.attr
				+ ",'" + col_teamId.name + "' " + col_teamId.attr
				+ ",'" + col_teamName.name + "' " + col_teamName.attr
				+ ",'" + col_teamMembers.name + "' " + col_teamMembers.attr
				+ ",'" + col_salesRepId.name + "' " + col_salesRepId.attr
				+ ",'" + col_salesReps.name + "' " + col_salesReps.attr
				+ ",'" + col_isMyJob.name + "' " + col_isMyJob.attr
				+ ",'" + col_isSupervisorJob.name + "' " + col_isSupervisorJob.attr
				+ ",'" + col_customerID.name + "' " + col_customerID.attr
				+ ",'" + col_customerName.name + "' " + col_customerName.attr
				+ ",'" + col_companyName.name + "' " + col_companyName.attr
				+ ",'" + col_customerSubType.name + "' " + col_customerSubType.attr
				+ ",'" + col_TPBPayer.name + "' " + col_TPBPayer.attr
				+ ",'" + col_profileId.name + "' " + col_profileId.attr
				+ ",'" + col_marketingCodeId.name + "' " + col_marketingCodeId.attr
				+ ",'" + col_campaign.name + "' " + col_campaign.attr
				+ ",'" + col_customerPaymentMethod.name + "' " + col_customerPaymentMethod.attr
				+ ",'" + col_locationId.name + "' " + col_locationId.attr
				+ ",'" + col_locationName.name + "' " + col_locationName.attr
				+ ",'" + col_address1.name + "' " + col_address1.attr
				+ ",'" + col_address2.name + "' " + col_address2.attr
				+ ",'" + col_address3.name + "' " + col_address3.attr
				+ ",'" + col_city.name + "' " + col_city.attr
				+ ",'" + col_stateOrProvince.name + "' " + col_stateOrProvince.attr
				+ ",'" + col_postalCode.name + "' " + col_postalCode.attr
				+ ",'" + col_mapCode.name + "' " + col_mapCode.attr
				+ ",'" + col_access.name + "' " + col_access.attr
				+ ",'" + col_latitude.name + "' " + col_latitude.attr
				+ ",'" + col_longitude.name + "' " + col_longitude.attr
				+ ",'" + col_capturedLatitude.name + "' " + col_capturedLatitude.attr
				+ ",'" + col_capturedLongitude.name + "' " + col_capturedLongitude.attr
				+ ",'" + col_companyBranchId.name + "' " + col_companyBranchId.attr
				+ ",'" + col_zoneId.name + "' " + col_zoneId.attr
				+ ",'" + col_zonePricingID.name + "' " + col_zonePricingID.attr
				+ ",'" + col_zoneActive.name + "' " + col_zoneActive.attr
				+ ",'" + col_contactId.name + "' " + col_contactId.attr
				+ ",'" + col_contactName.name + "' " + col_contactName.attr
				+ ",'" + col_email.name + "' " + col_email.attr
				+ ",'" + col_phone1.name + "' " + col_phone1.attr
				+ ",'" + col_phone2.name + "' " + col_phone2.attr
				+ ",'" + col_phone3.name + "' " + col_phone3.attr
				+ ",'" + col_phone4.name + "' " + col_phone4.attr
				+ ",'" + col_phoneType1.name + "' " + col_phoneType1.attr
				+ ",'" + col_phoneType2.name + "' " + col_phoneType2.attr
				+ ",'" + col_phoneType3.name + "' " + col_phoneType3.attr
				+ ",'" + col_phoneType4.name + "' " + col_phoneType4.attr
				+ ",'" + col_privateNotes.name + "' " + col_privateNotes.attr
				+ ",'" + col_workOrderNotes.name + "' " + col_workOrderNotes.attr
				+ ",'" + col_invoiceNotes.name + "' " + col_invoiceNotes.attr
				+ ",'" + col_privateNotesOld.name + "' " + col_privateNotesOld.attr
				+ ",'" + col_workOrderNotesOld.name + "' " + col_workOrderNotesOld.attr
				+ ",'" + col_invoiceNotesOld.name + "' " + col_invoiceNotesOld.attr
				+ ",'" + col_privateNotesNA.name + "' " + col_privateNotesNA.attr
				+ ",'" + col_workOrderNotesNA.name + "' " + col_workOrderNotesNA.attr
				+ ",'" + col_invoiceNotesNA.name + "' " + col_invoiceNotesNA.attr
				+ ",'" + col_specialInstructions.name + "' " + col_specialInstructions.attr
				+ ",'" + col_additionalInstructions.name + "' " + col_additionalInstructions.attr
				+ ",'" + col_signatureName.name + "' " + col_signatureName.attr
				+ ",'" + col_subTotal.name + "' " + col_subTotal.attr
				+ ",'" + col_thirdPartyTotal.name + "' " + col_thirdPartyTotal.attr
				+ ",'" + col_taxes.name + "' " + col_taxes.attr
				+ ",'" + col_grandTotal.name + "' " + col_grandTotal.attr
				+ ",'" + col_paymentsTotal.name + "' " + col_paymentsTotal.attr
				+ ",'" + col_balanceDue.name + "' " + col_balanceDue.attr
				+ ",'" + col_taxRate1.name + "' " + col_taxRate1.attr
				+ ",'" + col_taxRate2.name + "' " + col_taxRate2.attr
				+ ",'" + col_taxRate3.name + "' " + col_taxRate3.attr
				+ ",'" + col_taxCalculationType.name + "' " + col_taxCalculationType.attr
				+ ",'" + col_priceLevelID.name + "' " + col_priceLevelID.attr
				+ ",'" + col_priceGroupId.name + "' " + col_priceGroupId.attr
				+ ",'" + col_prodNoCharge.name + "' " + col_prodNoCharge.attr
				+ ",'" + col_servNoCharge.name + "' " + col_servNoCharge.attr
				+ ",'" + col_servConId.name + "' " + col_servConId.attr
				+ ",'" + col_servConOrgID.name + "' " + col_servConOrgID.attr
				+ ",'" + col_servConSubject.name + "' " + col_servConSubject.attr
				+ ",'" + col_OSEquipID.name + "' " + col_OSEquipID.attr
				+ ",'" + col_OSManufac.name + "' " + col_OSManufac.attr
				+ ",'" + col_OSModelNo.name + "' " + col_OSModelNo.attr
				+ ",'" + col_OSSerialNumber.name + "' " + col_OSSerialNumber.attr
				+ ",'" + col_WODocGuid.name + "' " + col_WODocGuid.attr
				+ ",'" + col_parentEstimateDocGuid.name + "' " + col_parentEstimateDocGuid.attr
				+ ",'" + col_editor.name + "' " + col_editor.attr
				+ ",'" + col_orderType.name + "' " + col_orderType.attr
				+ ",'" + col_district.name + "' " + col_district.attr
				+ ",'" + col_salesRegion.name + "' " + col_salesRegion.attr
				+ ",'" + col_store.name + "' " + col_store.attr
				+ ",'" + col_jobType1Id.name + "' " + col_jobType1Id.attr
				+ ",'" + col_jobType1SKU.name + "' " + col_jobType1SKU.attr
				+ ",'" + col_jobType1Description.name + "' " + col_jobType1Description.attr
				+ ",'" + col_jobType1Lines.name + "' " + col_jobType1Lines.attr
				+ ",'" + col_jobType2Id.name + "' " + col_jobType2Id.attr
				+ ",'" + col_jobType2SKU.name + "' " + col_jobType2SKU.attr
				+ ",'" + col_jobType2Description.name + "' " + col_jobType2Description.attr
				+ ",'" + col_jobType2Lines.name + "' " + col_jobType2Lines.attr
				+ ",'" + col_reminderOffset.name + "' " + col_reminderOffset.attr
				+ ",'" + col_reminderMessage.name + "' " + col_reminderMessage.attr
				+ ",'" + col_Extra1.name + "' " + col_Extra1.attr
				+ ",'" + col_Extra2.name + "' " + col_Extra2.attr
				+ ",'" + col_Extra3.name + "' " + col_Extra3.attr
				+ ",'" + col_Extra4.name + "' " + col_Extra4.attr
				+ ",'" + col_Extra5.name + "' " + col_Extra5.attr
				+ ",'" + col_Extra6.name + "' " + col_Extra6.attr
				+ ",'" + col_Extra7.name + "' " + col_Extra7.attr
				+ ",'" + col_Extra8.name + "' " + col_Extra8.attr
				+ ",'" + col_Extra9.name + "' " + col_Extra9.attr
				+ ",'" + col_Extra10.name + "' " + col_Extra10.attr
				+ ",'" + col_Extra11.name + "' " + col_Extra11.attr
				+ ",'" + col_Extra12.name + "' " + col_Extra12.attr
				+ ",'" + col_Extra13.name + "' " + col_Extra13.attr
				+ ",'" + col_Extra14.name + "' " + col_Extra14.attr
				+ ",'" + col_Extra15.name + "' " + col_Extra15.attr
				+ ",'" + col_Extra16.name + "' " + col_Extra16.attr
				+ ",'" + col_Extra17.name + "' " + col_Extra17.attr
				+ ",'" + col_Extra18.name + "' " + col_Extra18.attr
				+ ",'" + col_Extra19.name + "' " + col_Extra19.attr
				+ ",'" + col_Extra20.name + "' " + col_Extra20.attr
				+ ",'" + col_Extra21.name + "' " + col_Extra21.attr
				+ ",'" + col_Extra22.name + "' " + col_Extra22.attr
				+ ",'" + col_Extra23.name + "' " + col_Extra23.attr
				+ ",'" + col_Extra24.name + "' " + col_Extra24.attr
				+ ",'" + col_Extra25.name + "' " + col_Extra25.attr
				+ ",'" + col_recOption.name + "' " + col_recOption.attr
				+ ",'" + col_recDaily.name + "' " + col_recDaily.attr
				+ ",'" + col_recWeekly.name + "' " + col_recWeekly.attr
				+ ",'" + col_recMonthly.name + "' " + col_recMonthly.attr
				+ ",'" + col_recMonthlyNth.name + "' " + col_recMonthlyNth.attr
				+ ",'" + col_recCustom.name + "' " + col_recCustom.attr
				+ ",'" + col_recOccur.name + "' " + col_recOccur.attr
				+ ",'" + col_recEndDate.name + "' " + col_recEndDate.attr
				+ ",'" + col_timeArrive.name + "' " + col_timeArrive.attr
				+ ",'" + col_timeLastStart.name + "' " + col_timeLastStart.attr
				+ ",'" + col_timeDurationElapse.name + "' " + col_timeDurationElapse.attr
				+ ",'" + col_durationBeforeToday.name + "' " + col_durationBeforeToday.attr
				+ ",'" + col_lastHelpGuideStep.name + "' " + col_lastHelpGuideStep.attr
				+ ",'" + col_reminderShown.name + "' " + col_reminderShown.attr
				+ ",'" + col_isCreated.name + "' " + col_isCreated.attr
				+ ",'" + col_syncStatus.name + "' " + col_syncStatus.attr
				+ ",'" + col_deleteMarker.name + "' " + col_deleteMarker.attr
				+ ",'" + col_dirty_job.name + "' " + col_dirty_job.attr
				+ ",'" + col_dirty_status.name + "' " + col_dirty_status.attr
				+ ",'" + col_dirty_notes.name + "' " + col_dirty_notes.attr
				+ ",'" + col_dirty_dets.name + "' " + col_dirty_dets.attr
				+ ",'" + col_dirty_extra.name + "' " + col_dirty_extra.attr
				+ ",'" + col_dirty_OSEquip.name + "' " + col_dirty_OSEquip.attr
				+ ",'" + col_dirty_supervisor.name + "' " + col_dirty_supervisor.attr
				+ ",'" + col_dirty_MarketingCode.name + "' " + col_dirty_MarketingCode.attr
				+ ",'" + col_dirty_salesRep.name + "' " + col_dirty_salesRep.attr
				+ " )";
	}

	/**
	 * Job() and Job(boolean) hold these defaults before any value is read. The cursor path
	 * replaces every table field unless a read fails part way; the stream path leaves any field
	 * whose key is absent.
	 */
	private long jobID = 0;
	private long scheduleID = 0;
	private int batchJobID = 0;
	private String workOrderNumber = "";
	private String jobNumText = "";
	private String estimateNr = "";
	private long estimateId = 0;
	private int jobType = 0;
	private long categoryId = 0;
	/**
	 * Calendar fields may be null; calToDB stores null as NULL and calFromDB reads blank text back
	 * as null.
	 */
	private Calendar creationDate = null;
	private String summary = "";
	private long statusID = 0;
	private String statusName = "";
	private long subStatusID = 0;
	private String subStatusName = "";
	/**
	 * startDate is a GregorianCalendar that setNewStartDate and setNewStartTime change in place,
	 * which is why the edit backups clone it.
	 */
	private GregorianCalendar startDate = null;
	/**
	 * null means the job has no time of day; any other value is seconds after midnight.
	 */
	private Integer startTime = null;
	private int duration = 3600;
	private String arriveWindow = "";
	private int displayOrder = 0;
	private long teamId = 0;
	private String teamName = "";
	/**
	 * TeamMembers and SalesReps are public display strings; every reader fills them with the same
	 * id text as the id fields.
	 */
	public String TeamMembers = "";
	/** The team members' and sales reps' employee ids; TeamMembers and SalesReps end up holding names. */
	private String teamMembersIds = "";
	private String salesRepIds = "";
	private long salesRepId = 0;
	public String SalesReps = "";
	private boolean isMyJob = false;
	private boolean isSupervisorJob = false;
	private long customerID = 0;
	private String customerName = "";
	private String companyName = "";
	private String customerSubType = "";
	private boolean TPBPayer = false;
	private long profileId = 0;
	private long marketingCodeId = 0;
	private String campaign = "";
	private String customerPaymentMethod = "";
	private long locationId = 0;
	private String locationName = "";
	private String address1 = "";
	private String address2 = "";
	private String address3 = "";
	private String city = "";
	private String stateOrProvince = "";
	private String postalCode = "";
	private String mapCode = "";
	private String access = "";
	private String latitude = "";
	private String longitude = "";
	private String capturedLatitude = "";
	private String capturedLongitude = "";
	private long companyBranchId = 0;
	private long zoneId = 0;
	private long zonePricingID = 0;
	private boolean zoneActive = false;
	private long contactId = 0;
	private String contactName = "";
	private String email = "";
	private String phone1 = "";
	private String phone2 = "";
	private String phone3 = "";
	private String phone4 = "";
	private String phoneType1 = "";
	private String phoneType2 = "";
	private String phoneType3 = "";
	private String phoneType4 = "";
	private String privateNotes = "";
	private String workOrderNotes = "";
	private String invoiceNotes = "";
	private String _privateNotes_old = "";
	private String _workOrderNotes_old = "";
	private String _invoiceNotes_old = "";
	private boolean privateNotesNA = false;
	private boolean workOrderNotesNA = false;
	private boolean invoiceNotesNA = false;
	private String specialInstructions = "";
	private String additionalInstructions = "";
	private String signatureName = "";
	/**
	 * The boxed totals can be null after a cursor read of NULL or a setter call.
	 */
	private Double subTotal = 0D;
	private Double thirdPartyTotal = 0D;
	private Double taxes = 0D;
	private Double grandTotal = 0D;
	/**
	 * paymentsTotal is a primitive double, so it is 0 rather than null when missing, and the
	 * balance calculations subtract it without a check.
	 */
	private double paymentsTotal = 0D;
	/**
	 * BalanceDue stays null only until afterServerInflate or a totals calculation fills it.
	 */
	public Double BalanceDue = 0D;
	private Double taxRate1 = 0D;
	private Double taxRate2 = 0D;
	private Double taxRate3 = 0D;
	private int taxCalculationType = 0;
	private long priceLevelID = 0;
	private long priceGroupId = 0;
	private boolean prodNoCharge = false;
	private boolean servNoCharge = false;
	private long servConId = 0;
	private long servConOrgID = 0;
	private String servConSubject = "";
	private long OSEquipID = 0;
	private String OSManufac = "";
	private String OSModelNo = "";
	private String OSSerialNumber = "";
	private String WODocGuid = "";
	private String parentEstimateDocGuid = "";
	private String editor = "";
	private String orderType = "";
	private String district = "";
	private String salesRegion = "";
	private String store = "";
	private long jobType1Id = 0;
	private String jobType1SKU = "";
	private String jobType1Description = "";
	private String jobType1Lines = "";
	private long jobType2Id = 0;
	private String jobType2SKU = "";
	private String jobType2Description = "";
	private String jobType2Lines = "";
	private int reminderOffset = 0;
	private String reminderMessage = "";
	private String Extra1 = "";
	private String Extra2 = "";
	private String Extra3 = "";
	private String Extra4 = "";
	private String Extra5 = "";
	private String Extra6 = "";
	private String Extra7 = "";
	private String Extra8 = "";
	private String Extra9 = "";
	private String Extra10 = "";
	private String Extra11 = "";
	private String Extra12 = "";
	private String Extra13 = "";
	private String Extra14 = "";
	private String Extra15 = "";
	private String Extra16 = "";
	private String Extra17 = "";
	private String Extra18 = "";
	private String Extra19 = "";
	private String Extra20 = "";
	private String Extra21 = "";
	private String Extra22 = "";
	private String Extra23 = "";
	private String Extra24 = "";
	private String Extra25 = "";
	private int recOption = -1;
	private String recDaily = "";
	private String recWeekly = "";
	private int recMonthly = 0;
	private int recMonthlyNth = 0;
	private String recCustom = "";
	private int recOccur = 0;
	/**
	 * getTimeArrive(true) and getTimeLastStart(true) hand out clones of these Calendars.
	 */
	private Calendar recEndDate = null;
	private Calendar timeArrive = null;
	private Calendar timeLastStart = null;
	private int timeDurationElapse = 0;
	private int durationBeforeToday = 0;
	private int lastHelpGuideStep = 0;
	/**
	 * Among the statements of this class, only the insert writes reminderShown.
	 */
	private boolean reminderShown = false;
	private boolean isCreated = false;
	/**
	 * initiateBlank, afterServerInflate or the cursor replaces this default, each with a
	 * SyncStatus id.
	 */
	private int syncStatus = 2;
	/**
	 * deleteMarker 0 keeps the row out of the sweep.
	 */
	private int deleteMarker = 0;
	private int dirty_job = 0;
	private int dirty_status = 0;
	private int dirty_notes = 0;
	private int dirty_dets = 0;
	private int dirty_extra = 0;
	private int dirty_OSEquip = 0;
	private int dirty_supervisor = 0;
	private int dirty_MarketingCode = 0;
	private int dirty_salesRep = 0;

	public Vector<JobLine> JobLineItems = new Vector<JobLine>();
	public Vector<KitInstance> KitInstances = new Vector<KitInstance>();
	public Vector<ThirdPartyBiller> ThirdPartyBillers = new Vector<ThirdPartyBiller>();
	public Vector<CustomField> CustomFields = new Vector<CustomField>();
	public Vector<JobAttachment> JobAttachments = new Vector<JobAttachment>();
	public Vector<JobEquipment> JobEquipments = new Vector<JobEquipment>();
	public Vector<ToDo> ToDos = new Vector<ToDo>();
	public Vector<Photo> Photos = new Vector<Photo>();
	/**
	 * The readers of this class never fill PicsBefore through SalesRepsEmpl; callers load them.
	 */
	public Vector<Photo> PicsBefore = new Vector<Photo>();
	public Vector<Photo> PicsAfter = new Vector<Photo>();
	public Vector<LocationContact> LocationContacts = new Vector<LocationContact>();
	public Vector<CeoLocation> CustomerLocations = new Vector<CeoLocation>();
	public Vector<Employee> TeamMembersEmpl = new Vector<Employee>();
	public Vector<Employee> SalesRepsEmpl = new Vector<Employee>();

	/**
	 * Computed columns of JobsDBParam.getSelectSQL: the JobPayed row id (-1 when none) and whether
	 * a signature photo exists.
	 */
	public long jpID = -1;
	public boolean hasSignature = false;

	/**
	 * update() copies IsHistory, and canSubstatusBeChanged refuses field substatus changes while
	 * it is set.
	 */
	public boolean IsHistory = false;
	public boolean IsTeamAssigned = false;
	public boolean IsSalesRepAssigned = false;
	public int KBItemsCount = 0;

	/**
	 * hasChanged sets the supervisor and sales-rep edit modes; the reset and after-save methods
	 * clear the edit flags.
	 */
	public boolean inEstimateEditMode = false;
	public boolean inSupervisorEditMode = false;
	public boolean inSalesRepNormalEditMode = false;
	public boolean inNotesEditMode = false;
	public boolean wonLostMode = false;

	public boolean wonLostFlag = false;
	public long wonLostNoteCodeID = 0;
	public long wonLostRank = 0;
	public String wonLostNote = "";

	/**
	 * True for a job built on the device until its CreateJob upload has been queued.
	 */
	public boolean notSavedYet = false;
	public boolean assign_me = false;
	public boolean saveTeamAndStatus = false;
	public boolean send_to_customer = false;
	public boolean updateOnlyNotes = false;
	public boolean notesModified = false;
	public boolean DoNotChangeStatusAndDurationOnlySendWorkOrder = false;

	public String SuspensionReason = "";
	public String _cancelattionReason = null;

	public boolean _newNotesBlockAdded = false;
	public String _newPrivateNotesBlock = "";
	public String _newWorkOrderNotesBlock = "";
	public String _newInvoiceNotesBlock = "";

	// job list rows
	public boolean _asSeparator = false;
	public String _sepDate = "";
	public boolean _asFooterTotal = false;
	public int _durationTotal = 0;
	public Double _priceTotal = 0D;
	public boolean _currentSelected = false;

	/**
	 * _needDelete is an in-memory flag with its own accessors and has no column.
	 */
	private boolean _needDelete = false;
	/**
	 * _changed is the unsaved-changes flag behind hasChanged(); the reset and after-save methods
	 * clear it.
	 */
	private boolean _changed = false;
	private boolean _summaryEditedByUser = false;
	private String _jobType1 = "";
	private String _jobType2 = "";
	/**
	 * Holds a copy of the custom field cache, taken by setCFCash and read by areAllExtraFieldsOK.
	 */
	private List<CustomField> _cfCash = new ArrayList<CustomField>();

	/**
	 * The empty job the streaming parser fills (Entity2).
	 */
	public Job() {
	}

	/**
	 * The flag is not read; a job made for creation is set up by initiateBlank.
	 */
	public Job(boolean forCreate) {
	}

	/**
	 * Reads the row the cursor is on: the table columns first, then the computed columns when the
	 * select has them.
	 */
	public Job(ICursor cursor) {
		inflateFromCursor(cursor);
	}

	/**
	 * Parses a server object with its child arrays and then runs afterServerInflate, so the result
	 * counts as synced.
	 */
	public Job(JSONObject json) {
		inflateJSON(json);
	}

	/**
	 * Sets up a blank job made on the device. type 7 makes an estimate (status 5 "Open %EST%"),
	 * any other type a regular job, pending until a team is chosen (status 4). The job gets a
	 * negative temporary id, which CreateJob sends as TempId and the server reply replaces.
	 */
	public void initiateBlank(int type) {
		// -(t) - 1 stays below zero even when getTimeAsInt returns 0: 1000 gives -1001 and 0 gives
		// -1. canSubstatusBeChanged and the summary template query accept only positive job ids,
		// so both leave a temporary job out.
		long tempId = -((long) DateUtils.getTimeAsInt()) - 1;
		jobID = tempId;
		// The schedule id takes the same temporary value; getJobIdUpdateSQL replaces both at once.
		scheduleID = tempId;
		isCreated = true;
		// A device-made job starts at the Created status, which keeps it out of the deletion sweep
		// and lets the location pricing updates reach it.
		syncStatus = SyncStatus.Created.getId();
		notSavedYet = true;
		// Only type 7 gives jobType 1, the value isEstimate tests; every other type makes a
		// regular job.
		jobType = type == 7 ? 1 : 0;
		if (jobType == 1) {
			statusID = 5;
			statusName = "Open %EST%";
		} else {
			statusID = 4;
			statusName = "Pending";
		}
		subStatusID = 0;
		subStatusName = "";
		// creationDate is the device clock at the moment of the call.
		creationDate = Calendar.getInstance();
		// The job starts with no date or time and the default one-hour duration.
		startDate = null;
		startTime = null;
		duration = 3600;
		recOption = -1;
		// isMyJob starts true; assign_me and saveTeamAndStatus start false.
		isMyJob = true;
		assign_me = false;
		saveTeamAndStatus = false;
		// _changed starts false, so hasChanged() reports nothing until an edit is recorded.
		_changed = false;
	}

	/**
	 * Copies customer, location, contact, the money settings and the PBT job types of src into
	 * this new job. copyAll also takes summary, duration, equipment, notes and custom fields; the
	 * lines and kits are copied by the caller.
	 */
	public void prefillNewJobFromSource(Job src, int jobType, boolean copyAll) {
		// A null source leaves the job untouched.
		if (src == null)
			return;
		// batchJobID is copied, so the new job joins the source's batch, the key
		// getPrepareInvoiceNotesVisitUpdateSQL updates by.
		batchJobID = src.batchJobID;
		customerID = src.customerID;
		customerName = src.customerName;
		companyName = src.companyName;
		customerSubType = src.customerSubType;
		TPBPayer = src.TPBPayer;
		profileId = src.profileId;
		marketingCodeId = src.marketingCodeId;
		campaign = src.campaign;
		customerPaymentMethod = src.customerPaymentMethod;
		locationId = src.locationId;
		locationName = src.locationName;
		address1 = src.address1;
		address2 = src.address2;
		address3 = src.address3;
		city = src.city;
		stateOrProvince = src.stateOrProvince;
		postalCode = src.postalCode;
		mapCode = src.mapCode;
		access = src.access;
		latitude = src.latitude;
		longitude = src.longitude;
		companyBranchId = src.companyBranchId;
		zoneId = src.zoneId;
		zonePricingID = src.zonePricingID;
		zoneActive = src.zoneActive;
		contactId = src.contactId;
		contactName = src.contactName;
		email = src.email;
		phone1 = src.phone1;
		phone2 = src.phone2;
		phone3 = src.phone3;
		phone4 = src.phone4;
		phoneType1 = src.phoneType1;
		phoneType2 = src.phoneType2;
		phoneType3 = src.phoneType3;
		phoneType4 = src.phoneType4;
		// Tax rates, calculation type, price level and price group come from the source as they
		// are, not from the location.
		taxRate1 = src.taxRate1;
		taxRate2 = src.taxRate2;
		taxRate3 = src.taxRate3;
		taxCalculationType = src.taxCalculationType;
		priceLevelID = src.priceLevelID;
		priceGroupId = src.priceGroupId;
		servConId = src.servConId;
		servConOrgID = src.servConOrgID;
		servConSubject = src.servConSubject;
		categoryId = src.categoryId;
		salesRepId = src.salesRepId;
		orderType = src.orderType;
		district = src.district;
		salesRegion = src.salesRegion;
		store = src.store;
		jobType1Id = src.jobType1Id;
		jobType1SKU = src.jobType1SKU;
		jobType1Description = src.jobType1Description;
		jobType2Id = src.jobType2Id;
		jobType2SKU = src.jobType2SKU;
		jobType2Description = src.jobType2Description;
		// isEstimate() reads this job's own jobType, so initiateBlank must set it first. A regular
		// job made from an estimate records the estimate's WODocGuid as its parent.
		if (src.isEstimate() && !isEstimate())
			parentEstimateDocGuid = src.WODocGuid;
		// Without copyAll the new job keeps its blank summary, one-hour duration, empty notes and
		// empty extra fields.
		if (copyAll) {
			summary = src.summary;
			duration = src.duration;
			OSEquipID = src.OSEquipID;
			OSManufac = src.OSManufac;
			OSModelNo = src.OSModelNo;
			OSSerialNumber = src.OSSerialNumber;
			specialInstructions = src.specialInstructions;
			additionalInstructions = src.additionalInstructions;
			// updateOld is false, so the copied notes differ from the empty committed copies and
			// count as changed.
			setPrivateNotes(src.privateNotes, false);
			setWorkOrderNotes(src.workOrderNotes, false);
			setInvoiceNotes(src.invoiceNotes, false);
			// The numbered accessors cover all 25 slots in one loop.
			for (int i = 1; i <= 25; i++)
				setExtraFieldValue(i, src.getExtraFieldValue(i));
		}
	}

	/**
	 * Entry point for the entity contract; it returns the static text of getPrepareInsertSQL.
	 */
	@Override
	public String GetPrepareInsertSQL() {
		return getPrepareInsertSQL();
	}

	/**
	 * Lists every table column from idx 0 to 165 in Endesc order, so placeholder n belongs to the
	 * column with idx n - 1; the computed jpID and hasSignature are left out.
	 */
	public static String getPrepareInsertSQL() {
		return "INSERT INTO " + DB_TABLE_NAME + "("
				+ col_jobID.name + "," + col_scheduleID.name + "," + col_batchJobID.name + "," + col_workOrderNumber.name + ","
				+ col_jobNumText.name + "," + col_estimateNr.name + "," + col_estimateId.name + "," + col_jobType.name + ","
				+ col_categoryId.name + "," + col_creationDate.name + "," + col_summary.name + "," + col_statusID.name + ","
				+ col_statusName.name + "," + col_subStatusID.name + "," + col_subStatusName.name + "," + col_startDate.name + ","
				+ col_startTime.name + "," + col_duration.name + "," + col_arriveWindow.name + "," + col_displayOrder.name + ","
				+ col_teamId.name + "," + col_teamName.name + "," + col_teamMembers.name + "," + col_salesRepId.name + ","
				+ col_salesReps.name + "," + col_isMyJob.name + "," + col_isSupervisorJob.name + "," + col_customerID.name + ","
				+ col_customerName.name + "," + col_companyName.name + "," + col_customerSubType.name + "," + col_TPBPayer.name + ","
				+ col_profileId.name + "," + col_marketingCodeId.name + "," + col_campaign.name + "," + col_customerPaymentMethod.name + ","
				+ col_locationId.name + "," + col_locationName.name + "," + col_address1.name + "," + col_address2.name + ","
				+ col_address3.name + "," + col_city.name + "," + col_stateOrProvince.name + "," + col_postalCode.name + ","
				+ col_mapCode.name + "," + col_access.name + "," + col_latitude.name + "," + col_longitude.name + ","
				+ col_capturedLatitude.name + "," + col_capturedLongitude.name + "," + col_companyBranchId.name + "," + col_zoneId.name + ","
				+ col_zonePricingID.name + "," + col_zoneActive.name + "," + col_contactId.name + "," + col_contactName.name + ","
				+ col_email.name + "," + col_phone1.name + "," + col_phone2.name + "," + col_phone3.name + ","
				+ col_phone4.name + "," + col_phoneType1.name + "," + col_phoneType2.name + "," + col_phoneType3.name + ","
				+ col_phoneType4.name + "," + col_privateNotes.name + "," + col_workOrderNotes.name + "," + col_invoiceNotes.name + ","
				+ col_privateNotesOld.name + "," + col_workOrderNotesOld.name + "," + col_invoiceNotesOld.name + "," + col_privateNotesNA.name + ","
				+ col_workOrderNotesNA.name + "," + col_invoiceNotesNA.name + "," + col_specialInstructions.name + "," + col_additionalInstructions.name + ","
				+ col_signatureName.name + "," + col_subTotal.name + "," + col_thirdPartyTotal.name + "," + col_taxes.name + ","
				+ col_grandTotal.name + "," + col_paymentsTotal.name + "," + col_balanceDue.name + "," + col_taxRate1.name + ","
				+ col_taxRate2.name + "," + col_taxRate3.name + "," + col_taxCalculationType.name + "," + col_priceLevelID.name + ","
				+ col_priceGroupId.name + "," + col_prodNoCharge.name + "," + col_servNoCharge.name + "," + col_servConId.name + ","
				+ col_servConOrgID.name + "," + col_servConSubject.name + "," + col_OSEquipID.name + "," + col_OSManufac.name + ","
				+ col_OSModelNo.name + "," + col_OSSerialNumber.name + "," + col_WODocGuid.name + "," + col_parentEstimateDocGuid.name + ","
				+ col_editor.name + "," + col_orderType.name + "," + col_district.name + "," + col_salesRegion.name + ","
				+ col_store.name + "," + col_jobType1Id.name + "," + col_jobType1SKU.name + "," + col_jobType1Description.name + ","
				+ col_jobType1Lines.name + "," + col_jobType2Id.name + "," + col_jobType2SKU.name + "," + col_jobType2Description.name + ","
				+ col_jobType2Lines.name + "," + col_reminderOffset.name + "," + col_reminderMessage.name + "," + col_Extra1.name + ","
				+ col_Extra2.name + "," + col_Extra3.name + "," + col_Extra4.name + "," + col_Extra5.name + ","
				+ col_Extra6.name + "," + col_Extra7.name + "," + col_Extra8.name + "," + col_Extra9.name + ","
				+ col_Extra10.name + "," + col_Extra11.name + "," + col_Extra12.name + "," + col_Extra13.name + ","
				+ col_Extra14.name + "," + col_Extra15.name + "," + col_Extra16.name + "," + col_Extra17.name + ","
				+ col_Extra18.name + "," + col_Extra19.name + "," + col_Extra20.name + "," + col_Extra21.name + ","
				+ col_Extra22.name + "," + col_Extra23.name + "," + col_Extra24.name + "," + col_Extra25.name + ","
				+ col_recOption.name + "," + col_recDaily.name + "," + col_recWeekly.name + "," + col_recMonthly.name + ","
				+ col_recMonthlyNth.name + "," + col_recCustom.name + "," + col_recOccur.name + "," + col_recEndDate.name + ","
				+ col_timeArrive.name + "," + col_timeLastStart.name + "," + col_timeDurationElapse.name + "," + col_durationBeforeToday.name + ","
				+ col_lastHelpGuideStep.name + "," + col_reminderShown.name + "," + col_isCreated.name + "," + col_syncStatus.name + ","
				+ col_deleteMarker.name + "," + col_dirty_job.name + "," + col_dirty_status.name + "," + col_dirty_notes.name + ","
				+ col_dirty_dets.name + "," + col_dirty_extra.name + "," + col_dirty_OSEquip.name + "," + col_dirty_supervisor.name + ","
				+ col_dirty_MarketingCode.name + "," + col_dirty_salesRep.name + ""
				+ ") VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
	}

	/**
	 * Binds positions 1 to 166 in schema order, each with the bind call that fits the field's
	 * type.
	 */
	@Override
	public void bindInsertStatement(IStatement st) {
		// An exception is only printed, which leaves the statement partly bound.
		try {
			// jobID and scheduleID come first; for a device-made job both hold the same negative
			// temporary id.
			st.bindLong(1, jobID);
			st.bindLong(2, scheduleID);
			st.bindInteger(3, batchJobID);
			st.bind(4, workOrderNumber);
			st.bind(5, jobNumText);
			st.bind(6, estimateNr);
			st.bindLong(7, estimateId);
			st.bindInteger(8, jobType);
			st.bindLong(9, categoryId);
			// calToDB turns each Calendar into ISO text, or null for a null Calendar.
			st.bind(10, calToDB(creationDate));
			st.bind(11, summary);
			st.bindLong(12, statusID);
			st.bind(13, statusName);
			st.bindLong(14, subStatusID);
			st.bind(15, subStatusName);
			st.bind(16, calToDB(startDate));
			// startTime is a nullable Integer, so it goes through the generic bind rather than
			// bindInteger, which lets the null case reach the statement.
			st.bind(17, startTime);
			st.bindInteger(18, duration);
			st.bind(19, arriveWindow);
			st.bindInteger(20, displayOrder);
			st.bindLong(21, teamId);
			st.bind(22, teamName);
			// The id lists are stored, not the public TeamMembers and SalesReps strings.
			st.bind(23, teamMembersIds);
			st.bindLong(24, salesRepId);
			st.bind(25, salesRepIds);
			// Booleans go in through bindBoolean and come back through getBoolean2.
			st.bindBoolean(26, isMyJob);
			st.bindBoolean(27, isSupervisorJob);
			st.bindLong(28, customerID);
			st.bind(29, customerName);
			st.bind(30, companyName);
			st.bind(31, customerSubType);
			st.bindBoolean(32, TPBPayer);
			st.bindLong(33, profileId);
			st.bindLong(34, marketingCodeId);
			st.bind(35, campaign);
			st.bind(36, customerPaymentMethod);
			st.bindLong(37, locationId);
			st.bind(38, locationName);
			st.bind(39, address1);
			st.bind(40, address2);
			st.bind(41, address3);
			st.bind(42, city);
			st.bind(43, stateOrProvince);
			st.bind(44, postalCode);
			st.bind(45, mapCode);
			st.bind(46, access);
			st.bind(47, latitude);
			st.bind(48, longitude);
			st.bind(49, capturedLatitude);
			st.bind(50, capturedLongitude);
			st.bindLong(51, companyBranchId);
			st.bindLong(52, zoneId);
			st.bindLong(53, zonePricingID);
			st.bindBoolean(54, zoneActive);
			st.bindLong(55, contactId);
			st.bind(56, contactName);
			st.bind(57, email);
			st.bind(58, phone1);
			st.bind(59, phone2);
			st.bind(60, phone3);
			st.bind(61, phone4);
			st.bind(62, phoneType1);
			st.bind(63, phoneType2);
			st.bind(64, phoneType3);
			st.bind(65, phoneType4);
			st.bind(66, privateNotes);
			st.bind(67, workOrderNotes);
			st.bind(68, invoiceNotes);
			// The committed notes are stored beside the current ones, so the changed-checks still
			// work after a reload.
			st.bind(69, _privateNotes_old);
			st.bind(70, _workOrderNotes_old);
			st.bind(71, _invoiceNotes_old);
			st.bindBoolean(72, privateNotesNA);
			st.bindBoolean(73, workOrderNotesNA);
			st.bindBoolean(74, invoiceNotesNA);
			st.bind(75, specialInstructions);
			st.bind(76, additionalInstructions);
			st.bind(77, signatureName);
			// The boxed totals and rates use the generic bind, as startTime does.
			st.bind(78, subTotal);
			st.bind(79, thirdPartyTotal);
			st.bind(80, taxes);
			st.bind(81, grandTotal);
			// paymentsTotal is the one primitive total, so it uses bindDouble.
			st.bindDouble(82, paymentsTotal);
			st.bind(83, BalanceDue);
			st.bind(84, taxRate1);
			st.bind(85, taxRate2);
			st.bind(86, taxRate3);
			st.bindInteger(87, taxCalculationType);
			st.bindLong(88, priceLevelID);
			st.bindLong(89, priceGroupId);
			st.bindBoolean(90, prodNoCharge);
			st.bindBoolean(91, servNoCharge);
			st.bindLong(92, servConId);
			st.bindLong(93, servConOrgID);
			st.bind(94, servConSubject);
			st.bindLong(95, OSEquipID);
			st.bind(96, OSManufac);
			st.bind(97, OSModelNo);
			st.bind(98, OSSerialNumber);
			st.bind(99, WODocGuid);
			st.bind(100, parentEstimateDocGuid);
			st.bind(101, editor);
			st.bind(102, orderType);
			st.bind(103, district);
			st.bind(104, salesRegion);
			st.bind(105, store);
			st.bindLong(106, jobType1Id);
			st.bind(107, jobType1SKU);
			st.bind(108, jobType1Description);
			st.bind(109, jobType1Lines);
			st.bindLong(110, jobType2Id);
			st.bind(111, jobType2SKU);
			st.bind(112, jobType2Description);
			st.bind(113, jobType2Lines);
			st.bindInteger(114, reminderOffset);
			st.bind(115, reminderMessage);
			// The 25 extra slots take positions 116 to 140: slot n binds at 115 + n.
			st.bind(116, Extra1);
			st.bind(117, Extra2);
			st.bind(118, Extra3);
			st.bind(119, Extra4);
			st.bind(120, Extra5);
			st.bind(121, Extra6);
			st.bind(122, Extra7);
			st.bind(123, Extra8);
			st.bind(124, Extra9);
			st.bind(125, Extra10);
			st.bind(126, Extra11);
			st.bind(127, Extra12);
			st.bind(128, Extra13);
			st.bind(129, Extra14);
			st.bind(130, Extra15);
			st.bind(131, Extra16);
			st.bind(132, Extra17);
			st.bind(133, Extra18);
			st.bind(134, Extra19);
			st.bind(135, Extra20);
			st.bind(136, Extra21);
			st.bind(137, Extra22);
			st.bind(138, Extra23);
			st.bind(139, Extra24);
			st.bind(140, Extra25);
			st.bindInteger(141, recOption);
			st.bind(142, recDaily);
			st.bind(143, recWeekly);
			st.bindInteger(144, recMonthly);
			st.bindInteger(145, recMonthlyNth);
			st.bind(146, recCustom);
			st.bindInteger(147, recOccur);
			// The three device Calendars are stored as ISO text like the other dates.
			st.bind(148, calToDB(recEndDate));
			st.bind(149, calToDB(timeArrive));
			st.bind(150, calToDB(timeLastStart));
			st.bindInteger(151, timeDurationElapse);
			st.bindInteger(152, durationBeforeToday);
			st.bindInteger(153, lastHelpGuideStep);
			st.bindBoolean(154, reminderShown);
			// Besides the insert, getUpdateLocalNewJobProperties writes isCreated and syncStatus,
			// and getJobIdUpdateSQL also writes syncStatus.
			st.bindBoolean(155, isCreated);
			st.bindInteger(156, syncStatus);
			// Positions 157 to 166 hold the marker and the nine dirty counters, written as they
			// stand on the object.
			st.bindInteger(157, deleteMarker);
			st.bindInteger(158, dirty_job);
			st.bindInteger(159, dirty_status);
			st.bindInteger(160, dirty_notes);
			st.bindInteger(161, dirty_dets);
			st.bindInteger(162, dirty_extra);
			st.bindInteger(163, dirty_OSEquip);
			st.bindInteger(164, dirty_supervisor);
			st.bindInteger(165, dirty_MarketingCode);
			st.bindInteger(166, dirty_salesRep);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The main update writes the columns that come from the server (and the deletion marker,
	 * which it clears). Local state (time on location, help step, sync state, dirty counters,
	 * captured coordinates), recurrence, my-job and supervisor-job flags have their own statements.
	 */
	public static String getPrepareUpdateSQL() {
		// jobID appears only as the WHERE key at placeholder 137; the 136 SET columns bind at 1 to
		// 136, so changing a job's id needs getJobIdUpdateSQL.
		return "UPDATE " + DB_TABLE_NAME + " SET "
				+ col_scheduleID.name + "=?," + col_batchJobID.name + "=?," + col_workOrderNumber.name + "=?," + col_jobNumText.name + "=?,"
				+ col_estimateNr.name + "=?," + col_estimateId.name + "=?," + col_jobType.name + "=?," + col_categoryId.name + "=?,"
				+ col_creationDate.name + "=?," + col_summary.name + "=?," + col_statusID.name + "=?," + col_statusName.name + "=?,"
				+ col_subStatusID.name + "=?," + col_subStatusName.name + "=?," + col_startDate.name + "=?," + col_startTime.name + "=?,"
				+ col_duration.name + "=?," + col_arriveWindow.name + "=?," + col_displayOrder.name + "=?," + col_teamId.name + "=?,"
				+ col_teamName.name + "=?," + col_teamMembers.name + "=?," + col_salesRepId.name + "=?," + col_salesReps.name + "=?,"
				+ col_customerID.name + "=?," + col_customerName.name + "=?," + col_companyName.name + "=?," + col_customerSubType.name + "=?,"
				+ col_TPBPayer.name + "=?," + col_profileId.name + "=?," + col_marketingCodeId.name + "=?," + col_campaign.name + "=?,"
				+ col_customerPaymentMethod.name + "=?," + col_locationId.name + "=?," + col_locationName.name + "=?," + col_address1.name + "=?,"
				+ col_address2.name + "=?," + col_address3.name + "=?," + col_city.name + "=?," + col_stateOrProvince.name + "=?,"
				+ col_postalCode.name + "=?," + col_mapCode.name + "=?," + col_access.name + "=?," + col_latitude.name + "=?,"
				+ col_longitude.name + "=?," + col_companyBranchId.name + "=?," + col_zoneId.name + "=?," + col_zonePricingID.name + "=?,"
				+ col_zoneActive.name + "=?," + col_contactId.name + "=?," + col_contactName.name + "=?," + col_email.name + "=?,"
				+ col_phone1.name + "=?," + col_phone2.name + "=?," + col_phone3.name + "=?," + col_phone4.name + "=?,"
				+ col_phoneType1.name + "=?," + col_phoneType2.name + "=?," + col_phoneType3.name + "=?," + col_phoneType4.name + "=?,"
				+ col_privateNotes.name + "=?," + col_workOrderNotes.name + "=?," + col_invoiceNotes.name + "=?," + col_privateNotesOld.name + "=?,"
				+ col_workOrderNotesOld.name + "=?," + col_invoiceNotesOld.name + "=?," + col_privateNotesNA.name + "=?," + col_workOrderNotesNA.name + "=?,"
				+ col_invoiceNotesNA.name + "=?," + col_specialInstructions.name + "=?," + col_additionalInstructions.name + "=?," + col_signatureName.name + "=?,"
				+ col_subTotal.name + "=?," + col_thirdPartyTotal.name + "=?," + col_taxes.name + "=?," + col_grandTotal.name + "=?,"
				+ col_paymentsTotal.name + "=?," + col_balanceDue.name + "=?," + col_taxRate1.name + "=?," + col_taxRate2.name + "=?,"
				+ col_taxRate3.name + "=?," + col_taxCalculationType.name + "=?," + col_priceLevelID.name + "=?," + col_priceGroupId.name + "=?,"
				+ col_prodNoCharge.name + "=?," + col_servNoCharge.name + "=?," + col_servConId.name + "=?," + col_servConOrgID.name + "=?,"
				+ col_servConSubject.name + "=?," + col_OSEquipID.name + "=?," + col_OSManufac.name + "=?," + col_OSModelNo.name + "=?,"
				+ col_OSSerialNumber.name + "=?," + col_WODocGuid.name + "=?," + col_parentEstimateDocGuid.name + "=?," + col_editor.name + "=?,"
				+ col_orderType.name + "=?," + col_district.name + "=?," + col_salesRegion.name + "=?," + col_store.name + "=?,"
				+ col_jobType1Id.name + "=?," + col_jobType1SKU.name + "=?," + col_jobType1Description.name + "=?," + col_jobType1Lines.name + "=?,"
				+ col_jobType2Id.name + "=?," + col_jobType2SKU.name + "=?," + col_jobType2Description.name + "=?," + col_jobType2Lines.name + "=?,"
				+ col_reminderOffset.name + "=?," + col_reminderMessage.name + "=?," + col_Extra1.name + "=?," + col_Extra2.name + "=?,"
				+ col_Extra3.name + "=?," + col_Extra4.name + "=?," + col_Extra5.name + "=?," + col_Extra6.name + "=?,"
				+ col_Extra7.name + "=?," + col_Extra8.name + "=?," + col_Extra9.name + "=?," + col_Extra10.name + "=?,"
				+ col_Extra11.name + "=?," + col_Extra12.name + "=?," + col_Extra13.name + "=?," + col_Extra14.name + "=?,"
				+ col_Extra15.name + "=?," + col_Extra16.name + "=?," + col_Extra17.name + "=?," + col_Extra18.name + "=?,"
				+ col_Extra19.name + "=?," + col_Extra20.name + "=?," + col_Extra21.name + "=?," + col_Extra22.name + "=?,"
				+ col_Extra23.name + "=?," + col_Extra24.name + "=?," + col_Extra25.name + "=?," + col_deleteMarker.name + "=?"
				+ " WHERE " + col_jobID.name + "=?";
	}

	/**
	 * Binds in the SET order of getPrepareUpdateSQL, which differs from the insert: jobID moves to
	 * 137 and the columns left out close up. For example, customerID binds at 28 in the insert and
	 * at 25 here.
	 */
	public static void bindUpdateStatement(IStatement st, Job job) {
		try {
			// scheduleID binds at 1 because jobID is not in the SET list.
			st.bindLong(1, job.scheduleID);
			st.bindInteger(2, job.batchJobID);
			st.bind(3, job.workOrderNumber);
			st.bind(4, job.jobNumText);
			st.bind(5, job.estimateNr);
			st.bindLong(6, job.estimateId);
			st.bindInteger(7, job.jobType);
			st.bindLong(8, job.categoryId);
			st.bind(9, calToDB(job.creationDate));
			st.bind(10, job.summary);
			st.bindLong(11, job.statusID);
			st.bind(12, job.statusName);
			st.bindLong(13, job.subStatusID);
			st.bind(14, job.subStatusName);
			st.bind(15, calToDB(job.startDate));
			// startTime goes through the generic bind, as in the insert, so null passes through.
			st.bind(16, job.startTime);
			st.bindInteger(17, job.duration);
			st.bind(18, job.arriveWindow);
			st.bindInteger(19, job.displayOrder);
			st.bindLong(20, job.teamId);
			st.bind(21, job.teamName);
			st.bind(22, job.teamMembersIds);
			st.bindLong(23, job.salesRepId);
			st.bind(24, job.salesRepIds);
			st.bindLong(25, job.customerID);
			st.bind(26, job.customerName);
			st.bind(27, job.companyName);
			st.bind(28, job.customerSubType);
			st.bindBoolean(29, job.TPBPayer);
			st.bindLong(30, job.profileId);
			st.bindLong(31, job.marketingCodeId);
			st.bind(32, job.campaign);
			st.bind(33, job.customerPaymentMethod);
			st.bindLong(34, job.locationId);
			st.bind(35, job.locationName);
			st.bind(36, job.address1);
			st.bind(37, job.address2);
			st.bind(38, job.address3);
			st.bind(39, job.city);
			st.bind(40, job.stateOrProvince);
			st.bind(41, job.postalCode);
			st.bind(42, job.mapCode);
			st.bind(43, job.access);
			st.bind(44, job.latitude);
			st.bind(45, job.longitude);
			st.bindLong(46, job.companyBranchId);
			st.bindLong(47, job.zoneId);
			st.bindLong(48, job.zonePricingID);
			st.bindBoolean(49, job.zoneActive);
			st.bindLong(50, job.contactId);
			st.bind(51, job.contactName);
			st.bind(52, job.email);
			st.bind(53, job.phone1);
			st.bind(54, job.phone2);
			st.bind(55, job.phone3);
			st.bind(56, job.phone4);
			st.bind(57, job.phoneType1);
			st.bind(58, job.phoneType2);
			st.bind(59, job.phoneType3);
			st.bind(60, job.phoneType4);
			st.bind(61, job.privateNotes);
			st.bind(62, job.workOrderNotes);
			st.bind(63, job.invoiceNotes);
			st.bind(64, job._privateNotes_old);
			st.bind(65, job._workOrderNotes_old);
			st.bind(66, job._invoiceNotes_old);
			st.bindBoolean(67, job.privateNotesNA);
			st.bindBoolean(68, job.workOrderNotesNA);
			st.bindBoolean(69, job.invoiceNotesNA);
			st.bind(70, job.specialInstructions);
			st.bind(71, job.additionalInstructions);
			st.bind(72, job.signatureName);
			st.bind(73, job.subTotal);
			st.bind(74, job.thirdPartyTotal);
			st.bind(75, job.taxes);
			st.bind(76, job.grandTotal);
			// paymentsTotal uses bindDouble as in the insert.
			st.bindDouble(77, job.paymentsTotal);
			st.bind(78, job.BalanceDue);
			st.bind(79, job.taxRate1);
			st.bind(80, job.taxRate2);
			st.bind(81, job.taxRate3);
			st.bindInteger(82, job.taxCalculationType);
			st.bindLong(83, job.priceLevelID);
			st.bindLong(84, job.priceGroupId);
			st.bindBoolean(85, job.prodNoCharge);
			st.bindBoolean(86, job.servNoCharge);
			st.bindLong(87, job.servConId);
			st.bindLong(88, job.servConOrgID);
			st.bind(89, job.servConSubject);
			st.bindLong(90, job.OSEquipID);
			st.bind(91, job.OSManufac);
			st.bind(92, job.OSModelNo);
			st.bind(93, job.OSSerialNumber);
			st.bind(94, job.WODocGuid);
			st.bind(95, job.parentEstimateDocGuid);
			st.bind(96, job.editor);
			st.bind(97, job.orderType);
			st.bind(98, job.district);
			st.bind(99, job.salesRegion);
			st.bind(100, job.store);
			st.bindLong(101, job.jobType1Id);
			st.bind(102, job.jobType1SKU);
			st.bind(103, job.jobType1Description);
			st.bind(104, job.jobType1Lines);
			st.bindLong(105, job.jobType2Id);
			st.bind(106, job.jobType2SKU);
			st.bind(107, job.jobType2Description);
			st.bind(108, job.jobType2Lines);
			st.bindInteger(109, job.reminderOffset);
			st.bind(110, job.reminderMessage);
			// Extra slot n binds at 110 + n here.
			st.bind(111, job.Extra1);
			st.bind(112, job.Extra2);
			st.bind(113, job.Extra3);
			st.bind(114, job.Extra4);
			st.bind(115, job.Extra5);
			st.bind(116, job.Extra6);
			st.bind(117, job.Extra7);
			st.bind(118, job.Extra8);
			st.bind(119, job.Extra9);
			st.bind(120, job.Extra10);
			st.bind(121, job.Extra11);
			st.bind(122, job.Extra12);
			st.bind(123, job.Extra13);
			st.bind(124, job.Extra14);
			st.bind(125, job.Extra15);
			st.bind(126, job.Extra16);
			st.bind(127, job.Extra17);
			st.bind(128, job.Extra18);
			st.bind(129, job.Extra19);
			st.bind(130, job.Extra20);
			st.bind(131, job.Extra21);
			st.bind(132, job.Extra22);
			st.bind(133, job.Extra23);
			st.bind(134, job.Extra24);
			st.bind(135, job.Extra25);
			// deleteMarker goes out as the object holds it; update() sets it to 0, so saving a
			// refreshed job takes the row out of the sweep.
			st.bindInteger(136, job.deleteMarker);
			// The key is the job's current id, so the row must already be stored under it.
			st.bindLong(137, job.getJobID());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Recurrence is saved on its own; updateRec copies the same eight fields from a fresh job.
	 */
	public static String getPrepareUpdateSQLRec() {
		return "UPDATE " + DB_TABLE_NAME + " SET "
				+ col_recOption.name + "=?," + col_recDaily.name + "=?," + col_recWeekly.name + "=?," + col_recMonthly.name + "=?,"
				+ col_recMonthlyNth.name + "=?," + col_recCustom.name + "=?," + col_recOccur.name + "=?," + col_recEndDate.name + "=?"
				+ " WHERE " + col_jobID.name + "=?";
	}

	/**
	 * Positions 1 to 8 follow the SET list and the job id at 9 is the key; recEndDate goes through
	 * calToDB like the other dates.
	 */
	public static void bindUpdateStatementRec(IStatement st, Job job) {
		try {
			st.bindInteger(1, job.recOption);
			st.bind(2, job.recDaily);
			st.bind(3, job.recWeekly);
			st.bindInteger(4, job.recMonthly);
			st.bindInteger(5, job.recMonthlyNth);
			st.bind(6, job.recCustom);
			st.bindInteger(7, job.recOccur);
			st.bind(8, calToDB(job.recEndDate));
			st.bindLong(9, job.getJobID());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes only the my-job flag, the field updateMyJob copies.
	 */
	public static String getPrepareUpdateSQLMyJob() {
		return "UPDATE " + DB_TABLE_NAME + " SET "
				+ col_isMyJob.name + "=?"
				+ " WHERE " + col_jobID.name + "=?";
	}

	public static void bindUpdateStatementMyJob(IStatement st, Job job) {
		try {
			st.bindBoolean(1, job.isMyJob);
			st.bindLong(2, job.getJobID());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes only the supervisor-job flag, the field updateSupervisorJob copies.
	 */
	public static String getPrepareUpdateSQLSupervisorJob() {
		return "UPDATE " + DB_TABLE_NAME + " SET "
				+ col_isSupervisorJob.name + "=?"
				+ " WHERE " + col_jobID.name + "=?";
	}

	public static void bindUpdateStatementSupervisorJob(IStatement st, Job job) {
		try {
			st.bindBoolean(1, job.isSupervisorJob);
			st.bindLong(2, job.getJobID());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes only the marker and leaves every other column as stored.
	 */
	public static String getPrepareUpdateDeleteMarkerOnly() {
		return "UPDATE " + DB_TABLE_NAME + " SET "
				+ col_deleteMarker.name + "=?"
				+ " WHERE " + col_jobID.name + "=?";
	}

	public static void bindUpdateStatementDeleteMarkerOnly(IStatement st, Job job) {
		try {
			st.bindInteger(1, job.deleteMarker);
			st.bindLong(2, job.getJobID());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void inflateFromCursor(ICursor cursor) {
		// IEntity's own reading runs before the table columns.
		super.inflateFromCursor(cursor);
		try {
			// Read by fixed position (the Endesc idx), so the cursor must return the table columns
			// in order; any exception stops reading and the remaining fields keep their values.
			jobID = cursor.getLong(col_jobID.idx);
			scheduleID = cursor.getLong(col_scheduleID.idx);
			// Int fields use getInteger and long ids use getLong, matching the field types.
			batchJobID = cursor.getInteger(col_batchJobID.idx);
			workOrderNumber = cursor.getString(col_workOrderNumber.idx);
			jobNumText = cursor.getString(col_jobNumText.idx);
			estimateNr = cursor.getString(col_estimateNr.idx);
			estimateId = cursor.getLong(col_estimateId.idx);
			jobType = cursor.getInteger(col_jobType.idx);
			categoryId = cursor.getLong(col_categoryId.idx);
			// calFromDB turns blank text into null and passes any other text to the ISO parser.
			creationDate = calFromDB(cursor.getString(col_creationDate.idx));
			summary = cursor.getString(col_summary.idx);
			statusID = cursor.getLong(col_statusID.idx);
			statusName = cursor.getString(col_statusName.idx);
			subStatusID = cursor.getLong(col_subStatusID.idx);
			subStatusName = cursor.getString(col_subStatusName.idx);
			// toGregorian converts the parsed Calendar, since the field is a GregorianCalendar.
			startDate = toGregorian(calFromDB(cursor.getString(col_startDate.idx)));
			// startTime is read into the Integer field, where null means no time of day.
			startTime = cursor.getIntegerClass(col_startTime.idx);
			duration = cursor.getInteger(col_duration.idx);
			arriveWindow = cursor.getString(col_arriveWindow.idx);
			displayOrder = cursor.getInteger(col_displayOrder.idx);
			teamId = cursor.getLong(col_teamId.idx);
			teamName = cursor.getString(col_teamName.idx);
			// The id field and the display field both start with the stored id list.
			TeamMembers = teamMembersIds = cursor.getString(col_teamMembers.idx);
			salesRepId = cursor.getLong(col_salesRepId.idx);
			SalesReps = salesRepIds = cursor.getString(col_salesReps.idx);
			// getBoolean2 turns flags stored as INTEGER back into booleans.
			isMyJob = cursor.getBoolean2(col_isMyJob.idx);
			isSupervisorJob = cursor.getBoolean2(col_isSupervisorJob.idx);
			customerID = cursor.getLong(col_customerID.idx);
			customerName = cursor.getString(col_customerName.idx);
			companyName = cursor.getString(col_companyName.idx);
			customerSubType = cursor.getString(col_customerSubType.idx);
			TPBPayer = cursor.getBoolean2(col_TPBPayer.idx);
			profileId = cursor.getLong(col_profileId.idx);
			marketingCodeId = cursor.getLong(col_marketingCodeId.idx);
			campaign = cursor.getString(col_campaign.idx);
			customerPaymentMethod = cursor.getString(col_customerPaymentMethod.idx);
			locationId = cursor.getLong(col_locationId.idx);
			locationName = cursor.getString(col_locationName.idx);
			address1 = cursor.getString(col_address1.idx);
			address2 = cursor.getString(col_address2.idx);
			address3 = cursor.getString(col_address3.idx);
			city = cursor.getString(col_city.idx);
			stateOrProvince = cursor.getString(col_stateOrProvince.idx);
			postalCode = cursor.getString(col_postalCode.idx);
			mapCode = cursor.getString(col_mapCode.idx);
			access = cursor.getString(col_access.idx);
			latitude = cursor.getString(col_latitude.idx);
			longitude = cursor.getString(col_longitude.idx);
			capturedLatitude = cursor.getString(col_capturedLatitude.idx);
			capturedLongitude = cursor.getString(col_capturedLongitude.idx);
			companyBranchId = cursor.getLong(col_companyBranchId.idx);
			zoneId = cursor.getLong(col_zoneId.idx);
			zonePricingID = cursor.getLong(col_zonePricingID.idx);
			zoneActive = cursor.getBoolean2(col_zoneActive.idx);
			contactId = cursor.getLong(col_contactId.idx);
			contactName = cursor.getString(col_contactName.idx);
			email = cursor.getString(col_email.idx);
			phone1 = cursor.getString(col_phone1.idx);
			phone2 = cursor.getString(col_phone2.idx);
			phone3 = cursor.getString(col_phone3.idx);
			phone4 = cursor.getString(col_phone4.idx);
			phoneType1 = cursor.getString(col_phoneType1.idx);
			phoneType2 = cursor.getString(col_phoneType2.idx);
			phoneType3 = cursor.getString(col_phoneType3.idx);
			phoneType4 = cursor.getString(col_phoneType4.idx);
			privateNotes = cursor.getString(col_privateNotes.idx);
			workOrderNotes = cursor.getString(col_workOrderNotes.idx);
			invoiceNotes = cursor.getString(col_invoiceNotes.idx);
			_privateNotes_old = cursor.getString(col_privateNotesOld.idx);
			_workOrderNotes_old = cursor.getString(col_workOrderNotesOld.idx);
			_invoiceNotes_old = cursor.getString(col_invoiceNotesOld.idx);
			privateNotesNA = cursor.getBoolean2(col_privateNotesNA.idx);
			workOrderNotesNA = cursor.getBoolean2(col_workOrderNotesNA.idx);
			invoiceNotesNA = cursor.getBoolean2(col_invoiceNotesNA.idx);
			specialInstructions = cursor.getString(col_specialInstructions.idx);
			additionalInstructions = cursor.getString(col_additionalInstructions.idx);
			signatureName = cursor.getString(col_signatureName.idx);
			// A NULL total stays null instead of becoming 0, so missing and zero amounts stay
			// distinct.
			subTotal = cursor.isNull(col_subTotal.idx) ? null : cursor.getDoubleClass(col_subTotal.idx);
			thirdPartyTotal = cursor.isNull(col_thirdPartyTotal.idx) ? null : cursor.getDoubleClass(col_thirdPartyTotal.idx);
			taxes = cursor.isNull(col_taxes.idx) ? null : cursor.getDoubleClass(col_taxes.idx);
			grandTotal = cursor.isNull(col_grandTotal.idx) ? null : cursor.getDoubleClass(col_grandTotal.idx);
			// paymentsTotal uses the primitive getter, matching its field.
			paymentsTotal = cursor.getDouble(col_paymentsTotal.idx);
			BalanceDue = cursor.isNull(col_balanceDue.idx) ? null : cursor.getDoubleClass(col_balanceDue.idx);
			taxRate1 = cursor.isNull(col_taxRate1.idx) ? null : cursor.getDoubleClass(col_taxRate1.idx);
			taxRate2 = cursor.isNull(col_taxRate2.idx) ? null : cursor.getDoubleClass(col_taxRate2.idx);
			taxRate3 = cursor.isNull(col_taxRate3.idx) ? null : cursor.getDoubleClass(col_taxRate3.idx);
			taxCalculationType = cursor.getInteger(col_taxCalculationType.idx);
			priceLevelID = cursor.getLong(col_priceLevelID.idx);
			priceGroupId = cursor.getLong(col_priceGroupId.idx);
			prodNoCharge = cursor.getBoolean2(col_prodNoCharge.idx);
			servNoCharge = cursor.getBoolean2(col_servNoCharge.idx);
			servConId = cursor.getLong(col_servConId.idx);
			servConOrgID = cursor.getLong(col_servConOrgID.idx);
			servConSubject = cursor.getString(col_servConSubject.idx);
			OSEquipID = cursor.getLong(col_OSEquipID.idx);
			OSManufac = cursor.getString(col_OSManufac.idx);
			OSModelNo = cursor.getString(col_OSModelNo.idx);
			OSSerialNumber = cursor.getString(col_OSSerialNumber.idx);
			WODocGuid = cursor.getString(col_WODocGuid.idx);
			parentEstimateDocGuid = cursor.getString(col_parentEstimateDocGuid.idx);
			editor = cursor.getString(col_editor.idx);
			orderType = cursor.getString(col_orderType.idx);
			district = cursor.getString(col_district.idx);
			salesRegion = cursor.getString(col_salesRegion.idx);
			store = cursor.getString(col_store.idx);
			jobType1Id = cursor.getLong(col_jobType1Id.idx);
			jobType1SKU = cursor.getString(col_jobType1SKU.idx);
			jobType1Description = cursor.getString(col_jobType1Description.idx);
			jobType1Lines = cursor.getString(col_jobType1Lines.idx);
			jobType2Id = cursor.getLong(col_jobType2Id.idx);
			jobType2SKU = cursor.getString(col_jobType2SKU.idx);
			jobType2Description = cursor.getString(col_jobType2Description.idx);
			jobType2Lines = cursor.getString(col_jobType2Lines.idx);
			reminderOffset = cursor.getInteger(col_reminderOffset.idx);
			reminderMessage = cursor.getString(col_reminderMessage.idx);
			Extra1 = cursor.getString(col_Extra1.idx);
			Extra2 = cursor.getString(col_Extra2.idx);
			Extra3 = cursor.getString(col_Extra3.idx);
			Extra4 = cursor.getString(col_Extra4.idx);
			Extra5 = cursor.getString(col_Extra5.idx);
			Extra6 = cursor.getString(col_Extra6.idx);
			Extra7 = cursor.getString(col_Extra7.idx);
			Extra8 = cursor.getString(col_Extra8.idx);
			Extra9 = cursor.getString(col_Extra9.idx);
			Extra10 = cursor.getString(col_Extra10.idx);
			Extra11 = cursor.getString(col_Extra11.idx);
			Extra12 = cursor.getString(col_Extra12.idx);
			Extra13 = cursor.getString(col_Extra13.idx);
			Extra14 = cursor.getString(col_Extra14.idx);
			Extra15 = cursor.getString(col_Extra15.idx);
			Extra16 = cursor.getString(col_Extra16.idx);
			Extra17 = cursor.getString(col_Extra17.idx);
			Extra18 = cursor.getString(col_Extra18.idx);
			Extra19 = cursor.getString(col_Extra19.idx);
			Extra20 = cursor.getString(col_Extra20.idx);
			Extra21 = cursor.getString(col_Extra21.idx);
			Extra22 = cursor.getString(col_Extra22.idx);
			Extra23 = cursor.getString(col_Extra23.idx);
			Extra24 = cursor.getString(col_Extra24.idx);
			Extra25 = cursor.getString(col_Extra25.idx);
			// recOption is read back as stored, -1 included.
			recOption = cursor.getInteger(col_recOption.idx);
			recDaily = cursor.getString(col_recDaily.idx);
			recWeekly = cursor.getString(col_recWeekly.idx);
			recMonthly = cursor.getInteger(col_recMonthly.idx);
			recMonthlyNth = cursor.getInteger(col_recMonthlyNth.idx);
			recCustom = cursor.getString(col_recCustom.idx);
			recOccur = cursor.getInteger(col_recOccur.idx);
			// The recurrence end and the two device times are read as ISO text like the other
			// dates.
			recEndDate = calFromDB(cursor.getString(col_recEndDate.idx));
			timeArrive = calFromDB(cursor.getString(col_timeArrive.idx));
			timeLastStart = calFromDB(cursor.getString(col_timeLastStart.idx));
			timeDurationElapse = cursor.getInteger(col_timeDurationElapse.idx);
			durationBeforeToday = cursor.getInteger(col_durationBeforeToday.idx);
			lastHelpGuideStep = cursor.getInteger(col_lastHelpGuideStep.idx);
			reminderShown = cursor.getBoolean2(col_reminderShown.idx);
			isCreated = cursor.getBoolean2(col_isCreated.idx);
			syncStatus = cursor.getInteger(col_syncStatus.idx);
			// deleteMarker is read back, so a row that is still marked keeps its mark on the
			// object.
			deleteMarker = cursor.getInteger(col_deleteMarker.idx);
			// The dirty counters are read back, so a reloaded job keeps the counts it had when
			// last stored.
			dirty_job = cursor.getInteger(col_dirty_job.idx);
			dirty_status = cursor.getInteger(col_dirty_status.idx);
			dirty_notes = cursor.getInteger(col_dirty_notes.idx);
			dirty_dets = cursor.getInteger(col_dirty_dets.idx);
			dirty_extra = cursor.getInteger(col_dirty_extra.idx);
			dirty_OSEquip = cursor.getInteger(col_dirty_OSEquip.idx);
			dirty_supervisor = cursor.getInteger(col_dirty_supervisor.idx);
			dirty_MarketingCode = cursor.getInteger(col_dirty_MarketingCode.idx);
			dirty_salesRep = cursor.getInteger(col_dirty_salesRep.idx);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The computed columns exist only in the JobsDBParam select.
		try {
			// The lookup by name lets selects without the computed columns work as well. -1 means
			// the column is absent, and the default (-1 or false) stays.
			int jpIdx = cursor.getColumnIndex(col_jpID.name);
			if (jpIdx != -1)
				jpID = cursor.getLong(jpIdx);
			int sigIdx = cursor.getColumnIndex(col_hasSignature.name);
			if (sigIdx != -1)
				hasSignature = cursor.getInteger(sigIdx) == 1;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * null stays null; any other Calendar becomes ISO 8601 text through DateUtils.
	 */
	private static String calToDB(Calendar cal) {
		return cal == null ? null : DateUtils.formatISO8601Date(cal);
	}

	/**
	 * The reverse of calToDB: blank text gives null, and other text gives the parsed Calendar.
	 */
	private static Calendar calFromDB(String value) {
		if (StringUtilis.strIsEmptyOrWhiteSpace(value))
			return null;
		return DateUtils.parseISO8601Date(value);
	}

	/**
	 * Returns the same object when it already is a GregorianCalendar. Otherwise a new one in the
	 * default time zone takes the same instant.
	 */
	private static GregorianCalendar toGregorian(Calendar cal) {
		if (cal == null)
			return null;
		if (cal instanceof GregorianCalendar)
			return (GregorianCalendar) cal;
		GregorianCalendar g = new GregorianCalendar();
		g.setTimeInMillis(cal.getTimeInMillis());
		return g;
	}

	/**
	 * Dates come either as ISO text or as "/Date(ms+hhmm)/"; blank or unparsable text gives null.
	 */
	private static Calendar parseDate(String value) {
		// The text null counts as missing, the same as blank text.
		if (StringUtilis.strIsEmptyOrWhiteSpace(value) || StringUtilis.strEqual(value, "null"))
			return null;
		// Text starting with /Date( goes to parseMSEvilDate; all other text is treated as ISO
		// 8601.
		if (value.startsWith("/Date("))
			return DateUtils.parseMSEvilDate(value);
		return DateUtils.parseISO8601Date(value);
	}

	/**
	 * Example: "12.50" gives 12.5, while blank text or "n/a" gives defaultValue, which may itself
	 * be null, as it is for BalanceDue.
	 */
	private static Double parseDouble(String value, Double defaultValue) {
		if (StringUtilis.strIsEmptyOrWhiteSpace(value))
			return defaultValue;
		try {
			return Double.valueOf(value);
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/**
	 * The first key present with a non-null value decides. If getInt cannot convert that value,
	 * the result is null and later keys are not tried. Example: {"StartTime": 30600} gives 30600,
	 * and a missing key or a JSON null gives null.
	 */
	private static Integer optInteger(JSONObject json, String[] keys) {
		for (String key : keys) {
			if (json.has(key) && !json.isNull(key)) {
				try {
					return json.getInt(key);
				} catch (Exception e) {
					return null;
				}
			}
		}
		return null;
	}

	/**
	 * An id list arrives as a JSON array of numbers or as comma-separated text; both give "1,2,3".
	 */
	private static String idsToString(Object value) {
		// Example: the array [3,4] gives "3,4"; text such as "3,4" is returned as it is; a missing
		// key or JSON null gives "".
		if (value == null || value == JSONObject.NULL)
			return "";
		if (value instanceof JSONArray) {
			JSONArray array = (JSONArray) value;
			String ret = "";
			for (int i = 0; i < array.length(); i++) {
				ret += (ret.length() > 0 ? "," : "") + array.optString(i);
			}
			return ret;
		}
		return value.toString();
	}

	/**
	 * Booleans become "true" or "false". Every other token goes to nextString, which in Gson's
	 * JsonReader also returns numbers as text.
	 */
	private static String readString(JsonReader reader) throws Exception {
		JsonToken token = reader.peek();
		if (token == JsonToken.BOOLEAN)
			return String.valueOf(reader.nextBoolean());
		return reader.nextString();
	}

	/**
	 * Quoted values are parsed as doubles and truncated: "12.0" gives 12, "12.9" gives 12 and
	 * blank text gives 0. Other tokens go to nextLong.
	 */
	private static long readLong(JsonReader reader) throws Exception {
		if (reader.peek() == JsonToken.STRING) {
			String value = reader.nextString();
			return StringUtilis.strIsEmptyOrWhiteSpace(value) ? 0 : (long) Double.parseDouble(value);
		}
		return reader.nextLong();
	}

	/**
	 * Quoted values are parsed as doubles, with blank text giving 0; other tokens go to
	 * nextDouble.
	 */
	private static double readDouble(JsonReader reader) throws Exception {
		if (reader.peek() == JsonToken.STRING) {
			String value = reader.nextString();
			return StringUtilis.strIsEmptyOrWhiteSpace(value) ? 0 : Double.parseDouble(value);
		}
		return reader.nextDouble();
	}

	/**
	 * Text uses Boolean.parseBoolean, so "true" in any letter case is true and any other text is
	 * false. A number is true unless it is 0. Any other token must be a JSON boolean.
	 */
	private static boolean readBoolean(JsonReader reader) throws Exception {
		JsonToken token = reader.peek();
		if (token == JsonToken.STRING)
			return Boolean.parseBoolean(reader.nextString());
		if (token == JsonToken.NUMBER)
			return reader.nextInt() != 0;
		return reader.nextBoolean();
	}

	/**
	 * Example: [5, null, 7] gives "5,7" with the null skipped. A value that is not an array, such
	 * as "5,7", is returned through readString.
	 */
	private static String readIds(JsonReader reader) throws Exception {
		if (reader.peek() != JsonToken.BEGIN_ARRAY)
			return readString(reader);
		String ret = "";
		reader.beginArray();
		while (reader.hasNext()) {
			if (reader.peek() == JsonToken.NULL) {
				reader.skipValue();
				continue;
			}
			ret += (ret.length() > 0 ? "," : "") + readString(reader);
		}
		reader.endArray();
		return ret;
	}

	/**
	 * Reads each field under its accepted spellings with a default. jobID is read first so the
	 * child objects built further down already get the right id.
	 */
	@Override
	public void inflateJSON(JSONObject json) {
		// Ids default to 0 here, not the -1 that CeoLocation uses.
		jobID = JSONHelper.getOptionalLongValue(json, new String[]{"JobId","JobID"}, 0);
		scheduleID = JSONHelper.getOptionalLongValue(json, new String[]{"ScheduleId","ScheduleID"}, 0);
		// BatchJobId is read as an int, matching the field.
		batchJobID = JSONHelper.getOptionalIntegerValue(json, new String[]{"BatchJobId","BatchJobID"}, 0);
		workOrderNumber = JSONHelper.getOptionalStringValue(json, new String[]{"WorkOrderNumber"}, "");
		jobNumText = JSONHelper.getOptionalStringValue(json, new String[]{"JobNumText"}, "");
		estimateNr = JSONHelper.getOptionalStringValue(json, new String[]{"EstimateNr"}, "");
		estimateId = JSONHelper.getOptionalLongValue(json, new String[]{"EstimateId"}, 0);
		// An absent JobType gives 0, which isEstimate treats as a regular job.
		jobType = JSONHelper.getOptionalIntegerValue(json, new String[]{"JobType"}, 0);
		categoryId = JSONHelper.getOptionalLongValue(json, new String[]{"JobCategoryId","CategoryId"}, 0);
		// CreatedOn may be ISO text or the /Date( form; parseDate handles both and gives null for
		// blank text.
		creationDate = parseDate(JSONHelper.getOptionalStringValue(json, new String[]{"CreatedOn","CreationDate"}, ""));
		summary = JSONHelper.getOptionalStringValue(json, new String[]{"Subject","Summary"}, "");
		statusID = JSONHelper.getOptionalLongValue(json, new String[]{"StatusId","StatusID"}, 0);
		statusName = JSONHelper.getOptionalStringValue(json, new String[]{"StatusName"}, "");
		subStatusID = JSONHelper.getOptionalLongValue(json, new String[]{"SubstatusId","SubStatusId","SubStatusID"}, 0);
		subStatusName = JSONHelper.getOptionalStringValue(json, new String[]{"SubstatusName","SubStatusName"}, "");
		// toGregorian converts the parsed start into the field's GregorianCalendar type.
		startDate = toGregorian(parseDate(JSONHelper.getOptionalStringValue(json, new String[]{"StartDateTime","StartDate"}, "")));
		// StartTime goes through optInteger, so a missing or null value stays null instead of 0.
		startTime = optInteger(json, new String[]{"StartTime"});
		// A missing Duration gives 3600, the same as a new job.
		duration = JSONHelper.getOptionalIntegerValue(json, new String[]{"Duration"}, 3600);
		arriveWindow = JSONHelper.getOptionalStringValue(json, new String[]{"ArriveWindow"}, "");
		displayOrder = JSONHelper.getOptionalIntegerValue(json, new String[]{"DisplayOrder"}, 0);
		teamId = JSONHelper.getOptionalLongValue(json, new String[]{"TeamId","TeamID"}, 0);
		teamName = JSONHelper.getOptionalStringValue(json, new String[]{"TeamName"}, "");
		// TeamMembers may be an array or text; both end up as a comma-separated id list in the id
		// field and the display field.
		TeamMembers = teamMembersIds = idsToString(json.opt("TeamMembers"));
		salesRepId = JSONHelper.getOptionalLongValue(json, new String[]{"SalesRepId"}, 0);
		SalesReps = salesRepIds = idsToString(json.opt("SalesReps"));
		// IsMyJob and MyJob are both accepted, with false as the default.
		isMyJob = JSONHelper.getOptionalBooleanValue(json, new String[]{"IsMyJob","MyJob"}, false);
		isSupervisorJob = JSONHelper.getOptionalBooleanValue(json, new String[]{"IsSupervisorJob","SupervisorJob"}, false);
		customerID = JSONHelper.getOptionalLongValue(json, new String[]{"CustomerId","CustomerID"}, 0);
		customerName = JSONHelper.getOptionalStringValue(json, new String[]{"CustomerName"}, "");
		companyName = JSONHelper.getOptionalStringValue(json, new String[]{"CompanyName"}, "");
		customerSubType = JSONHelper.getOptionalStringValue(json, new String[]{"CustomerSubType"}, "");
		TPBPayer = JSONHelper.getOptionalBooleanValue(json, new String[]{"TPBPayer"}, false);
		profileId = JSONHelper.getOptionalLongValue(json, new String[]{"ProfileId"}, 0);
		marketingCodeId = JSONHelper.getOptionalLongValue(json, new String[]{"MarketingCodeId"}, 0);
		// The campaign text may come as Campaign or as MarketingCode.
		campaign = JSONHelper.getOptionalStringValue(json, new String[]{"Campaign","MarketingCode"}, "");
		customerPaymentMethod = JSONHelper.getOptionalStringValue(json, new String[]{"CustomerPaymentMethod","PaymentMethod"}, "");
		locationId = JSONHelper.getOptionalLongValue(json, new String[]{"LocationId","LocationID"}, 0);
		locationName = JSONHelper.getOptionalStringValue(json, new String[]{"LocationName"}, "");
		address1 = JSONHelper.getOptionalStringValue(json, new String[]{"Address1"}, "");
		address2 = JSONHelper.getOptionalStringValue(json, new String[]{"Address2"}, "");
		address3 = JSONHelper.getOptionalStringValue(json, new String[]{"Address3"}, "");
		city = JSONHelper.getOptionalStringValue(json, new String[]{"City"}, "");
		stateOrProvince = JSONHelper.getOptionalStringValue(json, new String[]{"StateOrProvince","State"}, "");
		postalCode = JSONHelper.getOptionalStringValue(json, new String[]{"PostalCode"}, "");
		mapCode = JSONHelper.getOptionalStringValue(json, new String[]{"MapCode"}, "");
		// The access text may come as Access or as KeyCode.
		access = JSONHelper.getOptionalStringValue(json, new String[]{"Access","KeyCode"}, "");
		latitude = JSONHelper.getOptionalStringValue(json, new String[]{"Latitude"}, "");
		longitude = JSONHelper.getOptionalStringValue(json, new String[]{"Longitude"}, "");
		// The captured coordinates are read when the server sends them; update() does not copy
		// them.
		capturedLatitude = JSONHelper.getOptionalStringValue(json, new String[]{"CapturedLatitude"}, "");
		capturedLongitude = JSONHelper.getOptionalStringValue(json, new String[]{"CapturedLongitude"}, "");
		companyBranchId = JSONHelper.getOptionalLongValue(json, new String[]{"BranchId","CompanyBranchId"}, 0);
		zoneId = JSONHelper.getOptionalLongValue(json, new String[]{"ZoneId","ZoneID"}, 0);
		zonePricingID = JSONHelper.getOptionalLongValue(json, new String[]{"ZonePricingID","ZonePricingId"}, 0);
		zoneActive = JSONHelper.getOptionalBooleanValue(json, new String[]{"ZoneActive"}, false);
		contactId = JSONHelper.getOptionalLongValue(json, new String[]{"ContactId","ContactID"}, 0);
		contactName = JSONHelper.getOptionalStringValue(json, new String[]{"ContactName"}, "");
		email = JSONHelper.getOptionalStringValue(json, new String[]{"Email"}, "");
		phone1 = JSONHelper.getOptionalStringValue(json, new String[]{"Phone1"}, "");
		phone2 = JSONHelper.getOptionalStringValue(json, new String[]{"Phone2"}, "");
		phone3 = JSONHelper.getOptionalStringValue(json, new String[]{"Phone3"}, "");
		phone4 = JSONHelper.getOptionalStringValue(json, new String[]{"Phone4"}, "");
		phoneType1 = JSONHelper.getOptionalStringValue(json, new String[]{"Phone1Type","PhoneType1"}, "");
		phoneType2 = JSONHelper.getOptionalStringValue(json, new String[]{"Phone2Type","PhoneType2"}, "");
		phoneType3 = JSONHelper.getOptionalStringValue(json, new String[]{"Phone3Type","PhoneType3"}, "");
		phoneType4 = JSONHelper.getOptionalStringValue(json, new String[]{"Phone4Type","PhoneType4"}, "");
		privateNotes = JSONHelper.getOptionalStringValue(json, new String[]{"PrivateNotes"}, "");
		// The work order notes may also arrive as PublicNotes, with PublicNotesNA for the flag.
		workOrderNotes = JSONHelper.getOptionalStringValue(json, new String[]{"WorkOrderNotes","PublicNotes"}, "");
		invoiceNotes = JSONHelper.getOptionalStringValue(json, new String[]{"InvoiceNotes"}, "");
		privateNotesNA = JSONHelper.getOptionalBooleanValue(json, new String[]{"PrivateNotesNA"}, false);
		workOrderNotesNA = JSONHelper.getOptionalBooleanValue(json, new String[]{"WorkOrderNotesNA","PublicNotesNA"}, false);
		invoiceNotesNA = JSONHelper.getOptionalBooleanValue(json, new String[]{"InvoiceNotesNA"}, false);
		specialInstructions = JSONHelper.getOptionalStringValue(json, new String[]{"SpecialInstructions"}, "");
		additionalInstructions = JSONHelper.getOptionalStringValue(json, new String[]{"AdditionalInstructions"}, "");
		signatureName = JSONHelper.getOptionalStringValue(json, new String[]{"SignatureName"}, "");
		// Money values are read as text and parsed, so numbers and numeric strings both work;
		// unparsable or missing values give 0.
		subTotal = parseDouble(JSONHelper.getOptionalStringValue(json, new String[]{"SubTotal"}, ""), 0D);
		thirdPartyTotal = parseDouble(JSONHelper.getOptionalStringValue(json, new String[]{"ThirdPartyTotal"}, ""), 0D);
		taxes = parseDouble(JSONHelper.getOptionalStringValue(json, new String[]{"Taxes"}, ""), 0D);
		grandTotal = parseDouble(JSONHelper.getOptionalStringValue(json, new String[]{"GrandTotal"}, ""), 0D);
		paymentsTotal = parseDouble(JSONHelper.getOptionalStringValue(json, new String[]{"PaymentsTotal"}, ""), 0D);
		// Only BalanceDue defaults to null, which leaves afterServerInflate to compute it from the
		// totals.
		BalanceDue = parseDouble(JSONHelper.getOptionalStringValue(json, new String[]{"BalanceDue"}, ""), null);
		taxRate1 = parseDouble(JSONHelper.getOptionalStringValue(json, new String[]{"TaxRate1"}, ""), 0D);
		taxRate2 = parseDouble(JSONHelper.getOptionalStringValue(json, new String[]{"TaxRate2"}, ""), 0D);
		taxRate3 = parseDouble(JSONHelper.getOptionalStringValue(json, new String[]{"TaxRate3"}, ""), 0D);
		// The calculation type may come as TaxCalculation or TaxCalculationType.
		taxCalculationType = JSONHelper.getOptionalIntegerValue(json, new String[]{"TaxCalculation","TaxCalculationType"}, 0);
		priceLevelID = JSONHelper.getOptionalLongValue(json, new String[]{"PriceLevelId","PriceLevelID"}, 0);
		// The price group may come as PricingGroupId or PriceGroupId.
		priceGroupId = JSONHelper.getOptionalLongValue(json, new String[]{"PricingGroupId","PriceGroupId"}, 0);
		prodNoCharge = JSONHelper.getOptionalBooleanValue(json, new String[]{"ProdNoCharge"}, false);
		servNoCharge = JSONHelper.getOptionalBooleanValue(json, new String[]{"ServNoCharge"}, false);
		servConId = JSONHelper.getOptionalLongValue(json, new String[]{"ServConId"}, 0);
		servConOrgID = JSONHelper.getOptionalLongValue(json, new String[]{"ServConOrgId","ServConOrgID"}, 0);
		servConSubject = JSONHelper.getOptionalStringValue(json, new String[]{"ServConSubject"}, "");
		// The equipment keys accept both the short names and the OSEquip-prefixed ones.
		OSEquipID = JSONHelper.getOptionalLongValue(json, new String[]{"OSEquipId","OSEquipID"}, 0);
		OSManufac = JSONHelper.getOptionalStringValue(json, new String[]{"OSManufac","OSEquipManufac"}, "");
		OSModelNo = JSONHelper.getOptionalStringValue(json, new String[]{"OSModelNo","OSEquipModelNo"}, "");
		OSSerialNumber = JSONHelper.getOptionalStringValue(json, new String[]{"OSSerialNumber","OSEquipSerialNumber"}, "");
		WODocGuid = JSONHelper.getOptionalStringValue(json, new String[]{"WODocGuid"}, "");
		parentEstimateDocGuid = JSONHelper.getOptionalStringValue(json, new String[]{"ParentEstimateDocGuid"}, "");
		editor = JSONHelper.getOptionalStringValue(json, new String[]{"Editor"}, "");
		orderType = JSONHelper.getOptionalStringValue(json, new String[]{"OrderType"}, "");
		district = JSONHelper.getOptionalStringValue(json, new String[]{"District"}, "");
		salesRegion = JSONHelper.getOptionalStringValue(json, new String[]{"SalesRegion"}, "");
		store = JSONHelper.getOptionalStringValue(json, new String[]{"Store"}, "");
		jobType1Id = JSONHelper.getOptionalLongValue(json, new String[]{"JobType1Id"}, 0);
		jobType1SKU = JSONHelper.getOptionalStringValue(json, new String[]{"JobType1SKU"}, "");
		jobType1Description = JSONHelper.getOptionalStringValue(json, new String[]{"JobType1Description"}, "");
		jobType1Lines = JSONHelper.getOptionalStringValue(json, new String[]{"JobType1Lines"}, "");
		jobType2Id = JSONHelper.getOptionalLongValue(json, new String[]{"JobType2Id"}, 0);
		jobType2SKU = JSONHelper.getOptionalStringValue(json, new String[]{"JobType2SKU"}, "");
		jobType2Description = JSONHelper.getOptionalStringValue(json, new String[]{"JobType2Description"}, "");
		jobType2Lines = JSONHelper.getOptionalStringValue(json, new String[]{"JobType2Lines"}, "");
		// ReminderMinutesBefore is accepted as well as ReminderOffset.
		reminderOffset = JSONHelper.getOptionalIntegerValue(json, new String[]{"ReminderOffset","ReminderMinutesBefore"}, 0);
		reminderMessage = JSONHelper.getOptionalStringValue(json, new String[]{"ReminderMessage"}, "");
		// Each extra slot has a single key spelling, Extra1 to Extra25.
		Extra1 = JSONHelper.getOptionalStringValue(json, new String[]{"Extra1"}, "");
		Extra2 = JSONHelper.getOptionalStringValue(json, new String[]{"Extra2"}, "");
		Extra3 = JSONHelper.getOptionalStringValue(json, new String[]{"Extra3"}, "");
		Extra4 = JSONHelper.getOptionalStringValue(json, new String[]{"Extra4"}, "");
		Extra5 = JSONHelper.getOptionalStringValue(json, new String[]{"Extra5"}, "");
		Extra6 = JSONHelper.getOptionalStringValue(json, new String[]{"Extra6"}, "");
		Extra7 = JSONHelper.getOptionalStringValue(json, new String[]{"Extra7"}, "");
		Extra8 = JSONHelper.getOptionalStringValue(json, new String[]{"Extra8"}, "");
		Extra9 = JSONHelper.getOptionalStringValue(json, new String[]{"Extra9"}, "");
		Extra10 = JSONHelper.getOptionalStringValue(json, new String[]{"Extra10"}, "");
		Extra11 = JSONHelper.getOptionalStringValue(json, new String[]{"Extra11"}, "");
		Extra12 = JSONHelper.getOptionalStringValue(json, new String[]{"Extra12"}, "");
		Extra13 = JSONHelper.getOptionalStringValue(json, new String[]{"Extra13"}, "");
		Extra14 = JSONHelper.getOptionalStringValue(json, new String[]{"Extra14"}, "");
		Extra15 = JSONHelper.getOptionalStringValue(json, new String[]{"Extra15"}, "");
		Extra16 = JSONHelper.getOptionalStringValue(json, new String[]{"Extra16"}, "");
		Extra17 = JSONHelper.getOptionalStringValue(json, new String[]{"Extra17"}, "");
		Extra18 = JSONHelper.getOptionalStringValue(json, new String[]{"Extra18"}, "");
		Extra19 = JSONHelper.getOptionalStringValue(json, new String[]{"Extra19"}, "");
		Extra20 = JSONHelper.getOptionalStringValue(json, new String[]{"Extra20"}, "");
		Extra21 = JSONHelper.getOptionalStringValue(json, new String[]{"Extra21"}, "");
		Extra22 = JSONHelper.getOptionalStringValue(json, new String[]{"Extra22"}, "");
		Extra23 = JSONHelper.getOptionalStringValue(json, new String[]{"Extra23"}, "");
		Extra24 = JSONHelper.getOptionalStringValue(json, new String[]{"Extra24"}, "");
		Extra25 = JSONHelper.getOptionalStringValue(json, new String[]{"Extra25"}, "");
		// RecOption defaults to -1 when absent; the other recurrence keys accept both the short
		// and the Rec-prefixed names.
		recOption = JSONHelper.getOptionalIntegerValue(json, new String[]{"RecOption"}, -1);
		recDaily = JSONHelper.getOptionalStringValue(json, new String[]{"Daily","RecDaily"}, "");
		recWeekly = JSONHelper.getOptionalStringValue(json, new String[]{"Weekly","RecWeekly"}, "");
		recMonthly = JSONHelper.getOptionalIntegerValue(json, new String[]{"Monthly","RecMonthly"}, 0);
		recMonthlyNth = JSONHelper.getOptionalIntegerValue(json, new String[]{"MonthlyNth","RecMonthlyNth"}, 0);
		recCustom = JSONHelper.getOptionalStringValue(json, new String[]{"Custom","RecCustom"}, "");
		recOccur = JSONHelper.getOptionalIntegerValue(json, new String[]{"Occur","RecOccur"}, 0);
		recEndDate = parseDate(JSONHelper.getOptionalStringValue(json, new String[]{"RecurEndDate","RecEndDate"}, ""));
		// ArriveTime fills timeArrive; timeLastStart and durationBeforeToday are not read from
		// JSON.
		timeArrive = parseDate(JSONHelper.getOptionalStringValue(json, new String[]{"ArriveTime","TimeArrive"}, ""));
		// TimeOnLocation fills the elapsed time on location.
		timeDurationElapse = JSONHelper.getOptionalIntegerValue(json, new String[]{"TimeOnLocation"}, 0);

		// Each child array is appended to the existing vector, with each element built with this
		// job's id; entries that are not JSON objects are skipped.
		JSONArray arr = optArray(json, "JobLines", "JobLineItems");
		for (int i = 0; arr != null && i < arr.length(); i++) {
			JSONObject o = arr.optJSONObject(i);
			if (o != null)
				JobLineItems.addElement(new JobLine(o, jobID));
		}
		arr = optArray(json, "KitInstances", null);
		for (int i = 0; arr != null && i < arr.length(); i++) {
			JSONObject o = arr.optJSONObject(i);
			if (o != null)
				KitInstances.addElement(new KitInstance(o, jobID));
		}
		arr = optArray(json, "ThirdPartyBillers", null);
		for (int i = 0; arr != null && i < arr.length(); i++) {
			JSONObject o = arr.optJSONObject(i);
			// Job-level billers get -1 as their line id, the same value the streaming reader sets.
			if (o != null)
				ThirdPartyBillers.addElement(new ThirdPartyBiller(o, jobID, -1L));
		}
		arr = optArray(json, "CustomFields", null);
		for (int i = 0; arr != null && i < arr.length(); i++) {
			JSONObject o = arr.optJSONObject(i);
			// Job-level custom fields get parent type -1, the type getPreparedJobCFDeleteSQL
			// deletes by.
			if (o != null)
				CustomFields.addElement(new CustomField(o, jobID, -1));
		}
		arr = optArray(json, "Attachments", "JobAttachments");
		for (int i = 0; arr != null && i < arr.length(); i++) {
			JSONObject o = arr.optJSONObject(i);
			if (o != null)
				JobAttachments.addElement(new JobAttachment(o, jobID));
		}
		arr = optArray(json, "Equipment", "JobEquipments");
		for (int i = 0; arr != null && i < arr.length(); i++) {
			JSONObject o = arr.optJSONObject(i);
			if (o != null)
				JobEquipments.addElement(new JobEquipment(o, jobID));
		}
		arr = optArray(json, "ToDos", null);
		for (int i = 0; arr != null && i < arr.length(); i++) {
			JSONObject o = arr.optJSONObject(i);
			if (o != null) {
				ToDo todo = new ToDo(true);
				todo.inflateJSON(o);
				todo.setjobId(jobID);
				ToDos.addElement(todo);
			}
		}
		arr = optArray(json, "Photos", null);
		for (int i = 0; arr != null && i < arr.length(); i++) {
			JSONObject o = arr.optJSONObject(i);
			if (o != null) {
				Photo photo = new Photo(o);
				// The photo also gets the job id after construction, for the same reason.
				photo.setJobID(jobID);
				Photos.addElement(photo);
			}
		}
		// Runs last because it walks the lines and kits built above.
		afterServerInflate();
	}

	/**
	 * altKey may be null so that only key is tried; optJSONArray gives null when the value is
	 * missing or is not an array.
	 */
	private static JSONArray optArray(JSONObject json, String key, String altKey) {
		JSONArray arr = json.optJSONArray(key);
		if (arr == null && altKey != null)
			arr = json.optJSONArray(altKey);
		return arr;
	}

	/**
	 * Streaming parse of one job object of the RetrieveAllJobs / RetrievePastNotFinishedJobs data
	 * array. JSON nulls and unknown keys are skipped. The children get the job id after the whole
	 * object is read, because "JobId" may come after the arrays.
	 */
	@Override
	public void inflateFromReader(JsonReader reader) throws Exception {
		// Children collect in local vectors and are attached only after the object is closed, once
		// the job id is known.
		Vector<JobLine> lines = new Vector<JobLine>();
		Vector<KitInstance> kits = new Vector<KitInstance>();
		Vector<ThirdPartyBiller> billers = new Vector<ThirdPartyBiller>();
		Vector<CustomField> customFields = new Vector<CustomField>();
		Vector<JobAttachment> attachments = new Vector<JobAttachment>();
		Vector<JobEquipment> equipments = new Vector<JobEquipment>();
		Vector<ToDo> todos = new Vector<ToDo>();
		Vector<Photo> photos = new Vector<Photo>();

		// computed from the totals below unless the server sends it
		BalanceDue = null;
		// The reader must be positioned at the start of one job object; the call consumes it up to
		// its closing brace.
		reader.beginObject();
		while (reader.hasNext()) {
			// Each nextName is followed by exactly one value that is either read or skipped, which
			// every branch below does.
			String name = reader.nextName();
			// A JSON null for any key is skipped, so the field keeps its current value; for
			// example, a null StartTime leaves startTime null.
			if (reader.peek() == JsonToken.NULL) {
				reader.skipValue();
				continue;
			}
			// Each array element is parsed by the child's own reader. beginArray throws when the
			// value is not an array, and the exception propagates out of this method.
			if (name.equals("JobLines") || name.equals("JobLineItems")) {
				reader.beginArray();
				while (reader.hasNext()) {
					JobLine line = new JobLine();
					line.inflateFromReader(reader);
					lines.addElement(line);
				}
				reader.endArray();
			} else if (name.equals("KitInstances")) {
				reader.beginArray();
				while (reader.hasNext()) {
					KitInstance ki = new KitInstance();
					ki.inflateFromReader(reader);
					kits.addElement(ki);
				}
				reader.endArray();
			} else if (name.equals("ThirdPartyBillers")) {
				reader.beginArray();
				while (reader.hasNext()) {
					// Billers and custom fields are made with the boolean constructor before they
					// are filled.
					ThirdPartyBiller biller = new ThirdPartyBiller(true);
					biller.inflateFromReader(reader);
					billers.addElement(biller);
				}
				reader.endArray();
			} else if (name.equals("CustomFields")) {
				reader.beginArray();
				while (reader.hasNext()) {
					CustomField cf = new CustomField(true);
					cf.inflateFromReader(reader);
					customFields.addElement(cf);
				}
				reader.endArray();
			} else if (name.equals("Attachments") || name.equals("JobAttachments")) {
				reader.beginArray();
				while (reader.hasNext()) {
					JobAttachment attachment = new JobAttachment();
					attachment.inflateFromReader(reader);
					attachments.addElement(attachment);
				}
				reader.endArray();
			} else if (name.equals("Equipment") || name.equals("JobEquipments")) {
				reader.beginArray();
				while (reader.hasNext()) {
					JobEquipment equipment = new JobEquipment();
					equipment.inflateFromReader(reader);
					equipments.addElement(equipment);
				}
				reader.endArray();
			} else if (name.equals("ToDos")) {
				reader.beginArray();
				while (reader.hasNext()) {
					ToDo todo = new ToDo();
					todo.inflateFromReader(reader);
					todos.addElement(todo);
				}
				reader.endArray();
			} else if (name.equals("Photos")) {
				reader.beginArray();
				while (reader.hasNext()) {
					Photo photo = new Photo();
					photo.inflateFromReader(reader);
					photos.addElement(photo);
				}
				reader.endArray();
			} else if (name.equals("JobId") || name.equals("JobID")) {
				// Ids go through readLong, which also accepts numbers sent as text.
				jobID = readLong(reader);
			} else if (name.equals("ScheduleId") || name.equals("ScheduleID")) {
				scheduleID = readLong(reader);
			} else if (name.equals("BatchJobId") || name.equals("BatchJobID")) {
				// Int fields are read as long and narrowed with a cast.
				batchJobID = (int) readLong(reader);
			} else if (name.equals("WorkOrderNumber")) {
				workOrderNumber = readString(reader);
			} else if (name.equals("JobNumText")) {
				jobNumText = readString(reader);
			} else if (name.equals("EstimateNr")) {
				estimateNr = readString(reader);
			} else if (name.equals("EstimateId")) {
				estimateId = readLong(reader);
			} else if (name.equals("JobType")) {
				jobType = (int) readLong(reader);
			} else if (name.equals("JobCategoryId") || name.equals("CategoryId")) {
				categoryId = readLong(reader);
			} else if (name.equals("CreatedOn") || name.equals("CreationDate")) {
				// Dates arrive as text in either of the formats parseDate handles.
				creationDate = parseDate(readString(reader));
			} else if (name.equals("Subject") || name.equals("Summary")) {
				summary = readString(reader);
			} else if (name.equals("StatusId") || name.equals("StatusID")) {
				statusID = readLong(reader);
			} else if (name.equals("StatusName")) {
				statusName = readString(reader);
			} else if (name.equals("SubstatusId") || name.equals("SubStatusId") || name.equals("SubStatusID")) {
				subStatusID = readLong(reader);
			} else if (name.equals("SubstatusName") || name.equals("SubStatusName")) {
				subStatusName = readString(reader);
			} else if (name.equals("StartDateTime")) {
				startDate = toGregorian(parseDate(readString(reader)));
			} else if (name.equals("StartDate")) {
				// as in the JSONObject reader, StartDateTime (date and time) wins over StartDate
				GregorianCalendar date = toGregorian(parseDate(readString(reader)));
				// Trace: StartDate then StartDateTime ends with the StartDateTime value.
				// StartDateTime then StartDate keeps StartDateTime, because startDate is no longer
				// null.
				if (startDate == null)
					startDate = date;
			} else if (name.equals("StartTime")) {
				// A present StartTime becomes an Integer; a JSON null was skipped above, so a job
				// without a time keeps null.
				startTime = Integer.valueOf((int) readLong(reader));
			} else if (name.equals("Duration")) {
				duration = (int) readLong(reader);
			} else if (name.equals("ArriveWindow")) {
				arriveWindow = readString(reader);
			} else if (name.equals("DisplayOrder")) {
				displayOrder = (int) readLong(reader);
			} else if (name.equals("TeamId") || name.equals("TeamID")) {
				teamId = readLong(reader);
			} else if (name.equals("TeamName")) {
				teamName = readString(reader);
			} else if (name.equals("TeamMembers")) {
				// TeamMembers may be an array or text; readIds turns both into the same
				// comma-separated list.
				TeamMembers = teamMembersIds = readIds(reader);
			} else if (name.equals("SalesRepId")) {
				salesRepId = readLong(reader);
			} else if (name.equals("SalesReps")) {
				SalesReps = salesRepIds = readIds(reader);
			} else if (name.equals("IsMyJob") || name.equals("MyJob")) {
				// Flags go through readBoolean, which accepts booleans, numbers and text.
				isMyJob = readBoolean(reader);
			} else if (name.equals("IsSupervisorJob") || name.equals("SupervisorJob")) {
				isSupervisorJob = readBoolean(reader);
			} else if (name.equals("CustomerId") || name.equals("CustomerID")) {
				customerID = readLong(reader);
			} else if (name.equals("CustomerName")) {
				customerName = readString(reader);
			} else if (name.equals("CompanyName")) {
				companyName = readString(reader);
			} else if (name.equals("CustomerSubType")) {
				customerSubType = readString(reader);
			} else if (name.equals("TPBPayer")) {
				TPBPayer = readBoolean(reader);
			} else if (name.equals("ProfileId")) {
				profileId = readLong(reader);
			} else if (name.equals("MarketingCodeId")) {
				marketingCodeId = readLong(reader);
			} else if (name.equals("Campaign") || name.equals("MarketingCode")) {
				campaign = readString(reader);
			} else if (name.equals("CustomerPaymentMethod") || name.equals("PaymentMethod")) {
				customerPaymentMethod = readString(reader);
			} else if (name.equals("LocationId") || name.equals("LocationID")) {
				locationId = readLong(reader);
			} else if (name.equals("LocationName")) {
				locationName = readString(reader);
			} else if (name.equals("Address1")) {
				address1 = readString(reader);
			} else if (name.equals("Address2")) {
				address2 = readString(reader);
			} else if (name.equals("Address3")) {
				address3 = readString(reader);
			} else if (name.equals("City")) {
				city = readString(reader);
			} else if (name.equals("StateOrProvince") || name.equals("State")) {
				stateOrProvince = readString(reader);
			} else if (name.equals("PostalCode")) {
				postalCode = readString(reader);
			} else if (name.equals("MapCode")) {
				mapCode = readString(reader);
			} else if (name.equals("Access") || name.equals("KeyCode")) {
				access = readString(reader);
			} else if (name.equals("Latitude")) {
				latitude = readString(reader);
			} else if (name.equals("Longitude")) {
				longitude = readString(reader);
			} else if (name.equals("CapturedLatitude")) {
				capturedLatitude = readString(reader);
			} else if (name.equals("CapturedLongitude")) {
				capturedLongitude = readString(reader);
			} else if (name.equals("BranchId") || name.equals("CompanyBranchId")) {
				companyBranchId = readLong(reader);
			} else if (name.equals("ZoneId") || name.equals("ZoneID")) {
				zoneId = readLong(reader);
			} else if (name.equals("ZonePricingID") || name.equals("ZonePricingId")) {
				zonePricingID = readLong(reader);
			} else if (name.equals("ZoneActive")) {
				zoneActive = readBoolean(reader);
			} else if (name.equals("ContactId") || name.equals("ContactID")) {
				contactId = readLong(reader);
			} else if (name.equals("ContactName")) {
				contactName = readString(reader);
			} else if (name.equals("Email")) {
				email = readString(reader);
			} else if (name.equals("Phone1")) {
				phone1 = readString(reader);
			} else if (name.equals("Phone2")) {
				phone2 = readString(reader);
			} else if (name.equals("Phone3")) {
				phone3 = readString(reader);
			} else if (name.equals("Phone4")) {
				phone4 = readString(reader);
			} else if (name.equals("Phone1Type") || name.equals("PhoneType1")) {
				phoneType1 = readString(reader);
			} else if (name.equals("Phone2Type") || name.equals("PhoneType2")) {
				phoneType2 = readString(reader);
			} else if (name.equals("Phone3Type") || name.equals("PhoneType3")) {
				phoneType3 = readString(reader);
			} else if (name.equals("Phone4Type") || name.equals("PhoneType4")) {
				phoneType4 = readString(reader);
			} else if (name.equals("PrivateNotes")) {
				privateNotes = readString(reader);
			} else if (name.equals("WorkOrderNotes") || name.equals("PublicNotes")) {
				workOrderNotes = readString(reader);
			} else if (name.equals("InvoiceNotes")) {
				invoiceNotes = readString(reader);
			} else if (name.equals("PrivateNotesNA")) {
				privateNotesNA = readBoolean(reader);
			} else if (name.equals("WorkOrderNotesNA") || name.equals("PublicNotesNA")) {
				workOrderNotesNA = readBoolean(reader);
			} else if (name.equals("InvoiceNotesNA")) {
				invoiceNotesNA = readBoolean(reader);
			} else if (name.equals("SpecialInstructions")) {
				specialInstructions = readString(reader);
			} else if (name.equals("AdditionalInstructions")) {
				additionalInstructions = readString(reader);
			} else if (name.equals("SignatureName")) {
				signatureName = readString(reader);
			} else if (name.equals("SubTotal")) {
				// Totals go through readDouble, which also accepts numbers sent as text.
				subTotal = readDouble(reader);
			} else if (name.equals("ThirdPartyTotal")) {
				thirdPartyTotal = readDouble(reader);
			} else if (name.equals("Taxes")) {
				taxes = readDouble(reader);
			} else if (name.equals("GrandTotal")) {
				grandTotal = readDouble(reader);
			} else if (name.equals("PaymentsTotal")) {
				paymentsTotal = readDouble(reader);
			} else if (name.equals("BalanceDue")) {
				// BalanceDue is set only when the key carries a value; otherwise the null set
				// before the loop lets afterServerInflate compute it.
				BalanceDue = readDouble(reader);
			} else if (name.equals("TaxRate1")) {
				taxRate1 = readDouble(reader);
			} else if (name.equals("TaxRate2")) {
				taxRate2 = readDouble(reader);
			} else if (name.equals("TaxRate3")) {
				taxRate3 = readDouble(reader);
			} else if (name.equals("TaxCalculation") || name.equals("TaxCalculationType")) {
				taxCalculationType = (int) readLong(reader);
			} else if (name.equals("PriceLevelId") || name.equals("PriceLevelID")) {
				priceLevelID = readLong(reader);
			} else if (name.equals("PricingGroupId") || name.equals("PriceGroupId")) {
				priceGroupId = readLong(reader);
			} else if (name.equals("ProdNoCharge")) {
				prodNoCharge = readBoolean(reader);
			} else if (name.equals("ServNoCharge")) {
				servNoCharge = readBoolean(reader);
			} else if (name.equals("ServConId")) {
				servConId = readLong(reader);
			} else if (name.equals("ServConOrgId") || name.equals("ServConOrgID")) {
				servConOrgID = readLong(reader);
			} else if (name.equals("ServConSubject")) {
				servConSubject = readString(reader);
			} else if (name.equals("OSEquipId") || name.equals("OSEquipID")) {
				OSEquipID = readLong(reader);
			} else if (name.equals("OSManufac") || name.equals("OSEquipManufac")) {
				OSManufac = readString(reader);
			} else if (name.equals("OSModelNo") || name.equals("OSEquipModelNo")) {
				OSModelNo = readString(reader);
			} else if (name.equals("OSSerialNumber") || name.equals("OSEquipSerialNumber")) {
				OSSerialNumber = readString(reader);
			} else if (name.equals("WODocGuid")) {
				WODocGuid = readString(reader);
			} else if (name.equals("ParentEstimateDocGuid")) {
				parentEstimateDocGuid = readString(reader);
			} else if (name.equals("Editor")) {
				editor = readString(reader);
			} else if (name.equals("OrderType")) {
				orderType = readString(reader);
			} else if (name.equals("District")) {
				district = readString(reader);
			} else if (name.equals("SalesRegion")) {
				salesRegion = readString(reader);
			} else if (name.equals("Store")) {
				store = readString(reader);
			} else if (name.equals("JobType1Id")) {
				jobType1Id = readLong(reader);
			} else if (name.equals("JobType1SKU")) {
				jobType1SKU = readString(reader);
			} else if (name.equals("JobType1Description")) {
				jobType1Description = readString(reader);
			} else if (name.equals("JobType1Lines")) {
				jobType1Lines = readString(reader);
			} else if (name.equals("JobType2Id")) {
				jobType2Id = readLong(reader);
			} else if (name.equals("JobType2SKU")) {
				jobType2SKU = readString(reader);
			} else if (name.equals("JobType2Description")) {
				jobType2Description = readString(reader);
			} else if (name.equals("JobType2Lines")) {
				jobType2Lines = readString(reader);
			} else if (name.equals("ReminderOffset") || name.equals("ReminderMinutesBefore")) {
				reminderOffset = (int) readLong(reader);
			} else if (name.equals("ReminderMessage")) {
				reminderMessage = readString(reader);
			} else if (name.equals("Extra1")) {
				Extra1 = readString(reader);
			} else if (name.equals("Extra2")) {
				Extra2 = readString(reader);
			} else if (name.equals("Extra3")) {
				Extra3 = readString(reader);
			} else if (name.equals("Extra4")) {
				Extra4 = readString(reader);
			} else if (name.equals("Extra5")) {
				Extra5 = readString(reader);
			} else if (name.equals("Extra6")) {
				Extra6 = readString(reader);
			} else if (name.equals("Extra7")) {
				Extra7 = readString(reader);
			} else if (name.equals("Extra8")) {
				Extra8 = readString(reader);
			} else if (name.equals("Extra9")) {
				Extra9 = readString(reader);
			} else if (name.equals("Extra10")) {
				Extra10 = readString(reader);
			} else if (name.equals("Extra11")) {
				Extra11 = readString(reader);
			} else if (name.equals("Extra12")) {
				Extra12 = readString(reader);
			} else if (name.equals("Extra13")) {
				Extra13 = readString(reader);
			} else if (name.equals("Extra14")) {
				Extra14 = readString(reader);
			} else if (name.equals("Extra15")) {
				Extra15 = readString(reader);
			} else if (name.equals("Extra16")) {
				Extra16 = readString(reader);
			} else if (name.equals("Extra17")) {
				Extra17 = readString(reader);
			} else if (name.equals("Extra18")) {
				Extra18 = readString(reader);
			} else if (name.equals("Extra19")) {
				Extra19 = readString(reader);
			} else if (name.equals("Extra20")) {
				Extra20 = readString(reader);
			} else if (name.equals("Extra21")) {
				Extra21 = readString(reader);
			} else if (name.equals("Extra22")) {
				Extra22 = readString(reader);
			} else if (name.equals("Extra23")) {
				Extra23 = readString(reader);
			} else if (name.equals("Extra24")) {
				Extra24 = readString(reader);
			} else if (name.equals("Extra25")) {
				Extra25 = readString(reader);
			} else if (name.equals("RecOption")) {
				recOption = (int) readLong(reader);
			} else if (name.equals("Daily") || name.equals("RecDaily")) {
				recDaily = readString(reader);
			} else if (name.equals("Weekly") || name.equals("RecWeekly")) {
				recWeekly = readString(reader);
			} else if (name.equals("Monthly") || name.equals("RecMonthly")) {
				recMonthly = (int) readLong(reader);
			} else if (name.equals("MonthlyNth") || name.equals("RecMonthlyNth")) {
				recMonthlyNth = (int) readLong(reader);
			} else if (name.equals("Custom") || name.equals("RecCustom")) {
				recCustom = readString(reader);
			} else if (name.equals("Occur") || name.equals("RecOccur")) {
				recOccur = (int) readLong(reader);
			} else if (name.equals("RecurEndDate") || name.equals("RecEndDate")) {
				recEndDate = parseDate(readString(reader));
			} else if (name.equals("ArriveTime") || name.equals("TimeArrive")) {
				timeArrive = parseDate(readString(reader));
			} else if (name.equals("TimeOnLocation")) {
				timeDurationElapse = (int) readLong(reader);
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();

		// The job id is pushed into each child now. Each finished vector then replaces the job's
		// list, so this reader does not merge with earlier contents.
		for (JobLine line : lines)
			line.setJobID(jobID);
		JobLineItems = lines;
		for (KitInstance ki : kits)
			ki.setJobID(jobID);
		KitInstances = kits;
		for (ThirdPartyBiller biller : billers) {
			biller.setJobID(jobID);
			// Job-level billers belong to no line, so the line id is -1.
			biller.setJobLineID(-1L);
		}
		ThirdPartyBillers = billers;
		for (CustomField cf : customFields) {
			// Custom fields read here are job-level: they get parent type -1, and
			// setJobIdIncludingChildren sets the job id.
			cf.setParentType(-1);
			cf.setJobIdIncludingChildren(jobID);
		}
		CustomFields = customFields;
		for (JobAttachment attachment : attachments)
			attachment.setJobId(jobID);
		JobAttachments = attachments;
		for (JobEquipment equipment : equipments)
			equipment.setJobId(jobID);
		JobEquipments = equipments;
		for (ToDo todo : todos)
			todo.setjobId(jobID);
		ToDos = todos;
		for (Photo photo : photos)
			photo.setJobID(jobID);
		Photos = photos;
		// The final step shared with inflateJSON.
		afterServerInflate();
	}

	/**
	 * A job from the server is synced and not made on the device; its notes are the committed
	 * ones, its line custom fields carry its id, and the kit instances learn which of their lines
	 * are invoiced.
	 */
	private void afterServerInflate() {
		// isCreated false and the Synced status keep server jobs out of the deletion exemption and
		// out of the pricing updates for unsubmitted jobs.
		isCreated = false;
		syncStatus = SyncStatus.Synced.getId();
		// The server's notes become the committed copies, so no notes change is reported right
		// after a download.
		_privateNotes_old = privateNotes;
		_workOrderNotes_old = workOrderNotes;
		_invoiceNotes_old = invoiceNotes;
		for (JobLine line : JobLineItems) {
			// the line custom fields are stored with the job id as their "real" job id
			for (CustomField cf : line.CustomFields)
				cf.setJobIdForReal(jobID);
			// Lines without a kit (id 0) or not invoiced are skipped. Example: an invoiced line
			// with kit instance 12 flags the KitInstance whose id is 12.
			if (line.getKitInstId() == 0 || !line.isInvoiced())
				continue;
			for (KitInstance ki : KitInstances) {
				if (ki.getKitInstID() == line.getKitInstId())
					ki.setHasInvoicedItems(true);
			}
		}
		// Example: grandTotal 107.5 and paymentsTotal 50 give 57.5. A null grandTotal counts as 0,
		// so 0 - 50 gives -50.
		if (BalanceDue == null)
			BalanceDue = OtherUtils.round2((grandTotal == null ? 0 : grandTotal) - paymentsTotal);
	}

	public boolean isCreated() {
		return isCreated;
	}

	/**
	 * True once the job was submitted on the device (or came from the server).
	 */
	public boolean isSubmited() {
		return syncStatus >= SyncStatus.Submited.getId();
	}

	/**
	 * True only at exactly the Synced status.
	 */
	public boolean isSynced() {
		return syncStatus == SyncStatus.Synced.getId();
	}

	/**
	 * true raises the status to Submited and never lowers one already at or above it; false sets
	 * Created whatever the status was.
	 */
	public void setSubmited(boolean submited) {
		if (submited) {
			if (syncStatus < SyncStatus.Submited.getId())
				syncStatus = SyncStatus.Submited.getId();
		} else {
			syncStatus = SyncStatus.Created.getId();
		}
	}

	public void setSynced(boolean synced) {
		// false lowers a status above Submited to Submited and leaves a lower one as it is.
		syncStatus = synced ? SyncStatus.Synced.getId() : Math.min(syncStatus, SyncStatus.Submited.getId());
	}

	/**
	 * Writes the device-side creation state of this job (made on the device, its sync status) to
	 * its row; the main update does not carry these columns.
	 */
	public String getUpdateLocalNewJobProperties() {
		// The values go in as literals from the object, and the row is found by the current jobID.
		return "UPDATE " + DB_TABLE_NAME + " SET " + col_isCreated.name + "=" + (isCreated ? 1 : 0) + ", " + col_syncStatus.name + "=" + syncStatus
				+ " WHERE " + col_jobID.name + "=" + jobID;
	}

	/**
	 * Jobs made on the device and not yet synced are never swept, since the server list cannot
	 * contain them.
	 */
	public void markForDeletion() {
		// Same rule as the WHERE of getMarkForDeletionSQL: only a device-made job that is not
		// synced keeps 0.
		if (isCreated && !isSynced())
			deleteMarker = 0;
		else
			deleteMarker = 1;
	}

	public static String getMarkForDeletionSQL() {
		// ?1 is the marker value and ?2 the status that lifts the exemption;
		// bindMarkForDeletionStatement binds 1 and Synced.
		return "UPDATE " + DB_TABLE_NAME + " SET " + col_deleteMarker.name + "=? WHERE NOT (" + col_isCreated.name + "=1 AND " + col_syncStatus.name + "<>?)";
	}

	/**
	 * Used with getMarkedForDeletionDeleteSQL: rows whose marker goes back to 0 in between survive
	 * the delete, as happens when update() and the main update write a refreshed job.
	 */
	public static void bindMarkForDeletionStatement(IStatement st) {
		try {
			st.bindInteger(1, 1);
			st.bindInteger(2, SyncStatus.Synced.getId());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static String getMarkedForDeletionDeleteSQL() {
		return "DELETE FROM " + DB_TABLE_NAME + " WHERE " + col_deleteMarker.name + "=?";
	}

	/**
	 * Binds 1, so only rows that are still marked are deleted.
	 */
	public static void bindMarkedForDeletionDeleteStatement(IStatement st) {
		try {
			st.bindInteger(1, 1);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Deletes one job row by the id that bindDeleteByIdStatement binds; child rows need the child
	 * deletes below.
	 */
	public static String getDeleteByIdSQL() {
		return "DELETE FROM " + DB_TABLE_NAME + " WHERE " + col_jobID.name + "=?";
	}

	public static void bindDeleteByIdStatement(IStatement st, long jobId) {
		try {
			st.bindLong(1, jobId);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean is_needDelete() {
		return _needDelete;
	}

	public void set_needDelete(boolean needDelete) {
		_needDelete = needDelete;
	}

	/**
	 * Child deletes keyed on the job id; each is paired with a binder that uses bindJobId.
	 */
	public static String getPreparedJobTPBDeleteSQL() {
		return "DELETE FROM " + ThirdPartyBiller.DB_TABLE_NAME + " WHERE " + ThirdPartyBiller.col_jobID.name + "=?";
	}

	public static void bindJobTPBDeleteSQLStatement(IStatement st, Job job) {
		bindJobId(st, job);
	}

	public static String getPreparedJobLineDeleteSQL() {
		return "DELETE FROM " + JobLine.DB_TABLE_NAME + " WHERE " + JobLine.col_jobID.name + "=?";
	}

	public static void bindJobLineDeleteSQLStatement(IStatement st, Job job) {
		bindJobId(st, job);
	}

	public static String getPreparedJobKIDeleteSQL() {
		return "DELETE FROM " + KitInstance.DB_TABLE_NAME + " WHERE " + KitInstance.col_JobID.name + "=?";
	}

	public static void bindJobKIDeleteSQLStatement(IStatement st, Job job) {
		bindJobId(st, job);
	}

	/**
	 * Job-level custom fields are the CustomField rows of parent type -1 whose parent is the job.
	 */
	public static String getPreparedJobCFDeleteSQL() {
		return "DELETE FROM " + CustomField.DB_TABLE_NAME + " WHERE " + CustomField.col_ParentId.name + "=? AND " + CustomField.col_ParentType.name + "=-1";
	}

	public static void bindJobCFDeleteSQLStatement(IStatement st, Job job) {
		bindJobId(st, job);
	}

	public static String getPreparedJobAttachmentsDeleteSQL() {
		return "DELETE FROM " + JobAttachment.DB_TABLE_NAME + " WHERE " + JobAttachment.col_JobId.name + "=?";
	}

	public static void bindJobAttachmentsDeleteSQLStatement(IStatement st, Job job) {
		bindJobId(st, job);
	}

	public static String getPreparedJobEquipmentsDeleteSQL() {
		return "DELETE FROM " + JobEquipment.DB_TABLE_NAME + " WHERE " + JobEquipment.col_JobId.name + "=?";
	}

	public static void bindJobEquipmentsDeleteSQLStatement(IStatement st, Job job) {
		bindJobId(st, job);
	}

	/**
	 * The shared binder for the single ? of the child deletes; a failed bind is printed and the
	 * statement stays unbound.
	 */
	private static void bindJobId(IStatement st, Job job) {
		try {
			st.bindLong(1, job.getJobID());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The literal form of getPreparedJobCFDeleteSQL for this job's current id.
	 */
	public String getJobCFDeleteSQL() {
		return "DELETE FROM " + CustomField.DB_TABLE_NAME + " WHERE " + CustomField.col_ParentId.name + "=" + jobID + " AND " + CustomField.col_ParentType.name + "=-1";
	}

	/**
	 * Deletes every stored custom field value of this job by job id, with no parent type filter.
	 */
	public String getJobCFValuesDeleteSQL() {
		return "DELETE FROM " + CustomFieldValue.DB_TABLE_NAME + " WHERE " + CustomFieldValue.col_jobID.name + "=" + jobID;
	}

	/**
	 * Example: O'Brien becomes 'O''Brien', and null becomes the bare keyword NULL, not the text
	 * 'NULL'.
	 */
	private static String quote(String value) {
		return value == null ? "NULL" : "'" + value.replace("'", "''") + "'";
	}

	/**
	 * The status id goes in as a number and the name through quote, for this job's current jobID;
	 * no dirty counter is touched.
	 */
	public String getUpdateStatus(long statusId, String name) {
		return "UPDATE " + DB_TABLE_NAME + " SET " + col_statusID.name + "=" + statusId + ", " + col_statusName.name + "=" + quote(name) + " WHERE " + col_jobID.name + "=" + jobID;
	}

	public String getUpdateSubStatus(long subStatusId, String name) {
		return "UPDATE " + DB_TABLE_NAME + " SET " + col_subStatusID.name + "=" + subStatusId + ", " + col_subStatusName.name + "=" + quote(name) + " WHERE " + col_jobID.name + "=" + jobID;
	}

	/**
	 * The job id is a parameter here, so a stored job can be updated without loading it.
	 */
	public static String getClientEmailUpdateSQL(long jobId, String email) {
		return "UPDATE " + DB_TABLE_NAME + " SET " + col_email.name + "=" + quote(email) + " WHERE " + col_jobID.name + "=" + jobId;
	}

	public static String getUpdateLastHelpStep(int step, long jobId) {
		return "UPDATE " + DB_TABLE_NAME + " SET " + col_lastHelpGuideStep.name + "=" + step + " WHERE " + col_jobID.name + "=" + jobId;
	}

	/**
	 * Every job at the location gets the new location coordinates.
	 */
	public static String getUpdateLocationCoordinates(long jobId, String latitude, String longitude) {
		// The subquery finds the job's locationId, so every job row with that location id, this
		// one included, gets the coordinates; an unknown jobId changes nothing.
		return "UPDATE " + DB_TABLE_NAME + " SET " + col_latitude.name + "=" + quote(latitude) + ", " + col_longitude.name + "=" + quote(longitude)
				+ " WHERE " + col_locationId.name + " IN (SELECT " + col_locationId.name + " FROM " + DB_TABLE_NAME + " WHERE " + col_jobID.name + "=" + jobId + ")";
	}

	/**
	 * Captured coordinates belong to one job only, unlike the location coordinates above.
	 */
	public static String getUpdateCapturedCoordinates(long jobId, String latitude, String longitude) {
		return "UPDATE " + DB_TABLE_NAME + " SET " + col_capturedLatitude.name + "=" + quote(latitude) + ", " + col_capturedLongitude.name + "=" + quote(longitude)
				+ " WHERE " + col_jobID.name + "=" + jobId;
	}

	/**
	 * The amount is concatenated through Java's double-to-text conversion: 12.5 stays 12.5 and ten
	 * million becomes 1.0E7, which SQLite reads as a number.
	 */
	public static String getUpdateToPaymentsTotalSQL(long jobId, double paymentsTotal) {
		return "UPDATE " + DB_TABLE_NAME + " SET " + col_paymentsTotal.name + "=" + paymentsTotal + " WHERE " + col_jobID.name + "=" + jobId;
	}

	/**
	 * After CreateJob: the temporary job id and schedule id become the server's, and the job counts
	 * as synced.
	 */
	public static String getJobIdUpdateSQL() {
		// Parameters in order: the server job id, the server schedule id, then the temporary job
		// id in the WHERE. The Synced status goes in as a literal.
		return "UPDATE " + DB_TABLE_NAME + " SET " + col_jobID.name + "=?, " + col_scheduleID.name + "=?, "
				+ col_syncStatus.name + "=" + SyncStatus.Synced.getId() + " WHERE " + col_jobID.name + "=?";
	}

	/**
	 * The new id goes at ?1 and the id being replaced at ?2, for every job row that carries it;
	 * the location and contact versions below use the same order.
	 */
	public static String getUpdateCustomerId() {
		return "UPDATE " + DB_TABLE_NAME + " SET " + col_customerID.name + "=? WHERE " + col_customerID.name + "=?";
	}

	public static String getUpdateLocationId() {
		return "UPDATE " + DB_TABLE_NAME + " SET " + col_locationId.name + "=? WHERE " + col_locationId.name + "=?";
	}

	public static String getUpdateContactId() {
		return "UPDATE " + DB_TABLE_NAME + " SET " + col_contactId.name + "=? WHERE " + col_contactId.name + "=?";
	}

	/**
	 * Writes the sales rep id for this job's current id without touching any dirty counter.
	 */
	public String getUpdateSalesRepSQL(long salesRepId) {
		return "UPDATE " + DB_TABLE_NAME + " SET " + col_salesRepId.name + "=" + salesRepId + " WHERE " + col_jobID.name + "=" + jobID;
	}

	// dirty counters: a positive delta adds one, zero or negative subtracts one, floored at 0

	private static String getDirtyUpdateSQL(Endesc col, int dir, long jobId) {
		// Example: dir 1 on a stored 2 gives 3; dir 0 or -1 on 2 gives 1, and on 0 the value stays
		// 0.
		if (dir > 0)
			return "UPDATE " + DB_TABLE_NAME + " SET " + col.name + "=" + col.name + "+1 WHERE " + col_jobID.name + "=" + jobId;
		return "UPDATE " + DB_TABLE_NAME + " SET " + dirtyDecreased(col) + " WHERE " + col_jobID.name + "=" + jobId;
	}

	/** The SET part that lowers one dirty counter, floored at 0. */
	private static String dirtyDecreased(Endesc col) {
		// For dirty_job the text is dirty_job=CASE WHEN (dirty_job-1)<0 THEN 0 ELSE (dirty_job-1)
		// END, so the floor holds in SQL without reading the value first.
		return col.name + "=CASE WHEN (" + col.name + "-1)<0 THEN 0 ELSE (" + col.name + "-1) END";
	}

	/**
	 * Only the job, status and details counters have a dir-based builder here; the others change
	 * through Binder lists, getDirtyDecreaseSQL or getJustDirtyExtraUpdateSQL.
	 */
	public static String getDirtyJobUpdateSQL(int dir, long jobId) {
		return getDirtyUpdateSQL(col_dirty_job, dir, jobId);
	}

	public static String getDirtyStatusUpdateSQL(int dir, long jobId) {
		return getDirtyUpdateSQL(col_dirty_status, dir, jobId);
	}

	public static String getDirtyDetsUpdateSQL(int dir, long jobId) {
		return getDirtyUpdateSQL(col_dirty_dets, dir, jobId);
	}

	/**
	 * Lowers one dirty counter of the job bound to the ?, floored at 0.
	 */
	public static String getDirtyDecreaseSQL(Endesc col) {
		// The job id is bound at the single ? instead of being written in, so one prepared
		// statement can serve many jobs.
		return "UPDATE " + DB_TABLE_NAME + " SET " + dirtyDecreased(col) + " WHERE " + col_jobID.name + "=?";
	}

	/**
	 * Sets the extra-fields counter to the given value instead of counting.
	 */
	public static String getJustDirtyExtraUpdateSQL(int value, long jobId) {
		// Example: a value of 0 clears the counter whatever it held.
		return "UPDATE " + DB_TABLE_NAME + " SET " + col_dirty_extra.name + "=" + value + " WHERE " + col_jobID.name + "=" + jobId;
	}

	/**
	 * The in-memory form of the same rule: dir 1 on 0 gives 1, dir -1 on 0 stays 0, and dir 0 on 3
	 * gives 2.
	 */
	private static int dirtyStep(int current, int dir) {
		if (dir > 0)
			return current + 1;
		return current - 1 < 0 ? 0 : current - 1;
	}

	/**
	 * Each SetDirty method changes only the in-memory counter; the stored value changes when a
	 * statement carrying it runs.
	 */
	public void SetDirtyJob(int dir) {
		dirty_job = dirtyStep(dirty_job, dir);
	}

	public void SetDirtyStatus(int dir) {
		dirty_status = dirtyStep(dirty_status, dir);
	}

	public void SetDirtyNotes(int dir) {
		dirty_notes = dirtyStep(dirty_notes, dir);
	}

	public void SetDirtyDets(int dir) {
		dirty_dets = dirtyStep(dirty_dets, dir);
	}

	public void SetDirtyExtra(int dir) {
		dirty_extra = dirtyStep(dirty_extra, dir);
	}

	public void SetDirtyEquipment(int dir) {
		dirty_OSEquip = dirtyStep(dirty_OSEquip, dir);
	}

	public void SetDirtySupervisor(int dir) {
		dirty_supervisor = dirtyStep(dirty_supervisor, dir);
	}

	public void SetDirtySalesRep(int dir) {
		dirty_salesRep = dirtyStep(dirty_salesRep, dir);
	}

	public void SetDirtyMarketingCode(int dir) {
		dirty_MarketingCode = dirtyStep(dirty_MarketingCode, dir);
	}

	/**
	 * A supervisor save writes sub-status, team, start and sales rep together with the supervisor
	 * counter.
	 */
	public String getPrepareSupervisorUpdateSQL() {
		return "UPDATE " + DB_TABLE_NAME + " SET "
				+ col_subStatusID.name + "=?," + col_subStatusName.name + "=?," + col_teamId.name + "=?," + col_teamName.name + "=?,"
				+ col_startDate.name + "=?," + col_startTime.name + "=?," + col_salesRepId.name + "=?," + col_dirty_supervisor.name + "=?"
				+ " WHERE " + col_jobID.name + "=?";
	}

	/**
	 * Positions 1 to 9 follow the SET list: startTime, a nullable Integer, goes as _Int while the
	 * counter goes as _int, and the job id at 9 is the key.
	 */
	public Vector<Binder> getPrepareSupervisorUpdateBinders() {
		Vector<Binder> ret = new Vector<Binder>();
		ret.addElement(Binder.fromLong(1, subStatusID));
		ret.addElement(new Binder(2, subStatusName, Binder.BindValueTypes._String));
		ret.addElement(Binder.fromLong(3, teamId));
		ret.addElement(new Binder(4, teamName, Binder.BindValueTypes._String));
		ret.addElement(new Binder(5, calToDB(startDate), Binder.BindValueTypes._String));
		ret.addElement(new Binder(6, startTime, Binder.BindValueTypes._Int));
		ret.addElement(Binder.fromLong(7, salesRepId));
		ret.addElement(new Binder(8, dirty_supervisor, Binder.BindValueTypes._int));
		ret.addElement(Binder.fromLong(9, getJobID()));
		return ret;
	}

	/**
	 * A sales-rep save writes team, status, sub-status, summary, start and duration together with
	 * the sales-rep counter.
	 */
	public String getPrepareSalesRepUpdateSQL() {
		return "UPDATE " + DB_TABLE_NAME + " SET "
				+ col_teamId.name + "=?," + col_teamName.name + "=?," + col_statusID.name + "=?," + col_statusName.name + "=?,"
				+ col_subStatusID.name + "=?," + col_subStatusName.name + "=?," + col_summary.name + "=?," + col_startDate.name + "=?,"
				+ col_startTime.name + "=?," + col_duration.name + "=?," + col_dirty_salesRep.name + "=?"
				+ " WHERE " + col_jobID.name + "=?";
	}

	/**
	 * Twelve binders in SET order; the job id at 12 is the key.
	 */
	public Vector<Binder> getPrepareSalesRepUpdateBinders() {
		Vector<Binder> ret = new Vector<Binder>();
		ret.addElement(Binder.fromLong(1, teamId));
		ret.addElement(new Binder(2, teamName, Binder.BindValueTypes._String));
		ret.addElement(Binder.fromLong(3, statusID));
		ret.addElement(new Binder(4, statusName, Binder.BindValueTypes._String));
		ret.addElement(Binder.fromLong(5, subStatusID));
		ret.addElement(new Binder(6, subStatusName, Binder.BindValueTypes._String));
		ret.addElement(new Binder(7, summary, Binder.BindValueTypes._String));
		ret.addElement(new Binder(8, calToDB(startDate), Binder.BindValueTypes._String));
		ret.addElement(new Binder(9, startTime, Binder.BindValueTypes._Int));
		ret.addElement(new Binder(10, duration, Binder.BindValueTypes._int));
		ret.addElement(new Binder(11, dirty_salesRep, Binder.BindValueTypes._int));
		ret.addElement(Binder.fromLong(12, getJobID()));
		return ret;
	}

	/**
	 * Reopening writes only status and sub-status, with no counter.
	 */
	public String getPrepareReopenUpdateSQL() {
		return "UPDATE " + DB_TABLE_NAME + " SET "
				+ col_statusID.name + "=?," + col_statusName.name + "=?," + col_subStatusID.name + "=?," + col_subStatusName.name + "=?"
				+ " WHERE " + col_jobID.name + "=?";
	}

	public Vector<Binder> getPrepareReopenUpdateBinders() {
		Vector<Binder> ret = new Vector<Binder>();
		ret.addElement(Binder.fromLong(1, statusID));
		ret.addElement(new Binder(2, statusName, Binder.BindValueTypes._String));
		ret.addElement(Binder.fromLong(3, subStatusID));
		ret.addElement(new Binder(4, subStatusName, Binder.BindValueTypes._String));
		ret.addElement(Binder.fromLong(5, getJobID()));
		return ret;
	}

	/**
	 * Writes the status and sub-status together with the status counter.
	 */
	public String getPrepareSubStatusUpdateSQL() {
		return "UPDATE " + DB_TABLE_NAME + " SET "
				+ col_statusID.name + "=?," + col_statusName.name + "=?," + col_subStatusID.name + "=?," + col_subStatusName.name + "=?,"
				+ col_dirty_status.name + "=?"
				+ " WHERE " + col_jobID.name + "=?";
	}

	public Vector<Binder> getPrepareSubStatusUpdateBinders() {
		Vector<Binder> ret = new Vector<Binder>();
		ret.addElement(Binder.fromLong(1, statusID));
		ret.addElement(new Binder(2, statusName, Binder.BindValueTypes._String));
		ret.addElement(Binder.fromLong(3, subStatusID));
		ret.addElement(new Binder(4, subStatusName, Binder.BindValueTypes._String));
		ret.addElement(new Binder(5, dirty_status, Binder.BindValueTypes._int));
		ret.addElement(Binder.fromLong(6, getJobID()));
		return ret;
	}

	/**
	 * Writes the current notes, their committed copies and the notes counter in one statement.
	 */
	public String getPrepareNotesUpdateSQL() {
		return "UPDATE " + DB_TABLE_NAME + " SET "
				+ col_privateNotes.name + "=?," + col_workOrderNotes.name + "=?," + col_invoiceNotes.name + "=?," + col_privateNotesOld.name + "=?,"
				+ col_workOrderNotesOld.name + "=?," + col_invoiceNotesOld.name + "=?," + col_dirty_notes.name + "=?"
				+ " WHERE " + col_jobID.name + "=?";
	}

	/**
	 * The committed copies are bound as the object holds them, so notes committed with
	 * setXxxNotes(..., true) are stored equal to the current ones.
	 */
	public Vector<Binder> getPrepareNotesUpdateBinders() {
		Vector<Binder> ret = new Vector<Binder>();
		ret.addElement(new Binder(1, privateNotes, Binder.BindValueTypes._String));
		ret.addElement(new Binder(2, workOrderNotes, Binder.BindValueTypes._String));
		ret.addElement(new Binder(3, invoiceNotes, Binder.BindValueTypes._String));
		ret.addElement(new Binder(4, _privateNotes_old, Binder.BindValueTypes._String));
		ret.addElement(new Binder(5, _workOrderNotes_old, Binder.BindValueTypes._String));
		ret.addElement(new Binder(6, _invoiceNotes_old, Binder.BindValueTypes._String));
		ret.addElement(new Binder(7, dirty_notes, Binder.BindValueTypes._int));
		ret.addElement(Binder.fromLong(8, getJobID()));
		return ret;
	}

	/**
	 * Besides the arrival fields, start date, start time and duration are written, all taken from
	 * the object.
	 */
	public String getPrepareTimeOnLocationUpdateSQL() {
		return "UPDATE " + DB_TABLE_NAME + " SET "
				+ col_timeArrive.name + "=?," + col_timeLastStart.name + "=?," + col_timeDurationElapse.name + "=?," + col_durationBeforeToday.name + "=?,"
				+ col_startDate.name + "=?," + col_startTime.name + "=?," + col_duration.name + "=?"
				+ " WHERE " + col_jobID.name + "=?";
	}

	/**
	 * The three Calendars go as ISO text; startTime goes as _Int because it may be null.
	 */
	public Vector<Binder> getPrepareTimeOnLocationBinders() {
		Vector<Binder> ret = new Vector<Binder>();
		ret.addElement(new Binder(1, calToDB(timeArrive), Binder.BindValueTypes._String));
		ret.addElement(new Binder(2, calToDB(timeLastStart), Binder.BindValueTypes._String));
		ret.addElement(new Binder(3, timeDurationElapse, Binder.BindValueTypes._int));
		ret.addElement(new Binder(4, durationBeforeToday, Binder.BindValueTypes._int));
		ret.addElement(new Binder(5, calToDB(startDate), Binder.BindValueTypes._String));
		ret.addElement(new Binder(6, startTime, Binder.BindValueTypes._Int));
		ret.addElement(new Binder(7, duration, Binder.BindValueTypes._int));
		ret.addElement(Binder.fromLong(8, getJobID()));
		return ret;
	}

	public String getPrepareDurationUpdateSQL() {
		return "UPDATE " + DB_TABLE_NAME + " SET "
				+ col_duration.name + "=?"
				+ " WHERE " + col_jobID.name + "=?";
	}

	public Vector<Binder> getPrepareDurationUpdateBinders() {
		Vector<Binder> ret = new Vector<Binder>();
		ret.addElement(new Binder(1, duration, Binder.BindValueTypes._int));
		ret.addElement(Binder.fromLong(2, getJobID()));
		return ret;
	}

	/**
	 * Date and time are written together so the two columns stay in step.
	 */
	public String getPrepareStartDateTimeUpdateSQL() {
		return "UPDATE " + DB_TABLE_NAME + " SET "
				+ col_startDate.name + "=?," + col_startTime.name + "=?"
				+ " WHERE " + col_jobID.name + "=?";
	}

	public Vector<Binder> getPrepareStartDateTimeUpdateBinders() {
		Vector<Binder> ret = new Vector<Binder>();
		ret.addElement(new Binder(1, calToDB(startDate), Binder.BindValueTypes._String));
		ret.addElement(new Binder(2, startTime, Binder.BindValueTypes._Int));
		ret.addElement(Binder.fromLong(3, getJobID()));
		return ret;
	}

	public String getPrepareSummaryUpdateSQL() {
		return "UPDATE " + DB_TABLE_NAME + " SET "
				+ col_summary.name + "=?"
				+ " WHERE " + col_jobID.name + "=?";
	}

	public Vector<Binder> getPrepareSummaryUpdateBinders() {
		Vector<Binder> ret = new Vector<Binder>();
		ret.addElement(new Binder(1, summary, Binder.BindValueTypes._String));
		ret.addElement(Binder.fromLong(2, getJobID()));
		return ret;
	}

	/**
	 * Price level and price group are written together.
	 */
	public String getPreparePriceLevelUpdateSQL() {
		return "UPDATE " + DB_TABLE_NAME + " SET "
				+ col_priceLevelID.name + "=?," + col_priceGroupId.name + "=?"
				+ " WHERE " + col_jobID.name + "=?";
	}

	public Vector<Binder> getPreparePriceLevelUpdateBinders() {
		Vector<Binder> ret = new Vector<Binder>();
		ret.addElement(Binder.fromLong(1, priceLevelID));
		ret.addElement(Binder.fromLong(2, priceGroupId));
		ret.addElement(Binder.fromLong(3, getJobID()));
		return ret;
	}

	/**
	 * The equipment fields go out with their own counter.
	 */
	public String getPrepareEquipmentUpdateSQL() {
		return "UPDATE " + DB_TABLE_NAME + " SET "
				+ col_OSEquipID.name + "=?," + col_OSManufac.name + "=?," + col_OSModelNo.name + "=?," + col_OSSerialNumber.name + "=?,"
				+ col_dirty_OSEquip.name + "=?"
				+ " WHERE " + col_jobID.name + "=?";
	}

	public Vector<Binder> getPrepareEquipmentUpdateBinders() {
		Vector<Binder> ret = new Vector<Binder>();
		ret.addElement(Binder.fromLong(1, OSEquipID));
		ret.addElement(new Binder(2, OSManufac, Binder.BindValueTypes._String));
		ret.addElement(new Binder(3, OSModelNo, Binder.BindValueTypes._String));
		ret.addElement(new Binder(4, OSSerialNumber, Binder.BindValueTypes._String));
		ret.addElement(new Binder(5, dirty_OSEquip, Binder.BindValueTypes._int));
		ret.addElement(Binder.fromLong(6, getJobID()));
		return ret;
	}

	public String getPrepareTaxCalculationTypeUpdateSQL() {
		return "UPDATE " + DB_TABLE_NAME + " SET "
				+ col_taxCalculationType.name + "=?"
				+ " WHERE " + col_jobID.name + "=?";
	}

	public Vector<Binder> getPrepareTaxCalculationTypeUpdateBinders() {
		Vector<Binder> ret = new Vector<Binder>();
		ret.addElement(new Binder(1, taxCalculationType, Binder.BindValueTypes._int));
		ret.addElement(Binder.fromLong(2, getJobID()));
		return ret;
	}

	/**
	 * Only the four totals are written; paymentsTotal and BalanceDue keep their stored values.
	 */
	public String getPrepareTotalsUpdateSQL() {
		return "UPDATE " + DB_TABLE_NAME + " SET "
				+ col_subTotal.name + "=?," + col_thirdPartyTotal.name + "=?," + col_taxes.name + "=?," + col_grandTotal.name + "=?"
				+ " WHERE " + col_jobID.name + "=?";
	}

	/**
	 * The boxed totals go as _Double.
	 */
	public Vector<Binder> getPrepareTotalsUpdateBinders() {
		Vector<Binder> ret = new Vector<Binder>();
		ret.addElement(new Binder(1, subTotal, Binder.BindValueTypes._Double));
		ret.addElement(new Binder(2, thirdPartyTotal, Binder.BindValueTypes._Double));
		ret.addElement(new Binder(3, taxes, Binder.BindValueTypes._Double));
		ret.addElement(new Binder(4, grandTotal, Binder.BindValueTypes._Double));
		ret.addElement(Binder.fromLong(5, getJobID()));
		return ret;
	}

	/**
	 * The SQL is static while the binders read this job: binders 1 to 25 are the slots, 26 the
	 * counter and 27 the key.
	 */
	public static String getPrepareExtraUpdateSQL() {
		return "UPDATE " + DB_TABLE_NAME + " SET "
				+ col_Extra1.name + "=?," + col_Extra2.name + "=?," + col_Extra3.name + "=?," + col_Extra4.name + "=?,"
				+ col_Extra5.name + "=?," + col_Extra6.name + "=?," + col_Extra7.name + "=?," + col_Extra8.name + "=?,"
				+ col_Extra9.name + "=?," + col_Extra10.name + "=?," + col_Extra11.name + "=?," + col_Extra12.name + "=?,"
				+ col_Extra13.name + "=?," + col_Extra14.name + "=?," + col_Extra15.name + "=?," + col_Extra16.name + "=?,"
				+ col_Extra17.name + "=?," + col_Extra18.name + "=?," + col_Extra19.name + "=?," + col_Extra20.name + "=?,"
				+ col_Extra21.name + "=?," + col_Extra22.name + "=?," + col_Extra23.name + "=?," + col_Extra24.name + "=?,"
				+ col_Extra25.name + "=?," + col_dirty_extra.name + "=?"
				+ " WHERE " + col_jobID.name + "=?";
	}

	public Vector<Binder> getPrepareExtraUpdateBinders() {
		Vector<Binder> ret = new Vector<Binder>();
		ret.addElement(new Binder(1, Extra1, Binder.BindValueTypes._String));
		ret.addElement(new Binder(2, Extra2, Binder.BindValueTypes._String));
		ret.addElement(new Binder(3, Extra3, Binder.BindValueTypes._String));
		ret.addElement(new Binder(4, Extra4, Binder.BindValueTypes._String));
		ret.addElement(new Binder(5, Extra5, Binder.BindValueTypes._String));
		ret.addElement(new Binder(6, Extra6, Binder.BindValueTypes._String));
		ret.addElement(new Binder(7, Extra7, Binder.BindValueTypes._String));
		ret.addElement(new Binder(8, Extra8, Binder.BindValueTypes._String));
		ret.addElement(new Binder(9, Extra9, Binder.BindValueTypes._String));
		ret.addElement(new Binder(10, Extra10, Binder.BindValueTypes._String));
		ret.addElement(new Binder(11, Extra11, Binder.BindValueTypes._String));
		ret.addElement(new Binder(12, Extra12, Binder.BindValueTypes._String));
		ret.addElement(new Binder(13, Extra13, Binder.BindValueTypes._String));
		ret.addElement(new Binder(14, Extra14, Binder.BindValueTypes._String));
		ret.addElement(new Binder(15, Extra15, Binder.BindValueTypes._String));
		ret.addElement(new Binder(16, Extra16, Binder.BindValueTypes._String));
		ret.addElement(new Binder(17, Extra17, Binder.BindValueTypes._String));
		ret.addElement(new Binder(18, Extra18, Binder.BindValueTypes._String));
		ret.addElement(new Binder(19, Extra19, Binder.BindValueTypes._String));
		ret.addElement(new Binder(20, Extra20, Binder.BindValueTypes._String));
		ret.addElement(new Binder(21, Extra21, Binder.BindValueTypes._String));
		ret.addElement(new Binder(22, Extra22, Binder.BindValueTypes._String));
		ret.addElement(new Binder(23, Extra23, Binder.BindValueTypes._String));
		ret.addElement(new Binder(24, Extra24, Binder.BindValueTypes._String));
		ret.addElement(new Binder(25, Extra25, Binder.BindValueTypes._String));
		ret.addElement(new Binder(26, dirty_extra, Binder.BindValueTypes._int));
		ret.addElement(Binder.fromLong(27, getJobID()));
		return ret;
	}

	public static String getPrepareSignatureNameUpdateSQL() {
		return "UPDATE " + DB_TABLE_NAME + " SET "
				+ col_signatureName.name + "=?"
				+ " WHERE " + col_jobID.name + "=?";
	}

	public Vector<Binder> getPrepareSignatureNameUpdateBinders() {
		Vector<Binder> ret = new Vector<Binder>();
		ret.addElement(new Binder(1, signatureName, Binder.BindValueTypes._String));
		ret.addElement(Binder.fromLong(2, getJobID()));
		return ret;
	}

	/**
	 * Writes only the team id and name.
	 */
	public String getPrepareSupervisorOnlineTeamUpdateSQL() {
		return "UPDATE " + DB_TABLE_NAME + " SET "
				+ col_teamId.name + "=?," + col_teamName.name + "=?"
				+ " WHERE " + col_jobID.name + "=?";
	}

	public Vector<Binder> getPrepareSupervisorOnlineTeamUpdateBinders() {
		Vector<Binder> ret = new Vector<Binder>();
		ret.addElement(Binder.fromLong(1, teamId));
		ret.addElement(new Binder(2, teamName, Binder.BindValueTypes._String));
		ret.addElement(Binder.fromLong(3, getJobID()));
		return ret;
	}

	/**
	 * The invoice notes are shared by all visits of one batch job.
	 */
	public String getPrepareInvoiceNotesVisitUpdateSQL() {
		return "UPDATE " + DB_TABLE_NAME + " SET " + col_invoiceNotes.name + "=?," + col_invoiceNotesOld.name + "=? WHERE " + col_batchJobID.name + "=?";
	}

	/**
	 * invoiceNotes is bound into both the notes and their committed copy, so every visit of the
	 * batch is stored with no pending invoice-notes change.
	 */
	public Vector<Binder> getPrepareInvoiceNotesVisitUpdateBinders() {
		Vector<Binder> ret = new Vector<Binder>();
		ret.addElement(new Binder(1, invoiceNotes, Binder.BindValueTypes._String));
		ret.addElement(new Binder(2, invoiceNotes, Binder.BindValueTypes._String));
		// The batch id is an int, bound as _int, and every row sharing it is updated.
		ret.addElement(new Binder(3, batchJobID, Binder.BindValueTypes._int));
		return ret;
	}

	// master data copied into every cached job row

	public static String getPrepareCustomerInfoUpdateSQL() {
		// Customer master data is copied by CustomerID into every cached job of that customer;
		// updateCustomerInfo does the same on one object.
		return "UPDATE " + DB_TABLE_NAME + " SET " + col_customerName.name + "=?," + col_companyName.name + "=?," + col_customerSubType.name + "=?,"
				+ col_TPBPayer.name + "=?," + col_profileId.name + "=? WHERE " + col_customerID.name + "=?";
	}

	/**
	 * Binders 1 to 5 are the SET values and 6 is the customer key.
	 */
	public static Vector<Binder> getPrepareCustomerInfoUpdateBinders(CeoCustomer customer) {
		Vector<Binder> ret = new Vector<Binder>();
		ret.addElement(new Binder(1, customer.getCustomerName(), Binder.BindValueTypes._String));
		ret.addElement(new Binder(2, customer.getCompanyName(), Binder.BindValueTypes._String));
		ret.addElement(new Binder(3, customer.SubTypeName, Binder.BindValueTypes._String));
		ret.addElement(Binder.fromBoolean(4, customer.isTPBPayer()));
		ret.addElement(Binder.fromLong(5, customer.getProfileId()));
		ret.addElement(Binder.fromLong(6, customer.getCustomerID()));
		return ret;
	}

	/**
	 * Zone pricing, tax rates and price level are not written here; the NotSubmited variant below
	 * handles them for device-made jobs.
	 */
	public static String getPrepareLocationInfoUpdateSQL() {
		return "UPDATE " + DB_TABLE_NAME + " SET " + col_locationName.name + "=?," + col_address1.name + "=?," + col_address2.name + "=?," + col_address3.name + "=?,"
				+ col_city.name + "=?," + col_stateOrProvince.name + "=?," + col_postalCode.name + "=?," + col_mapCode.name + "=?," + col_access.name + "=?,"
				+ col_latitude.name + "=?," + col_longitude.name + "=?," + col_zoneId.name + "=?," + col_companyBranchId.name + "=?"
				+ " WHERE " + col_locationId.name + "=?";
	}

	public static Vector<Binder> getPrepareLocationInfoUpdateBinders(CeoLocation location) {
		Vector<Binder> ret = new Vector<Binder>();
		ret.addElement(new Binder(1, location.getLocationName(), Binder.BindValueTypes._String));
		ret.addElement(new Binder(2, location.getAddress1(), Binder.BindValueTypes._String));
		ret.addElement(new Binder(3, location.getAddress2(), Binder.BindValueTypes._String));
		ret.addElement(new Binder(4, location.getAddress3(), Binder.BindValueTypes._String));
		ret.addElement(new Binder(5, location.getCity(), Binder.BindValueTypes._String));
		ret.addElement(new Binder(6, location.getStateOrProvince(), Binder.BindValueTypes._String));
		ret.addElement(new Binder(7, location.getPostalCode(), Binder.BindValueTypes._String));
		ret.addElement(new Binder(8, location.getMapCode(), Binder.BindValueTypes._String));
		ret.addElement(new Binder(9, location.getAccess(), Binder.BindValueTypes._String));
		ret.addElement(new Binder(10, location.getLatitude(), Binder.BindValueTypes._String));
		ret.addElement(new Binder(11, location.getLongitude(), Binder.BindValueTypes._String));
		ret.addElement(Binder.fromLong(12, location.getZoneId()));
		ret.addElement(Binder.fromLong(13, location.getCompanyBranchId()));
		ret.addElement(Binder.fromLong(14, location.getLocationID()));
		return ret;
	}

	/**
	 * Zone pricing, tax rates and price level only change on jobs made on the device that are not
	 * submitted yet; the server has already priced the others.
	 */
	public static String getPrepareLocationInfoUpdateForNotSubmitedJobsSQL() {
		// ?8 is bound to the Created status, the same condition updateLocationInfo checks in
		// memory.
		return "UPDATE " + DB_TABLE_NAME + " SET " + col_zonePricingID.name + "=?," + col_zoneActive.name + "=?," + col_taxRate1.name + "=?,"
				+ col_taxRate2.name + "=?," + col_taxRate3.name + "=?," + col_priceLevelID.name + "=?"
				+ " WHERE " + col_locationId.name + "=? AND " + col_isCreated.name + "=1 AND " + col_syncStatus.name + "=?";
	}

	public static Vector<Binder> getPrepareLocationInfoUpdateForNotSubmitedJobsBinders(CeoLocation location) {
		Vector<Binder> ret = new Vector<Binder>();
		ret.addElement(Binder.fromLong(1, location.getZonePricingID()));
		ret.addElement(Binder.fromBoolean(2, location.isZoneActive()));
		ret.addElement(new Binder(3, location.getTaxRate1(), Binder.BindValueTypes._Double));
		ret.addElement(new Binder(4, location.getTaxRate2(), Binder.BindValueTypes._Double));
		ret.addElement(new Binder(5, location.getTaxRate3(), Binder.BindValueTypes._Double));
		ret.addElement(Binder.fromLong(6, location.getPriceLevelID()));
		ret.addElement(Binder.fromLong(7, location.getLocationID()));
		ret.addElement(new Binder(8, SyncStatus.Created.getId(), Binder.BindValueTypes._int));
		return ret;
	}

	/**
	 * Writes name, email, phones 1 to 3 and phone types 1 and 2, the same set as
	 * updateContactInfo; phone4 and types 3 and 4 keep their stored values.
	 */
	public static String getPrepareContactInfoUpdateSQL() {
		return "UPDATE " + DB_TABLE_NAME + " SET " + col_contactName.name + "=?," + col_email.name + "=?," + col_phone1.name + "=?," + col_phoneType1.name + "=?,"
				+ col_phone2.name + "=?," + col_phoneType2.name + "=?," + col_phone3.name + "=? WHERE " + col_contactId.name + "=?";
	}

	public static Vector<Binder> getPrepareContactInfoUpdateBinders(CeoContact contact) {
		Vector<Binder> ret = new Vector<Binder>();
		ret.addElement(new Binder(1, contact.getContactName(), Binder.BindValueTypes._String));
		ret.addElement(new Binder(2, contact.getEmail(), Binder.BindValueTypes._String));
		// The phone text comes from getFullPhone1 to getFullPhone3.
		ret.addElement(new Binder(3, contact.getFullPhone1(), Binder.BindValueTypes._String));
		ret.addElement(new Binder(4, contact.getPhoneType1(), Binder.BindValueTypes._String));
		ret.addElement(new Binder(5, contact.getFullPhone2(), Binder.BindValueTypes._String));
		ret.addElement(new Binder(6, contact.getPhoneType2(), Binder.BindValueTypes._String));
		ret.addElement(new Binder(7, contact.getFullPhone3(), Binder.BindValueTypes._String));
		ret.addElement(Binder.fromLong(8, contact.getContactID()));
		return ret;
	}

	/**
	 * Takes the server fields of a freshly downloaded copy of this job. Local state (time on
	 * location, help step, sync state, dirty counters) stays; the caller has already copied the
	 * groups with unsent local changes onto fresh. Photos are merged by file name: a cached photo
	 * keeps its notes while a notes upload for it is pending, and photos not yet uploaded stay.
	 */
	public void update(Job fresh, List<String> pendingPhotoNotesFileNames) {
		// A null or self source only clears the marker, so the job still survives the sweep.
		if (fresh == null || fresh == this) {
			deleteMarker = 0;
			return;
		}
		try {
		// jobID is not copied, so the job keeps the id it is stored under.
		scheduleID = fresh.scheduleID;
		batchJobID = fresh.batchJobID;
		workOrderNumber = fresh.workOrderNumber;
		jobNumText = fresh.jobNumText;
		estimateNr = fresh.estimateNr;
		estimateId = fresh.estimateId;
		jobType = fresh.jobType;
		categoryId = fresh.categoryId;
		creationDate = fresh.creationDate;
		summary = fresh.summary;
		statusID = fresh.statusID;
		statusName = fresh.statusName;
		subStatusID = fresh.subStatusID;
		subStatusName = fresh.subStatusName;
		startDate = fresh.startDate;
		startTime = fresh.startTime;
		duration = fresh.duration;
		arriveWindow = fresh.arriveWindow;
		displayOrder = fresh.displayOrder;
		teamId = fresh.teamId;
		teamName = fresh.teamName;
		// Both the display strings and the id lists are taken.
		TeamMembers = fresh.TeamMembers;
		teamMembersIds = fresh.teamMembersIds;
		salesRepId = fresh.salesRepId;
		SalesReps = fresh.SalesReps;
		salesRepIds = fresh.salesRepIds;
		customerID = fresh.customerID;
		customerName = fresh.customerName;
		companyName = fresh.companyName;
		customerSubType = fresh.customerSubType;
		TPBPayer = fresh.TPBPayer;
		profileId = fresh.profileId;
		marketingCodeId = fresh.marketingCodeId;
		campaign = fresh.campaign;
		customerPaymentMethod = fresh.customerPaymentMethod;
		locationId = fresh.locationId;
		locationName = fresh.locationName;
		address1 = fresh.address1;
		address2 = fresh.address2;
		address3 = fresh.address3;
		city = fresh.city;
		stateOrProvince = fresh.stateOrProvince;
		postalCode = fresh.postalCode;
		mapCode = fresh.mapCode;
		access = fresh.access;
		latitude = fresh.latitude;
		longitude = fresh.longitude;
		companyBranchId = fresh.companyBranchId;
		zoneId = fresh.zoneId;
		zonePricingID = fresh.zonePricingID;
		zoneActive = fresh.zoneActive;
		contactId = fresh.contactId;
		contactName = fresh.contactName;
		email = fresh.email;
		phone1 = fresh.phone1;
		phone2 = fresh.phone2;
		phone3 = fresh.phone3;
		phone4 = fresh.phone4;
		phoneType1 = fresh.phoneType1;
		phoneType2 = fresh.phoneType2;
		phoneType3 = fresh.phoneType3;
		phoneType4 = fresh.phoneType4;
		privateNotes = fresh.privateNotes;
		workOrderNotes = fresh.workOrderNotes;
		invoiceNotes = fresh.invoiceNotes;
		// The committed notes also come from fresh, so the changed-checks compare with the
		// server's state.
		_privateNotes_old = fresh._privateNotes_old;
		_workOrderNotes_old = fresh._workOrderNotes_old;
		_invoiceNotes_old = fresh._invoiceNotes_old;
		privateNotesNA = fresh.privateNotesNA;
		workOrderNotesNA = fresh.workOrderNotesNA;
		invoiceNotesNA = fresh.invoiceNotesNA;
		specialInstructions = fresh.specialInstructions;
		additionalInstructions = fresh.additionalInstructions;
		signatureName = fresh.signatureName;
		subTotal = fresh.subTotal;
		thirdPartyTotal = fresh.thirdPartyTotal;
		taxes = fresh.taxes;
		grandTotal = fresh.grandTotal;
		paymentsTotal = fresh.paymentsTotal;
		BalanceDue = fresh.BalanceDue;
		taxRate1 = fresh.taxRate1;
		taxRate2 = fresh.taxRate2;
		taxRate3 = fresh.taxRate3;
		taxCalculationType = fresh.taxCalculationType;
		priceLevelID = fresh.priceLevelID;
		priceGroupId = fresh.priceGroupId;
		prodNoCharge = fresh.prodNoCharge;
		servNoCharge = fresh.servNoCharge;
		servConId = fresh.servConId;
		servConOrgID = fresh.servConOrgID;
		servConSubject = fresh.servConSubject;
		OSEquipID = fresh.OSEquipID;
		OSManufac = fresh.OSManufac;
		OSModelNo = fresh.OSModelNo;
		OSSerialNumber = fresh.OSSerialNumber;
		WODocGuid = fresh.WODocGuid;
		parentEstimateDocGuid = fresh.parentEstimateDocGuid;
		editor = fresh.editor;
		orderType = fresh.orderType;
		district = fresh.district;
		salesRegion = fresh.salesRegion;
		store = fresh.store;
		jobType1Id = fresh.jobType1Id;
		jobType1SKU = fresh.jobType1SKU;
		jobType1Description = fresh.jobType1Description;
		jobType1Lines = fresh.jobType1Lines;
		jobType2Id = fresh.jobType2Id;
		jobType2SKU = fresh.jobType2SKU;
		jobType2Description = fresh.jobType2Description;
		jobType2Lines = fresh.jobType2Lines;
		reminderOffset = fresh.reminderOffset;
		reminderMessage = fresh.reminderMessage;
		Extra1 = fresh.Extra1;
		Extra2 = fresh.Extra2;
		Extra3 = fresh.Extra3;
		Extra4 = fresh.Extra4;
		Extra5 = fresh.Extra5;
		Extra6 = fresh.Extra6;
		Extra7 = fresh.Extra7;
		Extra8 = fresh.Extra8;
		Extra9 = fresh.Extra9;
		Extra10 = fresh.Extra10;
		Extra11 = fresh.Extra11;
		Extra12 = fresh.Extra12;
		Extra13 = fresh.Extra13;
		Extra14 = fresh.Extra14;
		Extra15 = fresh.Extra15;
		Extra16 = fresh.Extra16;
		Extra17 = fresh.Extra17;
		Extra18 = fresh.Extra18;
		Extra19 = fresh.Extra19;
		Extra20 = fresh.Extra20;
		Extra21 = fresh.Extra21;
		Extra22 = fresh.Extra22;
		Extra23 = fresh.Extra23;
		Extra24 = fresh.Extra24;
		Extra25 = fresh.Extra25;
			// jobID, recurrence and the my-job and supervisor flags are not copied here;
			// updateRec, updateMyJob and updateSupervisorJob take those. The line, kit, biller,
			// custom field, attachment and equipment lists also stay as they are.
			IsHistory = fresh.IsHistory;
			deleteMarker = 0;
			ToDos = fresh.ToDos;

			// Web photos go first, in server order; a match by name reuses the cached Photo
			// object, updated from the web copy.
			Vector<Photo> merged = new Vector<Photo>();
			for (Photo web : fresh.Photos) {
				Photo local = findPhoto(web.getName());
				if (local != null) {
					// A null pending list means no notes upload is pending for any photo.
					boolean notesPending = pendingPhotoNotesFileNames != null && pendingPhotoNotesFileNames.contains(web.getName());
					local.updateFromWebPhoto(web, !notesPending);
					merged.addElement(local);
				} else {
					merged.addElement(web);
				}
			}
			// A cached photo missing from the web list stays only while it is neither online nor
			// synced; any other is dropped.
			for (Photo local : Photos) {
				if (!local.isOnline() && !local.isSynced() && !merged.contains(local))
					merged.addElement(local);
			}
			Photos = merged;
		} catch (Exception e) {
			// An exception stops the copy where it happened and is only logged; fields copied
			// before it keep their new values.
			SysLog.print("Error in Job.update: " + e.getMessage());
		}
	}

	/**
	 * Returns the first photo with an equal name, or null.
	 */
	private Photo findPhoto(String name) {
		for (Photo photo : Photos) {
			if (StringUtilis.strEqual(photo.getName(), name))
				return photo;
		}
		return null;
	}

	/**
	 * Recurrence is copied only here, matching getPrepareUpdateSQLRec; a null or self source
	 * changes nothing.
	 */
	public void updateRec(Job fresh) {
		if (fresh == null || fresh == this)
			return;
		recOption = fresh.recOption;
		recDaily = fresh.recDaily;
		recWeekly = fresh.recWeekly;
		recMonthly = fresh.recMonthly;
		recMonthlyNth = fresh.recMonthlyNth;
		recCustom = fresh.recCustom;
		recOccur = fresh.recOccur;
		recEndDate = fresh.recEndDate;
	}

	/**
	 * Takes only the my-job flag; null leaves the flag as it is.
	 */
	public void updateMyJob(Job fresh) {
		if (fresh != null)
			isMyJob = fresh.isMyJob;
	}

	public void updateSupervisorJob(Job fresh) {
		if (fresh != null)
			isSupervisorJob = fresh.isSupervisorJob;
	}

	/**
	 * Copies the customer master data in place; null leaves the job as it is. The customer id,
	 * campaign and marketing code are not touched here.
	 */
	public void updateCustomerInfo(CeoCustomer customer) {
		if (customer == null)
			return;
		customerName = customer.getCustomerName();
		companyName = customer.getCompanyName();
		customerSubType = customer.SubTypeName;
		TPBPayer = customer.isTPBPayer();
		profileId = customer.getProfileId();
	}

	/**
	 * Copies the location's address, zone and branch in place; null leaves the job as it is.
	 */
	public void updateLocationInfo(CeoLocation location) {
		if (location == null)
			return;
		locationName = location.getLocationName();
		address1 = location.getAddress1();
		address2 = location.getAddress2();
		address3 = location.getAddress3();
		city = location.getCity();
		stateOrProvince = location.getStateOrProvince();
		postalCode = location.getPostalCode();
		mapCode = location.getMapCode();
		access = location.getAccess();
		latitude = location.getLatitude();
		longitude = location.getLongitude();
		zoneId = location.getZoneId();
		companyBranchId = location.getCompanyBranchId();
		// Pricing and taxes follow the location only on device-made jobs still at Created, the
		// same test as the WHERE of getPrepareLocationInfoUpdateForNotSubmitedJobsSQL.
		if (isCreated && syncStatus == SyncStatus.Created.getId()) {
			zonePricingID = location.getZonePricingID();
			zoneActive = location.isZoneActive();
			taxRate1 = location.getTaxRate1();
			taxRate2 = location.getTaxRate2();
			taxRate3 = location.getTaxRate3();
			priceLevelID = location.getPriceLevelID();
		}
	}

	/**
	 * Copies the same field set as getPrepareContactInfoUpdateSQL; null leaves the job as it is.
	 */
	public void updateContactInfo(CeoContact contact) {
		if (contact == null)
			return;
		contactName = contact.getContactName();
		email = contact.getEmail();
		phone1 = contact.getFullPhone1();
		phoneType1 = contact.getPhoneType1();
		phone2 = contact.getFullPhone2();
		phoneType2 = contact.getPhoneType2();
		phone3 = contact.getFullPhone3();
	}

	/**
	 * null clears the customer; the marketing campaign is taken from the customer.
	 */
	public void setCustomerInfo(CeoCustomer customer) {
		// Clearing leaves profileId, campaign and marketingCodeId as they were.
		if (customer == null) {
			customerID = 0;
			customerName = "";
			companyName = "";
			customerSubType = "";
			TPBPayer = false;
			return;
		}
		// The id is set first, then updateCustomerInfo fills the shared fields.
		customerID = customer.getCustomerID();
		updateCustomerInfo(customer);
		campaign = customer.getMarketingCode();
		marketingCodeId = customer.getMarketingCodeId();
	}

	/**
	 * null clears the location. With takeLocationTaxes the location's tax rates become the job's;
	 * otherwise (PBT, whose service location gives the sales tax) the job's rates stay.
	 */
	public void setLocation(CeoLocation location, boolean takeLocationTaxes) {
		// Clearing keeps priceLevelID; the tax rates go to 0 only when takeLocationTaxes is set.
		if (location == null) {
			locationId = 0;
			locationName = "";
			address1 = "";
			address2 = "";
			address3 = "";
			city = "";
			stateOrProvince = "";
			postalCode = "";
			mapCode = "";
			access = "";
			latitude = "";
			longitude = "";
			zoneId = 0;
			zonePricingID = 0;
			zoneActive = false;
			companyBranchId = 0;
			if (takeLocationTaxes) {
				taxRate1 = 0D;
				taxRate2 = 0D;
				taxRate3 = 0D;
			}
			return;
		}
		locationId = location.getLocationID();
		locationName = location.getLocationName();
		address1 = location.getAddress1();
		address2 = location.getAddress2();
		address3 = location.getAddress3();
		city = location.getCity();
		stateOrProvince = location.getStateOrProvince();
		postalCode = location.getPostalCode();
		mapCode = location.getMapCode();
		access = location.getAccess();
		latitude = location.getLatitude();
		longitude = location.getLongitude();
		zoneId = location.getZoneId();
		zonePricingID = location.getZonePricingID();
		zoneActive = location.isZoneActive();
		companyBranchId = location.getCompanyBranchId();
		// A location with no price level (0 or below) keeps the job's level. Example: location
		// level 3 replaces the job's 1, while level 0 leaves 1.
		if (location.getPriceLevelID() > 0)
			priceLevelID = location.getPriceLevelID();
		if (takeLocationTaxes) {
			taxRate1 = location.getTaxRate1();
			taxRate2 = location.getTaxRate2();
			taxRate3 = location.getTaxRate3();
		}
	}

	/**
	 * null clears the contact.
	 */
	public void setContactInfo(CeoContact contact) {
		// Clearing leaves phone4 and phone types 3 and 4 as they were.
		if (contact == null) {
			contactId = 0;
			contactName = "";
			email = "";
			phone1 = "";
			phone2 = "";
			phone3 = "";
			phoneType1 = "";
			phoneType2 = "";
			return;
		}
		contactId = contact.getContactID();
		updateContactInfo(contact);
	}

	/**
	 * The estimate edit backup: the b_ fields hold the values from before the edit and are valid
	 * while _estimateBackup is true.
	 */
	private boolean _estimateBackup = false;
	private String b_summary;
	private GregorianCalendar b_startDate;
	private Integer b_startTime;
	private int b_duration;
	private long b_teamId;
	private String b_teamName;
	private long b_statusID;
	private String b_statusName;
	private long b_subStatusID;
	private String b_subStatusName;
	private long b_salesRepId;
	private String b_email;
	private long b_categoryId;
	private long b_marketingCodeId;
	private String b_campaign;
	private int b_recOption;
	private String b_recDaily;
	private String b_recWeekly;
	private int b_recMonthly;
	private int b_recMonthlyNth;
	private String b_recCustom;
	private int b_recOccur;
	private Calendar b_recEndDate;

	/**
	 * The supervisor edit backup: the s_ fields are valid while _supervisorBackup is true.
	 */
	private boolean _supervisorBackup = false;
	private long s_subStatusID;
	private String s_subStatusName;
	private long s_statusID;
	private String s_statusName;
	private long s_teamId;
	private String s_teamName;
	private GregorianCalendar s_startDate;
	private Integer s_startTime;
	private long s_salesRepId;

	/**
	 * The sales-rep edit backup: the r_ fields are valid while _salesRepBackup is true.
	 */
	private boolean _salesRepBackup = false;
	private long r_teamId;
	private String r_teamName;
	private long r_statusID;
	private String r_statusName;
	private long r_subStatusID;
	private String r_subStatusName;
	private String r_summary;
	private GregorianCalendar r_startDate;
	private Integer r_startTime;
	private int r_duration;

	/**
	 * Calendars are cloned because setNewStartDate and setNewStartTime change startDate in place;
	 * without the clone the backup would change along with the job.
	 */
	private static GregorianCalendar copyCal(GregorianCalendar cal) {
		return cal == null ? null : (GregorianCalendar) cal.clone();
	}

	private static Calendar copyCal(Calendar cal) {
		return cal == null ? null : (Calendar) cal.clone();
	}

	/**
	 * Keeps the values an estimate edit can change, so a cancel can put them back.
	 */
	public void backupEditableEstimateFields() {
		// There is no guard here, so a second call overwrites the values the first call took.
		b_summary = summary;
		b_startDate = copyCal(startDate);
		b_startTime = startTime;
		b_duration = duration;
		b_teamId = teamId;
		b_teamName = teamName;
		b_statusID = statusID;
		b_statusName = statusName;
		b_subStatusID = subStatusID;
		b_subStatusName = subStatusName;
		b_salesRepId = salesRepId;
		b_email = email;
		b_categoryId = categoryId;
		b_marketingCodeId = marketingCodeId;
		b_campaign = campaign;
		b_recOption = recOption;
		b_recDaily = recDaily;
		b_recWeekly = recWeekly;
		b_recMonthly = recMonthly;
		b_recMonthlyNth = recMonthlyNth;
		b_recCustom = recCustom;
		b_recOccur = recOccur;
		b_recEndDate = copyCal(recEndDate);
		_estimateBackup = true;
	}

	/**
	 * Without a backup nothing is restored, but the edit markers are still reset.
	 */
	public void restoreEditableEstimateFields() {
		if (_estimateBackup) {
			summary = b_summary;
			// The backed-up clone is put back as it is; the next backup clones again.
			startDate = b_startDate;
			startTime = b_startTime;
			duration = b_duration;
			teamId = b_teamId;
			teamName = b_teamName;
			statusID = b_statusID;
			statusName = b_statusName;
			subStatusID = b_subStatusID;
			subStatusName = b_subStatusName;
			salesRepId = b_salesRepId;
			email = b_email;
			categoryId = b_categoryId;
			marketingCodeId = b_marketingCodeId;
			campaign = b_campaign;
			recOption = b_recOption;
			recDaily = b_recDaily;
			recWeekly = b_recWeekly;
			recMonthly = b_recMonthly;
			recMonthlyNth = b_recMonthlyNth;
			recCustom = b_recCustom;
			recOccur = b_recOccur;
			recEndDate = b_recEndDate;
		}
		ResetEstimateEditMarkers();
	}

	/**
	 * Leaves estimate edit mode and won-lost mode, and drops both the backup and the changed flag.
	 */
	public void ResetEstimateEditMarkers() {
		inEstimateEditMode = false;
		wonLostMode = false;
		_estimateBackup = false;
		_changed = false;
	}

	/**
	 * Only the first call of an edit keeps the values, so the change checks compare with the
	 * values from before the edit started.
	 */
	public void backupEditableSupervisorFields() {
		if (_supervisorBackup)
			return;
		s_subStatusID = subStatusID;
		s_subStatusName = subStatusName;
		s_statusID = statusID;
		s_statusName = statusName;
		s_teamId = teamId;
		s_teamName = teamName;
		s_startDate = copyCal(startDate);
		s_startTime = startTime;
		s_salesRepId = salesRepId;
		_supervisorBackup = true;
	}

	/**
	 * Restores when a backup exists and always leaves supervisor edit mode.
	 */
	public void restoreEditableSupervisorFields() {
		if (_supervisorBackup) {
			subStatusID = s_subStatusID;
			subStatusName = s_subStatusName;
			statusID = s_statusID;
			statusName = s_statusName;
			teamId = s_teamId;
			teamName = s_teamName;
			startDate = s_startDate;
			startTime = s_startTime;
			salesRepId = s_salesRepId;
		}
		afterSupervisorFieldsSaved();
	}

	/**
	 * Clears the edit mode, the backup flag and the changed flag, so the next
	 * backupEditableSupervisorFields call records new values.
	 */
	public void afterSupervisorFieldsSaved() {
		inSupervisorEditMode = false;
		_supervisorBackup = false;
		_changed = false;
	}

	/**
	 * Guarded like the supervisor backup: only the first call of an edit records values.
	 */
	public void backupEditableSalesRepFields() {
		if (_salesRepBackup)
			return;
		r_teamId = teamId;
		r_teamName = teamName;
		r_statusID = statusID;
		r_statusName = statusName;
		r_subStatusID = subStatusID;
		r_subStatusName = subStatusName;
		r_summary = summary;
		r_startDate = copyCal(startDate);
		r_startTime = startTime;
		r_duration = duration;
		_salesRepBackup = true;
	}

	/**
	 * restoreEditableSalesRepStatusSubstatus puts status and sub-status back; edit mode is left in
	 * every case.
	 */
	public void restoreEditableSalesRepFields() {
		if (_salesRepBackup) {
			teamId = r_teamId;
			teamName = r_teamName;
			summary = r_summary;
			startDate = r_startDate;
			startTime = r_startTime;
			duration = r_duration;
			restoreEditableSalesRepStatusSubstatus();
		}
		afterSalesRepNormalFieldsSaved();
	}

	/**
	 * Puts back only status and sub-status, leaving the other edits in place; without a backup it
	 * does nothing.
	 */
	public void restoreEditableSalesRepStatusSubstatus() {
		if (!_salesRepBackup)
			return;
		statusID = r_statusID;
		statusName = r_statusName;
		subStatusID = r_subStatusID;
		subStatusName = r_subStatusName;
	}

	public void afterSalesRepNormalFieldsSaved() {
		inSalesRepNormalEditMode = false;
		_salesRepBackup = false;
		_changed = false;
	}

	/**
	 * Checks the sales-rep backup, then the supervisor backup, then the estimate backup; with none
	 * it returns the current status. Example: during a supervisor edit that moved the status from
	 * 2 to 4 it returns 2.
	 */
	public long getStatusIdBeforeChange() {
		if (_salesRepBackup)
			return r_statusID;
		if (_supervisorBackup)
			return s_statusID;
		if (_estimateBackup)
			return b_statusID;
		return statusID;
	}

	/**
	 * The order here is supervisor, sales rep, estimate, so when two backups exist at once the
	 * supervisor one is compared.
	 */
	public boolean isSubstatusChanged() {
		if (_supervisorBackup)
			return subStatusID != s_subStatusID;
		if (_salesRepBackup)
			return subStatusID != r_subStatusID;
		if (_estimateBackup)
			return subStatusID != b_subStatusID;
		return false;
	}

	public boolean isTeamChanged() {
		if (_supervisorBackup)
			return teamId != s_teamId;
		if (_salesRepBackup)
			return teamId != r_teamId;
		if (_estimateBackup)
			return teamId != b_teamId;
		return false;
	}

	/**
	 * Same order as isTeamChanged; without any backup the start counts as unchanged.
	 */
	public boolean isStartDateTimeChanged() {
		if (_supervisorBackup)
			return !sameStart(s_startDate, s_startTime);
		if (_salesRepBackup)
			return !sameStart(r_startDate, r_startTime);
		if (_estimateBackup)
			return !sameStart(b_startDate, b_startTime);
		return false;
	}

	/**
	 * Dates compare by instant and times by value. Example: the same day with 30600 on both sides
	 * is unchanged; null against 30600 counts as changed.
	 */
	private boolean sameStart(Calendar date, Integer time) {
		boolean sameDate = (date == null && startDate == null)
				|| (date != null && startDate != null && date.getTimeInMillis() == startDate.getTimeInMillis());
		boolean sameTime = (time == null && startTime == null) || (time != null && time.equals(startTime));
		return sameDate && sameTime;
	}

	public boolean hasChanged() {
		return _changed;
	}

	/**
	 * Records whether the job has unsaved changes. A change made from the supervisor or the
	 * sales-rep job list puts the job in that edit mode, which keeps the refresh from
	 * overwriting it until it is saved. where only goes to the log.
	 */
	public boolean hasChanged(boolean changed, boolean fromSupervisor, boolean fromSalesRep, String where) {
		// changed false clears the flag but leaves any edit mode as it is.
		_changed = changed;
		if (changed) {
			if (fromSupervisor)
				inSupervisorEditMode = true;
			if (fromSalesRep)
				inSalesRepNormalEditMode = true;
		}
		SysLog.print("Job #" + jobID + " changed=" + changed + " (" + where + ")");
		return _changed;
	}

	public boolean isSummaryEditedByUser() {
		return _summaryEditedByUser;
	}

	public void setSummaryEditedByUser(boolean value) {
		_summaryEditedByUser = value;
	}

	public String getPrivateNotes() {
		return privateNotes;
	}

	public String getWorkOrderNotes() {
		return workOrderNotes;
	}

	public String getInvoiceNotes() {
		return invoiceNotes;
	}

	/**
	 * With updateOld the value also becomes the committed copy the changed-checks compare with.
	 */
	public void setPrivateNotes(String notes, boolean updateOld) {
		privateNotes = notes;
		if (updateOld)
			_privateNotes_old = notes;
	}

	public void setWorkOrderNotes(String notes, boolean updateOld) {
		workOrderNotes = notes;
		if (updateOld)
			_workOrderNotes_old = notes;
	}

	public void setInvoiceNotes(String notes, boolean updateOld) {
		invoiceNotes = notes;
		if (updateOld)
			_invoiceNotes_old = notes;
	}

	public boolean isPrivateNotesChanged() {
		// null and "" count as equal. Example: committed "" and current null give false; committed
		// "a" and current "b" give true.
		return !StringUtilis.strEqual(nullToEmpty(privateNotes), nullToEmpty(_privateNotes_old));
	}

	public boolean isWorkOrderNotesChanged() {
		return !StringUtilis.strEqual(nullToEmpty(workOrderNotes), nullToEmpty(_workOrderNotes_old));
	}

	public boolean isInvoiceNotesChanged() {
		return !StringUtilis.strEqual(nullToEmpty(invoiceNotes), nullToEmpty(_invoiceNotes_old));
	}

	private static String nullToEmpty(String value) {
		return value == null ? "" : value;
	}

	public boolean hasPrivateNotes() {
		// Blank text counts as no notes.
		return !StringUtilis.strIsEmptyOrWhiteSpace(privateNotes);
	}

	public boolean hasWorkOrderNotes() {
		return !StringUtilis.strIsEmptyOrWhiteSpace(workOrderNotes);
	}

	/**
	 * Invoice notes count only when the caller shows them.
	 */
	public boolean hasInvoiceNotes(boolean invoiceNotesShown) {
		return invoiceNotesShown && !StringUtilis.strIsEmptyOrWhiteSpace(invoiceNotes);
	}

	public boolean hasSomeNotes(boolean invoiceNotesShown) {
		return hasPrivateNotes() || hasWorkOrderNotes() || hasInvoiceNotes(invoiceNotesShown);
	}

	/**
	 * The snapshot for isExtraFieldsChanged, filled by initTempExtraFieldsValues; before that call
	 * every slot is compared against "".
	 */
	private String tExtra1 = "", tExtra2 = "", tExtra3 = "", tExtra4 = "", tExtra5 = "", tExtra6 = "", tExtra7 = "", tExtra8 = "", tExtra9 = "", tExtra10 = "", tExtra11 = "", tExtra12 = "", tExtra13 = "", tExtra14 = "", tExtra15 = "", tExtra16 = "", tExtra17 = "", tExtra18 = "", tExtra19 = "", tExtra20 = "", tExtra21 = "", tExtra22 = "", tExtra23 = "", tExtra24 = "", tExtra25 = "";

	/**
	 * Numbers outside 1..25 are ignored.
	 */
	public void setExtraFieldValue(int number, String value) {
		switch (number) {
			case 1:
				Extra1 = value;
				break;
			case 2:
				Extra2 = value;
				break;
			case 3:
				Extra3 = value;
				break;
			case 4:
				Extra4 = value;
				break;
			case 5:
				Extra5 = value;
				break;
			case 6:
				Extra6 = value;
				break;
			case 7:
				Extra7 = value;
				break;
			case 8:
				Extra8 = value;
				break;
			case 9:
				Extra9 = value;
				break;
			case 10:
				Extra10 = value;
				break;
			case 11:
				Extra11 = value;
				break;
			case 12:
				Extra12 = value;
				break;
			case 13:
				Extra13 = value;
				break;
			case 14:
				Extra14 = value;
				break;
			case 15:
				Extra15 = value;
				break;
			case 16:
				Extra16 = value;
				break;
			case 17:
				Extra17 = value;
				break;
			case 18:
				Extra18 = value;
				break;
			case 19:
				Extra19 = value;
				break;
			case 20:
				Extra20 = value;
				break;
			case 21:
				Extra21 = value;
				break;
			case 22:
				Extra22 = value;
				break;
			case 23:
				Extra23 = value;
				break;
			case 24:
				Extra24 = value;
				break;
			case 25:
				Extra25 = value;
				break;
		}
	}

	/**
	 * Numbers outside 1..25 return null.
	 */
	@Override
	public String getExtraFieldValue(int number) {
		switch (number) {
			case 1:
				return Extra1;
			case 2:
				return Extra2;
			case 3:
				return Extra3;
			case 4:
				return Extra4;
			case 5:
				return Extra5;
			case 6:
				return Extra6;
			case 7:
				return Extra7;
			case 8:
				return Extra8;
			case 9:
				return Extra9;
			case 10:
				return Extra10;
			case 11:
				return Extra11;
			case 12:
				return Extra12;
			case 13:
				return Extra13;
			case 14:
				return Extra14;
			case 15:
				return Extra15;
			case 16:
				return Extra16;
			case 17:
				return Extra17;
			case 18:
				return Extra18;
			case 19:
				return Extra19;
			case 20:
				return Extra20;
			case 21:
				return Extra21;
			case 22:
				return Extra22;
			case 23:
				return Extra23;
			case 24:
				return Extra24;
			case 25:
				return Extra25;
		}
		return null;
	}

	/**
	 * Compares the fields with the snapshot of initTempExtraFieldsValues.
	 */
	public boolean isExtraFieldsChanged() {
		// Stops at the first slot that differs.
		for (int i = 1; i <= 25; i++) {
			if (!StringUtilis.strEqual(getExtraFieldValue(i), getTempExtraFieldValue(i)))
				return true;
		}
		return false;
	}

	/**
	 * Numbers outside 1..25 give null, as in getExtraFieldValue.
	 */
	private String getTempExtraFieldValue(int number) {
		switch (number) {
			case 1:
				return tExtra1;
			case 2:
				return tExtra2;
			case 3:
				return tExtra3;
			case 4:
				return tExtra4;
			case 5:
				return tExtra5;
			case 6:
				return tExtra6;
			case 7:
				return tExtra7;
			case 8:
				return tExtra8;
			case 9:
				return tExtra9;
			case 10:
				return tExtra10;
			case 11:
				return tExtra11;
			case 12:
				return tExtra12;
			case 13:
				return tExtra13;
			case 14:
				return tExtra14;
			case 15:
				return tExtra15;
			case 16:
				return tExtra16;
			case 17:
				return tExtra17;
			case 18:
				return tExtra18;
			case 19:
				return tExtra19;
			case 20:
				return tExtra20;
			case 21:
				return tExtra21;
			case 22:
				return tExtra22;
			case 23:
				return tExtra23;
			case 24:
				return tExtra24;
			case 25:
				return tExtra25;
		}
		return null;
	}

	/**
	 * Call when an edit starts; isExtraFieldsChanged then reports the edits made since.
	 */
	public void initTempExtraFieldsValues() {
		tExtra1 = Extra1;
		tExtra2 = Extra2;
		tExtra3 = Extra3;
		tExtra4 = Extra4;
		tExtra5 = Extra5;
		tExtra6 = Extra6;
		tExtra7 = Extra7;
		tExtra8 = Extra8;
		tExtra9 = Extra9;
		tExtra10 = Extra10;
		tExtra11 = Extra11;
		tExtra12 = Extra12;
		tExtra13 = Extra13;
		tExtra14 = Extra14;
		tExtra15 = Extra15;
		tExtra16 = Extra16;
		tExtra17 = Extra17;
		tExtra18 = Extra18;
		tExtra19 = Extra19;
		tExtra20 = Extra20;
		tExtra21 = Extra21;
		tExtra22 = Extra22;
		tExtra23 = Extra23;
		tExtra24 = Extra24;
		tExtra25 = Extra25;
	}

	public void setCFCash(GlobalController GC) {
		// Copies the controller's cache, so later changes to the cache are not seen until the next
		// call; a null cache gives an empty list.
		List<CustomField> cash = GC.get_CustomFieldsCash();
		_cfCash = cash == null ? new ArrayList<CustomField>() : new ArrayList<CustomField>(cash);
	}

	/**
	 * False when a required job custom field (an ExtraN slot) of the loaded cache is blank.
	 */
	public boolean areAllExtraFieldsOK() {
		// With an empty cache, as before setCFCash, the result is true. Example: a required field
		// with index 3 fails when Extra3 is blank, while index 0 or 30 is skipped.
		for (CustomField cf : _cfCash) {
			if (!cf.isRequired())
				continue;
			int index = cf.getFieldIndex();
			if (index < 1 || index > 25)
				continue;
			if (StringUtilis.strIsEmptyOrWhiteSpace(getExtraFieldValue(index)))
				return false;
		}
		return true;
	}

	public boolean isEstimate() {
		// jobType 1 is what initiateBlank sets for type 7.
		return jobType == 1;
	}

	public boolean isRegular() {
		return !isEstimate();
	}

	public boolean isOpenEstimate() {
		// Status 5 is what initiateBlank gives a new estimate.
		return isEstimate() && statusID == 5;
	}

	public boolean isPending() {
		// Status 4 is what initiateBlank gives a new regular job.
		return isRegular() && statusID == 4;
	}

	public boolean isRegularActiveOrPending() {
		// True for regular jobs in status 2 or 4.
		return isRegular() && (statusID == 2 || statusID == 4);
	}

	public boolean isOpenEstimateOrRegularActiveOrPending() {
		return isOpenEstimate() || isRegularActiveOrPending();
	}

	/**
	 * The field substatuses 1 Assigned, 2 Suspended, 3 Finished and 4 In Progress; any other
	 * (custom) substatus gives -1, the "Other" entry of the role settings.
	 */
	public long getSubStatusIDStrict() {
		// Example: 3 gives 3, while 0 and 7 give -1.
		return (subStatusID >= 1 && subStatusID <= 4) ? subStatusID : -1;
	}

	public String getStatusNameDictionarized() {
		// Example: "Open %EST%" becomes "Open Estimate"; null gives "".
		return statusName == null ? "" : statusName.replace("%EST%", "Estimate");
	}

	/**
	 * The field buttons (arrive, suspend, finish) work on active synced regular jobs that are not
	 * history.
	 */
	public boolean canSubstatusBeChanged(GlobalController GC) {
		// Refuses ids of 0 or below, which device-made jobs carry until getJobIdUpdateSQL replaces
		// them. It also refuses history jobs, estimates and any status but 2.
		if (IsHistory || !isRegular() || jobID <= 0)
			return false;
		if (statusID != 2)
			return false;
		// A job with isMyJob false passes only while VS_JOB_SHOW_SUPERVISOR is off, false being
		// its default.
		return isMyJob || !GC.getPrfBoolean("VS_JOB_SHOW_SUPERVISOR", false);
	}

	public boolean isGrandTotalZero() {
		// Example: 0.004 counts as zero and 0.01 does not; null counts as zero.
		return grandTotal == null || Math.abs(grandTotal) < 0.005;
	}

	public long getPriceLevelIDForSelector() {
		// Zero or negative levels give 0 for the selector.
		return priceLevelID > 0 ? priceLevelID : 0L;
	}

	public String getCustomerPaymentMethodToDisplay() {
		// Blank text gives "".
		return StringUtilis.strIsEmptyOrWhiteSpace(customerPaymentMethod) ? "" : customerPaymentMethod;
	}

	public String getTeamMembersIdsSafe() {
		// The Safe getters turn a null id list into "".
		return teamMembersIds == null ? "" : teamMembersIds;
	}

	public String getSalesRepIdsSafe() {
		return salesRepIds == null ? "" : salesRepIds;
	}

	public long getSalesRepId() {
		return salesRepId;
	}

	public void setSalesRepId(long value) {
		salesRepId = value;
	}

	public void setJobType1(String name) {
		_jobType1 = name;
	}

	public String getJobType1() {
		return _jobType1;
	}

	public void setJobType2(String name) {
		_jobType2 = name;
	}

	public String getJobType2() {
		return _jobType2;
	}

	public void setStartDateTime(Calendar value) {
		// startTime is not changed, unlike in setNewStartDateTime.
		startDate = toGregorian(value);
	}

	/**
	 * Takes date and time of day from c.
	 */
	public void setNewStartDateTime(Calendar c) {
		// null clears the date but leaves startTime as it was.
		if (c == null) {
			startDate = null;
			return;
		}
		// The argument is cloned, so later changes to c do not move the job; seconds are dropped
		// from startTime. Example: 14:45:30 gives 53100.
		startDate = toGregorian((Calendar) c.clone());
		startTime = c.get(Calendar.HOUR_OF_DAY) * 3600 + c.get(Calendar.MINUTE) * 60;
	}

	/**
	 * month is 0-based, as from the date pickers; the time of day stays.
	 */
	public void setNewStartDate(int year, int month, int day) {
		// Without a start date, a new one is made at midnight of the given day and then set to
		// startTime's hour and minute when there is one. Example: startTime 30600 gives 08:30.
		if (startDate == null) {
			startDate = new GregorianCalendar(year, month, day);
			if (startTime != null) {
				startDate.set(Calendar.HOUR_OF_DAY, startTime / 3600);
				startDate.set(Calendar.MINUTE, (startTime % 3600) / 60);
			}
			return;
		}
		// An existing date keeps its time of day; only the date parts change.
		startDate.set(Calendar.YEAR, year);
		startDate.set(Calendar.MONTH, month);
		startDate.set(Calendar.DAY_OF_MONTH, day);
		// The get makes the calendar recompute its fields after the sets, so later reads see the
		// new date.
		startDate.get(Calendar.SECOND);
	}

	public void setNewStartDate(Integer year, Integer month, Integer day) {
		// Any null part makes the call do nothing.
		if (year == null || month == null || day == null)
			return;
		setNewStartDate(year.intValue(), month.intValue(), day.intValue());
	}

	public void setNewStartTime(int hour, int minute) {
		// Example: 9 and 15 give 33300, and the date, if any, gets the same time with seconds and
		// milliseconds set to 0.
		startTime = hour * 3600 + minute * 60;
		if (startDate != null) {
			startDate.set(Calendar.HOUR_OF_DAY, hour);
			startDate.set(Calendar.MINUTE, minute);
			startDate.set(Calendar.SECOND, 0);
			startDate.set(Calendar.MILLISECOND, 0);
			// As in setNewStartDate, the get forces the recompute after the sets.
			startDate.get(Calendar.SECOND);
		}
	}

	public void setNewStartTime(Integer hour, Integer minute) {
		if (hour == null || minute == null)
			return;
		setNewStartTime(hour.intValue(), minute.intValue());
	}

	/**
	 * The start date (today for jobs without one) at the start time of day.
	 */
	public Calendar calcJobStartDateTime() {
		// Without a start date the base is the current time; without a start time the base keeps
		// its own time of day. Example: startTime 30600 sets 08:30:00.
		Calendar c = Calendar.getInstance();
		if (startDate != null)
			c.setTimeInMillis(startDate.getTimeInMillis());
		if (startTime != null) {
			c.set(Calendar.HOUR_OF_DAY, startTime / 3600);
			c.set(Calendar.MINUTE, (startTime % 3600) / 60);
			// startTime % 60 keeps any seconds, although the setters here always store whole
			// minutes.
			c.set(Calendar.SECOND, startTime % 60);
		}
		c.set(Calendar.MILLISECOND, 0);
		return c;
	}

	/**
	 * Example: "120" gives 120, "90.5" gives 90, and "" or "abc" gives 0.
	 */
	private int getArriveWindowMinutes() {
		if (StringUtilis.strIsEmptyOrWhiteSpace(arriveWindow))
			return 0;
		try {
			return (int) Double.parseDouble(arriveWindow.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * The end of the arrival window: the start plus ArriveWindow minutes.
	 */
	public Calendar calcArrivalEndDateTime() {
		Calendar c = calcJobStartDateTime();
		// Example: a start of 08:30 and a window of "120" give 10:30.
		c.add(Calendar.MINUTE, getArriveWindowMinutes());
		return c;
	}

	/**
	 * True when the window is 0, negative or not a number, so the arrival start and end are the
	 * same.
	 */
	public boolean startArrivalSame() {
		return getArriveWindowMinutes() <= 0;
	}

	/**
	 * copy gives a copy, so the caller cannot change the job's value; both may be null.
	 */
	public Calendar getTimeArrive(boolean copy) {
		return copy ? copyCal(timeArrive) : timeArrive;
	}

	public Calendar getTimeLastStart(boolean copy) {
		return copy ? copyCal(timeLastStart) : timeLastStart;
	}

	/**
	 * Blank or non-numeric text stores 0.
	 */
	public void setRecMonthly(String value) {
		recMonthly = parseIntSafe(value);
	}

	public void setRecMonthlyNth(String value) {
		recMonthlyNth = parseIntSafe(value);
	}

	public void setRecOccur(String value) {
		recOccur = parseIntSafe(value);
	}

	/**
	 * Example: " 3 " gives 3, while "3.5" or "x" gives 0.
	 */
	private static int parseIntSafe(String value) {
		if (StringUtilis.strIsEmptyOrWhiteSpace(value))
			return 0;
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * RecDaily holds a number: the day interval, or the week-day bits.
	 */
	public int getRecDailyInt() {
		return parseIntSafe(recDaily);
	}

	/**
	 * Sets the same cleared values as a new job: recOption -1, empty texts, zero counts and no end
	 * date.
	 */
	public void resetRecFieldsValues() {
		recOption = -1;
		recDaily = "";
		recWeekly = "";
		recMonthly = 0;
		recMonthlyNth = 0;
		recCustom = "";
		recOccur = 0;
		recEndDate = null;
	}

	public String outputRecFields() {
		return "RecOption=" + recOption + " Daily=" + recDaily + " Weekly=" + recWeekly + " Monthly=" + recMonthly + " MonthlyNth=" + recMonthlyNth
				+ " Custom=" + recCustom + " Occur=" + recOccur + " EndDate=" + DateUtils.formatISO8601Date(recEndDate);
	}

	/**
	 * Third-party responsibility of the whole job in percent: the shares of its job-level billers.
	 */
	public float getTPR() {
		// Billers with a null percent add nothing. Example: 30 and 20 give 50.
		double share = 0;
		for (ThirdPartyBiller biller : ThirdPartyBillers) {
			if (biller.getPercent() != null)
				share += biller.getPercent();
		}
		return (float) share;
	}

	public boolean IsAllLinesTTBShare100() {
		// A job without lines gives false; each line's share must be within 0.001 of 100.
		if (JobLineItems.size() == 0)
			return false;
		for (JobLine line : JobLineItems) {
			if (Math.abs(line.GetLineTPBShare() - 100) > 0.001)
				return false;
		}
		return true;
	}

	/**
	 * Classic totals: each line's total after service-contract coverage, taxed with the line's
	 * rates 1-3 where its flags are set; the third-party part uses the line's biller shares, or
	 * the job's when the line has none.
	 */
	public void calculateTaxes() {
		// The sums run unrounded; each line's tax is rounded before it is added.
		double sub = 0;
		double tax = 0;
		double thirdParty = 0;
		float jobShare = getTPR();
		for (JobLine line : JobLineItems) {
			double lineTotal = line.CalcLineTotalForJobTotal();
			double lineTax = 0;
			// A rate applies only when its flag is non-zero and the rate is not null. Rates are
			// percentages, so 8 means 8/100 of the line total.
			if (line.getIsTaxable1() != 0 && line.getTaxRate1() != null)
				lineTax += lineTotal * line.getTaxRate1() / 100;
			if (line.getIsTaxable2() != 0 && line.getTaxRate2() != null)
				lineTax += lineTotal * line.getTaxRate2() / 100;
			if (line.getIsTaxable3() != 0 && line.getTaxRate3() != null)
				lineTax += lineTotal * line.getTaxRate3() / 100;
			lineTax = OtherUtils.round2(lineTax);
			sub += lineTotal;
			tax += lineTax;
			// Lines with their own billers use their own share, others the job's share from
			// getTPR. Example: a line of 100 with tax 8 and a job share of 25 adds 27.
			double share = line.ThirdPartyBillers.size() > 0 ? line.GetLineTPBShare() : jobShare;
			thirdParty += (lineTotal + lineTax) * share / 100;
		}
		subTotal = OtherUtils.round2(sub);
		taxes = OtherUtils.round2(tax);
		// Example: lines of 100 and 50 taxed at 8% give subTotal 150, taxes 12 and grandTotal 162,
		// and with payments of 62 a balance of 100.
		grandTotal = OtherUtils.round2(sub + tax);
		thirdPartyTotal = OtherUtils.round2(thirdParty);
		BalanceDue = OtherUtils.round2(grandTotal - paymentsTotal);
	}

	/**
	 * SB360 (US model): lines taxed with the job's rate 1 unless the customer is exempt.
	 */
	public void calculateSB360Taxes(boolean laborTaxExempt) {
		// A null job rate 1 counts as 0.
		LineItemHelper.LineItemTotals totals = LineItemHelper.LineItemTotals.forUS(
				LineItemHelper.UsLineItem.fromJobLines(JobLineItems), laborTaxExempt, taxRate1 == null ? 0 : taxRate1);
		applyTotals(totals);
	}

	/**
	 * Global tax model: per-line tax codes, added or included by the job's calculation type.
	 */
	public void calculateGlobalTaxes() {
		LineItemHelper.LineItemTotals totals = LineItemHelper.LineItemTotals.forGlobal(
				LineItemHelper.GlobalLineItem.fromJobLines(JobLineItems), taxCalculationType);
		applyTotals(totals);
	}

	private void applyTotals(LineItemHelper.LineItemTotals totals) {
		// Sub-total, taxes and total are the helper's BigDecimal results converted to doubles.
		subTotal = totals.subTotal.doubleValue();
		taxes = totals.taxes.doubleValue();
		grandTotal = totals.total.doubleValue();
		double thirdParty = 0;
		float jobShare = getTPR();
		for (JobLine line : JobLineItems) {
			double share = line.ThirdPartyBillers.size() > 0 ? line.GetLineTPBShare() : jobShare;
			// The third-party part here takes each line's display total times its share, not line
			// total plus tax as in calculateTaxes.
			thirdParty += line.getLineTotalToDisplay() * share / 100;
		}
		thirdPartyTotal = OtherUtils.round2(thirdParty);
		BalanceDue = OtherUtils.round2(grandTotal - paymentsTotal);
	}

	public Double getTaxRate1() {
		return taxRate1;
	}

	/**
	 * Returns the first line with that id, or null.
	 */
	public JobLine searchJobLine(long lineId) {
		for (JobLine line : JobLineItems) {
			if (line.getLineID() == lineId)
				return line;
		}
		return null;
	}

	public JobLine searchJobLine(long partId, long kitInstId, int lineType) {
		for (JobLine line : JobLineItems) {
			// A line matches only when part, kit instance and line type all agree.
			if (line.getPartId() == partId && line.getKitInstId() == kitInstId && line.getLineType() == lineType)
				return line;
		}
		return null;
	}

	public String getFullAddressOneLine() {
		// Joins the same way as CeoLocation.getFullAddressOneLine: blank parts are skipped and
		// kept parts are trimmed and joined with ", ".
		String[] parts = new String[]{address1, address2, address3, city, stateOrProvince, postalCode};
		String ret = "";
		for (String part : parts) {
			if (StringUtilis.strIsEmptyOrWhiteSpace(part))
				continue;
			if (ret.length() > 0)
				ret += ", ";
			ret += part.trim();
		}
		return ret;
	}

	public LatLng getCapturedLocation() {
		// Blank or non-numeric coordinates give null. Example: "45.5" and "-73.6" give that point.
		if (StringUtilis.strIsEmptyOrWhiteSpace(capturedLatitude) || StringUtilis.strIsEmptyOrWhiteSpace(capturedLongitude))
			return null;
		try {
			return new LatLng(Double.parseDouble(capturedLatitude), Double.parseDouble(capturedLongitude));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public void setCapturedLocation(LatLng location) {
		// null clears both to empty text; otherwise the doubles are stored as text.
		capturedLatitude = location == null ? "" : String.valueOf(location.latitude);
		capturedLongitude = location == null ? "" : String.valueOf(location.longitude);
	}

	public boolean isLocationCaptured() {
		return getCapturedLocation() != null;
	}

	/**
	 * "Manufacturer Model (S/N serial)", leaving out the parts that are blank.
	 */
	public String EquipmentToStringWithSerial() {
		// Example: manufacturer "Maker" with a blank model and serial "123" gives "Maker (S/N
		// 123)".
		String ret = "";
		if (!StringUtilis.strIsEmptyOrWhiteSpace(OSManufac))
			ret += OSManufac.trim();
		if (!StringUtilis.strIsEmptyOrWhiteSpace(OSModelNo))
			ret += (ret.length() > 0 ? " " : "") + OSModelNo.trim();
		if (!StringUtilis.strIsEmptyOrWhiteSpace(OSSerialNumber))
			ret += (ret.length() > 0 ? " " : "") + "(S/N " + OSSerialNumber.trim() + ")";
		return ret;
	}

	public String print() {
		return "Job #" + jobID + " sched=" + scheduleID + " num=" + jobNumText + " est=" + estimateNr + " type=" + jobType + " status=" + statusID + "/" + subStatusID
				+ " created=" + isCreated + " sync=" + syncStatus + " start=" + DateUtils.formatISO8601Date(startDate) + " time=" + startTime
				+ " dirty(job/status/notes/dets/extra)=" + dirty_job + "/" + dirty_status + "/" + dirty_notes + "/" + dirty_dets + "/" + dirty_extra;
	}

	/**
	 * The subject of the latest job at a location, offered as the summary of a new job there;
	 * "" when the location has no job with a subject.
	 */
	public static class SummaryTemplateCallable implements Callable<String> {
		private final long _locationId;

		public SummaryTemplateCallable(long locationId) {
			_locationId = locationId;
		}

		@Override
		public String call() throws Exception {
			// A location id of 0 returns "" without running a query.
			if (_locationId == 0)
				return "";
			// The id is passed as a text parameter. jobID>0 leaves out device-made jobs with
			// temporary ids, and summary<>'' leaves out empty subjects. ORDER BY startDate DESC
			// compares the stored ISO text, and SQLite puts NULL dates last in this order.
			IntStringObj result = AppGlobal.getInstance().GC.getDBHelper().dbService().getIntStringObj(
					"SELECT " + col_jobID.name + ", " + col_summary.name + " FROM " + DB_TABLE_NAME
							+ " WHERE " + col_locationId.name + "=? AND " + col_jobID.name + ">0 AND " + col_summary.name + "<>''"
							+ " ORDER BY " + col_startDate.name + " DESC LIMIT 1", String.valueOf(_locationId));
			// No row, or a null text, gives "".
			return result == null || result.StrVal == null ? "" : result.StrVal;
		}
	}

	/**
	 * The accessors below read and write fields directly; none of them clones a Calendar, unlike
	 * getTimeArrive(true).
	 */
	public long getJobID() {
		return jobID;
	}

	public void setJobID(long value) {
		jobID = value;
	}

	public long getScheduleID() {
		return scheduleID;
	}

	public void setScheduleID(long value) {
		scheduleID = value;
	}

	public int getBatchJobID() {
		return batchJobID;
	}

	public void setBatchJobID(int value) {
		batchJobID = value;
	}

	public String getWorkOrderNumber() {
		return workOrderNumber;
	}

	public void setWorkOrderNumber(String value) {
		workOrderNumber = value;
	}

	public String getJobNumText() {
		return jobNumText;
	}

	public void setJobNumText(String value) {
		jobNumText = value;
	}

	public String getEstimateNr() {
		return estimateNr;
	}

	public void setEstimateNr(String value) {
		estimateNr = value;
	}

	public long getEstimateId() {
		return estimateId;
	}

	public void setEstimateId(long value) {
		estimateId = value;
	}

	public int getJobType() {
		return jobType;
	}

	public void setJobType(int value) {
		jobType = value;
	}

	public long getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(long value) {
		categoryId = value;
	}

	public Calendar getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(Calendar value) {
		creationDate = value;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String value) {
		summary = value;
	}

	public long getStatusID() {
		return statusID;
	}

	public void setStatusID(long value) {
		statusID = value;
	}

	public String getStatusName() {
		return statusName;
	}

	public void setStatusName(String value) {
		statusName = value;
	}

	public long getSubStatusID() {
		return subStatusID;
	}

	public void setSubStatusID(long value) {
		subStatusID = value;
	}

	public String getSubStatusName() {
		return subStatusName;
	}

	public void setSubStatusName(String value) {
		subStatusName = value;
	}

	/**
	 * Returns the field itself, so changing the result changes the job's start.
	 */
	public GregorianCalendar getStartDateTime() {
		return startDate;
	}

	/**
	 * Seconds after midnight, or null.
	 */
	public Integer getStartTimeSeconds() {
		return startTime;
	}

	public void setStartTimeSeconds(Integer value) {
		startTime = value;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int value) {
		duration = value;
	}

	public String getArriveWindow() {
		return arriveWindow;
	}

	public void setArriveWindow(String value) {
		arriveWindow = value;
	}

	public int getDisplayOrder() {
		return displayOrder;
	}

	public void setDisplayOrder(int value) {
		displayOrder = value;
	}

	public long getTeamId() {
		return teamId;
	}

	public void setTeamId(long value) {
		teamId = value;
	}

	public String getTeamName() {
		return teamName;
	}

	public void setTeamName(String value) {
		teamName = value;
	}

	public boolean isMyJob() {
		return isMyJob;
	}

	public void setMyJob(boolean value) {
		isMyJob = value;
	}

	public boolean isSupervisorJob() {
		return isSupervisorJob;
	}

	public void setSupervisorJob(boolean value) {
		isSupervisorJob = value;
	}

	public long getCustomerID() {
		return customerID;
	}

	public void setCustomerID(long value) {
		customerID = value;
	}

	public String getCustomerName() {
		return customerName;
	}

	public void setCustomerName(String value) {
		customerName = value;
	}

	public String getCompanyName() {
		return companyName;
	}

	public void setCompanyName(String value) {
		companyName = value;
	}

	public String getCustomerSubType() {
		return customerSubType;
	}

	public void setCustomerSubType(String value) {
		customerSubType = value;
	}

	public boolean isTPBPayer() {
		return TPBPayer;
	}

	public void setTPBPayer(boolean value) {
		TPBPayer = value;
	}

	public long getProfileId() {
		return profileId;
	}

	public void setProfileId(long value) {
		profileId = value;
	}

	public long getMarketingCodeId() {
		return marketingCodeId;
	}

	public void setMarketingCodeId(long value) {
		marketingCodeId = value;
	}

	public String getCampaing() {
		return campaign;
	}

	public void setCampaing(String value) {
		campaign = value;
	}

	public String getCustomerPaymentMethod() {
		return customerPaymentMethod;
	}

	public void setCustomerPaymentMethod(String value) {
		customerPaymentMethod = value;
	}

	public long getLocationId() {
		return locationId;
	}

	public void setLocationId(long value) {
		locationId = value;
	}

	public String getLocationName() {
		return locationName;
	}

	public void setLocationName(String value) {
		locationName = value;
	}

	public String getAddress1() {
		return address1;
	}

	public void setAddress1(String value) {
		address1 = value;
	}

	public String getAddress2() {
		return address2;
	}

	public void setAddress2(String value) {
		address2 = value;
	}

	public String getAddress3() {
		return address3;
	}

	public void setAddress3(String value) {
		address3 = value;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String value) {
		city = value;
	}

	public String getStateOrProvince() {
		return stateOrProvince;
	}

	public void setStateOrProvince(String value) {
		stateOrProvince = value;
	}

	public String getPostalCode() {
		return postalCode;
	}

	public void setPostalCode(String value) {
		postalCode = value;
	}

	public String getMapCode() {
		return mapCode;
	}

	public void setMapCode(String value) {
		mapCode = value;
	}

	public String getAccess() {
		return access;
	}

	public void setAccess(String value) {
		access = value;
	}

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String value) {
		latitude = value;
	}

	public String getLongitude() {
		return longitude;
	}

	public void setLongitude(String value) {
		longitude = value;
	}

	public long getCompanyBranchId() {
		return companyBranchId;
	}

	public void setCompanyBranchId(long value) {
		companyBranchId = value;
	}

	public long getZoneId() {
		return zoneId;
	}

	public void setZoneId(long value) {
		zoneId = value;
	}

	public long getZonePricingID() {
		return zonePricingID;
	}

	public void setZonePricingID(long value) {
		zonePricingID = value;
	}

	public boolean isZoneActive() {
		return zoneActive;
	}

	public void setZoneActive(boolean value) {
		zoneActive = value;
	}

	public long getContactId() {
		return contactId;
	}

	public void setContactId(long value) {
		contactId = value;
	}

	public String getContactName() {
		return contactName;
	}

	public void setContactName(String value) {
		contactName = value;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String value) {
		email = value;
	}

	public String getPhone1() {
		return phone1;
	}

	public void setPhone1(String value) {
		phone1 = value;
	}

	public String getPhone2() {
		return phone2;
	}

	public void setPhone2(String value) {
		phone2 = value;
	}

	public String getPhone3() {
		return phone3;
	}

	public void setPhone3(String value) {
		phone3 = value;
	}

	public String getPhone4() {
		return phone4;
	}

	public void setPhone4(String value) {
		phone4 = value;
	}

	public String getPhoneType1() {
		return phoneType1;
	}

	public void setPhoneType1(String value) {
		phoneType1 = value;
	}

	public String getPhoneType2() {
		return phoneType2;
	}

	public void setPhoneType2(String value) {
		phoneType2 = value;
	}

	public String getPhoneType3() {
		return phoneType3;
	}

	public void setPhoneType3(String value) {
		phoneType3 = value;
	}

	public String getPhoneType4() {
		return phoneType4;
	}

	public void setPhoneType4(String value) {
		phoneType4 = value;
	}

	public String get_privateNotes_old() {
		return _privateNotes_old;
	}

	public void set_privateNotes_old(String value) {
		_privateNotes_old = value;
	}

	public String get_workOrderNotes_old() {
		return _workOrderNotes_old;
	}

	public void set_workOrderNotes_old(String value) {
		_workOrderNotes_old = value;
	}

	public String get_invoiceNotes_old() {
		return _invoiceNotes_old;
	}

	public void set_invoiceNotes_old(String value) {
		_invoiceNotes_old = value;
	}

	public boolean isPrivateNotesNA() {
		return privateNotesNA;
	}

	public void setPrivateNotesNA(boolean value) {
		privateNotesNA = value;
	}

	public boolean isWorkOrderNotesNA() {
		return workOrderNotesNA;
	}

	public void setWorkOrderNotesNA(boolean value) {
		workOrderNotesNA = value;
	}

	public boolean isInvoiceNotesNA() {
		return invoiceNotesNA;
	}

	public void setInvoiceNotesNA(boolean value) {
		invoiceNotesNA = value;
	}

	public String getSpecialInstructions() {
		return specialInstructions;
	}

	public void setSpecialInstructions(String value) {
		specialInstructions = value;
	}

	public String getAdditionalInstructions() {
		return additionalInstructions;
	}

	public void setAdditionalInstructions(String value) {
		additionalInstructions = value;
	}

	public String getSignatureName() {
		return signatureName;
	}

	public void setSignatureName(String value) {
		signatureName = value;
	}

	public Double getSubTotal() {
		return subTotal;
	}

	public void setSubTotal(Double value) {
		subTotal = value;
	}

	/**
	 * The BigDecimal overloads store the double value; null stays null.
	 */
	public void setSubTotal(BigDecimal value) {
		subTotal = value == null ? null : value.doubleValue();
	}

	public Double getThirdPartyTotal() {
		return thirdPartyTotal;
	}

	public void setThirdPartyTotal(Double value) {
		thirdPartyTotal = value;
	}

	public void setThirdPartyTotal(BigDecimal value) {
		thirdPartyTotal = value == null ? null : value.doubleValue();
	}

	public Double getTaxes() {
		return taxes;
	}

	public void setTaxes(Double value) {
		taxes = value;
	}

	public void setTaxes(BigDecimal value) {
		taxes = value == null ? null : value.doubleValue();
	}

	public Double getGrandTotal() {
		return grandTotal;
	}

	public void setGrandTotal(Double value) {
		grandTotal = value;
	}

	public double getPaymentsTotal() {
		return paymentsTotal;
	}

	public void setPaymentsTotal(double value) {
		paymentsTotal = value;
	}

	public void setTaxRate1(Double value) {
		taxRate1 = value;
	}

	public Double getTaxRate2() {
		return taxRate2;
	}

	public void setTaxRate2(Double value) {
		taxRate2 = value;
	}

	public Double getTaxRate3() {
		return taxRate3;
	}

	public void setTaxRate3(Double value) {
		taxRate3 = value;
	}

	public int getTaxCalculationType() {
		return taxCalculationType;
	}

	public void setTaxCalculationType(int value) {
		taxCalculationType = value;
	}

	public long getPriceLevelID() {
		return priceLevelID;
	}

	public void setPriceLevelID(long value) {
		priceLevelID = value;
	}

	public long getPriceGroupId() {
		return priceGroupId;
	}

	public void setPriceGroupId(long value) {
		priceGroupId = value;
	}

	public boolean isProdNoCharge() {
		return prodNoCharge;
	}

	public void setProdNoCharge(boolean value) {
		prodNoCharge = value;
	}

	public boolean isServNoCharge() {
		return servNoCharge;
	}

	public void setServNoCharge(boolean value) {
		servNoCharge = value;
	}

	public long getServConId() {
		return servConId;
	}

	public void setServConId(long value) {
		servConId = value;
	}

	public long getServConOrgID() {
		return servConOrgID;
	}

	public void setServConOrgID(long value) {
		servConOrgID = value;
	}

	public String getServConSubject() {
		return servConSubject;
	}

	public void setServConSubject(String value) {
		servConSubject = value;
	}

	public long getOSEquipID() {
		return OSEquipID;
	}

	public void setOSEquipID(long value) {
		OSEquipID = value;
	}

	public String getOSManufac() {
		return OSManufac;
	}

	public void setOSManufac(String value) {
		OSManufac = value;
	}

	public String getOSModelNo() {
		return OSModelNo;
	}

	public void setOSModelNo(String value) {
		OSModelNo = value;
	}

	public String getOSSerialNumber() {
		return OSSerialNumber;
	}

	public void setOSSerialNumber(String value) {
		OSSerialNumber = value;
	}

	public String getWODocGuid() {
		return WODocGuid;
	}

	public void setWODocGuid(String value) {
		WODocGuid = value;
	}

	public String getParentEstimateDocGuid() {
		return parentEstimateDocGuid;
	}

	public void setParentEstimateDocGuid(String value) {
		parentEstimateDocGuid = value;
	}

	public String getEditor() {
		return editor;
	}

	public void setEditor(String value) {
		editor = value;
	}

	public String getOrderType() {
		return orderType;
	}

	public void setOrderType(String value) {
		orderType = value;
	}

	public String getDistrict() {
		return district;
	}

	public void setDistrict(String value) {
		district = value;
	}

	public String getSalesRegion() {
		return salesRegion;
	}

	public void setSalesRegion(String value) {
		salesRegion = value;
	}

	public String getStore() {
		return store;
	}

	public void setStore(String value) {
		store = value;
	}

	public long getJobType1Id() {
		return jobType1Id;
	}

	public void setJobType1Id(long value) {
		jobType1Id = value;
	}

	public String getJobType1SKU() {
		return jobType1SKU;
	}

	public void setJobType1SKU(String value) {
		jobType1SKU = value;
	}

	public String getJobType1Description() {
		return jobType1Description;
	}

	public void setJobType1Description(String value) {
		jobType1Description = value;
	}

	public String getJobType1Lines() {
		return jobType1Lines;
	}

	public void setJobType1Lines(String value) {
		jobType1Lines = value;
	}

	public long getJobType2Id() {
		return jobType2Id;
	}

	public void setJobType2Id(long value) {
		jobType2Id = value;
	}

	public String getJobType2SKU() {
		return jobType2SKU;
	}

	public void setJobType2SKU(String value) {
		jobType2SKU = value;
	}

	public String getJobType2Description() {
		return jobType2Description;
	}

	public void setJobType2Description(String value) {
		jobType2Description = value;
	}

	public String getJobType2Lines() {
		return jobType2Lines;
	}

	public void setJobType2Lines(String value) {
		jobType2Lines = value;
	}

	public int getReminderOffset() {
		return reminderOffset;
	}

	public void setReminderOffset(int value) {
		reminderOffset = value;
	}

	public String getReminderMessage() {
		return reminderMessage;
	}

	public void setReminderMessage(String value) {
		reminderMessage = value;
	}

	public String getExtra1() {
		return Extra1;
	}

	public void setExtra1(String value) {
		Extra1 = value;
	}

	public String getExtra2() {
		return Extra2;
	}

	public void setExtra2(String value) {
		Extra2 = value;
	}

	public String getExtra3() {
		return Extra3;
	}

	public void setExtra3(String value) {
		Extra3 = value;
	}

	public String getExtra4() {
		return Extra4;
	}

	public void setExtra4(String value) {
		Extra4 = value;
	}

	public String getExtra5() {
		return Extra5;
	}

	public void setExtra5(String value) {
		Extra5 = value;
	}

	public String getExtra6() {
		return Extra6;
	}

	public void setExtra6(String value) {
		Extra6 = value;
	}

	public String getExtra7() {
		return Extra7;
	}

	public void setExtra7(String value) {
		Extra7 = value;
	}

	public String getExtra8() {
		return Extra8;
	}

	public void setExtra8(String value) {
		Extra8 = value;
	}

	public String getExtra9() {
		return Extra9;
	}

	public void setExtra9(String value) {
		Extra9 = value;
	}

	public String getExtra10() {
		return Extra10;
	}

	public void setExtra10(String value) {
		Extra10 = value;
	}

	public String getExtra11() {
		return Extra11;
	}

	public void setExtra11(String value) {
		Extra11 = value;
	}

	public String getExtra12() {
		return Extra12;
	}

	public void setExtra12(String value) {
		Extra12 = value;
	}

	public String getExtra13() {
		return Extra13;
	}

	public void setExtra13(String value) {
		Extra13 = value;
	}

	public String getExtra14() {
		return Extra14;
	}

	public void setExtra14(String value) {
		Extra14 = value;
	}

	public String getExtra15() {
		return Extra15;
	}

	public void setExtra15(String value) {
		Extra15 = value;
	}

	public String getExtra16() {
		return Extra16;
	}

	public void setExtra16(String value) {
		Extra16 = value;
	}

	public String getExtra17() {
		return Extra17;
	}

	public void setExtra17(String value) {
		Extra17 = value;
	}

	public String getExtra18() {
		return Extra18;
	}

	public void setExtra18(String value) {
		Extra18 = value;
	}

	public String getExtra19() {
		return Extra19;
	}

	public void setExtra19(String value) {
		Extra19 = value;
	}

	public String getExtra20() {
		return Extra20;
	}

	public void setExtra20(String value) {
		Extra20 = value;
	}

	public String getExtra21() {
		return Extra21;
	}

	public void setExtra21(String value) {
		Extra21 = value;
	}

	public String getExtra22() {
		return Extra22;
	}

	public void setExtra22(String value) {
		Extra22 = value;
	}

	public String getExtra23() {
		return Extra23;
	}

	public void setExtra23(String value) {
		Extra23 = value;
	}

	public String getExtra24() {
		return Extra24;
	}

	public void setExtra24(String value) {
		Extra24 = value;
	}

	public String getExtra25() {
		return Extra25;
	}

	public void setExtra25(String value) {
		Extra25 = value;
	}

	public int getRecOption() {
		return recOption;
	}

	public void setRecOption(int value) {
		recOption = value;
	}

	public String getRecDaily() {
		return recDaily;
	}

	public void setRecDaily(String value) {
		recDaily = value;
	}

	public String getRecWeekly() {
		return recWeekly;
	}

	public void setRecWeekly(String value) {
		recWeekly = value;
	}

	public int getRecMonthly() {
		return recMonthly;
	}

	public void setRecMonthly(int value) {
		recMonthly = value;
	}

	public int getRecMonthlyNth() {
		return recMonthlyNth;
	}

	public void setRecMonthlyNth(int value) {
		recMonthlyNth = value;
	}

	public String getRecCustom() {
		return recCustom;
	}

	public void setRecCustom(String value) {
		recCustom = value;
	}

	public int getRecOccur() {
		return recOccur;
	}

	public void setRecOccur(int value) {
		recOccur = value;
	}

	public Calendar getRecEndDate() {
		return recEndDate;
	}

	public void setRecEndDate(Calendar value) {
		recEndDate = value;
	}

	public Calendar getTimeArrive() {
		return timeArrive;
	}

	public void setTimeArrive(Calendar value) {
		timeArrive = value;
	}

	public Calendar getTimeLastStart() {
		return timeLastStart;
	}

	public void setTimeLastStart(Calendar value) {
		timeLastStart = value;
	}

	public int getTimeDurationElapse() {
		return timeDurationElapse;
	}

	public void setTimeDurationElapse(int value) {
		timeDurationElapse = value;
	}

	public int getDurationBeforeToday() {
		return durationBeforeToday;
	}

	public void setDurationBeforeToday(int value) {
		durationBeforeToday = value;
	}

	public int getLastHelpGuideStep() {
		return lastHelpGuideStep;
	}

	public void setLastHelpGuideStep(int value) {
		lastHelpGuideStep = value;
	}

	public boolean isReminderShown() {
		return reminderShown;
	}

	public void setReminderShown(boolean value) {
		reminderShown = value;
	}

	/**
	 * getDelete and setDelete read and write deleteMarker.
	 */
	public int getDelete() {
		return deleteMarker;
	}

	public void setDelete(int value) {
		deleteMarker = value;
	}

	/**
	 * These setters assign directly and skip the floor at zero that dirtyStep keeps.
	 */
	public int getDirty_job() {
		return dirty_job;
	}

	public void setDirty_job(int value) {
		dirty_job = value;
	}

	public int getDirty_status() {
		return dirty_status;
	}

	public void setDirty_status(int value) {
		dirty_status = value;
	}

	public int getDirty_notes() {
		return dirty_notes;
	}

	public void setDirty_notes(int value) {
		dirty_notes = value;
	}

	public int getDirty_dets() {
		return dirty_dets;
	}

	public void setDirty_dets(int value) {
		dirty_dets = value;
	}

	public int getDirty_extra() {
		return dirty_extra;
	}

	public void setDirty_extra(int value) {
		dirty_extra = value;
	}

	public int getDirty_OSEquip() {
		return dirty_OSEquip;
	}

	public void setDirty_OSEquip(int value) {
		dirty_OSEquip = value;
	}

	public int getDirty_supervisor() {
		return dirty_supervisor;
	}

	public void setDirty_supervisor(int value) {
		dirty_supervisor = value;
	}

	public int getDirty_MarketingCode() {
		return dirty_MarketingCode;
	}

	public void setDirty_MarketingCode(int value) {
		dirty_MarketingCode = value;
	}

	public int getDirty_salesRep() {
		return dirty_salesRep;
	}

	public void setDirty_salesRep(int value) {
		dirty_salesRep = value;
	}

}
