/*
 * Stand-in for the TUPI web store, the web service that the polling system takes its loggers from
 * with pollingsystem.connectionstore=TUPI_WEB (TrafficLoggerPollingSystemConfigFileReader,
 * PollingSystemJsonConfigParser, TUPIPostLogging).
 *
 * Start: standins.TupiWebStore <port> <loggers.json> <postlog file> <jsonkey>
 *   (127.0.0.1, port 0 picks a free one; tests call TupiWebStore.start(...) and stop the server.)
 *
 * Every request is a form POST (clientid, actionid, pg or jsonlog) with the header jsonkey; a
 * missing or wrong key is refused with 403. The loggers file holds, per client and group, the
 * reply to getconfig:  {"<clientid>": {"<pg>": {"features": [{"properties": {...}}, ...]}}}
 *   getconfig     the group's {"features": [...]}, 404 for a client or group not in the file
 *   setpriority   jsonlog {"loggerid", "priority"}: the logger's "priority" is set in the file
 *   updatestatus  jsonlog {"loggerid", "status", "message"}: "devicestatus" (the status name for
 *                 the key) and "status_message" are set in the file
 *   updateaction  jsonlog {"loggerid", "action"}: "pollaction" (the action name for the key)
 *   postlog       jsonlog (one event record) appended as one line to the postlog file
 */
package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.vaultagemedia.io.json.SimpleJSONParser;
import com.wellalin.pollingsystem.db.EnumAutoPollAction;
import com.wellalin.pollingsystem.db.EnumLoggerStatus;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONValue;
import org.json.simple.parser.ContainerFactory;

public class TupiWebStore {

	private final File loggers;
	private final File postLog;
	private final String jsonKey;

	private TupiWebStore(File loggers, File postLog, String jsonKey) {
		this.loggers = loggers;
		this.postLog = postLog;
		this.jsonKey = jsonKey;
	}

	/** Serves on 127.0.0.1:port (0 for a free port) until the returned server is stopped. */
	public static HttpServer start(int port, File loggers, File postLog, String jsonKey) throws IOException {
		TupiWebStore store = new TupiWebStore(loggers, postLog, jsonKey);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", store::handle);
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 4) {
			System.err.println("usage: standins.TupiWebStore <port> <loggers.json> <postlog file> <jsonkey>");
			System.exit(1);
		}
		HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]), new File(args[2]), args[3]);
		System.out.println("TUPI web store on http://127.0.0.1:" + server.getAddress().getPort() + "/ loggers " + args[1] + ", postlog " + args[2]);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		String reply;
		try {
			Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.US_ASCII));
			String action = form.get("actionid");
			if (!jsonKey.equals(exchange.getRequestHeaders().getFirst("jsonkey"))) {
				status = 403;
				reply = "wrong jsonkey";
			} else if ("postlog".equals(action)) {
				Files.writeString(postLog.toPath(), form.get("jsonlog") + "\n", StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
				reply = "OK";
			} else {
				Map<String, Object> all = read(new FileInputStream(loggers));
				Map<String, Object> groups = (Map<String, Object>) all.get(form.get("clientid"));
				if (groups == null) {
					status = 404;
					reply = "no client " + form.get("clientid");
				} else if ("getconfig".equals(action)) {
					Object group = groups.get(form.get("pg"));
					status = group == null ? 404 : 200;
					reply = group == null ? "no group " + form.get("pg") : JSONValue.toJSONString(group);
				} else {
					Map<String, Object> change = read(new ByteArrayInputStream(form.getOrDefault("jsonlog", "{}").getBytes(StandardCharsets.UTF_8)));
					Map<String, Object> logger = findLogger(groups, change.get("loggerid"));
					if (logger == null) {
						status = 404;
						reply = "no logger " + change.get("loggerid");
					} else if ("setpriority".equals(action)) {
						logger.put("priority", change.get("priority"));
						reply = "OK";
					} else if ("updatestatus".equals(action)) {
						logger.put("devicestatus", EnumLoggerStatus.fromKey(((Number) change.get("status")).intValue()).name());
						logger.put("status_message", change.get("message"));
						reply = "OK";
					} else if ("updateaction".equals(action)) {
						logger.put("pollaction", EnumAutoPollAction.fromKey(((Number) change.get("action")).intValue()).name());
						reply = "OK";
					} else {
						status = 400;
						reply = "unknown actionid " + action;
					}
					if (status == 200)
						write(all);
				}
			}
		} catch (Exception e) {
			status = 500;
			reply = e.toString();
		}
		byte[] body = reply.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", status == 200 && reply.startsWith("{") ? "application/json" : "text/plain");
		exchange.sendResponseHeaders(status, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	private static Map<String, String> parseForm(String body) {
		Map<String, String> form = new HashMap<>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return form;
	}

	/** The properties of the client's logger with that loggerid, in any group; null if none. */
	private static Map<String, Object> findLogger(Map<String, Object> groups, Object loggerId) {
		for (Object group : groups.values())
			for (Object feature : (List<?>) ((Map<?, ?>) group).get("features")) {
				Map<String, Object> properties = (Map<String, Object>) ((Map<?, ?>) feature).get("properties");
				if (String.valueOf(properties.get("loggerid")).equals(String.valueOf(loggerId)))
					return properties;
			}
		return null;
	}

	/** Keeps the order of the keys, so that the file keeps its layout when written back. */
	private static Map<String, Object> read(InputStream in) throws Exception {
		try {
			return SimpleJSONParser.parseObject(in, new ContainerFactory() {
				public Map createObjectContainer() { return new LinkedHashMap(); }
				public List creatArrayContainer() { return new ArrayList(); }
			});
		} finally {
			in.close();
		}
	}

	/** One feature a line; a slash is left unescaped. */
	private void write(Map<String, Object> all) throws IOException {
		StringBuilder sb = new StringBuilder("{");
		String clientSep = "\n";
		for (Map.Entry<String, Object> client : all.entrySet()) {
			sb.append(clientSep).append(JSONValue.toJSONString(client.getKey())).append(": {");
			String groupSep = "\n";
			for (Map.Entry<String, Object> group : ((Map<String, Object>) client.getValue()).entrySet()) {
				sb.append(groupSep).append("  ").append(JSONValue.toJSONString(group.getKey())).append(": {\"features\": [");
				String featureSep = "\n";
				for (Object feature : (List<?>) ((Map<?, ?>) group.getValue()).get("features")) {
					sb.append(featureSep).append("    ").append(JSONValue.toJSONString(feature));
					featureSep = ",\n";
				}
				sb.append("\n  ]}");
				groupSep = ",\n";
			}
			sb.append("\n}");
			clientSep = ",\n";
		}
		sb.append("\n}\n");
		Files.writeString(loggers.toPath(), sb.toString().replace("\\/", "/"), StandardCharsets.UTF_8);
	}
}
