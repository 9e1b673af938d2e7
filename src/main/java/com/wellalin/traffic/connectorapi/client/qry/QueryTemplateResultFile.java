/*
 * Sends templateID and name as a gettemplateresultfile request over the given connection and
 * writes the reply bytes to a local file.
 */
package com.wellalin.traffic.connectorapi.client.qry;

import com.wellalin.traffic.connectorapi.client.WellalinConnection;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Asks the service for one result file of a template, by the name that
 * {@link QueryTemplateResultFiles} lists: <code>actionid=gettemplateresultfile</code>, fields
 * <code>templateid</code> and <code>name</code>. The answer is the file's bytes.
 */
public class QueryTemplateResultFile {

	public String templateID;

	public String name;

	private final WellalinConnection conn;

	public QueryTemplateResultFile(WellalinConnection conn) {
		this.conn = conn;
	}

	/** Saves the file to dest, replacing it. */
	public void save(File dest) throws IOException {
		Map<String, String> fields = new LinkedHashMap<String, String>();
		fields.put("templateid", templateID);
		fields.put("name", name);
		// The query finishes before Files.write opens dest, so a failed query throws and leaves
		// any existing file untouched, while a successful one replaces it byte for byte.
		Files.write(dest.toPath(), conn.queryBytes("gettemplateresultfile", fields));
	}
}
