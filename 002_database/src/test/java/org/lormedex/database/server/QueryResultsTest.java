/*
 * Feeds QueryResults a fixed list of strings with chunk and maximum sizes in bytes, at two bytes
 * per character, and reads it back through repeated getChunkResults calls. Each call returns a
 * status line, the number of results not yet fully returned and the strings of that chunk. A
 * result bigger than a chunk is split into segments, and a maximum size ends the results with a
 * warning.
 */
package org.lormedex.database.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class QueryResultsTest {

	private QueryResults results(String[] list, String chunk, String max) {
		QueryResults results = new QueryResults();
		// The count passed is the whole list's length, so the status lines report all the given
		// results.
		results.setValues(list, list.length, chunk, max);
		return results;
	}

	@Test
	public void resultsComeBackInChunksOfWholeResults() throws Exception {
		// 10 characters are 20 bytes: a 50-byte chunk holds two results
		QueryResults results = results(new String[] {"aaaaaaaaaa", "bbbbbbbbbb", "cccccccccc"}, "50", "0");
		assertArrayEquals(new String[] {"2 out of 3 returned", "1", "aaaaaaaaaa", "bbbbbbbbbb"}, results.getChunkResults());
		assertArrayEquals(new String[] {"3 out of 3 returned", "0", "cccccccccc"}, results.getChunkResults());
		assertEquals(0, results.getChunkResults().length);
	}

	@Test
	public void aResultLongerThanAChunkComesBackInSegments() throws Exception {
		// 20-byte chunks give 10-character segments
		QueryResults results = results(new String[] {"0123456789abcdefghijKLMNO", "z"}, "20", "0");
		// A 20-byte chunk holds 10 characters, so the 25-character first result comes as 10, 10
		// and 5, and the pending count stays 2 until its last segment.
		assertArrayEquals(new String[] {"first segment of result 1 (Total results: 2 )", "2", "0123456789"}, results.getChunkResults());
		assertArrayEquals(new String[] {"segment 2 of result 1 (Total results: 2 )", "2", "abcdefghij"}, results.getChunkResults());
		assertArrayEquals(new String[] {"last segment of result 1 (Total results: 2 )", "1", "KLMNO"}, results.getChunkResults());
		assertArrayEquals(new String[] {"2 out of 2 returned", "0", "z"}, results.getChunkResults());
		// A 20-character result fills exactly two segments, and after the first is read the second
		// is labelled last.
		results = results(new String[] {"0123456789abcdefghij"}, "20", "0");
		results.getChunkResults();
		assertArrayEquals(new String[] {"last segment of result 1 (Total results: 1 )", "0", "abcdefghij"}, results.getChunkResults());
	}

	@Test
	public void theMaximumSizeCutsOffTheResultsWithAWarning() throws Exception {
		// Three 20-byte results make 60 bytes, over the 50-byte maximum, so only two are returned,
		// one per 20-byte chunk, and the second chunk carries the warning.
		QueryResults results = results(new String[] {"aaaaaaaaaa", "bbbbbbbbbb", "cccccccccc"}, "20", "50");
		assertArrayEquals(new String[] {"1 out of 3 returned", "2", "aaaaaaaaaa"}, results.getChunkResults());
		assertArrayEquals(new String[] {"Warning: 2 out of 3 returned due to maximum size limit 50 (bytes) defined in ClientConfig.xml.", "0",
				"bbbbbbbbbb"}, results.getChunkResults());
		assertEquals(0, results.getChunkResults().length);
	}
}
