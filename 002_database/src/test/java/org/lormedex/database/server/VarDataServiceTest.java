/*
 * Archives and retrieves a variable document through VarDataService as user1, and checks that only
 * the owner may archive and only a reader may retrieve, with the exact refusal messages for user2.
 */
package org.lormedex.database.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class VarDataServiceTest extends ServerTestCase {

	static final String DOC = "<vardata><var type=\"double\">2.5</var></vardata>";

	@Test
	public void archiveVarThenRetrieveVar() throws Exception {
		own("v1");
		new VarDataService().ArchiveVar(DOC, "v1", S1);
		// The document comes back exactly as stored, attributes included.
		assertEquals(DOC, new VarDataService().RetrieveVar("v1", S1));
	}

	@Test
	public void onlyOwnersArchiveAndOnlyReadersRetrieve() throws Exception {
		// user2 is neither owner nor reader of v1, so both calls fail, each with its own message.
		own("v1");
		new VarDataService().ArchiveVar(DOC, "v1", S1);
		try {
			new VarDataService().RetrieveVar("v1", S2);
			fail();
		} catch (Exception e) {
			assertEquals("User with certificate subject " + S2 + " does not have permission to retrieve the variable, "
					+ "or a variable does not exist with ID v1.", e.getMessage());
		}
		try {
			new VarDataService().ArchiveVar(DOC, "v1", S2);
			fail();
		} catch (Exception e) {
			assertEquals("User with certificate subject " + S2 + " does not own v1.", e.getMessage());
		}
	}
}
