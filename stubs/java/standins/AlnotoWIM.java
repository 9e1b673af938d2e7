/*
 * Stand-in for the HTTP export service of an Alnoto WIM station, which the `alnoto` driver
 * (com.alnoto.wimlogger.polling.AlnotoWIMConnection) asks for one day's vehicle records at a time.
 *
 * Start: standins.AlnotoWIM <port> <records file> <user> <password> [basic|digest]
 *   (127.0.0.1, port 0 picks a free one; the default login is digest. Tests call
 *   AlnotoWIM.start(...) and stop the returned server.)
 *
 * POST /api/$/database/vehicle-records/export takes the JSON query that the driver sends:
 *   {"filter": {"andQuery": [{"range": {"StartTimeStr": {"gte": <from>, "lte": <to>}}}],
 *    "sort": {"field": <column>, "order": 0 ascending, else descending}, "type": "full"},
 *    "metadata": {"header": <true: a header row>, "options": {"colSeparator", "rowSeparator"}}}
 * and answers 200 with the records as CSV. A request without the login gets 401 with a Basic or
 * Digest (MD5, qop=auth) challenge; a wrong login gets 401 again. Another path gets 404.
 *
 * The records file holds one day of vehicles, which the station reports for every day: lines
 * starting with # are comments, the first other line is the header (its first column is
 * StartTimeStr), then a line per vehicle whose first column is its time of day (HH:mm:ss). For
 * each day from the date of <from> to the date of <to>, a vehicle's StartTimeStr is
 * <day>T<time>Z, and it is answered when <from> <= StartTimeStr <= <to>.
 * Each request is printed: "POST <path> <status> <from>..<to> <n> records".
 */
package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class AlnotoWIM {

	private static final String PATH = "/api/$/database/vehicle-records/export";
	private static final String REALM = "alnoto";
	private static final Pattern PARAM = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]*))");

	private final String[] header;
	private final List<String[]> vehicles = new ArrayList<String[]>();
	private final String user;
	private final String password;
	private final boolean digest;
	private final String nonce = UUID.randomUUID().toString().replace("-", "");

	private AlnotoWIM(File records, String user, String password, boolean digest) throws IOException {
		this.user = user;
		this.password = password;
		this.digest = digest;
		String[] head = null;
		for (String line : Files.readAllLines(records.toPath())) {
			if (line.isBlank() || line.startsWith("#"))
				continue;
			if (head == null)
				head = line.split(",", -1);
			else
				vehicles.add(line.split(",", -1));
		}
		header = head;
	}

	/** Serves on 127.0.0.1:port (0 for a free port) until the returned server is stopped. */
	public static HttpServer start(int port, File records, String user, String password, boolean digest) throws IOException {
		AlnotoWIM station = new AlnotoWIM(records, user, password, digest);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", station::handle);
		server.start();
		return server;
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		if (!PATH.equals(path) || !"POST".equals(ex.getRequestMethod())) {
			reply(ex, 404, "Not found", path, "");
			return;
		}
		if (!loggedIn(ex)) {
			ex.getResponseHeaders().add("WWW-Authenticate", digest
					? "Digest realm=\"" + REALM + "\", qop=\"auth\", nonce=\"" + nonce + "\", algorithm=MD5"
					: "Basic realm=\"" + REALM + "\"");
			reply(ex, 401, "Unauthorized", path, "");
			return;
		}
		JSONObject query = (JSONObject) JSONValue.parse(body);
		JSONObject filter = (JSONObject) query.get("filter");
		JSONObject range = (JSONObject) ((JSONObject) ((JSONObject) ((JSONArray) filter.get("andQuery")).get(0)).get("range")).get(header[0]);
		String from = (String) range.get("gte");
		String to = (String) range.get("lte");
		List<String[]> rows = new ArrayList<String[]>();
		for (LocalDate day = LocalDate.parse(from.substring(0, 10)); !day.isAfter(LocalDate.parse(to.substring(0, 10))); day = day.plusDays(1)) {
			for (String[] v : vehicles) {
				String[] row = v.clone();
				row[0] = day + "T" + v[0] + "Z";
				if (row[0].compareTo(from) >= 0 && row[0].compareTo(to) <= 0)
					rows.add(row);
			}
		}
		JSONObject sort = (JSONObject) filter.get("sort");
		int column = List.of(header).indexOf((String) sort.get("field"));
		boolean ascending = ((Number) sort.get("order")).intValue() == 0;
		rows.sort((a, b) -> ascending ? a[column].compareTo(b[column]) : b[column].compareTo(a[column]));

		JSONObject metadata = (JSONObject) query.get("metadata");
		JSONObject options = (JSONObject) metadata.get("options");
		String col = (String) options.get("colSeparator");
		String end = (String) options.get("rowSeparator");
		StringBuilder csv = new StringBuilder();
		if (Boolean.TRUE.equals(metadata.get("header")))
			csv.append(String.join(col, header)).append(end);
		for (String[] row : rows)
			csv.append(String.join(col, row)).append(end);
		reply(ex, 200, csv.toString(), path, " " + from + ".." + to + " " + rows.size() + " records");
	}

	/** True when the request carries the login, in the scheme the station asks for. */
	private boolean loggedIn(HttpExchange ex) {
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		if (auth == null)
			return false;
		if (!digest)
			return auth.equals("Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
		if (!auth.startsWith("Digest "))
			return false;
		Map<String, String> p = new HashMap<String, String>();
		Matcher m = PARAM.matcher(auth.substring(7));
		while (m.find())
			p.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3));
		String ha1 = md5(user + ":" + REALM + ":" + password);
		String ha2 = md5(ex.getRequestMethod() + ":" + p.get("uri"));
		String expected = md5(ha1 + ":" + nonce + ":" + p.get("nc") + ":" + p.get("cnonce") + ":" + p.get("qop") + ":" + ha2);
		return user.equals(p.get("username")) && nonce.equals(p.get("nonce")) && expected.equals(p.get("response"));
	}

	private static String md5(String text) {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
		}
		catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static void reply(HttpExchange ex, int status, String text, String path, String note) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().add("Content-Type", status == 200 ? "text/csv" : "text/plain");
		ex.sendResponseHeaders(status, bytes.length);
		ex.getResponseBody().write(bytes);
		ex.close();
		System.out.println(ex.getRequestMethod() + " " + path + " " + status + note);
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 4) {
			System.err.println("usage: standins.AlnotoWIM <port> <records file> <user> <password> [basic|digest]");
			System.exit(1);
		}
		HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]), args[2], args[3], args.length < 5 || !args[4].equals("basic"));
		System.out.println("Alnoto WIM export service on 127.0.0.1:" + server.getAddress().getPort());
	}
}
