// Stand-in for the product's backend: a small HTTP server on 127.0.0.1 answering the one URL the
// client calls with ?Method=<Name> in the JSON envelope {"Success","Data","Error":{"Code","Message"}},
// keeping its data in a Store seeded from stubs/backend/seed.json, and serving uploaded files
// (/files/<name>) and generated PDF documents (/docs/<guid>.pdf).
package backendstub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class BackendStub {

	static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

	private final HttpServer server;
	private final ExecutorService executor;
	final Store store = new Store();
	private final Ops ops;

	private BackendStub(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "backendstub");
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(executor);
		server.createContext("/", this::handle);
		store.load(Paths.get("stubs/backend/seed.json"), host());
		ops = new Ops(this);
	}

	/** Starts a server on 127.0.0.1:port (0 = a free port), loaded with the seed data. */
	public static BackendStub start(int port) throws IOException {
		BackendStub s = new BackendStub(port);
		s.server.start();
		return s;
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** Base URL the client puts "?Method=..." after (its WS_URL setting). */
	public String url() {
		return host() + "/sapi/";
	}

	String host() {
		return "http://127.0.0.1:" + port();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	/** Live rows of a table (e.g. "Jobs", "JobLines", "Payments", "Photos", "Calls"), as copies. */
	public List<JsonObject> rows(String table) {
		synchronized (store) {
			List<JsonObject> res = new ArrayList<>();
			for (JsonObject r : store.live(table))
				res.add(r.deepCopy());
			return res;
		}
	}

	/** Live rows of a table that one company's devices see (its own and the shared ones), as copies. */
	public List<JsonObject> rows(String table, long companyId) {
		synchronized (store) {
			store.company = companyId;
			try {
				return rows(table);
			} finally {
				store.company = 0;
			}
		}
	}

	/** One live row of a table by its id (JobId for "Jobs", LineId for "JobLines", ...), or null. */
	public JsonObject row(String table, Object id) {
		synchronized (store) {
			JsonObject r = store.get(table, id);
			return r == null ? null : r.deepCopy();
		}
	}

	/**
	 * Adds a row to a table, or replaces the live row with the same id (e.g. a "DeviceSettings"
	 * {key, value}) for the company it belongs to; a "Jobs" row may give Day and StartTime as the
	 * seed does; a row with LastChangeType "D" is stored deleted.
	 */
	public void put(String table, JsonObject row) {
		synchronized (store) {
			JsonObject r = row.deepCopy();
			if (table.equals("Jobs"))
				Store.dayToStart(r);
			JsonObject old = store.get(table, Store.key(r.get(Store.idField(table))));
			if (old != null)
				store.all(table).remove(old);
			store.add(table, r);
			if (old != null)
				store.owners.put(r, store.owners.remove(old));
			if (Store.deleted(row))
				store.remove(r);
		}
	}

	/** Bytes of a stored file (uploaded photo, signature, log) by its name in table "Files". */
	public byte[] file(String name) {
		synchronized (store) {
			return store.files.get(name);
		}
	}

	/** Drops every session, so the next call answers error 100 and the client logs in again. */
	public void invalidateSessions() {
		synchronized (store) {
			store.all("Sessions").clear();
		}
	}

	public static void main(String[] a) throws IOException {
		BackendStub s = start(a.length > 0 ? Integer.parseInt(a[0]) : 8080);
		System.out.println(s.url());
	}

	/** One call: its parameters (query and form fields, names in any letter case) and raw body. */
	static final class Req {
		final Map<String, String> p = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		byte[] body = new byte[0];
		String method = "";
		JsonObject session;

		boolean has(String k) {
			return p.containsKey(k);
		}

		String s(String k) {
			String v = p.get(k);
			return v == null ? "" : v;
		}

		double d(String k) {
			try {
				return Double.parseDouble(s(k).trim());
			} catch (NumberFormatException e) {
				return 0;
			}
		}

		long l(String k) {
			try {
				return Long.parseLong(s(k).trim());
			} catch (NumberFormatException e) {
				return (long) d(k);
			}
		}

		int i(String k) {
			return (int) d(k);
		}

		boolean b(String k) {
			return s(k).equalsIgnoreCase("true") || s(k).equals("1");
		}
	}

	/** Error reply: {"Success":false,"Error":{"Code","Message"}}. */
	static final class ApiError extends Exception {
		final int code;

		ApiError(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	/** A reply that is not an envelope (file bytes). */
	static final class Raw {
		final byte[] bytes;
		final String type;

		Raw(byte[] bytes, String type) {
			this.bytes = bytes;
			this.type = type;
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		Object reply;
		try {
			String path = ex.getRequestURI().getRawPath();
			Req r = new Req();
			parse(ex.getRequestURI().getRawQuery(), r.p);
			r.body = read(ex.getRequestBody());
			String ct = ex.getRequestHeaders().getFirst("Content-Type");
			if (ct != null && ct.contains("x-www-form-urlencoded")) {
				Map<String, String> form = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
				parse(new String(r.body, StandardCharsets.UTF_8), form);
				for (Map.Entry<String, String> e : form.entrySet())
					r.p.put(e.getKey(), e.getValue());
			}
			synchronized (store) {
				if (path.startsWith("/files/") || path.startsWith("/docs/"))
					reply = ops.resource(decode(path));
				else
					reply = ops.call(r);
			}
		} catch (ApiError e) {
			reply = error(e.code, e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			reply = error(999, "Server error: " + e);
		}
		byte[] out;
		String type;
		if (reply instanceof Raw) {
			out = ((Raw) reply).bytes;
			type = ((Raw) reply).type;
		} else {
			out = reply.toString().getBytes(StandardCharsets.UTF_8);
			type = "application/json; charset=utf-8";
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, out.length == 0 ? -1 : out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	static String ok(JsonElement data) {
		JsonObject o = new JsonObject();
		o.addProperty("Success", true);
		o.add("Data", data == null ? JsonNull.INSTANCE : data);
		o.add("Error", JsonNull.INSTANCE);
		return GSON.toJson(o);
	}

	static String error(int code, String message) {
		JsonObject o = new JsonObject();
		o.addProperty("Success", false);
		o.add("Data", JsonNull.INSTANCE);
		o.add("Error", Store.obj("Code", code, "Message", message));
		return GSON.toJson(o);
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0; )
			bo.write(buf, 0, n);
		return bo.toByteArray();
	}

	/** Parses k=v&k=v leniently: empty parts are skipped, bad %-escapes are kept as they are. */
	static void parse(String q, Map<String, String> into) {
		if (q == null)
			return;
		for (String part : q.split("&")) {
			if (part.isEmpty())
				continue;
			int eq = part.indexOf('=');
			String k = decode(eq < 0 ? part : part.substring(0, eq));
			if (!k.isEmpty())
				into.put(k, eq < 0 ? "" : decode(part.substring(eq + 1)));
		}
	}

	static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (IllegalArgumentException | UnsupportedEncodingException e) {
			return s.replace('+', ' ');
		}
	}
}
