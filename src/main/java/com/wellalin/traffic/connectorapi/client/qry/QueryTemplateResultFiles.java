/*
 * Fetches the listing of a template's result files as JSON text and stores it in a local file.
 */
package com.wellalin.traffic.connectorapi.client.qry;

import com.wellalin.traffic.connectorapi.client.WellalinConnection;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

/**
 * Asks the service for the result files of a template: <code>actionid=querytemplateresults</code>,
 * field <code>templateid</code>. The answer is a JSON object
 * <code>{"templateid":..., "files":[{"name":..., "size":..., "modified":&lt;ms&gt;}, ...]}</code>.
 */
public class QueryTemplateResultFiles {

	public String templateID;

	private final WellalinConnection conn;

	public QueryTemplateResultFiles(WellalinConnection conn) {
		this.conn = conn;
	}

	/** Saves the answer to dest, replacing it. */
	public void save(File dest) throws IOException {
		// Map.of rejects null values, so templateID must be set; the reply is decoded as UTF-8 and
		// written back as UTF-8, and dest is written only after the query succeeds.
		Files.writeString(dest.toPath(), conn.query("querytemplateresults", Map.of("templateid", templateID)), StandardCharsets.UTF_8);
	}
}
