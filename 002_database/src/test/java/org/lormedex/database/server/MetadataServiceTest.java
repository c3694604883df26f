/*
 * Drives MetadataService's archive and update calls for files, datagroups, variables, workflows
 * and monitored jobs. It then checks the rows they leave in tables such as FileMetadata,
 * MetadataType, UserAccess and File_Datagroup through ServerTestCase.query. The constants are
 * small standard metadata documents, and the helpers archive a datagroup or a file as user1.
 * Several tests assert that a refused call leaves no row in any table it would have written, so a
 * failing archive has to take back its partial writes.
 */
package org.lormedex.database.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;
import org.lormedex.database.util.DuplicateIDException;

public class MetadataServiceTest extends ServerTestCase {

	/**
	 * The apostrophe in the comment shows that quoting survives storage, and the ISO createDate
	 * comes back formatted as 'YYYY-MM-DD HH24:MI:SS'.
	 */
	static final String FILE = "<filemetadata><standard><localName>run1.dat</localName><byteSize>42</byteSize>"
			+ "<createDate>2005-03-01T10:15:00</createDate><comment>O'Hara's run</comment></standard></filemetadata>";
	static final String DG = "<datagroupmetadata><standard><datagroupname>runs</datagroupname></standard></datagroupmetadata>";
	static final String VAR = "<varmetadata><standard><comment>a variable</comment></standard></varmetadata>";
	static final String WF = "<wfmetadata><standard><workflowName>flow</workflowName></standard></wfmetadata>";

	private MetadataService ms() throws Exception {
		return new MetadataService();
	}

	private void datagroup(String id) throws Exception {
		ms().ArchiveGeneralMetadata(DG, "", id, S1, null, "datagroup", null, null);
	}

	/**
	 * Each file gets read access for user2 and a location on gridhost under /data/ plus its ID; a
	 * null datagroupID archives the file outside any datagroup.
	 */
	private void file(String id, String datagroupID) throws Exception {
		ms().ArchiveFileMetadata(FILE, "<run>7</run>", id, S1, datagroupID, "file", new String[] {"user2"}, null, "gridhost", "/data/" + id);
	}

	@Test
	public void archiveFileMetadata() throws Exception {
		// The result holds two arrays of refused names: index 0 collects refused user names and
		// index 1 refused group names, as archiveGeneralMetadata shows with ghost and group2.
		String[][][] rejected = ms().ArchiveFileMetadata(FILE, "<run>7</run>", "f1", S1, null, "file",
				new String[] {"user2"}, null, "gridhost", "/data/f1");
		assertEquals(0, rejected[0].length);
		assertEquals(0, rejected[1].length);
		// userID is stored as user1, the name registered for S1, not as the certificate subject.
		assertEquals(Arrays.asList("run1.dat|42|2005-03-01 10:15:00|O'Hara's run|user1"),
				query("SELECT \"localName\" || '|' || \"byteSize\" || '|' || to_char(\"createDate\", 'YYYY-MM-DD HH24:MI:SS')"
						+ " || '|' || \"comment\" || '|' || \"userID\" FROM FileMetadata WHERE \"ID\" = 'f1'"));
		// The custom XML is stored wrapped in a custom element.
		assertEquals("<custom><run>7</run></custom>", query("SELECT f.\"xmlData\".getClobVal() FROM FileMetadata f").get(0));
		assertEquals(Arrays.asList("file"), query("SELECT DataType FROM MetadataType WHERE ID = 'f1'"));
		// user2 can look up the location only because the file was shared with it.
		assertArrayEquals(new String[] {"gridhost", "/data/f1"}, new LocationRPC().FindLocation("f1", S2));
	}

	@Test
	public void archiveVarAndMetadata() throws Exception {
		ms().ArchiveVarAndMetadata(VAR, "", "v1", S1, null, "varmeta", null, null, "<vardata><var>3.5</var></vardata>");
		assertEquals("<vardata><var>3.5</var></vardata>", new VarDataService().RetrieveVar("v1", S1));
		assertEquals(Arrays.asList("a variable"), query("SELECT \"comment\" FROM VarMetadata WHERE \"ID\" = 'v1'"));
	}

