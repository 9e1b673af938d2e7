/*
 * Joins strings into comma-separated, quoted SQL literal lists.
 */
package geocounts.traffic.formats.operators;

import java.util.Arrays;
import java.util.Collection;

/** Builds delimited text from lists of values. */
public class DelimitedLineBuilder {
	/**
	 * The values as the text of an SQL IN (...) list: each one quoted as a MySQL/MariaDB string
	 * literal, separated by commas, e.g. 'A1','B''2'. An empty collection gives "".
	 */
	public static String asSQLParams(Collection<String> values) {
		StringBuilder sb = new StringBuilder();
		for (String value : values) {
			if (sb.length() > 0) sb.append(',');
			// e.g. a'b becomes 'a''b' and a\b becomes 'a\\b'; a null element throws
			// NullPointerException at replace.
			sb.append('\'').append(value.replace("\\", "\\\\").replace("'", "''")).append('\'');
		}
		return sb.toString();
	}

	public static String asSQLParams(String[] values) {
		// Arrays.asList wraps the array without copying it.
		return asSQLParams(Arrays.asList(values));
	}
}
