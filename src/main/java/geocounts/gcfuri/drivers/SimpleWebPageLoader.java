/*
 * Opens HttpURLConnections through one ProxyConfiguration, with timeouts given in seconds. open()
 * is the single path every request takes. A GET returns a connection not yet sent, a post writes
 * its URL-encoded form before returning, simplePost buffers the whole reply in memory, and
 * download streams a GET body into a file. The proxy is a field read at each open, so setProxy
 * affects only requests opened afterwards.
 */
package geocounts.gcfuri.drivers;

import com.vaultagemedia.io.ProxyConfiguration;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.Properties;

/**
 * Loads web pages over HTTP(S) through its proxy, or direct while the proxy has no host name.
 * Timeouts are given in seconds.
 */
public class SimpleWebPageLoader {

	/**
	 * Starts as a default ProxyConfiguration, so the loader works without setProxy.
	 */
	private ProxyConfiguration proxy = new ProxyConfiguration();

	/** The proxy in use; changing it changes the loader. */
	public ProxyConfiguration getProxy() {
		return proxy;
	}

	public void setProxy(ProxyConfiguration proxy) {
		this.proxy = proxy;
	}

	/**
	 * A GET; the request is sent when the reply is read.
	 */
	public HttpURLConnection openConnectionGet(String url, int connectTimeout, int readTimeout, boolean followRedirects) throws IOException {
		HttpURLConnection conn = open(url, connectTimeout, readTimeout);
		conn.setInstanceFollowRedirects(followRedirects);
		return conn;
	}

	/**
	 * Posts the form URL-encoded, without following a redirect, so that the reply's own headers
	 * (Set-Cookie, say) can be read.
	 * @param headers request headers, may be null
	 * @param charset of the encoded form, null for UTF-8
	 */
	public HttpURLConnection postConnection(String url, Properties form, Map<?, ?> headers, String charset, int connectTimeout, int readTimeout) throws IOException {
		StringBuilder body = new StringBuilder();
		// The charset only steers URLEncoder. Example: a form with key a and value x y gives
		// a=x+y.
		String cs = charset == null ? "UTF-8" : charset;
		// Properties is a Hashtable, so the order of fields in the body is not the order they were
		// put in.
		for (Map.Entry<Object, Object> e : form.entrySet()) {
			if (body.length() > 0)
				body.append('&');
			body.append(URLEncoder.encode(e.getKey().toString(), cs)).append('=').append(URLEncoder.encode(e.getValue().toString(), cs));
		}
		HttpURLConnection conn = open(url, connectTimeout, readTimeout);
		// Without following redirects, a redirecting reply and its headers come back to the caller
		// as they are.
		conn.setInstanceFollowRedirects(false);
		conn.setRequestMethod("POST");
		// getOutputStream throws ProtocolException unless output has been enabled first.
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		if (headers != null)
			for (Map.Entry<?, ?> e : headers.entrySet())
				conn.setRequestProperty(e.getKey().toString(), e.getValue().toString());
		OutputStream out = conn.getOutputStream();
		try {
			// URL-encoded text is pure ASCII, so these bytes are exact whatever charset the form
			// was encoded in.
			out.write(body.toString().getBytes(StandardCharsets.US_ASCII));
		} finally {
			out.close();
		}
		return conn;
	}

	/**
	 * Posts the form as {@link #postConnection} does and reads the whole reply.
	 * @return the reply body, already read, so the connection is done with
	 * @throws IOException on a failed request or an error status (400 and up)
	 */
	public InputStream simplePost(String url, Properties form, Map<?, ?> headers, String charset, int connectTimeout, int readTimeout) throws IOException {
		InputStream in = postConnection(url, form, headers, charset, connectTimeout, readTimeout).getInputStream();
		try {
			// The reply is read fully into memory so the stream can be closed in finally and still
			// returned.
			return new ByteArrayInputStream(in.readAllBytes());
		} finally {
			in.close();
		}
	}

	public InputStream simplePost(String url, Properties form, Map<?, ?> headers, int connectTimeout, int readTimeout) throws IOException {
		// A null charset makes the form UTF-8.
		return simplePost(url, form, headers, null, connectTimeout, readTimeout);
	}

	/** Saves the body of a GET to dest, replacing it. */
	public void download(String url, File dest) throws IOException {
		// Timeouts of 0 mean the connect and the reads wait without limit.
		InputStream in = open(url, 0, 0).getInputStream();
		try {
			Files.copy(in, dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} finally {
			in.close();
		}
	}

	/** Through the proxy (see ProxyConfiguration.open), with the timeouts in seconds. */
	private HttpURLConnection open(String address, int connectTimeout, int readTimeout) throws IOException {
		HttpURLConnection conn = proxy.open(address);
		// Seconds are turned into milliseconds. 0 stays 0, which HttpURLConnection treats as no
		// timeout.
		conn.setConnectTimeout(connectTimeout * 1000);
		conn.setReadTimeout(readTimeout * 1000);
		return conn;
	}
}
