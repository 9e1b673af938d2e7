/*
 * Builds the URL and the ordered form fields for each post, then hands them with the file to
 * HttpUtils.postFile, passing findError to judge the reply. A caller goes through
 * send.newPost(reference) and then postGCF or postContent. Send and Post are inner classes, so
 * each Post reads its connection's relay URL, supply chain, key and application. All that state is
 * final and set once by the package-private constructor, which the factory calls.
 */
package geocounts.relayapi;

import com.vaultagemedia.io.HttpUtils;

import geocounts.relayapi.sending.SupplyChainFile;

import java.io.File;
import java.io.IOException;
import java.net.HttpCookie;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * Posts files to one supply chain of a GEOCOUNTS relay. It keeps no open link: each post is one
 * HTTP request, and close has nothing to release.
 * <p>
 * A post is <code>POST &lt;relay&gt;/relay/post/&lt;supplychain&gt;/&lt;reference&gt;</code>, the
 * supply chain and reference inserted as given, with a multipart/form-data body of these fields,
 * in this order:
 * <ul>
 * <li><code>app</code>, <code>version</code>: the application that posts (e.g. tps, 2.3.322)</li>
 * <li><code>key</code>: the security key, only when the connection has one</li>
 * <li><code>type</code>: <code>gcf</code> for a GC traffic data file, whose own header says whose
 * data it is, or <code>day</code> for any other file holding one station's data for one day</li>
 * <li>for <code>day</code> only: <code>stationid</code>, <code>day</code> (yyyy-MM-dd),
 * <code>lat</code> and <code>lng</code> (decimal degrees as Java writes a double)</li>
 * <li><code>file</code>: the file itself, under its own name, as application/octet-stream</li>
 * </ul>
 * The relay answers 200 with a JSON object: <code>{"gcpath":"&lt;path it stored the file
 * under&gt;"}</code> when it took the file, or <code>{"error":"&lt;why not&gt;"}</code>. Any other
 * status, a reply that is not a JSON object, or an error in it fails the post with an IOException.
 */
public class SupplyChainConnection {

	/** Starts posts. */
	public class Send {

		/**
		 * Private, so the connection's send field is the only Send.
		 */
		private Send() {
		}

		/** @param referenceId the reference the relay files the post under, e.g. a year */
		public Post newPost(String referenceId) {
			// A Post only holds its reference; every postGCF or postContent call on it is a
			// separate request.
			return new Post(referenceId);
		}
	}

	/** One post to the supply chain under a reference. */
	public class Post {

		private final String referenceId;

		private Post(String referenceId) {
			this.referenceId = referenceId;
		}

		/** Posts a GC traffic data file. */
		public void postGCF(File gcf) throws IOException {
			Map<String, String> fields = newFields("gcf");
			post(gcf, fields);
		}

		/** Posts a file as one station's data for one day. */
		public void postContent(SupplyChainFile content) throws IOException {
			Map<String, String> fields = newFields("day");
			// day.toString gives yyyy-MM-dd, and the coordinates use Double.toString, e.g. 51.5.
			fields.put("stationid", content.stationId);
			fields.put("day", content.day.toString());
			fields.put("lat", Double.toString(content.lat));
			fields.put("lng", Double.toString(content.lng));
			post(content.file, fields);
		}

		private Map<String, String> newFields(String type) {
			// LinkedHashMap keeps insertion order, which gives the documented field order: app,
			// version, key, type, then the day fields.
			Map<String, String> fields = new LinkedHashMap<String, String>();
			fields.put("app", application);
			fields.put("version", version);
			// A null key leaves the field out rather than sending it empty.
			if (securityKey != null) {
				fields.put("key", securityKey);
			}
			fields.put("type", type);
			return fields;
		}

		private void post(File file, Map<String, String> fields) throws IOException {
			String url = relayUrl + "/relay/post/" + supplyChain + "/" + referenceId;
			// No cookies are sent, and findError is the check applied to the reply text.
			http.postFile(Collections.<HttpCookie>emptyList(), null, "file", file, "application/octet-stream", url, fields, null, null,
					SupplyChainConnection::findError);
		}
	}

	/**
	 * Created with the connection, one per connection.
	 */
	public final Send send = new Send();

	private final HttpUtils http;
	private final String relayUrl;
	private final String supplyChain;
	private final String securityKey;
	private final String application;
	private final String version;

	SupplyChainConnection(HttpUtils http, String relayUrl, String supplyChain, String securityKey, String application, String version) {
		this.http = http;
		this.relayUrl = relayUrl;
		this.supplyChain = supplyChain;
		this.securityKey = securityKey;
		this.application = application;
		this.version = version;
	}

	/** Nothing is held open between posts. */
	public void close() {
	}

	/** The relay's error, or null when its reply says it took the file. */
	private static String findError(String reply) {
		// Anything that does not parse to a JSON object, such as an array, a bare value or broken
		// text, becomes an error that quotes the reply.
		Object parsed = JSONValue.parse(reply);
		if (!(parsed instanceof JSONObject)) {
			return "The relay's reply is not a JSON object: " + reply;
		}
		Object error = ((JSONObject) parsed).get("error");
		// Example: {"gcpath":"x"} gives null and {"error":"full"} gives full. A JSON null error
		// also gives null.
		return error == null ? null : error.toString();
	}
}
