/*
 * Checks two string helpers: ReplaceString substitutes literal text everywhere, and StringUtility
 * splits and replaces by regular expression, where a malformed pattern raises the syntax exception
 * of org.apache.regexp.
 */
package org.lormedex.database.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.apache.regexp.RESyntaxException;
import org.junit.Test;
import org.lormedex.database.util.StringUtility;

public class StringHelpersTest {

	@Test
	public void replaceStringReplacesEveryOccurrence() {
		ReplaceString replace = new ReplaceString();
		// Matches are found from left to right without overlap, so all four ab in the input become
		// xy.
		assertEquals("xydfxyexyxybb", replace.replaceString("abdfabeababbb", "ab", "xy"));
		assertEquals("abc", replace.replaceString("abc", "x", "y"));
		assertEquals("a%20b%20%20c", replace.replaceString("a b  c", " ", "%20"));
		// The inserted text is not scanned again, so replacing a with aa ends after one pass.
		assertEquals("aab", replace.replaceString("ab", "a", "aa"));
		// An empty target leaves the text unchanged.
		assertEquals("abc", replace.replaceString("abc", "", "y"));
	}

	@Test
	public void stringUtilitySplitsAndReplacesByRegularExpression() throws Exception {
		StringUtility util = new StringUtility();
		assertArrayEquals(new String[] {"a", "b", "c"}, util.split("a, b,c", ", *"));
		assertEquals("x-x-x", util.replaceAll("a1-b22-c", "[a-z][0-9]*", "x"));
		assertEquals("x-b22-c", util.replaceFirst("a1-b22-c", "[a-z][0-9]*", "x"));
	}

	@Test(expected = RESyntaxException.class)
	public void aBadPatternIsRefused() throws Exception {
		new StringUtility().split("a", "(");
	}
}
