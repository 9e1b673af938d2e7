/*
 * Holds one HTTP session against a service URL: the static factories build that URL, and the
 * variants with credentials post a login form whose reply cookie is kept in session. Every later
 * query or queryBytes call builds a GET URL from the action id and fields, attaches that cookie
 * when there is one, and returns the raw body or throws on a non-200 status. query only adds UTF-8
 * decoding on top of queryBytes.
 */
package com.wellalin.traffic.connectorapi.client;

import com.vaultagemedia.io.ProxyConfiguration;

import geocounts.gcfuri.drivers.SimpleWebPageLoader;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * A session with one service of a Traffic Server, whose pages sit under
 * <code>&lt;server&gt;/&lt;service&gt;/</code>.
 * <ul>
 * <li>Login: <code>POST bias_gateway.jsp</code>, form <code>actionid=login</code>,
 * <code>application</code>, <code>_username</code>, <code>_password</code>; the server answers with
 * a session cookie (Set-Cookie), which every later request carries. No cookie means the login was
 * refused.</li>
 * <li>Queries: <code>GET operation.jsp?actionid=&lt;query&gt;&amp;&lt;fields&gt;</code>; the reply body
 * is the answer, any status but 200 an error.</li>
 * </ul>
 * The cloud server's address comes from the system property
 * <code>com.wellalin.traffic.connectorapi.cloud</code> (e.g. <code>http://127.0.0.1:4140</code>);
 * without it, <code>https://cloud.trafficserver.example</code>.
 */
public class WellalinConnection {

	/**
	 * When set, this system property replaces the built-in cloud address; it is read each time a
	 * cloud session is opened.
	 */
	private static final String CLOUD_PROPERTY = "com.wellalin.traffic.connectorapi.cloud";

	/** Seconds, for connecting and for reading. */
	private static final int TIMEOUT = 30;

	private final SimpleWebPageLoader loader = new SimpleWebPageLoader();
	private final String serviceURL;
	private final String userAgent;
	/**
	 * Null until a login succeeds; the query-only cloud session keeps it null, so its requests
	 * carry no Cookie header.
	 */
	private HttpCookie session;

	private WellalinConnection(ProxyConfiguration proxy, String serverURL, String service, String userAgent) {
		if (proxy != null)
			loader.setProxy(proxy);
		this.serviceURL = serverURL + "/" + service;
		this.userAgent = userAgent;
	}

	/**
	 * Logs in to a service of the server at host:port.
	 * @param proxy null to go direct
	 * @param host a host name or address, or a URL without a port (http:// is assumed)
	 * @param userAgent the application's name
	 * @throws IOException when the server can't be reached or refuses the login
	 */
	public static WellalinConnection open(ProxyConfiguration proxy, String host, int port, String service, String userName, String password, String userAgent) throws IOException {
		String server = (host.contains("://") ? host : "http://" + host) + ":" + port;
		WellalinConnection result = new WellalinConnection(proxy, server, service, userAgent);
		result.login(userName, password);
		return result;
	}

	/** Logs in to a service of the cloud server. */
	public static WellalinConnection openCloud(String service, String userName, String password, String userAgent) throws IOException {
		// Cloud sessions never use a proxy and take the port from the cloud address itself.
		WellalinConnection result = new WellalinConnection(null, cloudURL(), service, userAgent);
		result.login(userName, password);
		return result;
	}

	/** A session on a service of the cloud server that only queries, without a login. */
	public static WellalinConnection openCloud(String service, String userAgent) {
		return new WellalinConnection(null, cloudURL(), service, userAgent);
	}

	private static String cloudURL() {
		return System.getProperty(CLOUD_PROPERTY, "https://cloud.trafficserver.example");
	}

	private void login(String userName, String password) throws IOException {
		Properties form = new Properties();
		form.setProperty("actionid", "login");
		form.setProperty("application", userAgent);
		// Null credentials are sent as empty form values rather than failing here.
		form.setProperty("_username", userName == null ? "" : userName);
		form.setProperty("_password", password == null ? "" : password);
		HttpURLConnection conn = loader.postConnection(serviceURL + "/bias_gateway.jsp", form, Map.of("User-Agent", userAgent), null, TIMEOUT, TIMEOUT);
		// Only the presence of a Set-Cookie header decides success; the status code is read just
		// for the error message.
		List<String> cookies = conn.getHeaderFields().get("Set-Cookie");
		if (cookies == null)
			throw new IOException("Login to " + serviceURL + " refused: HTTP " + conn.getResponseCode());
		// Only the first cookie of the first Set-Cookie header is kept; any other cookies in the
		// reply are dropped.
		session = HttpCookie.parse(cookies.get(0)).get(0);
	}

	/**
	 * Runs a query of the service.
	 * @param fields its fields, sent in the query string
	 * @return the reply body
	 * @throws IOException on any status but 200
	 */
	public String query(String actionId, Map<String, String> fields) throws IOException {
		return new String(queryBytes(actionId, fields), StandardCharsets.UTF_8);
	}

	/** Runs a query of the service whose reply is a file: its bytes, as they came. */
	public byte[] queryBytes(String actionId, Map<String, String> fields) throws IOException {
		// The action id, keys and values are each URL-encoded as UTF-8 and appended in the map's
		// iteration order.
		StringBuilder url = new StringBuilder(serviceURL).append("/operation.jsp?actionid=").append(URLEncoder.encode(actionId, StandardCharsets.UTF_8));
		for (Map.Entry<String, String> e : fields.entrySet())
			url.append('&').append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8)).append('=').append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
		HttpURLConnection conn = loader.openConnectionGet(url.toString(), TIMEOUT, TIMEOUT, true);
		conn.setRequestProperty("User-Agent", userAgent);
		// Sends the bare name=value pair; cookie attributes such as path or expiry are not sent
		// back.
		if (session != null)
			conn.setRequestProperty("Cookie", session.getName() + "=" + session.getValue());
		int status = conn.getResponseCode();
		// A non-200 reply's body is read from the error stream, which may be absent, so a missing
		// stream counts as an empty body.
		InputStream in = status == HttpURLConnection.HTTP_OK ? conn.getInputStream() : conn.getErrorStream();
		byte[] body = in == null ? new byte[0] : in.readAllBytes();
		if (in != null)
			in.close();
		if (status != HttpURLConnection.HTTP_OK)
			throw new IOException("Traffic Server query " + actionId + " failed: HTTP " + status + " " + new String(body, StandardCharsets.UTF_8).trim());
		return body;
	}
}
