// Stand-in for the product's backend (its operations): one handler per ?Method=<Name>, each
// computing its reply from the Store and the request, with the field names the client reads.
package backendstub;

import static backendstub.Store.arr;
import static backendstub.Store.bool;
import static backendstub.Store.date;
import static backendstub.Store.dbl;
import static backendstub.Store.deleted;
import static backendstub.Store.key;
import static backendstub.Store.list;
import static backendstub.Store.lng;
import static backendstub.Store.local;
import static backendstub.Store.ms;
import static backendstub.Store.obj;
import static backendstub.Store.put;
import static backendstub.Store.str;

import backendstub.BackendStub.ApiError;
import backendstub.BackendStub.Raw;
import backendstub.BackendStub.Req;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Ops {

	interface H {
		Object run(Req r) throws Exception;
	}

	private static final List<String> NO_SESSION = Arrays.asList("auth", "isdeviceactive", "requesttrial", "registerdemoaccount", "retrieveappversion");
	private static final String[] STATUS_NAMES = {"", "Canceled Job", "Active Job", "Completed Job", "Pending Job", "Open Estimate", "Won Estimate", "Lost Estimate"};

	private final Map<String, H> handlers = new HashMap<>();
	private final BackendStub bs;
	private final Store st;

	Ops(BackendStub bs) {
		this.bs = bs;
		this.st = bs.store;
		system();
		reference();
		jobs();
		jobEdits();
		linesPhotosPayments();
		customers();
		catalogue();
		equipment();
		tasks();
		timeAndForms();
	}

	private void on(String names, H h) {
		for (String n : names.split(","))
			handlers.put(n.trim().toLowerCase(Locale.ROOT), h);
	}

	/** Runs one call: logs it, checks the session, applies a UUID once, wraps the reply in the envelope. */
	Object call(Req r) throws Exception {
		String name = r.s("Method").trim();
		String m = name.toLowerCase(Locale.ROOT);
		JsonObject params = new JsonObject();
		for (Map.Entry<String, String> e : r.p.entrySet())
			if (!e.getKey().matches("(?i)SessionKey|_q|Version|_cn|_cv|Method"))
				params.addProperty(e.getKey(), e.getValue());
		st.add("Calls", obj("Seq", st.all("Calls").size() + 1, "Method", name, "Params", params, "BodyLength", r.body.length));
		H h = handlers.get(m);
		if (h == null)
			throw new ApiError(999, "Unknown method: " + name);
		if (!NO_SESSION.contains(m)) {
			JsonObject s = st.get("Sessions", r.s("SessionKey"));
			if (s == null || System.currentTimeMillis() - lng(s, "Created") > 24 * 3600 * 1000L)
				throw new ApiError(100, "Session is not valid");
			r.session = s;
			st.company = lng(s, "CompanyId");
		}
		String uuid = r.s("UUID");
		boolean once = !uuid.isEmpty() && !m.startsWith("retrieve") && !m.startsWith("get");
		Object res;
		try {
			if (once && st.uuidReplies.containsKey(uuid))
				return st.uuidReplies.get(uuid);
			res = h.run(r);
		} finally {
			st.company = 0;
		}
		if (res instanceof Raw)
			return res;
		JsonObject box = new JsonObject();
		put(box, "v", res);
		String out = BackendStub.ok(box.get("v"));
		if (once)
			st.uuidReplies.put(uuid, out);
		return out;
	}

	/** GET /files/<name> (stored uploads) and /docs/<guid>.pdf (documents made from the data). */
	Object resource(String path) throws ApiError {
		if (path.startsWith("/files/")) {
			String name = path.substring(7);
			byte[] b = st.files.get(name);
			if (b == null)
				throw new ApiError(300, "File not found: " + name);
			String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
			String type = ext.equals("png") ? "image/png" : ext.equals("jpg") || ext.equals("jpeg") ? "image/jpeg"
					: ext.equals("pdf") ? "application/pdf" : "application/octet-stream";
			return new Raw(b, type);
		}
		String g = path.substring(6).replaceAll("\\.pdf$", "");
		if (g.startsWith("kb-")) {
			JsonObject kb = need("KBItems", g.substring(3));
			return new Raw(pdf(Arrays.asList(str(kb, "Name"), str(kb, "Description"))), "application/pdf");
		}
		return new Raw(pdf(docLines(need("Documents", g))), "application/pdf");
	}

	private void system() {
		on("Auth", r -> {
			JsonObject dev = device(r.s("Identifier"));
			if (!r.s("Pin").equals(str(dev, "Pin")))
				throw new ApiError(101, "Could not authenticate: wrong PIN");
			String key = UUID.randomUUID().toString();
			st.add("Sessions", obj("Key", key, "Identifier", str(dev, "Identifier"), "EmployeeId", lng(dev, "EmployeeId"),
					"TeamId", lng(dev, "TeamId"), "CompanyId", lng(dev, "CompanyId"), "Created", System.currentTimeMillis()));
			return key;
		});
		on("IsDeviceActive", r -> {
			device(r.s("Identifier"));
			return true;
		});
		// The licence server's trial and demo sign-up: this stand-in offers neither.
		on("RequestTrial,RegisterDemoAccount", r -> {
			throw new ApiError(999, "Trials and demo accounts are not offered");
		});
		on("RetrieveAppVersion", r -> str(company(), "NewestAppVersion"));
		on("RetrieveDeviceSettings", r -> {
			JsonObject dev = st.get("Devices", str(r.session, "Identifier"));
			if (dev != null) {
				JsonObject info = new JsonObject();
				for (String k : new String[]{"_brand", "_model", "_os", "_sdk", "_mem", "_screenWH", "__OSERROR"})
					if (r.has(k))
						info.addProperty(k, r.s(k));
				dev.add("DeviceInfo", info);
			}
			JsonObject emp = st.get("Employees", emp(r)), team = st.get("Teams", team(r)), comp = company();
			Map<String, String> m = new LinkedHashMap<>();
			m.put("CompanyName", str(comp, "CompanyName"));
			m.put("CompanyId", str(comp, "CompanyId"));
			m.put("ExternalCompanyId", str(comp, "ExternalCompanyId"));
			m.put("TeamId", String.valueOf(team(r)));
			m.put("DeviceTeamAssigned", team != null ? "1" : "0");
			m.put("DeviceTeamName", str(team, "TeamName"));
			m.put("EmployeeId", String.valueOf(emp(r)));
			m.put("DeviceEmployeeAssigned", emp != null ? "1" : "0");
			m.put("DeviceEmployeeName", name(emp));
			StringBuilder members = new StringBuilder();
			for (JsonElement id : team == null ? new JsonArray() : arr(team, "Members"))
				members.append(members.length() > 0 ? ", " : "").append(name(st.get("Employees", key(id))));
			m.put("DeviceTeamMembers", members.toString());
			m.put("SalesRepId", bool(emp, "IsSalesRep") ? String.valueOf(emp(r)) : "0");
			m.put("SupervisorRoleEnabled", bool(team, "IsSupervisorTeam") ? "1" : "0");
			for (JsonObject kv : st.live("DeviceSettings"))
				m.put(str(kv, "key"), str(kv, "value"));
			JsonArray a = new JsonArray();
			for (Map.Entry<String, String> e : m.entrySet())
				a.add(obj("key", e.getKey(), "value", e.getValue()));
			return a;
		});
		on("SwapToNewIdentifier", r -> {
			String nw = r.s("NewIdentifier");
			JsonObject dev = st.get("Devices", str(r.session, "Identifier"));
			if (nw.isEmpty() || dev == null)
				throw new ApiError(999, "No device to move");
			JsonObject other = st.get("Devices", nw);
			if (other != null && other != dev)
				st.remove(other);
			dev.addProperty("Identifier", nw);
			st.touch(dev);
			r.session.addProperty("Identifier", nw);
			return true;
		});
		on("RegisterForPushNotifications", r -> {
			JsonObject reg = st.get("PushRegistrations", r.s("Identifier"));
			if (reg == null)
				reg = st.add("PushRegistrations", obj("Identifier", r.s("Identifier")));
			reg.addProperty("Key", r.s("Key"));
			reg.addProperty("Platform", r.s("Platform"));
			st.touch(reg);
			return true;
		});
		on("RetrieveServerDateTime", r -> Store.nowUtc());
		on("UploadLog", r -> {
			String file = "log-" + safe(r.s("Identifier")) + "-" + r.s("Seq") + "-" + safe(r.s("FileName"));
			saveFile(file, r.body);
			st.add("Logs", obj("Identifier", r.s("Identifier"), "FileName", r.s("FileName"), "File", file, "HasErrors", r.b("HasErrors"),
					"HasCrashes", r.b("HasCrashes"), "Seq", r.l("Seq"), "Size", r.body.length));
			return true;
		});
		on("RecordLocations", r -> {
			for (String e : tags(r.s("Locations"), "re"))
				st.add("GpsPoints", obj("Identifier", r.s("Identifier"), "EmployeeId", emp(r), "Time", tag(e, "ti"), "Accuracy", tag(e, "ha"),
						"Longitude", tag(e, "lo"), "Latitude", tag(e, "la")));
			return true;
		});
	}

	/**
	 * The device registered under an id: 110 when there is none, 150 for a demo that has stopped,
	 * 140 for a device that is not active.
	 */
	private JsonObject device(String id) throws ApiError {
		JsonObject dev = st.get("Devices", id);
		if (dev == null)
			throw new ApiError(110, "Device not found");
		if (!bool(dev, "Active"))
			throw bool(dev, "Demo") ? new ApiError(150, "The demo has stopped: an e-mail address is required") : new ApiError(140, "Device is not active");
		return dev;
	}

	private JsonObject company() {
		List<JsonObject> l = st.live("Companies");
		return l.isEmpty() ? new JsonObject() : l.get(0);
	}

	private void reference() {
		String[] lists = {"RetrieveCompanyProfiles", "CompanyProfiles", "RetrieveBranches", "Branches", "RetrieveActiveSubStatuses", "SubStatuses",
				"RetrieveTaskStatusesAndSubStatuses", "TaskStatuses", "RetrieveForms", "Forms", "RetrieveEquipmentStatuses", "EquipmentStatuses",
				"RetrieveNoteCodes", "NoteCodes", "RetrievePriceLevels", "PriceLevels", "RetrieveTeams", "Teams", "RetrieveMarketingCodes", "MarketingCodes",
				"RetrieveTaxCodes", "TaxTypes", "RetrieveCustomerSubTypes", "CustomerSubTypes", "RetrieveNotesTemplates", "NotesTemplates",
				"RetrieveEmployees", "Employees", "GetAgreementTexts", "AgreementTexts", "RetrieveTimeSheetEntryCodes", "TimeSheetEntryCodes",
				"RetrieveTimeSheetEntryTags", "TimeSheetEntryTags", "RetrievePlugins", "Plugins", "RetrieveEstimateStatusSchema", "EstimateStatusSchema"};
		for (int i = 0; i < lists.length; i += 2) {
			String table = lists[i + 1];
			on(lists[i], r -> list(st.live(table)));
		}
		on("RetrieveCustomFields", r -> list(st.where("CustomFields", "ParentTypeId", r.l("ParentType"))));
		on("RetrieveAssigneeTree", r -> {
			JsonArray a = new JsonArray();
			for (JsonObject e : st.live("Employees"))
				a.add(obj("EmployeeId", lng(e, "EmployeeId"), "Name", name(e)));
			for (JsonObject t : st.live("Teams"))
				a.add(obj("TeamId", lng(t, "TeamId"), "Name", str(t, "TeamName")));
			return a;
		});
		on("RetrieveTimeCardSettings", r -> {
			JsonArray codes = new JsonArray(), roles = new JsonArray();
			for (JsonObject c : st.live("TimeCardCodes"))
				if (lng(c, "EmployeeId") == 0 || lng(c, "EmployeeId") == emp(r)) {
					// a shared code (employee 0) is the asking employee's code too
					JsonObject code = c.deepCopy();
					code.addProperty("EmployeeId", emp(r));
					codes.add(code);
				}
			for (JsonObject c : st.live("TimeCardRoles"))
				if (lng(c, "EmployeeId") == 0 || lng(c, "EmployeeId") == emp(r))
					roles.add(c);
			return obj("TimeCardCodes", codes, "TimeCardRoles", roles);
		});
		on("RetrieveTeamMembers", r -> {
			JsonArray a = new JsonArray();
			JsonObject team = st.get("Teams", team(r));
			for (JsonElement id : team == null ? new JsonArray() : arr(team, "Members")) {
				JsonObject e = st.get("Employees", key(id));
				if (e != null)
					a.add(e);
			}
			return a;
		});
		on("RetrieveTimeSheets", r -> list(st.where("TimeSheets", "EmployeeId", emp(r))));
	}

	private void jobs() {
		on("RetrieveAllJobs", r -> page(jobList(r, false, r.b("ExcludePastNotFinishedJobs")), r, 100, j -> forDevice(jobView(j), r)));
		on("RetrievePastNotFinishedJobs", r -> page(jobList(r, true, true), r, 100, j -> forDevice(jobView(j), r)));
		on("RetrieveJob", r -> forDevice(jobView(job(r)), r));
		on("RetrieveJobsByLocation", r -> {
			List<JsonObject> l = st.where("Jobs", "LocationId", rid(r, "LocationId"));
			l.sort(JOB_ORDER.reversed());
			return page(l, r, 10, this::jobView);
		});
		on("UpdateJobTeam", r -> {
			JsonObject j = job(r);
			if (lng(j, "TeamId") == r.l("OldTeamId") || lng(j, "TeamId") == 0) {
				assignTeam(j, r.l("TeamId"));
				if (lng(j, "StatusId") == 4) {
					j.addProperty("StatusId", 2);
					j.addProperty("SubstatusId", 1);
				}
				st.touch(j);
			}
			return jobView(j);
		});
		on("RetrieveDocumentsByLocations", r -> {
			List<JsonObject> docs = byIds("Documents", "LocationId", r.s("LocationIds"));
			docs.sort(Comparator.comparing((JsonObject d) -> local(str(d, "Date")), Comparator.nullsFirst(Comparator.naturalOrder())).reversed());
			return page(docs, r, 10, d -> obj("LocationId", lng(d, "LocationId"), "FormTitle", str(d, "FormTitle"), "GuidString", str(d, "GuidString"),
					"Date", str(d, "Date"), "FormType", lng(d, "FormType"), "JobNumText", str(d, "JobNumText"), "EstimateNr", str(d, "EstimateNr")));
		});
		on("GetFormPDF", r -> new Raw(pdf(docLines(need("Documents", r.s("Guid")))), "application/pdf"));
		on("RetrieveJobPreviewUrl", r -> bs.host() + "/docs/" + jobDoc(job(r), false) + ".pdf");
	}

	private static final Comparator<JsonObject> JOB_ORDER = Comparator
			.comparing((JsonObject j) -> local(str(j, "StartDateTime")), Comparator.nullsLast(Comparator.naturalOrder()))
			.thenComparing(j -> lng(j, "DisplayOrder"));

	private List<JsonObject> jobList(Req r, boolean pastOnly, boolean excludePast) {
		LocalDate today = LocalDate.now();
		long back = setting("JobDaysBack", 7), fwd = setting("JobDaysFoward", 14), backNF = setting("JobDaysBackNotFinished", 30);
		List<JsonObject> res = new ArrayList<>();
		for (JsonObject j : st.live("Jobs")) {
			if (!visible(j, r))
				continue;
			LocalDate d = date(str(j, "StartDateTime"));
			boolean past = d != null && d.isBefore(today) && !finished(j);
			if (pastOnly) {
				if (past && !d.isBefore(today.minusDays(backNF)))
					res.add(j);
			} else if (!(excludePast && past) && (d == null || (!d.isBefore(today.minusDays(back)) && !d.isAfter(today.plusDays(fwd)))))
				res.add(j);
		}
		res.sort(JOB_ORDER);
		return res;
	}

	/** Jobs of the device's team or employee; every job for a supervisor device. */
	private boolean visible(JsonObject j, Req r) {
		if (lng(j, "TeamId") == team(r) || lng(j, "SalesRepId") == emp(r) || contains(arr(j, "TeamMembers"), emp(r)))
			return true;
		JsonObject team = st.get("Teams", team(r));
		return bool(team, "IsSupervisorTeam") || setting("SupervisorRoleEnabled", 0) == 1;
	}

	private boolean finished(JsonObject j) {
		long s = lng(j, "StatusId");
		return s == 1 || s == 3 || s == 6 || s == 7 || subType(s, lng(j, "SubstatusId")) == 3;
	}

	private JsonObject subStatus(long status, long sub) {
		for (JsonObject s : st.where("SubStatuses", "SubStatusId", sub))
			if (lng(s, "StatusId") == status || lng(s, "StatusId") == 2)
				return s;
		return null;
	}

	private long subType(long status, long sub) {
		JsonObject s = subStatus(status, sub);
		return s == null ? 0 : lng(s, "SubstatusType");
	}

	/** Substatus id by name for a status; an unknown name becomes a new substatus. */
	private long subStatusByName(long status, String name) {
		for (JsonObject s : st.live("SubStatuses"))
			if (lng(s, "StatusId") == status && str(s, "SubStatusName").equalsIgnoreCase(name.trim()))
				return lng(s, "SubStatusId");
		long id = st.newId();
		st.add("SubStatuses", obj("RowId", st.all("SubStatuses").size() + 1, "StatusId", status, "SubStatusId", id, "SubStatusName", name.trim(), "SubstatusType", 0));
		return id;
	}

	/** The job as the client reads it: the stored row plus customer, location, contact, lines, payments, photos and totals. */
	/**
	 * Marks a job as the asking device's (its team's, or one it is a member of) or as one of a team
	 * flagged as supervised, unless the stored job says so itself.
	 */
	private JsonObject forDevice(JsonObject v, Req r) {
		boolean mine = lng(v, "TeamId") == team(r);
		for (JsonElement m : arr(v, "TeamMembers"))
			mine |= m.getAsLong() == emp(r);
		JsonObject team = st.get("Teams", lng(v, "TeamId"));
		def(v, "IsMyJob", mine);
		def(v, "IsSupervisorJob", !mine && team != null && bool(team, "IsSupervisorTeam"));
		return v;
	}

	JsonObject jobView(JsonObject j) {
		JsonObject v = j.deepCopy();
		v.remove("LastChangeMS");
		v.remove("LastChangeType");
		long id = lng(j, "JobId"), status = lng(j, "StatusId");
		for (String k : new String[]{"WorkOrderNumber", "JobNumText", "EstimateNr", "Subject", "PrivateNotes", "WorkOrderNotes", "InvoiceNotes",
				"SpecialInstructions", "AdditionalInstructions", "SignatureName", "ArriveWindow", "ServConSubject", "WODocGuid", "ParentEstimateDocGuid",
				"Editor", "OrderType", "District", "SalesRegion", "Store", "JobType1SKU", "JobType1Description", "JobType2SKU", "JobType2Description",
				"ReminderMessage", "RecDaily", "RecWeekly", "RecCustom", "SuspensionReason"})
			def(v, k, "");
		for (int i = 1; i <= 25; i++)
			def(v, "Extra" + i, "");
		for (String k : new String[]{"JobType", "EstimateId", "JobCategoryId", "BatchJobId", "DisplayOrder", "Duration", "TimeOnLocation", "SalesRepId",
				"PriceLevelId", "PricingGroupId", "TaxCalculation", "ServConId", "ServConOrgID", "OSEquipId", "MarketingCodeId", "ReminderOffset",
				"RecMonthly", "RecMonthlyNth", "RecOccur", "JobType1Id", "JobType2Id", "TeamId", "StatusId", "SubstatusId"})
			def(v, k, 0);
		def(v, "RecOption", -1);
		for (String k : new String[]{"StartDateTime", "StartTime", "ArriveTime", "CreatedOn", "RecEndDate"})
			def(v, k, null);
		for (String k : new String[]{"PrivateNotesNA", "WorkOrderNotesNA", "InvoiceNotesNA", "ServNoCharge", "ProdNoCharge"})
			def(v, k, false);
		for (String k : new String[]{"TeamMembers", "SalesReps", "ToDos", "Attachments", "CustomFields", "ThirdPartyBillers"})
			def(v, k, new JsonArray());
		v.addProperty("Summary", str(j, "Subject"));
		v.addProperty("StatusName", status >= 0 && status < STATUS_NAMES.length ? STATUS_NAMES[(int) status] : "");
		JsonObject sub = subStatus(status, lng(j, "SubstatusId"));
		v.addProperty("SubstatusName", sub != null ? str(sub, "SubStatusName") : "");
		LocalDateTime start = local(str(j, "StartDateTime"));
		v.addProperty("StartDate", start == null ? "" : start.toLocalDate().toString());
		v.addProperty("StartDateTimeISO", start == null ? "" : Store.isoLocal(start));
		v.addProperty("TeamName", str(st.get("Teams", lng(j, "TeamId")), "TeamName"));
		if (lng(j, "SalesRepId") > 0 && arr(v, "SalesReps").size() == 0)
			arr(v, "SalesReps").add(lng(j, "SalesRepId"));
		JsonObject c = st.get("Customers", lng(j, "CustomerId"));
		v.addProperty("CustomerName", customerName(c));
		v.addProperty("CompanyName", str(c, "CompanyName"));
		v.addProperty("CustomerSubType", str(st.get("CustomerSubTypes", lng(c, "CustSubTypeId")), "CustSubTypeName"));
		v.addProperty("TPBPayer", bool(c, "TPBPayer"));
		v.addProperty("IsPastDue", bool(c, "IsPastDue"));
		def(v, "ProfileId", lng(c, "ProfileId"));
		v.addProperty("Campaign", str(st.get("MarketingCodes", lng(j, "MarketingCodeId")), "Description"));
		JsonObject l = st.get("Locations", lng(j, "LocationId"));
		for (String k : new String[]{"LocationName", "Address1", "Address2", "Address3", "City", "StateOrProvince", "PostalCode", "MapCode", "Access"})
			v.addProperty(k, str(l, k));
		v.addProperty("KeyCode", str(l, "Access"));
		v.addProperty("BranchId", lng(l, "BranchId"));
		def(v, "Latitude", str(l, "Latitude"));
		def(v, "Longitude", str(l, "Longitude"));
		JsonObject zone = st.get("Zones", lng(l, "ZoneId"));
		v.addProperty("ZoneId", lng(l, "ZoneId"));
		v.addProperty("ZonePricingID", lng(zone, "ZonePricingID"));
		v.addProperty("ZoneActive", lng(zone, "ZonePricingID") > 0);
		double[] rates = taxRates(l);
		for (int i = 0; i < 3; i++)
			v.addProperty("TaxRate" + (i + 1), rates[i]);
		JsonObject ct = st.get("Contacts", lng(j, "ContactId"));
		v.addProperty("ContactName", str(ct, "ContactName"));
		v.addProperty("Email", j.has("CustomerEmail") ? str(j, "CustomerEmail") : str(ct, "Email"));
		for (int i = 1; i <= 4; i++) {
			v.addProperty("Phone" + i, str(ct, "Phone" + i));
			v.addProperty("PhoneType" + i, str(ct, "Phone" + i + "Type"));
		}
		double subTotal = 0, taxes = 0, paid = 0;
		JsonArray lines = new JsonArray();
		for (JsonObject line : st.where("JobLines", "JobId", id)) {
			JsonObject lv = lineView(line, rates);
			subTotal += dbl(lv, "LineTotal");
			taxes += dbl(lv, "LineTax");
			lines.add(lv);
		}
		v.add("JobLines", lines);
		JsonArray kits = new JsonArray();
		for (JsonObject k : st.where("KitInstances", "JobId", id))
			kits.add(kitInstanceView(k));
		v.add("KitInstances", kits);
		JsonArray photos = new JsonArray();
		for (JsonObject p : st.where("Photos", "JobId", id))
			photos.add(obj("JobId", id, "OriginalFileName", str(p, "OriginalFileName"), "PictureType", lng(p, "PictureType"), "Notes", str(p, "Notes"),
					"Link", str(p, "Link"), "Order", lng(p, "Order"), "CreatedOn", str(p, "CreatedOn")));
		v.add("Photos", photos);
		for (JsonObject p : st.where("Payments", "JobId", id))
			if (str(p, "Status").equals("Completed"))
				paid += dbl(p, "Amount");
		v.addProperty("SubTotal", round(subTotal));
		v.addProperty("Taxes", round(taxes));
		v.addProperty("GrandTotal", round(subTotal + taxes));
		v.addProperty("PaymentsTotal", round(paid));
		v.addProperty("BalanceDue", round(subTotal + taxes - paid));
		v.addProperty("ThirdPartyTotal", 0.0);
		JsonArray eq = new JsonArray();
		if (lng(j, "OSEquipId") > 0)
			eq.add(obj("OSEquipId", lng(j, "OSEquipId")));
		v.add("Equipment", eq);
		return v;
	}

	private JsonObject lineView(JsonObject line, double[] rates) {
		JsonObject v = line.deepCopy();
		v.remove("LastChangeMS");
		v.remove("LastChangeType");
		boolean svc = str(line, "LineType").equals("Service");
		JsonObject item = st.get(svc ? "Services" : "Products", lng(line, "PartId"));
		def(v, "Description15", str(item, "Name"));
		def(v, "SerialNumber", str(item, "SerialNumber"));
		def(v, "UseQty", bool(item, "UseQty"));
		for (int i = 1; i <= 3; i++)
			def(v, "IsTaxable" + i, bool(item, "Taxable" + i));
		def(v, "ChargeTypeId", lng(item, "ChargeTypeId"));
		def(v, "UnitId", lng(item, "UnitId"));
		def(v, "TaxCodeId", lng(item, "TaxCodeId"));
		def(v, "TaxRate", dbl(item, "TaxRate"));
		def(v, "IsTaxIncludedInPrice", bool(item, "IsTaxIncludedInPrice"));
		def(v, "Explanation", "");
		for (String k : new String[]{"KitInstId", "KitPartId", "ServConLineId", "ServConCovQty", "ServConCovChrg", "OSEquipId", "CoverageMode", "TempLineId"})
			def(v, k, 0);
		def(v, "ServConCovMatch", false);
		def(v, "IsInvoiced", false);
		JsonObject ki = st.get("KitInstances", lng(line, "KitInstId"));
		def(v, "LockItems", bool(st.get("Kits", lng(ki, "KitId")), "LockItems"));
		JsonObject eq = st.get("EquipmentItems", lng(line, "OSEquipId"));
		v.addProperty("OSEquipManufac", str(eq, "Manufac"));
		v.addProperty("OSEquipModelNo", str(eq, "ModelNo"));
		v.addProperty("OSEquipSerialNumber", str(eq, "SerialNumber"));
		def(v, "CustomFields", new JsonArray());
		double total = round(dbl(line, "Price") * dbl(line, "Qty")), tax = 0;
		for (int i = 1; i <= 3; i++) {
			v.addProperty("TaxRate" + i, rates[i - 1]);
			if (bool(v, "IsTaxable" + i))
				tax += total * rates[i - 1] / 100;
		}
		v.addProperty("LineTotal", total);
		v.addProperty("LineTax", round(tax));
		return v;
	}

	private JsonObject kitInstanceView(JsonObject k) {
		JsonObject kit = st.get("Kits", lng(k, "KitId"));
		return obj("KitInstId", lng(k, "KitInstId"), "KitId", lng(k, "KitId"), "Qty", dbl(k, "Qty"), "InvPrintMode", lng(k, "InvPrintMode"),
				"Explanation", str(k, "Explanation"), "KitName", str(kit, "KitName"), "KitNumber", str(kit, "KitNumber"),
				"KitDescription", str(kit, "KitDescription"), "LockItems", bool(kit, "LockItems"));
	}

	private double[] taxRates(JsonObject location) {
		double[] r = new double[3];
		for (int i = 0; i < 3; i++) {
			long code = lng(location, "TaxCodeId" + (i + 1));
			for (JsonObject t : st.live("TaxTypes"))
				for (JsonElement c : arr(t, "TaxCodes"))
					if (code > 0 && lng(c.getAsJsonObject(), "TaxCodeId") == code)
						r[i] = dbl(c.getAsJsonObject(), "TaxRate");
		}
		return r;
	}

	private String jobDoc(JsonObject j, boolean fresh) {
		String guid = str(j, "WODocGuid");
		if (!fresh && !guid.isEmpty() && st.get("Documents", guid) != null)
			return guid;
		boolean est = lng(j, "JobType") == 1;
		guid = UUID.randomUUID().toString();
		st.add("Documents", obj("GuidString", guid, "LocationId", lng(j, "LocationId"), "JobId", lng(j, "JobId"),
				"FormTitle", (est ? "Estimate " : "Work Order ") + str(j, "JobNumText"), "FormType", est ? 2 : 1, "Date", ms(LocalDateTime.now()),
				"JobNumText", str(j, "JobNumText"), "EstimateNr", str(j, "EstimateNr")));
		j.addProperty("WODocGuid", guid);
		st.touch(j);
		return guid;
	}

	private void jobEdits() {
		on("CreateJob", this::createJob);
		on("ChangeJobStatus", r -> {
			JsonObject j = job(r);
			long ns = r.l("NewStatus");
			if (ns <= 0 && !r.s("NewSubstatusName").isEmpty())
				ns = subStatusByName(lng(j, "StatusId"), r.s("NewSubstatusName"));
			j.addProperty("SubstatusId", ns);
			if (r.has("SuspensionReason"))
				j.addProperty("SuspensionReason", r.s("SuspensionReason"));
			LocalDateTime t = local(r.s("ChangedDate"));
			String when = ms(t == null ? LocalDateTime.now() : t);
			long type = subType(lng(j, "StatusId"), ns);
			if (type == 4 && str(j, "ArriveTime").isEmpty())
				j.addProperty("ArriveTime", when);
			if (type == 3)
				j.addProperty("FinishedTime", when);
			if (r.b("SendJobFinishedFeedbackEmail"))
				email("JobFeedbackRequest", str(st.get("Contacts", lng(j, "ContactId")), "Email"), j, null);
			st.touch(j);
			return true;
		});
		on("UpdateJobNotes", r -> {
			JsonObject j = job(r);
			notes(j, "PrivateNotes", r, "PrivateNotes");
			notes(j, "WorkOrderNotes", r, "PublicNotes");
			notes(j, "InvoiceNotes", r, "InvoiceNotes");
			st.touch(j);
			return true;
		});
		on("UpdateTimeOnLocation", r -> {
			JsonObject j = job(r);
			LocalDateTime t = local(r.s("StartTime"));
			if (t != null)
				j.addProperty("ArriveTime", ms(t));
			j.addProperty("TimeOnLocation", r.l("Duration"));
			j.addProperty("CurrentDuration", r.l("CurrentDuration"));
			if (local(r.s("CurrentStartTime")) != null)
				j.addProperty("CurrentStartTime", ms(local(r.s("CurrentStartTime"))));
			st.touch(j);
			return true;
		});
		on("UpdateJobDuration", r -> set(job(r), "Duration", r.l("Duration")));
		on("UpdateJobStartTime", r -> {
			JsonObject j = job(r);
			applyStart(j, r);
			st.touch(j);
			return true;
		});
		on("UpdateJobSubject", r -> set(job(r), "Subject", r.s("Subject")));
		on("UpdateJobPriceLevel", r -> set(job(r), "PriceLevelId", r.l("PriceLevelId")));
		on("UpdateJobTodo", r -> {
			JsonObject j = job(r);
			for (JsonElement t : arr(j, "ToDos"))
				if (lng(t.getAsJsonObject(), "Id") == r.l("TodoId")) {
					t.getAsJsonObject().addProperty("IsCompleted", r.b("IsCompleted"));
					st.touch(j);
					return true;
				}
			throw new ApiError(300, "To-do not found");
		});
		on("UpdateJobCustomerEmail", r -> set(job(r), "CustomerEmail", r.s("Email")));
		on("UpdateContactEmail", r -> set(need("Contacts", rid(r, "ContactId")), "Email", r.s("Email")));
		on("UpdateJobEquipment", r -> set(job(r), "OSEquipId", r.l("OSEquipId")));
		on("UpdateWorkOrderCoordinates", r -> {
			JsonObject j = job(r);
			JsonObject l = st.get("Locations", lng(j, "LocationId"));
			for (JsonObject o : new JsonObject[]{j, l})
				if (o != null) {
					o.addProperty("Latitude", r.s("Latitude"));
					o.addProperty("Longitude", r.s("Longitude"));
					st.touch(o);
				}
			return true;
		});
		on("SendWorkOrder", r -> {
			JsonObject j = job(r);
			if (r.has("SignatureName"))
				j.addProperty("SignatureName", r.s("SignatureName"));
			String guid = jobDoc(j, true);
			JsonArray to = new JsonArray();
			if (!r.s("Email").trim().isEmpty())
				to.add(r.s("Email").trim());
			for (String e : tags(r.s("OtherContactEmails"), "eml"))
				if (!e.trim().isEmpty())
					to.add(e.trim());
			if (to.size() > 0)
				email(lng(j, "JobType") == 1 ? "Estimate" : "WorkOrder", to, j, guid);
			return guid;
		});
		on("UpdateEstimate", r -> {
			JsonObject j = job(r);
			if (r.has("Subject"))
				j.addProperty("Subject", r.s("Subject"));
			if (r.has("Duration"))
				j.addProperty("Duration", r.l("Duration"));
			applyStart(j, r);
			if (r.b("SaveTeamAndStatus")) {
				assignTeam(j, r.l("TeamId"));
				j.addProperty("StatusId", r.l("StatusId"));
				j.addProperty("SubstatusId", r.l("SubstatusId"));
			} else if (r.b("AutoAssign"))
				assignTeam(j, team(r));
			if (r.b("ChangeSubStatus") && r.l("SubstatusId") > 0)
				j.addProperty("SubstatusId", r.l("SubstatusId"));
			st.touch(j);
			return true;
		});
		on("EstimateWonLost", r -> {
			JsonObject j = job(r);
			j.addProperty("StatusId", r.b("Won") ? 6 : 7);
			j.addProperty("SubstatusId", 0);
			j.addProperty("WonLostNote", r.s("Note"));
			j.addProperty("NoteCodeID", r.l("NoteCodeID"));
			j.addProperty("Rank", r.l("Rank"));
			LocalDateTime t = local(r.s("WonLostDateTime"));
			j.addProperty("WonLostDateTime", ms(t == null ? LocalDateTime.now() : t));
			st.touch(j);
			return true;
		});
		on("WonEstimate", this::wonEstimate);
		on("ReopenEstimate", r -> {
			JsonObject j = job(r);
			j.addProperty("StatusId", 5);
			j.addProperty("SubstatusId", 1);
			st.touch(j);
			return true;
		});
		on("UpdateJobForSupervisor", r -> {
			JsonObject j = job(r);
			long ns = r.l("NewSubstatus");
			if (ns <= 0 && !r.s("NewSubstatusName").isEmpty())
				ns = subStatusByName(lng(j, "StatusId"), r.s("NewSubstatusName"));
			if (ns > 0)
				j.addProperty("SubstatusId", ns);
			if (r.has("TeamId"))
				assignTeam(j, r.l("TeamId"));
			applyStart(j, r);
			if (r.has("SalesRepId"))
				j.addProperty("SalesRepId", r.l("SalesRepId"));
			if (!r.s("CancellationReason").isEmpty()) {
				j.addProperty("StatusId", 1);
				j.addProperty("CancellationReason", r.s("CancellationReason"));
			}
			if (r.has("SuspensionReason"))
				j.addProperty("SuspensionReason", r.s("SuspensionReason"));
			if (r.b("SendJobConfirmation"))
				email("JobConfirmation", str(st.get("Contacts", lng(j, "ContactId")), "Email"), j, null);
			st.touch(j);
			return true;
		});
		on("UpdateJobForSalesRep", r -> {
			JsonObject j = job(r);
			if (r.has("TeamId"))
				assignTeam(j, r.l("TeamId"));
			if (r.l("StatusId") > 0)
				j.addProperty("StatusId", r.l("StatusId"));
			if (!r.s("SubstatusName").isEmpty())
				j.addProperty("SubstatusId", subStatusByName(lng(j, "StatusId"), r.s("SubstatusName")));
			if (r.has("Subject"))
				j.addProperty("Subject", r.s("Subject"));
			if (r.has("Duration"))
				j.addProperty("Duration", r.l("Duration"));
			if (r.has("SuspensionReason"))
				j.addProperty("SuspensionReason", r.s("SuspensionReason"));
			applyStart(j, r);
			st.touch(j);
			return true;
		});
		on("UpdateCustomFields,UpdateJobLineCustomFields", this::customFields);
	}

	private Object createJob(Req r) {
		long temp = r.l("TempId");
		boolean est = r.l("JobType") == 1;
		long id = st.newId(), sid = st.newId();
		JsonObject j = obj("JobId", id, "ScheduleId", sid, "WorkOrderNumber", String.valueOf(id), "JobNumText", (est ? "EST-" : "WO-") + id,
				"EstimateNr", est ? "EST-" + id : "", "JobType", est ? 1 : 0, "CustomerId", rid(r, "CustomerId"), "LocationId", rid(r, "LocationId"),
				"ContactId", rid(r, "ContactId"), "Subject", r.s("Subject"), "Duration", r.l("Duration"), "DisplayOrder", 1,
				"CreatedOn", ms(LocalDateTime.now()), "ToDos", new JsonArray(), "Attachments", new JsonArray(), "TempId", temp);
		for (String k : new String[]{"MarketingCodeId", "OSEquipId", "BatchJobId", "ProfileId", "JobCategoryId", "SalesRepId", "PricingGroupId",
				"TaxCalculation", "JobType1Id", "JobType2Id"})
			if (r.has(k))
				j.addProperty(k, r.l(k));
		for (String k : new String[]{"OrderType", "District", "SalesRegion", "Store", "JobType1SKU", "JobType1Description", "JobType2SKU",
				"JobType2Description", "SpecialInstructions", "AdditionalInstructions"})
			if (r.has(k))
				j.addProperty(k, r.s(k));
		long teamId = r.b("AutoAssign") && !r.b("SaveTeamAndStatus") ? team(r) : r.l("TeamId");
		assignTeam(j, teamId);
		long status = r.b("SaveTeamAndStatus") ? r.l("StatusId") : 0;
		j.addProperty("StatusId", status > 0 ? status : est ? 5 : teamId > 0 ? 2 : 4);
		j.addProperty("SubstatusId", r.b("SaveTeamAndStatus") ? r.l("SubstatusId") : teamId > 0 ? 1 : 0);
		applyStart(j, r);
		if (r.b("Recur")) {
			j.addProperty("RecOption", r.l("RecOption"));
			j.addProperty("RecDaily", r.s("Daily"));
			j.addProperty("RecWeekly", r.s("Weekly"));
			j.addProperty("RecMonthly", r.l("Monthly"));
			j.addProperty("RecMonthlyNth", r.l("MonthlyNth"));
			j.addProperty("RecCustom", r.s("Custom"));
			j.addProperty("RecOccur", r.l("Occur"));
			LocalDateTime end = local(r.s("RecurEndDate"));
			put(j, "RecEndDate", end == null ? null : ms(end));
		} else
			j.addProperty("RecOption", -1);
		st.add("Jobs", j);
		if (temp < 0)
			st.tempIds.put(temp, id);
		return obj("OldId", temp, "NewId", id, "JobId", id, "ScheduleId", sid, "WorkOrderNumber", str(j, "WorkOrderNumber"),
				"JobNumText", str(j, "JobNumText"), "EstimateNr", str(j, "EstimateNr"));
	}

	/** Marks the estimate won and schedules its work order: a new job with copies of its lines and kits. */
	private Object wonEstimate(Req r) throws ApiError {
		JsonObject e = job(r);
		e.addProperty("StatusId", 6);
		e.addProperty("SubstatusId", 0);
		LocalDateTime t = local(r.s("WonLostDateTime"));
		e.addProperty("WonLostDateTime", ms(t == null ? LocalDateTime.now() : t));
		st.touch(e);
		long id = st.newId(), sid = st.newId();
		JsonObject j = e.deepCopy();
		for (String k : new String[]{"WODocGuid", "WonLostDateTime", "EstimateNr", "SubstatusId", "StartDateTime", "StartTime", "ArriveTime", "TimeOnLocation"})
			j.remove(k);
		put(j, "StartDateTime", null);
		put(j, "StartTime", null);
		long teamId = r.has("TeamId") ? r.l("TeamId") : lng(e, "TeamId");
		assignTeam(j, teamId);
		j.addProperty("JobId", id);
		j.addProperty("ScheduleId", sid);
		j.addProperty("WorkOrderNumber", String.valueOf(id));
		j.addProperty("JobNumText", "WO-" + id);
		j.addProperty("EstimateNr", "");
		j.addProperty("JobType", 0);
		j.addProperty("StatusId", teamId > 0 ? 2 : 4);
		j.addProperty("SubstatusId", teamId > 0 ? 1 : 0);
		j.addProperty("EstimateId", lng(e, "JobId"));
		j.addProperty("ParentEstimateDocGuid", str(e, "WODocGuid"));
		j.addProperty("CreatedOn", ms(LocalDateTime.now()));
		if (!r.s("Summary").isEmpty())
			j.addProperty("Subject", r.s("Summary"));
		if (r.has("Duration"))
			j.addProperty("Duration", r.l("Duration") / 60);
		LocalDate d = date(r.s("Date"));
		if (d != null || r.has("Time")) {
			if (d == null)
				d = LocalDate.now();
			put(j, "StartDateTime", ms(Store.at(d, r.l("Time"))));
			put(j, "StartTime", r.has("Time") ? (Object) r.l("Time") : null);
		}
		st.add("Jobs", j);
		Map<Long, Long> kitMap = new HashMap<>();
		for (JsonObject k : st.where("KitInstances", "JobId", lng(e, "JobId"))) {
			JsonObject c = k.deepCopy();
			c.remove("KitInstId");
			c.addProperty("JobId", id);
			c.addProperty("ScheduleId", sid);
			kitMap.put(lng(k, "KitInstId"), lng(st.add("KitInstances", c), "KitInstId"));
		}
		for (JsonObject l : st.where("JobLines", "JobId", lng(e, "JobId"))) {
			JsonObject c = l.deepCopy();
			c.remove("LineId");
			c.addProperty("JobId", id);
			c.addProperty("ScheduleId", sid);
			if (kitMap.containsKey(lng(l, "KitInstId")))
				c.addProperty("KitInstId", kitMap.get(lng(l, "KitInstId")));
			st.add("JobLines", c);
		}
		return obj("OldId", lng(e, "JobId"), "NewId", id, "JobId", id, "ScheduleId", sid);
	}

	/** Start date/time from StartDateTime (ISO), or StartDate (date) and/or StartTime (seconds after midnight). */
	private void applyStart(JsonObject j, Req r) {
		LocalDateTime t = local(r.s("StartDateTime"));
		if (t != null) {
			j.addProperty("StartDateTime", ms(t));
			j.addProperty("StartTime", Store.secondsOfDay(t));
			return;
		}
		if (!r.has("StartDate") && !r.has("StartTime"))
			return;
		LocalDate d = r.has("StartDate") ? date(r.s("StartDate")) : date(str(j, "StartDateTime"));
		Long sec = r.s("StartTime").trim().isEmpty() ? null : r.l("StartTime");
		put(j, "StartDateTime", d == null ? null : ms(Store.at(d, sec == null ? 0 : sec)));
		put(j, "StartTime", sec);
	}

	private void assignTeam(JsonObject j, long teamId) {
		j.addProperty("TeamId", teamId);
		JsonObject team = st.get("Teams", teamId);
		j.add("TeamMembers", team == null ? new JsonArray() : arr(team, "Members").deepCopy());
	}

	/** Notes come either as the full text or as a newly added block, which is appended. */
	private static void notes(JsonObject j, String field, Req r, String param) {
		String old = str(j, field), nw = r.s(param);
		if (!r.has(param) || nw.isEmpty() || old.endsWith(nw))
			return;
		boolean full = old.isEmpty() || nw.startsWith(old) || nw.contains(old.split("\n")[0]);
		j.addProperty(field, full ? nw : old + "\n" + nw);
	}

	private Object customFields(Req r) throws ApiError {
		int type = r.i("Type");
		long tableId = rid(r, "TableId");
		String table = type == 0 ? "Customers" : type == 2 ? "Jobs" : type == 3 ? "EquipmentItems" : type == 8 ? "Locations" : "JobLines";
		JsonObject row = need(table, tableId);
		for (int i = 1; i <= 25; i++)
			if (r.has("Extra" + i))
				row.addProperty("Extra" + i, r.s("Extra" + i));
		for (JsonElement x : arr(row, "CustomFields")) {
			String extra = "Extra" + lng(st.get("CustomFields", str(x.getAsJsonObject(), "Id")), "FieldIndex");
			if (r.has(extra))
				x.getAsJsonObject().addProperty("Value", r.s(extra));
		}
		for (String f : tags(r.s("Extras"), "f")) {
			String id = tag(f, "i").isEmpty() ? tag(f, "q") : tag(f, "i"), value = tag(f, "v");
			if (type == 8) {
				JsonObject cv = null;
				for (JsonObject x : st.where("CustomFieldValues", "EntityId", tableId))
					if (lng(x, "EntityType") == 8 && str(x, "CustomFieldId").equals(id))
						cv = x;
				if (cv == null)
					cv = st.add("CustomFieldValues", obj("EntityType", 8, "EntityId", tableId, "CustomFieldId", id));
				cv.addProperty("Value", value);
				st.touch(cv);
				continue;
			}
			JsonObject cf = null;
			for (JsonElement x : arr(row, "CustomFields"))
				if (str(x.getAsJsonObject(), "Id").equals(id))
					cf = x.getAsJsonObject();
			if (cf == null)
				arr(row, "CustomFields").add(cf = obj("Id", id));
			cf.addProperty("Value", value);
			long index = lng(st.get("CustomFields", id), "FieldIndex");
			if (index > 0 && index <= 25)
				row.addProperty("Extra" + index, value);
		}
		st.touch(row);
		return true;
	}

	private void linesPhotosPayments() {
		on("AddService,AddProduct", r -> {
			boolean svc = r.s("Method").equalsIgnoreCase("AddService");
			JsonObject j = job(r);
			long temp = r.l("TempLineID"), kitParam = r.l("KitInstId"), kit = st.mapTemp(kitParam);
			JsonObject line = obj("JobId", lng(j, "JobId"), "ScheduleId", lng(j, "ScheduleId"), "LineType", svc ? "Service" : "Product",
					"PartId", r.l(svc ? "ServiceId" : "ProductId"), "Qty", r.d(svc ? "ServiceQty" : "ProductQty"), "Price", r.d("Price"),
					"Explanation", r.s("Description"), "OSEquipId", r.l("OSEquipId"), "ServConLineId", r.l("ServConLineId"),
					"ServConCovQty", r.d("ServConCovQty"), "ServConCovChrg", r.d("ServConCovChrg"), "ServConCovMatch", r.b("ServConCovMatch"),
					"KitInstId", kit, "KitPartId", r.l("KitLinkId"), "TempLineId", temp);
			if (r.has("TaxCodeId")) {
				line.addProperty("TaxCodeId", r.l("TaxCodeId"));
				line.addProperty("TaxRate", r.d("TaxRate"));
			}
			long lineId = lng(st.add("JobLines", line), "LineId");
			if (temp < 0)
				st.tempIds.put(temp, lineId);
			JsonArray a = new JsonArray();
			a.add(obj("ScheduleID", lng(j, "ScheduleId"), "OldLineID", temp, "NewLineID", lineId, "OldKitInstID", kitParam, "NewKitInstID", kit));
			return a;
		});
		on("ChangeJobLine", r -> {
			JsonObject l = need("JobLines", rid(r, "ScheduleLineId"));
			if (r.has("NewPrice"))
				l.addProperty("Price", r.d("NewPrice"));
			if (r.has("Quantity"))
				l.addProperty("Qty", r.d("Quantity"));
			if (r.has("NewDescription"))
				l.addProperty("Explanation", r.s("NewDescription"));
			for (String k : new String[]{"OSEquipId", "ServConLineId", "TaxCodeId"})
				if (r.has(k))
					l.addProperty(k, r.l(k));
			for (String k : new String[]{"ServConCovQty", "ServConCovChrg", "TaxRate"})
				if (r.has(k))
					l.addProperty(k, r.d(k));
			if (r.has("ServConCovMatch"))
				l.addProperty("ServConCovMatch", r.b("ServConCovMatch"));
			st.touch(l);
			return true;
		});
		on("RemoveService,RemoveProduct", r -> {
			st.remove(need("JobLines", rid(r, "LineId")));
			return true;
		});
		on("SaveKitInstance", r -> {
			JsonObject j = job(r);
			long k = r.l("KitInstId"), id = st.mapTemp(k);
			JsonObject ki = id > 0 ? st.get("KitInstances", id) : null;
			if (ki == null) {
				ki = st.add("KitInstances", obj("JobId", lng(j, "JobId"), "ScheduleId", lng(j, "ScheduleId"), "KitId", r.l("KitId")));
				id = lng(ki, "KitInstId");
				if (k < 0)
					st.tempIds.put(k, id);
			}
			ki.addProperty("Qty", r.d("Qty"));
			if (r.has("InvPrintMode"))
				ki.addProperty("InvPrintMode", r.l("InvPrintMode"));
			if (r.has("Explanation"))
				ki.addProperty("Explanation", r.s("Explanation"));
			st.touch(ki);
			JsonArray a = new JsonArray();
			a.add(obj("ScheduleID", lng(j, "ScheduleId"), "OldLineID", 0, "NewLineID", 0, "OldKitInstID", k, "NewKitInstID", id, "OldId", k, "NewId", id));
			return a;
		});
		on("DeleteKitInstance", r -> {
			JsonObject ki = need("KitInstances", rid(r, "KitInstId"));
			for (JsonObject l : st.where("JobLines", "KitInstId", lng(ki, "KitInstId")))
				st.remove(l);
			st.remove(ki);
			return true;
		});
		on("UploadPicture", r -> {
			JsonObject j = job(r);
			long jobId = lng(j, "JobId");
			String name = r.s("FileName");
			byte[] data = r.body;
			if (r.has("OldJobId")) {
				JsonObject src = photo(rid(r, "OldJobId"), r.s("OldFileName"));
				data = src == null ? null : st.files.get(str(src, "File"));
				if (data == null)
					throw new ApiError(300, "Picture to copy not found");
			}
			if (data.length == 0)
				throw new ApiError(300, "No picture data");
			String file = "job" + jobId + "-" + safe(name);
			saveFile(file, data);
			JsonObject p = photo(jobId, name);
			if (p == null)
				p = st.add("Photos", obj("JobId", jobId, "OriginalFileName", name, "Order", st.where("Photos", "JobId", jobId).size() + 1,
						"CreatedOn", ms(LocalDateTime.now())));
			p.addProperty("PictureType", r.l("ImageType"));
			p.addProperty("Notes", r.s("Notes"));
			p.addProperty("Link", link(file));
			p.addProperty("File", file);
			p.addProperty("Size", data.length);
			st.touch(p);
			return true;
		});
		on("DeletePicture", r -> {
			JsonObject p = photo(rid(r, "JobId"), r.s("FileName"));
			if (p == null)
				throw new ApiError(300, "Picture not found");
			st.remove(p);
			st.files.remove(str(p, "File"));
			JsonObject f = st.get("Files", str(p, "File"));
			if (f != null)
				st.remove(f);
			return true;
		});
		on("UpdatePictureNotes", r -> {
			JsonObject p = photo(rid(r, "JobId"), r.s("FileName"));
			if (p == null)
				throw new ApiError(300, "Picture not found");
			return set(p, "Notes", r.s("Notes"));
		});
		on("RecordPayment", r -> {
			long temp = r.l("TempTenderId");
			JsonObject p = payment(r, r.b("BeginTransaction") ? "Pending" : "Completed");
			long id = lng(p, "TenderId");
			if (temp < 0)
				st.tempIds.put(temp, id);
			return obj("OldId", temp, "NewId", id, "TenderId", id);
		});
		on("CompleteTransaction", r -> {
			JsonObject p = need("Payments", rid(r, "PaymentId"));
			boolean okCharge = r.b("ChargedSuccessfully");
			p.addProperty("Status", okCharge ? "Completed" : "Failed");
			if (r.has("TransactionId"))
				p.addProperty("TransactionId", r.s("TransactionId"));
			if (r.has("Amount"))
				p.addProperty("Amount", r.d("Amount"));
			st.touch(p);
			return true;
		});
		on("DeletePayment", r -> {
			st.remove(need("Payments", rid(r, "TenderId")));
			return true;
		});
		on("SendPaymentReceipt", r -> {
			JsonObject p = need("Payments", rid(r, "PaymentId"));
			email("PaymentReceipt", r.s("Email"), st.get("Jobs", lng(p, "JobId")), null).addProperty("PaymentId", lng(p, "TenderId"));
			return true;
		});
		on("SaveAuthNetCustomerProfileId", r -> {
			JsonObject c = need("Customers", rid(r, "CustomerId"));
			JsonArray ids = arr(c, "AuthNetCustomerProfileIds");
			if (!contains(ids, r.s("ProfileId")))
				ids.add(r.s("ProfileId"));
			st.touch(c);
			return true;
		});
		on("RetrieveTender", r -> {
			long cust = rid(r, "CustomerId"), jobId = rid(r, "JobId");
			JsonArray a = new JsonArray();
			for (JsonObject p : st.live("Payments"))
				if (str(p, "Status").equals("Completed") && (jobId > 0 ? lng(p, "JobId") == jobId : lng(p, "CustomerId") == cust))
					a.add(obj("TenderId", lng(p, "TenderId"), "PaymentMethod", str(p, "PaymentMethod"), "Amount", num(dbl(p, "Amount")),
							"DateTendered", str(p, "DateTendered"), "EstimateId", lng(p, "EstimateId"), "JobId", lng(p, "JobId")));
			return a;
		});
	}

	private JsonObject payment(Req r, String status) {
		long method = r.l("PaymentMethod");
		JsonObject job = st.get("Jobs", rid(r, "JobId"));
		long cust = rid(r, "CustomerId");
		JsonObject p = obj("JobId", rid(r, "JobId"), "CustomerId", cust > 0 ? cust : lng(job, "CustomerId"), "PaymentMethodId", method,
				"PaymentMethod", method == 1 ? "Cash" : method == 2 ? "Check" : method == 7 ? "Coupon" : method == 100 ? "Payment Profile" : "Credit Card",
				"Amount", r.d("Amount"), "DateTendered", ms(LocalDateTime.now()), "Status", status,
				"EstimateId", lng(job, "JobType") == 1 ? lng(job, "JobId") : lng(job, "EstimateId"));
		for (String k : new String[]{"JobNumber", "JobNumText", "Note", "CheckNumber", "CardNumber", "CardType", "Alias", "CardExpiration",
				"CouponDescription", "CCPaymentType", "TransactionId", "ZIPCode", "CardHolderName", "MobileTransactionId", "SaveOnlineWithoutCharge"})
			if (r.has(k))
				p.addProperty(k, r.s(k));
		return st.add("Payments", p);
	}

	private JsonObject photo(long jobId, String name) {
		for (JsonObject p : st.where("Photos", "JobId", jobId))
			if (str(p, "OriginalFileName").equals(name))
				return p;
		return null;
	}

	private void customers() {
		paged("RetrieveCustomersPaged", "Customers", this::customerView);
		paged("RetrieveLocationsPaged", "Locations", this::locationView);
		paged("RetrieveContactsPaged", "Contacts", null);
		on("RetrieveCustomers", r -> {
			JsonArray a = new JsonArray();
			if (r.b("SkipFill") || r.has("CustomerIds")) {
				for (JsonObject c : byIds("Customers", "CustomerID", r.s("CustomerIds"))) {
					JsonObject v = obj("CustomerId", lng(c, "CustomerID"), "CustomFields", customerView(c).get("CustomFields"));
					for (int i = 1; i <= 25; i++)
						v.addProperty("Extra" + i, str(c, "Extra" + i));
					a.add(v);
				}
				return a;
			}
			String f = r.s("Filter").toLowerCase(Locale.ROOT);
			for (JsonObject c : st.live("Customers"))
				if ((customerName(c) + " " + str(c, "CompanyName")).toLowerCase(Locale.ROOT).contains(f)) {
					JsonObject v = customerView(c);
					JsonArray locs = new JsonArray();
					for (JsonObject l : st.where("Locations", "CustomerID", lng(c, "CustomerID")))
						locs.add(locationView(l));
					v.add("Locations", locs);
					a.add(v);
				}
			return a;
		});
		on("RetrieveLocations", r -> {
			JsonArray a = new JsonArray();
			for (JsonObject l : st.where("Locations", "CustomerID", rid(r, "CustomerID")))
				a.add(locationView(l));
			return a;
		});
		on("RetrieveContacts", r -> {
			JsonArray a = new JsonArray();
			for (JsonObject c : byIds("Contacts", "LocationID", r.s("LocationIds")))
				a.add(obj("ContactId", lng(c, "ContactID"), "LocationId", lng(c, "LocationID"), "Email", str(c, "Email"),
						"DisplayOrder", c.has("DisplayOrder") ? lng(c, "DisplayOrder") : 1, "ContactName", str(c, "ContactName")));
			return a;
		});
		on("CreateCustomerAndLocation", r -> {
			long tc = r.l("TempCustomerId"), tl = r.l("TempLocationId"), tct = r.l("TempContactId");
			long cid = lng(st.add("Customers", fillCustomer(newCustomer(), r)), "CustomerID");
			long lid = lng(st.add("Locations", fillLocation(obj("CustomerID", cid, "Primary", true, "Latitude", "", "Longitude", "", "Notes", "", "PrivateNotes", ""), r)), "LocationID");
			long ctid = lng(st.add("Contacts", fillContact(obj("CustomerID", cid, "LocationID", lid, "DisplayOrder", 1), r, "Contact")), "ContactID");
			temp(tc, cid);
			temp(tl, lid);
			temp(tct, ctid);
			JsonArray ids = new JsonArray();
			ids.add(obj("Type", 1, "OldId", tc, "NewId", cid));
			ids.add(obj("Type", 2, "OldId", tl, "NewId", lid));
			ids.add(obj("Type", 3, "OldId", tct, "NewId", ctid));
			return obj("OldId", tc, "NewId", cid, "CustomerId", cid, "LocationId", lid, "ContactId", ctid, "TempCustomerId", tc,
					"TempLocationId", tl, "TempContactId", tct, "Ids", ids);
		});
		on("CreateCustomer,UpdateCustomer", r -> upsert(r, "Customers", "CustomerId", c -> fillCustomer(c == null ? newCustomer() : c, r)));
		on("CreateLocation,UpdateLocation", r -> upsert(r, "Locations", "LocationId", l -> {
			JsonObject o = l == null ? obj("Primary", false, "Latitude", "", "Longitude", "", "Notes", "", "PrivateNotes", "") : l;
			if (r.has("CustomerId"))
				o.addProperty("CustomerID", rid(r, "CustomerId"));
			return fillLocation(o, r);
		}));
		on("CreateContact,UpdateContact", r -> upsert(r, "Contacts", "ContactId", c -> {
			JsonObject o = c == null ? obj("DisplayOrder", 1) : c;
			if (r.has("LocationId")) {
				o.addProperty("LocationID", rid(r, "LocationId"));
				o.addProperty("CustomerID", lng(st.get("Locations", rid(r, "LocationId")), "CustomerID"));
			}
			return fillContact(o, r, "");
		}));
		on("RetrieveCustomersNotes", r -> {
			JsonArray a = new JsonArray();
			for (JsonObject c : byIds("Customers", "CustomerID", r.s("CustomerIds")))
				a.add(obj("CustomerID", lng(c, "CustomerID"), "MainNotes", str(c, "MainNotes"), "PrivateNotes", str(c, "PrivateNotes"),
						"MainNotesNA", false, "PrivateNotesNA", false));
			return a;
		});
		on("RetrieveLocationsNotes", r -> {
			JsonArray a = new JsonArray();
			for (JsonObject l : byIds("Locations", "LocationID", r.s("LocationIds")))
				a.add(obj("LocationID", lng(l, "LocationID"), "Notes", str(l, "Notes"), "PrivateNotes", str(l, "PrivateNotes"),
						"NotesNA", false, "MainNotesNA", false, "PrivateNotesNA", false));
			return a;
		});
		on("UpdateCustomerNotes", r -> {
			JsonObject c = need("Customers", rid(r, "CustomerId"));
			long which = r.has("NotesToUpdate") ? r.l("NotesToUpdate") : -1;
			if (which != 1 && r.has("MainNotes"))
				c.addProperty("MainNotes", r.s("MainNotes"));
			if (which != 0 && r.has("PrivateNotes"))
				c.addProperty("PrivateNotes", r.s("PrivateNotes"));
			st.touch(c);
			return true;
		});
		on("UpdateLocationNotes", r -> {
			JsonObject l = need("Locations", rid(r, "LocationId"));
			long which = r.has("NotesToUpdate") ? r.l("NotesToUpdate") : -1;
			if (which != 1 && r.has("Notes"))
				l.addProperty("Notes", r.s("Notes"));
			if (which != 0 && r.has("PrivateNotes"))
				l.addProperty("PrivateNotes", r.s("PrivateNotes"));
			st.touch(l);
			return true;
		});
		on("RetrieveCustomFieldValues", r -> {
			JsonArray a = new JsonArray();
			for (JsonObject v : byIds("CustomFieldValues", "EntityId", r.s("EntityIds")))
				if (lng(v, "EntityType") == r.l("EntityType"))
					a.add(obj("CustomFieldId", str(v, "CustomFieldId"), "EntityId", lng(v, "EntityId"), "Value", str(v, "Value")));
			return a;
		});
	}

	/** Create (no id or a temporary one) or update of a customer, location or contact; replies {OldId, NewId}. */
	private Object upsert(Req r, String table, String idParam, Function<JsonObject, JsonObject> fill) throws ApiError {
		long id = rid(r, idParam);
		if (id > 0) {
			JsonObject row = fill.apply(need(table, id));
			st.touch(row);
			return obj("OldId", id, "NewId", id);
		}
		long temp = r.has("TempId") ? r.l("TempId") : id;
		long nid = lng(st.add(table, fill.apply(null)), Store.idField(table));
		temp(temp, nid);
		return obj("OldId", temp, "NewId", nid);
	}

	private JsonObject newCustomer() {
		return obj("TPBPayer", false, "IsPastDue", false, "AuthNetCustomerProfileIds", new JsonArray(), "IsTaxable", true, "DefaultTaxId", 0,
				"PricingGroupId", 0, "AllowTimeLogging", true, "IsNationalAccount", false, "MainNotes", "", "PrivateNotes", "");
	}

	private JsonObject fillCustomer(JsonObject c, Req r) {
		copy(c, r, "CustTypeID", "CustTypeID", "CustSubTypeID", "CustSubTypeId", "ProfileId", "ProfileId", "DefaultCustomerTaxCodeId", "DefaultTaxId",
				"DefaultTaxId", "DefaultTaxId", "CustomerMarketingCampaignId", "MarketingCodeId", "MarketingCampaignId", "MarketingCodeId");
		for (String k : new String[]{"CompanyName", "FirstName", "LastName"})
			if (r.has(k))
				c.addProperty(k, r.s(k));
		if (r.has("IsTaxable"))
			c.addProperty("IsTaxable", r.b("IsTaxable"));
		c.addProperty("MarketingCode", str(st.get("MarketingCodes", lng(c, "MarketingCodeId")), "Description"));
		return c;
	}

	private JsonObject fillLocation(JsonObject l, Req r) {
		for (String[] k : new String[][]{{"LocationName", "LocationName"}, {"Address1", "Address1"}, {"Address2", "Address2"}, {"Address3", "Address3"},
				{"City", "City"}, {"State", "StateOrProvince"}, {"PostalCode", "PostalCode"}, {"MapCode", "MapCode"}, {"KeyCode", "Access"}})
			if (r.has(k[0]))
				l.addProperty(k[1], r.s(k[0]));
		copy(l, r, "ZoneId", "ZoneId", "TaxCodeID1", "TaxCodeId1", "TaxCodeID2", "TaxCodeId2", "TaxCodeID3", "TaxCodeId3", "BranchId", "BranchId");
		return l;
	}

	/** Contact fields; prefix is "Contact" for the names in CreateCustomerAndLocation. */
	private JsonObject fillContact(JsonObject c, Req r, String prefix) {
		if (r.has(prefix + "FirstName") || r.has(prefix + "LastName")) {
			c.addProperty("FirstName", r.s(prefix + "FirstName"));
			c.addProperty("LastName", r.s(prefix + "LastName"));
			c.addProperty("ContactName", (r.s(prefix + "FirstName") + " " + r.s(prefix + "LastName")).trim());
		}
		if (r.has("ContactName"))
			c.addProperty("ContactName", r.s("ContactName"));
		for (String[] k : new String[][]{{"Type1", "Phone1Type"}, {"Phone1A", "Phone1A"}, {"Phone1", "Phone1"}, {"Type2", "Phone2Type"},
				{"Phone2A", "Phone2A"}, {"Phone2", "Phone2"}, {"Phone3A", "Phone3A"}, {"Phone3", "Phone3"}, {"Email", "Email"}})
			if (r.has(k[0]))
				c.addProperty(k[1], r.s(k[0]));
		return c;
	}

	private JsonObject customerView(JsonObject c) {
		JsonObject v = c.deepCopy();
		JsonArray cfs = new JsonArray();
		for (JsonObject d : st.where("CustomFields", "ParentTypeId", 0)) {
			JsonObject f = d.deepCopy();
			f.remove("LastChangeMS");
			f.remove("LastChangeType");
			long index = lng(d, "FieldIndex");
			f.addProperty("Value", index > 0 ? str(c, "Extra" + index) : "");
			for (JsonElement x : arr(v, "CustomFields"))
				if (str(x.getAsJsonObject(), "Id").equals(str(d, "Id")))
					f.addProperty("Value", str(x.getAsJsonObject(), "Value"));
			cfs.add(f);
		}
		v.add("CustomFields", cfs);
		return v;
	}

	private JsonObject locationView(JsonObject l) {
		JsonObject v = l.deepCopy();
		JsonObject zone = st.get("Zones", lng(l, "ZoneId"));
		v.addProperty("KeyCode", str(l, "Access"));
		v.addProperty("ZonePricingID", lng(zone, "ZonePricingID"));
		v.addProperty("ZoneActive", lng(zone, "ZonePricingID") > 0);
		v.addProperty("PriceGroupId", lng(zone, "PricingGroupId"));
		v.addProperty("CompanyBranchId", lng(l, "BranchId"));
		double[] rates = taxRates(l);
		for (int i = 0; i < 3; i++)
			v.addProperty("TaxRate" + (i + 1), rates[i]);
		return v;
	}

	private void catalogue() {
		String[] paged = {"RetrieveJobCategoriesPaged", "JobCategories", "RetrieveProductsPaged", "Products", "RetrieveServicesPaged", "Services",
				"RetrieveZonePricingPaged", "ZonePricing", "RetrieveZonesPaged", "Zones", "RetrieveZipCodeZonesPaged", "ZipCodeZones",
				"RetrievePricingGroupsPaged", "PricingGroups", "RetrievePricingGroupPartsPaged", "PricingGroupParts",
				"RetrieveServiceContractLinesPSPaged", "ServConLinePS", "RetrieveServiceContractLinesEquipPaged", "ServConLineEquip",
				"RetrieveEquipmentCategoriesPaged", "EquipmentCategories", "RetrieveEquipmentModelsPaged", "EquipmentModels",
				"RetrieveKnowledgeBaseItemsPaged", "KBItems"};
		for (int i = 0; i < paged.length; i += 2)
			paged(paged[i], paged[i + 1], null);
		paged("RetrieveKitsPaged", "Kits", this::kitView);
		paged("RetrieveServiceContractLinesPaged", "ServConLines", this::servConView);
		on("RetrieveKitProductsPaged", r -> pagedRows(kitItems("P"), r, "KitItems", null));
		on("RetrieveKitServicesPaged", r -> pagedRows(kitItems("S"), r, "KitItems", null));
		on("RetrieveProducts", r -> search("Products", r.s("ProductName"), r));
		on("RetrieveServices", r -> search("Services", r.s("ServiceName"), r));
		on("RetrieveKits", r -> {
			JsonArray a = new JsonArray();
			for (JsonObject k : st.live("Kits"))
				if ((str(k, "KitName") + " " + str(k, "KitNumber")).toLowerCase(Locale.ROOT).contains(r.s("KitName").toLowerCase(Locale.ROOT)))
					a.add(kitView(k));
			return a;
		});
		on("RetrieveZones", r -> list(st.live("Zones")));
		on("RetrieveZipCodeZones", r -> {
			JsonArray a = new JsonArray();
			for (JsonObject z : st.live("ZipCodeZones"))
				if (str(z, "ZipCode").startsWith(r.s("ZipCode").trim()))
					a.add(z);
			return a;
		});
		on("RetrieveZipCode", r -> {
			for (JsonObject z : st.live("ZipCodeZones"))
				if (str(z, "ZipCode").equals(r.s("ZipCode").trim()))
					return obj("StateCode", str(z, "StateCode"), "City", str(z, "City"));
			return null;
		});
		on("RetrieveServiceContractLines", r -> {
			JsonArray a = new JsonArray();
			for (JsonObject l : st.where("ServConLines", "ServConId", r.l("ServConId")))
				a.add(servConView(l));
			return a;
		});
		on("RetrieveKnowledgeBaseItems", r -> {
			Set<String> ids = csv(r.s("ItemsIds"));
			JsonArray a = new JsonArray();
			for (JsonObject k : st.live("KBItems"))
				if (bool(k, "Display") && (r.has("ItemsIds") ? ids.contains(str(k, "ItemId")) && (!r.b("OnlyReminders") || bool(k, "Reminder"))
						: lng(k, "ItemId") == r.l("ItemId") && str(k, "ItemType").equalsIgnoreCase(r.s("ItemType"))))
					a.add(k);
			return a;
		});
	}

	/** Products or services matching a name, priced for the zone pricing and price level given. */
	private JsonArray search(String table, String filter, Req r) {
		boolean svc = table.equals("Services");
		JsonObject level = st.get("PriceLevels", r.l("PriceLevelId"));
		double mult = level == null ? 1 : dbl(level, svc ? "ServiceMultiplier" : "ProductMultiplier");
		JsonArray a = new JsonArray();
		for (JsonObject p : st.live(table)) {
			String text = (str(p, "Name") + " " + str(p, "Description") + " " + str(p, "SerialNumber")).toLowerCase(Locale.ROOT);
			if (!text.contains(filter.trim().toLowerCase(Locale.ROOT)))
				continue;
			JsonObject v = p.deepCopy();
			double price = dbl(p, "Price");
			for (JsonObject z : st.where("ZonePricing", "ZonePricingID", r.l("ZonePricingId")))
				if (lng(z, "InventoryID") == lng(p, "Id") && lng(z, "InventoryType") == (svc ? 1 : 2))
					price = dbl(z, "Rate");
			v.addProperty("Price", num(round(price * (mult > 0 ? mult : 1))));
			a.add(v);
		}
		return a;
	}

	private JsonObject kitView(JsonObject k) {
		JsonObject v = k.deepCopy();
		v.remove("Items");
		JsonArray prods = new JsonArray(), servs = new JsonArray();
		for (JsonElement e : arr(k, "Items")) {
			JsonObject it = e.getAsJsonObject();
			boolean p = str(it, "Type").equals("P");
			JsonObject item = st.get(p ? "Products" : "Services", lng(it, "Id"));
			JsonObject x = item == null ? obj("Id", lng(it, "Id")) : item.deepCopy();
			x.addProperty("KitId", lng(k, "KitId"));
			x.addProperty("KitLinkId", lng(it, "KitLinkId"));
			x.addProperty("QtyPerKit", str(it, "QtyPerKit"));
			x.addProperty("Price", str(it, "Price"));
			(p ? prods : servs).add(x);
		}
		v.add("KitProducts", prods);
		v.add("KitServices", servs);
		return v;
	}

	private List<JsonObject> kitItems(String type) {
		List<JsonObject> res = new ArrayList<>();
		for (JsonObject k : st.own("Kits"))
			for (JsonElement e : arr(k, "Items")) {
				JsonObject it = e.getAsJsonObject();
				if (str(it, "Type").equals(type))
					res.add(obj("KitId", lng(k, "KitId"), "Id", lng(it, "Id"), "KitLinkId", lng(it, "KitLinkId"), "QtyPerKit", str(it, "QtyPerKit"),
							"Price", str(it, "Price"), "EntityId", lng(it, "KitLinkId"), "LastChangeMS", k.get("LastChangeMS"),
							"LastChangeType", str(k, "LastChangeType")));
			}
		return res;
	}

	private JsonObject servConView(JsonObject l) {
		JsonObject v = l.deepCopy();
		v.add("LinePS", list(st.where("ServConLinePS", "ServConLineId", lng(l, "ServConLineId"))));
		v.add("LineEquip", list(st.where("ServConLineEquip", "ServConLineId", lng(l, "ServConLineId"))));
		return v;
	}

	private void paged(String method, String table, Function<JsonObject, JsonObject> view) {
		on(method, r -> pagedRows(st.own(table), r, table, view));
	}

	/**
	 * One page of a synced table: with ms<=1 every live row, otherwise the rows changed (or
	 * deleted) after ms, oldest change first; each with EntityId, LastChangeMS and LastChangeType.
	 */
	private JsonArray pagedRows(List<JsonObject> rows, Req r, String table, Function<JsonObject, JsonObject> view) {
		long since = r.l("ms");
		List<JsonObject> sel = new ArrayList<>();
		for (JsonObject x : rows)
			if (since <= 1 ? !deleted(x) : x.get("LastChangeMS").getAsLong() > since)
				sel.add(x);
		if (since > 1)
			sel.sort(Comparator.comparing((JsonObject x) -> x.get("LastChangeMS").getAsLong()));
		return page(sel, r, 500, x -> {
			JsonObject v = view == null ? x.deepCopy() : view.apply(x);
			if (!x.has("EntityId"))
				v.addProperty("EntityId", lng(x, Store.idField(table)));
			v.add("LastChangeMS", x.get("LastChangeMS"));
			v.addProperty("LastChangeType", str(x, "LastChangeType"));
			return v;
		});
	}

	private static JsonArray page(List<JsonObject> rows, Req r, int defSize, Function<JsonObject, JsonObject> view) {
		int size = r.i("ResultsPerRetrieve") > 0 ? r.i("ResultsPerRetrieve") : defSize;
		int from = (Math.max(1, r.i("Page")) - 1) * size;
		JsonArray a = new JsonArray();
		for (int i = from; i < rows.size() && i < from + size; i++)
			a.add(view.apply(rows.get(i)));
		return a;
	}

	private void equipment() {
		paged("RetrieveEquipmentItemsPaged", "EquipmentItems", this::equipmentView);
		on("RetrieveEquipmentItems", r -> {
			JsonArray a = new JsonArray();
			for (JsonObject e : byIds("EquipmentItems", "LocationID", r.s("LocationIds")))
				a.add(equipmentView(e));
			return a;
		});
		on("CreateEquipmentItem,UpdateEquipmentItem", r -> {
			long id = rid(r, "OSEquipID");
			JsonObject e = id > 0 ? need("EquipmentItems", id) : null;
			boolean created = e == null;
			if (created)
				e = obj("StatusID", 1, "SubStatusID", 0, "ParentID", 0, "RowLevel", 0, "Warranty", false, "CustomFields", new JsonArray(),
						"History", new JsonArray(), "Schedule", obj("ScheduleEnabled", false, "Parts", new JsonArray(), "KitInstances", new JsonArray()));
			copy(e, r, "CustomerId", "CustomerID", "LocationId", "LocationID", "StatusID", "StatusID", "SubStatusID", "SubStatusID", "ParentID", "ParentID",
					"RowLevel", "RowLevel", "EquipmentModelId", "ModelId", "EquipmentCategoryId", "EquipmentCategoryId", "JobId", "JobId");
			for (String k : new String[]{"Manufac", "ModelNo", "PartNo", "SerialNumber", "Description", "Notes", "Status", "Condition", "AccessCardNumber", "R00Number"})
				if (r.has(k))
					e.addProperty(k, r.s(k));
			for (String k : new String[]{"InstallDate", "RemovalDate", "WarrStartDate", "WarrEndDate", "LaborWarrEndDate"})
				if (r.has(k))
					e.addProperty(k, local(r.s(k)) == null ? "" : ms(local(r.s(k))));
			if (r.has("Warranty"))
				e.addProperty("Warranty", r.b("Warranty"));
			e.addProperty("CustomerID", st.mapTemp(lng(e, "CustomerID")));
			e.addProperty("LocationID", st.mapTemp(lng(e, "LocationID")));
			JsonObject s = schedule(e);
			if (r.has("ScheduleEnabled"))
				s.addProperty("ScheduleEnabled", r.b("ScheduleEnabled"));
			if (r.b("UpdateFrequencyData")) {
				if (r.has("ContactId"))
					e.addProperty("ContactId", rid(r, "ContactId"));
				for (String k : new String[]{"Frequency", "Threshold", "TargetTime", "EstimatedDuration", "EarliestArrival", "LatestDeparture"})
					if (r.has(k))
						s.addProperty(k, r.l(k));
				LocalDate target = date(r.s("TargetDate"));
				put(s, "TargetDate", target == null ? null : target.toString());
				s.addProperty("ScheduleNotes", r.s("ScheduleNotes"));
			}
			if (!created) {
				st.touch(e);
				return obj("OldId", id, "NewId", id);
			}
			long nid = lng(st.add("EquipmentItems", e), "OSEquipID");
			temp(r.l("TempId"), nid);
			return obj("OldId", r.l("TempId"), "NewId", nid);
		});
		on("AddEquipmentService,AddEquipmentProduct", r -> {
			JsonObject e = need("EquipmentItems", rid(r, "ScheduledServiceEquipmentId"));
			boolean svc = r.has("ServiceId") || (!r.has("ProductId") && r.s("Method").equalsIgnoreCase("AddEquipmentService"));
			long partId = r.l(svc ? "ServiceId" : "ProductId");
			JsonObject item = st.get(svc ? "Services" : "Products", partId);
			long lineId = st.newId();
			arr(schedule(e), "Parts").add(obj("LineId", lineId, "KitInstId", rid(r, "KitInstId"), "LineType", svc ? "Service" : "Product",
					"PartId", partId, "SerialNumber", str(item, "SerialNumber"), "Description", str(item, "Name"), "Explanation", r.s("Description"),
					"Qty", num(r.d(svc ? "ServiceQty" : "ProductQty")), "Price", num(r.d("Price")), "TaxRate", num(r.d("TaxRate")),
					"TaxCodeId", r.l("TaxCodeId"), "KitPartId", r.l("KitLinkId"), "IsTaxable1", r.d("TaxRate") > 0, "LockItems", false));
			scheduleTotals(e);
			return obj("NewId", lineId, "NewLineID", lineId);
		});
		on("RemoveEquipmentService,RemoveEquipmentProduct", r -> {
			JsonObject e = need("EquipmentItems", rid(r, "ScheduledServiceEquipmentId"));
			if (!removeWhere(arr(schedule(e), "Parts"), "LineId", r.l("LineId")))
				throw new ApiError(300, "Line not found");
			scheduleTotals(e);
			return true;
		});
		on("ChangeEquipmentLine", r -> {
			JsonObject e = need("EquipmentItems", rid(r, "ScheduledServiceEquipmentId"));
			changeEquipmentLine(e, r.l("ScheduleLineId"), r.p.containsKey("NewPrice") ? r.s("NewPrice") : null, r.p.containsKey("Quantity") ? r.s("Quantity") : null,
					r.p.containsKey("NewDescription") ? r.s("NewDescription") : null, r.s("TaxCodeId"), r.s("TaxRate"));
			scheduleTotals(e);
			return true;
		});
		on("UpdateEquipmentTaxCalculationAndLines", r -> {
			JsonObject e = need("EquipmentItems", rid(r, "ScheduledServiceEquipmentId"));
			schedule(e).addProperty("TaxCalculation", r.l("TaxCalculation"));
			for (String value : r.p.values())
				if (value.trim().startsWith("["))
					for (JsonElement x : JsonParser.parseString(value).getAsJsonArray()) {
						JsonObject l = x.getAsJsonObject();
						changeEquipmentLine(e, lng(l, "ScheduleLineId"), l.has("NewPrice") ? str(l, "NewPrice") : null, l.has("Quantity") ? str(l, "Quantity") : null,
								l.has("NewDescription") ? str(l, "NewDescription") : null, str(l, "TaxCodeId"), str(l, "TaxRate"));
					}
			scheduleTotals(e);
			return true;
		});
		on("SaveEquipmentKitInstance", r -> {
			JsonObject e = need("EquipmentItems", rid(r, "ScheduledServiceEquipmentId"));
			long k = r.l("KitInstId"), id = st.mapTemp(k);
			JsonObject ki = null;
			for (JsonElement x : arr(schedule(e), "KitInstances"))
				if (lng(x.getAsJsonObject(), "KitInstId") == id)
					ki = x.getAsJsonObject();
			if (ki == null) {
				id = st.newId();
				temp(k, id);
				JsonObject kit = st.get("Kits", r.l("KitId"));
				arr(schedule(e), "KitInstances").add(ki = obj("KitInstId", id, "KitId", r.l("KitId"), "KitNumber", str(kit, "KitNumber"), "KitName", str(kit, "KitName")));
			}
			ki.addProperty("Qty", num(r.d("Qty")));
			ki.addProperty("Explanation", r.s("Explanation"));
			st.touch(e);
			return obj("OldId", k, "NewId", id);
		});
		on("DeleteEquipmentKitInstance", r -> {
			JsonObject e = need("EquipmentItems", rid(r, "ScheduledServiceEquipmentId"));
			long id = rid(r, "KitInstId");
			removeWhere(arr(schedule(e), "KitInstances"), "KitInstId", id);
			removeWhere(arr(schedule(e), "Parts"), "KitInstId", id);
			scheduleTotals(e);
			return true;
		});
	}

	private JsonObject equipmentView(JsonObject e) {
		JsonObject v = e.deepCopy();
		arr(v, "CustomFields");
		arr(v, "History");
		schedule(v);
		return v;
	}

	private static JsonObject schedule(JsonObject e) {
		JsonElement s = e.get("Schedule");
		if (s == null || !s.isJsonObject())
			e.add("Schedule", s = obj("ScheduleEnabled", false));
		arr(s.getAsJsonObject(), "Parts");
		arr(s.getAsJsonObject(), "KitInstances");
		return s.getAsJsonObject();
	}

	private void changeEquipmentLine(JsonObject e, long lineId, String price, String qty, String desc, String taxCode, String taxRate) throws ApiError {
		for (JsonElement x : arr(schedule(e), "Parts")) {
			JsonObject p = x.getAsJsonObject();
			if (lng(p, "LineId") != lineId)
				continue;
			if (price != null)
				p.addProperty("Price", price);
			if (qty != null)
				p.addProperty("Qty", qty);
			if (desc != null)
				p.addProperty("Explanation", desc);
			if (!taxCode.isEmpty())
				p.addProperty("TaxCodeId", Long.parseLong(taxCode.trim()));
			if (!taxRate.isEmpty())
				p.addProperty("TaxRate", taxRate);
			return;
		}
		throw new ApiError(300, "Line not found");
	}

	private void scheduleTotals(JsonObject e) {
		JsonObject s = schedule(e);
		double sub = 0, tax = 0;
		for (JsonElement x : arr(s, "Parts")) {
			JsonObject p = x.getAsJsonObject();
			double t = dbl(p, "Price") * dbl(p, "Qty");
			sub += t;
			tax += lng(s, "TaxCalculation") == 2 ? 0 : t * dbl(p, "TaxRate") / 100;
		}
		s.addProperty("Subtotal", String.format(Locale.ROOT, "%.2f", sub));
		s.addProperty("TaxTotal", String.format(Locale.ROOT, "%.2f", tax));
		s.addProperty("Total", String.format(Locale.ROOT, "%.2f", sub + tax));
		st.touch(e);
	}

	private void tasks() {
		on("RetrieveAllTasks", r -> {
			JsonArray a = new JsonArray();
			for (JsonObject t : st.live("Tasks")) {
				boolean none = arr(t, "AssignedEmployees").size() + arr(t, "AssignedTeams").size() + arr(t, "AssignedLogins").size()
						+ arr(t, "AssignedUserGroups").size() == 0;
				if (none || hasId(arr(t, "AssignedEmployees"), emp(r)) || hasId(arr(t, "AssignedTeams"), team(r)))
					a.add(t);
			}
			return a;
		});
		on("CreateTask", r -> {
			JsonObject t = obj("RealStatusId", r.l("StatusId"), "SubstatusId", r.l("SubStatusId"), "Priority", r.l("Priority"), "Notes", r.s("Notes"),
					"NotesNA", false, "Subject", r.s("Subject"), "Originator", name(st.get("Employees", emp(r))), "DueISO", null, "StartTime", null,
					"Duration", null, "LocationId", null, "ContactId", null, "ReminderMinutesBefore", 0, "ReminderMessage", "");
			for (String k : new String[]{"AssignedEmployees", "AssignedLogins", "AssignedTeams", "AssignedUserGroups", "LinkedJobs", "LinkedCustomers"})
				t.add(k, new JsonArray());
			LocalDateTime due = local(r.s("Due"));
			if (due != null) {
				t.addProperty("DueISO", Store.isoLocal(due));
				if (Store.secondsOfDay(due) > 0 || r.has("Duration"))
					t.addProperty("StartTime", Store.secondsOfDay(due));
			}
			if (r.has("Duration"))
				t.addProperty("Duration", r.l("Duration") / 60);
			st.add("Tasks", t);
			t.addProperty("TaskNumber", "T-" + lng(t, "TaskId"));
			assign(t, r.s("Assignment"));
			link(t, r.s("LinkedItems"));
			return obj("NewId", lng(t, "TaskId"), "TaskId", lng(t, "TaskId"));
		});
		on("ChangeTaskStatus", r -> {
			JsonObject t = task(r);
			JsonArray subs = arr(need("TaskStatuses", r.l("StatusId")), "Substatuses");
			if (!hasId(subs, lng(t, "SubstatusId")) && subs.size() > 0)
				t.addProperty("SubstatusId", lng(subs.get(0).getAsJsonObject(), "Id"));
			return set(t, "RealStatusId", r.l("StatusId"));
		});
		on("ChangeTaskSubstatus", r -> set(task(r), "SubstatusId", r.l("SubstatusId")));
		on("ChangeTaskDateTimeAndDuration", r -> {
			JsonObject t = task(r);
			LocalDate d = r.has("StartDate") ? date(r.s("StartDate")) : date(str(t, "DueISO"));
			if (r.has("StartTime"))
				t.addProperty("StartTime", r.l("StartTime"));
			JsonElement start = t.get("StartTime");
			if (d != null)
				t.addProperty("DueISO", Store.isoLocal(Store.at(d, start == null || start.isJsonNull() ? 0 : start.getAsLong())));
			if (r.has("Duration"))
				t.addProperty("Duration", r.l("Duration") / 60);
			st.touch(t);
			return true;
		});
		on("ChangeTaskSubject", r -> set(task(r), "Subject", r.s("Subject")));
		on("ChangeTaskAssignment", r -> {
			JsonObject t = task(r);
			assign(t, r.s("Assignment"));
			st.touch(t);
			return true;
		});
		on("ChangeTaskLinkedItems", r -> {
			JsonObject t = task(r);
			link(t, r.s("LinkedItems"));
			st.touch(t);
			return true;
		});
		on("UpdateTaskNotes", r -> set(task(r), "Notes", r.s("Notes")));
	}

	/** Assignment XML: <f><r><t>E|L|T|U</t><i>id</i><a>add?</a><o>owner?</o></r>...</f>. */
	private static void assign(JsonObject t, String xml) {
		for (String row : tags(xml, "r")) {
			String type = tag(row, "t");
			String k = type.equals("E") ? "AssignedEmployees" : type.equals("L") ? "AssignedLogins" : type.equals("T") ? "AssignedTeams" : "AssignedUserGroups";
			long id = Long.parseLong(tag(row, "i").trim());
			removeWhere(arr(t, k), "Id", id);
			if (!tag(row, "a").equalsIgnoreCase("false"))
				arr(t, k).add(obj("Id", id, "Owner", tag(row, "o").equalsIgnoreCase("true")));
		}
	}

	/** Linked items XML: <f><r><t>J|C|Location|Contact</t><i>id</i>[<d>true</d> = remove]</r>...</f>. */
	private void link(JsonObject t, String xml) {
		for (String row : tags(xml, "r")) {
			String type = tag(row, "t");
			long id = Long.parseLong(tag(row, "i").trim());
			boolean del = tag(row, "d").equalsIgnoreCase("true");
			if (type.equals("Location") || type.equals("Contact")) {
				put(t, type + "Id", del ? null : (Object) id);
				continue;
			}
			String k = type.equals("J") ? "LinkedJobs" : "LinkedCustomers";
			removeWhere(arr(t, k), "Id", id);
			if (del)
				continue;
			if (type.equals("J")) {
				JsonObject j = st.get("Jobs", id);
				arr(t, k).add(obj("Id", id, "Description", str(j, "JobNumText"), "JobNumText", str(j, "JobNumText"), "ParentDescription", customerName(st.get("Customers", lng(j, "CustomerId")))));
			} else
				arr(t, k).add(obj("Id", id, "Description", customerName(st.get("Customers", id))));
		}
	}

	private JsonObject task(Req r) throws ApiError {
		return need("Tasks", rid(r, "TaskId"));
	}

	/** A block starting at in lies in a time card period from..to (either open), its last day whole. */
	private static boolean inPeriod(LocalDateTime in, LocalDateTime from, LocalDateTime to) {
		return (from == null || !in.isBefore(from)) && (to == null || !in.toLocalDate().isAfter(to.toLocalDate()));
	}

	private void timeAndForms() {
		on("RetrieveTimeCards", r -> {
			LocalDateTime from = local(r.s("StartDate")), to = local(r.s("EndDate"));
			JsonArray a = new JsonArray();
			for (JsonObject b : st.where("TimeCardBlocks", "EmployeeId", emp(r))) {
				LocalDateTime in = local(str(b, "DateTimeIn"));
				if (in == null || inPeriod(in, from, to))
					a.add(blockView(b));
			}
			return a;
		});
		on("SaveTimeBlock", r -> {
			long id = rid(r, "TimeBlockId");
			JsonObject b = r.l("TimeBlockId") > 0 ? need("TimeCardBlocks", id) : st.get("TimeCardBlocks", id);
			// one new block is sent per team member under the same temporary id
			if (b != null && r.l("TimeBlockId") <= 0 && r.has("EmployeeId") && lng(b, "EmployeeId") != r.l("EmployeeId"))
				b = null;
			if (b == null)
				b = obj("MiscAmt", "0", "TipAmt", "0", "BaseRate", "0", "CommAmt", "0", "Notes", "");
			copy(b, r, "TimeCodeId", "TimeCodeId", "EmployeeId", "EmployeeId", "SubTypeId", "SubTypeId", "ParentType", "ParentType", "ParentId", "ParentId",
					"PaymentTypeID", "PaymentTypeID", "PayCheckID", "PayCheckID", "CostToServConLineID", "CostToServConLineID",
					"CostToParentType1", "CostToParentType1", "CostToParentID1", "CostToParentID1", "CostToParentType2", "CostToParentType2",
					"CostToParentID2", "CostToParentID2");
			for (String k : new String[]{"ParentDesc", "MiscAmt", "TipAmt", "BaseRate", "CommAmt", "Notes"})
				if (r.has(k))
					b.addProperty(k, r.s(k));
			for (String k : new String[]{"DateTimeIn", "DateTimeOut"})
				if (r.has(k))
					b.addProperty(k, local(r.s(k)) == null ? "" : ms(local(r.s(k))));
			if (r.has("ParentCompleted"))
				b.addProperty("ParentCompleted", r.b("ParentCompleted"));
			if (lng(b, "EmployeeId") == 0)
				b.addProperty("EmployeeId", emp(r));
			if (b.has("LastChangeMS")) {
				st.touch(b);
				return obj("OldId", r.l("TimeBlockId"), "NewId", lng(b, "TimeBlockId"));
			}
			long nid = lng(st.add("TimeCardBlocks", b), "TimeBlockId");
			temp(r.l("TimeBlockId"), nid);
			return obj("OldId", r.l("TimeBlockId"), "NewId", nid);
		});
		on("DeleteTimeBlock", r -> {
			st.remove(need("TimeCardBlocks", rid(r, "TimeBlockId")));
			return true;
		});
		on("SendTimeCard", r -> {
			long empId = r.l("EmployeeId") > 0 ? r.l("EmployeeId") : emp(r);
			String file = "timecard" + empId + "-" + safe(r.s("FileName"));
			if (r.body.length > 0)
				saveFile(file, r.body);
			LocalDateTime from = local(r.s("PeriodStart")), to = local(r.s("PeriodEnd"));
			String guid = UUID.randomUUID().toString();
			st.add("Documents", obj("GuidString", guid, "LocationId", 0, "EmployeeId", empId, "FormTitle", "Time Card " + (from == null ? "" : from.toLocalDate())
					+ " - " + (to == null ? "" : to.toLocalDate()), "FormType", 0, "Date", ms(LocalDateTime.now()), "PeriodStart", r.s("PeriodStart"),
					"PeriodEnd", r.s("PeriodEnd"), "SignatureFile", file, "JobNumText", "", "EstimateNr", ""));
			for (JsonObject b : st.where("TimeCardBlocks", "EmployeeId", empId)) {
				LocalDateTime in = local(str(b, "DateTimeIn"));
				if (in != null && inPeriod(in, from, to)) {
					b.addProperty("Submitted", true);
					st.touch(b);
				}
			}
			return guid;
		});
		on("GetOrCreateTimeSheet", r -> {
			LocalDateTime a = local(r.s("StartDateTime")), b = local(r.s("EndDateTime"));
			for (JsonObject s : st.where("TimeSheets", "EmployeeId", emp(r)))
				if (a != null && a.equals(local(str(s, "StartDateTimeISO"))) && b != null && b.equals(local(str(s, "EndDateTimeISO"))))
					return obj("NewId", lng(s, "Id"));
			if (a == null || b == null)
				throw new ApiError(999, "StartDateTime and EndDateTime are required");
			JsonObject s = st.add("TimeSheets", obj("EmployeeId", emp(r), "StartDateTimeISO", Store.isoOffset(a), "EndDateTimeISO", Store.isoOffset(b),
					"Status", 0, "TimeSheetEntries", new JsonArray()));
			return obj("NewId", lng(s, "Id"));
		});
		on("SaveTimeSheetEntry", r -> {
			JsonObject s = need("TimeSheets", r.l("TimeSheetId"));
			JsonObject e = entry(r.l("Id"));
			if (e == null) {
				arr(s, "TimeSheetEntries").add(e = obj("Id", st.newId(), "Notes", "", "TimeSheetEntryTagIds", new JsonArray()));
			}
			for (String k : new String[]{"StartDateTime", "EndDateTime"})
				if (local(r.s(k)) != null)
					e.addProperty(k + "ISO", Store.isoOffset(local(r.s(k))));
			e.addProperty("TimeSheetEntryCodeId", r.l("TimeSheetEntryCodeId"));
			e.addProperty("CustomerId", rid(r, "CustomerId"));
			if (r.has("Notes"))
				e.addProperty("Notes", r.s("Notes"));
			if (r.has("TimeSheetEntryTagIds")) {
				JsonArray tags = new JsonArray();
				for (String t : csv(r.s("TimeSheetEntryTagIds")))
					tags.add(Long.parseLong(t));
				e.add("TimeSheetEntryTagIds", tags);
			}
			st.touch(s);
			return obj("NewId", lng(e, "Id"));
		});
		on("DeleteTimeSheetEntry", r -> {
			for (JsonObject s : st.live("TimeSheets"))
				if (removeWhere(arr(s, "TimeSheetEntries"), "Id", r.l("Id"))) {
					st.touch(s);
					return true;
				}
			throw new ApiError(300, "Time sheet entry not found");
		});
		on("DeleteTimeSheet", r -> {
			st.remove(need("TimeSheets", r.l("Id")));
			return true;
		});
		on("SubmitTimeSheet", r -> {
			JsonObject s = need("TimeSheets", r.l("Id"));
			String file = "timesheet" + lng(s, "Id") + "-" + safe(r.s("SignatureImageFileName"));
			if (r.body.length > 0)
				saveFile(file, r.body);
			s.addProperty("Status", 1);
			s.addProperty("SubmissionDate", r.s("SubmissionDate"));
			s.addProperty("SignatureFile", file);
			st.touch(s);
			return true;
		});
		on("SaveForm", r -> {
			long temp = r.l("TempId");
			JsonObject def = st.get("Forms", r.s("FormId"));
			JsonObject job = st.get("Jobs", rid(r, "JobId"));
			JsonObject f = obj("FormId", r.s("FormId"), "FormName", str(def, "Name"), "JobId", rid(r, "JobId"), "TeamId", r.l("TeamId"),
					"EmployeeId", r.l("EmployeeId"), "FormDate", r.s("FormDate"), "FormDate2", r.s("FormDate2"), "JobNumText", r.s("JobNumText"),
					"EstimateNr", r.s("EstimateNr"), "TempId", temp, "ParentId", rid(r, "ParentId"), "SendToOffice", r.b("SendToOffice"),
					"SendToClient", r.b("SendToClient"), "Generate", r.b("Generate"), "Fields", formFields(r.s("Data")), "Pictures", new JsonArray());
			long id = lng(st.add("FormData", f), "Id");
			if (temp < 0)
				st.tempIds.put(temp, id);
			String guid = UUID.randomUUID().toString();
			st.add("Documents", obj("GuidString", guid, "LocationId", lng(job, "LocationId"), "JobId", rid(r, "JobId"), "FormDataId", id,
					"FormTitle", str(def, "Name").isEmpty() ? "Form" : str(def, "Name"), "FormType", 0, "Date", ms(LocalDateTime.now()),
					"JobNumText", r.s("JobNumText"), "EstimateNr", r.s("EstimateNr")));
			f.addProperty("DocumentGuid", guid);
			if (r.b("SendToClient") && job != null)
				email("Form", str(st.get("Contacts", lng(job, "ContactId")), "Email"), job, guid);
			return obj("OldId", temp, "NewId", id, "Id", id, "Guid", guid, "GuidString", guid);
		});
		on("UploadFormPicture", r -> {
			JsonObject f = need("FormData", rid(r, "Id"));
			String file = "form" + lng(f, "Id") + "-" + safe(r.s("FileName"));
			if (r.body.length == 0)
				throw new ApiError(300, "No picture data");
			saveFile(file, r.body);
			arr(f, "Pictures").add(obj("FieldId", r.s("FieldId"), "SectionId", r.s("SectionId"), "FileName", r.s("FileName"),
					"ImageType", r.l("ImageType"), "Link", link(file), "File", file));
			st.touch(f);
			return true;
		});
	}

	private JsonObject blockView(JsonObject b) {
		JsonObject v = b.deepCopy();
		v.addProperty("TimeCodeName", str(st.get("TimeCardCodes", lng(b, "TimeCodeId")), "CodeName"));
		v.addProperty("RoleName", str(st.get("TimeCardRoles", lng(b, "SubTypeId")), "SubType"));
		return v;
	}

	private JsonObject entry(long id) {
		for (JsonObject s : st.live("TimeSheets"))
			for (JsonElement e : arr(s, "TimeSheetEntries"))
				if (id > 0 && lng(e.getAsJsonObject(), "Id") == id)
					return e.getAsJsonObject();
		return null;
	}

	/** Form data XML (<fields><section><Id/><fields><field><Id/><Value/><Type/></field>...) as [{SectionId, Id, Value, Type}]. */
	private static JsonArray formFields(String xml) {
		JsonArray out = new JsonArray();
		Matcher sec = Pattern.compile("<section>\\s*<Id>(.*?)</Id>(.*?)</section>", Pattern.DOTALL).matcher(xml);
		StringBuilder rest = new StringBuilder();
		int last = 0;
		while (sec.find()) {
			rest.append(xml, last, sec.start());
			last = sec.end();
			fields(out, sec.group(2), unescape(sec.group(1)));
		}
		fields(out, rest.append(xml.substring(last)).toString(), "");
		return out;
	}

	private static void fields(JsonArray out, String xml, String section) {
		Matcher f = Pattern.compile("<field>\\s*<Id>(.*?)</Id>\\s*<Value>(.*?)</Value>\\s*<Type>(.*?)</Type>", Pattern.DOTALL).matcher(xml);
		while (f.find())
			out.add(obj("SectionId", section, "Id", unescape(f.group(1)), "Value", unescape(f.group(2)), "Type", unescape(f.group(3))));
	}

	/** Text lines of a document, made from the stored job, form or time card it belongs to. */
	private List<String> docLines(JsonObject doc) {
		List<String> l = new ArrayList<>();
		l.add(str(doc, "FormTitle"));
		LocalDateTime date = local(str(doc, "Date"));
		l.add("Date: " + (date == null ? "" : date.toLocalDate() + " " + date.toLocalTime()));
		JsonObject form = st.get("FormData", lng(doc, "FormDataId"));
		if (form != null)
			for (JsonElement e : arr(form, "Fields")) {
				JsonObject f = e.getAsJsonObject();
				l.add((str(f, "SectionId").isEmpty() ? "" : str(f, "SectionId") + "/") + str(f, "Id") + ": " + str(f, "Value"));
			}
		if (doc.has("PeriodStart")) {
			LocalDateTime from = local(str(doc, "PeriodStart")), to = local(str(doc, "PeriodEnd"));
			for (JsonObject b : st.where("TimeCardBlocks", "EmployeeId", lng(doc, "EmployeeId"))) {
				LocalDateTime in = local(str(b, "DateTimeIn")), out = local(str(b, "DateTimeOut"));
				if (in != null && inPeriod(in, from, to))
					l.add(blockView(b).get("TimeCodeName").getAsString() + ": " + in + " - " + (out == null ? "" : out) + " " + str(b, "ParentDesc"));
			}
		}
		JsonObject j = st.get("Jobs", lng(doc, "JobId"));
		if (j != null) {
			JsonObject v = jobView(j);
			l.add(str(v, "JobNumText") + " - " + str(v, "Subject") + " (" + str(v, "StatusName") + ", " + str(v, "SubstatusName") + ")");
			l.add("Customer: " + str(v, "CustomerName") + " " + str(v, "CompanyName"));
			l.add("Address: " + str(v, "Address1") + ", " + str(v, "City") + ", " + str(v, "StateOrProvince") + " " + str(v, "PostalCode"));
			l.add("Scheduled: " + str(v, "StartDate") + "  Team: " + str(v, "TeamName"));
			for (JsonElement e : arr(v, "JobLines")) {
				JsonObject x = e.getAsJsonObject();
				l.add("  " + str(x, "Description15") + "  " + num(dbl(x, "Qty")) + " x " + num(dbl(x, "Price")) + " = " + num(dbl(x, "LineTotal")));
			}
			l.add("Subtotal: " + num(dbl(v, "SubTotal")) + "  Tax: " + num(dbl(v, "Taxes")) + "  Total: " + num(dbl(v, "GrandTotal")));
			l.add("Payments: " + num(dbl(v, "PaymentsTotal")) + "  Balance due: " + num(dbl(v, "BalanceDue")));
			if (!str(v, "WorkOrderNotes").isEmpty())
				l.add("Notes: " + str(v, "WorkOrderNotes"));
			if (!str(v, "SignatureName").isEmpty())
				l.add("Signed by: " + str(v, "SignatureName"));
		}
		return l;
	}

	/** A one-page PDF showing the given lines. */
	static byte[] pdf(List<String> lines) {
		StringBuilder text = new StringBuilder("BT /F1 11 Tf 50 790 Td 15 TL\n");
		for (String s : lines)
			text.append('(').append(s.replaceAll("[^\\x20-\\x7E]", "?").replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") Tj T*\n");
		text.append("ET");
		String[] objs = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
				"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
				"<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
				"<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream"};
		StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
		int[] offsets = new int[objs.length];
		for (int i = 0; i < objs.length; i++) {
			offsets[i] = pdf.length();
			pdf.append(i + 1).append(" 0 obj\n").append(objs[i]).append("\nendobj\n");
		}
		int xref = pdf.length();
		pdf.append("xref\n0 ").append(objs.length + 1).append("\n0000000000 65535 f \n");
		for (int o : offsets)
			pdf.append(String.format("%010d 00000 n \n", o));
		pdf.append("trailer\n<< /Size ").append(objs.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
		return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
	}

	private long emp(Req r) {
		return lng(r.session, "EmployeeId");
	}

	private long team(Req r) {
		return lng(r.session, "TeamId");
	}

	/** A request id, with a temporary (negative) client id replaced by the id this server gave. */
	private long rid(Req r, String k) {
		return st.mapTemp(r.l(k));
	}

	private void temp(long temp, long id) {
		if (temp < 0)
			st.tempIds.put(temp, id);
	}

	private JsonObject need(String table, Object id) throws ApiError {
		JsonObject row = st.get(table, id);
		if (row == null)
			throw new ApiError(300, table + " " + id + " not found");
		return row;
	}

	/** The job of JobId, or of ScheduleId when the job id is not known. */
	private JsonObject job(Req r) throws ApiError {
		JsonObject j = st.get("Jobs", rid(r, "JobId"));
		if (j == null && r.l("ScheduleId") != 0) {
			List<JsonObject> l = st.where("Jobs", "ScheduleId", rid(r, "ScheduleId"));
			j = l.isEmpty() ? null : l.get(0);
		}
		if (j == null)
			throw new ApiError(300, "Job " + r.s("JobId") + " not found");
		return j;
	}

	private Object set(JsonObject row, String k, Object v) {
		put(row, k, v);
		st.touch(row);
		return true;
	}

	/** Copies numeric request parameters into a row: pairs of (parameter, field). */
	private void copy(JsonObject row, Req r, String... pairs) {
		for (int i = 0; i < pairs.length; i += 2)
			if (r.has(pairs[i]) && !r.s(pairs[i]).trim().isEmpty())
				row.addProperty(pairs[i + 1], r.l(pairs[i]));
	}

	private long setting(String k, long def) {
		JsonObject s = st.get("DeviceSettings", k);
		try {
			return s == null ? def : Long.parseLong(str(s, "value").trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	private JsonObject email(String type, Object to, JsonObject job, String guid) {
		JsonArray a = to instanceof JsonArray ? (JsonArray) to : new JsonArray();
		if (to instanceof String && !((String) to).trim().isEmpty())
			a.add(((String) to).trim());
		return st.add("Emails", obj("Type", type, "To", a, "JobId", lng(job, "JobId"), "DocumentGuid", guid, "Sent", ms(LocalDateTime.now())));
	}

	private void saveFile(String name, byte[] data) {
		st.files.put(name, data);
		JsonObject f = st.get("Files", name);
		if (f == null)
			st.add("Files", obj("Name", name, "Size", data.length, "Link", link(name)));
		else {
			f.addProperty("Size", data.length);
			st.touch(f);
		}
	}

	private String link(String file) {
		return bs.host() + "/files/" + file;
	}

	private static String safe(String name) {
		return name.replaceAll("[^A-Za-z0-9._-]", "_");
	}

	private static String name(JsonObject employee) {
		return (str(employee, "FirstName") + " " + str(employee, "LastName")).trim();
	}

	private static String customerName(JsonObject c) {
		String n = (str(c, "FirstName") + " " + str(c, "LastName")).trim();
		return n.isEmpty() ? str(c, "CompanyName") : n;
	}

	private static void def(JsonObject o, String k, Object v) {
		if (!o.has(k))
			put(o, k, v);
	}

	private static double round(double d) {
		return Math.round(d * 100) / 100.0;
	}

	/** A number as the client's decimal strings: 2.50 as "2.5", 3.0 as "3". */
	private static String num(double d) {
		return new BigDecimal(String.valueOf(d)).stripTrailingZeros().toPlainString();
	}

	/** Live rows of a table whose field is one of a comma-separated list of ids. */
	private List<JsonObject> byIds(String table, String field, String ids) {
		Set<String> set = csv(ids);
		List<JsonObject> res = new ArrayList<>();
		for (JsonObject x : st.live(table))
			if (set.contains(str(x, field)))
				res.add(x);
		return res;
	}

	private static Set<String> csv(String s) {
		Set<String> res = new LinkedHashSet<>();
		for (String t : s.replaceAll("[\\[\\]\" ]", "").split("[,;]"))
			if (!t.isEmpty())
				res.add(t);
		return res;
	}

	private static boolean contains(JsonArray a, Object v) {
		for (JsonElement e : a)
			if (String.valueOf(v).equals(key(e)))
				return true;
		return false;
	}

	private static boolean hasId(JsonArray a, long id) {
		for (JsonElement e : a)
			if (e.isJsonObject() && lng(e.getAsJsonObject(), "Id") == id)
				return true;
		return false;
	}

	private static boolean removeWhere(JsonArray a, String k, long v) {
		boolean any = false;
		for (Iterator<JsonElement> it = a.iterator(); it.hasNext(); ) {
			JsonElement e = it.next();
			if (e.isJsonObject() && lng(e.getAsJsonObject(), k) == v) {
				it.remove();
				any = true;
			}
		}
		return any;
	}

	private static String tag(String xml, String name) {
		Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(xml);
		return m.find() ? unescape(m.group(1)) : "";
	}

	/** Inner texts of every <name>...</name>, not unescaped (they may hold markup). */
	private static List<String> tags(String xml, String name) {
		List<String> res = new ArrayList<>();
		Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(xml);
		while (m.find())
			res.add(m.group(1));
		return res;
	}

	private static String unescape(String s) {
		return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
	}
}
