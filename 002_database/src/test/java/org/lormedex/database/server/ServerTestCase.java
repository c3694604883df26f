package org.lormedex.database.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.lormedex.database.TestEnvironment;

/**
 * A fresh home and database for each test, with two registered users and a group holding user2.
 */
public abstract class ServerTestCase {

	static final String S1 = "/O=Grid/OU=Lormedex/CN=User One";
	static final String S2 = "/O=Grid/OU=Lormedex/CN=User Two";
	static final String[] NONE = new String[0];

	@Before
	public void createDatabase() throws Exception {
		TestEnvironment.newHome();
		TestEnvironment.createDatabase();
		TestEnvironment.addUser("user1", S1);
		TestEnvironment.addUser("user2", S2);
		TestEnvironment.addGroup("group2", "user2");
	}

	/** Column 1 of each row of the query, run with the values as parameters. */
	static List<String> query(String sql, String... values) throws Exception {
		List<String> rows = new ArrayList<String>();
		try (Connection con = TestEnvironment.connect(); PreparedStatement p = con.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				p.setString(i + 1, values[i]);
			}
			ResultSet r = p.executeQuery();
			while (r.next()) {
				rows.add(r.getString(1));
			}
		}
		return rows;
	}

	/** The number of open database sessions, to show that a call closed its connections. */
	static List<String> sessions() throws Exception {
		return query("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS");
	}

	/** Makes user1 the owner of the IDs, as the client does before archiving. */
	static void own(String... ids) throws Exception {
		for (String id : ids) {
			new AuthorisationRPC().AddPermissions(id, S1, NONE, NONE, NONE, NONE);
		}
	}
}