	@Test
	public void failedVariableUndoesItsMetadata() throws Exception {
		// v1 already holds a variable, so archiving another under the same ID fails, and the
		// metadata written in the same call must be undone.
		own("v1");
		new VarDataService().ArchiveVar("<vardata/>", "v1", S1);
		try {
			ms().ArchiveVarAndMetadata(VAR, "", "v1", S1, null, "varmeta", null, null, "<vardata><var>1</var></vardata>");
			fail();
		} catch (Exception e) {
		}
		// Adding the two counts checks in one assertion that both VarMetadata and MetadataType are
		// empty.
		assertEquals(0, query("SELECT \"ID\" FROM VarMetadata").size() + query("SELECT ID FROM MetadataType").size());
		assertEquals("<vardata/>", new VarDataService().RetrieveVar("v1", S1));
	}

	@Test
	public void archiveGeneralMetadata() throws Exception {
		// ghost is not a registered user and is returned as rejected, while group2 exists and
		// holds user2, which is what gives S2 read access.
		String[][][] rejected = ms().ArchiveGeneralMetadata(DG, "", "dg1", S1, null, "datagroup", new String[] {"ghost"},
				new String[] {"group2"});
		assertEquals("ghost", rejected[0][0][0]);
		assertEquals(0, rejected[1].length);
		assertEquals(Arrays.asList("runs"), query("SELECT \"datagroupname\" FROM DGMetadata WHERE \"ID\" = 'dg1'"));
		assertTrue(new AuthorisationRPC().CheckReadAccess("dg1", S2));
	}

