/*
 * Stands in for the show's server, which cannot be had: the attendee web service (webServiceURL,
 * http://127.0.0.1:18089/attendee/ and the maps feed attendee/maps.jsp), the push servlet
 * (pushServletURL, /push) and the static files (resourceFetchBaseURL, /files/). It answers from its
 * own data files (stubserver/show.json, pages.json and files/ on the test class path, or
 * stubs/server/data) and from what the app posts while it runs. Every answer is computed from the
 * request and that state: a change counter stamps each record, so a lastUpdateId gets only what
 * changed since then. Tests use start(port)/stop() and the admin methods; main() runs it alone.
 */
package com.dranovio.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * All state lives in this one object: the HTTP handler does its routing under the object's lock,
 * and every admin method is synchronized, so each request reads and changes the show, the
 * per-token tables and seq as one step.
 */
@SuppressWarnings("unchecked")
public class ShowServer {

	/**
	 * Used by main() when no port argument is given; start(0) lets the system pick a free port,
	 * which port() then reports.
	 */
	public static final int PORT = 18089;

	/** Show record kinds that admin put/delete accept; exhCategories and filters are keyed by "id". */
	public static final List<String> KINDS = Arrays.asList("exhCategories", "npsCategories", "exhibitors", "products",
			"speakers", "sessions", "filters", "messages", "booths");

	/** A stored record with the change ids it was added and last changed at. */
	private static class Rec {
		/**
		 * The record's fields as the data file or posts gave them; put and mark merge new fields
		 * in, so fields not sent again are kept.
		 */
		final JSONObject v = new JSONObject();
		/**
		 * Both are seq values. delta sends a record as an add when add > lastUpdateId, otherwise
		 * as an update when upd > lastUpdateId: a record added at 3 and changed at 7 is an update
		 * for last 5 and an add for last 2.
		 */
		final long add;
		long upd;

		/**
		 * add and upd start equal, so a new record counts as changed at the id that created it.
		 */
		Rec(long id) {
			add = upd = id;
		}
	}

	private static class Reply {
		final int code;
		final String type;
		final byte[] body;
		/**
		 * Set only by maps(); handle adds the ETag header only when it is not null.
		 */
		String etag;

		Reply(int code, String type, byte[] body) {
			this.code = code;
			this.type = type;
			this.body = body;
		}
	}

	/**
	 * read() looks on the class path first and falls back to this directory, which the
	 * stubserver.data system property can move.
	 */
	private final File dataDir = new File(System.getProperty("stubserver.data", "stubs/server/data"));
	private final String eventId;
	private final JSONObject showInfo;
	private final JSONObject pages;
	/**
	 * Every date text in the data and posts is read with this pattern in the show's own time zone,
	 * set in the constructor from showInfo.
	 */
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	/**
	 * kind -> uid -> record; the LinkedHashMaps keep insertion order, so lists go out in data-file
	 * order with later adds at the end.
	 */
	private final Map<String, Map<String, Rec>> show = new HashMap<String, Map<String, Rec>>();
	/** kind -> uid -> {added at, deleted at} */
	private final Map<String, Map<String, long[]>> deleted = new HashMap<String, Map<String, long[]>>();
	/**
	 * Keyed by token in file order; login and sendEmailVerification scan these values in that
	 * order, and the first match wins.
	 */
	private final Map<String, JSONObject> accounts = new LinkedHashMap<String, JSONObject>();
	/** token -> table (flags, notes, visits, contactMe, sessions, reads, appts) -> uid -> record */
	private final Map<String, Map<String, Map<String, Rec>>> attendees = new HashMap<String, Map<String, Map<String, Rec>>>();
	/** verification code -> {token, email, uniqueDeviceId, verified} */
	private final Map<String, JSONObject> verifications = new LinkedHashMap<String, JSONObject>();
	/**
	 * regId -> everything the push register call posted; registering the same regId again replaces
	 * the earlier entry.
	 */
	private final Map<String, JSONObject> registrations = new LinkedHashMap<String, JSONObject>();
	private final List<String> requests = new ArrayList<String>();
	private final SecureRandom random = new SecureRandom();
	/**
	 * One change counter for show records and every attendee table alike; put, delete and mark
	 * each raise it, and replies report it as updateId.
	 */
	private long seq;
	private HttpServer http;
	/**
	 * Put in place of "{files}" in JSON and HTML replies; built from the bound port in start().
	 */
	private String filesBase;

	/**
	 * Seeds the show and each account's tables through put and mark, so every seeded record has
	 * its own change id and a first pull with no lastUpdateId returns all of them.
	 */
	public ShowServer() throws IOException {
		JSONObject data = parse(read("show.json"));
		pages = parse(read("pages.json"));
		eventId = (String) data.get("eventId");
		showInfo = (JSONObject) data.get("showInfo");
		dateFormat.setTimeZone(TimeZone.getTimeZone((String) showInfo.get("timeZone")));
		for (String kind : KINDS) {
			// Each kind gets empty tables before its records go in, so put can look them up; each
			// record is keyed by key(kind).
			show.put(kind, new LinkedHashMap<String, Rec>());
			deleted.put(kind, new HashMap<String, long[]>());
			for (Object o : (JSONArray) data.get(kind)) {
				put(kind, (JSONObject) o);
			}
		}
		for (Object o : (JSONArray) data.get("accounts")) {
			JSONObject a = (JSONObject) o;
			String token = (String) a.get("token");
			accounts.put(token, a);
			// myExhibitors entries are objects carrying a uid and a matchType; they become flags
			// that are mine but not prematched.
			for (Object m : (JSONArray) a.get("myExhibitors")) {
				JSONObject e = (JSONObject) m;
				mark(token, "flags", (String) e.get("uid"), obj("mine", true, "prematched", false, "matchType", e.get("matchType")));
			}
			for (Object uid : (JSONArray) a.get("recommended")) {
				// The app's Recommended tab lists mine = 1 AND prematched = 1 (without a match type).
				mark(token, "flags", (String) uid, obj("mine", true, "prematched", true));
			}
			for (Object uid : (JSONArray) a.get("schedule")) {
				mark(token, "sessions", (String) uid, obj("mine", true));
			}
			// Visit and contactMe dates are stored as milliseconds parsed in the show's time zone.
			for (Object v : (JSONArray) a.get("visits")) {
				mark(token, "visits", (String) ((JSONObject) v).get("id"), obj("date", time(((JSONObject) v).get("date"))));
			}
			for (Object c : (JSONArray) a.get("contactMe")) {
				mark(token, "contactMe", (String) ((JSONObject) c).get("id"), obj("date", time(((JSONObject) c).get("date"))));
			}
			for (Object e : ((JSONObject) a.get("notes")).entrySet()) {
				Map.Entry<String, Object> n = (Map.Entry<String, Object>) e;
				mark(token, "notes", n.getKey(), obj("content", n.getValue()));
			}
			for (Object uid : (JSONArray) a.get("read")) {
				mark(token, "reads", (String) uid, obj("isRead", true));
			}
			// An appointment's start text plus its minutes become start_date and end_date in
			// milliseconds: 30 minutes puts end_date 1,800,000 ms after start_date.
			for (Object p : (JSONArray) a.get("appointments")) {
				JSONObject ap = (JSONObject) p;
				long start = time(ap.get("start"));
				// uid, start and minutes are dropped so the stored fields carry only the names
				// appointmentsList.jsp sends.
				JSONObject v = strip(ap, "uid", "start", "minutes");
				v.put("start_date", start);
				v.put("end_date", start + ((Number) ap.get("minutes")).longValue() * 60000L);
				mark(token, "appts", (String) ap.get("uid"), v);
			}
		}
	}

