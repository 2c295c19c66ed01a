/*
 * Stand-in for the LMS, the app's backend (no real server can be had). A small HTTP server on
 * 127.0.0.1 (JDK com.sun.net.httpserver) that answers the client's calls under
 * /services/velbetec_rest/ from its requests and its own state: accounts, sessions with expiry,
 * progress reports, feedback. The state lives in a properties file in the state folder, so a
 * restart keeps the sessions the app holds. Its licence endpoint always refuses (code 3: the app
 * runs as a trial) and every purchase report is refused (104: it can verify no payment).
 * It also serves the data folder: catalogue.xml (@BASE@ replaced by the base URL), unit zips made
 * from units/<id>/, strings/<unitId>/<file>, img/<name> and the plans file plans.xml.
 * Run on its own: LmsServer [port [dataDir [stateDir]]].
 */
package com.velbetec.stubs.lms;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class LmsServer {
	private static final String REST = "/services/velbetec_rest/";
	private static final long SESSION_LIFETIME_MS = 24L * 60 * 60 * 1000;
	private static final int MAX_DEVICES = 3;
	private static final List<String> PURCHASE_REPORTS = Arrays.asList("AndroidMarketInAppPurchaseDone",
			"BlueViaInAppPurchaseDone", "AmazonAppstoreInAppPurchaseDone", "SamsungInAppPurchaseDone", "Payment",
			"InPlatPay", "VerifyPayPalPayment", "Subscribe", "Unsubscribe", "OneTimeCharge");

	private final File mDataDir;
	private final File mStateDir;
	private final File mStateFile;
	private final Properties mState = new Properties();
	private final SecureRandom mRandom = new SecureRandom();
	private HttpServer mServer;
	private int mPort;

	/** A refused call: its LMS result code. */
	private static class Refusal extends Exception {
		final int code;

		Refusal(int code) {
			super("LMS result code " + code);
			this.code = code;
		}
	}

	public LmsServer(File dataDir, File stateDir) {
		mDataDir = dataDir;
		mStateDir = stateDir;
		mStateFile = new File(stateDir, "lms-state.properties");
		if (mStateFile.exists()) {
			try (InputStream in = new FileInputStream(mStateFile)) {
				mState.load(in);
			} catch (IOException e) {
				throw new IllegalStateException("Can't read " + mStateFile, e);
			}
		}
	}

	public int start(int port) throws IOException {
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		mServer.createContext("/", this::handle);
		mServer.start();
		mPort = mServer.getAddress().getPort();
		return mPort;
	}

	public void stop() {
		if (mServer != null) {
			mServer.stop(0);
			mServer = null;
		}
	}

	public String getBaseUrl() {
		return "http://127.0.0.1:" + mPort;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
		File data = new File(args.length > 1 ? args[1] : "stubs/lms-data");
		File state = new File(args.length > 2 ? args[2] : System.getProperty("java.io.tmpdir") + "/lms-state");
		LmsServer server = new LmsServer(data, state);
		server.start(port);
		System.out.println("LMS stand-in at " + server.getBaseUrl() + " serving " + data + ", state in " + state);
	}

	// ---- HTTP ----

	private synchronized void handle(HttpExchange ex) throws IOException {
		final String path = ex.getRequestURI().getPath();
		int status = 200;
		String type = "text/xml; charset=utf-8";
		byte[] body;
		try {
			if (path.startsWith(REST)) {
				body = call(path.substring(REST.length()), ex.getRequestMethod(), params(ex)).getBytes(StandardCharsets.UTF_8);
			} else if (path.matches("/units/\\d+\\.zip")) {
				type = "application/zip";
				body = zipUnit(path.substring("/units/".length(), path.length() - ".zip".length()));
			} else if (path.matches("/(strings/\\d+|img)/[\\w.-]+")) {
				File file = new File(mDataDir, path.substring(1));
				type = path.endsWith(".png") ? "image/png" : path.endsWith(".jpg") ? "image/jpeg" : type;
				body = file.isFile() ? Files.readAllBytes(file.toPath()) : null;
			} else {
				body = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			body = result(255, "").getBytes(StandardCharsets.UTF_8);
		}
		if (body == null) {
			status = 404;
			body = result(255, "").getBytes(StandardCharsets.UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	/** The query string's and the form body's parameters. */
	private static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		parseForm(ex.getRequestURI().getRawQuery(), params);
		parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
		return params;
	}

	private static void parseForm(String form, Map<String, String> into) {
		if (form == null || form.isEmpty()) {
			return;
		}
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			into.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
	}

	private static String result(int code, String content) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<Result><ResultCode>" + code + "</ResultCode>" + content + "</Result>";
	}

	private static String element(String name, String text) {
		return "<" + name + ">" + esc(text) + "</" + name + ">";
	}

	private static String esc(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	// ---- the calls ----

	private String call(String name, String method, Map<String, String> p) throws Exception {
		try {
			switch (name) {
				case "Authenticate":
					return authenticate(p);
				case "Register":
					return register(p);
				case "ChangeCredentials":
					return changeCredentials(p);
				case "ForgotCredentials":
					String email = required(p, "email");
					return result(!email.isEmpty() && accountOfEmail(email) != null ? 0 : 2, "");
				case "UserLicense":
					// The licence server: it always refuses, so the app runs as a trial.
					return result(3, "");
				case "ListUnitsMetadata":
					account(p);
					return result(0, catalogue());
				case "GetUnit":
					return getUnit(p);
				case "ClientProgressReport":
				case "ClientProgressReportV3":
					return "GET".equals(method) ? syncProgress(p) : reportProgress(p);
				case "Feedback":
					return feedback(p);
				case "PurchasePlan":
					return purchasePlans(p);
				default:
					if (PURCHASE_REPORTS.contains(name)) {
						// No payment can be verified here, so no purchase report is accepted.
						account(p);
						String planId = p.containsKey("plan_id") ? p.get("plan_id") : p.get("planId");
						return result(planId != null && plan(planId) == null ? 103 : 104, "");
					}
					return null;
			}
		} catch (Refusal r) {
			return result(r.code, "");
		}
	}

	private static String required(Map<String, String> p, String name) throws Refusal {
		String value = p.get(name);
		if (value == null) {
			throw new Refusal(23);
		}
		return value;
	}

	/** The account of the request's session_id: 12 when unknown, 18 when expired. */
	private String account(Map<String, String> p) throws Refusal {
		String session = mState.getProperty("session." + required(p, "session_id"));
		if (session == null) {
			throw new Refusal(12);
		}
		String[] s = session.split(",");
		if (Long.parseLong(s[1]) < System.currentTimeMillis()) {
			throw new Refusal(18);
		}
		return s[0];
	}

	private String accountOfName(String name) {
		return mState.getProperty("name." + name);
	}

	private String accountOfEmail(String email) {
		for (String key : mState.stringPropertyNames()) {
			if (key.startsWith("account.") && key.endsWith(".email") && email.equalsIgnoreCase(mState.getProperty(key))) {
				return key.substring("account.".length(), key.length() - ".email".length());
			}
		}
		return null;
	}

	private String get(String account, String field) {
		return mState.getProperty("account." + account + "." + field, "");
	}

	private void set(String account, String field, String value) {
		mState.setProperty("account." + account + "." + field, value);
	}

	private String createAccount(String name, String password, String email) {
		int next = Integer.parseInt(mState.getProperty("next.account", "1"));
		mState.setProperty("next.account", Integer.toString(next + 1));
		String account = "a" + next;
		mState.setProperty("name." + name, account);
		set(account, "name", name);
		set(account, "password", password);
		set(account, "email", email);
		return account;
	}

	private static void checkCredentials(String name, String password) throws Refusal {
		if (name.trim().isEmpty()) {
			throw new Refusal(5);
		}
		if (password.isEmpty()) {
			throw new Refusal(6);
		}
	}

	private String credentials(int code, String account) {
		return result(code, element("Username", get(account, "name")) + element("Password", get(account, "password")));
	}

	private String register(Map<String, String> p) throws Refusal, IOException {
		String name = required(p, "user_name");
		String password = required(p, "password");
		String email = p.containsKey("email") ? p.get("email") : "";
		checkCredentials(name, password);
		String account = accountOfName(name);
		int code = 0;
		if (account == null) {
			account = createAccount(name, password, email);
		} else if (!get(account, "password").equals(password)) {
			throw new Refusal(4);
		} else {
			code = 1;
		}
		String device = p.get("marketing_id");
		if (device != null) {
			List<String> devices = new ArrayList<String>(Arrays.asList(get(account, "devices").split(",")));
			devices.remove("");
			if (!devices.contains(device)) {
				if (devices.size() >= MAX_DEVICES) {
					throw new Refusal(10001);
				}
				devices.add(device);
				set(account, "devices", String.join(",", devices));
			}
		}
		save();
		return credentials(code, account);
	}

	private String changeCredentials(Map<String, String> p) throws Refusal, IOException {
		String account = account(p);
		String name = required(p, "new_user_name");
		String password = required(p, "new_password");
		checkCredentials(name, password);
		String owner = accountOfName(name);
		int code = 0;
		if (owner == null) {
			// A new name: this account takes it.
			mState.remove("name." + get(account, "name"));
			mState.setProperty("name." + name, account);
			set(account, "name", name);
			set(account, "password", password);
			if (name.contains("@")) {
				set(account, "email", name);
			}
		} else if (owner.equals(account)) {
			set(account, "password", password);
		} else if (get(owner, "password").equals(password)) {
			// An existing account: the session now belongs to it.
			String session = required(p, "session_id");
			mState.setProperty("session." + session, owner + "," + mState.getProperty("session." + session).split(",")[1]);
			account = owner;
			code = 1;
		} else {
			throw new Refusal(4);
		}
		save();
		return credentials(code, account);
	}

	private String authenticate(Map<String, String> p) throws Refusal, IOException {
		String account;
		String fbToken = p.get("fb_token");
		if (fbToken != null) {
			String fbUser = facebookUserOf(fbToken);
			if (fbUser == null) {
				throw new Refusal(255);
			}
			account = mState.getProperty("fb." + fbUser);
			if (account == null) {
				account = p.containsKey("session_id") && mState.containsKey("session." + p.get("session_id"))
						? account(p) : createAccount("fb_" + fbUser, "", "");
				mState.setProperty("fb." + fbUser, account);
			}
		} else {
			account = accountOfName(required(p, "user_name"));
			if (account == null || !get(account, "password").equals(p.containsKey("password") ? p.get("password") : "")) {
				throw new Refusal(2);
			}
		}
		long now = System.currentTimeMillis();
		String session = randomHex(16);
		mState.setProperty("session." + session, account + "," + (now + SESSION_LIFETIME_MS));
		save();
		String key = randomHex(16);
		String content = element("SessionID", session)
				+ element("RemoteResourceKey", key)
				+ element("RemoteResourceSignature", sha256(key + ":" + session))
				+ element("UnitsMetadataVersion", sha256(catalogue()).substring(0, 16))
				+ element("SupportedLanguages", String.join(",", languages()))
				+ element("Username", get(account, "name"))
				+ element("AdProvider", "")
				+ element("CurrentServerUtcTime", lmsDate(now))
				+ element("LmsSessionExpirationDate", lmsDate(now + SESSION_LIFETIME_MS));
		return result(0, content);
	}

	private String feedback(Map<String, String> p) throws Refusal, IOException {
		String account = account(p);
		try (FileWriter out = new FileWriter(new File(mStateDir, "feedback.txt"), StandardCharsets.UTF_8, true)) {
			out.write("From: " + get(account, "name") + "\nTo: " + required(p, "to") + "\nSubject: " + required(p, "subject")
					+ "\n\n" + required(p, "content") + "\n\n");
		}
		return result(0, "");
	}

	// ---- progress ----

	private String reportProgress(Map<String, String> p) throws Refusal, IOException {
		String account = account(p);
		JsonArray reports = JsonParser.parseString(required(p, "report")).getAsJsonArray();
		JsonArray kept = storedReports(account);
		for (JsonElement report : reports) {
			report.getAsJsonObject().addProperty("received", System.currentTimeMillis());
			kept.add(report);
		}
		mState.setProperty("progress." + account, kept.toString());
		save();
		return result(0, "");
	}

	private JsonArray storedReports(String account) {
		return JsonParser.parseString(mState.getProperty("progress." + account, "[]")).getAsJsonArray();
	}

	/** The progress received after server_utc_time: best level per category, best grade per branch, last quiz per unit. */
	private String syncProgress(Map<String, String> p) throws Refusal {
		String account = account(p);
		long since = p.containsKey("server_utc_time") ? Long.parseLong(p.get("server_utc_time")) : 0;
		String unitFilter = p.get("unit_id");
		Map<String, Integer> levels = new LinkedHashMap<String, Integer>();
		Map<String, Map<Integer, JsonObject>> branches = new LinkedHashMap<String, Map<Integer, JsonObject>>();
		Map<String, JsonObject> quizzes = new HashMap<String, JsonObject>();
		for (JsonElement element : storedReports(account)) {
			JsonObject r = element.getAsJsonObject();
			if (r.get("received").getAsLong() <= since
					|| (unitFilter != null && r.has("unit_id") && !unitFilter.equals(r.get("unit_id").getAsString()))) {
				continue;
			}
			if (r.has("new_level")) {
				levels.merge(r.get("category_id").getAsString(), r.get("new_level").getAsInt(), Math::max);
			} else if (r.has("branch_id")) {
				Map<Integer, JsonObject> unit = branches.computeIfAbsent(r.get("unit_id").getAsString(), k -> new LinkedHashMap<Integer, JsonObject>());
				JsonObject best = unit.get(r.get("branch_id").getAsInt());
				if (best == null || best.get("branch_grade").getAsDouble() <= r.get("branch_grade").getAsDouble()) {
					unit.put(r.get("branch_id").getAsInt(), r);
				}
			} else if (r.has("questions_answered")) {
				quizzes.put(r.get("unit_id").getAsString(), r);
			}
		}
		StringBuilder xml = new StringBuilder(element("LastSync", Long.toString(System.currentTimeMillis())));
		for (Map.Entry<String, Integer> level : levels.entrySet()) {
			xml.append("<Category id=\"").append(esc(level.getKey())).append("\" level=\"").append(level.getValue()).append("\"/>");
		}
		// A unit is sent only with branches: the client requires at least one.
		for (Map.Entry<String, Map<Integer, JsonObject>> unit : branches.entrySet()) {
			xml.append("<Unit id=\"").append(unit.getKey()).append("\">");
			for (JsonObject b : unit.getValue().values()) {
				xml.append("<Branch id=\"").append(b.get("branch_id").getAsInt())
						.append("\" grade=\"").append(b.get("branch_grade").getAsDouble())
						.append("\" practiced_sentences=\"").append(b.has("practiced_sentences") ? b.get("practiced_sentences").getAsInt() : 0)
						.append("\"/>");
			}
			JsonObject q = quizzes.get(unit.getKey());
			if (q != null) {
				xml.append("<Quiz questions_answered=\"").append(q.get("questions_answered").getAsInt())
						.append("\" correct_answers=\"").append(q.get("correct_answers").getAsInt()).append("\"/>");
			}
			xml.append("</Unit>");
		}
		return result(0, xml.toString());
	}

	// ---- content ----

	/** catalogue.xml without its prolog, @BASE@ replaced; an empty catalogue when there is none. */
	private String catalogue() throws IOException {
		File file = new File(mDataDir, "catalogue.xml");
		if (!file.isFile()) {
			return "<UnitsMetadata/>";
		}
		String xml = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		return xml.replaceFirst("^\\s*<\\?xml[^>]*\\?>", "").trim().replace("@BASE@", getBaseUrl());
	}

	private Document parse(String xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new java.io.ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	/** The category element that lists the unit, or null. */
	private Element categoryOfUnit(Document catalogue, String unitId) {
		NodeList units = catalogue.getElementsByTagName("UnitMetadata");
		for (int i = 0; i < units.getLength(); i++) {
			Element unit = (Element) units.item(i);
			if (unitId.equals(unit.getAttribute("unitId"))) {
				return (Element) unit.getParentNode();
			}
		}
		return null;
	}

	/** 15 for a unit beyond its category's free units (there is no licence), 10 for one the catalogue or the data folder lacks. */
	private String getUnit(Map<String, String> p) throws Exception {
		account(p);
		String unitId = required(p, "unit_id");
		Element category = categoryOfUnit(parse(catalogue()), unitId);
		if (category == null) {
			return result(10, "");
		}
		NodeList units = category.getElementsByTagName("UnitMetadata");
		int index = 0;
		while (!unitId.equals(((Element) units.item(index)).getAttribute("unitId"))) {
			index++;
		}
		boolean free = "true".equalsIgnoreCase(((Element) units.item(index)).getAttribute("isFree"))
				|| index < Integer.parseInt(category.getAttribute("freeUnits"));
		if (!free) {
			return result(15, "");
		}
		return new File(mDataDir, "units/" + unitId).isDirectory()
				? result(0, element("URL", getBaseUrl() + "/units/" + unitId + ".zip")) : result(10, "");
	}

	private byte[] zipUnit(String unitId) throws IOException {
		File dir = new File(mDataDir, "units/" + unitId);
		if (!dir.isDirectory()) {
			return null;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			addToZip(zip, dir, "");
		}
		return bytes.toByteArray();
	}

	private static void addToZip(ZipOutputStream zip, File dir, String prefix) throws IOException {
		File[] files = dir.listFiles();
		Arrays.sort(files);
		for (File file : files) {
			if (file.isDirectory()) {
				addToZip(zip, file, prefix + file.getName() + "/");
			} else {
				zip.putNextEntry(new ZipEntry(prefix + file.getName()));
				zip.write(Files.readAllBytes(file.toPath()));
				zip.closeEntry();
			}
		}
	}

	/** The locales of strings/<unitId>/Strings-<locale>.xml, "en" first; "en" alone when there are none. */
	private List<String> languages() {
		TreeSet<String> locales = new TreeSet<String>();
		File[] units = new File(mDataDir, "strings").listFiles();
		for (File unit : units == null ? new File[0] : units) {
			for (String name : unit.list()) {
				if (name.matches("Strings-.+\\.xml")) {
					locales.add(name.substring("Strings-".length(), name.length() - ".xml".length()));
				}
			}
		}
		List<String> languages = new ArrayList<String>();
		languages.add("en");
		locales.remove("en");
		languages.addAll(locales);
		return languages;
	}

	// ---- plans ----

	private Document plans() throws Exception {
		File file = new File(mDataDir, "plans.xml");
		String xml = file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "<Plans/>";
		return parse(xml.replace("@BASE@", getBaseUrl()));
	}

	private Element plan(String planId) throws Exception {
		NodeList plans = plans().getElementsByTagName("Plan");
		for (int i = 0; i < plans.getLength(); i++) {
			if (planId.equals(((Element) plans.item(i)).getAttribute("id"))) {
				return (Element) plans.item(i);
			}
		}
		return null;
	}

	/** Application scope: the plans of scope "application". Unit scope: the plans that cover the unit's category. */
	private String purchasePlans(Map<String, String> p) throws Exception {
		account(p);
		required(p, "biller_id");
		String scope = required(p, "scope");
		String category = null;
		if ("unit".equals(scope)) {
			Element c = categoryOfUnit(parse(catalogue()), required(p, "unit_id"));
			if (c == null) {
				return result(10, "<Plans/>");
			}
			category = c.getAttribute("id");
		}
		Document plans = plans();
		NodeList list = plans.getElementsByTagName("Plan");
		for (int i = list.getLength() - 1; i >= 0; i--) {
			Element plan = (Element) list.item(i);
			String categories = "," + plan.getElementsByTagName("categories").item(0).getTextContent().trim() + ",";
			boolean offered = category == null ? "application".equals(plan.getAttribute("scope"))
					: categories.contains("," + category + ",");
			if (!offered) {
				plan.getParentNode().removeChild(plan);
			}
		}
		StringWriter xml = new StringWriter();
		javax.xml.transform.Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		transformer.transform(new DOMSource(plans.getDocumentElement()), new StreamResult(xml));
		return result(0, xml.toString());
	}

	// ---- helpers ----

	/**
	 * The Facebook user a token of the Facebook stand-in (com.facebook.Session: "fbstub-" and the
	 * decimal user id) names, or null for a token it did not issue.
	 */
	private static String facebookUserOf(String token) {
		return token.matches("fbstub-\\d+") ? token.substring("fbstub-".length()) : null;
	}

	private void save() throws IOException {
		mStateDir.mkdirs();
		try (OutputStream out = new FileOutputStream(mStateFile)) {
			mState.store(out, "LMS stand-in state");
		}
	}

	private String randomHex(int bytes) {
		byte[] b = new byte[bytes];
		mRandom.nextBytes(b);
		return hex(b);
	}

	private static String sha256(String text) {
		try {
			return hex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}

	private static String lmsDate(long ms) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(ms));
	}
}
