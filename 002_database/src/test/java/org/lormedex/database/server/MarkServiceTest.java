/*
 * Exercises MarkService on the fresh database that ServerTestCase builds. user1 owns the IDs, the
 * caller is set through SubjectHolder, and the MarkedForDelete table is read back to see what was
 * marked. Each mark or unmark call returns the IDs it refused, paired with a reason, so an empty
 * array means every ID was accepted.
 */
package org.lormedex.database.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.lormedex.database.util.SubjectHolder;

public class MarkServiceTest extends ServerTestCase {

	/**
	 * The MarkService calls take no subject argument and get it from SubjectHolder, so the subject
	 * is cleared after each test to keep one test's caller out of the next.
	 */
	@After
	public void forgetSubject() {
		SubjectHolder.setSubject(null);
	}

	@Test
	public void markAndUnmarkOwnedData() throws Exception {
		own("d1", "d2");
		SubjectHolder.setSubject(S1);
		assertEquals(0, new MarkService().MarkForDeletion(new String[] {"d1", "d2"}).length);
		assertEquals(Arrays.asList("d1", "d2"), query("SELECT DataID FROM MarkedForDelete ORDER BY DataID"));
		assertEquals(0, new MarkService().UnmarkForDeletion(new String[] {"d1"}).length);
		assertEquals(Arrays.asList("d2"), query("SELECT DataID FROM MarkedForDelete"));
	}

	@Test
	public void rejectedIDsComeBackWithTheReason() throws Exception {
		own("d1", "d2");
		SubjectHolder.setSubject(S1);
		// d1 is marked first so the next call hits the already-marked case, while x was never
		// owned and is refused for ownership.
		new MarkService().MarkForDeletion(new String[] {"d1"});
		assertArrayEquals(new String[][] {
				{"d1", "Data with ID d1 has already been marked for deletion."},
				{"x", "User with certificate subject " + S1 + " does not own x and therefore cannot mark this data for deletion."}},
				new MarkService().MarkForDeletion(new String[] {"d1", "x"}));
		assertArrayEquals(new String[][] {
				{"d2", "Data with ID d2 was not marked for deletion so it cannot be unmarked."},
				{"x", "User with certificate subject " + S1 + " does not own x or the data does not exist."}},
				new MarkService().UnmarkForDeletion(new String[] {"d2", "x"}));
		// user2 owns nothing, so unmarking d1 as user2 is refused and d1 comes back as the first
		// rejected ID.
		SubjectHolder.setSubject(S2);
		assertEquals("d1", new MarkService().UnmarkForDeletion(new String[] {"d1"})[0][0]);
	}
}
