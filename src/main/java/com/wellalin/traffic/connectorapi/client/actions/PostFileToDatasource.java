/*
 * Supplies an error finder that pulls a readable message out of a 200 reply that holds a stack
 * trace.
 */
package com.wellalin.traffic.connectorapi.client.actions;

import com.vaultagemedia.io.HttpUtils;

/**
 * Posting a file to a datasource of a Traffic Server service (<code>operation.jsp</code>,
 * <code>actionid=uploadtrafficdata</code>). The server can refuse an upload while still answering
 * 200: the reply then holds the Java stack trace of its error.
 */
public class PostFileToDatasource {

	/**
	 * Finds the error in a reply that holds a Java stack trace: the line before the first
	 * <code>at ...</code> line, e.g. <code>java.io.IOException: no datasource</code>.
	 */
	public static class TSErrorStackTraceFinder implements HttpUtils.ErrorFinder {

		@Override
		public String findError(String reply) {
			String[] lines = reply.split("\r?\n");
			// Starts at 1 because each frame line is paired with the line above it: for
			// java.io.IOException: no datasource followed by a tab and at x.Y.z(Y.java:10), the
			// first line is returned, and the result is null when no frame line follows a
			// non-blank line.
			for (int i = 1; i < lines.length; i++)
				if (lines[i].trim().startsWith("at ") && lines[i - 1].trim().length() > 0)
					return lines[i - 1].trim();
			return null;
		}
	}
}
