/*
 * Stand-in for the GEOCOUNTS relay, the web service through which traffic data files are posted
 * to supply chains and fetched from them; it can't be had here. It speaks what the project's
 * clients send (geocounts.relayapi.SupplyChainConnection, relay.polling.RelayPollingLogger):
 *   POST /relay/post/<supplychain>/<reference>   multipart fields app, version, [key], type
 *        (gcf or day; for day also stationid, day, lat, lng) and the file part: stores the file as
 *        <folder>/<supplychain>/<reference>/<file name>, adds a line with the fields to
 *        <folder>/<supplychain>/posts.log and answers {"gcpath":"<supplychain>/<reference>/<file name>"},
 *        or {"error":"..."} when the post lacks its file or type
 *   GET  /relay/track/<supplychain>/unclaimed/<reference>   {"files":[{"gcpath":...}, ...]}, one for
 *        each file in <folder>/<supplychain>/<reference>/ (posted there, or put there by hand)
 *   GET  /relay/<gcpath>                          the bytes of <folder>/<gcpath>
 * Start: java -cp "target/classes:target/lib/*" standins.RelayServer <port> <folder>
 * (127.0.0.1; stop it with Ctrl-C), and give the clients its address with
 * -Dgeocounts.relayapi.url.<COUNTRY>=http://127.0.0.1:<port>. In a test:
 * HttpServer s = RelayServer.start(0, folder); ... s.stop(0).
 */
package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * One handler serves every path under /relay/. A POST to post/<chain>/<ref> stores the uploaded
 * file and appends a log line. A request to track/<chain>/unclaimed/<ref> lists that folder's
 * files, sorted by name. Any other path is sent back as a file beneath the folder, or as a 404. An
 * exception in any branch becomes a 500 reply carrying its text. No request moves or marks a file,
 * so each listing returns every file still present.
 */
public class RelayServer {

	private final File folder;

	private RelayServer(File folder) {
		this.folder = folder;
	}

	/** Serves on 127.0.0.1:port (0 for any free port) until stopped. */
	public static HttpServer start(int port, File folder) throws IOException {
		RelayServer relay = new RelayServer(folder);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/relay/", relay::handle);
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("Relay stand-in on http://127.0.0.1:" + server.getAddress().getPort() + ", folder " + args[1]);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath().substring("/relay/".length());
			String[] parts = path.split("/");
			if (exchange.getRequestMethod().equals("POST") && parts.length == 3 && parts[0].equals("post")) {
				post(exchange, parts[1], parts[2], Forms.read(exchange));
			} else if (parts.length == 4 && parts[0].equals("track") && parts[2].equals("unclaimed")) {
				list(exchange, parts[1], parts[3]);
			} else {
				File file = Forms.inside(folder, path);
				if (!file.isFile()) {
					reply(exchange, 404, "text/plain", "No file " + path);
					return;
				}
				System.out.println("GET " + exchange.getRequestURI() + " 200");
				exchange.sendResponseHeaders(200, file.length());
				OutputStream out = exchange.getResponseBody();
				Files.copy(file.toPath(), out);
				out.close();
			}
		} catch (Exception e) {
			reply(exchange, 500, "text/plain", e.toString());
		}
	}

	private static void reply(HttpExchange exchange, int status, String contentType, String text) throws IOException {
		System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + status);
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	@SuppressWarnings("unchecked")
	private void post(HttpExchange exchange, String supplyChain, String reference, Forms form) throws IOException {
		JSONObject answer = new JSONObject();
		if (form.file == null || form.fields.get("type") == null) {
			answer.put("error", "A post needs a type and a file");
		} else {
			String gcpath = supplyChain + "/" + reference + "/" + form.fileName;
			File dest = Forms.inside(folder, gcpath);
			dest.getParentFile().mkdirs();
			Files.write(dest.toPath(), form.file);
			StringBuilder line = new StringBuilder(gcpath);
			form.fields.forEach((k, v) -> line.append(' ').append(k).append('=').append(v));
			Files.writeString(new File(dest.getParentFile().getParentFile(), "posts.log").toPath(), line.append('\n'),
					StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			answer.put("gcpath", gcpath);
		}
		reply(exchange, 200, "application/json", answer.toJSONString());
	}

	@SuppressWarnings("unchecked")
	private void list(HttpExchange exchange, String supplyChain, String reference) throws IOException {
		File[] files = Forms.inside(folder, supplyChain + "/" + reference).listFiles(File::isFile);
		JSONArray list = new JSONArray();
		if (files != null) {
			Arrays.sort(files);
			for (File f : files) {
				JSONObject entry = new JSONObject();
				entry.put("gcpath", supplyChain + "/" + reference + "/" + f.getName());
				list.add(entry);
			}
		}
		JSONObject answer = new JSONObject();
		answer.put("files", list);
		reply(exchange, 200, "application/json", answer.toJSONString());
	}
}
