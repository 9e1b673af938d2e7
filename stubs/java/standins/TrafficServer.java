/*
 * Stand-in for the Traffic Server, the web service that takes traffic data files into its
 * datasources and answers queries about stations and template results; it can't be had here. It
 * speaks what the project's clients send (posting.PostFilesTrafficServer and
 * PostFilesTrafficServerProxy, com.wellalin.traffic.connectorapi.client):
 *   POST /<service>/bias_gateway.jsp   form actionid=login, _username, _password: checks them against
 *                                      the user and password it was started with; answers with the
 *                                      session cookie (Set-Cookie: JSESSIONID=...), or 401 and none
 *   POST /<service>/operation.jsp      multipart actionid=uploadtrafficdata, datasource_name,
 *                                      [datasource_subdir], one file part: needs the session cookie
 *                                      (else 401); stores the file; a form it can't take is answered
 *                                      200 with the Java stack trace of the error, as the server does
 *   GET  /<service>/operation.jsp?actionid=querystation&stationid=S&locations=true|false
 *   GET  /<service>/operation.jsp?actionid=querytemplateresults&templateid=T
 *   GET  /<service>/operation.jsp?actionid=gettemplateresultfile&templateid=T&name=N  the file's bytes
 * Its folder, per service:
 *   <folder>/<service>/datasources/<datasource_name>[/<datasource_subdir>]/<file>  what was uploaded
 *   <folder>/<service>/stations/<S>.json       the station, a GeoJSON feature (its properties'
 *                                              "locations" array is left out unless asked for)
 *   <folder>/<service>/templates/<T>/          the result files of a template, listed as JSON, each
 *                                              sent as it is when asked for by name
 * Each request is printed on stdout with the status of its reply.
 * It runs on NanoHTTPD, not the JDK's HTTP server: the clients look the cookie up under the exact
 * header name "Set-Cookie", and the JDK's server sends every header name as "Set-cookie".
 * The client reaches it at a device entry's address and port (tsstation, tstemplate), or as the
 * cloud server (GetStationsFromTrafficServer) with -Dcom.wellalin.traffic.connectorapi.cloud=http://127.0.0.1:<port>.
 * Start: java -cp "target/classes:target/lib/*" standins.TrafficServer <port> <folder> <user> <password>
 * (127.0.0.1; stop it with Ctrl-C). In a test: TrafficServer s = TrafficServer.start(0, folder, user,
 * password); s.getListeningPort(); ... s.stop().
 */
