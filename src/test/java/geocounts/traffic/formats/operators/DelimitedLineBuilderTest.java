/*
 * Checks asSQLParams, which turns a list, array or set of strings into SQL literals for an IN
 * list.
 */
package geocounts.traffic.formats.operators;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class DelimitedLineBuilderTest {
	/** The db package puts the result inside IN (...): quoted, comma-separated literals; nothing for no values. */
	@Test
	void sqlParamsAreQuotedLiteralsForAnInList() {
		// A single quote is doubled, and so is a backslash. The set holds one value because Set.of
		// gives no fixed order.
		assertEquals("'A1','O''Brien','C:\\\\x'", DelimitedLineBuilder.asSQLParams(List.of("A1", "O'Brien", "C:\\x")));
		assertEquals("'loop','piezo'", DelimitedLineBuilder.asSQLParams(new String[] {"loop", "piezo"}));
		assertEquals("'X9'", DelimitedLineBuilder.asSQLParams(Set.of("X9")));
		assertEquals("", DelimitedLineBuilder.asSQLParams(List.of()));
	}
}