	// ---- running -------------------------------------------------------------------------------

	public synchronized void start(int port) throws IOException {
		// Bound to the loopback address only, so only the same machine can reach it; a backlog of
		// 0 leaves the queue length to the system.
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		// One context for every path; handle routes by path prefix itself.
		http.createContext("/", this::handle);
		http.start();
		// Built after start, from the port actually bound, so start(0) still yields file URLs the
		// app can fetch.
		filesBase = "http://127.0.0.1:" + port() + "/files/";
	}

	/**
	 * stop(0) does not wait for exchanges in progress; clearing http makes a second stop do
	 * nothing.
	 */
	public void stop() {
		if (http != null) {
			http.stop(0);
			http = null;
		}
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public static void main(String[] args) throws IOException {
		ShowServer server = new ShowServer();
		server.start(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
		System.out.println("Show server on http://127.0.0.1:" + server.port() + "/ (attendee/, files/, push)");
	}

	// ---- admin hooks for tests -----------------------------------------------------------------

	/** Adds a show record, or merges the fields into the one with the same uid ("id" for exhCategories, filters); "showInfo" merges into the show info. Returns the new update id. */
	public synchronized long put(String kind, Map<String, Object> fields) {
		// seq rises on every call, even a merge that changes nothing, so the record goes out again
		// on the next delta.
		seq++;
		// The show info is no record: showInfo.jsp always sends it whole, so only the id moves.
		if (kind.equals("showInfo")) {
			showInfo.putAll(fields);
			return seq;
		}
		String uid = (String) fields.get(key(kind));
		Rec r = show.get(kind).get(uid);
		// A new uid gets add = upd = seq and leaves the deleted list, so a uid deleted at 5 and
		// put again at 8 reaches a client with last 6 as an add and not as a delete.
		if (r == null) {
			r = new Rec(seq);
			show.get(kind).put(uid, r);
			deleted.get(kind).remove(uid);
		}
		r.v.putAll(fields);
		r.upd = seq;
		return seq;
	}

	/** Deletes a show record; later deltas list its uid under deletes. Returns the new update id. */
	public synchronized long delete(String kind, String uid) {
		// An unknown uid changes nothing and returns seq as it was.
		Rec r = show.get(kind).remove(uid);
		if (r != null) {
			// {added at, deleted at}: delta lists the uid only to a client whose lastUpdateId
			// falls between the two.
			deleted.get(kind).put(uid, new long[] {r.add, ++seq});
		}
		return seq;
	}

	/** The exhibitor's answer to an appointment (e.g. "2" confirmed, "4" declined). */
	public synchronized long setAppointmentStatus(String token, String uid, String status) {
		// Only an existing appointment of that token can get an answer; otherwise it throws.
		if (!mine(token, "appts").containsKey(uid)) {
			throw new IllegalArgumentException("No appointment " + uid + " for " + token);
		}
		// mark raises seq and the appointment's upd, so the new status goes out on the next
		// appointmentsList.jsp pull.
		mark(token, "appts", uid, obj("status", status));
		return seq;
	}

	/** Stands for the attendee following the e-mailed link: by verification code or e-mail. */
	public synchronized boolean confirmVerification(String codeOrEmail) {
		// Every pending code that matches the code or, ignoring case, the e-mail is marked, so
		// several codes sent to one address all count as verified.
		boolean found = false;
		for (Map.Entry<String, JSONObject> e : verifications.entrySet()) {
			if (e.getKey().equals(codeOrEmail) || codeOrEmail.equalsIgnoreCase((String) e.getValue().get("email"))) {
				e.getValue().put("verified", true);
				found = true;
			}
		}
		return found;
	}

	public synchronized long updateId() {
		return seq;
	}

	/** What is kept for a token: table flags, notes, visits, contactMe, sessions, reads or appts; uid -> fields. */
	public synchronized JSONObject stored(String token, String table) {
		// Each record's field map is copied into the result, so a caller changing it does not
		// reach the stored state.
		JSONObject o = new JSONObject();
		for (Map.Entry<String, Rec> e : mine(token, table).entrySet()) {
			o.put(e.getKey(), new JSONObject(e.getValue().v));
		}
		return o;
	}

	public synchronized List<JSONObject> registrations() {
		return new ArrayList<JSONObject>(registrations.values());
	}

	/** "METHOD uri" of every request so far. */
	public synchronized List<String> requests() {
		return new ArrayList<String>(requests);
	}

	// ---- HTTP ----------------------------------------------------------------------------------

	private void handle(HttpExchange ex) throws IOException {
		// The query and body are read before taking the lock, so a slow upload does not hold up
		// other requests.
		Reply reply;
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			byte[] body = ex.getRequestBody().readAllBytes();
			synchronized (this) {
				// The raw URI is logged with its query string, as requests() returns it.
				requests.add(ex.getRequestMethod() + " " + ex.getRequestURI());
				if (path.startsWith("/attendee/")) {
					reply = action(path.substring("/attendee/".length()), q, body);
				} else if (path.startsWith("/files/")) {
					reply = file(path.substring("/files/".length()));
				} else if (path.equals("/push") || path.startsWith("/push/")) {
					// sub is "" for "/push" and "/register" for "/push/register"; push() takes the
					// action from it.
					reply = push(path.substring("/push".length()), q, body);
				} else {
					reply = error(404, "NOT_FOUND", "No such path " + path);
				}
			}
		} catch (RuntimeException e) {
			reply = error(400, "BAD_REQUEST", String.valueOf(e));
		}
		ex.getResponseHeaders().set("Content-Type", reply.type);
		if (reply.etag != null) {
			ex.getResponseHeaders().set("ETag", reply.etag);
		}
		// The length sent is the exact body size, so the client reads a plain fixed-length body.
		ex.sendResponseHeaders(reply.code, reply.body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(reply.body);
		}
		ex.close();
	}

	private Reply action(String name, Map<String, String> q, byte[] body) {
		String ev = q.get("eventId");
		// eventId may list several ids separated by commas; the request passes if any equals this
		// show's id exactly, so "A, B" with a space does not match "B". A request without eventId
		// always passes.
		if (ev != null && !Arrays.asList(ev.split(",")).contains(eventId)) {
			return error(404, "UNKNOWN_EVENT", "No show with event id " + ev);
		}
		// A missing or non-numeric lastUpdateId reads as -1, which asks for everything.
		long last = lastUpdateId(q);
		Set<String> codes = showCodes(q.get("showCodes"));
		JSONArray[] d;
		switch (name) {
		case "showInfo.jsp":
			// start, end and the appointment window are stripped and sent again as milliseconds
			// under the names the app reads.
			JSONObject info = strip(showInfo, "start", "end", "apptStart", "apptEnd");
			info.put("start_date", time(showInfo.get("start")));
			info.put("end_date", time(showInfo.get("end")));
			// The appointment window goes as the show's clock time written as UTC (09:00 show time
			// -> 09:00 UTC): the app takes off the show zone's offset (AttendeeApp.gmtDateFromAppDate).
			info.put("appt_start_date", clockTime(showInfo.get("apptStart")));
			info.put("appt_end_date", clockTime(showInfo.get("apptEnd")));
			return ok(info);
		case "exhibitorCategories.jsp":
			// For each kind, adds and updates go out as one list; the deletes beside them are
			// those of npsCategories, at the top level of the reply.
			d = delta("exhCategories", last, codes);
			d[0].addAll(d[1]);
			JSONArray[] nps = delta("npsCategories", last, codes);
			nps[0].addAll(nps[1]);
			return ok(obj("categories", d[0], "npsCategories", obj("adds", nps[0]), "deletes", nps[2], "updateId", seq));
		case "exhibitorList_content.jsp":
			d = delta("exhibitors", last, codes);
			// updateId is a string in this reply and some others and a number elsewhere; each
			// endpoint keeps its own type.
			return ok(obj("adds", d[0], "updates", d[1], "deletes", d[2], "updateId", String.valueOf(seq)));
		// This reply uses the singular keys add and delete, with updates folded into add.
		case "npsList_nafem.jsp":
			d = delta("products", last, codes);
			d[0].addAll(d[1]);
			return ok(obj("add", d[0], "delete", d[2], "updateId", seq));
		case "new_sessionList.jsp":
			d = delta("sessions", last, codes);
			return ok(obj("adds", d[0], "updates", d[1], "deletes", d[2], "updateId", seq));
		case "speakerList.jsp":
			d = delta("speakers", last, codes);
			return ok(obj("adds", d[0], "updates", d[1], "deletes", d[2], "updateId", String.valueOf(seq)));
		case "sessionFilters.jsp":
			// updateId is always present; the filters key appears only on a full pull or after a
			// change.
			JSONObject filters = obj("updateId", seq);
			// The app rebuilds all filters from the list, so it goes out whole when a filter or a
			// session (whose fields make the values) changed.
			if (last < 0 || changedSince("filters", last) || changedSince("sessions", last)) {
				JSONArray list = new JSONArray();
				// Each filter's values are rebuilt from the current sessions by filter(), so they
				// follow any session change.
				for (Rec r : show.get("filters").values()) {
					list.add(filter(r.v));
				}
				filters.put("filters", list);
			}
			return ok(filters);
		case "maps.jsp":
			return maps();
		case "login.jsp":
			for (JSONObject a : accounts.values()) {
				// The e-mail matches without regard to case and the password exactly; a missing
				// user or password matches no account.
				if (((String) a.get("email")).equalsIgnoreCase(q.get("user")) && a.get("password").equals(q.get("password"))) {
					return ok(obj("token", a.get("token"), "name", a.get("name"), "attendeeEventId", a.get("attendeeEventId"),
							"exprsBarCode", String.valueOf(a.get("exprsBarCode"))));
				}
			}
			// A failed login is still a 200 reply, with an empty token and an error list.
			return ok(obj("token", "", "error", errors("LOGIN_FAILED", "The e-mail address or password is not correct.")));
		case "sendEmailVerification.jsp":
			return sendEmailVerification(q);
		case "verifyEmailCheck.jsp":
			JSONObject v = verifications.get(q.get("verificationCode"));
			// An unknown code, or a token that is not the one the code was sent for, gives
			// hasVerified false with an error.
			if (v == null || (q.get("token") != null && !q.get("token").equals(v.get("token")))) {
				return ok(obj("hasVerified", false, "error", errors("UNKNOWN_CODE", "No verification is pending for this code.")));
			}
			JSONObject a = accounts.get(v.get("token"));
			// Until confirmVerification marks the code, hasVerified stays false and no account
			// fields are sent.
			JSONObject check = obj("hasVerified", Boolean.TRUE.equals(v.get("verified")));
			if (Boolean.TRUE.equals(v.get("verified"))) {
				check.putAll(obj("token", a.get("token"), "name", a.get("name"), "attendeeEventId", a.get("attendeeEventId"),
						"exprsBarCode", String.valueOf(a.get("exprsBarCode"))));
			}
			return ok(check);
		case "broadcastMsgFromShow.jsp":
			// The token "-1" reads as no attendee: messages go out with isRead false and no read
			// flags are consulted.
			String reader = "-1".equals(q.get("token")) ? null : q.get("token");
			if (reader != null && !accounts.containsKey(reader)) {
				return error(401, "INVALID_TOKEN", "Unknown token");
			}
			JSONArray messages = new JSONArray();
			for (Rec r : show.get("messages").values()) {
				Rec read = reader == null ? null : mine(reader, "reads").get(r.v.get("uid"));
				// A message goes out when it or this reader's read flag changed after last: a
				// message changed at 4, read at 9, goes to a client with last 6 with isRead true.
				if (r.upd > last || (read != null && read.upd > last)) {
					JSONObject m = strip(r.v, "sent");
					m.put("datetime", time(r.v.get("sent")));
					m.put("isRead", read != null && truthy(read.v.get("isRead")));
					messages.add(m);
				}
			}
			return ok(obj("messages", messages, "updateId", seq));
		// Any other name needs a known token and goes on to attendeeAction.
		default:
			break;
		}
		String token = q.get("token");
		if (token == null || !accounts.containsKey(token)) {
			return error(401, "INVALID_TOKEN", "Unknown or missing token");
		}
		// An empty body means no changes; a body that is not a JSON object ends in a 400 reply.
		JSONObject post = body.length > 0 ? parse(body) : new JSONObject();
		return attendeeAction(name, token, last, post);
	}

	private Reply sendEmailVerification(Map<String, String> q) {
		// The last name is trimmed and compared without case; a missing one is empty and matches
		// no account with a last name.
		String lastName = q.get("lastName") == null ? "" : q.get("lastName").trim();
		for (JSONObject a : accounts.values()) {
			// A resend from the verification screens sends the attendee's token in place of the badge number.
			if ((a.get("badge").equals(q.get("token")) || a.get("token").equals(q.get("token"))) && lastName.equalsIgnoreCase((String) a.get("lastName"))) {
				// Only accounts with secureLogin get a code: six digits with leading zeros, so 42
				// becomes "000042". Each call adds a new pending code and keeps the older ones.
				boolean secure = truthy(a.get("secureLogin"));
				JSONObject success = obj("email", a.get("email"), "exprsBarCode", String.valueOf(a.get("exprsBarCode")));
				if (secure) {
					String code = String.format("%06d", random.nextInt(1000000));
					verifications.put(code, obj("token", a.get("token"), "email", a.get("email"),
							"uniqueDeviceId", q.get("uniqueDeviceId"), "verified", false));
					success.put("verificationCode", code);
				}
				JSONArray list = new JSONArray();
				list.add(success);
				return ok(obj("name", a.get("name"), "attendeeEventId", a.get("attendeeEventId"), "token", a.get("token"),
						"secureLogin", secure, "success", list));
			}
		}
		return ok(obj("error", errors("NOT_FOUND", "No registration matches that last name and badge number.")));
	}

	private Reply attendeeAction(String name, String token, long last, JSONObject post) {
		JSONObject account = accounts.get(token);
		JSONArray list = new JSONArray();
		JSONArray ids = new JSONArray();
		// Visits and contact requests recorded by a post are stamped with the server's current
		// time.
		long now = System.currentTimeMillis();
		switch (name) {
		case "exhibitorFlags.jsp":
			// since() returns only this token's flags changed after last; matchType goes out only
			// when one is stored.
			for (Map.Entry<String, Rec> e : since(token, "flags", last)) {
				JSONObject f = e.getValue().v;
				JSONObject c = obj("uid", e.getKey(), "mine", truthy(f.get("mine")), "prematched", truthy(f.get("prematched")));
				if (f.get("matchType") != null) {
					c.put("matchType", f.get("matchType"));
				}
				list.add(c);
			}
			return ok(obj("changes", list, "updateId", seq));
		case "exhibitorNotes.jsp":
			for (Map.Entry<String, Rec> e : since(token, "notes", last)) {
				list.add(obj("uid", e.getKey(), "content", e.getValue().v.get("content")));
			}
			return ok(obj("changes", list, "updateId", seq));
		case "exhibitorVisits.jsp":
			for (Map.Entry<String, Rec> e : since(token, "visits", last)) {
				list.add(obj("id", e.getKey(), "date", e.getValue().v.get("date")));
			}
			return ok(obj("visits", list, "updateId", String.valueOf(seq)));
		case "exhContactME.jsp":
			for (Map.Entry<String, Rec> e : since(token, "contactMe", last)) {
				list.add(obj("id", e.getKey(), "date", e.getValue().v.get("date")));
			}
			return ok(obj("contactMEs", list, "updateId", seq));
		case "sessionFlags.jsp":
			// Runs over all show sessions, not just the token's flags, so a session change such as
			// selling out sends its flag again even when the attendee changed nothing.
			for (Rec s : show.get("sessions").values()) {
				Rec f = mine(token, "sessions").get(s.v.get("uid"));
				if (s.upd > last || (f != null && f.upd > last)) {
					boolean isMine = f != null && truthy(f.v.get("mine"));
					// A session stays eligible while it is mine, even when sold out; otherwise
					// only when it is not sold out.
					JSONObject c = obj("uid", s.v.get("uid"), "mine", isMine, "eligibleToAdd", isMine || !truthy(s.v.get("isSoldOut")));
					if (s.v.get("cost") != null) {
						c.put("cost", s.v.get("cost"));
					}
					if (s.v.get("dependentId") != null) {
						c.put("dependentId", s.v.get("dependentId"));
					}
					list.add(c);
				}
			}
			return ok(obj("changes", list, "updateId", String.valueOf(seq)));
		case "exhLeadRetrievalTracking.jsp":
			// Exhibitors with lead retrieval changed after last go out as one comma-joined string
			// inside a one-element list; when none changed, the list is empty.
			StringBuilder holders = new StringBuilder();
			for (Rec r : show.get("exhibitors").values()) {
				if (r.upd > last && truthy(r.v.get("leadRetrieval"))) {
					holders.append(holders.length() > 0 ? "," : "").append(r.v.get("uid"));
				}
			}
			if (holders.length() > 0) {
				list.add(holders.toString());
			}
			return ok(obj("orderHolders", list, "updateId", seq));
		case "appointmentsList.jsp":
			JSONArray personal = new JSONArray();
			for (Map.Entry<String, Rec> e : since(token, "appts", last)) {
				JSONObject a = e.getValue().v;
				JSONObject o = obj("uid", e.getKey(), "apptType", a.get("apptType"), "status", a.get("status"),
						"start_date", a.get("start_date"), "end_date", a.get("end_date"));
				// apptType "p" marks a personal appointment, sent with title and description in
				// psnAppt; every other one goes in exhAppt with exhibitor and location.
				if ("p".equals(a.get("apptType"))) {
					o.putAll(obj("title", a.get("title"), "desc", a.get("desc")));
					personal.add(o);
				} else {
					o.putAll(obj("exhibitor", a.get("exhibitor"), "location", a.get("location")));
					list.add(o);
				}
			}
			return ok(obj("exhAppt", list, "psnAppt", personal, "updateId", seq));
		case "ExpressBarCode.jsp":
			return ok(obj("exprsBarCode", String.valueOf(account.get("exprsBarCode"))));
		case "setExhContactME.jsp":
			// Only known exhibitors are taken; the first date recorded is kept, yet a repeat still
			// comes back in ids. Unknown uids are left out of ids without an error.
			for (Object uid : array(post.get("contactME"))) {
				if (show.get("exhibitors").containsKey(uid)) {
					if (!mine(token, "contactMe").containsKey(uid)) {
						mark(token, "contactMe", (String) uid, obj("date", now));
					}
					ids.add(uid);
				}
			}
			return ok(obj("ids", ids));
		case "setExhibitorFlags.jsp":
			for (Object o : array(post.get("changes"))) {
				JSONObject c = (JSONObject) o;
				String uid = (String) c.get("uid");
				if (show.get("exhibitors").containsKey(uid)) {
					// Stored through posted(), so the app's own change is not sent back on its
					// next delta pull.
					posted(token, "flags", uid, obj("mine", truthy(c.get("mine")), "matchType", c.get("matchType"), "visited", c.get("visited")));
					// A change with visited set also records one visit, stamped now, the first
					// time; that visit does go out on the next visits pull.
					if (truthy(c.get("visited")) && !mine(token, "visits").containsKey(uid)) {
						mark(token, "visits", uid, obj("date", now));
					}
					ids.add(uid);
				}
			}
			return ok(obj("ids", ids));
		case "setExhibitorNotes.jsp":
			for (Object o : array(post.get("changes"))) {
				JSONObject c = (JSONObject) o;
				if (show.get("exhibitors").containsKey(c.get("uid"))) {
					// A note without content is stored as an empty string.
					posted(token, "notes", (String) c.get("uid"), obj("content", c.get("content") == null ? "" : c.get("content")));
					ids.add(c.get("uid"));
				}
			}
			return ok(obj("ids", ids));
		case "setSessionFlags.jsp":
			JSONArray errors = new JSONArray();
			for (Object o : array(post.get("changes"))) {
				JSONObject c = (JSONObject) o;
				String uid = (String) c.get("uid");
				// Adding a session must pass addProblem; removing one needs only a known session.
				// Each refused change comes back as an error whose code is the session uid.
				String problem = truthy(c.get("mine")) ? addProblem(token, uid) : show.get("sessions").containsKey(uid) ? null : "Unknown session.";
				if (problem == null) {
					mark(token, "sessions", uid, obj("mine", truthy(c.get("mine"))));
					ids.add(uid);
				} else {
					errors.add(obj("code", uid, "description", problem));
				}
			}
			return ok(obj("ids", ids, "error", errors));
		case "setAppointments.jsp":
			for (Object o : array(post.get("changes"))) {
				JSONObject c = (JSONObject) o;
				String exhibitor = (String) c.get("exhibitor");
				boolean isPersonal = "p".equals(c.get("apptType")) || "OTHER".equals(exhibitor);
				Long start = number(c.get("start_date"));
				Long end = number(c.get("end_date"));
				Long status = number(c.get("status"));
				// A change is skipped without an error when its exhibitor is unknown and it is not
				// personal, or when a date or the status is not a number.
				if ((!isPersonal && !show.get("exhibitors").containsKey(exhibitor)) || start == null || end == null || status == null) {
					continue;
				}
				// mark raises seq by one, so a new uid matches the change id of its own record:
				// with seq at 41 the uid is "AP42" and seq becomes 42.
				String uid = c.get("uid") == null || "".equals(c.get("uid")) ? "AP" + (seq + 1) : (String) c.get("uid");
				mark(token, "appts", uid, obj("exhibitor", isPersonal ? "OTHER" : exhibitor, "apptType", isPersonal ? "p" : "e",
						"location", c.get("location"), "title", c.get("title"), "desc", c.get("desc"),
						"status", status.toString(), "start_date", start, "end_date", end));
				JSONObject saved = obj("uid", uid);
				// The app's own id is echoed beside the uid so it can pair its local row with the
				// server's record.
				if (c.get("id") != null) {
					saved.put("id", c.get("id"));
				}
				ids.add(saved);
			}
			return ok(obj("ids", ids, "updateId", seq));
		case "setBroadcastMsgFlags.jsp":
			for (Object o : array(post.get("changes"))) {
				JSONObject c = (JSONObject) o;
				if (show.get("messages").containsKey(c.get("uid"))) {
					// Read flags go through mark, so the change is sent back on the next broadcast
					// pull.
					mark(token, "reads", (String) c.get("uid"), obj("isRead", truthy(c.get("isRead"))));
					ids.add(c.get("uid"));
				}
			}
			return ok(obj("ids", ids));
		default:
			return error(404, "UNKNOWN_ACTION", "No action " + name);
		}
	}

	/** Why a session can't be added to the token's schedule, or null. */
	private String addProblem(String token, String uid) {
		// Checks run in order: unknown session, already mine (allowed again), sold out, a cost of
		// 1 or more, then an overlap with another session in the schedule.
		Rec s = show.get("sessions").get(uid);
		if (s == null) {
			return "Unknown session.";
		}
		Rec f = mine(token, "sessions").get(uid);
		if (f != null && truthy(f.v.get("mine"))) {
			return null;
		}
		if (truthy(s.v.get("isSoldOut"))) {
			return "This session is sold out.";
		}
		// cost is a text number: "0.00" and "0.50" pass, while "1" and "25.00" need a ticket.
		if (s.v.get("cost") != null && Double.parseDouble((String) s.v.get("cost")) >= 1) {
			return "This session needs a paid ticket from the registration desk.";
		}
		// Sessions dropped from the show and flags with mine false are skipped; this session's own
		// flag, if any, has mine false here, so it is never compared with itself.
		for (Map.Entry<String, Rec> e : mine(token, "sessions").entrySet()) {
			Rec other = show.get("sessions").get(e.getKey());
			if (other != null && truthy(e.getValue().v.get("mine")) && overlaps(s.v, other.v)) {
				return "This session overlaps " + other.v.get("name") + ", already in your schedule.";
			}
		}
		return null;
	}

	private Reply push(String sub, Map<String, String> q, byte[] body) {
		// Parameters come from the query, then from the body, a JSON object or form text, whose
		// values win; JSON values are kept as their text.
		Map<String, String> p = new HashMap<String, String>(q);
		String text = new String(body, StandardCharsets.UTF_8).trim();
		if (text.startsWith("{")) {
			for (Object e : parse(body).entrySet()) {
				p.put(String.valueOf(((Map.Entry<?, ?>) e).getKey()), String.valueOf(((Map.Entry<?, ?>) e).getValue()));
			}
		} else if (!text.isEmpty()) {
			p.putAll(query(text));
		}
		// The path segment names the action (/push/register); otherwise the action parameter does;
		// a bare request lists the registrations.
		String action = sub.length() > 1 ? sub.substring(1) : p.containsKey("action") ? p.get("action") : "registrations";
		String regId = p.containsKey("regId") ? p.get("regId") : p.get("registration_id");
		switch (action) {
		case "register":
			if (regId == null || regId.isEmpty()) {
				return error(400, "NO_REG_ID", "regId is missing");
			}
			// The stored registration is every parameter plus regId, even when it came as
			// registration_id.
			JSONObject reg = new JSONObject(p);
			reg.put("regId", regId);
			registrations.put(regId, reg);
			return ok(obj("success", true, "regId", regId));
		case "unregister":
			// success is false when no regId is given or none was registered under it.
			return ok(obj("success", regId != null && registrations.remove(regId) != null, "regId", regId));
		case "registrations":
			JSONArray list = new JSONArray();
			list.addAll(registrations.values());
			return ok(obj("registrations", list));
		default:
			return error(404, "UNKNOWN_ACTION", "No push action " + action);
		}
	}

	private Reply maps() {
		JSONObject maps = new JSONObject();
		for (Rec r : show.get("booths").values()) {
			JSONObject b = r.v;
			// A booth whose orgId names a known exhibitor takes that exhibitor's name and
			// location; any other booth shows its company (or "") with ORG_ID "0" and its own uid
			// as BOOTH.
			Rec exhibitor = b.get("orgId") == null ? null : show.get("exhibitors").get(b.get("orgId"));
			JSONArray corners = new JSONArray();
			// Corners are stored as [x, y] pairs and sent as {X, Y} with double values.
			for (Object c : (List<?>) b.get("corners")) {
				List<?> xy = (List<?>) c;
				corners.add(obj("X", ((Number) xy.get(0)).doubleValue(), "Y", ((Number) xy.get(1)).doubleValue()));
			}
			JSONObject booth = obj("COMPANY", exhibitor != null ? exhibitor.v.get("name") : b.get("company") != null ? b.get("company") : "",
					"ORG_ID", exhibitor != null ? b.get("orgId") : "0", "CUST_ID", b.get("custId") != null ? b.get("custId") : "0",
					"BOOTH", exhibitor != null ? exhibitor.v.get("location") : b.get("uid"), "CORNERS", corners);
			// Booths are grouped into one list per map name; the order of the map names in the
			// reply is not kept.
			if (!maps.containsKey(b.get("map"))) {
				maps.put(b.get("map"), new JSONArray());
			}
			((JSONArray) maps.get(b.get("map"))).add(booth);
		}
		Reply reply = ok(maps);
		try {
			// The ETag is the first 8 bytes of the body's SHA-1 as 16 hex digits in quotes, so an
			// unchanged map always gets the same tag.
			byte[] hash = MessageDigest.getInstance("SHA-1").digest(reply.body);
			StringBuilder tag = new StringBuilder("\"");
			for (int i = 0; i < 8; i++) {
				tag.append(String.format("%02x", hash[i]));
			}
			reply.etag = tag.append('"').toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return reply;
	}

	private Reply file(String rel) {
		String name = rel.substring(rel.lastIndexOf('/') + 1);
		// A path containing ".." is refused, as is a file name without a dot after its first
		// character: "guide.pdf" is served, ".hidden" and "readme" are not.
		if (rel.contains("..") || name.indexOf('.') <= 0) {
			return error(404, "NOT_FOUND", "No file " + rel);
		}
		String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
		byte[] b = read("files/" + rel);
		// An HTML file that is missing from the data can come from pages.json, whose entry is
		// [title, body text].
		if (b == null && ext.equals("html") && pages.get(rel) != null) {
			JSONArray page = (JSONArray) pages.get(rel);
			b = ("<html><head><title>" + page.get(0) + "</title></head><body><h1>" + page.get(0) + "</h1><p>" + page.get(1)
					+ "</p></body></html>").getBytes(StandardCharsets.UTF_8);
		}
		if (b == null) {
			return error(404, "NOT_FOUND", "No file " + rel);
		}
		// Content type follows the extension; anything not named here goes out as
		// application/octet-stream.
		String type = ext.equals("json") ? "application/json" : ext.equals("html") ? "text/html" : ext.equals("png") ? "image/png"
				: ext.equals("jpg") ? "image/jpeg" : ext.equals("pdf") ? "application/pdf" : "application/octet-stream";
		if (ext.equals("json")) {
			b = ascii(new String(b, StandardCharsets.UTF_8).replace("{files}", filesBase)).getBytes(StandardCharsets.US_ASCII);
		} else if (ext.equals("html")) {
			b = new String(b, StandardCharsets.UTF_8).replace("{files}", filesBase).getBytes(StandardCharsets.UTF_8);
		}
		return new Reply(200, type, b);
	}

	// ---- show records --------------------------------------------------------------------------

	private static String key(String kind) {
		return kind.equals("exhCategories") || kind.equals("filters") ? "id" : "uid";
	}

	/** Records of a kind changed after last (all when last < 0), in the show codes asked for: {adds, updates, deletes}. */
	private JSONArray[] delta(String kind, long last, Set<String> codes) {
		JSONArray adds = new JSONArray();
		JSONArray updates = new JSONArray();
		JSONArray deletes = new JSONArray();
		for (Rec r : show.get(kind).values()) {
			Object code = r.v.get("showCode");
			// With no show codes asked for, every record goes out; otherwise a record with a
			// non-empty showCode is kept only when its trimmed code was asked for, and records
			// without one always pass.
			if (!codes.isEmpty() && code instanceof String && !((String) code).isEmpty() && !codes.contains(((String) code).trim())) {
				continue;
			}
			// With last -1 every record has add > last, so a full pull sends everything as adds
			// and no updates.
			if (r.add > last) {
				adds.add(out(kind, r.v));
			} else if (r.upd > last) {
				updates.add(out(kind, r.v));
			}
		}
		for (Map.Entry<String, long[]> e : deleted.get(kind).entrySet()) {
			// Deletes need last >= 0, so a full pull has none: a uid added at 3 and deleted at 9
			// goes out for last 5, but not for last 2, which never saw it, nor for last 10. Show
			// codes do not filter deletes.
			if (last >= 0 && e.getValue()[0] <= last && e.getValue()[1] > last) {
				deletes.add(e.getKey());
			}
		}
		return new JSONArray[] {adds, updates, deletes};
	}

	/**
	 * True when any record of the kind changed or was deleted after last.
	 */
	private boolean changedSince(String kind, long last) {
		for (Rec r : show.get(kind).values()) {
			if (r.upd > last) {
				return true;
			}
		}
		for (long[] d : deleted.get(kind).values()) {
			if (d[1] > last) {
				return true;
			}
		}
		return false;
	}

	private JSONObject out(String kind, JSONObject v) {
		if (kind.equals("exhibitors")) {
			// leadRetrieval stays on the server; only exhLeadRetrievalTracking.jsp reports it.
			return strip(v, "leadRetrieval");
		}
		if (!kind.equals("sessions")) {
			return new JSONObject(v);
		}
		// Session start text becomes datetime in milliseconds and minutes become duration: 45
		// minutes is 2,700,000 ms. track is dropped, and conflict lists every other show session
		// that overlaps this one.
		JSONObject s = strip(v, "start", "minutes", "track");
		s.put("datetime", time(v.get("start")));
		s.put("duration", ((Number) v.get("minutes")).longValue() * 60000L);
		s.put("isSoldOut", truthy(v.get("isSoldOut")));
		JSONArray conflict = new JSONArray();
		for (Rec r : show.get("sessions").values()) {
			if (!r.v.get("uid").equals(v.get("uid")) && overlaps(v, r.v)) {
				conflict.add(r.v.get("uid"));
			}
		}
		s.put("conflict", conflict);
		return s;
	}

	/** A filter's values are the distinct values of its session field, each with its sessions. */
	private JSONObject filter(JSONObject f) {
		// The TreeMap sorts the values by name; each value lists its sessions in show order. With
		// field "track", S1 "Food", S2 "Design" and S3 "Food" give Design [S2] then Food [S1, S3].
		// Empty and non-text values are skipped.
		TreeMap<String, JSONArray> values = new TreeMap<String, JSONArray>();
		for (Rec r : show.get("sessions").values()) {
			Object value = r.v.get(f.get("field"));
			if (value instanceof String && !((String) value).isEmpty()) {
				if (!values.containsKey(value)) {
					values.put((String) value, new JSONArray());
				}
				values.get(value).add(r.v.get("uid"));
			}
		}
		JSONArray list = new JSONArray();
		for (Map.Entry<String, JSONArray> e : values.entrySet()) {
			list.add(obj("name", e.getKey(), "options", e.getValue()));
		}
		JSONObject o = strip(f, "field");
		o.put("values", list);
		return o;
	}

	private boolean overlaps(JSONObject a, JSONObject b) {
		long sa = time(a.get("start"));
		long sb = time(b.get("start"));
		// The intervals are half-open: a 60-minute session at 10:00 and one at 11:00 do not
		// overlap, since 11:00 is not before 11:00.
		return sa < sb + ((Number) b.get("minutes")).longValue() * 60000L && sb < sa + ((Number) a.get("minutes")).longValue() * 60000L;
	}

	// ---- per-attendee state --------------------------------------------------------------------

	private Map<String, Rec> mine(String token, String table) {
		// Tables are made on first use, so any token, even one with no account, gets empty tables
		// rather than null; each table keeps the order of its first marks.
		if (!attendees.containsKey(token)) {
			attendees.put(token, new HashMap<String, Map<String, Rec>>());
		}
		Map<String, Map<String, Rec>> tables = attendees.get(token);
		if (!tables.containsKey(table)) {
			tables.put(table, new LinkedHashMap<String, Rec>());
		}
		return tables.get(table);
	}

	private void mark(String token, String table, String uid, JSONObject fields) {
		Map<String, Rec> t = mine(token, table);
		// seq rises even when the record exists; a new record gets add = upd = seq.
		seq++;
		if (!t.containsKey(uid)) {
			t.put(uid, new Rec(seq));
		}
		t.get(uid).v.putAll(fields);
		t.get(uid).upd = seq;
	}

	/**
	 * Keeps what the app posted without sending it back in its next delta: the app pulls flags and
	 * notes before it posts its own, and applies the pull over its unsent changes. A full pull still
	 * has them.
	 */
	private void posted(String token, String table, String uid, JSONObject fields) {
		// mark still raises seq, but the record keeps its earlier upd, or 0 when it is new; an upd
		// of 0 is sent only on a full pull with last -1.
		Rec r = mine(token, table).get(uid);
		long upd = r == null ? 0 : r.upd;
		mark(token, table, uid, fields);
		mine(token, table).get(uid).upd = upd;
	}

	private List<Map.Entry<String, Rec>> since(String token, String table, long last) {
		List<Map.Entry<String, Rec>> list = new ArrayList<Map.Entry<String, Rec>>();
		for (Map.Entry<String, Rec> e : mine(token, table).entrySet()) {
			// With last -1 every record is returned, including those posted ones whose upd is 0.
			if (e.getValue().upd > last) {
				list.add(e);
			}
		}
		return list;
	}

	// ---- helpers -------------------------------------------------------------------------------

	private byte[] read(String rel) {
		try {
			// The class path copy under /stubserver/ wins over the data directory; when neither
			// has the file the result is null, and a read error becomes an IllegalStateException.
			InputStream in = ShowServer.class.getResourceAsStream("/stubserver/" + rel);
			if (in == null) {
				File f = new File(dataDir, rel);
				if (!f.isFile()) {
					return null;
				}
				in = new FileInputStream(f);
			}
			try (InputStream i = in) {
				return i.readAllBytes();
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private long time(Object text) {
		try {
			// A text that does not parse becomes an IllegalArgumentException, which the handler
			// turns into a 400 reply.
			return dateFormat.parse((String) text).getTime();
		} catch (ParseException e) {
			throw new IllegalArgumentException("Bad date " + text);
		}
	}

	/** The show's clock time of the text written as UTC. */
	private long clockTime(Object text) {
		// For a show five hours behind UTC, 09:00 parses to 14:00 UTC, and adding the offset of
		// minus five hours brings it back to 09:00 UTC.
		long t = time(text);
		return t + dateFormat.getTimeZone().getOffset(t);
	}

	private static JSONObject parse(byte[] b) {
		// Anything other than a JSON object ends in IllegalArgumentException, which handle turns
		// into a 400 reply.
		Object o = JSONValue.parse(new String(b, StandardCharsets.UTF_8));
		if (!(o instanceof JSONObject)) {
			throw new IllegalArgumentException("Not a JSON object");
		}
		return (JSONObject) o;
	}

	private static JSONObject obj(Object... kv) {
		// Arguments are key, value, key, value; the JSONObject is a HashMap, so key order is not
		// kept.
		JSONObject o = new JSONObject();
		for (int i = 0; i < kv.length; i += 2) {
			o.put(kv[i], kv[i + 1]);
		}
		return o;
	}

	private static JSONObject strip(Map<?, ?> v, String... drop) {
		// A shallow copy without the named keys; nested values are shared with the source.
		JSONObject o = new JSONObject(v);
		for (String k : drop) {
			o.remove(k);
		}
		return o;
	}

	private static JSONArray errors(String code, String description) {
		JSONArray a = new JSONArray();
		// Every error the server sends has this shape: a one-element list of {code, description}.
		a.add(obj("code", code, "description", description));
		return a;
	}

	private static List<?> array(Object o) {
		// Anything but a list, a missing "changes" included, reads as empty, so such a post
		// changes nothing and returns empty ids.
		return o instanceof List ? (List<?>) o : new ArrayList<Object>();
	}

	/** true, a non-zero number, or "1"/"true"/"Y"/"yes". */
	private static boolean truthy(Object o) {
		// Numbers are cut to whole values first: 2.5 is true and 0.5 is false. Text is trimmed and
		// compared in lower case, so "Yes " is true and "0" is false.
		if (o instanceof Boolean) {
			return (Boolean) o;
		}
		if (o instanceof Number) {
			return ((Number) o).longValue() != 0;
		}
		return o != null && Arrays.asList("1", "true", "y", "yes").contains(o.toString().trim().toLowerCase());
	}

	private static Long number(Object o) {
		try {
			// null, text that is not a whole number, or any other failure gives null; a fractional
			// number is cut, so 3.9 gives 3.
			return o instanceof Number ? ((Number) o).longValue() : Long.parseLong(o.toString().trim());
		} catch (RuntimeException e) {
			return null;
		}
	}

	private static long lastUpdateId(Map<String, String> q) {
		Long last = q.get("lastUpdateId") == null ? null : number(q.get("lastUpdateId"));
		return last == null ? -1 : last;
	}

	/** "'A','B'" -> {A, B}; empty when not sent. */
	private static Set<String> showCodes(String raw) {
		// Quotes are removed, spaces trimmed and blank entries skipped: "'A', ,'B'" gives {A, B}.
		Set<String> codes = new HashSet<String>();
		if (raw != null) {
			for (String c : raw.split(",")) {
				if (!c.replace("'", "").trim().isEmpty()) {
					codes.add(c.replace("'", "").trim());
				}
			}
		}
		return codes;
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> m = new HashMap<String, String>();
		if (raw != null && !raw.isEmpty()) {
			// A pair without "=" gets an empty value; when a key repeats, the last value wins.
			for (String kv : raw.split("&")) {
				int i = kv.indexOf('=');
				String k = i < 0 ? kv : kv.substring(0, i);
				String v = i < 0 ? "" : kv.substring(i + 1);
				m.put(decode(k), decode(v));
			}
		}
		return m;
	}

	/**
	 * The app URL-encodes each query key and value (WebAction.keyValueEncode: '&' as %26, '+' as
	 * %2B, a space as %20), and form bodies use '+' for a space: both decode as forms do.
	 */
	private static String decode(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	private static String ascii(String s) {
		StringBuilder b = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
			b.append(c < 0x7f ? String.valueOf(c) : String.format("\\u%04x", (int) c));
		}
		return b.toString();
	}

	private Reply ok(JSONObject o) {
		// The JSON text is made ASCII before "{files}" is replaced, so the whole body encodes as
		// US-ASCII without loss.
		return new Reply(200, "application/json", ascii(o.toJSONString()).replace("{files}", filesBase).getBytes(StandardCharsets.US_ASCII));
	}

	private Reply error(int code, String errorCode, String description) {
		// Failures carry the same body shape as the error lists in 200 replies; only the status
		// code differs.
		Reply ok = ok(obj("error", errors(errorCode, description)));
		return new Reply(code, ok.type, ok.body);
	}
}