	@Test
	public void archiveForMonitoringNumbersTheUsersJobs() throws Exception {
		// Each monitored job gets a JobIndex that counts the user's jobs from 1 in archive order,
		// and only the datagroup type is accepted.
		ms().ArchiveForMonitoring(DG, "", "job1", S1, null, "datagroup", null, null);
		ms().ArchiveForMonitoring(DG, "", "job2", S1, null, "datagroup", null, null);
		assertEquals(Arrays.asList("job1 1", "job2 2"), query("SELECT ID || ' ' || JobIndex FROM JobMonitorIndex ORDER BY ID"));
		try {
			ms().ArchiveForMonitoring(FILE, "", "job3", S1, null, "file", null, null);
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage().startsWith("Only datagroups can currently be flagged for monitoring"));
		}
	}

	@Test
	public void archiveMetadataNeedsOwnership() throws Exception {
		// ArchiveMetadata needs the caller to own the ID beforehand, so wf1 is owned first and
		// wf2, never owned, is refused with no row written.
		own("wf1");
		ms().ArchiveMetadata(WF, "<step>1</step>", "wf1", S1, "", "workflow");
		assertEquals(Arrays.asList("flow"), query("SELECT \"workflowName\" FROM WFMetadata WHERE \"ID\" = 'wf1'"));
		try {
			ms().ArchiveMetadata(WF, "", "wf2", S1, "", "workflow");
			fail();
		} catch (Exception e) {
			assertEquals("User with certificate subject " + S1 + " does not own wf2.", e.getMessage());
		}
		assertEquals(0, query("SELECT \"ID\" FROM WFMetadata WHERE \"ID\" = 'wf2'").size());
		// f1 is owned, but nodg is not a datagroup user1 owns, so the archive fails and must leave
		// neither a FileMetadata nor a MetadataType row.
		own("f1");
		try {
			ms().ArchiveMetadata(FILE, "", "f1", S1, "nodg", "file");
			fail();
		} catch (Exception e) {
			assertEquals("User with certificate subject " + S1 + " does not own datagroup nodg.", e.getMessage());
		}
		assertEquals(0, query("SELECT \"ID\" FROM FileMetadata").size() + query("SELECT ID FROM MetadataType WHERE ID = 'f1'").size());
	}

	@Test
	public void updateDatagroupLinksOwnedData() throws Exception {
		datagroup("dg1");
		file("f1", null);
		file("f2", "dg1");
		// f1 was archived outside any datagroup, so linking it makes the one link returned, and
		// f2, linked at archive time, brings dg1 to two files.
		assertEquals(1, ms().UpdateDatagroup("dg1", "f1", S1, ""));
		assertEquals(Arrays.asList("f1", "f2"), query("SELECT FileID FROM File_Datagroup WHERE DatagroupID = 'dg1' ORDER BY FileID"));
		try {
			ms().UpdateDatagroup("dg1", "f1", S1, "file");
			fail();
		} catch (Exception e) {
			assertEquals("f1 is already in datagroup dg1.", e.getMessage());
		}
		// dg2 belongs to user2, and the link is refused because user2 does not own the child f1.
		ms().ArchiveGeneralMetadata(DG, "", "dg2", S2, null, "datagroup", null, null);
		try {
			ms().UpdateDatagroup("dg2", "f1", S2, "");
			fail();
		} catch (Exception e) {
			assertEquals("User with certificate subject " + S2 + " does not own f1.", e.getMessage());
		}
	}

	@Test
	public void updateWFTemplateTakesADatagroupOnce() throws Exception {
		own("wf1", "wf2");
		ms().ArchiveMetadata(WF, "", "wf1", S1, "", "workflow");
		ms().ArchiveMetadata(WF, "", "wf2", S1, "", "workflow");
		datagroup("dg1");
		// A datagroup can sit under only one workflow template, so attaching dg1 to wf2 after wf1
		// is refused.
		assertEquals(1, ms().UpdateWFTemplate("wf1", "dg1", S1, ""));
		assertEquals(Arrays.asList("wf1"), query("SELECT WFTemplateID FROM Datagroup_WFTemplate WHERE DatagroupID = 'dg1'"));
		try {
			ms().UpdateWFTemplate("wf2", "dg1", S1, "datagroup");
			fail();
		} catch (Exception e) {
			assertEquals("dg1 is already associated with a workflow template.", e.getMessage());
		}
	}

	@Test
	public void circularDatagroupsAreRefused() throws Exception {
		// The first argument of UpdateDatagroup is the parent, so a holds b and b holds c, and
		// putting a under c would close a loop.
		datagroup("a");
		datagroup("b");
		datagroup("c");
		ms().UpdateDatagroup("a", "b", S1, "datagroup");
		ms().UpdateDatagroup("b", "c", S1, "datagroup");
		try {
			ms().UpdateDatagroup("c", "a", S1, "datagroup");
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage().startsWith("Cannot add child datagroup a to parent datagroup c."));
		}
		try {
			ms().UpdateDatagroup("a", "a", S1, "datagroup");
			fail();
		} catch (Exception e) {
			assertEquals("Cannot add a datagroup to itself.", e.getMessage());
		}
	}

	@Test
	public void secondArchiveUnderOneIDIsADuplicate() throws Exception {
		// file() makes user1 owner and gives user2 read access, and the duplicate archive by user2
		// must leave exactly those two UserAccess rows.
		file("f1", null);
		try {
			ms().ArchiveFileMetadata(FILE, "", "f1", S2, null, "file", null, null, "h", "/d");
			fail();
		} catch (DuplicateIDException e) {
			assertTrue(e.getMessage().endsWith("Data with ID f1 is already in the database."));
		}
		assertEquals(Arrays.asList("user1 OWNER", "user2 READ"), query("SELECT UserID || ' ' || Permission FROM UserAccess ORDER BY UserID"));
	}

	@Test
	public void invalidStandardMetadataIsRefused() throws Exception {
		try {
			// Renaming localName breaks schema validation, which must fail before any permission
			// row is written.
			ms().ArchiveFileMetadata(FILE.replace("localName", "name"), "", "f1", S1, null, "file", null, null, "h", "/d");
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Error validating standard XML metadata against schema filemetadata.xsd. "));
		}
		assertEquals(0, query("SELECT DataID FROM UserAccess").size());
	}

	@Test
	public void failedArchiveLeavesNothingBehind() throws Exception {
		try {
			// Archiving into a datagroup that does not exist fails on ownership, and every table
			// the archive writes must stay empty.
			file("f1", "nodg");
			fail();
		} catch (Exception e) {
			assertEquals("User with certificate subject " + S1 + " does not own datagroup nodg.", e.getMessage());
		}
		assertEquals(0, query("SELECT DataID FROM UserAccess").size() + query("SELECT \"ID\" FROM FileMetadata").size()
				+ query("SELECT ID FROM MetadataType").size() + query("SELECT fileID FROM FileLocation").size());
	}
}
