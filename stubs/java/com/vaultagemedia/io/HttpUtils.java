/*
 * Stand-in for the com.vaultagemedia.io library, which no registry serves: an HTTP client on the
 * JDK's HttpURLConnection that sends every request through its proxy, if one is set.
 */
package com.vaultagemedia.io;

import com.vaultagemedia.apputils.ProgressMeter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;

public class HttpUtils {

	/** Looks for an error report in a server's reply. */
	public interface ErrorFinder {
		/** @return the error the reply reports, or null when it reports none */
		String findError(String reply);
	}

	/** With no hostName, requests go direct. */
	public final ProxyConfiguration proxy = new ProxyConfiguration();

	/**
	 * GET, with params (may be null) added to the query.
	 * @return the reply body; the caller closes it
	 */
	public InputStream get(String url, Map<String, String> params) throws IOException {
		return request(url, params, true).getInputStream();
	}

	/**
	 * Saves the reply body to destPath.
	 * @param params query (GET) or form (POST) fields, may be null
	 * @param get GET when true, else POST
	 */
	public void save(String url, Map<String, String> params, boolean get, String destPath) throws IOException {
		InputStream in = request(url, params, get).getInputStream();
		try {
			Files.copy(in, Paths.get(destPath), StandardCopyOption.REPLACE_EXISTING);
		} finally {
			in.close();
		}
	}

	/**
	 * Uploads a file as a multipart/form-data POST: first the params as form fields, then the file
	 * under fieldName. Any status but 200, or an error the finder sees in the reply, throws.
	 * @param headers further request headers, may be null
	 * @param contentType of the file part; null guesses it from the file name
	 * @param meter told the file bytes sent so far, may be null
	 * @param reply receives the reply body, may be null
	 * @param finder may be null
	 */
	public void postFile(List<HttpCookie> cookies, Map<String, String> headers, String fieldName, File file,
			String contentType, String url, Map<String, String> params, ProgressMeter meter, OutputStream reply,
			ErrorFinder finder) throws IOException {
		String boundary = "----" + Long.toHexString(System.nanoTime());
		StringBuilder head = new StringBuilder();
		for (Map.Entry<String, String> e : params.entrySet()) {
			head.append("--").append(boundary).append("\r\n");
			head.append("Content-Disposition: form-data; name=\"").append(e.getKey()).append("\"\r\n\r\n");
			head.append(e.getValue()).append("\r\n");
		}
		if (contentType == null)
			contentType = URLConnection.guessContentTypeFromName(file.getName());
		head.append("--").append(boundary).append("\r\n");
		head.append("Content-Disposition: form-data; name=\"").append(fieldName).append("\"; filename=\"")
				.append(file.getName()).append("\"\r\n");
		head.append("Content-Type: ").append(contentType == null ? "application/octet-stream" : contentType)
				.append("\r\n\r\n");
		byte[] headBytes = head.toString().getBytes(StandardCharsets.UTF_8);
		byte[] tailBytes = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);

		HttpURLConnection conn = proxy.open(url);
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setUseCaches(false);
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		StringBuilder cookie = new StringBuilder();
		for (HttpCookie c : cookies) {
			if (cookie.length() > 0)
				cookie.append("; ");
			cookie.append(c.toString());
		}
		if (cookie.length() > 0)
			conn.setRequestProperty("Cookie", cookie.toString());
		if (headers != null)
			for (Map.Entry<String, String> e : headers.entrySet())
				conn.setRequestProperty(e.getKey(), e.getValue());
		conn.setFixedLengthStreamingMode(headBytes.length + file.length() + tailBytes.length);

		OutputStream out = conn.getOutputStream();
		try {
			out.write(headBytes);
			InputStream in = new FileInputStream(file);
			try {
				byte[] buffer = new byte[8192];
				long sent = 0;
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
					sent += n;
					if (meter != null)
						meter.progress(sent);
				}
			} finally {
				in.close();
			}
			out.write(tailBytes);
		} finally {
			out.close();
		}

		int status = conn.getResponseCode();
		if (status != HttpURLConnection.HTTP_OK)
			throw new IOException("Server returned non-OK status: " + status);
		byte[] body;
		InputStream in = conn.getInputStream();
		try {
			body = in.readAllBytes();
		} finally {
			in.close();
		}
		if (reply != null)
			reply.write(body);
		String error = finder == null ? null : finder.findError(new String(body, StandardCharsets.UTF_8));
		if (error != null)
			throw new IOException(error);
	}

	/** A GET or form POST with its fields sent; the reply is still to be read. */
	private HttpURLConnection request(String url, Map<String, String> params, boolean get) throws IOException {
		String fields = params == null ? "" : encode(params);
		if (get && fields.length() > 0)
			url += (url.indexOf('?') < 0 ? "?" : "&") + fields;
		HttpURLConnection conn = proxy.open(url);
		if (!get) {
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = conn.getOutputStream();
			try {
				out.write(fields.getBytes(StandardCharsets.UTF_8));
			} finally {
				out.close();
			}
		}
		return conn;
	}

	private static String encode(Map<String, String> params) throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : params.entrySet()) {
			if (sb.length() > 0)
				sb.append('&');
			sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
		}
		return sb.toString();
	}
}
