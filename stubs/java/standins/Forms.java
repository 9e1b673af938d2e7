/*
 * Helper of the web-service stand-ins in this package (TrafficServer, RelayServer), no stand-in
 * itself: reads the forms that their clients post and keeps the paths they are given inside the
 * stand-in's folder. Multipart bodies are parsed by javax.mail.
 */
package standins;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.internet.ContentDisposition;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

/** A posted form: its fields, and the one file part, if any. */
final class Forms {

	final Map<String, String> fields = new LinkedHashMap<String, String>();
	String fileName;
	byte[] file;

	static Forms read(HttpExchange exchange) throws IOException {
		return parse(exchange.getRequestHeaders().getFirst("Content-Type"), exchange.getRequestBody().readAllBytes(),
				exchange.getRequestURI().getRawQuery());
	}

	/**
	 * Reads a multipart/form-data body, or else a URL-encoded one and the query string.
	 * @param contentType of the body, may be null
	 * @param rawQuery the URL's query, still encoded, may be null
	 */
	static Forms parse(String contentType, byte[] body, String rawQuery) throws IOException {
		Forms result = new Forms();
		if (contentType != null && contentType.startsWith("multipart/form-data")) {
			try {
				MimeMultipart parts = new MimeMultipart(new ByteArrayDataSource(body, contentType));
				for (int i = 0; i < parts.getCount(); i++) {
					BodyPart part = parts.getBodyPart(i);
					byte[] value = part.getInputStream().readAllBytes();
					if (part.getFileName() != null) {
						result.fileName = part.getFileName();
						result.file = value;
					} else {
						String name = new ContentDisposition(part.getHeader("Content-Disposition")[0]).getParameter("name");
						result.fields.put(name, new String(value, StandardCharsets.UTF_8));
					}
				}
			} catch (MessagingException e) {
				throw new IOException("Not a multipart form: " + e.getMessage(), e);
			}
		} else {
			result.addEncoded(rawQuery);
			result.addEncoded(new String(body, StandardCharsets.UTF_8));
		}
		return result;
	}

	private void addEncoded(String encoded) {
		if (encoded == null || encoded.isEmpty())
			return;
		for (String pair : encoded.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			fields.put(URLDecoder.decode(key, StandardCharsets.UTF_8), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
	}

	/** The file at the relative path under base; refuses a path that leaves base. */
	static File inside(File base, String relative) {
		File result = new File(base, relative).toPath().normalize().toFile();
		if (!result.toPath().startsWith(base.toPath().normalize()))
			throw new IllegalArgumentException("Outside the folder: " + relative);
		return result;
	}
}
