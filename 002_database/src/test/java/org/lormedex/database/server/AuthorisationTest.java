/*
 * Checks the authorisation and location services against the database set up by ServerTestCase. It
 * covers granting permissions when data is first registered and later, ownership and read checks,
 * mapping certificate subjects to user IDs, and recording and finding file locations. Each batch
 * of rejected grants comes back as two arrays, users first and groups second. Each rejection is a
 * pair of the refused name and a message.
 */
package org.lormedex.database.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class AuthorisationTest extends ServerTestCase {

	@Test
	public void addPermissionsMakesTheCallerOwnerAndRejectsUnknowns() throws Exception {
		AuthorisationRPC auth = new AuthorisationRPC();
		// The second user name and the group are not in the database, so both are rejected, while
		// user2 still gets READ.
		String[][][] rejected = auth.AddPermissions("d1", S1, new String[] {"user2", "ghost"}, new String[] {"READ", "READ"},
				new String[] {"nogroup"}, new String[] {"READ"});
		assertArrayEquals(new String[][] {{"ghost", "User ghost is not in the database and cannot be granted access permission."}}, rejected[0]);
		assertArrayEquals(new String[][] {{"nogroup", "Group nogroup is not in the database and cannot be granted access permission."}}, rejected[1]);
		// The caller of AddPermissions becomes owner of d1; the second subject may read d1 but not
		// the unrelated ID d2.
		assertTrue(auth.CheckOwnership("d1", S1));
		assertFalse(auth.CheckOwnership("d1", S2));
		assertTrue(auth.CheckReadAccess("d1", S2));
		assertFalse(auth.CheckReadAccess("d2", S2));
	}

	@Test
	public void callerListedAmongTheUsersBecomesOwner() throws Exception {
		// Listing the caller's own user among the grantees is not rejected; the expected rows keep
		// user1 as OWNER rather than READ.
		String[][][] rejected = new AuthorisationRPC().AddPermissions("d1", S1, new String[] {"user2", "user1"},
				new String[] {"READ", "READ"}, NONE, NONE);
		assertEquals(0, rejected[0].length);
		assertEquals(Arrays.asList("user1 OWNER", "user2 READ"), query("SELECT UserID || ' ' || Permission FROM UserAccess ORDER BY UserID"));
	}

	@Test
	public void addPermissionsAndLaterOnlyForTheOwner() throws Exception {
		AuthorisationRPC auth = new AuthorisationRPC();
		own("d1");
		assertFalse(auth.CheckReadAccess("d1", S2));
		// user1 already holds a permission on d1 and is rejected; group2 is accepted and nogroup
		// is rejected. After this grant, the second subject is expected to read d1.
		String[][][] rejected = auth.AddPermissionsLater("d1", S1, new String[] {"user1"}, new String[] {"READ"},
				new String[] {"group2", "nogroup"}, new String[] {"READ", "READ"});
		assertArrayEquals(new String[][] {{"user1", "User user1 already has permission to access d1."}}, rejected[0]);
		assertEquals("nogroup", rejected[1][0][0]);
		assertEquals(1, rejected[1].length);
		assertTrue(auth.CheckReadAccess("d1", S2));
		// AddPermissionsLater and AddPermissions must both refuse a caller who does not own d1,
		// with the same message. The final check shows the failed attempts give the second subject
		// no ownership.
		try {
			auth.AddPermissionsLater("d1", S2, new String[] {"user2"}, new String[] {"READ"}, NONE, NONE);
			fail();
		} catch (Exception e) {
			assertEquals("User with certificate subject " + S2 + " does not own d1 and therefore cannot grant permissions for this data.",
					e.getMessage());
		}
		try {
			auth.AddPermissions("d1", S2, NONE, NONE, NONE, NONE);
			fail();
		} catch (Exception e) {
			assertEquals("User with certificate subject " + S2 + " does not own d1 and therefore cannot grant permissions for this data.",
					e.getMessage());
		}
		assertFalse(auth.CheckOwnership("d1", S2));
	}

	@Test
	public void getUserIDOnlyForRegisteredSubjects() throws Exception {
		assertEquals("user2", new AuthorisationRPC().GetUserID(S2));
		try {
			new AuthorisationRPC().GetUserID("/CN=Nobody");
			fail();
		} catch (Exception e) {
			// startsWith allows the message to carry more text after this fixed opening.
			assertTrue(e.getMessage().startsWith("Certificate with subject /CN=Nobody does not belong to a registered user."));
		}
	}

	@Test
	public void locationIsAddedByTheOwnerAndFoundByReaders() throws Exception {
		LocationRPC loc = new LocationRPC();
		own("f1");
		loc.AddLocation("f1", "gridhost", "/data/f1", "SUCCESS", "", S1);
		// The list from sessions() is taken before the lookups and compared after them;
		// FindLocation and CheckReadAccess are expected to leave it unchanged.
		List<String> sessions = sessions();
		assertArrayEquals(new String[] {"gridhost", "/data/f1"}, loc.FindLocation("f1", S1));
		assertTrue(new AuthorisationRPC().CheckReadAccess("f1", S1));
		assertEquals(sessions, sessions());
		try {
			loc.FindLocation("f1", S2);
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage().startsWith("User with certificate subject " + S2 + " does not have permission"));
		}
		try {
			// Read access is not enough: adding a location needs ownership.
			loc.AddLocation("f1", "otherhost", "/x", "SUCCESS", "", S2);
			fail();
		} catch (Exception e) {
			assertEquals("User with certificate subject " + S2 + " does not own file f1", e.getMessage());
		}
	}
}
