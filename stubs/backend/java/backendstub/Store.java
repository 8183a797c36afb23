// Stand-in for the product's backend (its data store): tables of JSON rows keyed by an id field,
// seeded from stubs/backend/seed.json, with the change stamps the client's paged sync reads.
package backendstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Store {

	/** Id field of each table; a table not listed uses "Id". */
	private static final Map<String, String> ID_FIELDS = new HashMap<>();
	static {
		String[] pairs = {"Companies", "CompanyId", "Devices", "Identifier", "DeviceSettings", "key", "CompanyProfiles", "ProfileId",
				"Teams", "TeamId", "Employees", "EmployeeId", "EquipmentStatuses", "StatusId", "PriceLevels", "PriceLevelID",
				"MarketingCodes", "MarketingCodeId", "TaxTypes", "TaxTypeId", "CustomerSubTypes", "CustSubTypeId", "AgreementTexts", "key",
				"TimeCardCodes", "TimeCodeId", "TimeCardRoles", "SubTypeId", "TimeCardBlocks", "TimeBlockId", "EstimateStatusSchema", "Status",
				"Customers", "CustomerID", "Locations", "LocationID", "Contacts", "ContactID", "Kits", "KitId", "Zones", "ZoneID",
				"ServConLines", "ServConLineId", "ServConLinePS", "LinkId", "ServConLineEquip", "LinkId", "EquipmentItems", "OSEquipID",
				"Jobs", "JobId", "JobLines", "LineId", "KitInstances", "KitInstId", "Payments", "TenderId", "Photos", "PhotoId",
				"Files", "Name", "Documents", "GuidString", "Tasks", "TaskId", "Sessions", "Key", "PushRegistrations", "Identifier",
				"SubStatuses", "RowId", "Calls", "Seq"};
		for (int i = 0; i < pairs.length; i += 2)
			ID_FIELDS.put(pairs[i], pairs[i + 1]);
	}

	final Map<String, List<JsonObject>> tables = new LinkedHashMap<>();
	final Map<String, byte[]> files = new HashMap<>();
	/** The company each company's row belongs to; rows not in it (devices, sessions, calls) are shared. */
	final Map<JsonObject, Long> owners = new IdentityHashMap<>();
	/** The company of the call being answered (its session's); 0 sees every company's rows. */
	long company;
	/** Temporary (negative) client ids mapped to the ids this server gave. */
	final Map<Long, Long> tempIds = new HashMap<>();
	/** Replies of applied requests by their UUID, so a retried request is not applied twice. */
	final Map<String, String> uuidReplies = new HashMap<>();
	private long lastTicks;
	private long nextId = 100000;

	static String idField(String table) {
		String f = ID_FIELDS.get(table);
		return f == null ? "Id" : f;
	}

	List<JsonObject> all(String table) {
		List<JsonObject> l = tables.get(table);
		if (l == null) {
			l = new ArrayList<>();
			tables.put(table, l);
		}
		return l;
	}

	static boolean deleted(JsonObject row) {
		return "D".equals(str(row, "LastChangeType"));
	}

	/** Rows of a table the current company sees, deleted ones too. */
	List<JsonObject> own(String table) {
		List<JsonObject> res = new ArrayList<>();
		for (JsonObject r : all(table)) {
			Long owner = owners.get(r);
			if (company == 0 || owner == null || owner == company)
				res.add(r);
		}
		return res;
	}

	List<JsonObject> live(String table) {
		List<JsonObject> res = new ArrayList<>();
		for (JsonObject r : own(table))
			if (!deleted(r))
				res.add(r);
		return res;
	}

	List<JsonObject> where(String table, String field, Object value) {
		List<JsonObject> res = new ArrayList<>();
		for (JsonObject r : live(table))
			if (String.valueOf(value).equals(key(r.get(field))))
				res.add(r);
		return res;
	}

	JsonObject get(String table, Object id) {
		if (id == null)
			return null;
		List<JsonObject> l = where(table, idField(table), id);
		return l.isEmpty() ? null : l.get(0);
	}

	/** Canonical text of an id value: numbers without a fraction, strings as they are. */
	static String key(JsonElement e) {
		if (e == null || e.isJsonNull() || !e.isJsonPrimitive())
			return null;
		JsonPrimitive p = e.getAsJsonPrimitive();
		if (p.isNumber()) {
			double d = p.getAsDouble();
			if (d == Math.rint(d) && Math.abs(d) < 1e15)
				return String.valueOf((long) d);
		}
		return p.getAsString();
	}

	synchronized long newId() {
		return nextId++;
	}

	/** .NET ticks of now, strictly increasing, for LastChangeMS. */
	long ticks() {
		long t = System.currentTimeMillis() * 10000L + 621355968000000000L;
		lastTicks = Math.max(t, lastTicks + 1);
		return lastTicks;
	}

	/** Adds a row; gives it a new numeric id when its id field is missing. */
	JsonObject add(String table, JsonObject row) {
		String f = idField(table);
		if (!row.has(f) || row.get(f).isJsonNull())
			row.addProperty(f, newId());
		row.addProperty("LastChangeMS", ticks());
		row.addProperty("LastChangeType", "I");
		all(table).add(row);
		if (company != 0)
			owners.put(row, company);
		return row;
	}

	void touch(JsonObject row) {
		row.addProperty("LastChangeMS", ticks());
		row.addProperty("LastChangeType", "U");
	}

	/** Deletes by marking: the row stays as a tombstone so the paged sync can report it. */
	void remove(JsonObject row) {
		row.addProperty("LastChangeMS", ticks());
		row.addProperty("LastChangeType", "D");
	}

	long mapTemp(long id) {
		Long m = id < 0 ? tempIds.get(id) : null;
		return m == null ? id : m;
	}

	/** Loads the seed: each entry of its "Companies" holds that company's tables in "Data". */
	void load(Path seed, String host) throws IOException {
		String text = new String(Files.readAllBytes(seed), StandardCharsets.UTF_8).replace("{{HOST}}", host);
		JsonObject root = JsonParser.parseString(text).getAsJsonObject();
		long start = ticks();
		for (JsonElement c : root.getAsJsonArray("Companies")) {
			JsonObject data = c.getAsJsonObject().remove("Data").getAsJsonObject();
			long id = lng(c.getAsJsonObject(), "CompanyId");
			data.add("Companies", list(Collections.singletonList(c.getAsJsonObject())));
			for (Entry<String, JsonElement> e : data.entrySet()) {
				for (JsonElement el : e.getValue().getAsJsonArray()) {
					JsonObject row = expand(el).getAsJsonObject();
					if (e.getKey().equals("Files")) {
						files.put(str(row, "Name"), Base64.getDecoder().decode(str(row, "Base64")));
						row.remove("Base64");
					}
					if (e.getKey().equals("Jobs"))
						dayToStart(row);
					if (e.getKey().equals("SubStatuses"))
						row.addProperty("RowId", all("SubStatuses").size() + 1);
					if (e.getKey().equals("Devices"))
						row.addProperty("CompanyId", id);
					else
						owners.put(row, id);
					row.addProperty("LastChangeMS", start);
					row.addProperty("LastChangeType", "I");
					all(e.getKey()).add(row);
					String idv = key(row.get(idField(e.getKey())));
					if (idv != null && idv.matches("\\d{1,12}"))
						nextId = Math.max(nextId, Long.parseLong(idv) + 1);
				}
			}
		}
	}

	/** A job row's Day (offset from today) and StartTime (seconds, null = any time: no StartDateTime) become its StartDateTime. */
	static void dayToStart(JsonObject row) {
		if (!row.has("Day"))
			return;
		JsonElement st = row.get("StartTime");
		if (st != null && !st.isJsonNull())
			row.addProperty("StartDateTime", ms(LocalDate.now().plusDays(lng(row, "Day")).atStartOfDay().plusSeconds(st.getAsLong())));
		row.remove("Day");
	}

	private static final Pattern MACRO = Pattern.compile("@(ms|iso|isoz|date)\\((-?\\d+)(?:,(\\d\\d):(\\d\\d))?\\)");

	/** Replaces the seed's date macros (see seed.json's _comment) with dates relative to today. */
	private static JsonElement expand(JsonElement e) {
		if (e.isJsonObject()) {
			JsonObject o = new JsonObject();
			for (Entry<String, JsonElement> m : e.getAsJsonObject().entrySet())
				o.add(m.getKey(), expand(m.getValue()));
			return o;
		}
		if (e.isJsonArray()) {
			JsonArray a = new JsonArray();
			for (JsonElement x : e.getAsJsonArray())
				a.add(expand(x));
			return a;
		}
		if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
			Matcher m = MACRO.matcher(e.getAsString());
			if (m.matches()) {
				LocalDateTime t = LocalDate.now().plusDays(Long.parseLong(m.group(2))).atStartOfDay();
				if (m.group(3) != null)
					t = t.plusHours(Integer.parseInt(m.group(3))).plusMinutes(Integer.parseInt(m.group(4)));
				switch (m.group(1)) {
					case "ms": return new JsonPrimitive(ms(t));
					case "iso": return new JsonPrimitive(isoLocal(t));
					case "isoz": return new JsonPrimitive(isoOffset(t));
					default: return new JsonPrimitive(t.toLocalDate().toString());
				}
			}
		}
		return e;
	}

	static final ZoneId ZONE = ZoneId.systemDefault();
	private static final DateTimeFormatter LOCAL = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

	/** .NET JSON date ("/Date(ms+hhmm)/") of a local date-time. */
	static String ms(LocalDateTime t) {
		return ms(t.atZone(ZONE).toInstant().toEpochMilli());
	}

	static String ms(long epochMs) {
		int off = ZONE.getRules().getOffset(Instant.ofEpochMilli(epochMs)).getTotalSeconds() / 60;
		return String.format("/Date(%d%s%02d%02d)/", epochMs, off < 0 ? "-" : "+", Math.abs(off) / 60, Math.abs(off) % 60);
	}

	static String isoLocal(LocalDateTime t) {
		return t.format(LOCAL);
	}

	static String isoOffset(LocalDateTime t) {
		return t.atZone(ZONE).toOffsetDateTime().format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
	}

	/** Local date-time of any date text the client sends or the store holds; null when blank or unreadable. */
	static LocalDateTime local(String s) {
		if (s == null || s.trim().isEmpty() || s.equals("null"))
			return null;
		s = s.trim().replace(' ', '+');
		try {
			if (s.startsWith("/Date(")) {
				Matcher m = Pattern.compile("/Date\\((-?\\d+)").matcher(s);
				if (m.find())
					return LocalDateTime.ofInstant(Instant.ofEpochMilli(Long.parseLong(m.group(1))), ZONE);
				return null;
			}
			if (s.length() == 10)
				return LocalDate.parse(s).atStartOfDay();
			if (s.endsWith("Z") || s.matches(".*[+-]\\d\\d:?\\d\\d$"))
				return OffsetDateTime.parse(s.matches(".*[+-]\\d{4}$") ? s.substring(0, s.length() - 2) + ":" + s.substring(s.length() - 2) : s)
						.atZoneSameInstant(ZONE).toLocalDateTime();
			return LocalDateTime.parse(s);
		} catch (Exception e) {
			return null;
		}
	}

	static LocalDate date(String s) {
		LocalDateTime t = local(s);
		return t == null ? null : t.toLocalDate();
	}

	static int secondsOfDay(LocalDateTime t) {
		return t.toLocalTime().toSecondOfDay();
	}

	static LocalDateTime at(LocalDate d, long seconds) {
		return d.atTime(LocalTime.MIDNIGHT).plusSeconds(seconds);
	}

	static String nowUtc() {
		return LocalDateTime.now(ZoneOffset.UTC).format(LOCAL);
	}

	static String str(JsonObject o, String k) {
		JsonElement e = o == null ? null : o.get(k);
		return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
	}

	static long lng(JsonObject o, String k) {
		try {
			return Long.parseLong(str(o, k).trim());
		} catch (NumberFormatException e) {
			return (long) dbl(o, k);
		}
	}

	static double dbl(JsonObject o, String k) {
		try {
			return Double.parseDouble(str(o, k).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	static boolean bool(JsonObject o, String k) {
		String s = str(o, k);
		return s.equalsIgnoreCase("true") || s.equals("1");
	}

	static JsonArray arr(JsonObject o, String k) {
		JsonElement e = o.get(k);
		if (e == null || !e.isJsonArray()) {
			e = new JsonArray();
			o.add(k, e);
		}
		return e.getAsJsonArray();
	}

	/** Puts a Java value into a JSON object: null, String, Number, Boolean or JsonElement. */
	static void put(JsonObject o, String k, Object v) {
		if (v == null)
			o.add(k, JsonNull.INSTANCE);
		else if (v instanceof JsonElement)
			o.add(k, (JsonElement) v);
		else if (v instanceof Number)
			o.addProperty(k, (Number) v);
		else if (v instanceof Boolean)
			o.addProperty(k, (Boolean) v);
		else
			o.addProperty(k, v.toString());
	}

	static JsonObject obj(Object... kv) {
		JsonObject o = new JsonObject();
		for (int i = 0; i < kv.length; i += 2)
			put(o, (String) kv[i], kv[i + 1]);
		return o;
	}

	static JsonArray list(Iterable<JsonObject> rows) {
		JsonArray a = new JsonArray();
		for (JsonObject r : rows)
			a.add(r);
		return a;
	}
}