package standins;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpCookie;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class TrafficServer extends NanoHTTPD {

	private static final String SESSION = "JSESSIONID";

	private final File folder;
	private final String user;
	private final String password;
	private final Set<String> sessions = ConcurrentHashMap.newKeySet();

	private TrafficServer(int port, File folder, String user, String password) {
		super("127.0.0.1", port);
		this.folder = folder;
		this.user = user;
		this.password = password;
	}

	/** Serves on 127.0.0.1:port (0 for any free port) until stopped. */
	public static TrafficServer start(int port, File folder, String user, String password) throws IOException {
		TrafficServer ts = new TrafficServer(port, folder, user, password);
		ts.start(SOCKET_READ_TIMEOUT, true);
		return ts;
	}

	public static void main(String[] args) throws Exception {
		TrafficServer ts = start(Integer.parseInt(args[0]), new File(args[1]), args[2], args[3]);
		System.out.println("Traffic Server stand-in on http://127.0.0.1:" + ts.getListeningPort() + ", folder " + args[1]);
		Thread.currentThread().join();
	}

	@Override
	public Response serve(IHTTPSession session) {
		Response result;
		try {
			String[] path = session.getUri().split("/");
			String length = session.getHeaders().get("content-length");
			byte[] body = session.getInputStream().readNBytes(length == null ? 0 : Integer.parseInt(length));
			Forms form = Forms.parse(session.getHeaders().get("content-type"), body, session.getQueryParameterString());
			boolean post = session.getMethod() == Method.POST;
			if (path.length != 3) {
				result = reply(404, "No such page");
			} else if (path[2].equals("bias_gateway.jsp") && post) {
				result = login(form);
			} else if (path[2].equals("operation.jsp") && post) {
				result = loggedIn(session.getHeaders().get("cookie")) ? upload(Forms.inside(folder, path[1]), form) : reply(401, "Not logged in");
			} else if (path[2].equals("operation.jsp")) {
				result = query(Forms.inside(folder, path[1]), form);
			} else {
				result = reply(404, "No such page");
			}
		} catch (Exception e) {
			result = reply(500, e.toString());
		}
		String query = session.getQueryParameterString();
		System.out.println(session.getMethod() + " " + session.getUri() + (query == null ? "" : "?" + query) + " " + result.getStatus().getRequestStatus());
		return result;
	}

	private static Response reply(int status, String text) {
		return newFixedLengthResponse(Response.Status.lookup(status), MIME_PLAINTEXT, text);
	}

	private Response login(Forms form) {
		if ("login".equals(form.fields.get("actionid")) && user.equals(form.fields.get("_username")) && password.equals(form.fields.get("_password"))) {
			String id = UUID.randomUUID().toString();
			sessions.add(id);
			Response result = reply(200, "Logged in " + user);
			result.addHeader("Set-Cookie", SESSION + "=" + id + "; Path=/");
			return result;
		}
		return reply(401, "Login failed");
	}

	private boolean loggedIn(String cookieHeader) {
		if (cookieHeader != null)
			for (String cookie : cookieHeader.split(";"))
				for (HttpCookie c : HttpCookie.parse(cookie.trim()))
					if (c.getName().equals(SESSION) && sessions.contains(c.getValue()))
						return true;
		return false;
	}

	private Response upload(File service, Forms form) throws IOException {
		String stored;
		try {
			if (!"uploadtrafficdata".equals(form.fields.get("actionid")))
				throw new IllegalArgumentException("Unknown action " + form.fields.get("actionid"));
			String ds = form.fields.get("datasource_name");
			if (ds == null || form.file == null)
				throw new IllegalArgumentException("The upload needs datasource_name and a file");
			String subdir = form.fields.getOrDefault("datasource_subdir", "");
			File dest = Forms.inside(service, "datasources/" + ds + "/" + subdir + "/" + form.fileName);
			dest.getParentFile().mkdirs();
			Files.write(dest.toPath(), form.file);
			stored = folder.toPath().relativize(dest.toPath()).toString();
		} catch (IllegalArgumentException e) {
			StringWriter trace = new StringWriter();
			e.printStackTrace(new PrintWriter(trace));
			return reply(200, trace.toString());
		}
		return reply(200, "Stored " + stored);
	}

	@SuppressWarnings("unchecked")
	private Response query(File service, Forms form) throws Exception {
		String action = String.valueOf(form.fields.get("actionid"));
		if (action.equals("querystation")) {
			File station = Forms.inside(service, "stations/" + form.fields.get("stationid") + ".json");
			if (!station.isFile())
				return reply(404, "No station " + form.fields.get("stationid"));
			JSONObject feature = (JSONObject) new JSONParser().parse(Files.readString(station.toPath(), StandardCharsets.UTF_8));
			JSONObject properties = (JSONObject) feature.get("properties");
			if (properties != null && !"true".equals(form.fields.get("locations")))
				properties.remove("locations");
			return newFixedLengthResponse(Response.Status.OK, "application/json", feature.toJSONString());
		} else if (action.equals("querytemplateresults")) {
			String id = form.fields.get("templateid");
			File[] files = Forms.inside(service, "templates/" + id).listFiles(File::isFile);
			if (files == null)
				return reply(404, "No template " + id);
			Arrays.sort(files);
			JSONArray list = new JSONArray();
			for (File f : files) {
				JSONObject entry = new JSONObject();
				entry.put("name", f.getName());
				entry.put("size", f.length());
				entry.put("modified", f.lastModified());
				list.add(entry);
			}
			JSONObject result = new JSONObject();
			result.put("templateid", id);
			result.put("files", list);
			return newFixedLengthResponse(Response.Status.OK, "application/json", result.toJSONString());
		} else if (action.equals("gettemplateresultfile")) {
			File file = Forms.inside(service, "templates/" + form.fields.get("templateid") + "/" + form.fields.get("name"));
			if (!file.isFile())
				return reply(404, "No result file " + form.fields.get("name"));
			return newFixedLengthResponse(Response.Status.OK, "application/octet-stream", new ByteArrayInputStream(Files.readAllBytes(file.toPath())), file.length());
		}
		return reply(400, "Unknown action " + action);
	}
}
